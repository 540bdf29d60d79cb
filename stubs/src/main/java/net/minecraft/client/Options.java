// Stand-in for Minecraft's net.minecraft.client.Options: the client's key bindings.
package net.minecraft.client;

public final class Options {
    public final KeyMapping keyJump = new KeyMapping();
}
