package me.c356.wearemonsterpets.animation;

import java.util.List;

/**
 * One glTF animation: channels that each key one property of one node. {@code duration} is the
 * last key time over all channels (0 for a clip without keys).
 */
public record AnimationClip(String name, float duration, List<Channel> channels) {

    public enum Path { TRANSLATION, ROTATION, SCALE }

    public enum Interpolation { LINEAR, STEP }

    /**
     * @param times  key times in seconds, ascending
     * @param values {@code times.length * components()} floats; rotations are quaternions xyzw
     */
    public record Channel(int node, Path path, Interpolation interpolation, float[] times, float[] values) {
        public int components() { return path == Path.ROTATION ? 4 : 3; }
    }
}
