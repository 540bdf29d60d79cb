// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** Horizontal directions turn clockwise ordinal() times; up and down stay. */
    public Direction rotate(Direction d) {
        if (!d.getAxis().isHorizontal()) return d;
        for (int i = 0; i < ordinal(); i++) d = d.getClockWise();
        return d;
    }
}
