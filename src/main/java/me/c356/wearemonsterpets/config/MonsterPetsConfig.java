/*
 * Holds the mod's tunable settings as public fields with defaults, plus a static current instance
 * that get() returns and that set() or load() replace. load() parses config/wearemonsterpets.json
 * with Gson, restamps schemaVersion, and runs validate(), which resets out-of-range fields to
 * defaults and reports each one for logging. It then writes the result back to disk and installs
 * it as current. pace() converts design-time seconds into ticks through current.pacingScale, so
 * its results follow whichever config was installed last.
 */
package me.c356.wearemonsterpets.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.MonsterPetsMod;

/**
 * Loaded from config/wearemonsterpets.json: missing fields keep their
 * defaults, out-of-range values are reset to defaults with LOGGER.error,
 * and the file is rewritten with the current schemaVersion.
 */
public final class MonsterPetsConfig {
    /**
     * This version is written into every saved file. A loaded file that declares another number
     * logs a warning and is restamped.
     */
    public static final int SCHEMA_VERSION = 1;

    public int schemaVersion = SCHEMA_VERSION;
    /**
     * validate() accepts 1..4.
     */
    public int maxPlayers = 4;
    public boolean autoStart = true;

    /**
     * Accepted ranges: introSeconds 0..3600 and offerConsiderationSeconds 1..120.
     * shortForceFeedCooldownSeconds has a floor of 90 and no ceiling.
     */
    public int introSeconds = 180;
    public int offerConsiderationSeconds = 10;
    public int shortForceFeedCooldownSeconds = 90;

    /**
     * Accepted ranges: nutrition 1..20, saturation modifier 0..2, minimum food level 1..20.
     */
    public int portionNutrition = 4;
    public float portionSaturationModifier = 0.2f;
    public int forcedFeedMinFoodLevel = 8;

    /**
     * creditsSeconds accepts 2..60, and the skip delay accepts 0 up to creditsSeconds.
     * finalTriggerRadiusBlocks accepts 1..20, and walk speed must be above 0 and at most 20.
     */
    public int creditsSeconds = 10;
    public int creditsLocalSkipAfterSeconds = 2;
    public double finalTriggerRadiusBlocks = 5.0;
    public double walkSpeedBlocksPerSecond = 4.0;

    /** Either "exact" or "integration_full_slabs". */
    public String foodProfile = "exact";
    /**
     * Each of these arrays is a [min,max] pair checked by range(), which allows 1 <= min <= max <=
     * 40.
     */
    public int[] firstFeedPortionsPerPlayer = {1, 2};
    public int[] millPortionsPerPlayer = {3, 5};
    public int[] towerPortionsPerPlayer = {8, 10};

    /** Shake strength, 0..1. */
    public float shakeStrength = 0.6f;
    /** Exhaustion per second inside the story zone. */
    public float storyZoneExhaustionPerSecond = 0.05f;
    /** Exhaustion per second applied to refusers. */
    public float refuserExhaustionPerSecond = 0.6f;
    /**
     * A JSON null here becomes an empty list without a logged problem.
     */
    public List<String> credits = new ArrayList<>();

    /** Seconds between hints; at least 30. */
    public int hintIntervalSeconds = 150;

    /** Body scale, 1.0..2.5. */
    public float fullBodyScale = 1.5f;
    /** Body height haze, 0..0.9. */
    public float bodyHeightHaze = 0.35f;
    /** Multiplier for story durations, 0.01..10; every story wait goes through {@code pace}. */
    public float pacingScale = 1.0f;

    public boolean disableWorldStructures = true;
    public boolean removeAnimals = true;

    /** Radius around the camp, 8..200. */
    public int homeRadius = 24;
    /** Distance band for the cross site, within 120..900. */
    public int crossMinDistance = 350;
    /**
     * Validated together with crossMinDistance; if either bound fails, both are reset.
     */
    public int crossMaxDistance = 450;

    /** Renderer: "gpu" or "cpu". */
    public String renderer = "gpu";

    /**
     * Starts with the defaults, so get() before any load() sees the initializer values.
     */
    private static MonsterPetsConfig current = new MonsterPetsConfig();

    public static MonsterPetsConfig get() {
        return current;
    }

    public static void set(MonsterPetsConfig config) {
        current = config;
    }

    /** Story-duration knob for code: design-authored {@code seconds} scaled by
     *  the config, floored so nothing fires in the same tick it was started. */
    public static long pace(double seconds) {
        // Worked example: pace(7.5) at scale 1.0 gives round(150.0) = 150 ticks. At scale 0.01 the
        // same call rounds to 2 and is floored to 20. pace(0) also yields 20.
        return Math.max(20L, Math.round(seconds * 20.0 * current.pacingScale));
    }

