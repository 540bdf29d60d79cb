// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents: may a player sleep now.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class EntitySleepEvents {
    /** The first listener returning a problem refuses the bed; null from all allows it. */
    public static final Event<AllowSleeping> ALLOW_SLEEPING = EventFactory.createArrayBacked(AllowSleeping.class,
            listeners -> (player, pos) -> {
                for (AllowSleeping l : listeners) {
                    Player.BedSleepingProblem problem = l.allowSleep(player, pos);
                    if (problem != null) return problem;
                }
                return null;
            });

    private EntitySleepEvents() {
    }

    @FunctionalInterface
    public interface AllowSleeping {
        Player.BedSleepingProblem allowSleep(Player player, BlockPos sleepingPos);
    }
}
