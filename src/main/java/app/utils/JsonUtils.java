/*
 * Keeps two Gson instances. The writer skips fields that lack @Expose, while the reader fills
 * every matching field, so the classes being read need no annotations.
 */
package app.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson for the messages to and from the box. Only fields marked @Expose are written out. Text
 * that is not JSON of the asked type reads as null.
 */
public class JsonUtils {
    private static final Gson writer = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Gson reader = new Gson();

    public static String toJson(Object object) {
        return writer.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, (Type) type);
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            // Gson's syntax errors are JsonParseException subclasses, so malformed text lands in
            // the catch and yields null instead of throwing.
            return reader.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
