// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HumanoidRenderState: a humanoid's extracted pose flags.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends EntityRenderState {
    /** Riding something: the model takes the sitting pose. */
    public boolean isPassenger;
}
