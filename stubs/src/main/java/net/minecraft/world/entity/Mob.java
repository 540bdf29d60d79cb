// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a living entity run by its AI.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** The host never switches a mob's AI off. */
    public boolean isNoAi() {
        return false;
    }
}
