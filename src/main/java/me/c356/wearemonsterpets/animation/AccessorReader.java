/*
 * Turns a glTF accessor into a flat Java array. layout validates the accessor JSON and the bounds
 * of its bufferView and returns a Layout, and readFloats and readInts walk that layout value by
 * value. Flat index i maps to element i / components and component i % components, whose byte
 * position comes from byteOffset, byteStride and the component size. Integers keep their
 * signedness, and normalized ones are scaled into unit ranges when read as floats. An accessor
 * without a bufferView yields a zero-filled array of full size without touching any buffer.
 */
package me.c356.wearemonsterpets.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

/**
 * Reads glTF accessors into flat arrays of {@code count * components} values in element order,
 * honouring accessor and bufferView offsets, byteStride and normalized integers.
 */
public final class AccessorReader {

    /**
     * glTF componentType codes. componentSize and integer switch on them, and layout rejects any
     * other code.
     */
    private static final int BYTE = 5120, UNSIGNED_BYTE = 5121, SHORT = 5122, UNSIGNED_SHORT = 5123,
            UNSIGNED_INT = 5125, FLOAT = 5126;

    /**
     * @param bufferView -1 for an accessor without bufferView (all zeros)
     * @param byteStride bytes from one element to the next
     */
    public record Layout(int bufferView, int byteOffset, int count, int componentType,
                         int components, boolean normalized, int byteStride) {}

    private AccessorReader() {}

