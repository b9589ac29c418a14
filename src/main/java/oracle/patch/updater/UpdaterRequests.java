/*
 * Builds the request bodies for the updater service as char arrays: an XML registration document
 * assembled from keystore entries, plus JSON status and download requests filled from a patch
 * config or builder. The registration text is written into a CharArrayWriter inside nested
 * keystore callbacks, and the writer is handed to a clearing helper in a finally block after its
 * contents are copied out. The JSON bodies are fixed templates into which the platform id, cluster
 * flag, major version, lag delta and extra bug numbers are spliced as quoted strings. The tool
 * name is computed once, from the build version, when the class loads.
 */
package oracle.patch.updater;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.utils.errors.UPDATER106;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

public class UpdaterRequests {

    /**
     * Set in the static block, so it reflects the build version at class load; it is appended to
     * every registration document.
     */
    public static String UPDATER_TOOL_NAME;

    static {
        // The property is cast to String, and a null value is formatted as the text "null" in the
        // name.
        String version = (String) Settings.getInstance().getBuild().get("build.version");
        UPDATER_TOOL_NAME = String.format("AutoUpgrade - %s", version);
    }

    private UpdaterRequests() {}

    /**
     * The credentials, public key and CSI are only available inside the keystore callbacks, so the
     * whole document is written in the innermost one. Any exception from the keystore or the
     * writing is wrapped as UPDATER106.
     */
    public static char[] getRegisterXmlRequest(boolean useCSI)
            throws UPDATER106 {
        KeyStore keystore = KeyStore.getInstance();

        CharArrayWriter array = new CharArrayWriter();
        try {
            keystore.useCredentials((username, pw) -> {
                keystore.usePassword(publicKey -> {
                    // The CSI entry is looked up even when useCSI is false; it is only written
                    // below when the flag is set.
                    keystore.usePassword(csi -> {
                        array.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>").append(Constants.NEW_LINE);

                        // Start the registration string
                        array.append("<registration>").append(Constants.NEW_LINE);
                        // Add username
                        array.append("<username>");
                        // Username and password are escaped character by character, so markup
                        // characters stay text, e.g. a password a&b is written as a&amp;b.
                        for (int i = 0; i < username.length(); i++) appendXmlEscaped(array, username.charAt(i));
                        array.append("</username>").append(Constants.NEW_LINE);
                        // Add password
                        array.append("<password>");
                        for (char c : pw) appendXmlEscaped(array, c);
                        array.append("</password>").append(Constants.NEW_LINE);
                        // Add publicKey
                        array.append("<publicKey>");
                        // Public key and CSI characters are appended as they are, without the
                        // escaping applied to username and password.
                        for (char c : publicKey) array.append(c);
                        array.append("</publicKey>").append(Constants.NEW_LINE);
                        // Add CSI if enabled
                        if (useCSI) {
                            array.append("<csi>");
                            for (char c : csi) array.append(c);
                            array.append("</csi>").append(Constants.NEW_LINE);
                        }
                        // Add tool name
                        array.append("    <toolName>").append(UPDATER_TOOL_NAME).append("</toolName>")
                                .append(Constants.NEW_LINE);
                        // Close registration
                        array.append("</registration>");
                    }, "CSI");
                }, "PKEY1");
            }, "ARU_MAP", "ARU_SECRET");

            // The copy is taken before the finally block passes the writer to
            // Utilities.clearCharArrayWriter, so the returned array does not depend on the
            // writer's buffer.
            return array.toCharArray();
        }
        catch (Exception e) {
            throw new UPDATER106(e);
        }
        finally {
            Utilities.clearCharArrayWriter(array);
        }
    }

    // Writes a single character, escaping the XML markup characters
    private static void appendXmlEscaped(CharArrayWriter array, char c) {
        // Any character other than these five is appended unchanged.
        switch (c) {
            case '<':
                array.append("&lt;");
                break;
            case '>':
                array.append("&gt;");
                break;
            case '&':
                array.append("&amp;");
                break;
            case '"':
                array.append("&quot;");
                break;
            case '\'':
                array.append("&apos;");
                break;
            default:
                array.append(c);
        }
    }

    /**
     * Uses the config's target version, whereas the builder overload uses the source version. Both
     * reduce it with Utilities.getMajorVersion and build the same status request.
     */
    public static char[] getRequestJSON(PatchConfig config) {
        int platformId = config.getAruPlatform().getId();
        boolean cluster = config.getSourceCluster().isClusterwareResource();
        int majorVersion = Utilities.getMajorVersion(config.getTargetVersion());
        return getRequestJSON(platformId, cluster, majorVersion);
    }

