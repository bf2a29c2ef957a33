// Stand-in for Minecraft's BlockAndTintGetter: a block view with light, shading and biome tints for rendering
// (getBiomeFabric and hasBiomes are Fabric's additions).
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

public interface BlockAndTintGetter extends BlockAndLightGetter {
    CardinalLighting cardinalLighting();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    default Holder<Biome> getBiomeFabric(BlockPos pos) {
        return null;
    }

    default boolean hasBiomes() {
        return false;
    }
}
