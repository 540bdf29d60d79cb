/*
 * Validates and splits a binary glTF file. parse checks the 12-byte header, then walks the chunks,
 * taking the JSON chunk, which must come first, and a BIN chunk only in second place. It then
 * rejects required extensions and any buffer other than the embedded BIN. The instance keeps the
 * JSON tree and the BIN bytes; array reads missing top-level arrays as empty, and view
 * bounds-checks bufferView slices against BIN. AccessorReader and RigAsset read all geometry and
 * animation data through these, and every failure is a GltfFormatException naming the asset and
 * field.
 */
package me.c356.wearemonsterpets.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A parsed binary glTF 2.0 file: the JSON chunk as a Gson tree and the BIN chunk as buffer 0.
 * Plain Java, so the server can read rigs without any client classes.
 */
public final class GlbContainer {

    private static final int MAGIC = 0x46546C67; // "glTF"
    /**
     * Chunk type words, compared with the second int of each chunk header and read little-endian
     * like the rest of the file.
     */
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;

    private final String assetId;
    private final JsonObject json;
    /** The BIN chunk, or null when the file has none. */
    private final ByteBuffer bin;

    private GlbContainer(String assetId, JsonObject json, ByteBuffer bin) {
        this.assetId = assetId;
        this.json = json;
        this.bin = bin;
    }

    /** @param assetId the bare asset id (e.g. "keeper_head"), used in error messages */
    public static GlbContainer parse(String assetId, byte[] glbBytes) {
        // The buffer is set to little-endian before any header int is read, since every integer in
        // a GLB is little-endian.
        ByteBuffer b = ByteBuffer.wrap(glbBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The length test comes first, so getInt(0) never runs on an array shorter than the
        // header.
        if (glbBytes.length < 12 || b.getInt(0) != MAGIC) {
            throw new GltfFormatException(assetId, "header", "not a GLB file (bad magic)");
        }
        if (b.getInt(4) != 2) {
            throw new GltfFormatException(assetId, "header.version", "only glTF 2 is supported, got " + b.getInt(4));
        }
        int length = b.getInt(8);
        // The declared length may be shorter than the array, in which case trailing bytes are
        // ignored, but it may never be longer.
        if (length < 12 || length > glbBytes.length) {
            throw new GltfFormatException(assetId, "header.length",
                    "declared " + length + " bytes, file has " + glbBytes.length);
        }
        JsonObject json = null;
        ByteBuffer bin = null;
        // Chunks after JSON and BIN are skipped, as the GLB spec asks for unknown chunk types.
        for (int pos = 12, i = 0; pos < length; i++) {
            String field = "chunks[" + i + "]";
            if (length - pos < 8) {
                throw new GltfFormatException(assetId, field, "truncated chunk header");
            }
            int chunkLength = b.getInt(pos);
            int type = b.getInt(pos + 4);
            // Each chunk is an 8-byte header (length, type) followed by its data. The data must
            // fit inside the declared length, and the test is written as length - pos - 8 so that
            // it cannot overflow an int.
            if (chunkLength < 0 || chunkLength > length - pos - 8) {
                throw new GltfFormatException(assetId, field, "chunk length " + chunkLength + " runs past the file end");
            }
            int start = pos + 8;
            if (i == 0) {
                if (type != CHUNK_JSON) {
                    throw new GltfFormatException(assetId, field, "first chunk is not JSON");
                }
                json = parseJson(assetId, field, new String(glbBytes, start, chunkLength, StandardCharsets.UTF_8));
            } else if (i == 1 && type == CHUNK_BIN) {
                // slice resets the byte order to big-endian, so little-endian is set again on the
                // slice.
                bin = b.slice(start, chunkLength).order(ByteOrder.LITTLE_ENDIAN);
            }
            pos = start + chunkLength;
        }
        // json can only be null here when the declared length is exactly 12 and no chunk follows,
        // since a non-JSON first chunk throws above.
        if (json == null) {
            throw new GltfFormatException(assetId, "chunks[0]", "missing JSON chunk");
        }
        GlbContainer glb = new GlbContainer(assetId, json, bin);
        // Any non-empty extensionsRequired refuses the file, whatever extensions it names.
        if (!glb.array("extensionsRequired").isEmpty()) {
            throw new GltfFormatException(assetId, "extensionsRequired",
                    "unsupported required extensions " + json.get("extensionsRequired"));
        }
        JsonArray buffers = glb.array("buffers");
        for (int i = 0; i < buffers.size(); i++) {
            JsonObject buf = buffers.get(i).getAsJsonObject();
            // Only the embedded BIN chunk is read; external and data: buffers are refused.
            if (buf.has("uri")) {
                throw new GltfFormatException(assetId, "buffers[" + i + "].uri", "only the GLB BIN chunk is supported");
            }
            // Buffer 0 must fit inside the BIN chunk. With no BIN chunk the limit is 0, so any
            // positive byteLength fails.
            if (i == 0 && intOr(buf, "byteLength", 0) > (bin == null ? 0 : bin.capacity())) {
                throw new GltfFormatException(assetId, "buffers[0].byteLength", "larger than the BIN chunk");
            }
        }
        return glb;
    }

    private static JsonObject parseJson(String assetId, String field, String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new GltfFormatException(assetId, field, "invalid JSON: " + e.getMessage());
        }
    }