    public static char[] getRequestJSON(PatchConfigBuilder builder) {
        int platformId = builder.getAruPlatformDetails().getId();
        boolean cluster = builder.getSourceCluster().isClusterwareResource();
        int majorVersion = Utilities.getMajorVersion(builder.getSourceVersion());
        return getRequestJSON(platformId, cluster, majorVersion);
    }

    /**
     * Build the status request JSON for the Updater service
     * @param platformId ARU platform id
     * @param cluster RAC bool
     * @param majorVersion major database version
     * @return the Json request content
     */
    private static char[] getRequestJSON(int platformId, boolean cluster, int majorVersion) {
        // Produces a SoftwareGetStatus request with goldImage false and a fixed policy. Values are
        // inserted as quoted strings, e.g. platform 100, cluster true and version 19 give
        // "platform": "100", "cluster": "true" and "version": "19".
        String jsonContent = String.join(Constants.NEW_LINE,
                "{",
                "    \"requestType\": \"SoftwareGetStatus\",",
                "    \"locale\": {",
                "        \"langCode\": \"en\",",
                "        \"countryCode\": \"US\"",
                "    },",
                "    \"globalElement\": {",
                "        \"systemInfo\": {",
                "            \"platform\": \"" + platformId + "\",",
                "            \"cluster\": \"" + cluster + "\"",
                "        },",
                "      \"policy\": {",
                "        \"updateLag\": \"N\",",
                "        \"applyFrequency\": \"Q\",",
                "        \"notificationLevel\": \"None\"",
                "      }",
                "    },",
                "    \"requestElement\": [",
                "        {",
                "            \"id\": \"1\",",
                "            \"installedSoftwareInfo\": {",
                "                \"version\": \"" + majorVersion +"\",",
                "                \"type\": \"DB\"",
                "            },",
                "            \"goldImage\": \"false\"",
                "        }",
                "    ]",
                "}");

        return jsonContent.toCharArray();
    }

    /**
     * Builds a SoftwareGetStatusAndRecommendation request with goldImage true, the extra requested
     * bugs and an update lag. Like the config status overload, it takes the major version from the
     * target version.
     */
    public static char[] getDownloadRequestJSON(PatchConfig config, List<Integer> additionalBugs, int delta) {
        int platformId = config.getAruPlatform().getId();
        boolean cluster = config.getSourceCluster().isClusterwareResource();
        int majorVersion = Utilities.getMajorVersion(config.getTargetVersion());

        // updateLag is "N" when delta is 0 and "N-<delta>" otherwise, e.g. delta 2 gives "N-2".
        // With no additional bugs, the patch list array is emitted empty because the joined string
        // is empty.
        String jsonContent = String.join(Constants.NEW_LINE,
                "{",
                "\"requestType\": \"SoftwareGetStatusAndRecommendation\",",
                "    \"locale\": {",
                "        \"langCode\": \"en\",",
                "        \"countryCode\": \"US\"",
                "    },",
                "    \"globalElement\": {",
                "        \"systemInfo\": {",
                "            \"platform\": \"" + platformId + "\",",
                "            \"cluster\": \"" + cluster + "\"",
                "        },",
                "        \"policy\": {",
                "            \"updateLag\": \"N" + (delta != 0 ? String.format("-%s", delta) : "") + "\",",
                "            \"applyFrequency\": \"Q\",",
                "            \"notificationLevel\": \"None\"",
                "        }",
                "    },",
                "    \"requestElement\": [",
                "        {",
                "            \"id\": \"1\",",
                "            \"installedSoftwareInfo\": {",
                "                \"version\": \"" + majorVersion + "\",",
                "                \"type\": \"DB\"",
                "            },",
                "            \"patchList\": {",
                "                \"additionalRequestedPatches\": [",
                         getAdditionalBugsJson(additionalBugs),
                "                ]",
                "            },",
                "            \"goldImage\": \"true\"",
                "        }",
                "    ]",
                "}");

        return jsonContent.toCharArray();
    }

    /**
     * Renders each bug as {"number": "<n>"} and separates entries with a comma and newline, e.g.
     * [101, 202] gives two objects with one comma between them and none after the last.
     */
    private static String getAdditionalBugsJson(List<Integer> additionalBugs) {
        return additionalBugs
                .stream()
                .map(number -> "{\"number\": \"" + number + "\"}")
                .collect(Collectors.joining("," + Constants.NEW_LINE));
    }

}
