/*
 * Runs a full TestGame driven by scripted console lines and /wamp scene commands, then ticks the
 * server and inspects players. The tests cover feed picking up the nearest hungry players and
 * returning them fed and seated back at their height, and feedshort setting the caller down
 * elsewhere when their spot is filled in. They also cover both commands failing from the console,
 * and a carried player leaving mid-scene.
 */
package me.c356.wearemonsterpets.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.WithoutStory;
import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Forced feeding as the scene commands start it, with carry seats and chewing run from the server tick. */
class CarryTest extends WithoutStory {
    @Test
    void feedCarriesTheNearestFourFeedsThemAndSetsThemDown() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // Each player joins, is selected with "as", then teleported. The final "as Dev" makes
            // Dev the sender of the scene command. Ed is placed farthest out, at 6 64 6.
            game.run("join Bob", "as Bob", "tp 2 64 1", "join Cy", "as Cy", "tp 1 64 3",
                    "join Di", "as Di", "tp 3 64 3", "join Ed", "as Ed", "tp 6 64 6", "as Dev");
            List<ServerPlayer> all = game.launcher().server().getPlayerList().getPlayers();
            // Relies on join order: Ed joined last.
            ServerPlayer ed = all.getLast();
            // Everyone starts at food level 2, so a fed player shows as a change and an unfed one
            // does not.
            all.forEach(p -> p.getFoodData().setFoodLevel(2));
            String started = game.run("/wamp scene feed").getLast();
            assertTrue(started.startsWith("[feedback] Feeding started") && started.endsWith(", 4 players)"), started);
            // Only Ed is left off a CarrySeatEntity; the other four ride one.
            all.forEach(p -> assertEquals(p != ed, p.getVehicle() instanceof CarrySeatEntity, p.getPlainTextName()));
            // 800 ticks is enough for the scene to end, which the empty instance list confirms.
            game.run("tick 800");
            assertTrue(MonsterPetsMod.scenes().instances().isEmpty());
            for (ServerPlayer p : all) {
                // Ed keeps level 2 while each fed player ends at the configured forced-feed
                // minimum.
                assertEquals(p == ed ? 2 : MonsterPetsConfig.get().forcedFeedMinFoodLevel, p.getFoodData().getFoodLevel());
                assertNull(p.getVehicle());
                assertFalse(PlayerCarryController.isCarried(p));
                // Fed players are set back down at y 64, where they were teleported.
                assertEquals(64, p.getY());
            }
        }
    }

    @Test
    void feedshortFeedsTheCallerWhoChewsAndIsSetDownSafely() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerPlayer dev = game.launcher().player();
            ServerLevel level = dev.level();
            dev.getFoodData().setFoodLevel(2);
            game.run("/wamp scene feedshort");
            assertInstanceOf(CarrySeatEntity.class, dev.getVehicle());
            // The spot they were picked up from fills up while they are held.
            BlockPos feet = BlockPos.containing(dev.position());
            // Flag 3 updates neighbours and sends the change to clients. Stone at the feet and
            // head blocks leaves the original spot with no room to stand.
            level.setBlock(feet, Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(feet.above(), Blocks.STONE.defaultBlockState(), 3);
            game.run("tick 300");
            assertEquals(MonsterPetsConfig.get().forcedFeedMinFoodLevel, dev.getFoodData().getFoodLevel());
            assertNull(dev.getVehicle());
            // The player lands two blocks above the old feet block, on top of the new stone, and
            // that block passes isStandable.
            assertEquals(feet.getY() + 2, dev.getY());
            assertTrue(PlayerCarryController.isStandable(level, BlockPos.containing(dev.position())));
        }
    }

    @Test
    void fromTheConsoleFeedFindsNobodyAndFeedshortIsRefused() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MinecraftServer server = game.launcher().server();
            // Output before this point is skipped, so only the two commands' replies are read.
            int from = game.output().length();
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "/wamp scene feed 5");
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "/wamp scene feedshort");
            List<String> out = game.output().substring(from).lines().toList();
            // One line per command: feed reports nobody in range and feedshort gives some error,
            // with no scene started.
            assertEquals(2, out.size(), out::toString);
            assertEquals("[error] No players in range to feed", out.getFirst());
            assertTrue(out.getLast().startsWith("[error] "));
            assertTrue(MonsterPetsMod.scenes().instances().isEmpty());
        }
    }

    @Test
    void aCarriedPlayerWhoLeavesIsDroppedAndTheirSeatGoes() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            game.run("join Bob", "as Bob", "tp 2 64 1", "as Dev", "/wamp scene feed");
            ServerPlayer bob = game.launcher().server().getPlayerList().getPlayers().getLast();
            Entity seat = bob.getVehicle();
            // After the leave and 41 ticks, Bob's seat is removed while Dev is still carried, so
            // dropping applies only to the leaving player.
            game.run("leave Bob", "tick 41");
            assertFalse(PlayerCarryController.isCarried(bob));
            assertTrue(seat.isRemoved());
            assertTrue(PlayerCarryController.isCarried(game.launcher().player()));
        }
    }
}
