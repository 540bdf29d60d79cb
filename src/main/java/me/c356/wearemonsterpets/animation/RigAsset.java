/*
 * Builds an immutable rig from a parsed GLB in one pass through load. Parents are derived from the
 * children arrays and checked for a tree shape, then a breadth-first order puts every parent
 * before its children. Each node's rest TRS is read, or decomposed from its matrix. Skins are
 * paired with inverse bind matrices, and animations become per-node clips keyed by name. All
 * validation happens in load and throws a GltfFormatException naming the failing field, and nodes,
 * joints and channel targets all refer to nodes by glTF index.
 */
package me.c356.wearemonsterpets.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The node hierarchy of a GLB with its rest pose, skins and animation clips. Node indices are the
 * glTF node indices. Immutable after {@link #load}, so one instance is shared across threads;
 * callers must not write into the arrays it hands out.
 */
public final class RigAsset {

    /**
     * @param parent      parent node index, -1 for a root
     * @param restRotation quaternion xyzw
     * @param fixedMatrix the glTF {@code matrix} (rest TRS is its decomposition), or null for TRS nodes
     */
    public record Node(String name, int parent, float[] restTranslation, float[] restRotation,
                       float[] restScale, Matrix4fc fixedMatrix) {}

    /**
     * @param joints              node index per skin-local joint slot
     * @param inverseBindMatrices 16 column-major floats per joint
     */
    public record Skin(int[] joints, float[] inverseBindMatrices) {
        public int jointCount() { return joints.length; }
    }

    private final String assetId;
    private final Node[] nodes;
    /**
     * A permutation of 0..n-1 in which every parent precedes its children, filled breadth-first by
     * load.
     */
    private final int[] evaluationOrder;
    private final Skin[] skins;
    /**
     * Keeps the insertion order of the LinkedHashMap built in load, which is file order, behind a
     * read-only view.
     */
    private final Map<String, AnimationClip> clips;

    private RigAsset(String assetId, Node[] nodes, int[] evaluationOrder, Skin[] skins,
                     Map<String, AnimationClip> clips) {
        this.assetId = assetId;
        this.nodes = nodes;
        this.evaluationOrder = evaluationOrder;
        this.skins = skins;
        this.clips = Collections.unmodifiableMap(clips);
    }

    public static RigAsset load(GlbContainer glb) {
        String id = glb.assetId();
        JsonArray jsonNodes = glb.array("nodes");
        // n bounds every node reference checked below: children, skin joints and channel targets.
        int n = jsonNodes.size();

        // === hierarchy: parents from children arrays, then parents-before-children order ===
        int[] parent = new int[n];
        Arrays.fill(parent, -1);
        for (int i = 0; i < n; i++) {
            for (JsonElement c : children(jsonNodes, i)) {
                int child = c.getAsInt();
                // Rejects an out-of-range child, a self-reference and a node listed as a child
                // twice, whether by one parent or two, so afterwards each node has at most one
                // parent.
                if (child < 0 || child >= n || child == i || parent[child] >= 0) {
                    throw new GltfFormatException(id, "nodes[" + i + "].children",
                            "child " + child + " is out of range, the node itself or already has a parent");
                }
                parent[child] = i;
            }
        }
        // Breadth-first from the roots. Every node has at most one parent, so each is queued at
        // most once; nodes left out can only sit on a cycle.
        int[] order = new int[n];
        int len = 0;
        // Roots are queued first, in index order. The next loop appends each queued node's
        // children as it reaches them, so len grows while k walks behind it.
        for (int i = 0; i < n; i++) if (parent[i] < 0) order[len++] = i;
        for (int k = 0; k < len; k++) {
            // Children were range-checked above, and since each node has at most one parent, len
            // never exceeds n.
            for (JsonElement c : children(jsonNodes, order[k])) order[len++] = c.getAsInt();
        }
        // Example: nodes 0 and 1 listing each other as children both get a parent, so no root
        // exists, len stays 0 and the cycle is reported.
        if (len != n) {
            throw new GltfFormatException(id, "nodes", "the node hierarchy has a cycle");
        }

        // === nodes: rest TRS, or the decomposition of a fixed matrix ===
        JsonArray jsonSkins = glb.array("skins");
        Node[] nodes = new Node[n];
        for (int i = 0; i < n; i++) {
            JsonObject node = jsonNodes.get(i).getAsJsonObject();
            String field = "nodes[" + i + "]";
            // A node's skin index is checked against the number of skins.
            if (node.has("skin") && node.get("skin").getAsInt() >= jsonSkins.size()) {
                throw new GltfFormatException(id, field + ".skin", "no such skin");
            }
            // The defaults are the glTF identity: zero translation, the identity quaternion in
            // xyzw order and unit scale.
            float[] t = floats(id, node, field, "translation", 0f, 0f, 0f);
            float[] r = floats(id, node, field, "rotation", 0f, 0f, 0f, 1f);
            float[] s = floats(id, node, field, "scale", 1f, 1f, 1f);
            Matrix4f fixed = null;
            if (node.has("matrix")) {
                // JOML's set(float[]) reads the 16 floats column-major, the same layout glTF
                // stores.
                fixed = new Matrix4f().set(floats(id, node, field, "matrix", new float[16]));
                Vector3f v = fixed.getTranslation(new Vector3f());
                t = new float[] {v.x, v.y, v.z};
                fixed.getScale(v);
                s = new float[] {v.x, v.y, v.z};
                // The decomposition replaces any TRS fields the node also has.
                // getNormalizedRotation removes scale before extracting the rotation, and the
                // matrix itself is kept as fixedMatrix.
                Quaternionf q = fixed.getNormalizedRotation(new Quaternionf());
                r = new float[] {q.x, q.y, q.z, q.w};
            }
            // Unnamed nodes are called 'node' plus their index, e.g. node7, and findNode and
            // requireNode can match that name.
            String name = node.has("name") ? node.get("name").getAsString() : "node" + i;
            nodes[i] = new Node(name, parent[i], t, r, s, fixed);
        }

        // === skins ===
        Skin[] skins = new Skin[jsonSkins.size()];
        // The skins array is index-aligned with the glTF skins, so a node's skin index selects its
        // entry directly.
        for (int s = 0; s < skins.length; s++) {
            JsonObject skin = jsonSkins.get(s).getAsJsonObject();
            String field = "skins[" + s + "]";
            JsonArray jointsJson = skin.getAsJsonArray("joints");
            int[] joints = new int[jointsJson.size()];
            for (int j = 0; j < joints.length; j++) {
                joints[j] = jointsJson.get(j).getAsInt();
                if (joints[j] < 0 || joints[j] >= n) {
                    throw new GltfFormatException(id, field + ".joints[" + j + "]", "no such node " + joints[j]);
                }
            }
            float[] ibm;
            if (skin.has("inverseBindMatrices")) {
                // One MAT4 accessor supplies 16 floats per joint, in joint order.
                ibm = AccessorReader.readFloats(glb, skin.get("inverseBindMatrices").getAsInt());
                if (ibm.length != joints.length * 16) {
                    throw new GltfFormatException(id, field + ".inverseBindMatrices",
                            "expected " + joints.length + " MAT4, got " + ibm.length + " floats");
                }
            } else {
                // Without inverseBindMatrices each joint gets the identity, which Matrix4f.get
                // writes column-major at offset j * 16.
                ibm = new float[joints.length * 16];
                for (int j = 0; j < joints.length; j++) new Matrix4f().get(ibm, j * 16);
            }
            skins[s] = new Skin(joints, ibm);
        }

        // === animations ===
        Map<String, AnimationClip> clips = new LinkedHashMap<>();
        JsonArray animations = glb.array("animations");
        for (int a = 0; a < animations.size(); a++) {
            AnimationClip clip = clip(glb, animations.get(a).getAsJsonObject(), a, n);
            // putIfAbsent keeps the first clip, so a second clip with the same name fails the
            // load. This includes a generated 'animationN' name that clashes with an explicit one.
            if (clips.putIfAbsent(clip.name(), clip) != null) {
                throw new GltfFormatException(id, "animations[" + a + "].name", "duplicate clip '" + clip.name() + "'");
            }
        }
        return new RigAsset(id, nodes, order, skins, clips);
    }

    private static AnimationClip clip(GlbContainer glb, JsonObject anim, int a, int nodeCount) {
        String id = glb.assetId();
        // Unnamed animations are called 'animation' plus their index, e.g. animation0.
        String name = anim.has("name") ? anim.get("name").getAsString() : "animation" + a;
        JsonArray samplers = anim.getAsJsonArray("samplers");
        JsonArray channels = anim.getAsJsonArray("channels");
        List<AnimationClip.Channel> out = new ArrayList<>();
        float duration = 0f;
        // A missing channels array yields a clip with no channels and a duration of 0.
        for (int c = 0; channels != null && c < channels.size(); c++) {
            String field = "animations[" + a + "].channels[" + c + "]";
            JsonObject ch = channels.get(c).getAsJsonObject();
            JsonObject target = ch.getAsJsonObject("target");
            String pathName = target.has("path") ? target.get("path").getAsString() : "";
            // Morph-target weights and channels without a node are not node TRS: skipped.
            if (!target.has("node") || pathName.equals("weights")) continue;
            AnimationClip.Path path = switch (pathName) {
                case "translation" -> AnimationClip.Path.TRANSLATION;
                case "rotation" -> AnimationClip.Path.ROTATION;
                case "scale" -> AnimationClip.Path.SCALE;
                default -> throw new GltfFormatException(id, field + ".target.path", "unknown path '" + pathName + "'");
            };
            int node = target.get("node").getAsInt();
            if (node < 0 || node >= nodeCount) {
                throw new GltfFormatException(id, field + ".target.node", "no such node " + node);
            }
            // A channel without a sampler field gets -1 and fails the range check.
            int si = GlbContainer.intOr(ch, "sampler", -1);
            if (samplers == null || si < 0 || si >= samplers.size()) {
                throw new GltfFormatException(id, field + ".sampler", "no such sampler " + si);
            }
            String sField = "animations[" + a + "].samplers[" + si + "]";
            JsonObject sampler = samplers.get(si).getAsJsonObject();
            // An absent interpolation means LINEAR. Any value other than LINEAR or STEP,
            // CUBICSPLINE included, is refused.
            String interp = sampler.has("interpolation") ? sampler.get("interpolation").getAsString() : "LINEAR";
            AnimationClip.Interpolation interpolation = switch (interp) {
                case "LINEAR" -> AnimationClip.Interpolation.LINEAR;
                case "STEP" -> AnimationClip.Interpolation.STEP;
                default -> throw new GltfFormatException(id, sField + ".interpolation", "unsupported " + interp);
            };
            int input = GlbContainer.intOr(sampler, "input", -1);
            int output = GlbContainer.intOr(sampler, "output", -1);
            // layout runs before any read, so a missing input (-1) or a key-time accessor with
            // more than one component is refused without reading data.
            if (AccessorReader.layout(glb, input).components() != 1) {
                throw new GltfFormatException(id, sField + ".input", "key times must be SCALAR");
            }
            float[] times = AccessorReader.readFloats(glb, input);
            for (int k = 1; k < times.length; k++) {
                // Pose binary-searches the keys; the negated test also refuses NaN.
                if (!(times[k] >= times[k - 1])) {
                    throw new GltfFormatException(id, sField + ".input",
                            "key times not ascending at key " + k + " (" + times[k - 1] + " then " + times[k] + ")");
                }
            }
            // Rotations are xyzw quaternions of 4 floats per key; translation and scale use 3.
            int comps = path == AnimationClip.Path.ROTATION ? 4 : 3;
            float[] values = AccessorReader.readFloats(glb, output);
            // Both the accessor type and the total length must match; for example, 5 rotation keys
            // need a VEC4 accessor of 20 floats.
            if (AccessorReader.layout(glb, output).components() != comps || values.length != times.length * comps) {
                throw new GltfFormatException(id, sField + ".output", "expected " + times.length + " VEC" + comps
                        + " values for " + pathName + ", got " + values.length + " floats");
            }
            out.add(new AnimationClip.Channel(node, path, interpolation, times, values));
            // times holds at least one key because layout demands count >= 1. With ascending keys,
            // the last one is the channel's latest time.
            duration = Math.max(duration, times[times.length - 1]);
        }
        // List.copyOf makes the channel list immutable; the float arrays inside are the same ones
        // read above.
        return new AnimationClip(name, duration, List.copyOf(out));
    }

    private static JsonArray children(JsonArray nodes, int i) {
        JsonObject node = nodes.get(i).getAsJsonObject();
        // Nodes without children get a fresh empty array, so callers can iterate without a null
        // check.
        return node.has("children") ? node.getAsJsonArray("children") : new JsonArray();
    }

    /** A fixed-length float array property, or {@code fallback} when absent. */
    private static float[] floats(String id, JsonObject node, String field, String key, float... fallback) {
        // When the key is absent the fallback array itself is returned; its length also fixes how
        // many numbers a present key must hold.
        if (!node.has(key)) return fallback;
        JsonArray arr = node.getAsJsonArray(key);
        if (arr.size() != fallback.length) {
            throw new GltfFormatException(id, field + "." + key, "expected " + fallback.length + " numbers");
        }
        float[] out = new float[arr.size()];
        for (int i = 0; i < out.length; i++) out[i] = arr.get(i).getAsFloat();
        return out;
    }

    public String assetId() {
        return assetId;
    }

    public int nodeCount() {
        return nodes.length;
    }

    public Node node(int index) {
        return nodes[index];
    }

    /** Every node index, each parent before its children. */
    public int[] evaluationOrder() {
        return evaluationOrder;
    }

    /** Index-aligned with the glTF skins array. */
    public Skin[] skins() {
        return skins;
    }

    /** Clips by name, in file order. */
    public Map<String, AnimationClip> clips() {
        return clips;
    }

    public boolean hasClip(String name) {
        return clips.containsKey(name);
    }

    /** @throws IllegalArgumentException naming the asset, the clip and the clips it has */
    public AnimationClip clip(String name) {
        // A missing clip throws with the clip names the asset does have, in file order.
        AnimationClip clip = clips.get(name);
        if (clip == null) {
            throw new IllegalArgumentException("[" + assetId + "] no clip '" + name + "' (has " + clips.keySet() + ")");
        }
        return clip;
    }

    /** Index of the first node with this name, or -1. */
    public int findNode(String name) {
        // Linear scan, so when names repeat the lowest index wins.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].name().equals(name)) return i;
        }
        return -1;
    }

    /** @throws IllegalArgumentException naming the asset and node when absent */
    public int requireNode(String name) {
        int i = findNode(name);
        if (i < 0) {
            throw new IllegalArgumentException("[" + assetId + "] no node '" + name + "'");
        }
        return i;
    }

    /** Names of the nodes named "socket_*", in node order. */
    public List<String> socketNames() {
        List<String> out = new ArrayList<>();
        for (Node node : nodes) {
            // The prefix match is case-sensitive, and the result follows node index order, not the
            // hierarchy.
            if (node.name().startsWith("socket_")) out.add(node.name());
        }
        return out;
    }
}
