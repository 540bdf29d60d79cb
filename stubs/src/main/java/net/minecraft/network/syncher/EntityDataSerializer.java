// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: the value type of a synced entity field.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
