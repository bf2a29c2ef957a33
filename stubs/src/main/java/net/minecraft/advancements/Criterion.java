// Stand-in for Minecraft's Criterion: a trigger with its parsed conditions.
package net.minecraft.advancements;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
}
