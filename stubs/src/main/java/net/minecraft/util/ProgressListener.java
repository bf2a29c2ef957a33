// Stand-in for Minecraft's ProgressListener: progress reports of a long task such as saving.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface ProgressListener {
    void progressStartNoAbort(Component title);
}
