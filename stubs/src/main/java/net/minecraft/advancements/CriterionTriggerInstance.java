// Stand-in for Minecraft's CriterionTriggerInstance: the conditions of one advancement criterion.
package net.minecraft.advancements;

import net.minecraft.world.level.storage.loot.ValidationContextSource;

public interface CriterionTriggerInstance {
    void validate(ValidationContextSource context);
}
