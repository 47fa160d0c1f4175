package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Client-only editor screen for an NPC shop. The fields hold the shop settings being edited, and
 * the overlays below read and change them.
 */
@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();

    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private String currencyMode = "item";
    private String itemListMode = "scroll";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private boolean currencyModeFlyoutOpen;
    private String currencyModeFlyoutTarget = "shop";
    private String shopSaveAsName = "";
    private int currencyItemPickerIndex;
    private int shopPreviewVisibleRows = 4;

    /**
     * Draws the currency item picker: a search box, a filtered list of inventory items, and
     * Select/Cancel buttons. Row hit boxes are rebuilt on every draw, so clicks always match the
     * rows drawn last.
     */
    private void drawCurrencyItemPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.select_currency_item_589a33"), x + 18, y + 16, -5767312, false);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.choose_an_item_from_the_player_inventory_ab33b4"), x + 18, y + 40, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.select.search"), x + 18, y + 62, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "currencyItemSearch", mouseX, mouseY, partialTick);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.item_name_id_or_nbt_518266"), x + 92, y + 80, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

        int listX = x + 18;
        int listY = y + 108;
        int listW = w - 36;
        int listH = h - 154;
        List<InventoryItemEntry> entries = filteredCurrencyItemEntries();
        // Keeps the selection inside the filtered list. For example, 5 entries and an index of 9
        // give 4. An empty list gives max(0, -1) = 0, so the index stays 0 even though no entry
        // exists there.
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, Math.max(0, entries.size() - 1));
        EditorLabelList list = completeList(graphics, "currency-item",
                entries.stream().map(entry -> completeParagraphs(entry.displayName(), entry.itemId(), "inventory x" + Math.max(1, entry.count()))).toList(),
                listX, listY, listW, listH, currencyItemPickerIndex, mouseX, mouseY, 30);
        // Remember the visible part of each row for click hit-testing.
        currencyRows.clear();
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            // Each row box is clipped to the list viewport, so only the visible slice of a partly
            // scrolled row can be clicked. For example, with listY 100, listH 200 and a row at y
            // 280, height 30, the stored box is 280..300, height 20. Rows that are fully hidden
            // give bottom <= top and get no box.
            int top = Math.max(listY, row.y());
            int bottom = Math.min(listY + listH, row.y() + row.height());
            if (bottom > top) {
                currencyRows.add(new CurrencyRow(row.x(), top, row.width(), bottom - top, row.index()));
            }
        }
        // The scissor keeps item icons inside the list box while rows scroll past its edges.
        GuiPoseScissor.push(graphics, listX, listY, listW, listH);
        try {
            for (LabelFlowLayout.Cell row : list.visibleRows()) {
                InventoryItemEntry entry = entries.get(row.index());
                ItemStack stack = stackWithNbt(stackFromItemId(entry.itemId()), entry.nbt());
                // Stacks that come out empty are not rendered, so those rows show text only.
                if (!stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 10, row.y() + 6);
                }
            }
        } finally {
            // These calls are in finally so they still run if rendering an item throws.
            graphics.flush();
            graphics.disableScissor();
        }

        // Buttons are registered again on every draw. Select ends 8 px before Cancel, and Cancel
        // ends 18 px from the right edge, which matches the 18 px left margin.
        addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", this::applySelectedCurrencyItem);
        addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawShopSaveAsOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.save_npc_shop_as_919e3e"), saveAs.titleX(), saveAs.titleY(), -5767312, false);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.hud_maker.currency.name"), saveAs.nameLabelX(), saveAs.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "shopSaveAsName", mouseX, mouseY, partialTick);
        // The shown path uses the typed field first, then shopSaveAsName, then shopId, then
        // "npc_shop". The name is sanitized before the path is built.
        String folder = DochiEditorPaths.display("npc_shops/" + sanitize(rawFieldOr("shopSaveAsName", firstNonBlank(shopSaveAsName, shopId, "npc_shop"))) + ".json");
        graphics.drawString(font, DochiGameEditorText.translate("dochi.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        completeText(graphics, "save-folder", folder, saveAs.pathX(), saveAs.pathY(), saveAs.pathWidth(), 16, DrmUiTextColors.secondary(), false);
        addOverlayButtonRect(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(), saveAs.buttonHeight(), "Save As",
                () -> saveShopJsonAs(rawFieldOr("shopSaveAsName", shopSaveAsName)));
        addOverlayButtonRect(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(), saveAs.buttonHeight(), "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    /**
     * The flyout works on either the selected item ("item") or the whole shop. Its option rows are
     * spaced 24 px apart, and its height must match currencyModeFlyoutH.
     */
    private void drawCurrencyModeFlyout(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = currencyModeFlyoutX();
        int y = currencyModeFlyoutY();
        int w = currencyModeFlyoutW();
        int h = currencyModeFlyoutH();
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String title = "item".equals(currencyModeFlyoutTarget)
                ? shopEditorText("item_currency.label", "Payment")
                : shopEditorText("shop_currency.label", "Shop Currency");
        graphics.drawString(font, title, x + 12, y + 10, -5767312, false);
        int optionY = y + 30;
        if ("item".equals(currencyModeFlyoutTarget)) {
            // Clears currencyModeFlyoutOpen before opening the barter editor, so the flyout is
            // already closed when that editor opens.
            addOverlayButtonRect(x + 12, optionY, w - 24, 20, ui("required_items"), () -> {
                currencyModeFlyoutOpen = false;
                openBarterEditor();
            });
            optionY += 26;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.INHERIT, shopEditorText("item_currency.mode.inherit", "Inherit Shop"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("item_currency.mode.item", "Override: Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("item_currency.mode.currency", "Override: Currency"));
            optionY += 24;
            // The CobbleDollars option appears only when the mod is installed. currencyModeFlyoutH
            // counts it under the same check, so both must change together.
            if (CobbleDollarsCompat.isInstalled()) {
                addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars"));
            }
        } else {
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("shop_currency.mode.item", "Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("shop_currency.mode.currency", "DRM Currency"));
            optionY += 24;
            if (CobbleDollarsCompat.isInstalled()) {
                addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars"));
            }
        }
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void addCurrencyModeOption(int x, int y, int width, ShopCurrencySpec.Mode mode, String label) {
        boolean active = currentCurrencyModeForFlyout() == mode;
        // The option matching the current mode is marked with a leading "* ".
        addOverlayButtonRect(x, y, width, 18, (active ? "* " : "") + label, () -> selectCurrencyMode(mode));
    }

    private ShopCurrencySpec.Mode currentCurrencyModeForFlyout() {
        if ("item".equals(currencyModeFlyoutTarget)) {
            ShopItem selected = selectedItem();
            // No selected item, or an item with no mode set, counts as INHERIT.
            ShopCurrencySpec.Mode mode = selected == null || selected.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : selected.currencyMode;
            // Legacy entries are shown as the mode matching their stored currency kind.
            if (mode == ShopCurrencySpec.Mode.LEGACY) {
                return selected != null && selected.currencyKind == ShopCurrencySpec.Kind.CURRENCY
                        ? ShopCurrencySpec.Mode.CURRENCY
                        : ShopCurrencySpec.Mode.ITEM;
            }
            return mode;
        }
        // An unrecognised shop mode string falls back to ITEM. CURRENCY_SYSTEM and NUMISMATICS can
        // be returned here, but the flyout has no option for them, so in that case no option is
        // starred.
        return switch (normalizeCurrencyMode(currencyMode)) {
            case "currency_system" -> ShopCurrencySpec.Mode.CURRENCY_SYSTEM;
            case "numismatics" -> ShopCurrencySpec.Mode.NUMISMATICS;
            case "currency" -> ShopCurrencySpec.Mode.CURRENCY;
            case "cobbledollars" -> ShopCurrencySpec.Mode.COBBLEDOLLARS;
            default -> ShopCurrencySpec.Mode.ITEM;
        };
    }

    private int currencyModeFlyoutX() {
        // Centred in the editor. Integer division drops an odd leftover pixel.
        return (editorWidth() - currencyModeFlyoutW()) / 2;
    }

    private int currencyModeFlyoutY() {
        return (editorHeight() - currencyModeFlyoutH()) / 2;
    }

    private int currencyModeFlyoutW() {
        return 236;
    }

    private int currencyModeFlyoutH() {
        // Item target: required items, inherit, item and currency make 4 options. Shop target:
        // item and currency make 2. Installed CobbleDollars adds one. For example, item target
        // with CobbleDollars gives 40 + 5 * 24 = 160.
        int options = "item".equals(currencyModeFlyoutTarget) ? 4 : 2;
        if (CobbleDollarsCompat.isInstalled()) {
            options++;
        }
        return 40 + options * 24;
    }

    private void drawShopPreviewOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        // The preview is rebuilt from the current edit state on every draw, so unsaved changes
        // show at once.
        ShopDocument preview = toShopDocument();
        PreviewShopGui gui = loadPreviewShopGui(preview);
        JsonArray previewItems = preview.items();
        // Rows per page come from the loaded GUI. The viewport is then normalised against the
        // current item count, so the scroll or page position stays in range after items are
        // removed.
        shopPreviewVisibleRows = previewRowsPerPage(gui);
        boolean pageMode = "page".equals(preview.itemListMode());
        normalizeShopPreviewViewport(previewItems.size(), shopPreviewVisibleRows, pageMode);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.npc_shop_preview_e5e022"), x + 18, y + 16, -5767312, false);
        completeText(graphics, "preview-source", title + " / " + shopGuiJsonFileName, x + 18, y + 32, w - 36, 24, DrmUiTextColors.secondary(), false);

        // The summary column appears only when the overlay is at least 760 wide, and it takes 220
        // plus a 16 px gap. For example, w = 800 gives canvasW = 800 - 36 - 236 = 528.
        int summaryW = w >= 760 ? 220 : 0;
        int canvasX = x + 18;
        int canvasY = y + 60;
        int canvasW = w - 36 - (summaryW > 0 ? summaryW + 16 : 0);
        int canvasH = h - 106;
        drawPanel(graphics, canvasX, canvasY, canvasW, canvasH);
        // A GUI with no elements, or none loaded, falls back to the built-in layout.
        if (gui != null && !gui.elements.isEmpty()) {
            drawShopGuiLayoutPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, gui, pageMode, mouseX, mouseY);
        } else {
            drawNativeShopPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, pageMode, mouseX, mouseY);
        }
        if (summaryW > 0) {
            drawShopPreviewSummary(graphics, canvasX + canvasW + 16, canvasY, summaryW, canvasH, preview, pageMode);
        }

        int bottomY = y + h - 30;
        // Paging buttons appear only when there are more items than fit on one page.
        if (previewItems.size() > shopPreviewVisibleRows) {
            addOverlayButtonRect(x + 18, bottomY, 86, 20, pageMode ? "Page -" : "Rows -", () -> nudgeShopPreview(-1));
            addOverlayButtonRect(x + 112, bottomY, 86, 20, pageMode ? "Page +" : "Rows +", () -> nudgeShopPreview(1));
        }
        addOverlayButtonRect(x + w - 106, bottomY, 88, 20, "Close", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawShopGuiLayoutPreview(GuiGraphics graphics, int x, int y, int width, int height, ShopDocument preview, PreviewShopGui gui, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -1442840576);
        PreviewFrame frame = gui.frame(x + 8, y + 8, width - 16, height - 16);
        graphics.fill(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height, -586082272);
        boolean drewItems = false;
        boolean drewDescription = false;
        boolean drewCurrency = false;
        boolean drewPage = false;
        for (PreviewGuiElement element : gui.elements) {
            // Elements switched off by the shop settings are skipped. The page selector exists
            // only in page mode.
            if (element.pageSelector() && !pageMode) continue;
            if (element.itemDescription() && !preview.itemDescriptionEnabled()) continue;
            if (element.searchBar() && !preview.itemSearchBarEnabled()) continue;
            PreviewRect rect = frame.rect(element);
            drawPreviewElementBase(graphics, rect, element);
            if (element.itemSlots()) {
                drawShopPreviewRows(graphics, rect.x, rect.y, rect.w, rect.h, pageMode, true, mouseX, mouseY);
                drewItems = true;
            } else if (element.itemDescription()) {
                drawShopPreviewDescription(graphics, rect.x, rect.y, rect.w, rect.h);
                drewDescription = true;
            } else if (element.pageSelector()) {
                drawShopPreviewPageSelector(graphics, rect.x, rect.y, rect.w, rect.h);
                drewPage = true;
            } else if (element.searchBar()) {
                drawShopPreviewSearchBar(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.quantitySelector()) {
                drawShopPreviewQuantitySelector(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.buyButton()) {
                drawPreviewButton(graphics, rect.x + 4, rect.y + 4, rect.w - 8, rect.h - 8, previewElementText(element, DochiGameEditorText.translate("dochi.editor.labels.buy_7ceca5")), true);
            } else if (element.currencyIcon()) {
                drawShopPreviewCurrency(graphics, rect.x, rect.y, rect.w, rect.h, preview);
                drewCurrency = true;
            } else if (element.transactionViewer()) {
                drawShopPreviewTransactionViewer(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.playerInventory()) {
                drawShopPreviewInventory(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.entityPreview()) {
                drawCenteredPreviewText(graphics, "NPC", rect.x, rect.y, rect.w, rect.h, -7489537);
            } else if (element.panel()) {
                completeText(graphics, "preview-title:" + rect.x + ":" + rect.y, firstNonBlank(previewTitle(), previewElementText(element, ""), "NPC Shop"), rect.x + 8, rect.y + 6, rect.w - 16, Math.max(1, Math.min(rect.h - 12, 24)), -5767312, false);
            } else if (!previewElementText(element, "").isBlank()) {
                completeText(graphics, "preview-element:" + rect.x + ":" + rect.y, previewElementText(element, ""), rect.x + 8, rect.y + 6, rect.w - 16, rect.h - 12, DrmUiTextColors.secondary(), false);
            }
        }
        // Fall back to default placements for parts the GUI layout does not define.
        if (!drewCurrency) drawShopPreviewCurrency(graphics, frame.x + 18, frame.y + 18, 160, 34, preview);
        // Fallback sizes have minimums of 260 wide and 110 tall, so in a small frame they can
        // extend past its edge. For example, a frame width of 200 still gives 260.
        if (!drewItems) drawShopPreviewRows(graphics, frame.x + 24, frame.y + 72, Math.max(260, frame.width - 48), Math.max(110, frame.height - 170), pageMode, true, mouseX, mouseY);
        if (!drewDescription && preview.itemDescriptionEnabled()) drawShopPreviewDescription(graphics, frame.x + 24, frame.y + frame.height - 84, Math.max(260, frame.width - 48), 42);
        if (!drewPage && pageMode) drawShopPreviewPageSelector(graphics, frame.x + Math.max(24, frame.width - 176), frame.y + frame.height - 44, 136, 28);
    }

    private void drawNativeShopPreview(GuiGraphics graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -1442840576);
        // The panel is clamped to 360..768 wide and 300..480 tall. For example, width 500 gives
        // 452. In an area narrower than 408 the panel is still 360 wide, with at least an 8 px
        // left offset.
        int panelW = Math.min(768, Math.max(360, width - 48));
        int panelH = Math.min(480, Math.max(300, height - 32));
        int left = x + Math.max(8, (width - panelW) / 2);
        int top = y + Math.max(8, (height - panelH) / 2);
        graphics.fill(left, top, left + panelW, top + panelH, -266855132);
        graphics.renderOutline(left, top, panelW, panelH, -9800055);
        completeText(graphics, "native-preview-title", previewTitle(), left + 18, top + 10, panelW - 36, 16, -5767312, false);
        drawShopPreviewCurrency(graphics, left + 18, top + 28, panelW - 36, 28, preview);
        if (preview.itemSearchBarEnabled()) {
            drawShopPreviewSearchBar(graphics, left + Math.max(180, panelW - 226), top + 52, 180, 20);
        }
        // The description and its spacing take 48 more px than the 150 reserved without it. The
        // rows area never goes below 92. For example, panelH 480 with a description gives 282.
        int rowsH = Math.max(92, panelH - (preview.itemDescriptionEnabled() ? 198 : 150));
        drawShopPreviewRows(graphics, left + 18, top + 78, panelW - 36, rowsH, pageMode, false, mouseX, mouseY);
        if (preview.itemDescriptionEnabled()) {
            drawShopPreviewDescription(graphics, left + 18, top + 84 + rowsH, panelW - 36, 48);
        }
        drawShopPreviewTransactionViewer(graphics, left + 18, top + panelH - 104, panelW - 36, 88);
        if (pageMode) {
            drawShopPreviewPageSelector(graphics, left + Math.max(18, panelW - 252), top + panelH - 58, 136, 28);
        }
    }

    private void drawShopPreviewSummary(GuiGraphics graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode) {
        drawPanel(graphics, x, y, width, height);
        ShopItem selected = previewSelectedItem();
        // Shop-level lines come first. The selected item's name, count, price and description
        // follow only when an item is selected.
        List<Component> paragraphs = new ArrayList<>(completeParagraphs(DochiGameEditorText.translate("dochi.editor.ui.shop_55de88"), previewTitle(), "Items " + preview.items().size(), "Mode " + itemListMode, "GUI " + shopGuiJsonFileName));
        if (selected != null) {
            paragraphs.addAll(completeParagraphs(shopItemDisplayName(shopPreviewStack(selected), selected), "x" + selected.count + " / " + previewFullPrice(selected), previewDescription(selected)));
        }
        completeLabels.drawAligned(graphics, font, "preview-summary", paragraphs, x + 10, y + 10, width - 20, height - 20, DrmUiTextColors.primary(), false, false, null, 1.0F);
    }

    private void drawPreviewElementBase(GuiGraphics graphics, PreviewRect rect, PreviewGuiElement element) {
        // The fill uses the element's own opacity, while the border is always drawn at opacity
        // 100.
        int fill = previewColor(element.fill, -1440734164, element.opacity);
        int border = previewColor(element.border, -12959926, 100);
        graphics.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill);
        graphics.renderOutline(rect.x, rect.y, rect.w, rect.h, border);
    }

    @Environment(EnvType.CLIENT)
    private record PreviewRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record PreviewFrame(int x, int y, int width, int height, double scale) {
        /**
         * Layout coordinates are multiplied by the frame scale and rounded. For example, scale 0.5
         * and x 37 give round(18.5) = 19. Width and height are at least 1, so tiny elements stay
         * visible.
         */
        PreviewRect rect(PreviewGuiElement element) {
            return new PreviewRect(
                    x + (int) Math.round(element.x * scale),
                    y + (int) Math.round(element.y * scale),
                    Math.max(1, (int) Math.round(element.w * scale)),
                    Math.max(1, (int) Math.round(element.h * scale)));
        }
    }

    private String previewFullPrice(ShopItem item) {
        return previewPriceText(item);
    }

    @Environment(EnvType.CLIENT)
    private record CurrencyRow(int x, int y, int width, int height, int index) {
        /**
         * All four edges are inclusive, so a point on the edge shared by two touching rows matches
         * both.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {
    }

}
