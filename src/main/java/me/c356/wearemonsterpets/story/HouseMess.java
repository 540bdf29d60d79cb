package me.c356.wearemonsterpets.story;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.c356.wearemonsterpets.food.FoodService;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dresses the house between its markers with blood props on floors, walls and
 * ceilings and meat slabs on the floor, and strips food from players and
 * house containers.
 */
public final class HouseMess {
    /** Floor props, tried in this order until the floor budget is used up. */
    static final BloodProp[] FLOOR_PLAN = {
            BloodProp.POOL_04, BloodProp.SMEAR_01, BloodProp.POOL_03, BloodProp.POOL_02, BloodProp.SMEAR_02,
            BloodProp.POOL_01, BloodProp.POOL_03, BloodProp.POOL_02, BloodProp.POOL_01, BloodProp.POOL_04};
    /** Wall props, cycled over the placed wall spots. */
    static final BloodProp[] WALL_PLAN = {BloodProp.WALL_01, BloodProp.WALL_02, BloodProp.WALL_03};
    /** Ceiling props, one each. */
    static final BloodProp[] CEILING_PLAN = {BloodProp.CEILING_01, BloodProp.CEILING_02};
    /**
     * Cap on wall props, however many spots qualify.
     */
    static final int WALL_MAX = 6;
    /** Offset of props from their surface, against z-fighting. */
    static final double LIFT = 0.001;

    private HouseMess() {}

    public record Result(int floor, int wall, int ceiling, int meat) {}

