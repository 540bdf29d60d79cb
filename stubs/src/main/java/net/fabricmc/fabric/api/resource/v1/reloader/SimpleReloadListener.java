// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener: prepare, then apply the result.
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public abstract class SimpleReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(SharedState state);

    protected abstract void apply(T prepared, SharedState state);

    @Override
    public final void reload(SharedState state) {
        // Prepare and apply run back to back on the calling thread in this stub, whereas the game
        // runs the preparation step off the main thread.
        apply(prepare(state), state);
    }
}
