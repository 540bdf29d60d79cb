// Host launcher (stand-in for the Fabric loader and the game start): entrypoints, integrated server, typed lines.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The host launcher: does Fabric's and Minecraft's part of a start (entrypoints, integrated server, one joined
 * player, the client) and then runs typed lines, each a direct call of the stand-ins' host methods.
 * Arguments: world folder, player name. Tests drive the same path through the constructor, {@link #run} and
 * {@link #quit}.
 */
public final class Launcher {
    /** Entity interaction range of a player, in blocks. */
    private static final double REACH = 3.0;
    private static boolean initialized;

    private final MinecraftServer server;
    private ServerPlayer player;
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        if (!(Launcher.class.getClassLoader() instanceof GameClassLoader)) {
            // Started without -Djava.system.class.loader=host.GameClassLoader: run again inside one.
            GameClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(Launcher.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        if (args.length != 2) {
            System.err.println("Usage: host.Launcher <world folder> <player name>");
            System.exit(2);
        }
        Launcher launcher = new Launcher(Path.of(args[0]), args[1], System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!launcher.stopped && (line = in.readLine()) != null) {
            try {
                launcher.run(line);
            } catch (RuntimeException e) {
                Console.print("error", line + ": " + e);
                e.printStackTrace();
            }
        }
        launcher.quit();
    }

    /** Starts the game (entrypoints once per JVM), the server on {@code world} and lets {@code playerName} join. */
    public Launcher(Path world, String playerName, PrintStream out) {
        if (!(Launcher.class.getClassLoader() instanceof GameClassLoader)) {
            throw new IllegalStateException("Run with -Djava.system.class.loader=host.GameClassLoader");
        }
        Console.setOut(out);
        initialize();
        try {
            Files.createDirectories(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = MinecraftServer.start(world);
        join(playerName, false);
    }

    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        Bootstrap.bootStrap();
        JsonObject mod = GameClassLoader.modJson();
        JsonObject entrypoints = mod == null ? new JsonObject() : mod.getAsJsonObject("entrypoints");
        for (Object main : instances(entrypoints, "main")) {
            ((ModInitializer) main).onInitialize();
        }
        for (Object client : instances(entrypoints, "client")) {
            ((ClientModInitializer) client).onInitializeClient();
        }
        BuiltInRegistries.freeze();
        try (InputStream lang = Launcher.class.getClassLoader()
                .getResourceAsStream("assets/wearemonsterpets/lang/en_us.json")) {
            if (lang != null) {
                Language.load(new InputStreamReader(lang, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Minecraft.getInstance().reloadResources();
    }

    /** New instances of the classes an entrypoint kind names, through this (the game's) class loader. */
    private static List<Object> instances(JsonObject entrypoints, String kind) {
        List<Object> instances = new ArrayList<>();
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                try {
                    instances.add(Class.forName(name.getAsString(), true, Launcher.class.getClassLoader())
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Entrypoint " + name, e);
                }
            }
        }
        return instances;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The current player: the one typed commands and verbs act as. */
    public ServerPlayer player() {
        return player;
    }

    /** Runs one typed line. Returns false once the game has stopped. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        ServerLevel level = server.overworld();
        if (player != null && !server.getPlayerList().getPlayers().contains(player)) player = null; // disconnected
        if (player == null && !Set.of("", "tick", "quit", "join", "as").contains(w[0])) {
            Console.print("error", "No player is in the game");
            return !stopped;
        }
        switch (w[0]) {
            case "" -> { }
            case "tick" -> {
                for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                    server.tickServer();
                    Minecraft.getInstance().frame();
                }
            }
            case "quit" -> quit();
            case "join" -> join(w[1], w.length > 2 && w[2].equals("vanilla"));
            case "as" -> {
                ServerPlayer p = server.getPlayerList().getPlayers().stream()
                        .filter(q -> q.getPlainTextName().equals(w[1])).findFirst().orElse(null);
                if (p == null) {
                    Console.print("error", "No player " + w[1]);
                } else {
                    becomeLocal(p);
                }
            }
            case "tp" -> player.teleportTo(level, Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                    Double.parseDouble(w[3]), Set.of(), w.length > 4 ? Float.parseFloat(w[4]) : player.getYRot(),
                    player.getXRot(), false);
            case "leave" -> server.getPlayerList().getPlayers().stream() // another player quits the game
                    .filter(q -> q.getPlainTextName().equals(w[1])).findFirst().ifPresent(server.getPlayerList()::remove);
            case "interact" -> interact(level);
            case "take" -> take(level);
            case "use" -> player.useItem(InteractionHand.MAIN_HAND);
            case "sleep" -> player.startSleepInBed(BlockPos.containing(player.position()));
            case "sneak" -> { // held for one tick
                player.setShiftKeyDown(true);
                run("tick 1");
                player.setShiftKeyDown(false);
            }
            case "jump" -> { // held for one tick
                Minecraft.getInstance().options.keyJump.setDown(true);
                run("tick 1");
                Minecraft.getInstance().options.keyJump.setDown(false);
            }
            case "break" -> new ServerPlayerGameMode(player).destroyBlock(
                    new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            case "die" -> {
                player.kill(level);
                if (!player.isAlive()) {
                    player.respawn(new Vec3(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5));
                }
            }
            default -> {
                if (line.startsWith("/")) {
                    server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player), line);
                } else {
                    Console.print("error", "Unknown line: " + line);
                }
            }
        }
        return !stopped;
    }

    /** Saves and stops: the client leaves, then the server stops (lifecycle events, save). */
    public void quit() {
        if (stopped) {
            return;
        }
        stopped = true;
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    /** A player joins (op level 2; "vanilla": without the mod); the first one to join is the current player. */
    private void join(String name, boolean vanilla) {
        ServerPlayer p = new ServerPlayer(server.overworld(), name);
        p.setPermissionLevel(2);
        p.vanillaClient = vanilla;
        if (server.getPlayerList().placeNewPlayer(p) && player == null) {
            becomeLocal(p);
        }
    }

    /** Typed lines act as {@code p}, and the in-process client is theirs. */
    private void becomeLocal(ServerPlayer p) {
        player = p;
        server.getPlayerList().setLocalPlayer(p);
        Minecraft.getInstance().join(p.level(), p);
    }

    /** Punches the item out of the nearest item frame in reach and picks it up. */
    private void take(ServerLevel level) {
        Vec3 eye = player.getEyePosition();
        StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(e -> e instanceof ItemFrame f && !f.getItem().isEmpty())
                .filter(e -> e.getBoundingBox().inflate(REACH).contains(eye))
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .ifPresentOrElse(e -> {
                    player.getInventory().add(((ItemFrame) e).getItem());
                    ((ItemFrame) e).setItem(ItemStack.EMPTY, true);
                }, () -> Console.print("error", "No item frame in reach"));
    }

    /** Right-clicks the nearest of the mod's entities within reach of the player's eyes. */
    private void interact(ServerLevel level) {
        Vec3 eye = player.getEyePosition();
        StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(e -> e.getClass().getName().startsWith("me.c356.wearemonsterpets."))
                .filter(e -> e.getBoundingBox().inflate(REACH).contains(eye))
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .ifPresentOrElse(e -> e.interact(player, InteractionHand.MAIN_HAND, eye.subtract(e.position())),
                        () -> Console.print("error", "Nothing to interact with in reach"));
    }
}
