// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the integrated server of one world folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final Path worldDir;
    private final WorldOptions worldOptions = new WorldOptions(0L, true);
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final StructureTemplateManager structureManager;
    private final ServerLevel overworld;

    private MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.structureManager = new StructureTemplateManager(worldDir.resolve("generated"));
        this.overworld = new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldDir.resolve("data")),
                worldOptions.seed());
    }

    /**
     * Host: starts the integrated server on {@code worldDir} (created if absent; its clock and entities are read from
     * level.dat, saved data on first use), registers commands through CommandRegistrationCallback and fires
     * SERVER_STARTED.
     */
    public static MinecraftServer start(Path worldDir) {
        MinecraftServer server = new MinecraftServer(worldDir);
        server.readLevelData();
        CommandRegistrationCallback.EVENT.invoker().register(server.commands.getDispatcher(), new CommandBuildContext(),
                Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    /** Host: one server tick: the overworld ticks, then ServerTickEvents.END_SERVER_TICK fires. */
    public void tickServer() {
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Host: SERVER_STOPPING, save, SERVER_STOPPED. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        saveEverything(false, true, true);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Writes the clock and the saved entities to level.dat and every dirty saved data through its codec. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        CompoundTag level = new CompoundTag();
        level.putLong("Time", overworld.getGameTime());
        level.putLong("DayTime", overworld.getOverworldClockTime());
        level.put("Entities", overworld.saveEntities());
        try {
            NbtIo.write(level, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        overworld.getDataStorage().saveAndJoin();
        return true;
    }

    private void readLevelData() {
        try {
            CompoundTag level = NbtIo.read(worldDir.resolve("level.dat"));
            if (level == null) return;
            overworld.setGameTime(level.getLongOr("Time", 0L));
            overworld.setDayTime(level.getLongOr("DayTime", 0L));
            overworld.loadEntities(level.getListOrEmpty("Entities"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return dimension == Level.OVERWORLD ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server console as a command source. */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forConsole(this);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    /** An integrated server (the player's own game), or a dedicated one when run with -Dhost.dedicated=true. */
    public boolean isSingleplayer() {
        return !Boolean.getBoolean("host.dedicated");
    }

    /** The world's generation options. */
    public WorldOptions getWorldGenOptions() {
        return worldOptions;
    }
}
