/*
 * Keeps one story record per server as saved data in the overworld's data storage, fetched through
 * get and saved by converting to and from a CompoundTag. fromTag reads every key with a fallback,
 * so a missing or malformed entry loads as a default value instead of aborting the load, and toTag
 * writes the same keys back. setNumber, markDone and setStage call setDirty so storage knows the
 * record changed; assigning the public fields directly does not mark it dirty. The done-event set,
 * keyed through eventKey, lets callers tell whether an event already ran in the current session.
 */
package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.c356.wearemonsterpets.scene.Anchor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The serialized story record, one per server, kept as overworld saved data through a codec
 * over the {@code toTag}/{@code fromTag} pair.
 *
 * <p>The session id prefixes every event key, so an event already marked done in this session
 * can be recognised when it runs again.
 */
public final class StorySession extends SavedData {
    /**
     * Written under the "schema" key on every save.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Where a numbered fragment sits, kept in fragmentHomes under that number; facing is stored by
     * name and loads as UP when the name does not resolve.
     */
    public record FragmentHome(BlockPos pos, Direction facing, int mapId) {}

    /** One offer's story state. */
    public static final class Offer {
        public String id = "";
        public String stageKey = "";
        /**
         * Both tick fields use -1 as "not set", in the initializer and as the load fallback.
         */
        public long cuttableTick = -1;
        public long considerationEndTick = -1;
        public boolean resolved;
        /**
         * Player UUIDs stored as strings; a malformed entry loads as the zero UUID and is still
         * kept in the list.
         */
        public List<UUID> present = new ArrayList<>();
    }

    /**
     * Prefixes every eventKey; a missing or unparsable stored value loads as the same zero UUID a
     * fresh record starts with.
     */
    public UUID sessionId = new UUID(0, 0);
    public boolean active;
    public boolean completed;
    /**
     * An unknown stored stage name also falls back to INTRO on load.
     */
    public Stage stage = Stage.INTRO;
    public long stageStartTick;          // game time the current stage began
    public long activeTicks;             // summed active play time
    public long stageActiveTicks;        // active ticks spent in the current stage
    /**
     * May be null; it is written only when set and read only when the "origin" key is present.
     */
    public Anchor origin;                // return anchor
    public float routeYaw;

    public final Map<String, Anchor> sites = new LinkedHashMap<>();
    /**
     * Saved together with names, one compound per roster entry; a player without a name entry is
     * written and loaded as "?".
     */
    public final List<UUID> roster = new ArrayList<>();
    public final Map<UUID, String> names = new LinkedHashMap<>();

    public final Set<Integer> fragments = new LinkedHashSet<>();
    public final Map<Integer, FragmentHome> fragmentHomes = new LinkedHashMap<>();
    public boolean mapAssembled;
    /**
     * -1 until a map has been assembled.
     */
    public int assembledMapId = -1;

    /**
     * Holds keys built by eventKey; insertion order is kept in memory and written in that order.
     */
    public final Set<String> doneEvents = new LinkedHashSet<>();
    public final Map<String, BlockPos> markers = new LinkedHashMap<>();
    public final Set<String> presenceShown = new LinkedHashSet<>();
    /**
     * -1 on either tick means the thing has not happened yet.
     */
    public long lastPresenceTick = -1;
    public long lastDirectAppearanceTick = -1;

    /**
     * One entry per player, created on first use by food(UUID).
     */
    public final Map<UUID, FeedingRules.PlayerFood> food = new LinkedHashMap<>();
    public final List<Offer> offers = new ArrayList<>();
    public boolean fullForceDone;
    public int animalsTaken;

    public final List<BlockPos> trackPrints = new ArrayList<>();
    public float trackYaw;
    public int trackCarved;
    public int forceCount;
    public long lastForceTick = -1;
    public long lastTensionTick = -1;
    public long lastHintTick = -1;

    /** Game time at which the story was completed. */
    public long completedAtGameTime = -1;

    /** Small named counters. */
    public final Map<String, Long> numbers = new LinkedHashMap<>();

    /**
     * Returns the fallback for an absent key without inserting it, so reading never marks the
     * record dirty.
     */
    public long number(String key, long fallback) {
        return numbers.getOrDefault(key, fallback);
    }

    /**
     * Overwrites any earlier value for the key and marks the record for saving.
     */
    public void setNumber(String key, long value) {
        numbers.put(key, value);
        setDirty();
    }

