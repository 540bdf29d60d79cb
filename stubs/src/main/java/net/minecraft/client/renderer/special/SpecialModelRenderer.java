// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderer: an item model drawn in code.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

public interface SpecialModelRenderer {
    /** The model as decoded from an item model file, before baking. */
    interface Unbaked {
        MapCodec<? extends Unbaked> type();

        SpecialModelRenderer bake(BakingContext context);
    }

    /** What baking a special model may use. */
    final class BakingContext {
    }
}
