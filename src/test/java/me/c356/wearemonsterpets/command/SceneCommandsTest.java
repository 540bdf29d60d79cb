/*
 * Drives the mod's scene and asset commands through a TestGame, which runs chat commands and "tick
 * N" steps and returns the printed lines tagged by kind ([payload], [feedback], [sound], [error],
 * [overlay]). Each test opens a fresh world under dir, types commands as the joined player, then
 * checks both the printed lines and the live instances held by MonsterPetsMod.scenes(). The
 * helpers last() and has() let a test read the instance a command just started and demand a line
 * by its prefix.
 */
package me.c356.wearemonsterpets.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.WithoutStory;
import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.assets.ServerRigs;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.food.FoodSlabEntity;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneGeometry;
import me.c356.wearemonsterpets.scene.SceneLibrary;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;
import me.c356.wearemonsterpets.structure.StructureService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The scene and asset commands typed by the joined player, through the tree MonsterPetsMod registers. */
class SceneCommandsTest extends WithoutStory {
    /**
     * Copies instances() into a List so getLast() works whatever collection type the director
     * returns; the last element in iteration order is taken as the newest instance, and an empty
     * director makes getLast() throw NoSuchElementException.
     */
    private static ServerSceneDirector.Instance last() {
        return List.copyOf(MonsterPetsMod.scenes().instances()).getLast();
    }

    /**
     * Returns the first matching line so a caller can inspect the rest of it, as the placement
     * check does with its marker list; the failure message prints every line so a wrong prefix is
     * easy to spot.
     */
    private static String has(List<String> lines, String start) {
        return lines.stream().filter(l -> l.startsWith(start)).findFirst()
                .orElseThrow(() -> new AssertionError("no line " + start + " in " + lines));
    }

    @Test
    void playStartsEveryLibrarySceneWhichEndsByItself() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // The instance id is read right after each play, while the scene just started is still
            // the newest one.
            for (String id : SceneLibrary.IDS) {
                List<String> out = game.run("/wamp scene play " + id);
                long inst = last().id();
                // The prefix ends with a comma after the scene id, so an id that is only the start
                // of a longer id cannot match.
                has(out, "[payload] wearemonsterpets:scene_state SceneState[instanceId=" + inst + ", sceneId=" + id + ",");
                assertTrue(out.contains("[feedback] Scene " + id + " started (instance " + inst + ")"), out::toString);
            }
            // 1300 ticks is 65 s at the game's 20 ticks per second, long enough for every library
            // scene to end; one scene_stop payload per scene id shows each ended without a stop
            // command.
            List<String> out = game.run("tick 1300");
            has(out, "[sound] wearemonsterpets:story.");
            assertEquals(SceneLibrary.IDS.size(), out.stream().filter(l -> l.startsWith("[payload] wearemonsterpets:scene_stop")).count());
            assertTrue(MonsterPetsMod.scenes().instances().isEmpty());

