/*
 * Plays the later story stages, from FOOD_LOSS to the finale, each in a fresh launcher world. play
 * builds the world, lowers the shared pacingScale and forces the stage; it also sets the game, s
 * and level fields, so every test calls it before using them. quit puts the scale back and closes
 * the game. tickUntil advances ten ticks at a time until a condition holds, fails the test if the
 * limit passes first, and returns every printed line so tests can search them for payloads and HUD
 * keys.
 */
package me.c356.wearemonsterpets.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.food.FoodSlabEntity;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.scene.StoryScenes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Story flow from FOOD_LOSS to COMPLETED, played through the launcher at pacingScale 0.01. */
class StoryFlowTwoTest {
    @TempDir
    Path dir;
    TestGame game;
    StorySession s;
    ServerLevel level;
    /**
     * Read when JUnit creates the instance for each test, before play lowers the scale, so quit
     * can restore it.
     */
    float pacingScale = MonsterPetsConfig.get().pacingScale;

    /** A fresh world (the story starts at join), forced to {@code stage}. */
    void play(String stage) {
        game = new TestGame(dir.resolve("world"));
        MonsterPetsConfig.get().pacingScale = 0.01f;
        s = StorySession.get(game.launcher().server());
        level = game.launcher().server().overworld();
        // Stage names are given in lowercase form, as the command takes them.
        game.run("/wamp story stage " + stage);
    }

    @AfterEach
    void quit() {
        MonsterPetsConfig.get().pacingScale = pacingScale;
        // game is still null if a test failed before play ran.
        if (game != null) game.close();
    }

    ServerPlayer player() {
        return game.launcher().player();
    }

    /** Ticks until {@code done}, at most {@code ticks}; returns what was printed. */
    List<String> tickUntil(BooleanSupplier done, int ticks) {
        List<String> out = new ArrayList<>();
        // The condition is checked before each step, so one that is already true costs no ticks. A
        // step can overshoot by up to nine ticks.
        for (int t = 0; t < ticks && !done.getAsBoolean(); t += 10) out.addAll(game.run("tick 10"));
        // Repeats the check after the loop so that a timeout shows up as a failure with the tick
        // limit in its message.
        assertTrue(done.getAsBoolean(), "not reached in " + ticks + " ticks");
        return out;
    }

    void tp(double x, double y, double z, float yaw) {
        game.run("tp " + x + " " + y + " " + z + " " + yaw);
    }

    @Test
    void foodLossSpawnsAnUnseenAnimalAndTakesItOnceSeen() {
        play("food_loss");
        // The chunks around the player come with their animals in the first tick; none stays near.
        game.run("tick 1");
        // Removes every animal the loaded chunks brought, so the only animal left near the player
        // is the one the stage spawns.
        for (Entity e : level.getEntitiesOfClass(Animal.class, player().getBoundingBox().inflate(200), a -> true))
            e.discard();
        // Waits until a KEEP_TAG animal appears within 40 blocks.
        tickUntil(() -> !level.getEntitiesOfClass(Animal.class, player().getBoundingBox().inflate(40),
                a -> a.entityTags().contains(FoodLoss.KEEP_TAG)).isEmpty(), 100);
        assertTrue(FoodLoss.spawningBlocked());
        // Any animal within 40 blocks is the spawned one, since all others were discarded above.
        Animal a = level.getEntitiesOfClass(Animal.class, player().getBoundingBox().inflate(40), x -> true).getFirst();
        assertFalse(Sight.sees(player(), a.position()));
        // Untagged like an animal of the world; once the take starts the player turns away.
        a.entityTags().remove(FoodLoss.KEEP_TAG);
        // Faces the player toward the animal so that it is seen, which starts the take. The turn
        // of 180 below then looks away.
        float yaw = StoryDirector.yawToward(a.getX(), a.getZ(), player().getX(), player().getZ());
        tp(player().getX(), player().getY(), player().getZ(), yaw);
        tickUntil(() -> StoryDirector.RT.running.contains(StoryScenes.TAKE_ANIMAL), 100);
        tp(player().getX(), player().getY(), player().getZ(), yaw + 180);
        tickUntil(a::isRemoved, 300);
        assertEquals(1, s.animalsTaken);
        tickUntil(() -> s.stage == Stage.FIRST_FEED, 200);
    }

