// Stand-in for Minecraft's net.minecraft.client.Minecraft: the in-process client, with the host's frame and resource reload.
package net.minecraft.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Console;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public final class Minecraft {
    /** GUI size of an 854x480 window at GUI scale 2. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public Player player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    private final ResourceManager resources = new ResourceManager();
    private final TextureManager textureManager = new TextureManager(resources);
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Camera camera = new Camera();
    private final ItemModelResolver itemModels = new ItemModelResolver(resources);
    private final GpuTextureView lightmap =
        new GpuTextureView(new GpuTexture("lightmap", GpuFormat.RGBA8_UNORM, 16, 16, 1));
    private String lastFrame = "";

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /** Host: the client start's resource reload, running every client reload listener over the mod's assets. */
    public void reloadResources() {
        ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(resources);
    }

    /** Host: the client joins the integrated server's level as this player, viewing that level. */
    public void join(ServerLevel serverLevel, Player player) {
        this.level = new ClientLevel(serverLevel);
        this.player = player;
    }

    /** Host: the client leaves the level. */
    public void disconnect() {
        // This stub passes a fresh listener, whereas the game passes the listener of the
        // connection being closed.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), this);
        level = null;
        player = null;
    }

    /**
     * Host: one client frame, run after each server tick: the client tick, the camera, the level render (level
     * render events, entity renderers, then drawing the submits), the HUD. Prints the frame's summary (kind "frame")
     * when it differs from the last one, and returns it.
     */
    public String frame() {
        // This stub runs one client tick per frame, whereas the game ticks at a fixed 20 per
        // second, separately from how often it draws frames.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
        List<String> parts = new ArrayList<>();
        if (level != null && player != null) {
            camera.alignWithEntity(partial);
            LevelRenderState state = new LevelRenderState();
            state.cameraRenderState.pos = camera.position();
            SubmitNodeCollector collector = new SubmitNodeCollector();
            PoseStack poseStack = new PoseStack();
            LevelRenderContext context = new LevelRenderContext(collector, poseStack, state);
            LevelRenderEvents.START_MAIN.invoker().onLevelRender(context);
            EntityRenderers.submitAll(level.entitiesForRendering(), poseStack, collector, state.cameraRenderState,
                partial);
            LevelRenderEvents.COLLECT_SUBMITS.invoker().onLevelRender(context);
            String drawn = collector.draw(new FeatureFrameContext(textureManager, lightmap));
            if (!drawn.isEmpty()) {
                parts.add("world " + drawn);
            }
            // The held item, in its own pass; full sky light, as the entity renderers get.
            SubmitNodeCollector hand = new SubmitNodeCollector();
            itemModels.submit(player.getItemInHand(InteractionHand.MAIN_HAND), new PoseStack(), hand, 15 << 20);
            String held = hand.draw(new FeatureFrameContext(textureManager, lightmap));
            if (!held.isEmpty()) {
                parts.add("hand " + held);
            }
            if (camera.offset().lengthSquared() > 0) {
                parts.add(String.format("camera up=%.3f right=%.3f", camera.offset().y, camera.offset().z));
            }
            if (player.getVehicle() != null) {
                HumanoidRenderState humanoid = new HumanoidRenderState();
                HumanoidMobRenderer.extractHumanoidRenderState(player, humanoid, partial, itemModels);
                parts.add(humanoid.isPassenger ? "player sits" : "player stands");
            }
        }
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        HudElementRegistry.extractAll(gui, deltaTracker);
        String hud = gui.summary();
        if (!hud.isEmpty()) {
            parts.add("hud " + hud);
        }
        String stopped = soundManager.takeStopped();
        if (!stopped.isEmpty()) {
            parts.add("sounds stopped " + stopped);
        }
        String summary = String.join("; ", parts);
        if (!summary.equals(lastFrame)) {
            Console.print("frame", summary.isEmpty() ? "(nothing drawn)" : summary);
            lastFrame = summary;
        }
        return summary;
    }
}
