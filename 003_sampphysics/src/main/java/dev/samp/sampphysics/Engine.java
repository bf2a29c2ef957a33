/*
 * Holds the library's mod id and logger.
 */
package dev.samp.sampphysics;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's name, log and ids.
 */
public final class Engine {
    public static final String MOD_ID = "sampphysics";
    public static final Logger LOGGER = LoggerFactory.getLogger("SampPhysics");

    private Engine() {
    }

    /**
     * Makes ids in the library's namespace; idOf("x") gives sampphysics:x.
     */
    public static Identifier idOf(final String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
