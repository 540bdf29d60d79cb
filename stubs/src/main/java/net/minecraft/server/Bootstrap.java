// Stand-in for Minecraft's net.minecraft.server.Bootstrap: fills the built-in registries before mods initialize.
package net.minecraft.server;

import java.util.Objects;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {
    }

    /** Host: call once before the entrypoints (and so before the registries freeze). */
    public static void bootStrap() {
        Blocks.AIR.defaultBlockState();
        SoundEvents.PLAYER_BURP.location();
        Objects.requireNonNull(Items.FILLED_MAP);
    }
}
