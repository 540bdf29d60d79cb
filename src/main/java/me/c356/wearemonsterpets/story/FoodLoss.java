package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.scene.Anchor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Takes food away from the players: food animals and fish vanish, crops and
 * wild food plants wither, always where no participant can see it happen.
 */
public final class FoodLoss {
    /** Entity tag that exempts an animal or fish from removal. */
    public static final String KEEP_TAG = "wearemonsterpets_keep";

    /**
     * Volatile so a change made on one thread is seen by readers on any other thread without
     * locking.
     */
    private static volatile boolean spawningBlocked;

    private FoodLoss() {}

    public static boolean spawningBlocked() { return spawningBlocked; }
    static void setSpawningBlocked(boolean v) { spawningBlocked = v; }

    /**
     * Within 200 blocks of the session origin or 150 blocks of any site.
     */
    public static boolean inZone(StorySession s, double x, double z) {
        // Without an origin nothing is in the zone, sites included.
        if (s.origin == null) return false;
        // Squared distances avoid a square root: 200 * 200 = 40000, so a point 199 blocks out is
        // inside and one exactly 200 out is not.
        if (dist2(s.origin, x, z) < 200 * 200) return true;
        for (Anchor a : s.sites.values()) if (dist2(a, x, z) < 150 * 150) return true;
        return false;
    }

    /** Whether any participant is within horizontal distance {@code r} of the point. */
    public static boolean nearParticipants(MinecraftServer server, StorySession s, double x, double z, double r) {
        for (ServerPlayer p : StoryDirector.participants(server, s)) {
            double dx = p.getX() - x, dz = p.getZ() - z;
            // Only x and z count, so height difference is ignored; a player exactly r away is not
            // near.
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    static double dist2(Anchor a, double x, double z) {
        double dx = a.x() - x, dz = a.z() - z;
        return dx * dx + dz * dz;
    }

    /** Growth is stopped in the overworld while spawning is blocked. */
    public static boolean growthStopped(ServerLevel level, BlockPos pos) {
        // Other dimensions keep growing whatever the flag says.
        if (level != level.getServer().overworld()) return false;
        return spawningBlocked;
    }

    /** Any untamed animal without the keep tag. */
    public static boolean isFoodAnimal(Entity e) {
        // Tamed animals never count; untamed ones and animals that cannot be tamed count unless
        // tagged.
        return e instanceof Animal a && !e.entityTags().contains(KEEP_TAG)
                && !(a instanceof TamableAnimal t && t.isTame());
    }

    /** Any fish without the keep tag. */
    public static boolean isFish(Entity e) {
        return e instanceof AbstractFish && !e.entityTags().contains(KEEP_TAG);
    }

    /**
     * Discards up to {@code max} food animals and fish in the level that are
     * outside {@code keepRadius} of every player and not seen by anyone.
     */
    public static int sweepUnseen(ServerLevel level, List<ServerPlayer> ps, int max, double keepRadius) {
        // Collected first and discarded after the loop, so nothing is removed while the level's
        // entities are being walked.
        List<Entity> gone = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            // A max of zero or less removes nothing.
            if (gone.size() >= max) break;
            if (!e.isAlive() || !(isFoodAnimal(e) || isFish(e))) continue;
            boolean close = false;
            // Any single player within keepRadius spares the entity.
            for (ServerPlayer q : ps) close |= q.distanceToSqr(e) < keepRadius * keepRadius;
            // Eyes and feet are both tested, so an animal partly in view is spared.
            if (close || Sight.anyoneSees(ps, e.getEyePosition()) || Sight.anyoneSees(ps, e.position())) continue;
            gone.add(e);
        }
        for (Entity e : gone) e.discard();
        return gone.size();
    }

    /**
     * Discards up to {@code max} unseen food animals around each player that
     * are at least 36 blocks from every player.
     */
    public static int removeUnseenFar(ServerLevel level, StorySession s, List<ServerPlayer> ps, int max) {
        int removed = 0;
        for (ServerPlayer p : ps) {
            // The search reaches 128 blocks horizontally and 64 vertically around each player.
            for (Animal a : level.getEntitiesOfClass(Animal.class,
                    p.getBoundingBox().inflate(128, 64, 128), FoodLoss::isFoodAnimal)) {
                if (removed >= max) break;
                boolean close = false;
                // Any player within 36 blocks (36 * 36 = 1296 squared) spares the animal.
                for (ServerPlayer q : ps) close |= q.distanceToSqr(a) < 36 * 36;
                if (close || Sight.anyoneSees(ps, a.getEyePosition()) || Sight.anyoneSees(ps, a.position())) continue;
                a.discard(); removed++;
            }
            // Stop the outer loop too once the budget is spent.
            if (removed >= max) break;
        }
        return removed;
    }

    /** The nearest untamed, free-moving animal on the player's screen, farther than 6 blocks. */
    public static Animal visibleAnimalNear(ServerLevel level, ServerPlayer p, double r) {
        Animal best = null; double bestD = Double.MAX_VALUE;
        for (Animal a : level.getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(r),
                c -> c.isAlive() && !c.isNoAi() && !c.isInWater()
                        && !(c instanceof TamableAnimal t && t.isTame()) && !c.isPassenger() && !c.isVehicle())) {
            double d = a.distanceToSqr(p);
            // d is squared, so 36 means 6 blocks; animals closer than that are skipped.
            if (d > 36 && d < bestD && Sight.onScreen(p, a.getEyePosition())) { best = a; bestD = d; }
        }
        return best;
    }

