/*
 * Tests food from the player's side and at the ledger underneath. FoodService cuts stamped
 * portions from FoodSlabEntity slabs placed by the offer scene, and its FoodLedger keeps a record
 * for each slab id: capacity, portions issued, recipients, whether cutting is enabled and a scene
 * key. The game tests interact, reopen the world, eat and join players so the ledger and entities
 * can be checked against each other. The last test uses a bare FoodLedger to pin its own rules.
 */
package me.c356.wearemonsterpets.food;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.c356.wearemonsterpets.WithoutStory;
import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.food.FoodLedger.CutResult;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.story.StorySession;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Slabs, cutting and eating as a player meets them on the host, and the ledger rules under them. */
class FoodTest extends WithoutStory {
    /**
     * Takes the first food slab in the overworld box x and z -64..64, y 0..128; a null id accepts
     * any slab, and getFirst() throws when none is found.
     */
    private static FoodSlabEntity slab(MinecraftServer server, UUID id) {
        return server.overworld().getEntities(MonsterPetsRegistries.FOOD_SLAB, new AABB(-64, 0, -64, 64, 128, 64),
                e -> id == null || e.slabId().equals(id)).getFirst();
    }

    @Test
    void interactCutsOneStampedPortionAndTheLedgerRefusesTheRest() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MinecraftServer server = game.launcher().server();
            ServerPlayer dev = game.launcher().player();
            FoodService food = FoodService.get(server);
            List<FoodSlabEntity> taken = new ArrayList<>();
            // Records each slab passed to the portion-taken event so the test can check that one
            // cut fires it once.
            FoodEvents.PORTION_TAKEN.register((p, s) -> taken.add(s));
            // One slab; after 70 ticks it has been placed, and the player moves to z 3.5 within
            // reach of it.
            game.run("/wamp scene offer 1", "tick 70", "tp 0.5 64 3.5");
            FoodSlabEntity slab = slab(server, null);
            UUID id = slab.slabId();
            // The second click comes within the cooldown.
            List<String> out = game.run("interact", "interact");
            assertEquals(1, out.stream().filter(l -> l.startsWith("[sound] wearemonsterpets:food.cut")).count());
            ItemStack portion = dev.getInventory().getItem(0);
            assertTrue(portion.is(MonsterPetsRegistries.FOOD_PORTION));
            assertEquals(1, portion.getCount());
            assertEquals(id, portion.get(MonsterPetsRegistries.PORTION_SOURCE));
            assertEquals(MonsterPetsConfig.get().portionNutrition, portion.get(DataComponents.FOOD).nutrition());
            // The slab holds 8 portions, so one cut leaves 7.
            assertEquals(7, slab.remaining());
            assertEquals(List.of(slab), taken);

