package oracle.commons.aru;

import java.io.StringReader;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commons.utils.errors.ARU100;
import oracle.commons.utils.errors.ARU101;
import oracle.commons.utils.errors.ARU102;
import oracle.commons.utils.errors.ARU109;
import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

/**
 * The access token the sign-in service gives, with the time it expires at. Requests to the download server
 * carry it ({@code Authorization: Bearer <token>}).
 */
public class BearerToken {
    /** keystore alias of the access token */
    public static final String TOKEN_ALIAS = "ARU.T";
    /** keystore alias of the expiry time of the access token */
    public static final String EXPIRES_ALIAS = "ARU.E";

    /** a token this close to its expiry is not used any more */
    private static final long EXPIRY_MARGIN_SECONDS = 60;

    private final String accessToken;
    private final Instant expiresAt;

    private BearerToken(String accessToken, Instant expiresAt) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    /**
     * Reads the answer of the token request of the sign-in service:
     * {@code {"access_token": "...", "token_type": "Bearer", "expires_in": 3600}}.
     *
     * @param jsonResponse answer of the sign-in service
     * @return the token
     * @throws ARU100 if the service answered an error
     * @throws ARU101 if the answer is not a token
     */
    public static BearerToken newInstance(String jsonResponse) throws ARU100, ARU101 {
        JsonObject json = parseResponse(jsonResponse);

        Optional<ErrorToken> error = ErrorToken.fromJson(json);
        if (error.isPresent()) {
            throw new ARU100(error.get());
        }

        try {
            Optional<String> token = JsonHelper.getStringValueFromJson(json, ResponseKey.ACCESS_TOKEN);
            Optional<Long> expiresIn = JsonHelper.getLongValueFromJson(json, ResponseKey.EXPIRES_IN);
            if (!token.isPresent() || !expiresIn.isPresent()) {
                throw new ARU101();
            }
            return new BearerToken(token.get(), Instant.now().plusSeconds(expiresIn.get()));
        } catch (ClassCastException e) {
            throw new ARU101();
        }
    }

    /**
     * Reads the token saved in the keystore by the device sign-in (aliases {@value #TOKEN_ALIAS} and
     * {@value #EXPIRES_ALIAS}).
     *
     * @return the token
     * @throws ARU109 if the token is expired
     * @throws CommonException if the keystore holds no token, or a malformed one
     */
    public static BearerToken newInstanceFromKeystore() throws CommonException {
        KeyStore keyStore = KeyStore.getInstance();
        StringBuilder token = new StringBuilder();
        StringBuilder expires = new StringBuilder();
        keyStore.usePassword(secret -> {
            if (secret != null) {
                token.append(secret);
            }
        }, TOKEN_ALIAS);
        keyStore.usePassword(secret -> {
            if (secret != null) {
                expires.append(secret);
            }
        }, EXPIRES_ALIAS);

        if (token.length() == 0 || expires.length() == 0) {
            throw new ARU102();
        }

        final Instant expiresAt;
        try {
            expiresAt = Instant.parse(expires.toString().trim());
        } catch (DateTimeParseException e) {
            throw new ARU101();
        }

        BearerToken bearerToken = new BearerToken(token.toString(), expiresAt);
        token.setLength(0);
        if (!bearerToken.isValid()) {
            throw new ARU109();
        }
        return bearerToken;
    }

    /**
     * @param jsonResponse an answer of the sign-in service
     * @return the JSON object of the answer
     * @throws ARU101 if the answer is not a JSON object
     */
    /* package */ static JsonObject parseResponse(String jsonResponse) throws ARU101 {
        if (jsonResponse == null || jsonResponse.trim().isEmpty()) {
            throw new ARU101();
        }
        try (JsonReader reader = Json.createReader(new StringReader(jsonResponse))) {
            return reader.readObject();
        } catch (JsonException | IllegalStateException e) {
            throw new ARU101();
        }
    }

    /**
     * @return true while the token is not expired
     */
    public boolean isValid() {
        return Instant.now().plusSeconds(EXPIRY_MARGIN_SECONDS).isBefore(expiresAt);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    /**
     * @return the expiry time as saved in the keystore (ISO-8601 instant)
     */
    public String getExpiresAtString() {
        return expiresAt.toString();
    }

    @Override
    public String toString() {
        return "BearerToken{expiresAt=" + expiresAt + '}';
    }
}
