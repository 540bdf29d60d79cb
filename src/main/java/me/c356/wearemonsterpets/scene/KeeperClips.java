/*
 * Holds keeper clip timings in seconds, most of them offsets from the start of their own clip,
 * plus eye height and walk values, and derives the falling structure height over time. The feeding
 * builders add the CONSUMED and DETACH offsets to each feed's start to time the food_consumed and
 * food_detach events and the food prop's end.
 */
package me.c356.wearemonsterpets.scene;

/**
 * Named clip timings to avoid scattered magic numbers.
 */
public final class KeeperClips {
    public static final float OFFER_FOOD_DURATION = 7f;
    public static final float OFFER_SUPPORT = 2.6f;
    public static final float OFFER_RELEASE = 2.8f;
    public static final float OFFER_CUTTABLE = 3f;

    public static final float PLACE_STRUCTURE_DURATION = 9f;
    public static final float STRUCTURE_SUPPORTED = 4f;
    public static final float STRUCTURE_RELEASED = 5.5f;
    public static final float STRUCTURE_CALIBRATION_HEIGHT = 4f;
    /**
     * Height of the structure base when place_structure starts.
     */
    public static final float STRUCTURE_START_BASE = 12f;
    public static final float STRUCTURE_GRIP_BELOW_TOP = 0.6f;

    public static final float PICK_UP_DURATION = 6f;
    public static final float PICK_UP_ATTACH = 3f;

    public static final float HOLD_PLAYERS_DURATION = 6f;

    public static final float RELEASE_DURATION = 5f;
    /**
     * Offsets after the release clip starts; full() uses both for its carry spec and its
     * begin_step_off and players_on_support events, so those stay in step.
     */
    public static final float RELEASE_STEP_OFF = 3.2f;
    public static final float RELEASE_ON_SUPPORT = 4.2f;

    public static final float LIFT_TO_MOUTH_DURATION = 8f;
    public static final float LIFT_FADE_BEGIN = 7.2f;

    public static final float FORCE_FEED_DURATION = 4f;
    /**
     * full() adds these to the start of each feed.
     */
    public static final float FORCE_FEED_CONSUMED = 2.2f;
    /**
     * Later than FORCE_FEED_CONSUMED, so the consumed event fires while the food prop is still
     * shown.
     */
    public static final float FORCE_FEED_DETACH = 2.6f;

    public static final float FORCE_SHORT_DURATION = 1.5f;
    public static final float FORCE_SHORT_CONSUMED = 0.7f;
    /**
     * Both short-feed marks, 0.7 and 0.9, fall inside the 1.5-second clip.
     */
    public static final float FORCE_SHORT_DETACH = 0.9f;

    public static final float TAKE_ANIMAL_DURATION = 5f;
    public static final float TAKE_ANIMAL_ATTACH = 2.2f;

    public static final float CAGE_DROP_DURATION = 1.2f;
    public static final float CAGE_CONTACT = 0.85f;

    public static final float FOOT_BLOCK_DURATION = 3f;
    public static final float FOOT_CONTACT = 1.8f;

    public static final float FINAL_HEAD_DURATION = 17f;
    public static final float MOUTH_CLOSE_DURATION = 2f;

    public static final float SWALLOW_DURATION = 2.5f;

    public static final float WALK_CYCLE = 8f;
    public static final float WALK_SPEED = 4f;

    /**
     * Added to a hold socket's Y to get the eye point that the feeding hand is aimed at.
     */
    public static final float EYE_HEIGHT = 1.62f;

    private KeeperClips() {
    }

    /** Structure base height: falls linearly from 12 to 0 over the first 4 seconds. */
    public static float structureBase(float t) {
        // Any time at or before the start keeps the full starting height.
        if (t <= 0f) {
            return STRUCTURE_START_BASE;
        }
        // Clamped to ground level from the supported time onward.
        if (t >= STRUCTURE_SUPPORTED) {
            return 0f;
        }
        // Linear drop, e.g. t = 1 gives 12 * (1 - 1/4) = 9 and t = 2 gives 6.
        return STRUCTURE_START_BASE * (1f - t / STRUCTURE_SUPPORTED);
    }
}
