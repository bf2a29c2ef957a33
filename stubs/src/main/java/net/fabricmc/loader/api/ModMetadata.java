// Stand-in for Fabric Loader's ModMetadata: the id, version and name read from a fabric.mod.json.
package net.fabricmc.loader.api;

public interface ModMetadata {
    String getId();

    Version getVersion();

    String getName();
}
