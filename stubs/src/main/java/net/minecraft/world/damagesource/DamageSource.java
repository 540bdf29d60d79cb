// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: a damage of one kind.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

public record DamageSource(ResourceKey<DamageType> type) {
    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }
}
