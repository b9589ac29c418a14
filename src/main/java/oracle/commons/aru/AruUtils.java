package oracle.commons.aru;

import java.util.Optional;

import oracle.commons.aru.server.IdentityServer;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.http.ContentType;
import oracle.commons.http.RequestMethod;
import oracle.commons.utils.errors.ARU102;
import oracle.commons.utils.errors.ARU103;
import oracle.commons.utils.errors.ARU109;
import oracle.commons.utils.errors.ARU110;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.HTTP100;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.upgrade.autoupgrade.utils.security.keystore.AruInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

public class AruUtils {
    private BearerToken bearerToken = null;
    private final IdentityServer identityServer = Utilities.getIdentityServer();
    private final UpgLogger aruLogger = new UpgLoggerBuilder(
            Settings.getInstance().getAruPath().resolve("aru.log"))
            .newLocalAppender("aru_user.log")
            .create();

    private static AruUtils instance = null;

    private static AruInfo aruInfo = null;

    public static final String ARU_MAP = "ARU_MAP";
    public static final String ARU_KEY = "ARU_SECRET";


    private AruUtils() {
    }

    /**
     * Get AruUtils
     *
     * @return AruUtils
     */
    public static synchronized AruUtils getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new AruUtils();
        return instance;
    }

    /**
     * Reset the ARU Utils instance.
     *
     * @return old AruUtils if any.
     */
    public static synchronized AruUtils reset() {
        AruUtils current = instance;
        if (current != null) {
            current.aruLogger.stopLogger();
        }
        instance = null;
        return current;
    }

    public UpgLogger getAruLogger() {
        return aruLogger;
    }


    /**
     * Either generate token, or use cached token.
     * Will throw exceptions related to ARU if token cannot be generated.
     *
     * @throws ARU102 : no credentials or token in keystore.
     * @throws ARU103 : error generating token with credentials.
     * @throws ARU109 : invalid token in keystore.
     * @throws ARU110 : error creating instance from token.
     */
    /* package */ synchronized void generateToken()
            throws ARU102, ARU103, ARU109, ARU110 {
        if (bearerToken != null && bearerToken.isValid()) {
            return;
        }

        if (!keystoreHasCredentialsOrToken()) {
            throw new ARU102();
        }

        if (keystoreHasARUCredentials()) {
            generateTokenFromPassword();
        } else {
            useTokenInKeyStore();
        }
    }

    private void generateTokenFromPassword() throws ARU103 {
        HttpRequestDetails requestDetails = null;
        try {
            aruLogger.infoBoth("ARU_GENERATING_TOKEN");
            requestDetails = getTokenRequestDetails();
            String jsonResponse = getJsonResponse(requestDetails);
            bearerToken = BearerToken.newInstance(jsonResponse);
            aruLogger.infoBoth("ARU_GENERATING_TOKEN_SUCCESS");
        } catch (CommonException e) {
            aruLogger.warnBoth(e, "ARU_GENERATING_TOKEN_FAIL");
            throw new ARU103(e);
        } finally {
            if (requestDetails != null) {
                requestDetails.clear();
            }
        }
    }

    private void useTokenInKeyStore() throws ARU109, ARU110 {
        try {
            bearerToken = BearerToken.newInstanceFromKeystore();
        } catch (ARU109 e) {
            throw e;
        } catch (CommonException e) {
            throw new ARU110(e);
        }
    }

    /* package */ String getJsonResponse(HttpRequestDetails requestDetails) throws HTTP100 {
        try {
            return Utilities.getHttpClient(aruLogger).request(requestDetails);
        } catch (HTTP100 e) {
            // a 400 response body is returned to the caller instead of failing
            if (e.getErrorCode() == 400) {
                return e.getOutput();
            }
            throw e;
        }
    }

    /**
     * Generates a token, or reuses a valid cached one.
     *
     * @return bearer token, or empty if no token could be obtained.
     */
    public Optional<BearerToken> getBearerToken() {
        try {
            generateToken();
        } catch (ARU102 | ARU103 | ARU109 | ARU110 e) {
            return Optional.empty();
        }
        return Optional.ofNullable(bearerToken);
    }

    /**
     * Should be called only after a successful getBearerToken()
     */
    public BearerToken getBearerTokenOrElse() {
        return getBearerToken().orElseThrow(IllegalStateException::new);
    }


    /**
     * See if we can connect to aru.
     *
     * @return true if we can connect to aru, false on any ARU error.
     */
    public boolean canConnectToAruNoExceptions() {
        try {
            return canConnectToAru();
        } catch (ARU102 | ARU103 | ARU109 | ARU110 e) {
            return false;
        }
    }

    /**
     * See if we can connect to aru.
     *
     * @return true if we can connect to aru.
     */
    public boolean canConnectToAru() throws ARU103, ARU102, ARU109, ARU110 {
        generateToken();
        return bearerToken != null;
    }

    private boolean keystoreHasCredentialsOrToken() {
        return keystoreHasARUCredentials() || keystoreHasARUToken();
    }

    /**
     * Will check if ARU credentials are present
     * @return true if ARU credentials are present.
     */
    public static boolean keystoreHasARUCredentials() {
        try {
            return KeyStore.getInstance().hasCredentials(ARU_MAP, ARU_KEY);
        } catch (CommonException e) {
            return false;
        }
    }

    /**
     * Will check if ARU tokens are present
     * @return true if both ARU token and expiration are present.
     */
    public static boolean keystoreHasARUToken() {
        KeyStore keystore = KeyStore.getInstance();
        try {
            return keystore.hasAlias("ARU.T") && keystore.hasAlias("ARU.E");
        } catch (CommonException e) {
            return false;
        }
    }

    private static synchronized AruInfo getClassInstance() throws COM109 {
        if (aruInfo != null) { return aruInfo; }
        return Utilities.createClassInstance(AruUtils.getInstance().getAruLogger());
    }

    public IdentityServer getIdentityServer() {
        return identityServer;
    }

    private HttpRequestDetails getTokenRequestDetails() throws CommonException{
        HttpRequestDetails httpRequestDetails = new HttpRequestDetails(identityServer.getTokenSite(),
                RequestMethod.POST, ContentType.FORM_ENCODED)
                .addUrlEncode("grant_type", "password")
                .addUrlEncode("scope", "updates.rest.services.idcs");

        aruInfo = getClassInstance();
        aruInfo.usePassword(
                base64 -> httpRequestDetails.addHeader("Authorization", "Basic " + new String(base64)),
                identityServer.getAlias());

        KeyStore.getInstance().useCredentials(
                (username, secret) -> httpRequestDetails.addUrlEncode("username", username).addUrlEncode("password", secret),
                ARU_MAP, ARU_KEY);
        return httpRequestDetails;
    }

    /* package */ HttpRequestDetails getDeviceRequestDetails() throws CommonException{
        HttpRequestDetails httpRequestDetails = new HttpRequestDetails(identityServer.getDeviceSite(),
                RequestMethod.POST, ContentType.FORM_ENCODED)
                        .addUrlEncode("response_type", "device_code")
                        .addUrlEncode("scope", "updates.rest.services.idcs");

        aruInfo = getClassInstance();
        aruInfo.usePassword(
                base64 -> {
                    char[] transform = Utilities.transform(base64);
                    httpRequestDetails.addUrlEncode("client_id", transform);
                    Utilities.clearCharArray(transform);
                },
                identityServer.getAlias());
        return httpRequestDetails;
    }

    /* package */ HttpRequestDetails getDevicePollDetails(DeviceToken deviceToken) throws CommonException {
        HttpRequestDetails httpRequestDetails = new HttpRequestDetails(identityServer.getTokenSite(),
                RequestMethod.POST, ContentType.FORM_ENCODED)
                .addUrlEncode("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
                .addUrlEncode("device_code", deviceToken.getDeviceCode());
        aruInfo = getClassInstance();
        aruInfo.usePassword(
                base64 -> httpRequestDetails.addHeader("Authorization", "Basic " + new String(base64)),
                identityServer.getAlias());
        return httpRequestDetails;
    }

}
