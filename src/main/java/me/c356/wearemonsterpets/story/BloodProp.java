/*
 * Lists the blood decal props, each with an asset id, the surface it sits on, two footprint sizes
 * and a thickness, and turns these into collision boxes. localBox builds an axis-aligned box
 * around the origin that is laid out by surface. worldBox rotates that box's horizontal corners by
 * a yaw, moves it to a position and returns the axis-aligned box that encloses the result.
 */
package me.c356.wearemonsterpets.story;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gameplay dimensions of the blood decal assets; hit boxes are derived from these values.
 */
public enum BloodProp {
    POOL_01("blood_pool_01", Surface.FLOOR, 0.65, 0.60, 0.024),
    POOL_02("blood_pool_02", Surface.FLOOR, 0.90, 0.80, 0.024),
    POOL_03("blood_pool_03", Surface.FLOOR, 1.60, 1.45, 0.024),
    POOL_04("blood_pool_04", Surface.FLOOR, 2.00, 1.85, 0.024),
    SMEAR_01("blood_smear_01", Surface.FLOOR, 1.00, 3.00, 0.016),
    SMEAR_02("blood_smear_02", Surface.FLOOR, 1.00, 3.00, 0.016),
    WALL_01("blood_wall_01", Surface.WALL, 1.00, 1.50, 0.016),
    WALL_02("blood_wall_02", Surface.WALL, 1.00, 1.50, 0.016),
    WALL_03("blood_wall_03", Surface.WALL, 1.00, 1.50, 0.016),
    CEILING_01("blood_ceiling_01", Surface.CEILING, 1.00, 1.00, 0.19),
    CEILING_02("blood_ceiling_02", Surface.CEILING, 1.00, 1.00, 0.25);

    public enum Surface { FLOOR, WALL, CEILING }

    private final String asset; private final Surface surface;
    private final double sizeX, sizeB, depth;
    BloodProp(String asset, Surface surface, double sizeX, double sizeB, double depth) {
        this.asset = asset; this.surface = surface; this.sizeX = sizeX; this.sizeB = sizeB; this.depth = depth;
    }
    public String asset() { return asset; }
    public Surface surface() { return surface; }
    public double sizeX() { return sizeX; }
    public double sizeB() { return sizeB; }
    public double depth() { return depth; }

    /**
     * FLOOR boxes rise from 0 to depth, CEILING boxes hang from 0 down to -depth, and WALL boxes
     * span sizeB vertically and stick out depth along +Z. Example: POOL_01 gives x in [-0.325,
     * 0.325], y in [0, 0.024], z in [-0.3, 0.3].
     */
    public AABB localBox() {
        double hx = sizeX / 2.0, hb = sizeB / 2.0;
        return switch (surface) {
            case FLOOR -> new AABB(-hx, 0, -hb, hx, depth, hb);
            case WALL -> new AABB(-hx, -hb, 0, hx, hb, depth);
            case CEILING -> new AABB(-hx, -depth, -hb, hx, 0, hb);
        };
    }

    public AABB worldBox(Vec3 pos, float yaw) {
        AABB b = localBox();
        double r = Math.toRadians(yaw);
        double c = Math.cos(r), s = Math.sin(r);
        // Minimums start at MAX_VALUE and maximums at -MAX_VALUE, not MIN_VALUE, which is
        // positive, so the first corner sets both bounds.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        // Bit 0 of i picks min or max X and bit 1 picks min or max Z, so the four passes visit
        // every horizontal corner; the vertical extent is not rotated.
        for (int i = 0; i < 4; i++) {
            double lx = (i & 1) == 0 ? b.minX : b.maxX;
            double lz = (i & 2) == 0 ? b.minZ : b.maxZ;
            // Rotates the corner about the Y axis. Example: at yaw 90, c=0 and s=1, so the corner
            // (0.325, 0.3) maps to (-0.3, 0.325), and the X and Z extents swap.
            double wx = lx * c - lz * s;
            double wz = lx * s + lz * c;
            minX = Math.min(minX, wx); maxX = Math.max(maxX, wx);
            minZ = Math.min(minZ, wz); maxZ = Math.max(maxZ, wz);
        }
        return new AABB(pos.x + minX, pos.y + b.minY, pos.z + minZ,
                pos.x + maxX, pos.y + b.maxY, pos.z + maxZ);
    }
}
