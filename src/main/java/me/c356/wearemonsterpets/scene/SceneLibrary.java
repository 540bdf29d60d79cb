package me.c356.wearemonsterpets.scene;

import java.util.List;
import java.util.Locale;

/**
 * Registry of scene ids and builders: the feeding beat, the structure
 * placement, the internal clip view tool, and the story and force-feed
 * scenes built elsewhere.
 *
 *   offer_food:  slab support 2.60, release 2.80, cutting 3.00 per slab
 *   place_structure: support 4.00, release 5.50 (scene 9 s)
 */
public final class SceneLibrary {

    public static final String OFFER_FOOD = "offer_food";
    public static final String PLACE_STRUCTURE = "place_structure";
    public static final String DEBUG_CLIP = "debug_clip";
    public static final String FORCE_FEED = "force_feed";
    public static final String FORCE_FEED_SHORT = "force_feed_short";

    /**
     * Must list exactly the ids handled in build. exists() checks only this list, so an id listed
     * here but missing from the switch passes exists() and then throws in build.
     */
    public static final List<String> IDS = List.of(
            OFFER_FOOD,
            PLACE_STRUCTURE,
            DEBUG_CLIP,
            FORCE_FEED,
            FORCE_FEED_SHORT,
            StoryScenes.NIGHT_PASS,
            StoryScenes.TAKE_ANIMAL,
            StoryScenes.TOWER_VIEW,
            StoryScenes.PRESENCE_FINGERS,
            StoryScenes.PRESENCE_STEP,
            StoryScenes.PRESENCE_SILHOUETTE,
            StoryScenes.FOOT_BLOCK,
            StoryScenes.TEMPLE_PEEK,
            StoryScenes.ESCORT,
            StoryScenes.FINALE,
            ForceFeedScenes.FETCH,
            StoryScenes.HAND_SEARCH);

    /** Seconds between successive slab offers. */
    public static final float OFFER_INTERVAL = 5.0F;

    /** X spacing between neighbouring slabs. */
    public static final float OFFER_SPACING = 1.3F;

    private SceneLibrary() {}

    public static boolean exists(String id) {
        return IDS.contains(id);
    }

    /**
     * An unknown id throws IllegalArgumentException. A null id throws NullPointerException from
     * the switch before any case is tried.
     */
    public static SceneDefinition build(String id, SceneParams params) {
        return switch (id) {
            case OFFER_FOOD -> offerFood(params);
            case PLACE_STRUCTURE -> placeStructure(params);
            case DEBUG_CLIP -> debugClip(params);
            case FORCE_FEED -> ForceFeedScenes.full(params);
            case FORCE_FEED_SHORT -> ForceFeedScenes.shortFeed(params);
            case StoryScenes.NIGHT_PASS -> StoryScenes.nightPass(params);
            case StoryScenes.TAKE_ANIMAL -> StoryScenes.takeAnimal(params);
            case StoryScenes.TOWER_VIEW -> StoryScenes.towerView(params);
            case StoryScenes.PRESENCE_FINGERS -> StoryScenes.presenceFingers(params);
            case StoryScenes.PRESENCE_STEP -> StoryScenes.presenceStep(params);
            case StoryScenes.PRESENCE_SILHOUETTE -> StoryScenes.presenceSilhouette(params);
            case StoryScenes.FOOT_BLOCK -> StoryScenes.footBlock(params);
            case StoryScenes.TEMPLE_PEEK -> StoryScenes.templePeek(params);
            case StoryScenes.ESCORT -> StoryScenes.escort(params);
            case StoryScenes.FINALE -> StoryScenes.finale(params);
            case ForceFeedScenes.FETCH -> ForceFeedScenes.fetch(params);
            case StoryScenes.HAND_SEARCH -> StoryScenes.handSearch(params);
            default -> throw new IllegalArgumentException("unknown scene " + id);
        };
    }

    // --- debug_clip ---------------------------------------------------------

