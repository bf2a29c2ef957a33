// Stand-in for Fabric Loader's ModMetadata: the id, version, name and contact links read from a fabric.mod.json.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ContactInformation;

public interface ModMetadata {
    String getId();

    Version getVersion();

    String getName();

    ContactInformation getContact();
}
