package me.c356.wearemonsterpets.client.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.animation.MeshAsset;
import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * A pet model staged onto the GPU: one owned vertex buffer plus one owned index buffer for the
 * <em>whole model</em> ({@link GlbFeatureRenderer} draws a primitive as {@code drawIndexed} from
 * a segment of it). Handles both skinned and rigid assets — rigid nodes are promoted to trailing
 * palette slots whose "joint" is the node itself, so every vertex runs through the joint-skin path
 * with a full weight on one slot.
 *
 * <p>Staging is CPU-only; {@link #upload} then only has to create buffers from the staged result.
 */
public final class GpuGlbModel implements AutoCloseable {
    private final String assetId;
    /** The rig the staging was palette-mapped for. */
    private final RigAsset rig;

    private final GpuBuffer vertexBuffer;
    private final GpuBuffer indexBuffer;
    private final List<Primitive> primitives;
    private final List<Identifier> materialTextures;
    /** Node indices appended after the skinned joints, in palette order — rigid primitives' nodes. */
    private final int[] extraNodes;
    /**
     * -1 when no primitive is skinned; then the palette is only rigid nodes.
     */
    private final int skin;
    /** Total vertex count across all primitives. */
    private final int vertexCount;

    /**
     * Palette slot to node: the skin's joints first, then extraNodes, the same order palette()
     * writes.
     */
    private final int[] paletteNodeIndex;

    /**
     * One material's contiguous run of indices in the model's index buffer.
     */
    public record Primitive(int firstIndex, int indexCount, int material) {
    }

    /** CPU-staged model: vertices and indices ready for one vertex + one index buffer. */
    public record Staged(
        ByteBuffer vertices, ByteBuffer indices, int vertexCount,
        List<Primitive> primitives, int[] paletteNodes, int skin
    ) implements AutoCloseable {
        @Override
        public void close() {
            // These buffers came from MemoryUtil.memAlloc, so they are freed here, not by the
            // garbage collector.
            if (vertices != null) {
                MemoryUtil.memFree(vertices);
            }
            if (indices != null) {
                MemoryUtil.memFree(indices);
            }
        }
    }

    private GpuGlbModel(
        String assetId, RigAsset rig, GpuBuffer vertexBuffer, GpuBuffer indexBuffer,
        List<Primitive> primitives, List<Identifier> materialTextures, int[] extraNodes, int skin, int vertexCount
    ) {
        this.assetId = assetId;
        this.rig = rig;
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        // primitives is copied, but materialTextures is kept as the list passed in.
        this.primitives = List.copyOf(primitives);
        this.materialTextures = materialTextures;
        this.extraNodes = extraNodes;
        this.skin = skin;
        this.vertexCount = vertexCount;

        // Slots 0..joints-1 are the skin's joints; the rigid nodes follow from slot joints onward.
        int joints = skin >= 0 ? rig.skins()[skin].jointCount() : 0;
        this.paletteNodeIndex = new int[joints + extraNodes.length];
        for (int j = 0; j < joints; j++) {
            paletteNodeIndex[j] = rig.skins()[skin].joints()[j];
        }
        System.arraycopy(extraNodes, 0, paletteNodeIndex, joints, extraNodes.length);
    }

    /** CPU-only staging. */
    public static Staged stage(RigAsset rig, MeshAsset mesh) {
        int skin = -1;
        List<Integer> extra = new ArrayList<>();
        int vc = 0, ic = 0;
        for (MeshAsset.Primitive p : mesh.primitives()) {
            if (p.skinned()) {
                // Only one skin per model is supported.
                if (skin >= 0 && skin != p.skin()) {
                    throw new IllegalArgumentException("[" + rig.assetId() + "] more than one skin per model is not supported");
                }
                skin = p.skin();
            } else if (!extra.contains(p.node())) {
                extra.add(p.node());
            }
            vc += p.vertexCount();
            ic += p.indices().length;
        }
        int jointCount = skin >= 0 ? rig.skins()[skin].jointCount() : 0;
        // For example, 120 joints plus 9 rigid nodes gives 129, which is rejected. The 128-slot
        // cap matches the 8192-byte palette area.
        if (jointCount + extra.size() > GlbPipelines.MAX_JOINTS) {
            // Fail the asset at load rather than overflow the palette block.
            throw new IllegalArgumentException("[" + rig.assetId() + "] palette " + (jointCount + extra.size())
                + " > " + GlbPipelines.MAX_JOINTS);
        }

        // 40 bytes per vertex: 12 position, 8 UV, 4 normal, 4 joints, 8 weights, 4 color.
        int stride = GlbPipelines.SKINNED_FORMAT.getVertexSize();
        // Off-heap memory owned by the returned Staged until its close(). Indices take 4 bytes
        // each because they are 32-bit (IndexType.INT).
        ByteBuffer vb = MemoryUtil.memAlloc(vc * stride).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer ib = MemoryUtil.memAlloc(ic * 4).order(ByteOrder.LITTLE_ENDIAN);
        List<Primitive> prims = new ArrayList<>();

        int baseVertex = 0;
        int firstIndex = 0;
        for (MeshAsset.Primitive p : mesh.primitives()) {
            float[] pos = p.positions();
            float[] nrm = p.normals();
            float[] uv = p.uv0();
            float[] col = p.color0();
            int[] joints = p.joints();
            float[] weights = p.weights();
            // -1 marks a skinned primitive. For example, with 30 joints, the second rigid node
            // gets slot 31.
            int slot = p.skinned() ? -1 : jointCount + extra.indexOf(p.node());

            for (int v = 0; v < p.vertexCount(); v++) {
                vb.putFloat(pos[v * 3]).putFloat(pos[v * 3 + 1]).putFloat(pos[v * 3 + 2]);
                vb.putFloat(uv == null ? 0f : uv[v * 2]).putFloat(uv == null ? 0f : uv[v * 2 + 1]);
                float nx = nrm == null ? 0f : nrm[v * 3];
                // A primitive without normals gets (0, 1, 0) for every vertex.
                float ny = nrm == null ? 1f : nrm[v * 3 + 1];
                float nz = nrm == null ? 0f : nrm[v * 3 + 2];
                // The fourth normal byte is padding so the attribute stays 4 bytes.
                vb.put(snorm8(nx)).put(snorm8(ny)).put(snorm8(nz)).put((byte) 0);
                // Skinned vertices keep their joints/weights; rigid ones get full weight on their node's slot.
                if (slot < 0) {
                    for (int k = 0; k < 4; k++) {
                        // Joint indices are stored as one unsigned byte each; palette indices stay
                        // below 128, so they fit.
                        vb.put((byte) joints[v * 4 + k]);
                    }
                    for (int k = 0; k < 4; k++) {
                        // Weights are clamped to [0, 1]. For example, 0.5 becomes round(32767.5) =
                        // 32768, which is 0x8000 as a short and reads back as about 0.5 unorm.
                        float w = Math.max(0f, Math.min(1f, weights[v * 4 + k]));
                        vb.putShort((short) Math.round(w * 65535f));
                    }
                } else {
                    vb.put((byte) slot).put((byte) 0).put((byte) 0).put((byte) 0);
                    // (short) -1 is 0xFFFF, which reads as 1.0 unorm: full weight on the node's
                    // slot, zero on the other three.
                    vb.putShort((short) -1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
                }
                for (int k = 0; k < 4; k++) {
                    // A missing color defaults to opaque white (255, 255, 255, 255).
                    vb.put(unorm8(col == null ? 1f : col[v * 4 + k]));
                }
            }

            // Rebase local indices so every primitive of the model shares the two buffers.
            for (int idx : p.indices()) {
                // For example, if earlier primitives hold 100 vertices, local index 5 becomes 105.
                ib.putInt(idx + baseVertex);
            }
            prims.add(new Primitive(firstIndex, p.indices().length, p.material()));

            baseVertex += p.vertexCount();
            firstIndex += p.indices().length;
        }

        // Flipped so readers see the range from 0 up to the written limit.
        vb.flip();
        ib.flip();
        return new Staged(vb, ib, vc, prims, extra.stream().mapToInt(Integer::intValue).toArray(), skin);
    }

    private static byte snorm8(float f) {
        // Clamps to [-1, 1] and scales by 127: 1 becomes 127, -1 becomes -127, 0.5 becomes 64.
        return (byte) Math.round(Math.max(-1f, Math.min(1f, f)) * 127f);
    }

    /**
     * Clamps to [0,1] and scales to an unsigned byte.
     */
    private static byte unorm8(float f) {
        // For example, 0.5 becomes round(127.5) = 128.
        return (byte) Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
    }

    /**
     * Creates the GPU vertex and index buffers from a staged model.
     */
    public static GpuGlbModel upload(String assetId, RigAsset rig, Staged staged, List<Identifier> materialTextures) {
        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer vb = device.createBuffer(() -> "wearemonsterpets " + assetId + " vertices",
            40, staged.vertices()); // buffer usage flags
        GpuBuffer ib = device.createBuffer(() -> "wearemonsterpets " + assetId + " indices",
            72, staged.indices()); // buffer usage flags
        return new GpuGlbModel(assetId, rig, vb, ib, staged.primitives(), materialTextures,
            staged.paletteNodes(), staged.skin(), staged.vertexCount());
    }

    /**
     * Compose the palette into {@code out} (slot order): skinned joints first via
     * {@code world(joint) * inverseBind}, then any rigid nodes' world matrices. Only touches the
     * nodes this model references.
     */
    public void palette(Pose pose, float[] out) {
        // out must hold at least paletteSize() × 16 floats; each slot takes 16.
        int o = 0;
        if (skin >= 0) {
            RigAsset.Skin s = rig.skins()[skin];
            int[] joints = s.joints();
            float[] ibms = s.inverseBindMatrices();
            for (int j = 0; j < joints.length; j++) {
                // Reads joint j's column-major inverse bind matrix at offset j × 16.
                ibm.set(ibms, j * 16);
                // mul(ibm, tmp) stores into tmp and leaves the pose's global matrix unchanged.
                pose.global(joints[j]).mul(ibm, tmp);
                tmp.get(out, o);
                o += 16;
            }
        }
        for (int node : extraNodes) {
            pose.global(node).get(out, o);
            o += 16;
        }
    }

    /**
     * Scratch shared by every palette call on this model, so calls on one model must not overlap.
     */
    private final Matrix4f tmp = new Matrix4f();
    private final Matrix4f ibm = new Matrix4f();

    /** Palette slot → node index. */
    public int paletteNode(int slot) {
        // slot must be in [0, paletteSize()).
        return paletteNodeIndex[slot];
    }

    public String assetId() {
        return assetId;
    }

    /** The rig this model was staged against. */
    public RigAsset rig() {
        return rig;
    }

    /** The whole-model vertex buffer. */
    public GpuBuffer vertexBuffer() {
        return vertexBuffer;
    }

    /** The whole-model index buffer. */
    public GpuBuffer indexBuffer() {
        return indexBuffer;
    }

    public List<Primitive> primitives() {
        return primitives;
    }

    /** Albedo for a primitive's material, or {@code null} when it names no texture (untextured material). */
    public Identifier texture(int material) {
        // A negative or out-of-range material also gives null.
        return material >= 0 && material < materialTextures.size() ? materialTextures.get(material) : null;
    }

    public int paletteSize() {
        return paletteNodeIndex.length;
    }

    /** Total vertex count of the staged model. */
    public int vertexCount() {
        return vertexCount;
    }

    /** Triangle count across all primitives (index counts are triangle lists). */
    public int triangleCount() {
        // Counts triangles the same way executeGroup does, as indexCount / 3 per primitive.
        int n = 0;
        for (Primitive p : primitives) {
            n += p.indexCount() / 3;
        }
        return n;
    }

    /** Bytes held by the owned buffers. */
    public long gpuBytes() {
        return vertexBuffer.size() + indexBuffer.size();
    }

    @Override
    public void close() {
        // Releases both GPU buffers; the model cannot be drawn afterwards.
        vertexBuffer.close();
        indexBuffer.close();
    }
}
