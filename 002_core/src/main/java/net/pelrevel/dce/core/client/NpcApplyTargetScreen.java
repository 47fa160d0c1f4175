/*
 * Lets the user bind profiles to one NPC and open its editors and tools, with a left column of
 * apply targets and NPC tools and a right panel that lists files with actions underneath. Any
 * change of selection, scroll or server answer goes through rebuildWidgets, which reruns init from
 * the fields, so those fields hold all the screen's state. Binding states come in through
 * receiveApplyBindingStates and JSON file lists through receiveServerJsonList. Dialogue and shop
 * are bound by direct save calls followed by a fresh state request. Other targets send an
 * acknowledged editor action, and its result is matched by request id.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.ApplyBindingState;
import net.pelrevel.dce.core.api.client.ApplyTargetDescriptor;
import net.pelrevel.dce.core.api.client.ApplyTargetRegistry;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.NpcToolDescriptor;
import net.pelrevel.dce.core.api.client.NpcToolRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * What the editor shows first for an NPC: the profiles that can be bound to it (dialogue, shop and
 * what add-ons register) with what each is bound to now, a list of the server's JSON files of the
 * selected kind to bind, and the NPC tools. Binding goes through the existing network calls: the
 * dialogue and shop bindings are saved with their JSON source, other targets through their
 * registered apply/remove editor actions; the server answers with the new binding states.
 */