    @Test
    void firstFeedEatenResolvesAcceptedAndMillFollows() {
        play("first_feed");
        // An offer scene stopped before its window opens is made again.
        game.run("tick 5", "/wamp scene stop");
        List<FoodSlabEntity> slabs = new ArrayList<>();
        // Collects only slabs with cutting enabled, the ones the player can act on.
        tickUntil(() -> {
            slabs.addAll(level.getEntitiesOfClass(FoodSlabEntity.class, player().getBoundingBox().inflate(30),
                    FoodSlabEntity::cuttingEnabled));
            return !slabs.isEmpty();
        }, 600);
        FoodSlabEntity slab = slabs.getFirst();
        // Yaw 0 faces positive z, so standing one block lower on z faces the slab.
        tp(slab.getX(), slab.getY(), slab.getZ() - 1, 0);
        String praise = "[payload] wearemonsterpets:keeper_text KeeperText[key=wearemonsterpets.hud.good";
        // The praise key must appear in the output of this sequence of interact and use.
        assertTrue(game.run("interact", "use", "tick 20", "interact").stream().anyMatch(l -> l.startsWith(praise)));
        tickUntil(() -> s.stage == Stage.MILL, 800);
        // The offer is resolved as accepted, so the player holds no refusal and no force feeding
        // happened.
        assertTrue(s.offer("first").resolved);
        // Praise goes on for a minute past the countdown.
        assertTrue(game.run("use").stream().anyMatch(l -> l.startsWith(praise)));
        assertNull(s.food(player().getUUID()).activeRefusalOffer);
        assertEquals(0, s.forceCount);
    }

    @Test
    void millPlacedWithFragmentTwoAndItsRefusedOfferIsForceFed() {
        play("mill");
        tickUntil(() -> s.stage == Stage.TOWER, 1500);
        assertTrue(s.sites.containsKey("target:mill"));
        assertTrue(s.markers.containsKey("mill:min") && s.markers.containsKey("mill:spawn"));
        // The item frame at the second fragment home holds the map fragment with index 2.
        assertEquals(2, MapFragments.indexOf(MapFragments.frameAt(level, s.fragmentHomes.get(2).pos()).getItem()));
        assertTrue(s.isDone("mill_offer_done"));
        // Refused at resolution, then forced (no force before), which ends the refusal.
        tickUntil(() -> "mill".equals(s.food(player().getUUID()).lastForcedOffer), 600);
        assertEquals(1, s.forceCount);
        assertNull(s.food(player().getUUID()).activeRefusalOffer);
    }

    @Test
    void aMillOfferOfMoreThanSixSlabsOffersSixAndOpensItsWindow() {
        // Saved so the finally block can restore the shared config whatever the test does.
        int[] portions = MonsterPetsConfig.get().millPortionsPerPlayer;
        // Two players at 25 portions each make seven slabs of food.
        MonsterPetsConfig.get().millPortionsPerPlayer = new int[] {25, 25};
        try {
            play("mill");
            game.run("join Bob");
            // Waits until the mill offer exists and its cuttableTick has been set to zero or more.
            tickUntil(() -> s.offer("mill") != null && s.offer("mill").cuttableTick >= 0, 1500);
            // Six cuttable slabs are expected, even though the portions call for more.
            assertEquals(6, level.getEntitiesOfClass(FoodSlabEntity.class,
                    player().getBoundingBox().inflate(60), FoodSlabEntity::cuttingEnabled).size());
        } finally {
            MonsterPetsConfig.get().millPortionsPerPlayer = portions;
        }
    }