    public String assetId() {
        return assetId;
    }

    /** A top-level JSON array such as "nodes"; empty when the file has none. */
    public JsonArray array(String topLevelKey) {
        JsonElement e = json.get(topLevelKey);
        // A key holding a non-array value also reads as absent, and the empty array returned is
        // not stored in the tree.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A copy of bufferViews[view]'s bytes, e.g. an embedded PNG. */
    public byte[] bufferViewBytes(int bufferView) {
        ByteBuffer v = view(bufferView);
        // The absolute bulk get copies the whole view without moving the slice's position.
        byte[] out = new byte[v.capacity()];
        v.get(0, out);
        return out;
    }

    /** Little-endian slice of bufferViews[view], bounds-checked against the BIN chunk. */
    ByteBuffer view(int bufferView) {
        JsonArray views = array("bufferViews");
        String field = "bufferViews[" + bufferView + "]";
        if (bufferView < 0 || bufferView >= views.size()) {
            throw new GltfFormatException(assetId, field, "no such bufferView (" + views.size() + " present)");
        }
        JsonObject v = views.get(bufferView).getAsJsonObject();
        // A view without a buffer field is taken to be buffer 0.
        if (v.has("buffer") && v.get("buffer").getAsInt() != 0) {
            throw new GltfFormatException(assetId, field + ".buffer", "only buffer 0 (the BIN chunk) is supported");
        }
        if (bin == null) {
            throw new GltfFormatException(assetId, field, "file has no BIN chunk");
        }
        int offset = intOr(v, "byteOffset", 0);
        // byteLength defaults to -1, so a view that lacks it fails the check below.
        int len = intOr(v, "byteLength", -1);
        // The sum is widened to long, so a large offset plus length cannot wrap around and slip
        // past the capacity check.
        if (offset < 0 || len < 0 || (long) offset + len > bin.capacity()) {
            throw new GltfFormatException(assetId, field,
                    "bytes " + offset + ".." + ((long) offset + len) + " out of BIN chunk of " + bin.capacity());
        }
        // The slice shares its bytes with bin, and little-endian order is set again because
        // slicing drops it.
        return bin.slice(offset, len).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Package-private, used by AccessorReader and RigAsset for optional integer fields; the
     * fallback applies only when the key is absent.
     */
    static int intOr(JsonObject o, String key, int fallback) {
        return o.has(key) ? o.get(key).getAsInt() : fallback;
    }
}
