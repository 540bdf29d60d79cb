package me.c356.wearemonsterpets;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import host.Launcher;

/**
 * The program as the README starts it, driven by typed lines: the host launcher on a world folder with one
 * joined player. {@link #run} returns what the lines printed.
 */
public final class TestGame implements AutoCloseable {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Launcher launcher;

    public TestGame(Path world) {
        this(world, "Dev");
    }

    public TestGame(Path world, String player) {
        launcher = new Launcher(world, player, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    public Launcher launcher() {
        return launcher;
    }

    /** Everything printed since the start. */
    public String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the typed lines; returns the lines they printed. */
    public List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            launcher.run(line);
        }
        byte[] all = out.toByteArray();
        String printed = new String(all, from, all.length - from, StandardCharsets.UTF_8);
        return Arrays.stream(printed.split("\n")).filter(l -> !l.isEmpty()).toList();
    }

    @Override
    public void close() {
        launcher.quit();
    }
}
