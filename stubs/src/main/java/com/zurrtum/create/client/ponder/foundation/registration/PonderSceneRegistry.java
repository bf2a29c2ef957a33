// Stand-in for Ponder's PonderSceneRegistry: loads the saved structures scenes start from.
package com.zurrtum.create.client.ponder.foundation.registration;

import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

public class PonderSceneRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The structure saved at assets/(namespace)/ponder/(path).nbt; a missing or unreadable file reads as an empty one. */
    public static StructureTemplate loadSchematic(Identifier location) {
        StructureTemplate template = new StructureTemplate();
        String path = "/assets/" + location.getNamespace() + "/ponder/" + location.getPath() + ".nbt";
        // Read from the classpath, so resource packs cannot supply it, unlike Ponder, which loads
        // schematics through the client resource manager.
        try (InputStream in = PonderSceneRegistry.class.getResourceAsStream(path)) {
            if (in == null) {
                LOGGER.warn("Ponder schematic missing: {}", path);
                return template;
            }
            template.load(BuiltInRegistries.BLOCK, NbtIo.read(new DataInputStream(new GZIPInputStream(in))));
        } catch (IOException e) {
            LOGGER.error("Failed to read ponder schematic: {}", path, e);
        }
        return template;
    }
}
