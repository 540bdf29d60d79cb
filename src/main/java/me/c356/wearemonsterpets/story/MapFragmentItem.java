package me.c356.wearemonsterpets.story;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A scrap of the paper map: one of four. */
public final class MapFragmentItem extends Item {
	public MapFragmentItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Right-click assembles the map: all four different fragments anywhere in the
	 * inventory -> the SINGLE real overworld map item comes out (held fragment
	 * transformed in place); the glade is marked; from then on right-click shows it as
	 * usual (vanilla).
	 */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client only reports success. All assembly and item changes happen on the server.
		if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
		ItemStack map = MapFragments.assemble(sp, hand);
		// FAIL leaves the held scrap as it is. Otherwise the held stack is replaced by the map.
		return map == null ? InteractionResult.FAIL
				: InteractionResult.SUCCESS_SERVER.heldItemTransformedTo(map);
	}

}
