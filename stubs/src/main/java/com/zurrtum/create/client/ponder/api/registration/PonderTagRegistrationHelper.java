// Stand-in for Ponder's PonderTagRegistrationHelper: where a plugin adds Ponder tags.
package com.zurrtum.create.client.ponder.api.registration;

public interface PonderTagRegistrationHelper<T> {
}
