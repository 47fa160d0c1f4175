/*
 * Builds the widgets for one tab of a badge editor in a column at x with width w. The presentation
 * tab holds per-event presentation bindings plus a host mode, and the gui tab holds three GUI id
 * fields. build places widgets top to bottom with the y cursor and hands each one to add. It also
 * records label and divider positions, which render draws later. Edits are written into the JSON
 * objects passed to build and then call changed. Most buttons run sync first, and choices that
 * change the layout call refresh. Names of shared presentations are fetched once and cached in
 * names for captions.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions;
import net.pelrevel.cobblenpc.badge.BadgeVisualConfig;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BadgeEditorVisualPanel {
    private final Screen owner;
    private final Consumer<AbstractWidget> add;
    private final Runnable changed, refresh, sync;
    /**
     * Captures the y cursor at the moment the label is added, so render draws it where build
     * placed it.
     */
    private record Label(Component text, int y, int color) {}
    private final Map<String, String> names = new HashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> dividers = new ArrayList<>();
    /**
     * setDefaults decides whether presentation edits go to the set or to the current entry. Only
     * the toggle changes it, so it stays the same across rebuilds.
     */
    private boolean setDefaults, namesRequested;
    /**
     * y is the layout cursor: build resets it to 98 and each placed row moves it down.
     */
    private int x, w, y;
    private JsonObject root, set, entry;
    private String tab;

    BadgeEditorVisualPanel(Screen owner, Consumer<AbstractWidget> add, Runnable changed,
                           Runnable refresh, Runnable sync) {
        this.owner = owner;
        this.add = add;
        this.changed = changed;
        this.refresh = refresh;
        this.sync = sync;
    }

    private Font font() { return Minecraft.getInstance().font; }

    /**
     * Button width for a translated key: the text width plus 18 of padding, never less than 52.
     */
    private int actionWidth(String key) {
        return Math.max(52, font().width(BadgeEditorScreen.tr(key)) + 18);
    }

    private void label(String key, int color) {
        Component text = BadgeEditorScreen.tr(key);
        labels.add(new Label(text, y, color));
        // Moves down by the wrapped height of the text at width w, so long translations push later
        // rows lower.
        y += DrmLabelFlow.height(font(), text, w) + 6;
    }

    private void section(String key) {
        // No divider goes before the first section, because labels is still empty at that point.
        if (!labels.isEmpty()) { dividers.add(y); y += 10; }
        label(key, 0xFF8DBBFF);
    }

    private Button action(int x, int y, String key, Runnable action) {
        // Every button runs sync before its own action.
        Button button = DrmEditorUi.contentButton(x, y, Math.min(w, actionWidth(key)), 20, BadgeEditorScreen.tr(key), b -> {
            sync.run();
            action.run();
        });
        add.accept(button);
        return button;
    }

    private void actions(String firstKey, Runnable firstAction, String secondKey, Runnable secondAction, boolean active) {
        int bw = DrmEditorUi.contentButtonWidth(Math.min(w, actionWidth(secondKey)), BadgeEditorScreen.tr(secondKey));
        Button first = action(x, y, firstKey, firstAction);
        int aw = first.getWidth();
        first.active = active;
        // Moves the second button to a new row when both do not fit. With w 200, widths 90 and 100
        // need 196 and share a row; with w 180 the second button goes under the first.
        if (aw + 6 + bw > w) y += 26;
        action(aw + 6 + bw > w ? x : x + aw + 6, y, secondKey, secondAction).active = active;
        y += 26;
    }

    void build(String tab, int x, int w, JsonObject root, JsonObject set, JsonObject entry) {
        this.tab = tab; this.x = x; this.w = w; this.root = root; this.set = set; this.entry = entry;
        // Starts a rebuild from the top. A null set leaves the tab empty, and render then draws
        // nothing.
        labels.clear(); dividers.clear(); y = 98;
        if (set == null) return;
        if (tab.equals("presentation")) {
            loadNames();
            Component scope = BadgeEditorScreen.tr(setDefaults ? "visual.set_defaults" : "visual.current_badge");
            int scopeWidth = Math.min(w, Math.max(120, font().width(scope) + 20));
            add.accept(BadgeGuiControls.page(x, y, scopeWidth, scope, () -> setDefaults,
                    button -> { sync.run(); setDefaults = !setDefaults; refresh.run(); }));
            y += 32;
            // target receives the bindings and the host setting. In badge mode with no entry
            // selected, nothing below the toggle is shown.
            JsonObject target = setDefaults ? set : entry;
            if (target == null) return;
            for (String event : BadgeVisualConfig.EVENTS) {
                section("visual.event_" + event);
                String local = BadgeVisualConfig.local(target, event);
                // In defaults mode, an empty set binding shows the entry's default presentation.
                // In badge mode, resolve combines the set and the entry.
                String resolved = setDefaults ? (local.isBlank() ? BadgeVisualConfig.defaultPresentation(entry, event) : local)
                        : BadgeVisualConfig.resolve(set, entry, event);
                // A blank local binding reads as the resolved preset's name in defaults mode, or
                // as inherit on a badge. The value none has its own label. Any other id shows its
                // cached name, and falls back to the generic preset-selected text until loadNames
                // has filled names.
                String caption = local.isBlank()
                        ? (setDefaults ? names.getOrDefault(resolved, BadgeEditorScreen.tr("visual.preset_selected").getString())
                        : BadgeEditorScreen.tr("visual.inherit").getString())
                        : (local.equals("none") ? BadgeEditorScreen.tr("visual.none").getString()
                        : names.getOrDefault(local, BadgeEditorScreen.tr("visual.preset_selected").getString()));
                // Copied into a local so the lambda opens the menu under this row, not at the
                // cursor's final value.
                int choiceY = y;
                int choiceWidth = Math.min(w - 32, Math.max(144, font().width(caption) + 28));
                add.accept(DrmEditorUi.valueChoiceButton(x, y, choiceWidth, Component.literal(caption),
                        button -> { sync.run(); bindingMenu(target, event, choiceY); }));
                add.accept(EditorControlUi.findButton(x + choiceWidth + 8, y,
                        BadgeEditorScreen.tr("visual.library"), button -> { sync.run(); choose(target, event); }));
                y += 26;
                // Edit and copy-edit are enabled only when the resolved id is neither blank nor
                // none; preview is always active.
                boolean linked = !resolved.isBlank() && !resolved.equals("none");
                actions("visual.edit", () -> edit(target, event, false, false),
                        "visual.copy_edit", () -> edit(target, event, true, false), linked);
                action(x, y, "visual.preview_" + event, () -> edit(target, event, false, true));
                y += 30;
            }
            label("visual.shared_warning", DrmEditorUi.mutedTextColor()); y += 6;
            dividers.add(y); y += 10;
            String host = BadgeVisualConfig.localHost(target);
            // inherit is stored as an empty host, as the menu callback below shows.
            String[] values = {"inherit", "overlay", "popup"};
            int hostWidth = 0;
            for (String value : values) hostWidth = Math.max(hostWidth, font().width(BadgeEditorScreen.tr("visual.host_" + value)) + 28);
            int hostY = y;
            add.accept(DrmEditorUi.valueChoiceButton(x, y, Math.min(w, hostWidth),
                    BadgeEditorScreen.tr("visual.host_" + (host.isBlank() ? "inherit" : host)), button -> {
                sync.run();
                List<EditorChoiceMenu.Option> choices = Arrays.stream(values)
                        .map(v -> new EditorChoiceMenu.Option(v, BadgeEditorScreen.tr("visual.host_" + v).getString())).toList();
                // The menu opens 22 pixels below the host button and marks the current value, with
                // a blank host counting as inherit.
                menu(x, hostY + 22, w, choices, host.isBlank() ? "inherit" : host, v -> {
                    BadgeVisualConfig.host(target, v.equals("inherit") ? "" : v); changed.run(); refresh.run();
                });
            }));
        } else if (tab.equals("gui")) {
            for (String role : List.of("case", "detail", "acquire")) {
                section("visual.gui_" + role);
                String value = BadgeVisualConfig.gui(root, set, role);
                // Leaves 32 pixels on the right for the find button, which sits 8 pixels after the
                // field.
                int fieldWidth = w - 32;
                EditBox field = DrmEditorUi.textField(font(), x, y, fieldWidth, 18, BadgeEditorScreen.tr("visual.gui_" + role));
                field.setMaxLength(200);
                field.setValue(value);
                // On every keystroke, writes the text into the set's gui object, re-adds that
                // object under gui, and calls changed but not refresh.
                field.setResponder(v -> {
                    JsonObject gui = BadgeVisualConfig.object(set, "gui");
                    gui.addProperty(role, v);
                    set.add("gui", gui);
                    changed.run();
                });
                add.accept(field);
                add.accept(EditorControlUi.findButton(x + fieldWidth + 8, y,
                        BadgeEditorScreen.tr("visual.gui_" + role), button -> {
                    sync.run();
                    // The choice screen's callback stores the picked id the same way typing does,
                    // then calls refresh.
                    Minecraft.getInstance().setScreen(new BadgeGuiChoiceScreen(owner, role, id -> {
                        JsonObject gui = BadgeVisualConfig.object(set, "gui");
                        gui.addProperty(role, id);
                        set.add("gui", gui);
                        changed.run(); refresh.run();
                    }));
                }));
                y += 26;
                // Opens the GUI maker with the field's text as it is at click time and the GUI
                // type for this role.
                action(x, y, "visual.open_gui_maker", () -> DochiRpgMakerClientApi.openGuiMaker(new GuiMakerOpenRequest(
                        -1, DialogueDocument.defaults(), BadgeGuiDefinitions.type(role), field.getValue(), owner)));
                y += 32;
            }
            label("visual.gui_help", DrmEditorUi.mutedTextColor());
        }
    }

    private void menu(int x, int y, int w, List<EditorChoiceMenu.Option> choices, String selected, Consumer<String> accept) {
        // Passes the editor's render scale, along with the editor width and height computed for
        // that scale, to position the menu.
        double s = AddonEditorViewport.renderScale(owner.width, owner.height);
        EditorChoiceMenu.openAt(owner, font(), x, y, w, choices, selected,
                AddonEditorViewport.editorWidth(owner.width, s), AddonEditorViewport.editorHeight(owner.height, s), s, accept);
    }

    private void loadNames() {
        // Runs at most once until openEditor clears namesRequested after a save. A failed or
        // malformed response leaves names unchanged.
        if (namesRequested) return;
        namesRequested = true;
        BadgeClient.request("v_list", "", "", response -> {
            if (!response.success()) return;
            try {
                for (JsonElement e : JsonParser.parseString(response.json()).getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject row = e.getAsJsonObject();
                    // Only shared presentations get a name. A nameKey is translated when present;
                    // otherwise the plain name is used.
                    if (!"shared".equals(BadgeCatalog.text(row, "source"))) continue;
                    String key = BadgeCatalog.text(row, "nameKey");
                    names.put(BadgeCatalog.text(row, "id"), key.isBlank() ? BadgeCatalog.text(row, "name")
                            : Component.translatable(key).getString());
                }
                // Refreshes only if the owner screen is still open on the presentation tab, since
                // this runs from the response callback.
                if (Minecraft.getInstance().screen == owner && "presentation".equals(tab)) refresh.run();
            } catch (RuntimeException ignored) {}
        });
    }

    private void bindingMenu(JsonObject target, String event, int y) {
        List<EditorChoiceMenu.Option> options = List.of(
                new EditorChoiceMenu.Option("inherit", BadgeEditorScreen.tr("visual.inherit").getString()),
                new EditorChoiceMenu.Option("none", BadgeEditorScreen.tr("visual.none").getString()),
                new EditorChoiceMenu.Option("pick", BadgeEditorScreen.tr("visual.library").getString()),
                new EditorChoiceMenu.Option("new", BadgeEditorScreen.tr("visual.new").getString()));
        // pick is preselected. inherit binds an empty id, none binds the literal none, and new
        // opens an empty editor in copy mode.
        menu(x, y + 22, w, options, "pick", value -> {
            if (value.equals("pick")) choose(target, event);
            else if (value.equals("new")) openEditor(target, event, "", true, false);
            else { BadgeVisualConfig.bind(target, event, value.equals("inherit") ? "" : value); changed.run(); refresh.run(); }
        });
    }

    private void choose(JsonObject target, String event) {
        Minecraft.getInstance().setScreen(new BadgePresentationChoiceScreen(owner, choice -> {
            // Battle presentations are fetched with a v_load request and passed through the import
            // screen, which supplies the id to bind. Other sources bind the chosen id at once and
            // cache its name.
            if (choice.source().equals("battle")) {
                JsonObject request = new JsonObject();
                request.addProperty("source", "battle");
                request.addProperty("id", choice.id());
                BadgeClient.request("v_load", "", request.toString(), response -> {
                    if (response.success()) Minecraft.getInstance().setScreen(BadgePresentationImportScreen.create(
                            owner, entry, JsonParser.parseString(response.json()).getAsJsonObject(), id -> {
                        BadgeVisualConfig.bind(target, event, id); changed.run(); refresh.run();
                    }));
                });
                return;
            }
            names.put(choice.id(), choice.name());
            BadgeVisualConfig.bind(target, event, choice.id());
            changed.run(); refresh.run();
        }));
    }

    private void edit(JsonObject target, String event, boolean copy, boolean readOnly) {
        // Matches the id shown in build: the set's own binding in defaults mode, otherwise the
        // resolved one. Either falls back to the entry's default presentation when blank.
        String id = setDefaults ? BadgeVisualConfig.local(set, event) : BadgeVisualConfig.resolve(set, entry, event);
        if (id.isBlank()) id = BadgeVisualConfig.defaultPresentation(entry, event);
        openEditor(target, event, id, copy, readOnly);
    }

    private void openEditor(JsonObject target, String event, String id, boolean copy, boolean readOnly) {
        sync.run();
        // On save, the returned id is bound and namesRequested is cleared, so the next
        // presentation build fetches names again.
        Minecraft.getInstance().setScreen(new BadgePresentationEditorScreen(owner, entry, id, copy, readOnly, saved -> {
            BadgeVisualConfig.bind(target, event, saved); namesRequested = false; changed.run();
        }));
    }

    void render(GuiGraphics g, Font font) {
        if (set == null) return;
        // Draws the recorded dividers and labels at the y positions build stored, each clipped to
        // width w.
        for (int y : dividers) DrmEditorUi.horizontalDivider(g, x, y, w);
        for (Label label : labels) DrmLabelFlow.draw(g, font, label.text(), x, label.y(), w, label.color());
    }
}
