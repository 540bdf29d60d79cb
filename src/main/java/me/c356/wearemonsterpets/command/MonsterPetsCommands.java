/*
 * Registers a gamemaster-only command tree under "wearemonsterpets", with "wamp" redirected to the
 * same root, for starting, controlling and listing scenes and for inspecting rig assets. Most
 * scene handlers build an Anchor in front of the command source with anchorInFront and hand it,
 * with SceneParams, to the shared director from MonsterPetsMod.scenes(). Feeding goes through
 * ForceFeedDirector and structures through StructureSceneDirector. debugListener turns
 * slab-availability events into spawned food slabs. Handlers reply with translatable messages and
 * return 1 on success, 0 after a reported failure, and for playback the number of instances
 * changed.
 */
package me.c356.wearemonsterpets.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.assets.AssetIds;
import me.c356.wearemonsterpets.assets.ServerRigs;
import me.c356.wearemonsterpets.carry.ForceFeedDirector;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.food.FoodService;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.SceneGeometry;
import me.c356.wearemonsterpets.scene.SceneLibrary;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;
import me.c356.wearemonsterpets.scene.SlabOfferTrajectory;
import me.c356.wearemonsterpets.structure.StructureSceneDirector;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Debug commands as the interface for playing individual scenes. */
public final class MonsterPetsCommands {
    /**
     * Tab completion for scene ids, taken from the scene library's id list.
     */
    private static final SuggestionProvider<CommandSourceStack> SCENES =
            (c, b) -> SharedSuggestionProvider.suggest(SceneLibrary.IDS, b);
    private static final SuggestionProvider<CommandSourceStack> ASSETS =
            (c, b) -> SharedSuggestionProvider.suggest(AssetIds.SERVER_RIGS, b);
    /**
     * Suggests the clip names of the asset already typed; if that argument is missing or the rig
     * fails to load, the exception is caught and no suggestions are offered.
     */
    private static final SuggestionProvider<CommandSourceStack> CLIPS = (c, b) -> {
        try {
            String asset = StringArgumentType.getString(c, "asset");
            return SharedSuggestionProvider.suggest(ServerRigs.rig(asset).clips().keySet(), b);
        } catch (RuntimeException e) {
            return b.buildFuture();
        }
    };

    private MonsterPetsCommands() {}

