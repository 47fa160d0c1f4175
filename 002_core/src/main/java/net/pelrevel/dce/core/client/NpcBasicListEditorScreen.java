/*
 * A modal editor for a JSON array of NPC rows: death rows hold a faction, an operation and points,
 * and drop rows hold an item, nbt, a count and a chance. It edits a deep copy of the source.
 * Per-row text fields write each keystroke straight back into their row, and Apply validates every
 * row before handing a further deep copy to the callback. All geometry is in logical units on a
 * 960x540 design, scaled to the window. layout() runs before every draw and click so hit tests
 * match what was drawn. Checkbox state, text fields and item stacks are cached per row by object
 * identity.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcBasicListEditorScreen extends Screen {
    /**
     * DEATH rows edit faction, operation and points; DROPS rows edit item, count and chance, and
     * also show an item slot.
     */
    @Environment(EnvType.CLIENT)
    enum Kind {
        DEATH,
        DROPS
    }

    private final Screen owner;
    private final Kind kind;
    /**
     * A private copy of the caller's rows. The caller sees no edits until Apply passes it a
     * further copy.
     */
    private final JsonArray draft;
    private final Consumer<JsonArray> apply;
    private final List<EditorValueProvider.FactionEntry> factions;
    private final EditorLabelList rows = new EditorLabelList().wrapped(true).rowMetrics(36, 5);
    /**
     * Keyed by identity because Gson's JsonObject equality compares contents, so two identical
     * rows would otherwise share one checkbox.
     */
    private final Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Text fields are created once per row and property, then reused, so their text and focus
     * survive redraws. Entries are removed when their row is deleted or its item is replaced.
     */
    private final Map<JsonElement, Map<String, EditorTextField>> fields = new IdentityHashMap<>();
    /**
     * Rebuilt on each draw in drawing order. It drives click hit tests on fields and the Tab
     * order, so it covers only rows drawn in the last frame.
     */
    private final List<EditorTextField> visibleFields = new ArrayList<>();
    private boolean labelsDirty = true;
    /**
     * The Language instance the cached labels were built with. A different instance means the
     * labels must be rebuilt.
     */
    private Object labelsLanguage;
    private List<List<Component>> rowLabels = List.of();
    /**
     * One ItemStack per drop row, cached so the stack is not rebuilt every frame. It is cleared
     * when the row's item changes.
     */
    private final Map<JsonElement, ItemStack> rowStacks = new IdentityHashMap<>();
    private EditorTextField focused;
    private String error = "";
    /**
     * The index into draft of the highlighted row, or -1 when none is highlighted.
     */
    private int selected = -1;
    /**
     * The panel rectangle and the column, toolbar, header and footer positions, all in logical
     * units and rewritten by layout().
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int listY;
    private int listH;
    private int modeX;
    private int modeW;
    private int valueX;
    private int countX;
    private int footer;
    private int toolsY;
    private int headerY;
    private int addX;
    private int deleteX;
    private int applyX;
    private int cancelX;
    private int addW;
    private int deleteW;
    private int applyW;
    private int cancelW;

    NpcBasicListEditorScreen(
            Screen owner,
            Kind kind,
            JsonArray source,
            JsonArray factionOptions,
            Consumer<JsonArray> apply) {
        super(DochiGameEditorText.literal(t(kind == Kind.DEATH ? "death_title" : "drops_title")));
        this.owner = owner;
        this.kind = kind;
        // The draft is copied here so that cancelling leaves the source array untouched.
        this.draft = source.deepCopy();
        this.apply = apply;
        this.factions = EditorValueProvider.factionEntries(factionOptions);
    }

    private static String t(String key) {
        return DochiGameEditorText.translate("dochi.npc_basic.table." + key);
    }

    /**
     * The factor from logical units to screen pixels, computed from a 960x540 design size and the
     * window's GUI scale. Mouse coordinates are divided by this factor.
     */
    private double scale() {
        return EditorViewport.scale(
                width,
                height,
                960,
                540,
                Minecraft.getInstance().getWindow().getGuiScale());
    }

    private int logicalWidth() {
        return EditorViewport.width(width, scale(), 960);
    }

    private int logicalHeight() {
        return EditorViewport.height(height, scale(), 540);
    }

    @Override
    protected void init() {
        // Marks labels stale so that reopening or resizing the screen always rebuilds them.
        labelsDirty = true;
        layout();
    }

    private void layout() {
        Object language = Language.getInstance();
        // A language reload puts a new Language in place, so an identity check is enough to notice
        // it.
        if (labelsLanguage != language) {
            labelsLanguage = language;
            labelsDirty = true;
        }
        // The panel is capped at 780x460 with a 24-unit margin on each side. For example, a
        // logical width of 1000 gives w = 780 and x = (1000 - 780) / 2 = 110.
        w = Math.min(780, logicalWidth() - 48);
        h = Math.min(460, logicalHeight() - 48);
        x = (logicalWidth() - w) / 2;
        y = (logicalHeight() - h) / 2;
        int noteH = EditorLabelUi.height(
                font,
                DochiGameEditorText.literal(t(kind == Kind.DEATH ? "death_help" : "drops_help")),
                w - 32);
        // The layout stacks down from the top: title, a help note of variable height, the toolbar,
        // a header 30 below it, then the list 24 below the header.
        toolsY = y + 42 + noteH;
        headerY = toolsY + 30;
        listY = headerY + 24;
        footer = y + h - 30;
        // The list keeps at least 40 units of height even when the panel is too short to fit it.
        listH = Math.max(40, footer - listY - 30);
        // The mode column is as wide as the widest of its three labels, plus 24.
        modeW = Math.max(
                font.width(t("increase")),
                Math.max(font.width(t("decrease")), font.width(t("set")))) + 24;
        // Columns are measured from the right edge. With x = 110 and w = 780, valueX = 776 and
        // countX = 690. Drop rows reuse countX as modeX, so the divider and label padding follow
        // the count column.
        valueX = x + w - 114;
        countX = valueX - 86;
        modeX = kind == Kind.DEATH ? valueX - modeW - 16 : countX;
        addX = x + 16;
        addW = actionWidth(t("add"));
        deleteX = addX + addW + 8;
        deleteW = actionWidth(t("delete"));
        cancelW = actionWidth(t("cancel"));
        applyW = actionWidth(t("apply"));
        // Cancel is right-aligned 16 units in from the panel edge, and Apply sits 8 units to its
        // left.
        cancelX = x + w - 16 - cancelW;
        applyX = cancelX - 8 - applyW;
        // The checked test looks up the draft element at each row index by identity. The first
        // padding is larger for drop rows, which draw a 28-unit item slot at cell.x() + 26. The
        // second padding is the width taken by the control columns, plus 2.
        rows.checkedRows(row -> checked.contains(draft.get(row)))
                .padding(kind == Kind.DROPS ? 60 : 24, w - (modeX - x) + 2);
        if (labelsDirty) {
            rowLabels = labels();
            labelsDirty = false;
        }
        rows.entriesSnapshot(rowLabels);
        rows.bounds(font, x + 12, listY, w - 24, listH);
    }

    private int actionWidth(String label) {
        return Math.max(40, font.width(label) + 18);
    }

    /**
     * Builds one label list per draft row, in draft order. For drop rows with an item set, a
     * second line shows the raw item id.
     */
    private List<List<Component>> labels() {
        List<List<Component>> result = new ArrayList<>();
        for (int i = 0; i < draft.size(); i++) {
            JsonObject row = object(i);
            String name = kind == Kind.DEATH ? factionName(row) : itemName(row, i);
            ArrayList<Component> lines = new ArrayList<>();
            lines.add(DochiGameEditorText.literal(name));
            if (kind == Kind.DROPS && !text(row, "item", "").isBlank()) {
                lines.add(DochiGameEditorText.literal(text(row, "item", "")));
            }
            result.add(lines);
        }
        return result;
    }

    private JsonObject object(int index) {
        return draft.get(index).getAsJsonObject();
    }

    /**
     * Matches the stored id as a string against each faction id. For example, factionId 3 with a
     * faction named Guards whose id is 3 gives "Guards (#3)"; an unmatched id gives the generic
     * faction label plus "#3". A missing id counts as "0".
     */
    private String factionName(JsonObject row) {
        String id = text(row, "factionId", "0");
        for (EditorValueProvider.FactionEntry faction : factions) {
            if (Integer.toString(faction.id()).equals(id)) {
                return faction.name() + " (#" + id + ")";
            }
        }
        return t("faction") + " #" + id;
    }

    private String itemName(JsonObject row, int index) {
        String id = text(row, "item", "");
        // An empty item slot is numbered from 1, so index 2 shows the empty label followed by 3.
        return id.isBlank() ? t("empty") + " " + (index + 1) : EditorValueProvider.itemDisplayName(id);
    }

    // Several stored aliases map onto the "decrease" mode.
    private String operation(JsonObject row) {
        // Only "set" and the four decrease aliases are recognised; anything else, including a
        // missing op, counts as increase. For example, "take" becomes decrease and "add" becomes
        // increase.
        String op = text(row, "op", "increase");
        return "set".equals(op)
                ? "set"
                : Set.of("decrease", "take", "remove", "subtract").contains(op) ? "decrease" : "increase";
    }

    /**
     * Numbers come back in their string form. A missing key, or a value that getAsString rejects,
     * such as an object, an array or JSON null, yields the fallback.
     */
    private static String text(JsonObject row, String key, String fallback) {
        try {
            return row.has(key) ? row.get(key).getAsString() : fallback;
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    /**
     * Creates the field on first use and moves it to the current row position on every call,
     * because scrolling shifts rows between frames.
     */
    private EditorTextField field(JsonObject row, String key, int fx, int fy) {
        Map<String, EditorTextField> map = fields.computeIfAbsent(row, r -> new HashMap<>());
        EditorTextField field = map.get(key);
        if (field == null) {
            field = new EditorTextField(font, fx, fy, 76, 18, DochiGameEditorText.literal(t(key)));
            field.limit(12);
            // The field starts from the stored value, or from "100" for chance and "1" otherwise,
            // and accepts at most 12 characters.
            field.value(text(row, key, key.equals("chance") ? "100" : "1"));
            // Each edit is stored as a string property, so validate() must parse numbers back out
            // before Apply.
            field.responder(value -> row.addProperty(key, value));
            map.put(key, field);
        }
        EditorOwnerFormFlow.widget(field, new EditorOwnerFormFlow.Rect(fx, fy, 76, 18));
        return field;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        // The owner is drawn behind the panel with the mouse far off-screen so none of its widgets
        // show hover. The table is then drawn under a pose scaled by the logical factor, and the
        // finally block keeps the pose stack balanced if drawing throws.
        EditorFlyoutUi.renderModal(
                g,
                width,
                height,
                () -> owner.render(g, -10000, -10000, dt),
                () -> {
                    float z = (float) scale();
                    g.pose().pushPose();
                    g.pose().scale(z, z, 1.0F);
                    try {
                        // The mouse position is converted to logical units so it matches the
                        // scaled geometry.
                        drawTable(g, (int) (mx / z), (int) (my / z), dt);
                        EditorDropdownLayer.render(this, g, (int) (mx / z), (int) (my / z));
                    } finally {
                        g.flush();
                        g.pose().popPose();
                    }
                });
    }

    private void drawTable(GuiGraphics g, int mx, int my, float dt) {
        layout();
        EditorFlyoutUi.drawPanel(g, x, y, w, h);
        EditorLabelUi.draw(
                g,
                font,
                title,
                x + 16,
                y + 15,
                w - 32,
                -5767312,
                false);
        EditorLabelUi.draw(
                g,
                font,
                DochiGameEditorText.literal(t(kind == Kind.DEATH ? "death_help" : "drops_help")),
                x + 16,
                y + 34,
                w - 32,
                DrmUiTextColors.secondary(),
                false);
        button(g, t("add"), addX, toolsY, addW, true, mx, my);
        // Delete is enabled only while at least one row is checked.
        button(g, t("delete"), deleteX, toolsY, deleteW, !checked.isEmpty(), mx, my);
        // The header checkbox appears ticked only when every row is checked, and is disabled when
        // there are no rows.
        EditorFormStyle.draw(
                g,
                font,
                x + 17,
                headerY,
                20,
                20,
                "",
                EditorFormStyle.Role.CHECKBOX,
                !draft.isEmpty() && checked.size() == draft.size(),
                !draft.isEmpty(),
                inside(mx, my, x + 17, headerY, 20, 20));
        label(g, t(kind == Kind.DEATH ? "faction" : "item"), x + 46, headerY + 5, modeX - x - 64);
        if (kind == Kind.DEATH) {
            label(g, t("mode"), modeX, headerY + 5, modeW);
        } else {
            label(g, t("count"), countX, headerY + 5, 76);
        }
        label(g, t(kind == Kind.DEATH ? "points" : "chance"), valueX, headerY + 5, 96);
        DrmUiSkinRenderer.drawClientDivider(g, x + 16, headerY + 21, w - 32, -11181710);
        rows.draw(g, font, selected, mx, my);
        visibleFields.clear();
        GuiPoseScissor.push(g, x + 12, listY, w - 24, listH);
        try {
            for (LabelFlowLayout.Cell cell : rows.visibleRows()) {
                JsonObject row = object(cell.index());
                // Centres a 20-unit control in the cell. For example, a cell at y = 100 with
                // height 36 gives cy = 108.
                int cy = cell.y() + (cell.height() - 20) / 2;
                if (kind == Kind.DEATH) {
                    EditorFormStyle.draw(
                            g,
                            font,
                            modeX,
                            cy,
                            modeW,
                            20,
                            t(operation(row)),
                            EditorFormStyle.Role.CHOICE,
                            false,
                            true,
                            inside(mx, my, modeX, cy, modeW, 20));
                } else {
                    ItemStack stack = rowStacks.computeIfAbsent(
                            row,
                            r -> ShopItemFactory.currencyStack(text(row, "item", ""), text(row, "nbt", "")));
                    // Falls back to a plain dark square when the skinned slot is not drawn.
                    if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, cell.x() + 26, cy - 4, 28, 28)) {
                        g.fill(cell.x() + 26, cy - 4, cell.x() + 54, cy + 24, -15261397);
                    }
                    ItemRenderUtil.renderScaled(g, stack, cell.x() + 28, cy - 2, 24);
                    EditorTextField count = field(row, "count", countX, cy + 1);
                    visibleFields.add(count);
                    count.render(g, mx, my, dt);
                }
                EditorTextField value = field(row, kind == Kind.DEATH ? "points" : "chance", valueX, cy + 1);
                visibleFields.add(value);
                value.render(g, mx, my, dt);
            }
            // Draws vertical dividers left of the mode column and the value column. For drop rows
            // the first divider sits left of the count column.
            g.fill(modeX - 8, listY, modeX - 7, listY + listH, -12037793);
            g.fill(valueX - 8, listY, valueX - 7, listY + listH, -12037793);
        } finally {
            // The scissor is disabled in finally so a failed row cannot leave clipping active for
            // the footer.
            g.flush();
            g.disableScissor();
        }
        if (draft.isEmpty()) {
            label(g, t("no_rows"), x + 28, listY + 16, w - 56);
        }
        if (!error.isBlank()) {
            EditorLabelUi.draw(
                    g,
                    font,
                    DochiGameEditorText.literal(error),
                    x + 16,
                    footer - 24,
                    w - 32,
                    -29813,
                    false);
        }
        button(g, t("apply"), applyX, footer, applyW, true, mx, my);
        button(g, t("cancel"), cancelX, footer, cancelW, true, mx, my);
    }

    private void label(GuiGraphics g, String label, int x, int y, int width) {
        EditorLabelUi.draw(
                g,
                font,
                DochiGameEditorText.literal(label),
                x,
                y,
                Math.max(1, width),
                DrmUiTextColors.secondary(),
                false);
    }

    private void button(GuiGraphics g, String text, int x, int y, int width, boolean enabled, int mx, int my) {
        EditorFormStyle.draw(
                g,
                font,
                x,
                y,
                width,
                20,
                text,
                EditorFormStyle.Role.ACTION,
                false,
                enabled,
                inside(mx, my, x, y, width, 20));
    }

    /**
     * Unfocuses the previous field before focusing the new one. Passing null simply clears focus.
     */
    private void focus(EditorTextField value) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = value;
        if (value != null) {
            value.setFocused(true);
        }
    }

    /**
     * Parses every row, and any parse failure or range check throws into the catch. Death rows
     * need integer points, and negative points are allowed only with "set". Drop rows need a count
     * from 0 to 9999 and a finite chance from 0 to 100. For example, a chance of "12.5" passes,
     * "150" fails and "NaN" parses but fails the finiteness check. A missing value parses "" and
     * fails.
     */
    private boolean validate() {
        try {
            for (int i = 0; i < draft.size(); i++) {
                JsonObject row = object(i);
                if (kind == Kind.DEATH) {
                    int points = Integer.parseInt(text(row, "points", ""));
                    if (!operation(row).equals("set") && points < 0) {
                        throw new IllegalArgumentException();
                    }
                } else {
                    int count = Integer.parseInt(text(row, "count", ""));
                    double chance = Double.parseDouble(text(row, "chance", ""));
                    if (count < 0 || count > 9999 || !Double.isFinite(chance) || chance < 0 || chance > 100) {
                        throw new IllegalArgumentException();
                    }
                }
            }
            error = "";
            return true;
        } catch (RuntimeException invalid) {
            error = t(kind == Kind.DEATH ? "invalid_points" : "invalid_drop");
            return false;
        }
    }

    /**
     * Refuses to add while existing rows are invalid, so the error message stays in view. A new
     * death row points at the first faction, or at 0 if there are none. After adding, the layout
     * and labels are refreshed and the list scrolls to the new row.
     */
    private void add() {
        if (!validate()) {
            return;
        }
        JsonObject row = new JsonObject();
        if (kind == Kind.DEATH) {
            row.addProperty("factionId", factions.isEmpty() ? 0 : factions.get(0).id());
            row.addProperty("op", "increase");
            row.addProperty("points", 1);
        } else {
            row.addProperty("item", "");
            row.addProperty("nbt", "");
            row.addProperty("count", 1);
            row.addProperty("chance", 100);
        }
        draft.add(row);
        labelsDirty = true;
        selected = draft.size() - 1;
        layout();
        rows.reveal(selected);
    }

    private void delete() {
        if (checked.isEmpty()) {
            return;
        }
        focus(null);
        // Walks backwards so that removing index i does not shift the indices still to be visited.
        // Cached fields and stacks for each removed row are dropped as well.
        for (int i = draft.size() - 1; i >= 0; i--) {
            if (checked.contains(draft.get(i))) {
                fields.remove(draft.get(i));
                rowStacks.remove(draft.get(i));
                draft.remove(i);
                labelsDirty = true;
            }
        }
        checked.clear();
        // The selection is clamped to the last remaining row, and becomes -1 when nothing is left.
        selected = Math.min(selected, draft.size() - 1);
        validate();
    }

    /**
     * If every row is already checked, all are unchecked; otherwise every row becomes checked.
     */
    private void all() {
        if (checked.size() == draft.size()) {
            checked.clear();
        } else {
            for (JsonElement row : draft) {
                checked.add(row);
            }
        }
    }

    private void selectFaction(JsonObject row, int fx, int fy, int fw) {
        List<EditorInlineDropdown.Option> options = factions.stream()
                .map(f -> new EditorInlineDropdown.Option(Integer.toString(f.id()), f.name() + " (#" + f.id() + ")"))
                .toList();
        dropdown(fx, fy, fw, options, text(row, "factionId", "0"), id -> {
            // Option ids are built from integer faction ids, so they parse back. The id is stored
            // as a number and the labels are marked stale.
            row.addProperty("factionId", Integer.parseInt(id));
            labelsDirty = true;
        });
    }

    private void dropdown(
            int fx,
            int fy,
            int fw,
            List<EditorInlineDropdown.Option> options,
            String current,
            Consumer<String> accept) {
        focus(null);
        // A throwaway button that only tells the dropdown layer where to anchor.
        Button anchor = new EditorOwnerFormFlow.Control(fx, fy, fw, 20, b -> {});
        EditorDropdownLayer.open(this, font, anchor, options, current, logicalWidth(), logicalHeight(), scale(), accept);
    }

    /**
     * Validation runs first because, once every row passes, each count parses as an integer for
     * the picker. The callback drops the row's cached count field and stack so both are rebuilt
     * from the new item and count.
     */
    private void selectItem(JsonObject row) {
        if (!validate()) {
            return;
        }
        focus(null);
        EditorItemPickerScreen.open(
                this,
                new EditorItemPickerScreen.Selection(
                        text(row, "item", ""),
                        text(row, "nbt", ""),
                        Integer.parseInt(text(row, "count", "1"))),
                chosen -> {
                    row.addProperty("item", chosen.itemId());
                    row.addProperty("nbt", chosen.nbt());
                    row.addProperty("count", chosen.count());
                    fields.remove(row);
                    rowStacks.remove(row);
                    labelsDirty = true;
                });
    }

    @Override
    public boolean mouseClicked(double px, double py, int button) {
        // An open dropdown gets the raw click first, before the conversion to logical units.
        if (EditorDropdownLayer.click(this, px, py, button)) {
            return true;
        }
        double mx = px / scale();
        double my = py / scale();
        layout();
        // Non-left clicks are consumed here so they never reach the owner or the hit tests below.
        if (button != 0) {
            return true;
        }
        if (inside(mx, my, cancelX, footer, cancelW, 20)) {
            onClose();
            return true;
        }
        if (inside(mx, my, applyX, footer, applyW, 20)) {
            // The owner screen is restored before the callback runs, and the callback receives a
            // fresh copy so later writes to draft, such as from cached field responders, cannot
            // reach it.
            if (validate()) {
                focus(null);
                Minecraft.getInstance().setScreen(owner);
                apply.accept(draft.deepCopy());
            }
            return true;
        }
        if (inside(mx, my, addX, toolsY, addW, 20)) {
            add();
            return true;
        }
        if (inside(mx, my, deleteX, toolsY, deleteW, 20)) {
            delete();
            return true;
        }
        if (inside(mx, my, x + 17, headerY, 20, 20)) {
            all();
            return true;
        }
        if (rows.mouseClicked(mx, my, button)) {
            focus(null);
            return true;
        }
        // A click outside the list clears focus and stops there.
        if (!rows.contains(mx, my)) {
            focus(null);
            return true;
        }
        int index = rows.at(mx, my);
        if (index < 0) {
            return true;
        }
        LabelFlowLayout.Cell cell = rows.rowBounds(index);
        JsonObject row = object(index);
        int cy = cell.y() + (cell.height() - 20) / 2;
        // The first 24 units of a row toggle its checkbox; remove returns false when the row was
        // unchecked, and then it is added.
        if (mx < cell.x() + 24) {
            if (!checked.remove(row)) {
                checked.add(row);
            }
            return true;
        }
        // Text fields are hit-tested before the row is selected, so clicking a field only focuses
        // it.
        for (EditorTextField field : visibleFields) {
            if (field.isMouseOver(mx, my)) {
                focus(field);
                field.mouseClicked(mx, my, button);
                return true;
            }
        }
        focus(null);
        selected = index;
        if (kind == Kind.DEATH && inside(mx, my, modeX, cy, modeW, 20)) {
            dropdown(
                    modeX,
                    cy,
                    modeW,
                    List.of(
                            new EditorInlineDropdown.Option("increase", t("increase")),
                            new EditorInlineDropdown.Option("decrease", t("decrease")),
                            new EditorInlineDropdown.Option("set", t("set"))),
                    operation(row),
                    op -> row.addProperty("op", op));
        } else if (mx < modeX - 8) {
            if (kind == Kind.DEATH) {
                selectFaction(row, cell.x() + 26, cy, Math.max(40, modeX - cell.x() - 38));
            } else {
                selectItem(row);
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (EditorDropdownLayer.key(this, key)) {
            return true;
        }
        // GLFW key 256 is Escape and 258 is Tab; modifier bit 1 is Shift.
        if (key == 256) {
            onClose();
            return true;
        }
        // Tab cycles through the visible fields, Shift+Tab backwards.
        if (key == 258 && !visibleFields.isEmpty()) {
            // With nothing focused, the index is -1, so forward Tab moves to field 0. Shift+Tab
            // forces the index to 0 and then steps back. With 4 fields, floorMod(-1, 4) = 3 gives
            // the last field.
            int index = visibleFields.indexOf(focused);
            if (index < 0 && (modifiers & 1) != 0) {
                index = 0;
            }
            focus(visibleFields.get(Math.floorMod(index + ((modifiers & 1) != 0 ? -1 : 1), visibleFields.size())));
            return true;
        }
        // All other keys go only to the focused field.
        return focused != null && focused.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char ch, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        return focused != null && focused.charTyped(ch, modifiers);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (EditorDropdownLayer.wheel(this, dy)) {
            return true;
        }
        // Scrolling moves rows under any focused field, so focus is cleared first.
        focus(null);
        return rows.wheel(x / scale(), y / scale(), dy);
    }

    @Override
    public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
        if (EditorDropdownLayer.drag(this, y)) {
            return true;
        }
        return rows.mouseDragged(x / scale(), y / scale(), b);
    }

    @Override
    public boolean mouseReleased(double x, double y, int b) {
        // The non-short-circuit OR makes both the dropdown layer and the list receive the release.
        return EditorDropdownLayer.release(this) | rows.mouseReleased(b);
    }

    @Override
    public void onClose() {
        // Closing drops the draft without calling the apply callback.
        focus(null);
        EditorDropdownLayer.close(this);
        Minecraft.getInstance().setScreen(owner);
    }

    @Override
    public void removed() {
        // Also closes any dropdown when the screen is replaced some other way, such as the
        // setScreen call on Apply.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * These overrides draw no default background or blur; render() draws the owner screen behind
     * the panel instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int x, int y, float tick) {}

    @Override
    public void renderBlurredBackground(float tick) {}

    /**
     * The test is half-open, so a point on the right or bottom edge lies outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
