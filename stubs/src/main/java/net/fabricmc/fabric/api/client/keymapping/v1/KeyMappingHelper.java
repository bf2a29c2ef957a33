// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's; each mapping only once.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final Set<KeyMapping> KEYS = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        if (!KEYS.add(key)) throw new IllegalArgumentException("Key mapping " + key + " is already registered");
        return key;
    }
}