    public static MonsterPetsConfig load(Path configDir) {
        Path file = configDir.resolve("wearemonsterpets.json");
        // Pretty printing keeps the rewritten file readable by hand.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // When the file is absent, these defaults are validated and then written out, so a first
        // run creates the file.
        MonsterPetsConfig cfg = new MonsterPetsConfig();
        try {
            if (Files.exists(file)) {
                // A top-level value that is not an object makes getAsJsonObject throw. A syntax
                // error also throws a runtime exception. Both land in the outer catch, which falls
                // back to defaults.
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Missing keys keep the field initializers above.
                // schemaVersion is restamped below.
                cfg = gson.fromJson(json, MonsterPetsConfig.class);
                // A file that has no schemaVersion key keeps the initializer value 1 and passes
                // without a warning; only an explicit different number triggers this branch.
                if (cfg.schemaVersion != SCHEMA_VERSION) {
                    MonsterPetsMod.LOGGER.warn(
                            "config/wearemonsterpets.json schemaVersion {} != {}; missing fields use defaults",
                            cfg.schemaVersion, SCHEMA_VERSION);
                    cfg.schemaVersion = SCHEMA_VERSION;
                }
            }
            // validate() corrects cfg in place, so the logged problems describe values that have
            // already been replaced.
            for (String problem : cfg.validate()) {
                MonsterPetsMod.LOGGER.error("config/wearemonsterpets.json: {}", problem);
            }
            // Always rewrite so the file lists every field.
            // The write happens after validate(), so corrected values replace bad ones on disk. A
            // failed write is logged and keeps the config that was read.
            try {
                Files.createDirectories(configDir);
                // This write sits in its own try, so a failed write is logged and the loaded
                // config is still installed.
                Files.writeString(file, gson.toJson(cfg), StandardCharsets.UTF_8);
            } catch (IOException e) {
                MonsterPetsMod.LOGGER.error("Cannot write config/wearemonsterpets.json", e);
            }
        } catch (IOException | RuntimeException e) {
            MonsterPetsMod.LOGGER.error("Cannot read config/wearemonsterpets.json, using defaults", e);
            // This branch also replaces a partly read config with a fresh default one. That
            // instance is not validated, and the file is not rewritten here.
            cfg = new MonsterPetsConfig();
        }
        // current is replaced on every path, including the fallback to defaults.
        current = cfg;
        return cfg;
    }

