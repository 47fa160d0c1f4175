/*
 * Edits a trainer's general item list in a panel drawn over the parent screen, with three columns:
 * a catalog on the left, the current entries in the middle and edit fields for the selected entry
 * on the right. The catalog comes either from paged registry search results or from the local
 * player's inventory slots. Checked catalog rows are captured and added through addCatalogItem,
 * and checked entries are deleted through removeItem. Text typed into the detail fields is written
 * back only by syncSelected, and every action that rebuilds the widgets or switches the selection
 * calls it first. Applying validates every entry, hands a new TrainerGeneralInventory to the
 * callback and returns to the parent, and all mouse input is converted into the scaled editor
 * coordinate space.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerGeneralItemCodec;
import net.pelrevel.cobblenpc.TrainerGeneralItemStack;
import net.pelrevel.cobblenpc.TrainerGimmickRules;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ItemCatalogPage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class TrainerGeneralInventoryScreen extends Screen {
    /**
     * Used only to turn list heights into visible row counts for scroll clamping; a 300 pixel list
     * area gives 10 rows.
     */
    private static final int ROW_HEIGHT = 30;
    /**
     * The registry catalog is fetched in pages of this size, and every page is accumulated into
     * one list.
     */
    private static final int CATALOG_PAGE_SIZE = 20;

    private final Screen parent;
    private final Consumer<TrainerGeneralInventory> onApply;
    /**
     * Working copy of the entries being edited; the caller's inventory is only affected when apply
     * hands a new inventory to the callback.
     */
    private final List<TrainerGeneralItemStack> items = new ArrayList<>();
    /**
     * Immutable snapshot that refreshCatalog replaces whenever the query or the source changes.
     */
    private List<CatalogItem> catalog = List.of();
    private String query = "";
    /**
     * False means registry search results, true means the local player's inventory slots.
     */
    private boolean playerInventorySource;
    /**
     * Highlighted catalog row, which is separate from the check marks that decide what gets added.
     */
    private int catalogSelected;
    private int catalogScroll;
    private int catalogTotal;
    /**
     * Index into items whose values fill the detail fields; it is clamped to 0 when the list is
     * empty.
     */
    private int selected;
    private int inventoryScroll;
    private EditBox search;
    private EditBox itemId;
    private EditBox quantity;
    private Button addButton;
    private Button deleteButton;
    /**
     * Message drawn in red in the detail column; validation failures set it and successful actions
     * clear it.
     */
    private Component status = Component.empty();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList catalogList = new DrmLabelList();
    private final DrmLabelList inventoryList = new DrmLabelList();

    /**
     * Builds the catalog before any widget exists, so the add button refresh inside refreshCatalog
     * does nothing yet; a null inventory starts an empty list.
     */
    TrainerGeneralInventoryScreen(Screen parent, TrainerGeneralInventory inventory,
                                  Consumer<TrainerGeneralInventory> onApply) {
        super(Component.translatable("screen.cobble_npc.general_inventory.title"));
        this.parent = parent;
        this.onApply = onApply;
        if (inventory != null) {
            this.items.addAll(inventory.items());
        }
        refreshCatalog();
    }

    @Override
    protected void init() {
        clearWidgets();
        Layout layout = layout();
        // Keeps indices in range after entries were added or removed; with 3 entries a selected
        // value of 5 becomes 2.
        selected = clamp(selected, 0, Math.max(0, items.size() - 1));
        inventoryScroll = clamp(inventoryScroll, 0, Math.max(0, items.size() - visibleInventoryRows(layout)));
        catalogScroll = clamp(catalogScroll, 0, Math.max(0, catalog.size() - visibleCatalogRows(layout)));
        // Two source tabs share the catalog width with a 4 pixel gap; a width of 300 gives two
        // tabs of 148.
        int tabWidth = (layout.catalogWidth() - 4) / 2;
        addRenderableWidget(DrmEditorUi.selectionButton(layout.catalogX(), layout.contentY(), tabWidth, 20,
                Component.translatable("screen.cobble_npc.general_inventory.source.items"),
                () -> !playerInventorySource, button -> changeSource(false)));
        addRenderableWidget(DrmEditorUi.selectionButton(layout.catalogX() + tabWidth + 4, layout.contentY(), tabWidth, 20,
                Component.translatable("screen.cobble_npc.general_inventory.source.inventory"),
                () -> playerInventorySource, button -> changeSource(true)));
        search = DrmEditorUi.textField(font, layout.catalogX(), layout.contentY() + 24, layout.catalogWidth(), 20,
                Component.translatable("screen.cobble_npc.general_inventory.search"));
        search.setMaxLength(80);
        search.setValue(query);
        search.setHint(Component.translatable("screen.cobble_npc.general_inventory.search"));
        // Returns early when the text did not change, so an unchanged value does not reset the
        // highlight, scroll and checks.
        search.setResponder(value -> {
            if (value.equals(query)) {
                return;
            }
            query = value;
            catalogSelected = 0;
            catalogScroll = 0;
            catalogList.reset();
            refreshCatalog();
        });
        addRenderableWidget(search);

        // Gives the lists their entries and bounds before they are bound to widgets.
        configureLists(layout);
        // Clicking a catalog row only moves the highlight and refreshes the add button; adding
        // happens through the checks and the add button.
        catalogList.bind(this, this::addRenderableWidget, title, index -> {
            catalogSelected = index;
            status = Component.empty();
            updateAddButton();
        });
        inventoryList.bind(this, this::addRenderableWidget, title, this::select);
        int headerY = catalogListY(layout);
        // Reserves space at the start of each header row, measured from the select-all label plus
        // 28 pixels, so the add and remove buttons start after it.
        int selectAllWidth = 28 + font.width(Component.translatable("screen.cobble_npc.rule_editor.select_all"));
        addButton = button(layout.catalogX() + selectAllWidth + 6, headerY,
                layout.catalogWidth() - selectAllWidth - 6,
                Component.translatable("screen.cobble_npc.general_inventory.add"), button -> addCatalogItem());
        updateAddButton();
        int deleteX = layout.inventoryX() + selectAllWidth + 6;
        deleteButton = button(deleteX, layout.contentY(),
                DrmEditorUi.contentButtonWidth(200, Component.translatable("screen.cobble_npc.general_inventory.remove")),
                Component.translatable("screen.cobble_npc.general_inventory.remove"), button -> removeItem());
        button(deleteX + deleteButton.getWidth() + 6, layout.contentY(),
                DrmEditorUi.contentButtonWidth(160, Component.translatable("screen.cobble_npc.common.apply")),
                Component.translatable("screen.cobble_npc.common.apply"), button -> applyAndClose());
        updateDeleteButton();

        // Detail fields exist only when there is an entry to edit; the null fields tell
        // syncSelected that there is nothing to commit.
        if (!items.isEmpty()) {
            TrainerGeneralItemStack value = items.get(selected);
            itemId = DrmEditorUi.textField(font, layout.detailX(), layout.contentY() + 22,
                    Math.min(220, layout.detailWidth()), 18,
                    Component.translatable("screen.cobble_npc.general_inventory.item_id"));
            itemId.setMaxLength(128);
            itemId.setValue(value.itemId());
            // Entries carrying components keep their id fixed, so the preserved component data
            // stays with the item it was captured from.
            itemId.setEditable(!value.hasComponents());
            addRenderableWidget(itemId);

            quantity = DrmEditorUi.textField(font, layout.detailX(), layout.contentY() + 64, 56, 20,
                    Component.translatable("screen.cobble_npc.general_inventory.quantity"));
            // Three characters allow up to 999, but syncSelected rejects anything outside 1 to 99.
            quantity.setMaxLength(3);
            quantity.setValue(Integer.toString(value.quantity()));
            addRenderableWidget(quantity);
        } else {
            itemId = null;
            quantity = null;
        }
    }

    /**
     * Commits the detail fields first, because the init call at the end rebuilds them from items
     * and would drop typed text; an invalid draft blocks the switch.
     */
    private void changeSource(boolean inventory) {
        if (playerInventorySource == inventory || !syncSelected()) {
            return;
        }
        playerInventorySource = inventory;
        catalogSelected = 0;
        catalogScroll = 0;
        catalogList.reset();
        refreshCatalog();
        init();
    }

    /**
     * In registry mode pages are requested until a page is empty or offset plus page size reaches
     * the total; with a total of 45, the pages at offsets 0, 20 and 40 are read and the last one
     * returns 5, so 40 + 5 >= 45 stops the loop. Ids that do not resolve to an item are dropped,
     * so catalog can hold fewer rows than catalogTotal.
     */
    private void refreshCatalog() {
        if (!playerInventorySource) {
            ArrayList<CatalogItem> entries = new ArrayList<>();
            for (int page = 0; ; page++) {
                ItemCatalogPage result = DochiRpgMakerClientApi.searchItemCatalogPage(
                        query, page * CATALOG_PAGE_SIZE, CATALOG_PAGE_SIZE);
                catalogTotal = result.total();
                result.entries().stream()
                        .map(entry -> new CatalogItem(entry.displayName(), entry.itemId(), stack(entry.itemId())))
                        .filter(entry -> !entry.stack().isEmpty())
                        .forEach(entries::add);
                if (result.entries().isEmpty()
                        || result.offset() + result.entries().size() >= result.total()) {
                    break;
                }
            }
            catalog = List.copyOf(entries);
        } else {
            List<CatalogItem> entries = new ArrayList<>();
            // Inventory mode copies each slot's stack so the catalog never shares the live
            // inventory stacks, matches the lowercased query against the id or the hover name, and
            // keeps the slot index for display.
            LocalPlayer player = Minecraft.getInstance().player;
            String filter = query.trim().toLowerCase(Locale.ROOT);
            if (player != null) {
                for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
                    ItemStack copy = player.getInventory().getItem(index).copy();
                    if (copy.isEmpty()) {
                        continue;
                    }
                    String id = BuiltInRegistries.ITEM.getKey(copy.getItem()).toString();
                    String name = copy.getHoverName().getString();
                    if (filter.isEmpty() || id.contains(filter)
                            || name.toLowerCase(Locale.ROOT).contains(filter)) {
                        entries.add(new CatalogItem(name, id, copy, index));
                    }
                }
            }
            catalog = List.copyOf(entries);
            catalogTotal = catalog.size();
        }
        // A shorter result list can leave the highlight past the end, so it is pulled back into
        // range.
        catalogSelected = clamp(catalogSelected, 0, Math.max(0, catalog.size() - 1));
        catalogList.editChecks(catalog, this::updateAddButton);
        updateAddButton();
    }

    /**
     * Add is enabled only while at least one catalog row is checked; the null check covers calls
     * made before init.
     */
    private void updateAddButton() {
        if (addButton != null) {
            addButton.active = catalogList.anyChecked();
        }
    }

    /**
     * syncSelected can merge the edited entry into another one and remove it, shifting later
     * entries down by one. With items A, B, C, A selected and edited to match C, A is removed, so
     * a click on index 2 (C) becomes index 1.
     */
    private void select(int index) {
        int before = items.size();
        int previous = selected;
        if (!syncSelected()) {
            return;
        }
        if (items.size() < before && index > previous) {
            index--;
        }
        selected = clamp(index, 0, Math.max(0, items.size() - 1));
        status = Component.empty();
        init();
    }

    /**
     * Works on a copy named next so that a capture failure or a full list leaves items untouched.
     * Each checked row is captured with its components, and an entry with the same id and
     * components absorbs its quantity, capped at 99, so 60 plus 64 gives 99. Reaching 64 distinct
     * entries aborts the whole add, including merges done earlier in the loop.
     */
    private void addCatalogItem() {
        if (!syncSelected() || !catalogList.anyChecked()) {
            return;
        }
        ArrayList<TrainerGeneralItemStack> next = new ArrayList<>(items);
        int last = selected;
        try {
            for (int index = 0; index < catalog.size(); index++) {
                if (!catalogList.checked(index)) {
                    continue;
                }
                TrainerGeneralItemStack picked = TrainerGeneralItemCodec.capture(catalog.get(index).stack(),
                        Minecraft.getInstance().level.registryAccess());
                int duplicate = findMatchingItem(next, picked, -1);
                if (duplicate >= 0) {
                    TrainerGeneralItemStack existing = next.get(duplicate);
                    next.set(duplicate, new TrainerGeneralItemStack(picked.itemId(),
                            Math.min(99, existing.quantity() + picked.quantity()),
                            picked.componentsJson(), picked.componentsSnbt()));
                    last = duplicate;
                } else {
                    if (next.size() >= 64) {
                        status = Component.translatable("screen.cobble_npc.general_inventory.full");
                        return;
                    }
                    next.add(picked);
                    last = next.size() - 1;
                }
            }
        } catch (RuntimeException failure) {
            status = Component.translatable("screen.cobble_npc.general_inventory.capture_failed");
            return;
        }
        // Merges replace entry objects, so the check marks are moved from each old object to its
        // counterpart; only the original indices need this because new entries are appended after
        // them.
        for (int index = 0; index < items.size(); index++) {
            inventoryList.replaceChecked(items.get(index), next.get(index));
        }
        items.clear();
        items.addAll(next);
        selected = last;
        // Clears the catalog checks and reconfigures the lists so the inventory list knows its new
        // size before revealing the last touched entry.
        catalogList.clearChecks();
        configureLists(layout());
        inventoryList.reveal(selected);
        status = Component.empty();
        init();
    }

    /**
     * Searches the live items list instead of a working copy.
     */
    private int findMatchingItem(TrainerGeneralItemStack candidate, int excluded) {
        return findMatchingItem(items, candidate, excluded);
    }

    /**
     * A match needs the same id and the same components once both stacks are restored; a candidate
     * that cannot be restored never matches, and excluded skips the entry being edited (-1 skips
     * none).
     */
    private int findMatchingItem(List<TrainerGeneralItemStack> values, TrainerGeneralItemStack candidate,
                                 int excluded) {
        ItemStack incoming = stack(candidate);
        if (incoming.isEmpty()) {
            return -1;
        }
        for (int index = 0; index < values.size(); index++) {
            TrainerGeneralItemStack value = values.get(index);
            if (index != excluded && value.itemId().equals(candidate.itemId())
                    && ItemStack.isSameItemSameComponents(stack(value), incoming)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Commits pending edits first and reconfigures the lists so check indices refer to the current
     * items before they are read.
     */
    private void removeItem() {
        if (!syncSelected()) {
            return;
        }
        configureLists(layout());
        // Identity-based set, so only the checked objects are removed even if another entry is
        // equal to one of them by equals.
        Set<Object> removing = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int index = 0; index < items.size(); index++) {
            if (inventoryList.checked(index)) {
                removing.add(items.get(index));
            }
        }
        if (removing.isEmpty()) {
            return;
        }
        items.removeIf(removing::contains);
        inventoryList.clearChecks();
        // When the last entry is removed this gives max(0, -1) = 0.
        selected = Math.max(0, Math.min(selected, items.size() - 1));
        status = Component.empty();
        init();
    }

    private void updateDeleteButton() {
        if (deleteButton != null) {
            deleteButton.active = inventoryList.anyChecked();
        }
    }

    /**
     * Writes the detail fields back into the selected entry and returns false, with a status
     * message, when the id or quantity is invalid. The id is normalized, so " Stone" becomes
     * "minecraft:stone", and the quantity must parse and fall within 1 to 99. If the edited entry
     * now matches another one, the two merge at the other entry's position with the quantities
     * summed and capped at 99, and the edited entry is removed.
     */
    private boolean syncSelected() {
        if (items.isEmpty() || itemId == null || quantity == null) {
            return true;
        }
        String id = normalize(itemId.getValue());
        if (!validItem(id)) {
            status = Component.translatable("screen.cobble_npc.general_inventory.invalid_item",
                    itemId.getValue().trim());
            return false;
        }
        int count;
        try {
            count = Integer.parseInt(quantity.getValue().trim());
        } catch (NumberFormatException exception) {
            status = Component.translatable("screen.cobble_npc.general_inventory.invalid_quantity");
            return false;
        }
        if (count < 1 || count > 99) {
            status = Component.translatable("screen.cobble_npc.general_inventory.invalid_quantity");
            return false;
        }
        TrainerGeneralItemStack current = items.get(selected);
        int duplicate = findMatchingItem(new TrainerGeneralItemStack(id, count,
                current.componentsJson(), current.componentsSnbt()), selected);
        if (duplicate >= 0) {
            TrainerGeneralItemStack existing = items.get(duplicate);
            TrainerGeneralItemStack replacement = new TrainerGeneralItemStack(id,
                    Math.min(99, existing.quantity() + count),
                    current.componentsJson(), current.componentsSnbt());
            inventoryList.replaceChecked(current, replacement);
            inventoryList.replaceChecked(existing, replacement);
            items.set(duplicate, replacement);
            items.remove(selected);
            // Removing the edited entry shifts later entries down: selected 1 merging into 3 lands
            // on index 2, while selected 3 merging into 1 stays at 1.
            selected = duplicate - (selected < duplicate ? 1 : 0);
        } else {
            TrainerGeneralItemStack replacement = new TrainerGeneralItemStack(id, count,
                    current.componentsJson(), current.componentsSnbt());
            inventoryList.replaceChecked(current, replacement);
            items.set(selected, replacement);
        }
        // Refills the fields with the stored values so they show the normalized id and any merged
        // quantity.
        itemId.setValue(items.get(selected).itemId());
        quantity.setValue(Integer.toString(items.get(selected).quantity()));
        return true;
    }

    /**
     * After committing the draft, every entry is checked again, including ones copied from the
     * incoming inventory that were never edited here; one that fails blocks the apply and is named
     * in the status.
     */
    private void applyAndClose() {
        if (!syncSelected()) {
            return;
        }
        for (TrainerGeneralItemStack value : items) {
            if (!validItem(value.itemId()) || stack(value).isEmpty()) {
                status = Component.translatable("screen.cobble_npc.general_inventory.invalid_item", value.itemId());
                return;
            }
        }
        if (onApply != null) {
            onApply.accept(new TrainerGeneralInventory(items));
        }
        onClose();
    }

    @Override
    public void resize(Minecraft client, int width, int height) {
        String draftId = itemId == null ? null : itemId.getValue();
        String draftQuantity = quantity == null ? null : quantity.getValue();
        if (parent != null) {
            parent.resize(client, width, height);
        }
        super.resize(client, width, height);
        if (itemId != null && draftId != null) {
            itemId.setValue(draftId);
        }
        if (quantity != null && draftQuantity != null) {
            quantity.setValue(draftQuantity);
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        if (parent != null) {
            // Off-screen mouse position so the parent draws no hover state.
            parent.render(context, -10000, -10000, delta);
        }
        labelRegions.beginFrame();
        double scale = renderScale();
        int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
        try {
        Layout layout = layout();
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        DrmEditorUi.drawText(context, font, title, layout.x() + 16, layout.y() + 14, 0xFFF1F4F8);
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.general_inventory.catalog"),
                layout.catalogX(), layout.y() + 36, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.general_inventory.inventory"),
                layout.inventoryX(), layout.y() + 36, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.general_inventory.details"),
                layout.detailX(), layout.y() + 36, 0xFF8DBBFF);
        DrmEditorUi.thinVerticalDivider(context, layout.catalogX() + layout.catalogWidth() + 6,
                layout.y() + 34, layout.height() - 50);
        DrmEditorUi.thinVerticalDivider(context, layout.inventoryX() + layout.inventoryWidth() + 6,
                layout.y() + 34, layout.height() - 50);
        renderCatalog(context, layout, mx, my);
        renderDetails(context, layout);
        if (!status.getString().isBlank()) {
            drawWrapped(context, status, layout.detailX(), layout.y() + layout.height() - 78,
                    layout.detailWidth(), 0xFFFF8A8A, 3);

        }
        // Widgets receive the converted mouse position so their hover checks match the scaled
        // layout.
        super.render(context, mx, my, delta);
        renderHoveredItemTooltip(context, layout, mx, my);
        } finally {
            EditorFlyoutUi.end(context);
            context.pose().popPose();
        }
    }

    /**
     * The catalog list is checked first, then the inventory list; this is called after the widgets
     * are drawn so the tooltip stays on top.
     */
    private void renderHoveredItemTooltip(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        ItemStack hovered = catalogList.stackAt(mouseX, mouseY);
        if (hovered.isEmpty()) {
            hovered = inventoryList.stackAt(mouseX, mouseY);
        }
        if (!hovered.isEmpty()) {
            context.renderTooltip(font, hovered, mouseX, mouseY);
        }
    }

    /**
     * Called on every frame, click and scroll, so the list entries and bounds always follow the
     * current catalog, items and layout. Inventory rows whose stack cannot be restored show the
     * raw id as their name and get false as the last entry argument.
     */
    private void configureLists(Layout layout) {
        catalogList.editChecks(catalog, this::updateAddButton);
        catalogList.entries(catalog.stream().map(item -> new DrmLabelList.Entry(
                Component.literal(item.displayName()), Component.literal(item.detail()),
                item.stack(), true)).toList());
        catalogList.bounds(font, layout.catalogX(), catalogListY(layout), layout.catalogWidth(),
                controlsY(layout) - 4 - catalogListY(layout));
        inventoryList.editChecks(items, this::updateDeleteButton);
        inventoryList.entries(items.stream().map(value -> {
            ItemStack icon = stack(value);
            return new DrmLabelList.Entry(displayName(icon, value.itemId()),
                    Component.literal(value.itemId() + " x" + value.quantity()),
                    icon, !icon.isEmpty());
        }).toList());
        inventoryList.bounds(font, layout.inventoryX(), layout.contentY(), layout.inventoryWidth(),
                controlsY(layout) - 4 - layout.contentY());
    }

    /**
     * The empty-catalog note is drawn inside the list area when a search or an empty inventory
     * yields no rows.
     */
    private void renderCatalog(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        configureLists(layout);
        catalogList.draw(context, font, catalogSelected, mouseX, mouseY);
        inventoryList.draw(context, font, selected, mouseX, mouseY);
        if (catalog.isEmpty()) {
            DrmLabelFlow.draw(context, font,
                    Component.translatable("screen.cobble_npc.general_inventory.empty_catalog"),
                    layout.catalogX(), catalogListY(layout) + 8, layout.catalogWidth(),
                    DrmEditorUi.mutedTextColor());
        }
    }

    /**
     * The label offsets line up with the fields built in init, which sit at +22 and +64; the help
     * text moves to the top when there are no entries.
     */
    private void renderDetails(GuiGraphics context, Layout layout) {
        int y = layout.contentY();
        if (!items.isEmpty()) {
            DrmEditorUi.drawText(context, font,
                    Component.translatable("screen.cobble_npc.general_inventory.item_id"),
                    layout.detailX(), y + 8, 0xFFD8DDE8);
            DrmEditorUi.drawText(context, font,
                    Component.translatable("screen.cobble_npc.general_inventory.quantity"),
                    layout.detailX(), y + 50, 0xFFD8DDE8);
            TrainerGeneralItemStack value = items.get(selected);
            Component keyType = gimmickType(value.itemId());
            if (keyType != null) {
                drawWrapped(context,
                        Component.translatable("screen.cobble_npc.general_inventory.gimmick_key", keyType),
                        layout.detailX(), y + 96, layout.detailWidth(), 0xFFA7FF70, 2);
            }
            if (value.hasComponents()) {
                drawWrapped(context,
                        Component.translatable("screen.cobble_npc.general_inventory.components_preserved"),
                        layout.detailX(), y + 122, layout.detailWidth(), 0xFF8DBBFF, 2);
            }
        }
        drawWrapped(context, Component.translatable("screen.cobble_npc.general_inventory.help"),
                layout.detailX(), y + (items.isEmpty() ? 8 : 164), layout.detailWidth(), 0xFFAEB7C5, 9);
    }

    /**
     * Types are tried in a fixed order and the first one whose key item rule accepts the id wins;
     * null means no label is drawn.
     */
    private Component gimmickType(String itemId) {
        for (String type : List.of("mega", "dynamax", "z_move", "tera", "omni")) {
            if (TrainerGimmickRules.keyItemMatchesType(type, itemId)) {
                return Component.translatable("screen.cobble_npc.trainer.gimmick.type." + type);
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        mouseX = AddonEditorViewport.toEditorMouse(mouseX, scale);
        mouseY = AddonEditorViewport.toEditorMouse(mouseY, scale);
        configureLists(layout());
        if (labelRegions.click(mouseX, mouseY, button)) {
            return true;
        }
        if (catalogList.click(mouseX, mouseY, button) || inventoryList.click(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            int index = catalogList.at(mouseX, mouseY);
            if (index >= 0) {
                catalogSelected = index;
                status = Component.empty();
                updateAddButton();
                return true;
            }
            index = inventoryList.at(mouseX, mouseY);
            if (index >= 0) {
                select(index);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double scale = renderScale();
        mouseX = AddonEditorViewport.toEditorMouse(mouseX, scale);
        mouseY = AddonEditorViewport.toEditorMouse(mouseY, scale);
        configureLists(layout());
        if (labelRegions.wheel(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        if (catalogList.wheel(mouseX, mouseY, verticalAmount)
                || inventoryList.wheel(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double scale = renderScale();
        mouseX = mouseX / scale;
        mouseY = mouseY / scale;
        if (labelRegions.drag(mouseX, mouseY, button)) {
            return true;
        }
        if (catalogList.drag(mouseX, mouseY, button) || inventoryList.drag(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx / scale, dy / scale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (labelRegions.release(button)
                || catalogList.release(button) || inventoryList.release(button)) {
            return true;
        }
        return super.mouseReleased(mouseX / renderScale(), mouseY / renderScale(), button);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    public void clearFocus() {
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private Button button(int x, int y, int width, Component text, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, text, action));
    }

    /**
     * Minimum width of the middle column so the select-all label, the remove button and the apply
     * button fit on its header row.
     */
    private int inventoryHeaderWidth() {
        return 28 + font.width(Component.translatable("screen.cobble_npc.rule_editor.select_all"))
                + 12
                + DrmEditorUi.contentButtonWidth(200,
                        Component.translatable("screen.cobble_npc.general_inventory.remove"))
                + DrmEditorUi.contentButtonWidth(200,
                        Component.translatable("screen.cobble_npc.common.apply"));
    }

    /**
     * The panel width is kept between 680 and 940 and the height between 390 and 500. With an
     * editor width of 1000 the width is 940 and available is 940 - 32 - 24 = 884; the catalog gets
     * max(220, 300) = 300 and the inventory gets 265 unless the header needs more, which leaves
     * 319 for details.
     */
    private Layout layout() {
        int width = Math.min(940, Math.max(680, editorWidth() - 24));
        int height = Math.min(500, Math.max(390, editorHeight() - 16));
        int x = (editorWidth() - width) / 2;
        int y = (editorHeight() - height) / 2;
        int gap = 12;
        int available = width - 32 - gap * 2;
        int catalogWidth = Math.max(220, available * 34 / 100);
        int inventoryWidth = Math.max(inventoryHeaderWidth(), available * 30 / 100);
        int detailWidth = available - catalogWidth - inventoryWidth;
        int catalogX = x + 16;
        int inventoryX = catalogX + catalogWidth + gap;
        int detailX = inventoryX + inventoryWidth + gap;
        return new Layout(x, y, width, height, catalogX, catalogWidth,
                inventoryX, inventoryWidth, detailX, detailWidth, y + 56);
    }

    /**
     * The tabs (0 to 20) and the search box (24 to 44) sit above this line, which is also the
     * catalog's header row.
     */
    private int catalogListY(Layout layout) {
        return layout.contentY() + 50;
    }

    /**
     * The lists stop 4 pixels above this line, 12 pixels above the panel bottom.
     */
    private int controlsY(Layout layout) {
        return layout.y() + layout.height() - 12;
    }

    /**
     * Never below 1, so the scroll clamp in init still has a row to show in a very short panel.
     */
    private int visibleCatalogRows(Layout layout) {
        return Math.max(1, (controlsY(layout) - 4 - catalogListY(layout)) / ROW_HEIGHT);
    }

    private int visibleInventoryRows(Layout layout) {
        return Math.max(1, (controlsY(layout) - 4 - layout.contentY()) / ROW_HEIGHT);
    }

    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    /**
     * Adds the "minecraft:" namespace only when no colon is present, so "Diamond" becomes
     * "minecraft:diamond"; a blank value stays blank and fails validation.
     */
    private static String normalize(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return value.isBlank() || value.contains(":") ? value : "minecraft:" + value;
    }

    /**
     * Also requires a non-empty default stack, which rejects ids whose default instance is empty,
     * such as air.
     */
    private static boolean validItem(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(normalize(raw));
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                && !BuiltInRegistries.ITEM.get(id).getDefaultInstance().isEmpty();
    }

    /**
     * Any runtime failure, including a missing client level, becomes an empty stack, which callers
     * read as not restorable.
     */
    private static ItemStack stack(TrainerGeneralItemStack value) {
        try {
            return TrainerGeneralItemCodec.restore(value, Minecraft.getInstance().level.registryAccess());
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Builds a plain one-item stack without components from an id; unknown ids give an empty
     * stack, which refreshCatalog filters out.
     */
    private static ItemStack stack(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(normalize(raw));
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? new ItemStack(BuiltInRegistries.ITEM.get(id)) : ItemStack.EMPTY;
    }

    private static Component displayName(ItemStack stack, String fallback) {
        return stack.isEmpty() ? Component.literal(fallback) : stack.getHoverName();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The height reserved is 12 pixels per allowed line, with at least one line.
     */
    private void drawWrapped(GuiGraphics context, Component text, int x, int y, int width,
                             int color, int maxLines) {
        labelRegions.draw(context, font, text, x, y, width, Math.max(
                12, maxLines * 12), color);
    }

    /**
     * All values are in scaled editor coordinates; contentY is the top of the lists and the detail
     * fields.
     */
    private record Layout(int x, int y, int width, int height, int catalogX, int catalogWidth,
                          int inventoryX, int inventoryWidth, int detailX, int detailWidth,
                          int contentY) {
    }

    /**
     * Registry rows use slot -1; inventory rows show the 1-based slot and count before the id, so
     * index 4 holding 16 items reads as slot 5 with 16.
     */
    private record CatalogItem(String displayName, String itemId, ItemStack stack, int slot) {
        CatalogItem(String displayName, String itemId, ItemStack stack) {
            this(displayName, itemId, stack, -1);
        }

        String detail() {
            return slot < 0 ? itemId : Component.translatable(
                    "screen.cobble_npc.general_inventory.slot", slot + 1, stack.getCount()).getString()
                    + " / " + itemId;
        }
    }
}
