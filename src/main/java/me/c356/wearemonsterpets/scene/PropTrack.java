package me.c356.wearemonsterpets.scene;

/** A prop shown during a scene for a time window. */
public sealed interface PropTrack {
    /** Scene time at which the prop appears. */
    float from();

    /** Scene time at which the prop is gone. */
    float to();

    /**
     * The window is half-open: the prop is visible at from and gone at to, so back-to-back props
     * never overlap. If from >= to, or either is NaN, it is never visible.
     */
    default boolean visibleAt(float t) {
        return t >= from() && t < to();
    }

    /** An asset attached to a socket of an actor. */
    record SocketProp(String asset, String actorRole, String socket,
                      float[] relative, float from, float to) implements PropTrack {
    }

    /** A slab offered by an actor's hand. */
    record SlabOffer(String asset, String actorRole, float clipStart, float groundY,
                     float from, float to, int slabIndex) implements PropTrack {
    }

    /** A structure carried during a scene. */
    record CarriedStructure(String structureId, float clipStart, float from, float to) implements PropTrack {
    }

    /** An animal parented to an actor's socket. */
    record CarriedAnimal(String actorRole, String socket, float from, float to) implements PropTrack {
    }
}
