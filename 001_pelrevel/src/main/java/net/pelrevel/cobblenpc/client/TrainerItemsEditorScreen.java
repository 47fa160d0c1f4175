/*
 * Edits a trainer's battle bag of up to 16 distinct item stacks and the item policy of its brain
 * document, in a three-column flyout drawn over the parent screen: a searchable catalog with check
 * boxes, the bag list, and a detail column with the policy and the selected stack's fields. Every
 * structural change first commits the detail fields through syncSelected and then calls init,
 * which rebuilds all widgets from the fields of this screen. Both lists are reconfigured from the
 * current data before each draw, click and scroll. Apply validates every stack and hands a copy of
 * the bag and the brain to the callback before returning to the parent.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.pelrevel.cobblenpc.TrainerBattleItemCatalog;
import net.pelrevel.cobblenpc.TrainerItemStack;
import net.pelrevel.cobblenpc.ai.model.TrainerAiEngine;
import net.pelrevel.cobblenpc.ai.model.TrainerBrainDocument;
import net.pelrevel.cobblenpc.ai.runtime.TrainerBattleItemRules;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class TrainerItemsEditorScreen extends Screen {
    /**
     * Button order across the policy row follows this list, and each entry is also the suffix of
     * its label and help translation keys.
     */
    private static final List<String> POLICIES = List.of("disabled", "conservative", "smart");
    /**
     * Row height used only to work out how many rows fit when clamping scroll offsets in init.
     */
    private static final int ITEM_ROW_HEIGHT = 30;
    /**
     * Entries requested per catalog search call; refreshCatalog keeps asking until it has every
     * page.
     */
    private static final int CATALOG_PAGE_SIZE = 20;

    private final Screen parent;
    /**
     * Working copy of the bag; it is swapped for a copy only when Apply hands it to onApply.
     */
    private final List<TrainerItemStack> items = new ArrayList<>();
    private final BiConsumer<List<TrainerItemStack>, TrainerBrainDocument> onApply;
    /**
     * Replaced, not mutated, whenever a policy button is pressed.
     */
    private TrainerBrainDocument brain;
    private final TrainerBattleItemCatalog battleCatalog = TrainerBattleItemCatalog.load();
    private List<CatalogItem> catalogItems = List.of();
    private String catalogQuery = "";
    private int catalogSelected;
    private int catalogScroll;
    private int catalogTotal;
    /**
     * Index into items of the stack shown in the detail fields; init clamps it to 0 when the bag
     * is empty.
     */
    private int selected;
    private int bagScroll;
    private EditBox catalogSearch;
    private EditBox itemId;
    private EditBox quantity;
    private Button catalogAddButton;
    private Button deleteButton;
    private Component status = Component.empty();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList catalogList = new DrmLabelList();
    private final DrmLabelList inventoryList = new DrmLabelList();

    /**
     * The bag starts from at most the first 16 incoming stacks, and the catalog is filled here so
     * init can clamp its scroll against real entries.
     */
    TrainerItemsEditorScreen(
            Screen parent,
            List<TrainerItemStack> items,
            TrainerBrainDocument brain,
            BiConsumer<List<TrainerItemStack>, TrainerBrainDocument> onApply
    ) {
        super(Component.translatable("screen.cobble_npc.trainer_items.title"));
        this.parent = parent;
        if (items != null) this.items.addAll(items.stream().limit(16L).toList());
        this.brain = brain;
        this.onApply = onApply;
        refreshCatalog();
    }

    @Override
    protected void init() {
        // init runs again after every edit, so all widgets are dropped and rebuilt from the
        // current fields.
        clearWidgets();
        Layout layout = layout();
        int bagRows = bagVisibleRows(layout);
        // Clamps each index into range for the current sizes, e.g. with 3 items and selected 5
        // this gives 2, and with an empty bag it gives 0.
        selected = Math.max(0, Math.min(selected, Math.max(0, items.size() - 1)));
        bagScroll = Math.max(0, Math.min(bagScroll, Math.max(0, items.size() - bagRows)));
        catalogScroll = Math.max(0, Math.min(catalogScroll, Math.max(0, catalogItems.size() - catalogVisibleRows(layout))));

        catalogSearch = DrmEditorUi.textField(font, layout.catalogX(), layout.contentY(), layout.catalogWidth(), 20,
                Component.translatable("screen.cobble_npc.trainer_items.catalog_search"));
        catalogSearch.setMaxLength(80);
        // The value is set before the responder is attached, so restoring the query during a
        // rebuild does not reset the selection.
        catalogSearch.setValue(catalogQuery);
        catalogSearch.setHint(Component.translatable("screen.cobble_npc.trainer_items.catalog_search"));
        catalogSearch.setResponder(query -> {
            // An unchanged query keeps the current selection, scroll and checks.
            if (query.equals(catalogQuery)) return;
            catalogQuery = query;
            catalogSelected = 0;
            catalogScroll = 0;
            catalogList.reset();
            refreshCatalog();
        });
        addRenderableWidget(catalogSearch);

        // Lists need their entries and bounds before bind adds their widgets.
        configureLists(layout);
        catalogList.bind(this, this::addRenderableWidget, title, index -> {
            catalogSelected = index;
            status = Component.empty();
            updateCatalogAddButton();
        });
        inventoryList.bind(this, this::addRenderableWidget, title, this::select);

        int headerY = catalogListY(layout);
        // The header leaves room for the select-all label plus 28 pixels before the buttons that
        // share the row with it.
        int selectAllWidth = 28 + font.width(Component.translatable("screen.cobble_npc.rule_editor.select_all"));
        catalogAddButton = addButton(
                layout.catalogX() + selectAllWidth + 6, headerY,
                layout.catalogWidth() - selectAllWidth - 6,
                Component.translatable("screen.cobble_npc.trainer_items.catalog_add"),
                button -> addCatalogItem()
        );
        updateCatalogAddButton();
        int deleteX = layout.bagX() + selectAllWidth + 6;
        // Delete starts out inactive until a bag row is checked; updateDeleteButton follows the
        // checks after that.
        deleteButton = addButton(deleteX, layout.contentY(),
                DrmEditorUi.contentButtonWidth(200, Component.translatable("screen.cobble_npc.trainer_items.remove")),
                Component.translatable("screen.cobble_npc.trainer_items.remove"),
                button -> removeItem());
        addButton(deleteX + deleteButton.getWidth() + 6, layout.contentY(),
                DrmEditorUi.contentButtonWidth(160, Component.translatable("screen.cobble_npc.common.apply")),
                Component.translatable("screen.cobble_npc.common.apply"), button -> applyAndClose());
        updateDeleteButton();

        int policyY = layout.contentY();
        int policyGap = 4;
        // Splits the detail column into three buttons with 4-pixel gaps, e.g. a width of 300 gives
        // (300 - 8) / 3 = 97 each at offsets 0, 101 and 202.
        int policyW = Math.max(58, (layout.detailWidth() - (policyGap * 2)) / 3);
        boolean drmEngine = TrainerAiEngine.DRM.id().equals(brain.aiEngine());
        for (int index = 0; index < POLICIES.size(); index++) {
            String policy = POLICIES.get(index);
            int x = layout.detailX() + index * (policyW + policyGap);
            // The last button takes whatever is left so the row ends flush with the column, 300 -
            // 202 = 98 in the example above.
            int width = index == POLICIES.size() - 1 ? layout.detailX() + layout.detailWidth() - x : policyW;
            Button policyButton = addRenderableWidget(DrmEditorUi.selectionButton(x, policyY, width, 20,
                    Component.translatable("screen.cobble_npc.trainer_items.policy." + policy),
                    () -> policy.equals(brain.strategyPlan().itemPolicy()),
                    button -> {
                        // A pending invalid edit blocks the policy change and leaves its error in
                        // status.
                        if (!syncSelected()) return;
                        brain = brain.withStrategyPlan(brain.strategyPlan().withItemPolicy(policy));
                        status = Component.empty();
                        init();
                    }));
            // Policy buttons can only be pressed when the brain uses the DRM engine; renderDetails
            // explains this in its warning text.
            policyButton.active = drmEngine;
        }

        // The id and quantity fields exist only when the bag has a stack; syncSelected treats the
        // null fields as nothing to commit.
        if (!items.isEmpty()) {
            TrainerItemStack value = items.get(selected);
            itemId = DrmEditorUi.textField(font, layout.detailX(), policyY + 52,
                    Math.min(220, layout.detailWidth()), 18,
                    Component.translatable("screen.cobble_npc.trainer_items.item_id"));
            itemId.setMaxLength(128);
            itemId.setValue(value.itemId());
            addRenderableWidget(itemId);
            quantity = DrmEditorUi.textField(font, layout.detailX(), policyY + 94, 56, 20,
                    Component.translatable("screen.cobble_npc.trainer_items.quantity"));
            quantity.setMaxLength(3);
            quantity.setValue(Integer.toString(value.quantity()));
            addRenderableWidget(quantity);
        } else {
            itemId = null;
            quantity = null;
        }
    }

    /**
     * Loads the full result set for catalogQuery into catalogItems and clamps the catalog
     * selection to it.
     */
    private void refreshCatalog() {
        ArrayList<CatalogItem> entries = new ArrayList<>();
        // Collects every page of the catalog search for the current query.
        for (int pageIndex = 0; ; pageIndex++) {
            TrainerBattleItemCatalog.Page page = battleCatalog.search(
                    catalogQuery, pageIndex * CATALOG_PAGE_SIZE, CATALOG_PAGE_SIZE);
            catalogTotal = page.total();
            page.entries()
                    .forEach(entry -> entries.add(new CatalogItem(entry.stack().getHoverName().getString(), entry)));
            // Stops on an empty page or once the page reaches the reported total, e.g. a total of
            // 45 is read at offsets 0, 20 and 40, and 40 + 5 reaches 45.
            if (page.entries().isEmpty()
                    || page.offset() + page.entries().size() >= page.total()) {
                break;
            }
        }
        // An immutable snapshot, so list entries built later cannot change it.
        catalogItems = List.copyOf(entries);
        catalogSelected = Math.max(0, Math.min(catalogSelected, Math.max(0, catalogItems.size() - 1)));
        // Hands the list the new entries for check tracking, with the add button refreshed when
        // checks change.
        catalogList.editChecks(catalogItems, this::updateCatalogAddButton);
        updateCatalogAddButton();
    }

    private void updateCatalogAddButton() {
        if (catalogAddButton != null) catalogAddButton.active = catalogList.anyChecked();
    }

    /**
     * Commits the shown stack before moving the selection, so a failed commit keeps the user on
     * the row they were editing.
     */
    private void select(int index) {
        int before = items.size();
        int previous = selected;
        if (!syncSelected()) return;
        // A merge in syncSelected removed the previous row, so a clicked row after it moved up.
        if (items.size() < before && index > previous) index--;
        selected = Math.max(0, Math.min(index, items.size() - 1));
        status = Component.empty();
        init();
    }

    /**
     * Adds one of each checked catalog item to the bag, raising an existing stack by one instead
     * of adding a second stack with the same id.
     */
    private void addCatalogItem() {
        if (!syncSelected() || !catalogList.anyChecked()) return;
        ArrayList<TrainerItemStack> next = new ArrayList<>(items);
        int last = selected;
        for (int i = 0; i < catalogItems.size(); i++) {
            if (!catalogList.checked(i)) continue;
            String id = catalogItems.get(i).inspection().itemId();
            // findItem searches the committed bag, not next, so indexes it returns are valid in
            // next, which starts as a copy of it.
            int duplicate = findItem(id, -1);
            if (duplicate >= 0) {
                TrainerItemStack existing = next.get(duplicate);
                // Quantities cap at 99, so a stack of 99 stays at 99.
                next.set(duplicate, new TrainerItemStack(id, Math.min(99, existing.quantity() + 1)));
                last = duplicate;
            } else {
                // A full bag aborts the whole add: next is dropped, so none of the checked items
                // go in and the checks stay set.
                if (next.size() >= 16) {
                    status = Component.translatable("screen.cobble_npc.general_inventory.full");
                    return;
                }
                next.add(new TrainerItemStack(id, 1));
                last = next.size() - 1;
            }
        }
        // Only the first items.size() entries of next replace old stacks; the appended ones have
        // no earlier stack to pass to replaceChecked.
        for (int i = 0; i < items.size(); i++) inventoryList.replaceChecked(items.get(i), next.get(i));
        items.clear();
        items.addAll(next);
        // The selection moves to the last stack touched, new or raised.
        selected = last;
        catalogList.clearChecks();
        // Lists are refreshed with the new bag before reveal, so the new index is already in
        // range.
        configureLists(layout());
        inventoryList.reveal(selected);
        status = Component.empty();
        init();
    }

    /**
     * Returns the first bag index whose id matches, skipping excludedIndex, or -1; an
     * excludedIndex of -1 skips nothing.
     */
    private int findItem(String id, int excludedIndex) {
        for (int index = 0; index < items.size(); index++) {
            if (index != excludedIndex && items.get(index).itemId().equals(id)) return index;
        }
        return -1;
    }

    /**
     * Removes every checked bag stack after committing the detail fields; with nothing checked it
     * does nothing.
     */
    private void removeItem() {
        if (!syncSelected()) return;
        // Refreshes the list's check state against the current bag before the checks are read by
        // index.
        configureLists(layout());
        // An identity set removes only the checked stack objects, even when another stack compares
        // equal to one of them.
        Set<Object> removing = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < items.size(); i++) if (inventoryList.checked(i)) removing.add(items.get(i));
        if (removing.isEmpty()) return;
        items.removeIf(removing::contains);
        inventoryList.clearChecks();
        // When the bag becomes empty this clamps to 0, and init then drops the detail fields.
        selected = Math.max(0, Math.min(selected, items.size() - 1));
        status = Component.empty();
        init();
    }

    private void updateDeleteButton() {
        if (deleteButton != null) deleteButton.active = inventoryList.anyChecked();
    }

    /**
     * Writes the detail fields back into the selected stack and returns false, with an error in
     * status, when they cannot be accepted; callers that change the bag or close stop on false.
     */
    private boolean syncSelected() {
        if (items.isEmpty() || itemId == null || quantity == null) return true;
        int count;
        try {
            count = Integer.parseInt(quantity.getValue().trim());
        } catch (NumberFormatException exception) {
            status = Component.translatable("screen.cobble_npc.trainer_items.invalid_quantity");
            return false;
        }
        // Quantity must be 1 to 99, matching the three-character field and the cap used when
        // merging.
        if (count < 1 || count > 99) {
            status = Component.translatable("screen.cobble_npc.trainer_items.invalid_quantity");
            return false;
        }
        // The inspected id is what gets stored, so the typed text is replaced by the form inspect
        // returns.
        TrainerBattleItemRules.Inspection inspection = TrainerBattleItemRules.inspect(itemId.getValue());
        if (!inspection.automaticSupported()) {
            status = Component.translatable("screen.cobble_npc.trainer_items.unsupported_entry", itemId.getValue().trim());
            return false;
        }
        TrainerItemStack current = items.get(selected);
        // If another stack already has this id, the two merge: for example selected 1 with a
        // duplicate at 3 and quantities 60 and 50 become a single stack of 99 at index 2.
        int duplicate = findItem(inspection.itemId(), selected);
        if (duplicate >= 0) {
            TrainerItemStack existing = items.get(duplicate);
            TrainerItemStack replacement = new TrainerItemStack(inspection.itemId(), Math.min(99, existing.quantity() + count));
            // Both old stacks are passed to replaceChecked with the merged stack, since neither
            // object remains in the bag.
            inventoryList.replaceChecked(current, replacement);
            inventoryList.replaceChecked(existing, replacement);
            items.set(duplicate, replacement);
            items.remove(selected);
            // Removing the selected row shifts later rows up by one, so the duplicate's index
            // drops by one when it came after.
            selected = duplicate - (selected < duplicate ? 1 : 0);
        } else {
            TrainerItemStack replacement = new TrainerItemStack(inspection.itemId(), count);
            inventoryList.replaceChecked(current, replacement);
            items.set(selected, replacement);
        }
        // Writes the committed values back so the fields show the stored id and the merged
        // quantity.
        itemId.setValue(items.get(selected).itemId());
        quantity.setValue(Integer.toString(items.get(selected).quantity()));
        return true;
    }

    /**
     * Checks every stack, including ones not edited in this session, and reports the first
     * unsupported id.
     */
    private boolean validateAllItems() {
        for (TrainerItemStack value : items) {
            TrainerBattleItemRules.Inspection inspection = TrainerBattleItemRules.inspect(value.itemId());
            if (!inspection.automaticSupported()) {
                status = Component.translatable("screen.cobble_npc.trainer_items.unsupported_entry", value.itemId());
                return false;
            }
        }
        return true;
    }

    private void applyAndClose() {
        if (!syncSelected() || !validateAllItems()) return;
        // The callback gets an immutable copy, so later edits here cannot reach it.
        if (onApply != null) onApply.accept(List.copyOf(items), brain);
        onClose();
    }

    /**
     * super.resize rebuilds the widgets from items, so the typed id and quantity are saved first
     * and put back into the new fields. The parent is resized too because it is drawn underneath.
     */
    @Override public void resize(Minecraft client, int scaledWidth, int scaledHeight) {
        String draftId = itemId == null ? null : itemId.getValue();
        String draftQuantity = quantity == null ? null : quantity.getValue();
        if (parent != null) parent.resize(client, scaledWidth, scaledHeight);
        super.resize(client, scaledWidth, scaledHeight);
        if (itemId != null && draftId != null) itemId.setValue(draftId);
        if (quantity != null && draftQuantity != null) quantity.setValue(draftQuantity);
    }
    /**
     * Left empty because the parent screen is drawn behind the panel instead.
     */
    @Override public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}
    public void renderTransparentBackground(GuiGraphics context) {}

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The parent gets a mouse position far off screen so none of its widgets draw a hover
        // state under the flyout.
        if (parent != null) parent.render(context, -10000, -10000, delta);
        labelRegions.beginFrame();
        double scale = renderScale();
        // Mouse positions are mapped into unscaled editor coordinates to match the scaled pose
        // used for drawing.
        int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1f);
        DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
        // The finally block always ends the flyout and pops the pose, even if drawing throws.
        try {
            Layout layout = layout();
            EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
            DrmEditorUi.drawText(context, font, title, layout.x() + 16, layout.y() + 14, 0xFFF1F4F8);
            DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.trainer_items.catalog"),
                    layout.catalogX(), layout.y() + 36, 0xFF8DBBFF);
            DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.trainer_items.inventory"),
                    layout.bagX(), layout.y() + 36, 0xFF8DBBFF);
            DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.trainer_items.policy"),
                    layout.detailX(), layout.y() + 36, 0xFF8DBBFF);
            DrmEditorUi.thinVerticalDivider(context, layout.catalogX() + layout.catalogWidth() + 6, layout.y() + 34, layout.height() - 50);
            DrmEditorUi.thinVerticalDivider(context, layout.bagX() + layout.bagWidth() + 6, layout.y() + 34, layout.height() - 50);
            renderCatalogRows(context, layout, mx, my);
            renderDetails(context, layout);
            if (!status.getString().isBlank()) drawWrapped(context, status, layout.detailX(),
                    layout.y() + layout.height() - 78, layout.detailWidth(), 0xFFFF8A8A, 2);
            // Widgets draw after the panel text so they sit on top of it, and the tooltip comes
            // last so it covers everything.
            super.render(context, mx, my, delta);
            renderHoveredItemTooltip(context, layout, mx, my);
        } finally {
            EditorFlyoutUi.end(context);
            context.pose().popPose();
        }
    }

    /**
     * Shows the catalog stack under the cursor if there is one, otherwise the bag stack.
     */
    private void renderHoveredItemTooltip(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        ItemStack hovered = catalogList.stackAt(mouseX, mouseY);
        if (hovered.isEmpty()) hovered = inventoryList.stackAt(mouseX, mouseY);
        if (!hovered.isEmpty()) context.renderTooltip(font, hovered, mouseX, mouseY);
    }

    /**
     * Rebuilds entries and bounds for both lists from the current catalog, bag and layout; it runs
     * before each draw, click and scroll so the lists never use a stale size.
     */
    private void configureLists(Layout layout) {
        catalogList.editChecks(catalogItems, this::updateCatalogAddButton);
        catalogList.entries(catalogItems.stream().map(item -> new DrmLabelList.Entry(
                Component.literal(item.displayName()), Component.literal(item.inspection().itemId()),
                item.inspection().stack(), true)).toList());
        catalogList.bounds(font, layout.catalogX(), catalogListY(layout), layout.catalogWidth(),
                controlsY(layout) - 4 - catalogListY(layout));
        inventoryList.editChecks(items, this::updateDeleteButton);
        inventoryList.entries(items.stream().map(value -> {
            // Bag rows are inspected on each call, and stacks without automatic support are passed
            // false in the last entry field.
            TrainerBattleItemRules.Inspection inspection = TrainerBattleItemRules.inspect(value.itemId());
            return new DrmLabelList.Entry(displayName(inspection),
                    Component.literal(inspection.itemId() + " x" + value.quantity()),
                    inspection.stack(), inspection.automaticSupported());
        }).toList());
        inventoryList.bounds(font, layout.bagX(), layout.contentY(), layout.bagWidth(),
                controlsY(layout) - 4 - layout.contentY());
    }

    private void renderCatalogRows(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        configureLists(layout);
        catalogList.draw(context, font, catalogSelected, mouseX, mouseY);
        inventoryList.draw(context, font, selected, mouseX, mouseY);
        if (catalogItems.isEmpty()) DrmLabelFlow.draw(context, font,
                Component.translatable("screen.cobble_npc.trainer_items.catalog_empty"), layout.catalogX(),
                catalogListY(layout) + 8, layout.catalogWidth(), DrmEditorUi.mutedTextColor());
    }

    /**
     * Lays out the detail column downward from contentY; the text starts lower when the stack
     * labels and fields are shown.
     */
    private void renderDetails(GuiGraphics context, Layout layout) {
        int policyY = layout.contentY();
        if (!items.isEmpty()) {
            DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.trainer_items.item_id"),
                    layout.detailX(), policyY + 38, 0xFFD8DDE8);
            DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.trainer_items.quantity"),
                    layout.detailX(), policyY + 80, 0xFFD8DDE8);
            TrainerBattleItemRules.Inspection inspection = TrainerBattleItemRules.inspect(items.get(selected).itemId());
            DrmEditorUi.drawText(context, font,
                    Component.translatable("screen.cobble_npc.trainer_items.selected_role", roleText(inspection)),
                    layout.detailX(), policyY + 120, inspection.automaticSupported() ? 0xFFA7DDFF : 0xFFFF8A8A);
        }
        int helpY = policyY + (items.isEmpty() ? 30 : 142);
        // For other engines a warning comes before the policy help and pushes it down 36 pixels.
        if (!TrainerAiEngine.DRM.id().equals(brain.aiEngine())) {
            drawWrapped(context, Component.translatable("screen.cobble_npc.trainer_items.drm_only"),
                    layout.detailX(), helpY, layout.detailWidth(), 0xFFFFC477, 3);
            helpY += 36;
        }
        String policy = brain.strategyPlan().itemPolicy();
        // The help key is built from the stored policy string, so it must be one of POLICIES for a
        // matching translation.
        drawWrapped(context, Component.translatable("screen.cobble_npc.trainer_items.policy_help." + policy),
                layout.detailX(), helpY, layout.detailWidth(), 0xFFD8DDE8, 4);
        helpY += 50;
        drawWrapped(context, Component.translatable("screen.cobble_npc.trainer_items.gimmick_help"),
                layout.detailX(), helpY, layout.detailWidth(), 0xFF8F9AAA, 6);
    }

    private Component roleText(TrainerBattleItemRules.Inspection inspection) {
        return Component.translatable("screen.cobble_npc.trainer_items.role." + inspection.role().translationSuffix());
    }

    private net.minecraft.network.chat.Component displayName(TrainerBattleItemRules.Inspection inspection) {
        // Falls back to the raw id when inspection found no stack to name.
        return inspection.stack().isEmpty() ? net.minecraft.network.chat.Component.literal(inspection.itemId()) : inspection.stack().getHoverName();
    }

    private void drawWrapped(GuiGraphics context, Component text, int x, int y, int width, int color, int maxLines) {
        // Gives 12 pixels per line, e.g. three lines get a 36-pixel region and zero lines still
        // get 12.
        labelRegions.draw(context, font, text, x, y, width, Math.max(12, maxLines * 12), color);
    }

    /**
     * Handles a click in editor coordinates: wrapped labels first, then the lists' own controls,
     * then a left click on a row, which selects it in the catalog or bag.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        double mx = AddonEditorViewport.toEditorMouse(mouseX, scale);
        double my = AddonEditorViewport.toEditorMouse(mouseY, scale);
        configureLists(layout());
        if (labelRegions.click(mx, my, button)) return true;
        if (catalogList.click(mx, my, button) || inventoryList.click(mx, my, button)) return true;
        if (button == 0) {
            int index = catalogList.at(mx, my);
            if (index >= 0) {
                // A catalog click only moves the highlight; items are added through the checks and
                // the add button.
                catalogSelected = index; status = Component.empty(); updateCatalogAddButton(); return true;
            }
            index = inventoryList.at(mx, my);
            if (index >= 0) { select(index); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double scale = renderScale();
        double mx = AddonEditorViewport.toEditorMouse(mouseX, scale);
        double my = AddonEditorViewport.toEditorMouse(mouseY, scale);
        configureLists(layout());
        if (labelRegions.wheel(mx, my, verticalAmount)) return true;
        if (catalogList.wheel(mx, my, verticalAmount) || inventoryList.wheel(mx, my, verticalAmount)) return true;
        return super.mouseScrolled(mx, my, horizontalAmount, verticalAmount);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double scale = renderScale();
        // Drags map the pointer by dividing by the scale directly, and the deltas are scaled the
        // same way.
        double mx = mouseX / scale;
        double my = mouseY / scale;
        if (labelRegions.drag(mx, my, button)) return true;
        if (catalogList.drag(mx, my, button) || inventoryList.drag(mx, my, button)) return true;
        return super.mouseDragged(mx, my, button, dx / scale, dy / scale);
    }

    /**
     * A release goes to whichever region or list takes it first; only otherwise is it passed on in
     * scaled coordinates.
     */
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (labelRegions.release(button)) return true;
        if (catalogList.release(button) || inventoryList.release(button)) return true;
        return super.mouseReleased(mouseX / renderScale(), mouseY / renderScale(), button);
    }

    public void clearFocus() {}

    /**
     * Goes back to the parent instead of closing all screens, so Apply and Escape both return
     * there.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    /**
     * Smallest bag width that fits the header: select-all label and padding, remove button and
     * apply button.
     */
    private int inventoryHeaderWidth() {
        return 28 + font.width(Component.translatable("screen.cobble_npc.rule_editor.select_all")) + 12
                + DrmEditorUi.contentButtonWidth(200,
                        Component.translatable("screen.cobble_npc.trainer_items.remove"))
                + DrmEditorUi.contentButtonWidth(200,
                        Component.translatable("screen.cobble_npc.common.apply"));
    }

    /**
     * Centers a panel clamped to 680 to 940 by 390 to 500 pixels. Example: at an editor width of
     * 1000 the panel is 940 wide, leaving 884 for the columns, so the catalog gets 247, the bag
     * max(header width, 229) and the detail column the rest.
     */
    private Layout layout() {
        int panelWidth = Math.min(940, Math.max(680, editorWidth() - 24));
        int panelHeight = Math.min(500, Math.max(390, editorHeight() - 16));
        int x = (editorWidth() - panelWidth) / 2;
        int y = (editorHeight() - panelHeight) / 2;
        int gap = 12;
        int available = panelWidth - 32 - gap * 2;
        int catalogWidth = Math.max(190, available * 28 / 100);
        int bagWidth = Math.max(inventoryHeaderWidth(), available * 26 / 100);
        int detailWidth = available - catalogWidth - bagWidth;
        int catalogX = x + 16;
        int bagX = catalogX + catalogWidth + gap;
        int detailX = bagX + bagWidth + gap;
        return new Layout(x, y, panelWidth, panelHeight, catalogX, catalogWidth, bagX, bagWidth, detailX,
                detailWidth, y + 56);
    }

    private int catalogListY(Layout layout) { return layout.contentY() + 26; }
    private int controlsY(Layout layout) { return layout.y() + layout.height() - 12; }
    /**
     * Example: a 500-pixel panel has (488 - 4 - 82) / 30 = 13 catalog rows and (488 - 4 - 56) / 30
     * = 14 bag rows; never fewer than one.
     */
    private int catalogVisibleRows(Layout layout) {
        return Math.max(1, (controlsY(layout) - 4 - catalogListY(layout)) / ITEM_ROW_HEIGHT);
    }
    private int bagVisibleRows(Layout layout) {
        return Math.max(1, (controlsY(layout) - 4 - layout.contentY()) / ITEM_ROW_HEIGHT);
    }

    /**
     * Screen size is converted into an editor size at the viewport's scale, and all layout uses
     * the editor size.
     */
    private double renderScale() { return AddonEditorViewport.renderScale(this.width, this.height); }
    private int editorWidth() { return AddonEditorViewport.editorWidth(this.width, renderScale()); }
    private int editorHeight() { return AddonEditorViewport.editorHeight(this.height, renderScale()); }

    private record Layout(int x, int y, int width, int height, int catalogX, int catalogWidth, int bagX, int bagWidth,
                          int detailX, int detailWidth, int contentY) {}

    private record CatalogItem(String displayName, TrainerBattleItemRules.Inspection inspection) {}

}
