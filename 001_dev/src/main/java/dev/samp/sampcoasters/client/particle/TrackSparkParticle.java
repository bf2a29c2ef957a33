/*
 * A spark particle that reuses the spray particle's behaviour, including keeping the sent velocity
 * as its motion. It differs only in the sprites its provider hands it.
 */
package dev.samp.sampcoasters.client.particle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Spark thrown where a cart snaps back onto the track; sent and moving as the spray is. */
@Environment(EnvType.CLIENT)
public class TrackSparkParticle extends WaterSprayParticle {

    protected TrackSparkParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd, sprite);
    }

    /**
     * Holds the sprite set for this particle type; each new spark picks one random sprite from it.
     */
    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, RandomSource random) {
            return new TrackSparkParticle(level, x, y, z, xd, yd, zd, sprites.get(random));
        }
    }
}
