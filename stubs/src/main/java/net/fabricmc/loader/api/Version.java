// Stand-in for Fabric Loader's Version: a mod's version as written, comparable to others.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();
}
