package me.c356.wearemonsterpets.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The record of edible slabs in a world: one {@link Slab} per slab id,
 * tracking how many portions have been issued and who took them. Pure logic,
 * no Minecraft state — persisted by {@link FoodService} as world saved data.
 *
 * <p>This is the anti-duplication layer. The invariants:</p>
 * <ul>
 *   <li>{@code 0 <= issued <= capacity <= MAX_CAPACITY}, always.</li>
 *   <li>A portion is only counted through {@link #commit}, after a successful
 *       {@link #check}.</li>
 * </ul>
 */
public final class FoodLedger {
    /** Hard cap on portions per slab. */
    public static final int MAX_CAPACITY = 8;

    /** Why a cut may not happen or did not. Values other than {@link #OK} mean
     *  the cut was refused. */
    public enum CutResult {
        OK,
        /** No ledger record for the slab. */
        NOT_FOUND,
        /** All portions issued. */
        EMPTY,
        /** Cutting hasn't been enabled on this slab yet. */
        NOT_YET_AVAILABLE,
        /** No free inventory slot — portion refused, no portion is spent. */
        INVENTORY_FULL,
        /** Anti-spam mash guard. */
        COOLDOWN,
        /** Distance/spectator/death sanity gates. */
        REJECTED
    }

    /** Mutable, but only ever mutated through the ledger. */
    public static final class Slab {
        private final UUID id;
        private final int capacity;
        private int issued;
        private boolean cuttingEnabled;
        /** Key of the scene this slab came from (may be empty). */
        private final String sceneKey;
        /** Who has taken portions, in order. */
        private final List<UUID> recipients;

        Slab(UUID id, int capacity, int issued, boolean cuttingEnabled, String sceneKey,
             List<UUID> recipients) {
            if (capacity < 1 || capacity > MAX_CAPACITY)
                throw new IllegalArgumentException("capacity must be 1..%d, got %d".formatted(MAX_CAPACITY, capacity));
            this.id = id;
            this.capacity = capacity;
            this.issued = Math.max(0, Math.min(capacity, issued));
            this.cuttingEnabled = cuttingEnabled;
            this.sceneKey = sceneKey;
            this.recipients = new ArrayList<>(recipients);
        }

        public UUID id() { return id; }
        public int capacity() { return capacity; }
        public int issued() { return issued; }
        public int remaining() { return capacity - issued; }
        public boolean cuttingEnabled() { return cuttingEnabled; }
        public String sceneKey() { return sceneKey; }
        public List<UUID> recipients() { return List.copyOf(recipients); }
    }

    private final Map<UUID, Slab> slabs = new LinkedHashMap<>();
    /** Marks the world data dirty when a slab changes (set by {@link FoodService}). */
    private Runnable dirtyListener = () -> {};

    public void setDirtyListener(Runnable listener) {
        dirtyListener = listener;
    }

    /**
     * Ensure a slab record exists and return it. An existing record is
     * returned untouched (idempotent re-register).
     */
    public Slab register(UUID id, int capacity, boolean cuttingEnabled, String sceneKey) {
        Slab existing = slabs.get(id);
        if (existing != null) return existing;
        Slab slab = new Slab(id, capacity, 0, cuttingEnabled, sceneKey, List.of());
        slabs.put(id, slab);
        dirtyListener.run();
        return slab;
    }

    public Optional<Slab> get(UUID id) {
        return Optional.ofNullable(slabs.get(id));
    }

    public Collection<Slab> slabs() {
        return List.copyOf(slabs.values());
    }

    public void setCuttingEnabled(UUID id, boolean enabled) {
        Slab s = slabs.get(id);
        if (s != null && s.cuttingEnabled != enabled) {
            s.cuttingEnabled = enabled;
            dirtyListener.run();
        }
    }

    /** Stateless pre-flight: could a player cut one right now? Does NOT
     *  commit — pair with {@link #commit} once the portion actually
     *  fits an inventory. */
    public CutResult check(UUID id) {
        Slab s = slabs.get(id);
        if (s == null) return CutResult.NOT_FOUND;
        if (!s.cuttingEnabled) return CutResult.NOT_YET_AVAILABLE;
        if (s.remaining() <= 0) return CutResult.EMPTY;
        return CutResult.OK;
    }

    /** Record a successful cut: bump the issue count and remember the
     *  recipient. Callers must have gotten {@link CutResult#OK} from
     *  {@link #check} and put the portion in their inventory first. Returns the
     *  portion's slab index. */
    public int commit(UUID id, UUID player) {
        CutResult r = check(id);
        if (r != CutResult.OK) {
            throw new IllegalStateException("commit without successful check: " + r);
        }
        Slab s = slabs.get(id);
        int index = s.issued;
        s.issued++;
        s.recipients.add(player);
        dirtyListener.run();
        return index;
    }

    /**
     * Reconciliation: portions of this slab have been seen in player inventories
     * totalling {@code held} — raise issued (capped at capacity) if the ledger
     * lags. Returns true if it acted. Only ever raises the count.
     */
    public boolean reconcileHeld(UUID id, int held) {
        Slab s = slabs.get(id);
        if (s == null || held <= s.issued) return false;
        s.issued = Math.min(s.capacity, held);
        dirtyListener.run();
        return true;
    }

    /** Drop a slab's record. */
    public void forget(UUID id) {
        if (slabs.remove(id) != null) dirtyListener.run();
    }

    record SlabData(String id, int capacity, int issued, boolean cutting, String sceneKey,
                    List<String> recipients) {
        static final Codec<SlabData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SlabData::id),
                Codec.INT.fieldOf("capacity").forGetter(SlabData::capacity),
                Codec.INT.fieldOf("issued").forGetter(SlabData::issued),
                Codec.BOOL.fieldOf("cutting").forGetter(SlabData::cutting),
                Codec.STRING.optionalFieldOf("scene", "").forGetter(SlabData::sceneKey),
                Codec.STRING.listOf().optionalFieldOf("recipients", List.of()).forGetter(SlabData::recipients)
        ).apply(i, SlabData::new));
    }

    public static final Codec<FoodLedger> CODEC =
            SlabData.CODEC.listOf().xmap(FoodLedger::fromData, FoodLedger::toData);

    private static FoodLedger fromData(List<SlabData> data) {
        FoodLedger ledger = new FoodLedger();
        for (SlabData d : data) {
            List<UUID> rec = new ArrayList<>();
            for (String r : d.recipients()) rec.add(UUID.fromString(r));
            UUID id = UUID.fromString(d.id());
            ledger.slabs.put(id, new Slab(id, d.capacity(), d.issued(), d.cutting(), d.sceneKey(), rec));
        }
        return ledger;
    }

    private List<SlabData> toData() {
        List<SlabData> out = new ArrayList<>();
        for (Slab s : slabs.values()) {
            List<String> rec = new ArrayList<>();
            for (UUID u : s.recipients) rec.add(u.toString());
            out.add(new SlabData(s.id.toString(), s.capacity, s.issued, s.cuttingEnabled, s.sceneKey, rec));
        }
        return out;
    }
}
