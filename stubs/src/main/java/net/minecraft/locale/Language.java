// Stand-in for Minecraft's net.minecraft.locale.Language: the loaded translation table (key -> pattern).
package net.minecraft.locale;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public final class Language {
    private static final Map<String, String> TABLE = new HashMap<>();

    private Language() {
    }

    /** Host hook: adds the entries of a lang JSON file (e.g. assets/wearemonsterpets/lang/en_us.json). */
    public static void load(Reader json) {
        Map<String, String> entries = new Gson().fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
        if (entries != null) TABLE.putAll(entries);
    }

    public static String getOrDefault(String key, String fallback) {
        return TABLE.getOrDefault(key, fallback);
    }
}
