/*
 * Checks the guards around the story: whether a world counts as fresh, who may join, the refusal
 * of sleep, holding off starvation, respawning at the chapter point, the frozen finale zone and
 * the removal of unseen food animals. Each test opens a TestGame in a temporary directory and
 * drives it with joins and verbs. spawn adds an entity and returns it, so a test can see whether a
 * guard removed it at once. use calls the Fabric block-use callback chain directly and returns its
 * result.
 */
package me.c356.wearemonsterpets.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.scene.Anchor;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** StoryGuards as MonsterPetsMod registers them, driven through the launcher's joins and verbs. */
class StoryGuardsTest {
    @Test
    void joinStartsAFreshWorldOnlyAndACompletedWorldTurnsPlayersAway(@TempDir Path dir) throws Exception {
        // A world the mod first sees after ten minutes of game time is not fresh.
        Path old = Files.createDirectories(dir.resolve("old"));
        // A level.dat whose Time equals FRESH_TICKS puts the world right at the freshness limit,
        // so the story must not start.
        CompoundTag level = new CompoundTag();
        level.putLong("Time", WorldMark.FRESH_TICKS);
        NbtIo.write(level, old.resolve("level.dat"));
        try (TestGame game = new TestGame(old)) {
            assertFalse(StorySession.get(game.launcher().server()).active);
        }
        Path world = dir.resolve("world");
        try (TestGame game = new TestGame(world)) {
            StorySession s = StorySession.get(game.launcher().server());
            // setDirty makes the completed flag save when the game closes, so the reopened world
            // sees it.
            s.completed = true;
            s.setDirty();
        }
        try (TestGame game = new TestGame(world)) {
            assertTrue(game.output().contains("[disconnect] This world's story is over."));
            // The default player's join was refused, so there is no player and the player list is
            // empty.
            assertNull(game.launcher().player());
            assertTrue(game.launcher().server().getPlayerList().getPlayers().isEmpty());
        }
    }