    public static Layout layout(GlbContainer glb, int accessor) {
        JsonArray accessors = glb.array("accessors");
        String field = "accessors[" + accessor + "]";
        // The index is checked before any lookup, so a bad index becomes a GltfFormatException
        // naming the asset instead of an index error from Gson.
        if (accessor < 0 || accessor >= accessors.size()) {
            throw new GltfFormatException(glb.assetId(), field, "no such accessor (" + accessors.size() + " present)");
        }
        JsonObject a = accessors.get(accessor).getAsJsonObject();
        // Sparse accessors are refused rather than read as dense data.
        if (a.has("sparse")) {
            throw new GltfFormatException(glb.assetId(), field + ".sparse", "sparse accessors are not supported");
        }
        int type = GlbContainer.intOr(a, "componentType", 0);
        int size = componentSize(type);
        if (size == 0) {
            throw new GltfFormatException(glb.assetId(), field + ".componentType", "unknown " + type);
        }
        // A missing type becomes an empty name and falls to the default branch, so it is reported
        // as unsupported ''.
        String typeName = a.has("type") ? a.get("type").getAsString() : "";
        int comps = switch (typeName) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            case "VEC4" -> 4;
            case "MAT4" -> 16;
            default -> throw new GltfFormatException(glb.assetId(), field + ".type", "unsupported '" + typeName + "'");
        };
        int count = GlbContainer.intOr(a, "count", 0);
        int offset = GlbContainer.intOr(a, "byteOffset", 0);
        // An accessor must hold at least one element and start at a non-negative offset.
        if (count < 1 || offset < 0) {
            throw new GltfFormatException(glb.assetId(), field, "count " + count + ", byteOffset " + offset);
        }
        boolean normalized = a.has("normalized") && a.get("normalized").getAsBoolean();
        // Bytes in one element, and also the stride when the view gives no byteStride, so elements
        // are then tightly packed. A FLOAT VEC3 gives 4 * 3 = 12.
        int element = size * comps;
        if (!a.has("bufferView")) {
            // Without a bufferView the stride is the element size, and bufferView -1 tells the
            // readers to return zeros.
            return new Layout(-1, 0, count, type, comps, normalized, element);
        }
        int view = a.get("bufferView").getAsInt();
        // view() runs its buffer and bounds checks before the stride is read; the slice capacity
        // is the view's byteLength.
        int viewLength = glb.view(view).capacity();
        JsonObject v = glb.array("bufferViews").get(view).getAsJsonObject();
        int stride = GlbContainer.intOr(v, "byteStride", element);
        if (stride < element) {
            throw new GltfFormatException(glb.assetId(), "bufferViews[" + view + "].byteStride",
                    "stride " + stride + " is smaller than the " + element + "-byte element of " + field);
        }
        // The last element starts at offset + stride * (count - 1) and must end inside the view;
        // longs keep the product from overflowing. With offset 8, stride 16, count 10 and element
        // 12, it needs 8 + 144 + 12 = 164 bytes, so a 160-byte view is refused.
        if ((long) offset + (long) stride * (count - 1) + element > viewLength) {
            throw new GltfFormatException(glb.assetId(), field,
                    count + " elements from byte " + offset + " run past bufferViews[" + view + "] (" + viewLength + " bytes)");
        }
        return new Layout(view, offset, count, type, comps, normalized, stride);
    }

    /** Floats, with normalized integers mapped to 0..1 (unsigned) or -1..1 (signed). */
    public static float[] readFloats(GlbContainer glb, int accessor) {
        Layout l = layout(glb, accessor);
        float[] out = new float[l.count() * l.components()];
        if (l.bufferView() < 0) return out;
        ByteBuffer b = glb.view(l.bufferView());
        for (int i = 0; i < out.length; i++) {
            int pos = position(l, i);
            // FLOAT data is read directly and never scaled, whatever the normalized flag says.
            if (l.componentType() == FLOAT) {
                out[i] = b.getFloat(pos);
                continue;
            }
            long raw = integer(b, pos, l.componentType());
            // Normalized signed values are clamped at -1, because the most negative value, e.g.
            // -128 / 127, falls just below it. Unsigned values divide by their maximum, so
            // UNSIGNED_BYTE 255 becomes 1.0 and 51 becomes 0.2. Non-normalized integers are copied
            // as plain numbers.
            out[i] = !l.normalized() ? raw : switch (l.componentType()) {
                case BYTE -> Math.max(raw / 127f, -1f);
                case SHORT -> Math.max(raw / 32767f, -1f);
                case UNSIGNED_BYTE -> raw / 255f;
                case UNSIGNED_SHORT -> raw / 65535f;
                // The default branch is UNSIGNED_INT, the only type left once FLOAT has been
                // handled above.
                default -> raw / 4294967295f;
            };
        }
        return out;
    }

    /** Integers (indices, joints); unsigned types read as unsigned. FLOAT accessors are refused. */
    public static int[] readInts(GlbContainer glb, int accessor) {
        Layout l = layout(glb, accessor);
        if (l.componentType() == FLOAT) {
            throw new GltfFormatException(glb.assetId(), "accessors[" + accessor + "].componentType",
                    "integer data expected, got FLOAT");
        }
        int[] out = new int[l.count() * l.components()];
        if (l.bufferView() < 0) return out;
        ByteBuffer b = glb.view(l.bufferView());
        for (int i = 0; i < out.length; i++) {
            out[i] = (int) integer(b, position(l, i), l.componentType());
        }
        return out;
    }

    /** Bytes per component, 0 for an unknown componentType. */
    private static int componentSize(int type) {
        return switch (type) {
            case BYTE, UNSIGNED_BYTE -> 1;
            case SHORT, UNSIGNED_SHORT -> 2;
            case UNSIGNED_INT, FLOAT -> 4;
            default -> 0;
        };
    }

    /** Byte position of flat value i (element i / components, component i % components). */
    private static int position(Layout l, int i) {
        // Example: a FLOAT VEC3 with byteOffset 4 and stride 16; flat index 7 is element 2,
        // component 1, at 4 + 2 * 16 + 1 * 4 = 40.
        return l.byteOffset() + (i / l.components()) * l.byteStride()
                + (i % l.components()) * componentSize(l.componentType());
    }

    private static long integer(ByteBuffer b, int pos, int type) {
        return switch (type) {
            case BYTE -> b.get(pos);
            // Masking widens unsigned bytes, shorts and ints into non-negative longs, while BYTE
            // and SHORT stay sign-extended.
            case UNSIGNED_BYTE -> b.get(pos) & 0xFF;
            case SHORT -> b.getShort(pos);
            case UNSIGNED_SHORT -> b.getShort(pos) & 0xFFFF;
            // The default covers UNSIGNED_INT, since layout admits no other four-byte integer
            // type.
            default -> b.getInt(pos) & 0xFFFFFFFFL;
        };
    }
}
