/*
 * Checks client drawing through the "[frame]" lines the test client prints. The renderer setting
 * is shared config, so it is saved before each test and restored after. Tests cover both renderer
 * paths, a stopped scene's dissolve, props held or offered in scenes, mod entities drawn by their
 * renderers, and a carry seat that follows the hand while the finale turns the player.
 */
package me.c356.wearemonsterpets.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.c356.wearemonsterpets.WithoutStory;
import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.assets.AssetIds;
import me.c356.wearemonsterpets.carry.CarrySeatEntity;
import me.c356.wearemonsterpets.client.render.GlbModelCache;
import me.c356.wearemonsterpets.client.render.SceneWorldRenderer;
import me.c356.wearemonsterpets.client.scene.ClientSceneManager;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.scene.StoryScenes;
import me.c356.wearemonsterpets.story.BloodProp;
import me.c356.wearemonsterpets.story.BloodPropEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Scenes, props and mod entities as the client MonsterPetsClient registers draws them, seen in the frame lines. */
class ClientSceneTest extends WithoutStory {
    /**
     * Renderer value before the test, restored afterwards.
     */
    private String was;

    @BeforeEach
    void keepRenderer() {
        was = MonsterPetsConfig.get().renderer;
    }

    @AfterEach
    void restoreRenderer() {
        renderer(was);
    }

    /** Sets the renderer and reloads the GLB cache, which reads the setting. */
    private static void renderer(String value) {
        // Only reloads on a real change, so restoring an unchanged value costs no resource reload.
        if (!value.equals(MonsterPetsConfig.get().renderer)) {
            MonsterPetsConfig.get().renderer = value;
            Minecraft.getInstance().reloadResources();
        }
    }

