package me.c356.wearemonsterpets.scene;

/** A timed event in a scene, identified by id and subject. */
public record SceneEvent(float time, String id, String subject) {
    /**
     * Time is part of the key, so the same event scheduled at two times fires at both.
     */
    public String key() {
        return id + "#" + subject + "@" + time;
    }
}
