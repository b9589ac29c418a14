package oracle.commons.aru;

/**
 * Keys of the JSON answers of the sign-in service (token, device and error answers).
 */
/* package */ enum ResponseKey {
    ACCESS_TOKEN("access_token"),
    TOKEN_TYPE("token_type"),
    EXPIRES_IN("expires_in"),
    DEVICE_CODE("device_code"),
    USER_CODE("user_code"),
    VERIFICATION_URI("verification_uri"),
    INTERVAL("interval"),
    ERROR("error"),
    ERROR_DESCRIPTION("error_description");

    private final String jsonKey;

    ResponseKey(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    /* package */ String getJsonKey() {
        return jsonKey;
    }
}
