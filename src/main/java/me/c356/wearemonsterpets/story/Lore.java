package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.c356.wearemonsterpets.MonsterPetsMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The written lore of the story: the rules book on a lectern, the diary pages and the
 * graves of previous pets. The books are ordinary written books with components.
 */
public final class Lore {
	private Lore() {}

	/** How many diary pages exist, each its own book. */
	static final int DIARY_PAGES = 4;

	/**
	 * A sealed written book: custom name (optionally with one argument) plus one
	 * pass-through page per key.
	 */
	static ItemStack book(String titleRaw, String nameKey, Object nameArg, List<String> pageKeys) {
		ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
		List<Filterable<Component>> pages = new ArrayList<>();
		for (String k : pageKeys) pages.add(Filterable.passThrough(Component.translatable(k)));
		// Author "?" and generation 3, the top generation, which the crafting table will not copy.
		// Pages stay translatable components, so each client renders them in its own language.
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
				Filterable.passThrough(titleRaw), "?", 3, pages, true));
		// A null nameArg selects the plain key. Otherwise the argument fills the key's one
		// placeholder, e.g. the diary number.
		book.set(DataComponents.CUSTOM_NAME, nameArg == null
				? Component.translatable(nameKey) : Component.translatable(nameKey, nameArg));
		return book;
	}

	// ---- the rules book (on a lectern) ----

	public static ItemStack rulesBook() {
		return book("Rules", "wearemonsterpets.lore.rules.name", null,
				List.of("wearemonsterpets.lore.rules.page1", "wearemonsterpets.lore.rules.page2"));
	}

	// ---- the diary ----

	static final String[] DIARY_KEYS = {
			"wearemonsterpets.lore.diary.page1", "wearemonsterpets.lore.diary.page2",
			"wearemonsterpets.lore.diary.page3", "wearemonsterpets.lore.diary.page4"
	};

	/** One page of the diary by its order (1-based); {@link #DIARY_PAGES} exist. */
	public static ItemStack diaryPage(int n) {
		// n must be 1..DIARY_PAGES, since anything else throws on the array index. The raw title
		// reads e.g. "Diary 2", and every page shares one name key with n filled in.
		return book("Diary " + n, "wearemonsterpets.lore.diary.name", n,
				List.of(DIARY_KEYS[n - 1]));
	}

	/** Hands a diary page over, dropping it when the inventory is full. */
	public static void giveDiaryPage(ServerPlayer p, int n) {
		// Out-of-range numbers are ignored silently, so diaryPage never throws from here.
		if (n < 1 || n > DIARY_PAGES) return;
		ItemStack page = diaryPage(n);
		// When add fails the same stack is dropped at the player. The "page found" message shows
		// either way.
		if (!p.getInventory().add(page)) p.drop(page, false);
		p.sendOverlayMessage(Component.translatable("wearemonsterpets.lore.page_found"));
	}

	// ---- world placement (director beats) ----

	/**
	 * The rules lectern near 'near': up to a few blocks out on a clear spot with solid
	 * ground, facing {@code facing}, with the rules book on it.
	 */
	public static void placeRules(ServerLevel level, BlockPos near, Direction facing) {
		// Each ring r = 0..3 scans the whole (2r+1)² square, so inner spots are rechecked. That
		// covers at most a 7x7 patch, and the first match wins. When none fits, nothing is placed
		// and nothing is logged.
		for (int r = 0; r <= 3; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					BlockPos p = near.offset(dx, 0, dz);
					// The spot and the block above it must be air, and the block below needs a
					// sturdy top face. The lectern then stands on solid ground with headroom.
					if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
							&& level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
						level.setBlock(p, Blocks.LECTERN.defaultBlockState()
								.setValue(LecternBlock.FACING, facing)
								.setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_ALL);
						// The block entity exists only after setBlock. HAS_BOOK in the state alone
						// shows a book but holds none.
						if (level.getBlockEntity(p) instanceof LecternBlockEntity be) be.setBook(rulesBook());
						MonsterPetsMod.LOGGER.info("Story: rules lectern at {}", p);
						return;
					}
				}
			}
		}
	}

	/**
	 * Three graves of previous pets, each a coarse dirt mound with a dead bush and a sign at
	 * its head, placed only where none of the players can see the patch.
	 */
	public static boolean placeGraves(ServerLevel level, StorySession s, List<ServerPlayer> ps,
			double hx, double hz, Random rnd) {
		// Up to 16 random spots are tried. The method returns false when every one is seen or
		// uneven.
		for (int attempt = 0; attempt < 16; attempt++) {
			float yaw = rnd.nextFloat() * 360f;
			double[] d = StoryWorld.dir(yaw);
			// This is d turned by 90 degrees, so the three graves line up across the direction
			// away from (hx, hz).
			double[] side = {-d[1], d[0]};
			// The distance is 10 to 17 blocks out.
			double dist = 10 + rnd.nextInt(8);
			int bx = (int) Math.floor(hx + d[0] * dist);
			int bz = (int) Math.floor(hz + d[1] * dist);
			int y = StoryWorld.groundY(level, bx, bz);
			// hidden region first, cheap: nobody may even glimpse the patch
			AABB area = new AABB(
					bx - 4, y - 1, bz - 4, bx + 5, y + 3, bz + 5);
			if (!Sight.unseen(ps, area)) continue;
			// three plots ~2.5 apart, side to side, all flat solid ground
			List<BlockPos> heads = new ArrayList<>();
			boolean ok = true;
			for (int i = -1; i <= 1 && ok; i++) {
				// Offsets of -2.5, 0 and +2.5 along side, floored. E.g. side (1,0) from bx 100
				// gives x 97, 100, 102.
				int gx = (int) Math.floor(bx + side[0] * i * 2.5);
				int gz = (int) Math.floor(bz + side[1] * i * 2.5);
				int gy = StoryWorld.groundY(level, gx, gz);
				BlockPos ground = new BlockPos(gx, gy - 1, gz);
				// Each plot must be within one block of the centre height. It needs a sturdy, dry
				// top and a replaceable spot for the sign.
				ok = Math.abs(gy - y) <= 1 && level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
						&& level.getFluidState(ground).isEmpty()
						&& level.getBlockState(ground.above()).canBeReplaced();
				heads.add(ground.above());
			}
			if (!ok) continue;
			// d is rounded to a grid step, diagonals included: (0.71, 0.71) becomes (1, 1). The
			// mound runs from the sign along this step.
			int ax = (int) Math.round(d[0]), az = (int) Math.round(d[1]);
			// yaw is turned around and cut into the 16 sign rotations of 22.5 degrees. E.g. yaw 90
			// gives 270 / 22.5 = 12.
			int signRot = Math.floorMod(Math.round((yaw + 180f) / 22.5f), 16);
			// whom they buried and why - the sign carries the detail
			String[][] names = {
					{"wearemonsterpets.lore.grave.steve", "wearemonsterpets.lore.grave.didnt_eat"},
					{"wearemonsterpets.lore.grave.alex", "wearemonsterpets.lore.grave.wandered"},
					{"wearemonsterpets.lore.grave.noob", "wearemonsterpets.lore.grave.hid"},
			};
			for (int i = 0; i < 3; i++) {
				BlockPos head = heads.get(i);
				// the mound: two coarse dirt blocks ahead of the sign, a dead bush on the first
				for (int k = 1; k <= 2; k++) {
					// Mound blocks replace the ground level itself. The block above is cleared so
					// nothing covers the mound before the bush goes on.
					BlockPos mound = head.offset(ax * k, -1, az * k);
					level.setBlock(mound, Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_ALL);
					level.setBlock(mound.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				}
				level.setBlock(head.offset(ax, 0, az), Blocks.DEAD_BUSH.defaultBlockState(), Block.UPDATE_ALL);
				level.setBlock(head, Blocks.SPRUCE_SIGN.defaultBlockState()
						.setValue(StandingSignBlock.ROTATION, signRot), Block.UPDATE_ALL);
				if (level.getBlockEntity(head) instanceof SignBlockEntity sign) {
					// Lines 1 and 2 are the middle two of the sign's four lines.
					SignText text = new SignText()
							.setMessage(1, Component.translatable(names[i][0]))
							.setMessage(2, Component.translatable(names[i][1]));
					// This writes the front side. Waxing keeps players from editing the text.
					sign.setText(text, true);
					sign.setWaxed(true);
				}
			}
			MonsterPetsMod.LOGGER.info("Story: graves of previous pets at {} {} {} (unseen)", bx, y, bz);
			return true;
		}
		return false;
	}
}
