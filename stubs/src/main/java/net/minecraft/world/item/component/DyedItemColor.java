// Stand-in for Minecraft's DyedItemColor: an item's dye colour component (RGB).
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
