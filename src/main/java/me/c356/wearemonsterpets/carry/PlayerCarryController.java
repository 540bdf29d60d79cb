/*
 * Carries players through a scene by seating them on an invisible seat entity that follows one of
 * the scene's sockets. The static TICKETS map is the state all methods share, keyed by player
 * UUID. attach converts the player's position and the release point into scene space, spawns and
 * mounts the seat, and records a ticket. tick moves every seat each server tick and releases the
 * player once the scene's carry time is reached or the ride is broken. release, releaseAll and
 * releaseScene remove tickets, dismount the player, and set them down with placeSafely.
 */
package me.c356.wearemonsterpets.carry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneDefinition;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Holds players as passengers of a carry seat that follows a scene socket.
 * Ground and release points are stored in scene space; on release the player
 * is placed on the nearest standable spot around the release point.
 */
public final class PlayerCarryController {

    /**
     * Ground and release points are stored in scene space so they follow the anchor if it moves.
     * The seat UUID lets tick confirm the player is still on the seat created for them, and
     * hadNoGravity is restored on release.
     */
    public record Ticket(
            UUID player,
            long sceneInstance,
            int socketIndex,
            Vec3 groundScene,
            Vec3 releaseScene,
            UUID seat,
            boolean hadNoGravity) {}

    /**
     * One ticket per player UUID at most, because attach refuses a player who already has one.
     */
    private static final Map<UUID, Ticket> TICKETS = new HashMap<>();

    private PlayerCarryController() {}

    /**
     * Checks only the ticket, so it can differ from isOnSeat, for example for a player left on a
     * seat after their ticket was dropped.
     */
    public static boolean isCarried(Entity player) {
        return TICKETS.containsKey(player.getUUID());
    }

    public static boolean isOnSeat(Entity player) {
        return player.getVehicle() instanceof CarrySeatEntity;
    }

    /**
     * Returns a snapshot, so callers cannot change the map and later attach or release calls do
     * not alter it.
     */
    public static List<Ticket> tickets() {
        return List.copyOf(TICKETS.values());
    }

    /**
     * Returns false without changes if the player already has a ticket or the seat cannot be
     * added, and discards the seat if mounting fails.
     */
    public static boolean attach(ServerPlayer player, ServerSceneDirector.Instance scene, int socketIndex, Vec3 releaseWorld) {
        if (TICKETS.containsKey(player.getUUID())) return false;
        ServerLevel level = player.level();
        Anchor anchor = scene.anchor();
        // The inverse anchor maps world points into scene space. With an anchor that only
        // translates by (100,64,0), a player at (102,65,0) becomes (2,1,0).
        Matrix4d inv = anchor.toMatrix().invert();
        Vector3d g = inv.transformPosition(new Vector3d(player.getX(), player.getY(), player.getZ()));
        Vector3d r = inv.transformPosition(new Vector3d(releaseWorld.x, releaseWorld.y, releaseWorld.z));

        CarrySeatEntity seat = new CarrySeatEntity(MonsterPetsRegistries.CARRY_SEAT, level);
        seat.setPos(player.position());
        seat.configure(scene.id(), socketIndex, new Vec3(g.x, g.y, g.z), new Vec3(r.x, r.y, r.z));
        if (!level.addFreshEntity(seat)) return false;

        // Leaves any current vehicle before mounting the new seat.
        player.stopRiding();
        if (!player.startRiding(seat, true, false)) {
            seat.discard();
            return false;
        }
        // The ticket is recorded only after a successful mount, and it captures the player's
        // no-gravity flag as it was before the carry.
        TICKETS.put(player.getUUID(), new Ticket(
                player.getUUID(), scene.id(), socketIndex,
                new Vec3(g.x, g.y, g.z), new Vec3(r.x, r.y, r.z),
                seat.getUUID(), player.isNoGravity()));
        MonsterPetsMod.LOGGER.info("Carry: {} held on {} slot {}", player.getPlainTextName(), scene.sceneId(), socketIndex);
        return true;
    }

