// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: the kind of a damage, named by its key.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {
    }
}
