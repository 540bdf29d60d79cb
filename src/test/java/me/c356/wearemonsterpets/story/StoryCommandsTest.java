/*
 * Checks the story commands as the joined player "Dev" and from the console: start, status,
 * anchors, stage and reset. Tests edit the StorySession for the server directly, then compare the
 * command output after shown() keeps only the feedback and error lines. The status test opens the
 * same world twice so its output comes from the saved session; the stage test pulls the argument
 * node from the dispatcher to check its suggestions. Reset is checked against carry tickets,
 * scenes, StoryDirector.RT timers and the player's vehicle, which it must all clear.
 */
package me.c356.wearemonsterpets.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.scene.Anchor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /wamp story start, status, anchors, stage and reset, typed as the joined player. */
class StoryCommandsTest {
    /** The lines of the given kinds ("feedback", "error") among the printed ones. */
    static List<String> shown(List<String> lines) {
        // Payload, sound and other kinds are dropped so the remaining lines can be compared as an
        // exact list.
        return lines.stream().filter(l -> l.startsWith("[feedback]") || l.startsWith("[error]")).toList();
    }

    @Test
    void startReportsTheSessionRefusesACompletedStoryAndReportsOtherFailures(@TempDir Path dir) {
        // autoStart is saved and turned off so the world opens with no session active, and it is
        // put back in finally.
        boolean autoStart = MonsterPetsConfig.get().autoStart;
        MonsterPetsConfig.get().autoStart = false;
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MinecraftServer server = game.launcher().server();
            assertTrue(!StorySession.get(server).active);
            List<String> out = shown(game.run("/wamp story start"));
            StorySession s = StorySession.get(server);
            assertTrue(s.active);
            // The started line names the session id, the stage INTRO and the player Dev.
            assertEquals(List.of("[feedback] Story " + s.sessionId + " started at stage INTRO with Dev"), out);
            // From the console there is no player: the failure is reported, not thrown.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "/wamp story start");
            // game.output() holds everything printed so far, the console's error line included.
            assertTrue(game.output().contains("[error] Error: A player is required to run this command here"));
            // Setting completed directly makes the next start refuse with a single error.
            s.completed = true;
            assertEquals(List.of("[error] This world's story is already completed"),
                    shown(game.run("/wamp story start")));
        } finally {
            MonsterPetsConfig.get().autoStart = autoStart;
        }
    }

    @Test
    void statusShowsTheSavedSession(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            s.fragments.add(3);
            s.fragments.add(1);
            s.mapAssembled = true;
            s.fullForceDone = true;
            s.offers.add(new StorySession.Offer());
            s.presenceShown.add("mill");
            s.doneEvents.add("a");
            s.doneEvents.add("b");
            // setDirty() marks the session for saving so the edits outlive closing this game.
            s.setDirty();
            game.run("tick 40");
        }
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // The stage time adds up across the restart: 40 ticks in the first game plus 20 in the
            // second make 60 ticks, 3 s. Fragments keep the order they were added.
            assertEquals(List.of("[feedback] active yes, completed no, stage INTRO (3 s), fragments [3, 1], map yes,"
                            + " players Dev, full force yes, offers 1, presences [mill], done events 2, carried 0"),
                    shown(game.run("tick 20", "/wamp story status")));
        }
    }

    @Test
    void anchorsListOriginSitesAndMarkers(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            s.sites.put("house", new Anchor(12.345, 64, -3.2, 90.4f));
            s.markers.put("mill:spawn", new BlockPos(5, 64, -7));
            // Sites print one decimal and a whole yaw, so (12.345, -3.2, 90.4) prints as 12.3,
            // -3.2 and 90; markers print as block coordinates.
            assertEquals(List.of("[feedback] Origin: 0.5 64.0 0.5 yaw 0", "[feedback] Site house: 12.3 64.0 -3.2 yaw 90",
                    "[feedback] Marker mill:spawn: 5, 64, -7"), shown(game.run("/wamp story anchors")));
            s.origin = null;
            // With no origin its line is left out and only the site and marker remain.
            assertEquals(2, shown(game.run("/wamp story anchors")).size());
        }
    }

    @Test
    void stageIsForcedInAnyCaseAndAnUnknownOneRefused(@TempDir Path dir) throws Exception {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MinecraftServer server = game.launcher().server();
            CommandSourceStack source = CommandSourceStack.forPlayer(game.launcher().player());
            // Parsing a full stage command gives the node of the stage argument, whose own
            // suggestion provider is then asked directly.
            var node = (ArgumentCommandNode<CommandSourceStack, ?>) server.getCommands().getDispatcher()
                    .parse("wamp story stage x", source).node();
            assertEquals(List.of("first_feed", "finale"),
                    node.getCustomSuggestions().getSuggestions(null, new SuggestionsBuilder("Fi")).get().getList());
            // Thirty ticks pass first so the stage start tick can be seen to take the current game
            // time, not the start of the world.
            game.run("tick 30");
            // The stage name is matched regardless of case and echoed in upper case.
            assertEquals(List.of("[feedback] Stage forced to TOWER"), shown(game.run("/wamp story stage ToWeR")));
            StorySession s = StorySession.get(server);
            assertEquals(Stage.TOWER, s.stage);
            assertEquals(server.overworld().getGameTime(), s.stageStartTick);
            // An unknown name is refused, echoed in upper case, and the stage stays TOWER.
            assertEquals(List.of("[error] Unknown stage: NOPE"), shown(game.run("/wamp story stage nope")));
            assertEquals(Stage.TOWER, s.stage);
        }
    }

    @Test
    void resetAsksFirstThenReleasesStopsAndReplacesTheSession(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MinecraftServer server = game.launcher().server();
            StorySession old = StorySession.get(server);
            // Carrying the player and setting a story timer give reset something to release and
            // clear.
            game.run("/wamp scene feedshort", "tick 5");
            StoryDirector.RT.timers.put("tension_next", 99L);
            assertEquals(List.of("[error] This wipes the story. Type /wamp story reset confirm to go on."),
                    shown(game.run("/wamp story reset")));
            assertSame(old, StorySession.get(server));
            assertEquals(1, PlayerCarryController.tickets().size());

            assertEquals(List.of("[feedback] The story was reset"), shown(game.run("/wamp story reset confirm")));
            StorySession fresh = StorySession.get(server);
            assertNotSame(old, fresh);
            // The replacement session starts inactive, with an empty roster, no origin and a new
            // id.
            assertTrue(!fresh.active && fresh.roster.isEmpty() && fresh.origin == null);
            assertNotEquals(old.sessionId, fresh.sessionId);
            // Reset also releases the carry, stops every scene, clears the director's timers and
            // takes the player off the carry seat.
            assertTrue(PlayerCarryController.tickets().isEmpty());
            assertTrue(MonsterPetsMod.scenes().instances().isEmpty());
            assertTrue(StoryDirector.RT.timers.isEmpty());
            assertNull(game.launcher().player().getVehicle());
        }
    }
}
