/*
 * Each call to clear evaluates every eligible keeper's pose at time t and maps its joints into
 * world space through the scene anchor and the keeper's placement. clearNow then calls around at
 * each root joint and at points along each bone segment. around tests the blocks within the radius
 * and destroys the soft ones. One seen set is shared across the whole call, so overlapping spheres
 * test each position only once.
 */
package me.c356.wearemonsterpets.scene;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.assets.ServerRigs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Clears "soft" blocks (leaves, vines, bushes, grass) from the space the rigged keepers
 * sweep through as they move. Cleared blocks are not restored and drop nothing.
 *
 * <p>Each block is considered at most once per sweep. Positions matching {@link #PROTECTED}
 * are left alone. Costs are measured ({@link #TOTAL}/{@link #CALLS}/{@link #NANOS}).
 */
public final class SoftBlocks {
    /** Per-keeper clearing radii. A keeper without an entry clears nothing. */
    static final Map<String, Double> RADIUS = Map.of(
            "keeper_hand_l", 1.6, "keeper_hand_r", 1.6,
            "keeper_head", 3.2, "keeper_foot", 2.4);

    /**
     * The default protects nothing. It is consulted only for loaded blocks that already passed
     * soft, so a replacement predicate sees only destruction candidates.
     */
    public static volatile BiPredicate<ServerLevel, BlockPos> PROTECTED =
            (l, p) -> false;
    /**
     * Incremented once per destroyed block across all calls, while CALLS and NANOS are updated in
     * clear's finally block, so sweeps that throw are still counted and timed.
     */
    public static final AtomicLong TOTAL = new AtomicLong();
    public static final AtomicLong CALLS = new AtomicLong();
    public static final AtomicLong NANOS = new AtomicLong();

    private SoftBlocks() {}

    public static boolean soft(BlockState st) {
        // Air and any state carrying fluid, such as waterlogged leaves, are rejected before the
        // tag and type checks, so those blocks are never cleared.
        return !st.isAir() && st.getFluidState().isEmpty() && (
                st.is(BlockTags.LEAVES)
                        || st.is(BlockTags.FLOWERS)
                        || st.getBlock() instanceof SaplingBlock
                        || st.is(BlockTags.REPLACEABLE)
                        || st.is(BlockTags.CAVE_VINES)
                        || st.canBeReplaced()
                        || st.is(Blocks.COBWEB)
                        || st.is(Blocks.SUGAR_CANE)
                        || st.is(Blocks.SWEET_BERRY_BUSH));
    }

    /** Sweeps each unattached, visible keeper's posed chain (joint spheres + segments) at time
     * {@code t}, measuring its own cost. Returns blocks cleared. */
    public static int clear(ServerLevel level, ServerSceneDirector.Instance inst, float t) {
        long t0 = System.nanoTime();
        try {
            return clearNow(level, inst, t);
        } finally {
            CALLS.incrementAndGet();
            NANOS.addAndGet(System.nanoTime() - t0);
        }
    }

    static int clearNow(ServerLevel level, ServerSceneDirector.Instance inst, float t) {
        int broken = 0;
        // Positions are keyed by BlockPos.asLong, and the set lives only for this call, so the
        // next sweep tests every block again.
        LongOpenHashSet seen = new LongOpenHashSet();
        for (ActorTrack actor : inst.definition().actors()) {
            Double r = RADIUS.get(actor.assetId());
            if (r == null || actor.attach() != null || !actor.visibleAt(t)) continue;
            RigAsset rig = ServerRigs.rig(actor.assetId());
            Pose pose = new Pose(rig);
            Matrix4f placement = new Matrix4f();
            // Keepers whose evaluation fails are skipped entirely.
            if (!ActorEvaluator.evaluate(actor, rig, t, pose, new Pose(rig), placement)) continue;
            // The placement is applied first and the anchor second, so rig-space joint positions
            // end up in world coordinates.
            Matrix4d world = inst.anchor().toMatrix().mul(new Matrix4d(placement));
            for (int i = 0; i < rig.nodeCount(); i++) {
                Vector3d a = world.transformPosition(new Vector3d(
                        pose.global(i).getTranslation(new Vector3f())));
                int parent = rig.node(i).parent();
                if (parent < 0) {
                    broken += around(level, a, r, seen);
                } else {
                    // Sample the bone segment from parent to joint about once per block.
                    Vector3d b = world.transformPosition(new Vector3d(
                            pose.global(parent).getTranslation(new Vector3f())));
                    double len = a.distance(b);
                    // For a segment 2.3 blocks long, steps is 3 and centres sit at fractions 0,
                    // 1/3, 2/3 and 1. A zero-length bone still gets steps 1.
                    int steps = Math.max(1, (int) Math.ceil(len));
                    for (int k = 0; k <= steps; k++) {
                        broken += around(level, new Vector3d(b).lerp(a, (double) k / steps), r, seen);
                    }
                }
            }
        }
        return broken;
    }

    static int around(ServerLevel level, Vector3d c, double r, LongOpenHashSet seen) {
        int n = 0;
        // A radius of 1.6 gives ri 2, a 5×5×5 cube of 125 candidates that the distance test then
        // trims to the sphere.
        int ri = (int) Math.ceil(r);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -ri; dx <= ri; dx++) for (int dy = -ri; dy <= ri; dy++) for (int dz = -ri; dz <= ri; dz++) {
            p.set(Math.floor(c.x) + dx, Math.floor(c.y) + dy, Math.floor(c.z) + dz);
            // Distance is measured to the block centre and compared squared. A rejected position
            // is not marked seen, so a nearer sample can still claim it.
            if (p.distToCenterSqr(c.x, c.y, c.z) > r * r) continue;
            // An unloaded position is marked seen before the loaded check, so it is not retried in
            // this call.
            if (!seen.add(p.asLong()) || !level.isLoaded(p)) continue;
            BlockState st = level.getBlockState(p);
            if (!soft(st)) continue;
            if (PROTECTED.test(level, p)) continue;
            // Passing false drops nothing. An immutable copy is used because p is reused on the
            // next iteration.
            level.destroyBlock(p.immutable(), false);
            TOTAL.incrementAndGet();
            n++;
        }
        return n;
    }
}
