/*
 * Exposes the Fabric loader's environment type as a static constant, read once at class load.
 */
package net.neoforged.fml.loading;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public final class FMLEnvironment {
    public static final EnvType dist = FabricLoader.getInstance().getEnvironmentType();

    private FMLEnvironment() {
    }
}
