/*
 * An immutable scene timeline. Builder gathers actor tracks, props, timed events, a carry spec and
 * an optional fade, and build() passes the builder to the private constructor, which copies the
 * lists and sorts the events by time. Sound cues share the event list under the id "sound", with a
 * '|'-joined subject. Readers look up actors by role, get a fade alpha for a time and pull the
 * events in a time window.
 */
package me.c356.wearemonsterpets.scene;

import java.util.ArrayList;
import java.util.List;

/** Immutable authored scene timeline. */
public final class SceneDefinition {
    private final String id;
    private final float duration;
    private final List<ActorTrack> actors;
    private final List<PropTrack> props;
    private final List<SceneEvent> events;
    /**
     * Null when the builder never received carry().
     */
    private final CarrySpec carry;
    /**
     * NaN in both fade fields means no fade was set.
     */
    private final float fadeBegin;
    private final float fadeFull;

    /** Timing of the players being carried by an actor. */
    public record CarrySpec(String actorRole, float liftFrom, float liftEnd,
                            float stepOffBegin, float onSupport) {
        /** No lift or step-off; the players are on support from {@code until}. */
        public static CarrySpec groundHold(float until) {
            // Float.MAX_VALUE puts lift and step-off beyond any finite scene time, so only the
            // on-support time is a real value.
            return new CarrySpec("", Float.MAX_VALUE, Float.MAX_VALUE,
                    Float.MAX_VALUE, until);
        }
    }

    private SceneDefinition(Builder builder) {
        this.id = builder.id;
        this.duration = builder.duration;
        // The builder's lists are copied into unmodifiable lists, so later builder calls do not
        // change a built definition.
        this.actors = List.copyOf(builder.actors);
        this.props = List.copyOf(builder.props);
        List<SceneEvent> sorted = new ArrayList<>(builder.events);
        // List.sort is stable, so events with equal times keep the order in which they were added.
        sorted.sort((a, b) -> Float.compare(a.time(), b.time()));
        this.events = List.copyOf(sorted);
        this.carry = builder.carry;
        this.fadeBegin = builder.fadeBegin;
        this.fadeFull = builder.fadeFull;
    }

    public static Builder builder(String id, float duration) {
        return new Builder(id, duration);
    }

    public String id() {
        return id;
    }

    public float duration() {
        return duration;
    }

    public List<ActorTrack> actors() {
        return actors;
    }

    public ActorTrack actor(String role) {
        // Linear scan that returns the first track with the role, so with duplicate roles the
        // earliest added wins; null when none matches.
        for (ActorTrack actor : actors) {
            if (actor.role().equals(role)) {
                return actor;
            }
        }
        return null;
    }

    public List<PropTrack> props() {
        return props;
    }

    public List<SceneEvent> events() {
        return events;
    }

    public CarrySpec carry() {
        return carry;
    }

    public float fadeBegin() {
        return fadeBegin;
    }

    public float fadeFull() {
        return fadeFull;
    }

    public float fadeAlpha(float t) {
        // The explicit NaN test is needed: with no fade, both comparisons are false and the
        // formula below would yield NaN.
        if (Float.isNaN(fadeBegin) || t < fadeBegin) {
            return 0f;
        }
        if (t >= fadeFull) {
            return 1f;
        }
        // E.g. fade(7.2, 8) at t = 7.6 gives 0.4 / 0.8 = 0.5; if begin equals full, the check
        // above returns 1 before any division.
        return (t - fadeBegin) / (fadeFull - fadeBegin);
    }

    public List<SceneEvent> eventsBetween(float from, float to) {
        List<SceneEvent> out = new ArrayList<>();
        for (SceneEvent event : events) {
            // Window is open at from and closed at to, so back-to-back windows whose edges meet
            // report each event only once.
            if (event.time() > from && event.time() <= to) {
                out.add(event);
            }
        }
        return out;
    }

    public static final class Builder {
        private final String id;
        private final float duration;
        private final List<ActorTrack> actors = new ArrayList<>();
        private final List<PropTrack> props = new ArrayList<>();
        private final List<SceneEvent> events = new ArrayList<>();
        private CarrySpec carry;
        private float fadeBegin = Float.NaN;
        private float fadeFull = Float.NaN;

        private Builder(String id, float duration) {
            this.id = id;
            this.duration = duration;
        }

        public Builder actor(ActorTrack track) {
            actors.add(track);
            return this;
        }

        public Builder prop(PropTrack prop) {
            props.add(prop);
            return this;
        }

        public Builder event(float time, String id, String subject) {
            events.add(new SceneEvent(time, id, subject));
            return this;
        }

        /** Sound events carry sound, role, node and volume in the subject, separated by '|'. */
        public Builder sound(float time, String sound, String role, String node, float volume) {
            // The float volume is appended as text, e.g. 10f becomes "10.0"; an empty node leaves
            // an empty field, as in "story.hand_rise|hand_l||10.0".
            events.add(new SceneEvent(time, SOUND_EVENT, sound + "|" + role + "|" + node + "|" + volume));
            return this;
        }

        public Builder carry(CarrySpec spec) {
            // A later call replaces the earlier spec.
            this.carry = spec;
            return this;
        }

        public Builder fade(float begin, float full) {
            this.fadeBegin = begin;
            this.fadeFull = full;
            return this;
        }

        public SceneDefinition build() {
            return new SceneDefinition(this);
        }
    }

    public static final String SOUND_EVENT = "sound";
}
