// Stand-in for Minecraft's net.minecraft.core.Registry: an id -> value map that really registers and looks up.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements HolderGetter<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private boolean frozen;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.frozen) throw new IllegalStateException("Registry " + registry.key.identifier() + " is frozen: " + id);
        if (registry.byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate id " + id);
        registry.byValue.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T getValue(Identifier id) {
        return byId.get(id);
    }

    /**
     * An unregistered value gives null here, unlike the game's defaulted registries, such as
     * items, which give their default id.
     */
    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    /** Host hook: no further registrations once the game has started. */
    public void freeze() {
        frozen = true;
    }
}
