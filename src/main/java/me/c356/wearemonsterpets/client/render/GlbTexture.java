package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.minecraft.client.renderer.texture.AbstractTexture;

/** A dynamic texture uploaded from CPU-side PNG bytes, with mip levels. */
public final class GlbTexture extends AbstractTexture {
    /** CPU-decoded pixels plus mip chain, ready to register. Closeable so the images are freed. */
    public record Decoded(String label, NativeImage[] levels) implements AutoCloseable {
        @Override
        public void close() {
            // Decoded owns every level and frees all of them.
            for (NativeImage img : levels) {
                img.close();
            }
        }
    }

    /**
     * Decode and box-downsample -- CPU-only, safe on any thread.
     *
     * @param maxLevels cap on the chain length (1 keeps only the base level)
     */
    public static Decoded decode(String label, byte[] png, int maxLevels) throws IOException {
        NativeImage base = NativeImage.read(NativeImage.Format.RGBA, new ByteArrayInputStream(png));
        int levels = 1;
        int w = base.getWidth(), h = base.getHeight();
        // Counts halvings until both sides are 1 or the cap is hit. A 1024x512 image with a cap of
        // 12 gives 11 levels. A cap of 1 or less keeps only the base.
        while (levels < maxLevels && (w > 1 || h > 1)) {
            w = Math.max(1, w >> 1);
            h = Math.max(1, h >> 1);
            levels++;
        }
        NativeImage[] chain = new NativeImage[levels];
        chain[0] = base;
        for (int i = 1; i < levels; i++) {
            chain[i] = downsample(chain[i - 1]);
        }
        return new Decoded(label, chain);
    }

    /** 2x2 box filter over all four channels, alpha included, rounded to nearest. */
    private static NativeImage downsample(NativeImage src) {
        int sw = src.getWidth(), sh = src.getHeight();
        // Odd sizes round down, e.g. 5 becomes 2 and the last column is dropped. A side of 1 stays
        // 1.
        int dw = Math.max(1, sw >> 1), dh = Math.max(1, sh >> 1);
        int[] in = src.getPixelsABGR();
        NativeImage dst = new NativeImage(NativeImage.Format.RGBA, dw, dh, false);
        for (int y = 0; y < dh; y++) {
            // Clamping lets a source 1 pixel tall or wide read the same row or column twice.
            int y0 = Math.min(sh - 1, y * 2), y1 = Math.min(sh - 1, y * 2 + 1);
            for (int x = 0; x < dw; x++) {
                int x0 = Math.min(sw - 1, x * 2), x1 = Math.min(sw - 1, x * 2 + 1);
                int a = in[y0 * sw + x0], b = in[y0 * sw + x1], c = in[y1 * sw + x0], d = in[y1 * sw + x1];
                int out = 0;
                // Each byte of the packed ABGR value is averaged on its own.
                for (int shift = 0; shift < 32; shift += 8) {
                    int sum = ((a >>> shift) & 0xFF) + ((b >>> shift) & 0xFF)
                        + ((c >>> shift) & 0xFF) + ((d >>> shift) & 0xFF);
                    // Adding 2 before dividing by 4 rounds to nearest: sums of 5 and 6 give 1 and
                    // 2.
                    out |= ((sum + 2) >> 2) << shift;
                }
                dst.setPixelABGR(x, y, out);
            }
        }
        return dst;
    }

    /** GPU upload -- must run on the render thread (the apply step). */
    public GlbTexture(Decoded decoded) {
        GpuDevice device = RenderSystem.getDevice();
        NativeImage base = decoded.levels()[0];
        // 5: texture usage flags
        this.texture = device.createTexture(decoded.label(), 5,
            GpuFormat.RGBA8_UNORM, base.getWidth(), base.getHeight(), 1, decoded.levels().length);
        this.textureView = device.createTextureView(this.texture);
        this.sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR, true);

        CommandEncoder encoder = device.createCommandEncoder();
        // Each level is written at its own mip index, starting at the origin.
        for (int level = 0; level < decoded.levels().length; level++) {
            encoder.writeToTexture(this.texture, decoded.levels()[level], level, 0, 0, 0);
        }
    }
}
