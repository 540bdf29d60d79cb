package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.animation.GlbContainer;
import me.c356.wearemonsterpets.animation.MeshAsset;
import me.c356.wearemonsterpets.animation.RigAsset;
import me.c356.wearemonsterpets.assets.AssetIds;
import me.c356.wearemonsterpets.client.render.gpu.GpuGlbModel;

import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Parses every model GLB and materialises it as a {@link ClientGlbModel}.
 *
 * <p>Texture decoding runs on the resource reload worker alongside GLB parsing, deduplicated by
 * image content hash, and the main-thread apply step only registers the finished textures with
 * the engine. In the GPU path the geometry is staged there as well, so the apply step is limited
 * to buffer uploads.
 *
 * <p>A model that fails to load is reported and skipped; the other models still load.
 */
public final class GlbModelCache extends SimpleReloadListener<GlbModelCache.Prepared> {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("wearemonsterpets", "glb_models");
    public static final GlbModelCache INSTANCE = new GlbModelCache();

    /** Parsed GLB and staged geometry, assembled off-thread. */
    record PreparedModel(
        String assetId,
        RigAsset rig,
        MeshAsset mesh,
        List<String> materialImageSha,
        GpuGlbModel.Staged staged
    ) {}

    public record Prepared(
        List<PreparedModel> models,
        Map<String, GlbTexture.Decoded> textures,
        List<String> errors,
        boolean gpu
    ) {}

    /**
     * Replaced wholesale by an immutable copy, so readers on other threads see either the old map
     * or the new one, never a partly built one.
     */
    private volatile Map<String, ClientGlbModel> models = Map.of();
    private final Set<Identifier> registeredTextures = new HashSet<>();
    /**
     * Asset ids that get has already logged as missing, so each is logged once. Cleared on every
     * apply.
     */
    private final Set<String> reportedMissing = new HashSet<>();
    private volatile List<String> lastErrors = List.of();
    /**
     * The white texture is registered once for the life of the instance. It is not in
     * registeredTextures, so reloads never release it.
     */
    private boolean whiteRegistered;

    private GlbModelCache() {
    }

    @Override
    protected Prepared prepare(PreparableReloadListener.SharedState state) {
        ResourceManager rm = state.resourceManager();
        List<PreparedModel> out = new ArrayList<>();
        Map<String, GlbTexture.Decoded> textures = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        long t0 = System.nanoTime();
        // Read once per reload and carried in Prepared, so apply agrees with prepare on whether
        // geometry was staged even if the setting changes in between.
        boolean gpu = RenderMode.gpu();

        // "<id>_blood" assets are the animal's own rig carrying the bleeding texture. They
        // are OPTIONAL, so a missing one is silent, and a structurally incompatible one is
        // dropped (the base model keeps rendering) and reported; the base models are never
        // compared against themselves.
        List<String> ids = new ArrayList<>(AssetIds.ALL);
        for (String base : AssetIds.BLOOD_READY) {
            ids.add(base + "_blood");
        }

        for (String id : ids) {
            Identifier rl = Identifier.fromNamespaceAndPath("wearemonsterpets", AssetIds.resourcePath(id));
            try {
                Optional<Resource> res = rm.getResource(rl);
                if (res.isEmpty()) {
                    // A missing "<id>_blood" variant is normal -- only base models are required.
                    if (!id.endsWith("_blood")) {
                        errors.add("[" + id + "] missing resource " + rl);
                    }
                    continue;
                }
                byte[] bytes;
                try (InputStream in = res.get().open()) {
                    bytes = in.readAllBytes();
                }
                GlbContainer glb = GlbContainer.parse(id, bytes);
                RigAsset rig = RigAsset.load(glb);
                MeshAsset mesh = MeshAsset.load(glb);
                List<String> matSha = new ArrayList<>();
                for (MeshAsset.Material m : mesh.materials()) {
                    // A negative index means no base colour image. The null keeps matSha aligned
                    // index by index with mesh.materials().
                    if (m.baseColorImage() < 0) {
                        matSha.add(null);
                        continue;
                    }
                    MeshAsset.Image img = mesh.images().get(m.baseColorImage());
                    matSha.add(img.sha256());
                    // Keyed by content hash, so an image shared by several models is decoded only
                    // once.
                    if (!textures.containsKey(img.sha256())) {
                        // Up to 12 mip levels.
                        textures.put(img.sha256(), GlbTexture.decode(id + "/" + img.name(), img.bytes(), 12));
                    }
                }
                // Staged after the textures decode, so a failed decode leaves no geometry behind.
                GpuGlbModel.Staged staged = gpu ? GpuGlbModel.stage(rig, mesh) : null;
                out.add(new PreparedModel(id, rig, mesh, matSha, staged));
            } catch (Exception e) {
                errors.add("[" + id + "] " + e.getMessage());
                MonsterPetsMod.LOGGER.error("Failed to load GLB asset {} from {}", id, rl, e);
            }
        }
        // Reject structurally incompatible bloody variants individually; the base survives.
        Map<String, RigAsset> rigs = new HashMap<>();
        for (PreparedModel pm : out) {
            rigs.put(pm.assetId(), pm.rig());
        }
        out.removeIf(pm -> {
            if (!pm.assetId().endsWith("_blood")) {
                return false;
            }
            // Strips the suffix, e.g. "x_blood" gives "x".
            String baseId = pm.assetId().substring(0, pm.assetId().length() - "_blood".length());
            String why = rigMismatch(rigs.get(baseId), pm.rig());
            if (why != null) {
                errors.add("[" + pm.assetId() + "] ignored: " + why);
                if (pm.staged() != null) {
                    // A rejected variant never reaches apply, so its staged geometry is closed
                    // here.
                    pm.staged().close();
                }
                return true;
            }
            MonsterPetsMod.LOGGER.info("WeAreMonsterPets: bloody variant {} loaded", pm.assetId());
            return false;
        });

        MonsterPetsMod.LOGGER.info("WeAreMonsterPets GLB prepare: {} models, {} unique base textures in {} ms",
            out.size(), textures.size(), (System.nanoTime() - t0) / 1_000_000);
        return new Prepared(out, textures, errors, gpu);
    }

