// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.PoseStack: a stack of JOML pose matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public final class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public Pose last() {
        return poses.peek();
    }

    public void pushPose() {
        // Copies only the pose matrix; Blaze3D's entries also carry a normal matrix.
        poses.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        poses.pop();
    }

    public void mulPose(Matrix4f m) {
        last().pose().mul(m);
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    /** One entry of the stack. */
    public record Pose(Matrix4f pose) {
    }
}
