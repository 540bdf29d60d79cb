/*
 * Three custom payloads carry effect requests from server to clients: a named screen effect with a
 * duration and strength, keeper text keyed by a string with a style, display time and countdown,
 * and a list of credit lines. Each record pairs a namespaced Type with a StreamCodec whose writer
 * and reader handle the fields in the same order, and the byte format depends on that order.
 */
package me.c356.wearemonsterpets.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-driven client effects: screen effects, keeper text and the credits show.
 */
public final class EffectPayloads {
    private EffectPayloads() {}

    public record ScreenEffect(String kind, float duration, float strength) implements CustomPacketPayload {
        public static final Type<ScreenEffect> TYPE = new Type<>(Identifier.fromNamespaceAndPath("wearemonsterpets", "screen_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ScreenEffect> CODEC = CustomPacketPayload.codec(
                (value, buf) -> {
                    // Kind strings are limited to 32 characters on both write and read.
                    buf.writeUtf(value.kind, 32);
                    buf.writeFloat(value.duration);
                    buf.writeFloat(value.strength);
                },
                buf -> new ScreenEffect(buf.readUtf(32), buf.readFloat(), buf.readFloat()));

        @Override
        public Type<ScreenEffect> type() {
            return TYPE;
        }
    }

    public record KeeperText(String key, int style, float seconds, int countdown) implements CustomPacketPayload {
        public static final Type<KeeperText> TYPE = new Type<>(Identifier.fromNamespaceAndPath("wearemonsterpets", "keeper_text"));
        public static final StreamCodec<RegistryFriendlyByteBuf, KeeperText> CODEC = CustomPacketPayload.codec(
                (value, buf) -> {
                    // The key may be up to 128 characters; style and countdown go as VarInts, so
                    // small values take a single byte.
                    buf.writeUtf(value.key, 128);
                    buf.writeVarInt(value.style);
                    buf.writeFloat(value.seconds);
                    buf.writeVarInt(value.countdown);
                },
                buf -> new KeeperText(buf.readUtf(128), buf.readVarInt(), buf.readFloat(), buf.readVarInt()));

        @Override
        public Type<KeeperText> type() {
            return TYPE;
        }
    }

    /** The reader keeps at most 64 lines. */
    public record Credits(List<String> lines, float seconds, float skipAfter) implements CustomPacketPayload {
        public static final Type<Credits> TYPE = new Type<>(Identifier.fromNamespaceAndPath("wearemonsterpets", "credits"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Credits> CODEC = CustomPacketPayload.codec(
                (value, buf) -> {
                    // The wire layout is a VarInt line count (at most the 64 the reader keeps), then
                    // each line of up to 256 characters, then seconds and skipAfter.
                    List<String> sent = value.lines.subList(0, Math.min(64, value.lines.size()));
                    // With 100 lines, sent holds only the first 64, so the count written here is
                    // 64 and never exceeds what the reader accepts; the record's own list is left
                    // unchanged.
                    buf.writeVarInt(sent.size());
                    for (String l : sent) {
                        buf.writeUtf(l, 256);
                    }
                    buf.writeFloat(value.seconds);
                    buf.writeFloat(value.skipAfter);
                },
                buf -> {
                    // The count is capped at 64 again on this side, so the list built here never
                    // holds more than 64 lines.
                    int n = Math.min(64, buf.readVarInt());
                    List<String> lines = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        lines.add(buf.readUtf(256));
                    }
                    return new Credits(lines, buf.readFloat(), buf.readFloat());
                });

        @Override
        public Type<Credits> type() {
            return TYPE;
        }
    }
}
