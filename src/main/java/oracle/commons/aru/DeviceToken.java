package oracle.commons.aru;

import java.util.Optional;

import javax.json.JsonObject;

import oracle.commons.utils.errors.ARU100;
import oracle.commons.utils.errors.ARU101;

/**
 * The answer of the sign-in service to a device sign-in request:
 * {@code {"device_code": "...", "user_code": "...", "verification_uri": "...", "expires_in": 600, "interval": 5}}.
 * The user confirms the user code at the verification address while the device code is used to ask for the token.
 */
public class DeviceToken {
    /** seconds between two token requests when the service gives no interval */
    private static final long DEFAULT_INTERVAL = 5;

    private final String deviceCode;
    private final String userCode;
    private final String verificationUri;
    private final long expiresIn;
    private final long interval;

    private DeviceToken(String deviceCode, String userCode, String verificationUri, long expiresIn, long interval) {
        this.deviceCode = deviceCode;
        this.userCode = userCode;
        this.verificationUri = verificationUri;
        this.expiresIn = expiresIn;
        this.interval = interval;
    }

    /**
     * @param jsonResponse answer of the sign-in service
     * @return the device codes
     * @throws ARU100 if the service answered an error
     * @throws ARU101 if the answer is not a device answer
     */
    /* package */ static DeviceToken newInstance(String jsonResponse) throws ARU100, ARU101 {
        JsonObject json = BearerToken.parseResponse(jsonResponse);

        Optional<ErrorToken> error = ErrorToken.fromJson(json);
        if (error.isPresent()) {
            throw new ARU100(error.get());
        }

        try {
            Optional<String> deviceCode = JsonHelper.getStringValueFromJson(json, ResponseKey.DEVICE_CODE);
            Optional<String> userCode = JsonHelper.getStringValueFromJson(json, ResponseKey.USER_CODE);
            Optional<String> verificationUri = JsonHelper.getStringValueFromJson(json, ResponseKey.VERIFICATION_URI);
            Optional<Long> expiresIn = JsonHelper.getLongValueFromJson(json, ResponseKey.EXPIRES_IN);
            if (!deviceCode.isPresent() || !userCode.isPresent() || !verificationUri.isPresent()
                    || !expiresIn.isPresent()) {
                throw new ARU101();
            }
            long interval = JsonHelper.getLongValueFromJson(json, ResponseKey.INTERVAL).orElse(DEFAULT_INTERVAL);
            return new DeviceToken(deviceCode.get(), userCode.get(), verificationUri.get(), expiresIn.get(),
                    interval > 0 ? interval : DEFAULT_INTERVAL);
        } catch (ClassCastException e) {
            throw new ARU101();
        }
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUri() {
        return verificationUri;
    }

    /**
     * @return how long the device code stays valid
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * @return the wait between two token requests
     */
    public long getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return "DeviceToken{" +
                "userCode='" + userCode + '\'' +
                ", verificationUri='" + verificationUri + '\'' +
                ", expiresIn=" + expiresIn +
                ", interval=" + interval +
                '}';
    }
}
