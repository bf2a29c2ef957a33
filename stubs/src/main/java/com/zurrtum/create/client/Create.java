// Stand-in for Create's client main class: client-side handlers.
package com.zurrtum.create.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Create {
    public static final ValueSettingsHandler VALUE_SETTINGS_HANDLER = new ValueSettingsHandler();

    /** Shows hints beside the crosshair for value settings. */
    public static class ValueSettingsHandler {
        /** The stand-in draws no HUD, so the tip is not shown. */
        public void showHoverTip(Minecraft mc, List<? extends Component> tip) {
        }
    }
}
