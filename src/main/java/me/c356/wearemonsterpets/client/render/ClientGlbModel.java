package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import me.c356.wearemonsterpets.animation.AnimationClip;
import me.c356.wearemonsterpets.animation.MeshAsset;
import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.client.render.gpu.GpuGlbModel;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A loaded model's render-ready bundle: one solid {@link RenderType} per
 * primitive, plus reusable skinned-output buffers per primitive.
 *
 * <p>The model is rendered from an already-posed {@link Pose}; this class only
 * writes the skinned transform into a {@code VertexConsumer}.
 */
public final class ClientGlbModel {

    private final String assetId;
    private final RigAsset rig;
    private final MeshAsset mesh;
    private final RenderType[] primitiveRenderTypes;
    /** Reused per-frame: skinned positions + normals, one array per primitive. */
    private final float[][] skinnedPositions;
    private final float[][] skinnedNormals;
    /** Scratch joint-matrix arrays, one per skin. */
    private final float[][] skinMatrices;
    private final Pose restPose;
    /**
     * Farthest a vertex lies from its heaviest joint's bind position. Lets
     * {@link #clipBounds} fit the pose bones instead of skinning every vertex.
     * Unskinned meshes contribute their distance from the origin instead.
     */
    private final float skinRadius;
    /**
     * The one node each vertex's lighting follows: its heaviest-weight joint,
     * or the primitive's node for unskinned meshes.
     */
    private final int[][] vertexLightNode;

    /**
     * Memoized clip bounds keyed by clip name, with null stored under "". Only the synchronized
     * clipBounds method touches it.
     */
    private final Map<String, float[]> clipBounds = new HashMap<>();
    private GpuGlbModel gpu;

    public ClientGlbModel(String assetId, RigAsset rig, MeshAsset mesh, List<Identifier> materialTextures) {
        this.assetId = assetId;
        this.rig = rig;
        this.mesh = mesh;

        List<MeshAsset.Primitive> prims = mesh.primitives();
        this.primitiveRenderTypes = new RenderType[prims.size()];
        // Packed ARGB baseColorFactor per primitive, multiplied into every vertex color at emit
        // time.
        this.primitiveColors = new int[prims.size()];
        this.skinnedPositions = new float[prims.size()][];
        this.skinnedNormals = new float[prims.size()][];
        for (int i = 0; i < prims.size(); i++) {
            MeshAsset.Primitive p = prims.get(i);
            // no texture is a white texture times the baseColorFactor (the factor
            // rides the vertex color below)
            Identifier tex = p.material() >= 0 ? materialTextures.get(p.material()) : null;
            primitiveRenderTypes[i] = MonsterPetsRenderTypes.glbSolid(tex != null ? tex : MonsterPetsRenderTypes.WHITE);
            // baseColorFactor rides the vertex color, not a uniform
            float[] f = p.material() >= 0 ? mesh.materials().get(p.material()).baseColorFactor()
                    : new float[] {1, 1, 1, 1};
            // The factor is stored RGBA but colorFromFloat takes alpha first. For example, {1,
            // 0.5, 0.5, 1} gives an opaque pink.
            this.primitiveColors[i] = ARGB.colorFromFloat(f[3], f[0], f[1], f[2]);
            // Three floats per vertex. Sized once here, then overwritten by every emitPrimitive
            // call for this primitive, so calls must not overlap.
            skinnedPositions[i] = new float[p.vertexCount() * 3];
            skinnedNormals[i] = new float[p.vertexCount() * 3];
        }
        this.skinMatrices = new float[rig.skins().length][];
        for (int s = 0; s < rig.skins().length; s++) {
            // 16 floats per joint, one column-major 4x4 matrix. Shared by every primitive bound to
            // the same skin.
            skinMatrices[s] = new float[rig.skins()[s].jointCount() * 16];
        }
        // Built once and handed out as-is by restPose, so callers share this instance.
        this.restPose = new Pose(rig).setRest().computeGlobals();
        this.skinRadius = computeSkinRadius();
        this.vertexLightNode = new int[prims.size()][];
        for (int i = 0; i < prims.size(); i++) {
            MeshAsset.Primitive p = prims.get(i);
            int[] nodes = new int[p.vertexCount()];
            if (p.skinned()) {
                int[] joints = rig.skins()[p.skin()].joints();
                for (int v = 0; v < p.vertexCount(); v++) {
                    // Strict > means ties go to the earlier slot, and a vertex with all-zero
                    // weights still picks slot 0. best is a skin-local joint index; joints[best]
                    // maps it to a node.
                    int best = 0;
                    float bw = -1f;
                    for (int k = 0; k < 4; k++) {
                        if (p.weights()[v * 4 + k] > bw) {
                            bw = p.weights()[v * 4 + k];
                            best = p.joints()[v * 4 + k];
                        }
                    }
                    nodes[v] = joints[best];
                }
            } else {
                // Every vertex of a rigid primitive follows the primitive's own node.
                Arrays.fill(nodes, p.node());
            }
            vertexLightNode[i] = nodes;
        }
    }

