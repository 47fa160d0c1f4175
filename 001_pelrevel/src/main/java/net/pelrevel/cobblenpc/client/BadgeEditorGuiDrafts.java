/*
 * Keeps the GUI layout documents for each display context of a badge set, keyed "role:path". It
 * loads them from the server with "v_layout" requests, tracks edited drafts and builds the save
 * payload. ensure requests any missing documents under a signature of all context paths, so the
 * same set is not asked for again while pending or after failure. edit returns a writable draft
 * and clones it to a new path when the current file may be shared. payload sends the catalog plus
 * every dirty draft that a set still references. Bumping generation makes replies from before a
 * reset or suspend return early.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.badge.BadgeCaseLayout;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeDisplayOptions;
import net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions;
import net.pelrevel.cobblenpc.badge.BadgeVisualConfig;

/** Editor-local GUI draft lifecycle for badge sets. */
final class BadgeEditorGuiDrafts {
    /**
     * Holds loaded or draft documents, each with path, role and gui members.
     */
    private final Map<String, JsonObject> documents = new HashMap<>();
    /**
     * Keys of documents that have been edited and must be saved.
     */
    private final Set<String> dirty = new HashSet<>();
    private final Set<String> pending = new HashSet<>();
    /**
     * Signatures that timed out or failed. ensure does not retry them until retry() is called.
     */
    private final Set<String> failed = new HashSet<>();
    /**
     * Request id to send time, used by tick for its timeout.
     */
    private final Map<java.util.UUID, Long> requests = new HashMap<>();
    private int generation;
    /**
     * The refresh callback from the last ensure, run by tick after a timeout.
     */
    private Runnable notifyOwner = () -> {};
    String error = "";

    /**
     * Builds a signature such as "roleA:pathA;roleB:pathB;" over every context. It requests
     * nothing when all documents are loaded or when that signature is already pending or failed.
     */
    void ensure(BadgeCatalog catalog, JsonObject set, Runnable refresh) {
        if (set == null) return; notifyOwner = refresh;
        JsonObject paths = new JsonObject(); StringBuilder signature = new StringBuilder();
        boolean missing = false;
        for (String role : BadgeDisplayOptions.CONTEXTS) {
            String path = BadgeVisualConfig.gui(catalog.json, set, role); paths.addProperty(role, path);
            signature.append(role).append(':').append(path).append(';');
            if (!documents.containsKey(role + ":" + path)) missing = true;
        }
        String key = signature.toString();
        if (!missing || pending.contains(key) || failed.contains(key)) return;
        pending.add(key); int version = generation;
        // A one-element array lets the callback refer to the id that request returns.
        final java.util.UUID[] request = new java.util.UUID[1];
        request[0] = BadgeClient.request("v_layout", "", paths.toString(), response -> {
            requests.remove(request[0]); pending.remove(key);
            // A reply issued before the last reset or suspend is discarded.
            if (version != generation) return;
            if (!response.success()) { error = response.error(); failed.add(key); refresh.run(); return; }
            try {
                JsonObject root = JsonParser.parseString(response.json()).getAsJsonObject();
                for (String role : BadgeDisplayOptions.CONTEXTS) {
                    JsonObject row = root.getAsJsonObject(role);
                    String path = BadgeCatalog.text(row, "path");
                    // putIfAbsent keeps a document that is already loaded or being edited from
                    // being replaced by the reply.
                    documents.putIfAbsent(role + ":" + path, row);
                }
                error = ""; refresh.run();
            } catch (RuntimeException ex) {
                error = "badge_gui_drafts"; failed.add(key); refresh.run();
            }
        });
        requests.put(request[0], System.currentTimeMillis());
    }

    void tick() {
        // When any load is older than 10 seconds, every outstanding load is cancelled and its
        // signature is marked failed.
        if (requests.values().stream().anyMatch(at -> System.currentTimeMillis() - at > 10000L)) {
            for (java.util.UUID request : requests.keySet()) BadgeClient.cancel(request);
            requests.clear(); failed.addAll(pending); pending.clear();
            error = "timeout"; notifyOwner.run();
        }
    }

    JsonObject gui(BadgeCatalog catalog, JsonObject set, String role) {
        JsonObject document = documents.get(role + ":" + BadgeVisualConfig.gui(catalog.json, set, role));
        // Falls back to the role's default GUI until the document has loaded.
        return document == null ? BadgeGuiDefinitions.defaults(role) : document.getAsJsonObject("gui");
    }

