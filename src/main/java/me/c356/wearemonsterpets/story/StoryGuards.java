package me.c356.wearemonsterpets.story;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Vanilla-influence guards, global to the world: sleep is refused while the story blocks it,
 * completed worlds turn away ordinary joins, starvation is held off while the story protects a
 * player, and the finale volume cannot be changed.
 */
public final class StoryGuards {
    private StoryGuards() {}

    /**
     * Read once when the class loads. Boolean.getBoolean is true only when the JVM system property
     * is set to "true", ignoring case.
     */
    static final boolean ALLOW_COMPLETED_JOIN = Boolean.getBoolean("wearemonsterpets.allowCompletedJoin");

    public static void register() {
        // Completed world: refuse ordinary joins before they enter play.
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            // The configuration phase runs before the player enters a level, so a disconnect here
            // keeps them out of the world entirely.
            StorySession s = StorySession.get(server);
            if (s.completed && !ALLOW_COMPLETED_JOIN) {
                MonsterPetsMod.LOGGER.info("Rejecting connection to completed story world");
                handler.disconnect(Component.translatableWithFallback(
                        "wearemonsterpets.story.completed_world",
                        "The story in this world is complete. / История в этом мире завершена."));
            }
        });

        // Outside singleplayer, clients without the mod are turned away.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            net.minecraft.server.level.ServerPlayer p = handler.getPlayer();
            // The client counts as having the mod when it registered the SceneState channel.
            // Integrated singleplayer servers skip this check.
            if (!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(
                    p, me.c356.wearemonsterpets.network.ScenePayloads.SceneState.TYPE) && !server.isSingleplayer()) {
                p.connection.disconnect(Component.translatableWithFallback(
                        "wearemonsterpets.mod_required",
                        "This server requires the WeAreMonsterPets mod. / Для этого сервера нужен мод WeAreMonsterPets."));
                // Returning here keeps onJoin and the auto-start from running for a connection
                // that is being closed.
                return;
            }
            StoryDirector.onJoin(server, p);
            // Opt-in join launch: a player joining a fresh world in the overworld begins the story.
            StorySession s = StorySession.get(server);
            // All four conditions must hold: the config opts in, no story is running or finished,
            // the world is still fresh, and the player is in the overworld.
            if (MonsterPetsConfig.get().autoStart && !s.active && !s.completed
                    && WorldMark.get(server).fresh
                    && p.level() == server.overworld()) {
                StoryDirector.start(server, p);
            }
        });

        // Sleep is refused outright while the story blocks it, so the night never skips.
        EntitySleepEvents.ALLOW_SLEEPING.register((player, pos) -> {
            // A non-null problem refuses the bed. Null leaves the decision to the other checks.
            if (player instanceof net.minecraft.server.level.ServerPlayer sp
                    && StoryDirector.sleepBlocked(sp.level().getServer())) {
                return new Player.BedSleepingProblem(Component.translatable("wearemonsterpets.sleep.uneasy"));
            }
            return null;
        });

        // Feeding: eaten portions go to the story, and starvation damage is cancelled while the
        // story protects the player.
        me.c356.wearemonsterpets.food.FoodEvents.PORTION_EATEN.register(p ->
                StoryFood.onPortionEaten(p.level().getServer(), p));
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                (entity, source, amount) -> {
                    if (entity instanceof net.minecraft.server.level.ServerPlayer p
                            && source.is(net.minecraft.world.damagesource.DamageTypes.STARVE)) {
                        // Returning false cancels the damage. Only starvation is affected, and
                        // every other source always passes.
                        return !StoryFood.starvationProtected(p.level().getServer(), p);
                    }
                    return true;
                });

        // A participant who died mid-story comes back at the current chapter's safe point.
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) -> {
            StorySession s = StorySession.get(newP.level().getServer());
            // In Fabric, alive is true for a respawn that is not a death, such as leaving the End.
            // Only participants of a running, unfinished story are moved.
            if (alive || !s.active || s.completed || !s.isParticipant(newP.getUUID())) return;
            Vec3 safe = StoryDirector.chapterSafePoint(s);
            // The safe point is applied only when the player respawned into the overworld.
            // Otherwise the normal respawn stands.
            if (safe == null || newP.level() != newP.level().getServer().overworld()) return;
            me.c356.wearemonsterpets.carry.PlayerCarryController.placeSafely(newP, safe);
            newP.sendOverlayMessage(Component.translatable("wearemonsterpets.story.chapter_return"));
        });

        // Immutability during the finale: blocked positions can be neither used nor broken.
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Both the clicked block and the block beside the clicked face, where a placed block
            // would land, are checked.
            if (!level.isClientSide() && (FinaleDirector.blocksInteraction(level.getServer(), hit.getBlockPos())
                    || FinaleDirector.blocksInteraction(
                    level.getServer(), hit.getBlockPos().relative(hit.getDirection())))) {
                if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                    Vec3 v = hit.getLocation();
                    // Twelve stone particles in a 0.2 spread at speed 0.05 mark the refused use.
                    sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK,
                            net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()),
                            v.x, v.y, v.z, 12, 0.2, 0.2, 0.2, 0.05);
                }
                // FAIL ends processing, so neither other callbacks nor the vanilla use run. PASS
                // hands the click on.
                return net.minecraft.world.InteractionResult.FAIL;
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
        // Returning false cancels the break. The client side is always allowed because the server
        // makes the decision.
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) ->
                level.isClientSide() || !FinaleDirector.blocksInteraction(level.getServer(), pos));

        // Spawn guards during a story: unseen food animals and fish in the overworld are removed
        // while spawning is blocked, and monsters near participants are removed during the key scene.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            StorySession ss = StorySession.get(level.getServer());
            if (!ss.active || ss.completed) return;
            // This removal runs only in the overworld and only when no participant can see the
            // spawn point. Anything seen stays loaded.
            if (FoodLoss.spawningBlocked() && (FoodLoss.isFoodAnimal(entity) || FoodLoss.isFish(entity))
                    && level == level.getServer().overworld()
                    && !Sight.anyoneSees(
                    StoryDirector.participants(level.getServer(), ss), entity.position())) {
                // discard removes the entity without death, drops or loot. The return skips the
                // monster check.
                entity.discard();
                return;
            }
            if (entity instanceof net.minecraft.world.entity.monster.Monster && StoryDirector.keySceneActive()) {
                for (net.minecraft.server.level.ServerPlayer p
                        : StoryDirector.participants(level.getServer(), ss)) {
                    // The comparison uses squared distance: 48 * 48 = 2304, which is a 48-block
                    // radius around any participant.
                    if (p.distanceToSqr(entity) < 48.0 * 48.0) { entity.discard(); return; }
                }
            }
        });
    }
}
