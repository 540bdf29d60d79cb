/*
 * Shows one keeper message at a time as a large, centred, translated line drawn by a HUD layer.
 * accept replaces the current message, resets the heartbeat tracking and plays a sting. draw
 * derives fade, countdown and style from the seconds since accept, and ends the message by setting
 * start to -1 once its time is up. In the last 10 seconds of a countdown it plays one heartbeat
 * per whole second, and style 2 adds random jitter, a red ghost copy and skipped frames.
 */
package me.c356.wearemonsterpets.client.fx;

import java.util.Random;

import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.story.StorySounds;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * 饲养者文字 HUD：大号居中字、可选倒计时（最后 10 秒每秒心跳并闪红）。
 * 样式码：0 白/1 红/2 红 + 故障抖动。
 */
public final class KeeperHud {
    private KeeperHud() {}

    private static String key = "";
    private static int style;
    /**
     * nanoTime of the current message, or -1 when nothing is shown.
     */
    private static long start = -1;
    private static float seconds;
    private static int countdown;
    /**
     * The remaining-seconds value that last played a heartbeat, so each second beats once rather
     * than on every frame.
     */
    private static int lastBeat = -1;
    private static final Random JITTER = new Random();

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("wearemonsterpets", "keeper_text"), KeeperHud::draw);
    }

    public static void accept(EffectPayloads.KeeperText p) {
        // An empty key clears the current message without playing the sting.
        if (p.key().isEmpty()) { start = -1; return; }
        key = p.key();
        style = p.style();
        seconds = p.seconds();
        countdown = p.countdown();
        start = System.nanoTime();
        // Reset here so that a new countdown beats again from its first urgent second.
        lastBeat = -1;
        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                StorySounds.STING, 1f, style == 0 ? 0.5f : 0.85f));
    }

    public static void reset() { start = -1; }

    /** 当前显示中的翻译键（"none"=没在放）。 */
    public static String activeKey() {
        // Expiry is checked here too, because draw may not have cleared start yet.
        return start >= 0 && (System.nanoTime() - start) / 1e9f <= seconds ? key : "none";
    }
    /** 当前剩余秒数（无倒计时给 -1）。 */
    static int remaining(float t) { return countdown <= 0 ? -1 : Math.max(0, (int) Math.ceil(countdown - t)); }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (start < 0) return;
        float t = (System.nanoTime() - start) / 1_000_000_000f;
        if (t > seconds) { start = -1; return; }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        // 淡入 0.35 秒、尾部 0.6 秒淡出
        float alpha = Math.min(1f, t / 0.35f) * Math.min(1f, (seconds - t) / 0.6f);
        int rem = remaining(t);
        boolean urgent = rem >= 0 && rem <= 10;
        // No beat plays at 0, and each value from 10 down to 1 beats once.
        if (urgent && rem != lastBeat && rem > 0) {
            lastBeat = rem;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    StorySounds.HEARTBEAT, 1f, 0.9f));
        }
        boolean glitch = style == 2;
        // About one frame in 14 draws nothing at all, including the clock.
        if (glitch && JITTER.nextInt(14) == 0) return; // 断续：偶发暗一下
        Component text = Component.translatable(key);
        int tw = Math.max(1, font.width(text));
        // A 200 px line on a 400 px screen gets scale 1.8; short lines are capped at 4×.
        float scale = Math.min(4f, w * 0.9f / tw); // 长句自动缩到 90% 屏宽
        int red = ARGB.color((int) (alpha * 255), 200, 20, 20);
        int white = ARGB.color((int) (alpha * 255), 235, 230, 225);
        int color = style == 0 ? white : red;
        float cx = w / 2f, cy = h * 0.26f;
        // New offsets are drawn every frame: up to ±1.5 px across and ±1 px down.
        float jx = glitch ? (JITTER.nextFloat() * 3f - 1.5f) : 0f;
        float jy = glitch ? (JITTER.nextFloat() * 2f - 1f) : 0f;
        // 故障：偏移的暗红重影层
        if (glitch) drawScaled(g, font, text, cx + 2.5f + jx, cy + jy, scale,
                ARGB.color((int) (alpha * 140), 90, 0, 0));
        drawScaled(g, font, text, cx + jx, cy + jy, scale, color);
        if (rem >= 0) {
            // For example, rem 75 gives "1:15".
            String clock = "%d:%02d".formatted(rem / 60, rem % 60);
            // When urgent, brightness pulses between 0.6 and 1 with a one-second period.
            float pulse = urgent ? 0.6f + 0.4f * (float) Math.abs(Math.sin(t * Math.PI)) : 1f;
            int c = urgent ? ARGB.color((int) (alpha * 255 * pulse), 220, 30, 30)
                    : ARGB.color((int) (alpha * 220), 220, 215, 210);
            // The clock sits 12·scale + 6 px below the message, at no less than 1.5× scale.
            drawScaled(g, font, Component.literal(clock), cx, cy + 12f * scale + 6, Math.max(1.5f, scale * 0.55f), c);
        }
    }

    /**
     * The pose is translated before it is scaled, so the text stays centred on (cx, cy) and grows
     * around that point. Pushing and popping the matrix leaves the pose unchanged for later
     * drawing.
     */
    private static void drawScaled(GuiGraphicsExtractor g, Font font, Component text,
                                   float cx, float cy, float scale, int color) {
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.centeredText(font, text, 0, 0, color);
        g.pose().popMatrix();
    }
}
