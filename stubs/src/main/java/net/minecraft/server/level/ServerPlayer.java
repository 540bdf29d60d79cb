// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server, messages printed by the host.
package net.minecraft.server.level;

import java.util.Set;

import host.Console;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    /** Set by whoever opens the player's play connection. */
    public ServerGamePacketListenerImpl connection;
    /** Host: the player's client lacks the mod, so it registered none of the mod's channels. */
    public boolean vanillaClient;
    private int permissionLevel;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        Console.print(overlay ? "overlay" : "chat", message.getString());
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    /** Operator level for commands (the launcher's players get 2). */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** Moves and turns the player; the host has one level, so {@code level} is the player's own. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        setPos(relatives.contains(Relative.X) ? getX() + x : x,
                relatives.contains(Relative.Y) ? getY() + y : y,
                relatives.contains(Relative.Z) ? getZ() + z : z);
        setYRot(relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot);
        setXRot(relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }

    /** Starves: one point of STARVE damage every 80 ticks while the food level is 0. */
    @Override
    public void tick() {
        super.tick();
        if (getFoodData().getFoodLevel() <= 0 && tickCount % 80 == 0) {
            hurtServer(level(), new DamageSource(DamageTypes.STARVE), 1.0F);
        }
    }

    /** A dead player stays in the world, not alive, until {@link #respawn}. */
    @Override
    public void die(DamageSource source) {
        stopRiding();
    }

    /**
     * Host verb: back to life at {@code at} with full health and food, then ServerPlayerEvents.AFTER_RESPAWN
     * (the host keeps the same player object, so old and new are this one).
     */
    public void respawn(Vec3 at) {
        setHealth(MAX_HEALTH);
        getFoodData().setFoodLevel(FoodData.MAX_FOOD);
        teleportTo(at.x, at.y, at.z);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(this, this, false);
    }

    /**
     * Host verb: lie down in the bed at {@code pos}. EntitySleepEvents.ALLOW_SLEEPING may refuse, and the refusal
     * message shows as an overlay. Returns the problem, or null when the player may sleep.
     */
    public Player.BedSleepingProblem startSleepInBed(BlockPos pos) {
        Player.BedSleepingProblem problem = EntitySleepEvents.ALLOW_SLEEPING.invoker().allowSleep(this, pos);
        if (problem != null && problem.message() != null) sendOverlayMessage(problem.message());
        return problem;
    }
}
