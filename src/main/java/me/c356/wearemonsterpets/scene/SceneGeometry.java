/*
 * Maps scene-space data into world matrices and points. Every projection starts from the anchor
 * matrix, multiplies in the actor's placement at a time, and for sockets also multiplies in the
 * pose's global transform of the named node. socketWorld evaluates the actor through
 * ActorEvaluator. slabRest finds a SlabOffer prop, builds its resting matrix with
 * SlabOfferTrajectory, and reads a world pivot and a yaw from the result.
 */
package me.c356.wearemonsterpets.scene;

import java.util.Locale;

import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.assets.ServerRigs;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Pure scene-to-world projections. These methods mutate no state.
 */
public final class SceneGeometry {
    public record SlabRest(Vec3 pivot, float meshYaw, int state) {
    }

    private SceneGeometry() {
    }

    /** Actor placement at time t projected through the anchor. */
    public static Matrix4d actorWorld(Anchor anchor, ActorTrack actor, float t) {
        Matrix4f placement = actor.placementMatrix(t, new Matrix4f());
        // The anchor is on the left, so the placement acts in scene space first and the anchor
        // then carries that result into world space.
        return anchor.toMatrix().mul(new Matrix4d(placement));
    }

    /** A named rig socket projected through anchor, placement and pose; null if the actor is missing or inactive. */
    public static Matrix4d socketWorld(SceneDefinition def, Anchor anchor, String role,
                                       String socket, float t) {
        ActorTrack actor = def.actor(role);
        if (actor == null) {
            return null;
        }
        RigAsset rig = ServerRigs.rig(actor.assetId());
        Pose pose = new Pose(rig);
        Matrix4f placement = new Matrix4f();
        // Fresh poses are built on each call; a false result from evaluate yields null.
        if (!ActorEvaluator.evaluate(actor, rig, t, pose, new Pose(rig), placement)) {
            return null;
        }
        return anchor.toMatrix().mul(new Matrix4d(placement))
                .mul(new Matrix4d(pose.global(rig.requireNode(socket))));
    }

    public static SlabRest slabRest(SceneDefinition def, Anchor anchor, int slabIndex) {
        for (PropTrack prop : def.props()) {
            if (prop instanceof PropTrack.SlabOffer slab && slab.slabIndex() == slabIndex) {
                ActorTrack actor = def.actor(slab.actorRole());
                // The slab state comes from the last two characters of the asset name;
                // Integer.parseInt throws NumberFormatException if they are not digits.
                int state = Integer.parseInt(slab.asset().substring(slab.asset().length() - 2));
                RigAsset hand = ServerRigs.rig(actor.assetId());
                SlabOfferTrajectory trajectory = new SlabOfferTrajectory(
                        hand, ServerRigs.slabPositions(state), slab.groundY());
                Matrix4f rest = trajectory.restingMatrix(new Matrix4f());
                // The resting pose is taken at the cuttable time after the slab's clip start.
                Matrix4d world = actorWorld(anchor, actor, slab.clipStart() + SlabOfferTrajectory.CUTTABLE_TIME)
                        .mul(new Matrix4d(rest));
                Vector3d pivot = world.transformPosition(new Vector3d());
                // Yaw is the world direction of local +X measured in the XZ plane, e.g. a
                // direction of (0, 0, 1) gives atan2(1, 0) = 90 degrees.
                Vector3d dir = world.transformDirection(new Vector3d(1, 0, 0));
                return new SlabRest(new Vec3(pivot.x, pivot.y, pivot.z),
                        (float) Math.toDegrees(Math.atan2(dir.z, dir.x)), state);
            }
        }
        // Reached only when no SlabOffer carries the index; with several matches, the first one in
        // prop order is used.
        throw new IllegalArgumentException(String.format(Locale.ROOT,
                "scene %s has no slab %d", def.id(), slabIndex));
    }

    public static String handAsset(boolean left) {
        return left ? "keeper_hand_l" : "keeper_hand_r";
    }
}
