/*
 * Keeps client-side screen and sound effects in static fields and draws them as one HUD layer
 * added last by register. accept and acceptCredits stamp a System.nanoTime start, and draw,
 * chewOffset, shakeOffset and currentBlack turn elapsed seconds into alpha, offsets or fade
 * values. Most of these readers set their start back to -1 once the duration has passed, and -1
 * means idle. clientTick has to run every tick to hold the silence, let the jump key skip credits,
 * and pull the camera during the finale. reset puts every effect back to idle.
 */
package me.c356.wearemonsterpets.client.fx;

import java.util.List;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.carry.CarrySeatEntity;
import me.c356.wearemonsterpets.client.scene.ClientSceneManager;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.scene.StoryScenes;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** 客户端的画面/声音效果（HUD 层，在相机前）。 */
public final class ClientEffects {
    private ClientEffects() {}

    /**
     * Start fields are nanoTime stamps where -1 means not running; durations are in seconds.
     */
    private static long feedStart = -1;
    private static float feedDuration;
    private static long shakeStart = -1;
    private static float shakeDuration;
    private static float shakeStrength;

    private static List<String> creditsLines = List.of();
    private static long creditsStart = -1;
    private static float creditsSeconds;
    /**
     * Seconds after the credits start before skipping is allowed.
     */
    private static float creditsSkipAfter;
    /**
     * Hiding stops the credits from being drawn, but creditsStart stays set, so creditsActive
     * still reports true.
     */
    private static boolean creditsHidden;
    /** 黑值可被直接覆盖（holdBlack）或淡变（blackStart>=0）。 */
    private static volatile float holdBlack;
    /**
     * The black value at the moment the current fade began.
     */
    private static float blackFrom;
    private static long blackStart = -1;
    private static float blackFade;
    /**
     * Absolute nanoTime deadline; -1 means no silence.
     */
    private static long silenceUntil = -1;
    private static long chewStart = -1;
    private static float chewDuration;

