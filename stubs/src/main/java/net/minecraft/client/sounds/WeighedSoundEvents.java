// Stand-in for Minecraft's WeighedSoundEvents: the weighted variants of one sound event.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
