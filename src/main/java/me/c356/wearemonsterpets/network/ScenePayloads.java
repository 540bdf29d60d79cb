/*
 * The server controls scene instances on clients through these payloads: SceneState starts or
 * re-seeks an instance, SceneStop ends it, and StructurePreview ships block states with packed
 * positions. All three carry the long instanceId that ties them together. SceneState sends its
 * timing as a base game time, base scene time and rate, so a client computes the current scene
 * time itself. Anchors go through the two static helpers, which must stay in step.
 */
package me.c356.wearemonsterpets.network;

import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneParams;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The scene lifecycle protocol: the server drives scene instances, clients follow.
 * SceneState carries {@link #PROTOCOL_VERSION} first and its reader refuses a mismatch.
 */
public final class ScenePayloads {
    private ScenePayloads() {}

    /**
     * Wire format version. A peer on a different version is refused at decode rather
     * than mis-parsed.
     */
    public static final int PROTOCOL_VERSION = 1;

    /**
     * All payload types share the wearemonsterpets namespace, so only the path differs between
     * them.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wearemonsterpets", path);
    }

    /** Play (or re-seek to) a scene instance. */
    public record SceneState(long instanceId, String sceneId, SceneParams params, Anchor anchor, int revision,
            long baseGameTime, float baseSceneTime, float rate) implements CustomPacketPayload {
        public static final Type<SceneState> TYPE = new Type<>(id("scene_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SceneState> CODEC = CustomPacketPayload.codec(
                (state, buf) -> state.write(buf),
                buf -> read(buf));

        private void write(RegistryFriendlyByteBuf buf) {
            // The version goes first so that read can check it before touching any field whose
            // layout may differ.
            buf.writeVarInt(PROTOCOL_VERSION);
            buf.writeLong(instanceId);
            buf.writeUtf(sceneId, 64);
            // params and anchor are nested encodings between sceneId and revision, so
            // SceneParams.read and readAnchor must consume exactly the bytes this side writes.
            params.write(buf);
            writeAnchor(buf, anchor);
            buf.writeVarInt(revision);
            buf.writeLong(baseGameTime);
            buf.writeFloat(baseSceneTime);
            buf.writeFloat(rate);
        }

        private static SceneState read(RegistryFriendlyByteBuf buf) {
            int version = buf.readVarInt();
            if (version != PROTOCOL_VERSION) {
                // Throwing stops decoding this packet instead of building a SceneState from
                // misaligned bytes.
                throw new IllegalArgumentException(
                        "wearemonsterpets protocol " + version + " != " + PROTOCOL_VERSION);
            }
            return new SceneState(
                    buf.readLong(), buf.readUtf(64), SceneParams.read(buf), readAnchor(buf),
                    buf.readVarInt(), buf.readLong(), buf.readFloat(), buf.readFloat());
        }

        @Override
        public Type<SceneState> type() {
            return TYPE;
        }

        /** Scene time at the given game time (in ticks, with partial tick), advancing at rate per second. */
        public float sceneTime(double gameTimeWithPartial) {
            // Game time is in ticks, 20 per second. For example, baseGameTime 100, baseSceneTime 2
            // and rate 1 give a scene time of 4 at game time 140, since 40 ticks are 2 seconds. A
            // rate of 0 holds the scene at baseSceneTime.
            return baseSceneTime + rate * (float) ((gameTimeWithPartial - baseGameTime) / 20.0);
        }
    }

    /** Stops a scene instance. */
    public record SceneStop(long instanceId) implements CustomPacketPayload {
        public static final Type<SceneStop> TYPE = new Type<>(id("scene_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SceneStop> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeLong(value.instanceId),
                buf -> new SceneStop(buf.readLong()));

        @Override
        public Type<SceneStop> type() {
            return TYPE;
        }
    }

    /**
     * Preview of a structure's shape. positions are packed as x 0..255 (bits 0-7),
     * y 0..4095 (bits 8-19) and z 0..255 (bits 20-27).
     */
    public record StructurePreview(long instanceId, int sx, int sy, int sz, int[] states, int[] positions)
            implements CustomPacketPayload {
        public static final Type<StructurePreview> TYPE = new Type<>(id("structure_preview"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StructurePreview> CODEC = CustomPacketPayload.codec(
                (value, buf) -> {
                    buf.writeLong(value.instanceId);
                    buf.writeVarInt(value.sx);
                    buf.writeVarInt(value.sy);
                    buf.writeVarInt(value.sz);
                    buf.writeVarIntArray(value.states);
                    buf.writeVarIntArray(value.positions);
                },
                buf -> new StructurePreview(
                        buf.readLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarIntArray(65536), buf.readVarIntArray(65536)));

        @Override
        public Type<StructurePreview> type() {
            return TYPE;
        }

        public static int pack(int x, int y, int z) {
            // Each coordinate is masked to its field width, so out-of-range values wrap: x 256
            // packs as 0 and -1 as 255. For x 3, y 70, z 5 the result is 3 + 17920 + 5242880 =
            // 5260803. Bits 28 to 31 stay zero, so packed values are never negative.
            return (x & 0xFF) | ((y & 0xFFF) << 8) | ((z & 0xFF) << 20);
        }

        public static int x(int packed) {
            return packed & 0xFF;
        }

        public static int y(int packed) {
            return (packed >>> 8) & 0xFFF;
        }

        public static int z(int packed) {
            return (packed >>> 20) & 0xFF;
        }
    }

    public static void writeAnchor(FriendlyByteBuf buf, Anchor anchor) {
        // The layout is x, y, z as doubles, then yaw as a float, 28 bytes in all, in the order
        // readAnchor reads them back.
        buf.writeDouble(anchor.x());
        buf.writeDouble(anchor.y());
        buf.writeDouble(anchor.z());
        buf.writeFloat(anchor.yaw());
    }

    public static Anchor readAnchor(FriendlyByteBuf buf) {
        return new Anchor(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }
}
