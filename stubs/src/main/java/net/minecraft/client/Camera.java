// Stand-in for Minecraft's net.minecraft.client.Camera: placed at the player's eyes each frame; records the offset move() gets.
package net.minecraft.client;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f offset = new Vector3f();

    /** Places the camera at the player's eyes and clears the offset of the last frame. */
    public void alignWithEntity(float partialTicks) {
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            position = player.getEyePosition();
        }
        offset.zero();
    }

    /** Offsets the view along its forward, up and right axes. */
    protected void move(float forward, float up, float right) {
        offset.add(forward, up, right);
    }

    public Vec3 position() {
        return position;
    }

    /** Host: the forward, up and right offset moved this frame. */
    public Vector3f offset() {
        return offset;
    }
}
