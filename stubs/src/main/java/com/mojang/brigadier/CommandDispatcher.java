// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: the command tree; parses and runs typed lines.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public final class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree word by word (words split by single spaces). A literal named like the word wins over
     * arguments; nodes whose requires() refuses the source are skipped; after a node with a redirect, parsing
     * goes on with the redirect target's children.
     */
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = null;
        CommandNode<S> parent = root;
        while (true) {
            int start = reader.getCursor();
            List<CommandSyntaxException> errors = new ArrayList<>();
            CommandNode<S> matched = null;
            Object value = null;
            for (CommandNode<S> child : relevant(parent, reader)) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                                input, reader.getCursor());
                    }
                    // Commits to the first child that parses, so a later failure never falls back
                    // to another argument child; Brigadier tries every candidate and keeps the
                    // best parse.
                    matched = child;
                    break;
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                }
            }
            if (matched == null) {
                CommandSyntaxException error = errors.size() == 1 ? errors.getFirst() : new CommandSyntaxException(
                        node == null ? "Unknown or incomplete command" : "Incorrect argument for command", input, start);
                return new ParseResults<>(input, source, arguments, node, error);
            }
            // All arguments share one map, even across redirects; Brigadier keeps those parsed
            // before a redirect in a parent context that the final command can't read.
            if (value != null) arguments.put(matched.getName(), value);
            node = matched;
            if (!reader.canRead()) return new ParseResults<>(input, source, arguments, node, null);
            reader.skip();
            parent = matched.getRedirect() != null ? matched.getRedirect() : matched;
        }
    }

    /** The literal child named like the next word if there is one, else the argument children. */
    private List<CommandNode<S>> relevant(CommandNode<S> parent, StringReader reader) {
        int start = reader.getCursor();
        String word = reader.readWord();
        reader.setCursor(start);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getName().equals(word)) return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) throw parse.error();
        if (parse.node() == null || parse.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.input(), parse.input().length());
        }
        return parse.node().getCommand().run(new CommandContext<>(parse.source(), parse.arguments()));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }
}
