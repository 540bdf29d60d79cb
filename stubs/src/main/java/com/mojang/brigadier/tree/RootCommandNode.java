// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode: the dispatcher's root.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public final class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Object parse(StringReader reader) {
        return null;
    }
}
