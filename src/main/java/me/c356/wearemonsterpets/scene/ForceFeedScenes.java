package me.c356.wearemonsterpets.scene;

import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.assets.ServerRigs;

import org.joml.Vector3f;

/**
 * Builders for the feeding family of scenes: the full force feed, the fetch
 * lift and the short single feed.
 */
public final class ForceFeedScenes {
    /** Start of the first feed. */
    public static final float FEED_START = 7f;
    /**
     * Gap between successive feed starts: feed i starts at FEED_START + FEED_STEP * i, so four
     * groups start at 7, 12, 17 and 22.
     */
    public static final float FEED_STEP = 5f;

    /** Food edge in the right hand's frame for the full feed; SHORT_EDGE is the
     * same point for the short feed. */
    static final Vector3f FULL_EDGE = new Vector3f(0.4f, 15.05f, 0f);
    static final Vector3f SHORT_EDGE = new Vector3f(0.4f, 1.55f, 0f);

    /** Offset from the eye to the point the food edge is brought to. */
    static final Vector3f FACE_OFFSET = new Vector3f(0f, -0.14f, -0.28f);

    /** Fixed yaw of the right hand while feeding. */
    public static final float HAND_R_YAW = 90f;

    public static final String FETCH = "fetch";

    /**
     * The lift keyframe times of fetch(). FETCH_BLACK falls during the lift and FETCH_DROP just
     * after it.
     */
    public static final float FETCH_RISE_FROM = 6.6f;
    public static final float FETCH_RISE_TO = 10f;
    public static final float FETCH_BLACK = 8.2f;
    public static final float FETCH_DROP = 10.2f;

    private ForceFeedScenes() {
    }

    /** Position of a player socket on the left hand in its hold pose. */
    public static Vector3f holdSocket(int socketIndex) {
        // The result is in the left hand rig's own frame, taken at the first frame of
        // hold_players, not in world space.
        RigAsset hand = ServerRigs.rig("keeper_hand_l");
        Pose pose = new Pose(hand).sample(hand.clip("hold_players"), 0f).computeGlobals();
        // Index 0 reads node socket_player_01 and index 3 reads socket_player_04. Only 0 to 3 give
        // two-digit names.
        return pose.global(hand.requireNode("socket_player_0" + (socketIndex + 1)))
                .getTranslation(new Vector3f());
    }

    /** One group uses socket 1 only; two use 1-2; three 0-2; four all. */
    public static int[] socketsFor(int activeGroups) {
        // Out-of-range counts are clamped, so 0 or a negative count acts as one group and 7 acts
        // as four.
        return switch (Math.max(1, Math.min(4, activeGroups))) {
            case 1 -> new int[]{1};
            case 2 -> new int[]{1, 2};
            case 3 -> new int[]{0, 1, 2};
            default -> new int[]{0, 1, 2, 3};
        };
    }

    /**
     * The hand translation that puts the given edge at eye + FACE_OFFSET once
     * the hand is yawed by +90 degrees about Y.
     */
    static Vector3f handOffsetFor(Vector3f eye, Vector3f edgeInHand) {
        // For the short feed the eye is (0, 1.62, 0), which gives a target of (0, 1.48, -0.28).
        Vector3f target = new Vector3f(eye).add(FACE_OFFSET);
        // Maps (x, y, z) to (-z, y, x), so FULL_EDGE (0.4, 15.05, 0) becomes (0, 15.05, 0.4).
        Vector3f rotatedEdge = new Vector3f(-edgeInHand.z, edgeInHand.y, edgeInHand.x);
        // Hand origin plus rotated edge must equal the target. For SHORT_EDGE this gives (0,
        // -0.07, -0.68).
        return target.sub(rotatedEdge);
    }

    /**
     * This is also where the slot after feed index - 1 begins, which is why full() passes the
     * group count. Two groups release at 17.
     */
    public static float releaseStart(int index) {
        return FEED_START + FEED_STEP * index;
    }

