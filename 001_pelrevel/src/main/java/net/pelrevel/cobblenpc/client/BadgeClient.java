/*
 * Sets up the client side of badges: the receiver for server replies, cleanup on disconnect,
 * editor entry points, and target pickers for conditions, dialogue actions and quest objectives.
 * request gives each outgoing call a random UUID and stores its send time and callback in PENDING.
 * When a reply carries that id, the entry is removed and the callback runs. Server-initiated
 * messages, recognised by the constant id tested in the receiver, are dispatched on their "open"
 * field instead. A disconnect drops every outstanding callback and resets the feature state.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeConditions;
import net.pelrevel.cobblenpc.badge.BadgeNetworking;
import net.pelrevel.cobblenpc.badge.BadgeVisualConfig;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.DialogueActionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.QuestObjectiveEditorRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class BadgeClient {
    /**
     * Send time, used for expiry, and the callback to run with the matching reply.
     */
    private record Pending(long time, Consumer<BadgeNetworking.Response> callback) {}
    /**
     * The receiver reads and changes this map only inside client().execute, so a reply is handled
     * on the client thread.
     */
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();

    public static void register() {
        BadgeFeatureClient.registerConfig();
        // The visual collection is registered only when its config is available. A LinkageError
        // from a core without the visual API leaves the static collection in use.
        if (BadgeVisualConfig.available()) {
            try {
                BadgeVisualClient.register();
            } catch (LinkageError missing) {
                CobbleNpcMod.LOGGER.warn("Core visual API unavailable; badge collection stays static", missing);
            }
        }
        ClientPlayNetworking.registerGlobalReceiver(BadgeNetworking.Response.ID,
                (response, context) -> context.client().execute(() -> {
            // Server messages, dispatched on "open": "feature" updates the feature state;
            // "ownership" goes to an open static case screen and to either the visual client or an
            // open editor; "earned" goes to the visual client only when the feature is enabled.
            // "edit" opens the editor, and any other value opens a case screen when the feature is
            // enabled.
            if (response.id().equals(new UUID(0L, 0L)) && response.success()) {
                com.google.gson.JsonObject json = JsonParser.parseString(response.json()).getAsJsonObject();
                if ("feature".equals(BadgeCatalog.text(json, "open"))) {
                    BadgeFeatureClient.state(json);
                    return;
                }
                if ("ownership".equals(BadgeCatalog.text(json, "open"))) {
                    com.google.gson.JsonObject owned = json.getAsJsonObject("owned");
                    net.minecraft.client.gui.screens.Screen current = net.minecraft.client.Minecraft.getInstance().screen;
                    if (current instanceof BadgeStaticCaseScreen simple) simple.onOwned(owned);
                    if (BadgeVisualConfig.available()) {
                        BadgeVisualClient.ownership(owned);
                    } else {
                        net.minecraft.client.gui.screens.Screen active = net.minecraft.client.Minecraft
                                .getInstance().screen;
                        if (active instanceof BadgeEditorScreen screen) screen.onOwned(owned);
                    }
                    return;
                }
                if ("earned".equals(BadgeCatalog.text(json, "open"))) {
                    if (BadgeFeatureClient.enabled() && BadgeVisualConfig.available()) BadgeVisualClient.earned(json);
                    return;
                }
                if ("edit".equals(BadgeCatalog.text(json, "open"))) {
                    Minecraft.getInstance().setScreen(new BadgeEditorScreen(""));
                } else if (BadgeFeatureClient.enabled()) {
                    Minecraft.getInstance().setScreen(BadgeVisualConfig.available()
                            ? new BadgeCaseScreen() : new BadgeStaticCaseScreen());
                }
                return;
            }
            // Before its callback runs, a normal reply that contains a catalog refreshes the
            // visual client's copy. Parse errors are ignored so the callback still runs.
            if (response.success() && BadgeVisualConfig.available()) {
                try {
                    com.google.gson.JsonObject data = JsonParser.parseString(response.json()).getAsJsonObject();
                    if (data.has("catalog")) {
                        BadgeVisualClient.catalog(new BadgeCatalog(data.getAsJsonObject("catalog")));
                    }
                } catch (RuntimeException ignored) {}
            }
            // Removing the entry means each callback runs at most once. Replies with unknown,
            // expired or cancelled ids are dropped.
            Pending pending = PENDING.remove(response.id());
            if (pending != null) pending.callback().accept(response);
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Callbacks from the old connection can never fire after the player reconnects.
            PENDING.clear(); BadgeFeatureClient.reset();
        });
        DochiClientEditorRegistry.register("cobble_npc:badges", (entity, document) ->
                Minecraft.getInstance().setScreen(new BadgeEditorScreen("")));
        // The source variant passes its mode to the editor; the plain one opens it with an empty
        // mode.
        DochiClientEditorRegistry.registerSource("cobble_npc:badges", (entity, document, mode) ->
                Minecraft.getInstance().setScreen(new BadgeEditorScreen(mode)));
        try {
            // Maps condition types to picker kinds: badge_count and badge_set_complete pick a set,
            // trophy_owned picks a trophy, and every other type picks a badge.
            for (String type : BadgeConditions.TYPES) {
                ConditionTargetPickerRegistry.register(type, (parent, current, selected) ->
                        openPicker(parent, current, type.equals("cobble_npc:badge_count")
                                || type.equals("cobble_npc:badge_set_complete") ? "set"
                                : type.equals("cobble_npc:trophy_owned") ? "trophy" : "badge", selected));
            }
        } catch (LinkageError oldCore) {
            CobbleNpcMod.LOGGER.warn("DRM Core condition target-picker API unavailable");
        }
        try {
            // Registers four actions: badge_give, badge_take, trophy_give and trophy_take. The
            // label shows the entry's name from the preview catalog when found, otherwise a
            // generic target or target_selected text.
            for (String kind : List.of("badge", "trophy")) {
                for (String op : List.of("give", "take")) {
                    DialogueActionTargetPickerRegistry.register("cobble_npc:" + kind + "_" + op,
                            "key", "badge.cobble_npc.target", current -> {
                        JsonObject entry = BadgeVisualConfig.available() ? BadgeVisualClient.previewCatalog().entry(current) : null;
                        if (entry != null) return BadgeCatalog.text(entry, "name");
                        return BadgeEditorScreen.tr(current.isBlank() ? "target" : "target_selected").getString();
                    }, (parent, current, selected) -> openPicker(parent, current, kind, selected));
                }
            }
        } catch (LinkageError oldCore) {
            CobbleNpcMod.LOGGER.warn("DRM action target-picker API unavailable; update the matching Core to select badge actions.");
        }
        // The objective stores the chosen id as target.badgeId. open copies the target, writes the
        // new id, puts it back and calls changed.
        QuestObjectiveEditorRegistry.register("cobble_npc:badge_earned", new QuestObjectiveEditorRegistry.Editor() {
            @Override public String labelKey() { return "badge.cobble_npc.target"; }
            @Override public String summary(JsonObject objective) { return Component.translatable(labelKey()).getString(); }
            @Override public String currentValue(JsonObject objective) {
                return BadgeCatalog.text(objective.getAsJsonObject("target"), "badgeId");
            }
            @Override public void open(net.minecraft.client.gui.screens.Screen parent, JsonObject objective, Runnable changed) {
                BadgeClient.openPicker(parent, currentValue(objective), "all", id -> {
                    JsonObject target = objective.has("target") ? objective.getAsJsonObject("target").deepCopy()
                            : new JsonObject();
                    target.addProperty("badgeId", id); objective.add("target", target); changed.run();
                });
            }
        });
    }

    public static void openPicker(net.minecraft.client.gui.screens.Screen parent, String current,
                                  String kind, Consumer<String> selected) {
        Minecraft.getInstance().setScreen(
                new BadgeChoiceScreen(parent, current, kind, selected));
    }

    /**
     * Drops entries older than 15 seconds. It then throws too_many_requests if 32 are still
     * outstanding, so the 33rd request within 15 seconds fails. The callback is stored before
     * sending so that a reply always finds it.
     */
    static UUID request(String action, String revision, String json, Consumer<BadgeNetworking.Response> callback) {
        long now = System.currentTimeMillis();
        PENDING.entrySet().removeIf(e -> now - e.getValue().time() > 15000L);
        if (PENDING.size() >= 32) throw new IllegalStateException("too_many_requests");
        UUID id = UUID.randomUUID();
        PENDING.put(id, new Pending(now, callback));
        ClientPlayNetworking.send(new BadgeNetworking.Request(id, action, revision, json));
        return id;
    }

    /**
     * A reply that arrives after cancelling is ignored. A null id is allowed.
     */
    static void cancel(UUID id) {
        if (id != null) PENDING.remove(id);
    }

    private BadgeClient() {}
}
