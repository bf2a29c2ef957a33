// Stand-in for Minecraft's MoverType: what moves an entity (its own movement here).
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
