/*
 * Keeps one player's phone data in a single Gson object: contacts keyed by id, a call log, a
 * pending queue, a message list and settings. The constructor accepts any string, starts from an
 * empty document when it cannot use it, and then repairs each section so the accessors can cast
 * without checks. The mutators enforce caps on contacts, logs, pending items, and messages per
 * contact and in total. encode drops the oldest messages when the serialized text exceeds 256 KiB.
 * Stored event, battle and message ids are checked so repeating a call does not record the same
 * thing twice.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PhoneBook {
    public static final String AUTO_EXPLORE = "autoExplore";

    public static final int EXPLORE_RANGE = 16;

    public static final int MAX_TEXT_LENGTH = 160;
    public static final int MAX_MESSAGES_PER_CONTACT = 48;
    public static final int MAX_MESSAGES_TOTAL = 192;
    private static final int MAX_BOOK_LENGTH = 256 * 1024;
    public static final int MAX_CONTACTS = 256;
    public static final int MAX_LOGS = 64;
    public static final int MAX_PENDING = 16;
    private final JsonObject data;

    public PhoneBook(String json) {
        JsonObject parsed = new JsonObject();
        try {
            // Null, blank or over-long input, malformed JSON, and a top-level value that is not an
            // object all leave the empty object in place; getAsJsonObject throws for non-objects,
            // and the catch absorbs that.
            if(json != null && !json.isBlank() && json.length() <= MAX_BOOK_LENGTH)
                parsed = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ignored) {}
        data = parsed;
        if(!data.has("contacts") || !data.get("contacts").isJsonObject()) data.add("contacts", new JsonObject());
        JsonObject contacts = data.getAsJsonObject("contacts");
        // Malformed contact entries are discarded before use.
        List<String> invalid = contacts.entrySet().stream()
                .filter(entry -> !PhoneProfile.validId(entry.getKey()) || !entry.getValue().isJsonObject())
                .map(Map.Entry::getKey).toList();
        // The ids are collected first and removed afterwards, so the stream never runs over the
        // map it is changing. Contacts beyond 256 are then dropped from the front of the key
        // order.
        invalid.forEach(contacts::remove);
        while(contacts.size() > MAX_CONTACTS) contacts.remove(contacts.keySet().iterator().next());
        normalizeArray("logs", MAX_LOGS);
        normalizeArray("pending", MAX_PENDING);
        if(!data.has("messages") || !data.get("messages").isJsonArray())
            data.add("messages", new JsonArray());
        // Loaded messages go through the same trimming as new ones, so a fresh book already meets
        // both message caps and holds only objects.
        trimMessages(data.getAsJsonArray("messages"));
        if(!data.has("settings") || !data.get("settings").isJsonObject()) data.add("settings", new JsonObject());
    }

    /**
     * Rebuilds the array under key, keeping only its first max object entries; a missing or
     * non-array value becomes empty.
     */
    private void normalizeArray(String key, int max) {
        JsonArray out = new JsonArray();
        if(data.has(key) && data.get(key).isJsonArray()) for(JsonElement e : data.getAsJsonArray(key))
            if(e.isJsonObject() && out.size() < max) out.add(e);
        data.add(key, out);
    }

    public String encode() {
        String encoded = data.toString();
        if(encoded.length() <= MAX_BOOK_LENGTH) return encoded;
        // Estimates the new length instead of reserializing after each removal: each dropped
        // message subtracts its own text plus a separating comma. For example, 262,300 chars minus
        // a 150-char oldest message and its comma gives 262,149, still over 262,144, so another
        // message goes; the loop also stops when no messages remain.
        JsonArray messages = data.getAsJsonArray("messages");
        int length = encoded.length();
        while(length > MAX_BOOK_LENGTH && !messages.isEmpty()) {
            length -= messages.remove(0).toString().length();
            if(!messages.isEmpty()) length--;
        }
        return data.toString();
    }

    public JsonObject contacts() { return data.getAsJsonObject("contacts"); }
    public JsonArray logs() { return data.getAsJsonArray("logs"); }
    public JsonArray pending() { return data.getAsJsonArray("pending"); }
    public JsonObject settings() { return data.getAsJsonObject("settings"); }
    public JsonObject contact(String id) { return contacts().has(id) ? PhoneProfile.object(contacts(), id) : null; }

    public boolean isPlayerContact(String id) {
        return PhoneProfile.flag(contact(id), "player", false);
    }

    /** Checks whether a player contact could be registered, without inserting anything. */
    boolean canRegisterPlayer(String id) {
        // An existing player contact passes and an existing non-player contact fails; an unknown
        // id passes only while fewer than 256 contacts exist.
        return PhoneProfile.validId(id)
                && (isPlayerContact(id) || contact(id) == null && contacts().size() < MAX_CONTACTS);
    }

    boolean registerPlayer(String id, String name, long now) {
        // register returns true without changes for a known id, so re-registering a player only
        // refreshes the flag and name below.
        if(!canRegisterPlayer(id) || !register(id, name, 0, "", now)) return false;
        contact(id).addProperty("player", true);
        contact(id).addProperty("name", name);
        return true;
    }

    JsonArray thread(String contact) {
        JsonArray result = new JsonArray();
        for(JsonElement message : data.getAsJsonArray("messages"))
            if(contact.equals(PhoneProfile.text(message.getAsJsonObject(), "contact")))
                result.add(message);
        return result;
    }

    /**
     * A message counts as a duplicate only when id, direction and contact all match, so one id may
     * appear once outgoing and once incoming. Appending and then trimming keeps the newest 48 per
     * contact and 192 overall.
     */
    boolean addMessage(String id, String contact, String text, boolean outgoing) {
        JsonArray messages = data.getAsJsonArray("messages");
        for(JsonElement entry : messages) {
            JsonObject message = entry.getAsJsonObject();
            if(id.equals(PhoneProfile.text(message, "id"))
                    && outgoing == PhoneProfile.flag(message, "outgoing", false)
                    && contact.equals(PhoneProfile.text(message, "contact")))
                return false;
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("contact", contact);
        message.addProperty("text", text);
        message.addProperty("outgoing", outgoing);
        messages.add(message);
        trimMessages(messages);
        return true;
    }

    /**
     * Walks from the end, where addMessage appends, so the newest entries are counted first and
     * removing by index never shifts elements that are still unvisited. For example, with 50
     * messages for one contact, the two earliest are removed; entries that are not objects or that
     * have an invalid contact id are dropped as well.
     */
    private static void trimMessages(JsonArray messages) {
        // Keep the newest entries within both the per-contact and the total cap.
        Map<String, Integer> retainedByContact = new HashMap<>();
        int retained = 0;
        for(int i = messages.size() - 1; i >= 0; i--) {
            JsonElement entry = messages.get(i);
            if(!entry.isJsonObject() || retained == MAX_MESSAGES_TOTAL) {
                messages.remove(i);
                continue;
            }
            String contact = PhoneProfile.text(entry.getAsJsonObject(), "contact");
            int count = retainedByContact.getOrDefault(contact, 0);
            if(!PhoneProfile.validId(contact) || count >= MAX_MESSAGES_PER_CONTACT) {
                messages.remove(i);
                continue;
            }
            retainedByContact.put(contact, count + 1);
            retained++;
        }
    }

    /**
     * Returns true for a known id without touching its record, and false for an invalid id or a
     * full book. Negative carried-over wins become 0, and losses always start at 0.
     */
    public boolean register(String id, String name, int oldWins, String oldResult, long now) {
        if(!PhoneProfile.validId(id)) return false;
        if(contact(id) != null) return true;
        if(contacts().size() >= MAX_CONTACTS) return false;
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("favorite", false);
        c.addProperty("registeredAt", now);
        c.addProperty("wins", Math.max(0, oldWins));
        c.addProperty("losses", 0);
        c.addProperty("lastResult", oldResult);
        c.addProperty("historySince", now);
        contacts().add(id, c);
        return true;
    }

    /** Removes the contact along with its pending entries. */
    public void remove(String id) {
        contacts().remove(id);
        // Walking backwards keeps each removal from skipping the next element.
        for(int i = pending().size() - 1; i >= 0; i--)
            if(id.equals(PhoneProfile.text(pending().get(i).getAsJsonObject(), "contact")))
                pending().remove(i);
    }

    /** @return false if the contact is unknown or this battle was already recorded. */
    public boolean battle(String id, String battle, String outcome, long now, long readyAt) {
        JsonObject c = contact(id);
        // The stored lastBattleId turns a repeated call for the same battle into a no-op.
        if(c == null || battle.equals(PhoneProfile.text(c, "lastBattleId"))) return false;
        c.addProperty("lastBattleId", battle);
        c.addProperty("lastResult", outcome);
        c.addProperty("lastBattleAt", now);
        c.addProperty("readyAt", readyAt);
        // Counts are read with an upper bound of Integer.MAX_VALUE - 1, so adding one stays in int
        // range. Outcomes other than win and loss change neither counter.
        if("win".equals(outcome)) c.addProperty("wins", PhoneProfile.number(c, "wins", 0, 0, Integer.MAX_VALUE - 1) + 1);
        if("loss".equals(outcome)) c.addProperty("losses", PhoneProfile.number(c, "losses", 0, 0, Integer.MAX_VALUE - 1) + 1);
        c.addProperty("noticeFor", -1);
        return true;
    }

    public boolean enqueue(String id, String reason, String event, long now) {
        return enqueue(id, reason, event, now, 0L);
    }

    /**
     * An event id that is already queued or already logged is refused, so a handled event is never
     * queued again. The queue holds at most 16 items, and an epoch of 0 is left out of the entry.
     */
    boolean enqueue(String id, String reason, String event, long now, long epoch) {
        if(contact(id) == null || pending().size() >= MAX_PENDING) return false;
        for(JsonElement e : pending()) if(event.equals(PhoneProfile.text(e.getAsJsonObject(), "id"))) return false;
        for(JsonElement e : logs()) if(event.equals(PhoneProfile.text(e.getAsJsonObject(), "id"))) return false;
        JsonObject item = new JsonObject();
        item.addProperty("id", event);
        item.addProperty("contact", id);
        item.addProperty("reason", reason);
        item.addProperty("at", now);
        if(epoch != 0L) item.addProperty("epoch", epoch);
        pending().add(item);
        return true;
    }

    /**
     * Prepends the new entry so logs stay newest first, copying at most 63 older entries to keep
     * the total at 64. Only a missed result starts unread, and a repeated event id is ignored.
     */
    public void log(String event, String id, String name, String direction, String result, String reason, long now) {
        for(JsonElement e : logs()) if(event.equals(PhoneProfile.text(e.getAsJsonObject(), "id"))) return;
        JsonObject log = new JsonObject();
        log.addProperty("id", event);
        log.addProperty("contact", id);
        log.addProperty("name", name);
        log.addProperty("direction", direction);
        log.addProperty("result", result);
        log.addProperty("reason", reason);
        log.addProperty("at", now);
        log.addProperty("read", !"missed".equals(result));
        JsonArray next = new JsonArray();
        next.add(log);
        for(int i = 0; i < Math.min(MAX_LOGS - 1, logs().size()); i++) next.add(logs().get(i));
        data.add("logs", next);
    }

    public long nextCallAt() { return PhoneProfile.time(data, "nextCallAt"); }
    public void nextCallAt(long tick) { data.addProperty("nextCallAt", tick); }

    /**
     * True if the id is in externalWins or the contact already has at least one win.
     */
    boolean externalWon(String id) {
        return PhoneProfile.object(data, "externalWins").has(id)
                || PhoneProfile.number(contact(id), "wins", 0, 0, Integer.MAX_VALUE) > 0;
    }

    boolean recordExternalWin(String id) {
        if(!PhoneProfile.validId(id) || externalWon(id)) return false;
        // The set is capped at 1024 ids, evicting from the front of its key order before adding.
        // Adding it back under externalWins stores it whether or not the document already held it.
        JsonObject wins = PhoneProfile.object(data, "externalWins");
        while(wins.size() >= 1024) wins.remove(wins.keySet().iterator().next());
        wins.addProperty(id, true);
        data.add("externalWins", wins);
        return true;
    }

    public void setting(String key, String value) {
        // Only silent, casual, autoExplore and volume are stored; other keys are ignored. Flags
        // are true only for the text true in any case. Volume is clamped, so 150 becomes 100 and
        // -5 becomes 0, and non-numeric text leaves it unchanged.
        if("silent".equals(key) || "casual".equals(key) || AUTO_EXPLORE.equals(key))
            settings().addProperty(key, Boolean.parseBoolean(value));
        else if("volume".equals(key))
            try { settings().addProperty(key, Math.max(0, Math.min(100, Integer.parseInt(value)))); }
            catch (NumberFormatException ignored) {}
    }
}
