/*
 * Holds the shared state behind the badge case, detail and acquire views: the catalog, the owned
 * ids, the selection, the scroll and drag values, and the current GUI documents. A supplied entry
 * and set definition, when present, take the place of catalog lookups. Naming, visibility and
 * selectability go through BadgeDisplayOptions, and the order of the grid slots comes from
 * BadgeCaseLayout. select() and applyVisual() change the selection and the visual state and feed
 * the BadgeVisualPlayer. close() releases that player and the thumbnail textures together.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import net.pelrevel.cobblenpc.badge.BadgeCaseLayout;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;

final class BadgeViewModel implements AutoCloseable {
    BadgeCatalog catalog = BadgeCatalog.empty();
    JsonObject owned = new JsonObject();
    /**
     * Only the presence of an id as a key in owned counts as ownership; its value is never read.
     */
    String setId = "";
    String selectedId = "";
    String query = "";
    String context = "case";
    /**
     * When set, entry() returns this instead of a catalog lookup, and ensureSelection leaves
     * selectedId alone.
     */
    JsonObject suppliedEntry;
    JsonObject suppliedSetDefinition;
    String suppliedSet = "";
    int gridScroll;
    int gridPage;
    int descriptionScroll;
    int gridMax;
    int descriptionMax;
    int dragGrab;
    int mx = -1;
    int my = -1;
    String dragRole = "";
    String draggedId = "";
    float partial;
    boolean preview;
    boolean editSlots;
    boolean revealGrid;
    int slotGrabX;
    int slotGrabY;
    /**
     * The grid element most recently used for layout; entries() orders its slots by this element.
     */
    JsonObject lastGrid = new JsonObject();
    BadgeCaseLayout.Plan gridPlan;
    java.util.function.BiConsumer<String, int[]> moveSlot = (id, position) -> {
    };
    /**
     * Starts as the built-in default for each role; applyVisual replaces a document when a
     * matching gui_ key arrives.
     */
    JsonObject caseGui = net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions
            .defaults("case");
    JsonObject detailGui = net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions
            .defaults("detail");
    JsonObject acquireGui = net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions
            .defaults("acquire");
    final BadgeVisualPlayer player = new BadgeVisualPlayer();
    final BadgeTextureAssets thumbnails = new BadgeTextureAssets();
    /**
     * select and action are callbacks supplied by the owning screen; select is told about each
     * accepted selection.
     */
    java.util.function.Consumer<String> select = id -> {
    };
    java.util.function.Consumer<String> action = id -> {
    };

    JsonObject entry() {
        return suppliedEntry != null ? suppliedEntry : catalog.entry(selectedId);
    }

    JsonObject set() {
        return suppliedSetDefinition != null ? suppliedSetDefinition : catalog.set(setId);
    }

    JsonObject owner(JsonObject entry) {
        // The supplied entry is owned by the current set; any other entry uses its catalog owner,
        // falling back to the current set when the catalog has none.
        if (suppliedEntry != null && BadgeCatalog.text(suppliedEntry, "id").equals(BadgeCatalog.text(entry, "id"))) {
            return set();
        }
        JsonObject owner = catalog.owner(BadgeCatalog.text(entry, "id"));
        return owner == null ? set() : owner;
    }

    boolean has(String id) {
        return owned.has(id);
    }

    boolean has() {
        return has(selectedId);
    }

    String name() {
        return name(entry());
    }

    String name(JsonObject entry) {
        return net.pelrevel.cobblenpc.badge.BadgeDisplayOptions.name(owner(entry), entry, context, has(BadgeCatalog.text(entry, "id")));
    }

    java.util.List<JsonObject> allEntries() {
        JsonObject set = set();
        // Returns an empty list when there is no set or the set has no "entries" key; disabled
        // entries are dropped.
        return set == null || !set.has("entries") ? java.util.List.of()
                : BadgeCatalog.entries(set).asList().stream().map(JsonElement::getAsJsonObject)
                        .filter(BadgeCatalog::enabled).toList();
    }

    boolean selectable(JsonObject entry) {
        return net.pelrevel.cobblenpc.badge.BadgeDisplayOptions.selectable(owner(entry), entry,
                has(BadgeCatalog.text(entry, "id")));
    }

    java.util.List<JsonObject> slots(JsonObject element) {
        java.util.List<JsonObject> visible = allEntries().stream()
                .filter(e -> {
                    boolean has = has(BadgeCatalog.text(e, "id"));
                    String locked = net.pelrevel.cobblenpc.badge.BadgeDisplayOptions
                            .locked(set(), e, has);
                    // Entries whose lock mode is "hidden" never get a slot. With a non-blank
                    // query, an entry must also be selectable and its "case" name, resolved
                    // against the current set, must contain the query, ignoring case.
                    if (locked.equals("hidden")) {
                        return false;
                    }
                    return query.isBlank() || selectable(e) && net.pelrevel.cobblenpc.badge.BadgeDisplayOptions
                            .name(set(), e, "case", has)
                            .toLowerCase(java.util.Locale.ROOT)
                            .contains(query.toLowerCase(java.util.Locale.ROOT));
                }).toList();
        // The order comes from BadgeCaseLayout using the grid element, the owned ids and the same
        // "case" names.
        return BadgeCaseLayout.ordered(visible, element, owned, e -> net.pelrevel.cobblenpc.badge.BadgeDisplayOptions
                .name(set(), e, "case", has(BadgeCatalog.text(e, "id"))));
    }

    java.util.List<JsonObject> entries() {
        return slots(lastGrid).stream().filter(this::selectable).toList();
    }

    void ensureSelection() {
        if (suppliedEntry != null) {
            return;
        }
        // When the selected id is not among the selectable slots of lastGrid, the first one is
        // picked, or "" when there is none. The description scroll is then reset, the player
        // unloaded and the grid marked for reveal.
        if (!entries().stream().anyMatch(e -> BadgeCatalog.text(e, "id").equals(selectedId))) {
            selectedId = entries().isEmpty() ? "" : BadgeCatalog.text(entries().getFirst(), "id");
            descriptionScroll = 0;
            player.load(null);
            revealGrid = true;
        }
    }

    String texture() {
        return BadgeCatalog.text(entry(), "texture");
    }

    Map<String, String> bindings() {
        boolean show = net.pelrevel.cobblenpc.badge.BadgeDisplayOptions.visible(set(), entry(), context, "description",
                has());
        // The set name falls back to suppliedSet when no set definition can be resolved.
        return Map.of("image", texture(), "backImage", BadgeCatalog.text(entry(), "backTexture"), "badge.name",
                name(), "badge.description", show ? BadgeCatalog.text(entry(), "description") : "", "badge.set",
                set() == null ? suppliedSet : BadgeCatalog.text(set(), "name"));
    }

    void select(String id) {
        var entry = catalog.entry(id);
        // Slot editing lets any entry be selected, including locked ones.
        if (!editSlots && !selectable(entry)) {
            return;
        }
        // Scroll and animation are reset only on a real change, but the select callback is told
        // even when the same id is chosen again.
        if (!id.equals(selectedId)) {
            selectedId = id;
            descriptionScroll = 0;
            player.load(null);
        }
        select.accept(id);
    }

    void applyVisual(JsonObject result, boolean animate) {
        // A set definition from the result is taken only while a supplied entry is being shown.
        if (result.has("setDefinition") && suppliedEntry != null) {
            suppliedSetDefinition = result.getAsJsonObject("setDefinition");
        }
        for (String role : java.util.List.of("case", "detail", "acquire")) {
            if (result.has("gui_" + role)) {
                JsonObject doc = result.getAsJsonObject("gui_" + role);
                switch (role) {
                    case "case" -> caseGui = doc;
                    case "detail" -> detailGui = doc;
                    default -> acquireGui = doc;
                }
            }
        }
        // The profile is loaded only when animation is requested; a profile that fails to parse
        // leaves the player empty rather than still showing the old animation.
        if (animate && result.has("profile")) {
            try {
                player.load(VisualPresentation.parse(result.getAsJsonObject("profile").toString()));
            } catch (RuntimeException ignored) {
                player.load(null);
            }
        }
    }

    @Override
    public void close() {
        player.close();
        thumbnails.close();
    }
}
