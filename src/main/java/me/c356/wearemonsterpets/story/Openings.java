package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A house's openings: doors (passable gaps in the wall) and windows (glass in
 * the wall) — where the night visit looks in. Found by scanning the edge of the
 * house bounds one block above the floor.
 */
public final class Openings {
    public enum Kind {DOOR, WINDOW}

    public record Opening(Kind kind, BlockPos feet, float inwardYaw) {
        /** Eye-level centre of the opening. */
        public Vec3 eyePoint() { return new Vec3(feet.getX() + 0.5, feet.getY() + 1.6, feet.getZ() + 0.5); }
    }

    private Openings() {
    }

    static boolean passable(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        // Any door counts as passable, open or shut.
        return st.getCollisionShape(level, p).isEmpty() || st.getBlock() instanceof DoorBlock;
    }

    static boolean glass(BlockState st) {
        return st.is(ConventionalBlockTags.GLASS_BLOCKS) || st.is(ConventionalBlockTags.GLASS_PANES);
    }

    /** Every opening on the edge of {@code min}..{@code max} (corners
        excluded) whose inner neighbour is passable two blocks high: a door
        where the edge cell itself is passable two blocks high, a window
        where there is glass one block above it. */
    public static List<Opening> find(ServerLevel level, BlockPos min, BlockPos max) {
        List<Opening> out = new ArrayList<>();
        // Scans the layer one block above the floor of the bounds.
        int y = min.getY() + 1;
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                // dx points inward: +1 on the min edge, -1 on the max edge, 0 in between.
                int dx = x == min.getX() ? 1 : (x == max.getX() ? -1 : 0);
                int dz = z == min.getZ() ? 1 : (z == max.getZ() ? -1 : 0);
                // Exactly one of dx and dz must be non-zero; both set marks a corner, neither
                // marks the interior.
                if ((dx == 0) == (dz == 0)) continue; // corner or interior
                BlockPos feet = new BlockPos(x, y, z), inside = feet.offset(dx, 0, dz);
                if (!passable(level, inside) || !passable(level, inside.above())) continue;
                // Faces inward using Minecraft yaw. dz = 1 gives 0°, and dx = 1 gives -90°.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Doors are checked first, so a passable gap under glass counts as a door.
                if (passable(level, feet) && passable(level, feet.above()))
                    out.add(new Opening(Kind.DOOR, feet, yaw));
                else if (glass(level.getBlockState(feet.above())))
                    out.add(new Opening(Kind.WINDOW, feet, yaw));
            }
        }
        return out;
    }

    /** The opening nearest a player's eyes, or null if there is none;
        with {@code preferWindows} windows count as closer. */
    public static Opening nearest(List<Opening> list, Player p, boolean preferWindows) {
        Opening best = null;
        double bestD = Double.MAX_VALUE;
        for (Opening o : list) {
            double d = o.eyePoint().distanceToSqr(p.getEyePosition());
            // Halving the squared distance makes a window count at about 0.71 of its distance. A
            // window at 9.5 blocks beats a door at 7.
            if (preferWindows && o.kind() == Kind.WINDOW) d *= 0.5; // halves the squared distance
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }

    /** True if a player is within the bounds (a block of slack below and above). */
    public static boolean inside(Player p, BlockPos min, BlockPos max) {
        // max + 1 covers the whole max block. Y allows one block of slack on each side.
        return p.getX() >= min.getX() && p.getX() <= max.getX() + 1
                && p.getZ() >= min.getZ() && p.getZ() <= max.getZ() + 1
                && p.getY() >= min.getY() - 1 && p.getY() <= max.getY() + 1;
    }
}
