// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: blocks in vanilla template NBT.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public Vec3i getSize() {
        return size;
    }

    /** Reads size, palette and blocks (entities are not kept). */
    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        ListTag s = tag.getListOrEmpty("size");
        // Only the single "palette" list is read; vanilla also accepts a "palettes" list of
        // alternative palettes.
        size = new Vec3i(s.getIntOr(0, 0), s.getIntOr(1, 0), s.getIntOr(2, 0));
        ListTag paletteTag = tag.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockLookup, paletteTag.getCompoundOrEmpty(i)));
        }
        blocks.clear();
        ListTag list = tag.getListOrEmpty("blocks");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.getCompoundOrEmpty(i);
            ListTag p = b.getListOrEmpty("pos");
            blocks.add(new StructureBlockInfo(new BlockPos(p.getIntOr(0, 0), p.getIntOr(1, 0), p.getIntOr(2, 0)),
                    palette.get(b.getIntOr("state", 0)), b.contains("nbt") ? b.getCompoundOrEmpty("nbt") : null));
        }
    }

    /** Writes size, palette, blocks and an empty entity list into {@code tag}. */
    public CompoundTag save(CompoundTag tag) {
        Map<BlockState, Integer> ids = new HashMap<>();
        ListTag palette = new ListTag();
        ListTag list = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int id = ids.computeIfAbsent(info.state(), st -> {
                palette.add(NbtUtils.writeBlockState(st));
                return palette.size() - 1;
            });
            CompoundTag b = new CompoundTag();
            b.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            b.putInt("state", id);
            if (info.nbt() != null) b.put("nbt", info.nbt());
            list.add(b);
        }
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", palette);
        tag.put("blocks", list);
        tag.put("entities", new ListTag());
        return tag;
    }

    /** The template's blocks of one type, at their world positions for this placement. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                // Positions are turned by rotation alone about the origin; unlike vanilla, the
                // settings' mirror and rotation pivot are ignored.
                out.add(new StructureBlockInfo(world(origin, settings, info.pos()), info.state(), info.nbt()));
            }
        }
        return out;
    }

    /** Sets every template block, turned by the settings' rotation about {@code origin}. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        for (StructureBlockInfo info : blocks) {
            BlockState state = rotate(info.state(), settings.getRotation());
            // Unlike vanilla, the pivot argument, the random source, the mirror, processors and
            // each block's nbt are not applied here.
            level.getLevel().setBlock(world(origin, settings, info.pos()), state, flags);
        }
        return !blocks.isEmpty();
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos a = world(origin, settings, BlockPos.ZERO);
        BlockPos b = world(origin, settings, new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1));
        return new BoundingBox(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    private static BlockPos world(BlockPos origin, StructurePlaceSettings settings, BlockPos local) {
        int x = local.getX(), y = local.getY(), z = local.getZ();
        return switch (settings.getRotation()) {
            case NONE -> origin.offset(x, y, z);
            case CLOCKWISE_90 -> origin.offset(-z, y, x);
            case CLOCKWISE_180 -> origin.offset(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> origin.offset(z, y, -x);
        };
    }

    /** Horizontal facing values turn with the template. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState rotate(BlockState state, Rotation rotation) {
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
            // Vanilla turns a state through its block's own rotate, which can change other
            // properties too; this stub only maps Direction values.
            if (e.getValue() instanceof Direction d) state = state.setValue((Property) e.getKey(), rotation.rotate(d));
        }
        return state;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
