/*
 * Serves as an invisible vehicle that a carried player rides. The server fills its synchronized
 * data through configure, and tracking clients read the same values back through the getters. On
 * the client each tick asks clientPositionProvider for a position and moves the seat there. On the
 * server each tick only checks whether the seat still has a passenger. The remaining overrides
 * keep the seat out of picking, projectiles, pistons, block triggers, damage and saving.
 */
package me.c356.wearemonsterpets.carry;

import java.util.function.Function;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * An invisible, hitbox-less seat used as a vehicle for a carried player.
 * The scene instance, socket index and scene-local ground/release points are
 * synchronized to the client, where {@link #clientPositionProvider} supplies
 * the seat position each tick. On the server a seat without a passenger is
 * discarded after a short grace period.
 */
public final class CarrySeatEntity extends Entity {
    /**
     * Synchronized scene instance id, read back by sceneInstance(); stays 0 until configure is
     * called.
     */
    private static final EntityDataAccessor<Long> DATA_SCENE =
            SynchedEntityData.defineId(CarrySeatEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_SOCKET =
            SynchedEntityData.defineId(CarrySeatEntity.class, EntityDataSerializers.INT);
    /**
     * Scene-local ground and release points, kept as float vectors, so configure rounds the double
     * inputs to float precision before they reach clients.
     */
    private static final EntityDataAccessor<Vector3fc> DATA_GROUND =
            SynchedEntityData.defineId(CarrySeatEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_RELEASE =
            SynchedEntityData.defineId(CarrySeatEntity.class, EntityDataSerializers.VECTOR3);

    /** Client-side position resolver; returning null leaves the seat where it is. */
    public static volatile Function<CarrySeatEntity, @Nullable Vec3> clientPositionProvider =
            seat -> null;

    /**
     * With noPhysics and no gravity, the seat moves only when setPos is called from the client
     * provider, never by its own motion or collisions.
     */
    public CarrySeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults seen by the getters before configure runs: scene 0, socket 0 and both points at
        // the origin.
        builder.define(DATA_SCENE, 0L);
        builder.define(DATA_SOCKET, 0);
        builder.define(DATA_GROUND, new Vector3f());
        builder.define(DATA_RELEASE, new Vector3f());
    }

    /**
     * Writing the values here propagates them to clients tracking the seat, which read them back
     * through the getters below.
     */
    public void configure(long sceneInstance, int socketIndex, Vec3 groundScene, Vec3 releaseScene) {
        entityData.set(DATA_SCENE, sceneInstance);
        entityData.set(DATA_SOCKET, socketIndex);
        entityData.set(DATA_GROUND, new Vector3f((float) groundScene.x, (float) groundScene.y, (float) groundScene.z));
        entityData.set(DATA_RELEASE, new Vector3f((float) releaseScene.x, (float) releaseScene.y, (float) releaseScene.z));
    }

    public long sceneInstance() {
        return entityData.get(DATA_SCENE);
    }

    public int socketIndex() {
        return entityData.get(DATA_SOCKET);
    }

    /** Scene-local synchronized ground seat. */
    public Vec3 groundScene() {
        // Builds a new Vec3, widening the stored floats back to doubles.
        Vector3fc v = entityData.get(DATA_GROUND);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Scene-local synchronized release seat. */
    public Vec3 releaseScene() {
        Vector3fc v = entityData.get(DATA_RELEASE);
        return new Vec3(v.x(), v.y(), v.z());
    }

    @Override
    public void tick() {
        super.tick();
        // On the client a null result leaves the seat where it is. On the server a seat with no
        // passenger is discarded once tickCount passes 40, which is about two seconds at 20 ticks
        // per second.
        if (level().isClientSide()) {
            Vec3 p = clientPositionProvider.apply(this);
            if (p != null) {
                // Records the current position as the previous one before moving, so rendering
                // interpolates from the last tick's seat position to the new one.
                setOldPosAndRot();
                setPos(p);
            }
        } else if (!isVehicle() && tickCount > 40) {
            // Safety net: a seat that outlived its rider must not linger.
            discard();
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Asks the passenger for its own vehicle attachment point, so the seat adds no offset of
        // its own.
        return passenger.getVehicleAttachmentPoint(this);
    }

    /**
     * Together with the overrides below, this keeps the seat from being targeted, hit, pushed,
     * triggering blocks or taking damage.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * Returning false, along with the empty save and load methods, means a seat never persists and
     * exists only while the world is running.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
