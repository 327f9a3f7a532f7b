/*
 * Static helpers for web service text: shape checks on JSON strings, UTF-8 URL encoding of a term,
 * and in-place cleanup of JSON array elements.
 */
package nl.evvilio.android.thuisarts.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class WebserviceHelper {
    /**
     * Only the first and last characters are checked and the text between is not parsed, so "{x}"
     * returns true.
     */
    public static boolean isValidJSONObject(String json) {
        return json.startsWith("{") && json.endsWith("}");
    }

    public static boolean isValidJSONArray(String json) {
        return json.startsWith("[") && json.endsWith("]");
    }

    public static String escape(String term) {
        String escaped = null;
        try {
            // Spaces become "+" and other reserved characters become percent escapes; if encoding
            // throws, null is returned.
            escaped = URLEncoder.encode(term, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return escaped;
    }

    public static JSONArray stripWhitespace(JSONArray data) throws JSONException {
        // Each element is replaced by its trimmed string form, so the passed array itself is
        // changed and then returned.
        for (int i = 0; i < data.length(); i++) data.put(i, data.getString(i).trim());
        return data;
    }

    @SuppressLint("DefaultLocale")
    public static JSONArray capitalizeFirstLetter(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            String t = data.getString(i);
            // Locale.US keeps the result the same whatever the device language is, e.g. "apple"
            // becomes "Apple". An empty element stays empty.
            if (!t.isEmpty()) t = t.substring(0, 1).toUpperCase(Locale.US) + t.substring(1);
            data.put(i, t);
        }
        return data;
    }
}
