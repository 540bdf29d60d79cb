// Stand-in for Minecraft's net.minecraft.util.ARGB: packed 0xAARRGGBB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /** The rgb of the colour with alpha a. */
    public static int color(int a, int rgb) {
        return (a & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    /** Channel-wise product. */
    public static int multiply(int c1, int c2) {
        return color(ch(c1, 24) * ch(c2, 24) / 255, ch(c1, 16) * ch(c2, 16) / 255,
                ch(c1, 8) * ch(c2, 8) / 255, ch(c1, 0) * ch(c2, 0) / 255);
    }

    /** RGB scaled by s, alpha kept. */
    public static int scaleRGB(int c, float s) {
        return color(ch(c, 24), (int) (ch(c, 16) * s), (int) (ch(c, 8) * s), (int) (ch(c, 0) * s));
    }

    private static int ch(int c, int shift) {
        return c >>> shift & 0xFF;
    }
}
