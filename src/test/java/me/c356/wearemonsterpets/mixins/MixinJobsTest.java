/*
 * Checks each mixin's effect through a TestGame in a temporary world: world structure generation
 * follows the config, crops, stems and berry bushes stop aging and only monsters spawn once the
 * food_loss stage blocks spawning, a carry seat resists sneaking off, and the client frame shows
 * camera shake and the carried pose. These tests do not extend WithoutStory, so the story runs and
 * the food_loss stage is reached through a command. The tests that change the config or hold a
 * static entity list put them back in a finally block.
 */
package me.c356.wearemonsterpets.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.carry.CarrySeatEntity;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.story.FoodLoss;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The six mixins as the host launcher applies them, one job each. (Not in mixin/: mixin owns that package.)
 */
class MixinJobsTest {
    /** What the level loads while the spawning test records (null otherwise). */
    private static List<Entity> loaded;

    /**
     * generateStructures() reads the config each time it is called: flipping the field changes the
     * answer without a restart. The finally block puts back true, the value the first assertion
     * shows was in effect.
     */
    @Test
    void worldStructuresFollowTheConfig(@TempDir Path dir) {
        MonsterPetsConfig config = MonsterPetsConfig.get();
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            assertFalse(game.launcher().server().getWorldGenOptions().generateStructures());
            config.disableWorldStructures = false;
            assertTrue(game.launcher().server().getWorldGenOptions().generateStructures());
        } finally {
            config.disableWorldStructures = true;
        }
    }

    @Test
    void cropsStemsAndBerriesStopGrowingWhileSpawningIsBlocked(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            assertEquals(List.of(true, true, true), grows(game));
            // One tick after forcing food_loss the spawning block is in effect.
            game.run("/wamp story stage food_loss", "tick 1");
            assertTrue(FoodLoss.spawningBlocked());
            assertEquals(List.of(false, false, false), grows(game));
        }
    }

    /** Plants 256 each of wheat, pumpkin stems and sweet berry bushes, runs 100 ticks: which kinds aged. */
    private static List<Boolean> grows(TestGame game) {
        // i % 48 gives x 0..47 and 20 + i / 48 gives z 20..35; x / 16 picks the kind, so wheat
        // holds columns 0..15, stems 16..31 and berries 32..47. For example, i = 50 plants wheat
        // at x 2, z 21.
        ServerLevel level = game.launcher().server().overworld();
        List<Block> kinds = List.of(Blocks.WHEAT, Blocks.PUMPKIN_STEM, Blocks.SWEET_BERRY_BUSH);
        List<IntegerProperty> ages = List.of(CropBlock.AGE, StemBlock.AGE, SweetBerryBushBlock.AGE);
        for (int i = 0; i < 768; i++) {
            level.setBlock(new BlockPos(i % 48, 64, 20 + i / 48), kinds.get(i % 48 / 16).defaultBlockState(), 3);
        }
        game.run("tick 100");
        List<Boolean> grew = new ArrayList<>(List.of(false, false, false));
        for (int i = 0; i < 768; i++) {
            int k = i % 48 / 16;
            BlockState st = level.getBlockState(new BlockPos(i % 48, 64, 20 + i / 48));
            // A kind counts as grown if any of its 256 plants aged past 0 and is still that block;
            // the block check comes first because a replaced block lacks the age property.
            if (st.is(kinds.get(k)) && st.getValue(ages.get(k)) > 0) grew.set(k, true);
        }
        return grew;
    }

    @Test
    void blockedSpawningLeavesNewChunksEmptyAndOnlyMonstersSpawn(@TempDir Path dir) {
        // The listener stays registered once added, so it records only while loaded is non-null.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (loaded != null) loaded.add(entity);
        });
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            game.run("/wamp story stage food_loss", "tick 1");
            loaded = new ArrayList<>();
            // New chunks around the player, then the spawn cycle at game time 400.
            game.run("tp 4000 64 0", "tick 399");
            // Among everything loaded in the new chunks and the spawn cycle there is no food
            // animal or fish, but at least one monster.
            assertTrue(loaded.stream().noneMatch(e -> FoodLoss.isFoodAnimal(e) || FoodLoss.isFish(e)));
            assertTrue(loaded.stream().anyMatch(e -> e instanceof Monster));
        } finally {
            loaded = null;
        }
    }

    @Test
    void aCarriedPlayerCannotSneakOffButARiderCan(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            ServerPlayer player = game.launcher().player();
            // feedshort seats the player on a carry seat, and sneaking does not take them off it.
            game.run("/wamp scene feedshort", "sneak");
            assertInstanceOf(CarrySeatEntity.class, player.getVehicle());
            // Mounting the pig replaces the carry seat as the vehicle, and the next sneak
            // dismounts.
            ridePig(player);
            game.run("sneak");
            assertNull(player.getVehicle());
        }
    }

    @Test
    void aShakeMovesTheCameraEachFrame(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            Minecraft mc = Minecraft.getInstance();
            assertFalse(mc.frame().contains("camera"));
            // Sends the shake effect straight to the client, then checks three frames in a row so
            // one offset frame is not enough to pass.
            ServerPlayNetworking.send(game.launcher().player(), new EffectPayloads.ScreenEffect("shake", 2f, 1f));
            for (int i = 0; i < 3; i++) assertTrue(mc.frame().contains("camera up="));
        }
    }

    @Test
    void aRiderStandsOnACarrySeatAndSitsElsewhere(@TempDir Path dir) {
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            game.run("/wamp scene feedshort");
            // The frame reports the player's pose: standing while on the carry seat, sitting once
            // on the pig.
            assertTrue(Minecraft.getInstance().frame().contains("player stands"));
            ridePig(game.launcher().player());
            assertTrue(Minecraft.getInstance().frame().contains("player sits"));
        }
    }

    /** The player mounts a pig, as with a saddle. */
    private static void ridePig(ServerPlayer player) {
        Entity pig = EntityType.PIG.create(player.level(), EntitySpawnReason.EVENT);
        pig.setPos(player.position());
        player.level().addFreshEntity(pig);
        assertTrue(player.startRiding(pig, true, false));
    }
}
