// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: resolves held items to the special models their item model files name.
package net.minecraft.client.renderer.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemModelResolver {
    private final ResourceManager resources;
    private final Map<Item, Optional<NoDataSpecialModelRenderer>> models = new HashMap<>();

    public ItemModelResolver(ResourceManager resources) {
        this.resources = resources;
    }

    /**
     * Host: submits the stack's special model if its item model file (assets/NS/items/PATH.json) is of type
     * "minecraft:special"; other item models draw nothing on the host.
     */
    public void submit(ItemStack stack, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        if (!stack.isEmpty()) {
            // Each item is baked once and the result, empty included, stays cached for this
            // resolver's life, so item model files edited after an item's first submit are not
            // read again.
            models.computeIfAbsent(stack.getItem(), this::bake)
                .ifPresent(m -> m.submit(poseStack, collector, light, 0, false, 0));
        }
    }

    private Optional<NoDataSpecialModelRenderer> bake(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        Optional<Resource> res = resources.getResource(
            Identifier.fromNamespaceAndPath(id.getNamespace(), "items/" + id.getPath() + ".json"));
        if (res.isEmpty()) {
            return Optional.empty();
        }
        try (Reader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            JsonObject model = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("model");
            // Only a model of type minecraft:special draws anything in this stub, unlike the game,
            // which also renders plain, conditional and other item model types.
            if (!model.get("type").getAsString().equals("minecraft:special")) {
                return Optional.empty();
            }
            String type = model.getAsJsonObject("model").get("type").getAsString();
            MapCodec<? extends SpecialModelRenderer.Unbaked> codec = SpecialModelRenderers.ID_MAPPER.get(Identifier.parse(type));
            if (codec == null) {
                throw new IllegalStateException("Unknown special model type " + type + " in item model of " + id);
            }
            // The host decodes special models without fields only (it has no JSON ops).
            SpecialModelRenderer.Unbaked unbaked = codec.read(null, Map.of());
            return Optional.of((NoDataSpecialModelRenderer) unbaked.bake(new SpecialModelRenderer.BakingContext()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
