package util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's one Gson, and JSON helpers over it. The methods are static; INSTANCE lets callers
 * written against an object use the same calls.
 */
public class JsonUtil {

    public static final Gson gson = new Gson();

    public static final JsonUtil INSTANCE = new JsonUtil();

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    /**
     * Parses an object of the given class. An empty or missing string gives a fresh object with
     * its default values (a stored record that was never written reads as a new one).
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (TextUtils.isEmpty(json)) {
            return gson.fromJson("{}", classOfT);
        }
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
