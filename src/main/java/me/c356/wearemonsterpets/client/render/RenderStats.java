package me.c356.wearemonsterpets.client.render;

import java.util.Locale;

/**
 * Per-frame counters of what the renderer actually submits, accumulated every frame the mod
 * renders, for <i>both</i> renderers.
 */
public final class RenderStats {
    /**
     * Totals accumulate across frames until reset. summary divides them by frames.
     */
    private static long cpuNanos;
    private static long cpuVertices;
    private static long gpuTriangles;
    private static long draws;
    private static long frames;
    /** True once this frame has done pet work (CPU path or a feature submit); counts one frame. */
    private static boolean frameHasWork;

    private RenderStats() {
    }

    /**
     * Only clears the flag. The first primitive or gpuSubmit after it counts the frame.
     */
    static void beginFrame() {
        frameHasWork = false;
    }

    private static void work() {
        if (!frameHasWork) {
            frames++;
            frameHasWork = true;
        }
    }

    /** CPU path: one emitted primitive. */
    static void primitive(long nanos, int verts) {
        cpuNanos += nanos;
        cpuVertices += verts;
        draws++;
        work();
    }

    /** GPU path: time spent building a submit (triangles arrive later as one execute total). */
    static void gpuSubmit(long nanos) {
        cpuNanos += nanos;
        work();
    }

    /** GPU path: prepare time; does not count a frame. */
    public static void gpuPrepare(long nanos) {
        // Adds time only, so a frame that has just prepare or execute work is not counted.
        cpuNanos += nanos;
    }

    /** GPU path: execute time, draw count and triangles. */
    public static void gpuExecute(long nanos, int submits, long triangles) {
        // Does not count a frame on its own. It relies on gpuSubmit having done so.
        cpuNanos += nanos;
        draws += submits;
        gpuTriangles += triangles;
    }

    public static String summary() {
        // At least 1 avoids division by zero before any frame, and the averages then equal the
        // totals. The vertex and triangle averages truncate by integer division.
        long f = Math.max(1, frames);
        return String.format(Locale.ROOT,
            "renderer=%s frames=%d avg_cpu_ms=%.3f avg_cpu_vertices=%d avg_gpu_triangles=%d avg_draws=%.1f",
            RenderMode.gpu() ? "gpu" : "cpu",
            frames, cpuNanos / 1e6 / f, cpuVertices / f,
            gpuTriangles / f, (double) draws / f);
    }

    /** Average CPU milliseconds per frame since the last reset. */
    public static double avgCpuMs() {
        return cpuNanos / 1e6 / Math.max(1, frames);
    }

    public static void reset() {
        cpuNanos = 0;
        cpuVertices = 0;
        gpuTriangles = 0;
        draws = 0;
        frames = 0;
    }
}
