package net.pelrevel.dce.core.client;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorFieldSyncState;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private final EditorFormStyle.Roles<Button> basicRoles = new EditorFormStyle.Roles<>();
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
    private boolean collectingCaptions;
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private EditBox completeSearchBox;
    private Flyout completeSearchOwner;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<DisabledControl> disabledControls = new ArrayList<>();

    private Button choiceAnchor;
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int flyoutScrollbarGrabOffsetY;
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int colorPickerR = 255;
    private int colorPickerG = 255;
    private int colorPickerB = 255;
    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;
        StyledButton(Button button, int x, int y, int width, int height, String label) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }
    }
    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;
        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }
    }

    @Environment(EnvType.CLIENT)
    private record FlyoutRow(String label, String detail, Runnable action) {}

    private String targetSlotAt(double mouseX, double mouseY) {
        int x = 236;
        int y = 92;
        int equipY = inventoryEquipmentSlotY(y);
        String[] equipment = {"rightHand", "leftHand", "projectile"};
        // The three hand and projectile slots sit 86 px apart on the equipment row.
        for (int i = 0; i < equipment.length; i++) {
            if (inside(mouseX, mouseY, x + i * 86, equipY, 36, 36)) return equipment[i];
        }
        for (int i = 0; i < 4; i++) {
            // The four armor slots start 300 px right of the panel edge, 64 px apart; slot 2 is at
            // x 664.
            int armorX = x + 300 + i * 64;
            if (inside(mouseX, mouseY, armorX, equipY, 36, 36)) {
                return "armor." + i;
            }
        }
        return null;
    }

    private int playerSlotAt(double mouseX, double mouseY) {
        int x = 236;
        int y = inventoryPlayerSlotY(92);
        for (int i = 0; i < 36; i++) {
            // The 36 slots form a 9-column grid with a 24 px pitch; the 22 px hit box leaves a 2
            // px gap that matches no slot, and -1 means no slot.
            int slotX = x + (i % 9) * 24;
            int slotY = y + (i / 9) * 24;
            if (inside(mouseX, mouseY, slotX, slotY, 22, 22)) return i;
        }
        return -1;
    }

    private int modalPlayerSlotAt(double mouseX, double mouseY, int x, int y) {
        for (int i = 0; i < 36; i++) {
            int slotX = x + (i % 9) * 24;
            int slotY = y + (i / 9) * 24;
            if (inside(mouseX, mouseY, slotX, slotY, 22, 22)) return i;
        }
        return -1;
    }

    private void drawColorSwatch(GuiGraphics graphics, int x, int y, String color) {
        String key = x + ":" + y;
        // During the caption pass only the swatch geometry is recorded for layout.
        if (collectingCaptions) {
            EditorOwnerFormFlow.Rect rect =
                    new EditorOwnerFormFlow.Rect(x, y, 14, 14);
            swatchGeometry.put(key, rect);
            captionFlow.add(key, x, y, 14, 14, 14,
                    "", false, r -> swatchGeometry.put(key, r));
            return;
        }
        // The caption pass may have moved this swatch; the new position is looked up by the
        // coordinates it was first drawn at, so two swatches drawn at the same x and y share one
        // entry.
        EditorOwnerFormFlow.Rect moved = swatchGeometry.get(key);
        if (moved != null) {
            x = moved.x();
            y = moved.y();
        }
        // An unparsable colour falls back to white, and the top byte is forced to 0xff so the
        // swatch is always opaque.
        int rgb = parseColor(color, 0xffffff);
        graphics.fill(x, y, x + 14, y + 14,
                0xff000000 | rgb);
        graphics.renderOutline(x, y, 14, 14, 0xff9dc5ff);
        graphics.renderOutline(x + 1, y + 1, 12, 12,
                0x66111820);
    }

    private void renderColorPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // The picker keeps a 60 px margin on each side, up to 640 px wide, and its height is
        // always 360.
        int w = Math.min(640, screenWidth - 120);
        int h = 360;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, screenWidth, screenHeight);
        drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(font,
                DochiGameEditorText.translate("dochi.faction_editor.text.palette"), x + 18, y + 18,
                0xffa7ff70, false);
        graphics.drawString(font,
                "Target: " + colorPickerLabel(), x + 18, y + 38,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font,
                "R " + colorPickerR + "   G " + colorPickerG + "   B " + colorPickerB, x + 18,
                y + 70, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        int preview = colorPickerArgb();
        int swatchX = x + w - 184;
        int swatchY = y + 58;
        graphics.drawString(font,
                DochiGameEditorText.translate("dochi.hud_maker.hud.selected"), swatchX,
                swatchY - 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.fill(swatchX, swatchY, x + w - 28, swatchY + 46, preview);
        graphics.renderOutline(swatchX, swatchY, x + w - 28 - swatchX, 46, 0xff9dc5ff);
        graphics.drawString(font, colorPickerHex(), swatchX + 10, swatchY + 18,
                colorPickerReadableTextColor(), false);
        int paletteX = x + 18;
        int paletteY = y + 112;
        int paletteW = w - 36;
        int paletteH = 154;
        int step = 3;
        for (int py = 0; py < paletteH; py += step) {
            for (int px = 0; px < paletteW; px += step) {
                int rgb = colorFromPalette(px, py, paletteW, paletteH);
                // The palette is filled in 3 px cells, and Math.min trims the last cell in each
                // row and column to the palette edge.
                graphics.fill(paletteX + px, paletteY + py,
                        paletteX + Math.min(paletteW, px + step),
                        paletteY + Math.min(paletteH, py + step), 0xff000000 | rgb);
            }
        }
        graphics.renderOutline(paletteX, paletteY, paletteW, paletteH, 0xff9dc5ff);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.pick_from_the_spectrum_apply_or_clear_to_default_white_60598f"),
                x + 18, y + h - 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // The hover state is tested on the same rectangle each button is drawn in.
        drawSimpleButton(graphics, "Clear", x + w - 304, y + h - 38, 88, 24,
                inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24));
        drawSimpleButton(graphics, "Apply", x + w - 204, y + h - 38, 88, 24,
                inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24));
        drawSimpleButton(graphics, "Cancel", x + w - 104, y + h - 38, 88, 24,
                inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24));
    }

    private void renderFlyout(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = flyoutWidth();
        int previewW = flyoutPreviewWidth();
        int h = flyoutHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        int offset = flyoutContentOffset();
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(basicText(flyout.title)), x + 26, y + 18, w - 166,
                0xffa7ff70, false);
        drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24,
                inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        if (texturePreviewFlyout()) {
            completeLabels.draw(graphics, font, "texture-path",
                    modelText("texture_picker.current_folder", "Current folder")
                            + ": " + texturePickerScope(),
                    x + 26, y + 46, w - 52, 20, DrmUiTextColors.secondary(), false, false, null);
        }
        if (flyout.searchable()) {
            int sx = x + 96;
            int sy = y + 56 + offset;
            int sw = Math.max(120, w - 240 - previewW);
            ensureCompleteSearch(sx, sy, sw);
            // Focus is pushed into the box each frame from flyoutSearchFocused, which is what
            // decides whether it has focus.
            completeSearchBox.setFocused(flyoutSearchFocused);
            completeSearchBox.render(graphics, mouseX, mouseY, 0F);
            EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(basicText("Search")), x + 26, sy + 4, 64,
                    DrmUiTextColors.primary(), false);
        }
        int lx = x + 26;
        int ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset;
        Math.max(160, w - 52 - previewW);
        int lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
        prepareCompleteFlyoutRows();
        completeFlyoutRows.draw(graphics, font, -1, mouseX, mouseY);
        if (previewW > 0) {
            renderNpcPreviewAt(graphics, x + w - previewW + 8, ly, previewW - 34, lh, mouseX, mouseY);
        }
    }

    private List<FlyoutRow> prepareCompleteFlyoutRows() {
        int w = flyoutWidth();
        int previewW = flyoutPreviewWidth();
        int h = flyoutHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        int offset = flyoutContentOffset();
        int lx = x + 26;
        int ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset;
        int lw = Math.max(160, w - 52 - previewW);
        int lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
        List<FlyoutRow> values = filteredFlyoutRows();
        // A row with a blank or null detail gets one line; otherwise it gets a label line and a
        // detail line.
        completeFlyoutRows.entries(values.stream().map(row -> row.detail() == null
                || row.detail().isBlank()
                ? List.of(DochiGameEditorText.literal(row.label()))
                : List.of(DochiGameEditorText.literal(row.label()),
                        DochiGameEditorText.literal(row.detail()))).toList());
        completeFlyoutRows.bounds(font, lx, ly, lw, lh);
        // The filtered list is returned so callers index the same rows that were laid out.
        return values;
    }

    private void ensureCompleteSearch(int x, int y, int width) {
        // The box is rebuilt only when the flyout changes, seeded with the current search text, so
        // its text and focus persist across frames.
        if (completeSearchOwner != flyout || completeSearchBox == null) {
            completeSearchOwner = flyout;
            EditorTextField field = new EditorTextField(font, x, y, Math.max(24, width),
                    18, DochiGameEditorText.literal(basicText("Search")));
            field.limit(80);
            field.value(flyoutSearch);
            field.responder(value -> {
                flyoutSearch = value;
                // Any edit resets the row list so the new filter is shown from its start.
                completeFlyoutRows.reset();
            });
            completeSearchBox = field;
        }
        // The box is repositioned on every call because the flyout layout depends on the current
        // screen size.
        EditorOwnerFormFlow.widget(completeSearchBox,
                new EditorOwnerFormFlow.Rect(x, y, Math.max(24, width), 18));
    }

    private int flyoutRowHeight() {
        return 46;
    }

    private int flyoutPreviewWidth() {
        return texturePreviewFlyout() ? 230 : 0;
    }

    private int flyoutWidth() {
        // The flyout is never narrower than 420 px, even on a smaller screen; at editor width 1000
        // it is min(760, 840) = 760, or 840 with the texture preview.
        int available = Math.max(420, editorWidth() - 160);
        return Math.min(texturePreviewFlyout() ? 980 : 760, available);
    }

    private int flyoutTopSpace() {
        // The extra 24 px for a searchable flyout matches the search row that pushes the list down
        // in renderFlyout.
        return (flyout != null && flyout.searchable()
                ? 134
                : 110) + flyoutContentOffset();
    }

    private int flyoutContentOffset() {
        return texturePreviewFlyout() ? 20 : 0;
    }

    private int flyoutVisibleRows() {
        int topSpace = flyoutTopSpace();
        // Rows always stay between 3 and 8; at editor height 600 a searchable flyout has (600 -
        // 120 - 134) / 46 = 7 rows.
        int maxRows = Math.max(3,
                (editorHeight() - 120 - topSpace) / flyoutRowHeight());
        return Math.max(3, Math.min(8, maxRows));
    }

    private int flyoutHeight() {
        // The height follows the row count, so with 7 rows and 134 px of top space the flyout is
        // 456 px tall.
        return flyoutTopSpace() + flyoutVisibleRows() * flyoutRowHeight();
    }

    private List<FlyoutRow> filteredFlyoutRows() {
        if (flyout == null) {
            return new ArrayList<>();
        }
        // A query only applies to searchable flyouts, so text left over from another flyout never
        // filters a non-searchable one.
        String query = flyout.searchable() ? flyoutSearch.trim().toLowerCase(Locale.ROOT) : "";
        // A blank query returns rows() unfiltered; a missing flyout gives an empty list.
        if (query.isBlank()) {
            return flyout.rows();
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (FlyoutRow row : flyout.rows()) {
            // Rows starting with an up arrow are kept regardless of the query.
            boolean parent = row.label() != null && row.label().startsWith("↑");
            String label = row.label() == null ? "" : row.label().toLowerCase(Locale.ROOT);
            String detail = row.detail() == null ? "" : row.detail().toLowerCase(Locale.ROOT);
            if (!parent && !label.contains(query) && !detail.contains(query)) {
                continue;
            }
            rows.add(row);
        }
        return rows;
    }

    private boolean editFlyoutSearchKey(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!flyoutSearch.isEmpty()) {
                // Backspace drops the last char, and scroll returns to the top because the
                // filtered list has changed.
                flyoutSearch = flyoutSearch.substring(0, flyoutSearch.length() - 1);
                flyoutScroll = 0;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            flyoutSearch = "";
            flyoutScroll = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            flyoutSearchFocused = false;
            return true;
        }
        // Every key is consumed while the search text is edited, including keys with no effect
        // here.
        return true;
    }

    private boolean editFlyoutSearchChar(char codePoint) {
        // Control characters and DEL are ignored, and the text stops at 80 chars, the same limit
        // the search box uses.
        if (codePoint >= 32 && codePoint != 127 && flyoutSearch.length() < 80) {
            flyoutSearch = flyoutSearch + codePoint;
            flyoutScroll = 0;
        }
        return true;
    }

    private void drawFlyoutScrollBar(GuiGraphics graphics, int listX, int listY, int listW, int visible,
            int rowH, int total) {
        // No bar is drawn when every row fits or nothing is visible, which also keeps total -
        // visible above zero below.
        if (total <= visible || visible <= 0) return;
        int listH = visible * rowH - 4;
        int trackX = listX + listW - 10;
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(total, 1));
        int travel = Math.max(1, listH - thumbH);
        // Example: 8 visible rows of 46 px give listH 364; with 20 rows the thumb is 364*8/20 =
        // 145 px, travel 219, and scroll 6 of a maximum 12 puts the thumb 109 px down.
        int thumbY = listY + travel * flyoutScroll / Math.max(1, total - visible);
        // When the skin renderer draws the bar it returns true and the plain fallback below is
        // skipped.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, listY, 6, listH,
                thumbY, thumbH, true, flyoutScrollbarDragging)) {
            return;
        }
        graphics.fill(trackX, listY, trackX + 6, listY + listH, 0xaa0b111a);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH,
                flyoutScrollbarDragging ? 0xffa7ff70 : 0xff6fa8ff);
    }

    private boolean flyoutScrollbarContains(double mouseX, double mouseY, List<FlyoutRow> rows,
            int visible, int listX, int listY, int listW, int rowH) {
        if (rows.size() <= visible) return false;
        int listH = visible * rowH - 4;
        // The hit area is 16 px wide and starts 4 px left of the 6 px drawn track, so the thumb is
        // easier to grab than it looks.
        int trackX = listX + listW - 14;
        return inside(mouseX, mouseY, trackX, listY, 16, listH);
    }

    private void updateFlyoutScrollbarDrag(double mouseY) {
        if (flyout == null) {
            flyoutScrollbarDragging = false;
            return;
        }
        int rowH = flyoutRowHeight();
        // The rows are rebuilt through the same path as drawing, so the scroll range matches the
        // filtered list on screen.
        List<FlyoutRow> rows = prepareCompleteFlyoutRows();
        int h = flyoutHeight();
        int y = (editorHeight() - h) / 2;
        int listY = y + 92 + (flyout.searchable() ? 24 : 0) + flyoutContentOffset();
        int visible = flyoutVisibleRows();
        int maxScroll = Math.max(0, rows.size() - visible);
        if (maxScroll <= 0) {
            flyoutScroll = 0;
            return;
        }
        int listH = visible * rowH - 4;
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(rows.size(), 1));
        int travel = Math.max(1, listH - thumbH);
        // The grab offset is clamped to the thumb so the point where the thumb was grabbed stays
        // under the cursor while dragging.
        int relative = clamp((int) Math.round(mouseY) - listY
                - clamp(flyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Maps the thumb position in 0..travel onto 0..maxScroll; with travel 219 and maxScroll
        // 12, a relative offset of 110 gives round(6.03) = 6.
        flyoutScroll = clamp(Math.round(relative * maxScroll / (float) travel), 0, maxScroll);
    }

    private void label(GuiGraphics graphics, String text, int x, int y) {
        basicCaption(graphics, basicText(text), x, y, 0xffd8dde8, false);
    }

    private void help(GuiGraphics graphics, String text, int x, int y) {
        basicCaption(graphics, text, x, y, 0xff8f9aaa, false);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        return addRoleButton(x, y, width, basicText(label), EditorFormStyle.Role.ACTION, false,
                press);
    }

    private Button addRoleButton(
            int x, int y, int width, String label, EditorFormStyle.Role role,
            boolean selected, Button.OnPress press) {
        // Preferred width by role: pages keep the given width, checkboxes are 20 px, switches and
        // choices add room to the text width, and a 20-wide button at y 16 stays 20 px.
        int preferred = role == EditorFormStyle.Role.PAGE ? width
                : role == EditorFormStyle.Role.CHECKBOX ? 20
                : role == EditorFormStyle.Role.SWITCH ? font.width(label) + 48
                : role == EditorFormStyle.Role.CHOICE ? font.width(label) + 24
                : y == 16 && width == 20 ? 20 : font.width(label) + 18;
        // At least 24 px is passed on before actionWidth decides the final width.
        int safeWidth = EditorControlStyle.actionWidth(label, Math.max(24, preferred));
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth,
                20, clicked -> {
                    // The clicked button is stored as choiceAnchor before the press handler runs,
                    // so the handler can read it.
                    choiceAnchor = clicked;
                    press.onPress(clicked);
                }));
        button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        // The geometry and role are kept apart from the widget so it can be restyled when drawn.
        styledButtons.add(new StyledButton(button, x, y, safeWidth,
                20, label));
        basicRoles.put(button, new EditorFormStyle.State(role, selected));
        return button;
    }

    private Button addChoiceButton(int x, int y, int width, String label, Button.OnPress press) {
        return addRoleButton(x, y, width, label, EditorFormStyle.Role.CHOICE, false, press);
    }

    private Button addSwitchButton(int x, int y, int width, String label, String path, Button.OnPress press) {
        return addRoleButton(x, y, width, basicText(label), EditorFormStyle.Role.SWITCH,
                boolValue(path, false), press);
    }

    private static String basicText(String text) {
        return NpcBasicUi.text(text);
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditorTextField box = new EditorTextField(font, x, y, Math.max(24, width), 18,
                DochiGameEditorText.literal(key));
        box.limit(maxLength);
        // A null value becomes empty text, and that text is the baseline the sync state compares
        // against later.
        String initialValue = value == null ? "" : value;
        box.value(initialValue);
        boxes.put(key, box);
        fieldSyncState.track(key, initialValue);
        // The width is held at 24 or more, the same width given to the field itself.
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 18));
        return (EditBox) addRenderableWidget(box);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xb51f2228,
                0xff3a3f4a);
    }

    private void drawModalPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
    }

    private void drawDisabledControls(GuiGraphics graphics) {
        for (DisabledControl c : disabledControls) {
            // Each clip is paired with its own unclip, so one control's clip never spills onto the
            // next.
            boolean clip = captionFlow.clip(graphics, c);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(c.text), c.x,
                    c.y + 4, c.width, 0xff9ca3ae, false);
            captionFlow.unclip(graphics, clip);
        }
    }

    private void drawCombatAiScrollbar(GuiGraphics graphics) {
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) return;
        int trackX = editorWidth() - 42;
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        // The thumb shrinks in proportion to the content; a 200 px track over 800 px of content
        // gives a 50 px thumb, and it never goes below 24 px.
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + Math.round(travel * (combatAiScroll / (float) maxScroll));
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 8, trackH,
                thumbY, thumbH, true, combatAiScrollbarDragging)) {
            return;
        }
        graphics.fill(trackX, trackY, trackX + 8, trackY + trackH, 0xaa0b111a);
        graphics.fill(trackX, thumbY, trackX + 8, thumbY + thumbH,
                combatAiScrollbarDragging ? 0xffa7ff70 : 0xff6fa8ff);
    }

    private boolean combatAiScrollbarContains(double mouseX, double mouseY) {
        // The hit area is 20 px wide and starts 6 px left of the 8 px drawn track, and it is live
        // only when the content can scroll.
        return maxCombatAiScroll() > 0 && inside(mouseX, mouseY, editorWidth() - 48, combatAiViewportTop(),
                20, combatAiViewportBottom() - combatAiViewportTop());
    }
}
