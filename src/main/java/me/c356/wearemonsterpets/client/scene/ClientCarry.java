/*
 * Supplies carry seats with a client-side position. install stores this lookup as the seat
 * provider, and each lookup scans the live client scenes for the one whose instance id matches the
 * seat and that has carry data, then evaluates the seat position at the current scene time.
 */
package me.c356.wearemonsterpets.client.scene;

import me.c356.wearemonsterpets.carry.CarryMath;
import me.c356.wearemonsterpets.carry.CarrySeatEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Client seat position provider for carry seats. */
public final class ClientCarry {
    private ClientCarry() {}

    public static void install() {
        CarrySeatEntity.clientPositionProvider = ClientCarry::position;
    }

    static Vec3 position(CarrySeatEntity seat) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        for (ClientSceneManager.ClientScene scene : ClientSceneManager.INSTANCE.scenes()) {
            if (scene.state().instanceId() != seat.sceneInstance()
                    || scene.definition().carry() == null) continue;
            float t = scene.state().sceneTime(mc.level.getGameTime());
            try {
                return CarryMath.seatPosition(scene.definition(), scene.state().anchor(),
                        seat.socketIndex(), t, seat.groundScene(), seat.releaseScene());
            } catch (RuntimeException ignored) {
                // A failing position calculation yields null, the same result as no loaded level
                // or no matching scene.
                return null;
            }
        }
        return null;
    }
}
