/*
 * Answers server-side visibility questions for players. `sees` checks range, then a 75-degree view
 * cone, then a block raycast. `onScreen` adds a 30-degree cone in front of that. `anyoneSees` and
 * `unseen` run `sees` over players and box sample points. `legsVisible` counts clear rays to a
 * grid of points.
 */
package me.c356.wearemonsterpets.story;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side sight tests. */
public final class Sight {
    /**
     * cos(75°) is about 0.259, so a point more than 75 degrees off the look vector fails.
     */
    static final double HALF_ANGLE_DEG = 75.0;

    private Sight() {}

    public static boolean sees(ServerPlayer p, Vec3 point) {
        Vec3 eye = p.getEyePosition();
        Vec3 to = point.subtract(eye);
        double dist = to.length();
        // A point at the eye counts as seen, which also avoids dividing by a near-zero distance.
        if (dist < 1.0E-3) return true;
        // The view distance in chunks is turned into blocks, plus one chunk of margin; a view
        // distance of 10 gives 176 blocks.
        double maxDist = p.level().getServer().getPlayerList().getViewDistance() * 16.0 + 16.0;
        if (dist > maxDist) return false;
        Vec3 look = p.getViewVector(1.0f);
        // The look vector has unit length, so this is the cosine of the angle between the look and
        // the target.
        double cos = look.dot(to) / dist;
        if (cos < Math.cos(Math.toRadians(HALF_ANGLE_DEG))) return false;
        // Within 6 blocks the raycast is skipped, so any in-cone point counts as seen.
        if (dist < 6.0) return true;
        BlockHitResult hit = p.level().clip(
                new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A hit within 1.5 blocks of the target still counts, so a point on a block's surface is
        // not hidden by that block.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceTo(point) < 1.5;
    }

    /** Counts the unobstructed sample points (5 across the view, 3 heights above ground)
     * at {@code dist} along {@code yaw} from the player's eye. */
    public static int legsVisible(ServerPlayer p, float yaw, double dist) {
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition();
        double[] f = StoryWorld.dir(yaw);
        int n = 0;
        // Five lateral offsets times three heights give at most 15.
        for (double across = -30.0; across <= 30.0; across += 15.0) {
            // (-f[1], f[0]) is perpendicular to f, so `across` shifts sideways.
            double x = eye.x + f[0] * dist - f[1] * across;
            double z = eye.z + f[1] * dist + f[0] * across;
            int gy = StoryWorld.groundY(level, (int) Math.floor(x), (int) Math.floor(z));
            for (int h : new int[]{12, 28, 44}) {
                BlockHitResult hit = level.clip(new ClipContext(eye, new Vec3(x, gy + h, z),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                if (hit.getType() == HitResult.Type.MISS) n++;
            }
        }
        return n;
    }

    public static boolean onScreen(ServerPlayer p, Vec3 point) {
        Vec3 to = point.subtract(p.getEyePosition());
        double dist = to.length();
        if (dist < 1.0E-3) return true;
        double cos = p.getViewVector(1.0f).dot(to) / dist;
        // A point inside 30 degrees also passes the 75-degree cone in `sees`.
        return cos >= Math.cos(Math.toRadians(30.0)) && sees(p, point);
    }

    public static boolean anyoneSees(List<ServerPlayer> players, Vec3 point) {
        for (ServerPlayer p : players) if (sees(p, point)) return true;
        return false;
    }

    /** True when no player can see any of the box's corner/centre sample points. */
    public static boolean unseen(List<ServerPlayer> players, AABB box) {
        Vec3[] pts = {
                new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.minZ),
                new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.maxX, box.maxY, box.maxZ),
                new Vec3((box.minX + box.maxX) / 2.0, box.minY + 0.5, (box.minZ + box.maxZ) / 2.0),
                new Vec3((box.minX + box.maxX) / 2.0, box.maxY, (box.minZ + box.maxZ) / 2.0)
        };
        // With no players, every box is unseen.
        for (Vec3 v : pts) if (anyoneSees(players, v)) return false;
        return true;
    }

    /** Horizontal angle from player look direction to a target point. */
    public static double horizontalAngleTo(ServerPlayer p, double x, double z) {
        Vec3 look = p.getViewVector(1.0f);
        double lx = look.x, lz = look.z;
        double tx = x - p.getX(), tz = z - p.getZ();
        double ll = Math.hypot(lx, lz), tl = Math.hypot(tx, tz);
        // Looking straight up or down, or standing on the target, gives 0.
        if (ll < 1.0E-6 || tl < 1.0E-6) return 0.0;
        double cos = (lx * tx + lz * tz) / (ll * tl);
        // Clamping keeps `acos` in range despite rounding; the result is unsigned, 0 to 180.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }
}
