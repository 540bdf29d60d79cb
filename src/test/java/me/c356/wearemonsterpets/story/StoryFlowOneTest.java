/*
 * Plays the story from its first stage through the house stage in a throwaway world, one test per
 * stage. Each test sends launcher verbs and commands to a TestGame, advances ticks, and then
 * checks two things: the server-side StorySession, and the printed lines for scene ids, sounds and
 * screen effects. Some tests let a stage run on its own and others force one with the story stage
 * command. The before and after hooks lower the shared config's pacingScale and put the saved
 * value back, so paced waits are short here and later tests see the old scale.
 */
package me.c356.wearemonsterpets.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;
import me.c356.wearemonsterpets.scene.SoftBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Story flow, part 1: each stage's beat from INTRO to HOUSE, and the per-tick work of every stage. */
class StoryFlowOneTest {
    /**
     * Value of the config's pacingScale from before the test. The config is global to the JVM, so
     * restore must put this back.
     */
    private float pacingScale;

    @BeforeEach
    void fast() {
        pacingScale = MonsterPetsConfig.get().pacingScale;
        // Set before any MonsterPetsConfig.pace call in the tests, so the tick counts the tests
        // derive from pace are already scaled.
        MonsterPetsConfig.get().pacingScale = 0.01f;
    }

    @AfterEach
    void restore() {
        MonsterPetsConfig.get().pacingScale = pacingScale;
    }

