// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState: the level as extracted for a frame.
package net.minecraft.client.renderer.state.level;

public final class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
