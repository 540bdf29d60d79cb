package me.c356.wearemonsterpets.scene;

import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.assets.ServerRigs;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The Keeper vignettes. Pure {@link SceneDefinition} data: we pose the rig and
 * lay the clips in time. Time labels are where things <em>happen</em>; clip
 * bodies are a touch longer and settle in a held pose.
 *
 * <p>{@link #NIGHT_PASS} is the barefoot root-motion probe: the whole body walks
 * along the street following the sampled ground track.
 */
public final class StoryScenes {

    public static final String NIGHT_PASS = "night_pass";
    public static final String TAKE_ANIMAL = "take_animal";

    public static final String TOWER_VIEW = "tower_view";
    public static final String PRESENCE_FINGERS = "presence_fingers";
    public static final String PRESENCE_STEP = "presence_step";
    public static final String PRESENCE_SILHOUETTE = "presence_silhouette";
    public static final String FOOT_BLOCK = "foot_block";
    public static final String TEMPLE_PEEK = "temple_peek";
    public static final String ESCORT = "escort";
    public static final String FINALE = "finale";
    /**
     * Probe: the hand sweeps down, hunting, and finds nothing. Its
     * {@code search_contact} event fires at the moment of contact.
     */
    public static final String HAND_SEARCH = "hand_search";
    /** Body-scale probe scene id; also the param key {@link #bodyScale} reads. */
    public static final String BODY_SCALE = "body_scale";

    /** Seconds the tower-view U-turn takes. */
    public static final float TOWER_TURN = 6.0F;

    /** The finale's clock boundaries, one place. */
    public static final float FINALE_T0 = 1.2f, FINALE_PICK = 4.2f, FINALE_ATTACH = 7.2f,
            FINALE_LIFT = 10.2f, FINALE_LIFT_END = 18.2f, FINALE_INTO = 19.400002f,
            FINALE_FADE = 18.5f, FINALE_BLACK = 19.300001f, FINALE_CLOSE = 18.800001f,
            FINALE_SWALLOW = 24.300001f, FINALE_CREDITS = 20.300001f;

    /**
     * The same half-turn the finale keys the left hand at.
     */
    public static final float HAND_TURN = 180.0F;

    private StoryScenes() {
    }

    /** The Keeper's body scale this vignette walks at, clamped to 1..2.5. */
    public static float bodyScale(SceneParams p) {
        // An absent key gives 1.
        return (float) Math.max(1.0, Math.min(2.5, p.num(BODY_SCALE, 1.0)));
    }

    /**
     * The walking body's look: haze and distance fade parameters, a light
     * floor and a tint.
     */
    public static SceneParams.Builder nightBody(SceneParams.Builder b) {
        return b.num("body_haze", 0.92).num("body_haze_from", 0.5).num("body_haze_flat", 0.10)
                .num("body_fade_from", 0.84).num("body_fade_to", 1.0)
                .num("min_light", 10.0)
                .num("tint", 0.5);
    }

    /** Ground height under a street coordinate {@code s}. Sampled from
     *  the {@code gn}-point track the params carry, linearly between
     *  points and clamped at both ends; no track means flat ground. */
    public static float ground(SceneParams p, float s) {
        int n = p.integer("gn", 0);
        if (n <= 0) return 0;
        float step = (float) p.num("gstep", 8.0), from = (float) p.num("gfrom", 0.0);
        // Fractional track index: with gstep 8, gfrom 0 and s = 20, k = 2.5, so the height is
        // halfway between gy2 and gy3.
        float k = (s - from) / step;
        int i = (int) Math.floor(k);
        if (i < 0) return (float) p.num("gy0", 0.0);
        // Past the last point the last height holds, and when n is 1 that is always the case.
        if (i >= n - 1) return (float) p.num("gy" + (n - 1), 0.0);
        float u = k - i;
        return (float) (p.num("gy" + i, 0.0) * (1 - u) + p.num("gy" + (i + 1), 0.0) * u);
    }

    /** Walk a straight path keyed once per second: the body follows the
     *  ground under it (yaw 0 walks +Z). */
    static void walkKeys(ActorTrack.Builder a, SceneParams p, float t0, float t1,
                         float x0, float z0, float yawDeg, float speed, float s0) {
        double r = Math.toRadians(yawDeg);
        float dx = (float) -Math.sin(r), dz = (float) Math.cos(r);
        // Keys land at t0 plus whole seconds. The tolerance keeps t1 when it is whole, but a
        // fractional tail past the last whole second gets no key of its own.
        for (float t = t0; t <= t1 + 1e-3f; t += 1f) {
            // s is the distance along the ground track, kept apart from the scene position.
            // nightPass starts it at its z so the two agree, while towerView starts it at 0 as it
            // walks −Z.
            float s = s0 + speed * (t - t0);
            a.at(t, x0 + dx * speed * (t - t0), ground(p, s), z0 + dz * speed * (t - t0), yawDeg);
        }
    }

    /** A foot_contact event every 4 seconds of walking. */
    static void stepEvents(SceneDefinition.Builder b, float t0, float t1) {
        int i = 0;
        // Ids count up from 0. Contacts fall at t0, t0+4, … strictly before t1, so a 90s walk
        // gives 23 (0 through 88).
        for (float t = t0; t < t1; t += 4f) b.event(t + 0.001f, "foot_contact", Integer.toString(i++));
    }

    static SceneDefinition nightPass(SceneParams p) {
        // The walk speeds up with the body's scale.
        float scale = bodyScale(p);
        // Duration is len / speed: 360 takes 90s at scale 1 and only 36s at scale 2.5.
        float speed = 4f * scale;
        float len = (float) p.num("len", 360.0);
        float d = len / speed;
        SceneDefinition.Builder b = SceneDefinition.builder(NIGHT_PASS, d);
        ActorTrack.Builder body = ActorTrack.builder("body", "keeper_full")
                .segment(ClipSegment.loop(0f, d, "walk_slow"))
                .scale(scale);
        // The walk starts at −len/2 and heads +Z, so the pass is centred on the origin and the
        // street coordinate equals z.
        walkKeys(body, p, 0f, d, 0f, -len / 2, 0f, speed, -len / 2);
        b.actor(body.build());
        stepEvents(b, 0f, d);
        return b.build();
    }

    static SceneDefinition takeAnimal(SceneParams p) {
        // `lift` raises the whole hand+animal rig. Default 0.
        float lift = (float) p.num("lift", 0.0);
        float d = KeeperClips.TAKE_ANIMAL_DURATION;
        // The scene runs 0.2s past the clip so the rise sound at d + 0.15 still plays inside it.
        SceneDefinition.Builder b = SceneDefinition.builder(TAKE_ANIMAL, d + 0.2f);
        b.actor(ActorTrack.builder("hand_l", "keeper_hand_l")
                .segment(ClipSegment.once(0f, d + 0.01f, "take_animal"))
                .at(0f, 0f, lift, 0f, 0f).build());
        // Attaches at the same time as the attach_animal event and the grab sound.
        b.prop(new PropTrack.CarriedAnimal("hand_l", "socket_grip_l", KeeperClips.TAKE_ANIMAL_ATTACH, d));
        b.event(KeeperClips.TAKE_ANIMAL_ATTACH, "attach_animal", "0");
        b.event(d, "animal_gone", "0");
        // the descent, the grab, and the rise away
        b.sound(0.05f, "story.hand_descend", "hand_l", "socket_grip_l", 9f);
        b.sound(KeeperClips.TAKE_ANIMAL_ATTACH, "story.hand", "hand_l", "socket_grip_l", 6f);
        b.sound(d + 0.15f, "story.hand_rise", "hand_l", "", 9f);
        return b.build();
    }

    /** Yaw in degrees the root's +Z faces at the end of the turn_away clip,
     *  computed from the rig. */
    public static float turnAwayYaw() {
        RigAsset rig = ServerRigs.rig("keeper_full");
        Pose pose = new Pose(rig).sample(rig.clip("turn_away"), rig.clip("turn_away").duration())
                .computeGlobals();
        Vector3f face = pose.global(rig.requireNode("root"))
                .transformDirection(new Vector3f(0, 0, 1));
        // Inverse of walkKeys' heading (−sin yaw, cos yaw): a face of (0, 0, 1) gives 0°, and (−1,
        // 0, 0) gives 90°.
        return (float) Math.toDegrees(Math.atan2(-face.x, face.z));
    }

    /** Radius of the tower view's half-circle U-turn: the arc walked at
     *  the body's speed over {@link #TOWER_TURN} seconds is π·r. */
    public static float towerTurnRadius(float scale) {
        // The half-circle arc π·r equals speed × turn time, so r = 4·scale·6/π, about 7.64 at
        // scale 1.
        return 4f * scale * TOWER_TURN / (float) Math.PI;
    }

    /**
     * The glance scene: the body stands watching, eases around a
     * half-circle of {@link #towerTurnRadius}, then walks out facing away.
     */
    static SceneDefinition towerView(SceneParams p) {
        float walk = (float) p.num("walk", 42.0);
        // The walk-out follows the turn for `walk` seconds.
        float t0 = 4f, t1 = t0 + TOWER_TURN, d = t1 + walk;
        float scale = bodyScale(p);
        float speed = 4f * scale;          // tall legs stride farther each step
        // Any negative value turns one way; zero, positive or absent turns the other.
        float turn = p.num("turn", 1) < 0 ? -1f : 1f;   // ±1: which way the body turns
        SceneDefinition.Builder b = SceneDefinition.builder(TOWER_VIEW, d);
        // The body stands until t0, then walk_slow blends in.
        ActorTrack.Builder body = ActorTrack.builder("body", "keeper_full")
                .segment(ClipSegment.hold(0f, t0, "idle_watch"))
                .segment(ClipSegment.loop(t0, d, "walk_slow").withBlend(0.8f))
                .at(0f, 0f, 0f, 0f, 0f).at(t0, 0f, 0f, 0f, 0f)
                .scale(scale);
        // The U-turn is keyed every half second along the arc, rising
        // linearly to the ground height where the walk out starts.
        float r = towerTurnRadius(scale);
        float yEnd = ground(p, 0f);
        // φ runs 0→π over the turn. x = turn·r(cos φ − 1) ends at −2·turn·r and z returns to 0,
        // exactly where the walk-out picks up. Yaw turn·φ keeps the body tangent to the arc and
        // ends at 180·turn, the walk-out heading. Height climbs to ground(p, 0) because the
        // walk-out samples the track from s = 0. The first key is t0 + 0.5 since t0 is already
        // keyed.
        for (float t = t0 + 0.5f; t <= t1 + 1e-3f; t += 0.5f) {
            double phi = Math.PI * (t - t0) / TOWER_TURN;
            float x = (float) (turn * r * (Math.cos(phi) - 1.0));
            float z = (float) (r * Math.sin(phi));
            body.at(t, x, yEnd * (t - t0) / TOWER_TURN, z, (float) Math.toDegrees(turn * phi));
        }
        // Out along the reversed heading after the half-circle.
        walkKeys(body, p, t1, d, -2f * turn * r, 0f, 180f * turn, speed, 0f);
        b.actor(body.build());
        stepEvents(b, t0, d);
        b.sound(1.2f, "story.breath", "body", "head", 14f);
        return b.build();
    }

    static SceneDefinition presenceFingers(SceneParams p) {
        // The hand holds the withdraw clip's first frame until 2.5s, then withdraws.
        SceneDefinition.Builder b = SceneDefinition.builder(PRESENCE_FINGERS, 7f);
        b.actor(ActorTrack.builder("hand_r", "keeper_hand_r")
                .segment(ClipSegment.freeze(0f, 2.5f, "hand_withdraw", 0f))
                .segment(ClipSegment.once(2.5f, 6.6f, "hand_withdraw"))
                .at(0f, 0f, -0.5f, 0f, 0f).build());
        b.sound(2.6f, "story.tree_crack", "hand_r", "socket_grip_r", 6f);
        b.sound(6.5f, "story.hand_rise", "hand_r", "", 7f);
        return b.build();
    }

    /** The right hand lowers, makes contact at 4.2s, then withdraws. */
    static SceneDefinition handSearch(SceneParams p) {
        float d = 9f;
        SceneDefinition.Builder b = SceneDefinition.builder(HAND_SEARCH, d);
        b.actor(ActorTrack.builder("hand_r", "keeper_hand_r")
                .segment(ClipSegment.hold(0f, 5f, "hand_lower"))
                .segment(ClipSegment.once(5f, d + 0.01f, "hand_withdraw"))
                .at(0f, 0f, 0f, 0f, 0f).build());
        // Contact and thud both fall at 4.2s, while the lower hold still runs until 5s; keep them
        // together.
        b.event(4.2f, "search_contact", "0");
        b.sound(0.05f, "story.hand_descend", "hand_r", "socket_grip_r", 10f);
        b.sound(4.2f, "story.thud", "hand_r", "socket_grip_r", 6f);
        b.sound(4.3f, "story.tree_crack", "hand_r", "socket_grip_r", 5f);
        b.sound(d - 0.2f, "story.hand_rise", "hand_r", "", 9f);
        return b.build();
    }

    static SceneDefinition presenceStep(SceneParams p) {
        // A short straight pass through the origin, no turn.
        float d = 8f;
        SceneDefinition.Builder b = SceneDefinition.builder(PRESENCE_STEP, d);
        float scale = bodyScale(p);
        // Half the distance walked at 4·scale per second: scale 1 gives ±16 over 8s, the same pace
        // walkKeys uses.
        float half = 4f * scale * d / 2f;
        b.actor(ActorTrack.builder("body", "keeper_full")
                .segment(ClipSegment.loop(0f, d, "walk_slow"))
                .at(0f, 0f, 0f, -half, 0f).at(d, 0f, 0f, half, 0f)
                .scale(scale)
                .build());
        stepEvents(b, 0f, d);
        return b.build();
    }

    /** Stands still watching, then turns away after 4 seconds. */
    static SceneDefinition presenceSilhouette(SceneParams p) {
        SceneDefinition.Builder b = SceneDefinition.builder(PRESENCE_SILHOUETTE, 9f);
        b.actor(ActorTrack.builder("body", "keeper_full")
                .segment(ClipSegment.hold(0f, 4f, "idle_watch"))
                .segment(ClipSegment.once(4f, 9.01f, "turn_away"))
                .scale(bodyScale(p)).build());
        return b.build();
    }

    /**
     * The exit block: the foot comes down into the exit, stands there for
     * {@code hold} seconds, then lifts. The actor is placed so that
     * {@code socket_ground_r}, sampled at the contact frame, lands on the
     * scene origin.
     */
    static SceneDefinition footBlock(SceneParams p) {
        float hold = (float) p.num("hold", 6.0);
        // Lower, hold, lift: the default hold of 6 gives 12s.
        float d = 3f + hold + 3f;
        RigAsset foot = ServerRigs.rig("keeper_foot");
        Pose pose = new Pose(foot).sample(foot.clip("block_exit"), KeeperClips.FOOT_CONTACT).computeGlobals();
        // FOOT_CONTACT is the contact frame, the same time as the foot_contact event. Offsetting by −g
        // puts that socket on the origin, given the zero yaw and unscaled actor.
        Vector3f g = pose.global(foot.requireNode("socket_ground_r")).getTranslation(new Vector3f());
        SceneDefinition.Builder b = SceneDefinition.builder(FOOT_BLOCK, d);
        b.actor(ActorTrack.builder("foot", "keeper_foot")
                .segment(ClipSegment.hold(0f, 3f, "block_exit"))
                .segment(ClipSegment.freeze(3f, 3f + hold, "block_exit", 3f))   // then still
                .segment(ClipSegment.once(3f + hold, d + 0.01f, "unblock_exit"))
                .at(0f, -g.x, -g.y, -g.z, 0f).build());
        b.event(KeeperClips.FOOT_CONTACT, "foot_contact", "0");
        b.event(3f + hold, "unblock_begin", "0");
        // The exit counts as open 1.5s into the lift.
        b.event(3f + hold + 1.5f, "exit_open", "0");
        // the drop that seals it, and the lift that opens it
        b.sound(0.1f, "story.hand_descend", "foot", "", 10f);
        b.sound(3f + hold, "story.hand_rise", "foot", "", 10f);
        return b.build();
    }

    static SceneDefinition templePeek(SceneParams p) {
        // The head is placed so its rest-pose eyeball, at `scale`, sits at
        // height 1.82, with the root at z = −(2.3·scale + 4.0).
        float scale = bodyScale(p);
        RigAsset head = ServerRigs.rig("keeper_head");
        Pose rest = new Pose(head).setRest().computeGlobals();
        Vector3f eye = rest.global(head.requireNode("eyeball")).getTranslation(new Vector3f()).mul(scale);
        float rootZ = -(2.3f * scale + 4f);
        float rootY = 1.82f - eye.y;
        float d = 14f;
        SceneDefinition.Builder b = SceneDefinition.builder(TEMPLE_PEEK, d);
        // The last eye_open hold starts 3s into the clip, the 3s the earlier hold already played
        // (3.4 to 6.4), so the eye resumes open after the blink.
        b.actor(ActorTrack.builder("head", "keeper_head")
                // Eye held shut, opens, blinks once, then stays open.
                .segment(ClipSegment.freeze(0f, 3.4f, "eye_open", 0f))
                .segment(ClipSegment.hold(3.4f, 6.4f, "eye_open"))
                .segment(ClipSegment.once(6.4f, 7.05f, "blink"))
                .segment(ClipSegment.hold(7.05f, d, "eye_open").withOffset(3f))
                .at(0f, 0f, rootY + 45f, rootZ - 6f, 0f)   // descends
                .atSmooth(3.2f, 0f, rootY, rootZ, 0f, 0f)  // settles in place
                .atSmooth(9.8f, 0f, rootY, rootZ, 0f, 0f)  // holds
                .atSmooth(d, 0f, rootY + 50f, rootZ - 8f, 0f, 0f)  // withdraws
                .scale(scale).build());
        b.sound(0.1f, "story.hand_descend", "head", "", 10f);                   // the descent
        b.sound(3.3f, "story.breath", "head", "socket_mouth", 8f);
        b.sound(3.6f, "story.eye", "head", "eyeball", 6f);                      // the eye opening
        b.sound(8.2f, "story.breath", "head", "socket_mouth", 8f);
        b.sound(9.9f, "story.hand_rise", "head", "", 10f);                      // the withdraw
        b.event(3.4f, "eye_open", "0");
        return b.build();
    }

    /** Footsteps pass off to one side, then the left hand comes down at
     *  {@code side} and withdraws. */
    static SceneDefinition escort(SceneParams p) {
        float side = (float) p.num("side", 34.0);
        SceneDefinition.Builder b = SceneDefinition.builder(ESCORT, 20f);
        // "@x,y,z" places a step sound at a fixed scene position
        for (int i = 0; i < 4; i++) {
            // x = −side − 20 puts the steps on the far side from the hand at +side. side 34 gives
            // "@-54.0,0,-10", then z 0, 10, 20, one every 2.2s.
            b.sound(0.5f + i * 2.2f, "story.step", "@" + (-side - 20f) + ",0," + (-10 + i * 10), "", 14f);
        }
        b.actor(ActorTrack.builder("hand_l", "keeper_hand_l")
                .segment(ClipSegment.once(10f, 15f, "hand_lower"))
                .segment(ClipSegment.once(15f, 19.01f, "hand_withdraw"))
                .at(10f, side, 0f, 6f, 90f).build());
        b.sound(10.05f, "story.hand_descend", "hand_l", "socket_grip_l", 10f);
        b.sound(18.9f, "story.hand_rise", "hand_l", "", 10f);
        return b.build();
    }

    // Bend keys for the finale's torso chain, as {time, value} pairs.
    static final float[] SPINE_BEND = {0, 18f, 2.7f, 34f, FINALE_LIFT_END, 38f};
    static final float[] CHEST_BEND = {0, 8f, 2.7f, 18f, FINALE_LIFT_END, 20f};
    static final float[] NECK_BEND = {0, 8f, 3.7f, 22f, FINALE_LIFT, 18f,
            FINALE_LIFT_END, 12f};

    /** The finale: the cage drops, the head opens its eye, the left hand
     *  picks the players up and lifts them to the mouth; the view fades
     *  to black, the mouth closes and swallows, then the credits run. */
    static SceneDefinition finale(SceneParams p) {
        float credits = (float) p.num("credits", 10.0);
        // Credits start at 20.3, so the default 10 gives a 30.3s scene with story_complete at the
        // very end.
        float end = FINALE_CREDITS + credits;
        float scale = bodyScale(p);
        SceneDefinition.Builder b = SceneDefinition.builder(FINALE, end);
        b.actor(ActorTrack.builder("cage", "cage")
                .segment(ClipSegment.hold(0f, 19.800001f, "cage_drop")).build());
        // PLACEMENT: a probe body at the origin measures where the mouth
        // ends up at the end of the lift; the real body is pushed back on
        // −Z so the mouth sits at least 1.5 in front of the origin, and
        // the body at least 10 away.
        ActorTrack probe = ActorTrack.builder("body", "keeper_full")
                .segment(ClipSegment.loop(0f, end, "idle_watch"))
                .bend("spine_lower", 1f, 0, 0, SPINE_BEND).bend("chest", 1f, 0, 0, CHEST_BEND)
                .bend("neck_lower", 1f, 0, 0, NECK_BEND)
                .at(0f, 0f, 0f, 0f, 0f).scale(scale).build();
        Vector3f mouth0 = mouthInScene(probe, FINALE_LIFT_END);
        // The mouth lands at mouth0.z + bodyZ, so never beyond −1.5. Example: mouth0.z = 4 gives
        // bodyZ −10 and the mouth at −6; mouth0.z = 12 gives bodyZ −13.5 and the mouth at −1.5.
        // The probe's bends and scale must match the body's below, or this measurement no longer
        // holds.
        float bodyZ = -Math.max(10f, mouth0.z + 1.5f);
        ActorTrack body = ActorTrack.builder("body", "keeper_full")
                .segment(ClipSegment.loop(0f, FINALE_CREDITS, "idle_watch"))
                .bend("spine_lower", 1f, 0, 0, SPINE_BEND)
                .bend("chest", 1f, 0, 0, CHEST_BEND)
                .bend("neck_lower", 1f, 0, 0, NECK_BEND)
                // The separate head actor replaces the body's own head,
                // and the separate hand actor its left arm.
                .hide("neck_upper", "upper_arm_l")
                .at(0f, 0f, 0f, bodyZ, 0f).scale(scale).build();
        b.actor(body);
        b.actor(ActorTrack.builder("head", "keeper_head")
                .segment(ClipSegment.freeze(0f, FINALE_T0, "final_head_sequence", 0f))
                .segment(ClipSegment.hold(FINALE_T0, FINALE_CLOSE, "final_head_sequence"))
                .segment(ClipSegment.hold(FINALE_CLOSE, FINALE_SWALLOW, "mouth_close"))
                .segment(ClipSegment.hold(FINALE_SWALLOW, end, "swallow"))
                .attachTo("body", "neck_upper").build());

        // Mouth and facing measured at the end of the lift.
        Vector3f mouth = mouthInScene(body, FINALE_LIFT_END);
        // The negated face direction points from the face back into the head.
        Vector3f inward = faceInScene(body, FINALE_LIFT_END).negate();
        RigAsset hand = ServerRigs.rig("keeper_hand_l");
        // 8s into lift_to_mouth is FINALE_LIFT_END − FINALE_LIFT, the end-of-lift pose where the
        // mouth is measured.
        Pose lift = new Pose(hand).sample(hand.clip("lift_to_mouth"), 8f).computeGlobals();
        Vector3f carry = lift.global(hand.requireNode("socket_carry_l")).getTranslation(new Vector3f());
        // The hand is turned 180° about the carry socket's pickup position.
        Pose pick = new Pose(hand).sample(hand.clip("pick_up_players"), KeeperClips.PICK_UP_ATTACH).computeGlobals();
        // 3s into pick_up_players is FINALE_ATTACH − FINALE_PICK, the moment the players are
        // attached.
        Vector3f pivot = pick.global(hand.requireNode("socket_carry_l")).getTranslation(new Vector3f());
        // Turning the hand 180° about its origin maps (x, z) to (−x, −z). Shifting by twice the
        // pivot then sends the pivot back onto itself: pivot (1, 2) gives offset (2, 4), and −1+2
        // = 1, −2+4 = 2.
        float ox = 2f * pivot.x;
        float oz = 2f * pivot.z;
        // This is where the carry socket ends up after that same half-turn and shift, in the
        // end-of-lift pose.
        Vector3f carryTurned = new Vector3f(-carry.x + ox, carry.y, -carry.z + oz);
        // Eye height of the carried players above the carry socket.
        Vector3f eyes = new Vector3f(carryTurned).add(0f, KeeperClips.EYE_HEIGHT, 0f);
        // The lift brings the players' eyes 1.2 short of the mouth along
        // the face direction; the final move carries them 3.2 further in.
        Vector3f delta = new Vector3f(mouth).sub(eyes).sub(new Vector3f(inward).mul(1.2f));
        // The eyes stop 1.2 short of the mouth at FINALE_LIFT_END. They end 2.0 past it at
        // FINALE_INTO (−1.2 + 3.2), after the view is already black at FINALE_BLACK.
        Vector3f into = new Vector3f(delta).add(new Vector3f(inward).mul(3.2f));
        b.actor(ActorTrack.builder("hand_l", "keeper_hand_l")
                .segment(ClipSegment.hold(FINALE_PICK, FINALE_LIFT, "pick_up_players"))
                .segment(ClipSegment.hold(FINALE_LIFT, FINALE_CREDITS, "lift_to_mouth"))
                .at(0f, ox, 0f, oz, HAND_TURN)
                .at(FINALE_LIFT, ox, 0f, oz, HAND_TURN)
                .atSmooth(FINALE_LIFT_END, ox + delta.x, delta.y, oz + delta.z, HAND_TURN, 0f)
                .atSmooth(FINALE_INTO, ox + into.x, into.y, oz + into.z, HAND_TURN, 0f).build());
        b.carry(new SceneDefinition.CarrySpec("hand_l", 5.2f, 6.2f, Float.MAX_VALUE, Float.MAX_VALUE));
        b.fade(FINALE_FADE, FINALE_BLACK);
        b.event(KeeperClips.CAGE_CONTACT, "cage_contact", "0");
        b.event(FINALE_T0, "eye_open", "0");
        b.event(FINALE_PICK, "pick_up", "0");
        b.event(FINALE_ATTACH, "attach_players", "0");
        b.event(FINALE_LIFT, "lift", "0");
        b.event(FINALE_FADE, "fade_begin", "0");
        b.event(FINALE_CLOSE, "mouth_close", "0");
        b.event(FINALE_SWALLOW, "swallow", "0");
        b.event(FINALE_CREDITS, "credits", "0");
        b.event(end, "story_complete", "0");
        b.sound(0.05f, "story.hand_descend", "cage", "", 12f);
        b.sound(1.6f, "story.breath", "body", "chest", 12f);
        b.sound(FINALE_PICK + 0.05f, "story.hand_descend", "hand_l", "socket_grip_l", 10f);
        b.sound(13.7f, "story.breath", "body", "chest", 12f);
        // The layered bite at the carry socket: chomp, bone_crunch, chew, repeat.
        b.sound(FINALE_FADE + 0.85f, "story.chomp",
                "hand_l", "socket_carry_l", 10f);
        // FINALE_FADE + 1.15. The bite sounds all start after the screen is black at FINALE_BLACK
        // (19.3).
        b.sound(19.650002f, "story.bone_crunch", "hand_l", "socket_carry_l", 10f);
        b.sound(FINALE_FADE + 2.2f, "story.chew", "hand_l", "socket_carry_l", 10f);
        b.sound(FINALE_FADE + 2.7f, "story.bone_crunch", "hand_l", "socket_carry_l", 8f);
        b.sound(FINALE_FADE + 3.7f, "story.chew", "hand_l", "socket_carry_l", 10f);
        return b.build();
    }

    /** The head rig's placement in scene space when attached to the body's
     *  neck_upper at time {@code t}; the body pose comes from the shared
     *  {@link ActorEvaluator} math. */
    static Matrix4f headInScene(ActorTrack body, float t) {
        RigAsset bodyRig = ServerRigs.rig("keeper_full");
        Pose pose = new Pose(bodyRig);
        Matrix4f placement = new Matrix4f();
        ActorEvaluator.evaluate(body, bodyRig, t, pose, new Pose(bodyRig), placement);
        RigAsset head = ServerRigs.rig("keeper_head");
        Matrix4f restInv = new Pose(head).setRest().computeGlobals()
                .global(head.requireNode("neck_upper")).invert(new Matrix4f());
        // This places the head rig so its own rest neck_upper lands on the body's posed
        // neck_upper. The order is: body placement, then the posed joint, then the inverse of the
        // head's rest joint.
        return new Matrix4f(placement).mul(pose.global(bodyRig.requireNode("neck_upper"))).mul(restInv);
    }

    /** The mouth socket in scene space, with the head posed at 17s of its
     *  final sequence. */
    static Vector3f mouthInScene(ActorTrack body, float t) {
        RigAsset head = ServerRigs.rig("keeper_head");
        // 17s is FINALE_LIFT_END − FINALE_T0. The head's sequence is frozen at 0 until 1.2 and
        // plays from there, so at scene time 18.2 it stands 17s in.
        Pose hp = new Pose(head).sample(head.clip("final_head_sequence"), 17f).computeGlobals();
        return headInScene(body, t).mul(hp.global(head.requireNode("socket_mouth")))
                .getTranslation(new Vector3f());
    }

    /** A point 3 blocks inside the finale's mouth, in world space, at the
     *  end of the lift; the anchor's origin if the scene has no body. */
    public static Vector3d finaleMouthWorld(SceneDefinition def, Anchor anchor) {
        ActorTrack body = def.actor("body");
        // Without a body there is no mouth to measure, so the anchor's origin is returned.
        if (body == null) return anchor.toMatrix().transformPosition(new Vector3d());
        Vector3f m = mouthInScene(body, FINALE_LIFT_END)
                .add(faceInScene(body, FINALE_LIFT_END).negate().mul(3.0f));
        return anchor.toMatrix().transformPosition(new Vector3d(m.x, m.y, m.z));
    }

    /** The direction the head faces, in scene space. */
    static Vector3f faceInScene(ActorTrack body, float t) {
        // Normalized because the placement carries the body scale.
        return headInScene(body, t).transformDirection(new Vector3f(0, 0, 1)).normalize();
    }
}
