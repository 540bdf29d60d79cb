// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: records the HUD's text and fills instead of drawing them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();
    private int fills;
    private int gradients;
    private int screenColor;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Nothing is drawn; this stub only counts the fill and keeps the colour when the rectangle
     * covers the whole GUI.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
        if (x1 <= 0 && y1 <= 0 && x2 >= width && y2 >= height) {
            screenColor = color;
        }
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        gradients++;
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /**
     * This stub ignores the font, position and colour and keeps only the text.
     */
    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add('"' + text + '"');
    }

    /** Host: what was drawn, e.g. {@code screen=#ff000000 fills=1 text="..."}, or "" for nothing. */
    public String summary() {
        List<String> out = new ArrayList<>();
        if (screenColor != 0) {
            out.add("screen=#" + String.format("%08x", screenColor));
        }
        if (fills > 0) {
            out.add("fills=" + fills);
        }
        if (gradients > 0) {
            out.add("gradients=" + gradients);
        }
        if (!texts.isEmpty()) {
            out.add("text=" + String.join(",", texts));
        }
        return String.join(" ", out);
    }
}
