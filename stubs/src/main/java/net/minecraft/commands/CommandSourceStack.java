// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (a player or the console) and where.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import host.Console;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final boolean silent;

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
                               ServerPlayer player, int permissionLevel, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    /** Host hook: the player as a command source, where they stand now, with their operator level. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.level().getServer(), player.level(), player.position(),
                new Vec2(player.getXRot(), player.getYRot()), player, player.getPermissionLevel(), false);
    }

    /** Host hook: the server console (level 4), at the origin of the overworld. */
    public static CommandSourceStack forConsole(MinecraftServer server) {
        return new CommandSourceStack(server, server.overworld(), Vec3.ZERO, Vec2.ZERO, null, 4, false);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, rotation, player, permissionLevel, true);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** Printed as "feedback" unless suppressed (broadcastToAdmins has no other listener here). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) Console.print("feedback", message.get().getString());
    }

    /** Printed as "error" unless suppressed. */
    public void sendFailure(Component message) {
        if (!silent) Console.print("error", message.getString());
    }
}
