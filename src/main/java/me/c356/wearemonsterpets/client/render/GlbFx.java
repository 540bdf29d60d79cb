package me.c356.wearemonsterpets.client.render;

/**
 * Model-wide effects a part is emitted with: dissolve, haze, a height-based
 * haze ramp, a vertical alpha fade and hidden parts. {@link #NONE} disables
 * them all.
 *
 * <p>The height haze is a smoothstep ramp over the interval
 * {@code heightFrom..heightTo}, added to the flat {@code haze}.
 */
public record GlbFx(float dissolve, float haze, float heightHaze, float heightFrom, float heightTo,
        /**
         * Vertical alpha fade: full alpha below {@code fadeFrom}, fading to
         * zero at {@code fadeTo}. NaN from = off.
         */
        float fadeFrom, float fadeTo,
        /** Per-part visibility (by node index); null = all parts shown. A hidden
         *  node's vertices get zero alpha. */
        boolean[] hiddenNodes) {

    /** No effect. */
    public static final GlbFx NONE =
            new GlbFx(0f, 0f, 0f, 0f, 1f, Float.NaN, Float.NaN, null);

    /** Without fade and with all parts shown. */
    public GlbFx(float dissolve, float haze, float heightHaze, float heightFrom, float heightTo) {
        // A NaN fadeFrom turns the fade off, and a null hiddenNodes shows every part.
        this(dissolve, haze, heightHaze, heightFrom, heightTo, Float.NaN, Float.NaN, null);
    }

    public GlbFx withFade(float from, float to) {
        return new GlbFx(dissolve, haze, heightHaze, heightFrom, heightTo, from, to, hiddenNodes);
    }

    public GlbFx withHidden(boolean[] nodes) {
        return new GlbFx(dissolve, haze, heightHaze, heightFrom, heightTo, fadeFrom, fadeTo, nodes);
    }

    /** {@code tint} clamped to 0..1 and scaled to 0..1000. */
    public int tintByte(float tint) {
        float v = Math.max(0f, Math.min(1f, tint));
        // For example, 0.25 gives 250. The result never exceeds 1000, which fits the 16-bit
        // overlay field.
        return Math.round(v * 1000f);
    }

    public boolean isNone() {
        // Only fadeFrom decides whether the fade is active; fadeTo is not checked.
        return dissolve <= 0f && haze <= 0f && heightHaze <= 0f && Float.isNaN(fadeFrom) && hiddenNodes == null;
    }

    private static float ramp(float y, float from, float to) {
        // smoothstep of y over [from, to]
        float u = Math.max(0f, Math.min(1f, (y - from) / (to - from)));
        return u * u * (3f - 2f * u);
    }

    public int alphaByte() {
        // For example, dissolve 0.25 gives 0.75 * 255 = 191.25, which rounds to 191.
        float a = Math.max(0f, Math.min(1f, 1f - dissolve));
        return Math.round(a * 255f);
    }

    /** Alpha at {@code y} including the vertical fade. */
    public int alphaAt(float y) {
        float a = Math.max(0f, Math.min(1f, 1f - dissolve));
        // Full alpha at or below fadeFrom; the midpoint keeps half, since smoothstep(0.5) is 0.5.
        if (!Float.isNaN(fadeFrom)) a *= 1f - ramp(y, fadeFrom, fadeTo);
        return Math.round(a * 255f);
    }

    /** Whether alpha or haze vary with height, so they must be computed per vertex. */
    public boolean perVertex() {
        // Flat haze and dissolve alone are the same for every vertex, so they don't need
        // per-vertex work.
        return heightHaze > 0f || !Float.isNaN(fadeFrom);
    }

    /** Haze at {@code y}, clamped to 0..1 and scaled to 0..1000. */
    public int hazeAt(float y) {
        float h = haze;
        // For example, haze 0.2 plus heightHaze 0.5 at the ramp midpoint gives 0.45, scaled to
        // 450.
        if (heightHaze > 0f) h += heightHaze * ramp(y, heightFrom, heightTo);
        return Math.round(Math.max(0f, Math.min(1f, h)) * 1000f);
    }
}
