// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed (only the untransformed default here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
