/*
 * Wraps one parsed updater JSON response and pulls out the single values callers need, each as an
 * Optional that is empty when any step of its path is absent. Most queries walk either the request
 * status branch or the first entry of the response element list. A missing list is replaced by an
 * empty one, so absent and empty lists behave the same. The polling URI and the request id treat
 * the text "null", in any case, as absent. getMessage combines the three cause lookups in a fixed
 * priority, and getRequestId is derived from getPollingUri, so it shares that method's fallback
 * rules.
 */
package oracle.patch.updater;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdaterJsonResponseQuery {

    private final UpdaterJsonResponse jsonResponse;

    public UpdaterJsonResponseQuery(UpdaterJsonResponse jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    /**
     * Prefers the explicit response URI. Only when it is missing or is the literal "null" does it
     * build one from the request id, e.g. request id 42 gives "<request site>/42".
     */
    public Optional<String> getPollingUri() {
        Optional<String> uriO = jsonResponse.getRequestStatus()
                .flatMap(UpdaterJsonResponse.RequestStatus::getResponse)
                .flatMap(UpdaterJsonResponse.RequestStatus.Response::getUri);
        if (uriO.isPresent() && !uriO.get().equalsIgnoreCase("null")) {
            return uriO;
        }
        else {
            Optional<String> requestIdO = jsonResponse.getRequestStatus()
                    .flatMap(UpdaterJsonResponse.RequestStatus::getResponse)
                    .flatMap(UpdaterJsonResponse.RequestStatus.Response::getRequestID);
            if (requestIdO.isPresent() && !requestIdO.get().equalsIgnoreCase("null")) {
                // The request site is read from the OracleUpdater singleton's siteToUse at call
                // time, so the result depends on the site that instance has selected.
                return requestIdO.map(requestId -> String.format("%s/%s", OracleUpdater.getInstance().siteToUse.getRequestSite(), requestId));
            }
        }
        // Reached when neither the URI nor the request id is usable.
        return Optional.empty();
    }

    /**
     * Only the first response element is consulted; images on later elements are ignored.
     */
    public Optional<UpdaterJsonResponse.ResponseElement.Image> getDownloadImage() {
        return jsonResponse.getResponseElements()
                .orElse(Collections.emptyList())
                .stream()
                .findFirst()
                .flatMap(UpdaterJsonResponse.ResponseElement::getImage);
    }

    /**
     * RequestStatusValue.fromString returns an Optional, and unrecognised status text yields an
     * empty result rather than an error once the nested Optional is filtered and unwrapped.
     */
    public Optional<RequestStatusValue> getRequestStatusValue() {
        return jsonResponse.getRequestStatus()
                .map(UpdaterJsonResponse.RequestStatus::getValue)
                .map(RequestStatusValue::fromString)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Same conversion as getRequestStatusValue, but applied to the first response element's
     * status. Because map is used, a null status or value at either step ends the chain as empty.
     */
    public Optional<ResponseStatusValue> getResponseStatus() {
        return jsonResponse.getResponseElements()
                .orElse(Collections.emptyList())
                .stream()
                .findFirst()
                .map(UpdaterJsonResponse.ResponseElement::getStatus)
                .map(UpdaterJsonResponse.ResponseElement.Status::getValue)
                .map(ResponseStatusValue::fromString)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    public Optional<Duration> getEstimatedWait() {
        // Parse $.requestStatus.response.estimatedTime (e.g. 30s / 1m / 2h)
        Optional<String> waitDuration = jsonResponse.getRequestStatus()
                .flatMap(UpdaterJsonResponse.RequestStatus::getResponse)
                .flatMap(UpdaterJsonResponse.RequestStatus.Response::getEstimatedTime);
        if (!waitDuration.isPresent()) return Optional.empty();

        // The whole string must be digits followed by exactly one of s, m or h, such as "30s" or
        // "2h". Forms like "1h30m" or text with spaces fail matches() and give an empty result.
        Pattern compile = Pattern.compile("(\\d+)([smh])");
        Matcher matcher = compile.matcher(waitDuration.get());
        if (!matcher.matches()) return Optional.empty();

        // A digit run beyond int range makes parseInt throw NumberFormatException, which
        // propagates to the caller.
        int length = Integer.parseInt(matcher.group(1));
        String unit = matcher.group(2);
        switch (unit) {
            case "s": return Optional.of(Duration.ofSeconds(length));
            case "m": return Optional.of(Duration.ofMinutes(length));
            case "h": return Optional.of(Duration.ofHours(length));
            // The pattern only admits s, m or h, so this branch is not reached for matched input.
            default: throw new IllegalArgumentException(unit);
        }
    }

    /**
     * Empty when there are no response elements, or when the first element has no recommended
     * software info or version, since map treats a null result as absent.
     */
    public Optional<String> getRecommendedVersion() {
        return jsonResponse.getResponseElements()
                .orElse(Collections.emptyList())
                .stream()
                .findFirst()
                .map(UpdaterJsonResponse.ResponseElement::getRecommendedSoftwareInfo)
                .map(UpdaterJsonResponse.ResponseElement.RecommendedSoftwareInfo::getVersion);
    }

    /**
     * responseElement[].status.messages[].code : responseElement[].status.messages[].cause (or shortDesc)
     *
     * @return Optional of detail status message
     */
    public Optional<String> getCauseFromResponseElement() {
        // Unlike the other element queries, this scans every response element in order, skips
        // those without a status, and returns the first message it finds as "code : cause".
        return jsonResponse.getResponseElements()
                .orElse(Collections.emptyList())
                .stream()
                .map(UpdaterJsonResponse.ResponseElement::getStatus)
                .filter(Objects::nonNull)
                .flatMap(status -> status.getMessages().orElse(Collections.emptyList()).stream())
                .map(message -> String.format("%s : %s", message.getCode(), getCauseFromMessage(message)))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * requestStatus.messages[].code : requestStatus.messages[].cause (or shortDesc)
     *
     * @return Optional of detail status message
     */
    public Optional<String> getCauseFromRequestStatus() {
        // Formats the first request status message as "code : cause", with the cause falling back
        // to the short description. Absent status or messages give an empty result.
        return jsonResponse.getRequestStatus()
                .flatMap(UpdaterJsonResponse.RequestStatus::getMessages)
                .orElse(Collections.emptyList())
                .stream()
                .map(message -> String.format("%s : %s", message.getCode(), getCauseFromMessage(message)))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * serviceMessages[].code : serviceMessages[].cause (or shortDesc)
     *
     * @return Optional of detail status message
     */
    public Optional<String> getCauseFromServiceMessage() {
        // Same formatting, applied to the top-level service messages.
        return jsonResponse.getServiceMessages()
                .orElse(Collections.emptyList())
                .stream()
                .map(message -> String.format("%s : %s", message.getCode(), getCauseFromMessage(message)))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * The request status cause wins first only for INVALIDREQUEST or REJECTED. Otherwise the first
     * response element message is used, then service messages, and finally the request status
     * cause, which may itself be empty.
     */
    public Optional<String> getMessage() {
        Optional<String> causeFromRequestStatus = getCauseFromRequestStatus();
        // A missing or unrecognised status becomes null, so both enum comparisons below simply
        // fail.
        RequestStatusValue requestStatusValue = getRequestStatusValue().orElse(null);
        if ((requestStatusValue == RequestStatusValue.INVALIDREQUEST || requestStatusValue == RequestStatusValue.REJECTED)
                && causeFromRequestStatus.isPresent()) {
            return causeFromRequestStatus;
        }

        Optional<String> causeFromResponseElement = getCauseFromResponseElement();
        if (causeFromResponseElement.isPresent()) {
            return causeFromResponseElement;
        }

        Optional<String> causeFromServiceMessage = getCauseFromServiceMessage();
        if (causeFromServiceMessage.isPresent()) {
            return causeFromServiceMessage;
        }

        return causeFromRequestStatus;
    }

    private String getCauseFromMessage(UpdaterJsonResponse.Message message) {
        String cause = message.getCause();
        // A cause that is null, empty or "null" in any case is replaced by the short description,
        // e.g. cause "NULL" with shortDesc "Invalid" gives "Invalid".
        return (cause == null || cause.isEmpty() || cause.equalsIgnoreCase("null")) ? message.getShortDesc() : cause;
    }

    /**
     * Takes the last slash-separated segment of the polling URI, e.g. "a/requests/abc" gives
     * "abc". When the URI was built from a request id, this returns that id again.
     */
    public Optional<String> getRequestId() {
        return getPollingUri()
                .map(uri -> {
                    String[] parts = uri.split("/");
                    return parts[parts.length - 1];
                });
    }

}
