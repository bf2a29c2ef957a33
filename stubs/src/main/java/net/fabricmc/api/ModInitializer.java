// Stand-in for Fabric's ModInitializer: the common entrypoint a mod's fabric.mod.json names under "main".
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
