package me.c356.wearemonsterpets.story;

import java.nio.file.Path;

import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoryFlowTwoTest {
    static void out(Object o) { System.out.println("DBG " + o); }
    @Test
    void debug(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MonsterPetsConfig.get().pacingScale = 0.01f;
            var s = StorySession.get(game.launcher().server());
            game.run("/wamp story stage house");
            for (int k = 0; k < 50 && !s.isDone("house_placed"); k++) game.run("tick 20");
            out(game.run("tick 100", "/wamp story stage tower", "/wamp story anchors", "/time set 11500", "tp 100 64 100", "tick 100"));
            out(game.run("tick 300", "/wamp story status", "/time set 14600", "tick 40"));
            out(game.run("tick 600", "/wamp story status"));
            out(game.run("tick 600", "/wamp story status", "/wamp story anchors"));
        } finally {
            MonsterPetsConfig.get().pacingScale = 1f;
        }
    }
}
