// Stand-in for Minecraft's BlockStateModel: a baked block model made of parts (Fabric's emitting model included).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public interface BlockStateModel extends FabricBlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> out);

    Material.Baked particleMaterial();
}
