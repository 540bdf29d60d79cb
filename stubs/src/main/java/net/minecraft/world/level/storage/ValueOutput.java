// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: writes an entity's saved fields.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);
}
