package me.c356.wearemonsterpets.animation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Mutable evaluation state for a {@link RigAsset}: local TRS per node and the globals recomputed
 * from it, plus TRS-level blending and subtree rotation. One {@code Pose} can be reused and
 * re-evaluated in place.
 *
 * Local TRS is kept as a flat float array (10 floats per node: translation xyz, rotation xyzw,
 * scale xyz). All rotations use shortest-path quaternion slerp.
 */
public final class Pose {

    /**
     * Per node: [0..2] translation, [3..6] rotation xyzw, [7..9] scale; e.g. node 2's rotation
     * starts at 23.
     */
    private static final int STRIDE = 10;

    private final RigAsset rig;
    private final float[] local;
    private final Matrix4f[] global;

    public Pose(RigAsset rig) {
        this.rig = rig;
        this.local = new float[rig.nodeCount() * STRIDE];
        this.global = new Matrix4f[rig.nodeCount()];
        for (int i = 0; i < global.length; i++) global[i] = new Matrix4f();
        // Locals start at rest; globals stay identity until computeGlobals runs.
        setRest();
    }

    public RigAsset rig() {
        return rig;
    }

    /** Reset every node's local TRS to the rest pose. */
    public Pose setRest() {
        for (int i = 0; i < rig.nodeCount(); i++) {
            RigAsset.Node node = rig.node(i);
            int o = i * STRIDE;
            System.arraycopy(node.restTranslation(), 0, local, o, 3);
            System.arraycopy(node.restRotation(), 0, local, o + 3, 4);
            System.arraycopy(node.restScale(), 0, local, o + 7, 3);
        }
        return this;
    }

    /** Rest pose plus the sampled animation for a single clip. */
    public Pose sample(AnimationClip clip, float time) {
        // Resetting first makes nodes without a channel in this clip fall back to rest instead of
        // keeping an earlier sample.
        setRest();
        return apply(clip, time);
    }

    /** Overlay a clip's channels onto the current local TRS. */
    public Pose apply(AnimationClip clip, float time) {
        for (AnimationClip.Channel ch : clip.channels()) {
            int i = ch.node() * STRIDE + switch (ch.path()) {
                case TRANSLATION -> 0;
                case ROTATION -> 3;
                case SCALE -> 7;
            };
            // Writes ch.components() floats at i, so a channel's component count must fit its
            // path's slot.
            sampleChannel(ch, time, local, i);
        }
        return this;
    }

    /**
     * Sample one channel at {@code time} into {@code out[offset..offset+components)} (clamps
     * outside the keyed range; linear lerp / quaternion slerp; STEP holds the lower key).
     */
    public static void sampleChannel(AnimationClip.Channel ch, float time,
                                     float[] out, int offset) {
        float[] times = ch.times();
        float[] values = ch.values();
        int comps = ch.components();
        int n = times.length;
        // An empty channel leaves out untouched.
        if (n == 0) return;
        if (n == 1 || time <= times[0]) {
            System.arraycopy(values, 0, out, offset, comps);
            return;
        }
        if (time >= times[n - 1]) {
            System.arraycopy(values, (n - 1) * comps, out, offset, comps);
            return;
        }
        // After the clamps, times[0] < time < times[n-1], so k lies in 1..n-1 and a >= 0.
        int k = upperKey(times, time); // times[k-1] <= time < times[k]
        int a = k - 1;
        if (ch.interpolation() == AnimationClip.Interpolation.STEP) {
            System.arraycopy(values, a * comps, out, offset, comps);
            return;
        }
        float t0 = times[a];
        float t1 = times[k];
        // Example: times {0, 1, 2}, time 1.5 → a = 1, k = 2, u = 0.5. Equal key times give u = 0
        // instead of dividing by zero.
        float u = t1 > t0 ? (time - t0) / (t1 - t0) : 0f;
        int ao = a * comps;
        int bo = k * comps;
        if (ch.path() == AnimationClip.Path.ROTATION) {
            slerpShortest(values[ao], values[ao + 1], values[ao + 2], values[ao + 3],
                    values[bo], values[bo + 1], values[bo + 2], values[bo + 3],
                    u, out, offset);
        } else {
            for (int c = 0; c < comps; c++) {
                out[offset + c] = values[ao + c] + (values[bo + c] - values[ao + c]) * u;
            }
        }
    }

