// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: registry access for building commands (unused by the host).
package net.minecraft.commands;

public final class CommandBuildContext {
}
