/*
 * Handles badge visual actions that take and return JSON, and pushes unrequested visual events to
 * players. handle parses the payload once and switches on the action name. It returns a JSON
 * result, or throws IllegalArgumentException with a short code for an unknown action, role or
 * event. earned and ownershipChanged each build an event object whose open property says which
 * kind it is, add the player's current ownership snapshot, and send it as a
 * BadgeNetworking.Response.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.minecraft.server.level.ServerPlayer;

/** Server-side visual actions and acquisition notifications. */
public final class BadgeVisualService {
    public static JsonObject handle(String action, String revision, String payload) throws Exception {
        // A blank payload becomes an empty object, so lookups on p see missing keys. A non-blank
        // payload that is not a JSON object throws here, before any action runs. This includes
        // v_save, which itself uses the raw string.
        JsonObject p = payload.isBlank() ? new JsonObject() : JsonParser.parseString(payload).getAsJsonObject();
        return switch (action) {
            case "v_case" -> {
                BadgeCatalog catalog = BadgeRepository.catalog();
                JsonObject set = catalog.set(BadgeCatalog.text(p, "set"));
                if (set == null || !BadgeCatalog.enabled(set)) throw new IllegalArgumentException("badge_missing");
                JsonObject result = new JsonObject();
                // Produces one gui_<context> entry per display context, each rendered from the
                // whole catalog JSON and the chosen set.
                for (String context : BadgeDisplayOptions.CONTEXTS) {
                    result.add("gui_" + context, BadgePresentationLibrary.gui(catalog.json, set, context));
                }
                yield result;
            }
            case "v_load" -> {
                boolean battle = "battle".equals(BadgeCatalog.text(p, "source"));
                JsonObject profile = battle ? BadgePresentationLibrary.importBattle(BadgeCatalog.text(p, "id"))
                        : BadgePresentationLibrary.load(BadgeCatalog.text(p, "id")).json();
                // Battle imports report zero usages. Library profiles get their count from
                // BadgePresentationLibrary.usages for the same id.
                profile.addProperty("_usageCount", battle ? 0 : BadgePresentationLibrary.usages(BadgeCatalog.text(p, "id")));
                yield profile;
            }
            case "v_save" -> BadgePresentationLibrary.save(revision, payload);
            case "v_layout" -> BadgeEditorDocuments.load(p);
            case "v_list" -> BadgePresentationLibrary.list();
            case "v_guis" -> {
                String type = BadgeCatalog.text(p, "role");
                if (!List.of("case", "detail", "acquire").contains(type)) throw new IllegalArgumentException("badge_gui_type");
                JsonArray entries = new JsonArray();
                // Scans at most the first 512 stored GUI ids and skips bodies over 128000
                // characters. Any load or parse failure is swallowed, so a bad file only drops its
                // own id. An id is listed when its guiType equals BadgeGuiDefinitions.type for the
                // requested role.
                for (String id : ServerJsonStorage.list("gui").stream().limit(512L).toList()) {
                    try {
                        String body = ServerJsonStorage.load("gui", id);
                        if (body.length() > 128000) continue;
                        if (BadgeGuiDefinitions.type(type).equals(BadgeCatalog.text(
                                JsonParser.parseString(body).getAsJsonObject(), "guiType"))) {
                            entries.add(id);
                        }
                    } catch (Exception ignored) {
                    }
                }
                JsonObject result = new JsonObject();
                result.add("entries", entries);
                yield result;
            }
            case "v_view" -> {
                String event = BadgeCatalog.text(p, "event");
                if (!BadgeVisualConfig.EVENTS.contains(event)) throw new IllegalArgumentException("badge_event");
                yield BadgePresentationLibrary.view(BadgeCatalog.text(p, "id"), event);
            }
            default -> throw new IllegalArgumentException("badge_visual_action");
        };
    }

    public static void earned(ServerPlayer player, String id, String eventId) {
        // Sends nothing when visuals are unavailable. Otherwise any failure in lookup, view
        // building or sending is logged as a warning and not rethrown, so the caller's award flow
        // continues.
        if (!BadgeVisualConfig.available()) return;
        try {
            BadgeCatalog catalog = BadgeRepository.catalog();
            JsonObject entry = catalog.entry(id);
            JsonObject set = catalog.owner(id);
            JsonObject visual = BadgePresentationLibrary.view(id, "acquire");
            visual.addProperty("open", "earned");
            visual.addProperty("eventId", eventId);
            // The catalog entry is deep-copied so the outgoing tree does not hold the catalog's
            // own object.
            visual.add("entry", entry.deepCopy());
            visual.addProperty("setName", BadgeCatalog.text(set, "name"));
            visual.add("owned", BadgeOwnership.snapshot(player));
            ServerPlayNetworking.send(player, new BadgeNetworking.Response(new UUID(0, 0), true, "", visual.toString()));
        } catch (Exception exception) {
            CobbleNpcMod.LOGGER.warn("Badge acquired; visual notification unavailable for {}", id, exception);
        }
    }

    public static void ownershipChanged(ServerPlayer player) {
        // Unlike earned, this neither checks BadgeVisualConfig.available() nor catches exceptions,
        // so failures reach the caller.
        JsonObject event = new JsonObject();
        event.addProperty("open", "ownership");
        event.add("owned", BadgeOwnership.snapshot(player));
        ServerPlayNetworking.send(player, new BadgeNetworking.Response(new UUID(0, 0), true, "", event.toString()));
    }

    private BadgeVisualService() {}
}
