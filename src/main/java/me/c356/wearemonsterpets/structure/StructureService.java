package me.c356.wearemonsterpets.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.scene.Anchor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.joml.Vector3d;

/**
 * Turns a structure template into a {@link StructurePlan} or places it into a world.
 */
public final class StructureService {
    private StructureService() {
    }

    static HolderGetter<Block> blocks(MinecraftServer server) {
        return server.registryAccess().lookupOrThrow(Registries.BLOCK);
    }

    /** Finds the template and reports where it came from. */
    public static CompoundTag templateNbt(MinecraftServer server, String id, String[] sourceOut) {
        Optional<StructureTemplate> t = server.getStructureManager().get(
                Identifier.fromNamespaceAndPath("wearemonsterpets", id));
        // A template with zero width counts as missing and falls back to the stub.
        if (t.isPresent() && t.get().getSize().getX() > 0) {
            sourceOut[0] = "template";
            return t.get().save(new CompoundTag());
        }
        sourceOut[0] = "stub";
        return StubStructures.nbt(id);
    }

    public static StructurePlan plan(MinecraftServer server, String id) {
        String[] source = new String[1];
        CompoundTag tag = templateNbt(server, id, source);
        StructurePlan plan = StructurePlan.fromTemplateNbt(id, tag, blocks(server), source[0]);
        // Hand poses are calibrated for footprints up to 8x8; larger ones are only reported.
        if (plan.size().getX() > 8 || plan.size().getZ() > 8) {
            MonsterPetsMod.LOGGER.warn("Structure {} footprint {}x{} exceeds the 8x8 grip;"
                            + " hands are not scaled — grip needs calibration",
                    id, plan.size().getX(), plan.size().getZ());
        }
        if ("stub".equals(source[0])) {
            MonsterPetsMod.LOGGER.info("Structure {}: using TEMPORARY stub (no wearemonsterpets:{} template found)", id, id);
        }
        return plan;
    }

    /** Yaw 0 → NONE, so an unrotated anchor places the template as authored. */
    public static Rotation rotationFor(float yawDegrees) {
        // Yaw is rounded to the nearest quarter turn, and floorMod wraps negative values. For
        // example, -90 gives -1, which wraps to 3 (COUNTERCLOCKWISE_90), and 135 gives 2
        // (CLOCKWISE_180).
        return switch (Math.floorMod(Math.round(yawDegrees / 90f), 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Snaps the carry anchor to where the structure will be released, so the
     * carried preview and the placed structure cannot disagree.
     *
     * <p>Yaw is quantized to a quarter turn. Along each world axis the position
     * snaps to a block centre when the rotated footprint is odd there, and to a
     * block corner when it is even.
     */
    public static Anchor alignAnchor(Anchor anchor, int sx, int sz) {
        // For example, a yaw of 100 becomes 90 and a yaw of 40 becomes 0.
        float yaw = Math.round(anchor.yaw() / 90f) * 90f;
        // At 90 and 270 degrees the footprint's x and z swap in world space.
        boolean swapped = Math.floorMod(Math.round(yaw / 90f), 2) == 1;
        int wx = swapped ? sz : sx;
        int wz = swapped ? sx : sz;
        // For example, with sx=5 and sz=4 at yaw 0, an anchor of (10.7, 3.2) snaps to (10.5, 3.0).
        // Snapping an already snapped anchor leaves it unchanged.
        double x = Math.floor(anchor.x()) + (wx % 2 == 1 ? 0.5 : 0);
        double z = Math.floor(anchor.z()) + (wz % 2 == 1 ? 0.5 : 0);
        return new Anchor(x, Math.floor(anchor.y()), z, yaw);
    }

    /**
     * Template origin for a structure centred on {@code anchor}, at the anchor's block height.
     */
    public static BlockPos origin(Anchor anchor, int sx, int sz) {
        // The local offset puts the footprint's centre on the anchor. For example, sx=5 gives a
        // local x of -2. The height is replaced by the anchor's floored y.
        Vector3d c = anchor.toMatrix().transformPosition(new Vector3d(0.5 - sx / 2.0, 0.5, 0.5 - sz / 2.0));
        return BlockPos.containing(c.x, Math.floor(anchor.y()), c.z);
    }

    public record Placed(String id, BlockPos origin, Rotation rotation, BlockPos min, BlockPos max,
                         List<WorldMarker> markers) {
        public List<WorldMarker> markers(String kind) {
            return markers.stream().filter(m -> m.kind().equals(kind)).toList();
        }
    }

    public record WorldMarker(String kind, BlockPos pos, Direction facing) {
    }

    /** Places {@code id} into the world at {@code anchor}, replacing marker blocks with air. */
    public static Placed place(ServerLevel level, String id, Anchor anchor) {
        String[] source = new String[1];
        CompoundTag tag = templateNbt(level.getServer(), id, source);

        StructureTemplate template = new StructureTemplate();
        template.load(blocks(level.getServer()), tag);
        int sx = template.getSize().getX(), sz = template.getSize().getZ();
        anchor = alignAnchor(anchor, sx, sz);
        Rotation rot = rotationFor(anchor.yaw());
        BlockPos origin = origin(anchor, sx, sz);

        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rot).setIgnoreEntities(false);
        // Markers are collected in world positions under the same rotation before placement, while
        // the template still holds them.
        List<StructureTemplate.StructureBlockInfo> markers = template.filterBlocks(origin, settings, Blocks.STRUCTURE_BLOCK);
        // The random source is seeded from the id's hash, so placement randomness repeats for the
        // same id.
        template.placeInWorld(level, origin, origin, settings, RandomSource.create(id.hashCode()), Block.UPDATE_ALL);

        List<WorldMarker> out = new ArrayList<>();
        for (var info : markers) {
            level.setBlock(info.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // A missing nbt tag or metadata key gives an empty string.
            String meta = info.nbt() == null ? "" : info.nbt().getStringOr("metadata", "");
            // When parsing fails the marker is dropped, but its block has already been cleared to
            // air.
            StructurePlan.Marker m = StructurePlan.parseMarker(meta, BlockPos.ZERO);
            if (m != null) {
                // Horizontal facings turn with the structure.
                Direction facing = m.facing().getAxis().isHorizontal() ? rot.rotate(m.facing()) : m.facing();
                // info.pos() is already the transformed world position.
                out.add(new WorldMarker(m.kind(), info.pos(), facing));
            }
        }
        // The bounds are computed with the same settings and origin as the placement.
        BoundingBox box = template.getBoundingBox(settings, origin);
        MonsterPetsMod.LOGGER.info("Placed structure {} ({}) at {} rotation {} markers {}",
                id, source[0], origin, rot, out);
        return new Placed(id, origin, rot, new BlockPos(box.minX(), box.minY(), box.minZ()),
                new BlockPos(box.maxX(), box.maxY(), box.maxZ()), out);
    }
}
