// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures by id, loading PNGs from the mod's assets on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    private final ResourceManager resources;

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

    public void register(Identifier id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    /** Never null: an id that is neither registered nor a readable PNG gets a 1x1 blank texture. */
    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, this::load);
    }

    private AbstractTexture load(Identifier id) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
        Optional<Resource> res = resources.getResource(id);
        if (res.isPresent()) {
            try (InputStream in = res.get().open()) {
                image = NativeImage.read(NativeImage.Format.RGBA, in);
            } catch (IOException e) {
                // Missing-texture fallback, as the game does.
            }
        }
        return new DynamicTexture(id::toString, image);
    }
}
