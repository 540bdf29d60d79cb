/*
 * Checks FeedingRules.slabStates and CarryMath without running a game. One test pins how a group
 * total is turned into slab states under two modes. The other builds the force_feed scene and
 * checks the seat position at phase boundaries and phase midpoints against world-space ground,
 * socket and release points.
 */
package me.c356.wearemonsterpets.carry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneDefinition;
import me.c356.wearemonsterpets.scene.SceneGeometry;
import me.c356.wearemonsterpets.scene.SceneLibrary;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.story.FeedingRules;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The rules forced feeding rests on: who is forced and when, how much food, and where the seat is. */
class CarryRulesTest {
    @Test
    void slabStatesSplitTheGroupTotalIntoFullSlabsAndATail() {
        // With "exact" these cases end in a smaller last entry. "integration_full_slabs" turns the
        // same {3, 3} input into two entries of 8. A first argument of 0 with {1, 2} produces a
        // single entry.
        assertArrayEquals(new int[] {8, 7}, FeedingRules.slabStates(3, new int[] {3, 6}, "exact"));
        assertArrayEquals(new int[] {8, 4}, FeedingRules.slabStates(3, new int[] {3, 3}, "exact"));
        assertArrayEquals(new int[] {8, 8}, FeedingRules.slabStates(3, new int[] {3, 3}, "integration_full_slabs"));
        assertArrayEquals(new int[] {4}, FeedingRules.slabStates(0, new int[] {1, 2}, "exact"));
    }

    private static void near(Vector3d expected, Vec3 actual) {
        // Positions must agree within 1e-4, and the message lambda is only built when the
        // assertion fails.
        assertEquals(0, expected.distance(actual.x, actual.y, actual.z), 1e-4, () -> expected + " vs " + actual);
    }

    @Test
    void theSeatEasesFromTheGroundOntoTheSocketAndHopsToTheRelease() {
        SceneDefinition def = SceneLibrary.build("force_feed", SceneParams.builder().num("n", 1).build());
        SceneDefinition.CarrySpec c = def.carry();
        Anchor anchor = new Anchor(10, 64, -5, 90);
        Vec3 ground = new Vec3(0.5, 0, 1);
        Vec3 release = new Vec3(0, 0, -3.6);
        // The same local offsets are mapped through the anchor matrix so the expected world points
        // match what seatPosition derives from the local Vec3 values.
        Vector3d groundW = anchor.toMatrix().transformPosition(new Vector3d(0.5, 0, 1));
        Vector3d releaseW = anchor.toMatrix().transformPosition(new Vector3d(0, 0, -3.6));
        // Just before liftFrom the seat is still on the ground point, and at onSupport it is
        // exactly on the release point.
        near(groundW, CarryMath.seatPosition(def, anchor, 0, c.liftFrom() - 0.1f, ground, release));
        near(releaseW, CarryMath.seatPosition(def, anchor, 0, c.onSupport(), ground, release));
        // Midpoints of the lift, the hold and the step-off phases, in that order.
        float[] at = {(c.liftFrom() + c.liftEnd()) / 2, (c.liftEnd() + c.stepOffBegin()) / 2,
                (c.stepOffBegin() + c.onSupport()) / 2};
        Vector3d[] expected = new Vector3d[3];
        for (int i = 0; i < 3; i++) {
            expected[i] = SceneGeometry.socketWorld(def, anchor, c.actorRole(), CarryMath.socketName(0), at[i])
                    .getTranslation(new Vector3d());
        }
        // lerp mutates in place. Mid-lift expects halfway from socket to ground, mid-hold the
        // socket itself, and mid-step-off halfway to release raised 0.45 for the hop.
        expected[0].lerp(groundW, 0.5);
        expected[2].lerp(releaseW, 0.5).add(0, 0.45, 0);
        for (int i = 0; i < 3; i++) near(expected[i], CarryMath.seatPosition(def, anchor, 0, at[i], ground, release));
        // 0.15625 equals 3t²−2t³ at t = 0.25 (0.1875 − 0.03125), and an input of 3 comes back as
        // 1.0, so values past the end are held at 1.
        assertEquals(0.15625, CarryMath.smooth(0.25), 1e-12);
        assertEquals(1.0, CarryMath.smooth(3.0));
        // Socket names are zero-based in index: 2 gives the third player socket.
        assertEquals("socket_player_03", CarryMath.socketName(2));
    }
}