    @Test
    void introLastsItsPaceThenSignalsShowsThePresencesInOrder(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            // Two ticks short of the scaled intro length, so the stage must still be INTRO.
            game.run("tick " + (MonsterPetsConfig.pace(MonsterPetsConfig.get().introSeconds) - 2));
            assertEquals(Stage.INTRO, s.stage);
            // Long enough for every presence scene to play. Their order is then read from where
            // each scene id first appears in the joined output.
            String out = String.join("\n", game.run("tick 700"));
            int fingers = out.indexOf("sceneId=presence_fingers"), step = out.indexOf("sceneId=presence_step");
            // indexOf gives -1 for a missing scene, so this chain fails if any of the three is
            // absent, not only if they are out of order.
            assertTrue(fingers >= 0 && fingers < step && step < out.indexOf("sceneId=presence_silhouette"), out);
            assertEquals(StoryDirector.PRESENCES, List.copyOf(s.presenceShown));
            // atLeast is used because the flow may already have moved past TRACKS within those 700
            // ticks.
            assertTrue(s.stage.atLeast(Stage.TRACKS) && s.lastDirectAppearanceTick > 0);
        }
    }

    @Test
    void tracksAreCarvedOnlyWhereNobodyLooks(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            // Back to back, the two see every spot around them.
            game.run("tp 0.5 64 0.5 0", "join Bob", "as Bob", "tp 0.5 64 0.5 180", "/wamp story stage tracks", "tick 20");
            // All prints are laid out, but none is carved while some player can see it.
            assertEquals(StoryDirector.TRACK_COUNT, s.trackPrints.size());
            assertEquals(0, s.trackCarved);
            BlockPos first = s.trackPrints.getFirst();
            // yawToward gives the heading from (0.5, 0.5) toward the first print, and adding 180
            // faces away from it. Locale.ROOT keeps a dot as the decimal separator whatever the
            // default locale is.
            String away = String.format(Locale.ROOT, "tp 0.5 64 0.5 %.1f",
                    StoryDirector.yawToward(first.getX(), first.getZ(), 0.5, 0.5) + 180);
            // Both players turn the same way, so no one sees the prints any more, and a single
            // tick carves them all.
            game.run(away, "as Dev", away, "tick 1");
            assertEquals(StoryDirector.TRACK_COUNT, s.trackCarved);
            // A ground height below 64 at the print shows the block was dug out.
            assertTrue(StoryWorld.groundY(game.launcher().server().overworld(), first.getX(), first.getZ()) < 64);
            assertEquals(Stage.NIGHT_PASS, s.stage);
        }
    }

    @Test
    void nightPassWaitsForNightStampsGiantPrintsAndTakesAnAnimal(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            ServerLevel level = game.launcher().server().overworld();
            // At time 1000 it is day, so even after 40 ticks in the stage the night_pass scene
            // must not have played.
            assertFalse(String.join("\n", game.run("/time set 1000", "/wamp story stage night_pass",
                    "tp 0.5 64 0.5 0", "tick 40")).contains("sceneId=night_pass"));
            // The animal that the pass should take, spawned 7 blocks from the player.
            Entity cow = EntityType.COW.create(level, EntitySpawnReason.EVENT);
            cow.setPos(0.5, 64, 7.5);
            level.addFreshEntity(cow);
            // GIANT_PRINTS is a running count, so the test checks the difference from this
            // starting value.
            int prints = StoryWorld.GIANT_PRINTS.get();
            assertFalse(ServerSceneDirector.BLOODIED.test(level));
            // Time 14000 is night, which lets the walk, the prints and the take all happen within
            // 1400 ticks.
            String out = String.join("\n", game.run("/time set 14000", "tick 1400"));
            assertTrue(out.contains("sceneId=night_pass") && out.contains("sceneId=take_animal"), out);
            // A 360-block walk at the default body scale 1.5 lasts 60 s: a foot contact every 4 s.
            assertEquals(15, StoryWorld.GIANT_PRINTS.get() - prints);
            assertTrue(out.contains("ScreenEffect[kind=shake, duration=1.0"), out);
            assertTrue(cow.isRemoved());
            assertEquals(1, s.animalsTaken);
            assertTrue(ServerSceneDirector.BLOODIED.test(level));
            assertTrue(s.stage.atLeast(Stage.HOUSE));
        }
    }

    @Test
    void stageHouseBringsTheHouseWithItsMarkersRulesGravesAndFragment(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            ServerLevel level = game.launcher().server().overworld();
            // The anchors command prints the placed structure and its named markers.
            String out = String.join("\n", game.run("/wamp story stage house", "tick 400", "/wamp story anchors"));
            assertTrue(out.contains("structure=house") && out.contains("Marker house:spawn"), out);
            BlockPos spawn = s.markers.get("house:spawn"), max = s.markers.get("house:max");
            assertNotNull(s.markers.get("house:min"));
            assertNotNull(s.sites.get("house"));
            assertTrue(s.isDone("house_placed") && s.isDone("graves_placed"));
            assertTrue(level.getBlockState(spawn).is(Blocks.LECTERN));
            assertNotNull(s.fragmentHomes.get(1));
            // The house spawn counts as protected, but one block past the house:max corner does
            // not, which shows where the protected box ends.
            assertTrue(SoftBlocks.PROTECTED.test(level, spawn));
            assertFalse(SoftBlocks.PROTECTED.test(level, max.offset(1, 0, 0)));
            assertTrue(s.stage.atLeast(Stage.FOOD_LOSS));
        }
    }

    @Test
    void refusersTireFasterAndHintsThudFromTheChapterTarget(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            ServerPlayer dev = game.launcher().player();
            game.run("join Bob");
            ServerPlayer bob = game.launcher().server().getPlayerList().getPlayers().stream()
                    .filter(p -> p != dev).findFirst().orElseThrow();
            // Only Dev is marked as refusing an offer, so Bob serves as the unmarked comparison.
            s.food(dev.getUUID()).activeRefusalOffer = "first";
            // 7 s at 0.6 refusing plus 0.05 in the zone passes the 4 of exhaustion that costs a point.
            game.run("tick 140");
            assertTrue(dev.getFoodData().getSaturationLevel() < bob.getFoodData().getSaturationLevel());
            // The mill target is far along x. The expected thud sits 40 blocks from the start
            // toward it, not at the target itself.
            s.sites.put("target:mill", new Anchor(300.5, 64, 0.5, 0));
            List<String> out = game.run("/wamp story stage mill", "tick " + MonsterPetsConfig.pace(150));
            assertTrue(out.contains("[sound] wearemonsterpets:story.thud at 40.5 65.6 0.5"), String.valueOf(out));
        }
    }
}