    static SceneDefinition full(SceneParams params) {
        // Defaults to one group when "n" is absent, and is clamped to 1..4 so that sockets has
        // exactly one entry per feed.
        int count = Math.max(1, Math.min(4, params.integer("n", 1)));
        int[] sockets = socketsFor(count);
        float release = releaseStart(count);
        // The release clip gets one FEED_STEP, so one group gives release 12 and duration 17.
        float duration = release + FEED_STEP;

        SceneDefinition.Builder builder = SceneDefinition.builder(SceneLibrary.FORCE_FEED, duration);
        builder.actor(ActorTrack.builder("hand_l", "keeper_hand_l")
                .segment(ClipSegment.hold(0f, FEED_START - 1f, "pick_up_players"))
                .segment(ClipSegment.loop(FEED_START - 1f, release, "hold_players"))
                .segment(ClipSegment.once(release, duration + 0.01f, "release_players"))
                .at(0f, 0f, 0f, 0f, 0f)
                .build());

        ActorTrack.Builder feeder = ActorTrack.builder("hand_r", "keeper_hand_r");
        for (int i = 0; i < count; i++) {
            float clipStart = FEED_START + FEED_STEP * i;
            // The last feed is one second shorter; the hand then rises away.
            float hold = i == count - 1 ? FEED_STEP - 1f : FEED_STEP;
            feeder.segment(ClipSegment.hold(clipStart, clipStart + hold, "force_feed"));
            // The socket position is in hand_l's frame. It matches scene space only because hand_l
            // is keyed at the origin with zero yaw.
            Vector3f eye = new Vector3f(holdSocket(sockets[i])).add(0f, KeeperClips.EYE_HEIGHT, 0f);
            Vector3f offset = handOffsetFor(eye, FULL_EDGE);
            if (i == 0) {
                // The first approach comes from 9 higher and 16 further back.
                feeder.at(clipStart - 1.6f, offset.x, offset.y + 9f, offset.z - 16f, HAND_R_YAW);
            } else {
                // Later feeds move in from the previous feed's last keyframe and arrive 0.6 before
                // their start. For feed 1 the hand travels between 11 and 11.4.
                feeder.at(clipStart - 0.6f, offset.x, offset.y, offset.z, HAND_R_YAW);
            }
            feeder.at(clipStart, offset.x, offset.y, offset.z, HAND_R_YAW);
            // Same placement for the whole feed.
            feeder.at(clipStart + 4f, offset.x, offset.y, offset.z, HAND_R_YAW);
            // The food stays until food_detach. The consumed event comes first.
            builder.prop(new PropTrack.SocketProp("food_portion", "hand_r", "socket_food_r",
                    BlenderGltf.portionRelative(), clipStart, clipStart + KeeperClips.FORCE_FEED_DETACH));
            builder.event(clipStart + KeeperClips.FORCE_FEED_CONSUMED, "food_consumed", Integer.toString(i));
            builder.event(clipStart + KeeperClips.FORCE_FEED_DETACH, "food_detach", Integer.toString(i));
        }
        // After the last feed the hand rises back out.
        float lastEnd = FEED_START + FEED_STEP * (count - 1) + FEED_STEP - 1f;
        // lastEnd equals release - 1. The exit reuses the last feed's placement, with the same +9
        // and -16 as the first approach.
        Vector3f lastOffset = handOffsetFor(new Vector3f(holdSocket(sockets[count - 1]))
                .add(0f, KeeperClips.EYE_HEIGHT, 0f), FULL_EDGE);
        feeder.at(lastEnd + 1.2f, lastOffset.x, lastOffset.y + 9f, lastOffset.z - 16f, HAND_R_YAW);
        // Frozen poses while approaching and leaving.
        feeder.segment(ClipSegment.freeze(FEED_START - 1.6f, FEED_START, "force_feed", 0f));
        // Holds the final force_feed frame, 4 into the clip, while the hand rises.
        feeder.segment(ClipSegment.freeze(lastEnd, lastEnd + 1.2f, "force_feed",
                FEED_STEP - 1f));
        // Visible from the approach keyframe to the exit keyframe, which is 5.4 to release + 0.2.
        builder.actor(feeder.visible(FEED_START - 1.6f, lastEnd + 1.2f).build());

        // Step-off and on-support fall at the same times as the two events below.
        builder.carry(new SceneDefinition.CarrySpec("hand_l",
                1.5f, 2f, release + KeeperClips.RELEASE_STEP_OFF, release + KeeperClips.RELEASE_ON_SUPPORT));
        // FEED_START - 4 is 3, the PICK_UP_ATTACH time.
        builder.event(FEED_START - 4f, "attach_players", "0");
        builder.event(release + KeeperClips.RELEASE_STEP_OFF, "begin_step_off", "0");
        builder.event(release + KeeperClips.RELEASE_ON_SUPPORT, "players_on_support", "0");
        builder.sound(0.05f, "story.hand_descend", "hand_l", "socket_grip_l", 10f);
        builder.sound(FEED_START - 4f, "story.hand", "hand_l", "socket_grip_l", 6f);
        builder.sound(FEED_START - 1.5f, "story.hand_descend", "hand_r", "socket_food_r", 8f);
        builder.sound(lastEnd + 0.2f, "story.hand_rise", "hand_r", "", 8f);
        builder.sound(duration - 0.05f, "story.hand_rise", "hand_l", "", 10f);
        return builder.build();
    }

