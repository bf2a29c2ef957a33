// Stand-in for Minecraft's Leashable: an entity that can be held on a lead.
package net.minecraft.world.entity;

public interface Leashable {
    void removeLeash();

    Entity getLeashHolder();
}
