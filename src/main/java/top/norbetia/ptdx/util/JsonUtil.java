/*
 * Parsing helpers over one shared Gson instance. json2Bean and json2ArrayList map text to model
 * classes and return null on any parse failure. getError and getData read one top-level key of the
 * reply and return "" whenever the text is not an object or the key is missing or null. getData's
 * text can therefore be passed straight on to json2Bean or json2ArrayList.
 */
package top.norbetia.ptdx.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * JSON 工具（Gson）。服务器回复的外层是 {"error": "<信息>"}（失败）或 {"data": <任意 JSON>}（成功）。
 */
public class JsonUtil {

    /**
     * Gson instances are thread-safe, so one static instance serves every call.
     */
    private static final Gson GSON = new Gson();

    /**
     * Returns null when the text is not a JSON object of that shape.
     */
    public static <T> T json2Bean(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the text is not a JSON array of that shape.
     */
    public static <T> ArrayList<T> json2ArrayList(String json, Class<T> cls) {
        try {
            // TypeToken.getParameterized builds ArrayList<cls> at run time; a plain
            // ArrayList.class would lose the element type to erasure.
            return GSON.fromJson(json, TypeToken.getParameterized(ArrayList.class, cls).getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The "error" message of a reply, or "" when there is none.
     */
    public static String getError(String json) {
        return getText(json, "error");
    }

    /**
     * The "data" of a reply: the raw JSON text of an object or array, the plain text of a string
     * or other scalar, or "" when there is none.
     */
    public static String getData(String json) {
        return getText(json, "data");
    }

    private static String getText(String json, String key) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return "";
            }
            JsonObject object = element.getAsJsonObject();
            JsonElement value = object.get(key);
            if (value == null || value.isJsonNull()) {
                return "";
            }
            // Primitives return their bare value, so {"error":"bad"} gives bad without quotes;
            // objects and arrays return JSON text, so {"data":[1]} gives [1].
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

}