    /** The last frame line printed. */
    private static String frame(List<String> lines) {
        // The reduce keeps the last matching line; no frame line fails the test with all lines in
        // the message.
        return lines.stream().filter(l -> l.startsWith("[frame]")).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("no frame in " + lines));
    }

    private static int minAlpha(String frame) {
        // Reads the first min_alpha=N in the frame and fails if none is present.
        Matcher m = Pattern.compile("min_alpha=(\\d+)").matcher(frame);
        assertTrue(m.find(), frame);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void aSceneIsDrawnFromItsStateOnBothRenderers() {
        try (TestGame game = new TestGame(dir.resolve("gpu"))) {
            // The first game runs on the current renderer: no GLB errors, and every asset id is
            // cached.
            assertEquals(List.of(), GlbModelCache.INSTANCE.errors());
            assertTrue(GlbModelCache.INSTANCE.all().keySet().containsAll(AssetIds.ALL));
            List<String> out = game.run("/wamp scene play debug_clip", "tick 2");
            // The scene state payload must be the first output line, naming debug_clip.
            assertTrue(out.getFirst().startsWith("[payload] wearemonsterpets:scene_state") && out.getFirst()
                    .contains("sceneId=debug_clip"), out.getFirst());
            assertTrue(frame(out).contains(" of [wearemonsterpets keeper_hand_r vertices]"), frame(out));
        }
        // The second game runs on cpu, and its frame must not mention gpu.
        renderer("cpu");
        try (TestGame game = new TestGame(dir.resolve("cpu"))) {
            String f = frame(game.run("/wamp scene clip keeper_foot block_exit", "tick 2"));
            assertTrue(f.startsWith("[frame] world geometry=1 vertices=") && !f.contains("gpu"), f);
        }
    }

    @Test
    void aStoppedSceneDissolvesOutThenDisappears() throws InterruptedException {
        renderer("cpu");
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // Lowest alpha while the clip is fully shown, the baseline for the fade.
            int shown = minAlpha(frame(game.run("/wamp scene clip keeper_hand_r offer_food", "tick 20")));
            game.run("/wamp scene stop");
            // About 1.5 seconds into the dissolve the alpha must be above 0 but below the
            // baseline.
            Thread.sleep(1500);
            int exiting = minAlpha(frame(game.run("tick 1")));
            assertTrue(exiting > 0 && exiting < shown, exiting + " after " + shown);
            // Two more seconds in, the scene is gone and nothing is drawn.
            Thread.sleep(2000);
            assertEquals("[frame] (nothing drawn)", frame(game.run("tick 1")));
        }
    }

    @Test
    void offeredSlabsHeldPortionsAndCarriedStructuresAreDrawnAsProps() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            assertTrue(frame(game.run("/wamp scene offer 1", "tick 2")).contains(
                    "of [wearemonsterpets keeper_hand_r vertices, wearemonsterpets food_slab_08 vertices]"));
            List<String> feed = game.run("/wamp scene feed", "tick 140");
            assertTrue(feed.stream().anyMatch(l -> l.contains("food_portion vertices")), String.join("\n", feed));
            // The calibration structure is drawn as 256 moving blocks.
            assertTrue(frame(game.run("/wamp scene structure calibration", "tick 2")).contains("moving_blocks=256"));
        }
    }

    @Test
    void foodSlabAndBloodPropEntitiesAndThePortionItemAreDrawnByTheirRenderers() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            // After the offer plays out, the player stands by the slab and interacts.
            game.run("/wamp scene offer 1", "tick 70", "tp 0.5 64 3");
            String cut = frame(game.run("interact", "tick 1"));
            // The drawn slab changes to food_slab_07 and a hand geometry section appears for the
            // held item.
            assertTrue(cut.contains("food_slab_07 vertices") && cut.contains("; hand geometry=1 vertices="), cut);
            // Spawned directly rather than by a scene, so its model in the next frame comes from
            // the entity renderer.
            BloodPropEntity pool = new BloodPropEntity(MonsterPetsRegistries.BLOOD_PROP, game.launcher().player().level());
            pool.setProp(BloodProp.POOL_01);
            pool.setPos(new Vec3(2, 64, 2));
            game.launcher().player().level().addFreshEntity(pool);
            assertTrue(frame(game.run("tick 1")).contains("blood_pool_01 vertices"));
        }
    }

    @Test
    void aCarriedPlayersSeatFollowsTheHandUndrawnAndTheFinaleTurnsThem() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerPlayer player = game.launcher().player();
            // The finale runs 250 ticks before feed puts the player on a seat.
            game.run("/wamp scene play finale", "tick 250", "/wamp scene feed", "tick 20");
            CarrySeatEntity seat = assertInstanceOf(CarrySeatEntity.class, player.getVehicle());
            Vec3 at = CarrySeatEntity.clientPositionProvider.apply(seat);
            // The client position provider must agree with the seat entity's own position.
            assertTrue(at.distanceTo(seat.position()) < 1e-6, at + " vs " + seat.position());
            var finale = ClientSceneManager.INSTANCE.scenes().stream()
                    .filter(s -> s.definition().id().equals("finale")).findFirst().orElseThrow();
            Vector3d mouth = StoryScenes.finaleMouthWorld(finale.definition(), finale.state().anchor());
            // Only the scenes' actors are drawn, the seat is not.
            assertTrue(Minecraft.getInstance().frame().startsWith("world wearemonsterpets:glb submits="
                    + SceneWorldRenderer.lastSubmittedActors() + " "));
            player.setYRot(player.getYRot() + 40); // the player looks away
            // The turn must cut the yaw error by more than a fifth within 5 ticks.
            float before = yawOff(player, mouth);
            game.run("tick 5");
            assertTrue(yawOff(player, mouth) < before * 0.8f, yawOff(player, mouth) + " after " + before);
            game.run("tick 40");
            Vec3 later = CarrySeatEntity.clientPositionProvider.apply(seat);
            // Forty ticks later the seat has moved more than 0.1 blocks, and the provider still
            // matches it.
            assertTrue(later.distanceTo(seat.position()) < 1e-6 && later.distanceTo(at) > 0.1, later + " from " + at);
        }
    }

    /** Degrees the player's yaw is off the direction to the mouth. */
    private static float yawOff(ServerPlayer player, Vector3d mouth) {
        Vec3 eye = player.getEyePosition();
        // atan2(-dx, dz) gives Minecraft yaw, where 0 faces +z: a mouth due +x gives −90.
        // wrapDegrees keeps the difference within ±180, so the result is at most 180.
        float yaw = (float) Math.toDegrees(Math.atan2(-(mouth.x - eye.x), mouth.z - eye.z));
        return Math.abs(Mth.wrapDegrees(yaw - player.getYRot()));
    }
}
