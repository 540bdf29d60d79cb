/*
 * An entity that holds one BloodProp, synced to clients as its ordinal, and uses that prop's world
 * box as its bounding box. Setting the prop, receiving a synced prop update or changing yaw each
 * rebuilds the box, so it follows both prop and rotation. It does nothing on tick and refuses
 * picking, projectiles, piston pushes, block triggers, damage and attacks. Save data stores the
 * prop by enum name, not by ordinal.
 */
package me.c356.wearemonsterpets.story;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Persistent entity carrying one blood prop and its hit box. */
public final class BloodPropEntity extends Entity {
    /**
     * Holds BloodProp.ordinal(); the default 0 is the first constant, POOL_01.
     */
    private static final EntityDataAccessor<Integer> DATA_PROP =
            SynchedEntityData.defineId(BloodPropEntity.class, EntityDataSerializers.INT);

    public BloodPropEntity(EntityType<?> type, Level level) {
        super(type, level); noPhysics = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_PROP, 0); }

    public BloodProp prop() {
        int i = entityData.get(DATA_PROP);
        BloodProp[] all = BloodProp.values();
        // floorMod maps any int, negative or too large, to a valid index instead of throwing.
        // Example: with 11 constants, 13 gives index 2 (POOL_03) and -1 gives index 10
        // (CEILING_02).
        return all[Math.floorMod(i, all.length)];
    }

    public void setProp(BloodProp prop) {
        entityData.set(DATA_PROP, prop.ordinal());
        // Rebuilds the box at once on the side that calls this; onSyncedDataUpdated does the same
        // on the side that receives the value.
        setBoundingBox(makeBoundingBox());
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_PROP.equals(accessor)) setBoundingBox(makeBoundingBox());
    }

    @Override protected AABB makeBoundingBox(Vec3 pos) { return prop().worldBox(pos, getYRot()); }

    /**
     * Non-square props change their X/Z extents when turned, so the box is rebuilt after every yaw
     * change.
     */
    @Override public void setYRot(float yRot) { super.setYRot(yRot); setBoundingBox(makeBoundingBox()); }

    /**
     * Light sample point just off the baked surface, along its normal.
     */
    public Vec3 getLightProbePosition(float partialTicks) {
        Vec3 p = getPosition(partialTicks);
        return switch (prop().surface()) {
            case FLOOR -> p.add(0, 0.10, 0);
            case CEILING -> p.add(0, -0.10, 0);
            // Offsets 0.10 along (-sin yaw, cos yaw), the world direction of local +Z that
            // worldBox uses for a wall box's depth. Yaw 0 gives +Z.
            case WALL -> {
                double r = Math.toRadians(getYRot());
                yield p.add(-Math.sin(r) * 0.10, 0, Math.cos(r) * 0.10);
            }
        };
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Static decoration: render only within 64 blocks, scaled by the view scale.
        double r = 64.0 * getViewScale();
        // distance is already squared, so it is compared with r squared; a view scale of 1 gives
        // 4096.
        return distance < r * r;
    }

    @Override public void tick() { }
    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }
    @Override public boolean skipAttackInteraction(Entity source) { return true; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing or unknown name falls back to POOL_01, and the loop keeps the last match.
        String name = input.getStringOr("prop", BloodProp.POOL_01.name());
        BloodProp prop = BloodProp.POOL_01;
        for (BloodProp p : BloodProp.values()) if (p.name().equals(name)) prop = p;
        // Loading goes through setProp so the bounding box is rebuilt for the stored prop.
        setProp(prop);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("prop", prop().name());
    }
}
