// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: serves assets/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        // Searches only the classpath, not Minecraft's loaded resource packs.
        URL url = ResourceManager.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }
}
