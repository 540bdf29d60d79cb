package me.c356.wearemonsterpets.scene;

/**
 * One contiguous, constant-speed stretch of an actor timeline. Scene time maps to clip time as
 * {@code clipOffset + (t - start)}; out-of-range behavior is the playMode — {@code once} and {@code hold} clamp at
 * the clip end, {@code freeze} pins at {@code clipOffset}, {@code loop} wraps. {@code blendIn} is the blend-in
 * duration in seconds, consumed by {@code ActorEvaluator#evaluate}.
 */
public record ClipSegment(float start, float end, String clip, PlayMode mode, float clipOffset, float blendIn) {

    public enum PlayMode { ONCE, HOLD, LOOP, FREEZE }

    /**
     * {@code freeze}: hold the clip at {@code clipTime} for the span.
     */
    public static ClipSegment freeze(float start, float end, String clip, float clipTime) {
        // The frozen time is stored as clipOffset, so clipTime ignores t for this mode.
        return new ClipSegment(start, end, clip, PlayMode.FREEZE, clipTime, 0f);
    }

    /** hold: play the clip and hold its last frame for the span. */
    public static ClipSegment hold(float start, float end, String clip) {
        return new ClipSegment(start, end, clip, PlayMode.HOLD, 0f, 0f);
    }

    /** loop: wrap at the clip's duration for the span. */
    public static ClipSegment loop(float start, float end, String clip) {
        return new ClipSegment(start, end, clip, PlayMode.LOOP, 0f, 0f);
    }

    /** once: play the clip once, clamped at its end. */
    public static ClipSegment once(float start, float end, String clip) {
        return new ClipSegment(start, end, clip, PlayMode.ONCE, 0f, 0f);
    }

    /** Cross-fade the incoming clip from the previous segment's pose over {@code seconds}. */
    public ClipSegment withBlend(float seconds) {
        // The blend is used only when this segment is not a track's first; ActorEvaluator needs an
        // earlier segment to blend from.
        return new ClipSegment(start, end, clip, mode, clipOffset, seconds);
    }

    public ClipSegment withOffset(float offset) {
        return new ClipSegment(start, end, clip, mode, offset, blendIn);
    }

    public boolean contains(float t) {
        // The range is half-open, so back-to-back segments never both contain the shared boundary.
        return t >= start && t < end;
    }

    /** Clip time at scene time {@code t}, given the clip's duration. */
    public float clipTime(float t, float duration) {
        // Before start, local clamps to clipOffset instead of going negative.
        float local = Math.max(0f, t - start) + clipOffset;
        return switch (mode) {
            case ONCE, HOLD -> Math.min(local, duration);
            // Example: duration 2 and local 5 give 1. A zero or negative duration gives 0 instead
            // of NaN.
            case LOOP -> duration > 0f ? local % duration : 0f;
            // An offset past the clip's end clamps to its last frame.
            case FREEZE -> Math.min(clipOffset, duration);
        };
    }

    /** How many whole loops have elapsed. For non-LOOP modes 0. */
    public int loopIndex(float t, float duration) {
        if (mode != PlayMode.LOOP || duration <= 0f) {
            return 0;
        }
        // Example: start 1, offset 0.5, duration 2, t=5 gives (4 + 0.5) / 2 = 2.25, so loop 2.
        return (int) Math.floor((Math.max(0f, t - start) + clipOffset) / duration);
    }
}
