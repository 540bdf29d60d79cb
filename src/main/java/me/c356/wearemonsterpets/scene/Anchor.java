package me.c356.wearemonsterpets.scene;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * A scene anchor: world position plus yaw about the vertical axis.
 *
 * <p>Convention: yaw in degrees, applied as R_y(-yaw).
 */
public record Anchor(double x, double y, double z, float yaw) {

    /** The anchor's local frame as a world matrix: T(x,y,z) * R_y(-yaw) (writes into {@code dest}). */
    public Matrix4d toMatrix(Matrix4d dest) {
        // This matches ActorTrack.placementMatrix, where yaw is also applied as R_y(-yaw).
        return dest.translation(x, y, z).rotateY(Math.toRadians(-yaw));
    }

    public Matrix4d toMatrix() {
        return toMatrix(new Matrix4d());
    }

    /** World position of a POINT given in this anchor's local frame. */
    public Vector3d toWorld(double lx, double ly, double lz) {
        return toMatrix().transformPosition(new Vector3d(lx, ly, lz));
    }

    /**
     * World yaw in degrees of a horizontal DIRECTION given in this anchor's local frame.
     */
    public float worldYawOf(double dx, double dz) {
        Vector3d d = toMatrix().transformDirection(new Vector3d(dx, 0, dz));
        // Local +Z maps to (-sin yaw, 0, cos yaw), so atan2(-x, z) returns the anchor's own yaw
        // for a forward direction.
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /** The same anchor moved by an offset given in its local frame, keeping the yaw. */
    public Anchor withOffset(double lx, double ly, double lz) {
        // The offset turns with the anchor. At yaw 90, local (0, 0, 1) moves the anchor by (-1, 0,
        // 0) in world space.
        Vector3d w = toWorld(lx, ly, lz);
        return new Anchor(w.x, w.y, w.z, yaw);
    }
}
