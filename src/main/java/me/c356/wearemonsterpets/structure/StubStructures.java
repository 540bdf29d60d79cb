package me.c356.wearemonsterpets.structure;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.StructureMode;

/**
 * Programmatically built placeholder structures in vanilla structure-block NBT format. Meta markers are
 * DATA structure blocks whose metadata uses registry-style ids ("wearemonsterpets:fragment:<f>",
 * "wearemonsterpets:door", "wearemonsterpets:spawn").
 */
public final class StubStructures {

	public static final String HOUSE = "house";
	public static final String MILL = "mill";
	public static final String TOWER = "tower";
	public static final String TEMPLE = "temple";
	/** Plain cube with no markers. */
	public static final String CALIBRATION = "calibration";

	private StubStructures() {
	}

	/** Accumulates the sx×sy×sz grid; {@code set} at an occupied cell overwrites, out-of-bounds cells are ignored. */
	static final class Builder {
		final int sx;
		final int sy;
		final int sz;
		final Map<BlockPos, BlockState> cells = new HashMap<>();
		final Map<BlockPos, String> markers = new HashMap<>();

		Builder(int sx, int sy, int sz) {
			this.sx = sx;
			this.sy = sy;
			this.sz = sz;
		}

		Builder set(int x, int y, int z, BlockState s) {
			// Bounds are half-open: 0 ≤ x < sx. On an 8-wide grid, x = 8 is dropped without
			// notice.
			if (x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz) {
				cells.put(new BlockPos(x, y, z), s);
			}
			return this;
		}

