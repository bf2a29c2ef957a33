// Stand-in for Create's FakePlayerHandler: tells machine-driven players from real ones.
package com.zurrtum.create.api.entity;

import net.minecraft.world.entity.player.Player;

public class FakePlayerHandler {
    /** The stand-in host has no machine-driven (fake) players. */
    public static boolean has(Player player) {
        return false;
    }
}