    /**
     * Optional arguments fall back to fixed defaults: offer state 8, clip walk_speed 1.0 and feed
     * radius 12. Pause and resume reuse each instance's current time with rate 0 or 1, while seek
     * always pauses at the given time.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.literal("wearemonsterpets")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("scene")
                                .then(Commands.literal("play")
                                        .then(Commands.argument("id", StringArgumentType.word()).suggests(SCENES)
                                                .executes(c -> play(c,
                                                        StringArgumentType.getString(c, "id"),
                                                        SceneParams.EMPTY))))
                                .then(Commands.literal("offer")
                                        .then(Commands.argument("slabs", IntegerArgumentType.integer(1, 6))
                                                .executes(c -> offer(c, IntegerArgumentType.getInteger(c, "slabs"), 8))
                                                .then(Commands.argument("state", IntegerArgumentType.integer(1, 8))
                                                        .executes(c -> offer(c,
                                                                IntegerArgumentType.getInteger(c, "slabs"),
                                                                IntegerArgumentType.getInteger(c, "state"))))))
                                .then(Commands.literal("clip")
                                        .then(Commands.argument("asset", StringArgumentType.word()).suggests(ASSETS)
                                                .then(Commands.argument("clip", StringArgumentType.word())
                                                        .suggests(CLIPS)
                                                        .executes(c -> clip(c, 1.0f))
                                                        .then(Commands.argument("walk_speed",
                                                                        FloatArgumentType.floatArg(0.0f, 20.0f))
                                                                .executes(c -> clip(c,
                                                                        FloatArgumentType.getFloat(c, "walk_speed")))))))
                                .then(Commands.literal("feed")
                                        .executes(c -> feed(c, 12))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(c -> feed(c, IntegerArgumentType.getInteger(c, "radius")))))
                                .then(Commands.literal("feedshort")
                                        .executes(MonsterPetsCommands::feedShort))
                                .then(Commands.literal("structure")
                                        .then(Commands.argument("structure", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        List.of("house", "mill", "tower", "temple",
                                                                "calibration"), b))
                                                .executes(MonsterPetsCommands::structure)))
                                .then(Commands.literal("stop").executes(MonsterPetsCommands::stopAll))
                                .then(Commands.literal("pause")
                                        .executes(c -> playback(c, null, 0.0f)))
                                .then(Commands.literal("resume")
                                        .executes(c -> playback(c, null, 1.0f)))
                                .then(Commands.literal("seek")
                                        .then(Commands.argument("time", FloatArgumentType.floatArg(0.0f))
                                                .executes(c -> playback(c,
                                                        FloatArgumentType.getFloat(c, "time"), 0.0f))))
                                .then(Commands.literal("list").executes(MonsterPetsCommands::list)))
                        .then(StoryCommands.build())
                        .then(Commands.literal("asset")
                                .then(Commands.literal("info")
                                        .then(Commands.argument("asset", StringArgumentType.word()).suggests(ASSETS)
                                                .executes(MonsterPetsCommands::assetInfo))))
        );
        // /wamp -> same tree.
        dispatcher.register(Commands.literal("wamp")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .redirect(root));
    }

    // --- anchors ---

    /** Ground anchor on the heightmap surface in front of the source, facing back toward it. */
    static Anchor anchorInFront(CommandSourceStack src, double distance) {
        Vec3 pos = src.getPosition();
        float yaw = src.getRotation().y;
        // Minecraft yaw 0 faces +Z and grows clockwise, so the forward vector is (-sin, cos); for
        // example, yaw 90 gives (-1, 0), and a distance of 8 puts the anchor 8 blocks toward -X.
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double ax = pos.x + fx * distance;
        double az = pos.z + fz * distance;
        // Height comes from the heightmap at the block column holding the anchor point, found by
        // flooring x and z, so the anchor sits on the surface whatever the source's own height.
        int ground = src.getLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(ax), (int) Math.floor(az));
        // Adding 180 turns the anchor to face back toward the source; the sum is not wrapped, so
        // yaw 270 gives 450.
        return new Anchor(ax, ground, az, yaw + 180.0f);
    }

    // --- scenes ---

    private static int play(CommandContext<CommandSourceStack> c, String id, SceneParams params) {
        // An unknown id is rejected before any level lookup or anchor is computed.
        if (!SceneLibrary.exists(id)) {
            c.getSource().sendFailure(Component.translatable("commands.wearemonsterpets.scene.unknown", id));
            return 0;
        }
        ServerLevel level = c.getSource().getLevel();
        // Library scenes are placed 8 blocks ahead and get the debug listener, so their slab
        // events spawn food.
        ServerSceneDirector.Instance inst = MonsterPetsMod.scenes().play(level, id, params,
                anchorInFront(c.getSource(), 8.0), debugListener(level));
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.scene.started", id, inst.id()), true);
        return 1;
    }

    private static int offer(CommandContext<CommandSourceStack> c, int slabs, int state) {
        // Parameters are the "slabs" count plus, for each slab i, "slab<i>" set to the state and
        // "drop<i>" from the hand drop for state times 0.1. For example, slabs 2 and state 8 give
        // slab0 = slab1 = 8 and both drops equal to handDropFor(0.8).
        SceneParams.Builder b = SceneParams.builder().num("slabs", slabs);
        for (int i = 0; i < slabs; i++) {
            b.num("slab" + i, state);
            b.num("drop" + i, SlabOfferTrajectory.handDropFor(state * 0.1f));
        }
        ServerLevel level = c.getSource().getLevel();
        // The offer scene uses a closer anchor, 4 blocks ahead.
        ServerSceneDirector.Instance inst = MonsterPetsMod.scenes().play(level, "offer_food", b.build(),
                anchorInFront(c.getSource(), 4.0), debugListener(level));
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.scene.offer", inst.id()), true);
        return 1;
    }

    private static int clip(CommandContext<CommandSourceStack> c, float walkSpeed) {
        String asset = StringArgumentType.getString(c, "asset");
        String clip = StringArgumentType.getString(c, "clip");
        RigAsset rig;
        // Rig load errors are reported with their message; String.valueOf turns a null message
        // into the text "null".
        try {
            rig = ServerRigs.rig(asset);
        } catch (RuntimeException e) {
            c.getSource().sendFailure(Component.translatable(
                    "commands.wearemonsterpets.asset.error", String.valueOf(e.getMessage())));
            return 0;
        }
        // A missing clip reports the available clip names so the user can retry.
        if (!rig.hasClip(clip)) {
            c.getSource().sendFailure(Component.translatable(
                    "commands.wearemonsterpets.clip.missing", asset, clip, String.valueOf(rig.clips().keySet())));
            return 0;
        }
        // Duration is twice the clip length but never below 8; a clip of 3 gives 8, one of 5 gives
        // 10.
        float duration = Math.max(8.0f, rig.clip(clip).duration() * 2.0f);
        // The full keeper is placed farther away than other assets.
        SceneParams p = SceneParams.builder()
                .str("asset", asset).str("clip", clip)
                .num("duration", duration)
                .num("walk_speed", asset.equals("keeper_full") && clip.equals("walk_slow") ? walkSpeed * 4.0f : 0.0)
                .num("loop", 1.0)
                .build();
        // keeper_full is anchored 40 blocks ahead, other assets 10.
        double dist = asset.equals("keeper_full") ? 40.0 : 10.0;
        ServerLevel level = c.getSource().getLevel();
        // No listener is passed, so clip scenes never spawn debug slabs.
        ServerSceneDirector.Instance inst = MonsterPetsMod.scenes().play(level, "debug_clip", p,
                anchorInFront(c.getSource(), dist), null);
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.clip.started", asset, clip, inst.id()), true);
        return 1;
    }

    /** Spawns a debug slab at its rest position when the scene makes it available. */
    static ServerSceneDirector.Listener debugListener(ServerLevel level) {
        return new ServerSceneDirector.Listener() {
            @Override
            public void onEvent(ServerSceneDirector.Instance inst, SceneEvent event) {
                // Only the food_available_cutting_enabled event is handled; all others return at
                // once.
                if (!event.id().equals("food_available_cutting_enabled")) return;
                // The event subject is parsed as the slab index; a non-numeric subject throws
                // NumberFormatException.
                int index = Integer.parseInt(event.subject());
                SceneGeometry.SlabRest rest = SceneGeometry.slabRest(inst.definition(), inst.anchor(), index);
                // A name-based UUID built from the instance id and slab index gives the same id
                // whenever the same slab event repeats.
                UUID slabId = UUID.nameUUIDFromBytes(("debug:" + inst.id() + ":" + index)
                        .getBytes());
                // The slab spawns at its rest pivot, mesh yaw and state, tagged with the instance
                // id, the slab index and a "debug:<id>" label.
                FoodService.get(level.getServer()).spawnSlab(level, slabId, rest.pivot(),
                        rest.meshYaw(), rest.state(), true, inst.id(), index, "debug:" + inst.id());
            }
        };
    }

    private static int feed(CommandContext<CommandSourceStack> c, int radius) {
        ServerLevel level = c.getSource().getLevel();
        Vec3 pos = c.getSource().getPosition();
        // Targets are alive, non-spectator players in the source's level within radius of the
        // source position. The list is copied into an ArrayList so it can be sorted nearest first.
        List<ServerPlayer> targets = new ArrayList<>(level.getPlayers(p -> p.isAlive() && !p.isSpectator()
                && p.position().distanceTo(pos) <= radius));
        targets.sort(Comparator.comparingDouble(p -> p.position().distanceTo(pos)));
        // With no player in range, feeding is refused and 0 is returned.
        if (targets.isEmpty()) {
            c.getSource().sendFailure(Component.translatable("commands.wearemonsterpets.feed.no_players"));
            return 0;
        }
        // The player callback is a no-op and the listener has only its default methods. The reply
        // reports the scene id and the size of the started order.
        ForceFeedDirector.Started started = ForceFeedDirector.startFull(level, targets, p -> {},
                new ServerSceneDirector.Listener() {});
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.feed.started", started.scene().id(), started.order().size()), true);
        return 1;
    }

    private static int feedShort(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Short feeding needs a player source; otherwise getPlayerOrException throws
        // CommandSyntaxException, which reaches Brigadier.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerSceneDirector.Instance scene = ForceFeedDirector.startShort(p, x -> {},
                new ServerSceneDirector.Listener() {});
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.feed_short.started", scene.id()), true);
        return 1;
    }

    private static int structure(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "structure");
        ServerLevel level = c.getSource().getLevel();
        // Only the position of the 24-block anchor is kept. Its yaw is replaced by the source yaw
        // plus 90 rather than the anchor's yaw plus 180.
        Anchor a = anchorInFront(c.getSource(), 24.0);
        ServerSceneDirector.Instance inst = StructureSceneDirector.start(level, id,
                new Anchor(a.x(), a.y(), a.z(), c.getSource().getRotation().y + 90.0f),
                placed -> c.getSource().sendSuccess(() -> Component.translatable(
                        "commands.wearemonsterpets.structure.placed", placed.id(),
                        String.valueOf(placed.markers())), true), new ServerSceneDirector.Listener() {});
        // The started message is sent right away, while the placed message comes later from the
        // callback with the placed id and markers.
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.structure.started", id, inst.id()), true);
        return 1;
    }

    private static int stopAll(CommandContext<CommandSourceStack> c) {
        // Carried players are released with reason "command_stop" before every scene is stopped.
        PlayerCarryController.releaseAll(c.getSource().getServer(), "command_stop");
        MonsterPetsMod.scenes().stopAll(c.getSource().getServer());
        c.getSource().sendSuccess(() -> Component.translatable("commands.wearemonsterpets.scene.stopped"), true);
        return 1;
    }

    private static int playback(CommandContext<CommandSourceStack> c, Float time, float rate) {
        ServerLevel level = c.getSource().getLevel();
        int n = 0;
        for (ServerSceneDirector.Instance inst : MonsterPetsMod.scenes().instances()) {
            // With no time given (pause or resume), each instance keeps its current time at this
            // game time and takes the given rate. With a time (seek), every instance jumps there
            // with rate 0; seek 5 leaves all instances paused at 5.
            float t = time != null ? time : inst.time(level.getGameTime());
            MonsterPetsMod.scenes().setPlayback(level, inst.id(), t, time != null ? 0.0f : rate);
            n++;
        }
        // The count is copied into an effectively final local so the message lambda can capture
        // it.
        int count = n;
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.wearemonsterpets.scene.playback", count), false);
        return n;
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        // An empty list still sends a message and returns 1.
        if (MonsterPetsMod.scenes().instances().isEmpty()) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.wearemonsterpets.scene.list_empty"), false);
        }
        for (ServerSceneDirector.Instance inst : MonsterPetsMod.scenes().instances()) {
            // Each entry shows instance id, scene id, current time to two decimals, duration to
            // one decimal and a paused marker or empty text; Locale.ROOT keeps the decimal point
            // fixed.
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.wearemonsterpets.scene.list_entry", inst.id(), inst.sceneId(),
                    String.format(Locale.ROOT, "%.2f", inst.time(level.getGameTime())),
                    String.format(Locale.ROOT, "%.1f", inst.definition().duration()),
                    inst.paused() ? Component.translatable("commands.wearemonsterpets.scene.paused")
                            : Component.empty()), false);
        }
        return 1;
    }

    // --- assets ---

    private static int assetInfo(CommandContext<CommandSourceStack> c) {
        String asset = StringArgumentType.getString(c, "asset");
        try {
            // Any failure while loading the rig is reported as an asset error and returns 0.
            RigAsset rig = ServerRigs.rig(asset);
            c.getSource().sendSuccess(() -> Component.translatable(
                    "commands.wearemonsterpets.asset.info", asset, rig.nodeCount(),
                    String.valueOf(rig.socketNames()), String.valueOf(rig.clips().keySet())), false);
            return 1;
        } catch (RuntimeException e) {
            c.getSource().sendFailure(Component.translatable(
                    "commands.wearemonsterpets.asset.error", String.valueOf(e.getMessage())));
            return 0;
        }
    }

    /**
     * Fails with CommandSyntaxException when the source is not a player.
     */
    static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }
}