    public static void register() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("wearemonsterpets", "effects"),
                ClientEffects::draw);
    }

    /** 按 kind 分派屏幕效果。 */
    public static void accept(EffectPayloads.ScreenEffect e) {
        long now = System.nanoTime();
        switch (e.kind()) {
            case "feed_contact" -> { feedStart = now; feedDuration = e.duration(); }
            case "shake" -> { shakeStart = now; shakeDuration = e.duration(); shakeStrength = e.strength(); }
            // The fade starts from whatever is on screen now, so a new fade during another one
            // carries on without a jump. The 0.01 s floor keeps the divide in currentBlack away
            // from zero.
            case "black" -> { blackFrom = currentBlack(); holdBlack = e.strength(); blackFade = Math.max(0.01f, e.duration()); blackStart = now; }
            // For example, a duration of 1.5 sets the deadline 1.5e9 ns from now.
            case "silence" -> silenceUntil = now + (long) (e.duration() * 1e9);
            case "chew" -> { chewStart = now; chewDuration = e.duration(); }
            default -> MonsterPetsMod.LOGGER.warn("Unknown screen effect {}", e.kind());
        }
    }

    public static void acceptCredits(EffectPayloads.Credits c) {
        creditsLines = List.copyOf(c.lines());
        creditsStart = System.nanoTime();
        creditsSeconds = c.seconds();
        creditsSkipAfter = c.skipAfter();
        creditsHidden = false;
        // Credits switch the screen to full black at once and cancel any running fade.
        holdBlack = 1f;
        blackStart = -1;
    }

    /** 过了最短展示时间后，隐藏字幕。 */
    public static boolean trySkipCredits() {
        if (creditsStart < 0 || creditsHidden) return false;
        // With skipAfter 5, a call at 4.9 s returns false and a call at 5.0 s hides the credits.
        if ((System.nanoTime() - creditsStart) / 1e9 >= creditsSkipAfter) { creditsHidden = true; return true; }
        return false;
    }

    public static boolean creditsActive() { return creditsStart >= 0; }

    /** 清空全部效果状态。 */
    public static void reset() {
        feedStart = -1; shakeStart = -1; creditsStart = -1; creditsLines = List.of();
        holdBlack = 0f; blackStart = -1; silenceUntil = -1; chewStart = -1;
    }

    /** 每 tick：静音期间停掉音乐/环境类声音 + 跳跃键跳过字幕 + 终幕镜头拉向嘴。 */
    public static void clientTick(Minecraft mc) {
        if (silenceUntil > 0) {
            if (System.nanoTime() < silenceUntil) {
                // Stopping repeats on every tick while the window is open, so sounds that start
                // later are cut as well.
                for (SoundSource src : new SoundSource[]{SoundSource.MUSIC, SoundSource.AMBIENT,
                        SoundSource.WEATHER, SoundSource.NEUTRAL}) {
                    mc.getSoundManager().stop(null, src);
                }
            } else {
                silenceUntil = -1;
            }
        }
        // Holding jump is enough; trySkipCredits rejects the press if it comes too early or
        // repeats.
        if (creditsStart >= 0 && mc.options.keyJump.isDown()) trySkipCredits();
        finaleLookAtMouth(mc);
    }

    /**
     * 终幕：坐在座位上时，镜头 yaw/pitch 每 tick 小幅拉向嘴的方位，
     * 叠加在玩家鼠标上，仍能稍微张望但很难完全别开。
     */
    static void finaleLookAtMouth(Minecraft mc) {
        // The pull only happens while the player rides a CarrySeatEntity.
        if (mc.player == null || !(mc.player.getVehicle() instanceof CarrySeatEntity)) return;
        for (ClientSceneManager.ClientScene scene : ClientSceneManager.INSTANCE.scenes()) {
            if (!scene.definition().id().equals("finale")) continue;
            float t = scene.time(0);
            // Only the first finale scene counts, and only between 12.7 s and FINALE_BLACK.
            if (t < 12.7f || t > StoryScenes.FINALE_BLACK) return;
            // The mouth position is worked out once per scene and then read from the scene cache.
            Vector3d mouth = (Vector3d) scene.cache().computeIfAbsent("finale_mouth",
                    k -> StoryScenes.finaleMouthWorld(
                            scene.definition(), scene.state().anchor()));
            Vec3 eye = mc.player.getEyePosition();
            double dx = mouth.x - eye.x, dy = mouth.y - eye.y, dz = mouth.z - eye.z;
            // 由方向向量直接反解 yaw/pitch
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            // k rises from 0 at 12.7 s to 0.12 at 15.2 s. Each tick then closes 12% of the
            // remaining angle.
            float k = Math.min(1f, (t - 12.7f) / 2.5f) * 0.12f; // 渐变入镜
            float cy = mc.player.getYRot();
            // Wrapping makes the turn go the short way: at cy 170 with a target of -170 the step
            // is +20, not -340.
            float dyaw = Mth.wrapDegrees(yaw - cy);
            mc.player.setYRot(cy + dyaw * k);
            mc.player.setXRot(mc.player.getXRot() + (pitch - mc.player.getXRot()) * k);
            return;
        }
    }

    /** 咀嚼时的视图偏移（下沉 + 随节奏起伏）。 */
    public static float chewOffset() {
        if (chewStart < 0) return 0;
        float t = (System.nanoTime() - chewStart) / 1_000_000_000f;
        if (t > chewDuration) { chewStart = -1; return 0; }
        // The envelope ramps in over 0.2 s and out over the last 0.4 s. |sin(2.8πt)| gives 2.8
        // dips per second, each up to 0.035 down.
        float env = Math.min(1f, t / 0.2f) * Math.min(1f, (chewDuration - t) / 0.4f);
        return -0.035f * env * (float) Math.abs(Math.sin(t * Math.PI * 2.8));
    }

    /** 当前黑幕值：淡变中则在 blackFrom 与 holdBlack 之间插值。 */
    static float currentBlack() {
        if (blackStart < 0) return holdBlack;
        // With blackFrom 0, holdBlack 1 and a 2 s fade, a call 0.5 s in returns 0.25. At u = 1 the
        // fade ends, and later calls return holdBlack directly.
        float u = Math.min(1f, (System.nanoTime() - blackStart) / 1e9f / blackFade);
        if (u >= 1f) blackStart = -1;
        return blackFrom + (holdBlack - blackFrom) * u;
    }

    /** 视图晃动偏移。 */
    public static float shakeOffset(float seed) {
        if (shakeStart < 0) return 0;
        float t = (System.nanoTime() - shakeStart) / 1_000_000_000f;
        if (t > shakeDuration) { shakeStart = -1; return 0; }
        // sin(π·t/duration) rises and falls back to 0 at the end, so the shake starts and stops
        // smoothly.
        float env = (float) Math.sin(Math.PI * Math.min(1f, t / shakeDuration));
        // The carrier is about 5.9 Hz with amplitude strength·0.06; different seeds shift the
        // phase so each caller wobbles differently.
        return shakeStrength * env * 0.06f * (float) Math.sin(t * 37f + seed * 11.3f);
    }

    /**
     * Draw order is red vignette, then black overlay, then credits, so the credits stay readable
     * over full black.
     */
    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        int w = g.guiWidth(), h = g.guiHeight();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        if (feedStart >= 0) {
            float t = (System.nanoTime() - feedStart) / 1_000_000_000f;
            if (t > feedDuration) { feedStart = -1; }
            else {
                // Alpha falls linearly from 0.85 to 0 over the effect.
                float a = (1f - t / feedDuration) * 0.85f;
                int edge = ARGB.color((int) (a * 255), 70, 8, 8);
                int clear = ARGB.color(0, 70, 8, 8);
                // Band width is a sixth of the screen, but never less than 20 px.
                int band = Math.max(20, w / 6);
                // 四边晕影：上下左右渐变
                g.fillGradient(0, 0, w, band, edge, clear);
                g.fillGradient(0, h - band, w, h, clear, edge);
                // The side bands are built from 2-px columns whose alpha drops linearly toward the
                // centre.
                for (int i = 0; i < band; i += 2) {
                    int ai = (int) (a * 255 * (1f - (float) i / band));
                    g.fill(i, 0, i + 2, h, ARGB.color(ai, 70, 8, 8));
                    g.fill(w - i - 2, 0, w - i, h, ARGB.color(ai, 70, 8, 8));
                }
            }
        }
        float black = currentBlack();
        // 叠加各场景自身的黑幕淡变
        for (ClientSceneManager.ClientScene scene : ClientSceneManager.INSTANCE.scenes()) {
            // Taking the max means a scene's own fade can only darken the screen, never lighten
            // it.
            black = Math.max(black, scene.definition().fadeAlpha(scene.time(partial)));
        }
        if (black > 0) g.fill(0, 0, w, h, ARGB.color((int) (Math.min(1f, black) * 255), 0, 0, 0));
        if (creditsStart >= 0 && !creditsHidden) {
            float t = (System.nanoTime() - creditsStart) / 1_000_000_000f;
            // The block is centred vertically from its line count: with 3 lines it starts at h/2 −
            // 70.
            int y = h / 2 - (creditsLines.size() + 7) * 7;
            // Credits fade in over the first second.
            float alpha = Math.min(1f, t / 1.0f);
            int color = ARGB.color((int) (alpha * 255), 220, 220, 220);
            int dim = ARGB.color((int) (alpha * 255), 170, 170, 170);
            g.pose().pushMatrix();
            g.pose().translate(w / 2.0f, y);
            g.pose().scale(2.5f, 2.5f);
            g.centeredText(mc.font, Component.translatable("wearemonsterpets.credits.title"), 0, 0, color);
            g.pose().popMatrix();
            // The 40 px gap leaves room for the title drawn at 2.5× scale.
            y += 40;
            for (String key : new String[]{"wearemonsterpets.credits.dev", "wearemonsterpets.credits.story",
                    "wearemonsterpets.credits.models"}) {
                g.centeredText(mc.font, Component.translatable(key), w / 2, y, color);
                y += 14;
            }
            for (String line : creditsLines) { g.centeredText(mc.font, line, w / 2, y, color); y += 12; }
            g.centeredText(mc.font, Component.translatable("wearemonsterpets.story.completed"), w / 2, y + 16, dim);
            // The skip hint appears at the same moment trySkipCredits starts accepting.
            if (t >= creditsSkipAfter) {
                g.centeredText(mc.font, Component.translatable("wearemonsterpets.credits.skip"),
                        w / 2, h - 20, ARGB.color((int) (alpha * 160), 150, 150, 150));
            }
        }
    }
}
