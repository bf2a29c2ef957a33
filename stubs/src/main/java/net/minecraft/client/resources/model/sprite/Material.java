// Stand-in for Minecraft's Material: a texture in an atlas; Baked is it resolved to its sprite.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier atlasLocation, Identifier texture) {
    public record Baked(TextureAtlasSprite sprite) {
    }
}
