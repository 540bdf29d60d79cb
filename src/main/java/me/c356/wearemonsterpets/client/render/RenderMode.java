package me.c356.wearemonsterpets.client.render;

import me.c356.wearemonsterpets.config.MonsterPetsConfig;

/** Which pet renderer draws this frame. One switch, one place. */
public final class RenderMode {
    private RenderMode() {
    }

    /** True unless the renderer is set to "cpu". The system property wins over the config. */
    public static boolean gpu() {
        String flag = System.getProperty("wearemonsterpets.renderer");
        String value = flag != null ? flag : MonsterPetsConfig.get().renderer;
        // Any value other than "cpu" in any letter case, including a null config value, selects
        // the GPU path.
        return !"cpu".equalsIgnoreCase(value);
    }
}
