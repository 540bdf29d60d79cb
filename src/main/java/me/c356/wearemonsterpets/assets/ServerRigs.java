package me.c356.wearemonsterpets.assets;

import me.c356.wearemonsterpets.animation.GlbContainer;
import me.c356.wearemonsterpets.animation.MeshAsset;
import me.c356.wearemonsterpets.animation.RigAsset;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rigs and slab geometry read straight from the mod's own resources (the jar), so a dedicated
 * server and a client without a server compute the same scene math. Parsed once per id and shared
 * across threads. Failures are unchecked and name the asset.
 */
public final class ServerRigs {

    private static final Map<String, RigAsset> RIGS = new ConcurrentHashMap<>();
    private static final Map<Integer, float[]> SLABS = new ConcurrentHashMap<>();

    private ServerRigs() {}

    public static RigAsset rig(String assetId) {
        return RIGS.computeIfAbsent(assetId, id -> RigAsset.load(glb(id)));
    }

    /** x,y,z triples of food_slab_&lt;state&gt;'s first primitive, the array the client draws. */
    public static float[] slabPositions(int state) {
        return SLABS.computeIfAbsent(state, s -> {
            String id = AssetIds.slab(s);
            List<MeshAsset.Primitive> prims = MeshAsset.load(glb(id), false).primitives();
            if (prims.isEmpty()) {
                throw new IllegalStateException("[" + id + "] has no mesh primitive");
            }
            return prims.get(0).positions();
        });
    }

    private static GlbContainer glb(String id) {
        // Keeps the id a plain name, so it cannot reach resources outside the model folder.
        if (!id.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("invalid asset id '" + id + "'");
        }
        String path = "/assets/wearemonsterpets/" + AssetIds.resourcePath(id);
        try (InputStream in = ServerRigs.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("[" + id + "] unknown asset: no resource " + path);
            }
            return GlbContainer.parse(id, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException("[" + id + "] cannot read " + path, e);
        }
    }
}