    public static void tick(MinecraftServer server) {
        // Iterates a copy because release and the offline branch remove entries from TICKETS
        // during the loop.
        for (Ticket ticket : new ArrayList<>(TICKETS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(ticket.player());
            ServerSceneDirector.Instance scene = MonsterPetsMod.scenes().get(ticket.sceneInstance());
            // An offline player's ticket is dropped without a release, since there is no player to
            // move.
            if (player == null) {
                TICKETS.remove(ticket.player());
                continue;
            }
            Entity vehicle = player.getVehicle();
            // The ride counts as interrupted if the scene is gone, the player is dead, the player
            // is not on this ticket's seat, or the player is in a different dimension from the
            // scene.
            if (!(scene != null
                    && player.isAlive()
                    && vehicle instanceof CarrySeatEntity seat
                    && seat.getUUID().equals(ticket.seat())
                    && player.level().dimension() == scene.dimension())) {
                release(player, "interrupted");
                continue;
            }
            float t = scene.time(player.level().getGameTime());
            SceneDefinition def = scene.definition();
            Vec3 pos = CarryMath.seatPosition(def, scene.anchor(), ticket.socketIndex(), t,
                    ticket.groundScene(), ticket.releaseScene());
            seat.setPos(pos);
            // Snaps the rider to the seat right away instead of waiting for the next vehicle
            // update.
            seat.positionRider(player);
            // Clears fall distance every tick so the movement does not cause fall damage on
            // landing.
            player.resetFallDistance();
            // Without a carry section, only an interruption ends the ride.
            if (def.carry() != null && t >= def.carry().onSupport()) {
                release(player, "on_support");
            }
        }
    }

    public static void release(ServerPlayer player, String reason) {
        Ticket ticket = TICKETS.remove(player.getUUID());
        // With no ticket, a seat the player is still on is treated as leftover: it is discarded
        // and the player is placed near where they are.
        if (ticket == null) {
            if (player.getVehicle() instanceof CarrySeatEntity stale) {
                player.stopRiding();
                stale.discard();
                placeSafely(player, player.position());
            }
            return;
        }
        // Read before stopRiding, because dismounting clears the vehicle.
        Entity vehicle = player.getVehicle();
        // Prefer the scene's CURRENT anchor so a moving object releases at
        // the structure's world position, not a pre-move snapshot.
        ServerSceneDirector.Instance scene = MonsterPetsMod.scenes().get(ticket.sceneInstance());
        Vec3 target;
        if (scene != null) {
            Vector3d r = scene.anchor().toMatrix().transformPosition(
                    new Vector3d(ticket.releaseScene().x, ticket.releaseScene().y, ticket.releaseScene().z));
            target = new Vec3(r.x, r.y, r.z);
        } else {
            target = player.position();
        }
        player.stopRiding();
        if (vehicle instanceof CarrySeatEntity seat) seat.discard();
        player.setNoGravity(ticket.hadNoGravity());
        // A dead player is not teleported, but the flags are still restored.
        if (player.isAlive()) placeSafely(player, target);
        player.resetFallDistance();
        MonsterPetsMod.LOGGER.info("Carry: {} released ({})", player.getPlainTextName(), reason);
    }

    /** Releases every carried player; tickets of offline players are dropped. */
    public static void releaseAll(MinecraftServer server, String reason) {
        // Works on a copy because release removes entries from TICKETS.
        for (Ticket t : new ArrayList<>(TICKETS.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(t.player());
            if (p != null) {
                release(p, reason);
            } else {
                TICKETS.remove(t.player());
            }
        }
    }

    /**
     * Affects only tickets whose scene instance matches, releasing online players and dropping the
     * tickets of offline ones.
     */
    public static void releaseScene(MinecraftServer server, long sceneInstance, String reason) {
        for (Ticket t : new ArrayList<>(TICKETS.values())) {
            if (t.sceneInstance() == sceneInstance) {
                ServerPlayer p = server.getPlayerList().getPlayer(t.player());
                if (p != null) {
                    release(p, reason);
                } else {
                    TICKETS.remove(t.player());
                }
            }
        }
    }

    /**
     * Searches square rings of radius 0 to 4 around the target block, nearest ring first, and
     * takes the first standable spot. In each column it uses the heightmap top if that is within 3
     * blocks of the target's y, and otherwise the target's y. With a target y of 70, a top of 72
     * gives 72 and a top of 60 gives 70. If nothing is found, it falls back to the heightmap top
     * of the target column without checking that spot.
     */
    public static void placeSafely(ServerPlayer player, Vec3 target) {
        ServerLevel level = player.level();
        BlockPos base = BlockPos.containing(target);
        BlockPos best = null;
        for (int r = 0; r <= 4 && best == null; r++) {
            for (int dx = -r; dx <= r && best == null; dx++) {
                for (int dz = -r; dz <= r && best == null; dz++) {
                    // Skips cells inside the ring, because smaller radii already checked them.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = base.getX() + dx, z = base.getZ() + dz;
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    int y = Math.abs(top - base.getY()) <= 3 ? top : base.getY();
                    BlockPos feet = new BlockPos(x, y, z);
                    if (isStandable(level, feet)) best = feet;
                }
            }
        }
        if (best == null) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ());
            best = new BlockPos(base.getX(), top, base.getZ());
        }
        // The exact target coordinate is kept on an axis that stayed in the base column. Otherwise
        // the block centre is used, so best.x = base.x + 1 gives best.x + 0.5.
        double x = best.getX() == base.getX() ? target.x : best.getX() + 0.5;
        double z = best.getZ() == base.getZ() ? target.z : best.getZ() + 0.5;
        player.teleportTo(x, best.getY(), z);
        player.resetFallDistance();
    }

    /**
     * A spot is standable when the block below has a sturdy top face and neither the feet block
     * nor the head block has a collision shape.
     */
    static boolean isStandable(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
    }
}
