// Stand-in for Create's CreateLang: Create's translated texts, under the "create." key prefix.
package com.zurrtum.create.client.foundation.utility;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class CreateLang {
    public static MutableComponent translateDirect(String key, Object... args) {
        return Component.translatable("create." + key, args);
    }
}