    /** Nodes whose light {@link #emitPrimitive} may read through {@code nodeLight}. */
    public Set<Integer> lightNodes() {
        // TreeSet yields each node once, in ascending order.
        Set<Integer> out = new TreeSet<>();
        for (int[] nodes : vertexLightNode) {
            for (int n : nodes) out.add(n);
        }
        return out;
    }

    private float computeSkinRadius() {
        float r = 0f;
        Matrix4f inv = new Matrix4f();
        Vector3f jp = new Vector3f();
        for (MeshAsset.Primitive p : mesh.primitives()) {
            float[] pos = p.positions();
            if (!p.skinned()) {
                for (int v = 0; v < p.vertexCount(); v++) {
                    r = Math.max(r, (float) Math.sqrt(pos[v * 3] * pos[v * 3] + pos[v * 3 + 1] * pos[v * 3 + 1]
                            + pos[v * 3 + 2] * pos[v * 3 + 2]));
                }
                continue;
            }
            RigAsset.Skin skin = rig.skins()[p.skin()];
            float[] jointPos = new float[skin.jointCount() * 3];
            for (int j = 0; j < skin.jointCount(); j++) {
                // Inverting the inverse bind matrix gives the joint's bind transform; its
                // translation is the joint's bind position.
                inv.set(skin.inverseBindMatrices(), j * 16).invert().getTranslation(jp);
                jointPos[j * 3] = jp.x;
                jointPos[j * 3 + 1] = jp.y;
                jointPos[j * 3 + 2] = jp.z;
            }
            for (int v = 0; v < p.vertexCount(); v++) {
                int best = 0;
                float bw = -1f;
                for (int k = 0; k < 4; k++) {
                    if (p.weights()[v * 4 + k] > bw) {
                        bw = p.weights()[v * 4 + k];
                        best = p.joints()[v * 4 + k];
                    }
                }
                // best is a skin-local joint index here, matching how jointPos is laid out.
                float dx = pos[v * 3] - jointPos[best * 3];
                float dy = pos[v * 3 + 1] - jointPos[best * 3 + 1];
                float dz = pos[v * 3 + 2] - jointPos[best * 3 + 2];
                r = Math.max(r, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
        }
        // Maximum over all primitives; 0 for a mesh with no vertices.
        return r;
    }

    /**
     * Axis-aligned bounds of every bone over a clip, padded by the skin radius
     * so vertices stay inside. Sampled every 0.1 time units; without a clip the
     * rest pose is used. Memoized per clip name.
     */
    public synchronized float[] clipBounds(String clipName) {
        return clipBounds.computeIfAbsent(clipName == null ? "" : clipName, name -> {
            float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                    -Float.MAX_VALUE};
            Pose pose = new Pose(rig);
            // An unknown clip name falls back to the rest pose, like a null name.
            AnimationClip clip = name.isEmpty() || !rig.hasClip(name) ? null : rig.clip(name);
            float dur = clip == null ? 0f : clip.duration();
            Vector3f v = new Vector3f();
            // The 1e-4 slack keeps the last step despite float drift. Math.min clamps it to dur.
            // For dur 1.0 that is 11 samples, t = 0, 0.1, ..., 1.0.
            for (float t = 0f; t <= dur + 1e-4f; t += 0.1f) {
                if (clip == null) pose.setRest().computeGlobals();
                else pose.sample(clip, Math.min(t, dur)).computeGlobals();
                for (int n = 0; n < rig.nodeCount(); n++) {
                    pose.global(n).getTranslation(v);
                    b[0] = Math.min(b[0], v.x);
                    b[1] = Math.min(b[1], v.y);
                    b[2] = Math.min(b[2], v.z);
                    b[3] = Math.max(b[3], v.x);
                    b[4] = Math.max(b[4], v.y);
                    b[5] = Math.max(b[5], v.z);
                }
                // The rest pose doesn't change over time, so one sample is enough.
                if (clip == null) break;
            }
            // Bones give only joint origins, so the box grows by skinRadius on each side. For
            // example, bones spanning y 0..2 with radius 0.5 give y -0.5..2.5.
            for (int i = 0; i < 3; i++) {
                b[i] -= skinRadius;
                b[3 + i] += skinRadius;
            }
            return b;
        });
    }

    public String assetId() {
        return assetId;
    }

    /** The attached GPU copy of this model, or null if none is attached. */
    public GpuGlbModel gpu() {
        return gpu;
    }

    void attachGpu(GpuGlbModel model) {
        this.gpu = model;
    }

    /**
     * Safe to call twice, because gpu is cleared after closing.
     */
    void close() {
        if (gpu != null) {
            gpu.close();
            gpu = null;
        }
    }

    public RigAsset rig() {
        return rig;
    }

    public MeshAsset mesh() {
        return mesh;
    }

    public Pose restPose() {
        return restPose;
    }

    public int primitiveCount() {
        return primitiveRenderTypes.length;
    }

    public RenderType renderType(int primitive) {
        return primitiveRenderTypes[primitive];
    }

    /**
     * Emit one primitive: re-skin its vertices with the given pose, transform by
     * {@code toView}, and write solid vertices. {@code light} is every vertex's
     * packed lightmap coords.
     */
    public void emitPrimitive(
            int primIndex,
            VertexConsumer out,
            Matrix4f toView,
            Pose pose,
            int light,
            int overlay,
            float brightness
    ) {
        emitPrimitive(primIndex, out, toView, pose, null, light, overlay, brightness);
    }

    /**
     * With {@code nodeLight} (one packed lightmap coord per node, see
     * {@link #lightNodes}), each vertex reads the light of the node it is
     * weighted to. {@code light} is used when {@code nodeLight} is null.
     */
    public void emitPrimitive(
            int primIndex,
            VertexConsumer out,
            Matrix4f toView,
            Pose pose,
            int[] nodeLight,
            int light,
            int overlay,
            float brightness
    ) {
        emitPrimitive(primIndex, out, toView, pose, nodeLight, light, brightness, GlbFx.NONE);
    }

    public void emitPrimitive(
            int primIndex,
            VertexConsumer out,
            Matrix4f toView,
            Pose pose,
            int[] nodeLight,
            int light,
            float brightness,
            GlbFx fx
    ) {
        // Tint defaults to 0.
        emitPrimitive(primIndex, out, toView, pose, nodeLight, light, brightness, fx, 0f);
    }

    /** {@code tint} 0..1 is packed into the upper 16 bits of the overlay coords. */
    public void emitPrimitive(
            int primIndex,
            VertexConsumer out,
            Matrix4f toView,
            Pose pose,
            int[] nodeLight,
            int light,
            float brightness,
            GlbFx fx,
            float tint
    ) {
        MeshAsset.Primitive p = mesh.primitives().get(primIndex);
        float[] outPos = skinnedPositions[primIndex];
        float[] outNrm = skinnedNormals[primIndex];
        float[] pos = p.positions();
        float[] nrm = p.normals();
        int vc = p.vertexCount();

        if (p.skinned()) {
            float[] sm = skinMatrices[p.skin()];
            // Fills the per-skin scratch array with this pose's joint matrices.
            pose.skinMatrices(rig.skins()[p.skin()], sm);
            // fold the view transform into every joint matrix, so a vertex
            // costs one matrix apply per joint weight
            Matrix4f tmp = new Matrix4f();
            Matrix4f res = new Matrix4f();
            int joints = sm.length / 16;
            float[] combined = new float[joints * 16];
            for (int j = 0; j < joints; j++) {
                tmp.set(sm, j * 16);
                // res = toView * joint, so the joint transform is applied first and the view
                // transform last.
                toView.mul(tmp, res);
                res.get(combined, j * 16);
            }
            // linear blend skinning, flattened to raw arrays. Normals use the
            // top-left 3x3 and are renormalized.
            int[] jidx = p.joints();
            float[] w = p.weights();
            for (int v = 0; v < vc; v++) {
                float px = pos[v * 3], py = pos[v * 3 + 1], pz = pos[v * 3 + 2];
                // A primitive without normals uses +Y for every vertex.
                float nx = nrm == null ? 0 : nrm[v * 3], ny = nrm == null ? 1 : nrm[v * 3 + 1], nz = nrm == null ? 0 : nrm[v * 3 + 2];
                float rx = 0, ry = 0, rz = 0, qx = 0, qy = 0, qz = 0;
                for (int k = 0; k < 4; k++) {
                    float wk = w[v * 4 + k];
                    // Zero-weight slots are skipped before their joint index is read.
                    if (wk == 0) continue;
                    int o = jidx[v * 4 + k] * 16;
                    // column-major m[c*4+r]
                    float m00 = combined[o], m10 = combined[o + 4], m20 = combined[o + 8], m30 = combined[o + 12];
                    float m01 = combined[o + 1], m11 = combined[o + 5], m21 = combined[o + 9], m31 = combined[o + 13];
                    float m02 = combined[o + 2], m12 = combined[o + 6], m22 = combined[o + 10], m32 = combined[o + 14];
                    rx += wk * (m00 * px + m10 * py + m20 * pz + m30);
                    ry += wk * (m01 * px + m11 * py + m21 * pz + m31);
                    rz += wk * (m02 * px + m12 * py + m22 * pz + m32);
                    qx += wk * (m00 * nx + m10 * ny + m20 * nz);
                    qy += wk * (m01 * nx + m11 * ny + m21 * nz);
                    qz += wk * (m02 * nx + m12 * ny + m22 * nz);
                }
                outPos[v * 3] = rx;
                outPos[v * 3 + 1] = ry;
                outPos[v * 3 + 2] = rz;
                float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
                // Near-zero normals are left as they are rather than divided by a tiny length.
                if (len > 1e-8f) {
                    qx /= len;
                    qy /= len;
                    qz /= len;
                }
                outNrm[v * 3] = qx;
                outNrm[v * 3 + 1] = qy;
                outNrm[v * 3 + 2] = qz;
            }
        } else {
            // rigid primitive: one node transform for position and normal
            Matrix4f m = new Matrix4f(toView).mul(pose.global(p.node()));
            for (int v = 0; v < vc; v++) {
                float px = pos[v * 3], py = pos[v * 3 + 1], pz = pos[v * 3 + 2];
                outPos[v * 3] = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
                outPos[v * 3 + 1] = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
                outPos[v * 3 + 2] = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
                float nx = nrm == null ? 0 : nrm[v * 3], ny = nrm == null ? 1 : nrm[v * 3 + 1], nz = nrm == null ? 0 : nrm[v * 3 + 2];
                float qx = m.m00() * nx + m.m10() * ny + m.m20() * nz;
                float qy = m.m01() * nx + m.m11() * ny + m.m21() * nz;
                float qz = m.m02() * nx + m.m12() * ny + m.m22() * nz;
                float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
                if (len > 1e-8f) {
                    qx /= len;
                    qy /= len;
                    qz /= len;
                }
                outNrm[v * 3] = qx;
                outNrm[v * 3 + 1] = qy;
                outNrm[v * 3 + 2] = qz;
            }
        }

        int base = primitiveColors[primIndex];
        // Brightness at or above 0.999 skips the scale and keeps the base color unchanged.
        int color = brightness >= 0.999f ? base : ARGB.scaleRGB(base, brightness);
        int alpha = fx.alphaByte();
        boolean perVertex = fx.perVertex();
        boolean[] hidden = fx.hiddenNodes();
        int flatHaze = fx.hazeAt(0f);
        // Tint sits above the haze's low 16 bits. For example, tint 0.5 gives 500 << 16.
        int tintBits = fx.tintByte(tint) << 16;
        float[] uv = p.uv0();
        float[] col = p.color0();
        int[] idx = p.indices();
        int[] lightNode = vertexLightNode[primIndex];
        // Vertices are emitted in index order, so a shared vertex is written once per reference.
        // Skinning above ran once per unique vertex.
        for (int i : idx) {
            int c = color;
            // nodeLight is indexed by node, so it must cover every node returned by lightNodes.
            int vl = nodeLight == null ? light : nodeLight[lightNode[i]];
            if (col != null) {
                c = ARGB.multiply(color, ARGB.colorFromFloat(col[i * 4 + 3], col[i * 4], col[i * 4 + 1], col[i * 4 + 2]));
            }
            // alpha and haze may vary with the vertex's bind-space height; a
            // vertex of a hidden node gets zero alpha
            float by = pos[i * 3 + 1];
            int a = perVertex ? fx.alphaAt(by) : alpha;
            // A skinned vertex counts as hidden when its heaviest-weight joint's node is hidden.
            if (hidden != null && hidden[lightNode[i]]) a = 0;
            // The fx alpha replaces any alpha that came from the material or vertex color.
            c = ARGB.color(a, c);
            int haze = perVertex ? fx.hazeAt(by) : flatHaze;
            // overlay coords carry the haze in the low 16 bits and the tint above
            out.addVertex(outPos[i * 3], outPos[i * 3 + 1], outPos[i * 3 + 2], c,
                    uv == null ? 0f : uv[i * 2], uv == null ? 0f : uv[i * 2 + 1], (haze & 0xffff) | tintBits, vl,
                    outNrm[i * 3], outNrm[i * 3 + 1], outNrm[i * 3 + 2]);
        }
    }

    /**
     * Assigned once in the constructor, like the other final fields above.
     */
    private final int[] primitiveColors;

}
