// Stand-in for Mod Menu's ModMenuApi: a mod's Mod Menu entry, found through the "modmenu" entrypoint.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
