// Stand-in for Minecraft's PlayerAdvancements: one player's criteria met (kept in the world folder's
// advancements/<uuid>.json), its listeners on the triggers, and the chat line when an advancement is completed.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerAdvancements {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
    private final ServerPlayer player;
    /** By advancement, the criteria met with when. */
    private final Map<AdvancementHolder, Map<String, String>> met = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    private Path file() {
        return player.server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(player.getUUID() + ".json");
    }

    /** On join: the criteria met in an earlier game are read from the player's file, then the rest are listened for. */
    public void load(ServerAdvancementManager manager) {
        if (Files.exists(file())) {
            try (Reader in = Files.newBufferedReader(file())) {
                JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> {
                    AdvancementHolder holder = e.getValue().isJsonObject() ? manager.get(Identifier.parse(e.getKey())) : null;
                    if (holder != null) e.getValue().getAsJsonObject().getAsJsonObject("criteria").entrySet().forEach(c -> {
                        if (holder.value().criteria().containsKey(c.getKey())) met(holder).put(c.getKey(), c.getValue().getAsString());
                    });
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        registerListeners(manager);
    }

    /** Writes each advancement with a criterion met: its criteria with when they were met, and whether it is done. */
    public void save() {
        JsonObject json = new JsonObject();
        met.forEach((holder, criteria) -> {
            if (criteria.isEmpty()) return;
            JsonObject progress = new JsonObject(), when = new JsonObject();
            criteria.forEach(when::addProperty);
            progress.add("criteria", when);
            progress.addProperty("done", isDone(holder));
            json.add(holder.id().toString(), progress);
        });
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Listens on the trigger of every criterion not yet met. */
    public void registerListeners(ServerAdvancementManager manager) {
        for (AdvancementHolder holder : manager.getAllAdvancements()) {
            holder.value().criteria().forEach((name, criterion) -> {
                if (!met(holder).containsKey(name)) listen(criterion, holder, name, true);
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

    private Map<String, String> met(AdvancementHolder holder) { return met.computeIfAbsent(holder, h -> new LinkedHashMap<>()); }

    /**
     * Marks the criterion met and stops listening for it; false if it was met already or is unknown. The one that
     * completes an advancement with a title is told to every player: "[title]" after the player's name.
     */
    public boolean award(AdvancementHolder holder, String criterion) {
        Criterion<?> c = holder.value().criteria().get(criterion);
        if (c == null || met(holder).putIfAbsent(criterion, ZonedDateTime.now().format(DATE)) != null) return false;
        listen(c, holder, criterion, false);
        if (isDone(holder) && holder.value().title() != null) {
            player.server.getPlayerList().broadcastSystemMessage(Component.translatable("chat.type.advancement." + holder.value().frame(),
                Component.literal(player.getPlainTextName()), Component.literal("[").append(holder.value().title()).append("]")), false);
        }
        return true;
    }

    /** Done when every criterion is met. */
    public boolean isDone(AdvancementHolder holder) { return met(holder).keySet().containsAll(holder.value().criteria().keySet()); }
}
