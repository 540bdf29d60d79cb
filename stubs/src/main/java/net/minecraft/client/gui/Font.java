// Stand-in for Minecraft's net.minecraft.client.gui.Font: text metrics at a fixed 6 pixels per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public int width(Component text) {
        return text.getString().length() * 6;
    }
}
