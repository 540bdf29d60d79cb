// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named render setup.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {
    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name);
    }
}
