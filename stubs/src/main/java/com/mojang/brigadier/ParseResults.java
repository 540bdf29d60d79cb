// Stand-in for Brigadier's com.mojang.brigadier.ParseResults: how far a typed line was understood.
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * node: the last node matched (null when not even the first word was); error: why parsing stopped early, or null.
 */
public record ParseResults<S>(String input, S source, Map<String, Object> arguments, CommandNode<S> node,
                              CommandSyntaxException error) {
}
