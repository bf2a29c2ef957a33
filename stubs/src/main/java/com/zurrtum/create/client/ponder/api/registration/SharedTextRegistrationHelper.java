// Stand-in for Ponder's SharedTextRegistrationHelper: where a plugin adds text shared by its scenes.
package com.zurrtum.create.client.ponder.api.registration;

public interface SharedTextRegistrationHelper {
}
