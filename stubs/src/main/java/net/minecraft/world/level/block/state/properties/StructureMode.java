// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.StructureMode: structure block modes.
package net.minecraft.world.level.block.state.properties;

public enum StructureMode {
    SAVE, LOAD, CORNER, DATA
}
