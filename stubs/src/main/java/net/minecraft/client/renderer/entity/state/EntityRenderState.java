// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: what an entity renderer extracted for a frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public int lightCoords;
}
