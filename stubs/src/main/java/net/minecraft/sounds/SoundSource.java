// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: the sound categories (volume sliders).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, WEATHER, HOSTILE, NEUTRAL, PLAYERS, AMBIENT
}
