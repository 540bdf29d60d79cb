package me.c356.wearemonsterpets.scene;

import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The offer_food slab motion. Up to {@link #RELEASE_TIME} the slab hangs
 * from the hand's grip socket; from release to {@link #CUTTABLE_TIME} it
 * tips about its lowest leading corner until the socket's up axis points
 * straight up, and is kept resting on the ground at {@code groundY}.
 */
public final class SlabOfferTrajectory {

    /** Clip times of slab support, release, and when the slab can be cut. */
    public static final float SUPPORT_TIME = 2.60F;
    /**
     * SceneLibrary.offerFood uses these as offsets from each offer's start.
     */
    public static final float RELEASE_TIME = 2.80F;
    public static final float CUTTABLE_TIME = 3.00F;

    /** The clip the offering hand plays and the socket the slab hangs from. */
    public static final String CLIP = "offer_food";
    public static final String SOCKET = "socket_grip_r";

    /** Length of a full slab. */
    public static final float FULL_LENGTH = 0.8F;

    private final RigAsset hand;
    private final int gripNode;
    private final float[] slabPositions;
    private final float length;
    private final Matrix4f releaseMatrix;
    private final Vector3f pivot;
    /** Rotation that turns the slab's up axis at release to world up. */
    private final Quaternionf fullTilt;
    private final float groundY;

    /**
     * @param hand           the rig playing {@link #CLIP}
     * @param slabPositions  slab vertex positions (x,y,z triples)
     * @param groundY        Y of the ground the slab comes to rest on
     */
    public SlabOfferTrajectory(RigAsset hand, float[] slabPositions, float groundY) {
        this.hand = hand;
        this.groundY = groundY;
        this.gripNode = hand.requireNode(SOCKET);
        this.slabPositions = slabPositions;
        // Starts at 0, so the length is never negative, and an empty array gives 0.
        float maxX = 0.0F;
        for (int i = 0; i < slabPositions.length; i += 3) {
            maxX = Math.max(maxX, slabPositions[i]);
        }
        // Length is the largest X among the slab vertices.
        this.length = maxX;
        // The slab as it hangs at the release frame.
        Pose pose = new Pose(hand).sample(hand.clip(CLIP), RELEASE_TIME).computeGlobals();
        this.releaseMatrix = hangingMatrix(pose, new Matrix4f());
        Vector3f top = releaseMatrix.transformDirection(new Vector3f(0, 1, 0)).normalize();
        this.fullTilt = new Quaternionf().rotationTo(top, new Vector3f(0, 1, 0));
        // Pivot: among the lowest vertices, the one furthest along the
        // slab's downward axis, placed at the lowest Y.
        Vector3f baseDir = new Vector3f(top).negate();
        float minY = Float.MAX_VALUE;
        Vector3f v = new Vector3f();
        for (int i = 0; i < slabPositions.length; i += 3) {
            releaseMatrix.transformPosition(slabPositions[i], slabPositions[i + 1], slabPositions[i + 2], v);
            minY = Math.min(minY, v.y);
        }
        Vector3f best = null;
        float bestD = -Float.MAX_VALUE;
        for (int i = 0; i < slabPositions.length; i += 3) {
            releaseMatrix.transformPosition(slabPositions[i], slabPositions[i + 1], slabPositions[i + 2], v);
            // Vertices within 0.03 of the lowest Y all count as lowest.
            if (v.y <= minY + 0.03F) {
                float d = v.dot(baseDir);
                if (d > bestD) {
                    bestD = d;
                    best = new Vector3f(v);
                }
            }
        }
        // With no vertices the pivot is the origin. Otherwise its Y snaps to the exact lowest Y.
        this.pivot = best == null ? new Vector3f() : best.set(best.x, minY, best.z);
    }

    public float length() {
        return length;
    }

    /** How far to lower the hand for a slab shorter than a full one:
     * {@code 0.8 - length}, never negative. */
    public static float handDropFor(float slabLength) {
        // For example, length 0.5 gives 0.3, and a length of 0.8 or more gives 0.
        return Math.max(0.0F, FULL_LENGTH - slabLength);
    }

    /** Slab placement relative to the grip socket. */
    private static final Matrix4f SLAB_RELATIVE = BlenderGltf.slabRelative();

    /** The slab hanging from the grip socket in the given pose. */
    private Matrix4f hangingMatrix(Pose pose, Matrix4f dest) {
        return dest.set(pose.global(gripNode)).mul(SLAB_RELATIVE);
    }

    /** The slab at clip time {@code t}: hanging from the grip until release,
     * then tipping about the pivot with smoothstep easing, lifted so its
     * lowest vertex sits at {@code groundY}. */
    public Matrix4f slabMatrix(Pose pose, float t, Matrix4f dest) {
        // At exactly RELEASE_TIME the slab still hangs. After release the pose argument is not
        // used.
        if (t <= RELEASE_TIME) {
            return hangingMatrix(pose, dest);
        }
        // For example, t = 2.85 gives u = 0.25 and s = 0.15625, and t = 2.9 gives u = 0.5 and s =
        // 0.5. From 3.0 on, u stays at 1.
        float u = Math.min(1.0F, (t - RELEASE_TIME) / (CUTTABLE_TIME - RELEASE_TIME));
        float s = u * u * (3.0F - 2.0F * u); // smoothstep
        Quaternionf q = new Quaternionf().slerp(fullTilt, s);
        // Rotates the release placement about the pivot. Translating to the pivot and back keeps
        // the pivot fixed.
        dest.translation(pivot).rotate(q).translate(-pivot.x, -pivot.y, -pivot.z)
                .mul(releaseMatrix);
        float minY = Float.MAX_VALUE;
        Vector3f v = new Vector3f();
        for (int i = 0; i < slabPositions.length; i += 3) {
            dest.transformPosition(slabPositions[i], slabPositions[i + 1], slabPositions[i + 2], v);
            minY = Math.min(minY, v.y);
        }
        // Shifts only on Y, so the lowest vertex lands on groundY.
        Matrix4f lift = new Matrix4f().translation(0, groundY - minY, 0);
        return lift.mul(dest, dest);
    }

    /** Where the slab rests: the pose at {@code CUTTABLE_TIME}. */
    public Matrix4f restingMatrix(Matrix4f dest) {
        // An unsampled pose is fine here, because at CUTTABLE_TIME slabMatrix ignores the pose.
        return slabMatrix(new Pose(hand), CUTTABLE_TIME, dest);
    }
}