    /** Index of the first key strictly after {@code time}, searched in 1..times.length-1. times[0] < time here. */
    private static int upperKey(float[] times, float time) {
        int lo = 1;
        int hi = times.length - 1;
        // Lower-bound search for the first key greater than time; equal keys move lo past them.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= time) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /** Shortest-path slerp (nlerp for near-identical quaternions); writes the normalized result. */
    public static void slerpShortest(float ax, float ay, float az, float aw,
                                     float bx, float by, float bz, float bw,
                                     float u, float[] out, int offset) {
        float dot = ax * bx + ay * by + az * bz + aw * bw;
        // q and -q are the same rotation; flipping b keeps the blend on the shorter arc.
        if (dot < 0f) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
            dot = -dot;
        }
        final float s0;
        final float s1;
        // Near dot = 1, sin(theta) approaches 0 and the slerp weights would divide by almost
        // nothing.
        if (dot > 0.9995f) {
            // nearly parallel — normalized lerp is well-conditioned here
            s0 = 1f - u;
            s1 = u;
        } else {
            // Rounding can push dot slightly above 1, which would make acos return NaN.
            float theta = (float) Math.acos(Math.min(1f, dot));
            float sin = (float) Math.sin(theta);
            s0 = (float) Math.sin((1f - u) * theta) / sin;
            s1 = (float) Math.sin(u * theta) / sin;
        }
        float x = s0 * ax + s1 * bx;
        float y = s0 * ay + s1 * by;
        float z = s0 * az + s1 * bz;
        float w = s0 * aw + s1 * bw;
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        // A degenerate result falls back to the identity quaternion rather than dividing by ~0.
        if (len < 1e-8f) {
            x = 0f;
            y = 0f;
            z = 0f;
            w = 1f;
            len = 1f;
        }
        // The inputs are passed by value, so out may overlap either input quaternion, as blendFrom
        // relies on.
        out[offset] = x / len;
        out[offset + 1] = y / len;
        out[offset + 2] = z / len;
        out[offset + 3] = w / len;
    }

    /**
     * Blend this pose toward {@code from} by {@code weight} in 0..1 (0 → all {@code from},
     * 1 → all this pose): translation/scale lerp, rotation slerp. Both poses must share a rig.
     */
    public Pose blendFrom(Pose from, float weight) {
        if (from.rig != rig) {
            throw new IllegalArgumentException("blend between different rigs");
        }
        float w = Math.max(0f, Math.min(1f, weight));
        for (int i = 0; i < rig.nodeCount(); i++) {
            int o = i * STRIDE;
            for (int c = 0; c < 3; c++) {
                // Example: from 0, this 4, w 0.25 → 1.
                local[o + c] = from.local[o + c] + (local[o + c] - from.local[o + c]) * w;
                local[o + 7 + c] = from.local[o + 7 + c]
                        + (local[o + 7 + c] - from.local[o + 7 + c]) * w;
            }
            // from is the slerp start and this pose the end, so u = w matches the translation and
            // scale lerp.
            slerpShortest(from.local[o + 3], from.local[o + 4], from.local[o + 5], from.local[o + 6],
                    local[o + 3], local[o + 4], local[o + 5], local[o + 6], w, local, o + 3);
        }
        return this;
    }

    /**
     * Recompute globals from the current local TRS. A node with a {@code fixedMatrix} whose local
     * TRS is exactly its rest takes that matrix; other nodes recompose from their local TRS.
     */
    public Pose computeGlobals() {
        // Reads global[parent], so evaluationOrder must list each parent before its children.
        for (int i : rig.evaluationOrder()) {
            RigAsset.Node node = rig.node(i);
            Matrix4f m = global[i];
            int o = i * STRIDE;
            // Exact float equality with rest decides this, so any change to a node's local TRS
            // switches it to TRS composition.
            if (node.fixedMatrix() != null && !animatedLocal(i)) {
                m.set(node.fixedMatrix());
            } else {
                m.translationRotateScale(local[o], local[o + 1], local[o + 2],
                        local[o + 3], local[o + 4], local[o + 5], local[o + 6], local[o + 7], local[o + 8], local[o + 9]);
            }
            if (node.parent() >= 0) {
                // dest = m, so m becomes parentGlobal * m in place.
                global[node.parent()].mul(m, m); // global = parent global * local
            }
        }
        return this;
    }

