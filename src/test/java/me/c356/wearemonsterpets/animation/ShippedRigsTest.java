/*
 * Loads each asset id in AssetIds.ALL from the classpath, parses it as a GLB container and
 * requires it to yield a rig and a non-empty mesh. REQUIRED then adds per-asset checks: listed
 * nodes must resolve and listed clips must have exact durations. Ids with no entry fall back to
 * "|", which yields no checks beyond loading.
 */
package me.c356.wearemonsterpets.animation;

import me.c356.wearemonsterpets.assets.AssetIds;
import me.c356.wearemonsterpets.assets.ServerRigs;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ShippedRigsTest {

    /** Per rig: the nodes the code looks up, then clip:duration for every clip the scenes play. */
    private static final Map<String, String> REQUIRED = Map.of(
            "keeper_hand_r", "socket_grip_r socket_food_r | offer_food:7 force_feed:4 force_feed_short:1.5"
                    + " hand_lower:5 hand_withdraw:4 place_structure:9",
            "keeper_hand_l", "socket_player_01 socket_player_02 socket_player_03 socket_player_04 socket_carry_l"
                    + " socket_grip_l | pick_up_players:6 hold_players:6 release_players:5 lift_to_mouth:8"
                    + " take_animal:5 place_structure:9 hand_lower:5 hand_withdraw:4",
            "keeper_head", "neck_upper eyeball socket_mouth | eye_open:3 blink:0.65 final_head_sequence:17"
                    + " mouth_close:2 swallow:2.5",
            "keeper_foot", "socket_ground_r | block_exit:3 unblock_exit:3",
            "keeper_full", "root spine_lower chest neck_lower neck_upper head upper_arm_l"
                    + " | walk_slow:8 idle_watch:4 turn_away:5",
            "cage", "| cage_drop:1.2");

    @Test
    void everyShippedAssetLoadsWithTheNamesTheCodeNeeds() throws IOException {
        for (String id : AssetIds.ALL) {
            byte[] bytes;
            try (InputStream in = ServerRigs.class.getResourceAsStream("/assets/wearemonsterpets/" + AssetIds.resourcePath(id))) {
                bytes = in.readAllBytes();
            }
            GlbContainer glb = GlbContainer.parse(id, bytes);
            RigAsset rig = RigAsset.load(glb);
            assertFalse(MeshAsset.load(glb).primitives().isEmpty(), id);
            // The -1 limit keeps trailing empty parts, so "|" gives two empty strings and parts[1]
            // always exists.
            String[] parts = REQUIRED.getOrDefault(id, "|").split("\\|", -1);
            for (String node : parts[0].trim().split(" ")) {
                // Trimming and splitting an empty part yields a single empty string, which must be
                // skipped rather than looked up as a node.
                if (!node.isEmpty()) rig.requireNode(node);
            }
            for (String clip : parts[1].trim().split(" ")) {
                if (clip.isEmpty()) continue;
                String[] nd = clip.split(":");
                // For "blink:0.65" this compares 0.65f with the clip's duration exactly, with no
                // tolerance, so durations must match the float literal.
                assertEquals(Float.parseFloat(nd[1]), rig.clip(nd[0]).duration(), id + " " + clip);
            }
        }
    }
}
