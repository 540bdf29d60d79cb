/*
 * Turns a parsed GLB container into immutable lists of images, materials and triangle primitives,
 * failing with GltfFormatException on features outside the supported subset. Loading runs in three
 * passes: images first, then materials, whose texture references resolve through the "textures"
 * array to image indices, then primitives gathered node by node with their mesh data read through
 * AccessorReader. Every error message carries the asset id and a JSON path, such as
 * "meshes[2].primitives[0].mode", so the failing element can be located.
 */
package me.c356.wearemonsterpets.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Triangle mesh primitives per glTF node, loaded from a GLB: positions/normals/UVs/vertex colours
 * as parallel float arrays plus flat triangle indices, with the embedded PNG texture images kept
 * as sha256-tagged bytes.
 */
public final class MeshAsset {

    /**
     * @param skin    the node's skin index, or {@code -1} when the node is not skinned
     * @param color0  per-vertex RGBA, or null when the primitive has no COLOR_0
     * @param joints  per-vertex JOINTS_0 values, or null when not skinned
     * @param weights per-vertex WEIGHTS_0 values, or null when not skinned
     */
    public record Primitive(int node, int skin, int material, int vertexCount,
                            float[] positions, float[] normals, float[] uv0, float[] color0,
                            int[] joints, float[] weights, int[] indices) {
        /**
         * All three checks must hold, so a skinned node whose primitives somehow lacked joint data
         * still reports false; load itself always fills joints and weights when skin is
         * non-negative.
         */
        public boolean skinned() { return skin >= 0 && joints != null && weights != null; }
    }

    /**
     * @param baseColorImage        index into {@link #images}, or -1 when the material has no
     *                              baseColorTexture
     * @param baseColorFactor       RGBA multiplier, 1s when the material gives none
     * @param ormImage              index into {@link #images} of the metallicRoughness texture, or -1
     *                              when absent
     * @param alphaMode             the glTF alphaMode, "OPAQUE" when absent
     * @param usesSpecularExtension whether the material declares KHR_materials_specular
     */
    public record Material(String name, int baseColorImage, float[] baseColorFactor, int normalImage,
                           int ormImage, boolean doubleSided, String alphaMode,
                           boolean usesSpecularExtension) {}

    /**
     * The sha256 is taken over exactly the stored bytes, so images loaded without their bytes all
     * share one hash.
     */
    public record Image(String name, String mimeType, byte[] bytes, String sha256) {}

    private final String assetId;
    private final List<Primitive> primitives;
    private final List<Material> materials;
    private final List<Image> images;

    /**
     * The lists are copied with List.copyOf, so the public getters hand out unmodifiable lists,
     * but the arrays inside each record stay mutable and shared.
     */
    private MeshAsset(String assetId, List<Primitive> primitives, List<Material> materials,
                      List<Image> images) {
        this.assetId = assetId;
        this.primitives = List.copyOf(primitives);
        this.materials = List.copyOf(materials);
        this.images = List.copyOf(images);
    }

    /**
     * Keeps the image payloads; use the two-argument overload to skip them.
     */
    public static MeshAsset load(GlbContainer glb) {
        return load(glb, true);
    }

