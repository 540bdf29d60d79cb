// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: an int in [min, max].
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public final class IntegerProperty extends Property<Integer> {
    private final int min;
    private final int max;

    private IntegerProperty(String name, int min, int max) {
        super(name);
        this.min = min;
        this.max = max;
    }

    public static IntegerProperty create(String name, int min, int max) {
        // Accepts any bounds, unlike Minecraft, which rejects a negative min or a max not above
        // min.
        return new IntegerProperty(name, min, max);
    }

    /** Largest allowed value. */
    public int max() {
        return max;
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }

    @Override
    public Optional<Integer> getValue(String value) {
        try {
            int v = Integer.parseInt(value);
            return v >= min && v <= max ? Optional.of(v) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
