// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents: hooks into the level render.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    /** At the start of the main level pass. */
    public static final Event<Callback> START_MAIN = create();
    /** While the frame's submits are collected. */
    public static final Event<Callback> COLLECT_SUBMITS = create();

    private LevelRenderEvents() {
    }

    private static Event<Callback> create() {
        return EventFactory.createArrayBacked(Callback.class, listeners -> context -> {
            for (Callback listener : listeners) {
                listener.onLevelRender(context);
            }
        });
    }

    @FunctionalInterface
    public interface Callback {
        void onLevelRender(LevelRenderContext context);
    }
}
