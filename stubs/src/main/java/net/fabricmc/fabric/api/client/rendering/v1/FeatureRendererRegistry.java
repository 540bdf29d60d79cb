// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.FeatureRendererRegistry: feature renderers by type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

public final class FeatureRendererRegistry {
    private static final Map<FeatureRendererType<?>, Supplier<? extends FeatureRenderer<?>>> FACTORIES =
        new HashMap<>();
    private static final Map<FeatureRendererType<?>, FeatureRenderer<?>> RENDERERS = new HashMap<>();

    private FeatureRendererRegistry() {
    }

    public static <T extends SubmitNode> void register(FeatureRendererType<T> type,
                                                       Supplier<? extends FeatureRenderer<T>> factory) {
        if (FACTORIES.putIfAbsent(type, factory) != null) {
            throw new IllegalArgumentException("Duplicate feature renderer " + type.name());
        }
    }

    /** Host: the renderer for a type, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends SubmitNode> FeatureRenderer<T> renderer(FeatureRendererType<T> type) {
        return (FeatureRenderer<T>) RENDERERS.computeIfAbsent(type, t -> {
            Supplier<? extends FeatureRenderer<?>> factory = FACTORIES.get(t);
            if (factory == null) {
                throw new IllegalStateException("No feature renderer for " + t.name());
            }
            return factory.get();
        });
    }
}
