package me.c356.wearemonsterpets.structure;

import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.MonsterPetsMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The shape of a structure template, read from its vanilla NBT: the size and the solid blocks in
 * template-local positions. Marker structure blocks are left out; {@link #parseMarker} reads their
 * metadata.
 */
public final class StructurePlan {
    /** Marker metadata may carry this registry-style prefix. */
    static final String NAMESPACE = "wearemonsterpets:";

    public record Entry(BlockPos pos, BlockState state) {}

    /** A meta marker: its kind ("fragment", "spawn", "door"), position and facing. */
    public record Marker(String kind, BlockPos pos, Direction facing) {}

    private final Vec3i size;
    private final List<Entry> solid;

    private StructurePlan(Vec3i size, List<Entry> solid) {
        this.size = size;
        this.solid = solid;
    }

    /** Reads "size", "palette" and "blocks" of a template tag; blocks naming no palette entry are skipped. */
    public static StructurePlan fromTemplateNbt(String id, CompoundTag tag, HolderGetter<Block> blocks, String source) {
        ListTag sizeTag = tag.getListOrEmpty("size");
        Vec3i size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        ListTag paletteTag = tag.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blocks, paletteTag.getCompoundOrEmpty(i)));
        }
        List<Entry> solid = new ArrayList<>();
        ListTag blockTags = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blockTags.size(); i++) {
            CompoundTag b = blockTags.getCompoundOrEmpty(i);
            int paletteIndex = b.getIntOr("state", -1);
            if (paletteIndex < 0 || paletteIndex >= palette.size()) continue;
            BlockState st = palette.get(paletteIndex);
            // Air and the structure-block markers are no part of the built shape.
            if (st.isAir() || st.is(Blocks.STRUCTURE_BLOCK)) continue;
            ListTag pos = b.getListOrEmpty("pos");
            solid.add(new Entry(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), st));
        }
        MonsterPetsMod.LOGGER.debug("Structure plan {} ({}): size {}, {} solid blocks", id, source, size, solid.size());
        return new StructurePlan(size, List.copyOf(solid));
    }

    public Vec3i size() {
        return size;
    }

    /**
     * The hover height for {@code place_structure}: the template height, so the carried
     * structure's base reaches the ground when the clip sets it down (authored for 4).
     */
    public double height() {
        return size.getY();
    }

    /** The non-air, non-marker blocks, in template order. */
    public List<Entry> solidBlocks() {
        return solid;
    }

    /**
     * Parses marker metadata "[wearemonsterpets:]kind[:facing]", e.g. "fragment:south" or
     * "spawn"; the facing defaults to UP. Null when the kind is empty or the facing unknown.
     */
    public static Marker parseMarker(String metadata, BlockPos pos) {
        String m = metadata.strip();
        if (m.startsWith(NAMESPACE)) m = m.substring(NAMESPACE.length());
        String[] parts = m.split(":", -1);
        if (parts[0].isEmpty() || parts.length > 2) return null;
        Direction facing = parts.length == 2 ? Direction.byName(parts[1]) : Direction.UP;
        return facing == null ? null : new Marker(parts[0], pos, facing);
    }
}
