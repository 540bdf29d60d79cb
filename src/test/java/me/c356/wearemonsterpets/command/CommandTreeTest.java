/*
 * Starts a full TestGame in a temporary world, checks that a fresh world has an active story
 * session at the intro stage, and sends a scene list through each of the two command roots.
 */
package me.c356.wearemonsterpets.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.story.StorySession;
import me.c356.wearemonsterpets.story.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The whole mod as MonsterPetsMod joins it: both command roots answer, and a fresh world starts the story. */
class CommandTreeTest {
    @Test
    void bothRootsAnswerAndJoinStartsTheStory(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            StorySession s = StorySession.get(game.launcher().server());
            assertTrue(s.active);
            assertTrue(s.sessionId.getMostSignificantBits() != 0 || s.sessionId.getLeastSignificantBits() != 0);
            assertEquals(Stage.INTRO, s.stage);
            // Both roots must give the same reply when no scene is playing.
            assertEquals(List.of("[feedback] No scenes are playing"), game.run("/wamp scene list"));
            assertEquals(List.of("[feedback] No scenes are playing"), game.run("/wearemonsterpets scene list"));
        }
    }
}
