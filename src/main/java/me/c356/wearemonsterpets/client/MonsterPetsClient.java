/*
 * Sets up the client side when the client mod is initialized. It prepares render types and GPU
 * pipelines, maps the glb_portion special item model to its codec, and hooks the GLB model cache
 * into resource reloads. It also assigns renderers to the mod's entities and installs the client
 * carry handling. Incoming scene and effect payloads are routed to their client-side handlers, and
 * a disconnect hook clears all of that client state.
 */
package me.c356.wearemonsterpets.client;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.client.fx.ClientEffects;
import me.c356.wearemonsterpets.client.fx.KeeperHud;
import me.c356.wearemonsterpets.client.render.BloodPropRenderer;
import me.c356.wearemonsterpets.client.render.CarriedStructureRenderer;
import me.c356.wearemonsterpets.client.render.FoodSlabRenderer;
import me.c356.wearemonsterpets.client.render.GlbModelCache;
import me.c356.wearemonsterpets.client.render.MonsterPetsRenderTypes;
import me.c356.wearemonsterpets.client.render.PortionItemRenderer;
import me.c356.wearemonsterpets.client.render.SceneWorldRenderer;
import me.c356.wearemonsterpets.client.render.gpu.GlbFeatureRenderer;
import me.c356.wearemonsterpets.client.render.gpu.GlbPipelines;
import me.c356.wearemonsterpets.client.scene.ClientCarry;
import me.c356.wearemonsterpets.client.scene.ClientSceneManager;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.network.ScenePayloads;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public final class MonsterPetsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Render types and pipelines are set up before the feature renderer is registered.
        MonsterPetsRenderTypes.init();
        GlbPipelines.init();
        GlbFeatureRenderer.register();
        // Lets item model definitions that name wearemonsterpets:glb_portion as a special model be
        // decoded by PortionItemRenderer's codec.
        SpecialModelRenderers.ID_MAPPER.put(
                Identifier.fromNamespaceAndPath("wearemonsterpets", "glb_portion"),
                PortionItemRenderer.Unbaked.MAP_CODEC);

        // GLB model cache reloads together with client resources.
        ResourceLoader.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(GlbModelCache.ID, GlbModelCache.INSTANCE);
        SceneWorldRenderer.register();
        // Food slabs and blood props get their own renderers.
        EntityRenderers.register(MonsterPetsRegistries.FOOD_SLAB, FoodSlabRenderer::new);
        // Carry seats are not rendered.
        EntityRenderers.register(MonsterPetsRegistries.CARRY_SEAT, NoopRenderer::new);
        EntityRenderers.register(MonsterPetsRegistries.BLOOD_PROP, BloodPropRenderer::new);
        // Client carry handling is installed once, at startup.
        ClientCarry.install();

        // Full scene state goes to the single client scene manager, while a stop message passes
        // only the instance id to remove.
        ClientPlayNetworking.registerGlobalReceiver(ScenePayloads.SceneState.TYPE,
                (payload, context) -> ClientSceneManager.INSTANCE.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(ScenePayloads.SceneStop.TYPE,
                (payload, context) -> ClientSceneManager.INSTANCE.stop(payload.instanceId()));
        // Structure previews go to the carried-structure renderer, which keeps them until the
        // disconnect hook clears it.
        ClientPlayNetworking.registerGlobalReceiver(ScenePayloads.StructurePreview.TYPE,
                (payload, context) -> CarriedStructureRenderer.accept(payload));
        // Screen takeovers, credits, keeper-to-self text.
        ClientPlayNetworking.registerGlobalReceiver(EffectPayloads.ScreenEffect.TYPE,
                (payload, context) -> ClientEffects.accept(payload));
        // Credits go to a separate entry point from other screen effects, and keeper text goes to
        // the HUD.
        ClientPlayNetworking.registerGlobalReceiver(EffectPayloads.Credits.TYPE,
                (payload, context) -> ClientEffects.acceptCredits(payload));
        ClientPlayNetworking.registerGlobalReceiver(EffectPayloads.KeeperText.TYPE,
                (payload, context) -> KeeperHud.accept(payload));
        // The effects and HUD classes register their own hooks after the payload receivers are in
        // place.
        ClientEffects.register();
        KeeperHud.register();
        // Effects advance at the end of each client tick.
        ClientTickEvents.END_CLIENT_TICK.register(ClientEffects::clientTick);

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Client-side scene and effect state must not survive a reconnect.
            ClientSceneManager.INSTANCE.clear();
            CarriedStructureRenderer.clear();
            ClientEffects.reset();
            KeeperHud.reset();
        });
        // Logged once, after all client registrations have run.
        MonsterPetsMod.LOGGER.info("WeAreMonsterPets client init");
    }
}
