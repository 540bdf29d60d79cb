// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: a listener run on each resource reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host: runs this listener's whole reload (the game splits it across worker and main threads). */
    void reload(SharedState state);

    /** What a reload hands every listener. */
    record SharedState(ResourceManager resourceManager) {
    }
}