    boolean ready(BadgeCatalog catalog, JsonObject set, String role) {
        return documents.containsKey(role + ":" + BadgeVisualConfig.gui(catalog.json, set, role));
    }

    JsonObject edit(BadgeCatalog catalog, JsonObject set, String role) {
        String path = BadgeVisualConfig.gui(catalog.json, set, role); String key = role + ":" + path;
        JsonObject document = documents.get(key); if (document == null) throw new IllegalStateException("badge_gui_loading");
        // A generated file name ("badge_<role>_<36 chars>.json") used by exactly one set is edited
        // in place: a deep copy, tagged with its role, replaces the loaded document.
        if (!dirty.contains(key) && path.matches("badge_" + role + "_[a-f0-9-]{36}\\.json")
                && catalog.sets().asList().stream().map(JsonElement::getAsJsonObject)
                .filter(other -> path.equals(BadgeVisualConfig.gui(catalog.json, other, role))).count() == 1) {
            document = document.deepCopy(); document.addProperty("role", role); documents.put(key, document); dirty.add(key);
        }
        // Otherwise the GUI is copied to a new randomly named file, and this set's binding for the
        // role is pointed at it. For example, a path shared by two sets gives a count of 2, so the
        // other set keeps its layout.
        if (!dirty.contains(key)) {
            String clone = "badge_" + role + "_" + java.util.UUID.randomUUID() + ".json";
            document = new JsonObject(); document.addProperty("path", clone); document.addProperty("role", role);
            document.addProperty("hash", ""); document.add("gui", documents.get(key).getAsJsonObject("gui").deepCopy());
            documents.put(role + ":" + clone, document); dirty.add(role + ":" + clone);
            JsonObject bindings = BadgeVisualConfig.object(set, "gui"); bindings.addProperty(role, clone); set.add("gui", bindings);
        }
        JsonObject gui = document.getAsJsonObject("gui");
        // Each grid element has every CHOICES option rewritten in encoded form before editing.
        for (JsonElement value : gui.getAsJsonArray("elements")) {
            JsonObject element = value.getAsJsonObject();
            if (BadgeGuiDefinitions.type("grid").equals(BadgeCatalog.text(element, "type"))) {
                for (String option : BadgeCaseLayout.CHOICES.keySet()) {
                    element.addProperty(option, BadgeCaseLayout.encoded(BadgeCaseLayout.choice(element, option)));
                }
            }
        }
        return gui;
    }

    boolean dirty() { return !dirty.isEmpty(); }

    String payload(BadgeCatalog catalog) {
        // A dirty draft that no set references for its role (for example after a rebinding) is
        // left out. A payload longer than 700000 characters throws badge_gui_size.
        JsonArray drafts = new JsonArray(); // Only current catalog references are sent.
        for (String key : dirty) {
            JsonObject row = documents.get(key); String role = BadgeCatalog.text(row, "role");
            String path = BadgeCatalog.text(row, "path"); boolean used = false;
            for (JsonElement s : catalog.sets()) if (path.equals(BadgeVisualConfig.gui(catalog.json, s.getAsJsonObject(), role))) used = true;
            if (used) drafts.add(row.deepCopy());
        }
        JsonObject payload = new JsonObject();
        payload.add("catalog", catalog.json.deepCopy());
        payload.add("documents", drafts);
        String text = payload.toString();
        if (text.length() > 700_000) throw new IllegalArgumentException("badge_gui_size");
        return text;
    }

    /**
     * Lets ensure request failed signatures again.
     */
    void retry() { failed.clear(); error = ""; }
    void reset() {
        // Discards everything, including unsaved drafts; replies from cancelled requests return
        // early because the generation has changed.
        generation++; for (java.util.UUID request : requests.keySet()) BadgeClient.cancel(request);
        requests.clear(); documents.clear(); dirty.clear(); pending.clear(); failed.clear(); error = "";
    }

    /** Cancels in-flight loads; loaded documents are kept only while unsaved drafts exist. */
    void suspend() {
        // Unlike reset, this keeps the documents and drafts while any draft is dirty.
        generation++; for (java.util.UUID request : requests.keySet()) BadgeClient.cancel(request);
        requests.clear(); pending.clear(); failed.clear(); if (!dirty()) documents.clear();
    }
}
