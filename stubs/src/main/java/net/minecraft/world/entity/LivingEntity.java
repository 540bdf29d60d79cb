// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health that can be hurt and die.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class LivingEntity extends Entity {
    public static final float MAX_HEALTH = 20.0F;

    private float health = MAX_HEALTH;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /** The host keeps no separate head rotation. */
    public void setYHeadRot(float yHeadRot) {
    }

    public void setHealth(float health) {
        this.health = health;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    /** Damage passes ServerLivingEntityEvents.ALLOW_DAMAGE first; health reaching 0 means death. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (!isAlive() || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, damage)) {
            return false;
        }
        health = Math.max(0.0F, health - damage);
        if (health <= 0) die(source);
        return true;
    }

    /** A dead mob is removed; players override this and wait for their respawn. */
    public void die(DamageSource source) {
        discard();
    }

    /** Death by a generic kill, as /kill does. */
    public void kill(ServerLevel level) {
        hurtServer(level, new DamageSource(DamageTypes.GENERIC_KILL), Float.MAX_VALUE);
    }
}