    @Test
    void curfewFetchesHomeThenTheNightVisitThenTheTower() {
        // Starts at the house stage so the house exists, because the curfew needs a home to count
        // the player as at.
        play("house");
        tickUntil(() -> s.isDone("house_placed"), 400);
        // The player is far from the house at 11500, a time the curfew fetch responds to.
        game.run("/wamp story stage tower", "/time set 11500", "tp 100 64 100");
        assertTrue(tickUntil(() -> s.number("fetched", 0) == 1, 800).stream()
                .anyMatch(l -> l.contains("wearemonsterpets.hud.go_home")));
        assertTrue(NightEvents.atHome(s, player()));
        // The tower target is not chosen until after the night visit.
        assertFalse(s.sites.containsKey("target:tower"));
        // Moves the time on to 14600 to start the night visit.
        game.run("/time set 14600");
        tickUntil(() -> s.isDone("visit_done"), 600);
        tickUntil(() -> s.isDone(StoryScenes.TOWER_VIEW), 1600);
        assertTrue(s.sites.containsKey("target:tower") && s.fragmentHomes.containsKey(3));
        tickUntil(() -> s.stage == Stage.TEMPLE, 1000);
        assertTrue(s.isDone("tower_offer_done"));
    }

    @Test
    void templeVeilsItsDoorAndFragmentFourIsTrackedWithTheDiary() {
        play("temple");
        tickUntil(() -> s.markers.containsKey("temple:door"), 300);
        BlockPos spawn = s.markers.get("temple:spawn"), door = s.markers.get("temple:door");
        // Puts the player at the temple spawn so the door veil can appear.
        tp(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0);
        tickUntil(() -> level.getBlockState(door).is(MonsterPetsRegistries.VEIL), 200);
        tickUntil(() -> s.isDone(StoryScenes.FOOT_BLOCK), 300);
        // After the foot-block scene and again after the peek, the door must no longer be veiled.
        assertFalse(level.getBlockState(door).is(MonsterPetsRegistries.VEIL));
        tickUntil(() -> s.isDone(StoryScenes.TEMPLE_PEEK), 400);
        assertFalse(level.getBlockState(door).is(MonsterPetsRegistries.VEIL));
        // take picks up fragment four, and status then lists it among the held fragments.
        game.run("take", "tick 20");
        assertTrue(game.run("/wamp story status").getFirst().contains("fragments [4]"));
        // Counts written books in every inventory slot. There must be exactly one per diary page.
        int books = 0;
        for (int i = 0; i < player().getInventory().getContainerSize(); i++)
            if (player().getInventory().getItem(i).is(Items.WRITTEN_BOOK)) books++;
        assertEquals(Lore.DIARY_PAGES, books);
    }

    @Test
    void assembledMapLeadsToTheGladeWhereTheFinaleCompletesTheWorld() {
        play("temple");
        // Gives the player all four fragments so that one use assembles the map.
        for (int n = 1; n <= 4; n++) player().getInventory().add(MapFragments.create(n));
        game.run("use", "tick 1");
        assertEquals(Stage.ESCORT, s.stage);
        assertTrue(s.mapAssembled && MapFragments.held(player()).isEmpty());
        tickUntil(() -> StoryDirector.RT.running.contains(StoryScenes.ESCORT), 40);
        var g = s.sites.get("glade");
        // Standing at the glade moves ESCORT to FINALE on the next tick.
        tp(g.x(), g.y(), g.z(), 0);
        game.run("tick 1");
        assertEquals(Stage.FINALE, s.stage);
        List<String> out = tickUntil(() -> s.completed, 800);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[payload] wearemonsterpets:credits")));
        assertTrue(out.contains("[disconnect] The story is over"));
        assertEquals(Stage.COMPLETED, s.stage);
        game.close();
        // Reopens the same world directory: the saved completed story turns the joining player
        // away.
        game = new TestGame(dir.resolve("world"));
        assertTrue(game.output().contains("[disconnect] This world's story is over."));
    }
}
