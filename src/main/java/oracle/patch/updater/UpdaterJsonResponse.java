/*
 * Turns one JSON response text into a tree of plain objects that callers read through getters. The
 * outer constructor parses the whole text once. It hands each sub-object to the constructor of the
 * matching nested class, which reads its own keys, so parsing runs top-down: request status,
 * global element, response elements and service messages, down to single patches. Any failure
 * anywhere in that descent comes out as one UPDATER105 that carries the raw text. All fields are
 * final and set only during construction. Getters either return a field as it is or wrap it in an
 * Optional, and the Message type is shared by the top level, the request status and each element's
 * status.
 */
package oracle.patch.updater;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commons.aru.JsonHelper;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.utils.errors.UPDATER105;

/**
 * Holds one parsed response. Each instance is built from a single string, and its fields are never
 * reassigned after the constructor returns.
 */
public class UpdaterJsonResponse {

    // json response
    final String json;
    /**
     * requestType and referenceId are returned unwrapped by their getters, unlike requestStatus
     * and globalElement, which are wrapped in Optional.
     */
    final String requestType;
    /**
     * This is the nested Locale class, not java.util.Locale. No import of java.util.Locale exists,
     * so the simple name resolves to the member class.
     */
    final Locale locale;

    // response fields
    final RequestStatus requestStatus;
    final String referenceId;
    final GlobalElement globalElement;
    /**
     * Never null after construction, and empty when the response has no "responseElement" key.
     * That JSON key is singular although the field is plural.
     */
    final List<ResponseElement> responseElements;
    /**
     * Never null after construction, and empty when the "serviceMessages" key is absent.
     */
    final List<Message> serviceMessages;

