// Stand-in for Ponder's PonderSceneRegistry: loads the saved structures scenes start from.
package com.zurrtum.create.client.ponder.foundation.registration;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class PonderSceneRegistry {
    /** Scene playback is not run by the stand-in, so no schematic is loaded: null. */
    public static StructureTemplate loadSchematic(Identifier location) {
        return null;
    }
}
