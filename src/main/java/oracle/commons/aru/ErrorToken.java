package oracle.commons.aru;

import java.util.Optional;

import javax.json.JsonObject;

/**
 * The error answer of the sign-in service: {@code {"error": "...", "error_description": "..."}}.
 */
public class ErrorToken {
    /** the device sign-in is not yet confirmed by the user: ask again */
    static final String AUTHORIZATION_PENDING = "authorization_pending";
    /** the device sign-in is asked for too often: ask again, less often */
    static final String SLOW_DOWN = "slow_down";

    private final String error;
    private final String errorDescription;

    private ErrorToken(String error, String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /**
     * @param json an answer of the sign-in service
     * @return the error the answer holds, empty if it holds none
     */
    /* package */ static Optional<ErrorToken> fromJson(JsonObject json) {
        return JsonHelper.getStringValueFromJson(json, ResponseKey.ERROR)
                .map(error -> new ErrorToken(error,
                        JsonHelper.getStringValueFromJson(json, ResponseKey.ERROR_DESCRIPTION).orElse(error)));
    }

    /**
     * @return the error code, e.g. {@code invalid_grant}
     */
    public String getError() {
        return error;
    }

    /**
     * @return the description of the error (the error code when the service gave none)
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /* package */ boolean isPending() {
        return AUTHORIZATION_PENDING.equals(error);
    }

    /* package */ boolean isSlowDown() {
        return SLOW_DOWN.equals(error);
    }

    @Override
    public String toString() {
        return "ErrorToken{" +
                "error='" + error + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }
}
