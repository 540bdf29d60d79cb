/*
 * Tests the rules under the scene commands: SceneParams encoding and integer reads, offer
 * durations from SceneLibrary, Anchor rotation of local offsets, slab rest spacing in
 * SceneGeometry, and the keepers clearing soft blocks near an offer. Only the last test runs a
 * TestGame; the others call the classes directly.
 */
package me.c356.wearemonsterpets.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import me.c356.wearemonsterpets.WithoutStory;
import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.story.StorySession;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The rules the scene commands rest on: params, anchors, playback time, soft block clearing. */
class SceneRulesTest extends WithoutStory {
    @Test
    void paramsTravelRoundAndClampTheOffer() {
        // integer() rounds half up: 2.5 reads as 3 and -2.5 as -2.
        SceneParams p = SceneParams.builder().num("slabs", 2.5).num("drop0", -2.5).str("asset", "keeper_full").build();
        FriendlyByteBuf buf = new FriendlyByteBuf();
        p.write(buf);
        SceneParams back = SceneParams.read(buf);
        assertEquals(p.numbers(), back.numbers());
        assertEquals(3, back.integer("slabs", 1));
        assertEquals(-2, back.integer("drop0", 0));
        // A missing key returns the given default.
        assertEquals(7, back.integer("missing", 7));

        // The buffer holds only an entry count of 65 and no entries; read refuses that count.
        FriendlyByteBuf many = new FriendlyByteBuf().writeVarInt(65);
        assertThrows(IllegalArgumentException.class, () -> SceneParams.read(many));

        // The offer lasts 7 s plus 2.5 s per slab: 0 slabs give 7 s, 10 give 32 s, and 2 give the
        // 12 s seen by the list command.
        assertEquals(7.0f, SceneLibrary.build("offer_food", SceneParams.builder().num("slabs", 0).build()).duration());
        assertEquals(32.0f, SceneLibrary.build("offer_food", SceneParams.builder().num("slabs", 10).build()).duration());
        assertThrows(IllegalArgumentException.class, () -> SceneLibrary.build("nope", SceneParams.EMPTY));
    }

    @Test
    void anchorsTurnLocalOffsetsAndSlabRests() {
        // Yaw 90 turns local forward (+z) into world -x: one block forward of (10, 64, 20) is (9,
        // 64, 20), and a local forward direction reads as world yaw 90.
        Anchor a = new Anchor(10, 64, 20, 90);
        Vector3d fwd = a.toWorld(0, 0, 1);
        assertEquals(9, fwd.x, 1e-9);
        assertEquals(20, fwd.z, 1e-9);
        assertEquals(90, a.worldYawOf(0, 1), 1e-4);

        SceneDefinition two = SceneLibrary.build("offer_food", SceneParams.builder().num("slabs", 2).build());
        Vec3 p0 = SceneGeometry.slabRest(two, a, 0).pivot();
        Vec3 p1 = SceneGeometry.slabRest(two, a, 1).pivot();
        // Adjacent rests differ by OFFER_SPACING along the anchor's local x axis, rotated into
        // world space by the anchor's matrix.
        Vector3d x = a.toMatrix().transformDirection(new Vector3d(SceneLibrary.OFFER_SPACING, 0, 0));
        assertEquals(x.x, p1.x - p0.x, 1e-4);
        assertEquals(x.z, p1.z - p0.z, 1e-4);
        // A two-slab offer has rests only for indices 0 and 1.
        assertThrows(IllegalArgumentException.class, () -> SceneGeometry.slabRest(two, a, 2));
    }

    @Test
    void keepersClearSoftBlocksButNotProtectedOrSolidOnes() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerLevel level = game.launcher().server().overworld();
            // Soft blocks sit around the offer spot; kept lies inside a marked structure, stone is
            // solid, the torch is not cleared either, and far lies 6 blocks out along x.
            BlockPos bush = new BlockPos(0, 64, 8), web = new BlockPos(1, 64, 8), cane = new BlockPos(-1, 64, 8),
                    berry = new BlockPos(0, 65, 8), kept = new BlockPos(0, 64, 9), stone = new BlockPos(1, 64, 7),
                    torch = new BlockPos(-1, 64, 7), far = new BlockPos(6, 64, 8);
            set(level, bush, Blocks.DEAD_BUSH, web, Blocks.COBWEB, cane, Blocks.SUGAR_CANE, berry, Blocks.SWEET_BERRY_BUSH,
                    kept, Blocks.DEAD_BUSH, stone, Blocks.STONE, torch, Blocks.TORCH, far, Blocks.DEAD_BUSH);
            // Story structures are protected by their min/max markers.
            StorySession.get(game.launcher().server()).markers.putAll(Map.of("house:min", kept, "house:max", kept));
            // Ten ticks into the offer the keepers have cleared the soft blocks in reach.
            game.run("tp 0.5 64 0.5 0", "/wamp scene play offer_food", "tick 10");
            for (BlockPos p : List.of(bush, web, cane, berry)) assertTrue(level.getBlockState(p).isAir(), p::toString);
            for (BlockPos p : List.of(kept, stone, torch, far)) assertTrue(!level.getBlockState(p).isAir(), p::toString);
        }
    }

    /**
     * Takes alternating position and block arguments; an odd count throws
     * ArrayIndexOutOfBoundsException and a wrong type ClassCastException.
     */
    private static void set(ServerLevel level, Object... posAndBlock) {
        for (int i = 0; i < posAndBlock.length; i += 2) {
            level.setBlock((BlockPos) posAndBlock[i], ((Block) posAndBlock[i + 1]).defaultBlockState(), 3);
        }
    }
}
