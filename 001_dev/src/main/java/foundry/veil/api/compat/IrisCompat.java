/*
 * Interface for querying shader state; static isLoaded here always returns false.
 */
package foundry.veil.api.compat;

public interface IrisCompat {

    static boolean isLoaded() {
        return false;
    }

    boolean areShadersLoaded();
}
