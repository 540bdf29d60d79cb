// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: frame timing.
package net.minecraft.client;

public final class DeltaTracker {
    /** Host frames are drawn right after each server tick, so no partial tick has passed. */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
        return 0f;
    }
}