    /**
     * Internal tool: one authored clip, looped or held, on any anchor.
     * Params: {@code asset} (rig id), {@code clip}, {@code duration},
     * {@code loop} 0/1, {@code walk_speed} (blocks/s along local Z, the way a yaw-0 body faces).
     * Full-body assets are scaled by {@code body_scale}.
     */
    static SceneDefinition debugClip(final SceneParams p) {
        final String asset = p.str("asset", "keeper_hand_r");
        final String clip = p.str("clip", "offer_food");
        final float duration = (float) p.num("duration", 8.0);
        // Only a value that rounds to exactly 1 loops. Any other value, such as 0 or 2, holds the
        // clip.
        final boolean loop = p.integer("loop", 1) == 1;
        // Only asset ids starting with "keeper_full" take the configured body scale. Every other
        // rig plays at 1.0.
        final float scale = asset.startsWith("keeper_full") ? StoryScenes.bodyScale(p) : 1.0F;
        ActorTrack.Builder track = ActorTrack.builder("actor", asset)
                .segment(loop
                        ? ClipSegment.loop(0.0F, duration, clip)
                        : ClipSegment.hold(0.0F, duration, clip))
                .at(0.0F, 0.0F, 0.0F, 0.0F, 0.0F)
                .scale(scale);
        // The walk speed is multiplied by the same scale. For example, walk_speed 0.5, scale 2 and
        // duration 8 end the actor 8.0 along that axis. With a speed of 0 there is no second
        // keyframe, so the actor stays at the origin.
        double walk = p.num("walk_speed", 0.0) * scale;
        if (walk != 0.0) {
            // Travel the whole walk distance over the clip duration.
            track.at(duration, 0.0F, 0.0F, (float) (walk * duration), 0.0F);
        }
        return SceneDefinition.builder(DEBUG_CLIP, duration).actor(track.build()).build();
    }

    // --- offer_food ---------------------------------------------------------

    /**
     * The feeding beat, one to six times. Params: integer {@code slabs}
     * (clamped 1..6), {@code slab<i>} (food slab state per slab, default 8)
     * and {@code drop<i>} (downward hand offset per slab, default 0).
     * Each slab starts {@link #OFFER_INTERVAL} seconds after the previous
     * one; the last offer plays the clip once to its end.
     */
    static SceneDefinition offerFood(final SceneParams p) {
        // Rounded and then clamped, so 0 or a negative value gives 1 slab and 10 gives 6.
        final int n = Math.max(1, Math.min(6, p.integer("slabs", 1)));
        final float last = (n - 1) * OFFER_INTERVAL;
        // The last offer gets 7 s to play to its end. For example, n = 3 gives last = 10 and
        // duration = 17.
        final float duration = last + KeeperClips.OFFER_FOOD_DURATION;
        SceneDefinition.Builder b = SceneDefinition.builder(OFFER_FOOD, duration);
        ActorTrack.Builder hand = ActorTrack.builder("hand_r", "keeper_hand_r");
        for (int i = 0; i < n; i++) {
            float start = i * OFFER_INTERVAL;
            boolean isLast = i == n - 1;
            // Every offer except the last ends exactly when the next one starts.
            float end = isLast ? duration : start + OFFER_INTERVAL;
            ClipSegment seg = isLast
                    ? ClipSegment.once(start, end, OFFER_FOOD)
                    : ClipSegment.hold(start, end, OFFER_FOOD);
            // Only later offers blend (0.8) out of the previous offer's hold. The first offer
            // starts cold.
            if (i > 0) {
                seg = seg.withBlend(0.8F);
            }
            hand.segment(seg);
            float x = slabX(i, n);
            // Per-slab offset: the hand sits at this slab's X, lowered by
            // its drop, from the offer start until the slab is cuttable.
            float drop = (float) p.num("drop" + i, 0.0);
            hand.at(start, x, -drop, 0.0F, 0.0F);
            hand.at(start + SlabOfferTrajectory.CUTTABLE_TIME, x, -drop, 0.0F, 0.0F);
            int state = p.integer("slab" + i, 8);
            // Two-digit state, so the default 8 gives "food_slab_08".
            String sub = String.format(Locale.ROOT, "food_slab_%02d", state);
            b.prop(new PropTrack.SlabOffer(sub, "hand_r", start, drop, start,
                    start + SlabOfferTrajectory.CUTTABLE_TIME, i));
            String slab = Integer.toString(i);
            b.event(start + SlabOfferTrajectory.SUPPORT_TIME, "slab_ground_support", slab);
            b.event(start + SlabOfferTrajectory.RELEASE_TIME, "release_slab", slab);
            b.event(start + SlabOfferTrajectory.CUTTABLE_TIME, "food_available_cutting_enabled", slab);
            b.sound(start + 0.05F, "story.hand_descend", "hand_r", "socket_grip_r", 8.0F);
            b.sound(start + SlabOfferTrajectory.RELEASE_TIME, "story.hand", "hand_r", "socket_grip_r", 5.0F);
        }
        // The hand rises away at the end of the scene.
        b.sound(duration - 0.05F, "story.hand_rise", "hand_r", "", 8.0F);
        b.actor(hand.build());
        return b.build();
    }

