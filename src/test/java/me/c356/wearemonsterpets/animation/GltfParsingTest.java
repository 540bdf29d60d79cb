/*
 * Unit tests for the glTF loading pipeline, built from hand-assembled GLB bytes: glb packs a JSON
 * string and an optional binary chunk into a container, and floats turns numbers into
 * little-endian bytes for that chunk. GlbContainer.parse reads the container, AccessorReader
 * decodes accessors from it, RigAsset.load builds nodes, skins and clips, and Pose samples a clip
 * and composes global transforms. The rejection tests each corrupt one field of the RIG fixture
 * and check that the error names that field's path.
 */
package me.c356.wearemonsterpets.animation;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GltfParsingTest {

    /**
     * Node 2 "root" (t 1,0,0) parents 0 "leaf" (t 0,1,0) and 1 "socket_a" (matrix: t 2,0,0).
     * Clip "move": root translation keyed 0/1/2 s, leaf rotation STEP keyed 0/2 s, plus a skipped
     * weights channel. BIN floats: times3 @0, translations @12, times2 @48, rotations @56, ibm @88.
     */
    private static final String RIG = """
            {"asset":{"version":"2.0"},
             "nodes":[{"name":"leaf","translation":[0,1,0]},
                      {"name":"socket_a","matrix":[1,0,0,0, 0,1,0,0, 0,0,1,0, 2,0,0,1]},
                      {"name":"root","translation":[1,0,0],"children":[0,1]}],
             "skins":[{"joints":[2,0],"inverseBindMatrices":4}],
             "buffers":[{"byteLength":216}],
             "bufferViews":[{"buffer":0,"byteLength":216}],
             "accessors":[
               {"bufferView":0,"componentType":5126,"count":3,"type":"SCALAR"},
               {"bufferView":0,"byteOffset":12,"componentType":5126,"count":3,"type":"VEC3"},
               {"bufferView":0,"byteOffset":48,"componentType":5126,"count":2,"type":"SCALAR"},
               {"bufferView":0,"byteOffset":56,"componentType":5126,"count":2,"type":"VEC4"},
               {"bufferView":0,"byteOffset":88,"componentType":5126,"count":2,"type":"MAT4"}],
             "animations":[{"name":"move",
               "samplers":[{"input":0,"output":1},{"input":2,"output":3,"interpolation":"STEP"}],
               "channels":[{"sampler":0,"target":{"node":2,"path":"translation"}},
                           {"sampler":1,"target":{"node":0,"path":"rotation"}},
                           {"sampler":0,"target":{"node":0,"path":"weights"}}]}]}""";

    /**
     * With w = y = sqrt(0.5), the quaternion (0,S,0,S) is a 90 degree turn about Y, used as the
     * leaf's last rotation key.
     */
    private static final float S = (float) Math.sqrt(0.5);
    /**
     * The two inverse bind matrices are column-major with translation in elements 12 to 14:
     * (-1,0,0) undoes the root's rest global and (-1,-1,0) undoes the leaf's, which is what makes
     * the rest-pose skin matrices come out as identity.
     */
    private static final byte[] RIG_BIN = floats(
            0, 1, 2,
            0, 0, 0, 2, 0, 0, 4, 0, 0,
            0, 2,
            0, 0, 0, 1, 0, S, 0, S,
            1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 1,
            1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -1, -1, 0, 1);

    /** GLB bytes: 12-byte header, JSON chunk padded with spaces, then the BIN chunk unless null. */
    static byte[] glb(String json, byte[] bin) {
        byte[] js = json.getBytes(StandardCharsets.UTF_8);
        // Rounds the JSON length up to a multiple of 4, e.g. 13 becomes 16; the gap is filled with
        // spaces so the JSON still parses.
        int jl = (js.length + 3) & ~3;
        // 20 bytes cover the 12-byte header plus the JSON chunk's 8-byte length and type; a binary
        // chunk adds its own 8-byte header.
        ByteBuffer b = ByteBuffer.allocate(20 + jl + (bin == null ? 0 : 8 + bin.length)).order(ByteOrder.LITTLE_ENDIAN);
        // The total written into the header is the buffer capacity, so any truncated copy no
        // longer matches it.
        b.putInt(0x46546C67).putInt(2).putInt(b.capacity()).putInt(jl).putInt(0x4E4F534A).put(js);
        while (b.position() < 20 + jl) b.put((byte) ' ');
        if (bin != null) b.putInt(bin.length).putInt(0x004E4942).put(bin);
        return b.array();
    }

    static byte[] floats(float... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) b.putFloat(v);
        return b.array();
    }

    /**
     * Pairs any JSON with the same RIG_BIN, so a test can change one JSON field and keep the
     * binary data.
     */
    private static RigAsset rig(String json) {
        return RigAsset.load(GlbContainer.parse("test", glb(json, RIG_BIN)));
    }

    private static void assertRejected(String field, Runnable load) {
        // The message must start with "[test] field:", where "test" is the name given to parse, so
        // each case pins which path the loader blames.
        GltfFormatException e = assertThrows(GltfFormatException.class, load::run);
        assertTrue(e.getMessage().startsWith("[test] " + field + ":"), e.getMessage());
    }

    @Test
    void loadsHierarchyRestPoseSkinsAndClips() {
        RigAsset rig = rig(RIG);
        assertEquals(2, rig.node(0).parent());
        assertEquals(-1, rig.node(2).parent());
        // Parents come before children: root 2, then its children 0 and 1.
        assertArrayEquals(new int[] {2, 0, 1}, rig.evaluationOrder());
        assertArrayEquals(new float[] {0, 0, 0, 1}, rig.node(0).restRotation());
        assertArrayEquals(new float[] {1, 1, 1}, rig.node(2).restScale());
        assertArrayEquals(new float[] {2, 0, 0}, rig.node(1).restTranslation());
        assertNull(rig.node(0).fixedMatrix());
        assertEquals(List.of("socket_a"), rig.socketNames());
        assertEquals(1, rig.findNode("socket_a"));
        assertEquals(-1, rig.findNode("missing"));
        assertThrows(IllegalArgumentException.class, () -> rig.requireNode("missing"));
        assertThrows(IllegalArgumentException.class, () -> rig.clip("missing"));
        assertArrayEquals(new int[] {2, 0}, rig.skins()[0].joints());
        // Index 28 is 16 + 12, the x translation of the second inverse bind matrix, which is -1.
        assertEquals(-1f, rig.skins()[0].inverseBindMatrices()[28]);

        AnimationClip move = rig.clip("move");
        // The duration is the latest key time over all samplers, 2 s.
        assertEquals(2f, move.duration());
        assertEquals(2, move.channels().size(), "the weights channel is skipped");
        assertEquals(AnimationClip.Interpolation.STEP, move.channels().get(1).interpolation());
    }

    @Test
    void readsStridedNormalizedAndImplicitAccessors() {
        // Interleaved: per 8-byte element, two unsigned bytes, 2 bytes padding, two unsigned shorts.
        byte[] bin = {(byte) 255, 51, 0, 0, 1, 0, (byte) 0xFF, (byte) 0xFF,
                      0, (byte) 255, 0, 0, 7, 0, 2, 0};
        String json = """
                {"asset":{"version":"2.0"},"buffers":[{"byteLength":16}],
                 "bufferViews":[{"buffer":0,"byteLength":16,"byteStride":8},{"buffer":0,"byteOffset":8,"byteLength":8}],
                 "accessors":[{"bufferView":0,"componentType":5121,"normalized":true,"count":2,"type":"VEC2"},
                              {"bufferView":0,"byteOffset":4,"componentType":5123,"count":2,"type":"VEC2"},
                              {"componentType":5126,"count":2,"type":"VEC3"},
                              {"bufferView":1,"byteOffset":4,"componentType":5123,"count":2,"type":"SCALAR"}]}""";
        GlbContainer glb = GlbContainer.parse("test", glb(json, bin));
        assertArrayEquals(new float[] {1f, 0.2f, 0f, 1f}, AccessorReader.readFloats(glb, 0), 1e-6f);
        assertArrayEquals(new int[] {1, 65535, 7, 2}, AccessorReader.readInts(glb, 1));
        // An accessor without a bufferView reads as zeros: 2 VEC3 elements give 6 floats.
        assertArrayEquals(new float[6], AccessorReader.readFloats(glb, 2));
        assertEquals(3, AccessorReader.layout(glb, 2).components());
        // The view offset 8 plus accessor offset 4 lands on bytes 12 to 15, read without stride.
        assertArrayEquals(new int[] {7, 2}, AccessorReader.readInts(glb, 3));
        assertArrayEquals(new byte[] {0, (byte) 255, 0, 0, 7, 0, 2, 0}, glb.bufferViewBytes(1));
        // A missing top-level array reads as empty.
        assertEquals(0, glb.array("images").size());
    }

    @Test
    void rejectsBrokenContainers() {
        byte[] good = glb(RIG, RIG_BIN);
        byte[] magic = good.clone();
        magic[0] = 'x';
        assertRejected("header", () -> GlbContainer.parse("test", magic));
        byte[] version = good.clone();
        // Byte 4 is the low byte of the version field, turning 2 into 1.
        version[4] = 1;
        assertRejected("header.version", () -> GlbContainer.parse("test", version));
        assertRejected("header.length", () -> GlbContainer.parse("test", Arrays.copyOf(good, good.length - 4)));
        byte[] notJson = good.clone();
        // Byte 16 starts the first chunk's type, so that chunk is no longer a JSON chunk.
        notJson[16] = 'X';
        assertRejected("chunks[0]", () -> GlbContainer.parse("test", notJson));
        ByteBuffer binLength = ByteBuffer.wrap(good.clone()).order(ByteOrder.LITTLE_ENDIAN);
        // This offset is the binary chunk's length field; claiming 4 more bytes than remain must
        // fail.
        binLength.putInt(good.length - RIG_BIN.length - 8, RIG_BIN.length + 4);
        assertRejected("chunks[1]", () -> GlbContainer.parse("test", binLength.array()));
        // Cut-off JSON with no binary chunk is rejected as an unparseable first chunk.
        assertRejected("chunks[0]", () -> GlbContainer.parse("test", glb("{\"nodes\":[", null)));
        assertRejected("buffers[0].uri", () -> rig(RIG.replace("{\"byteLength\":216}", "{\"byteLength\":216,\"uri\":\"x.bin\"}")));
        assertRejected("extensionsRequired", () -> rig(RIG.replace("\"nodes\"", "\"extensionsRequired\":[\"KHR_x\"],\"nodes\"")));
    }

    @Test
    void rejectsBadAccessorsAndHierarchy() {
        // A 220-byte view no longer fits in the 216-byte buffer.
        assertRejected("bufferViews[0]", () -> rig(RIG.replace("\"buffer\":0,\"byteLength\":216", "\"buffer\":0,\"byteLength\":220")));
        // Three MAT4 elements from offset 88 need 88 + 192 = 280 bytes, past 216.
        assertRejected("accessors[4]", () -> rig(RIG.replace("\"count\":2,\"type\":\"MAT4\"", "\"count\":3,\"type\":\"MAT4\"")));
        // Only accessors 0 to 4 exist.
        assertRejected("accessors[5]", () -> rig(RIG.replace("\"inverseBindMatrices\":4", "\"inverseBindMatrices\":5")));
        // One joint against two inverse bind matrices is a count mismatch.
        assertRejected("skins[0].inverseBindMatrices", () -> rig(RIG.replace("\"joints\":[2,0]", "\"joints\":[2]")));
        // Accessor 0 holds floats, so reading it as integers is refused by component type.
        assertRejected("accessors[0].componentType", () -> AccessorReader.readInts(GlbContainer.parse("test", glb(RIG, RIG_BIN)), 0));
        // A child listed twice is rejected on the parent's children.
        assertRejected("nodes[2].children", () -> rig(RIG.replace("\"children\":[0,1]", "\"children\":[0,0]")));
        // Giving leaf the child root makes a cycle, which is reported on the node list as a whole.
        assertRejected("nodes", () -> rig(RIG.replace("\"name\":\"leaf\",", "\"name\":\"leaf\",\"children\":[2],")));
    }

    @Test
    void rejectsBadAnimations() {
        byte[] unsorted = RIG_BIN.clone();
        // Byte 4 is the second time key; setting it to 3 gives 0, 3, 2, which is not ascending.
        ByteBuffer.wrap(unsorted).order(ByteOrder.LITTLE_ENDIAN).putFloat(4, 3f);
        assertRejected("animations[0].samplers[0].input",
                () -> RigAsset.load(GlbContainer.parse("test", glb(RIG, unsorted))));
        // Accessor 1 has 3 outputs for 2 input times.
        assertRejected("animations[0].samplers[1].output", () -> rig(RIG.replace("\"input\":2,\"output\":3", "\"input\":2,\"output\":1")));
        assertRejected("animations[0].samplers[1].interpolation", () -> rig(RIG.replace("STEP", "CUBICSPLINE")));
        assertRejected("animations[0].channels[0].target.node", () -> rig(RIG.replace("\"node\":2", "\"node\":9")));
        // A second clip reusing the name "move" is rejected on its name.
        assertRejected("animations[1].name", () -> rig(RIG.replace("\"weights\"}}]}]}",
                "\"weights\"}}]},{\"name\":\"move\",\"channels\":[]}]}")));
    }

    @Test
    void posesSampleClipsAndComposeGlobals() {
        RigAsset rig = rig(RIG);
        Pose pose = new Pose(rig).setRest().computeGlobals();
        // A fixed-matrix node at rest takes its matrix under the parent: (1,0,0) + (2,0,0).
        assertEquals(new Vector3f(3, 0, 0), pose.global(1).getTranslation(new Vector3f()));
        float[] skin = new float[32];
        pose.skinMatrices(rig.skins()[0], skin);
        // Joint 0 is the root at (1,0,0) times its inverse bind translation (-1,0,0), so x is 0.
        assertEquals(0f, skin[12], 1e-6f);
        // Index 29 is the second matrix's y translation: the leaf's global (1,1,0) under the
        // inverse bind (-1,-1,0) gives 0.
        assertEquals(0f, skin[29], 1e-6f);

        AnimationClip move = rig.clip("move");
        // Linear translation halfway between keys 1 and 2; STEP rotation still holds key 0.
        pose.sample(move, 1.5f).computeGlobals();
        // Halfway from key (2,0,0) at 1 s to (4,0,0) at 2 s gives (3,0,0); the leaf adds its
        // (0,1,0) below.
        assertEquals(new Vector3f(3, 0, 0), pose.global(2).getTranslation(new Vector3f()));
        assertEquals(new Vector3f(3, 1, 0), pose.global(0).getTranslation(new Vector3f()));
        // Past the last key everything clamps: root at (4,0,0), leaf turned 90 degrees about Y.
        pose.sample(move, 5f).computeGlobals();
        // Turning +X by 90 degrees about Y gives -Z, which the next two checks verify.
        Vector3f x = pose.global(0).transformDirection(new Vector3f(1, 0, 0));
        assertEquals(0f, x.x, 1e-5f);
        assertEquals(-1f, x.z, 1e-5f);
        assertEquals(new Vector3f(4, 0, 0), pose.global(2).getTranslation(new Vector3f()));
    }
}
