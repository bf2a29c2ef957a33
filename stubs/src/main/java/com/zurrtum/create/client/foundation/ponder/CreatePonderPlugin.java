// Stand-in for Create's CreatePonderPlugin: Create's own Ponder plugin (its scenes are not part of the stand-in).
package com.zurrtum.create.client.foundation.ponder;

import com.zurrtum.create.client.ponder.api.PonderPlugin;

public class CreatePonderPlugin implements PonderPlugin {
    @Override
    public String getModId() {
        return "create";
    }
}
