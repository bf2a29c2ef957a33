// Stand-in for Create's catnip ScreenOpener: opens a screen on the client.
package com.zurrtum.create.client.catnip.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ScreenOpener {
    public static void open(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }
}
