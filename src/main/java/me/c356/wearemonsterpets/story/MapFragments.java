package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.scene.Anchor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;

/**
 * The four scraps of the old paper map: all the SAME item, carrying a MAP_FRAGMENT
 * component 1-4. When all four different scraps are in one inventory, right-clicking one
 * of them assembles the SINGLE real overworld map item (centered on the glade, with a
 * marker on the glade) - from then on right-click shows it as usual, vanilla.
 */
public final class MapFragments {
	private MapFragments() {}

	/** The map rendering scale: 3 = 1 pixel per 8 blocks, a 1024-block bird's-eye view. */
	static final byte MAP_SCALE = 3;

	/**
	 * Lore lines are italic by default. This style turns that off and greys them.
	 */
	private static Style loreStyle() {
		return Style.EMPTY.withItalic(false).withColor(ChatFormatting.GRAY);
	}

	/** A specific fragment: the item with its number component, a name and lore - so even a
	 *  single fragment looks like what it is. */
	public static ItemStack create(int n) {
		// n is not checked here, and indexOf returns whatever number is stored.
		ItemStack s = new ItemStack(MonsterPetsRegistries.MAP_FRAGMENT_ITEM);
		s.set(MonsterPetsRegistries.MAP_FRAGMENT, n);
		s.set(DataComponents.ITEM_NAME, Component.translatable(
				"item.wearemonsterpets.map_fragment.numbered", n));
		s.set(DataComponents.LORE, new ItemLore(List.of(
				Component.translatable("item.wearemonsterpets.map_fragment.lore").withStyle(loreStyle()),
				Component.translatable("item.wearemonsterpets.map_fragment.hint").withStyle(loreStyle()))));
		return s;
	}

	/** The pure part of {@link #assemble}: which slots hold the four different scraps - or
	 *  null when any of the four is missing. */
	public static int[] assemblySlots(int[] fragmentInSlot) {
		// Index n-1 holds the first slot carrying scrap n. Later duplicates and numbers outside
		// 1-4 are skipped. E.g. [0,2,1,2,4,3] gives {2,1,5,4}, and without a 3 the result is null.
		int[] slots = {-1, -1, -1, -1};
		for (int i = 0; i < fragmentInSlot.length; i++) {
			int n = fragmentInSlot[i];
			if (n >= 1 && n <= 4 && slots[n - 1] < 0) slots[n - 1] = i;
		}
		for (int s : slots) if (s < 0) return null;
		return slots;
	}

	/** How many DIFFERENT scraps are in there - for the failure message. */
	public static int distinct(int[] fragmentInSlot) {
		// The array is indexed by the scrap number itself, so index 0 stays unused.
		boolean[] seen = new boolean[5];
		int c = 0;
		for (int n : fragmentInSlot)
			if (n >= 1 && n <= 4 && !seen[n]) {
				seen[n] = true;
				c++;
			}
		return c;
	}

