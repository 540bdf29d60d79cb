// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: a ray from one point to another and what stops it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Blocks with a collision shape stop the ray. */
    public enum Block {
        COLLIDER
    }

    /** Fluids never stop the ray. */
    public enum Fluid {
        NONE
    }
}
