// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: saved data of a world folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();

    /** Host: the storage kept as {@code <dataDir>/<namespace>/<path>.dat}, one file per saved-data type. */
    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** The loaded data, else the data read from its file through the type's codec, else a new one. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type.id());
        if (data == null) {
            data = read(type);
            set(type, data);
        }
        return data;
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type.id(), data);
        types.put(type.id(), type);
    }

    /** Host: writes every dirty entry through its codec. */
    public synchronized void saveAndJoin() {
        for (Map.Entry<Identifier, SavedData> e : cache.entrySet()) {
            if (e.getValue().isDirty()) {
                // Each file is written on the calling thread before the next; vanilla's
                // saveAndJoin writes off-thread and then waits.
                write(types.get(e.getKey()), e.getValue());
                e.getValue().setDirty(false);
            }
        }
    }

    private Path file(Identifier id) {
        return dataDir.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        try {
            CompoundTag root = NbtIo.read(file(type.id()));
            if (root == null) return type.constructor().get();
            return type.codec().parse(NbtOps.INSTANCE, root.get("data")).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        CompoundTag root = new CompoundTag();
        root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow());
        try {
            NbtIo.write(root, file(type.id()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