    @Override
    protected void apply(Prepared prepared, PreparableReloadListener.SharedState state) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();

        // Free the previous generation.
        for (ClientGlbModel old : this.models.values()) {
            old.close();
        }
        this.models = Map.of();
        for (Identifier old : this.registeredTextures) {
            tm.release(old);
        }
        this.registeredTextures.clear();

        if (!this.whiteRegistered) {
            NativeImage white = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
            white.setPixelABGR(0, 0, 0xFFFFFFFF);
            tm.register(MonsterPetsRenderTypes.WHITE, new DynamicTexture(() -> "wearemonsterpets white", white));
            this.whiteRegistered = true;
        }

        Map<String, Identifier> texIds = new HashMap<>();
        for (Map.Entry<String, GlbTexture.Decoded> e : prepared.textures().entrySet()) {
            // Named by content hash, so identical images share one texture.
            Identifier id = Identifier.fromNamespaceAndPath("wearemonsterpets", "glb/tex_" + e.getKey().substring(0, 16));
            // Each Decoded is consumed exactly once. Its CPU images are closed as soon as
            // GlbTexture has written them.
            try (GlbTexture.Decoded decoded = e.getValue()) {
                tm.register(id, new GlbTexture(decoded));
            }
            this.registeredTextures.add(id);
            texIds.put(e.getKey(), id);
        }

        Map<String, ClientGlbModel> next = new HashMap<>();
        long gpuBytes = 0;
        for (PreparedModel pm : prepared.models()) {
            List<Identifier> matTex = new ArrayList<>();
            for (String sha : pm.materialImageSha()) {
                // A null hash means no image. Every other hash was decoded in prepare, so it
                // resolves.
                matTex.add(sha == null ? null : texIds.get(sha));
            }
            ClientGlbModel model = new ClientGlbModel(pm.assetId(), pm.rig(), pm.mesh(), matTex);
            if (pm.staged() != null) {
                // try-with-resources closes the staged buffers whether or not the upload succeeds.
                try (GpuGlbModel.Staged staged = pm.staged()) {
                    model.attachGpu(GpuGlbModel.upload(pm.assetId(), pm.rig(), staged, matTex));
                    gpuBytes += model.gpu().gpuBytes();
                } catch (RuntimeException e) {
                    // One model must not block the reload. It falls back to the CPU path, so it
                    // still renders.
                    MonsterPetsMod.LOGGER.error("Failed to upload GLB {} to video memory; it is drawn on the CPU", pm.assetId(), e);
                }
            }
            next.put(pm.assetId(), model);
        }
        MonsterPetsMod.LOGGER.info("WeAreMonsterPets GLB apply: renderer {}, {} models, geometry in video memory {} MB",
            prepared.gpu() ? "gpu" : "cpu", next.size(), String.format(Locale.ROOT, "%.1f", gpuBytes / 1_048_576.0));
        // Published only after every model is built.
        this.models = Map.copyOf(next);
        this.lastErrors = List.copyOf(prepared.errors());
        // Lets ids that are still missing after this reload be logged once more.
        this.reportedMissing.clear();
        for (String err : prepared.errors()) {
            MonsterPetsMod.LOGGER.error("WeAreMonsterPets GLB error: {}", err);
        }
    }

    /**
     * Why {@code variant} cannot stand in for {@code base}, or null if it can. Node names and
     * parents are compared index by index, and every clip of the base must exist on the variant.
     */
    static String rigMismatch(RigAsset base, RigAsset variant) {
        if (base == null) {
            return "base model is not loaded";
        }
        if (base.nodeCount() != variant.nodeCount()) {
            return "node count " + variant.nodeCount() + " != " + base.nodeCount();
        }
        for (int i = 0; i < base.nodeCount(); i++) {
            if (!base.node(i).name().equals(variant.node(i).name())
                || base.node(i).parent() != variant.node(i).parent()) {
                return "node " + i + " '" + variant.node(i).name() + "' differs from '" + base.node(i).name() + "'";
            }
        }
        for (String clip : base.clips().keySet()) {
            if (!variant.hasClip(clip)) {
                return "missing clip " + clip;
            }
        }
        return null;
    }

    /**
     * Returns null when the id is not loaded. Callers draw a substitute in that case.
     */
    public ClientGlbModel get(String assetId) {
        ClientGlbModel m = this.models.get(assetId);
        // add returns false for an id already reported, which suppresses repeat logging.
        if (m == null && this.reportedMissing.add(assetId)) {
            MonsterPetsMod.LOGGER.error("WeAreMonsterPets: model '{}' is not loaded (see earlier GLB errors); drawing debug box instead", assetId);
        }
        return m;
    }

    public boolean has(String assetId) {
        return this.models.containsKey(assetId);
    }

    public Map<String, ClientGlbModel> all() {
        return this.models;
    }

    public List<String> errors() {
        return this.lastErrors;
    }
}