    /** Scatters props and meat through the roofed air cells of the house bounds. */
    public static Result scatter(ServerLevel level, StorySession s, Random rnd) {
        BlockPos min = s.markers.get("house:min"), max = s.markers.get("house:max");
        // Without both markers there is nothing to dress.
        if (min == null || max == null) return new Result(0, 0, 0, 0);
        List<BlockPos> floor = new ArrayList<>();
        Set<Long> floorSet = new HashSet<>();
        List<BlockPos> ceiling = new ArrayList<>();
        Set<Long> ceilingSet = new HashSet<>();
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            // Only air cells with something solid overhead, up to one above the max marker, count
            // as inside.
            if (!level.getBlockState(p).isAir() || !roofed(level, p, max.getY() + 1)) continue;
            BlockPos below = p.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                floor.add(p.immutable()); floorSet.add(p.asLong());
            }
            BlockPos above = p.above();
            if (level.getBlockState(above).isFaceSturdy(level, above, Direction.DOWN)) {
                ceiling.add(p.immutable()); ceilingSet.add(p.asLong());
            }
        }
        // No floor means no props of any kind and no meat, since walls and meat start from floor
        // cells.
        if (floor.isEmpty()) return new Result(0, 0, 0, 0);

        // Floor: up to 30 random positions per prop; a prop fits when its whole footprint is free floor.
        var used = new HashSet<Long>();
        int floorProps = 0;
        // Floor cells / 5, clamped to 3..8: 10 cells give 3, 20 give 4, 60 give 8.
        int floorBudget = Math.max(3, Math.min(8, floor.size() / 5));
        for (BloodProp prop : FLOOR_PLAN) {
            if (floorProps >= floorBudget) break;
            // A prop that fits nowhere in 30 tries is skipped and the next one in the plan is
            // tried.
            for (int attempt = 0; attempt < 30; attempt++) {
                BlockPos c = floor.get(rnd.nextInt(floor.size()));
                // The centre stays 0.2..0.8 into the cell.
                Vec3 pos = new Vec3(c.getX() + 0.2 + rnd.nextDouble() * 0.6, c.getY() + LIFT,
                        c.getZ() + 0.2 + rnd.nextDouble() * 0.6);
                // Smears prefer cardinal yaws; pools spin free.
                float yaw = prop.name().startsWith("SMEAR")
                        ? rnd.nextInt(4) * 90f + (rnd.nextFloat() - 0.5f) * 24f
                        : rnd.nextFloat() * 360f;
                // Footprint is taken at the floor cell's height, so it matches the keys in
                // floorSet and used.
                List<Long> cells = cells(prop.worldBox(pos, yaw), c.getY());
                if (!floorSet.containsAll(cells) || !Collections.disjoint(used, cells)) continue;
                spawn(level, prop, pos, yaw);
                used.addAll(cells);
                floorProps++;
                break;
            }
        }

        // Walls: props on two-high sturdy wall faces beside floor cells, kept apart.
        List<BlockPos> shuffledFloor = new ArrayList<>(floor);
        Collections.shuffle(shuffledFloor, rnd);
        var usedWall = new HashSet<Long>();
        int wallProps = 0;
        for (BlockPos p : shuffledFloor) {
            if (wallProps >= WALL_MAX) break;
            // Face order uses a source seeded from rnd, so it follows the caller's Random.
            for (Direction d : Direction.Plane.HORIZONTAL.shuffledCopy(RandomSource.create(rnd.nextLong()))) {
                BlockPos up = p.above(), wall = p.relative(d), wallUp = up.relative(d);
                // Needs air above the floor cell and sturdy faces on both wall blocks: a wall two
                // high.
                if (!level.getBlockState(up).isAir()) continue;
                if (!level.getBlockState(wall).isFaceSturdy(level, wall, d.getOpposite())) continue;
                if (!level.getBlockState(wallUp).isFaceSturdy(level, wallUp, d.getOpposite())) continue;
                // Only the lower wall block is checked against reservations.
                if (usedWall.contains(wall.asLong())) continue;
                BloodProp prop = WALL_PLAN[wallProps % WALL_PLAN.length];
                // 0.499 puts the prop just short of the wall face, 0.9 above the floor.
                Vec3 pos = new Vec3(p.getX() + 0.5 + d.getStepX() * 0.499, p.getY() + 0.9,
                        p.getZ() + 0.5 + d.getStepZ() * 0.499);
                spawn(level, prop, pos, d.getOpposite().toYRot());
                // Reserve this wall block and its neighbours along the wall.
                Direction along = d.getClockWise();
                // Reserves this wall block and one to each side, keeping wall props at least two
                // blocks apart.
                for (int k = -1; k <= 1; k++) usedWall.add(wall.relative(along, k).asLong());
                wallProps++;
                break;
            }
        }

        // Ceiling: props under sturdy ceiling faces.
        Collections.shuffle(ceiling, rnd);
        var usedCeiling = new HashSet<Long>();
        int ceilingProps = 0;
        for (BlockPos c : ceiling) {
            // Each ceiling prop is placed at most once; a cell that doesn't fit passes the same
            // prop to the next cell.
            if (ceilingProps >= CEILING_PLAN.length) break;
            BloodProp prop = CEILING_PLAN[ceilingProps];
            // Sits LIFT below the ceiling face at y + 1.
            Vec3 pos = new Vec3(c.getX() + 0.3 + rnd.nextDouble() * 0.4, c.getY() + 1 - LIFT,
                    c.getZ() + 0.3 + rnd.nextDouble() * 0.4);
            float yaw = rnd.nextFloat() * 360f;
            List<Long> cells = cells(prop.worldBox(pos, yaw), c.getY());
            if (!ceilingSet.containsAll(cells) || !Collections.disjoint(usedCeiling, cells)) continue;
            spawn(level, prop, pos, yaw);
            usedCeiling.addAll(cells);
            ceilingProps++;
        }

        // 3-7 meat slabs on random floor cells, with ids derived from the session.
        Collections.shuffle(floor, rnd);
        // Floor cells / 6, clamped to 3..7: 30 cells give 5; fewer than 3 floor cells give fewer
        // slabs.
        int meat = 0, meatCount = Math.min(7, Math.max(3, floor.size() / 6));
        var food = FoodService.get(level.getServer());
        for (int i = 0; i < floor.size() && meat < meatCount; i++) {
            BlockPos p = floor.get(i);
            // Name-based id from session and list index, so the same session and index always give
            // the same id.
            UUID id = UUID.nameUUIDFromBytes(
                    (s.sessionId + ":mess:" + i).getBytes(StandardCharsets.UTF_8));
            // Only slabs that spawnSlab returns are counted; a failure moves on to the next cell.
            if (food.spawnSlab(level, id, Vec3.atBottomCenterOf(p), rnd.nextFloat() * 360f,
                    1 + rnd.nextInt(3), true, -1L, i, s.sessionId + ":mess") != null) meat++;
        }
        return new Result(floorProps, wallProps, ceilingProps, meat);
    }

    /** Footprint cells a prop claims, for collision-free greedy placement. */
    static List<Long> cells(AABB box, int y) {
        List<Long> out = new ArrayList<>();
        // The 1e-6 keeps a box ending exactly on a block edge from claiming the next cell: maxX
        // 3.0 gives a last x of 2.
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX - 1e-6); x++)
            for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ - 1e-6); z++)
                out.add(BlockPos.asLong(x, y, z));
        return out;
    }

    static void spawn(ServerLevel level, BloodProp prop, Vec3 pos, float yaw) {
        BloodPropEntity e = new BloodPropEntity(MonsterPetsRegistries.BLOOD_PROP, level);
        e.setProp(prop);
        // Previous yaw is set too, so the first tick does not turn from a default yaw.
        e.setYRot(yaw); e.yRotO = yaw;
        e.setPos(pos);
        level.addFreshEntity(e);
    }

    static boolean roofed(ServerLevel level, BlockPos p, int top) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Any block with a collision shape, up to top inclusive, counts as a roof.
        for (int y = p.getY() + 1; y <= top; y++)
            if (!level.getBlockState(m.set(p.getX(), y, p.getZ())).getCollisionShape(level, m).isEmpty()) return true;
        return false;
    }

    /** Raw meat and food portions, which the strip leaves alone. */
    static boolean rawMeat(ItemStack st) {
        return st.is(MonsterPetsRegistries.FOOD_PORTION)
                || st.is(Items.BEEF) || st.is(Items.PORKCHOP)
                || st.is(Items.MUTTON) || st.is(Items.CHICKEN)
                || st.is(Items.RABBIT);
    }

    static boolean food(ItemStack st) {
        // Anything with a food component, plus cake, wheat and eggs.
        return !st.isEmpty() && (st.has(DataComponents.FOOD)
                || st.is(Items.CAKE) || st.is(Items.WHEAT)
                || st.is(Items.EGG));
    }

    /** Removes all non-meat food from the player's inventory; returns the number of items removed. */
    public static int stripFood(ServerPlayer p) {
        int n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            // Counts items, not stacks.
            if (food(st) && !rawMeat(st)) { n += st.getCount(); inv.setItem(i, ItemStack.EMPTY); }
        }
        // Pushes the emptied slots to the open menu, only when something was removed.
        if (n > 0) p.containerMenu.broadcastChanges();
        return n;
    }

    /** Removes all non-meat food from containers in and just around the house; returns the number of items removed. */
    public static int stripContainers(ServerLevel level, StorySession s) {
        BlockPos min = s.markers.get("house:min"), max = s.markers.get("house:max");
        if (min == null || max == null) return 0;
        int n = 0;
        // Scans two blocks past the markers horizontally and one vertically.
        for (BlockPos p : BlockPos.betweenClosed(min.offset(-2, -1, -2), max.offset(2, 1, 2))) {
            if (!(level.getBlockEntity(p) instanceof Container c)) continue;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack st = c.getItem(i);
                if (food(st) && !rawMeat(st)) { n += st.getCount(); c.setItem(i, ItemStack.EMPTY); }
            }
            // Marks every container changed, whether or not a slot was cleared.
            c.setChanged();
        }
        return n;
    }
}
