// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: where the game's folders are.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The config folder of the run folder (the working directory). */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