	/** Right-click: with all four DIFFERENT fragments in the inventory the map is assembled
	 *  (the three other scraps are consumed). Returns THE map the held fragment turns into,
	 *  or null when nothing was assembled. */
	public static ItemStack assemble(ServerPlayer p, InteractionHand hand) {
		ServerLevel overworld = p.level().getServer().overworld();
		StorySession s = StorySession.get(p.level().getServer());
		// Assembly works only in the overworld, and only while the story runs or a glade site is
		// already known.
		if (p.level() != overworld || !(s.active || s.sites.get("glade") != null)) {
			p.sendOverlayMessage(Component.translatable("wearemonsterpets.map.no_story"));
			return null;
		}
		int size = p.getInventory().getContainerSize();
		int[] inSlot = new int[size];
		for (int i = 0; i < size; i++) inSlot[i] = indexOf(p.getInventory().getItem(i));
		int heldSlot = hand == InteractionHand.MAIN_HAND ? p.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND;
		int heldNumber = indexOf(p.getItemInHand(hand));
		int[] slots = assemblySlots(inSlot);
		MonsterPetsMod.LOGGER.info("Map scrap right-click by {}: {} of 4 different scraps",
				p.getPlainTextName(), distinct(inSlot));
		// heldNumber 0 means the used item carries no number, so nothing could turn into the map.
		if (slots == null || heldNumber == 0) {
			p.sendOverlayMessage(Component.translatable("wearemonsterpets.map.missing", distinct(inSlot)));
			return null;
		}
		Anchor glade = StoryDirector.ensureCross(overworld, s, p);
		// THE held fragment becomes the map (held slot), the others are consumed
		slots[heldNumber - 1] = heldSlot;
		// A slot holding a different number can never be the held slot. Shrinking one from each
		// therefore never touches the stack that becomes the map.
		for (int n = 1; n <= 4; n++) {
			if (n == heldNumber) continue;
			p.getInventory().getItem(slots[n - 1]).shrink(1);
		}
		// THE map: one, from here on the vanilla one
		ItemStack map = assembledMap(overworld, s, glade);
		overworld.playSound(null, p.getX(), p.getY(), p.getZ(), StorySounds.MAP_ASSEMBLE,
				SoundSource.PLAYERS, 1.0f, 1.0f);
		// The assembled flag stops restoreIfLost from bringing scraps back. setDirty saves the
		// flag together with the map id.
		s.mapAssembled = true;
		s.setDirty();
		p.sendSystemMessage(Component.translatable("wearemonsterpets.map.assembled"));
		MonsterPetsMod.LOGGER.info("Story: map fragments assembled by {} into map #{}",
				p.getPlainTextName(), s.assembledMapId);
		return map;
	}

	/** Fresh map data CENTERED on the coordinates, decoded from a built compound with the
	 *  center, scale and an empty 128x128 color field. */
	public static MapItemSavedData centeredMapData(int x, int z, byte scale,
			ResourceKey<Level> dimension) {
		// The data is built as NBT and parsed through the codec. getOrThrow throws if the codec
		// rejects the compound.
		CompoundTag tag = new CompoundTag();
		tag.putString("dimension", dimension.identifier().toString());
		tag.putInt("xCenter", x);
		tag.putInt("zCenter", z);
		tag.putByte("scale", scale);
		// 128 x 128 = 16384 bytes, one per map pixel.
		tag.putByteArray("colors", new byte[128 * 128]);
		tag.putBoolean("trackingPosition", true);
		tag.putBoolean("unlimitedTracking", true);
		tag.putBoolean("locked", false);
		return MapItemSavedData.CODEC
				.parse(NbtOps.INSTANCE, tag).getOrThrow();
	}

	/** THE one map item: centered on the glade, with the glade marker placed on it. */
	static ItemStack assembledMap(ServerLevel overworld, StorySession s, Anchor glade) {
		ItemStack map;
		// An id whose data no longer exists falls through to a fresh map, so the session never
		// keeps pointing at missing data.
		if (s.assembledMapId >= 0 && overworld.getMapData(new MapId(s.assembledMapId)) != null) {
			// re-assembly after a loss: resume THE existing map
			map = new ItemStack(Items.FILLED_MAP);
			map.set(DataComponents.MAP_ID, new MapId(s.assembledMapId));
		} else {
			// A fresh id gets its data stored in the overworld. The id is then kept in the session
			// for later re-assembly.
			MapId id = overworld.getFreeMapId();
			MapItemSavedData data = centeredMapData((int) Math.floor(glade.x()),
					(int) Math.floor(glade.z()), MAP_SCALE, overworld.dimension());
			overworld.setMapData(id, data);
			data.setDirty();
			map = new ItemStack(Items.FILLED_MAP);
			map.set(DataComponents.MAP_ID, id);
			// This fills the blank colour field with the vanilla biome preview.
			MapItem.renderBiomePreviewMap(overworld, map);
			s.assembledMapId = id.id();
		}
		// the X marks the glade from the start - it is the target of the story
		MapItemSavedData.addTargetDecoration(map, pos(glade), "glade", MapDecorationTypes.TARGET_POINT);
		map.set(DataComponents.ITEM_NAME, Component.translatable("item.wearemonsterpets.story_map"));
		map.set(DataComponents.LORE, new ItemLore(List.of(
				Component.translatable("item.wearemonsterpets.story_map.lore").withStyle(loreStyle()))));
		return map;
	}

