// Stand-in for Minecraft's MoverType: what moves an entity (only its own motion here).
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