    /** Clamp obviously broken values to defaults; returns human-readable problems. */
    public List<String> validate() {
        // A fresh instance supplies the defaults, so the reset values always match the field
        // initializers.
        MonsterPetsConfig d = new MonsterPetsConfig();
        List<String> out = new ArrayList<>();
        if (maxPlayers < 1 || maxPlayers > 4) {
            out.add("maxPlayers must be 1..4 (hands/cage are validated for four players); reset to 4");
            maxPlayers = d.maxPlayers;
        }
        if (introSeconds < 0 || introSeconds > 3600) {
            out.add("introSeconds out of range; reset");
            introSeconds = d.introSeconds;
        }
        if (offerConsiderationSeconds < 1 || offerConsiderationSeconds > 120) {
            out.add("offerConsiderationSeconds out of range; reset");
            offerConsiderationSeconds = d.offerConsiderationSeconds;
        }
        if (shortForceFeedCooldownSeconds < 90) {
            out.add("shortForceFeedCooldownSeconds must be >= 90 (scenario minimum); reset");
            shortForceFeedCooldownSeconds = d.shortForceFeedCooldownSeconds;
        }
        if (portionNutrition < 1 || portionNutrition > 20) {
            out.add("portionNutrition out of range; reset");
            portionNutrition = d.portionNutrition;
        }
        if (portionSaturationModifier < 0f || portionSaturationModifier > 2f) {
            out.add("portionSaturationModifier out of range; reset");
            portionSaturationModifier = d.portionSaturationModifier;
        }
        if (forcedFeedMinFoodLevel < 1 || forcedFeedMinFoodLevel > 20) {
            out.add("forcedFeedMinFoodLevel out of range; reset");
            forcedFeedMinFoodLevel = d.forcedFeedMinFoodLevel;
        }
        if (creditsSeconds < 2 || creditsSeconds > 60) {
            out.add("creditsSeconds out of range; reset");
            creditsSeconds = d.creditsSeconds;
        }
        // This check runs after creditsSeconds may have been reset. Example: creditsSeconds 5 with
        // skip 7 fails, and skip becomes min(2, 5) = 2.
        if (creditsLocalSkipAfterSeconds < 0 || creditsLocalSkipAfterSeconds > creditsSeconds) {
            out.add("creditsLocalSkipAfterSeconds out of range; reset");
            creditsLocalSkipAfterSeconds = Math.min(d.creditsLocalSkipAfterSeconds, creditsSeconds);
        }
        if (finalTriggerRadiusBlocks < 1.0 || finalTriggerRadiusBlocks > 20.0) {
            out.add("finalTriggerRadiusBlocks out of range; reset");
            finalTriggerRadiusBlocks = d.finalTriggerRadiusBlocks;
        }
        if (walkSpeedBlocksPerSecond <= 0.0 || walkSpeedBlocksPerSecond > 20.0) {
            out.add("walkSpeedBlocksPerSecond out of range; reset");
            walkSpeedBlocksPerSecond = d.walkSpeedBlocksPerSecond;
        }
        // The negated comparisons make NaN fail both tests, so a NaN scale is reset too. The
        // bodyHeightHaze and pacingScale checks below use the same form.
        if (!(fullBodyScale >= 1f) || !(fullBodyScale <= 2.5f)) {
            out.add("fullBodyScale must be 1.0..2.5; reset");
            fullBodyScale = d.fullBodyScale;
        }
        if (!(bodyHeightHaze >= 0f) || !(bodyHeightHaze <= 0.90f)) {
            out.add("bodyHeightHaze must be 0..0.9; reset");
            bodyHeightHaze = d.bodyHeightHaze;
        }
        if (!"gpu".equals(renderer) && !"cpu".equals(renderer)) {
            out.add("renderer must be 'gpu' or 'cpu'; reset");
            renderer = d.renderer;
        }
        if (!"exact".equals(foodProfile) && !"integration_full_slabs".equals(foodProfile)) {
            out.add("foodProfile must be 'exact' or 'integration_full_slabs'; reset");
            foodProfile = d.foodProfile;
        }
        firstFeedPortionsPerPlayer = range(firstFeedPortionsPerPlayer, d.firstFeedPortionsPerPlayer,
                "firstFeedPortionsPerPlayer", out);
        millPortionsPerPlayer = range(millPortionsPerPlayer, d.millPortionsPerPlayer, "millPortionsPerPlayer", out);
        towerPortionsPerPlayer = range(towerPortionsPerPlayer, d.towerPortionsPerPlayer, "towerPortionsPerPlayer", out);
        if (shakeStrength < 0f || shakeStrength > 1f) {
            out.add("shakeStrength must be 0..1; reset");
            shakeStrength = d.shakeStrength;
        }
        if (storyZoneExhaustionPerSecond < 0f || storyZoneExhaustionPerSecond > 1f) {
            out.add("storyZoneExhaustionPerSecond out of range; reset");
            storyZoneExhaustionPerSecond = d.storyZoneExhaustionPerSecond;
        }
        if (refuserExhaustionPerSecond < 0f || refuserExhaustionPerSecond > 4f) {
            out.add("refuserExhaustionPerSecond out of range; reset");
            refuserExhaustionPerSecond = d.refuserExhaustionPerSecond;
        }
        if (!(pacingScale >= 0.01f) || !(pacingScale <= 10f)) {
            out.add("pacingScale must be 0.01..10; reset");
            pacingScale = d.pacingScale;
        }
        if (homeRadius < 8 || homeRadius > 200) {
            out.add("homeRadius must be 8..200; reset");
            homeRadius = d.homeRadius;
        }
        // A max below 120 is caught through min <= max, since min is already at least 120.
        // Example: min 500, max 400 resets both to 350 and 450.
        if (crossMinDistance < 120 || crossMaxDistance > 900 || crossMinDistance > crossMaxDistance) {
            out.add("crossMinDistance/crossMaxDistance must be 120..900 and min <= max; reset");
            crossMinDistance = d.crossMinDistance;
            crossMaxDistance = d.crossMaxDistance;
        }
        if (credits == null) {
            credits = new ArrayList<>();
        }
        // Only a lower bound applies; a very large interval is kept.
        if (hintIntervalSeconds < 30) {
            out.add("hintIntervalSeconds must be >= 30; reset");
            hintIntervalSeconds = d.hintIntervalSeconds;
        }
        return out;
    }

    private static int[] range(int[] v, int[] def, String name, List<String> out) {
        // The pair is rejected if it is null, not exactly two long, has a min below 1, has a max
        // below the min, or has a max above 40. Example: [5,3] fails and is replaced with a copy
        // of the default pair. A valid array is returned as the same instance.
        if (v == null || v.length != 2 || v[0] < 1 || v[1] < v[0] || v[1] > 40) {
            out.add(name + " must be [min,max] with 1 <= min <= max <= 40; reset");
            return def.clone();
        }
        return v;
    }
}
