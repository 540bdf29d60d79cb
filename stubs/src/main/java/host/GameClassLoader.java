// Host class loader (stand-in for the Fabric loader's class loader): defines game and mod classes, applies mixins.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The host's class loader, usable as the JVM's system class loader
 * ({@code -Djava.system.class.loader=host.GameClassLoader}). It defines the stand-in game classes, the mod's classes
 * (tests included) and the launcher itself, passing each through the mixin transformer, so that all of them share one
 * set of classes. Everything else (JDK, libraries, mixin, this loader and the mixin service) comes from the parent,
 * and so do resources. Mixin is started on the first class defined here.
 */
public final class GameClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.mojang.blaze3d.", "com.mojang.brigadier.",
            "com.mojang.serialization.", "net.fabricmc.", "me.c356.wearemonsterpets.", "host."};
    private static GameClassLoader instance;
    private static boolean mixinStarted;

    static {
        registerAsParallelCapable();
    }

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
        instance = this;
    }

    static GameClassLoader instance() {
        return instance;
    }

    private static boolean isOwn(String name) {
        if (name.startsWith("host.Mixin") || name.startsWith("host.GameClassLoader")) {
            return false;
        }
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        startMixin();
        if (MixinHost.transformer != null) {
            bytes = MixinHost.transformer.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The untransformed bytes of a class, from the parent's resources, or null. */
    byte[] classBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The mod's fabric.mod.json from the classpath, or null if absent. */
    public static JsonObject modJson() {
        try (InputStream in = GameClassLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts mixin with every config fabric.mod.json names, then moves it to its DEFAULT phase. */
    private static synchronized void startMixin() {
        if (mixinStarted) {
            return;
        }
        mixinStarted = true;
        JsonObject mod = modJson();
        if (mod == null || !mod.has("mixins")) {
            return;
        }
        // Named outright, so that mixin's own services (listed first if its jar comes first) are not tried.
        System.setProperty("mixin.service", MixinHost.class.getName());
        MixinBootstrap.init();
        // The host runs the client and the server in one process, so client-side mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonElement entry : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString()
                    : entry.getAsString());
        }
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