	static BlockPos pos(Anchor a) {
		// containing floors each coordinate, so -0.5 lands in block -1.
		return BlockPos.containing(a.x(), a.y(), a.z());
	}

	// ---- world placement ----

	/**
	 * A fragment in an item frame at the given point (the frame faces {@code facing}); the
	 * spot is recorded as the fragment's home for loss recovery.
	 */
	public static void spawn(ServerLevel level, StorySession s, int n, BlockPos pos, Direction facing) {
		placeInFrame(level, pos, facing, create(n));
		s.fragmentHomes.put(n, new StorySession.FragmentHome(pos, facing, -1));
		s.setDirty();
		MonsterPetsMod.LOGGER.info("Map fragment {} placed at {} facing {}", n, pos, facing);
	}

	static ItemFrame frameAt(ServerLevel level, BlockPos pos) {
		// The block box grown by 0.1 catches a frame hanging in that block. When there are
		// several, the first one is used.
		List<ItemFrame> frames = level.getEntitiesOfClass(
				ItemFrame.class,
				new AABB(pos).inflate(0.1));
		return frames.isEmpty() ? null : frames.getFirst();
	}

	/** Puts {@code fragment} into the item frame at {@code pos} - the frame there is reused
	 *  or a new one is spawned. Only the item content is set, never the fixed flag. */
	static void placeInFrame(ServerLevel level, BlockPos pos, Direction facing, ItemStack fragment) {
		var frame = frameAt(level, pos);
		if (frame == null) {
			frame = new ItemFrame(level, pos, facing);
			// On failure nothing is placed, but spawn still records the home, so restoreIfLost can
			// try again later.
			if (!level.addFreshEntity(frame)) {
				MonsterPetsMod.LOGGER.error("Cannot place item frame for map fragment at {}", pos);
				return;
			}
		}
		// Any item already in a reused frame is overwritten.
		frame.setItem(fragment, true);
	}

	// ---- identity ----

	/** The fragment number 1-4 of a stack (0 = not a fragment). */
	public static int indexOf(ItemStack stack) {
		Integer i = stack.get(MonsterPetsRegistries.MAP_FRAGMENT);
		return i == null ? 0 : i;
	}

	/** The fragment numbers carried in the inventory, in slot order. */
	public static List<Integer> held(ServerPlayer p) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			int n = indexOf(p.getInventory().getItem(i));
			if (n > 0) out.add(n);
		}
		return out;
	}

	// ---- loss recovery ----

	/**
	 * A fragment whose frame at its home is empty or gone is restored at its origin spot -
	 * but only when no one online carries it, the spot is loaded and the map is not
	 * assembled yet (an assembled map exists uniquely by definition).
	 */
	public static boolean restoreIfLost(ServerLevel level, StorySession s, int n, List<ServerPlayer> online) {
		StorySession.FragmentHome home = s.fragmentHomes.get(n);
		if (home == null || s.mapAssembled) return false;
		for (ServerPlayer p : online)
			if (held(p).contains(n)) return false;
		// This is checked before frameAt, so an unloaded spot is never looked into.
		if (!level.isLoaded(home.pos())) return false;
		// the frame still holds something -> still in the game
		var frame = frameAt(level, home.pos());
		// Any item in the frame counts as present, not only this scrap. Carriers are looked for
		// only among the online players passed in.
		if (frame != null && !frame.getItem().isEmpty()) return false;
		placeInFrame(level, home.pos(), home.facing(), create(n));
		MonsterPetsMod.LOGGER.info("Map fragment {} restored at its origin {}", n, home.pos());
		return true;
	}
}
