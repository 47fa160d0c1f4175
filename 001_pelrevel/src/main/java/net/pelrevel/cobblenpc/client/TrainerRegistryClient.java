/*
 * Caches the server's trainer registry list on the client and turns registry keys into display
 * text. Every entry point first calls checkConnection, which clears the entries, the pending
 * request and the loaded flag whenever Minecraft's current connection object differs from the one
 * seen last. refresh sends a "list" request tagged with a fresh UUID, receive accepts only the
 * response carrying that UUID, and accept parses its JSON into the entry list.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.quest.TrainerRegistry;
import net.pelrevel.cobblenpc.quest.TrainerRegistryNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client-side cache of the server trainer registry, reset whenever the connection changes. */
final class TrainerRegistryClient {
    private static Object connection;
    private static List<TrainerRegistry.Entry> entries = List.of();
    /**
     * Id of the outstanding request; replies with any other id are ignored.
     */
    private static UUID pending;
    /**
     * Time of the last send in milliseconds, used by both throttles in refresh.
     */
    private static long requestedAt;
    private static boolean loaded;

    private TrainerRegistryClient() {}

    private static void checkConnection() {
        Object current = Minecraft.getInstance().getConnection();
        if (current != connection) {
            connection = current;
            entries = List.of();
            pending = null;
            requestedAt = 0L;
            loaded = false;
        }
    }

    static void ensureLoaded() {
        checkConnection();
        if (!loaded) refresh();
    }

    static void refresh() {
        checkConnection();
        long now = System.currentTimeMillis();
        // While a request is outstanding, no new one is sent for 10 seconds; after that a fresh id
        // replaces it, and a late reply to the old id is dropped.
        if (pending != null && now - requestedAt < 10_000L) return;
        // At most one send per second, and none while the request channel cannot send.
        if (now - requestedAt < 1_000L || !ClientPlayNetworking.canSend(TrainerRegistryNetworking.Request.ID)) return;
        pending = UUID.randomUUID();
        requestedAt = now;
        ClientPlayNetworking.send(new TrainerRegistryNetworking.Request(pending, "list", "", "", "", ""));
    }

    static void receive(TrainerRegistryNetworking.Response response) {
        checkConnection();
        // A failed response clears pending but leaves loaded false, so the next ensureLoaded asks
        // again.
        if (!response.requestId().equals(pending)) return;
        pending = null;
        if (response.success()) accept(response.json());
    }

    static void accept(String json) {
        checkConnection();
        var values = new ArrayList<TrainerRegistry.Entry>();
        // Expects an object with an "entries" array whose rows hold string key, trainerId and
        // displayName fields.
        for (JsonElement raw : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("entries")) {
            JsonObject row = raw.getAsJsonObject();
            values.add(new TrainerRegistry.Entry(row.get("key").getAsString(),
                    row.get("trainerId").getAsString(), row.get("displayName").getAsString()));
        }
        entries = List.copyOf(values);
        loaded = true;
    }

    static String label(String key) {
        checkConnection();
        if (key == null || key.isBlank()) return Component.translatable("screen.cobble_npc.registry.none").getString();
        // Returns the trainerId of the first entry with this key; with no match, it gives the
        // "unavailable" text once loaded and the "loading" text before that.
        return entries.stream().filter(entry -> entry.key().equals(key)).map(TrainerRegistry.Entry::trainerId)
                .findFirst().orElseGet(() -> Component.translatable("screen.cobble_npc.registry."
                        + (loaded ? "unavailable" : "loading")).getString());
    }
}
