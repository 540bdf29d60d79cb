// Stand-in for Brigadier's com.mojang.brigadier.arguments.FloatArgumentType: a bounded float argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min) {
        return new FloatArgumentType(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    /** Digits, '.' and '-' only (no exponent, no NaN). */
    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads the whole word, so "1x" fails here as an invalid float; Brigadier stops at the
        // first character that is not a number and reports trailing data instead.
        String word = reader.readWord();
        float value;
        try {
            if (!word.matches("-?[0-9.]+")) throw new NumberFormatException();
            value = Float.parseFloat(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(word.isEmpty() ? "Expected float" : "Invalid float '" + word + "'",
                    reader.getString(), start);
        }
        if (value < min) {
            throw new CommandSyntaxException("Float must not be less than " + min + ", found " + value, reader.getString(), start);
        }
        if (value > max) {
            throw new CommandSyntaxException("Float must not be more than " + max + ", found " + value, reader.getString(), start);
        }
        return value;
    }
}
