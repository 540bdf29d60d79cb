/*
 * Bootstraps the mod when Fabric calls onInitialize. The config loads first, then registries,
 * sounds, clientbound payload types, commands and story guards are set up, and server events are
 * hooked last. One shared ServerSceneDirector holds the scene playback state. Each server tick
 * runs it, then the carry controller, chew effects and the story director. Joins and dimension
 * changes resync scenes to the player, loading food slabs are reconciled, and server shutdown is
 * handled in two steps.
 */
package me.c356.wearemonsterpets;

import me.c356.wearemonsterpets.carry.ChewEffects;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.command.MonsterPetsCommands;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.food.FoodService;
import me.c356.wearemonsterpets.food.FoodSlabEntity;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.network.ScenePayloads;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;
import me.c356.wearemonsterpets.scene.SoftBlocks;
import me.c356.wearemonsterpets.story.StoryDirector;
import me.c356.wearemonsterpets.story.StoryGuards;
import me.c356.wearemonsterpets.story.StorySounds;
import me.c356.wearemonsterpets.story.WorldMark;
import me.c356.wearemonsterpets.structure.StructureSceneDirector;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main entrypoint, run on both sides: loads the config, registers the mod's entries, payloads,
 * commands and guards, and drives the server-side directors every tick.
 */
public final class MonsterPetsMod implements ModInitializer {
    /**
     * Shared logger under the mod id; public, so other classes can log through it, and used below
     * for the init message.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("wearemonsterpets");

    /** The one server-side playback director. */
    private static final ServerSceneDirector SCENES = new ServerSceneDirector();

    /**
     * Static accessor for the single director, so every caller shares the live scene state that
     * tick, syncTo and stopAll work on.
     */
    public static ServerSceneDirector scenes() {
        return SCENES;
    }

    @Override
    public void onInitialize() {
        // The config comes first: world creation and the client's resource reload read it.
        MonsterPetsConfig.load(FabricLoader.getInstance().getConfigDir());
        MonsterPetsRegistries.init();
        StorySounds.init();

        // Registered here, before the client entrypoint adds its receivers.
        PayloadTypeRegistry.clientboundPlay().register(ScenePayloads.SceneState.TYPE, ScenePayloads.SceneState.CODEC);
        // Every payload type registered here is clientbound only: scene state, scene stop,
        // structure preview, screen effect, keeper text and credits. No serverbound type is
        // registered in this method.
        PayloadTypeRegistry.clientboundPlay().register(ScenePayloads.SceneStop.TYPE, ScenePayloads.SceneStop.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ScenePayloads.StructurePreview.TYPE,
                ScenePayloads.StructurePreview.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EffectPayloads.ScreenEffect.TYPE, EffectPayloads.ScreenEffect.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EffectPayloads.KeeperText.TYPE, EffectPayloads.KeeperText.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EffectPayloads.Credits.TYPE, EffectPayloads.Credits.CODEC);

        // Commands are added through the registration callback, so they are attached to each
        // command dispatcher the game builds rather than to one fixed instance.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) ->
                MonsterPetsCommands.register(dispatcher));
        StoryGuards.register();
        // These static hooks are set during init, before any server exists to tick the scene
        // director or touch soft blocks.
        ServerSceneDirector.BLOODIED = StoryDirector::bloodied;
        SoftBlocks.PROTECTED = StoryDirector::protectedPos;

        // Runs at the end of every server tick, in this fixed order on the server thread: scene
        // playback, carried players, chew effects, then story logic. Anything one of them changes
        // is visible to the ones after it within the same tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            SCENES.tick(server);
            PlayerCarryController.tick(server);
            ChewEffects.tick(server);
            StoryDirector.tick(server);
        });

        // Late joiners and players changing dimension get the live scenes and structure previews.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The per-player syncs come first, then a reconcile of food slabs against the online
            // players, which runs again on every join.
            SCENES.syncTo(handler.getPlayer());
            StructureSceneDirector.syncTo(handler.getPlayer());
            FoodService.get(server).reconcilePlayers(server);
        });
        // Only scenes are resent on a dimension change; structure previews and food state are not
        // touched here.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) ->
                SCENES.syncTo(player));
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Every loaded entity passes through this check, and only those accepted by isSlab
            // reach the food service; the cast relies on that test.
            if (FoodService.isSlab(entity)) {
                FoodService.get(level.getServer()).reconcileEntity((FoodSlabEntity) entity);
            }
        });

        // Stamps the world as seen at its first start.
        ServerLifecycleEvents.SERVER_STARTED.register(WorldMark::get);
        // Carried players are set down and scenes stopped (their listeners remove temporary
        // blocks) before the world is saved.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The release reason string is passed to the carry controller as given.
            PlayerCarryController.releaseAll(server, "server_stop");
            SCENES.stopAll(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Static runtime state outlives a single server in the same process, so it is cleared
            // only after the server has fully stopped and the stopping handlers above have used
            // it.
            ChewEffects.clear();
            StoryDirector.resetRuntime();
        });
        // Logged once, after every registration above has finished without throwing.
        LOGGER.info("WeAreMonsterPets initialized");
    }
}