    /**
     * Fresh records come from the no-argument constructor; loaded ones come through the
     * CompoundTag codec mapped onto fromTag and toTag.
     */
    public static final SavedDataType<StorySession> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("wearemonsterpets", "story"),
            StorySession::new,
            CompoundTag.CODEC.xmap(StorySession::fromTag, StorySession::toTag),
            null);

    /**
     * Always uses the overworld's storage, so callers in any dimension get the same record;
     * computeIfAbsent creates an empty one the first time.
     */
    public static StorySession get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Event identity for the done-registry. */
    public String eventKey(String scene, String event, String subject) {
        // Joins the parts with colons, e.g. scene "finale", event "roar", subject "all" gives
        // "<sessionId>:finale:roar:all"; a new sessionId makes keys from an earlier session no
        // longer match.
        return sessionId + ":" + scene + ":" + event + ":" + subject;
    }

    /**
     * Returns true only when the key was new, so a caller can run an event once by acting only on
     * true; a duplicate leaves the set and the dirty flag alone.
     */
    public boolean markDone(String key) {
        boolean added = doneEvents.add(key);
        if (added) setDirty();
        return added;
    }

    public boolean isDone(String key) {
        return doneEvents.contains(key);
    }

    /**
     * Creates the player's entry on first request; that insertion does not call setDirty.
     */
    public FeedingRules.PlayerFood food(UUID player) {
        return food.computeIfAbsent(player, FeedingRules.PlayerFood::new);
    }

    /**
     * Linear scan returning the first offer with a matching id, or null when none matches.
     */
    public Offer offer(String id) {
        for (Offer o : offers) if (o.id.equals(id)) return o;
        return null;
    }

    /** Stage change; resets the stage clocks when the stage actually changes. */
    public void setStage(Stage next, long now) {
        // Calling with the current stage does nothing, so repeated calls do not restart the stage
        // clocks.
        if (stage != next) {
            stage = next;
            stageStartTick = now;
            stageActiveTicks = 0;
            setDirty();
        }
    }

    /**
     * Linear search of the roster list.
     */
    public boolean isParticipant(UUID uuid) { return roster.contains(uuid); }

    /**
     * Builds a new record rather than filling an existing one; every field is read with a default
     * so older or partial tags still load.
     */
    static StorySession fromTag(CompoundTag t) {
        StorySession s = new StorySession();
        s.sessionId = parseUuid(t.getStringOr("session", ""));
        s.active = t.getBooleanOr("active", false);
        s.completed = t.getBooleanOr("completed", false);
        // valueOf throws on an unknown name, which is caught to fall back to INTRO.
        try { s.stage = Stage.valueOf(t.getStringOr("stage", "INTRO")); } catch (IllegalArgumentException e) { s.stage = Stage.INTRO; }
        s.stageStartTick = t.getLongOr("stage_start", 0);
        s.activeTicks = t.getLongOr("active_ticks", 0);
        s.stageActiveTicks = t.getLongOr("stage_active_ticks", 0);
        if (t.contains("origin")) s.origin = readAnchor(t.getCompoundOrEmpty("origin"));
        s.routeYaw = t.getFloatOr("route_yaw", 0);
        CompoundTag sites = t.getCompoundOrEmpty("sites");
        for (String k : sites.keySet()) s.sites.put(k, readAnchor(sites.getCompoundOrEmpty(k)));
        ListTag roster = t.getListOrEmpty("roster");
        // Each roster compound yields both a UUID and its display name, keeping roster and names
        // in step.
        for (int i = 0; i < roster.size(); i++) {
            CompoundTag r = roster.getCompoundOrEmpty(i);
            UUID u = parseUuid(r.getStringOr("uuid", ""));
            s.roster.add(u);
            s.names.put(u, r.getStringOr("name", "?"));
        }
        // A missing array loads as empty.
        for (int f : t.getIntArray("fragments").orElse(new int[0])) s.fragments.add(f);
        CompoundTag homes = t.getCompoundOrEmpty("fragment_homes");
        for (String k : homes.keySet()) {
            CompoundTag h = homes.getCompoundOrEmpty(k);
            // Keys are parsed as integers, matching toTag writing them with Integer.toString; a
            // non-numeric key would throw here.
            s.fragmentHomes.put(Integer.parseInt(k), new FragmentHome(
                    BlockPos.of(h.getLongOr("pos", 0)),
                    Direction.byName(h.getStringOr("facing", "up")) == null
                            ? Direction.UP
                            : Direction.byName(h.getStringOr("facing", "up")),
                    h.getIntOr("map", -1)));
        }
        s.mapAssembled = t.getBooleanOr("map_assembled", false);
        s.assembledMapId = t.getIntOr("assembled_map", -1);
        ListTag done = t.getListOrEmpty("done");
        // A non-string list element loads as an empty string.
        for (int i = 0; i < done.size(); i++) s.doneEvents.add(done.getStringOr(i, ""));
        CompoundTag markers = t.getCompoundOrEmpty("markers");
        for (String k : markers.keySet()) s.markers.put(k, BlockPos.of(markers.getLongOr(k, 0)));
        ListTag presence = t.getListOrEmpty("presence");
        for (int i = 0; i < presence.size(); i++) s.presenceShown.add(presence.getStringOr(i, ""));
        s.lastPresenceTick = t.getLongOr("last_presence", -1);
        s.lastDirectAppearanceTick = t.getLongOr("last_appearance", -1);
        ListTag food = t.getListOrEmpty("food");
        for (int i = 0; i < food.size(); i++) {
            CompoundTag f = food.getCompoundOrEmpty(i);
            FeedingRules.PlayerFood pf = new FeedingRules.PlayerFood(parseUuid(f.getStringOr("uuid", "")));
            pf.lastEatTick = f.getLongOr("last_eat", -1);
            // Absent keys load as null, and toTag skips null values, so null survives a save and
            // load.
            pf.activeRefusalOffer = f.getString("refusal").orElse(null);
            pf.lastForcedOffer = f.getString("forced_offer").orElse(null);
            pf.lastForceTick = f.getLongOr("last_force", -1);
            s.food.put(pf.player, pf);
        }
        ListTag offers = t.getListOrEmpty("offers");
        for (int i = 0; i < offers.size(); i++) {
            CompoundTag o = offers.getCompoundOrEmpty(i);
            Offer of = new Offer();
            // An offer without an id is named by its list position, e.g. the third entry becomes
            // "offer2".
            of.id = o.getStringOr("id", "offer" + i);
            of.stageKey = o.getStringOr("stage", "");
            of.cuttableTick = o.getLongOr("cuttable", -1);
            of.considerationEndTick = o.getLongOr("consider_end", -1);
            of.resolved = o.getBooleanOr("resolved", false);
            ListTag present = o.getListOrEmpty("present");
            for (int k = 0; k < present.size(); k++) {
                of.present.add(parseUuid(present.getStringOr(k, "")));
            }
            s.offers.add(of);
        }
        s.fullForceDone = t.getBooleanOr("full_force_done", false);
        s.animalsTaken = t.getIntOr("animals_taken", 0);
        // Positions are stored packed as longs via BlockPos.asLong and unpacked with BlockPos.of.
        for (long pos : t.getLongArray("track_prints").orElse(new long[0])) s.trackPrints.add(BlockPos.of(pos));
        s.trackYaw = t.getFloatOr("track_yaw", 0);
        s.trackCarved = t.getIntOr("track_carved", 0);
        s.forceCount = t.getIntOr("force_count", 0);
        // This top-level "last_force" is separate from the per-player "last_force" inside each
        // food compound.
        s.lastForceTick = t.getLongOr("last_force", -1);
        s.lastTensionTick = t.getLongOr("last_tension", -1);
        s.lastHintTick = t.getLongOr("last_hint", -1);
        s.completedAtGameTime = t.getLongOr("completed_at", -1);
        CompoundTag nums = t.getCompoundOrEmpty("numbers");
        for (String k : nums.keySet()) s.numbers.put(k, nums.getLongOr(k, 0));
        return s;
    }

    /**
     * Writes the same keys fromTag reads, plus the schema number.
     */
    CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putInt("schema", SCHEMA_VERSION);
        t.putString("session", sessionId.toString());
        t.putBoolean("active", active);
        t.putBoolean("completed", completed);
        t.putString("stage", stage.name());
        t.putLong("stage_start", stageStartTick);
        t.putLong("active_ticks", activeTicks);
        t.putLong("stage_active_ticks", stageActiveTicks);
        // Omitted when null, which fromTag reads back as null.
        if (origin != null) t.put("origin", writeAnchor(origin));
        t.putFloat("route_yaw", routeYaw);
        CompoundTag sites = new CompoundTag();
        this.sites.forEach((k, v) -> sites.put(k, writeAnchor(v)));
        t.put("sites", sites);
        ListTag roster = new ListTag();
        for (UUID u : this.roster) {
            CompoundTag r = new CompoundTag();
            r.putString("uuid", u.toString());
            r.putString("name", names.getOrDefault(u, "?"));
            roster.add(r);
        }
        t.put("roster", roster);
        // Written in the set's iteration order.
        t.putIntArray("fragments", fragments.stream().mapToInt(Integer::intValue).toArray());
        CompoundTag homes = new CompoundTag();
        fragmentHomes.forEach((k, h) -> {
            CompoundTag c = new CompoundTag();
            c.putLong("pos", h.pos().asLong());
            c.putString("facing", h.facing().getName());
            c.putInt("map", h.mapId());
            // Map keys must be strings, so the fragment number is written as text and parsed back
            // on load.
            homes.put(Integer.toString(k), c);
        });
        t.put("fragment_homes", homes);
        t.putBoolean("map_assembled", mapAssembled);
        t.putInt("assembled_map", assembledMapId);
        ListTag done = new ListTag();
        doneEvents.forEach(d -> done.add(StringTag.valueOf(d)));
        t.put("done", done);
        CompoundTag markers = new CompoundTag();
        this.markers.forEach((k, v) -> markers.putLong(k, v.asLong()));
        t.put("markers", markers);
        ListTag presence = new ListTag();
        presenceShown.forEach(p -> presence.add(StringTag.valueOf(p)));
        t.put("presence", presence);
        t.putLong("last_presence", lastPresenceTick);
        t.putLong("last_appearance", lastDirectAppearanceTick);
        ListTag food = new ListTag();
        for (FeedingRules.PlayerFood pf : this.food.values()) {
            CompoundTag f = new CompoundTag();
            f.putString("uuid", pf.player.toString());
            f.putLong("last_eat", pf.lastEatTick);
            // The optional offer ids are written only when present.
            if (pf.activeRefusalOffer != null) f.putString("refusal", pf.activeRefusalOffer);
            if (pf.lastForcedOffer != null) f.putString("forced_offer", pf.lastForcedOffer);
            f.putLong("last_force", pf.lastForceTick);
            food.add(f);
        }
        t.put("food", food);
        ListTag offers = new ListTag();
        for (Offer o : this.offers) {
            CompoundTag c = new CompoundTag();
            c.putString("id", o.id);
            c.putString("stage", o.stageKey);
            c.putLong("cuttable", o.cuttableTick);
            c.putLong("consider_end", o.considerationEndTick);
            c.putBoolean("resolved", o.resolved);
            ListTag present = new ListTag();
            o.present.forEach(u -> present.add(StringTag.valueOf(u.toString())));
            c.put("present", present);
            offers.add(c);
        }
        t.put("offers", offers);
        t.putBoolean("full_force_done", fullForceDone);
        t.putInt("animals_taken", animalsTaken);
        t.putLongArray("track_prints", trackPrints.stream().mapToLong(BlockPos::asLong).toArray());
        t.putFloat("track_yaw", trackYaw);
        t.putInt("track_carved", trackCarved);
        t.putInt("force_count", forceCount);
        t.putLong("last_force", lastForceTick);
        t.putLong("last_tension", lastTensionTick);
        t.putLong("last_hint", lastHintTick);
        t.putLong("completed_at", completedAtGameTime);
        CompoundTag nums = new CompoundTag();
        // Copies every named counter as a long.
        numbers.forEach(nums::putLong);
        t.put("numbers", nums);
        return t;
    }

    /**
     * Position as doubles and yaw as a float; readAnchor reads the same four keys, each defaulting
     * to 0.
     */
    static CompoundTag writeAnchor(Anchor a) {
        CompoundTag c = new CompoundTag();
        c.putDouble("x", a.x());
        c.putDouble("y", a.y());
        c.putDouble("z", a.z());
        c.putFloat("yaw", a.yaw());
        return c;
    }

    static Anchor readAnchor(CompoundTag c) {
        return new Anchor(c.getDoubleOr("x", 0), c.getDoubleOr("y", 0), c.getDoubleOr("z", 0), c.getFloatOr("yaw", 0));
    }

    /**
     * Returns the zero UUID for empty or malformed text instead of throwing, so one bad entry
     * cannot abort the whole load.
     */
    static UUID parseUuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return new UUID(0, 0);
        }
    }

    /** Round trip through the NBT codec. */
    public StorySession roundTrip() {
        // Returns a separate record with new collections built from the serialized form; changing
        // it does not affect this one.
        return fromTag(toTag());
    }
}
