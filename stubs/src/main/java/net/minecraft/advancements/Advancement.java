// Stand-in for Minecraft's Advancement: its named criteria, and the title and frame (task, goal, challenge) its
// completion is announced in chat with (no title: no display, or one not announced).
package net.minecraft.advancements;

import java.util.Map;

import net.minecraft.network.chat.Component;

public record Advancement(Map<String, Criterion<?>> criteria, Component title, String frame) {
}
