package me.c356.wearemonsterpets.scene;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Conversion from Blender space to glTF/renderer space, and the builder of socket-relative matrices.
 *
 * <p>Frame: Blender Z-up → glTF Y-up. {@code C} maps Blender (x, y, z) to glTF (x, z, -y), which is a proper rotation
 * (det = +1, a turn about X: Blender +Y → glTF -Z, Blender +Z up → glTF +Y up). Pose matrices convert as
 * {@code C·M·C⁻¹}; points convert as {@code (x, z, -y)}.
 */
public final class BlenderGltf {

    private BlenderGltf() {
    }

    /** Blender → glTF axis matrix (det = +1): {@code (x, y, z) -> (x, z, -y)}. */
    private static final Matrix4f C = new Matrix4f(
            1f, 0f, 0f, 0f,
            0f, 0f, -1f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f);

    /**
     * C is a rotation, so its inverse is its transpose; it is computed once and shared.
     */
    private static final Matrix4f C_INV = new Matrix4f(C).invert();

    /** Convert a Blender 4x4 pose matrix to glTF space: {@code C·M·C⁻¹}. */
    public static Matrix4f matrix(float[][] blenderRowMajor) {
        Matrix4f m = new Matrix4f();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m.set(c, r, blenderRowMajor[r][c]); // JOML is column-major: c is the column
            }
        }
        // Conjugation expresses the same transform in glTF axes. C·M alone would convert only the
        // output side.
        return new Matrix4f(C).mul(m).mul(C_INV);
    }

    /** Convert a Blender point to glTF space. */
    public static Vector3f point(float x, float y, float z) {
        // Example: Blender (0, 1, 0), forward, becomes glTF (0, 0, -1).
        return new Vector3f(x, z, -y);
    }

    /**
     * The portion's socket-relative matrix in Blender space, row-major.
     */
    public static final float[][] PORTION_RELATIVE_BLENDER = {
            {-4.371139E-8f, 1f, 0f, 0.2f},
            {-1f, -4.371139E-8f, 0f, 0.05f},
            {0f, 0f, 1f, -0.14f},
            {0f, 0f, 0f, 1f},
    };

    /**
     * A row-major array copied unchanged into a JOML matrix, without axis conversion.
     */
    public static Matrix4f raw(float[][] blenderRowMajor) {
        Matrix4f m = new Matrix4f();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m.set(c, r, blenderRowMajor[r][c]);
            }
        }
        return m;
    }

    /** A Blender socket matrix followed by the glTF → Blender axis change: {@code M · C⁻¹}. */
    public static Matrix4f socketRelative(float[][] blenderMetres) {
        // Only the input side is converted. The result takes glTF-space points into the
        // Blender-space socket frame.
        return raw(blenderMetres).mul(C_INV);
    }

    /** Column-major float[16] of the portion's socket-relative matrix. */
    public static float[] portionRelative() {
        // JOML's get(float[]) writes column-major, so the translation ends up at indices 12 to 14.
        return socketRelative(PORTION_RELATIVE_BLENDER).get(new float[16]);
    }

    /**
     * Where the free edge of the portion sits in the socket's local frame.
     */
    public static final Vector3f PORTION_FREE_EDGE_IN_SOCKET = new Vector3f(0.4f, 0f, -0.07f);

    /**
     * Slab socket: a translation of (0, 0, -0.14) followed by the glTF → Blender axis change.
     */
    public static Matrix4f slabRelative() {
        // Example: glTF (0, 1, 0) becomes Blender (0, 0, 1) through C⁻¹, then (0, 0, 0.86) after
        // the translation.
        return new Matrix4f().translation(0f, 0f, -0.14f).mul(C_INV);
    }
}
