/*
 * org.json helpers that catch JSONException and print it rather than throw.
 */
package utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Null for text that is no JSON object.
     */
    public static JSONObject parse(String text){
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Puts each key, value pair into json, or into a new object when json is null, and returns it.
     */
    public static JSONObject putMultyKeyValue(JSONObject json, Object... keyValues){
        if(json == null){
            json = new JSONObject();
        }
        try {
            // Pairs are read two at a time; a trailing key with no value is skipped, so ("a", 1,
            // "b") puts only a.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // A null value removes the key in org.json; a non-String key throws
                // ClassCastException, which the catch does not take.
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The stored value itself, as it was put; null when absent.
     */
    public static Object getJsonValue(JSONObject json, String key){
        return json.opt(key);
    }
}
