// Stand-in for Minecraft's net.minecraft.world.level.Level: a flat world whose changed blocks are kept in a map.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));
    /** The one biome of the flat world. */
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(), Set.of());
    /** Top of the flat default: grass at this height, dirt and stone below, air above. */
    private static final int SURFACE_Y = 63;
    private static final LevelLightEngine LIGHT = new LevelLightEngine();

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random;
    /** Blocks that differ from the flat default, by packed position. */
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    /** Highest y ever set in each column, by packed (x, 0, z). */
    private final Map<Long, Integer> columnTops = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.random = RandomSource.create(seed);
    }

    /** The server of a server level; null on the client. */
    public abstract MinecraftServer getServer();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public int getSeaLevel() {
        return SURFACE_Y;
    }

    /** Every column of the flat world is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return PLAINS;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos.asLong());
        if (set != null) return set;
        int y = pos.getY();
        if (y < getMinY() || y > SURFACE_Y) return Blocks.AIR.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return (y < SURFACE_Y - 3 ? Blocks.STONE : Blocks.DIRT).defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Stores the state (and a fresh block entity for blocks that carry one); false outside the build height. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        long key = pos.asLong();
        blocks.put(key, state);
        blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock eb) blockEntities.put(key, eb.newBlockEntity(pos.immutable(), state));
        columnTops.merge(new BlockPos(pos.getX(), 0, pos.getZ()).asLong(), pos.getY(), Math::max);
        return true;
    }

    /** Sets air; nothing drops in the host. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** One above the highest block of the column that the heightmap counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(SURFACE_Y, columnTops.getOrDefault(new BlockPos(x, 0, z).asLong(), getMinY()));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= getMinY(); y--) {
            if (type.isOpaque(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    public LevelLightEngine getLightEngine() {
        return LIGHT;
    }

    /** Steps block by block along the ray; the first block with a collision shape is hit. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        double t = 0;
        Direction face = Direction.UP;
        while (t <= 1) {
            BlockPos p = new BlockPos(x, y, z);
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) {
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, p, false);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += tdx;
                x += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += tdy;
                y += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += tdz;
                z += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return new BlockHitResult(to, face, BlockPos.containing(to), true);
    }
}
