package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    /**
     * Keyed by the SelectEntryCard instances themselves, so two cards with the same value and
     * position stay separate entries.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};

    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private BlueprintRect selectFlyoutRect;
    private final ApplyManager applyManager = new ApplyManager();

    private int page;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    private int pageScroll;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private BlueprintRect deleteConfirmRect;
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null value becomes "", and a blank display falls back to the value.
            this.value = value == null ? "" : value;
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        /**
         * Edges are inclusive, so the hit area spans width + 1 by height + 1 pixels.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX <= x + width
                    && mouseY >= y
                    && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX <= x + width
                    && mouseY >= y
                    && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * Default hit size for a label: 1000 wide and 10 high.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    private void buildSelectFlyout(Layout l) {
        // A blank key means no flyout is open. The key must be non-null here.
        if (selectFlyoutKey.isBlank()) {
            return;
        }
        String[] allValues = selectValues(selectFlyoutKey);
        boolean soundPicker = isSoundSelectKey(selectFlyoutKey);
        String[] values = soundPicker && soundNamespaceListOpen
                ? soundNamespaces(allValues).toArray(new String[0])
                : filteredSelectValues(allValues);
        boolean itemPicker = isItemSelectKey(selectFlyoutKey);
        boolean ftbPicker = isFtbQuestSelectKey(selectFlyoutKey);
        int visible = Math.min(6, values.length);
        int maxScroll = Math.max(0, values.length - visible);
        // Re-clamp on every build so a shorter filtered list cannot leave the offset past the end.
        // For example, 10 values give visible 6 and maxScroll 4, so the counter runs 1/5..5/5.
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        // For example, with a non-wide key, mainWidth 1200 and no stored width: 1200/4 = 300,
        // which lies inside 220..380, so the width is 300.
        int width = isWideSelectKey(selectFlyoutKey)
                ? Math.min(540, Math.max(330, Math.max(selectFlyoutWidth, l.mainWidth / 3)))
                : Math.min(380, Math.max(220, Math.max(selectFlyoutWidth, l.mainWidth / 4)));
        if (soundPicker) {
            width = Math.min(580, Math.max(460, Math.max(selectFlyoutWidth, l.mainWidth / 3)));
        }
        if (ftbPicker) {
            // The FTB width aims for 560..900, but the outer cap of l.width - 16 (never below 220)
            // wins. A 500-wide layout therefore gives 484, even though that is under 560.
            width = Math.min(Math.max(560, Math.min(900, Math.max(selectFlyoutWidth * 3 / 2, l.mainWidth * 3 / 4))), Math.max(220, l.width - 16));
        }
        int rowH = selectFlyoutRowHeight(selectFlyoutKey);
        // At least one row is reserved so the "No values available." / "No matches." text has
        // space.
        int rowCount = Math.max(1, visible);
        // For example, with rowH 24 and 6 rows: 104 + 144 = 248, and a sound picker adds 68 for a
        // total of 316.
        int height = 104 + rowCount * rowH + (soundPicker ? 68 : 0);
        // A stored position of zero or less counts as unset and falls back to a default. The clamp
        // keeps an 8px margin inside the layout.
        int x = clamp(selectFlyoutX <= 0 ? l.mainX + 12 : selectFlyoutX,
                l.left + 8, l.left + l.width - width - 8);
        int y = clamp(selectFlyoutY <= 0 ? l.top + 120 : selectFlyoutY,
                l.top + 50, l.top + l.height - height - 34);

        selectFlyoutRect = new BlueprintRect(x, y, width, height);
        overlayLabels.add(new Label(x + 10, y + 8, selectTitle(selectFlyoutKey), 0xA7FF70));
        String current = currentSelectValue(selectFlyoutKey);
        // Falls back to the stored value when nothing has been picked yet.
        String pending = firstNonBlank(selectPendingValue, current);
        overlayLabels.add(new Label(x + 10, y + 22,
                "Current: " + displaySelectValue(selectFlyoutKey, current), 0x8DB7FF));
        overlayLabels.add(new Label(x + 10, y + 43,
                DochiGameEditorText.translate("dochi.editor.select.search"), 0xD8DDE8));
        // The sound picker narrows the search box to leave room for the filter button. For
        // example, width 460 gives 236.
        int searchWidth = soundPicker ? Math.min(340, Math.max(180, width - 224)) : width - 84;
        addOverlayBox("selectSearch", x + 70, y + 38, searchWidth, selectFlyoutSearch, 96);
        if (soundPicker) {
            // The filter button starts 8px after the search box, which begins at x + 70.
            int filterX = x + 78 + searchWidth;
            int filterW = Math.max(82, width - (filterX - x) - 18);
            addOverlayButton(filterX, y + 38, filterW,
                    soundNamespaceListOpen ? tr("sound_filter.sounds", "Sounds") : tr("sound_filter.mods", "Mods") + ": " + soundNamespaceFilterLabel(allValues),
                    button -> {
                        // Switching between the namespace list and the sound list clears the
                        // search and offset, since neither carries over between the two lists.
                        syncSelectSearchField();
                        soundNamespaceListOpen = !soundNamespaceListOpen;
                        selectFlyoutSearch = "";
                        selectFlyoutScroll = 0;
                        reopen(page);
                    });
        }
        if (maxScroll > 0) {
            overlayLabels.add(new Label(x + width - 82, y + 22,
                    (selectFlyoutScroll + 1) + "/" + (maxScroll + 1), 0xD8DDE8));
        }
        if (soundPicker && soundNamespaceListOpen) {
            overlayLabels.add(new Label(x + 40, y + 83, tr("sound_filter.all_mods", "All sound mods"), 0xD8DDE8));
            addSilentOverlayButton(x + 10, y + 78, 24, "", button -> {
                syncSelectSearchField();
                toggleAllSoundNamespaces(allValues);
                reopen(page);
            });
            // Relies on the button just added being the last entry in styledButtons, so no other
            // control may be created between the two calls.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, allSoundNamespacesSelected(allValues)));
        } else if (soundPicker) {
            overlayLabels.add(new Label(x + 10, y + 63,
                    "Selected: " + pending, 0xD8DDE8));
            overlayLabels.add(new Label(x + 10, y + 84,
                    DochiGameEditorText.translate("dochi.teleporter_editor.sound.volume"), 0xD8DDE8));
            overlayLabels.add(new Label(x + 154, y + 84,
                    DochiGameEditorText.translate("dochi.teleporter_editor.field.pitch"), 0xD8DDE8));
            // A value typed in the flyout wins over the one stored for the key.
            addOverlayBox("selectSoundVolume", x + 78, y + 79, 54,
                    firstNonBlank(selectSoundVolume, soundVolumeForSelect(selectFlyoutKey)), 16);
            addOverlayBox("selectSoundPitch", x + 214, y + 79, 54,
                    firstNonBlank(selectSoundPitch, soundPitchForSelect(selectFlyoutKey)), 16);
            addSilentOverlayButton(x + 280, y + 78, 24, "\u25b6", button -> {
                syncSelectSearchField();
                syncSelectSoundFields();
                playSelectSoundPreview(firstNonBlank(selectPendingValue, currentSelectValue(selectFlyoutKey)));
            });
            addSilentOverlayButton(x + 310, y + 78, 24, "\u25a0", button -> stopSoundPreview());
        }
        // Sound rows start lower to clear the volume and pitch controls at y + 79.
        int rowY = y + (soundPicker ? 108 : 66);

        // Captured so the Apply callback still sees this key after it clears selectFlyoutKey.
        String key = selectFlyoutKey;
        rowViewport("select", x + 16, rowY, width - 32, Math.max(24, rowCount * rowH), true);
        if (values.length == 0) {
            overlayLabels.add(new Label(x + 16, rowY + 8,
                    allValues.length == 0 ? "No values available." : "No matches.", 0xAEB7C5));
        } else {
            // Builds a card for every value from the scroll offset to the end, not only the
            // `visible` count.
            for (int i = 0; i < values.length - selectFlyoutScroll; i++) {
                // Record the list sizes before this row adds anything, so that the labels and
                // buttons added for the row can be sliced out afterwards.
                int completeLabelStart = overlayLabels.size();
                int completeButtonStart = styledButtons.size();
                int index = selectFlyoutScroll + i;
                String value = values[index];
                // Namespace rows are active when their namespace is selected. Sound rows follow
                // the pending choice, so an unapplied pick is highlighted. Other pickers follow
                // the stored value.
                boolean active = soundPicker && soundNamespaceListOpen
                        ? selectedSoundNamespaces.contains(value)
                        : value.equals(soundPicker ? pending : current);
                String display = displaySelectValue(key, value);
                int by = rowY + i * rowH;
                selectEntryCards.add(new SelectEntryCard(x + 16, by, width - 32, rowH - 4, value, display, active));

                int labelX = x + (itemPicker ? 50 : 26);
                if (ftbPicker) {
                    int idX = x + width - 176;
                    overlayLabels.add(new Label(labelX, by + 6, (active ? "> " : "") + display,
                            active ? 0xFFA7FF70 : DrmUiTextColors.primary()));
                    overlayLabels.add(new Label(idX, by + 6, "ID: " + cleanFtbQuestId(value),
                            active ? 0xFF8DB7FF : DrmUiTextColors.secondary()));
                } else {
                    overlayLabels.add(new Label(labelX, by + (itemPicker ? 6 : 6),
                            (soundPicker && soundNamespaceListOpen ? "" : active ? "> " : "") + display,
                            active ? 0xFFA7FF70 : DrmUiTextColors.primary()));
                }
                if (itemPicker) {
                    overlayLabels.add(new Label(labelX, by + 19,
                            DochiGameEditorText.translate("dochi.editor.ui.item_asset_8e86f1"),
                            active ? 0xFF8DB7FF : DrmUiTextColors.secondary()));
                }
                // Remember which labels and controls belong to this row card.
                Object completeRow = selectEntryCards.get(selectEntryCards.size() - 1);
                // Snapshot the row's slice with List.copyOf, because subList is only a view onto
                // overlayLabels, which keeps growing as later rows are added.
                declaredRowLabels.put(completeRow, List.copyOf(overlayLabels.subList(completeLabelStart, overlayLabels.size())));
                declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
            }
        }
        // Only the sound picker gets an explicit Apply. It commits the pending sound plus volume
        // and pitch, then clears all flyout state.
        if (soundPicker) {
            addOverlayButton(x + width - 148, y + height - 26, 64, "Apply", button -> {
                syncSelectSearchField();
                syncSelectSoundFields();
                applyManager.applySelectValue(key, firstNonBlank(selectPendingValue, currentSelectValue(key)));
                applySelectSoundFields(key);
                selectFlyoutKey = "";
                selectFlyoutScroll = 0;
                selectPendingValue = "";
                selectFlyoutSearch = "";
                reopen(page);
            });
        }
        // Close/Cancel clears the flyout state without applying anything.
        addOverlayButton(x + width - 76, y + height - 26, 66,
                soundPicker ? tr("cancel", DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2")) : tr("close", "Close"), button -> {
                    selectFlyoutKey = "";
                    selectFlyoutScroll = 0;
                    selectPendingValue = "";
                    selectFlyoutSearch = "";
                    reopen(page);
                });
    }

    private void buildCloseConfirmOverlay(Layout l) {
        // Cleared on every build so hit tests never match a rect from an overlay that has since
        // closed.
        closeConfirmRect = null;
        closeDiscardRect = null;
        closeCancelRect = null;
        if (!closeConfirmOpen) {
            return;
        }
        // Width is half of mainWidth, kept within 320..420. For example, mainWidth 700 gives 350.
        // The dialog is centred in the layout.
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        closeConfirmRect = new BlueprintRect(x, y, width, height);
        // Discard and Cancel hit areas sit side by side with an 8px gap, 34px above the bottom
        // edge.
        closeDiscardRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        closeCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16,
                DochiGameEditorText.translate("screen.dochi_rpg_maker.npc_basic.close.title"), 0xFFA7FF70));
        overlayLabels.add(new Label(x + 18, y + 44,
                DochiGameEditorText.translate("dochi.editor.ui.current_dialogue_has_unsaved_changes_ed7a71"), DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62,
                returnToApplyUiPending
                        ? "Discard changes and return to Apply UI?"
                        : "Discard changes and close?",
                DrmUiTextColors.secondary()));
    }

    /**
     * Same geometry as the close dialog; the rects are reset so that nothing stale is hit while
     * the dialog is closed.
     */
    private void buildDeleteConfirmOverlay(Layout l) {
        deleteConfirmRect = null;
        deleteConfirmYesRect = null;
        deleteConfirmCancelRect = null;
        if (!deleteConfirmOpen) {
            return;
        }
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        deleteConfirmRect = new BlueprintRect(x, y, width, height);
        deleteConfirmYesRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        deleteConfirmCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16,
                DochiGameEditorText.translate("dochi.editor.ui.delete_json_dfc79c"), 0xFFFFB070));
        overlayLabels.add(new Label(x + 18, y + 44,
                deleteConfirmTarget, DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62,
                DochiGameEditorText.translate("dochi.editor.ui.this_will_permanently_delete_the_selected_json_2045f4"), DrmUiTextColors.secondary()));
    }

    private void buildGlobalCompatibility(Layout l) {
        int x = l.mainX + 12;
        int y = compatibilityTop(l);
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.global_compatibility_72fa09"), 0xFFFFFF));
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        // Force missing mods off before reading, so their buttons never show as enabled.
        syncUnavailableCompatibility(globals);
        int buttonY = compatibilityButtonsTop(l);
        int buttonX = x;
        buttonX = addGlobalButton(buttonX, buttonY, globals, "ftb", "FTB");
        buttonX = addGlobalButton(buttonX, buttonY, globals, "geckolib", "GeckoLib");
        addGlobalButton(buttonX, buttonY, globals, "shopScript", "NPC Shop");
    }

    private int addGlobalButton(int x, int y, JsonObject globals, String key, String label) {
        boolean available = compatibilityAvailable(key);
        // A key counts as active only when its mod is loaded, whatever the JSON says.
        boolean active = available && DialogueDocument.bool(globals, key, false);
        // For example, "GeckoLib" gives 8*8 + 38 = 102, while "FTB" gives 62, which is raised to
        // the 74 minimum.
        int width = Math.max(74, label.length() * 8 + 38);
        String marker = available ? active ? "[v] " : "[ ] " : "[-] ";
        addButton(x, y, width, label, button -> {
            syncVisibleFields();
            // Availability is checked again on click; a missing mod is written as false instead of
            // being toggled.
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, false);
                DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, false);
                showStatus(label + " compatibility mod is not loaded.");
                reopen(page);
                return;
            }
            boolean next = !DialogueDocument.bool(globals, key, false);
            // "globals" and "globalCompatibility" are always written together so they stay equal.
            globals.addProperty(key, next);
            DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, next);
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, active));
        return x + width + 8;
    }

    private void syncUnavailableCompatibility(JsonObject globals) {
        JsonObject compat = DialogueDocument.object(draft.root(), "globalCompatibility");
        // Only ftb and geckolib depend on a mod. Other keys, such as shopScript, always report
        // available.
        for (String key : new String[]{"ftb", "geckolib"}) {
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, false);
                compat.addProperty(key, false);
            }
        }
    }

    /**
     * Any key not listed here is treated as available.
     */
    private boolean compatibilityAvailable(String key) {
        if ("ftb".equals(key)) {
            return isModLoaded("ftbquests");
        }
        if ("geckolib".equals(key)) {
            return isModLoaded("geckolib");
        }
        return true;
    }

    private boolean ftbCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable("ftb") && DialogueDocument.bool(globals, "ftb", false);
    }

    private boolean geckoCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable("geckolib") && DialogueDocument.bool(globals, "geckolib", false);
    }

    private boolean isAnyModLoaded(String... modIds) {
        for (String modId : modIds) {
            if (isModLoaded(modId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any Throwable from the loader query is treated as not loaded.
     */
    private boolean isModLoaded(String modId) {
        try {
            return FabricLoader.getInstance().isModLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Routes (2) is shown only for "start" nodes, and Actions (4) never gets a tab.
     */
    private boolean pageVisible(int pageIndex) {
        if (pageIndex == 2) {
            return "start".equals(nodeType(currentNode()));
        }
        return pageIndex != 4;
    }

    private String pageTitle(int pageIndex) {
        // Page 5 is always titled "GUI" rather than a translated "FX/GUI".
        if (pageIndex == 5) {
            return "GUI";
        }
        // Out-of-range indexes are clamped to the first or last page name.
        String pageName = PAGES[clamp(pageIndex, 0, PAGES.length - 1)];
        return tr("page." + pageName.toLowerCase(Locale.ROOT), pageName);
    }

    private void buildSectionTabs(Layout l) {
        int x = l.mainX + 12;
        int y = sectionTabsTop(l);
        int available = Math.max(260, l.mainWidth - 24);
        int tabGap = 5;
        int visibleCount = 0;
        for (int i = 0; i < PAGES.length; i++) {
            if (pageVisible(i)) {
                visibleCount++;
            }
        }
        // Tabs share the width minus the 5px gaps, kept within 50..82 each. For example, mainWidth
        // 600 with 6 tabs gives (576 - 25)/6 = 91, which is capped to 82. A narrow layout uses at
        // least 260, so 6 tabs get (260 - 25)/6 = 39, which is raised to 50.
        int width = Math.max(50, Math.min(82, (available - tabGap * Math.max(0, visibleCount - 1)) / Math.max(1, visibleCount)));
        for (int i = 0; i < PAGES.length; i++) {
            if (!pageVisible(i)) {
                continue;
            }
            // An effectively-final copy of i for the lambda.
            int next = i;
            String label = pageTitle(i);
            addButton(x, y, width, label, button -> {
                syncVisibleFields();
                pageScroll = 0;
                reopen(next);
            });
            // Must directly follow addButton, since it styles the last entry of styledButtons.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.PAGE, i == page));
            x += width + tabGap;
        }
    }

    private void buildPage(Layout l) {
        int x = l.mainX + 12;
        int y = contentBodyTop(l) + 10;
        int width = l.mainWidth - 32;
        pageScroll = 0;
        if (page == 0) {
            buildInfoPage(x, y, width);
        } else if (page == 1) {
            buildTextPage(x, y, width);
        } else if (page == 2) {
            buildRoutesPage(x, y, width);
        } else if (page == 3) {
            buildChoicesPage(x, y, width);
        } else if (page == 4) {
            buildActionsPage(x, y, width);
        } else if (page == 5) {
            buildFxGuiPage(x, y, width);
        } else {
            buildBlueprintPage(x, y, width);
        }
    }
}
