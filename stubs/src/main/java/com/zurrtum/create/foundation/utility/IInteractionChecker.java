// Stand-in for Create's IInteractionChecker: something that decides whether a player may still use it.
package com.zurrtum.create.foundation.utility;

import net.minecraft.world.entity.player.Player;

public interface IInteractionChecker {
    boolean canPlayerUse(Player player);
}
