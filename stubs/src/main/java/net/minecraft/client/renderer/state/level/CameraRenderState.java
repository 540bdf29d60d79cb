// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState: the camera as extracted for a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public final class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Frustum cullFrustum = new Frustum();
}
