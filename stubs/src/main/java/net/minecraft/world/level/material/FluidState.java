// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block (the flat world has none).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
