package io.brameza.helicon.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JSONUtils {

    /**
     * @param text the payload to check
     * @return true when the text is a JSON object or a JSON array
     */
    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            // Only the first value is parsed, so text after it is not checked. "42" yields a
            // number and is rejected; "" throws.
            final Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }
}
