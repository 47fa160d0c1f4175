package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-side editor for faction settings. It edits the JsonObject draft in place, sets dirty on
 * changes, and records undo snapshots as pretty-printed JSON.
 */
@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final int entityId;
    private final DialogueDocument document;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    private JsonObject draft = FactionSettings.defaults().toJson();
    private boolean dirty;
    private boolean customNpcsAvailable;
    private int selectedState;
    private int stateScroll;
    private int selectedFaction;
    private int factionScroll;
    private int selectedManagedFaction;
    private int managedFactionScroll;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private String status = "";
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;

    /**
     * Builds the fixed three-state list (unfriendly, neutral, friendly) and the detail fields for
     * the selected one. Field keys take the form "native.<id>.<field>".
     */
    private void addNativeStateWidgets(FactionLayout layout) {
        JsonObject nativeStates = object(activeStateProfile(), "nativeStates");
        int x = layout.mainX() + 12;
        int width = layout.mainW() - 24;
        int helpLines = addWrappedLabels(x, layout.top() + 36 + 100, width,
                tr("dochi.faction_editor.statuses.native_help"), DrmUiTextColors.secondary());
        // The list starts below however many 12 px help lines the wrapped text took.
        int listY = layout.top() + 36 + 100 + helpLines * 12 + 12;
        List<String> ids = List.of("unfriendly", "neutral", "friendly");
        // Only three native states exist. The index may carry over from the custom list, which can
        // be longer, so it is clamped to 0..2.
        selectedState = clamp(selectedState, 0, ids.size() - 1);
        int listW = Math.min(240, width);
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            JsonObject state = object(nativeStates, id);
            String name = string(state, "name", id);
            int rowH = Math.max(24, EditorFormStyle.height(this.font, name, listW, EditorFormStyle.Role.ROW));
            // A final copy of the loop index lets the click handler capture it.
            final int stateIndex = index;
            // syncActiveTab runs before selectedState changes, so it works on the state that was
            // being edited and not on the newly chosen one.
            Button button = this.<Button>addRenderableWidget(
                    new EditorOwnerFormFlow.Control(x, listY, listW, rowH, button2 -> {
                syncActiveTab();
                selectedState = stateIndex;
                init();
            }));
            button.setMessage(DochiGameEditorText.literal(name));
            StyledButton style = new StyledButton(button, x, listY, listW, rowH, name, false);
            styledButtons.add(style);
            // Only the row matching the already clamped selectedState is styled as selected.
            formStyles.put(style, new EditorFormStyle.State(EditorFormStyle.Role.ROW, index == selectedState));
            listY += rowH + 4;
        }
        String id = ids.get(selectedState);
        JsonObject entry = object(nativeStates, id);
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("dochi.faction_editor.statuses.state_name"),
                DrmUiTextColors.primary()));
        addBox("native." + id + ".name", detailX, detailY + 16, Math.min(200, detailW), string(entry, "name", id),
                128);
        labels.add(new TextLabel(detailX, detailY + 48, tr("dochi.faction_editor.statuses.color"),
                DrmUiTextColors.primary()));
        String field = "native." + id + ".color";
        // Seven characters fit the "#RRGGBB" form used by the "#FFFFFF" fallback.
        addBox(field, detailX, detailY + 64, 82, string(entry, "color", ""), 7);
        // When no color is stored, the text box is empty but the swatch and the picker start from
        // "#FFFFFF".
        addColorSwatchButton(detailX + 90, detailY + 64, 24, field, string(entry, "color", "#FFFFFF"),
                button2 -> openColorPicker(field, string(entry, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 96, tr("dochi.faction_editor.statuses.state_description"),
                DrmUiTextColors.secondary()));
        int descriptionY = detailY + 112;
        // The description box fills the space down to 8 px above the status preview, held between
        // 36 and 96 px. For example, a gap of 200 px gives 96 px, and 30 px gives 36 px.
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("native." + id + ".description", detailX, descriptionY, detailW, descriptionH,
                string(entry, "description", ""), 512);
    }

    /**
     * Builds the scrolling custom state list, its add, remove, up and down buttons, and the detail
     * fields for the selected state.
     */
    private void addCustomStateWidgets(FactionLayout layout) {
        JsonArray states = array(activeStateProfile(), "states");
        // With an empty states array the range collapses to 0..0 and selectedState becomes 0.
        selectedState = clamp(selectedState, 0, Math.max(0, states.size() - 1));
        int listX = layout.mainX() + 12;
        int listY = layout.top() + 144;
        int listW = layout.mainW() - 24;
        int actionY = layout.bottom() - 30;
        int viewportH = Math.max(28, actionY - listY - 8);
        // Rows use a 28 px stride, a 24 px row plus a 4 px gap, and at least one row is kept. For
        // example, viewportH 100 gives 3 rows.
        int visible = Math.max(1, viewportH / 28);
        stateViewport = new ListViewport(listX, listY, listW, viewportH, states.size(), visible);
        // Row indexes are absolute (scroll + row). The loop stops at the end of the list, so the
        // last page can hold fewer than visible rows.
        for (int row = 0; row < visible && stateScroll + row < states.size(); row++) {
            int index = stateScroll + row;
            stateRows.add(new HitRow(listX, listY + row * 28, listW - 10, 24, index));
        }
        int buttonGap = 6;
        String addLabel = tr("dochi.faction_editor.statuses.add");
        String removeLabel = tr("dochi.faction_editor.statuses.remove");
        String upLabel = tr("dochi.faction_editor.statuses.up");
        String downLabel = tr("dochi.faction_editor.statuses.down");
        // Each later button gets only the width left after the earlier ones and their 6 px gaps,
        // so the four action buttons share listW.
        int addW = compactButtonWidth(addLabel, 60, 104, listW);
        int removeW = compactButtonWidth(removeLabel, 72, 116, listW - addW - buttonGap);
        int upW = compactButtonWidth(upLabel, 52, 88, listW - addW - removeW - buttonGap * 2);
        int downW = compactButtonWidth(downLabel, 60, 96, listW - addW - removeW - upW - buttonGap * 3);
        int buttonX = listX;
        addButton(buttonX, actionY, addW, addLabel, button -> addState());
        buttonX += addW + buttonGap;
        addButton(buttonX, actionY, removeW, removeLabel, button -> removeState());
        buttonX += removeW + buttonGap;
        addButton(buttonX, actionY, upW, upLabel, button -> moveState(-1));
        buttonX += upW + buttonGap;
        addButton(buttonX, actionY, downW, downLabel, button -> moveState(1));
        JsonObject selected = selectedStateObject();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("dochi.faction_editor.statuses.state_name"),
                DrmUiTextColors.primary()));
        addBox("state.name", detailX, detailY + 16, Math.min(200, detailW), string(selected, "name", "State"), 128);
        // halfW is never under 72, so on a narrow detail panel the second column can reach past
        // detailW. For example, detailW 200 gives halfW 96, and the second column starts at +104.
        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 50, tr("dochi.faction_editor.statuses.min_points"),
                DrmUiTextColors.primary()));
        addBox("state.minPoints", detailX, detailY + 66, halfW, Integer.toString(integer(selected, "minPoints", 0)),
                12);
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 50, tr("dochi.faction_editor.statuses.color"),
                DrmUiTextColors.primary()));
        int colorX = detailX + halfW + 8;
        int colorW = detailW - halfW - 8;
        // The box is 28 px shorter than the column to leave room for the 24 px swatch and a 4 px
        // gap at the right edge.
        addBox("state.color", colorX, detailY + 66, colorW - 28, string(selected, "color", "#FFFFFF"), 7);
        addColorSwatchButton(colorX + colorW - 24, detailY + 66, 24, "state.color",
                string(selected, "color", "#FFFFFF"),
                button -> openColorPicker("state.color", string(selected, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 100, tr("dochi.faction_editor.statuses.state_description"),
                DrmUiTextColors.primary()));
        int descriptionY = detailY + 116;
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("state.description", detailX, descriptionY, detailW, descriptionH,
                string(selected, "description", ""), 512);
    }

    /**
     * Builds the faction list for presentation editing plus the icon, banner and description
     * controls for the selected faction.
     */
    private void addPresentationWidgets() {
        FactionLayout layout = factionLayout();
        List<FactionCatalog> catalog = factionCatalog();
        // An empty catalog clamps to 0. selectedCatalog then returns null, which is handled below.
        selectedFaction = clamp(selectedFaction, 0, Math.max(0, catalog.size() - 1));
        int x = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(x, layout.top() + 12, tr("dochi.faction_editor.tab.presentation"), -7489537));
        int hintLines = addWrappedLabels(x, layout.top() + 27, listW,
                tr("dochi.faction_editor.presentation.drag_hint"), DrmUiTextColors.secondary());
        int y = layout.top() + 36 + hintLines * 12;
        int viewportH = Math.max(28, layout.bottom() - y - 12);
        int visible = Math.max(1, viewportH / 28);
        factionViewport = new ListViewport(x, y, listW, viewportH, catalog.size(), visible);
        for (int row = 0; row < visible && factionScroll + row < catalog.size(); row++) {
            int index = factionScroll + row;
            // Rows keep at least 48 px on a narrow layout and leave 10 px free at the right.
            factionRows.add(new HitRow(x, y + row * 28, Math.max(48, listW - 10), 24, index));
        }
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        FactionCatalog selected = selectedCatalog(catalog);
        // With no catalog entry, the message depends on whether customNpcsAvailable is set.
        if (selected == null) {
            labels.add(new TextLabel(detailX, layout.top() + 12,
                    tr(customNpcsAvailable ? "dochi.faction_editor.presentation.empty" : "dochi.faction_editor.presentation.unavailable"),
                    -22416));
            return;
        }
        JsonObject presentation = presentation(selected.id);
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, selected.name + "  [" + selected.id + "]",
                parseColor(selected.color, -7489537)));
        FactionSettings.Presentation mediaPresentation;
        // The draft can be mid-edit and fail to parse. Falling back to an empty presentation keeps
        // the screen building; both media rows then show as unset.
        try {
            mediaPresentation = FactionSettings.fromJson(draft).presentation(selected.id);
        } catch (RuntimeException ignored) {
            mediaPresentation = FactionSettings.Presentation.empty();
        }
        labels.add(new TextLabel(detailX, detailY + 32, tr("dochi.faction_editor.presentation.icon"),
                DrmUiTextColors.primary()));
        FactionSettings.Media iconMedia = mediaPresentation.icon();
        int mediaSettingsW = 82;
        addChoice(detailX, detailY + 48, mediaSettingsW, tr("dochi.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "icon"));
        // The label takes the highlight color only when the media exists and its image is not
        // blank.
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 54, mediaPathLabel(iconMedia),
                iconMedia != null && !iconMedia.image().isBlank() ? -5767312 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 82, tr("dochi.faction_editor.presentation.banner"),
                DrmUiTextColors.primary()));
        FactionSettings.Media bannerMedia = mediaPresentation.banner();
        addChoice(detailX, detailY + 98, mediaSettingsW, tr("dochi.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "banner"));
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 104, mediaPathLabel(bannerMedia),
                bannerMedia != null && !bannerMedia.image().isBlank() ? -5767312 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 132, tr("dochi.faction_editor.presentation.description"),
                DrmUiTextColors.primary()));
        addMultilineBox("presentation.description", detailX, detailY + 148, detailW, 104,
                string(presentation, "description", ""), 4096);
        this.textAlignment.register("presentation.description",
                tr("dochi.faction_editor.presentation.description"),
                TextBoxAlignment.from(presentation, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
                detailX + detailW - EditorTextAlignmentControl.buttonWidth(),
                detailY + 148 - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    // The presentation object is looked up again when the alignment changes
                    // instead of reusing the one read at build time, because draft is a
                    // reassignable field and may hold a different object by then.
                    JsonObject selectedPresentation = presentation(selected.id);
                    TextBoxAlignment.put(selectedPresentation, TextBoxAlignment.key("description"), next);
                    dirty = true;
                    status = tr("dochi.text_alignment.changed");
                    // The snapshot is taken after the alignment is written, so the history entry
                    // holds the new value.
                    undoHistory.record(GSON.toJson(draft), "description-alignment");
                    init();
                });
        labels.add(new TextLabel(detailX, detailY + 258, tr("dochi.faction_editor.presentation.text_help"),
                DrmUiTextColors.secondary()));
        addWrappedLabels(detailX, detailY + 278, detailW,
                tr("dochi.faction_editor.presentation.resource_hint"),
                DrmUiTextColors.secondary());
    }

    /**
     * Builds the managed-faction list with add and remove buttons, and the detail form for the
     * selected entry.
     */
    private void addFactionManagementWidgets() {
        FactionLayout layout = factionLayout();
        List<Integer> indexes = visibleManagedFactionIndexes();
        selectedManagedFaction = clamp(selectedManagedFaction, 0, Math.max(0, indexes.size() - 1));
        int listX = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(listX, layout.top() + 12, tr("dochi.faction_editor.tab.manage"), -7489537));
        String help = tr(customNpcsAvailable ? "dochi.faction_editor.manage.help" : "dochi.faction_editor.manage.unavailable");
        int helpLines = addWrappedLabels(listX, layout.top() + 28, listW, help,
                customNpcsAvailable ? DrmUiTextColors.secondary() : -22416);
        // The action buttons sit just under the wrapped help text, and the list starts 28 px below
        // them.
        int actionY = layout.top() + 32 + helpLines * 12;
        int listY = actionY + 28;
        int viewportH = Math.max(28, layout.bottom() - listY - 12);
        int visible = Math.max(1, viewportH / 28);
        managedFactionViewport = new ListViewport(listX, listY, listW, viewportH, indexes.size(), visible);
        for (int row = 0; row < visible && managedFactionScroll + row < indexes.size(); row++) {
            // This index is a position in the indexes list from visibleManagedFactionIndexes, not
            // a position in the full managed-faction data.
            int index = managedFactionScroll + row;
            managedFactionRows.add(new HitRow(listX, listY + row * 28, Math.max(48, listW - 10), 24, index));
        }
        int gap = 8;
        String addLabel = tr("dochi.faction_editor.manage.add");
        String removeLabel = tr("dochi.faction_editor.manage.remove");
        int addButtonW = EditorControlSizing.boundedContentWidth(this.font.width(addLabel), 24, 84, 132,
                listW);
        // The remove button gets only what is left after the add button and the gap, and never
        // less than 24.
        int removeButtonW = EditorControlSizing.boundedContentWidth(this.font.width(removeLabel), 24, 96,
                152, Math.max(24, listW - addButtonW - gap));
        addButton(listX, actionY, addButtonW, addLabel, button -> addManagedFaction());
        addButton(listX + addButtonW + gap, actionY, removeButtonW, removeLabel, button -> removeManagedFaction());

        JsonObject selected = selectedManagedFaction();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, tr("dochi.faction_editor.manage.details"), -7489537));
        if (selected == null) {
            labels.add(new TextLabel(detailX, detailY + 34, tr("dochi.faction_editor.manage.empty"),
                    DrmUiTextColors.secondary()));
            return;
        }
        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 28, tr("dochi.faction_editor.manage.name"),
                DrmUiTextColors.primary()));
        addManagedBox("manage.name", detailX, detailY + 44, detailW, string(selected, "name", ""), 64);
        labels.add(new TextLabel(detailX, detailY + 78, tr("dochi.faction_editor.manage.color"),
                DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 78,
                tr("dochi.faction_editor.manage.default_points"), DrmUiTextColors.primary()));
        // Same layout as the state color row: the box stops 28 px short of halfW and the 24 px
        // swatch sits at halfW - 24.
        addManagedBox("manage.color", detailX, detailY + 94, halfW - 28, managedFactionColor(selected), 7);
        addColorSwatchButton(detailX + halfW - 24, detailY + 94, 24, "manage.color", managedFactionColor(selected),
                button -> openColorPicker("manage.color", managedFactionColor(selected)));
        addManagedBox("manage.defaultPoints", detailX + halfW + 8, detailY + 94, detailW - halfW - 8,
                Integer.toString(integer(selected, "defaultPoints", 0)), 12);
        labels.add(new TextLabel(detailX, detailY + 128, tr("dochi.faction_editor.manage.neutral_points"),
                DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 128,
                tr("dochi.faction_editor.manage.friendly_points"), DrmUiTextColors.primary()));
        addManagedBox("manage.neutralPoints", detailX, detailY + 144, halfW,
                Integer.toString(integer(selected, "neutralPoints", 0)), 12);
        addManagedBox("manage.friendlyPoints", detailX + halfW + 8, detailY + 144, detailW - halfW - 8,
                Integer.toString(integer(selected, "friendlyPoints", 0)), 12);
        addToggle(detailX, detailY + 176, compactButtonWidth(tr("dochi.editor.form.faction.hidden"), 96, 220, detailW),
                tr("dochi.editor.form.faction.hidden"), bool(selected, "hidden", false),
                button -> toggleManagedFaction("hidden"));
        addToggle(detailX, detailY + 202,
                compactButtonWidth(tr("dochi.editor.form.faction.attacked"), 96, 220, detailW),
                tr("dochi.editor.form.faction.attacked"),
                bool(selected, "attackedByMobs", false), button -> toggleManagedFaction("attackedByMobs"));
        labels.add(new TextLabel(detailX, detailY + 220, tr("dochi.faction_editor.manage.hostile_ids"),
                DrmUiTextColors.primary()));
        String hostileLabel = hostileFactionSummary(selected);
        addChoice(detailX, detailY + 236, compactButtonWidth(hostileLabel, 132, 260, detailW), hostileLabel,
                button -> openFactionPicker(FactionEditorScreen.PickerPurpose.HOSTILE));
        addWrappedLabels(detailX, detailY + 272, detailW, tr("dochi.faction_editor.manage.apply_help"),
                DrmUiTextColors.secondary());
    }

    /**
     * Builds the active GUI file field, the GUI picker and GUI maker buttons, and the dialogue
     * hover toggle.
     */
    private void addRuntimeWidgets() {
        FactionLayout layout = factionLayout();
        int x = layout.mainX() + 12;
        int y = layout.top() + 12;
        int width = layout.mainW() - 24;
        // The find button is width/4, held between 72 and 92. For example, width 200 gives 72, 320
        // gives 80, and 400 gives 92.
        int findW = Math.min(92, Math.max(72, width / 4));
        labels.add(new TextLabel(x, y, tr("dochi.faction_editor.tab.runtime_screen"), -7489537));
        labels.add(new TextLabel(x, y + 42, tr("dochi.faction_editor.runtime.active_gui"),
                DrmUiTextColors.primary()));
        addBox("runtime.activeGui", x, y + 58, width - findW - 8,
                string(draft, "activeGui", "default_faction_gui.json"), 256);
        addButton(x + width - findW, y + 58, findW,
                EditorControlStyle.findLabel(tr("dochi.faction_editor.runtime.find")),
                button -> openGuiPicker());
        String openGuiMakerLabel = tr("dochi.faction_editor.runtime.open_gui_maker");
        addButton(x, y + 102, compactButtonWidth(openGuiMakerLabel, 112, 180, width), openGuiMakerLabel, button -> {
            // Pending edits are synced into the draft before leaving for the GUI maker screen.
            syncActiveTab();
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "faction"));
        });

        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        labels.add(new TextLabel(rightX, y, tr("dochi.faction_editor.runtime.active_gui"), -7489537));
        addWrappedLabels(rightX, y + 42, rightW, tr("dochi.faction_editor.runtime.help"),
                DrmUiTextColors.secondary());
        labels.add(new TextLabel(rightX, y + 72, "config/dochi_rpg_maker/gui/", -9459457));
        labels.add(new TextLabel(rightX, y + 112, tr("dochi.faction_editor.runtime.dialogue_hover"), -7489537));
        String dialogueHoverLabel = tr("dochi.faction_editor.runtime.dialogue_hover_value",
                bool(draft, "dialogueNpcFactionHover", false) ? "ON" : "OFF");
        addButton(rightX, y + 130, compactButtonWidth(dialogueHoverLabel, 112, 220, rightW), dialogueHoverLabel,
                button -> {
            // A missing key counts as false, so the first click writes true.
            draft.addProperty("dialogueNpcFactionHover", !bool(draft, "dialogueNpcFactionHover", false));
            dirty = true;
            init();
        });
        addWrappedLabels(rightX, y + 158, rightW, tr("dochi.faction_editor.runtime.dialogue_hover_help"),
                DrmUiTextColors.secondary());
    }

    /**
     * Keeps a created button together with the bounds, label and disabled flag it was built with.
     */
    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.disabled = disabled;
        }

        Button button() {
            return button;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String label() {
            return label;
        }

        boolean disabled() {
            return disabled;
        }
    }

    /**
     * A text line to draw at a position and color, with an optional width.
     */
    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        String text() {
            return text;
        }

        int color() {
            return color;
        }

        int width() {
            return width;
        }

        private TextLabel(int x, int y, String text, int color) {
            // Labels built without a width get Integer.MAX_VALUE.
            this(x, y, text, color, 2147483647);
        }
    }

    /**
     * Tells the faction picker which field the chosen factions go to.
     */
    @Environment(EnvType.CLIENT)
    private enum PickerPurpose {
        HOSTILE,
        STATE_SCOPE;
    }

    /**
     * Screen bounds: a top and bottom edge shared by three columns, each with its own x and width.
     */
    @Environment(EnvType.CLIENT)
    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {
    }

    /**
     * A faction entry as listed in the editor. id is the key passed to presentation lookups.
     */
    @Environment(EnvType.CLIENT)
    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }
}
