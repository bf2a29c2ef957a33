/*
 * Hooks the mod into Mod Menu so its config button opens SampConfigScreen, with the current screen
 * as parent.
 */
package dev.samp.sampcoasters.client.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu → the in-game config screen. */
public final class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SampConfigScreen::new;
    }
}
