/*
 * Turns a phone call's dialogue JSON into an immutable graph of text nodes and reply choices,
 * keyed by node id and with one entry node. Array-form documents go through PhoneDialogueDocument
 * and fromPhone. Object-form documents are parsed here, where conditions, external links and any
 * action other than goto or close are rejected. Start-type nodes act only as redirects: they are
 * followed when choosing the entry node and when resolving each choice's target, and they never
 * become nodes themselves.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PhoneConversation {
    /**
     * An empty target marks a choice with no goto.
     */
    public record Choice(String label, String target, boolean translated, JsonArray styles) {}

    public record Node(
        String id, String text, List<Choice> choices, boolean translated, JsonArray styles
    ) {}

    private final String start;
    private final Map<String, Node> nodes;

    private PhoneConversation(String start, Map<String, Node> nodes) {
        this.start = start;
        // The nodes are copied into an unmodifiable map that keeps insertion order, so nodes()
        // lists them as parsed and callers cannot change the graph.
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
    }

    public String start() { return start; }
    public Node node(String id) { return nodes.get(id); }
    public Collection<Node> nodes() { return nodes.values(); }

    static PhoneConversation fromPhone(PhoneDialogueDocument document) {
        Map<String, Node> nodes = new LinkedHashMap<>();
        for(PhoneDialogueDocument.Node n : document.nodes) {
            List<Choice> choices = new ArrayList<>();
            for(PhoneDialogueDocument.Reply r : n.replies)
                choices.add(new Choice(r.text, "goto".equals(r.action) ? r.target : "", r.translated, r.styles.deepCopy()));
            nodes.put(n.id, new Node(n.id, n.text, List.copyOf(choices), n.translated, n.styles.deepCopy()));
        }
        return new PhoneConversation(document.start, nodes);
    }

    private static JsonArray styles(JsonObject value, String key) {
        return value.has(key) && value.get(key).isJsonArray()
            ? value.getAsJsonArray(key).deepCopy() : new JsonArray();
    }

    /**
     * An absent key reads as empty, but a present non-array value is an error rather than being
     * ignored.
     */
    private static JsonArray array(JsonObject o, String key) {
        if(!o.has(key)) return new JsonArray();
        if(!o.get(key).isJsonArray()) throw new IllegalArgumentException("invalid_call_array");
        return o.getAsJsonArray(key);
    }

    private static void safe(JsonObject o) {
        if(!array(o, "conditions").isEmpty()) throw new IllegalArgumentException("call_world_condition");
        if("external".equals(PhoneProfile.text(o, "linkMode")) || !PhoneProfile.text(o, "filePath").isBlank())
            throw new IllegalArgumentException("call_external_link");
    }

    /** Rejects conditions, external links and world actions. */
    public static PhoneConversation parse(String json) {
        // Null input and input over 131,072 characters are refused before parsing; malformed JSON
        // or a non-object root makes the parser calls throw.
        if(json == null || json.length() > 131072) throw new IllegalArgumentException("call_dialogue_too_large");
        JsonObject doc = JsonParser.parseString(json).getAsJsonObject();
        // Array-form documents are handled by PhoneDialogueDocument.
        if(doc.has("nodes") && doc.get("nodes").isJsonArray())
            return PhoneDialogueDocument.parse(json).conversation();
        JsonObject raw = PhoneProfile.object(doc, "nodes");
        // The object form needs between 1 and 128 nodes.
        if(raw.isEmpty() || raw.size() > 128) throw new IllegalArgumentException("invalid_call_nodes");
        Map<String, Node> out = new LinkedHashMap<>();
        Map<String, String> routes = new HashMap<>();
        for(Map.Entry<String, JsonElement> entry : raw.entrySet()) {
            JsonObject n = entry.getValue().getAsJsonObject();
            safe(n);
            if(!array(n, "actions").isEmpty()) throw new IllegalArgumentException("call_world_action");
            // A start-type node must hold exactly one route whose actionType is goto, and only
            // that route's target is kept in routes.
            if("start".equals(PhoneProfile.text(n, "type"))) {
                JsonArray a = array(n, "routes");
                if(a.size() != 1) throw new IllegalArgumentException("call_start_route");
                JsonObject r = a.get(0).getAsJsonObject();
                safe(r);
                if(!"goto".equals(PhoneProfile.text(r, "actionType")))
                    throw new IllegalArgumentException("call_world_action");
                routes.put(entry.getKey(), PhoneProfile.text(r, "goto"));
                continue;
            }
            List<Choice> choices = new ArrayList<>();
            // The size check runs before each choice is added, so a ninth choice throws. Each
            // choice may have at most one action: goto sets the target and close leaves it empty.
            for(JsonElement ce : array(n, "choice")) {
                if(choices.size() >= 8) throw new IllegalArgumentException("too_many_call_choices");
                JsonObject c = ce.getAsJsonObject();
                safe(c);
                String target = "";
                int actions = 0;
                for(JsonElement ae : array(c, "actions")) {
                    if(++actions > 1) throw new IllegalArgumentException("call_multiple_actions");
                    JsonObject a = ae.getAsJsonObject();
                    safe(a);
                    String type = PhoneProfile.text(a, "type");
                    if("goto".equals(type)) target = PhoneProfile.text(a, "value", 128);
                    else if(!"close".equals(type)) throw new IllegalArgumentException("call_world_action");
                }
                choices.add(new Choice(PhoneProfile.text(c, "label", 256), target,
                    PhoneProfile.flag(c, "labelTranslationKey", false), styles(c, "labelStyles")));
            }
            out.put(entry.getKey(), new Node(entry.getKey(), PhoneProfile.text(n, "text", 4096), List.copyOf(choices),
                PhoneProfile.flag(n, "textTranslationKey", false), styles(n, "textStyles")));
        }
        // The entry is the node keyed start, otherwise the document's current field, otherwise the
        // first node key.
        String start = raw.has("start") ? "start" : PhoneProfile.text(doc, "current");
        if(start.isBlank()) start = raw.keySet().iterator().next();
        int i = 0;
        while(routes.containsKey(start) && i++ <= 128) start = routes.get(start);
        if(!out.containsKey(start)) throw new IllegalArgumentException("missing_call_start");
        // A second pass resolves each choice through the same redirects, iterating over a snapshot
        // of the values while replacing entries in out.
        for(Node n : List.copyOf(out.values())) {
            List<Choice> resolved = new ArrayList<>();
            for(Choice c : n.choices()) {
                String target = c.target();
                int hops = 0;
                while(routes.containsKey(target) && hops++ <= 128) target = routes.get(target);
                // A blank target stays allowed; any other target must name a real node after the
                // redirects.
                if(!target.isBlank() && !out.containsKey(target)) throw new IllegalArgumentException("missing_call_target");
                resolved.add(new Choice(c.label(), target, c.translated(), c.styles()));
            }
            out.put(n.id(), new Node(n.id(), n.text(), List.copyOf(resolved), n.translated(), n.styles()));
        }
        return new PhoneConversation(start, out);
    }
}
