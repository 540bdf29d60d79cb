package me.c356.wearemonsterpets.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import org.joml.Matrix4f;

/**
 * One actor's full timeline: ordered clip segments, a time-keyed placement path, scale, joint bends, an optional
 * attachment and hidden joints.
 */
public final class ActorTrack {

    /** One placement sample. */
    public record PlacementKey(float time, float x, float y, float z, float yawDeg, float pitchDeg, boolean smooth) {
        /**
         * This shorthand gives pitch 0 and linear easing.
         */
        public PlacementKey(float time, float x, float y, float z, float yawDeg) {
            this(time, x, y, z, yawDeg, 0f, false);
        }
    }

    /**
     * A joint bend: a rotation of a rig node's subtree about the axis (ax, ay, az), applied after animation sampling
     * and before the placement matrix. Keyed between consecutive times with smoothstep easing; before the first key
     * the first value, after the last the last.
     */
    public record Bend(String joint, float ax, float ay, float az, float[] times, float[] degrees) {
        public float angleAt(float t) {
            // With no keys there is no bend.
            if (times.length == 0) {
                return 0f;
            }
            if (t <= times[0]) {
                return degrees[0];
            }
            for (int i = 1; i < times.length; i++) {
                if (t <= times[i]) {
                    // The 0.0001 floor avoids dividing by zero when two keys share a time. With
                    // keys (0 s, 0°) and (1 s, 90°), t=0.25 gives u=0.25, smoothstep u=0.15625,
                    // about 14.1°.
                    float u = (t - times[i - 1]) / Math.max(0.0001f, times[i] - times[i - 1]);
                    u = u * u * (3f - 2f * u); // smooth like the track's smooth keys
                    return degrees[i - 1] + (degrees[i] - degrees[i - 1]) * u;
                }
            }
            return degrees[degrees.length - 1];
        }
    }

    /**
     * Attachment of this actor to a node of the actor with role {@code parentRole}.
     */
    public record Attach(String parentRole, String node) {
    }

    private final String role;
    private final String assetId;
    private final List<ClipSegment> segments;
    private final List<PlacementKey> placement;
    private final float visibleFrom;
    private final float visibleTo;
    private final float scale;
    private final List<Bend> bends;
    private final Attach attach;
    private final List<String> hiddenJoints;

    public ActorTrack(String role, String assetId, List<ClipSegment> segments, List<PlacementKey> placement, float visibleFrom, float visibleTo) {
        this(role, assetId, segments, placement, visibleFrom, visibleTo, 1.0f, List.of(), null, List.of());
    }

    public ActorTrack(String role, String assetId, List<ClipSegment> segments, List<PlacementKey> placement, float visibleFrom, float visibleTo, float scale) {
        this(role, assetId, segments, placement, visibleFrom, visibleTo, scale, List.of(), null, List.of());
    }

    public ActorTrack(String role, String assetId, List<ClipSegment> segments, List<PlacementKey> placement, float visibleFrom, float visibleTo, float scale, List<Bend> bends, Attach attach, List<String> hiddenJoints) {
        this.role = role;
        this.assetId = assetId;
        // The lists are copied into unmodifiable lists, so later edits to the Builder's lists do
        // not reach the track. List.copyOf throws on null elements.
        this.segments = List.copyOf(segments);
        // With no keys, one key at the origin with yaw 0 is substituted, so placementMatrix always
        // has at least one key.
        this.placement = placement.isEmpty() ? List.of(new PlacementKey(0f, 0f, 0f, 0f, 0f)) : List.copyOf(placement);
        this.visibleFrom = visibleFrom;
        this.visibleTo = visibleTo;
        this.scale = scale;
        this.bends = List.copyOf(bends);
        this.attach = attach;
        this.hiddenJoints = List.copyOf(hiddenJoints);
    }

    public static Builder builder(String role, String assetId) {
        return new Builder(role, assetId);
    }

    public String role() { return role; }
    public String assetId() { return assetId; }
    public List<ClipSegment> segments() { return segments; }
    public List<PlacementKey> placement() { return placement; }
    public float scale() { return scale; }
    public List<Bend> bends() { return bends; }
    public Attach attach() { return attach; }
    public List<String> hiddenJoints() { return hiddenJoints; }

    /** Earliest scene time this actor exists: the later of its visibility start and its earliest segment's start. */
    public float firstVisible() {
        // With no segments the start compared against is 0.
        float first = segments.isEmpty() ? 0f : Float.POSITIVE_INFINITY;
        for (ClipSegment seg : segments) first = Math.min(first, seg.start());
        return Math.max(visibleFrom, first);
    }

    /**
     * The last scene time this actor shows content: the latest segment end, with ONCE segments capped at their
     * clip's actual length, bounded by the visibility end and {@code sceneEnd}.
     */
    public float lastVisible(ToDoubleFunction<String> clipDuration, float sceneEnd) {
        // With no segments this stays negative infinity and is returned as such.
        float last = Float.NEGATIVE_INFINITY;
        for (ClipSegment seg : segments) {
            float end = seg.end();
            if (seg.mode() == ClipSegment.PlayMode.ONCE) {
                // Example: a ONCE segment from 2 s to 6 s with a 3 s clip and offset 1 ends at 2 +
                // 3 - 1 = 4 s.
                end = Math.min(end, seg.start() + (float) clipDuration.applyAsDouble(seg.clip()) - seg.clipOffset());
            }
            last = Math.max(last, end);
        }
        return Math.min(Math.min(last, visibleTo), sceneEnd);
    }

