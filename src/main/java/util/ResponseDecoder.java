package util;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDecoder {
    /**
     * The landing URL of a click response {"ret":0,"data":{"clickid":"…","dstlink":"…"}}.
     */
    public static String decode(String result) throws JSONException {
        return new JSONObject(result).getJSONObject("data").getString("dstlink");
    }
}
