package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.teleporter.TeleporterCost;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.pelrevel.dce.core.teleporter.TeleporterSound;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final Set<String> checkedDestinations = new HashSet<>();
    private final List<HitRow> destinationRows = new ArrayList<>();
    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String selectedDestination = "";
    private String destinationSearch = "";
    private int destinationScroll;
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    private boolean dirty;
    private String status = "";
    private ListViewport destinationViewport;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private void addInteractionSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        // The width spans the middle and right columns plus the 24 px gap between them.
        int width = middleW + 24 + rightW;
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.nav.interaction"), 0xFF8DB7FF));
        addWrappedLabels(middleX, top + 38, Math.min(720, width), tr("dochi.teleporter_editor.interaction.help"),
                DrmUiTextColors.primary());
        // The condition editor fills the rest of the column, but is never shorter than 160 px.
        addConditionEditor(ConditionScope.INTERACTION, middleX, top + 78, width,
                Math.max(160, layout.bottom() - top - 90));
    }

    private void addDestinationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.section.destinations"), 0xFF8DB7FF));
        EditBox destinationSearchBox = addBox("destination.search", middleX, top + 32, middleW,
                destinationSearch, 96, value -> {
                    // A null value is treated as an empty search. The scroll resets to 0 so the
                    // offset cannot point past the end of the shorter filtered list.
                    destinationSearch = value == null ? "" : value;
                    destinationScroll = 0;
                    ensureSelection();
                    // The viewport is null until the list has been laid out once, so its total is
                    // only refreshed after that.
                    if (destinationViewport != null) {
                        destinationViewport = destinationViewport.withTotal(filteredDestinations().size());
                    }
                });
        setBoxHint(destinationSearchBox, DochiGameEditorText.translatable("dochi.teleporter_editor.field.search"));
        int actionY = top + 56;
        // The two action buttons share what is left after the 30 px check box offset and a 6 px
        // gap, clamped to 48..76 px. For example, middleW 200 gives (200 - 36) / 2 = 82, which is
        // clamped to 76.
        int actionW = Math.min(76, Math.max(48, (middleW - 36) / 2));
        List<JsonObject> visibleDestinations = filteredDestinations();
        // This is computed once while the screen is built, and the click handler captures it. If
        // every visible row was checked, a click unchecks them all; otherwise it checks them all.
        // An empty filtered list gives false, and the loop then adds nothing.
        boolean allDestinations = !visibleDestinations.isEmpty() && visibleDestinations.stream().allMatch(
                v -> checkedDestinations.contains(TeleporterDocument.string(v, "id", "")));
        addSelectionCheck(middleX, actionY, allDestinations, b -> {
            // Typed field values are synced before init runs, so edits in the boxes are
            // not lost when the screen is rebuilt. The same ordering is used by the tab, cost-mode
            // and picker handlers.
            syncFields();
            for (JsonObject v : visibleDestinations) {
                String id = TeleporterDocument.string(v, "id", "");
                if (allDestinations) checkedDestinations.remove(id); else checkedDestinations.add(id);
            }
            init();
        });
        addButton(middleX + 30, actionY, actionW, tr("dochi.teleporter_editor.button.add_destination"),
                button -> addDestination());
        addButton(middleX + 30 + actionW + 6, actionY, actionW,
                tr("dochi.common.delete"), button -> removeDestination()).active = !checkedDestinations.isEmpty();
        List<JsonObject> destinations = filteredDestinations();
        int listY = top + 84;
        // The number of visible rows is the list height divided by the 34 px row pitch (a 30 px
        // row plus a 4 px gap), with a minimum of 1. For example, bottom 400 and listY 184 give
        // 204 / 34 = 6 rows.
        int visible = Math.max(1, (layout.bottom() - listY - 12) / 34);
        destinationViewport = new ListViewport(middleX, listY, middleW,
                Math.max(30, layout.bottom() - listY - 12), destinations.size(), visible, 34);
        // Rows lose 8 px of width when the list can scroll, and keep full width when everything
        // fits.
        int destinationRowWidth = middleW - (destinationViewport.maxScroll() > 0 ? 8 : 0);
        // The loop stops at whichever comes first: the visible row count or the end of the
        // filtered list.
        for (int row = 0; row < visible && destinationScroll + row < destinations.size(); row++) {
            destinationRows.add(new HitRow(middleX, listY + row * 34, destinationRowWidth, 30, destinationScroll + row));
        }

        labels.add(new TextLabel(rightX, top + 14, tr("dochi.teleporter_editor.section.destination"), 0xFF8DB7FF));
        top += 28;
        int tabX = rightX;
        int tabY = top + 8;
        for (DestinationDetailTab tab : DestinationDetailTab.values()) {
            String caption = tr("dochi.teleporter_editor.tab." + tab.name().toLowerCase(Locale.ROOT));
            // Each tab is its caption width plus 18 px of padding, but never narrower than 58 px.
            int width = Math.max(58, font.width(caption) + 18);
            // A tab wraps only if it would overflow and is not already first on its row. This way,
            // a caption wider than the column still takes a row by itself instead of wrapping
            // again.
            if (tabX > rightX && tabX + width > rightX + rightW) {
                tabX = rightX;
                tabY += 24;
            }
            addDetailTab(tabX, tabY, width, tab, caption);
            tabX += width + 4;
        }
        // This moves top down by 24 px for each extra tab row, so every offset below lands under
        // the last row of tabs. With a single row, top is unchanged.
        top = tabY - 8;
        JsonObject destination = selectedDestination();
        if (destination == null) {
            labels.add(new TextLabel(rightX, top + 44, tr("dochi.teleporter_editor.empty_destination"),
                    DrmUiTextColors.secondary()));
            return;
        }
        // The COST, CONDITIONS and COMMANDS tabs each return early. Only INFO falls through to the
        // fields below.
        if (destinationDetailTab == DestinationDetailTab.COST) {
            addDestinationCostEditor(rightX, rightW, top, destination);
            return;
        }
        if (destinationDetailTab == DestinationDetailTab.CONDITIONS) {
            addConditionEditor(ConditionScope.DESTINATION, rightX, top + 46, rightW,
                    Math.max(150, layout.bottom() - top - 58));
            return;
        }
        if (destinationDetailTab == DestinationDetailTab.COMMANDS) {
            addDestinationCommandEditor(layout, rightX, rightW, top, destination);
            return;
        }
        int y = top + 48;
        labels.add(new TextLabel(rightX, y, tr("dochi.teleporter_editor.field.name"), DrmUiTextColors.primary()));
        addBox("destination.name", rightX + 88, y - 6, Math.min(380, Math.max(100, rightW - 88)),
                TeleporterDocument.string(destination, "name", "Destination"), 128);
        separators.add(new SectionSeparator(rightX, top + 78, rightW,
                tr("dochi.teleporter_editor.field.description")));
        int descriptionWidth = Math.min(560, rightW);
        addMultilineBox("destination.description", rightX, top + 94, descriptionWidth, 90,
                TeleporterDocument.string(destination, "description", ""), 4096);
        textAlignment.register("destination.description", tr("dochi.teleporter_editor.field.description"),
                TextBoxAlignment.from(destination, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
                rightX + descriptionWidth - EditorTextAlignmentControl.buttonWidth(),
                top + 94 - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    // The alignment target is re-read at click time rather than taken from the
                    // captured destination. If nothing is selected, no change is made, but the
                    // screen is still rebuilt.
                    JsonObject selected = selectedDestination();
                    if (selected != null) {
                        TextBoxAlignment.put(selected, TextBoxAlignment.key("description"), next);
                        dirty = true;
                        status = tr("dochi.text_alignment.changed");
                    }
                    init();
                });

        int detailControlW = Math.min(380, rightW);
        int detailControlRight = rightX + detailControlW;
        separators.add(new SectionSeparator(rightX, top + 192, detailControlW,
                tr("dochi.teleporter_editor.section.media")));
        y = top + 208;
        labels.add(new TextLabel(rightX, y + 6, tr("dochi.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
        int iconW = Math.min(180, Math.max(100, detailControlW - 88));
        // The icon choice is aligned to the right edge of the detail controls.
        addChoice(detailControlRight - iconW, y, iconW, mediaSummary(TeleporterMedia.from(destination, "iconMedia", "icon")),
                button -> openDestinationMedia());

        separators.add(new SectionSeparator(rightX, top + 238, detailControlW,
                tr("dochi.teleporter_editor.section.availability")));
        y = top + 254;
        int toggleW = 132;
        // Copies of y are taken here because y is reassigned later, and the picker lambdas need a
        // value that does not change.
        int categoryY = y;
        addToggle(rightX, y, toggleW, tr("dochi.editor.form.enabled"),
                TeleporterDocument.bool(destination, "enabled", true), button -> toggleDestinationEnabled());
        int categoryW = Math.min(240, Math.max(120, detailControlW - toggleW - 6));
        addChoice(rightX + toggleW + 6, y, categoryW,
                tr("dochi.teleporter_editor.category", categoryName(TeleporterDocument.string(destination,
                        "categoryId", ""))),
                button -> openPicker(PickerMode.DESTINATION_CATEGORY, rightX + toggleW + 6, categoryY, categoryW));
        y += 28;
        int lockedW = detailControlW;
        int lockedY = y;
        addChoice(rightX, y, lockedW, tr("dochi.teleporter_editor.locked_mode",
                        destinationLockedMode(destination)),
                button -> openPicker(PickerMode.DESTINATION_LOCK, rightX, lockedY, lockedW));

        separators.add(new SectionSeparator(rightX, top + 312, detailControlW,
                tr("dochi.teleporter_editor.section.position")));
        y = top + 330;
        JsonObject target = TeleporterDocument.object(destination, "target");
        int numericFieldW = 60;
        int numericFieldRightInset = 8;
        // Each coordinate slot is a third of the control width, capped at 118 px.
        int coordinateSlotW = Math.min(118, detailControlW / 3);
        List<String> axes = List.of("x", "y", "z");
        for (int index = 0; index < axes.size(); index++) {
            String axis = axes.get(index);
            int slotX = rightX + coordinateSlotW * index;
            int slotRight = index == axes.size() - 1 ? detailControlRight : rightX + coordinateSlotW * (index + 1);
            labels.add(new TextLabel(slotX, y + 6, axis.toUpperCase(Locale.ROOT), DrmUiTextColors.primary()));
            addBox("destination." + axis, slotX + 24, y, numericFieldW,
                    numberText(TeleporterDocument.number(target, axis, "y".equals(axis) ? 64.0D : 0.5D)), 24);
        }
        y += 32;
        int rotationSlotW = Math.min(174, detailControlW / 2);
        labels.add(new TextLabel(rightX, y + 6, tr("dochi.teleporter_editor.field.yaw"), DrmUiTextColors.primary()));
        addBox("destination.yaw", rightX + 64, y, numericFieldW,
                numberText(TeleporterDocument.number(target, "yaw", 0.0D)), 16);
        labels.add(new TextLabel(rightX + rotationSlotW, y + 6, tr("dochi.teleporter_editor.field.pitch"),
                DrmUiTextColors.primary()));
        addBox("destination.pitch", rightX + rotationSlotW + 64, y, numericFieldW,
                numberText(TeleporterDocument.number(target, "pitch", 0.0D)), 16);
    }

    private void addPresentationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
        JsonObject transition = TeleporterDocument.object(draft.root(), "transition");
        int width = middleW + 24 + rightW;
        labels.add(new TextLabel(middleX, top + 14, tr("dochi.teleporter_editor.nav.presentation"), 0xFF8DB7FF));
        labels.add(new TextLabel(middleX, top + 44, tr("dochi.teleporter_editor.field.fade_out"),
                DrmUiTextColors.primary()));
        // A length of 3 limits each fade to three digits. A missing value defaults to 10 ticks.
        addBox("set.fadeOut", middleX + 112, top + 38, 64,
                Integer.toString(TeleporterDocument.integer(transition, "fadeOutTicks", 10)), 3);
        labels.add(new TextLabel(middleX + 208, top + 44, tr("dochi.teleporter_editor.field.fade_in"),
                DrmUiTextColors.primary()));
        addBox("set.fadeIn", middleX + 294, top + 38, 64,
                Integer.toString(TeleporterDocument.integer(transition, "fadeInTicks", 10)), 3);
        TeleporterSound departure = TeleporterSound.from(transition, "departureSound");
        TeleporterSound arrival = TeleporterSound.from(transition, "arrivalSound");
        addSoundRow(SoundSlot.DEPARTURE, middleX, top + 88, Math.min(620, width), departure);
        addSoundRow(SoundSlot.ARRIVAL, middleX, top + 178, Math.min(620, width), arrival);
        addWrappedLabels(middleX, top + 280, Math.min(720, width),
                tr("dochi.teleporter_editor.presentation.help"), DrmUiTextColors.secondary());
    }

    private void addDestinationCostEditor(int x, int width, int top, JsonObject destination) {
        TeleporterCost cost = TeleporterCost.fromDestination(destination);
        String mode = cost.provider();
        int y = top + 48;
        int fieldW = Math.max(60, Math.min(320, width - 34));
        labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.method"), DrmUiTextColors.primary()));
        addChoice(x, y + 16, Math.min(300, width), tr("dochi.teleporter_editor.cost.mode." + mode), button -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = new ArrayList<>();
            // The skip test groups as (A && B && C) || (D && E && F), because && binds tighter
            // than ||. A provider whose compat mod is missing is hidden, unless it is the
            // destination's current mode, so the current choice always stays listed.
            for (String option : List.of("free", "item", "drm", "currency_system", "numismatics", "cobbledollars")) {
                if ("numismatics".equals(option) && !NumismaticsCompat.isInstalled()
                        && !"numismatics".equals(mode)
                        || "cobbledollars".equals(option) && !CobbleDollarsCompat.isInstalled()
                        && !"cobbledollars".equals(mode)) {
                    continue;
                }
                options.add(new EditorInlineDropdown.Option(option,
                        tr("dochi.teleporter_editor.cost.mode." + option)));
            }
            EditorDropdownLayer.open(this, font, button, options, mode,
                    editorWidth(), editorHeight(), renderScale(), selected -> {
                        JsonObject current = selectedDestination();
                        // Picking the mode already in use does nothing, so the existing cost data
                        // is kept. Any other pick replaces the whole cost object, which drops
                        // fields such as itemNbt from the old mode.
                        if (current == null || mode.equals(selected)) return;
                        JsonObject next = new JsonObject();
                        next.addProperty("provider", selected);
                        if (!"free".equals(selected)) {
                            // Each new provider gets a starting id: item uses minecraft:emerald,
                            // cobbledollars and numismatics use "balance", and drm and
                            // currency_system start empty. The previous amount carries over only
                            // if it is positive, otherwise it becomes 1.
                            next.addProperty("id", "item".equals(selected) ? "minecraft:emerald"
                                    : "cobbledollars".equals(selected) || "numismatics".equals(selected)
                                    ? "balance" : "");
                            next.addProperty("amount", cost.amount() > 0 ? cost.amount() : 1L);
                        }
                        current.add("cost", next);
                        dirty = true;
                        init();
                    });
        });
        // A free cost shows only a help line. It has no id or amount fields.
        if (cost.isFree()) {
            labels.add(new TextLabel(x, y + 48, tr("dochi.teleporter_editor.cost.free_help"),
                    DrmUiTextColors.secondary()));
            return;
        }
        JsonObject data = TeleporterDocument.object(destination, "cost");
        y += 52;
        // An id field with a picker button is shown only for item, drm and currency_system.
        if ("item".equals(mode) || "drm".equals(mode) || "currency_system".equals(mode)) {
            labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost." + ("item".equals(mode) ? "item" : "currency")), DrmUiTextColors.primary()));
            addBox("destination.cost.id", x, y + 16, fieldW, TeleporterDocument.string(data, "id", ""), 160);
            addButton(x + fieldW + 6, y + 16, 24, EditorControlStyle.findLabel(tr("dochi.teleporter_editor.cost.select")),
                    button -> openCostPicker());
            y += 52;
        }
        labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.amount"), DrmUiTextColors.primary()));
        addBox("destination.cost.amount", x, y + 16, Math.min(220, width),
                TeleporterDocument.string(data, "amount", "1"), 24);
        y += 52;
        if ("item".equals(mode)) {
            labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.nbt"), DrmUiTextColors.primary()));
            addMultilineBox("destination.cost.nbt", x, y + 16, width, 66,
                    TeleporterDocument.string(data, "itemNbt", ""), 16384);
            y += 98;
        }
        labels.add(new TextLabel(x, y, tr("dochi.teleporter_editor.cost.help"), DrmUiTextColors.secondary()));
        // The invalid-cost warning sits 40 px below the help line.
        if (!cost.valid()) labels.add(new TextLabel(x, y + 40,
                tr("message.dochi.teleporter.invalid_cost"), 0xFFFF8888));
    }

    private void openCostPicker() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination == null) return;
        String destinationId = TeleporterDocument.string(destination, "id", "");
        TeleporterCost cost = TeleporterCost.fromDestination(destination);
        // Only item, currency_system and drm have a picker. For any other provider this method
        // only syncs the fields.
        if ("item".equals(cost.provider())) {
            DochiRpgMakerClientApi.openItemStackPicker(this, cost.id(), cost.itemNbt(),
                    (int) Math.min(Integer.MAX_VALUE, Math.max(1L, cost.amount())), selection -> {
                // The callback looks the destination up again by the id captured earlier, not by
                // the object. If that destination has been removed by the time the picker returns,
                // the selection is dropped.
                JsonObject current = draft.destination(destinationId);
                if (current == null) return;
                JsonObject next = TeleporterDocument.object(current, "cost");
                next.addProperty("id", selection.itemId());
                next.addProperty("itemNbt", selection.nbt());
                next.addProperty("amount", selection.count());
                dirty = true;
            });
        } else if ("currency_system".equals(cost.provider())) {
            EditorCurrencyPickerScreen.openSystems(this, cost.id(), null, selection -> {
                JsonObject current = draft.destination(destinationId);
                if (current == null) return;
                TeleporterDocument.object(current, "cost").addProperty("id", selection);
                dirty = true;
            });
        } else if ("drm".equals(cost.provider())) {
            DochiRpgMakerClientApi.openCurrencyPicker(this, cost.id(), selection -> {
                JsonObject current = draft.destination(destinationId);
                if (current == null) return;
                TeleporterDocument.object(current, "cost").addProperty("id", selection);
                dirty = true;
            });
        }
    }

    private void addDetailTab(int x, int y, int width, DestinationDetailTab tab, String label) {
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, ignored -> {
            // Clicking the tab that is already active does nothing. This avoids a sync and a
            // rebuild.
            if (destinationDetailTab != tab) {
                syncFields();
                destinationDetailTab = tab;
                init();
            }
        }));
        styledButtons.add(new StyledButton(x, y, width, 20, label, destinationDetailTab == tab));
        // The style is keyed by the StyledButton that was just added. Its active flag marks the
        // current tab.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, destinationDetailTab == tab));
    }

    @Environment(EnvType.CLIENT)
    private enum PickerMode {
        NONE,
        GUI,
        GLOBAL_LOCK,
        DESTINATION_LOCK,
        DESTINATION_CATEGORY,
        COMMAND_TIMING,
        SOUND,
        IMPORT_COORDINATE
    }

    @Environment(EnvType.CLIENT)
    private enum SoundSlot {
        /**
         * These keys must match the transition keys read in addPresentationSection.
         */
        DEPARTURE("departureSound"), ARRIVAL("arrivalSound");

        private final String jsonKey;

        SoundSlot(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        String jsonKey() {
            return jsonKey;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum ConditionScope {
        INTERACTION,
        DESTINATION
    }

    @Environment(EnvType.CLIENT)
    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS,
        COST
    }

    @Environment(EnvType.CLIENT)
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX, int rightW) {
    }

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
            // Without an explicit width, a label's width defaults to Integer.MAX_VALUE.
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SectionSeparator(int x, int y, int width, String label) {
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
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

        boolean active() {
            return active;
        }

        private StyledButton(int x, int y, int width, int height, String label) {
            // Buttons built without an active flag start inactive.
            this(x, y, width, height, label, false);
        }
    }
}
