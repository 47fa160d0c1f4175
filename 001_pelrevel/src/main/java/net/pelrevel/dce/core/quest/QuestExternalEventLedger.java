package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Makes outside events count exactly once. A caller reserves a ticket for a stream, does its own
 * work, and then claims the ticket with the event; a ticket can be claimed once, so a replayed or
 * duplicated event is refused. Tickets live in the player's saved quest data, so a ticket issued
 * before a restart can still be claimed after it.
 */
public final class QuestExternalEventLedger {
    private static final String KEY = "externalEvents";

    private QuestExternalEventLedger() {
    }

    /** A new ticket for the stream, counting up from 1 per stream. */
    public static long issue(JsonObject playerRoot, String stream) {
        JsonObject ledger = ledger(playerRoot, stream);
        long ticket = QuestJson.longValue(ledger, "next", 1L);
        ledger.addProperty("next", ticket + 1L);
        JsonArray open = QuestJson.array(ledger, "open");
        open.add(ticket);
        ledger.add("open", open);
        store(playerRoot, stream, ledger);
        return ticket;
    }

    /** True the first time an issued ticket is claimed; false for unknown or used tickets. */
    public static boolean claim(JsonObject playerRoot, String stream, long ticket) {
        JsonObject ledger = ledger(playerRoot, stream);
        JsonArray open = QuestJson.array(ledger, "open");
        for (int index = 0; index < open.size(); index++) {
            JsonElement value = open.get(index);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() && value.getAsLong() == ticket) {
                open.remove(index);
                ledger.add("open", open);
                store(playerRoot, stream, ledger);
                return true;
            }
        }
        return false;
    }

    private static JsonObject ledger(JsonObject playerRoot, String stream) {
        return QuestJson.object(QuestJson.object(playerRoot, KEY), key(stream));
    }

    private static void store(JsonObject playerRoot, String stream, JsonObject ledger) {
        JsonObject streams = QuestJson.object(playerRoot, KEY);
        streams.add(key(stream), ledger);
        playerRoot.add(KEY, streams);
    }

    private static String key(String stream) {
        if (stream == null || stream.isBlank()) throw new IllegalArgumentException("Invalid external event stream");
        return stream.trim();
    }
}