    /** Does the local TRS differ from the node's rest TRS (i.e. is this node animated here)? */
    private boolean animatedLocal(int node) {
        RigAsset.Node n = rig.node(node);
        int o = node * STRIDE;
        for (int c = 0; c < 3; c++) {
            if (local[o + c] != n.restTranslation()[c] || local[o + 7 + c] != n.restScale()[c]) {
                return true;
            }
        }
        for (int c = 0; c < 4; c++) {
            if (local[o + 3 + c] != n.restRotation()[c]) return true;
        }
        return false;
    }

    /**
     * Rotates a node's whole subtree (incl. itself) about the axis through the node's CURRENT
     * global origin, acting on the global matrices only; local TRS data is untouched. Call after
     * {@link #computeGlobals()}. No-op for angle 0.
     */
    public Pose rotateSubtree(int node, float angleRad, float ax, float ay, float az) {
        if (angleRad == 0f) return this;
        Vector3f p = global[node].getTranslation(new Vector3f());
        // T(p)·R·T(-p) rotates about the pivot p rather than the world origin.
        Matrix4f m = new Matrix4f().translation(p).rotate(angleRad, ax, ay, az)
                .translate(-p.x, -p.y, -p.z);
        for (int i = 0; i < global.length; i++) {
            // Premultiplying applies the rotation in world space after each global. Only globals
            // change, so the next computeGlobals discards it.
            if (isSelfOrDescendant(i, node)) m.mul(global[i], global[i]);
        }
        return this;
    }

    private boolean isSelfOrDescendant(int i, int ancestor) {
        // Walks parent links until the root's negative parent index.
        for (int n = i; n >= 0; n = rig.node(n).parent()) {
            if (n == ancestor) return true;
        }
        return false;
    }

    // --- access -----------------------------------------------------------------------------

    /** Global matrix of a node. Populated by {@link #computeGlobals()}. */
    public Matrix4f global(int node) {
        // Returns the live matrix; changing it changes this pose's globals.
        return global[node];
    }

    /** Local TRS [t(3), r(4 xyzw), s(3)] snapshot. */
    public float[] localTrs(int node) {
        float[] out = new float[STRIDE];
        System.arraycopy(local, node * STRIDE, out, 0, STRIDE);
        return out;
    }

    public void setLocalTrs(int node, float[] trs) {
        // trs needs at least 10 floats; the rotation is stored as given, not normalized.
        System.arraycopy(trs, 0, local, node * STRIDE, STRIDE);
    }

    /**
     * Fill {@code out} with this pose's skin matrices: {@code globalMatrix(joint) * invBindMatrix},
     * 16 floats per joint, column-major. Requires globals populated ({@link #computeGlobals()}).
     */
    public void skinMatrices(RigAsset.Skin skin, float[] out) {
        Matrix4f ibm = new Matrix4f();
        Matrix4f res = new Matrix4f();
        int[] joints = skin.joints();
        for (int j = 0; j < joints.length; j++) {
            // Reads joint j's inverse bind matrix as 16 column-major floats starting at j*16.
            ibm.set(skin.inverseBindMatrices(), j * 16);
            global[joints[j]].mul(ibm, res);
            // out must hold at least joints.length * 16 floats.
            res.get(out, j * 16);
        }
    }

    public Pose copyFrom(Pose other) {
        if (other.rig != rig) {
            throw new IllegalArgumentException("copy between different rigs");
        }
        // Copies local TRS only; globals stay stale until computeGlobals runs.
        System.arraycopy(other.local, 0, local, 0, local.length);
        return this;
    }
}
