/*
 * Schedules a trainer contact's incoming calls by writing timing fields into its contact JSON and
 * queueing events in the phone book. registered sets up the first-call trigger and the casual
 * timer. won starts the first-call timer for the "won" trigger. tick, run repeatedly, enqueues due
 * calls. valid rechecks an event before it is used, and finish clears first-call state afterwards.
 * The epoch argument stamps first-call state and events, so a later mismatch invalidates them.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import static net.pelrevel.cobblenpc.phone.PhoneProfile.flag;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.text;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.time;

final class PhoneTrainerCalls {
    static void registered(JsonObject contact, JsonObject rules, long now, long epoch) {
        String trigger = text(rules, "firstTrigger");
        if (flag(rules, "incoming", false) && !"none".equals(trigger)) {
            contact.addProperty("firstTrigger", trigger);
            contact.addProperty("firstEpoch", epoch);
            if ("registered".equals(trigger)) scheduleFirst(contact, rules, now);
        }
        contact.addProperty("nextCasualAt", now + PhoneTrainerPolicies.delay(rules, "casual"));
    }

    static void won(JsonObject contact, JsonObject rules, long now, long epoch) {
        if (contact != null && validFirst(contact, rules, epoch) && !contact.has("firstAt")) {
            scheduleFirst(contact, rules, now);
        }
    }

    private static void scheduleFirst(JsonObject contact, JsonObject rules, long now) {
        // The delay is in server ticks; with firstMin 300 and firstMax 600 it is 6000 to 12000.
        // The result is kept at least 1.
        contact.addProperty("firstAt", Math.max(1L, now + PhoneTrainerPolicies.delay(rules, "first")));
    }

    /**
     * First-call state stays valid only while the contact's trigger is non-blank and still equals
     * the rules' trigger, incoming is on, and its stored epoch matches the current one.
     */
    private static boolean validFirst(JsonObject contact, JsonObject rules, long epoch) {
        String trigger = text(contact, "firstTrigger");
        return !trigger.isBlank() && trigger.equals(text(rules, "firstTrigger"))
            && flag(rules, "incoming", false) && time(contact, "firstEpoch") == epoch;
    }

    static boolean tick(PhoneBook book, String id, JsonObject contact, JsonObject rules,
        long now, long epoch) {
        boolean changed = false;
        if (contact.has("firstTrigger")) {
            // Stale first-call state, left by a changed trigger, disabled incoming or a new epoch,
            // is dropped instead of ringing later.
            if (!validFirst(contact, rules, epoch)) {
                contact.remove("firstTrigger");
                contact.remove("firstAt");
                changed = true;
            } else if (contact.has("firstAt") && now >= time(contact, "firstAt")) {
                changed |= enqueue(book, id, "first", now, epoch);
            }
        }
        if (!allowed(book, rules, "general")) return changed;
        long next = time(contact, "nextCasualAt");
        if (next > now) return changed;
        // A next time of 0 means no casual timer was stored, so the timer is only started. If
        // enqueue refuses, nextCasualAt is left unchanged so the next tick retries.
        if (next != 0L && !enqueue(book, id, "general", now, epoch)) return changed;
        contact.addProperty("nextCasualAt", now + PhoneTrainerPolicies.delay(rules, "casual"));
        return true;
    }

    /**
     * Returns false, without queueing, when an event for the same contact and reason is already
     * pending.
     */
    private static boolean enqueue(PhoneBook book, String id, String reason, long now, long epoch) {
        for (JsonElement entry : book.pending()) {
            JsonObject event = entry.getAsJsonObject();
            if (id.equals(text(event, "contact")) && reason.equals(text(event, "reason"))) return false;
        }
        return book.enqueue(id, reason, UUID.randomUUID().toString(), now, epoch);
    }

    /**
     * Incoming must be on for any reason. "general" also needs the rules' casualCalls and the
     * player's own "casual" setting, and "rematch" needs rematchCalls. Any other reason, such as
     * "first", passes.
     */
    static boolean allowed(PhoneBook book, JsonObject rules, String reason) {
        if (!flag(rules, "incoming", false)) return false;
        return switch (reason) {
            case "general" -> flag(rules, "casualCalls", false)
                && flag(book.settings(), "casual", false);
            case "rematch" -> flag(rules, "rematchCalls", false);
            default -> true;
        };
    }

    static boolean valid(PhoneBook book, JsonObject contact, JsonObject rules, JsonObject event, long epoch) {
        String reason = text(event, "reason");
        return allowed(book, rules, reason) && time(event, "epoch") == epoch
            && (!"first".equals(reason) || validFirst(contact, rules, epoch));
    }

    static void finish(PhoneBook book, String id, String reason) {
        // Only first calls are one-shot, so only they clear the contact's trigger and timer once
        // finished.
        if (!"first".equals(reason)) return;
        JsonObject contact = book.contact(id);
        if (contact == null) return;
        contact.remove("firstTrigger");
        contact.remove("firstAt");
    }

    private PhoneTrainerCalls() {
    }
}
