// Stand-in for Minecraft's PlayerAdvancements: one player's criteria met, and its listeners on the triggers.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, Set<String>> met = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Listens on the trigger of every criterion not yet met. */
    public void registerListeners(ServerAdvancementManager manager) {
        for (AdvancementHolder holder : manager.getAllAdvancements()) {
            holder.value().criteria().forEach((name, criterion) -> {
                if (!met(holder).contains(name)) listen(criterion, holder, name, true);
            });
        }
    }

    private static <T extends CriterionTriggerInstance> CriterionTrigger.Listener<T> listener(Criterion<T> c, AdvancementHolder holder, String name) {
        return new CriterionTrigger.Listener<>(c.triggerInstance(), holder, name);
    }

    private <T extends CriterionTriggerInstance> void listen(Criterion<T> c, AdvancementHolder holder, String name, boolean on) {
        if (on) c.trigger().addPlayerListener(this, listener(c, holder, name));
        else c.trigger().removePlayerListener(this, listener(c, holder, name));
    }

    private Set<String> met(AdvancementHolder holder) { return met.computeIfAbsent(holder, h -> new HashSet<>()); }

    /** Marks the criterion met and stops listening for it; false if it was met already or is unknown. */
    public boolean award(AdvancementHolder holder, String criterion) {
        Criterion<?> c = holder.value().criteria().get(criterion);
        if (c == null || !met(holder).add(criterion)) return false;
        listen(c, holder, criterion, false);
        return true;
    }

    /** Done when every criterion is met. */
    public boolean isDone(AdvancementHolder holder) { return met(holder).containsAll(holder.value().criteria().keySet()); }
}
