// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: resolves held items to models.
package net.minecraft.client.renderer.item;

public final class ItemModelResolver {
}