    @Test
    void onlyADedicatedServerTurnsAwayClientsWithoutTheMod(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("own"))) {
            // Without the dedicated property, a client that lacks the mod still joins, making two
            // players.
            game.run("join Bob vanilla");
            assertEquals(2, game.launcher().server().getPlayerList().getPlayers().size());
        }
        // Marks the host as dedicated. The property is cleared in finally so later tests run as
        // non-dedicated.
        System.setProperty("host.dedicated", "true");
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            assertEquals(List.of("[disconnect] This server needs the WeAreMonsterPets mod."),
                    game.run("join Bob vanilla", "join Eve"));
            // Bob was turned away, so the session records names only for Dev and Eve.
            assertEquals(List.of("Dev", "Eve"), List.copyOf(StorySession.get(game.launcher().server()).names.values()));
        } finally {
            System.clearProperty("host.dedicated");
        }
    }

    @Test
    void sleepIsRefusedWhileTheStoryRuns(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            assertEquals(List.of("[overlay] You are too uneasy to sleep."), game.run("sleep"));
            game.run("/wamp story reset confirm");
            // After the story is reset, sleeping prints nothing.
            assertEquals(List.of(), game.run("sleep"));
        }
    }

    @Test
    void starvationIsHeldOffOnlyWhileTheStoryProtectsAndOtherDamagePasses(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerPlayer p = game.launcher().player();
            FeedingRules.PlayerFood food = StorySession.get(game.launcher().server()).food(p.getUUID());
            // Any non-null refusal offer counts as protection from starvation.
            food.activeRefusalOffer = "offer";
            p.setHealth(1.0F);
            p.getFoodData().setFoodLevel(0);
            // With food 0 and health 1, 80 ticks is enough to kill, as the unprotected half of the
            // test shows.
            game.run("tick 80");
            assertTrue(p.isAlive());
            food.activeRefusalOffer = null;
            p.setHealth(1.0F);
            p.getFoodData().setFoodLevel(0);
            game.run("tick 80");
            assertFalse(p.isAlive());
        }
    }

    @Test
    void aParticipantWhoDiesComesBackAtTheChapterSafePoint(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerPlayer p = game.launcher().player();
            // The marker is set before the stage is forced, so the mill chapter already has its
            // safe point.
            StorySession.get(game.launcher().server()).markers.put("mill:spawn", new BlockPos(30, 64, -20));
            game.run("/wamp story stage mill", "tp 5 64 5");
            assertEquals(List.of("[overlay] You wake where the chapter began."), game.run("die"));
            // The player wakes at the centre of the marker block, which is offset by 0.5 on x and
            // z.
            assertEquals(new Vec3(30.5, 64, -19.5), p.position());
            game.run("/wamp story reset confirm", "tp 5 64 5");
            assertEquals(List.of(), game.run("die"));
            // After the reset, a death gives no overlay and the player returns to 0.5 64 0.5.
            assertEquals(new Vec3(0.5, 64, 0.5), p.position());
        }
    }

    @Test
    void theFinaleZoneIsFrozenAndKeepsMonstersAwayFromParticipants(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MinecraftServer server = game.launcher().server();
            ServerLevel level = server.overworld();
            ServerPlayer p = game.launcher().player();
            StorySession.get(server).sites.put("glade", new Anchor(20.5, 64, 20.5, 0));
            game.run("/wamp story stage finale", "tp 20.5 64 20.5");
            // The stage is set but no tick has run yet, so no key scene is active and a zombie
            // spawned near the glade survives.
            assertTrue(spawn(level, EntityType.ZOMBIE, 20, 64, 60).isAlive(), "no key scene plays yet");
            game.run("tick 1");
            assertTrue(StoryDirector.keySceneActive());
            // Once the key scene runs, a zombie about 40 blocks from the glade is removed, while
            // one about 50 blocks away stays.
            assertFalse(spawn(level, EntityType.ZOMBIE, 20, 64, 60).isAlive());
            assertTrue(spawn(level, EntityType.ZOMBIE, 20, 64, 70).isAlive());

            // The first block lies inside the frozen zone and keeps its state; the second lies
            // outside it and breaks.
            game.run("break 28 63 28", "break 30 63 20");
            assertFalse(level.getBlockState(new BlockPos(28, 63, 28)).isAir());
            assertTrue(level.getBlockState(new BlockPos(30, 63, 20)).isAir());
            // FAIL blocks use inside the zone. PASS leaves the use to the rest of the game.
            assertEquals(InteractionResult.FAIL, use(p, level, new BlockPos(15, 63, 15)));
            assertEquals(InteractionResult.PASS, use(p, level, new BlockPos(31, 63, 20)));
        }
    }

    @Test
    void unseenFoodAnimalsAndFishGoWhileSpawningIsBlocked(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerLevel level = game.launcher().server().overworld();
            game.run("tick 1");
            assertTrue(spawn(level, EntityType.COW, 0.5, 64, -40).isAlive(), "spawning is not blocked before FOOD_LOSS");
            game.run("/wamp story stage food_loss", "tp 0.5 64 0.5 0", "tick 1");
            // The player faces positive z, so a cow at z -40 is behind them and unseen, and is
            // removed; the cow in front is seen and stays.
            assertFalse(spawn(level, EntityType.COW, 0.5, 64, -40).isAlive());
            assertTrue(spawn(level, EntityType.COW, 0.5, 64, 40).isAlive(), "seen");
            assertFalse(spawn(level, EntityType.COD, 0.5, 64, -40).isAlive());
            // Monsters are not affected, because no key scene is playing.
            assertTrue(spawn(level, EntityType.ZOMBIE, 0.5, 64, 10).isAlive(), "no key scene plays");
        }
    }

    private static InteractionResult use(ServerPlayer p, ServerLevel level, BlockPos pos) {
        // Hits the top face at the block centre and runs only the registered callbacks, not the
        // game's own block use.
        return UseBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static Entity spawn(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        // Tests check isAlive right after this returns, so a guard that removes an entity while it
        // is being added shows up at once.
        Entity e = type.create(level, EntitySpawnReason.EVENT);
        e.setPos(x, y, z);
        level.addFreshEntity(e);
        return e;
    }
}
