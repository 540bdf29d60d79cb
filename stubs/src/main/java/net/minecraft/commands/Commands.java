// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher, with vanilla "time add/set".
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only time add and set are registered in this stub, unlike the game, whose dispatcher holds
     * every vanilla command.
     */
    public Commands() {
        dispatcher.register(literal("time")
                .requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("add").then(argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .executes(c -> setTime(c.getSource(), c.getSource().getServer().overworld().getOverworldClockTime()
                                + IntegerArgumentType.getInteger(c, "time")))))
                .then(literal("set").then(argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
    }

    private static int setTime(CommandSourceStack source, long time) {
        ServerLevel level = source.getServer().overworld();
        level.setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return (int) Math.floorMod(time, 24000L);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    /** Host hook: the tree that CommandRegistrationCallback hands to mods. */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a typed line (a leading '/' is dropped) as the source. Syntax errors and exceptions thrown by the
     * command are reported to the source through sendFailure.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command '{}' failed", line, e);
        }
    }
}
