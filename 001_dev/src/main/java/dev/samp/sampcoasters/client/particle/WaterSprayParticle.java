package dev.samp.sampcoasters.client.particle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Water or snow thrown off the track by splash and bobsled sections. */
@Environment(EnvType.CLIENT)
public class WaterSprayParticle extends SingleQuadParticle {

    protected WaterSprayParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd, sprite);
        // The server sends these with count 0, so the offsets are the motion: keep it as sent.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** Water spray; its sprites come from the water_spray particle definition. */
    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, RandomSource random) {
            return new WaterSprayParticle(level, x, y, z, xd, yd, zd, sprites.get(random));
        }
    }

    /** Snow spray; its sprites come from the snow_spray particle definition. */
    public record SnowProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, RandomSource random) {
            return new WaterSprayParticle(level, x, y, z, xd, yd, zd, sprites.get(random));
        }
    }
}
