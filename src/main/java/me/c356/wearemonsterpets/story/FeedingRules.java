package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Pure feeding rules (offer acceptance, per-player refusal, forced feeding). The caller
 * supplies explicit ticks; no Minecraft API is touched here.
 */
public final class FeedingRules {
    private FeedingRules() {}

    /** Smallest state of the partial tail slab. */
    public static final int MIN_CARRIED_STATE = 4;

    /** Mutable per-player ledger. Times are explicit tick values supplied by the caller. */
    public static final class PlayerFood {
        public final UUID player;
        /**
         * -1 means the player never ate, so any offer at tick 0 or later counts as refused.
         */
        public long lastEatTick = -1L;
        /** Offer id currently refused, or null when the player is not refusing. */
        public String activeRefusalOffer;
        public String lastForcedOffer;
        /**
         * -1 means never forced, so decide applies no cooldown before the first force.
         */
        public long lastForceTick = -1L;
        public PlayerFood(UUID player) { this.player = player; }
    }

    public enum Decision { NONE, FULL, SHORT }

    /** Accepted = the player ate at or after the offer's cuttable tick. */
    public static boolean accepted(PlayerFood f, long offerCuttableTick) {
        return f.lastEatTick >= offerCuttableTick;
    }

    /**
     * Resolve an offer at its cuttable point for every present participant.
     * Returns the players that refused it.
     */
    public static List<UUID> resolveOffer(String offerId, long offerCuttableTick, Collection<PlayerFood> present) {
        List<UUID> refused = new ArrayList<>();
        for (PlayerFood f : present) {
            // A later refused offer overwrites an earlier one. An accepted offer clears only a
            // refusal of that same offer.
            if (!accepted(f, offerCuttableTick)) {
                f.activeRefusalOffer = offerId;
                refused.add(f.player);
            } else if (offerId.equals(f.activeRefusalOffer)) {
                f.activeRefusalOffer = null; // the refused offer was eaten — refusal is over
            }
        }
        return refused;
    }

    /** A completed EAT clears any active refusal. */
    public static void onEat(PlayerFood f, long now) {
        f.lastEatTick = now;
        f.activeRefusalOffer = null;
    }

    /**
     * Decide what to do for one participant at {@code now}: FULL if the full feeding has not been
     * done yet; SHORT if a refusal is active on an empty food level, that offer was not forced yet
     * and the per-player cooldown has elapsed; otherwise NONE. Always NONE while {@code busy}.
     */
    public static Decision decide(PlayerFood f, int foodLevel, boolean fullDone, long now, int cooldownTicks, boolean busy) {
        // FULL also needs an active refusal on an empty food level, because these checks run
        // first.
        if (busy) return Decision.NONE;
        if (f.activeRefusalOffer == null || foodLevel > 0) return Decision.NONE;
        if (!fullDone) return Decision.FULL;
        if (f.activeRefusalOffer.equals(f.lastForcedOffer)) return Decision.NONE; // this offer was already forced
        // Per-player cooldown, measured from this player's own last force.
        if (f.lastForceTick >= 0 && now - f.lastForceTick < cooldownTicks) return Decision.NONE;
        return Decision.SHORT;
    }

    /** Whether this player's active refusal still needs forcing and the shared cooldown has elapsed. */
    public static boolean forceDue(PlayerFood f, long now, long lastAnyForceTick, long cooldownTicks) {
        // Unlike decide, this cooldown is shared: lastAnyForceTick is the last force of any
        // player, and -1 means none yet.
        return f.activeRefusalOffer != null
                && !f.activeRefusalOffer.equals(f.lastForcedOffer)
                && (lastAnyForceTick < 0 || now - lastAnyForceTick >= cooldownTicks);
    }

    public static void onForced(PlayerFood f, long now) {
        // Remembering the offer keeps the same offer from being forced again.
        f.lastForcedOffer = f.activeRefusalOffer;
        f.activeRefusalOffer = null;
        f.lastForceTick = now;
    }

    /**
     * Forced food total for a group: full slabs of 8 plus one partial tail slab.
     * The "integration_full_slabs" profile returns only full slabs.
     */
    public static int[] slabStates(int participants, int[] perPlayerRange, String profile) {
        // Example: range {3, 6} and 3 players give per 5 and total 15, so two slabs [8, 7]. A
        // total of 9 gives [8, 4] because the tail is raised to MIN_CARRIED_STATE. The range array
        // needs at least two entries.
        int per = (perPlayerRange[0] + perPlayerRange[1] + 1) / 2; // rounded-up midpoint of the range
        // Zero or negative participants count as one. A total of 0 yields an empty array.
        int total = Math.max(1, participants) * per;
        int slabs = (total + 7) / 8;
        int[] states = new int[slabs];
        for (int i = 0; i < slabs; i++) states[i] = 8;
        // Under the integration profile every slab stays 8, which rounds the total up.
        if (!"integration_full_slabs".equals(profile) && total % 8 != 0) states[slabs - 1] = Math.max(MIN_CARRIED_STATE, total % 8);
        return states;
    }
}
