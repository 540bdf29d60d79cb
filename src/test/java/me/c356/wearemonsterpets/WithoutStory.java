package me.c356.wearemonsterpets;

import java.nio.file.Path;

import me.c356.wearemonsterpets.config.MonsterPetsConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Base of the tests that play parts by hand: the story does not start at join, each test has its own folder. */
public abstract class WithoutStory {
    @TempDir
    protected Path dir;
    private boolean autoStart;

    @BeforeEach
    void noStory() {
        autoStart = MonsterPetsConfig.get().autoStart;
        MonsterPetsConfig.get().autoStart = false;
    }

    @AfterEach
    void restoreStory() {
        MonsterPetsConfig.get().autoStart = autoStart;
    }
}
