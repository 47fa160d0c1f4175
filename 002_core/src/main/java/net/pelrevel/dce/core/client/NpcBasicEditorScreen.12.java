package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    private int dropTableScroll;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    private int dropEditingIndex = -1;
    private int deathRulesScroll;
    private boolean deathRulesScrollbarDragging;
    private int deathRulesScrollbarGrabOffsetY;
    private int deathRuleEditingIndex = -1;
    private boolean returnToApplyUiPending;
    private String cloneNameDraft = "";
    private String cloneTabDraft = "1";
    private int cloneDialogFocus = 1;
    private void drawPlayerInventory(GuiGraphics graphics, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        Inventory inventory = minecraft != null && minecraft.player != null ? minecraft.player.getInventory() : null;
        // Draws 36 slots in 4 rows of 9 on a 24 px pitch, which is a 22 px slot plus a 2 px gap.
        // Example: i = 10 lands in column 1, row 1, at (x + 24, y + 24). Slots are still drawn
        // when there is no inventory, and indexes past the list size stay empty.
        for (int i = 0; i < 36; i++) {
            int slotX = x + (i % 9) * 24;
            int slotY = y + (i / 9) * 24;
            // If the skin renderer reports that it drew nothing, a plain fill and outline are
            // drawn instead. The other list cards, fields and scrollbars follow the same rule.
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, slotX, slotY, 22, 22)) {
                graphics.fill(slotX, slotY, slotX + 22, slotY + 22, 0xFF141B25);
                graphics.renderOutline(slotX, slotY, 22, 22, 0xFF48515F);
            }
            if (inventory != null && i < inventory.items.size()) {
                ItemStack stack = inventory.items.get(i);
                if (stack != null && !stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, slotX + 3, slotY + 3);
                }
            }
        }
    }

    private void renderDeleteConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = 460;
        int h = 164;
        // The modal is centred in the editor area. The button hit boxes reuse the same coordinates
        // as the drawn buttons, so the two must change together.
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.delete_npc_44c178"), x + 24, y + 22, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.really_delete_this_customnpcs_npc_3fe0eb"), x + 24, y + 58, 0xFFE8ECF5, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.this_removes_the_targeted_npc_entity_after_confirmation_dea57e"), x + 24, y + 78, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Delete", x + w - 214, y + h - 44, 92, 26, inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26));
        this.drawSimpleButton(graphics, "Cancel", x + w - 106, y + h - 44, 88, 26, inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26));
    }

    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = 500;
        int h = 164;
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, "Unsaved Changes", x + 24, y + 22, 0xFFA7FF70, false);
        graphics.drawString(this.font, "There are unsaved NPC Basic changes.", x + 24, y + 58, 0xFFE8ECF5, false);
        // returnToApplyUiPending changes only the prompt and the discard label. The layout stays
        // the same.
        graphics.drawString(this.font, this.returnToApplyUiPending ? "Return to Apply UI without saving?" : "Close without saving?", x + 24, y + 78, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, this.returnToApplyUiPending ? "Discard" : "Close Anyway", x + w - 242, y + h - 44, 128, 26, inside(mouseX, mouseY, x + w - 242, y + h - 44, 128, 26));
        this.drawSimpleButton(graphics, "Cancel", x + w - 98, y + h - 44, 80, 26, inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26));
    }

    private void renderCloneDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = 560;
        int h = 220;
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.customnpcs_clone_243796"), x + 24, y + 22, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.save_this_npc_into_the_customnpcs_clone_list_572908"), x + 24, y + 46, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.select.clone.name"), x + 24, y + 80, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // cloneDialogFocus 1 selects the name field and 2 selects the tab field. Any other value
        // leaves both unfocused.
        this.drawModalTextField(graphics, this.cloneNameDraft, x + 128, y + 74, w - 164, this.cloneDialogFocus == 1);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.select.clone.tab"), x + 24, y + 118, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        this.drawModalTextField(graphics, this.cloneTabDraft, x + 128, y + 112, 92, this.cloneDialogFocus == 2);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.tab_follows_customnpcs_clone_tabs_1_is_the_first_tab_10e3e9"), x + 236, y + 118, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Save Clone", x + w - 228, y + h - 44, 118, 26, inside(mouseX, mouseY, x + w - 228, y + h - 44, 118, 26));
        this.drawSimpleButton(graphics, "Cancel", x + w - 96, y + h - 44, 78, 26, inside(mouseX, mouseY, x + w - 96, y + h - 44, 78, 26));
    }

    private void drawModalTextField(GuiGraphics graphics, String value, int x, int y, int width, boolean focused) {
        DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 22, focused);
        // A null value is drawn as empty, and the "_" marks the focused field.
        String text = (value == null ? "" : value) + (focused ? "_" : "");
        // The scissor box is inset 4 px and kept at least 1 px wide for very narrow fields.
        GuiPoseScissor.push(graphics, x + 4, y + 2, Math.max(1, width - 8), 18);
        // The text is shifted left by however much it overflows the field minus 12 px, so its tail
        // and the focus underscore stay visible. Example: 200 px of text in a 96 px field is
        // offset by 116 px.
        int offset = Math.max(0, this.font.width(text) - (width - 12));
        graphics.drawString(this.font, text, x + 6 - offset, y + 7, 0xFFE8ECF5, false);
        graphics.flush();
        graphics.disableScissor();
    }

    /**
     * The row list is rebuilt every frame: each rule's height is computed first, then bounds() is
     * called, then only the visible cells are drawn. Each height is the taller of the faction
     * label wrapped at 252 px and the op label wrapped at 104 px, plus 16, and never below 42.
     */
    private void renderDeathRules(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = Math.min(780, this.editorWidth() - 160);
        int h = this.deathRulesModalHeight();
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.npc_on_death_faction_rules_0a3ed1"), x + 26, y + 24, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.each_row_is_applied_to_the_player_who_killed_this_npc_0ae2a6"), x + 26, y + 48, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        this.drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        JsonArray rules = this.deathRules();
        int listX = x + 26;
        int listY = y + 96;
        int boundsHeight = Math.max(1, h - 120);
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            rowHeights.add(Math.max(42, Math.max(EditorLabelUi.height(this.font, DochiGameEditorText.literal(this.deathRuleFactionLabel(this.deathRule(i))), 252), EditorLabelUi.height(this.font, DochiGameEditorText.literal(this.deathRuleOpLabel(this.deathRule(i))), 104)) + 16));
        }
        completeDeathRows.bounds(listX, listY, w - 52, boundsHeight, rowHeights);
        graphics.drawString(this.font, DochiGameEditorText.translate("screen.dochi.condition_editor.faction"), listX + 8, listY - 20, 0xFF8DBBFF, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.hud_maker.currency.mode"), listX + 286, listY - 20, 0xFF8DBBFF, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.points_4b2a6a"), listX + 416, listY - 20, 0xFF8DBBFF, false);
        if (rules.size() == 0) graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.no_rules_press_add_to_create_one_c52488"), listX + 8, listY + 18, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // The clip is closed in a finally block so that a failing row cannot leave clipping active
        // for the rest of the screen. The scrollbar is drawn after endClip so that it stays
        // outside the clipped area.
        completeDeathRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                int rowH = cell.height();
                JsonObject rule = this.deathRule(index);
                boolean hovered = inside(mouseX, mouseY, listX, rowY, w - 72, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, rowY, w - 62, rowH - 6, false, hovered)) {
                    graphics.fill(listX, rowY, x + w - 36, rowY + rowH - 6, hovered ? 0xFF263A5A : 0xFF20252D);
                    graphics.renderOutline(listX, rowY, w - 62, rowH - 6, hovered ? 0xFF9DC5FF : 0xFF48515F);
                }
                this.drawSimpleButton(graphics, this.deathRuleFactionLabel(rule), listX, rowY + 8, 260, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX, rowY + 8, 260, Math.max(24, rowH - 16)));
                this.drawSimpleButton(graphics, this.deathRuleOpLabel(rule), listX + 278, rowY + 8, 112, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX + 278, rowY + 8, 112, Math.max(24, rowH - 16)));
                // A rule's points field shows as focused only when its index equals
                // deathRuleEditingIndex. The value -1 leaves every field unfocused.
                this.drawModalTextField(graphics, this.deathRulePointsValue(index), listX + 410, rowY + 9, 96, index == this.deathRuleEditingIndex);
                int deleteX = x + w - 128;
                this.drawSimpleButton(graphics, "Delete", deleteX, rowY + 8, 76, Math.max(24, rowH - 16), inside(mouseX, mouseY, deleteX, rowY + 8, 76, Math.max(24, rowH - 16)));
            }
        } finally {
            completeDeathRows.endClip(graphics);
        }
        completeDeathRows.drawBar(graphics);
    }

    private int deathRulesModalHeight() {
        return Math.min(520, this.editorHeight() - 80);
    }

    private int deathRulesVisibleRows(int modalHeight) {
        // Keeps between 4 and 9 rows. Example: a 520 px modal gives (520 - 120) / 42 = 9 rows.
        return Math.max(4, Math.min(9, (modalHeight - 120) / this.deathRulesRowHeight()));
    }

    private int deathRulesRowHeight() {
        return 42;
    }

    private boolean deathRulesScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int visible, int total) {
        if (total <= visible) return false;
        int trackX = x + w - 42;
        int trackY = y + 96;
        // The hit strip is 16 px wide and starts 5 px left of trackX. This covers the 6 px bar
        // drawn at x + w - 40 with slack on both sides. It reports no hit when every row fits.
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * this.deathRulesRowHeight());
    }

    private void updateDeathRulesScrollbarDrag(double mouseY) {
        int h = this.deathRulesModalHeight();
        int y = (this.editorHeight() - h) / 2;
        JsonArray rules = this.deathRules();
        int visible = this.deathRulesVisibleRows(h);
        int maxScroll = Math.max(0, rules.size() - visible);
        // When every rule fits, the scroll is reset and the drag is ended, so a stale drag flag
        // cannot survive a list that has shrunk.
        if (maxScroll <= 0) {
            this.deathRulesScroll = 0;
            this.deathRulesScrollbarDragging = false;
            return;
        }
        int trackY = y + 96;
        int trackH = visible * this.deathRulesRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, rules.size()));
        int travel = Math.max(1, trackH - thumbH);
        // The grab offset is clamped to the thumb height so that the point first grabbed stays
        // under the cursor. The result is clamped to the travel, so dragging past either end stops
        // at 0 or maxScroll.
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(this.deathRulesScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Scroll is maxScroll scaled by how far the thumb has moved along its travel. Example: 18
        // rules with 9 visible gives a 378 px track, a 189 px thumb, 189 px of travel and a
        // maxScroll of 9. With the cursor 100 px below the track top and a grab offset of 0, the
        // scroll is round(900 / 189) = 5.
        this.deathRulesScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDeathRulesScrollbar(GuiGraphics graphics, int x, int y, int w, int visible, int total) {
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 40;
        int trackY = y + 96;
        int trackH = visible * this.deathRulesRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        // This is the inverse of the drag mapping, so a thumb drawn from deathRulesScroll lands
        // where the drag placed it.
        int thumbY = trackY + (travel * this.deathRulesScroll / Math.max(1, total - visible));
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, this.deathRulesScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, this.deathRulesScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private void renderDropTable(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = Math.min(860, this.editorWidth() - 160);
        int h = Math.min(560, this.editorHeight() - 80);
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.npc_drop_table_8e949d"), x + 26, y + 24, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.list_entries_can_be_added_edited_reordered_by_delete_add_or_removed_be8ab6"), x + 26, y + 48, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        this.drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));

        JsonArray drops = this.ensureArray(this.section("inventory"), "drops", 0);
        int listX = x + 34;
        int listY = y + 92;
        // Subtracting 240 leaves space under the list for the inventory label at h - 134 and the
        // 4-row grid at h - 112, which ends at h - 16.
        int boundsHeight = Math.max(1, h - 240);
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < drops.size(); i++) {
            // A non-object entry is measured as an empty drop, so it still takes up a row and
            // keeps indexes in line with the array.
            JsonObject item = drops.get(i).isJsonObject() ? drops.get(i).getAsJsonObject() : new JsonObject();
            String id = text(item, "item", "");
            // The height of each row follows the wrapped item label, whose width is w - 352, plus
            // 30 px for the count line beneath it, and is never below 54. Blank ids are numbered
            // from 1.
            rowHeights.add(Math.max(54, EditorLabelUi.height(this.font, DochiGameEditorText.literal(id.isBlank() ? "Empty drop " + (i + 1) : id), Math.max(1, w - 352)) + 30));
        }
        completeDropRows.bounds(listX, listY, w - 72, boundsHeight, rowHeights);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.hud_maker.currency.item"), listX + 12, listY - 18, 0xFF8DBBFF, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.chance_2f75a3"), listX + w - 278, listY - 18, 0xFF8DBBFF, false);
        if (drops.size() == 0) graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.no_drops_press_add_to_create_the_first_list_entry_35c6c6"), listX + 12, listY + 16, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        completeDropRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                int rowH = cell.height();
                boolean hovered = inside(mouseX, mouseY, listX, rowY, w - 90, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, rowY, w - 90, rowH - 6, false, hovered)) {
                    graphics.fill(listX, rowY, x + w - 56, rowY + rowH - 6, hovered ? 0xFF263A5A : 0xFF20252D);
                    graphics.renderOutline(listX, rowY, w - 90, rowH - 6, hovered ? 0xFF9DC5FF : 0xFF48515F);
                }
                this.drawTargetSlot(graphics, "drop." + index, listX + 12, rowY + 6, false);
                // The drop entry is read again here, with the same fallback used for measuring, so
                // the drawn text matches the measured height.
                JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                String item = text(drop, "item", "");
                EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(item.isBlank() ? "Empty drop " + (index + 1) : item), listX + 62, rowY + 9, Math.max(1, w - 352), item.isBlank() ? 0xFF8F9AAA : 0xFFE8ECF5, false);
                // The count line sits under the wrapped label, and negative counts are shown as 0.
                graphics.drawString(this.font, "x" + Math.max(0, intFrom(drop, "count", 0)), listX + 62, rowY + 12 + EditorLabelUi.height(this.font, DochiGameEditorText.literal(item.isBlank() ? "Empty drop " + (index + 1) : item), Math.max(1, w - 352)), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
                boolean focused = index == dropEditingIndex;
                int chanceX = listX + w - 278;
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, chanceX, rowY + 15, 72, 22, focused)) {
                    graphics.fill(chanceX, rowY + 15, chanceX + 72, rowY + 37, focused ? 0xFF162538 : 0xFF141B25);
                    graphics.renderOutline(chanceX, rowY + 15, 72, 22, focused ? 0xFF9DC5FF : 0xFF5A6573);
                }
                graphics.drawString(this.font, dropChanceValue(index), chanceX + 8, rowY + 22, 0xFFE8ECF5, false);
                this.drawSimpleButton(graphics, "Delete", listX + w - 184, rowY + 14, 68, 24, inside(mouseX, mouseY, listX + w - 184, rowY + 14, 68, 24));
            }
        } finally {
            completeDropRows.endClip(graphics);
        }
        completeDropRows.drawBar(graphics);

        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.player_inventory_92352b"), x + 34, y + h - 134, 0xFF8DBBFF, false);
        drawPlayerInventory(graphics, x + 34, y + h - 112);
    }

    private int dropVisibleRows(int modalHeight) {
        int playerTop = modalHeight - 148;
        // Rows must end above the player inventory, which starts 148 px from the modal bottom.
        // Example: h = 560 gives (412 - 92) / 54 = 5 rows, kept within 3..7.
        return Math.max(3, Math.min(7, (playerTop - 92) / this.dropRowHeight()));
    }

    private int dropRowHeight() {
        return 54;
    }

    private boolean dropScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int h, int visible, int total) {
        if (total <= visible) return false;
        int trackX = x + w - 50;
        int trackY = y + 92;
        // The hit strip starts at x + w - 55 and is 16 px wide, which covers the bar drawn at x +
        // w - 48.
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * this.dropRowHeight());
    }

    private void updateDropTableScrollbarDrag(double mouseY) {
        int h = Math.min(560, this.editorHeight() - 80);
        int y = (this.editorHeight() - h) / 2;
        // The drops array is fetched the same way as in renderDropTable so that the drag and the
        // drawing share the same size.
        JsonArray drops = this.ensureArray(this.section("inventory"), "drops", 0);
        int visible = this.dropVisibleRows(h);
        int maxScroll = Math.max(0, drops.size() - visible);
        if (maxScroll <= 0) {
            this.dropTableScroll = 0;
            this.dropTableScrollbarDragging = false;
            return;
        }
        int trackY = y + 92;
        int trackH = visible * this.dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, drops.size()));
        int travel = Math.max(1, trackH - thumbH);
        // This works the same way as the death-rules drag, but it uses the drop list's track,
        // which starts 92 px below the modal top and is sized with 54 px rows.
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(this.dropTableScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        this.dropTableScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDropTableScrollbar(GuiGraphics graphics, int x, int y, int w, int h, int visible, int total) {
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 48;
        int trackY = y + 92;
        int trackH = visible * this.dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        // The thumb offset is travel × scroll / (total - visible). This function returns early
        // when everything fits, so the divisor is at least 1 whenever it runs.
        int thumbY = trackY + (travel * this.dropTableScroll / Math.max(1, total - visible));
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, this.dropTableScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, this.dropTableScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

}
