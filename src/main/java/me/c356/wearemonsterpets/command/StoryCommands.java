/*
 * Builds the "story" command tree with start, status, anchors, stage and reset branches, each
 * running a handler that reads or changes the server's StorySession and answers with translatable
 * chat messages. Handlers return 1 on success and 0 on failure. start and stage hand off to
 * StoryDirector, while status and anchors only read the session. reset does nothing until
 * "confirm" follows it; it then clears carries and scenes before replacing the stored session.
 */
package me.c356.wearemonsterpets.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.Locale;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.story.Stage;
import me.c356.wearemonsterpets.story.StoryDirector;
import me.c356.wearemonsterpets.story.StorySession;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

final class StoryCommands {
    private StoryCommands() {
    }

    /**
     * The returned node is not registered here. The stage suggestions are the Stage constants in
     * lower case, and stage() upper-cases the word again before the lookup.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("story")
                .then(Commands.literal("start")
                        .executes(c -> start(c)))
                // shared state + occupancy + active offers
                .then(Commands.literal("status")
                        .executes(c -> status(c)))
                // authored anchors with poses
                .then(Commands.literal("anchors")
                        .executes(c -> anchors(c)))
                // manual stage forcing
                .then(Commands.literal("stage")
                        .then(Commands.argument("stage", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(Stage.values())
                                                .map(s -> s.name().toLowerCase(Locale.ROOT)), b))
                                .executes(c -> stage(c))))
                // confirm-gated reset
                .then(Commands.literal("reset")
                        .executes(c -> {
                            // A bare "reset" only prints the confirm prompt and returns 0, so
                            // nothing is wiped unless the "confirm" literal is typed.
                            c.getSource().sendFailure(Component.translatable(
                                    "commands.wearemonsterpets.story.reset_confirm"));
                            return 0;
                        })
                        .then(Commands.literal("confirm")
                                .executes(c -> reset(c))));
    }

    private static int start(CommandContext<CommandSourceStack> c) {
        try {
            StorySession s = StoryDirector.start(c.getSource().getServer(),
                    c.getSource().getPlayerOrException());
            // Passing true lets the success also be logged to other operators; the read-only
            // status and anchors replies pass false.
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.wearemonsterpets.story.started",
                    s.sessionId.toString(), s.stage.name(), String.join(", ", s.names.values())), true);
            return 1;
        } catch (IllegalStateException e) {
            // IllegalStateException is caught first and reported as an already-completed story.
            // Any other exception, including the one getPlayerOrException throws when the source
            // is not a player, falls to the generic handler below.
            c.getSource().sendFailure(
                    Component.translatable("commands.wearemonsterpets.story.already_completed"));
            return 0;
        } catch (Exception e) {
            // Any other failure is reported in chat instead of propagating.
            c.getSource().sendFailure(Component.translatable(
                    "commands.wearemonsterpets.error", String.valueOf(e.getMessage())));
            return 0;
        }
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        StorySession s = StorySession.get(c.getSource().getServer());
        // Stage age comes from overworld game time, with integer division by 20 ticks per second:
        // 1,310 ticks since stageStartTick shows as 65 seconds.
        long now = c.getSource().getServer().overworld().getGameTime();
        // Offers, finished events and carry tickets are shown as counts, not listed.
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.story.status",
                yesNo(s.active), yesNo(s.completed), s.stage.name(),
                (now - s.stageStartTick) / 20L, String.valueOf(s.fragments),
                yesNo(s.mapAssembled), String.join(", ", s.names.values()),
                yesNo(s.fullForceDone), s.offers.size(), String.valueOf(s.presenceShown),
                s.doneEvents.size(), PlayerCarryController.tickets().size()), false);
        return 1;
    }

    private static int anchors(CommandContext<CommandSourceStack> c) {
        StorySession s = StorySession.get(c.getSource().getServer());
        // The origin line is skipped while no origin has been set; sites and markers print one
        // chat line per map entry.
        if (s.origin != null) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.wearemonsterpets.story.origin", fmt(s.origin)), false);
        }
        s.sites.forEach((k, a) -> c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.story.site", k, fmt(a)), false));
        s.markers.forEach((k, p) -> c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.story.marker", k, p.toShortString()), false));
        return 1;
    }

    static Component yesNo(boolean b) {
        return Component.translatable(b
                ? "commands.wearemonsterpets.yes" : "commands.wearemonsterpets.no");
    }

    static String fmt(Anchor a) {
        // Locale.ROOT keeps a dot as the decimal separator. For example, 12.34, 64, -5.06 with yaw
        // 89.6 prints "12.3 64.0 -5.1 yaw 90".
        return String.format(Locale.ROOT, "%.1f %.1f %.1f yaw %.0f", a.x(), a.y(), a.z(), a.yaw());
    }

    private static int stage(CommandContext<CommandSourceStack> c) {
        // Upper-casing with Locale.ROOT makes "intro" match the constant INTRO. A word that names
        // no constant makes valueOf throw, which the catch reports as an unknown stage.
        String name = StringArgumentType.getString(c, "stage").toUpperCase(Locale.ROOT);
        try {
            Stage st = Stage.valueOf(name);
            StoryDirector.setStage(c.getSource().getServer(), st);
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.wearemonsterpets.story.stage_forced", st.name()), true);
            return 1;
        } catch (IllegalArgumentException e) {
            c.getSource().sendFailure(Component.translatable(
                    "commands.wearemonsterpets.story.unknown_stage", name));
            return 0;
        }
    }

    private static int reset(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        // Carried players are released and running scenes are stopped while the old session is
        // still stored. After that, a new StorySession replaces it under StorySession.TYPE in
        // overworld data storage, and director runtime state is cleared last.
        PlayerCarryController.releaseAll(server, "debug_reset");
        MonsterPetsMod.scenes().stopAll(server);
        StorySession fresh = new StorySession();
        server.overworld().getDataStorage().set(StorySession.TYPE, fresh);
        StoryDirector.resetRuntime();
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.story.reset"), true);
        return 1;
    }
}
