// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block-state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value as written in block-state NBT. */
    public abstract String getName(T value);

    /** Parses a value written by {@link #getName(Comparable)}. */
    public abstract Optional<T> getValue(String value);
}
