package me.c356.wearemonsterpets.scene;

/** A timed event in a scene, identified by id and subject. */
public record SceneEvent(float time, String id, String subject) {
    /**
     * Time is not part of the key, so "food_consumed#0" is the same key at any time.
     */
    public String key() {
        return id + "#" + subject;
    }
}
