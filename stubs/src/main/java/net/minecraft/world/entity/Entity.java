// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, rotation, level, riding, tags, removal, synced data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    protected final SynchedEntityData entityData;
    public boolean noPhysics;
    public int tickCount;
    public float yRotO;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 oldPosition;
    private float yRot;
    private float xRot;
    private AABB boundingBox;
    private boolean noGravity;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float damage);

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** One server tick: the host only counts it; movement comes from explicit position updates. */
    public void tick() {
        tickCount++;
    }

    // ---- position and rotation ----

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Remembers the current position and yaw as the previous tick's, for interpolation. */
    public void setOldPosAndRot() {
        oldPosition = position;
        yRotO = yRot;
    }

    /** The position interpolated from the one setOldPosAndRot remembered (if any) to the current one. */
    public Vec3 getPosition(float partialTicks) {
        if (oldPosition == null) return position;
        return new Vec3(oldPosition.x + (position.x - oldPosition.x) * partialTicks,
                oldPosition.y + (position.y - oldPosition.y) * partialTicks,
                oldPosition.z + (position.z - oldPosition.z) * partialTicks);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public double getEyeY() {
        return position.y + type.getDimensions().eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    /** Unit look vector from pitch and yaw (yaw 0 looks along +z, pitch 90 straight down). */
    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored and the current pitch and yaw are used, where Minecraft
        // interpolates from the previous tick's values.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }

    public final void setBoundingBox(AABB boundingBox) {
        this.boundingBox = boundingBox;
    }

    protected final AABB makeBoundingBox() {
        return makeBoundingBox(position);
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        return type.getDimensions().makeBoundingBox(pos);
    }

    /** Host entities have no motion of their own: they move only through explicit position updates. */
    public void setDeltaMovement(Vec3 motion) {
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Nothing falls in the host, so there is no fall distance to clear. */
    public void resetFallDistance() {
    }

    /** The host has no fluids around entities. */
    public boolean isInWater() {
        return false;
    }

    // ---- riding ----

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        // The force flag is ignored, and nothing stops riding a chain that leads back to this
        // entity; Minecraft checks both.
        if (vehicle == this.vehicle || vehicle == this || vehicle.isRemoved()) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** Moves the passenger to this entity's attachment point for it. */
    public void positionRider(Entity passenger) {
        Vec3 at = position.add(getPassengerAttachmentPoint(passenger, type.getDimensions(), 1.0F))
                .subtract(passenger.getVehicleAttachmentPoint(this));
        passenger.setPos(at);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0, dimensions.height() * scale, 0);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    // ---- tags and removal ----

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // No cap here; Minecraft refuses new tags once an entity has 1024.
        return tags.add(tag);
    }

    /** Removes the entity without death or drops; riders get off and it leaves its vehicle. */
    public void discard() {
        removed = true;
        stopRiding();
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean shouldBeSaved() {
        // Only removal counts here; Minecraft also declines to save an entity that is riding
        // another.
        return !removed;
    }

    /** Host: the saved form (UUID, position, yaw, then the entity's own fields). */
    public void saveWithoutId(CompoundTag tag) {
        // Keys and formats are the stub's own (UUID as text, X, Y, Z, Yaw); Minecraft stores the
        // UUID as an int array, the position under Pos and both rotations.
        tag.putString("UUID", uuid.toString());
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        tag.putFloat("Yaw", yRot);
        addAdditionalSaveData(tag);
    }

    /** Host: restores what {@link #saveWithoutId} wrote. */
    public void load(CompoundTag tag) {
        tag.getString("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        setPos(tag.getDoubleOr("X", 0), tag.getDoubleOr("Y", 0), tag.getDoubleOr("Z", 0));
        setYRot(tag.getFloatOr("Yaw", 0));
        readAdditionalSaveData(tag);
    }

    // ---- interaction ----

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    public boolean skipAttackInteraction(Entity source) {
        return false;
    }

    /** Right-click by a player; the host's launcher calls it for its {@code interact} verb. */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    // ---- rendering ----

    public static double getViewScale() {
        // Fixed at 1.0, where Minecraft returns a scale that can be set.
        return 1.0;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // Every distance passes here; Minecraft renders only within 64 times the bounding box
        // size, scaled by the view scale.
        return true;
    }
}
