// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: a single word argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Letters, digits and _ - . + only, like an unquoted word. */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && allowed(reader.peek())) reader.skip();
        // Brigadier's word() returns an empty string in this case instead of failing; this stub
        // throws.
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean allowed(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-'
                || c == '.' || c == '+';
    }
}
