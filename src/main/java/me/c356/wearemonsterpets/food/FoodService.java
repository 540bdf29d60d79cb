package me.c356.wearemonsterpets.food;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.story.StorySounds;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side glue for the cutting flow. The {@link FoodLedger} (saved data)
 * is the anti-duplication authority; this class adds the runtime policy
 * around it: slab entity spawning and reconciliation, the source-tagged
 * portion stack, one-per-interact cutting with a tick cooldown, and sync of a
 * slab's portion count onto its entity {@code remaining}.
 *
 * <p>Accessed via {@link #get}; the ledger is stored with the overworld's data,
 * one instance regardless of which dimension's entities reference it.</p>
 */
public final class FoodService extends SavedData {
    public static final SavedDataType<FoodService> TYPE = new SavedDataType<>(
            MonsterPetsRegistries.id("food_ledger"),
            FoodService::new,
            FoodLedger.CODEC.xmap(FoodService::new, s -> s.ledger),
            null);

    /** Minimum ticks between cuts per player — faster clicks are refused
     *  with {@link FoodLedger.CutResult#COOLDOWN}. */
    public static final int CUT_COOLDOWN_TICKS = 4;

    /** Maximum cut range in blocks. */
    public static final double MAX_CUT_DISTANCE = 6.0;

    private final FoodLedger ledger;
    private final Map<UUID, Long> lastCutTick = new HashMap<>();

    public FoodService() {
        this(new FoodLedger());
    }

    private FoodService(FoodLedger ledger) {
        this.ledger = ledger;
        this.ledger.setDirtyListener(this::setDirty);
    }

    public static FoodService get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public FoodLedger ledger() {
        return ledger;
    }

    /**
     * Ensure the slab has a ledger record and a live {@link FoodSlabEntity}
     * carrying its portion count, and return that entity. An existing entity
     * near {@code pivot} is synced and reused; a known slab with no portions
     * left is not respawned (returns null).
     */
    public FoodSlabEntity spawnSlab(ServerLevel level, UUID slabId, Vec3 pivot, float meshYaw,
                                    int capacity, boolean cuttingEnabled,
                                    long sceneInstance, int sceneIndex, String sceneKey) {
        FoodSlabEntity existing = findSlab(level, slabId, pivot);
        // Was the slab already known before this register?
        boolean known = ledger.get(slabId).isPresent();
        FoodLedger.Slab record = ledger.register(slabId, capacity, cuttingEnabled, sceneKey);
        if (existing != null) {
            sync(existing, record);
            return existing;
        }
        // A known slab with nothing left has been eaten up; don't bring it back.
        if (known && record.remaining() <= 0) return null;
        FoodSlabEntity slab = new FoodSlabEntity(MonsterPetsRegistries.FOOD_SLAB, level);
        slab.setSlabId(slabId);
        slab.setPos(pivot.x, pivot.y, pivot.z);
        slab.setYRot(meshYaw);
        slab.setSceneOrigin(sceneInstance, sceneIndex);
        sync(slab, record);
        level.addFreshEntity(slab);
        return slab;
    }

    /** Find a live slab entity by id within 16 blocks of {@code near}, or null. */
    public FoodSlabEntity findSlab(ServerLevel level, UUID slabId, Vec3 near) {
        List<FoodSlabEntity> found = level.getEntities(MonsterPetsRegistries.FOOD_SLAB,
                new AABB(near, near).inflate(16),
                e -> e.slabId().equals(slabId));
        return found.isEmpty() ? null : found.getFirst();
    }

    /** Turn cutting on for a slab and sync its live entity, if one is found. */
    public void enableCutting(ServerLevel level, UUID slabId, Vec3 near) {
        ledger.setCuttingEnabled(slabId, true);
        FoodSlabEntity e = findSlab(level, slabId, near);
        if (e != null) ledger.get(slabId).ifPresent(r -> sync(e, r));
    }

    private static void sync(FoodSlabEntity entity, FoodLedger.Slab record) {
        if (record.remaining() <= 0) {
            entity.discard();
            return;
        }
        entity.setRemaining(record.remaining());
        entity.setCuttingEnabled(record.cuttingEnabled());
    }

    /**
     * Reconcile a slab entity against the ledger. An id with no ledger record
     * is registered with the entity's own remaining count (at least 1) and
     * cutting flag; otherwise the entity is synced to the ledger.
     */
    public void reconcileEntity(FoodSlabEntity entity) {
        Optional<FoodLedger.Slab> rec = ledger.get(entity.slabId());
        if (rec.isEmpty()) {
            ledger.register(entity.slabId(), Math.max(1, entity.remaining()), entity.cuttingEnabled(), "entity");
            return;
        }
        sync(entity, rec.get());
    }

    /**
     * Sweep player inventories for portions and reconcile: any slab whose held
     * portions exceed its issued count has its issued count raised.
     */
    public void reconcilePlayers(MinecraftServer server) {
        Map<UUID, Integer> held = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack stack = p.getInventory().getItem(i);
                UUID src = stack.get(MonsterPetsRegistries.PORTION_SOURCE);
                if (src != null && stack.is(MonsterPetsRegistries.FOOD_PORTION)) {
                    held.merge(src, stack.getCount(), Integer::sum);
                }
            }
        }
        held.forEach((slab, count) -> {
            if (ledger.reconcileHeld(slab, count)) {
                MonsterPetsMod.LOGGER.warn(
                        "Food ledger behind player inventories for slab {}: raised issued to {}", slab, count);
            }
        });
    }

    /** The item handed out on a cut: a portion tagged with its source slab,
     *  nutrition/saturation stamped from config. */
    public static ItemStack makePortion(UUID slabId) {
        ItemStack stack = new ItemStack(MonsterPetsRegistries.FOOD_PORTION);
        stack.set(MonsterPetsRegistries.PORTION_SOURCE, slabId);
        MonsterPetsConfig cfg = MonsterPetsConfig.get();
        stack.set(DataComponents.FOOD, new FoodProperties.Builder()
                .nutrition(cfg.portionNutrition)
                .saturationModifier(cfg.portionSaturationModifier)
                .alwaysEdible()
                .build());
        return stack;
    }

    public FoodLedger.CutResult cut(ServerPlayer player, FoodSlabEntity slab) {
        FoodLedger.CutResult r = cutInternal(player, slab);
        // Log every refusal except cooldown hits.
        if (r != FoodLedger.CutResult.OK && r != FoodLedger.CutResult.COOLDOWN) {
            MonsterPetsMod.LOGGER.info(
                    "Food cut refused for {}: {} (slab {}, remaining {})",
                    player.getPlainTextName(), r, slab.slabId(), slab.remaining());
        }
        return r;
    }

    private FoodLedger.CutResult cutInternal(ServerPlayer player, FoodSlabEntity slab) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        Long last = lastCutTick.get(player.getUUID());
        if (last != null && now - last < CUT_COOLDOWN_TICKS) return FoodLedger.CutResult.COOLDOWN;

        // Sanity gates before touching the ledger.
        if (slab.isRemoved() || slab.level() != level
                || player.distanceToSqr(slab) > MAX_CUT_DISTANCE * MAX_CUT_DISTANCE
                || player.isSpectator() || !player.isAlive()) {
            return FoodLedger.CutResult.REJECTED;
        }

        FoodLedger.CutResult check = ledger.check(slab.slabId());
        if (check != FoodLedger.CutResult.OK) {
            if (check == FoodLedger.CutResult.EMPTY) slab.discard(); // all eaten: retire the model
            return check;
        }

        ItemStack portion = makePortion(slab.slabId());
        if (!player.getInventory().add(portion)) {
            // The ledger commit hasn't happened, so a full inventory costs the
            // cutter nothing.
            player.sendOverlayMessage(Component.translatable("wearemonsterpets.food.inventory_full"));
            return FoodLedger.CutResult.INVENTORY_FULL;
        }

        lastCutTick.put(player.getUUID(), now);
        ledger.commit(slab.slabId(), player.getUUID());
        player.containerMenu.broadcastChanges(); // client sees the portion immediately

        ledger.get(slab.slabId()).ifPresent(r -> sync(slab, r));
        Vec3 p = slab.position();
        level.playSound(null, p.x, p.y, p.z, StorySounds.CUT, SoundSource.PLAYERS, 0.8F, 1.0F);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.BEEF),
                p.x, p.y + 0.1, p.z, 6, 0.15, 0.05, 0.15, 0.02);
        FoodEvents.PORTION_TAKEN.invoker().onTaken(player, slab);
        return FoodLedger.CutResult.OK;
    }

    /** Whether the entity is a food slab. */
    public static boolean isSlab(Entity e) {
        return e instanceof FoodSlabEntity;
    }
}