@Environment(EnvType.CLIENT)
final class NpcApplyTargetScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Vertical step per row, a 20 px button plus a 2 px gap. It is also the unit of both scroll
     * offsets.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Width of the left column. The right panel starts at 16 + 220 + 16 = 252 px, the same figure
     * render and mouseScrolled compute inline.
     */
    private static final int TARGET_WIDTH = 220;

    private final int entityId;
    private final DialogueDocument document;
    private final ShopDocument shop;
    private final boolean shopEnabled;
    /**
     * Latest binding state per target id, cleared and refilled by each server answer. It stays
     * empty until the first answer, and init uses that emptiness to decide whether to request
     * states.
     */
    private final Map<String, ApplyBindingState> states = new HashMap<>();
    private final List<String> files = new ArrayList<>();
    /**
     * Blank means no target is chosen yet, which makes init select the first registered target.
     */
    private String selectedTargetId = "";
    private String selectedFile = "";
    /**
     * Index of the first file shown in the right panel.
     */
    private int fileScroll;
    /**
     * Number of rows the left column is shifted up.
     */
    private int columnScroll;
    private String status = "";
    /** Request id of the last acknowledged apply/remove; results for older requests are ignored. */
    private long pendingRequest = -1L;

    NpcApplyTargetScreen(int entityId, DialogueDocument document, ShopDocument shop, boolean shopEnabled) {
        super(DochiGameEditorText.translatable("dochi.npc_apply.title"));
        this.entityId = entityId;
        // Null falls back to an empty dialogue and to shop defaults, so the apply paths always
        // have a document to send.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.shop = shop == null ? ShopDocument.defaults() : shop.copy();
        this.shopEnabled = shopEnabled;
    }

    @Override
    protected void init() {
        List<ApplyTargetDescriptor> targets = ApplyTargetRegistry.all();
        if (selectedTargetId.isBlank() && !targets.isEmpty()) {
            // Selects without a rebuild, because init is already building the widgets and a
            // rebuild here would call init again from inside itself.
            selectTarget(targets.getFirst().id(), false);
        }
        // The binding states are asked for on the first build; the answer rebuilds the screen.
        if (states.isEmpty()) {
            DochiGameEditorNetwork.requestApplyBindingState(entityId);
        }
        int left = 16;
        // Clamps again on every build because the screen height, and with it the maximum, may have
        // changed since the last scroll.
        columnScroll = Math.min(columnScroll, columnScrollMax());
        // Rows start at y 40 and move up by whole rows. For example, columnScroll 2 puts the first
        // target at 40 - 44 = -4, and addColumnRow then leaves it out.
        int y = 40 - columnScroll * ROW_HEIGHT;
        for (ApplyTargetDescriptor target : targets) {
            String label = DochiGameEditorText.translateIfKey(target.buttonLabel(), true);
            String bound = boundText(target);
            // A "> " prefix marks the selected target, and a non-blank bound text is appended
            // after a colon. For example, a selected "Shop" bound to X reads "> Shop: X".
            String text = (target.id().equals(selectedTargetId) ? "> " : "") + label
                    + (bound.isBlank() ? "" : ": " + bound);
            addColumnRow(Button.builder(Component.literal(text), button -> selectTarget(target.id(), true))
                    .bounds(left, y, TARGET_WIDTH, 20).build());
            y += ROW_HEIGHT;
        }
        // A 10 px gap separates tools from targets. columnScrollMax counts the same gap.
        y += 10;
        for (NpcToolDescriptor tool : NpcToolRegistry.all()) {
            addColumnRow(Button.builder(Component.literal(DochiGameEditorText.translateIfKey(tool.buttonLabel(), true)),
                    button -> openTool(tool)).bounds(left, y, TARGET_WIDTH, 20).build());
            y += ROW_HEIGHT;
        }

        ApplyTargetDescriptor target = selectedTarget();
        int right = left + TARGET_WIDTH + 16;
        // The panel takes the remaining width minus a 16 px margin but never less than 120 px.
        // render frames it with the same formula.
        int panelWidth = Math.max(120, width - right - 16);
        int listTop = 56;
        int visible = visibleFiles();
        // Both ends are clamped, so a fileScroll past the end yields an empty view instead of an
        // exception. For example, with 3 files, fileScroll 5 and 10 visible rows, the call becomes
        // subList(3, 3).
        List<String> shown = files.subList(Math.min(fileScroll, files.size()),
                Math.min(files.size(), fileScroll + visible));
        int fileY = listTop;
        for (String file : shown) {
            addRenderableWidget(Button.builder(Component.literal((file.equals(selectedFile) ? "> " : "") + file),
                    button -> { selectedFile = file; rebuildWidgets(); }).bounds(right, fileY, panelWidth, 20).build());
            fileY += ROW_HEIGHT;
        }
        int footer = height - 28;
        // Three footer buttons share the panel width with two 6 px gaps, each at most 80 px. For
        // example, panelWidth 150 gives (150 - 12) / 3 = 46.
        int footerWidth = Math.min(80, (panelWidth - 12) / 3);
        Button apply = addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.npc_apply.apply"),
                button -> applySelected()).bounds(right, footer, footerWidth, 20).build());
        // Apply needs a chosen file and a target that has some apply path.
        apply.active = target != null && !selectedFile.isBlank() && canApply(target);
        Button remove = addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.npc_apply.remove"),
                button -> removeSelected()).bounds(right + footerWidth + 6, footer, footerWidth, 20).build());
        // Remove is offered only while something is bound. bound() also covers the shop fallback
        // when the server has sent no state.
        remove.active = target != null && canRemove(target) && bound(target);
        Button edit = addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.npc_apply.edit"),
                button -> editSelected()).bounds(right + 2 * (footerWidth + 6), footer, footerWidth, 20).build());
        // Edit depends only on the target having an editor id, not on any binding.
        edit.active = target != null && !target.editorId().isBlank();
        addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.npc_apply.editors"),
                button -> EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document)))
                .bounds(left, footer, 100, 20).build());
        addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.editor.select.cancel"),
                button -> onClose()).bounds(left + 106, footer, 80, 20).build());
        Button up = addRenderableWidget(Button.builder(Component.literal("^"),
                button -> { fileScroll = Math.max(0, fileScroll - 1); rebuildWidgets(); })
                .bounds(right + panelWidth - 44, 32, 20, 20).build());
        up.active = fileScroll > 0;
        Button down = addRenderableWidget(Button.builder(Component.literal("v"),
                button -> { fileScroll = Math.min(Math.max(0, files.size() - visible), fileScroll + 1); rebuildWidgets(); })
                .bounds(right + panelWidth - 20, 32, 20, 20).build());
        down.active = fileScroll + visible < files.size();
        addRenderableWidget(Button.builder(Component.literal("^"), button -> scrollColumn(-1))
                .bounds(left + TARGET_WIDTH - 44, 12, 20, 20).build()).active = columnScroll > 0;
        addRenderableWidget(Button.builder(Component.literal("v"), button -> scrollColumn(1))
                .bounds(left + TARGET_WIDTH - 20, 12, 20, 20).build()).active = columnScroll < columnScrollMax();
    }

    /** Target and tool rows show only between the column top and the footer. */
    private void addColumnRow(Button row) {
        // Rows reaching above y 40 or into the footer at height - 28 are never added, so they are
        // neither drawn nor clickable. With height 240, a row is kept only if its y + 22 <= 212.
        if (row.getY() >= 40 && row.getY() + ROW_HEIGHT <= height - 28) {
            addRenderableWidget(row);
        }
    }

    /** Rows to scroll until the last tool (10 px below the targets) ends above the footer. */
    private int columnScrollMax() {
        int rows = ApplyTargetRegistry.all().size() + NpcToolRegistry.all().size();
        // Counts whole rows of overflow past the footer. For example, 5 targets, 3 tools and
        // height 200 end at 40 + 8 * 22 + 10 = 226, which is 54 px past 172, so ceilDiv(54, 22) =
        // 3 rows.
        return Math.max(0, Math.ceilDiv(40 + rows * ROW_HEIGHT + 10 - (height - 28), ROW_HEIGHT));
    }

    private void scrollColumn(int rows) {
        // Clamped to 0 through the maximum. The rebuild runs even when the value did not change.
        columnScroll = Math.max(0, Math.min(columnScrollMax(), columnScroll + rows));
        rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF111820);
        int right = 16 + TARGET_WIDTH + 16;
        // The frame adds 6 px of padding around the panel geometry init uses and leaves room for
        // the footer through height - 64.
        EditorFlyoutUi.drawPanel(graphics, right - 6, 28, Math.max(120, width - right - 16) + 12, height - 64);
        graphics.drawString(font, title, 16, 14, 0xFFA7FF70, false);
        graphics.drawString(font, "NPC #" + entityId, 16 + TARGET_WIDTH + 16, 14, 0xFFAEB7C5, false);
        ApplyTargetDescriptor target = selectedTarget();
        if (target != null) {
            graphics.drawString(font, DochiGameEditorText.translateIfKey(target.actionName(), true), right, 38,
                    0xFFE2E8F0, false);
        }
        if (files.isEmpty()) {
            graphics.drawString(font, DochiGameEditorText.translatable("dochi.npc_apply.no_files"), right, 60,
                    0xFFAEB7C5, false);
        }
        if (!status.isBlank()) {
            graphics.drawString(font, status, right, height - 44, 0xFFA7FF70, false);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A pointer left of the column's right edge plus 8 px scrolls the target column. Anywhere
        // else it scrolls the file list.
        if (mouseX < 16 + TARGET_WIDTH + 8) {
            int before = columnScroll;
            // Any wheel-up movement (positive scrollY) moves one row toward the top, whatever the
            // size of the delta.
            scrollColumn(-(int) Math.signum(scrollY));
            // The event counts as consumed only when the column actually moved. Otherwise it goes
            // on to the superclass.
            return columnScroll != before || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        int max = Math.max(0, files.size() - visibleFiles());
        // Same one-row step as the column, clamped so the last page stays full.
        int next = Math.max(0, Math.min(max, fileScroll - (int) Math.signum(scrollY)));
        if (next != fileScroll) {
            fileScroll = next;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Closing hands the NPC's edit lock back to the server. */
    @Override
    public void onClose() {
        DochiGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    void receiveApplyBindingStates(int entityId, List<ApplyBindingState> states) {
        // Answers for another NPC, or null lists, are dropped and the old states are kept.
        if (entityId != this.entityId || states == null) {
            return;
        }
        this.states.clear();
        for (ApplyBindingState state : states) {
            // A later state with the same target id overwrites an earlier one in the map.
            this.states.put(state.targetId(), state);
        }
        rebuildWidgets();
    }

    void receiveEditorActionResult(long requestId, int entityId, String editorId, String actionId, String targetId,
            boolean success, String message, List<ApplyBindingState> states) {
        // Only the result for the most recently sent action id counts, so a late answer to an
        // earlier click cannot overwrite the status.
        if (entityId != this.entityId || requestId != pendingRequest) {
            return;
        }
        // Cleared so that a repeated delivery of the same result is ignored.
        pendingRequest = -1L;
        // A server message takes precedence over the generic done or failed text, and it is
        // translated if it is a key.
        status = message == null || message.isBlank()
                ? DochiGameEditorText.translate(success ? "dochi.npc_apply.done" : "dochi.npc_apply.failed")
                : DochiGameEditorText.translateIfKey(message, false);
        // A result that carries states applies them at once. Otherwise states are requested again,
        // and a rebuild shows the new status meanwhile.
        if (states != null && !states.isEmpty()) {
            receiveApplyBindingStates(entityId, states);
        } else {
            DochiGameEditorNetwork.requestApplyBindingState(entityId);
            rebuildWidgets();
        }
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        ApplyTargetDescriptor target = selectedTarget();
        // A list for any kind other than the selected target's is ignored, so switching targets
        // while a request is pending never shows the wrong files.
        if (target == null || !target.serverJsonKind().equals(kind)) {
            return;
        }
        setFiles(entries);
        rebuildWidgets();
    }

    private void selectTarget(String targetId, boolean rebuild) {
        selectedTargetId = targetId;
        // The file selection and scroll are reset because the new target lists files of a
        // different kind.
        selectedFile = "";
        fileScroll = 0;
        ApplyTargetDescriptor target = selectedTarget();
        // The cached list shows at once; the request refreshes it.
        setFiles(target == null || !target.hasServerJson() ? List.of() : ClientServerJsonListCache.get(target.serverJsonKind()));
        if (target != null && target.hasServerJson()) {
            DochiGameEditorNetwork.requestServerJsonList(target.serverJsonKind());
        }
        if (rebuild) {
            rebuildWidgets();
        }
    }

    private void setFiles(List<String> entries) {
        files.clear();
        if (entries != null) {
            for (String entry : entries) {
                // Null and blank entries are skipped, and duplicates are kept.
                if (entry != null && !entry.isBlank()) files.add(entry);
            }
        }
        // A selection that is missing from the new list is cleared, so Apply cannot send a file
        // name the server no longer lists.
        if (!files.contains(selectedFile)) {
            selectedFile = "";
        }
        // Keeps the offset within the new list. For example, 12 files with 8 visible turns
        // fileScroll 7 into 4, and a list shorter than a page gives 0.
        fileScroll = Math.max(0, Math.min(fileScroll, files.size() - visibleFiles()));
    }

    private int visibleFiles() {
        // Leaves 56 px above the list and 56 px for the status and footer, with at least one row.
        // For example, height 240 gives (240 - 112) / 22 = 5.
        return Math.max(1, (height - 56 - 56) / ROW_HEIGHT);
    }

    private ApplyTargetDescriptor selectedTarget() {
        return ApplyTargetRegistry.get(selectedTargetId).orElse(null);
    }

    private boolean isDialogue(ApplyTargetDescriptor target) {
        // Dialogue and shop are recognised by fixed ids and use their own network calls instead of
        // generic editor actions.
        return "dialogue".equals(target.id());
    }

    private boolean isShop(ApplyTargetDescriptor target) {
        return "shop".equals(target.id());
    }

    private boolean canApply(ApplyTargetDescriptor target) {
        return isDialogue(target) || isShop(target) || target.hasGenericApplyAction();
    }

    private boolean canRemove(ApplyTargetDescriptor target) {
        return isDialogue(target) || isShop(target) || target.hasGenericRemoveAction();
    }

    private boolean bound(ApplyTargetDescriptor target) {
        ApplyBindingState state = states.get(target.id());
        // A server state always decides. Only when there is none does the shop fall back to the
        // shopEnabled flag given when the screen opened.
        if (state != null) return state.applied();
        return isShop(target) && shopEnabled;
    }

    private String boundText(ApplyTargetDescriptor target) {
        ApplyBindingState state = states.get(target.id());
        // The target's own applied state comes first, ahead of any shared binding group.
        if (state != null && state.applied()) return state.displayValue();
        // Targets sharing a binding group show the profile bound through the group.
        for (ApplyTargetDescriptor other : ApplyTargetRegistry.all()) {
            ApplyBindingState shared = states.get(other.id());
            if (other != target && target.sharesBindingWith(other) && shared != null && shared.applied()) {
                return shared.displayValue();
            }
        }
        return "";
    }

    private void applySelected() {
        ApplyTargetDescriptor target = selectedTarget();
        if (target == null || selectedFile.isBlank()) return;
        if (isDialogue(target)) {
            // An NPC without dialogue arrives with a disabled document; binding a file turns it on.
            DialogueDocument bound = document.copy();
            bound.enabled = true;
            // The target's JSON kind and the chosen file go along as the source of the saved
            // dialogue.
            DochiGameEditorNetwork.saveDialogue(entityId, bound, target.serverJsonKind(), selectedFile);
            afterDirectSave();
        } else if (isShop(target)) {
            // The shop document is sent as given. The binding comes from the kind and the file
            // name.
            DochiGameEditorNetwork.saveShop(entityId, shop, target.serverJsonKind(), selectedFile);
            afterDirectSave();
        } else if (target.hasGenericApplyAction()) {
            JsonObject payload = new JsonObject();
            payload.addProperty("targetId", target.id());
            payload.addProperty("serverJsonKind", target.serverJsonKind());
            payload.addProperty("path", selectedFile);
            payload.addProperty("server", true);
            // Stores the returned id so that only the result for this request updates the status.
            pendingRequest = DochiGameEditorNetwork.editorActionAcknowledged(target.editorId(), entityId,
                    target.applyActionId(), target.id(), payload.toString());
            status = DochiGameEditorText.translate("dochi.npc_apply.sending");
            rebuildWidgets();
        }
    }

    private void removeSelected() {
        ApplyTargetDescriptor target = selectedTarget();
        if (target == null) return;
        if (isDialogue(target)) {
            DochiGameEditorNetwork.clearDialogue(entityId);
            afterDirectSave();
        } else if (isShop(target)) {
            DochiGameEditorNetwork.clearShop(entityId);
            afterDirectSave();
        } else if (target.hasGenericRemoveAction()) {
            JsonObject payload = new JsonObject();
            // Removal sends only the target id, with no file.
            payload.addProperty("targetId", target.id());
            pendingRequest = DochiGameEditorNetwork.editorActionAcknowledged(target.editorId(), entityId,
                    target.removeActionId(), target.id(), payload.toString());
            status = DochiGameEditorText.translate("dochi.npc_apply.sending");
            rebuildWidgets();
        }
    }

    /** Dialogue and shop saves are not acknowledged, so the states are asked for again. */
    private void afterDirectSave() {
        // Marked done right away because no result is returned for these calls.
        status = DochiGameEditorText.translate("dochi.npc_apply.done");
        DochiGameEditorNetwork.requestApplyBindingState(entityId);
        rebuildWidgets();
    }

    private void editSelected() {
        ApplyTargetDescriptor target = selectedTarget();
        if (target == null || target.editorId().isBlank()) return;
        // Recorded before the open attempt, so it is remembered even when no opener exists.
        EditorSessionMemory.rememberActiveEditor(target.editorId(), entityId);
        if (!DochiClientEditorRegistry.open(target.editorId(), entityId, document)) {
            // No rebuild is needed because render draws the status text every frame.
            status = "[system] no client opener registered for editor: " + target.editorId();
        }
    }

    private void openTool(NpcToolDescriptor tool) {
        // A tool opens its editor directly on this NPC; the target opener is preferred when the
        // editor has one.
        EditorSessionMemory.rememberActiveEditor(tool.editorId(), entityId);
        // The target opener is tried first and the plain opener second. The status is set only
        // when both return false.
        if (!DochiClientEditorRegistry.openTarget(tool.editorId(), entityId, document)
                && !DochiClientEditorRegistry.open(tool.editorId(), entityId, document)) {
            status = "[system] no client opener registered for editor: " + tool.editorId();
            rebuildWidgets();
        }
    }
}
