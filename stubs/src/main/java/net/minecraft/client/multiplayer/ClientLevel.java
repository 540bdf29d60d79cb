// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's view of the integrated server's level.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.CardinalLighting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class ClientLevel extends Level {
    private final ServerLevel view;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    /** In process, the client reads blocks, time and entities straight from the server's level. */
    public ClientLevel(ServerLevel view) {
        // Here blocks, time and entities are read straight from the server's level, whereas the
        // game keeps its own copy, filled from network packets.
        super(view.dimension(), true, 0L);
        this.view = view;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public long getGameTime() {
        return view.getGameTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return view.getBlockState(pos);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    public Iterable<Entity> entitiesForRendering() {
        return view.getAllEntities();
    }
}
