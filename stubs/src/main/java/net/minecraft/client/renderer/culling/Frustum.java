// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: the view volume; the host culls nothing.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public final class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
