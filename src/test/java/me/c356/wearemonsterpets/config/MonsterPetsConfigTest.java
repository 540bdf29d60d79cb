/*
 * Tests MonsterPetsConfig.load against a wearemonsterpets.json in a temporary directory: a missing
 * file is written out in full, out-of-range values are reset and written back, and malformed JSON
 * falls back to defaults. load() installs its result as the global config, so each test's change
 * is undone after it runs.
 */
package me.c356.wearemonsterpets.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonsterPetsConfigTest {
    /** The config the tests before this one run with; load() replaces it. */
    private final MonsterPetsConfig previous = MonsterPetsConfig.get();

    /**
     * Runs after each test so later tests get back the config they had before this one's load()
     * replaced it.
     */
    @AfterEach
    void restore() {
        MonsterPetsConfig.set(previous);
    }

    private static JsonObject written(Path dir) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("wearemonsterpets.json"))).getAsJsonObject();
    }

    @Test
    void missingFileIsWrittenWithEveryField(@TempDir Path dir) throws Exception {
        MonsterPetsConfig.load(dir);
        JsonObject json = written(dir);
        // getFields() returns only public fields; static ones are skipped, so every public
        // instance field must appear as a key in the written file.
        for (var field : MonsterPetsConfig.class.getFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                assertTrue(json.has(field.getName()), field.getName());
            }
        }
    }

    @Test
    void outOfRangeValuesAreResetAndRewritten(@TempDir Path dir) throws Exception {
        // maxPlayers 9 and renderer "vulkan" are out of range and come back as 4 and "gpu";
        // pacingScale 0.05 is kept; the written file gets 3 as the first mill entry and a
        // schemaVersion of 1.
        Files.writeString(dir.resolve("wearemonsterpets.json"),
                "{\"maxPlayers\": 9, \"renderer\": \"vulkan\", \"pacingScale\": 0.05, \"millPortionsPerPlayer\": [5, 3]}");
        MonsterPetsConfig cfg = MonsterPetsConfig.load(dir);
        assertEquals(4, cfg.maxPlayers);
        assertEquals("gpu", cfg.renderer);
        assertEquals(0.05f, cfg.pacingScale);
        JsonObject json = written(dir);
        assertEquals(4, json.get("maxPlayers").getAsInt());
        assertEquals("gpu", json.get("renderer").getAsString());
        assertEquals(3, json.getAsJsonArray("millPortionsPerPlayer").get(0).getAsInt());
        assertEquals(1, json.get("schemaVersion").getAsInt());
    }

    @Test
    void malformedJsonFallsBackToDefaults(@TempDir Path dir) throws Exception {
        // The JSON breaks off after the first entry, so even the valid maxPlayers 2 is dropped and
        // the default 4 is used.
        Files.writeString(dir.resolve("wearemonsterpets.json"), "{\"maxPlayers\": 2, oops");
        MonsterPetsConfig cfg = MonsterPetsConfig.load(dir);
        assertEquals(4, cfg.maxPlayers);
        // The fallback config also becomes the global one.
        assertEquals(cfg, MonsterPetsConfig.get());
    }
}