    /**
     * Converts the json response to a Java object model
     *
     * @param json the json response
     * @param logger the logger
     * @throws UPDATER105 if the json could not be parsed
     */
    public UpdaterJsonResponse(String json, UpgLogger logger) throws UPDATER105 {
        // START and STOP markers bracket the parse in the log. The STOP line is written from the
        // finally block, so it appears on success and on failure alike.
        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));
        this.json = json;
        // try-with-resources closes the reader. Because the reader is created inside the try, a
        // null json (StringReader rejects null) or a failure to create the reader is also caught
        // below and reported as UPDATER105.
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            // readObject requires the top-level value to be a JSON object. A top-level array or
            // malformed text throws, and the catch turns that into UPDATER105.
            JsonObject jsonObject = reader.readObject();
            requestType = JsonHelper.getStringOrNull(jsonObject, "requestType");
            referenceId = JsonHelper.getStringOrNull(jsonObject, "referenceId");
            // Each getInstanceOrNull call receives a constructor reference. The nested class's
            // constructor gets the sub-object and reads its own keys, so a new field of a
            // sub-object is added in that class alone.
            locale = JsonHelper.getInstanceOrNull(jsonObject, "locale", Locale::new);
            requestStatus = JsonHelper.getInstanceOrNull(jsonObject, "requestStatus", RequestStatus::new);
            globalElement = JsonHelper.getInstanceOrNull(jsonObject, "globalElement", GlobalElement::new);
            responseElements = new ArrayList<>();
            // The containsKey guard keeps an absent key away from getJsonArray. A key that is
            // present but holds JSON null or a non-array value makes getJsonArray throw
            // ClassCastException, and that fails the whole parse.
            if (jsonObject.containsKey("responseElement")) {
                JsonArray responseElementArray = jsonObject.getJsonArray("responseElement");
                // getValuesAs casts each element to JsonObject, so an array such as [1] or ["x"]
                // fails the parse rather than being skipped. Elements are added in array order.
                for (JsonObject responseElementObject : responseElementArray.getValuesAs(JsonObject.class)) {
                    responseElements.add(new ResponseElement(responseElementObject));
                }
            }
            serviceMessages = new ArrayList<>();
            // Uses the same guard and element rules as "responseElement". Each entry becomes a
            // Message, the same type used inside the request and element statuses.
            if (jsonObject.containsKey("serviceMessages")) {
                JsonArray serviceMessageArray = jsonObject.getJsonArray("serviceMessages");
                for (JsonObject serviceMessageObject : serviceMessageArray.getValuesAs(JsonObject.class)) {
                    serviceMessages.add(new Message(serviceMessageObject));
                }
            }
        } catch (Exception e) {
            // Logs the full raw text with the cause and then wraps both into UPDATER105. The
            // caller sees one checked exception type for every parse problem, including runtime
            // ones from casts.
            logger.error(json, e);
            // Every path through the catch throws. That is why the compiler accepts final fields
            // that are assigned only inside the try.
            throw new UPDATER105(e, json);
        } finally {
            // Runs after the throw above as well, so START is always paired with STOP.
            logger.info(lang.entxt("STOP"));
        }
    }

    public String getRequestType() {
        return requestType;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Optional.ofNullable turns a null field into an empty Optional. getRequestType and getLocale
     * hand back their raw values instead.
     */
    public Optional<RequestStatus> getRequestStatus() {
        return Optional.ofNullable(requestStatus);
    }

    public String getReferenceId() {
        return referenceId;
    }

    public Optional<GlobalElement> getGlobalElement() {
        return Optional.ofNullable(globalElement);
    }

    /**
     * The constructor creates this list whenever it succeeds, so the Optional always holds a list,
     * possibly an empty one. It is the same ArrayList the constructor filled, so a caller's
     * changes show up in later reads and in toString.
     */
    public Optional<List<ResponseElement>> getResponseElements() {
        return Optional.ofNullable(responseElements);
    }

    /**
     * Always holds a list for the same reason as getResponseElements, and it is also the
     * constructor's own ArrayList.
     */
    public Optional<List<Message>> getServiceMessages() {
        return  Optional.ofNullable(serviceMessages);
    }

    /**
     * Each call builds a new query object over this response. Nothing is cached here.
     */
    public UpdaterJsonResponseQuery getResponseQuery() {
        return new UpdaterJsonResponseQuery(this);
    }

    /**
     * Prints every parsed field but leaves out the raw json text. Nested objects print through
     * their own toString.
     */
    @Override
    public String toString() {
        return "UpdaterJsonResponse{" +
                "requestType='" + requestType + '\'' +
                ", locale=" + locale +
                ", requestStatus=" + requestStatus +
                ", referenceId='" + referenceId + '\'' +
                ", globalElement=" + globalElement +
                ", responseElements=" + responseElements +
                ", serviceMessages=" + serviceMessages +
                '}';
    }

    /**
     * Built from the "locale" sub-object. It keeps the two codes exactly as sent, with no
     * validation or normalisation.
     */
    public static class Locale {
        final String langCode;
        final String countryCode;

        public Locale(JsonObject jsonObject) {
            langCode = JsonHelper.getStringOrNull(jsonObject, "langCode");
            countryCode = JsonHelper.getStringOrNull(jsonObject, "countryCode");
        }

        public String getLangCode() {
            return langCode;
        }

        public String getCountryCode() {
            return countryCode;
        }

        @Override
        public String toString() {
            return "Locale{" +
                    "langCode='" + langCode + '\'' +
                    ", countryCode='" + countryCode + '\'' +
                    '}';
        }
    }

    /**
     * Parsed from "requestStatus". Its message list comes from the singular "message" key and
     * follows the same guard and element rules as the top-level arrays.
     */
    public static class RequestStatus {
        final String value;
        final Response response;
        final List<Message> messages;

        public RequestStatus(JsonObject jsonObject) {
            value = JsonHelper.getStringOrNull(jsonObject, "value");
            response = JsonHelper.getInstanceOrNull(jsonObject, "response", Response::new);
            // The list is created before the key check, so it is never null. A status without
            // "message" gets an empty list.
            messages = new ArrayList<>();
            if (jsonObject.containsKey("message")) {
                JsonArray messageArray = jsonObject.getJsonArray("message");
                for (JsonObject messageObject : messageArray.getValuesAs(JsonObject.class)) {
                    messages.add(new Message(messageObject));
                }
            }
        }

        public String getValue() {
            return value;
        }

        public Optional<Response> getResponse() {
            return Optional.ofNullable(response);
        }

        /**
         * This Optional always holds a list, because the constructor creates it in every case.
         */
        public Optional<List<Message>> getMessages() {
            return  Optional.ofNullable(messages);
        }

        @Override
        public String toString() {
            return "RequestStatus{" +
                    "value='" + value + '\'' +
                    ", response=" + response +
                    ", messages=" + messages +
                    '}';
        }

        /**
         * Sits under requestStatus.response. All three values are exposed through Optional, so a
         * null value reads as empty.
         */
        public static class Response {
            final String estimatedTime;
            final String uri;
            final String requestID;

            public Response(JsonObject jsonObject) {
                estimatedTime = JsonHelper.getStringOrNull(jsonObject, "estimatedTime");
                uri = JsonHelper.getStringOrNull(jsonObject, "uri");
                requestID = JsonHelper.getStringOrNull(jsonObject, "requestID");
            }

            public Optional<String> getEstimatedTime() {
                return Optional.ofNullable(estimatedTime);
            }

            public Optional<String> getUri() {
                return Optional.ofNullable(uri);
            }

            public Optional<String> getRequestID() {
                return Optional.ofNullable(requestID);
            }

            @Override
            public String toString() {
                return "Response{" +
                        "estimatedTime='" + estimatedTime + '\'' +
                        ", uri='" + uri + '\'' +
                        ", requestID='" + requestID + '\'' +
                        '}';
            }
        }
    }

    /**
     * Parsed from "globalElement". Its SystemInfo and Policy are this class's own member types,
     * separate from the types of the same names inside ResponseElement.
     */
    public static class GlobalElement {
        final SystemInfo systemInfo;
        final Policy policy;

        public GlobalElement(JsonObject jsonObject) {
            // Inside GlobalElement the simple names SystemInfo and Policy resolve to
            // GlobalElement's member classes. These references therefore build the two-field
            // SystemInfo that includes cluster.
            systemInfo = JsonHelper.getInstanceOrNull(jsonObject, "systemInfo", SystemInfo::new);
            policy = JsonHelper.getInstanceOrNull(jsonObject, "policy", Policy::new);
        }

        /**
         * Returned unwrapped, while getPolicy wraps its value in Optional.
         */
        public SystemInfo getSystemInfo() {
            return systemInfo;
        }

        public Optional<Policy> getPolicy() {
            return Optional.ofNullable(policy);
        }

        @Override
        public String toString() {
            return "GlobalElement{" +
                    "systemInfo=" + systemInfo +
                    ", policy=" + policy +
                    '}';
        }

        /**
         * Holds platform and cluster as sent. ResponseElement.SystemInfo carries only platform.
         */
        public static class SystemInfo {
            final String platform;
            final String cluster;

            public SystemInfo(JsonObject jsonObject) {
                platform = JsonHelper.getStringOrNull(jsonObject, "platform");
                cluster = JsonHelper.getStringOrNull(jsonObject, "cluster");
            }

            public String getPlatform() {
                return platform;
            }

            public String getCluster() {
                return cluster;
            }

            @Override
            public String toString() {
                return "SystemInfo{" +
                        "platform='" + platform + '\'' +
                        ", cluster='" + cluster + '\'' +
                        '}';
            }
        }

        /**
         * Reads the same three keys as ResponseElement.Policy but is a separate class, so a change
         * to one does not reach the other.
         */
        public static class Policy {
            final String updateLag;
            final String applyFrequency;
            final String notificationLevel;

            public Policy(JsonObject jsonObject) {
                updateLag = JsonHelper.getStringOrNull(jsonObject, "updateLag");
                applyFrequency = JsonHelper.getStringOrNull(jsonObject, "applyFrequency");
                notificationLevel = JsonHelper.getStringOrNull(jsonObject, "notificationLevel");
            }

            public String getUpdateLag() {
                return updateLag;
            }

            public String getApplyFrequency() {
                return applyFrequency;
            }

            public String getNotificationLevel() {
                return notificationLevel;
            }

            @Override
            public String toString() {
                return "Policy{" +
                        "updateLag='" + updateLag + '\'' +
                        ", applyFrequency='" + applyFrequency + '\'' +
                        ", notificationLevel='" + notificationLevel + '\'' +
                        '}';
            }
        }
    }

    /**
     * One entry of the "responseElement" array. Each piece is parsed by its own member class, so
     * the keys it reads are spread over the classes below.
     */
    public static class ResponseElement {
        final String id;
        final SystemInfo systemInfo;
        final Policy policy;
        final InstalledSoftwareInfo installedSoftwareInfo;
        final InstalledSoftwareHealth installedSoftwareHealth;
        final RecommendedSoftwareInfo recommendedSoftwareInfo;
        final Status status;
        final Stats stats;
        final Boolean goldImage;
        final Image image;
        final PatchList patchList;

        public ResponseElement(JsonObject jsonObject) {
            id = JsonHelper.getStringOrNull(jsonObject, "id");
            // Here SystemInfo and Policy resolve to ResponseElement's own member classes, not
            // GlobalElement's, because the nearer enclosing class's member wins.
            systemInfo = JsonHelper.getInstanceOrNull(jsonObject, "systemInfo", SystemInfo::new);
            policy = JsonHelper.getInstanceOrNull(jsonObject, "policy", Policy::new);
            installedSoftwareInfo =
                JsonHelper.getInstanceOrNull(jsonObject, "installedSoftwareInfo", InstalledSoftwareInfo::new);
            installedSoftwareHealth =
                JsonHelper.getInstanceOrNull(jsonObject, "installedSoftwareHealth", InstalledSoftwareHealth::new);
            recommendedSoftwareInfo =
                JsonHelper.getInstanceOrNull(jsonObject, "recommendedSoftwareInfo", RecommendedSoftwareInfo::new);
            status = JsonHelper.getInstanceOrNull(jsonObject, "status", Status::new);
            stats = JsonHelper.getInstanceOrNull(jsonObject, "stats", Stats::new);
            // goldImage is a boxed Boolean so it can hold null. getGoldImage shows that as an
            // empty Optional, not as false.
            goldImage = JsonHelper.getBooleanOrNull(jsonObject, "goldImage");
            image = JsonHelper.getInstanceOrNull(jsonObject, "image", Image::new);
            patchList = JsonHelper.getInstanceOrNull(jsonObject, "patchList", PatchList::new);
        }

        public String getId() {
            return id;
        }

        /**
         * systemInfo, policy, the two installed-software objects, recommendedSoftwareInfo, status
         * and stats are returned unwrapped. Only goldImage, image and patchList are wrapped in
         * Optional.
         */
        public SystemInfo getSystemInfo() {
            return systemInfo;
        }

        public Policy getPolicy() {
            return policy;
        }

        public InstalledSoftwareInfo getInstalledSoftwareInfo() {
            return installedSoftwareInfo;
        }

        public InstalledSoftwareHealth getInstalledSoftwareHealth() {
            return installedSoftwareHealth;
        }

        public RecommendedSoftwareInfo getRecommendedSoftwareInfo() {
            return recommendedSoftwareInfo;
        }

        public Status getStatus() {
            return status;
        }

        public Stats getStats() {
            return stats;
        }

        public Optional<Boolean> getGoldImage() {
            return Optional.ofNullable(goldImage);
        }

        public Optional<Image> getImage() {
            return Optional.ofNullable(image);
        }

        public Optional<PatchList> getPatchList() {
            return Optional.ofNullable(patchList);
        }


        @Override
        public String toString() {
            return "ResponseElement{" +
                    "id='" + id + '\'' +
                    ", systemInfo=" + systemInfo +
                    ", policy=" + policy +
                    ", installedSoftwareInfo=" + installedSoftwareInfo +
                    ", installedSoftwareHealth=" + installedSoftwareHealth +
                    ", recommendedSoftwareInfo=" + recommendedSoftwareInfo +
                    ", status=" + status +
                    ", stats=" + stats +
                    ", goldImage=" + goldImage +
                    ", image=" + image +
                    ", patchList=" + patchList +
                    '}';
        }

        /**
         * Single-field variant that holds only platform.
         */
        public static class SystemInfo {
            final String platform;

            public SystemInfo(JsonObject jsonObject) {
                platform = JsonHelper.getStringOrNull(jsonObject, "platform");
            }

            public String getPlatform() {
                return platform;
            }

            @Override
            public String toString() {
                return "SystemInfo{" +
                        "platform='" + platform + '\'' +
                        '}';
            }
        }

        /**
         * Duplicates GlobalElement.Policy key for key but is a distinct type. Code that handles
         * both kinds of policy needs two overloads or separate handling.
         */
        public static class Policy {
            final String updateLag;
            final String applyFrequency;
            final String notificationLevel;

            public Policy(JsonObject jsonObject) {
                updateLag = JsonHelper.getStringOrNull(jsonObject, "updateLag");
                applyFrequency = JsonHelper.getStringOrNull(jsonObject, "applyFrequency");
                notificationLevel = JsonHelper.getStringOrNull(jsonObject, "notificationLevel");
            }

            public String getUpdateLag() {
                return updateLag;
            }

            public String getApplyFrequency() {
                return applyFrequency;
            }

            public String getNotificationLevel() {
                return notificationLevel;
            }

            @Override
            public String toString() {
                return "Policy{" +
                        "updateLag='" + updateLag + '\'' +
                        ", applyFrequency='" + applyFrequency + '\'' +
                        ", notificationLevel='" + notificationLevel + '\'' +
                        '}';
            }
        }

        /**
         * Keeps the installed version and type as plain strings, with no parsing or comparison of
         * versions here.
         */
        public static class InstalledSoftwareInfo {
            final String version;
            final String type;

            public InstalledSoftwareInfo(JsonObject jsonObject) {
                version = JsonHelper.getStringOrNull(jsonObject, "version");
                type = JsonHelper.getStringOrNull(jsonObject, "type");
            }

            public String getVersion() {
                return version;
            }

            public String getType() {
                return type;
            }

            @Override
            public String toString() {
                return "InstalledSoftwareInfo{" +
                        "version='" + version + '\'' +
                        ", type='" + type + '\'' +
                        '}';
            }
        }

        /**
         * Keeps status and comment as sent. No set of allowed status values is checked here.
         */
        public static class InstalledSoftwareHealth {
            final String status;
            final String comment;

            public InstalledSoftwareHealth(JsonObject jsonObject) {
                status = JsonHelper.getStringOrNull(jsonObject, "status");
                comment = JsonHelper.getStringOrNull(jsonObject, "comment");
            }

            public String getStatus() {
                return status;
            }

            public String getComment() {
                return comment;
            }

            @Override
            public String toString() {
                return "InstalledSoftwareHealth{" +
                        "status='" + status + '\'' +
                        ", comment='" + comment + '\'' +
                        '}';
            }
        }

        /**
         * Only releaseDate is exposed as Optional. version is returned unwrapped.
         */
        public static class RecommendedSoftwareInfo {
            final String version;
            final String releaseDate;

            public RecommendedSoftwareInfo(JsonObject jsonObject) {
                version = JsonHelper.getStringOrNull(jsonObject, "version");
                releaseDate = JsonHelper.getStringOrNull(jsonObject, "releaseDate");
            }

            public String getVersion() {
                return version;
            }

            public Optional<String> getReleaseDate() {
                return Optional.ofNullable(releaseDate);
            }

            @Override
            public String toString() {
                return "RecommendedSoftwareInfo{" +
                        "version='" + version + '\'' +
                        ", releaseDate='" + releaseDate + '\'' +
                        '}';
            }
        }

        /**
         * The per-element status, with its own "message" list parsed by the same rules as
         * RequestStatus.
         */
        public static class Status {

            final String value;
            final List<Message> messages;

            public Status(JsonObject jsonObject) {
                value = JsonHelper.getStringOrNull(jsonObject, "value");
                // Created before the key check, so getMessages always returns a present Optional.
                messages = new ArrayList<>();
                if (jsonObject.containsKey("message")) {
                    JsonArray messageArray = jsonObject.getJsonArray("message");
                    for (JsonObject messageObject : messageArray.getValuesAs(JsonObject.class)) {
                        messages.add(new Message(messageObject));
                    }
                }
            }

            public String getValue() {
                return value;
            }

            public Optional<List<Message>> getMessages() {
                return Optional.ofNullable(messages);
            }


            @Override
            public String toString() {
                return "Status{" +
                        "value='" + value + '\'' +
                        ", messages=" + messages +
                        '}';
            }
        }

        /**
         * Keeps the three values as strings. Nothing here parses the timestamps or the duration,
         * so callers must convert them themselves.
         */
        public static class Stats {


            final String requestedAtInISO;
            final String completedAtInISO;
            final String processingDuration;

            public Stats(JsonObject jsonObject) {
                requestedAtInISO = JsonHelper.getStringOrNull(jsonObject, "requestedAtInISO");
                completedAtInISO = JsonHelper.getStringOrNull(jsonObject, "completedAtInISO");
                processingDuration = JsonHelper.getStringOrNull(jsonObject, "processingDuration");
            }

            public String getRequestedAtInISO() {
                return requestedAtInISO;
            }

            /**
             * Wrapped in Optional, unlike the request time and the duration.
             */
            public Optional<String> getCompletedAtInISO() {
                return Optional.ofNullable(completedAtInISO);
            }

            public String getProcessingDuration() {
                return processingDuration;
            }

            @Override
            public String toString() {
                return "Stats{" +
                        "requestedAtInISO='" + requestedAtInISO + '\'' +
                        ", completedAtInISO='" + completedAtInISO + '\'' +
                        ", processingDuration='" + processingDuration + '\'' +
                        '}';
            }
        }

        /**
         * Download details for the element's image. Every value, size included, is kept as a
         * string.
         */
        public static class Image {

            final String url;
            final String comment;
            final String expiresAt;
            final String sha256Checksum;
            final String sha512Checksum;
            final String size;

            public Image(JsonObject jsonObject) {
                url = JsonHelper.getStringOrNull(jsonObject, "url");
                comment = JsonHelper.getStringOrNull(jsonObject, "comment");
                expiresAt = JsonHelper.getStringOrNull(jsonObject, "expiresAt");
                sha256Checksum = JsonHelper.getStringOrNull(jsonObject, "sha256Checksum");
                sha512Checksum = JsonHelper.getStringOrNull(jsonObject, "sha512Checksum");
                size = JsonHelper.getStringOrNull(jsonObject, "size");
            }

            public String getUrl() {
                return url;
            }

            public Optional<String> getComment() {
                return Optional.ofNullable(comment);
            }

            public String getExpiresAt() {
                return expiresAt;
            }

            /**
             * Upper-cases the stored value on each call, so "ab12ef" becomes "AB12EF". toString
             * still prints the stored case, and the SHA-512 getter changes no case.
             */
            public String getSha256Checksum() {
                return sha256Checksum.toUpperCase();
            }

            public Optional<String> getSha512Checksum() {
                return Optional.ofNullable(sha512Checksum);
            }

            public String getSize() {
                return size;
            }

            @Override
            public String toString() {
                return "Image{" +
                        "url='" + url + '\'' +
                        ", comment='" + comment + '\'' +
                        ", expiresAt='" + expiresAt + '\'' +
                        ", sha256Checksum='" + sha256Checksum + '\'' +
                        ", sha512Checksum='" + sha512Checksum + '\'' +
                        ", size='" + size + '\'' +
                        '}';
            }
        }

        /**
         * Six groups, each parsed as a Patches object from its own key. All six getters return
         * their group unwrapped.
         */
        public static class PatchList {

            final Patches recommendedPatches;
            final Patches additionalInstalledPatches;
            final Patches additionalRequestedPatches;
            final Patches containedPatches;
            final Patches replacementPatches;
            final Patches obsoletePatches;

            public PatchList(JsonObject jsonObject) {
                recommendedPatches = JsonHelper.getInstanceOrNull(jsonObject, "recommendedPatches", Patches::new);
                additionalInstalledPatches =
                    JsonHelper.getInstanceOrNull(jsonObject, "additionalInstalledPatches", Patches::new);
                additionalRequestedPatches =
                    JsonHelper.getInstanceOrNull(jsonObject, "additionalRequestedPatches", Patches::new);
                containedPatches = JsonHelper.getInstanceOrNull(jsonObject, "containedPatches", Patches::new);
                replacementPatches = JsonHelper.getInstanceOrNull(jsonObject, "replacementPatches", Patches::new);
                obsoletePatches = JsonHelper.getInstanceOrNull(jsonObject, "obsoletePatches", Patches::new);

            }


            public Patches getRecommendedPatches() {
                return recommendedPatches;
            }


            public Patches getAdditionalInstalledPatches() {
                return additionalInstalledPatches;
            }


            public Patches getAdditionalRequestedPatches() {
                return additionalRequestedPatches;
            }


            public Patches getContainedPatches() {
                return containedPatches;
            }


            public Patches getReplacementPatches() {
                return replacementPatches;
            }


            public Patches getObsoletePatches() {
                return obsoletePatches;
            }


            @Override
            public String toString() {
                return "PatchList{" +
                        "recommendedPatches=" + recommendedPatches +
                        ", additionalInstalledPatches=" + additionalInstalledPatches +
                        ", additionalRequestedPatches=" + additionalRequestedPatches +
                        ", containedPatches=" + containedPatches +
                        ", replacementPatches=" + replacementPatches +
                        ", obsoletePatches=" + obsoletePatches +
                        '}';
            }

            /**
             * A description plus the patch list read from "patches".
             */
            public static class Patches {

                final String desc;
                final List<Patch> patches;

                public Patches(JsonObject jsonObject) {
                    desc = JsonHelper.getStringOrNull(jsonObject, "desc");
                    // getJsonArray returns null when "patches" is missing, and the null check
                    // turns that into an empty list. A value that is not an array throws
                    // ClassCastException instead.
                    JsonArray patchArray = jsonObject.getJsonArray("patches");
                    patches = new ArrayList<>();
                    if (patchArray != null) {
                        // Each element must be a JSON object. One that is not fails the cast and
                        // aborts the parse of the whole response.
                        for (JsonObject patchObject : patchArray.getValuesAs(JsonObject.class)) {
                            patches.add(new Patch(patchObject));
                        }
                    }

                }

                public String getDesc() {
                    return desc;
                }

                public List<Patch> getPatches() {
                    // Returns the constructor's own list, which is never null and keeps array
                    // order.
                    return patches;
                }


                @Override
                public String toString() {
                    return "Patches{" +
                            "desc='" + desc + '\'' +
                            ", patches=" + patches +
                            '}';
                }

                /**
                 * One patch entry. Only number is returned unwrapped; upi and the two related
                 * patch numbers come through Optional.
                 */
                public static class Patch {

                    final String number;
                    final String upi;
                    final String containedInPatchNumber;
                    final String replacedPatchNumber;

                    public Patch(JsonObject jsonObject) {
                        number = JsonHelper.getStringOrNull(jsonObject, "number");
                        upi = JsonHelper.getStringOrNull(jsonObject, "upi");
                        containedInPatchNumber = JsonHelper.getStringOrNull(jsonObject, "containedInPatchNumber");
                        replacedPatchNumber = JsonHelper.getStringOrNull(jsonObject, "replacedPatchNumber");
                    }


                    public String getNumber() {
                        return number;
                    }


                    public Optional<String> getUpi() {
                        return Optional.ofNullable(upi);
                    }


                    public Optional<String> getContainedInPatchNumber() {
                        return Optional.ofNullable(containedInPatchNumber);
                    }


                    public Optional<String> getReplacedPatchNumber() {
                        return Optional.ofNullable(replacedPatchNumber);
                    }


                    @Override
                    public String toString() {
                        return "Patch{" +
                                "number='" + number + '\'' +
                                ", upi='" + upi + '\'' +
                                ", containedInPatchNumber='" + containedInPatchNumber + '\'' +
                                ", replacedPatchNumber='" + replacedPatchNumber + '\'' +
                                '}';
                    }
                }
            }
        }
    }

    /**
     * The message shape shared by serviceMessages, RequestStatus and ResponseElement.Status
     * entries. All six values are returned unwrapped.
     */
    public static class Message {
        final String type;
        final String code;
        final String shortDesc;
        final String cause;
        final String action;
        final String field;

        public Message(JsonObject jsonObject) {
            type = JsonHelper.getStringOrNull(jsonObject, "type");
            code = JsonHelper.getStringOrNull(jsonObject, "code");
            shortDesc = JsonHelper.getStringOrNull(jsonObject, "shortDesc");
            cause = JsonHelper.getStringOrNull(jsonObject, "cause");
            action = JsonHelper.getStringOrNull(jsonObject, "action");
            field = JsonHelper.getStringOrNull(jsonObject, "field");
        }

        public String getType() {
            return type;
        }

        public String getCode() {
            return code;
        }

        public String getShortDesc() {
            return shortDesc;
        }

        public String getCause() {
            return cause;
        }

        public String getAction() {
            return action;
        }

        public String getField() {
            return field;
        }

        @Override
        public String toString() {
            return "Message{" +
                    "type='" + type + '\'' +
                    ", code='" + code + '\'' +
                    ", shortDesc='" + shortDesc + '\'' +
                    ", cause='" + cause + '\'' +
                    ", action='" + action + '\'' +
                    ", field='" + field + '\'' +
                    '}';
        }
    }


}
