// Stand-in for Create's GirderBlock: the metal girder block, known here only as a type.
package com.zurrtum.create.content.decoration.girder;

import net.minecraft.world.level.block.Block;

public class GirderBlock extends Block {
    public GirderBlock(Properties properties) {
        super(properties);
    }
}
