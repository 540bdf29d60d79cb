// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: templates by id.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Path generatedDir;

    /** Host: templates come from {@code <world>/generated/<namespace>/structures/<path>.nbt}; no data packs. */
    public StructureTemplateManager(Path generatedDir) {
        this.generatedDir = generatedDir;
    }

    public Optional<StructureTemplate> get(Identifier id) {
        // Each call rereads the file with no cache, and read errors throw, whereas vanilla caches
        // templates and treats failed loads as empty.
        try {
            CompoundTag tag = NbtIo.read(generatedDir.resolve(id.getNamespace()).resolve("structures")
                    .resolve(id.getPath() + ".nbt"));
            if (tag == null) return Optional.empty();
            StructureTemplate t = new StructureTemplate();
            t.load(BuiltInRegistries.BLOCK, tag);
            return Optional.of(t);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
