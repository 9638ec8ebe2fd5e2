package Common;

import org.json.JSONObject;

public class CJson {

    /*
    Returns the text of one key of a JSON object, or null when the key is absent.
    */
    public static String parseJsonString(String json, String key) {
        return new JSONObject(json).optString(key, null);
    }
}
