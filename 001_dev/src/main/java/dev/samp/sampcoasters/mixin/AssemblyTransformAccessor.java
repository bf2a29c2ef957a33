package dev.samp.sampcoasters.mixin;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@code angle} field of {@link SubLevelAssemblyHelper.AssemblyTransform} as its
 * quarter-turn step count.
 */
@Mixin(SubLevelAssemblyHelper.AssemblyTransform.class)
public interface AssemblyTransformAccessor {

    /**
     * The returned value is a step count, not degrees; for example, 2 means a half turn.
     */
    @Accessor("angle")
    int getQuarterTurnSteps();
}
