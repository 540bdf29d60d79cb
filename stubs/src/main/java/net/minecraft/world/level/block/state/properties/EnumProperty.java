// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: an enum-valued property.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import java.util.Optional;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final Class<T> type;

    private EnumProperty(String name, Class<T> type) {
        super(name);
        this.type = type;
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type);
    }

    @Override
    public String getName(T value) {
        // Lowercases the constant name, where Minecraft uses the enum's getSerializedName.
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> getValue(String value) {
        for (T t : type.getEnumConstants()) {
            if (getName(t).equals(value)) return Optional.of(t);
        }
        return Optional.empty();
    }
}