    /**
     * In lifespan AND within some segment.
     */
    public boolean visibleAt(float t) {
        // visibleTo is exclusive, matching the segments' half-open ranges.
        return t >= visibleFrom && t < visibleTo && activeSegmentIndex(t) >= 0;
    }

    /**
     * Index of the segment active at {@code t}: the LAST segment that contains the time, so later segments
     * override earlier overlapping ones. -1 if none.
     */
    public int activeSegmentIndex(float t) {
        // The scan runs backwards so the last overlapping segment wins.
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (segments.get(i).contains(t)) {
                return i;
            }
        }
        return -1;
    }

    /** Placement matrix = T(pos) · Ry(-yaw) · Rx(pitch) · S(scale). Writes into and returns {@code dest}. */
    public Matrix4f placementMatrix(float t, Matrix4f dest) {
        // bracket keys (clamped)
        PlacementKey a = placement.get(0);
        PlacementKey b = a;
        // This scan relies on keys sorted by time, which Builder.build ensures. Before the first
        // key, a and b both stay on the first key. After the last key, b equals a, so the last key
        // holds.
        for (int i = 0; i < placement.size(); i++) {
            PlacementKey k = placement.get(i);
            if (k.time() <= t) {
                a = k;
                b = i + 1 < placement.size() ? placement.get(i + 1) : k;
            }
        }
        // Keys sharing a time give u=0. Example: a at 0 s, b at 2 s, t=0.5 gives u=0.25.
        float u = b.time() > a.time() ? Math.min(1f, Math.max(0f, (t - a.time()) / (b.time() - a.time()))) : 0f;
        // Easing is chosen by the destination key, so atSmooth affects only the stretch leading
        // into it.
        if (b.smooth()) {
            u = u * u * (3f - 2f * u);
        }
        float x = a.x() + (b.x() - a.x()) * u;
        float y = a.y() + (b.y() - a.y()) * u;
        float z = a.z() + (b.z() - a.z()) * u;
        // Yaw is interpolated linearly in plain degrees. From 350 to 10 it turns back through
        // 340°, not forward by 20°.
        float yaw = a.yawDeg() + (b.yawDeg() - a.yawDeg()) * u;
        float pitch = a.pitchDeg() + (b.pitchDeg() - a.pitchDeg()) * u;
        // The negated yaw follows the same convention as Anchor.
        dest.translation(x, y, z).rotateY((float) Math.toRadians(-yaw));
        if (pitch != 0f) {
            dest.rotateX((float) Math.toRadians(pitch));
        }
        // Scale 1 skips the multiply; any other value, including 0 or a negative one, is applied
        // as given.
        return scale == 1.0f ? dest : dest.scale(scale);
    }

    public static final class Builder {
        private final String role;
        private final String assetId;
        private final List<ClipSegment> segments = new ArrayList<>();
        private final List<PlacementKey> placement = new ArrayList<>();
        private final List<Bend> bends = new ArrayList<>();
        private final List<String> hidden = new ArrayList<>();
        private Attach attach;
        /**
         * By default visibility is unbounded, so only the segments limit when the actor shows.
         */
        private float visibleFrom = Float.NEGATIVE_INFINITY;
        private float visibleTo = Float.POSITIVE_INFINITY;
        private float scale = 1.0f;

        private Builder(String role, String assetId) {
            this.role = role;
            this.assetId = assetId;
        }

        public Builder segment(ClipSegment s) {
            segments.add(s);
            return this;
        }

        public Builder at(float time, float x, float y, float z, float yawDeg) {
            placement.add(new PlacementKey(time, x, y, z, yawDeg));
            return this;
        }

        /** Placement key reached with smoothstep easing from the previous key, with a pitch. */
        public Builder atSmooth(float time, float x, float y, float z, float yawDeg, float pitchDeg) {
            placement.add(new PlacementKey(time, x, y, z, yawDeg, pitchDeg, true));
            return this;
        }

        public Builder scale(float s) {
            scale = s;
            return this;
        }

        public Builder visible(float from, float to) {
            visibleFrom = from;
            visibleTo = to;
            return this;
        }

        /** Add a joint bend. {@code timeDegrees} holds pairs of key time in seconds and angle in degrees. */
        public Builder bend(String joint, float ax, float ay, float az, float... timeDegrees) {
            // An odd trailing value has no pair and is dropped.
            float[] times = new float[timeDegrees.length / 2];
            float[] degrees = new float[timeDegrees.length / 2];
            for (int i = 0; i < times.length; i++) {
                times[i] = timeDegrees[i * 2];
                degrees[i] = timeDegrees[i * 2 + 1];
            }
            bends.add(new Bend(joint, ax, ay, az, times, degrees));
            return this;
        }

        public Builder attachTo(String parentRole, String node) {
            attach = new Attach(parentRole, node);
            return this;
        }

        /** Hide the named joints of this rig. */
        public Builder hide(String... joints) {
            hidden.addAll(List.of(joints));
            return this;
        }

        public ActorTrack build() {
            // List.sort is stable, so keys with equal times keep the order they were added.
            placement.sort((p, q) -> Float.compare(p.time(), q.time()));
            return new ActorTrack(role, assetId, segments, placement, visibleFrom, visibleTo, scale, bends, attach, hidden);
        }
    }
}