		Builder fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
			// Both corners are inclusive and may come in either order. fill(7,0,0,0,0,0) covers
			// the same 8 cells as fill(0,0,0,7,0,0).
			for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
				for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
					for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
						set(x, y, z, s);
					}
				}
			}
			return this;
		}

		/** Perimeter walls at y0..y1. */
		Builder walls(int y0, int y1, BlockState s) {
			for (int y = y0; y <= y1; y++) {
				for (int x = 0; x < sx; x++) {
					set(x, y, 0, s);
					set(x, y, sz - 1, s);
				}
				for (int z = 0; z < sz; z++) {
					set(0, y, z, s);
					set(sx - 1, y, z, s);
				}
			}
			return this;
		}

		/** Meta marker: a DATA structure-block whose metadata string is {@code meta}. */
		Builder marker(int x, int y, int z, String meta) {
			// Unlike set, this has no bounds check, but toNbt only visits grid cells, so a marker
			// outside the grid is never written.
			markers.put(new BlockPos(x, y, z), meta);
			// Dropping the block here matters little, because toNbt lets a marker win over any
			// block at the same cell, even one set later.
			cells.remove(new BlockPos(x, y, z));
			return this;
		}

		/** A red bed; the head cell is one step from the foot along facing. */
		Builder bed(int x, int y, int zFoot, Direction facing) {
			BlockState foot = Blocks.BED.pick(DyeColor.RED).defaultBlockState()
					.setValue(BedBlock.FACING, facing).setValue(BedBlock.PART, BedPart.FOOT);
			BlockState head = foot.setValue(BedBlock.PART, BedPart.HEAD);
			set(x, y, zFoot, foot);
			// If this cell is off the grid, the head is dropped and only the foot is placed. For
			// NORTH, a foot at z 2 puts the head at z 1.
			BlockPos h = new BlockPos(x, y, zFoot).relative(facing);
			set(h.getX(), h.getY(), h.getZ(), head);
			return this;
		}

		/** Vertical ladder strip at (x, z) from y0 to y1. */
		Builder ladder(int x, int y0, int y1, int z, Direction facing) {
			return fill(x, y0, z, x, y1, z, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing));
		}

		/** Serializes to vanilla structure template NBT (size, palette, blocks, entities). */
		CompoundTag toNbt() {
			Map<BlockState, Integer> palette = new HashMap<>();
			ListTag paletteTag = new ListTag();
			ListTag blocks = new ListTag();
			BlockState marker = Blocks.STRUCTURE_BLOCK.defaultBlockState().setValue(StructureBlock.MODE, StructureMode.DATA);
			// Every grid cell is written, air included, in x, then y, then z order. House: 8×9×8 =
			// 576 entries.
			for (int x = 0; x < sx; x++) {
				for (int y = 0; y < sy; y++) {
					for (int z = 0; z < sz; z++) {
						BlockPos p = new BlockPos(x, y, z);
						String meta = markers.get(p);
						// All markers share one DATA structure-block state. Each marker's own
						// metadata goes in its per-block "nbt" below.
						BlockState s = meta != null ? marker : cells.getOrDefault(p, Blocks.AIR.defaultBlockState());
						// Equal block states share one palette entry.
						Integer idx = palette.get(s);
						if (idx == null) {
							// Palette indices follow first-seen order, so the palette list and the
							// indices stay in step.
							idx = palette.size();
							palette.put(s, idx);
							paletteTag.add(NbtUtils.writeBlockState(s));
						}
						CompoundTag b = new CompoundTag();
						ListTag pos = new ListTag();
						pos.add(IntTag.valueOf(x));
						pos.add(IntTag.valueOf(y));
						pos.add(IntTag.valueOf(z));
						b.put("pos", pos);
						b.putInt("state", idx);
						if (meta != null) {
							CompoundTag nbt = new CompoundTag();
							nbt.putString("mode", "DATA");
							nbt.putString("metadata", meta);
							b.put("nbt", nbt);
						}
						blocks.add(b);
					}
				}
			}
			CompoundTag tag = new CompoundTag();
			ListTag size = new ListTag();
			size.add(IntTag.valueOf(sx));
			size.add(IntTag.valueOf(sy));
			size.add(IntTag.valueOf(sz));
			tag.put("size", size);
			tag.put("palette", paletteTag);
			tag.put("blocks", blocks);
			tag.put("entities", new ListTag());
			return tag;
		}
	}

	/** Placeholder structure by id, as vanilla structure NBT (the calibration cube for an unknown id). */
	public static CompoundTag nbt(String id) {
		// An unknown id, CALIBRATION included, gives the cube. A null id throws
		// NullPointerException, as Java does when switching on a null String.
		return switch (id) {
			case HOUSE -> house();
			case MILL -> mill();
			case TOWER -> tower();
			case TEMPLE -> temple();
			default -> calibration();
		};
	}

	/**
	 * Starter house, 8×9×8: two storeys with a south door, beds, crafting table, furnace and chests, a
	 * ladder between the storeys, a fragment marker on the upper north wall and a spawn marker inside.
	 */
	static CompoundTag house() {
		Builder b = new Builder(8, 9, 8);
		BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
		BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
		b.fill(0, 0, 0, 7, 0, 7, planks); // floor
		// Calls later in a method overwrite shared cells. The middle floor and the door below are
		// cut after these walls.
		b.walls(1, 3, cobble).walls(5, 7, planks); // ground + upper storeys
		b.fill(0, 4, 0, 7, 4, 7, planks); // middle floor
		b.fill(0, 8, 0, 7, 8, 7, Blocks.DARK_OAK_PLANKS.defaultBlockState()); // roof
		b.fill(3, 1, 7, 4, 2, 7, Blocks.AIR.defaultBlockState()); // 2×2 south door
		b.fill(0, 2, 3, 0, 2, 4, Blocks.GLASS.defaultBlockState()).fill(7, 2, 3, 7, 2, 4, Blocks.GLASS.defaultBlockState());
		b.fill(0, 6, 3, 0, 6, 4, Blocks.GLASS.defaultBlockState()).fill(7, 6, 3, 7, 6, 4, Blocks.GLASS.defaultBlockState());
		// This runs after the middle floor, so it already replaces the floor cell at y 4.
		b.ladder(1, 1, 5, 1, Direction.SOUTH); // ladder to the upper storey
		b.set(1, 4, 1, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH)); // ladder through the middle floor
		b.bed(5, 1, 2, Direction.NORTH).bed(6, 1, 2, Direction.NORTH); // head at z 1
		b.set(1, 1, 5, Blocks.CRAFTING_TABLE.defaultBlockState());
		b.set(1, 1, 6, Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.EAST)); // beside the crafting table
		b.set(6, 1, 6, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
		b.set(2, 1, 1, Blocks.TORCH.defaultBlockState());
		b.bed(5, 5, 5, Direction.NORTH).bed(6, 5, 5, Direction.NORTH); // upper-storey beds
		b.set(2, 5, 6, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH)); // upper-storey chest
		b.set(6, 5, 1, Blocks.TORCH.defaultBlockState());
		b.marker(4, 6, 1, "wearemonsterpets:fragment:south");
		b.marker(3, 1, 5, "wearemonsterpets:spawn");
		return b.toNbt();
	}

	/**
	 * Mill, 8×12×8: stone-brick ground storey, spruce upper storey with a hatch in its floor, spruce-log
	 * corner pillars, slab roof, white wool on the south wall and a fragment on a plank pedestal.
	 */
	static CompoundTag mill() {
		Builder b = new Builder(8, 12, 8);
		BlockState stone = Blocks.STONE_BRICKS.defaultBlockState();
		BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
		b.fill(0, 0, 0, 7, 0, 7, stone); // floor
		b.walls(1, 4, stone).walls(6, 9, planks); // walls + upper storey
		for (int[] c : new int[][] {{0, 0}, {0, 7}, {7, 0}, {7, 7}}) {
			// The upper floor (y 5) and the roof (y 10) are filled after this, so they overwrite
			// these pillar cells.
			b.fill(c[0], 1, c[1], c[0], 10, c[1], Blocks.SPRUCE_LOG.defaultBlockState()); // pillar
		}
		// upper floor with a square hatch
		b.fill(0, 5, 0, 7, 5, 7, planks);
		b.fill(3, 5, 3, 4, 5, 4, Blocks.AIR.defaultBlockState());
		b.fill(0, 10, 0, 7, 10, 7, Blocks.SPRUCE_SLAB.defaultBlockState()); // bottom-slab roof
		// doorway, ladders, wool
		b.fill(3, 1, 7, 4, 2, 7, Blocks.AIR.defaultBlockState());
		// This reaches y 6 and overwrites the upper-floor plank already placed at y 5.
		b.ladder(1, 1, 6, 1, Direction.SOUTH); // ground -> upper storey
		b.set(1, 5, 1, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH)); // through the upper floor
		b.fill(1, 8, 7, 6, 8, 7, Blocks.WOOL.pick(DyeColor.WHITE).defaultBlockState()) // wool on the south wall
				.fill(3, 6, 7, 4, 9, 7, Blocks.WOOL.pick(DyeColor.WHITE).defaultBlockState());
		b.set(6, 1, 1, Blocks.TORCH.defaultBlockState());
		b.set(6, 6, 6, Blocks.TORCH.defaultBlockState()); // upper storey
		b.set(4, 6, 1, planks); // fragment pedestal
		b.marker(4, 7, 1, "wearemonsterpets:fragment:up");
		b.marker(3, 1, 5, "wearemonsterpets:spawn");
		return b.toNbt();
	}

	/**
	 * Tower, 7×33×7: stone-brick shaft with a ladder up to a crenellated roof platform at y30, window
	 * openings along the climb and a fragment on a chiseled block on the roof.
	 */
	static CompoundTag tower() {
		Builder b = new Builder(7, 33, 7);
		BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
		b.fill(0, 0, 0, 6, 0, 6, bricks); // floor
		b.walls(1, 29, bricks);
		// Openings at y 4, 10, 16, 22 and 28, all under the y-29 wall top.
		for (int y = 4; y < 29; y += 6) { // window openings
			b.set(3, y, 6, Blocks.AIR.defaultBlockState())
					.set(0, y, 3, Blocks.AIR.defaultBlockState())
					.set(6, y, 3, Blocks.AIR.defaultBlockState());
		}
		b.fill(3, 1, 6, 3, 2, 6, Blocks.AIR.defaultBlockState()); // 1×2 south door
		// The ladder runs to y 30, but the platform fill right after replaces its top cell.
		b.ladder(3, 1, 30, 1, Direction.SOUTH);
		b.fill(0, 30, 0, 6, 30, 6, bricks); // roof platform
		// This puts back the ladder cell the platform fill removed, so the climb comes out through
		// the roof.
		b.set(3, 30, 1, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
		// x = 0, 2, 4, 6 on each edge. The corner merlons are set twice.
		for (int x = 0; x < 7; x += 2) { // crenellations
			b.set(x, 31, 0, bricks).set(x, 31, 6, bricks).set(0, 31, x, bricks).set(6, 31, x, bricks);
		}
		// Torches at y 3, 8, 13, 18, 23 and 28, just west of the ladder column.
		for (int y = 3; y < 30; y += 5) { // wall torches along the climb
			b.set(2, y, 1, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH));
		}
		b.set(3, 31, 4, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
		b.marker(3, 32, 4, "wearemonsterpets:fragment:up");
		// This is one block above the platform (y 30) and sits inside the crenellation ring.
		b.marker(3, 31, 2, "wearemonsterpets:spawn"); // on the roof platform
		return b.toNbt();
	}

	/**
	 * Temple, 8×8×8: stone-brick shell with chiseled corner pillars, slab roof, a wide south entrance with
	 * stairs, a chiseled altar carrying the fragment, plus door and spawn markers.
	 */
	static CompoundTag temple() {
		Builder b = new Builder(8, 8, 8);
		BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
		b.fill(0, 0, 0, 7, 0, 7, bricks); // floor
		b.walls(1, 5, bricks);
		for (int[] c : new int[][] {{0, 0}, {0, 7}, {7, 0}, {7, 7}}) {
			b.fill(c[0], 1, c[1], c[0], 6, c[1], Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
		}
		// This runs after the pillars, so their y-6 cells become slabs.
		b.fill(0, 6, 0, 7, 6, 7, Blocks.STONE_BRICK_SLAB.defaultBlockState());
		// 4-wide, 3-high door and entry stairs
		b.fill(2, 1, 7, 5, 3, 7, Blocks.AIR.defaultBlockState());
		for (int x = 2; x <= 5; x++) {
			// These stairs replace the floor under the door opening at z 7.
			b.set(x, 0, 7, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
		}
		b.set(3, 1, 3, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
		b.set(4, 1, 3, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
		b.set(1, 1, 1, Blocks.TORCH.defaultBlockState()).set(6, 1, 1, Blocks.TORCH.defaultBlockState());
		b.marker(3, 2, 3, "wearemonsterpets:fragment:up"); // on the altar
		// Inside the 4-wide opening cut above, at its bottom row.
		b.marker(4, 1, 7, "wearemonsterpets:door"); // in the doorway
		b.marker(4, 1, 5, "wearemonsterpets:spawn");
		return b.toNbt();
	}

	/** A solid light-blue concrete cube with no meta markers. */
	static CompoundTag calibration() {
		// 8×4×8 = 256 cells, all one state, so the palette has a single entry.
		Builder b = new Builder(8, 4, 8);
		b.fill(0, 0, 0, 7, 3, 7, Blocks.CONCRETE.pick(DyeColor.LIGHT_BLUE).defaultBlockState());
		return b.toNbt();
	}
}
