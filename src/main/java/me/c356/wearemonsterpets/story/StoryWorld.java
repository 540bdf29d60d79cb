package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.scene.Anchor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Shared terrain helpers for story scenes: site selection, flattening, footprints,
 * tree clearing and landscape queries.
 */
public final class StoryWorld {
    private StoryWorld() {}

    /** Half-width of a structure site, in blocks. */
    public static final int SITE_HALF = 7;


    /** Ground level at (x,z), ignoring leaves. */
    public static int groundY(ServerLevel level, int x, int z) {
        level.getChunk(x >> 4, z >> 4); // make sure the chunk is loaded before reading the heightmap
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Search outward along the yaw (alternating sides of a cone) for a spot hidden behind a tree canopy;
     *  falls back to a point straight ahead. */
    static double[] behindTrees(ServerLevel level, double px, double pz, float yaw, double minR, double maxR,
                                double cone) {
        // Radii step 2 blocks and cone angles step 6 degrees. At a == 0 only one sign is tried, so
        // straight ahead is not tested twice.
        for (double r = minR; r <= maxR; r += 2.0) {
            for (double a = 0.0; a <= cone; a += 6.0) {
                for (int sign : new int[]{1, -1}) {
                    double[] d = dir(yaw + (float) (a * sign));
                    int x = (int) Math.floor(px + d[0] * r);
                    int z = (int) Math.floor(pz + d[1] * r);
                    level.getChunk(x >> 4, z >> 4);
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    // A column counts as canopy when its top block is leaves and that top stands
                    // at least 3 blocks above the leaf-free ground.
                    if (top - groundY(level, x, z) >= 3
                            && level.getBlockState(new BlockPos(x, top - 1, z)).is(BlockTags.LEAVES)) {
                        // The result lies 4 blocks past the canopy column, on the far side from
                        // the player.
                        return new double[]{px + d[0] * (r + 4.0), pz + d[1] * (r + 4.0)};
                    }
                    if (a == 0.0) {
                        break;
                    }
                }
            }
        }
        double[] d = dir(yaw);
        return new double[]{px + d[0] * (maxR - 8.0), pz + d[1] * (maxR - 8.0)};
    }

    /** Is the surface block of this column a fluid? */
    static boolean waterAt(ServerLevel level, int x, int z) {
        int y = groundY(level, x, z);
        return !level.getFluidState(new BlockPos(x, y - 1, z)).isEmpty();
    }

    /** Roughness of a square from nine sampled columns: height spread, plus a heavy penalty for water. */
    static double score(ServerLevel level, int cx, int cz, int half) {
        // This samples a 3x3 grid at offsets -half, 0 and +half. half must be positive, because
        // the loops step by half.
        int[] ys = new int[9];
        int i = 0;
        boolean water = false;
        for (int dx = -half; dx <= half; dx += half) {
            for (int dz = -half; dz <= half; dz += half) {
                ys[i++] = groundY(level, cx + dx, cz + dz);
                water |= waterAt(level, cx + dx, cz + dz);
            }
        }
        Arrays.sort(ys);
        // Example: dry samples from 62 to 66 score 4. Any fluid adds 1000, so a dry square beats a
        // wet one unless its spread exceeds 1000.
        return ys[8] - ys[0] + (water ? 1000 : 0);
    }

    /** Pick the flattest dry site on an 8-block grid around (x,z), slightly favouring nearby and
     *  optionally higher ground. */
    public static Anchor findSite(ServerLevel level, double x, double z, float yaw, int search, boolean preferHigh) {
        double best = Double.MAX_VALUE;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The center (x,z) is a candidate only when search is a multiple of 8. If search is
        // negative, nothing is scored and the floor of (x,z) is returned.
        for (int dx = -search; dx <= search; dx += 8) {
            for (int dz = -search; dz <= search; dz += 8) {
                int cx = (int) Math.floor(x) + dx;
                int cz = (int) Math.floor(z) + dz;
                // Distance costs 0.05 per block: an offset of (16, 0) adds 0.8. With preferHigh,
                // each block of height subtracts 0.25.
                double s = score(level, cx, cz, 7) + Math.sqrt(dx * dx + dz * dz) * 0.05;
                if (preferHigh) {
                    s -= groundY(level, cx, cz) * 0.25;
                }
                // The comparison is strict, so on a tie the earlier grid point wins.
                if (s < best) {
                    best = s;
                    bx = cx;
                    bz = cz;
                }
            }
        }
        // y is the first block above the surface, where an entity would stand.
        return new Anchor(bx, groundY(level, bx, bz), bz, yaw);
    }

    /** Unit vector (dx, dz) for a Minecraft yaw. */
    public static double[] dir(float yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 gives (0, 1), which is +z. Yaw 90 gives (-1, 0), which is -x.
        return new double[]{-Math.sin(r), Math.cos(r)};
    }

    /** Level out a square around {@code site} at {@link #flattenTarget}'s height and clear
     *  {@code clearHeight} blocks above it; returns the target height. */
    public static int flatten(ServerLevel level, Anchor site, int half, int clearHeight, int raise) {
        int target = flattenTarget(level, site.x(), site.z(), half, raise);
        levelSquare(level,
                (int) Math.floor(site.x()),
                (int) Math.floor(site.z()),
                half, target, clearHeight);
        return target;
    }

    /** The height {@link #flatten} would level to: the median ground height sampled every
     *  two blocks over the square, plus {@code raise}. */
    public static int flattenTarget(ServerLevel level, double x, double z, int half, int raise) {
        int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
        List<Integer> hs = new ArrayList<>();
        // Example: half 7 samples offsets -7 to 7 in steps of 2, which is 8 per axis and 64
        // columns. hs.get(32) is then the upper median.
        for (int dx = -half; dx <= half; dx += 2) {
            for (int dz = -half; dz <= half; dz += 2) {
                hs.add(groundY(level, cx + dx, cz + dz));
            }
        }
        hs.sort(Integer::compare);
        // The median keeps a single pit or pillar from shifting the level.
        return hs.get(hs.size() / 2) + raise;
    }

    /** Level every column of the square. */
    public static void levelSquare(ServerLevel level, int cx, int cz, int half, int target, int clearHeight) {
        levelSquare(level, cx, cz, half, target, clearHeight, (x, z) -> false);
    }

    /** Level a square at {@code target}, skipping columns where {@code keep(x,z)} holds: voids below
     *  the floor fill with dirt, the floor gets a grass cap, and {@code clearHeight} blocks above are cleared. */
    public static void levelSquare(ServerLevel level, int cx, int cz, int half, int target, int clearHeight,
                                   BiPredicate<Integer, Integer> keep) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                if (keep.test(x, z)) {
                    continue;
                }
                int ground = groundY(level, x, z);
                // Fill air, fluids and replaceable blocks from a little below the lower of ground and target.
                for (int y = Math.min(ground, target) - 3; y < target - 1; y++) {
                    p.set(x, y, z);
                    BlockState st = level.getBlockState(p);
                    boolean water = !st.getFluidState().isEmpty();
                    if (st.isAir() || water || st.canBeReplaced()) {
                        // Flag 2 sends the change to clients without neighbour updates.
                        level.setBlock(p, Blocks.DIRT.defaultBlockState(), 2);
                    }
                }
                // The grass cap overwrites whatever is at target - 1, solid blocks included.
                level.setBlock(p.set(x, target - 1, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                // Clear everything above the floor up to the requested height.
                for (int y = target; y < target + clearHeight; y++) {
                    p.set(x, y, z);
                    if (!level.getBlockState(p).isAir()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /** Carve a line of alternating footprints every 16 blocks along the yaw, breaking trees around each;
     *  the last one is deep. Returns the last print's center. */
    public static BlockPos carveTracks(ServerLevel level, double sx, double sz, float yaw, int count) {
        double[] d = dir(yaw);
        // side is d turned 90 degrees. For yaw 0, d = (0, 1) and side = (-1, 0).
        double[] side = {-d[1], d[0]};
        // This value is returned unchanged when count is 0 or less.
        BlockPos last = BlockPos.containing(sx, 64.0, sz);
        for (int i = 0; i < count; i++) {
            // Prints alternate 3 blocks left and right of the line, so they sit 6 blocks apart
            // sideways and 16 apart along it.
            double lateral = i % 2 == 0 ? -3.0 : 3.0;
            double cx = sx + d[0] * 16.0 * i + side[0] * lateral;
            double cz = sz + d[1] * 16.0 * i + side[1] * lateral;
            last = footprint(level, cx, cz, d, side, i == count - 1);
            breakTreesNear(level, (int) cx, (int) cz, 9);
        }
        return last;
    }

    /** A footprint at unit scale. */
    static BlockPos footprint(ServerLevel level, double cx, double cz, double[] d, double[] side, boolean deep) {
        return footprint(level, cx, cz, d, side, deep, 1.0);
    }

    /** Count of giant footprints stamped by {@link #stepPrint}. */
    public static final AtomicInteger GIANT_PRINTS = new AtomicInteger();

    /** Stamp one scaled footprint on the surface and shear trees around it; does nothing in unloaded chunks. */
    public static void stepPrint(ServerLevel level, double x, double z, float yaw, double scale) {
        // Only the column at sea level is checked, so a print near a chunk edge may reach into an
        // unloaded neighbour.
        if (!level.isLoaded(BlockPos.containing(x, level.getSeaLevel(), z))) {
            return;
        }
        // The counter is incremented only after the loaded check, so skipped prints are not
        // counted.
        GIANT_PRINTS.incrementAndGet();
        double[] d = dir(yaw);
        double[] side = {-d[1], d[0]};
        footprint(level, x, z, d, side, false, scale);
        // The tree radius scales with the print. Example: scale 2 clears radius 10.
        breakTreesNear(level, (int) Math.floor(x), (int) Math.floor(z),
                (int) Math.round(5.0 * scale));
    }

    /** Carve a sole-and-toes footprint into the ground and return its center block. */
    static BlockPos footprint(ServerLevel level, double cx, double cz, double[] d, double[] side,
                              boolean deep, double scale) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos center = null;
        // The loops step 0.5 blocks over the scaled extent. along and across are divided back to
        // unit size, so every scale tests the same shape.
        for (double sAlong = -4.5 * scale; sAlong <= 4.5 * scale; sAlong += 0.5) {
            for (double sAcross = -2.5 * scale; sAcross <= 2.5 * scale; sAcross += 0.5) {
                double along = sAlong / scale, across = sAcross / scale;
                // The sole is an ellipse with semi-axes 4.2 along and 2.3 across, cut off at along
                // 3.2. Positive along points in the yaw direction.
                boolean sole = (along / 4.2) * (along / 4.2) + (across / 2.3) * (across / 2.3) <= 1.0
                        && along < 3.2;
                // three toes at the front of the print
                boolean toe = along >= 3.0 && along <= 4.5
                        && (Math.abs(across) < 0.6 || Math.abs(across - 1.7) < 0.6
                        || Math.abs(across + 1.7) < 0.6);
                if (sole || toe) {
                    int x = (int) Math.floor(cx + d[0] * sAlong + side[0] * sAcross);
                    int z = (int) Math.floor(cz + d[1] * sAlong + side[1] * sAcross);
                    int top = groundY(level, x, z);
                    // the heel and deep prints sink two blocks, the rest one
                    int depth = (deep || along < -1.5) ? 2 : 1;
                    for (int k = 0; k < depth; k++) {
                        p.set(x, top - 1 - k, z);
                        BlockState st = level.getBlockState(p);
                        // Air and fluids are skipped, so water in a print is never removed.
                        if (!st.isAir() && st.getFluidState().isEmpty()) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                    p.set(x, top - 1 - depth, z);
                    // Coarse dirt lines the bottom only where there is a solid, non-fluid block.
                    if (!level.getBlockState(p).isAir() && level.getBlockState(p).getFluidState().isEmpty()) {
                        level.setBlock(p, Blocks.COARSE_DIRT.defaultBlockState(), 2);
                    }
                    // remember the stamped center of the print
                    if (center == null && Math.abs(sAlong) < 0.3 && Math.abs(sAcross) < 0.3) {
                        center = new BlockPos(x, top - depth, z);
                    }
                }
            }
        }
        // This fallback is used only when no sample was stamped near the middle.
        return center != null ? center : BlockPos.containing(cx, groundY(level, (int) cx, (int) cz), cz);
    }

    /** Shear the trees in a radius: each trunk is cut halfway up (at least two blocks kept) and
     *  the leaves around it removed. */
    static void breakTreesNear(ServerLevel level, int cx, int cz, int radius) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = cx + dx, z = cz + dz;
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                p.set(x, ground - 1, z);
                // A trunk is detected only when a log lies directly under the leaf-free surface.
                if (level.getBlockState(p).is(BlockTags.LOGS)) {
                    int base = ground - 1;
                    while (level.getBlockState(p.set(x, base - 1, z)).is(BlockTags.LOGS)) {
                        base--;
                    }
                    int height = ground - base;
                    // Example: a 6-log trunk is cut at base + 3, leaving 3 logs. A 3-log trunk
                    // keeps max(2, 1) = 2.
                    int cut = base + Math.max(2, height / 2); // sheared, not felled
                    // Within a 7x7 area up to ground + 8, leaves are removed everywhere but logs
                    // only in the trunk's own column. Side branches stay.
                    for (int y = cut; y < ground + 8; y++) {
                        for (int lx = -3; lx <= 3; lx++) {
                            for (int lz = -3; lz <= 3; lz++) {
                                p.set(x + lx, y, z + lz);
                                BlockState st = level.getBlockState(p);
                                if ((lx == 0 && lz == 0 && st.is(BlockTags.LOGS))
                                        || st.is(BlockTags.LEAVES)) {
                                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ---------------- landscape queries ----------------

    /** Is there water under/at this column? */
    static boolean waterColumn(ServerLevel level, int x, int z) {
        int y = groundY(level, x, z);
        return !level.getFluidState(new BlockPos(x, y - 1, z)).isEmpty()
                || !level.getFluidState(new BlockPos(x, y, z)).isEmpty();
    }

    /** Pick one of 16 yaws whose path from {@code from} to {@code to} crosses the least water, beach or
     *  mountain, keeping away from the {@code avoid} yaws and leaning toward {@code prefer} (NaN for none). */
    public static float landDirection(ServerLevel level, double x, double z, double from, double to, float prefer,
                                      float[] avoid, double avoidDeg, Random rnd) {
        float best = 0.0F;
        double bestScore = Double.MAX_VALUE;
        for (int k = 0; k < 16; k++) {
            // The 16 candidates run from 0 to 337.5 degrees in steps of 22.5.
            float yaw = k * 22.5F;
            double[] d = dir(yaw);
            // Random jitter of up to 3 breaks ties between equal directions. The choice depends on
            // rnd's state.
            double score = rnd.nextDouble() * 3.0;
            // Biomes are sampled every 16 blocks at y 64. Example: from 32 to 96 gives 5 samples.
            // Ocean or river adds 10, and beach or mountain adds 3.
            for (double r = from; r <= to; r += 16.0) {
                int px = (int) Math.floor(x + d[0] * r);
                int pz = (int) Math.floor(z + d[1] * r);
                Holder<Biome> biome = level.getBiome(new BlockPos(px, 64, pz));
                if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN) || biome.is(BiomeTags.IS_RIVER)) {
                    score += 10.0;
                } else if (biome.is(BiomeTags.IS_BEACH) || biome.is(BiomeTags.IS_MOUNTAIN)) {
                    score += 3.0;
                }
            }
            for (float a : avoid) {
                // This is the angular gap in [0, 180]. Example: yaw 10 against 350 gives (-340 +
                // 540) % 360 - 180 = 20.
                double diff = Math.abs(((yaw - a) % 360.0F + 540.0F) % 360.0F - 180.0F);
                if (diff < avoidDeg) {
                    // The penalty falls linearly from 30 at the avoided yaw to 0 at avoidDeg.
                    // Example: with avoidDeg 90, a 45-degree gap costs 15.
                    score += 30.0 * (1.0 - diff / avoidDeg);
                }
            }
            if (!Float.isNaN(prefer)) {
                double diff = Math.abs(((yaw - prefer) % 360.0F + 540.0F) % 360.0F - 180.0F);
                // A yaw pointing opposite to prefer costs 3, about a third of one water sample.
                score += diff / 60.0;
            }
            if (score < bestScore) {
                bestScore = score;
                best = yaw;
            }
        }
        return best;
    }

    /** Positions of alternating footprints every 16 blocks along the yaw, starting {@code start} blocks out;
     *  their y is a placeholder. */
    public static List<BlockPos> planTracks(ServerLevel level, double sx, double sz, float yaw, double start, int count) {
        double[] d = dir(yaw);
        double[] side = {-d[1], d[0]};
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double lateral = i % 2 == 0 ? -3.0 : 3.0;
            double cx = sx + d[0] * (start + 16 * i) + side[0] * lateral;
            double cz = sz + d[1] * (start + 16 * i) + side[1] * lateral;
            // This y is not a height. carvePrint uses only x and z.
            out.add(new BlockPos((int) Math.floor(cx), -1073741824, (int) Math.floor(cz)));
        }
        return out;
    }

    /** Carve one planned footprint and shear the trees around it. */
    public static void carvePrint(ServerLevel level, BlockPos center, float yaw, boolean deep) {
        double[] d = dir(yaw);
        double[] side = {-d[1], d[0]};
        // The +0.5 targets the block center, so flooring inside footprint maps back to this
        // column.
        footprint(level, center.getX() + 0.5, center.getZ() + 0.5, d, side, deep);
        breakTreesNear(level, center.getX(), center.getZ(), 9);
    }

    /** The box a footprint and its sheared trees occupy. */
    public static AABB printArea(BlockPos center) {
        // The 19-block span covers breakTreesNear's radius of 9 around the center block.
        return new AABB(center.getX() - 9, center.getY() - 2, center.getZ() - 9, center.getX() + 10, center.getY() + 14,
                center.getZ() + 10);
    }

    /** Best flat site within the player's view cone, facing back toward the player; null if every
     *  candidate is kept out. */
    public static Anchor siteInView(ServerLevel level, ServerPlayer p, double minDist, double maxDist, double halfAngle,
                                    boolean preferHigh, BiPredicate<Integer, Integer> keep) {
        float look = p.getYRot();
        double best = Double.MAX_VALUE;
        Anchor out = null;
        // Candidates are tested every 5 blocks of range and every 7.5 degrees of angle.
        for (double r = minDist; r <= maxDist; r += 5.0) {
            for (double a = -halfAngle; a <= halfAngle; a += 7.5) {
                double[] d = dir((float) (look + a));
                int cx = (int) Math.floor(p.getX() + d[0] * r);
                int cz = (int) Math.floor(p.getZ() + d[1] * r);
                if (keep.test(cx, cz)) {
                    continue;
                }
                int y = groundY(level, cx, cz);
                // Example: 30 degrees off the look direction costs 2. Being 20 blocks from
                // mid-range also costs 2.
                double score = score(level, cx, cz, 7) + Math.abs(a) / 15.0
                        + Math.abs(r - (minDist + maxDist) / 2.0) / 10.0;
                // A height difference from the player costs 0.7 per block beyond the first 6. With
                // preferHigh, each block above the player subtracts 0.35.
                score += Math.max(0.0, Math.abs(y - p.getY()) - 6.0) * 0.7;
                if (preferHigh) {
                    score -= (y - p.getY()) * 0.35;
                }
                if (score < best) {
                    best = score;
                    // This inverts dir(): the returned yaw points from the site back at the
                    // player.
                    float face = (float) Math.toDegrees(Math.atan2(-(p.getX() - (cx + 0.5)), p.getZ() - (cz + 0.5)));
                    out = new Anchor(cx + 0.5, y, cz + 0.5, face);
                }
            }
        }
        // The result is null when every candidate is kept out or when minDist exceeds maxDist.
        return out;
    }

    /** Clear trees in a circle, level the ground and mark a red wool cross at the center. */
    public static Anchor prepareCross(ServerLevel level, double x, double z) {
        int cx = (int) Math.floor(x);
        int cz = (int) Math.floor(z);
        int r = 9;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz <= r * r) {
                    int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx + dx, cz + dz);
                    // Starting one block below the surface also removes the top log of a trunk.
                    for (int y = g - 1; y < g + 32; y++) {
                        BlockState st = level.getBlockState(p.set(cx + dx, y, cz + dz));
                        if (st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES)) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
        int y = flattenTarget(level, cx, cz, 8, 0);
        levelSquare(level, cx, cz, 8, y, 10);
        Block wool = Blocks.WOOL.pick(DyeColor.RED);
        for (int[] o : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // The wool replaces the grass cap, so the cross lies flush with the floor. Flag 3 also
            // notifies neighbours.
            level.setBlock(new BlockPos(cx + o[0], y - 1, cz + o[1]), wool.defaultBlockState(), 3);
        }
        MonsterPetsMod.LOGGER.info("Cross prepared at {} {} {}", cx, y, cz);
        return new Anchor(cx + 0.5, y, cz + 0.5, 0.0F);
    }

    /** Clear trees in a wide circle around the site, flatten it and mark a red wool cross at the center. */
    public static Anchor prepareGlade(ServerLevel level, Anchor site) {
        int cx = (int) Math.floor(site.x());
        int cz = (int) Math.floor(site.z());
        int r = 16;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // The radius-16 circle covers the 21x21 flattened square, whose corners lie about
                // 14.1 blocks out.
                if (dx * dx + dz * dz <= r * r) {
                    int x = cx + dx;
                    int z = cz + dz;
                    int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    for (int y = g - 1; y < g + 30; y++) {
                        BlockState st = level.getBlockState(p.set(x, y, z));
                        if (st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES)) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
        int y = flatten(level, site, 10, 12, 0);
        Block wool = Blocks.WOOL.pick(DyeColor.RED);
        for (int[] o : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            level.setBlock(new BlockPos(cx + o[0], y - 1, cz + o[1]), wool.defaultBlockState(), 3);
        }
        MonsterPetsMod.LOGGER.info("Glade prepared at {} {} {}", cx, y, cz);
        // The site's yaw is kept, unlike prepareCross, which always faces yaw 0.
        return new Anchor(cx + 0.5, y, cz + 0.5, site.yaw());
    }
}
