/*
 * Client-side editor for remnant message JSON files, shown as a subclass of class_437 that also
 * implements ServerJsonClientReceiver. prepareCompleteRemnant runs first and sorts every text
 * field, styled button and the message box into one of two label flows: the base flow, or the
 * popup flow used while the load, GUI-find or save-as overlay or a select flyout is open. Captions
 * are then routed through remnantCaption into whichever flow activeLabels points at. The overlays
 * share one list layout and read their live search text on each draw. Colour helpers turn palette
 * clicks and hex strings into 24-bit RGB for the text-style controls.
 */
package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/**
 * Keeps the editor's UI state in mutable fields that are shared between the layout pass, the
 * overlay drawers and the edit-list drawer.
 */
@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<String> files = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * baseLabels holds the main editor columns and popupLabels holds overlay and flyout content;
     * both are rebuilt by prepareCompleteRemnant.
     */
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    /**
     * Captions go into whichever flow this points at, and completeCaptionWidth measures against
     * that same flow's container.
     */
    private EditorOwnerTextFlow activeLabels = baseLabels;
    /**
     * Each page name gets its own lazily created list, so that page keeps its list state when the
     * user switches pages.
     */
    private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
    private EditorLabelList completeEdit = new EditorLabelList();
    /**
     * Identity-based, so each widget instance counts as its own key regardless of how its equals
     * behaves.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Sentinel object used as the flow key for the alignment buttons, which have no widget of
     * their own.
     */
    private final Object alignmentKey = new Object();
    /**
     * Goes up by one on every caption, so each caption gets a distinct flow key.
     */
    private int completeCaptionSequence;
    private int completeMouseX;
    private int completeMouseY;
    /**
     * Row index to scroll into view on the next edit-list draw; -1 means nothing is pending.
     */
    private int completeEditReveal = -1;
    private EditorOwnerFormFlow.Rect messageRect;
    /**
     * Hit rectangles of the visible edit-list rows, rebuilt after every edit-list draw.
     */
    private final List<HitRow> editRows = new ArrayList<>();
    private class_7529 messageBox;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    /**
     * Part of the popup flow's reset key, so switching flyouts gives the popup flow a new key.
     */
    private String selectFlyoutKey = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private int loadScrollbarGrabOffsetY;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private int guiFindScrollbarGrabOffsetY;
    private int selectedGuiFile;
    private boolean saveAsOpen;
    private int selectedFile;
    /**
     * Rules are tracked by reference, so two rules with identical JSON can be checked
     * independently.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * While this is non-null, any field or button whose top-left corner falls inside it is laid
     * out in the popup flow.
     */
    private BlueprintRect selectFlyoutRect;
    /**
     * Text-style colour channels; every reader clamps them to 0..255 first.
     */
    private int textStyleR = 255;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private String saveAsError = "";

    /**
     * Bounds of the three editor columns (left, main, right) between shared top and bottom edges.
     */
    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
            int rightW) {}

    @Environment(EnvType.CLIENT)
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }

        /**
         * Reserves 10 px for a scrollbar only when there are more rows than fit, with a floor of
         * 24; for example width 100 with 12 rows and 8 visible gives 90.
         */
        int contentWidth(int total) {
            return Math.max(24, width - (total > visibleRows ? 10 : 0));
        }
    }

    /**
     * Mutable rather than a record because the flow relayout callbacks write back new x, y and
     * height values.
     */
    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        class_342 box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(class_342 box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        class_342 box() {
            return this.box;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * A null rect adds nothing; the supplier translates the key when the hover text is requested,
     * not at registration.
     */
    private void addTextStyleHover(BlueprintRect rect, String key) {
        if (rect == null) {
            return;
        }
        hoverText.addRegion(rect.x(), rect.y(), rect.width(), rect.height(),
                () -> DochiGameEditorText.translateIfKey(key, true));
    }

    /**
     * For example, channels 255, 128 and 0 give "#FF8000".
     */
    private String textStyleHexColor() {
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                clamp(textStyleR, 0, 255),
                clamp(textStyleG, 0, 255),
                clamp(textStyleB, 0, 255));
    }

    /**
     * Uses the weighted luminance sum to pick contrasting text: yellow (255,255,0) gives 225,
     * which is over 150, so dark text is used; pure blue gives 29, so white text is used.
     */
    private int textStyleReadableTextColor() {
        int r = clamp(textStyleR, 0, 255);
        int g = clamp(textStyleG, 0, 255);
        int b = clamp(textStyleB, 0, 255);
        int luminance = (int) (r * 0.299f + g * 0.587f + b * 0.114f);
        return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
    }

    /**
     * Horizontal position picks the hue, and moving down lowers saturation to 0.38 and value to
     * 0.72 at the bottom edge; for width 101 at x 50, y 0, hue 0.5 maps to 0x00FFFF.
     */
    private int textStyleColorFromPalette(int x, int y, int width, int height) {
        // The max(1, ...) stops a width or height of 1 from dividing by zero.
        float hue = clampFloat((float) x / Math.max(1, width - 1), 0f, 1f);
        float vertical = clampFloat((float) y / Math.max(1, height - 1), 0f, 1f);

        float saturation = 1f - vertical * 0.62f;
        float value = 1f - vertical * 0.28f;

        return textStyleHsvToRgb(hue, saturation, value);
    }

    /**
     * Standard HSV-to-RGB conversion in six hue sectors, returning 0xRRGGBB with no alpha; a hue
     * of exactly 1.0 wraps to 0 through the modulo.
     */
    private int textStyleHsvToRgb(float hue, float saturation, float value) {
        float h = (hue % 1f) * 6f;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;

        float p = value * (1f - saturation);
        float q = value * (1f - fraction * saturation);
        float t = value * (1f - (1f - fraction) * saturation);

        float r;
        float g;
        float b;

        switch (sector) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            // Covers sector 5 and any sector the earlier cases do not match.
            default -> {
                r = value;
                g = p;
                b = q;
            }
        }

        return (clamp(Math.round(r * 255f), 0, 255) << 16)
                | (clamp(Math.round(g * 255f), 0, 255) << 8)
                | clamp(Math.round(b * 255f), 0, 255);
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Accepts an optional leading '#' and exactly six remaining characters; null, any other length
     * or an unparseable string returns fallback.
     */
    private static int parseEditorHexColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();

        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }

        if (clean.length() != 6) {
            return fallback;
        }

        try {
            // The mask keeps the result within 24 bits, even when parseInt accepts a signed
            // six-character input such as "-00001".
            return Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }


    /**
     * Draws the load picker shell and captions, then the filtered message file list.
     */
    private void drawLoadOverlay(class_332 graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.load_remnant_msg_json_f3d37f"), layout.titleX(),
                layout.titleY(), completeCaptionWidth(layout.titleX()), -5767312, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.choose_a_message_json_7e6aac"), layout.extensionX(),
                layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        // Copies the live search field into loadSearch before the list is built, so filtering uses
        // the text the user is currently typing.
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        drawCompleteFiles(graphics, false);
    }

    /**
     * Same flow as drawLoadOverlay but over guiFiles, with drawCompleteFiles told to use the GUI
     * list.
     */
    private void drawGuiFindOverlay(class_332 graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        remnantCaption(graphics, translated("screen.dochi_rpg_maker.remnant.picker.gui", "Select Remnant Message GUI JSON"), layout.titleX(),
                layout.titleY(), completeCaptionWidth(layout.titleX()), -5767312, false);
        remnantCaption(graphics, translated("screen.dochi_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder."), layout.extensionX(),
                layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        drawCompleteFiles(graphics, true);
    }

    /**
     * Filters files by the current search text, using each name as its own label, and applies the
     * stored selection and scroll.
     */
    private EditorJsonViewer.View<String> loadView() {
        return EditorJsonViewer.view(files, rawFieldOr("loadSearch", loadSearch), value -> value, selectedFile, loadScroll,
                EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    /**
     * Converts a scrollbar drag into a scroll offset; the grab offset keeps the thumb anchored
     * where it was grabbed.
     */
    private void updateLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        loadScroll = EditorJsonViewer.scrollFromMouse(layout, loadView().total(), mouseY, loadScrollbarGrabOffsetY);
    }

    private EditorJsonViewer.View<String> guiFindView() {
        return EditorJsonViewer.view(guiFiles, rawFieldOr("guiFindSearch", guiFindSearch), value -> value, selectedGuiFile,
                guiFindScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    private void updateGuiFindScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindScroll = EditorJsonViewer.scrollFromMouse(layout, guiFindView().total(), mouseY, guiFindScrollbarGrabOffsetY);
    }

    private void drawSaveAsOverlay(class_332 graphics) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        drawModal(graphics, saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.save_remnant_msg_as_2ddac6"), saveAs.titleX(), saveAs.titleY(),
                completeCaptionWidth(saveAs.titleX()), -5767312, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.file_name_09979a"), saveAs.nameLabelX(), saveAs.nameLabelY(),
                completeCaptionWidth(saveAs.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(),
                completeCaptionWidth(saveAs.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Defaults the name to the loaded file without ".json", then ensureJson adds the extension
        // back for the preview path.
        String path = "remnant_msg/messages/" + ensureJson(rawFieldOr("saveAs", stripJson(loadedFile)));
        // Rounds the width down to a multiple of 6 with a floor of 72: pathWidth 200 gives 198,
        // and pathWidth 40 gives 72.
        remnantCaption(graphics, path, saveAs.pathX(), saveAs.pathY(),
                Math.max(12, Math.max(12, saveAs.pathWidth() / 6) * 6), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // The error text is drawn in a 28 px band just above the modal footer, and only while it
        // is non-blank.
        if (!saveAsError.isBlank()) {
            GuiComponentLabelViewport.draw(graphics, this.field_22793, "remnant.save-error", saveAsError, saveAs.x() + 16,
                    saveAs.footerY() - 34, saveAs.width() - 32, 28, 0xFFFFB26B, 1.0f, false, null);
        }
    }

    /**
     * Only correct after prepareCompleteRemnant has refilled popupNativeKeys for the current
     * frame.
     */
    private EditorOwnerTextFlow nativeLabels(Object key) {
        return popupNativeKeys.contains(key) ? popupLabels : baseLabels;
    }

    /**
     * Rebuilds both label flows for the current page and overlay state; it must run before
     * captions are drawn so that widget positions and routing are up to date.
     */
    private void prepareCompleteRemnant() {
        completeEdit = completeEditPages.computeIfAbsent(page, key -> new EditorLabelList());
        // Cleared before the loops below re-add every popup widget, so widgets that left a flyout
        // go back to the base flow.
        popupNativeKeys.clear();
        boolean blocking = guiFindOpen || loadOpen || saveAsOpen;
        RemnantLayout l = remnantLayout();
        // While any overlay is open, the base flow is not reset or re-regioned.
        if (!blocking) {
            baseLabels.reset("remnant:" + page);
            baseLabels.region(l.leftX() + 8, l.top() + 8, l.leftW() - 16, l.bottom() - l.top() - 16);
            // List pages split the main column into a header area and, from 70 px down, a 180 px
            // list column beside a detail column that starts at mainX + 196.
            if (hasEditableListPage()) {
                baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
                baseLabels.region(l.mainX() + 8, l.top() + 70, 180, l.bottom() - l.top() - 78);
                baseLabels.region(l.mainX() + 196, l.top() + 70, l.mainW() - 204, l.bottom() - l.top() - 78);
            } else {
                baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
            }
        }
        popupLabels.reset("remnant.popup:" + loadOpen + ":" + guiFindOpen + ":" + saveAsOpen + ":" + selectFlyoutKey);
        if (selectFlyoutRect != null) {
            BlueprintRect r = selectFlyoutRect;
            popupLabels.region(r.x() + 8, r.y() + 8, r.width() - 16, r.height() - 16);
        }
        for (FieldStyle f : fieldStyles) {
            // Every field goes to the popup flow while an overlay blocks the screen; otherwise
            // only fields anchored inside the open flyout do.
            boolean popup = blocking || (selectFlyoutRect != null && selectFlyoutRect.contains(f.x, f.y));
            EditorOwnerTextFlow flow = popup ? popupLabels : baseLabels;
            if (popup) {
                popupNativeKeys.add(f.box);
            }
            // The callback stores the relaid position back in the FieldStyle and moves the widget
            // to match.
            flow.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", r -> {
                f.x = r.x();
                f.y = r.y();
                f.height = r.height();
                EditorOwnerFormFlow.widget(f.box, r);
            });
        }
        for (StyledButton button : styledButtons) {
            boolean popup = blocking || (selectFlyoutRect != null && selectFlyoutRect.contains(button.x, button.y));
            if (popup) {
                popupNativeKeys.add(button.button);
            }
            // Buttons above y 50 stay where they are and are not placed in either flow, though
            // they are still registered as popup keys above.
            if (button.y < 50) {
                continue;
            }
            EditorFormStyle.State style = formStyles.get(button);
            // Switch buttons always use SWITCH; buttons with no registered style state fall back
            // to ACTION.
            EditorFormStyle.Role role = button.switchStyle ? EditorFormStyle.Role.SWITCH :
                    (style == null ? EditorFormStyle.Role.ACTION : style.role());
            int h = EditorFormStyle.height(field_22793, button.label, button.width, role);
            (popup ? popupLabels : baseLabels).nativeControl(button.button, button.x, button.y, button.width, 20, h,
                    button.label, r -> {
                        button.x = r.x();
                        button.y = r.y();
                        button.height = r.height();
                        EditorOwnerFormFlow.widget(button.button, r);
                    });
        }
        if (!blocking && messageBox != null) {
            // Captured locally so the callback moves this exact box instance even if messageBox is
            // reassigned later.
            class_364 retainedMessageBox = messageBox;
            int x = widgetX(messageBox, 0);
            int y = widgetY(messageBox, 0);
            int w = widgetWidth(messageBox, 120);
            int h = widgetHeight(messageBox, 48);
            // Seeded with the current widget bounds; the flow callback replaces it with the
            // laid-out rectangle.
            messageRect = new EditorOwnerFormFlow.Rect(x, y, w, h);
            baseLabels.nativeControl(messageBox, x, y, w, h, h, "", r -> {
                messageRect = r;
                EditorOwnerFormFlow.widget(retainedMessageBox, r);
            });
            // Places the alignment buttons just above the message box's top-right corner: their
            // right edge sits 6 px past the box edge and their bottom 6 px above its top.
            baseLabels.nativeControl(alignmentKey, x + w + 6 - EditorTextAlignmentControl.buttonWidth(),
                    y - 6 - EditorTextAlignmentControl.buttonHeight(), EditorTextAlignmentControl.buttonWidth(),
                    EditorTextAlignmentControl.buttonHeight(), EditorTextAlignmentControl.buttonHeight(), "",
                    r -> textAlignmentControl.move(TextBoxAlignment.key("message"), r.x(), r.y()));
        }
    }

    /**
     * Returns the width left between x and the right edge of the container that holds x, never
     * less than 12; for a flyout at x 100, width 200, a caption at 120 gets 168.
     */
    private int completeCaptionWidth(int x) {
        if (activeLabels == popupLabels) {
            if (selectFlyoutRect != null) {
                return Math.max(12, selectFlyoutRect.x() + selectFlyoutRect.width() - 12 - x);
            }
            EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
            return Math.max(12, l.x() + l.width() - 16 - x);
        }
        RemnantLayout l = remnantLayout();
        if (x < l.mainX()) {
            return Math.max(12, l.leftX() + l.leftW() - 12 - x);
        }
        // On list pages, captions in the list column stop at mainX + 190, just before the detail
        // column.
        if (hasEditableListPage() && x < l.mainX() + 196) {
            return Math.max(12, l.mainX() + 190 - x);
        }
        return Math.max(12, l.mainX() + l.mainW() - 16 - x);
    }

    /**
     * Components are converted with getString and other values with String.valueOf.
     */
    private void remnantCaption(class_332 graphics, Object value, int x, int y, int width, int color, boolean shadow) {
        String text = value instanceof class_2561 component ? component.getString() : String.valueOf(value);
        String key = "remnant.caption:" + completeCaptionSequence++;
        // Captions above the columns, within 28 px of the bottom edge, or in the popup flow while
        // an overlay is open are drawn straight into a fixed 18 px viewport instead of being added
        // to a flow.
        if (y < remnantLayout().top() || y >= editorHeight() - 28
                || (activeLabels == popupLabels && (loadOpen || guiFindOpen || saveAsOpen))) {
            GuiComponentLabelViewport.draw(graphics, field_22793, key, text, x, y,
                    Math.max(12, width), 18, color, 1.0f, false, null);
        } else {
            activeLabels.text(key, field_22793, text, x, y, Math.max(12, width), color, shadow, false);
        }
    }

    /**
     * sources maps a visible row index to its source index, and null means the row index is used
     * directly; each hit keeps the rect's top and bottom as its clip range.
     */
    private void completeRowHits(List<HitRow> out, EditorLabelList list, EditorOwnerFormFlow.Rect rect, List<Integer> sources) {
        out.clear();
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            out.add(new HitRow(row.x(), row.y(), row.width(), row.height(),
                    sources == null ? row.index() : sources.get(row.index()), rect.y(), rect.y() + rect.height()));
        }
    }

    private void drawCompleteEditList(class_332 graphics, EditListLayout list, JsonArray values, boolean actions,
                                      int selected) {
        baseLabels.content("edit-list", list.x(), list.y(), list.width(), list.height(), r -> {
            List<List<class_2561>> rows = new ArrayList<>();
            for (JsonElement element : values) {
                // Elements that are not objects are shown as the default action or condition so
                // that every row still renders.
                JsonObject v = element.isJsonObject() ? element.getAsJsonObject() :
                        (actions ? defaultAction() : defaultCondition());
                rows.add(List.of(
                        DochiGameEditorText.literal(displaySelectValue(actions ? "action.type" : "condition.type",
                                actions ? actionType(v) : conditionType(v))),
                        DochiGameEditorText.literal(actions ? RemnantMsgActionPanel.summary(v)
                                : displaySelectValue("condition.op", conditionOp(v)) + " " + RemnantMsgConditionPanel.summary(v))));
            }
            completeEdit.entries(rows);
            // The bounds check guards against the list holding more rows than values; checked
            // state is looked up by element identity.
            completeEdit.checkedRows(index -> index < values.size() && checkedRules.contains(values.get(index)));
            completeEdit.bounds(field_22793, r.x(), r.y(), r.width(), r.height());
            // A pending reveal is applied once and then cleared, so later redraws do not keep
            // pulling the list back to that row.
            if (completeEditReveal >= 0) {
                completeEdit.reveal(completeEditReveal);
                completeEditReveal = -1;
            }
            completeEdit.draw(graphics, field_22793, selected, completeMouseX, completeMouseY);
            // Hit rows are rebuilt from this draw's visible rows, so mouse handling matches what
            // was just drawn.
            completeRowHits(editRows, completeEdit, r, null);
        });
    }
}
