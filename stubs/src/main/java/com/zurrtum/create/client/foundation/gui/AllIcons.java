// Stand-in for Create's AllIcons: the 16-pixel icons Create's buttons show.
package com.zurrtum.create.client.foundation.gui;

public enum AllIcons {
    I_CONFIG_OPEN, I_CONFIRM, I_REFRESH, I_TRASH
}
