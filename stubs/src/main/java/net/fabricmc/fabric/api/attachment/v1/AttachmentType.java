// Stand-in for Fabric API's AttachmentType: the key of a value attached to a game object, with how it persists.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public record AttachmentType<A>(Identifier identifier, @Nullable Codec<A> persistenceCodec, boolean copyOnDeath) {
}
