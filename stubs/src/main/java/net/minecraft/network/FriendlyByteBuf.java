// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with vanilla's wire encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writeIndex;
    private int readIndex;

    private void ensure(int n) {
        if (writeIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writeIndex + n));
    }

    private byte next() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer (" + writeIndex + " bytes)");
        return data[readIndex++];
    }

    /** Bytes written but not read yet. */
    public int readableBytes() {
        return writeIndex - readIndex;
    }

    private FriendlyByteBuf writeByte(int b) {
        ensure(1);
        data[writeIndex++] = (byte) b;
        return this;
    }

    public FriendlyByteBuf writeInt(int v) {
        for (int s = 24; s >= 0; s -= 8) writeByte(v >>> s);
        return this;
    }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) v = v << 8 | next() & 0xFF;
        return v;
    }

    public FriendlyByteBuf writeLong(long v) {
        writeInt((int) (v >>> 32));
        return writeInt((int) v);
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf writeFloat(float v) {
        return writeInt(Float.floatToIntBits(v));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double v) {
        return writeLong(Double.doubleToLongBits(v));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** 7 bits per byte, low group first, high bit set while more follow. */
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = next();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray(int maxSize) {
        int n = readVarInt();
        if (n > maxSize) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + maxSize);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = readVarInt();
        return out;
    }

    /** UTF-8 with a VarInt byte length; refuses strings longer than maxLength characters. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Only the character count is checked, while vanilla also rejects an encoding longer than
        // maxLength*3 bytes and throws Netty's EncoderException rather than IllegalStateException.
        if (s.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writeIndex, bytes.length);
        writeIndex += bytes.length;
        return this;
    }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        // Length failures throw IllegalStateException or IndexOutOfBoundsException here, where
        // vanilla throws Netty's DecoderException.
        if (n < 0 || n > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is out of range: " + n);
        }
        if (n > readableBytes()) throw new IndexOutOfBoundsException("String of " + n + " bytes past the end of the buffer");
        String s = new String(data, readIndex, n, StandardCharsets.UTF_8);
        readIndex += n;
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }
}
