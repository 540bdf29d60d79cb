// Stand-in for Minecraft's net.minecraft.tags.TagKey: a named tag; here the tag is also the plain set of its members.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Set<T> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location, Set<T> members) {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    /** Host: a tag holding the given members. */
    @SafeVarargs
    public static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, Identifier location, T... members) {
        return new TagKey<>(registry, location, Set.of(members));
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