    /**
     * @param retainImageBytes false skips copying the image payloads (each image gets an empty byte
     *                         array and the sha256 of that); everything else — material bindings and
     *                         factors — is unaffected.
     */
    public static MeshAsset load(GlbContainer glb, boolean retainImageBytes) {
        // The asset id is threaded into every GltfFormatException below.
        String id = glb.assetId();

        // === images: embedded PNG bufferViews only, tagged with their sha256 ===
        JsonArray jsonImages = glb.array("images");
        List<Image> images = new ArrayList<>();
        for (int i = 0; i < jsonImages.size(); i++) {
            JsonObject img = jsonImages.get(i).getAsJsonObject();
            // Images referenced by uri rather than an embedded bufferView are rejected outright.
            if (!img.has("bufferView")) {
                throw new GltfFormatException(id, "images[" + i + "]",
                        "only embedded bufferView images are supported");
            }
            // A missing mimeType becomes an empty string, which then fails the PNG check below
            // like any other type.
            String mime = img.has("mimeType") ? img.get("mimeType").getAsString() : "";
            if (!mime.equals("image/png")) {
                throw new GltfFormatException(id, "images[" + i + "].mimeType",
                        "only image/png is supported, got '" + mime + "'");
            }
            // Skipping the payload still keeps one Image per JSON entry, so material image indices
            // stay valid either way.
            byte[] bytes = retainImageBytes ? glb.bufferViewBytes(img.get("bufferView").getAsInt()) : new byte[0];
            // Unnamed images are named by position, so the third image becomes "image2".
            images.add(new Image(img.has("name") ? img.get("name").getAsString() : "image" + i,
                    mime, bytes, sha256(bytes)));
        }

        // === materials ===
        JsonArray textures = glb.array("textures");
        JsonArray jsonMaterials = glb.array("materials");
        List<Material> materials = new ArrayList<>();
        for (int i = 0; i < jsonMaterials.size(); i++) {
            JsonObject mat = jsonMaterials.get(i).getAsJsonObject();
            String field = "materials[" + i + "]";
            // A value of -1 marks an absent texture; this default, and the all-ones factor,
            // survive whenever pbrMetallicRoughness or its members are missing.
            int base = -1;
            float[] factor = {1f, 1f, 1f, 1f};
            int orm = -1;
            if (mat.has("pbrMetallicRoughness")) {
                JsonObject pbr = mat.getAsJsonObject("pbrMetallicRoughness");
                if (pbr.has("baseColorTexture")) {
                    // The stored value is the image index found through textures[index].source,
                    // not the texture index itself.
                    base = textureImage(id, textures, pbr.getAsJsonObject("baseColorTexture"),
                            field + ".baseColorTexture");
                }
                if (pbr.has("baseColorFactor")) {
                    JsonArray f = pbr.getAsJsonArray("baseColorFactor");
                    // Exactly four entries are read as RGBA; extra entries are ignored.
                    for (int k = 0; k < 4; k++) factor[k] = f.get(k).getAsFloat();
                }
                if (pbr.has("metallicRoughnessTexture")) {
                    orm = textureImage(id, textures, pbr.getAsJsonObject("metallicRoughnessTexture"),
                            field + ".metallicRoughnessTexture");
                }
            }
            // The glTF spec places normalTexture on the material itself, outside
            // pbrMetallicRoughness, so it is looked up here.
            int normal = mat.has("normalTexture")
                    ? textureImage(id, textures, mat.getAsJsonObject("normalTexture"),
                            field + ".normalTexture") : -1;
            // Only the presence of the extension is recorded; its parameters are not read.
            boolean specular = mat.has("extensions")
                    && mat.getAsJsonObject("extensions").has("KHR_materials_specular");
            String alpha = mat.has("alphaMode") ? mat.get("alphaMode").getAsString() : "OPAQUE";
            // An absent doubleSided counts as false.
            boolean doubleSided = mat.has("doubleSided") && mat.get("doubleSided").getAsBoolean();
            materials.add(new Material(mat.has("name") ? mat.get("name").getAsString() : "material" + i,
                    base, factor, normal, orm, doubleSided, alpha, specular));
        }

        // === primitives ===
        List<Primitive> primitives = new ArrayList<>();
        JsonArray nodes = glb.array("nodes");
        JsonArray meshes = glb.array("meshes");
        for (int n = 0; n < nodes.size(); n++) {
            JsonObject node = nodes.get(n).getAsJsonObject();
            // Nodes without a mesh, such as bare joints, contribute nothing; a mesh used by two
            // nodes is read twice and yields a separate primitive for each node.
            if (!node.has("mesh")) continue;
            int meshIndex = node.get("mesh").getAsInt();
            int skin = node.has("skin") ? node.get("skin").getAsInt() : -1;
            JsonObject mesh = meshes.get(meshIndex).getAsJsonObject();
            int p = 0;
            for (JsonElement primEl : mesh.getAsJsonArray("primitives")) {
                JsonObject prim = primEl.getAsJsonObject();
                // The post-increment numbers the first primitive as primitives[0] for error paths.
                String field = "meshes[" + meshIndex + "].primitives[" + p++ + "]";
                // A missing mode means TRIANGLES (4), the glTF default.
                int mode = prim.has("mode") ? prim.get("mode").getAsInt() : 4;
                if (mode != 4) {
                    throw new GltfFormatException(id, field + ".mode",
                            "only TRIANGLES (4) is supported, got " + mode);
                }
                if (prim.has("targets")) {
                    throw new GltfFormatException(id, field + ".targets", "morph targets are not supported");
                }
                JsonObject attrs = prim.getAsJsonObject("attributes");
                if (!attrs.has("POSITION")) {
                    throw new GltfFormatException(id, field + ".attributes", "POSITION is required");
                }

                float[] pos = AccessorReader.readFloats(glb, attrs.get("POSITION").getAsInt());
                // Vertex count comes from POSITION as a VEC3 accessor: 36 floats gives 12
                // vertices, and the other attributes are indexed against this count.
                int vc = pos.length / 3;
                float[] nrm = attrs.has("NORMAL")
                        ? AccessorReader.readFloats(glb, attrs.get("NORMAL").getAsInt()) : null;
                float[] uv = attrs.has("TEXCOORD_0")
                        ? AccessorReader.readFloats(glb, attrs.get("TEXCOORD_0").getAsInt()) : null;
                float[] col = null;
                if (attrs.has("COLOR_0")) {
                    // pad to RGBA, missing components default to 1
                    AccessorReader.Layout cl = AccessorReader.layout(glb, attrs.get("COLOR_0").getAsInt());
                    float[] raw = AccessorReader.readFloats(glb, attrs.get("COLOR_0").getAsInt());
                    col = new float[vc * 4];
                    for (int v = 0; v < vc; v++) {
                        for (int c = 0; c < 4; c++) {
                            // For a VEC3 colour, vertex 2 reads raw[6], raw[7] and raw[8] for
                            // channels 0 to 2, and alpha becomes 1; a VEC4 colour is copied
                            // through unchanged.
                            col[v * 4 + c] = c < cl.components()
                                    ? raw[v * cl.components() + c] : 1f;
                        }
                    }
                }
                int[] joints = null;
                float[] weights = null;
                // Skinning follows the node's skin, not the primitive, so every primitive of a
                // skinned node must carry JOINTS_0 and WEIGHTS_0.
                if (skin >= 0) {
                    if (!attrs.has("JOINTS_0") || !attrs.has("WEIGHTS_0")) {
                        throw new GltfFormatException(id, field + ".attributes",
                                "skinned node without JOINTS_0/WEIGHTS_0");
                    }
                    // Only one set of four joint influences per vertex is handled, so a second set
                    // is refused rather than silently dropped.
                    if (attrs.has("JOINTS_1") || attrs.has("WEIGHTS_1")) {
                        throw new GltfFormatException(id, field + ".attributes",
                                "more than 4 influences per vertex are not supported");
                    }
                    joints = AccessorReader.readInts(glb, attrs.get("JOINTS_0").getAsInt());
                    weights = AccessorReader.readFloats(glb, attrs.get("WEIGHTS_0").getAsInt());
                }

                int[] indices;
                if (prim.has("indices")) {
                    indices = AccessorReader.readInts(glb, prim.get("indices").getAsInt());
                } else {
                    // Non-indexed primitives get identity indices: 6 vertices give 0..5, that is,
                    // two triangles.
                    indices = new int[vc];
                    for (int v = 0; v < vc; v++) indices[v] = v;
                }
                // Runs after both branches, so a non-indexed primitive whose vertex count is not a
                // multiple of 3 is also rejected.
                if (indices.length % 3 != 0) {
                    throw new GltfFormatException(id, field + ".indices", "index count is not a multiple of 3");
                }
                // Each index must address a vertex of this primitive, so consumers can index the
                // attribute arrays without further checks.
                for (int idx : indices) {
                    if (idx < 0 || idx >= vc) {
                        throw new GltfFormatException(id, field + ".indices",
                                "index " + idx + " out of range " + vc);
                    }
                }

                // A value of -1 means the primitive names no material.
                int material = prim.has("material") ? prim.get("material").getAsInt() : -1;
                primitives.add(new Primitive(n, skin, material, vc, pos, nrm, uv, col,
                        joints, weights, indices));
            }
        }
        return new MeshAsset(id, primitives, materials, images);
    }

