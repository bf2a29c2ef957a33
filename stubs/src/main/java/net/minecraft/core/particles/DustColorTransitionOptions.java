// Stand-in for Minecraft's DustColorTransitionOptions: a dust particle fading between two colours.
package net.minecraft.core.particles;

public record DustColorTransitionOptions(int fromColor, int toColor, float scale) implements ParticleOptions {
    @Override public ParticleType<?> getType() { return ParticleTypes.DUST_COLOR_TRANSITION; }
}
