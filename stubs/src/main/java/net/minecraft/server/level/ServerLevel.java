// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the flat overworld with its clock, entities and data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import host.Console;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Random ticks per 16x16x16 section per tick, the vanilla default. */
    private static final int RANDOM_TICK_SPEED = 3;
    /** Ticks between spawn cycles, vanilla's pace for friendly mobs. */
    private static final int SPAWN_CYCLE = 400;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<ChunkPos> generated = new HashSet<>();
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();
    private long dayTime;

    /** Host: a level of {@code server} keeping its saved data in {@code dataStorage}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage, long seed) {
        super(dimension, false, seed);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Time of day of the overworld clock in ticks (not wrapped to a day). */
    public long getOverworldClockTime() {
        return dayTime;
    }

    /** Host: sets the clock, for the vanilla time command. */
    public void setDayTime(long time) {
        dayTime = time;
    }

    /** Host: restores the game time from level.dat. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    /** Generates the chunk on first access (natural spawning for new chunks runs then). */
    public ChunkPos getChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (generated.add(pos)) {
            NaturalSpawner.spawnMobsForChunkGeneration(this, getBiome(new BlockPos(chunkX << 4, 0, chunkZ << 4)), pos,
                    getRandom());
        }
        return pos;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players.stream().filter(filter).toList();
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e.getType() == type && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test((T) e)) {
                out.add((T) e);
            }
        }
        return out;
    }

    /** Adds the entity and fires ServerEntityEvents.ENTITY_LOAD. */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** Host: a joining player enters the level (and its entity list). */
    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        addFreshEntity(player);
    }

    /** Host: a leaving player gets off any vehicle and is taken out of the level. */
    public void removePlayer(ServerPlayer player) {
        player.stopRiding();
        players.remove(player);
        entities.remove(player);
    }

    /** Host: the entities a save keeps: those of registered kinds that should be saved, each with its kind id. */
    public ListTag saveEntities() {
        ListTag list = new ListTag();
        for (Entity e : entities) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            if (id != null && e.shouldBeSaved()) {
                CompoundTag tag = new CompoundTag();
                tag.putString("id", id.toString());
                e.saveWithoutId(tag);
                list.add(tag);
            }
        }
        return list;
    }

    /** Host: brings back the entities {@link #saveEntities} wrote (ENTITY_LOAD fires for each). */
    public void loadEntities(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            Entity e = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(tag.getStringOr("id", "")))
                    .create(this, EntitySpawnReason.LOAD);
            e.load(tag);
            addFreshEntity(e);
        }
    }

    /** The host shows no particles; the count of players they would be sent to. */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        return players.size();
    }

    /** Printed as "[sound] id at x y z". */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        Console.print("sound", String.format(Locale.ROOT, "%s at %.1f %.1f %.1f", sound.location(), x, y, z));
    }

    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id.id());
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id.id(), data);
    }

    public MapId getFreeMapId() {
        return new MapId(maps.size());
    }

    /**
     * Host: one tick. The clocks advance, chunks around players are generated, a spawn cycle (every SPAWN_CYCLE ticks)
     * spawns one mob of each category it is allowed near each player, crops and other randomly ticking blocks get
     * their chance of a random tick, then entities tick.
     */
    public void tick() {
        gameTime++;
        dayTime++;
        int r = server.getPlayerList().getViewDistance();
        for (ServerPlayer p : List.copyOf(players)) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            for (int x = cx - r; x <= cx + r; x++) for (int z = cz - r; z <= cz + r; z++) getChunk(x, z);
        }
        if (gameTime % SPAWN_CYCLE == 0) {
            List<MobCategory> categories =
                    NaturalSpawner.getFilteredSpawningCategories(new NaturalSpawner.SpawnState(), true, true);
            for (ServerPlayer p : List.copyOf(players)) NaturalSpawner.spawnAround(this, p, categories);
        }
        for (Map.Entry<Long, BlockState> e : List.copyOf(blocks.entrySet())) {
            if (e.getValue().isRandomlyTicking() && getRandom().nextInt(4096) < RANDOM_TICK_SPEED) {
                e.getValue().randomTick(this, BlockPos.of(e.getKey()), getRandom());
            }
        }
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}
