package me.c356.wearemonsterpets.scene;

import me.c356.wearemonsterpets.animation.AnimationClip;
import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;

import org.joml.Matrix4f;

/**
 * Evaluates one {@link ActorTrack} at a scene time: segment resolution, play-mode semantics, boundary blending,
 * joint bends, and the placement matrix. Has no {@code net.minecraft} dependencies.
 *
 * <p>Output is a posed {@link Pose} plus the track's placement matrix.
 */
public final class ActorEvaluator {

    private ActorEvaluator() {
    }

    /**
     * Evaluate {@code track} at scene time {@code t} into {@code pose}, with {@code scratch} as the blend-source
     * buffer and {@code actorMatrix} receiving the placement matrix.
     * @return {@code false} when the actor is not visible at {@code t} (outside its lifespan, or a once clip already
     *         finished).
     */
    public static boolean evaluate(ActorTrack track, RigAsset rig, float t, Pose pose, Pose scratch, Matrix4f actorMatrix) {
        if (!track.visibleAt(t)) {
            return false;
        }
        // The index is never -1 here, because visibleAt already required an active segment.
        int idx = track.activeSegmentIndex(t);
        ClipSegment seg = track.segments().get(idx);
        AnimationClip clip = rig.clip(seg.clip());
        // Unclamped clip progress, used to detect a finished ONCE clip.
        float local = Math.max(0.0f, t - seg.start()) + seg.clipOffset();
        // The 0.0001 s margin lets a ONCE clip that lands exactly on its end still show its last
        // frame.
        if (seg.mode() == ClipSegment.PlayMode.ONCE && local > clip.duration() + 0.0001f) {
            return false; // one-shot clip finished: not shown.
        }
        // clipTime clamps or wraps per play mode, while local above is left unclamped.
        pose.sample(clip, seg.clipTime(t, clip.duration()));

        // Boundary blending: ease the incoming clip in from the previous segment's pose over blendIn seconds.
        // For keeper_full rigs the incoming clip's root transform is kept unblended.
        if (seg.blendIn() > 0.0f && idx > 0 && (t - seg.start()) < seg.blendIn()) {
            // A blend only runs when there is an earlier segment, so the first segment's blendIn
            // is ignored.
            ClipSegment prev = track.segments().get(idx - 1);
            AnimationClip prevClip = rig.clip(prev.clip());
            scratch.sample(prevClip, prev.clipTime(t, prevClip.duration()));
            // The root TRS is captured before blending and written back afterwards. This way the
            // incoming clip's root motion is not mixed with the previous pose. The value is -1 for
            // other rigs or when no "root" node exists.
            int root = rig.assetId().startsWith("keeper_full") ? rig.findNode("root") : -1;
            float[] rootTrs = root >= 0 ? pose.localTrs(root) : null;
            // The fraction grows from 0 to just under 1 across the blend. With blendIn 0.5 at 0.2
            // s past start it is 0.4.
            pose.blendFrom(scratch, (t - seg.start()) / seg.blendIn());
            if (rootTrs != null) {
                pose.setLocalTrs(root, rootTrs);
            }
        }
        // Bends are applied after globals are computed, so they act on the fully animated and
        // blended pose.
        pose.computeGlobals();
        // Joint bends (e.g. a head tilt), applied after animation.
        for (ActorTrack.Bend bend : track.bends()) {
            int node = rig.findNode(bend.joint());
            // A bend naming a joint the rig lacks is silently skipped.
            if (node >= 0) {
                pose.rotateSubtree(node, (float) Math.toRadians(bend.angleAt(t)), bend.ax(), bend.ay(), bend.az());
            }
        }
        track.placementMatrix(t, actorMatrix);
        return true;
    }
}
