/*
 * Holds an editable dialogue graph of nodes whose replies either end the call or jump to another
 * node, and converts it to and from a versioned JSON format. The editing methods respect the node
 * cap and repair reply targets when nodes are duplicated or deleted. validate enforces length
 * limits, unique ids, reply action rules and a start node before conversation() passes the graph
 * to PhoneConversation. parse reads JSON strictly and validates it, copy round-trips through
 * json() without validating, and importLegacy rebuilds a document from a parsed PhoneConversation
 * and validates it.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.text.RichTextStyleSupport;

/** Editable phone dialogue graph; conversation() turns it into a PhoneConversation */
public final class PhoneDialogueDocument {
    /**
     * Written as "format" by json() and required verbatim by read(); any other value makes read
     * throw phone_format.
     */
    public static final String FORMAT = "dochi.cobble_npc.phone.v1";
    public static final int MAX_NODES = 128;
    public static final int MAX_REPLIES = 8;
    /**
     * Counted in characters: parse checks it against the raw input and validate checks it against
     * the encoded output.
     */
    public static final int MAX_LENGTH = 128 * 1024;
    /**
     * Pretty printing adds whitespace to encode()'s output, and that whitespace counts toward
     * MAX_LENGTH in validate.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String name = "";
    public String start = "";
    public final List<Node> nodes = new ArrayList<>();

    public static final class Node {
        /**
         * A fresh random id per node means addNode and duplicate never reuse an existing node's
         * id.
         */
        public String id = UUID.randomUUID().toString();
        public String name = "";
        public String text = "";
        public boolean translated;
        public JsonArray styles = new JsonArray();
        public final List<Reply> replies = new ArrayList<>();
    }

    public static final class Reply {
        public String text = "";
        /**
         * The defaults "end" with an empty target already satisfy validate's rule that an end
         * reply carries no target.
         */
        public String action = "end";
        public String target = "";
        public boolean translated;
        public JsonArray styles = new JsonArray();
    }

    /**
     * The single node is also the start, so the result passes validate: it is non-empty, start
     * resolves, and there are no replies to check.
     */
    public static PhoneDialogueDocument empty() {
        PhoneDialogueDocument doc = new PhoneDialogueDocument();
        Node node = new Node();
        doc.nodes.add(node);
        doc.start = node.id;
        return doc;
    }

    public Node node(String id) {
        // Linear scan that returns the first match or null; ids are only guaranteed unique after
        // validate.
        return nodes.stream().filter(n -> n.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Throws node_limit once 128 nodes exist.
     */
    public Node addNode() {
        if (nodes.size() >= MAX_NODES) {
            throw new IllegalArgumentException("node_limit");
        }
        Node n = new Node();
        nodes.add(n);
        return n;
    }

    /**
     * Goes through addNode, so the cap check runs before anything is copied. A reply that loops
     * back to the source is pointed at the copy instead. For example, node A with reply goto A
     * yields copy B with reply goto B, while targets to other nodes are kept. Styles are
     * deep-copied so later edits on one node leave the other unchanged.
     */
    public Node duplicate(Node source) {
        Node next = addNode();
        next.name = source.name;
        next.text = source.text;
        next.translated = source.translated;
        next.styles = source.styles.deepCopy();
        for (Reply r : source.replies) {
            Reply copy = new Reply();
            copy.text = r.text;
            copy.action = r.action;
            copy.target = r.target.equals(source.id) ? next.id : r.target;
            copy.translated = r.translated;
            copy.styles = r.styles.deepCopy();
            next.replies.add(copy);
        }
        return next;
    }

    public void delete(Node value) {
        // The last remaining node is never removed, and a node not in the list is ignored. Node
        // does not override equals, so removal matches the same instance.
        if (nodes.size() <= 1 || !nodes.remove(value)) {
            return;
        }
        if (start.equals(value.id)) {
            // Moves start to the first remaining node so the document still passes the
            // missing_start check.
            start = nodes.getFirst().id;
        }
        for (Node n : nodes) {
            for (Reply r : n.replies) {
                // Replies pointing at the deleted node become end replies with an empty target,
                // which keeps validate's missing_target and end_target rules satisfied.
                if (r.target.equals(value.id)) {
                    r.action = "end";
                    r.target = "";
                }
            }
        }
    }

    public void deleteAll(Collection<Node> values) {
        // Iterates a snapshot so that passing the nodes list itself does not break iteration while
        // delete removes entries; the last node still survives.
        for (Node value : List.copyOf(values)) {
            delete(value);
        }
    }

    /**
     * Throws IllegalArgumentException with a short code on the first broken rule. Limits: names
     * and ids 128 characters, node text 4096, reply text 256, 1 to 128 nodes, 8 replies per node.
     */
    public void validate() {
        PhoneDialogueDocument doc = this;
        bounded(doc.name, 128);
        bounded(doc.start, 128);
        if (doc.nodes.isEmpty() || doc.nodes.size() > MAX_NODES) {
            throw new IllegalArgumentException("node_limit");
        }
        Set<String> ids = new HashSet<>();
        for (Node n : doc.nodes) {
            bounded(n.id, 128);
            bounded(n.name, 128);
            bounded(n.text, 4096);
            // A blank id is reported as duplicate_node, as is a repeated id.
            if (n.id.isBlank() || !ids.add(n.id)) {
                throw new IllegalArgumentException("duplicate_node");
            }
            if (n.replies.size() > MAX_REPLIES) {
                throw new IllegalArgumentException("reply_limit");
            }
            for (Reply r : n.replies) {
                bounded(r.text, 256);
                bounded(r.target, 128);
                if (r.text.isBlank()) {
                    throw new IllegalArgumentException("blank_reply");
                }
                if (!List.of("goto", "end").contains(r.action)) {
                    throw new IllegalArgumentException("invalid_action");
                }
                if ("end".equals(r.action) && !r.target.isEmpty()) {
                    throw new IllegalArgumentException("end_target");
                }
            }
        }
        // Checked only after every id has been collected.
        if (!ids.contains(doc.start)) {
            throw new IllegalArgumentException("missing_start");
        }
        // A second pass is needed because a goto reply may target a node that appears later in the
        // list.
        for (Node n : doc.nodes) {
            for (Reply r : n.replies) {
                if ("goto".equals(r.action) && !ids.contains(r.target)) {
                    throw new IllegalArgumentException("missing_target");
                }
            }
        }
        // Measures size by fully serializing the document, so each validate call pays for one
        // encode().
        if (doc.encode().length() > MAX_LENGTH) {
            throw new IllegalArgumentException("call_dialogue_too_large");
        }
    }

    public PhoneConversation conversation() {
        // Validating first ensures PhoneConversation.fromPhone only ever receives a checked graph.
        validate();
        return PhoneConversation.fromPhone(this);
    }

    public String encode() {
        return GSON.toJson(json());
    }

    /**
     * Styles are normalized against the current text length on output, so stored spans match the
     * text even after it has been edited. The translated flag is written under the key
     * textTranslationKey.
     */
    public JsonObject json() {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("name", name);
        root.addProperty("start", start);
        JsonArray list = new JsonArray();
        for (Node n : nodes) {
            JsonObject row = new JsonObject();
            row.addProperty("id", n.id);
            row.addProperty("name", n.name);
            row.addProperty("text", n.text);
            row.addProperty("textTranslationKey", n.translated);
            row.add("textStyles", RichTextStyleSupport.normalize(n.styles, n.text.length()));
            JsonArray replies = new JsonArray();
            for (Reply r : n.replies) {
                JsonObject reply = new JsonObject();
                reply.addProperty("text", r.text);
                reply.addProperty("textTranslationKey", r.translated);
                reply.add("textStyles", RichTextStyleSupport.normalize(r.styles, r.text.length()));
                reply.addProperty("action", r.action);
                reply.addProperty("target", r.target);
                replies.add(reply);
            }
            row.add("replies", replies);
            list.add(row);
        }
        root.add("nodes", list);
        return root;
    }

    /**
     * Uses read without validate, so drafts that are not yet valid can still be copied. read's own
     * format, key and size limits still apply and can throw.
     */
    public PhoneDialogueDocument copy() {
        return read(json(), false);
    }

    public static PhoneDialogueDocument parse(String json) {
        // This size rejection is raised outside the try block, so it keeps its own code instead of
        // being wrapped.
        if (json == null || json.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("call_dialogue_too_large");
        }
        try {
            return read(JsonParser.parseString(json).getAsJsonObject(), true);
        } catch (RuntimeException bad) {
            throw new IllegalArgumentException("invalid_phone_document", bad);
        }
    }

    /**
     * Checks the format tag, then the whitelist of keys at each level, caps node and reply counts,
     * and bounds each string. A missing nodes or replies array is rejected, but missing string
     * fields become empty.
     */
    private static PhoneDialogueDocument read(JsonObject root, boolean validate) {
        if (!FORMAT.equals(string(root, "format", 64))) {
            throw new IllegalArgumentException("phone_format");
        }
        allowed(root, "format", "name", "start", "nodes");
        PhoneDialogueDocument doc = new PhoneDialogueDocument();
        doc.name = string(root, "name", 128);
        doc.start = string(root, "start", 128);
        JsonArray nodes = root.getAsJsonArray("nodes");
        if (nodes == null || nodes.size() > MAX_NODES) {
            throw new IllegalArgumentException("node_limit");
        }
        for (JsonElement e : nodes) {
            JsonObject row = e.getAsJsonObject();
            allowed(row, "id", "name", "text", "textTranslationKey", "textStyles", "replies");
            Node n = new Node();
            n.id = string(row, "id", 128);
            n.name = string(row, "name", 128);
            n.text = string(row, "text", 4096);
            n.translated = PhoneProfile.flag(row, "textTranslationKey", false);
            n.styles = styles(row, n.text);
            JsonArray replies = row.getAsJsonArray("replies");
            if (replies == null || replies.size() > MAX_REPLIES) {
                throw new IllegalArgumentException("reply_limit");
            }
            for (JsonElement choice : replies) {
                JsonObject value = choice.getAsJsonObject();
                allowed(value, "text", "textTranslationKey", "textStyles", "action", "target");
                Reply r = new Reply();
                r.text = string(value, "text", 256);
                // Only the length is bounded here; the check that the action is goto or end
                // happens in validate.
                r.action = string(value, "action", 16);
                r.target = string(value, "target", 128);
                r.translated = PhoneProfile.flag(value, "textTranslationKey", false);
                r.styles = styles(value, r.text);
                n.replies.add(r);
            }
            doc.nodes.add(n);
        }
        if (validate) {
            doc.validate();
        }
        return doc;
    }

    /**
     * Node names and the document name stay empty because the older conversation carries none. A
     * choice with an empty target becomes an end reply and any other becomes goto. Content that
     * breaks the current limits throws from the final validate.
     */
    public static PhoneDialogueDocument importLegacy(String json) {
        PhoneConversation call = PhoneConversation.parse(json);
        PhoneDialogueDocument doc = new PhoneDialogueDocument();
        doc.start = call.start();
        for (PhoneConversation.Node source : call.nodes()) {
            Node n = new Node();
            n.id = source.id();
            n.text = source.text();
            n.translated = source.translated();
            n.styles = source.styles().deepCopy();
            for (PhoneConversation.Choice choice : source.choices()) {
                Reply r = new Reply();
                r.text = choice.label();
                r.translated = choice.translated();
                r.styles = choice.styles().deepCopy();
                r.action = choice.target().isEmpty() ? "end" : "goto";
                r.target = choice.target();
                n.replies.add(r);
            }
            doc.nodes.add(n);
        }
        doc.validate();
        return doc;
    }

    /**
     * Only extra keys fail; absent keys are allowed. For example, a reply object containing an
     * "id" key throws unsupported_phone_fields.
     */
    private static void allowed(JsonObject row, String... keys) {
        Set<String> allowed = Set.of(keys);
        if (!allowed.containsAll(row.keySet())) {
            throw new IllegalArgumentException("unsupported_phone_fields");
        }
    }

    private static String string(JsonObject row, String key, int max) {
        // An absent key yields an empty string. For instance, a node without "id" later fails
        // validate as duplicate_node.
        String value = row.has(key) ? row.get(key).getAsString() : "";
        bounded(value, max);
        return value;
    }

    private static void bounded(String value, int max) {
        // Null fails as well as overlong text; length is counted in UTF-16 characters.
        if (value == null || value.length() > max) {
            throw new IllegalArgumentException("phone_text_limit");
        }
    }

    private static JsonArray styles(JsonObject row, String text) {
        // A missing textStyles key is treated as an empty array before normalizing.
        return RichTextStyleSupport.normalize(row.has("textStyles") ? row.getAsJsonArray("textStyles") : new JsonArray(), text.length());
    }
}
