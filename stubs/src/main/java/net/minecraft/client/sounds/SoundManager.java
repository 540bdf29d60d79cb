// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: prints each sound played and records stopped categories.
package net.minecraft.client.sounds;

import host.Console;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class SoundManager {
    private final Set<SoundSource> stopped = new LinkedHashSet<>();

    public void play(SimpleSoundInstance sound) {
        Console.print("sound", sound.sound().location() + " pitch=" + sound.pitch() + " volume=" + sound.volume());
    }

    /** Stops the sound with this id (all sounds if null) in the category. */
    public void stop(Identifier id, SoundSource source) {
        stopped.add(source);
    }

    /** Host: the categories stopped since the last call, or "" if none. */
    public String takeStopped() {
        String s = stopped.isEmpty() ? "" : stopped.toString();
        stopped.clear();
        return s;
    }
}