    /** X position of slab {@code i} of {@code n}, centered on the grip. */
    public static float slabX(int i, int n) {
        // Slabs are centred on X = 0. For n = 3 they sit at -1.3, 0 and 1.3. For n = 2 they sit at
        // -0.65 and 0.65. For n = 1 the slab sits at 0.
        return (i - (n - 1) / 2.0F) * OFFER_SPACING;
    }

    // --- place_structure ----------------------------------------------------

    /**
     * Both hands carry a structure down and set it on the ground. Param
     * {@code height} is the hover height; the clip is authored for 4.0, so
     * {@code height - 4} offsets both hands on Y. Param {@code structure}
     * names the carried structure (default {@code calibration}).
     */
    static SceneDefinition placeStructure(final SceneParams p) {
        final float height = (float) p.num("height", 4.0);
        // For example, height 6 raises both hands by 2, and the default 4 leaves them unmoved.
        final float lift = height - 4.0F;
        final float d = KeeperClips.PLACE_STRUCTURE_DURATION;
        SceneDefinition.Builder b = SceneDefinition.builder(PLACE_STRUCTURE, d);
        // Both hands' segments run 0.01 past d, so the scene's final time d still falls inside a
        // segment.
        b.actor(ActorTrack.builder("hand_l", "keeper_hand_l")
                .segment(ClipSegment.once(0.0F, d + 0.01F, PLACE_STRUCTURE))
                .at(0.0F, 0.0F, lift, 0.0F, 0.0F)
                .build());
        b.actor(ActorTrack.builder("hand_r", "keeper_hand_r")
                .segment(ClipSegment.once(0.0F, d + 0.01F, PLACE_STRUCTURE))
                .at(0.0F, 0.0F, lift, 0.0F, 0.0F)
                .build());
        // Released at 5.5, the same time as the structure_released event below.
        b.prop(new PropTrack.CarriedStructure(
                p.str("structure", "calibration"), 0.0F, 0.0F, KeeperClips.STRUCTURE_RELEASED));
        // These times match the class summary: support at 4.00 and release at 5.50.
        b.event(KeeperClips.STRUCTURE_SUPPORTED, "structure_base_supported", "0");
        b.event(KeeperClips.STRUCTURE_RELEASED, "structure_released", "0");
        // The hands descend together at the start.
        b.sound(0.05F, "story.hand_descend", "hand_l", "socket_grip_l", 12.0F);
        b.sound(0.10F, "story.hand_descend", "hand_r", "socket_grip_r", 12.0F);
        // The structure's base lands.
        b.sound(KeeperClips.STRUCTURE_SUPPORTED, "story.structure_land", "hand_l", "", 12.0F);
        b.sound(KeeperClips.STRUCTURE_RELEASED, "story.hand", "hand_l", "socket_grip_l", 8.0F);
        b.sound(5.6F, "story.hand", "hand_r", "socket_grip_r", 8.0F);
        // The hands rise away just before the scene ends.
        b.sound(d - 0.10F, "story.hand_rise", "hand_l", "", 12.0F);
        b.sound(d - 0.05F, "story.hand_rise", "hand_r", "", 12.0F);
        return b.build();
    }
}
