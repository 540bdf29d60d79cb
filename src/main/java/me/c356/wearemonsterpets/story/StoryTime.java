package me.c356.wearemonsterpets.story;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Helpers for reading and changing the overworld clock.
 */
public final class StoryTime {
    private StoryTime() {}

    private static final long DAY = 24000L;

    /** Time of day in ticks, [0, 24000). */
    public static long dayTime(ServerLevel level) {
        // floorMod keeps the result in [0, 24000) even if the clock is negative.
        return Math.floorMod(level.getOverworldClockTime(), DAY);
    }

    /** Number of whole days on the overworld clock. */
    public static long dayIndex(ServerLevel level) {
        return Math.floorDiv(level.getOverworldClockTime(), DAY);
    }

    /** Advance the clock to the start of the next day. */
    public static void skipToMorning(MinecraftServer server, ServerLevel level) {
        // Example: at tick 18000 this adds 6000. At tick 0 it adds 0, so no command is sent.
        long add = Math.floorMod(-dayTime(level), DAY);
        if (add > 0) {
            // Output is suppressed so the command does not echo to the console or to ops.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
                    "time add " + add);
        }
    }

    /** Set the time, in vanilla ticks. */
    public static void set(MinecraftServer server, int ticks) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
                "time set " + ticks);
    }
}
