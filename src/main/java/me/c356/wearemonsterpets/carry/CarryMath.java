package me.c356.wearemonsterpets.carry;

import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneDefinition;
import me.c356.wearemonsterpets.scene.SceneGeometry;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Seat math for the carry scenes. The rider follows the carrying actor's
 * socket world position directly, eased from the ground pose on lift-off and
 * toward the release point at the end of the carry.
 */
public final class CarryMath {
    private CarryMath() {}

    /**
     * Zero-based index to a one-based bone name, e.g. index 0 gives "socket_player_01" and index 2
     * gives "socket_player_03".
     */
    public static String socketName(int socketIndex) {
        return "socket_player_0" + (socketIndex + 1);
    }

    /**
     * Smoothstep after clamping u to [0, 1]. Its slope is zero at both ends, so eased motion
     * starts and stops without a jump. For example, 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    public static double smooth(double u) {
        u = Math.max(0, Math.min(1, u));
        return u * u * (3 - 2 * u);
    }

    /**
     * World seat position for a carry scene at time {@code t} (seconds), for
     * the carrying actor of {@code def}. Before liftFrom the rider stands at
     * {@code groundScene}; between liftFrom and liftEnd it eases to the socket;
     * it stays on the socket until stepOffBegin, then follows a short arc to
     * {@code releaseScene}, reached at onSupport. Scene-local points are mapped
     * through the anchor.
     */
    public static Vec3 seatPosition(SceneDefinition def, Anchor anchor, int socketIndex, float t,
            Vec3 groundScene, Vec3 releaseScene) {
        SceneDefinition.CarrySpec carry = def.carry();
        Matrix4d anchorMatrix = anchor.toMatrix();
        Vector3d ground = anchorMatrix.transformPosition(new Vector3d(
                groundScene.x, groundScene.y, groundScene.z));
        Vector3d release = anchorMatrix.transformPosition(new Vector3d(
                releaseScene.x, releaseScene.y, releaseScene.z));
        // Without a carry spec the rider always stays on the ground seat, at any t.
        if (carry == null || t < carry.liftFrom()) {
            return new Vec3(ground.x, ground.y, ground.z);
        }
        // Past onSupport the seat is pinned to the release point, even if the socket can no longer
        // be resolved.
        if (t >= carry.onSupport()) {
            return new Vec3(release.x, release.y, release.z);
        }
        Matrix4d socket = SceneGeometry.socketWorld(def, anchor, carry.actorRole(), socketName(socketIndex), t);
        // With no socket to follow, the seat snaps to the ground point before step-off and to the
        // release point after it.
        if (socket == null) {
            return new Vec3(t < carry.stepOffBegin() ? ground.x : release.x,
                    t < carry.stepOffBegin() ? ground.y : release.y,
                    t < carry.stepOffBegin() ? ground.z : release.z);
        }
        Vector3d socketPos = socket.getTranslation(new Vector3d());
        if (t < carry.liftEnd()) {
            // A zero-length lift window never reaches this division, because t >= liftFrom and t <
            // liftEnd cannot both hold.
            double u = smooth((t - carry.liftFrom()) / (carry.liftEnd() - carry.liftFrom()));
            Vector3d p = new Vector3d(ground).lerp(socketPos, u);
            return new Vec3(p.x, p.y, p.z);
        }
        if (t < carry.stepOffBegin()) {
            return new Vec3(socketPos.x, socketPos.y, socketPos.z);
        }
        // Reaching here needs stepOffBegin <= t < onSupport, so the divisor is always positive.
        double u = smooth((t - carry.stepOffBegin()) / (carry.onSupport() - carry.stepOffBegin()));
        Vector3d p = new Vector3d(socketPos).lerp(release, u);
        // The hop peaks at 0.45 blocks when u = 0.5 and is zero at u = 0 and u = 1, so both ends
        // meet the socket and the release point exactly.
        p.y += 0.45 * Math.sin(Math.PI * u);
        return new Vec3(p.x, p.y, p.z);
    }
}
