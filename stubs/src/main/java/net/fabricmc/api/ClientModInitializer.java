// Stand-in for Fabric's ClientModInitializer: the client entrypoint a mod's fabric.mod.json names under "client".
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