            // Four ticks let the cooldown pass; from z 12 the player is out of reach and the cut
            // is REJECTED.
            game.run("tick 4", "tp 0.5 64 12");
            assertEquals(CutResult.REJECTED, food.cut(dev, slab));
            game.run("tp 0.5 64 3.5");
            // With cutting disabled the ledger answers NOT_YET_AVAILABLE; it is enabled again for
            // the next steps.
            food.ledger().setCuttingEnabled(id, false);
            assertEquals(CutResult.NOT_YET_AVAILABLE, food.cut(dev, slab));
            food.ledger().setCuttingEnabled(id, true);
            // The stamped stack is raised to 16 and slots 1..35 are filled with full beef stacks,
            // so the next portion has nowhere to go.
            portion.setCount(16);
            for (int i = 1; i < 36; i++) dev.getInventory().setItem(i, new ItemStack(Items.BEEF, 64));
            // A full inventory yields only the overlay message: no cut sound and no portion.
            assertEquals(List.of("[overlay] Your inventory is full."), game.run("interact"));
            // Reporting 8 portions held raises issued to the capacity of 8, so the next cut finds
            // the slab EMPTY and removes it.
            food.ledger().reconcileHeld(id, 8);
            assertEquals(CutResult.EMPTY, food.cut(dev, slab));
            assertTrue(slab.isRemoved());
            // The refused cuts added no recipients and the player's stack stayed at 16.
            assertEquals(List.of(dev.getUUID()), food.ledger().get(id).orElseThrow().recipients());
            assertEquals(16, portion.getCount());
        }
    }

    @Test
    void theLedgerAndItsSlabsComeBackAtTheNextStartReconciled() {
        // Both games open the same world folder, so the second sees what the first saved.
        Path world = dir.resolve("world");
        UUID id;
        UUID unknown = UUID.randomUUID();
        try (TestGame game = new TestGame(world)) {
            MinecraftServer server = game.launcher().server();
            game.run("/wamp scene offer 1", "tick 70", "tp 0.5 64 3.5", "interact");
            FoodService food = FoodService.get(server);
            id = slab(server, null).slabId();
            // The ledger moves on without the entity, and forgets another slab.
            food.ledger().reconcileHeld(id, 3);
            // This slab entity exists in the world, but forget() drops its ledger record.
            food.spawnSlab(server.overworld(), unknown, new Vec3(5, 64, 5), 0, 3, false, -1, 0, "test");
            food.ledger().forget(unknown);
        }
        try (TestGame game = new TestGame(world)) {
            MinecraftServer server = game.launcher().server();
            FoodLedger ledger = FoodService.get(server).ledger();
            // issued reads 3 from the reconcile even though only one portion was cut.
            assertEquals(3, ledger.get(id).orElseThrow().issued());
            assertEquals(List.of(game.launcher().player().getUUID()), ledger.get(id).orElseThrow().recipients());
            // On load the slab entity's remaining portions follow the ledger: 8 capacity − 3
            // issued = 5.
            assertEquals(5, slab(server, id).remaining());
            // The slab the ledger forgot is registered again from its entity: capacity 3, none
            // issued, cutting off, scene key "entity".
            FoodLedger.Slab registered = ledger.get(unknown).orElseThrow();
            assertEquals(List.of(3, 0, false, "entity"), List.of(registered.capacity(), registered.issued(),
                    registered.cuttingEnabled(), registered.sceneKey()));
        }
    }

    @Test
    void eatingAPortionFeedsThePlayerAndTheStoryTakesIt() {
        // Set before the TestGame opens, so the world starts with the story running.
        MonsterPetsConfig.get().autoStart = true;
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            MinecraftServer server = game.launcher().server();
            ServerPlayer dev = game.launcher().player();
            // A food level of 2 leaves room for the portion's nutrition to show in full.
            dev.getFoodData().setFoodLevel(2);
            dev.getInventory().setItem(0, FoodService.makePortion(UUID.randomUUID()));
            game.run("tick 5", "use");
            assertEquals(2 + MonsterPetsConfig.get().portionNutrition, dev.getFoodData().getFoodLevel());
            assertTrue(dev.getInventory().getItem(0).isEmpty());
            // The story session records the eat at the current game time.
            assertEquals(server.overworld().getGameTime(), StorySession.get(server).food(dev.getUUID()).lastEatTick);
        }
    }

    @Test
    void aJoinRaisesTheLedgerToThePortionsPlayersHold() {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            FoodLedger ledger = FoodService.get(game.launcher().server()).ledger();
            UUID id = UUID.randomUUID();
            // Registered with nothing issued, while the player holds 3 portions stamped with this
            // slab's id.
            ledger.register(id, 8, true, "test");
            ItemStack held = FoodService.makePortion(id);
            held.setCount(3);
            game.launcher().player().getInventory().add(held);
            // Another player's join makes the ledger count the portions held and raise issued from
            // 0 to 3.
            game.run("join Bob");
            assertEquals(3, ledger.get(id).orElseThrow().issued());
        }
    }

    @Test
    void theLedgerKeepsCapacityAndCountsEachPortionOnce() {
        FoodLedger ledger = new FoodLedger();
        UUID id = UUID.randomUUID();
        UUID player = UUID.randomUUID();
        // Capacity must be at least 1 and at most MAX_CAPACITY.
        assertThrows(IllegalArgumentException.class, () -> ledger.register(id, 0, true, ""));
        assertThrows(IllegalArgumentException.class, () -> ledger.register(id, FoodLedger.MAX_CAPACITY + 1, true, ""));
        assertEquals(CutResult.NOT_FOUND, ledger.check(id));
        FoodLedger.Slab slab = ledger.register(id, 2, false, "s");
        // Registering an id again returns the existing slab unchanged: capacity stays 2 and
        // cutting stays disabled.
        assertSame(slab, ledger.register(id, 8, true, "again"));
        assertEquals(CutResult.NOT_YET_AVAILABLE, ledger.check(id));
        // A commit while cutting is disabled throws.
        assertThrows(IllegalStateException.class, () -> ledger.commit(id, player));
        ledger.setCuttingEnabled(id, true);
        // Each commit returns the number issued before it: 0, then 1; after two the slab is EMPTY
        // and a further commit throws.
        assertEquals(0, ledger.commit(id, player));
        assertEquals(1, ledger.commit(id, player));
        assertEquals(CutResult.EMPTY, ledger.check(id));
        assertThrows(IllegalStateException.class, () -> ledger.commit(id, player));
        UUID other = UUID.randomUUID();
        ledger.register(other, 4, true, "");
        // reconcileHeld only raises issued: holding 1 of a slab with 2 issued changes nothing and
        // returns false; holding 9 of a slab of 4 raises issued to the capacity of 4 and returns
        // true.
        assertFalse(ledger.reconcileHeld(id, 1));
        assertTrue(ledger.reconcileHeld(other, 9));
        assertEquals(4, ledger.get(other).orElseThrow().issued());
    }
}