    /** texture index (from the material's textureInfo) → the image it samples. */
    private static int textureImage(String id, JsonArray textures, JsonObject info, String field) {
        // Reads the index before any checks, so the range test below works on the raw value.
        int tex = info.get("index").getAsInt();
        // Only the first UV set is ever loaded, so textures sampling another set cannot be
        // honoured.
        if (info.has("texCoord") && info.get("texCoord").getAsInt() != 0) {
            throw new GltfFormatException(id, field + ".texCoord", "only TEXCOORD_0 is supported");
        }
        // The bound comes from the textures array, so a material pointing past its end fails with
        // the material's own field path.
        if (tex < 0 || tex >= textures.size()) {
            throw new GltfFormatException(id, field, "texture index out of range");
        }
        JsonObject t = textures.get(tex).getAsJsonObject();
        if (!t.has("source")) {
            throw new GltfFormatException(id, field, "texture without source image");
        }
        // The source is returned as given; it indexes the images list built in the first pass.
        return t.get("source").getAsInt();
    }

    /**
     * Returns lowercase hex, 64 characters for the 32-byte digest.
     */
    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String assetId() { return assetId; }
    public List<Primitive> primitives() { return primitives; }
    public List<Material> materials() { return materials; }
    public List<Image> images() { return images; }

    public int triangleCount() {
        int t = 0;
        // Each primitive adds its index count divided by three, so a mesh shared by two nodes is
        // counted once per node.
        for (Primitive p : primitives) t += p.indices().length / 3;
        return t;
    }
}