            // An unknown id gives exactly one error line and leaves the director empty.
            assertEquals(List.of("[error] Unknown scene: nope"), game.run("/wamp scene play nope"));
            assertTrue(MonsterPetsMod.scenes().instances().isEmpty());
        }
    }

    @Test
    void offerSpawnsDebugSlabsAtTheirRestsWhenFoodBecomesAvailable() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerLevel level = game.launcher().server().overworld();
            // Two slabs at rest state 5, as the later size and state checks show.
            has(game.run("/wamp scene offer 2 5"), "[feedback] Food offer started");
            ServerSceneDirector.Instance inst = last();
            // Slabs appear during the timeline, not at start: none yet, one after 70 ticks, both
            // after 170.
            assertEquals(List.of(), slabs(level));
            game.run("tick 70");
            assertEquals(1, slabs(level).size());
            game.run("tick 100");
            List<FoodSlabEntity> slabs = slabs(level);
            assertEquals(2, slabs.size());
            for (FoodSlabEntity slab : slabs) {
                // Each slab's rest is recomputed from the instance's own definition and anchor by
                // the slab's scene index, so its position must equal that pivot exactly.
                SceneGeometry.SlabRest rest = SceneGeometry.slabRest(inst.definition(), inst.anchor(), slab.sceneSlabIndex());
                assertEquals(rest.pivot(), slab.position());
                assertEquals(5, rest.state());
                assertEquals(inst.id(), slab.sceneInstanceId());
            }
        }
    }

    /**
     * Walks every entity in the level and keeps the food slabs; the returned list is unmodifiable.
     */
    private static List<FoodSlabEntity> slabs(ServerLevel level) {
        return StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(e -> e instanceof FoodSlabEntity).map(e -> (FoodSlabEntity) e).toList();
    }

    @Test
    void clipPreviewsPlayOutInFrontAndAMissingClipIsRefused() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // Yaw 0 faces +Z, so the preview anchor is placed ahead of the player along +Z.
            game.run("tp 0.5 64 0.5 0");
            has(game.run("/wamp scene clip keeper_full walk_slow 2"), "[feedback] Clip keeper_full/walk_slow started");
            // The player stands at z 0.5, so z 40.5 puts the anchor 40 blocks out.
            assertEquals(40.5, last().anchor().z(), 1e-9);
            // The default 0 passed to num means a missing walk_speed would fail this check instead
            // of passing silently.
            assertEquals(8.0, last().params().num("walk_speed", 0), 1e-9);
            // Facing -X: the anchor lies 10 blocks out on the ground there (a raised block), facing back.
            game.launcher().server().overworld().setBlock(new BlockPos(-10, 64, 0), Blocks.STONE.defaultBlockState(), 3);
            // Yaw 90 faces -X, toward the stone block just placed at x -10.
            game.run("tp 0.5 64 0.5 90");
            has(game.run("/wamp scene clip keeper_hand_r offer_food"), "[feedback] Clip keeper_hand_r/offer_food started");
            // x and z are rounded because the rotated offset carries float noise; y 65 is the top
            // of the stone at 64 and yaw 270 faces back toward the player. The two anchors are
            // compared through toString.
            assertEquals(new Anchor(-9.5, 65, 0.5, 270).toString(), round(last().anchor()).toString());

            RigAsset rig = ServerRigs.rig("keeper_hand_r");
            // The refusal lists the clip names in the rig's own key-set order, so the expected
            // text is built from the same map.
            assertEquals(List.of("[error] Asset keeper_hand_r has no clip nope; clips: " + rig.clips().keySet()),
                    game.run("/wamp scene clip keeper_hand_r nope"));
            has(game.run("/wamp scene clip bogus idle"), "[error] Asset error:");
            // Neither refused command adds an instance: only the two clips started above remain.
            assertEquals(2, MonsterPetsMod.scenes().instances().size());
        }
    }

    /**
     * Keeps six decimals of x and z; y and yaw are left as they are.
     */
    private static Anchor round(Anchor a) {
        return new Anchor(Math.round(a.x() * 1e6) / 1e6, a.y(), Math.round(a.z() * 1e6) / 1e6, a.yaw());
    }

    @Test
    void structureIsCarriedInAndPlacedFromTheStub() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerLevel level = game.launcher().server().overworld();
            game.run("tp 0.5 64 0.5 0");
            // The preview payload carries the new instance's id, and at this point nothing has
            // been placed yet.
            List<String> out = game.run("/wamp scene structure house");
            has(out, "[payload] wearemonsterpets:structure_preview StructurePreview[instanceId=" + last().id());
            has(out, "[feedback] Structure house on its way");
            assertEquals(0, blocksAround(level));
            out = game.run("tick 200");
            // After 200 ticks the placement feedback lists the structure's markers, one of them of
            // kind spawn, and the carrying scene stops.
            assertTrue(has(out, "[feedback] Structure house placed; markers: [").contains("kind=spawn"));
            has(out, "[payload] wearemonsterpets:scene_stop");
            // The box must hold exactly as many non-air blocks as the plan has solid ones, so
            // every planned block landed there and nothing else was left behind.
            int solid = StructureService.plan(game.launcher().server(), "house").solidBlocks().size();
            assertEquals(solid, blocksAround(level));
        }
    }

    /** Non-air blocks above the ground within 6 blocks of (0.5, 24.5), where the structure lands. */
    private static int blocksAround(ServerLevel level) {
        int n = 0;
        // The box spans x -6..6, y 64..79 and z 18..30: 13 × 16 × 13 = 2704 positions.
        for (int x = -6; x <= 6; x++) for (int y = 64; y < 80; y++) for (int z = 18; z <= 30; z++) {
            if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) n++;
        }
        return n;
    }

    @Test
    void listPauseResumeSeekAndStop() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // With nothing playing, pause still answers, with a count of 0.
            assertEquals(List.of("[feedback] Playback changed for 0 scenes"), game.run("/wamp scene pause"));
            // Two slabs give a 12.0 s timeline; 40 ticks is 2.00 s, and the 40 ticks spent paused
            // must not advance it.
            game.run("/wamp scene offer 2", "tick 40", "/wamp scene pause", "tick 40");
            String id = "#" + last().id() + " offer_food at ";
            assertTrue(game.run("/wamp scene list").contains("[feedback] " + id + "2.00/12.0 s (paused)"));
            game.run("/wamp scene resume", "tick 20");
            // The list is compared line by line for exact equality; a running scene's line ends
            // with a bare space where a paused one carries "(paused)". 20 ticks after resume take
            // it from 2.00 to 3.00 s.
            assertTrue(game.run("/wamp scene list").contains("[feedback] " + id + "3.00/12.0 s "));
            // Seeking to 4 s leaves the scene paused: 20 ticks later it still reads 4.00.
            game.run("/wamp scene seek 4", "tick 20");
            assertTrue(game.run("/wamp scene list").contains("[feedback] " + id + "4.00/12.0 s (paused)"));
            // After a forward seek the later events fire, the second slab's descent sound among them.
            has(game.run("/wamp scene resume", "tick 100"), "[sound] wearemonsterpets:story.hand_descend");

            // feedshort starts a second scene that carries the player, so stop must end two scenes
            // and release the carry.
            game.run("/wamp scene feedshort", "tick 5");
            assertTrue(PlayerCarryController.isCarried(game.launcher().player()));
            List<String> out = game.run("/wamp scene stop");
            assertEquals(2, out.stream().filter(l -> l.startsWith("[payload] wearemonsterpets:scene_stop")).count());
            assertTrue(out.contains("[feedback] All scenes stopped"));
            assertFalse(PlayerCarryController.isCarried(game.launcher().player()));
            // With no instances the list command prints this single line.
            assertEquals(List.of("[feedback] No scenes are playing"), game.run("/wamp scene list"));
        }
    }

    @Test
    void assetInfoAndAssetError() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            RigAsset rig = ServerRigs.rig("keeper_hand_r");
            // The expected line is built from the rig's own node count, socket names and clip
            // keys, so it follows the asset file.
            assertEquals(List.of("[feedback] Asset keeper_hand_r: " + rig.nodeCount() + " nodes, sockets "
                    + rig.socketNames() + ", clips " + rig.clips().keySet()), game.run("/wamp asset info keeper_hand_r"));
            // The long root reaches the same asset command, and an unknown asset is reported as an
            // error.
            has(game.run("/wearemonsterpets asset info bogus"), "[error] Asset error: ");
        }
    }

    @Test
    void bothRootsShareTheTreeAndNeedOpLevel() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // Play through the long root and pause through the short one act on the same instance,
            // so both roots lead into one command tree.
            game.run("/wearemonsterpets scene play offer_food", "tick 10", "/wamp scene pause");
            assertTrue(last().paused());
            // After the stop a Guest joins and later commands run as Guest.
            game.run("/wamp scene stop", "join Guest", "as Guest");
            // Permission level 0 sits below the operator level the commands require.
            game.launcher().player().setPermissionLevel(0);
            for (String root : List.of("/wamp", "/wearemonsterpets")) {
                // Each root answers with an error and starts nothing.
                has(game.run(root + " scene play offer_food"), "[error] ");
                assertTrue(MonsterPetsMod.scenes().instances().isEmpty());
            }
        }
    }
}