    static SceneDefinition fetch(SceneParams params) {
        float duration = FETCH_DROP + 1.2f;
        SceneDefinition.Builder builder = SceneDefinition.builder(FETCH, duration);
        builder.actor(ActorTrack.builder("hand_l", "keeper_hand_l")
                .segment(ClipSegment.hold(0f, FEED_START - 1f, "pick_up_players"))
                .segment(ClipSegment.loop(FEED_START - 1f, duration, "hold_players"))
                .at(0f, 0f, 0f, 0f, 0f)
                .at(FETCH_RISE_FROM, 0f, 0f, 0f, 0f)
                // Lift the hand up and forward.
                .atSmooth(FETCH_RISE_TO, 0f, 42f, 6f, 0f, 0f)
                .build());
        // Step-off at Float.MAX_VALUE and on-support 60 past the end are never reached in this
        // 11.4 scene, so the players stay carried.
        builder.carry(new SceneDefinition.CarrySpec("hand_l",
                1.5f, 2f, Float.MAX_VALUE, duration + 60f));
        builder.event(FEED_START - 4f, "attach_players", "0");
        builder.event(FETCH_BLACK, "fetch_black", "0");
        builder.event(FETCH_DROP, "fetch_drop", "0");
        builder.sound(0.05f, "story.hand_descend", "hand_l", "socket_grip_l", 10f);
        builder.sound(FEED_START - 4f, "story.hand", "hand_l", "socket_grip_l", 6f);
        builder.sound(FETCH_RISE_FROM, "story.hand_rise", "hand_l", "", 10f);
        builder.sound(7.1f, "story.breath", "hand_l", "", 8f);
        return builder.build();
    }

    /** Ground-level point in front of a hold socket. */
    public static Vector3f releasePoint(int socketIndex) {
        Vector3f socket = holdSocket(socketIndex);
        // Only x follows the socket. The height is ground level and z is -3.6 for every socket.
        return new Vector3f(socket.x, 0f, -3.6f);
    }

    static SceneDefinition shortFeed(SceneParams params) {
        float duration = KeeperClips.FORCE_SHORT_DURATION;
        // The scene runs 0.3 past the clip so the rise sound at duration + 0.25 still falls inside
        // it.
        SceneDefinition.Builder builder = SceneDefinition.builder(SceneLibrary.FORCE_FEED_SHORT, duration + 0.3f);
        // Unlike full(), no hold socket is used, so the eye sits at the origin.
        Vector3f eye = new Vector3f(0f, KeeperClips.EYE_HEIGHT, 0f);
        Vector3f offset = handOffsetFor(eye, SHORT_EDGE);
        builder.actor(ActorTrack.builder("hand_r", "keeper_hand_r")
                .segment(ClipSegment.once(0f, duration + 0.01f, "force_feed_short"))
                .at(0f, offset.x, offset.y, offset.z, HAND_R_YAW)
                .build());
        builder.prop(new PropTrack.SocketProp("food_portion", "hand_r", "socket_food_r",
                BlenderGltf.portionRelative(), 0f, KeeperClips.FORCE_SHORT_DETACH));
        builder.event(KeeperClips.FORCE_SHORT_CONSUMED, "food_consumed", "0");
        builder.event(KeeperClips.FORCE_SHORT_DETACH, "food_detach", "0");
        // Players are on support from the clip's end, with no lift and no step-off.
        builder.carry(SceneDefinition.CarrySpec.groundHold(duration));
        builder.sound(0.02f, "story.hand_descend", "hand_r", "socket_food_r", 8f);
        builder.sound(duration + 0.25f, "story.hand_rise", "hand_r", "", 8f);
        return builder.build();
    }
}