    /** Living animals around the player, tamed ones excluded. */
    public static int animalsNear(ServerLevel level, ServerPlayer p, double r) {
        return level.getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(r),
                a -> a.isAlive() && !(a instanceof TamableAnimal t && t.isTame())).size();
    }

    /**
     * Spawns one animal 28 blocks from the player, off to the side or behind,
     * at the first spot that nobody sees and that is not over water.
     */
    public static void spawnUnseenAnimal(ServerLevel level, ServerPlayer p, List<ServerPlayer> ps) {
        for (int k = 0; k < 12; k++) {
            // Starts 100 degrees off the facing yaw and steps 13.3 per try, so 12 tries cover
            // about 100 to 246 degrees.
            float yaw = p.getYRot() + 100 + k * 13.3f;
            double[] d = StoryWorld.dir(yaw);
            double x = p.getX() + d[0] * 28, z = p.getZ() + d[1] * 28;
            // Floor before the cast so negative coordinates map to the right block.
            int y = StoryWorld.groundY(level, (int) Math.floor(x), (int) Math.floor(z));
            Vec3 at = new Vec3(x, y + 0.5, z);
            if (Sight.anyoneSees(ps, at)) continue;
            if (StoryWorld.waterColumn(level, (int) Math.floor(x), (int) Math.floor(z))) continue;
            StoryDirector.spawnAnimal(level, x, z);
            // At most one spawn; if all 12 spots are seen or over water, none.
            return;
        }
    }

    /**
     * Samples surface spots around each player and withers unseen food plants:
     * crops become dead bushes on coarse dirt, mushrooms and sweet berry bushes
     * are removed.
     */
    public static int wither(ServerLevel level, StorySession s, List<ServerPlayer> players, int samples) {
        RandomSource r = level.getRandom();
        int changed = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (ServerPlayer pl : players) for (int i = 0; i < samples; i++) {
            // nextInt(97) - 48 gives offsets -48..48, a 97-block square centred on the player.
            int x = pl.getBlockX() + r.nextInt(97) - 48;
            int z = pl.getBlockZ() + r.nextInt(97) - 48;
            // Unloaded columns are skipped before any height or block is read.
            if (!level.isLoaded(p.set(x, 0, z))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Checks the heightmap top and one block either side of it.
            for (int dy = -1; dy <= 1; dy++) {
                p.set(x, y + dy, z);
                BlockState st = level.getBlockState(p);
                boolean crop = st.getBlock() instanceof CropBlock;
                boolean other = st.is(Blocks.BROWN_MUSHROOM) || st.is(Blocks.RED_MUSHROOM)
                        || st.is(Blocks.SWEET_BERRY_BUSH);
                if (!crop && !other) continue;
                if (Sight.anyoneSees(players, Vec3.atCenterOf(p))) continue;
                if (crop) {
                    // The bush replaces the crop before the ground changes, so the crop never
                    // loses its farmland and breaks with drops.
                    level.setBlock(p, Blocks.DEAD_BUSH.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(p.below(), Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_ALL);
                } else {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                // One sample can change up to three blocks, each counted.
                changed++;
            }
        }
        return changed;
    }

    /** Food animals within 96 blocks of a point that are inside the zone. */
    public static int countAnimals(ServerLevel level, StorySession s, double cx, double cz) {
        // The box spans the full build height, so only horizontal distance limits the search.
        return level.getEntitiesOfClass(Animal.class, new AABB(
                cx - 96, level.getMinY(), cz - 96, cx + 96, level.getMaxY(), cz + 96),
                a -> isFoodAnimal(a) && inZone(s, a.getX(), a.getZ())).size();
    }
}
