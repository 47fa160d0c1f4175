/*
 * Shows a client screen for one NPC, identified by entity id, that presents a JSON snapshot sent
 * by the server in up to five tabs: buying, trading, auctions, selling and claims. The snapshot's
 * role decides which of those tabs are enabled. The constructor parses the whole snapshot, and
 * updateSnapshot later merges new top-level keys into it. A layout built from the snapshot places
 * the tabs, toolbar, search box, catalog, preview, details and action areas, and each area is
 * looked up by element type id and skipped when absent. init rebuilds every widget from the
 * current fields, so handlers that change state reset selection and scrolling, call init, and then
 * ask for a new page. They do this through send, which attaches the view, query, offset, page size
 * and pending trade id to each action.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartAmountFormatter;
import net.pelrevel.cobblenpc.pokemart.PokeMartDocument;
import net.pelrevel.cobblenpc.pokemart.PokeMartJsonCodec;
import net.pelrevel.cobblenpc.pokemart.PokeMartNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartRole;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class PokeMartRuntimeScreen extends Screen {
    private static final int ROW_H = 30;
    /**
     * Entries asked for per page, sent as _limit with every action. Page stepping and the page
     * label also step by 20, so these values move together.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Identifies the NPC on the server side; it is put into every ActionPayload this screen sends.
     */
    private final int entityId;
    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    /**
     * Latest server state as a JSON object. It is never null after construction, because
     * readSnapshot always assigns either a parsed object or an empty one.
     */
    private JsonObject snapshot;
    /**
     * Cached layout and the window size it was built for. A value of -1 marks it stale, so init or
     * render rebuilds it.
     */
    private PokeMartGuiLayout guiLayout;
    private int guiLayoutWidth = -1;
    private int guiLayoutHeight = -1;
    private Tab tab = Tab.MART;
    /**
     * Index into entries(). It may run past the list for a while, because selectedEntry clamps it
     * on every read.
     */
    private int selected;
    private int scroll;
    private int descriptionScroll;
    /**
     * Paging state copied from the snapshot's pageOffset and pageTotal each time a snapshot is
     * read. changePage sets the offset locally before its request is sent.
     */
    private int pageOffset;
    private int pageTotal;
    /**
     * Countdown for the delayed search refresh. It is -1 when idle and 5 right after an edit, and
     * tick sends the request when it reaches 0.
     */
    private int searchDebounceTicks = -1;
    private String query = "";
    private EditBox search;
    private EditBox bidAmount;
    private EditBox startingBid;
    private EditBox buyout;
    /**
     * Blank means the trade tab lists the merchant's offers. Otherwise it holds the chosen offer's
     * tradeId, and the tab lists the player's owned Pokémon that can fill it.
     */
    private String pendingTradeId = "";
    private final DrmLabelList catalogList = new DrmLabelList();
    private final DrmLabelDocument headerDocument = new DrmLabelDocument();
    private final DrmLabelDocument detailsDocument = new DrmLabelDocument();
    private final DrmLabelDocument claimsDocument = new DrmLabelDocument();

    /**
     * Replaces the whole snapshot and clears the cached layout, so the first init builds the
     * layout for the real window size.
     */
    public PokeMartRuntimeScreen(int entityId, String snapshotJson) {
        super(Component.translatable("screen.cobble_npc.pokemart.runtime.title"));
        this.entityId = entityId;
        snapshot = new JsonObject();
        readSnapshot(snapshotJson, true);
    }

    /**
     * Merges a partial snapshot and rebuilds the widgets. Search focus and cursor are saved first,
     * because init replaces the search EditBox with a new one.
     */
    public void updateSnapshot(String json) {
        boolean keepSearchFocus = search != null && search.isFocused();
        int searchCursor = search == null ? 0 : search.getCursorPosition();
        readSnapshot(json, false);
        // Keeps the selection inside the possibly shorter list. For example, index 5 with three
        // entries becomes 2, and any index with no entries becomes 0.
        selected = clamp(selected, 0, Math.max(0, entries().size() - 1));
        descriptionScroll = 0;
        detailsDocument.reset();
        preview.clear();
        // Goes through Screen's own init with the current client and size, which clears and
        // recreates the widgets through the init() override.
        init(minecraft, width, height);
        if (keepSearchFocus && search != null) {
            setFocused(search);
            search.setCursorPosition(searchCursor);
        }
    }

    @Override
    protected void init() {
        // Every widget is recreated from scratch. The field references are nulled so that code
        // such as auctionAction only sees boxes built for the current tab.
        clearWidgets();
        search = null;
        bidAmount = null;
        startingBid = null;
        buyout = null;
        // The layout is rebuilt only when it is missing or the window was resized, so rebuilding
        // widgets after a click does not re-read the layout.
        if (guiLayout == null || guiLayoutWidth != width || guiLayoutHeight != height) {
            guiLayout = PokeMartGuiLayout.fromSnapshot(snapshot, width, height);
            guiLayoutWidth = width;
            guiLayoutHeight = height;
        }
        PokeMartGuiLayout.Element tabsElement;
        List<Tab> tabs = visibleTabs();
        if ((tabsElement = guiLayout.element("cobble_npc:pokemart_tabs")) != null) {
            PokeMartGuiLayout.Rect tabsRect = tabsElement.rect();
            int gap = Math.max(0, tabsElement.integer("tabGap", 8));
            // Splits the tab strip evenly after the gaps. For example, a width of 300, a gap of 8
            // and three tabs give (300 - 16) / 3 = 94 pixels each, with a minimum of 24.
            int tabW = Math.max(24, (tabsRect.width() - gap * Math.max(0, tabs.size() - 1)) / tabs.size());
            for (int index = 0; index < tabs.size(); ++index) {
                Tab value = tabs.get(index);
                // The highlight supplier compares against the tab field when it is evaluated, so
                // the active tab is highlighted without rebuilding the buttons.
                addComponentButton(tabsElement, tabsRect.x() + index * (tabW + gap), tabsRect.y(), tabW, Math.max(16, tabsRect.height()), PokeMartRuntimeScreen.tr(value.key), () -> value == tab, b -> this.switchTab(value));
            }
        }
        PokeMartGuiLayout.Element toolbar;
        if ((toolbar = guiLayout.element("cobble_npc:pokemart_toolbar")) != null) {
            PokeMartGuiLayout.Rect rect = toolbar.rect();
            addComponentButton(toolbar, rect.x(), rect.y(), rect.width(), Math.max(16, rect.height()), PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.close"), b -> this.onClose());
        }
        PokeMartGuiLayout.Element searchElement;
        // The claims tab has no catalog to filter, so no search box is made there.
        if (tab != Tab.CLAIMS && (searchElement = guiLayout.element("cobble_npc:pokemart_search")) != null) {
            PokeMartGuiLayout.Rect rect = searchElement.rect();
            // The box is filled with the current query before the responder is attached, so
            // refilling it during a rebuild does not restart the debounce.
            search = field(rect.x(), rect.y(), rect.width(), Math.max(16, rect.height()), 96, query);
            search.setHint(PokeMartRuntimeScreen.tr(searchElement.string("placeholderKey", "screen.cobble_npc.pokemart.runtime.search")));
            // The page request is delayed a few ticks so typing does not send one request per keystroke.
            search.setResponder(v -> {
                // Any edit returns to the first page with the first entry selected, and clears the
                // scroll and cached text of the list and the documents.
                this.scroll = 0;
                this.catalogList.reset();
                this.claimsDocument.reset();
                this.selected = 0;
                this.descriptionScroll = 0;
                this.detailsDocument.reset();
                this.query = v;
                this.pageOffset = 0;
                this.searchDebounceTicks = 5;
            });
        }
        // Page buttons are added before the tab-specific controls, in both browser and claims
        // tabs, whenever a catalog element exists.
        addPageControls();
        switch (tab) {
            case MART -> addMartControls();
            case TRADE -> addTradeControls();
            case AUCTION -> addAuctionControls();
            case SELL -> addSellControls();
            case CLAIMS -> addClaimsControls();
        }
    }

    /**
     * Builds a single buy button centred in the action area. Its label shows the selected
     * product's formatted price.
     */
    private void addMartControls() {
        PokeMartGuiLayout.Element action = guiLayout.element("cobble_npc:pokemart_action");
        if (action == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = action.rect();
        JsonObject value = selectedEntry();
        Button buy = addComponentButton(action, rect.x() + 8, rect.y() + Math.max(4, (rect.height() - 20) / 2), Math.max(40, rect.width() - 16), 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.buy", PokeMartRuntimeScreen.amount(value, "price", "0")), b -> {
            JsonObject data = new JsonObject();
            // The product is looked up again at click time, so the id sent is the one selected
            // when the button is pressed.
            data.addProperty("productId", PokeMartRuntimeScreen.string(this.selectedEntry(), "productId", ""));
            this.send("buy", data);
        });
        // The button is enabled only with a selection, a currency reported as available, and a
        // stock other than zero. Negative stock is shown as unlimited elsewhere, so it also counts
        // as purchasable.
        buy.active = value != null && bool("currencyAvailable", false) && PokeMartRuntimeScreen.integer(value, "runtimeStock", 0) != 0;
    }


    /**
     * Has two modes. With no pending trade, it shows one button that picks the selected offer.
     * With a pending trade, it shows Back and Confirm buttons that work on the owned Pokémon
     * listed for that offer.
     */
    private void addTradeControls() {
        PokeMartGuiLayout.Element action = guiLayout.element("cobble_npc:pokemart_action");
        if (action == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = action.rect();
        JsonObject value = selectedEntry();
        int y = rect.y() + Math.max(4, (rect.height() - 20) / 2);
        if (pendingTradeId.isBlank()) {
            Button choose = addComponentButton(action, rect.x() + 8, y, Math.max(40, rect.width() - 16), 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_choose"), b -> {
                JsonObject selectedOffer = this.selectedEntry();
                if (selectedOffer == null) {
                    return;
                }
                this.pendingTradeId = PokeMartRuntimeScreen.string(selectedOffer, "tradeId", "");
                this.selected = 0;
                this.scroll = 0;
                this.catalogList.reset();
                this.claimsDocument.reset();
                this.descriptionScroll = 0;
                this.detailsDocument.reset();
                this.preview.clear();
                // The new pending id changes both entries() and viewId(), so the widgets are
                // rebuilt and a page is requested in the trade_owned view.
                this.init();
                this.requestPage();
            });
            // The server may report eligiblePokemonCount directly. When the key is absent, the -1
            // fallback triggers a local scan of the snapshot's owned Pokémon instead.
            int eligibleCount = PokeMartRuntimeScreen.integer(value, "eligiblePokemonCount", -1);
            choose.active = value != null && PokeMartRuntimeScreen.integer(value, "runtimeStock", 0) != 0
                    && (eligibleCount >= 0 ? eligibleCount > 0 : this.hasEligiblePokemon(value));
            return;
        }
        int gap = Math.max(0, action.integer("controlGap", 8));
        // Two equal buttons share the row. For example, a width of 200 and a gap of 8 give (200 -
        // 16 - 8) / 2 = 88 pixels each, with a minimum of 40.
        int half = Math.max(40, (rect.width() - 16 - gap) / 2);
        addComponentButton(action, rect.x() + 8, y, half, 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_back"), b -> {
            this.pendingTradeId = "";
            this.selected = 0;
            this.scroll = 0;
            this.catalogList.reset();
            this.claimsDocument.reset();
            this.descriptionScroll = 0;
            this.detailsDocument.reset();
            this.preview.clear();
            this.init();
            this.requestPage();
        });
        Button confirm = addComponentButton(action, rect.x() + 8 + half + gap, y, half, 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_confirm"), b -> {
            JsonObject selectedPokemon = this.selectedEntry();
            if (selectedPokemon == null) {
                return;
            }
            JsonObject data = new JsonObject();
            data.addProperty("tradeId", this.pendingTradeId);
            data.addProperty("pokemonUuid", PokeMartRuntimeScreen.string(selectedPokemon, "pokemonUuid", ""));
            // The offer id is copied into data before the pending id is cleared. As a result, send
            // attaches an empty _tradeId and the trade view, and the offer id travels only in
            // tradeId.
            this.pendingTradeId = "";
            this.selected = 0;
            this.scroll = 0;
            this.catalogList.reset();
            this.claimsDocument.reset();
            this.descriptionScroll = 0;
            this.detailsDocument.reset();
            this.preview.clear();
            this.send("trade", data);
            // Unlike the Back button, no separate refresh is requested here; only the trade action
            // itself goes out.
            this.init();
        });
        // Confirm requires that the owned Pokémon allows trading and matches the pending offer's
        // request, the same test entries() uses for filtering.
        confirm.active = value != null && bool(value, "tradeAllowed", false) && this.eligibleForPendingTrade(value);
    }

    /**
     * Lays out a bid amount box with a Bid button on the first row, and Buyout and Cancel buttons
     * on the second row, 28 pixels lower.
     */
    private void addAuctionControls() {
        PokeMartGuiLayout.Element action = guiLayout.element("cobble_npc:pokemart_action");
        if (action == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = action.rect();
        int gap = Math.max(0, action.integer("controlGap", 8));
        int half = Math.max(50, (rect.width() - 16 - gap) / 2);
        JsonObject value = selectedEntry();
        // The bid box is prefilled with the raw minimumBid string rather than the formatted
        // amount, and is capped at 31 characters.
        bidAmount = field(rect.x() + 8, rect.y() + 8, half, 20, 31, value == null ? "" : string(value, "minimumBid", "0"));
        Button bid = addComponentButton(action, rect.x() + 8 + half + gap, rect.y() + 8, half, 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.bid"), b -> this.auctionAction("bid"));
        Button buyoutButton = addComponentButton(action, rect.x() + 8, rect.y() + 36, half, 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.buyout"), b -> this.auctionAction("buyout"));
        Button cancel = addComponentButton(action, rect.x() + 8 + half + gap, rect.y() + 36, half, 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.cancel_listing"), b -> this.auctionAction("cancel"));
        // A seller can only cancel their own listing. Bidding and buyout are for other players'
        // listings and also need currency. A buyout of "0" means the listing has no buyout.
        boolean own = value != null && bool(value, "sellerOwn", false);
        bid.active = value != null && !own && bool("currencyAvailable", false);
        buyoutButton.active = value != null && !own && bool("currencyAvailable", false) && !"0".equals(string(value, "buyout", "0"));
        cancel.active = own;
    }

    /**
     * For a selected listing owned by the player, this shows only a cancel button. For an owned
     * Pokémon, it shows a listing form whose labels drawSellLabels draws at the same x positions,
     * 16 pixels above the boxes.
     */
    private void addSellControls() {
        PokeMartGuiLayout.Element action = guiLayout.element("cobble_npc:pokemart_action");
        if (action == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = action.rect();
        int gap = Math.max(0, action.integer("controlGap", 8));
        int half = Math.max(50, (rect.width() - 16 - gap) / 2);
        JsonObject value = selectedEntry();
        if (isSellListing(value)) {
            Button cancel = addComponentButton(action, rect.x() + 8, rect.y() + Math.max(4, (rect.height() - 20) / 2), Math.max(40, rect.width() - 16), 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.cancel_listing"), b -> this.auctionAction("cancel"));
            cancel.active = true;
            return;
        }
        JsonObject policy = object(snapshot, "auctionPolicy");
        // The form starts with a starting bid of "1000" and a buyout of "0". The values are sent
        // as typed strings, without local parsing.
        startingBid = field(rect.x() + 8, rect.y() + 24, half, 20, 31, "1000");
        buyout = field(rect.x() + 8 + half + gap, rect.y() + 24, half, 20, 31, "0");
        Button list = addComponentButton(action, rect.x() + 8, rect.y() + 52, Math.max(40, rect.width() - 16), 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.create_listing", PokeMartRuntimeScreen.amount(policy, "listingFee", "0")), b -> {
            JsonObject data = new JsonObject();
            data.addProperty("pokemonUuid", PokeMartRuntimeScreen.string(this.selectedEntry(), "pokemonUuid", ""));
            data.addProperty("startingBid", this.startingBid.getValue());
            data.addProperty("buyout", this.buyout.getValue());
            // The auction duration comes from the snapshot's auctionPolicy and falls back to 1440
            // minutes when absent.
            data.addProperty("durationMinutes", PokeMartRuntimeScreen.integer(policy, "durationMinutes", 1440));
            this.send("list", data);
        });
        // Listing needs a selected Pokémon that the snapshot marks listedAllowed, plus available
        // currency.
        list.active = value != null && bool(value, "listedAllowed", false) && bool("currencyAvailable", false);
    }

    private void addClaimsControls() {
        PokeMartGuiLayout.Element action = guiLayout.element("cobble_npc:pokemart_action");
        if (action == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = action.rect();
        // Claims are collected in one action with empty data. The server decides what is paid out.
        addComponentButton(action, rect.x() + 8, rect.y() + Math.max(4, (rect.height() - 20) / 2), Math.max(40, rect.width() - 16), 20, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.claim_all"), b -> this.send("claim", new JsonObject()));
    }

    /**
     * Shared by bid, buyout and cancel. It sends the listing id and the revision the client saw,
     * with -1 when the entry carries none.
     */
    private void auctionAction(String action) {
        JsonObject value = selectedEntry();
        if (value == null) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("listingId", string(value, "listingId", ""));
        data.addProperty("revision", PokeMartRuntimeScreen.integer(value, "revision", -1));
        if ("bid".equals(action)) {
            // Only bids carry an amount. "0" is sent when no bid box exists on the current tab.
            data.addProperty("amount", bidAmount == null ? "0" : bidAmount.getValue());
        }
        this.send(action, data);
    }

    /**
     * Ignores tabs the role does not enable. Changing tabs drops the query and any pending trade,
     * then requests the first page of the new view.
     */
    private void switchTab(Tab next) {
        if (!this.enabled(next)) {
            return;
        }
        tab = next;
        pendingTradeId = "";
        query = "";
        pageOffset = 0;
        selected = 0;
        scroll = 0;
        catalogList.reset();
        claimsDocument.reset();
        descriptionScroll = 0;
        detailsDocument.reset();
        preview.clear();
        // init runs before requestPage so the request is built from the new tab's view id and
        // empty query.
        init();
        requestPage();
    }

    private void addPageControls() {
        if (guiLayout == null) {
            return;
        }
        PokeMartGuiLayout.Element catalog = guiLayout.element("cobble_npc:pokemart_catalog");
        if (catalog == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = catalog.rect();
        // The buttons sit 22 pixels above the catalog's bottom edge, inside the 46-pixel strip
        // that configureCatalog leaves free below the list.
        int y = rect.bottom() - 22;
        Button previous = addComponentButton(catalog, rect.x() + 8, y, 64, 18, PokeMartRuntimeScreen.tr("screen.cobble_npc.clone.previous"), b -> this.changePage(-1));
        Button next = addComponentButton(catalog, rect.right() - 76, y, 64, 18, PokeMartRuntimeScreen.tr("screen.cobble_npc.clone.next"), b -> this.changePage(1));
        previous.active = pageOffset > 0;
        // For example, offset 20 with a total of 40 gives 40 < 40, which is false, so Next is
        // disabled on the last full page.
        next.active = pageOffset + 20 < pageTotal;
    }

    private void changePage(int direction) {
        // Moves by one page and never goes below 0. The server's reply then sets pageOffset again
        // through readSnapshot.
        pageOffset = Math.max(0, pageOffset + direction * 20);
        selected = 0;
        scroll = 0;
        catalogList.reset();
        claimsDocument.reset();
        descriptionScroll = 0;
        detailsDocument.reset();
        preview.clear();
        requestPage();
    }

    private void requestPage() {
        // Carries no data of its own; the view, query, offset, limit and trade id that send
        // attaches tell the server which page to return.
        send("refresh", new JsonObject());
    }

    @Override
    public void tick() {
        super.tick();
        preview.tick();
        // The decrement only runs while the count is positive, so idle values of -1 or 0 never
        // fire. A count of 5 sends one request on the fifth tick after the last edit.
        if (searchDebounceTicks > 0 && --searchDebounceTicks == 0) {
            requestPage();
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // render can run before the layout exists, for example after a merge that included guiJson
        // cleared it. It then builds the layout for the current size.
        if (guiLayout == null) {
            guiLayout = PokeMartGuiLayout.fromSnapshot(snapshot, width, height);
            guiLayoutWidth = width;
            guiLayoutHeight = height;
        }
        guiLayout.renderStage(context);
        // The render profile is pushed to the documents and the list every frame, so a rebuilt
        // layout's style takes effect immediately.
        headerDocument.profile(guiLayout.renderProfile());
        detailsDocument.profile(guiLayout.renderProfile());
        claimsDocument.profile(guiLayout.renderProfile());
        catalogList.profile(guiLayout.renderProfile());
        PokeMartGuiLayout.Element header = guiLayout.element("cobble_npc:pokemart_header");
        if (header != null) {
            PokeMartGuiLayout.Rect rect = header.rect();
            ArrayList<DrmLabelDocument.Paragraph> paragraphs = new ArrayList<>();
            paragraphs.add(new DrmLabelDocument.Paragraph(Component.literal(string("displayName", "PokéMart")), header.color("titleColor", -5767312)));
            // The balance line and the currency warning appear only for roles that use currency.
            if (role().usesCurrency()) {
                paragraphs.add(new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.balance", PokeMartAmountFormatter.format(string("balance", "0")), string("currencyId", "balance")), header.color("balanceColor", -7488513)));
                if (!bool("currencyAvailable", false)) {
                    paragraphs.add(new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.currency_unavailable"), header.color("warningColor", -37266)));
                }
            }
            headerDocument.content(font, rect.x() + 4, rect.y() + 3, rect.width() - 8, rect.height() - 6, paragraphs);
            headerDocument.draw(context, font);
        }
        if (tab == Tab.CLAIMS) {
            drawClaims(context);
        } else {
            drawBrowser(context, mouseX, mouseY);
        }
        // A server message is a translation key, drawn centred 14 pixels above the stage's bottom
        // edge.
        String message = string("messageKey", "");
        if (!message.isBlank()) {
            PokeMartGuiLayout.Rect stage = guiLayout.stageRect();
            context.drawCenteredString(font, Component.translatable(message), stage.x() + stage.width() / 2, stage.bottom() - 14, -11398);
        }
        // Widgets are drawn last, so buttons and boxes appear on top of the catalog, preview and
        // documents.
        super.render(context, mouseX, mouseY, delta);
    }

    /**
     * Left empty so that Screen draws no default backdrop over the stage that renderStage has
     * already drawn.
     */
    @Override public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}
    public void renderTransparentBackground(GuiGraphics context) {}
    public void clearFocus() {}

    private void drawBrowser(GuiGraphics context, int mouseX, int mouseY) {
        PokeMartGuiLayout.Element catalogElement = guiLayout.element("cobble_npc:pokemart_catalog");
        PokeMartGuiLayout.Element previewElement = guiLayout.element("cobble_npc:pokemart_preview");
        PokeMartGuiLayout.Element detailsElement = guiLayout.element("cobble_npc:pokemart_details");
        if (catalogElement == null) {
            return;
        }
        PokeMartGuiLayout.Rect catalog = catalogElement.rect();
        entries();
        configureCatalog();
        catalogList.draw(context, font, selected, mouseX, mouseY);
        // Page count is the ceiling of pageTotal / 20, at least 1. For example, a total of 45 at
        // offset 40 shows page 3 of 3, and a total of 0 shows page 0 of 1.
        int pages = Math.max(1, (pageTotal + 20 - 1) / 20);
        int page = pageTotal == 0 ? 0 : pageOffset / 20 + 1;
        context.drawCenteredString(font, PokeMartRuntimeScreen.tr("screen.cobble_npc.clone.page", page, pages), catalog.x() + catalog.width() / 2, catalog.bottom() - 17, -7233358);
        JsonObject value = selectedEntry();
        if (value == null) {
            if (detailsElement != null) {
                PokeMartGuiLayout.Rect details = detailsElement.rect();
                context.drawCenteredString(font, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.empty"), details.x() + details.width() / 2, details.y() + 24, -7233358);
            }
            return;
        }
        CobbleTrainerData.PokemonSlot pokemon = pokemon(value);
        if (previewElement != null) {
            PokeMartGuiLayout.Rect previewRect = previewElement.rect();
            // Scale is a percentage clamped to 25..250. For example, a 116-pixel-wide preview at
            // 50 renders (116 - 16) * 50 / 100 = 50 pixels wide, centred.
            int modelScale = clamp(previewElement.integer("modelScale", 100), 25, 250);
            int renderWidth = Math.max(16, (previewRect.width() - 16) * modelScale / 100);
            int renderHeight = Math.max(16, (previewRect.height() - 16) * modelScale / 100);
            int centerX = previewRect.x() + previewRect.width() / 2;
            int centerY = previewRect.y() + previewRect.height() / 2;
            // The scissor clips the model to the preview rectangle, so a scale above 100 cannot
            // draw over neighbouring areas.
            context.enableScissor(previewRect.x(), previewRect.y(), previewRect.right(), previewRect.bottom());
            preview.render(context, centerX - renderWidth / 2, centerY - renderHeight / 2, centerX + renderWidth / 2, centerY + renderHeight / 2, pokemon);
            context.disableScissor();
        }
        if (detailsElement != null) {
            PokeMartGuiLayout.Rect details = detailsElement.rect();
            int primary = detailsElement.color("primaryTextColor", -1643534);
            int secondary = detailsElement.color("secondaryTextColor", -7233358);
            int accent = detailsElement.color("accentTextColor", -11398);
            ArrayList<DrmLabelDocument.Paragraph> content = new ArrayList<>();
            content.add(new DrmLabelDocument.Paragraph(Component.literal(speciesName(pokemon)), -5767312));
            // Level and shiny lines are shown by default, and always shown when the layout has no
            // preview element to read the flags from.
            if (previewElement == null || previewElement.bool("showLevel", true)) {
                content.add(new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("text.cobble_npc.level", pokemon.level()), primary));
            }
            if (previewElement == null || previewElement.bool("showShiny", true)) {
                content.add(new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr(pokemon.shiny() ? "screen.cobble_npc.pokemart.runtime.shiny" : "screen.cobble_npc.pokemart.runtime.normal"), pokemon.shiny() ? -10390 : secondary));
            }
            appendDetails(content, value, primary, secondary, accent);
            detailsDocument.content(font, details.x() + 10, details.y() + 10, details.width() - 20, details.height() - 20, content);
            detailsDocument.draw(context, font);
        }
        drawSellLabels(context);
    }

    /**
     * Rebuilds the list entries and geometry from the snapshot on every call. Draw, click and
     * scroll all call it first, so hit tests use the same rows that are drawn.
     */
    private void configureCatalog() {
        PokeMartGuiLayout.Element owner = guiLayout.element("cobble_npc:pokemart_catalog");
        if (owner == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = owner.rect();
        catalogList.entries(entries().stream()
                .map(value -> new DrmLabelList.Entry(Component.literal(entryTitle(value)),
                        Component.literal(entrySubtitle(value)), ItemStack.EMPTY, true))
                .toList());
        // The list height leaves 46 pixels below it for the page label and the page buttons.
        catalogList.bounds(font, rect.x() + 8, rect.y() + 8, rect.width() - 16, Math.max(1, rect.height() - 46));
        // The row colour depends on state: the selected colour for the selected row, a fixed hover
        // colour for a hovered row, and otherwise the layout's row colour.
        catalogList.surface((g, x, y, w, h, active, over) -> DrmEditorUi.profileListCard(g, guiLayout.renderProfile(), x, y, w, h, active, over, active ? owner.color("selectedRowColor", -13877158) : over ? -14340550 : owner.color("rowColor", -15130325), active ? -7488513 : -13286829));
    }

    /**
     * Appends tab-specific lines after the species, level and shiny lines that drawBrowser has
     * already added.
     */
    private void appendDetails(List<DrmLabelDocument.Paragraph> content, JsonObject value, int primary, int secondary, int accent) {
        BiConsumer<Component, Integer> line = (text, color) -> content.add(new DrmLabelDocument.Paragraph(text, color));
        switch (tab) {
            case MART -> {
                line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.price", PokeMartRuntimeScreen.amount(value, "price", "0")), accent);
                int stock = PokeMartRuntimeScreen.integer(value, "runtimeStock", -1);
                // Negative stock, including the -1 fallback when the key is missing, is shown as
                // the translated word for unlimited instead of a number.
                line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.stock", stock < 0 ? PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.unlimited").getString() : stock), primary);
                line.accept(EditorStyledText.text(string(value, "description", ""), EditorStyledText.read(value, "descriptionStyles")), secondary);
            }
            case TRADE -> {
                if (pendingTradeId.isBlank()) {
                    PokeMartDocument.PokemonRequest request = tradeRequest(value);
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_requires", speciesName(request.editorTemplate())), accent);
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_level_range", request.minLevel(), request.maxLevel()), primary);
                    // The shiny rule is shown by appending the request's shinyPolicy to a
                    // translation key prefix.
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_shiny_" + request.shinyPolicy()), primary);
                    int stock = PokeMartRuntimeScreen.integer(value, "runtimeStock", -1);
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.stock", stock < 0 ? PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.unlimited").getString() : stock), primary);
                    line.accept(EditorStyledText.text(string(value, "description", ""), EditorStyledText.read(value, "descriptionStyles")), secondary);
                } else {
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.location", string(value, "location", "")), primary);
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_eligible"), -5767312);
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_select_help"), secondary);
                }
            }
            case AUCTION -> {
                line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.seller", string(value, "seller", "")), primary);
                line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.current_bid", PokeMartRuntimeScreen.amount(value, "currentBid", "0")), accent);
                line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.minimum_bid", PokeMartRuntimeScreen.amount(value, "minimumBid", "0")), primary);
                line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.buyout_value", PokeMartRuntimeScreen.amount(value, "buyout", "0")), primary);
                line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.time_left", formatTicks(longValue(value, "remainingTicks", 0L))), secondary);
            }
            case SELL -> {
                if (isSellListing(value)) {
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.own_listing"), -7488513);
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.current_bid", PokeMartRuntimeScreen.amount(value, "currentBid", "0")), accent);
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.time_left", formatTicks(longValue(value, "remainingTicks", 0L))), secondary);
                } else {
                    line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.location", string(value, "location", "")), primary);
                    if (!bool(value, "listedAllowed", false)) {
                        line.accept(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.not_tradeable"), -37266);
                    }
                }
            }
            default -> {
            }
        }
    }


    /**
     * Labels the two listing-form boxes with the same gap and half-width arithmetic as
     * addSellControls, so each label lines up above its box.
     */
    private void drawSellLabels(GuiGraphics context) {
        if (tab != Tab.SELL || isSellListing(selectedEntry())) {
            return;
        }
        PokeMartGuiLayout.Element owner = guiLayout.element("cobble_npc:pokemart_action");
        if (owner == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = owner.rect();
        int gap = Math.max(0, owner.integer("controlGap", 8));
        int half = Math.max(50, (rect.width() - 16 - gap) / 2);
        DrmLabelFlow.draw(context, font, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.starting_bid"), rect.x() + 8, rect.y() + 8, half, owner.color("labelColor", -7233358));
        DrmLabelFlow.draw(context, font, PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.buyout_value_short"), rect.x() + 8 + half + gap, rect.y() + 8, half, owner.color("labelColor", -7233358));
    }

    /**
     * Draws the money claims into the catalog area, or into the details area when the layout has
     * no catalog. The details area then shows the Pokémon claim count and help text.
     */
    private void drawClaims(GuiGraphics context) {
        PokeMartGuiLayout.Element catalog = guiLayout.element("cobble_npc:pokemart_catalog");
        PokeMartGuiLayout.Element details = guiLayout.element("cobble_npc:pokemart_details");
        if (catalog == null && details == null) {
            return;
        }
        PokeMartGuiLayout.Rect rect = catalog == null ? details.rect() : catalog.rect();
        ArrayList<DrmLabelDocument.Paragraph> content = new ArrayList<>();
        content.add(new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.claims_title"), -5767312));
        JsonArray money = PokeMartRuntimeScreen.array(snapshot, "moneyClaims");
        if (money.isEmpty()) {
            content.add(new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.no_money_claims"), -7233358));
        } else {
            for (JsonElement element : money) {
                // Non-object entries in moneyClaims are skipped, so a malformed element does not
                // stop the rest from listing.
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject claim = element.getAsJsonObject();
                content.add(new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.money_claim", PokeMartRuntimeScreen.amount(claim, "amount", "0"), PokeMartRuntimeScreen.string(claim, "currencyId", "balance")), -11398));
            }
        }
        claimsDocument.content(font, rect.x() + 12, rect.y() + 12, rect.width() - 24, rect.height() - 40, content);
        claimsDocument.draw(context, font);
        if (details != null) {
            rect = details.rect();
            detailsDocument.content(font, rect.x() + 12, rect.y() + 12, rect.width() - 24, rect.height() - 24, List.of(
                    new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.pokemon_claims", PokeMartRuntimeScreen.integer(snapshot, "pokemonClaimCount", 0)), -1643534),
                    new DrmLabelDocument.Paragraph(PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.claim_help"), -7233358)));
            detailsDocument.draw(context, font);
        }
    }

    /**
     * Handles a click in this order: the search box, then the three scrollable documents, then the
     * catalog's own handling, and finally selecting a row.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (search != null && search.visible && search.active && search.mouseClicked(mouseX, mouseY, button)) {
            setFocused(search);
            return true;
        }
        if (headerDocument.click(mouseX, mouseY, button) || detailsDocument.click(mouseX, mouseY, button)
                || claimsDocument.click(mouseX, mouseY, button)) {
            return true;
        }
        if (tab != Tab.CLAIMS) {
            configureCatalog();
            if (catalogList.click(mouseX, mouseY, button)) {
                return true;
            }
            int index = catalogList.at(mouseX, mouseY);
            // Only the left button selects. init then rebuilds the action controls so their
            // enabled state and labels follow the new entry.
            if (button == 0 && index >= 0) {
                selected = index;
                detailsDocument.reset();
                preview.clear();
                init();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The header and details documents take the wheel first. Then either the claims document or
     * the catalog gets it, depending on the tab.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (headerDocument.wheel(mouseX, mouseY, verticalAmount)
                || detailsDocument.wheel(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        if (tab == Tab.CLAIMS) {
            if (claimsDocument.wheel(mouseX, mouseY, verticalAmount)) {
                return true;
            }
        } else {
            configureCatalog();
            if (catalogList.wheel(mouseX, mouseY, verticalAmount)) {
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (headerDocument.drag(x, y, button) || detailsDocument.drag(x, y, button)
                || (tab == Tab.CLAIMS ? claimsDocument.drag(x, y, button) : catalogList.drag(x, y, button))) {
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The check stops at the first handler that reports a release, so later ones are not told
        // about it in that case.
        if (headerDocument.release(button) || detailsDocument.release(button)
                || claimsDocument.release(button) || catalogList.release(button)) {
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void onClose() {
        // The server is told the screen is closing before the preview is cleared and the screen is
        // removed.
        send("close", new JsonObject());
        preview.clear();
        super.onClose();
    }

    @Override public boolean isPauseScreen() { return false; }

    private void send(String action, JsonObject data) {
        // A deep copy keeps the caller's object unchanged. The underscored keys written next
        // replace any keys of the same name in data.
        JsonObject payload = data == null ? new JsonObject() : data.deepCopy();
        payload.addProperty("_view", viewId());
        payload.addProperty("_query", query);
        payload.addProperty("_offset", pageOffset);
        payload.addProperty("_limit", PAGE_SIZE);
        payload.addProperty("_tradeId", pendingTradeId);
        // Every action gets a fresh random UUID, and the payload travels as a JSON string
        // alongside the entity id and action name.
        ClientPlayNetworking.send(new PokeMartNetworking.ActionPayload(entityId, UUID.randomUUID(), action, payload.toString()));
    }

    private String viewId() {
        return switch (tab) {
            case MART -> "mart";
            // The trade tab uses two server views: its offers when nothing is pending, and the
            // player's owned Pokémon once an offer is chosen.
            case TRADE -> pendingTradeId.isBlank() ? "trade" : "trade_owned";
            case AUCTION -> "auction";
            case SELL -> "sell";
            case CLAIMS -> "claims";
        };
    }

    /**
     * Returns the current tab's rows from the snapshot. The sell tab lists owned Pokémon followed
     * by the player's own listings. Non-object elements are dropped, and pending-trade rows are
     * kept only when eligible.
     */
    private List<JsonObject> entries() {
        JsonArray source = switch (tab) {
            case MART -> array(snapshot, "products");
            case TRADE -> pendingTradeId.isBlank() ? array(snapshot, "trades") : array(snapshot, "ownedPokemon");
            case AUCTION -> array(snapshot, "listings");
            case SELL -> {
                JsonArray combined = new JsonArray();
                for (JsonElement element : array(snapshot, "ownedPokemon")) {
                    combined.add(element);
                }
                for (JsonElement element : array(snapshot, "listings")) {
                    if (element.isJsonObject() && bool(element.getAsJsonObject(), "sellerOwn", false)) {
                        combined.add(element);
                    }
                }
                yield combined;
            }
            case CLAIMS -> new JsonArray();
        };
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : source) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            if (tab == Tab.TRADE && !pendingTradeId.isBlank() && !eligibleForPendingTrade(value)) {
                continue;
            }
            result.add(value);
        }
        return result;
    }
    /**
     * Returns null for an empty list. Otherwise the stored index is clamped into range, so a stale
     * index selects the last row.
     */
    private JsonObject selectedEntry() {
        List<JsonObject> values = entries();
        return values.isEmpty() ? null : values.get(clamp(selected, 0, values.size() - 1));
    }
    /**
     * The title is the translated species name with its level, decoded from the entry's pokemon
     * object.
     */
    private String entryTitle(JsonObject value) {
        CobbleTrainerData.PokemonSlot pokemon = pokemon(value);
        return PokeMartRuntimeScreen.tr("text.cobble_npc.pokemon_level", speciesName(pokemon), pokemon.level()).getString();
    }
    private String entrySubtitle(JsonObject value) {
        return switch (tab) {
            case MART -> PokeMartRuntimeScreen.amount(value, "price", "0") + "  ·  " + PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.stock", PokeMartRuntimeScreen.integer(value, "runtimeStock", -1) < 0 ? PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.unlimited").getString() : PokeMartRuntimeScreen.integer(value, "runtimeStock", -1)).getString();
            case TRADE -> pendingTradeId.isBlank()
                    ? PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.trade_requires", speciesName(tradeRequest(value).editorTemplate())).getString()
                    : string(value, "location", "");
            case AUCTION -> PokeMartRuntimeScreen.amount(value, "currentBid", "0") + "  ·  " + string(value, "seller", "");
            case SELL -> isSellListing(value)
                    ? PokeMartRuntimeScreen.tr("screen.cobble_npc.pokemart.runtime.active_listing", PokeMartRuntimeScreen.amount(value, "currentBid", "0")).getString()
                    : string(value, "location", "");
            case CLAIMS -> "";
        };
    }
    private CobbleTrainerData.PokemonSlot pokemon(JsonObject value) { return PokeMartJsonCodec.pokemonFromJson(object(value, "pokemon")); }
    /**
     * Shows the species index's display name, or the raw species id when the index has no entry
     * for it.
     */
    private String speciesName(CobbleTrainerData.PokemonSlot pokemon) {
        CobbleNpcSpeciesIndex.Entry entry = CobbleNpcSpeciesIndex.get().byId(pokemon.species());
        return entry == null ? pokemon.species() : entry.display();
    }

    /**
     * Each role enables a fixed set of tabs. Sales shows only the mart, trade only trading, and
     * auction shows auction, sell and claims.
     */
    private boolean enabled(Tab value) {
        return switch (role()) {
            case SALES -> value == Tab.MART;
            case TRADE -> value == Tab.TRADE;
            case AUCTION -> value == Tab.AUCTION || value == Tab.SELL || value == Tab.CLAIMS;
        };
    }

    /**
     * Enabled tabs are returned in the declaration order of Tab, which is also the order of the
     * tab buttons.
     */
    private List<Tab> visibleTabs() {
        List<Tab> result = new ArrayList<>();
        for (Tab value : Tab.values()) {
            if (enabled(value)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Both a listingId and sellerOwn are needed. Owned Pokémon rows carry no listingId, so in the
     * sell tab they never count as listings.
     */
    private boolean isSellListing(JsonObject value) {
        return value != null && value.has("listingId") && bool(value, "sellerOwn", false);
    }

    /**
     * Finds the pending offer by tradeId among the snapshot's trades. It returns null when nothing
     * is pending or the offer is no longer present.
     */
    private JsonObject selectedTradeOffer() {
        if (pendingTradeId.isBlank()) {
            return null;
        }
        for (JsonElement element : array(snapshot, "trades")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            if (pendingTradeId.equals(string(value, "tradeId", ""))) {
                return value;
            }
        }
        return null;
    }

    /**
     * A missing offer yields the default request, so callers such as the trade subtitle always get
     * a request object.
     */
    private PokeMartDocument.PokemonRequest tradeRequest(JsonObject offer) {
        return offer == null
                ? PokeMartDocument.PokemonRequest.defaults()
                : PokeMartJsonCodec.requestFromJson(object(offer, "request"));
    }

    private boolean eligibleForPendingTrade(JsonObject ownedPokemon) {
        return eligibleForTrade(selectedTradeOffer(), ownedPokemon);
    }

    private boolean hasEligiblePokemon(JsonObject offer) {
        if (offer == null) {
            return false;
        }
        for (JsonElement element : array(snapshot, "ownedPokemon")) {
            if (element.isJsonObject() && eligibleForTrade(offer, element.getAsJsonObject())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An owned Pokémon qualifies only when its entry has tradeAllowed and the offer's decoded
     * request matches its decoded Pokémon.
     */
    private boolean eligibleForTrade(JsonObject offer, JsonObject ownedPokemon) {
        return offer != null && ownedPokemon != null && bool(ownedPokemon, "tradeAllowed", false)
                && tradeRequest(offer).matches(pokemon(ownedPokemon));
    }
    /**
     * Parses the incoming JSON, and any parse failure or non-object result becomes an empty
     * object. replace swaps the whole snapshot. Otherwise each top-level key is deep-copied over
     * the old value, and keys not sent keep their previous contents.
     */
    private void readSnapshot(String json, boolean replace) {
        JsonObject incoming;
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
            incoming = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            incoming = new JsonObject();
        }
        if (replace) {
            snapshot = incoming;
            guiLayout = null;
            guiLayoutWidth = -1;
            guiLayoutHeight = -1;
        } else {
            for (Map.Entry<String, JsonElement> entry : incoming.entrySet()) {
                snapshot.add(entry.getKey(), entry.getValue().deepCopy());
            }
            // A new guiJson means the layout definition changed, so the cached layout is dropped
            // and rebuilt on the next init or render.
            if (incoming.has("guiJson")) {
                guiLayout = null;
                guiLayoutWidth = -1;
                guiLayoutHeight = -1;
            }
        }
        // A pending trade whose offer disappeared from the merged trades is dropped, which returns
        // the tab to its offer list.
        if (!pendingTradeId.isBlank() && selectedTradeOffer() == null) {
            pendingTradeId = "";
        }
        pageOffset = Math.max(0, integer(snapshot, "pageOffset", 0));
        pageTotal = Math.max(0, integer(snapshot, "pageTotal", 0));
        // A search request that is still counting down is kept, and its query starts from the
        // first page.
        if (searchDebounceTicks > 0) {
            pageOffset = 0;
        } else {
            searchDebounceTicks = -1;
        }
        // If the role changed and the current tab is no longer enabled, the first enabled tab is
        // used instead.
        List<Tab> visible = visibleTabs();
        if (!enabled(tab)) {
            tab = visible.isEmpty() ? Tab.MART : visible.get(0);
        }
    }
    private Button addButton(int x, int y, int w, Component text, Button.OnPress action) {
        return addButton(x, y, w, 20, text, action);
    }
    /**
     * Enforces a minimum size of 18 by 16 pixels and registers the button as a renderable widget.
     */
    private Button addButton(int x, int y, int w, int h, Component text, Button.OnPress action) {
        Button button = DrmEditorUi.button(x, y, Math.max(18, w), Math.max(16, h), text, action);
        addRenderableWidget(button);
        return button;
    }

    private Button addComponentButton(
            PokeMartGuiLayout.Element owner,
            int x,
            int y,
            int w,
            int h,
            Component text,
            Button.OnPress action
    ) {
        return addComponentButton(owner, x, y, w, h, text, () -> false, action);
    }

    private Button addComponentButton(
            PokeMartGuiLayout.Element owner,
            int x,
            int y,
            int w,
            int h,
            Component text,
            BooleanSupplier selected,
            Button.OnPress action
    ) {
        Button button;
        // The layout chooses per element between a vanilla button and a palette button drawn with
        // the layout's colours.
        if (guiLayout.vanillaButton(owner)) {
            button = Button.builder(text, action)
                    .bounds(x, y, Math.max(18, w), Math.max(16, h))
                    .build();
        } else {
            boolean tabs = "cobble_npc:pokemart_tabs".equals(owner.type());
            // Colours are read once when the button is created. The suppliers return those fixed
            // values until init builds new buttons.
            int fill = owner.color(tabs ? "inactiveTabColor" : "buttonFillColor", tabs ? -15130325 : -14670547);
            // Only tabs get a distinct highlighted fill. Other buttons use their normal fill for
            // both states.
            int selectedFill = owner.color(tabs ? "activeTabColor" : "buttonFillColor", tabs ? -13877158 : fill);
            int border = owner.color(tabs ? "tabBorderColor" : "buttonBorderColor", -12037793);
            int textColor = owner.color(tabs ? "tabTextColor" : "buttonTextColor", -2564632);
            button = DrmEditorUi.paletteButton(
                    guiLayout.renderProfile(),
                    x,
                    y,
                    w,
                    h,
                    text,
                    () -> fill,
                    () -> selectedFill,
                    () -> border,
                    () -> textColor,
                    selected,
                    action);
        }
        addRenderableWidget(button);
        return button;
    }
    private EditBox field(int x, int y, int w, int max, String value) {
        return field(x, y, w, 20, max, value);
    }
    /**
     * The maximum length is set before the value, so a longer initial value is cut to fit when it
     * is assigned.
     */
    private EditBox field(int x, int y, int w, int h, int max, String value) {
        EditBox field = DrmEditorUi.textField(font, guiLayout.renderProfile(), x, y, Math.max(40, w), Math.max(16, h), Component.empty());
        field.setMaxLength(max);
        field.setValue(value == null ? "" : value);
        addRenderableWidget(field);
        return field;
    }
    /**
     * Assumes 20 ticks per second. For example, 90000 ticks is 4500 seconds, shown as 1 hour 15
     * minutes. Negative input counts as zero, and under an hour only minutes are shown.
     */
    private String formatTicks(long ticks) {
        long seconds = Math.max(0L, ticks / 20L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        return hours > 0
                ? PokeMartRuntimeScreen.tr("text.cobble_npc.duration.hours_minutes", hours, minutes).getString()
                : PokeMartRuntimeScreen.tr("text.cobble_npc.duration.minutes", minutes).getString();
    }
    private static Component tr(String key, Object... args) { return Component.translatable(key, args); }
    private String string(String key, String fallback) { return string(snapshot, key, fallback); }
    private boolean bool(String key, boolean fallback) { return bool(snapshot, key, fallback); }
    private static JsonObject object(JsonObject root, String key) {
        return PokeMartJsonCodec.object(root, key);
    }
    private static JsonArray array(JsonObject root, String key) {
        return PokeMartJsonCodec.array(root, key);
    }
    private static String string(JsonObject root, String key, String fallback) { return PokeMartJsonCodec.string(root, key, fallback); }
    /**
     * Reads the raw string amount and passes it through the amount formatter, so fallbacks such as
     * "0" are formatted too.
     */
    private static String amount(JsonObject root, String key, String fallback) { return PokeMartAmountFormatter.format(string(root, key, fallback)); }
    /**
     * A snapshot without a role is treated as a sales merchant.
     */
    private PokeMartRole role() { return PokeMartRole.fromId(string("role", PokeMartRole.SALES.id())); }
    private static int integer(JsonObject root, String key, int fallback) { return PokeMartJsonCodec.integer(root, key, fallback); }
    private static boolean bool(JsonObject root, String key, boolean fallback) { return PokeMartJsonCodec.bool(root, key, fallback); }
    /**
     * Falls back when the key is absent or the value cannot be read as a long.
     */
    private static long longValue(JsonObject root, String key, long fallback) { try { return root.has(key) ? root.get(key).getAsLong() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Lower bound wins when the range is empty. For example, clamp(3, 0, -1) returns 0, which the
     * selection code relies on for empty lists.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    private record DetailMetrics(int speciesY, int levelY, int shinyY, int contentY) {}

    /**
     * Rectangle with a line capacity of one per 12 pixels, at least 1. contains uses half-open
     * bounds and is false for zero height.
     */
    private record DescriptionViewport(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        int visibleLines() { return Math.max(1, height / 12); }
        boolean contains(double mouseX, double mouseY) {
            return height > 0 && mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }

    /**
     * Declaration order sets the order of the tab buttons, and each constant holds the translation
     * key of its label.
     */
    private enum Tab {
        MART("screen.cobble_npc.pokemart.runtime.tab.mart"),
        TRADE("screen.cobble_npc.pokemart.runtime.tab.trade"),
        AUCTION("screen.cobble_npc.pokemart.runtime.tab.auction"),
        SELL("screen.cobble_npc.pokemart.runtime.tab.sell"),
        CLAIMS("screen.cobble_npc.pokemart.runtime.tab.claims");
        private final String key;
        Tab(String key) { this.key = key; }
    }
}
