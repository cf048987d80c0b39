/*
 * Builds the JSON string handed back to a web page: an outer object that starts with code "0" and
 * message "SUCCESS", and an inner object nested under a key that defaults to "result". A caller
 * gets a fresh builder from getInstance, chains addParams for inner fields, addParentParams for
 * outer fields and setKey for the nesting key, then calls build, which converts both maps and
 * returns the text. Each builder owns its maps, so separate responses share no state.
 */
package com.zalmevel.eoffice.qysukey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建返回给h5的JSON参数
 *
 */
class H5ParamsUtils {

    private Map<String, Object> paramsMap;
    private Map<String, Object> parentParamsMap;
    private String KEY;
    private H5ParamsUtils() {
        paramsMap = new HashMap<>();
        parentParamsMap = new HashMap<>();
        // These defaults can be replaced with addParentParams("code", ...) or
        // addParentParams("message", ...), because both maps use put and the later value wins.
        KEY = "result";
        parentParamsMap.put("code", "0");
        parentParamsMap.put("message", "SUCCESS");
    }

    public static H5ParamsUtils getInstance() {
        return new H5ParamsUtils();
    }


    public H5ParamsUtils addParams(String key, Object value) {
        paramsMap.put(key, value);
        return this;
    }


    public H5ParamsUtils addParams(String key, Arrays value) {
        paramsMap.put(key, value);
        return this;
    }


    public H5ParamsUtils addParentParams(String key, Object value) {
        parentParamsMap.put(key, value);
        return this;
    }

    public H5ParamsUtils setKey(String key) {
        KEY = key;
        return this;
    }


    /**
     * Example: getInstance().addParams("sn","A1").build() gives an object with code "0", message
     * "SUCCESS" and result {"sn":"A1"}, with key order following the HashMap rather than call
     * order. The inner object is put last, so it overwrites any outer entry whose key equals KEY.
     * On a JSONException, such as from a NaN Double value, the stack trace is printed and an empty
     * string is returned instead.
     */
    public String build() {
        try {
            JSONObject parentJSONObj = createJSON(parentParamsMap);
            parentJSONObj.put(KEY, createJSON(paramsMap));
            return parentJSONObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 创建JSONObject对象
     *
     * @param map 参数容器
     * @return 返回JSONObject对象
     */
    private JSONObject createJSON(Map<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (map != null && map.size() > 0) {
            for (final Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                // Non-empty lists become JSONArray elements in list order; an empty list is
                // skipped, so its key is absent rather than []. Other values go in through
                // JSONObject.put as given, and a null value leaves the key absent.
                if (value != null && value instanceof List) {
                    //类型为list，空list不写入
                    List list = (List) value;
                    if (list.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        for (Object o : list) {
                            jsonArray.put(o);
                        }
                        jsonObject.put(entry.getKey(), jsonArray);
                    }
                } else {

                    jsonObject.put(entry.getKey
                            (), entry.getValue());
                }
            }
        }
        return jsonObject;
    }
}
