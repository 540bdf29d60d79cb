package me.c356.wearemonsterpets.assets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The GLB asset ids the mod ships, and where each one sits in the mod's resources. */
public final class AssetIds {

    /** Rigs the server reads (scene math, carry sockets, debug commands). */
    public static final List<String> SERVER_RIGS =
            List.of("keeper_full", "keeper_hand_l", "keeper_hand_r", "keeper_head", "keeper_foot");

    /** Ids whose optional {@code <id>_blood} variant is loaded too; none is authored yet. */
    public static final List<String> BLOOD_READY = List.of();

    /** Every GLB the client loads. */
    public static final List<String> ALL;

    static {
        List<String> all = new ArrayList<>(SERVER_RIGS);
        all.add("cage");
        all.add("food_portion");
        for (int state = 1; state <= 8; state++) all.add(slab(state));
        all.addAll(List.of("blood_pool_01", "blood_pool_02", "blood_pool_03", "blood_pool_04",
                "blood_smear_01", "blood_smear_02", "blood_wall_01", "blood_wall_02", "blood_wall_03",
                "blood_ceiling_01", "blood_ceiling_02"));
        ALL = List.copyOf(all);
    }

    private AssetIds() {}

    /** Path under the "wearemonsterpets" namespace, e.g. "glb/keeper_head.glb". */
    public static String resourcePath(String id) {
        return "glb/" + id + ".glb";
    }

    /** The food slab model for a remaining amount, e.g. 3 gives "food_slab_03". */
    public static String slab(int state) {
        return String.format(Locale.ROOT, "food_slab_%02d", state);
    }

    /** The id to draw at {@code distanceOverScale} blocks; no reduced-detail models exist yet. */
    public static String lodFor(String assetId, double distanceOverScale) {
        return assetId;
    }
}
