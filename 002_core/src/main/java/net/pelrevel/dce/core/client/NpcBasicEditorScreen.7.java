package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    private EditBox completeSearchBox;
    private final int entityId;
    private final Screen returnScreen;
    private JsonObject data;
    private JsonObject carriedStack;
    private Flyout flyout;
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int flyoutScrollbarGrabOffsetY;
    private int tab;
    private String status = "Loading NPC basic data...";
    private boolean dropTableOpen;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    private boolean colorPickerOpen;
    private boolean deathRulesOpen;
    private boolean deathRulesScrollbarDragging;
    private int deathRulesScrollbarGrabOffsetY;
    private int deathRuleEditingIndex = -1;
    private int factionSubTab;
    private int globalFactionIndex;
    /**
     * Membership is by object identity, not JSON equality, so two factions with identical contents
     * are checked separately. Once data is replaced, for example by an undo, the old elements no
     * longer match anything.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int combatAiScrollbarGrabOffsetY;
    private boolean deleteConfirmOpen;
    private boolean cloneDialogOpen;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean forceClosing;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean previewFollowCursor = true;
    private boolean previewOrbitDragging;
    private float previewYaw;
    private float previewPitch;
    private int lastMainPreviewScale = 80;
    private int lastMainPreviewBaseY = -1;
    private int activeHelpStep = -1;
    private boolean hitboxPolygonDrawMode;
    private int hitboxSelectedPoint = -1;
    private int hitboxDragPoint = -1;
    private String hitboxDragKind = "";

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Open modals swallow typed characters so the focused widget underneath never receives
        // them. The death-rules editor only receives them while no flyout is open.
        if (EditorDropdownLayer.character(this)) return true;
        if (activeHelpStep >= 0) return true;
        if (deleteConfirmOpen) return true;
        if (cloneDialogOpen) return editCloneDialogChar(codePoint);
        if (closeConfirmOpen) return true;
        if (dropTableOpen) return editDropChanceChar(codePoint);
        if (deathRulesOpen && flyout == null) return editDeathRuleChar(codePoint);
        if (colorPickerOpen) return true;
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) completeSearchBox.charTyped(codePoint, modifiers);
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Mouse events arrive in window pixels; dividing by renderScale gives the editor
        // coordinates the layouts use.
        double flowX = mouseX / renderScale();
        double flowY = mouseY / renderScale();
        if (completeLabels.wheelOverflow(flowX, flowY, scrollY)) return true;
        // Caption scrolling is blocked while a modal or the help tour is open.
        if (!modalOpen() && activeHelpStep < 0 && captionFlow.wheel(flowX, flowY, scrollY)) return true;
        if (EditorDropdownLayer.wheel(this, scrollY)) return true;
        double delta = scrollY;
        if (activeHelpStep >= 0) return true;
        if (deleteConfirmOpen) return true;
        if (cloneDialogOpen) return true;
        if (closeConfirmOpen) return true;
        if (dropTableOpen) return completeDropRows.wheel(flowX, flowY, delta);
        if (colorPickerOpen) return false;
        if (flyout != null) return completeFlyoutRows.wheel(flowX, flowY, delta);
        if (deathRulesOpen) return completeDeathRows.wheel(flowX, flowY, delta);
        if (tab == 1 && factionSubTab == 1 && completeGlobalRows.wheel(flowX, flowY, delta)) return true;
        if (tab == 2 && flyout == null) {
            // Wheel down (negative delta) scrolls 32px further, clamped to 0..maxCombatAiScroll();
            // re-init repositions the widgets.
            combatAiScroll = clamp(combatAiScroll + (delta < 0.0D ? 32 : -32), 0, maxCombatAiScroll());
            init();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double flowX = mouseX / renderScale();
        double flowY = mouseY / renderScale();
        // Short-circuit: only the first group that claims the drag gets it; the rest see nothing.
        if (completeLabels.dragged(flowX, flowY, button) || captionFlow.drag(flowX, flowY, button)
                || completeFlyoutRows.mouseDragged(flowX, flowY, button) || completeGlobalRows.mouseDragged(flowX, flowY, button)
                || completeDropRows.drag(flowX, flowY, button) || completeDeathRows.drag(flowX, flowY, button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        if (button == 0 && flyoutScrollbarDragging) {
            updateFlyoutScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            updateCombatAiScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            updateDropTableScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            updateDeathRulesScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && !hitboxDragKind.isBlank()) {
            updateHitboxDrag(mouseX / renderScale(), mouseY / renderScale());
            return true;
        }
        if (button == 0 && previewOrbitDragging) {
            double scale = renderScale();
            // Dividing by scale makes rotation follow editor pixels. For example, a 10px drag at
            // scale 2 turns the yaw by 4 degrees; pitch stays within ±30.
            previewYaw = wrapPreviewYaw(previewYaw - (float) (dragX / scale) * 0.8F);
            previewPitch = clampPreviewAngle(previewPitch + (float) (dragY / scale) * 0.55F, -30.0F, 30.0F);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Non-short-circuit '|' so every group receives the release and clears its own drag state,
        // even when an earlier group already consumed it.
        if (completeLabels.released(button) | captionFlow.release(button) | completeFlyoutRows.mouseReleased(button)
                | completeGlobalRows.mouseReleased(button) | completeDropRows.release(button) | completeDeathRows.release(button)) {
            return true;
        }
        if (EditorDropdownLayer.release(this)) return true;
        if (button == 0 && flyoutScrollbarDragging) {
            flyoutScrollbarDragging = false;
            flyoutScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            combatAiScrollbarDragging = false;
            combatAiScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            dropTableScrollbarDragging = false;
            dropTableScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            deathRulesScrollbarDragging = false;
            deathRulesScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && !hitboxDragKind.isBlank()) {
            hitboxDragKind = "";
            hitboxDragPoint = -1;
            // Re-init after a hitbox drag so the fields show the values the drag wrote.
            init();
            return true;
        }
        if (button == 0 && previewOrbitDragging) {
            previewOrbitDragging = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        requestClose();
    }

    private void requestClose() {
        // A plain close cancels any earlier apply-screen request, so the prompt's outcome leaves
        // the editor rather than returning.
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        // A negative entity id has no apply screen to return to, so the request is ignored.
        if (entityId < 0) return;
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        // Field text is pushed into data first, so pending typing counts as an unsaved change.
        syncFields();
        // forceClosing is set by closeWithoutPrompt, so any later leave request goes straight
        // through without a prompt.
        if (!forceClosing && hasUnsavedChanges()) {
            // The close confirmation replaces every other dialog, and the carried stack is
            // dropped.
            closeConfirmOpen = true;
            deleteConfirmOpen = false;
            cloneDialogOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            deathRuleEditingIndex = -1;
            carriedStack = null;
            flyout = null;
            activeHelpStep = -1;
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            // This path does not call releaseEditor; only closeWithoutPrompt does, and only when
            // there is no return screen.
            DochiGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        forceClosing = true;
        if (returnScreen == null) DochiGameEditorNetwork.releaseEditor(entityId);
        Minecraft.getInstance().setScreen(returnScreen);
    }

    private boolean hasUnsavedChanges() {
        if (data == null) return false;
        // Pretty-printed JSON text is the comparison key, so the same values in a different
        // property order count as a change.
        return !dataSnapshot().equals(savedSnapshot == null ? "" : savedSnapshot);
    }

    private String dataSnapshot() {
        return data == null ? "" : GSON.toJson(data);
    }

    private void undoEditorChange() {
        syncFields();
        // The current state is passed along with the request; a null or blank result restores
        // nothing.
        restoreUndoSnapshot(undoHistory.undo(dataSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(dataSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            // Parsing happens before data is assigned, so a malformed snapshot leaves data
            // unchanged and its exception is ignored.
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            // The flag is held only during the restore and is cleared in finally even when parsing
            // fails.
            restoringUndoSnapshot = true;
            data = parsed.getAsJsonObject();
            // Display defaults are reapplied from the restored data's own previewSize.
            normalizeDisplayDefaults(value("display.previewSize", ""));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            cloneDialogOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            init();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = mouseX / renderScale();
        double editorMouseY = mouseY / renderScale();
        if (completeLabels.clicked(editorMouseX, editorMouseY, button)) return true;
        // Click priority: help tour, then delete, clone, close confirm, color picker, drop table,
        // flyout and death rules. Only the first one that is open handles the click.
        if (activeHelpStep >= 0) return handleHelpTourClick(editorMouseX, editorMouseY, button);
        if (deleteConfirmOpen) return handleDeleteConfirmClick(editorMouseX, editorMouseY, button);
        if (cloneDialogOpen) return handleCloneDialogClick(editorMouseX, editorMouseY, button);
        if (closeConfirmOpen) return handleCloseConfirmClick(editorMouseX, editorMouseY, button);
        if (colorPickerOpen) return handleColorPickerClick(editorMouseX, editorMouseY, button);
        if (dropTableOpen) return handleDropTableClick(editorMouseX, editorMouseY, button);
        if (flyout != null) return handleFlyoutClick(editorMouseX, editorMouseY, button);
        if (deathRulesOpen) return handleDeathRulesClick(editorMouseX, editorMouseY, button);
        if (tab == 1 && factionSubTab == 1) {
            if (completeGlobalRows.mouseClicked(editorMouseX, editorMouseY, button)) return true;
            int index = completeGlobalRows.at(editorMouseX, editorMouseY);
            if (button == 0 && index >= 0) {
                LabelFlowLayout.Cell row = completeGlobalRows.rowBounds(index);
                JsonElement item = globalFactions().get((Integer) visibleGlobalFactionIndexes().get(index));
                // The checkbox column at the row's left edge toggles the check mark instead of selecting.
                if (editorMouseX < row.x() + 24) {
                    // Toggles the check mark: remove() returns false when the item was unchecked,
                    // and the item is then added.
                    if (!checkedGlobalFactions.remove(item)) checkedGlobalFactions.add(item);
                    init();
                } else {
                    syncFields();
                    globalFactionIndex = index;
                    init();
                }
                return true;
            }
        }
        if (completeLabels.clicked(editorMouseX, editorMouseY, button) || captionFlow.click(editorMouseX, editorMouseY, button)) return true;
        if (tab == 2 && button == 0 && combatAiScrollbarContains(editorMouseX, editorMouseY)) {
            combatAiScrollbarGrabOffsetY = combatAiScrollbarGrabOffset(editorMouseY);
            combatAiScrollbarDragging = true;
            updateCombatAiScrollbarDrag(editorMouseY);
            return true;
        }
        for (GuiEventListener listener : children()) {
            // A widget only gets the click where captionFlow allows it, and the widget that takes
            // the click gains focus.
            if (captionFlow.allows(listener, editorMouseX, editorMouseY) && listener.mouseClicked(editorMouseX, editorMouseY, button)) {
                setFocused(listener);
                return true;
            }
        }
        if (tab == 0 && data != null && handleHitboxPreviewClick(editorMouseX, editorMouseY, button)) return true;
        if (data != null && handlePreviewOrbitClick(editorMouseX, editorMouseY, button)) return true;
        if (tab == 3 && data != null) {
            String target = targetSlotAt(editorMouseX, editorMouseY);
            if (target != null) {
                clickTargetSlot(target, button);
                return true;
            }
            int playerSlot = playerSlotAt(editorMouseX, editorMouseY);
            if (playerSlot >= 0 && button == 0) {
                clickPlayerSlot(playerSlot);
                return true;
            }
        }
        return false;
    }

    private boolean handlePreviewOrbitClick(double mouseX, double mouseY, int button) {
        int x = editorWidth() - 326;
        int y = 122;
        // The orbit zone is a 226x232 area inside the preview panel, 12px in from its left edge
        // and 86px down from its top.
        if (button == 0 && inside(mouseX, mouseY, x + 12, y + 86, 226, 232)) {
            previewOrbitDragging = true;
            // The first orbit drag stops the preview following the cursor; re-init runs only on
            // that switch.
            if (previewFollowCursor) {
                previewFollowCursor = false;
                init();
            }
            status = "NPC preview angle unlocked. Drag inside the preview to rotate.";
            return true;
        }
        return false;
    }

    private boolean handleHitboxPreviewClick(double mouseX, double mouseY, int button) {
        syncFields();
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas != null && inside(mouseX, mouseY, canvas.clipX, canvas.clipY, canvas.clipW, canvas.clipH)) {
            return handleHitboxBoxClick(canvas, mouseX, mouseY, button);
        }
        return false;
    }

    private boolean handleHitboxBoxClick(HitboxCanvas canvas, double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        float w = hitboxWidth();
        float h = hitboxHeight();
        float ox = hitboxOffsetX();
        float oy = hitboxOffsetY();
        // Screen Y grows downward, so world heights are subtracted from baseY. For example, eye
        // 1.6, ppb 80 and baseY 408 gives eyeY 280.
        int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
        // The eye-height handle is tested first, so it wins where it overlaps the resize corner.
        if (inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24)) {
            hitboxDragKind = "eyeHeight";
            status = "Dragging NPC eye height.";
            return true;
        }
        // Y offset is the box centre. For example, w 0.6, h 1.8, oy 0.9, ppb 80, centerX 100 and
        // baseY 400 give left 76, right 124, top 256 and bottom 400.
        int right = Math.round(canvas.centerX + (ox + w * 0.5F) * canvas.pixelsPerBlock);
        int top = Math.round(canvas.baseY - (oy + h * 0.5F) * canvas.pixelsPerBlock);
        int left = Math.round(canvas.centerX + (ox - w * 0.5F) * canvas.pixelsPerBlock);
        int bottom = Math.round(canvas.baseY - (oy - h * 0.5F) * canvas.pixelsPerBlock);
        int boxWidth = Math.abs(right - left);
        int boxHeight = Math.abs(bottom - top);
        // Very small boxes get an enlarged click target centred on the box.
        int targetWidth = Math.max(28, boxWidth);
        int targetHeight = Math.max(28, boxHeight);
        int targetLeft = (left + right - targetWidth) / 2;
        int targetTop = (top + bottom - targetHeight) / 2;
        boolean tinyBoxTarget = (boxWidth < 28 || boxHeight < 28)
                && inside(mouseX, mouseY, targetLeft, targetTop, targetWidth, targetHeight);
        // The resize handle is a 24px square centred on the top-right corner.
        if (inside(mouseX, mouseY, right - 12, top - 12, 24, 24) || tinyBoxTarget) {
            hitboxDragKind = "boxResize";
            status = "Dragging hitbox size.";
            return true;
        }
        return false;
    }

    private boolean handleHitboxPointClick(HitboxCanvas canvas, double mouseX, double mouseY, int button) {
        JsonArray points = activeHitboxPoints();
        int clicked = hitboxPointAt(canvas, mouseX, mouseY);
        if (button == 1 && clicked >= 0) {
            // A polygon keeps at least 3 points and other shapes keep at least 2; a right-click at
            // the minimum only reports the limit.
            int minimum = "polygon".equals(hitboxShape()) ? 3 : 2;
            if (points.size() > minimum) {
                points.remove(clicked);
                // Removing the last point moves the selection to the new last point, or to -1 when
                // the array becomes empty.
                hitboxSelectedPoint = Math.min(clicked, points.size() - 1);
                status = "Hitbox point removed.";
                init();
            } else {
                status = hitboxShapeLabel() + " needs at least " + minimum + " points.";
            }
            return true;
        }
        if (button != 0) return false;
        if (clicked >= 0) {
            hitboxSelectedPoint = clicked;
            hitboxDragPoint = clicked;
            hitboxDragKind = "point";
            updateHitboxDrag(mouseX, mouseY);
            status = "Dragging hitbox point " + (clicked + 1) + ".";
            return true;
        }
        if ("polygon".equals(hitboxShape()) && hitboxPolygonDrawMode) {
            float[] point = hitboxPointFromScreen(canvas, mouseX, mouseY);
            points.add(hitboxPoint(point[0], point[1]));
            hitboxSelectedPoint = points.size() - 1;
            status = "Polygon point added.";
            return true;
        }
        return false;
    }

    private void updateHitboxDrag(double mouseX, double mouseY) {
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas == null) return;
        // Screen pixels to blocks relative to the canvas centre and base line, with Y inverted.
        float worldX = (float) ((mouseX - canvas.centerX) / canvas.pixelsPerBlock);
        float worldY = (float) ((canvas.baseY - mouseY) / canvas.pixelsPerBlock);
        JsonObject display = section("display");
        if ("boxResize".equals(hitboxDragKind)) {
            float offsetX = hitboxOffsetX();
            float offsetY = hitboxOffsetY();
            // Width is twice the cursor's distance from the box centre, so dragging the corner
            // resizes the box symmetrically. For example, worldX 0.4 with offset 0.1 gives width
            // 0.6, clamped to 0.05..6 blocks.
            display.addProperty("hitboxWidth", formatHitboxFloat(clampFloat(Math.abs(worldX - offsetX) * 2.0F, 0.05F, 6.0F)));
            display.addProperty("hitboxHeight", formatHitboxFloat(clampFloat(Math.abs(worldY - offsetY) * 2.0F, 0.05F, 8.0F)));
            // hitboxHeight() is called after the new height is stored, so these three lines must
            // stay in this order. With height 2.0 the offset becomes 1.0, which keeps the box
            // bottom on the base line.
            display.addProperty("hitboxOffsetY", formatHitboxFloat(hitboxHeight() * 0.5F));
        } else if ("eyeHeight".equals(hitboxDragKind)) {
            // Eye height is measured from the base line and clamped to 0..8 blocks.
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(clampFloat(worldY, 0.0F, 8.0F)));
        }
    }

    private int hitboxPointAt(HitboxCanvas canvas, double mouseX, double mouseY) {
        JsonArray points = activeHitboxPoints();
        // Scans from the end so later points take precedence where handles overlap. Entries that
        // are not objects are skipped.
        for (int i = points.size() - 1; i >= 0; i--) {
            if (!points.get(i).isJsonObject()) continue;
            JsonObject point = points.get(i).getAsJsonObject();
            int sx = hitboxPointScreenX(canvas, point);
            int sy = hitboxPointScreenY(canvas, point);
            if (inside(mouseX, mouseY, sx - 7, sy - 7, 14, 14)) return i;
        }
        return -1;
    }

    // Inverts the skewed ground-plane projection used to draw hitbox points.
    private float[] hitboxPointFromScreen(HitboxCanvas canvas, double mouseX, double mouseY) {
        // Inverse of screenY = planeY + z * ppb * 0.2 and screenX = centerX + (x - z * 0.34) *
        // ppb. For example, ppb 80 and mouse 32px below planeY gives z = 2.0, which then shifts x
        // by 0.68 blocks.
        float zWithOffset = (float) ((mouseY - canvas.planeY) / (canvas.pixelsPerBlock * 0.2F));
        float xWithOffset = (float) ((mouseX - canvas.centerX) / canvas.pixelsPerBlock + zWithOffset * 0.34F);
        // The result is relative to the hitbox offset and limited to ±3 blocks on each axis.
        return new float[]{clampFloat(xWithOffset - hitboxOffsetX(), -3.0F, 3.0F),
                clampFloat(zWithOffset - hitboxOffsetZ(), -3.0F, 3.0F)};
    }

    private HitboxCanvas mainHitboxCanvas() {
        if (tab != 0 || data == null) return null;
        int x = editorWidth() - 326;
        int y = 122;
        int width = 250;
        int height = 330;
        // The last rendered scale is used, limited to 4..140 pixels per block.
        int scale = clamp(lastMainPreviewScale, 4, 140);
        int centerX = x + Math.max(120, width) / 2;
        int defaultBaseY = y + Math.max(180, height) - 44;
        // -1 means no preview has been drawn yet, so the default applies (408 with y 122 and
        // height 330). Otherwise the value is kept within y+86 .. y+height-8.
        int baseY = lastMainPreviewBaseY < 0 ? defaultBaseY
                : clamp(lastMainPreviewBaseY, y + 86, y + Math.max(180, height) - 8);
        return hitboxCanvas(x, y, Math.max(120, width), Math.max(180, height), centerX, baseY, scale);
    }

    @Environment(EnvType.CLIENT)
    private static final class HitboxCanvas {
        final int clipX;
        final int clipY;
        final int clipW;
        final int clipH;
        final int centerX;
        final int baseY;
        final int planeY;
        final float pixelsPerBlock;

        HitboxCanvas(int clipX, int clipY, int clipW, int clipH, int centerX, int baseY, int planeY,
                float pixelsPerBlock) {
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipW = clipW;
            this.clipH = clipH;
            this.centerX = centerX;
            this.baseY = baseY;
            this.planeY = planeY;
            this.pixelsPerBlock = pixelsPerBlock;
        }
    }

}
