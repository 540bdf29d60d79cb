// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the synced value types the mod uses.
package net.minecraft.network.syncher;

import org.joml.Vector3fc;

/**
 * Serializers here are empty markers that encode nothing, unlike Minecraft's, which write and read
 * values.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
