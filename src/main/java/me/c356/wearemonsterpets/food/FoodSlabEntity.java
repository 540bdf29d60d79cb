package me.c356.wearemonsterpets.food;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A cuttable slab of food. Its bounding box follows the remaining portions:
 * {@link #WIDTH} wide, {@link #THICKNESS} thick and {@link #PORTION_LENGTH}
 * long per portion, running from the entity's position along its yaw
 * (local X maps to world {@code (cos θ, 0, sin θ)}).
 *
 * <p>Inert scenery: no physics, no damage, ignored by pistons and block
 * triggers. Interacting with the main hand asks {@link FoodService} to cut a
 * portion.</p>
 */
public final class FoodSlabEntity extends Entity {
    private static final EntityDataAccessor<Integer> DATA_REMAINING =
            SynchedEntityData.defineId(FoodSlabEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_CUTTING =
            SynchedEntityData.defineId(FoodSlabEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> DATA_SCENE =
            SynchedEntityData.defineId(FoodSlabEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_SCENE_INDEX =
            SynchedEntityData.defineId(FoodSlabEntity.class, EntityDataSerializers.INT);

    /** Slab width across its length. */
    public static final float WIDTH = 0.4F;
    /** Slab thickness. */
    public static final float THICKNESS = 0.14F;
    /** Length of one portion. */
    public static final float PORTION_LENGTH = 0.1F;

    /** Ledger identity of this slab. */
    private UUID slabId = UUID.randomUUID();

    public FoodSlabEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_REMAINING, FoodLedger.MAX_CAPACITY);
        builder.define(DATA_CUTTING, false);
        // Scene origin: instance 0 and index -1 mean none.
        builder.define(DATA_SCENE, 0L);
        builder.define(DATA_SCENE_INDEX, -1);
    }

    public UUID slabId() {
        return slabId;
    }

    public void setSlabId(UUID id) {
        this.slabId = id;
    }

    /** Portions left on this slab (0..capacity); drives the slab's length. */
    public int remaining() {
        return entityData.get(DATA_REMAINING);
    }

    public void setRemaining(int remaining) {
        entityData.set(DATA_REMAINING, Math.max(0, Math.min(FoodLedger.MAX_CAPACITY, remaining)));
        setBoundingBox(makeBoundingBox());
    }

    /** Whether a player may cut this slab right now. */
    public boolean cuttingEnabled() {
        return entityData.get(DATA_CUTTING);
    }

    public void setCuttingEnabled(boolean enabled) {
        entityData.set(DATA_CUTTING, enabled);
    }

    public long sceneInstanceId() {
        return entityData.get(DATA_SCENE);
    }

    public int sceneSlabIndex() {
        return entityData.get(DATA_SCENE_INDEX);
    }

    public void setSceneOrigin(long instanceId, int index) {
        entityData.set(DATA_SCENE, instanceId);
        entityData.set(DATA_SCENE_INDEX, index);
    }

    /** Keeps the bounding box in step with the synced portion count. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_REMAINING.equals(accessor)) {
            this.setBoundingBox(makeBoundingBox());
        }
    }

    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        float length = Math.max(0.1F, remaining() * PORTION_LENGTH);
        double yaw = Math.toRadians(getYRot());
        // The slab runs from `pos` along local +X. Corners in the horizontal
        // plane, then axis-aligned bound.
        double ax = Math.cos(yaw), az = Math.sin(yaw);      // local +X direction
        double bx = -az, bz = ax;                           // local  Z direction
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double lx = (i & 1) == 0 ? 0 : length;
            double lz = (i & 2) == 0 ? -WIDTH / 2 : WIDTH / 2;
            double wx = pos.x + ax * lx + bx * lz;
            double wz = pos.z + az * lx + bz * lz;
            minX = Math.min(minX, wx); maxX = Math.max(maxX, wx);
            minZ = Math.min(minZ, wz); maxZ = Math.max(maxZ, wz);
        }
        return new AABB(minX, pos.y, minZ, maxX, pos.y + THICKNESS + 0.02, maxZ);
    }

    @Override
    public void setYRot(float yRot) {
        super.setYRot(yRot);
        // The box depends on yaw, so rebuild it.
        this.setBoundingBox(makeBoundingBox());
    }

    @Override
    public void tick() {
        // Inert: no gravity, no motion.
    }

    @Override
    public boolean isPickable() {
        return remaining() > 0;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    /** Pistons never move the slab. */
    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    /** Pressure plates and similar blocks don't react to it. */
    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity source) {
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS; // server is authoritative
        if (player instanceof ServerPlayer serverPlayer) {
            FoodService.get(serverPlayer.level().getServer()).cut(serverPlayer, this);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.getString("slab_id").ifPresent(s -> this.slabId = UUID.fromString(s));
        setRemaining(input.getIntOr("remaining", FoodLedger.MAX_CAPACITY));
        setCuttingEnabled(input.getBooleanOr("cutting", false));
        setSceneOrigin(input.getLongOr("scene", 0L), input.getIntOr("scene_index", -1));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("slab_id", slabId.toString());
        output.putInt("remaining", remaining());
        output.putBoolean("cutting", cuttingEnabled());
        output.putLong("scene", sceneInstanceId());
        output.putInt("scene_index", sceneSlabIndex());
    }
}
