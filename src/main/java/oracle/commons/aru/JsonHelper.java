/*
 * Static helpers that read typed values out of a javax.json object, returning an empty Optional or
 * null when a key is missing or holds another type.
 */
package oracle.commons.aru;

import java.util.Optional;
import java.util.function.Function;

import javax.json.JsonObject;
import javax.json.JsonValue;

public class JsonHelper {
    private JsonHelper() {
    }

    /* package */ static Optional<String> getStringValueFromJson(JsonObject json, ResponseKey key) {
        // getString with a default yields null both for a missing key and for a non-string value.
        return Optional.ofNullable(json.getString(key.getJsonKey(), null));
    }

    /* package */ static Optional<Long> getLongValueFromJson(JsonObject json, ResponseKey key) {
        String stringKey = key.getJsonKey();
        // The type check avoids a ClassCastException; longValue drops any fraction, so 2.9 becomes
        // 2.
        return Optional.ofNullable(
                json.containsKey(stringKey) && json.get(stringKey).getValueType() == JsonValue.ValueType.NUMBER
                        ? json.getJsonNumber(stringKey).longValue() : null);
    }

    public static String getStringOrNull(JsonObject json, String jsonKey) {
        if (json == null) return null;
        JsonValue jsonValue = json.getOrDefault(jsonKey, null);
        if (jsonValue == null || jsonValue.getValueType() != JsonValue.ValueType.STRING) return null;
        String valString = json.getString(jsonKey);
        // The text "null", in any case, is treated as absent.
        return valString.equalsIgnoreCase("null") ? null : valString;
    }

    public static Boolean getBooleanOrNull(JsonObject json, String jsonKey) {
        // A missing key parses null and yields false; only "true", in any case, yields true.
        return Boolean.parseBoolean(getStringOrNull(json, jsonKey));
    }

    public static <T> T getInstanceOrNull(JsonObject json, String jsonKey, Function<JsonObject, T> func) {
        if (json == null) return null;
        JsonValue jsonValue = json.getOrDefault(jsonKey, null);
        if (jsonValue == null || jsonValue.getValueType() != JsonValue.ValueType.OBJECT) return null;
        // func runs only when the value is a JSON object.
        return func.apply(json.getJsonObject(jsonKey));
    }

}
