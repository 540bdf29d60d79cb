// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderers: special model types by id.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class SpecialModelRenderers {
    /**
     * Starts empty, without the game's vanilla types.
     */
    public static final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> ID_MAPPER = new HashMap<>();

    private SpecialModelRenderers() {
    }
}
