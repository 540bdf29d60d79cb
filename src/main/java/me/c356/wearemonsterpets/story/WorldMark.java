/*
 * Stores, in the overworld's saved data, the game time when the mod first looked this world up and
 * whether that time was under FRESH_TICKS. get loads or creates the record and fills it on the
 * first call, while fromTag and toTag move it through the codec.
 */
package me.c356.wearemonsterpets.story;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Records when the mod first saw this world and whether that was within the
 * first 10 minutes of game time.
 */
public final class WorldMark extends SavedData {
    /**
     * 20 ticks a second times 600 seconds gives 12000 ticks.
     */
    static final long FRESH_TICKS = 20 * 600; // 10 minutes

    public static final SavedDataType<WorldMark> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("wearemonsterpets", "world"), WorldMark::new,
            CompoundTag.CODEC.xmap(WorldMark::fromTag, WorldMark::toTag), null);

    public long firstSeenGameTime = -1;
    public boolean fresh;

    public static WorldMark get(MinecraftServer server) {
        WorldMark m = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        // -1 marks an unset record, both for a new instance and for a tag without first_seen; the
        // first get stamps it once and marks it dirty so it is saved.
        if (m.firstSeenGameTime < 0) {
            m.firstSeenGameTime = server.overworld().getGameTime();
            m.fresh = m.firstSeenGameTime < FRESH_TICKS;
            m.setDirty();
        }
        return m;
    }

    static WorldMark fromTag(CompoundTag t) {
        WorldMark m = new WorldMark();
        m.firstSeenGameTime = t.getLongOr("first_seen", -1);
        m.fresh = t.getBooleanOr("fresh", false);
        return m;
    }

    CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putLong("first_seen", firstSeenGameTime);
        t.putBoolean("fresh", fresh);
        return t;
    }
}
