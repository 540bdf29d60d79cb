/*
 * Runs server and test client together and reads the client's frame string to check what
 * server-side directors send. hud() cuts the frame from "hud " onward, or returns empty when no
 * HUD element is drawn, so comparing with "" means every effect is cleared. Payloads are sent
 * directly or through scene commands, with short sleeps letting the client apply them.
 */
package me.c356.wearemonsterpets.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.WithoutStory;
import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.carry.ForceFeedDirector;
import me.c356.wearemonsterpets.client.scene.ClientSceneManager;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.story.FinaleDirector;
import me.c356.wearemonsterpets.story.KeeperVoice;
import me.c356.wearemonsterpets.story.StorySession;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** HUD text, screen effects and credits the server sends, as the client MonsterPetsClient registers shows them. */
class ClientEffectsTest extends WithoutStory {
    private static String hud() {
        String frame = Minecraft.getInstance().frame();
        // For a frame "world ... hud text=…" this returns "hud text=…"; a frame without "hud "
        // gives "".
        return frame.contains("hud ") ? frame.substring(frame.indexOf("hud ")) : "";
    }

    @Test
    void keeperTextShowsWithItsCountdownUntilCleared() throws InterruptedException {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerPlayer player = game.launcher().player();
            KeeperVoice.say(player, "wearemonsterpets.hud.he_comes", KeeperVoice.RED, 20f, 11);
            assertTrue(game.output().contains("[sound] wearemonsterpets:story.sting"));
            // Any quoted text followed by a countdown of "0:11", matching the 11 passed in.
            assertTrue(hud().matches("hud text=\"[^\"]+\",\"0:11\""), hud());
            Thread.sleep(1100);
            // After about 1.1 seconds of wall time the countdown reads 0:10 or 0:0x; the regex
            // allows either to absorb timing slack.
            assertTrue(hud().matches("hud text=\"[^\"]+\",\"0:(10|0\\d)\""), hud());
            assertTrue(game.output().contains("[sound] wearemonsterpets:story.heartbeat"));
            KeeperVoice.clear(List.of(player));
            assertEquals("", hud());
        }
    }

    @Test
    void blackSilenceFeedContactAndChewActAsSent() throws InterruptedException {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerPlayer player = game.launcher().player();
            // A last argument of 1 shows an opaque black fill, and 0 removes it.
            ForceFeedDirector.black(player, 0f, 1f);
            Thread.sleep(20);
            assertEquals("hud screen=#ff000000 fills=1", hud());
            ForceFeedDirector.black(player, 0f, 0f);
            Thread.sleep(20);
            assertEquals("", hud());
            ServerPlayNetworking.send(player, new EffectPayloads.ScreenEffect("silence", 4f, 0.7f));
            // The silence effect stops the music, ambient, weather and neutral sound categories.
            assertTrue(Minecraft.getInstance().frame().endsWith("sounds stopped [MUSIC, AMBIENT, WEATHER, NEUTRAL]"));
            List<String> feed = game.run("/wamp scene feed", "tick 200");
            // The feed_contact payload must be present and followed directly by a chew payload,
            // fixing their order.
            int contact = feed.indexOf("[payload] wearemonsterpets:screen_effect "
                    + "ScreenEffect[kind=feed_contact, duration=0.9, strength=1.0]");
            assertTrue(contact > 0 && feed.get(contact + 1).contains("kind=chew"), String.join("\n", feed));
            // The first frame after contact is drawn with two gradients.
            String next = feed.subList(contact, feed.size()).stream().filter(l -> l.startsWith("[frame]"))
                    .findFirst().orElseThrow();
            assertTrue(next.contains("gradients=2"), next);
        }
    }

    @Test
    void creditsShowOnBlackAreSkippedByJumpAfterTheirDelayAndGoAtTheDisconnect() throws InterruptedException {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            FinaleDirector.credits(List.of(game.launcher().player()));
            // A jump right after the credits start does not skip them: black stays with text and
            // no "skip" wording.
            game.run("jump");
            String shown = hud();
            assertTrue(shown.startsWith("hud screen=#ff000000 fills=1 text=") && !shown.contains("skip"), shown);
            Thread.sleep(2000);
            // After two seconds more text is appended to what was shown, and only then does jump
            // clear the text, leaving the black fill.
            assertTrue(hud().startsWith(shown + ","));
            game.run("jump");
            assertEquals("hud screen=#ff000000 fills=1", hud());
            // The story's end disconnects the player, and the client that leaves resets its effects.
            FinaleDirector.complete(game.launcher().server(), StorySession.get(game.launcher().server()), new ArrayList<>());
            assertEquals("", hud());
        }
    }

    @Test
    void quitClearsAllClientState() {
        // Not in try-with-resources because close is the step under test, and state is checked
        // after it.
        TestGame game = new TestGame(dir.resolve("world"));
        ServerPlayer player = game.launcher().player();
        game.run("/wamp scene structure calibration", "/wamp scene feed", "tick 140");
        KeeperVoice.say(player, "wearemonsterpets.hud.eat", KeeperVoice.WHITE, 20f, 0);
        FinaleDirector.credits(List.of(player));
        assertTrue(hud().contains("text="));
        game.close();
        // Closing the game must empty both the active and the exiting scene lists and leave
        // nothing in the frame.
        assertTrue(ClientSceneManager.INSTANCE.scenes().isEmpty() && ClientSceneManager.INSTANCE.exitingScenes().isEmpty());
        assertEquals("", Minecraft.getInstance().frame());
    }
}
