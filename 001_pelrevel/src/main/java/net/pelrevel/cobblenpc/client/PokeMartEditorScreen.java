/*
 * Edits a Pokemart document (a sales catalog, a list of Pokémon trades or an auction policy,
 * depending on its role) and can bind it to an NPC entity or save it as server JSON. The loaded
 * document is copied into the products and trades lists. init() rebuilds every widget from the
 * document for the current tab, and the commit methods read those widgets back into new immutable
 * records through the document's with* methods. Because of this, every edit that changes structure
 * commits first and then calls init(); otherwise typed text would be lost. Load, save and apply
 * requests go out through DochiGameEditorNetwork under the kind "cobble_npc:pokemart", and the
 * server's replies come back through the ServerJsonClientReceiver callbacks. Drawing and mouse
 * input share one scale factor that maps screen pixels to editor coordinates.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.cobblenpc.pokemart.PokeMartDocument;
import net.pelrevel.cobblenpc.pokemart.PokeMartJsonCodec;
import net.pelrevel.cobblenpc.pokemart.PokeMartRole;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.ConditionEditorOpenRequest;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Receives server JSON callbacks for every kind, so each callback first checks that the kind is
 * "cobble_npc:pokemart" before it touches editor state.
 */
public final class PokeMartEditorScreen extends Screen implements ServerJsonClientReceiver {
    private static final int TOP = 52;
    private static final int ROW_H = 24;
    private static final int JSON_ROW_H = 22;

    /**
     * Holds -1 when the screen was opened without an NPC. Any non-negative value turns on the
     * Apply and Clear NPC buttons, sends the Editors button back to the NPC apply screen and
     * narrows the title area.
     */
    private final int entityId;
    /**
     * Working copies of the document's products and trades. Edits change these lists and then
     * write them back with withProducts or withTrades, so the lists and the document must be kept
     * in step.
     */
    private final List<PokeMartDocument.Product> products = new ArrayList<>();
    private final List<PokeMartDocument.TradeOffer> trades = new ArrayList<>();
    /**
     * File paths last sent by the server, sorted. The search text and the current folder of
     * jsonBrowser filter them when the load flyout lists its entries.
     */
    private final List<String> serverEntries = new ArrayList<>();
    /**
     * Widgets are sorted into these two lists by trackWidget, depending on addingModalWidgets.
     * Base widgets are made inactive while a flyout is open, and each list is drawn in its own
     * layer of the modal rendering.
     */
    private final List<AbstractWidget> baseWidgets = new ArrayList<>();
    private final List<AbstractWidget> modalWidgets = new ArrayList<>();
    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    private final EditorConditionPanel interactionPanel = new EditorConditionPanel();
    private PokeMartDocument document;
    private Tab tab = Tab.GENERAL;
    /**
     * An index into products, not into the filtered list. Row indices from the label list are
     * mapped through filteredProducts() before they are stored here.
     */
    private int selectedProduct;
    private int productScroll;
    private int selectedTrade;
    private int tradeScroll;
    private int selectedJson;
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();
    private int jsonScroll;
    private boolean jsonScrollbarDragging;
    private int jsonScrollbarGrabOffsetY;
    /**
     * The server path that Save writes to. A blank value means the document has no file yet, and
     * save() then builds a name from the mart id.
     */
    private String currentPath = "";
    private String status = "";
    private final DrmLabelList productLabels = new DrmLabelList();
    private final DrmLabelList tradeLabels = new DrmLabelList();
    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private boolean loadOpen;
    private boolean saveAsOpen;
    /**
     * Stops repeat list requests while the load flyout stays open, because init() runs
     * addLoadWidgets, and with it requestList, on every rebuild. openLoad resets this flag so each
     * opening fetches a fresh list.
     */
    private boolean listRequested;
    private EditBox martId;
    private EditBox displayName;
    private EditBox currencyId;
    private EditBox currencyNbt;
    private EditBox guiJsonPath;
    private EditBox productSearch;
    private EditBox tradeSearch;
    private EditBox productId;
    private EditBox price;
    private EditorRichTextWidget description;
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);
    private EditBox initialStock;
    private EditBox maximumStock;
    private EditBox restockAmount;
    private EditBox restockTicks;
    private EditBox tradeId;
    private EditorRichTextWidget tradeDescription;
    private EditBox requestMinLevel;
    private EditBox requestMaxLevel;
    private EditBox tradeInitialStock;
    private EditBox tradeMaximumStock;
    private EditBox tradeRestockAmount;
    private EditBox tradeRestockTicks;
    private EditBox houseId;
    private EditBox maxListings;
    private EditBox durationMinutes;
    private EditBox listingFee;
    private EditBox saleTax;
    private EditBox minimumIncrement;
    private EditBox jsonSearch;
    private EditBox jsonName;
    /**
     * Set only while init() builds the flyout's widgets, so that trackWidget files them as modal
     * widgets.
     */
    private boolean addingModalWidgets;

    /**
     * The mode is trimmed and lower-cased, so " Create_New " acts as "create_new". Any mode other
     * than create_new or use_default loads the NPC's bound document, or defaults when there is no
     * NPC. "load_existing" also opens the load flyout straight away, on top of that loaded
     * document.
     */
    public PokeMartEditorScreen(LivingEntity npc, String sourceMode) {
        super(Component.translatable("screen.cobble_npc.pokemart.editor.title"));
        this.entityId = npc == null ? -1 : npc.getId();
        String mode = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);
        if ("create_new".equals(mode)) {
            load(PokeMartDocument.empty());
        } else if ("use_default".equals(mode)) {
            load(PokeMartDocument.defaults());
        } else if (npc != null) {
            load(OptionalNpcClientBindings.pokeMart(npc).document());
        } else {
            load(PokeMartDocument.defaults());
        }
        this.loadOpen = "load_existing".equals(mode);
    }

    @Override protected void init() {
        textEditing.reset();
        // Clearing focus and both tracking lists before the rebuild stops a removed widget from
        // keeping focus or staying in either render list.
        clearWidgets(); setFocused(null); baseWidgets.clear(); modalWidgets.clear(); addingModalWidgets = false;
        // Every field reference goes back to null so that the commit methods, which treat null as
        // "not shown", never read a widget left over from another tab.
        clearFields();
        addTopbar(); addCategoryWidgets();
        // A role change can leave the current tab invalid, for example CATALOG after switching to
        // TRADE, so the screen falls back to GENERAL.
        if (!tabEnabled(tab)) tab = Tab.GENERAL;
        switch (tab) { case GENERAL -> addGeneralWidgets(); case CATALOG -> addCatalogWidgets(); case TRADES -> addTradeWidgets(); case AUCTION -> addAuctionWidgets(); }
        addingModalWidgets = true;
        // The finally block resets the flag even if building the flyout throws, so later widgets
        // are not filed as modal by mistake.
        try { if (loadOpen) { addLoadWidgets(); requestList(); } else if (saveAsOpen) addSaveAsWidgets(); }
        finally { addingModalWidgets = false; }
        // The base widgets still exist behind the flyout, so they are only made inactive. That
        // keeps them drawn but unclickable.
        if (loadOpen || saveAsOpen) for (AbstractWidget widget : baseWidgets) widget.active = false;
    }

    private void clearFields() { martId = displayName = currencyId = currencyNbt = guiJsonPath = productSearch = tradeSearch = productId = price = null; description = tradeDescription = null; initialStock = maximumStock = restockAmount = restockTicks = requestMinLevel = requestMaxLevel = null; tradeId = null; tradeInitialStock = tradeMaximumStock = tradeRestockAmount = tradeRestockTicks = houseId = maxListings = durationMinutes = listingFee = saleTax = minimumIncrement = jsonSearch = jsonName = null; }

    private void addTopbar() {
        DrmEditorUi.addNavigation(this, this::toolbar, this::commitVisible);
        // Commits the visible tab before leaving. With an NPC, onClose clears the preview before
        // the NPC apply screen opens. Without one, the preview is cleared directly before the
        // screen goes back to the local editor list.
        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("screen.cobble_npc.pokemart.editor.editors"), b -> { commitVisible(); if (entityId >= 0) { onClose(); DochiGameEditorClient.returnToNpcApplyScreen(entityId); } else { preview.clear(); DochiGameEditorClient.returnToLocalEditorSelectScreen(); } });
        // Clears currentPath as well as the document, so a later Save builds a new file name from
        // the empty document's id instead of overwriting the file that was loaded before.
        toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, tr("screen.cobble_npc.pokemart.editor.create_new"), b -> { load(PokeMartDocument.empty()); currentPath=""; closeOverlays(); status=tr("screen.cobble_npc.pokemart.status.new").getString(); init(); });
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("screen.cobble_npc.pokemart.editor.load"), b -> openLoad());
        toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.pokemart.editor.save"), b -> save(false));
        toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("screen.cobble_npc.pokemart.editor.save_as"), b -> save(true));
        // Reset replaces the document with the defaults but keeps currentPath, so the next Save
        // writes the defaults over the current file.
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.pokemart.editor.reset"), b -> { load(PokeMartDocument.defaults()); closeOverlays(); init(); });
        // Both buttons are placed from the right edge of the editor and exist only for an
        // NPC-bound screen. Clear sends the action "clear" with an empty JSON object as its
        // payload.
        if (entityId >= 0) { int right = editorWidth() - 16; button(right - 150, 16, 92, tr("screen.cobble_npc.pokemart.editor.apply_npc"), b -> applyToNpc()); button(right - 52, 16, 52, tr("screen.cobble_npc.pokemart.editor.clear_npc"), b -> DochiGameEditorNetwork.editorAction("cobble_npc:pokemart".toString(), entityId, "clear", "{}")); }
    }

    /**
     * Adds one selection button for each tab that the current role allows, 28 pixels apart,
     * starting at y 92. The GENERAL tab is always listed first.
     */
    private void addCategoryWidgets() { Layout layout=layout(); int x=layout.categoryX()+10,width=layout.categoryW()-20,y=92; for (Tab value : Tab.values()) if (tabEnabled(value)) { trackWidget(DrmEditorUi.selectionButton(x,y,width,20,categoryText(value),()->tab==value,b->switchTab(value))); y+=28; } }

    private void addGeneralWidgets() {
        // The label column is a third of the inner width, clamped to 88–112, and the field gets
        // the rest, clamped to 120–220. For a section 400 wide: (400−24)/3 = 125, clamped to 112,
        // and the field is 400−24−112 = 264, clamped to 220.
        GeneralLayout layout=generalLayout(); GeneralSection identity=layout.identity(); int padding=12; int identityLabelW=Math.min(112,Math.max(88,(identity.width()-padding*2)/3)); int identityFieldW=Math.min(220,Math.max(120,identity.width()-padding*2-identityLabelW));
        martId=field(identity.x()+padding+identityLabelW,identity.y()+34,identityFieldW,64,document.id()); displayName=field(identity.x()+padding+identityLabelW,identity.y()+64,identityFieldW,96,document.displayName());
        // Three role switches share the inner width with 20-pixel gaps, each at least 64 wide.
        // Each switch reads the document's role through its supplier, and choosing one goes
        // through selectRole, which rebuilds the screen.
        GeneralSection role=layout.role(); int roleGap=20,roleInnerW=role.width()-padding*2,roleW=Math.max(64,(roleInnerW-roleGap*2)/3),roleX=role.x()+padding,roleY=role.y()+34; Button sales=switchButton(roleX,roleY,roleW,tr("screen.cobble_npc.pokemart.general.role.sales"),()->document.role()==PokeMartRole.SALES,b->selectRole(PokeMartRole.SALES)); Button trade=switchButton(roleX+sales.getWidth()+roleGap,roleY,roleW,tr("screen.cobble_npc.pokemart.general.role.trade"),()->document.role()==PokeMartRole.TRADE,b->selectRole(PokeMartRole.TRADE)); switchButton(trade.getX()+trade.getWidth()+roleGap,roleY,roleW,tr("screen.cobble_npc.pokemart.general.role.auction"),()->document.role()==PokeMartRole.AUCTION,b->selectRole(PokeMartRole.AUCTION));
        // The currency section exists only when the role uses currency. For the drm and item
        // providers the id field is 28 pixels narrower to make room for a find button. An NBT
        // field, up to 32768 characters, is added only for item currency.
        GeneralSection currency=layout.currency(); if(currency!=null){ int currencyLabelW=Math.min(112,Math.max(88,(currency.width()-padding*2)/3)); int currencyFieldW=Math.min(220,Math.max(120,currency.width()-padding*2-currencyLabelW)); int currencyX=currency.x()+padding+currencyLabelW; contentButton(currencyX,currency.y()+34,currencyFieldW,currencyProviderText(document.currency()),b->openCurrencyProvider()); boolean canFindCurrency="drm".equals(document.currency().provider())||"item".equals(document.currency().provider()); int currencyIdWidth=currencyFieldW-(canFindCurrency?28:0); currencyId=field(currencyX,currency.y()+64,currencyIdWidth,64,document.currency().id()); if(canFindCurrency) trackWidget(EditorControlUi.findButton(currencyX+currencyIdWidth+4,currency.y()+63,tr("drm".equals(document.currency().provider())?"screen.cobble_npc.pokemart.currency.find_drm":"screen.cobble_npc.pokemart.currency.find_item"),b->{if("drm".equals(document.currency().provider()))openDrmCurrencyPicker();else openItemCurrencyPicker();})); if("item".equals(document.currency().provider())) currencyNbt=field(currencyX,currency.y()+94,currencyFieldW,32768,document.currency().itemNbt()); }
        GeneralSection runtimeGui=layout.runtimeGui(); int guiLabelW=120,guiActionW=84,guiFieldW=Math.min(360,Math.max(160,runtimeGui.width()-padding*2-guiLabelW-guiActionW-8)),guiFieldX=runtimeGui.x()+padding+guiLabelW; guiJsonPath=field(guiFieldX,runtimeGui.y()+34,guiFieldW,160,document.guiJsonPath()); button(guiFieldX+guiFieldW+8,runtimeGui.y()+34,guiActionW,tr("screen.cobble_npc.pokemart.editor.edit_ui"),b->openGuiMaker());
        // The panel gets two callbacks: the first commits the general fields and rebuilds the
        // screen, the second only commits. Its height is at least 150, whatever space is left.
        GeneralSection conditions=layout.conditions(); interactionPanel.build(this,font,conditions.x()+padding,conditions.y()+24,conditions.width()-padding*2,Math.max(150,editorHeight()-conditions.y()-48),editorWidth(),editorHeight(),renderScale(),this::trackWidget,()->{commitGeneral();init();},this::commitGeneral);
    }

    private void addCatalogWidgets() {
        // When labels are edited as a group, the new list is checked for duplicate product ids. A
        // repeat gets "_n", with n counting up from 2, added to its id cut to at most 54
        // characters. Ids a, a, a become a, a_2, a_3. Clicking a row commits the current product
        // before changing the selection. With no products the method returns early, so the
        // inspector fields stay null.
        CatalogLayout layout=catalogLayout(); int leftX=layout.leftX(),leftW=layout.leftW(),rightX=layout.rightX(),rightW=layout.rightW(); productSearch=field(leftX+12,112,leftW-24,96,""); productSearch.setHint(tr("screen.cobble_npc.pokemart.catalog.search")); productSearch.setResponder(v->{productScroll=0; productLabels.reset();}); int bottom=138; button(leftX+12,bottom,76,tr("screen.cobble_npc.pokemart.catalog.add"),b->addProduct()); button(leftX+96,bottom,76,tr("screen.cobble_npc.pokemart.catalog.duplicate"),b->duplicateProduct()); button(leftX+180,bottom,76,tr("dochi.common.delete"),b->removeProduct()).active=productLabels.anyChecked(); configureCatalogLabels(); productLabels.editing("cobble.products",products,this::commitProduct,values->{HashSet<String> ids=new HashSet<>(); products.clear(); for(PokeMartDocument.Product product:values){String id=product.productId(); int n=2; while(!ids.add(id)) id=product.productId().substring(0,Math.min(54,product.productId().length()))+"_"+n++; products.add(new PokeMartDocument.Product(id,product.pokemon(),product.description(),product.price(),product.initialStock(),product.maxStock(),product.restockAmount(),product.restockIntervalTicks(),product.descriptionStyles()));} document=document.withProducts(products); preview.clear(); init();},256); productLabels.bind(this,widget->trackWidget(widget),tr("screen.cobble_npc.pokemart.catalog.products"),index->{commitProduct(); selectedProduct=filteredProducts().get(index); init();}); if(products.isEmpty())return;
        // The selection is clamped here because a delete or a newly loaded document can leave it
        // past the end of the list.
        selectedProduct=clamp(selectedProduct,0,products.size()-1); PokeMartDocument.Product value=products.get(selectedProduct); contentButton(rightX+12,editorHeight()-76,rightW-24,tr("screen.cobble_npc.pokemart.catalog.show_pokemon"),b->openPokemonEditor());
        int fieldX=rightX+12,fieldW=rightW-24; productId=field(fieldX,140,fieldW,64,value.productId()); price=field(fieldX,184,fieldW,31,value.price().toString());
        // The description is registered with the text style controller, which handles its style
        // editing. The stock fields split the width into two halves with a 12-pixel gap. For
        // rightW 316, fieldW is 292 and each half is (292−12)/2 = 140.
        description=textEditing.register(trackWidget(new EditorRichTextWidget(font,fieldX,228,fieldW,18,tr("screen.cobble_npc.pokemart.catalog.description"),512,value.description(),value.descriptionStyles()))); int half=(fieldW-12)/2; initialStock=field(fieldX,292,half,8,Integer.toString(value.initialStock())); maximumStock=field(fieldX+half+12,292,fieldW-half-12,8,Integer.toString(value.maxStock())); restockAmount=field(fieldX,342,half,8,Integer.toString(value.restockAmount())); restockTicks=field(fieldX+half+12,342,fieldW-half-12,10,Integer.toString(value.restockIntervalTicks()));
    }

    private void addTradeWidgets() {
        // Unlike the catalog tab, these buttons sit at a fixed distance from the bottom of the
        // editor. Remove deletes only the selected trade, not the checked rows.
        CatalogLayout layout=catalogLayout(); int leftX=layout.leftX(),leftW=layout.leftW(),rightX=layout.rightX(),rightW=layout.rightW(); tradeSearch=field(leftX+12,112,leftW-24,96,""); tradeSearch.setHint(tr("screen.cobble_npc.pokemart.trade.search")); tradeSearch.setResponder(v->{tradeScroll=0; tradeLabels.reset();}); int bottom=editorHeight()-52; button(leftX+12,bottom,76,tr("screen.cobble_npc.pokemart.catalog.add"),b->addTrade()); button(leftX+96,bottom,76,tr("screen.cobble_npc.pokemart.catalog.duplicate"),b->duplicateTrade()); button(leftX+180,bottom,76,tr("screen.cobble_npc.pokemart.catalog.remove"),b->removeTrade()); if(trades.isEmpty())return;
        // The level fields take at most 3 characters. The shiny button shows the current request
        // policy, and the two editor buttons open the offered or the requested Pokémon in the slot
        // editor.
        selectedTrade=clamp(selectedTrade,0,trades.size()-1); PokeMartDocument.TradeOffer value=trades.get(selectedTrade); int fieldX=rightX+12,fieldW=rightW-24; tradeId=field(fieldX,140,fieldW,64,value.tradeId()); tradeDescription=textEditing.register(trackWidget(new EditorRichTextWidget(font,fieldX,184,fieldW,18,tr("screen.cobble_npc.pokemart.catalog.description"),512,value.description(),value.descriptionStyles()))); int half=(fieldW-12)/2; requestMinLevel=field(fieldX,244,half,3,Integer.toString(value.request().minLevel())); requestMaxLevel=field(fieldX+half+12,244,fieldW-half-12,3,Integer.toString(value.request().maxLevel())); tradeInitialStock=field(fieldX,294,half,8,Integer.toString(value.initialStock())); tradeMaximumStock=field(fieldX+half+12,294,fieldW-half-12,8,Integer.toString(value.maxStock())); tradeRestockAmount=field(fieldX,344,half,8,Integer.toString(value.restockAmount())); tradeRestockTicks=field(fieldX+half+12,344,fieldW-half-12,10,Integer.toString(value.restockIntervalTicks())); contentButton(fieldX,382,fieldW,tradeShinyText(value.request()),b->cycleTradeShinyPolicy()); contentButton(fieldX,editorHeight()-100,fieldW,tr("screen.cobble_npc.pokemart.trade.edit_offered"),b->openTradePokemonEditor(false)); contentButton(fieldX,editorHeight()-76,fieldW,tr("screen.cobble_npc.pokemart.trade.edit_requested"),b->openTradePokemonEditor(true));
    }

    /**
     * The policy is split into two columns with a 24-pixel gap, and each field is clamped to
     * 120–220 wide after a 170-pixel label. The three switches read their flags from the policy
     * captured here. Each one calls toggleAuctionFlag with index 0 for buyout, 1 for shiny or 2
     * for legendary, and the rebuild that follows refreshes the captured policy.
     */
    private void addAuctionWidgets() { PokeMartDocument.AuctionPolicy value=document.auction(); Layout layout=layout(); int innerX=layout.contentX()+24,innerW=layout.contentW()-48,gap=24,columnW=(innerW-gap)/2,right=innerX+columnW+gap,labelW=170,fieldW=Math.max(120,Math.min(220,columnW-labelW)); houseId=field(innerX+labelW,110,fieldW,64,value.houseId()); maxListings=field(innerX+labelW,144,fieldW,3,Integer.toString(value.maxListingsPerPlayer())); durationMinutes=field(innerX+labelW,178,fieldW,5,Integer.toString(value.durationMinutes())); listingFee=field(right+labelW,110,fieldW,31,value.listingFee().toString()); saleTax=field(right+labelW,144,fieldW,3,Integer.toString(value.saleTaxPercent())); minimumIncrement=field(right+labelW,178,fieldW,31,value.minimumBidIncrement().toString()); int switchGap=20,switchW=(innerW-switchGap*2)/3; Button buyout=switchButton(innerX,238,switchW,tr("screen.cobble_npc.pokemart.auction.allow_buyout"),value::allowBuyout,b->toggleAuctionFlag(0)); Button shiny=switchButton(innerX+buyout.getWidth()+switchGap,238,switchW,tr("screen.cobble_npc.pokemart.auction.allow_shiny"),value::allowShiny,b->toggleAuctionFlag(1)); switchButton(shiny.getX()+shiny.getWidth()+switchGap,238,switchW,tr("screen.cobble_npc.pokemart.auction.allow_legendary"),value::allowLegendary,b->toggleAuctionFlag(2)); }

    /**
     * Typing in the search box resets the folder query, the scroll position and the selection, so
     * the selection never points past the filtered list. Cancel closes the flyout and rebuilds the
     * screen.
     */
    private void addLoadWidgets() { EditorFlyoutUi.LoadLayout layout=EditorFlyoutUi.jsonLoadLayout(editorWidth(),editorHeight()); addJsonPathControls(layout); jsonSearch=field(layout.searchX(),layout.searchY(),layout.searchWidth(),96,""); jsonSearch.setHint(tr("screen.cobble_npc.pokemart.editor.search_json")); jsonSearch.setResponder(v->{jsonBrowser.queryChanged(); jsonScroll=0; selectedJson=0;}); button(layout.primaryX(),layout.footerY(),layout.primaryWidth(),tr("screen.cobble_npc.pokemart.editor.load_selected"),b->loadSelected()); button(layout.cancelX(),layout.footerY(),layout.cancelWidth(),tr("screen.cobble_npc.pokemart.editor.cancel"),b->{loadOpen=false; init();}); }

    /**
     * The name field starts with the current path, or with a name made from the mart id when the
     * document has never been saved. It takes focus so the user can type straight away.
     */
    private void addSaveAsWidgets() { EditorFlyoutUi.SaveAsLayout l=EditorFlyoutUi.jsonSaveAsLayout(editorWidth(),editorHeight()); jsonName=field(l.nameX(),l.nameY(),l.nameWidth(),128,currentPath.isBlank()?safeName(document.id()):currentPath); button(l.primaryX(),l.footerY(),l.primaryWidth(),tr("screen.cobble_npc.pokemart.editor.save"),b->commitSaveAs()); button(l.cancelX(),l.footerY(),l.cancelWidth(),tr("screen.cobble_npc.pokemart.editor.cancel"),b->{saveAsOpen=false; init();}); setFocused(jsonName); }

    /**
     * Does nothing while a flyout is open. openLoad and save both commit before they open one, and
     * the base fields cannot be edited behind it.
     */
    private void commitVisible() { if (loadOpen || saveAsOpen) return; switch(tab){case GENERAL->commitGeneral(); case CATALOG->commitProduct(); case TRADES->commitTrade(); case AUCTION->commitAuction();} }
    /**
     * currencyId is null when the role uses no currency, and the stored currency is then kept. The
     * NBT value is read only when its field exists. The role is never read from a field, because
     * selectRole changes it directly. The interaction conditions come from the panel.
     */
    private void commitGeneral() { if(martId==null)return; PokeMartDocument.Currency currency=document.currency(); if(document.role().usesCurrency()&&currencyId!=null) currency=new PokeMartDocument.Currency(currency.provider(),currencyId.getValue(),currencyNbt==null?currency.itemNbt():currencyNbt.getValue()); document=document.withGeneral(martId.getValue(),displayName.getValue(),document.role(),currency).withGuiJsonPath(guiJsonPath==null?document.guiJsonPath():guiJsonPath.getValue()).withInteractionConditions(interactionPanel.result()); }
    /**
     * Commits the typed general fields before changing the role, because the rebuild that follows
     * recreates them from the document.
     */
    private void selectRole(PokeMartRole role){commitGeneral();document=document.withRole(role);tab=Tab.GENERAL;closeOverlays();init();}
    /**
     * Choosing the provider that is already selected does nothing. A new provider resets the
     * currency: id "minecraft:emerald" for item, "balance" for the others, and empty NBT. Then the
     * picker that matches the new provider opens.
     */
    private void openCurrencyProvider(){commitGeneral();List<EditorChoiceMenu.Option>options=List.of(new EditorChoiceMenu.Option("drm",tr("screen.cobble_npc.pokemart.currency.provider_drm").getString()),new EditorChoiceMenu.Option("item",tr("screen.cobble_npc.pokemart.currency.provider_item").getString()),new EditorChoiceMenu.Option("cobbledollars","CobbleDollars"));EditorChoiceMenu.open(this,font,options,document.currency().provider(),editorWidth(),editorHeight(),renderScale(),value->{if(value.equals(document.currency().provider()))return;PokeMartDocument.Currency currency=new PokeMartDocument.Currency(value,"item".equals(value)?"minecraft:emerald":"balance","");document=document.withGeneral(document.id(),document.displayName(),document.role(),currency);init();if("drm".equals(value))openDrmCurrencyPicker();else if("item".equals(value))openItemCurrencyPicker();});}
    /**
     * NoSuchMethodError is caught so that a runtime API without the currency picker shows a status
     * message instead of crashing. The callback updates the document and the status but does not
     * call init().
     */
    private void openDrmCurrencyPicker(){commitGeneral();try{boolean opened=DochiRpgMakerClientApi.openCurrencyPicker(this,document.currency().id(),true,id->{document=document.withGeneral(document.id(),document.displayName(),document.role(),new PokeMartDocument.Currency("drm",id,""));status=tr("screen.cobble_npc.pokemart.status.currency_selected",id).getString();});if(!opened)status=tr("screen.cobble_npc.pokemart.currency.common_picker_unavailable").getString();}catch(NoSuchMethodError unavailable){status=tr("screen.cobble_npc.pokemart.currency.common_picker_unavailable").getString();}}
    /**
     * Unlike the drm picker, this callback rebuilds the screen, so the id and NBT fields show the
     * chosen item.
     */
    private void openItemCurrencyPicker(){commitGeneral();DochiRpgMakerClientApi.openItemStackPicker(this,document.currency().id(),document.currency().itemNbt(),1,item->{document=document.withGeneral(document.id(),document.displayName(),document.role(),new PokeMartDocument.Currency("item",item.itemId(),item.nbt()));status=tr("screen.cobble_npc.pokemart.status.currency_selected",item.itemId()).getString();init();});}
    private void openInteractionConditions(){commitGeneral();closeOverlays();boolean opened=DochiRpgMakerClientApi.openConditionEditor(new ConditionEditorOpenRequest(tr("screen.cobble_npc.pokemart.conditions.title"),document.interactionConditions(),DochiPlatform.isModLoaded("ftbquests"),this,conditions->{document=document.withInteractionConditions(conditions);status=tr("screen.cobble_npc.pokemart.status.conditions_updated").getString();}));if(!opened)status=tr("screen.cobble_npc.pokemart.status.conditions_unavailable").getString();}
    private String interactionConditionSummary(){JsonObject group=document.interactionConditions();if(!DialogueConditionGroup.enabled(group))return tr("screen.cobble_npc.pokemart.conditions.off").getString();int count=DialogueConditionGroup.conditions(group).size();String modeKey="or".equals(DialogueConditionGroup.mode(group))?"screen.cobble_npc.pokemart.conditions.or":"screen.cobble_npc.pokemart.conditions.and";return tr(modeKey,count).getString();}
    /**
     * The product index is captured when the editor opens, and the callback replaces only the
     * Pokémon of the product at that index, keeping its other values. Committing first keeps text
     * typed into the inspector.
     */
    private void openPokemonEditor() { commitProduct(); if(products.isEmpty()||minecraft==null)return; int index=clamp(selectedProduct,0,products.size()-1); PokeMartDocument.Product product=products.get(index); minecraft.setScreen(new CobblePokemonSlotEditorScreen(this,product.pokemon(),replacement->{PokeMartDocument.Product current=products.get(index); products.set(index,new PokeMartDocument.Product(current.productId(),replacement,current.description(),current.price(),current.initialStock(),current.maxStock(),current.restockAmount(),current.restockIntervalTicks(),current.descriptionStyles())); document=document.withProducts(products); preview.clear();})); }
    /**
     * Changing the requested Pokémon keeps the level range. Its shiny policy becomes "required" if
     * the new template is shiny. Otherwise "forbidden" stays "forbidden" and any other policy
     * becomes "any", so unticking shiny on a required request turns it into "any".
     */
    private void openTradePokemonEditor(boolean requestedPokemon) { commitTrade(); if(trades.isEmpty()||minecraft==null)return; int index=clamp(selectedTrade,0,trades.size()-1); PokeMartDocument.TradeOffer trade=trades.get(index); CobbleTrainerData.PokemonSlot editorValue=requestedPokemon?trade.request().editorTemplate():trade.pokemon(); minecraft.setScreen(new CobblePokemonSlotEditorScreen(this,editorValue,replacement->{PokeMartDocument.TradeOffer current=trades.get(index); PokeMartDocument.TradeOffer updated; if(requestedPokemon){PokeMartDocument.PokemonRequest previous=current.request(); String shinyPolicy=replacement.shiny()?"required":("forbidden".equals(previous.shinyPolicy())?"forbidden":"any"); PokeMartDocument.PokemonRequest request=new PokeMartDocument.PokemonRequest(replacement.species(),replacement.form(),replacement.aspects(),shinyPolicy,previous.minLevel(),previous.maxLevel()); updated=new PokeMartDocument.TradeOffer(current.tradeId(),current.pokemon(),request,current.description(),current.initialStock(),current.maxStock(),current.restockAmount(),current.restockIntervalTicks(),current.descriptionStyles());} else updated=new PokeMartDocument.TradeOffer(current.tradeId(),replacement,current.request(),current.description(),current.initialStock(),current.maxStock(),current.restockAmount(),current.restockIntervalTicks(),current.descriptionStyles()); trades.set(index,updated); document=document.withTrades(trades); preview.clear();})); }
    /**
     * Opens the GUI maker with this screen as the parent. It passes the entity id, default
     * dialogue data, this editor's kind and the GUI JSON path already stored in the document.
     */
    private void openGuiMaker(){commitVisible();DochiRpgMakerClientApi.openGuiMaker(new GuiMakerOpenRequest(entityId,DialogueDocument.defaults(),"cobble_npc:pokemart",document.guiJsonPath(),this));}
    /**
     * Each value falls back to the old product's value when its widget is absent, and any number
     * that cannot be read keeps its old value. replaceChecked runs before the list update so that
     * a checked row stays checked after its record is replaced.
     */
    private void commitProduct(){if(products.isEmpty())return;int index=clamp(selectedProduct,0,products.size()-1);PokeMartDocument.Product old=products.get(index);PokeMartDocument.Product next=new PokeMartDocument.Product(text(productId,old.productId()),old.pokemon(),description==null?old.description():description.getValue(),price==null?old.price():amount(price),parseInt(initialStock,old.initialStock()),parseInt(maximumStock,old.maxStock()),parseInt(restockAmount,old.restockAmount()),parseInt(restockTicks,old.restockIntervalTicks()),description==null?old.descriptionStyles():description.styles());productLabels.replaceChecked(old,next);products.set(index,next);document=document.withProducts(products);}
    /**
     * The maximum level is raised to the minimum when it is lower. A minimum of 30 with a maximum
     * of 10 is saved as 30–30. The shiny policy and species are kept from the old request.
     */
    private void commitTrade(){if(trades.isEmpty())return;int index=clamp(selectedTrade,0,trades.size()-1);PokeMartDocument.TradeOffer old=trades.get(index);PokeMartDocument.PokemonRequest request=old.request();int minLevel=parseInt(requestMinLevel,request.minLevel());int maxLevel=parseInt(requestMaxLevel,request.maxLevel());if(maxLevel<minLevel)maxLevel=minLevel;PokeMartDocument.PokemonRequest updatedRequest=new PokeMartDocument.PokemonRequest(request.species(),request.form(),request.aspects(),request.shinyPolicy(),minLevel,maxLevel);PokeMartDocument.TradeOffer updated=new PokeMartDocument.TradeOffer(text(tradeId,old.tradeId()),old.pokemon(),updatedRequest,tradeDescription==null?old.description():tradeDescription.getValue(),parseInt(tradeInitialStock,old.initialStock()),parseInt(tradeMaximumStock,old.maxStock()),parseInt(tradeRestockAmount,old.restockAmount()),parseInt(tradeRestockTicks,old.restockIntervalTicks()),tradeDescription==null?old.descriptionStyles():tradeDescription.styles());trades.set(index,updated);document=document.withTrades(trades);}
    /**
     * Fields are only read when the auction tab is built, which houseId being non-null shows. The
     * fee and increment are parsed by PokeMartDocument.amount, and the three flags are kept, since
     * only toggleAuctionFlag changes them.
     */
    private void commitAuction() { if(houseId==null)return; PokeMartDocument.AuctionPolicy old=document.auction(); document=document.withAuction(new PokeMartDocument.AuctionPolicy(houseId.getValue(),parseInt(maxListings,old.maxListingsPerPlayer()),parseInt(durationMinutes,old.durationMinutes()),amount(listingFee),parseInt(saleTax,old.saleTaxPercent()),amount(minimumIncrement),old.allowBuyout(),old.allowShiny(),old.allowLegendary())); }

    /**
     * A tab that the current role does not allow is ignored. Otherwise the visible fields are
     * committed before the switch so that nothing typed is lost.
     */
    private void switchTab(Tab next){if(!tabEnabled(next))return;commitVisible();tab=next;closeOverlays();init();}
    /**
     * The new product's defaults are built from the current count, and the new entry becomes the
     * selection.
     */
    private void addProduct(){commitProduct();products.add(PokeMartDocument.Product.defaults(products.size()));document=document.withProducts(products);selectedProduct=products.size()-1;preview.clear();init();}
    /**
     * The copy keeps every value but has "_copy" added to its id, so duplicating "potion" gives
     * "potion_copy". It is appended to the end of the list and selected.
     */
    private void duplicateProduct(){commitProduct();if(products.isEmpty())return;PokeMartDocument.Product old=products.get(clamp(selectedProduct,0,products.size()-1));products.add(new PokeMartDocument.Product(old.productId()+"_copy",old.pokemon(),old.description(),old.price(),old.initialStock(),old.maxStock(),old.restockAmount(),old.restockIntervalTicks(),old.descriptionStyles()));document=document.withProducts(products);selectedProduct=products.size()-1;init();}
    /**
     * Checked flags belong to rows of the filtered list, while visible holds the real product
     * indices in rising order. Removing from the last row backwards keeps the remaining indices
     * valid. With rows for products 1 and 4 both checked, removing 4 before 1 avoids shifting 4
     * down to 3.
     */
    private void removeProduct(){if(!productLabels.anyChecked())return;commitProduct();List<Integer>visible=filteredProducts();for(int i=visible.size()-1;i>=0;i--)if(productLabels.checked(i))products.remove(visible.get(i).intValue());productLabels.clearChecks();selectedProduct=clamp(selectedProduct,0,Math.max(0,products.size()-1));document=document.withProducts(products);preview.clear();init();}
    private void addTrade(){commitTrade();trades.add(PokeMartDocument.TradeOffer.defaults(trades.size()));document=document.withTrades(trades);selectedTrade=trades.size()-1;preview.clear();init();}
    private void duplicateTrade(){commitTrade();if(trades.isEmpty())return;PokeMartDocument.TradeOffer old=trades.get(clamp(selectedTrade,0,trades.size()-1));trades.add(new PokeMartDocument.TradeOffer(old.tradeId()+"_copy",old.pokemon(),old.request(),old.description(),old.initialStock(),old.maxStock(),old.restockAmount(),old.restockIntervalTicks(),old.descriptionStyles()));document=document.withTrades(trades);selectedTrade=trades.size()-1;preview.clear();init();}
    /**
     * The selected trade's typed fields are not committed before it is dropped. The selection is
     * clamped to the shorter list, or to 0 once the list is empty.
     */
    private void removeTrade(){if(trades.isEmpty())return;trades.remove(clamp(selectedTrade,0,trades.size()-1));selectedTrade=clamp(selectedTrade,0,Math.max(0,trades.size()-1));document=document.withTrades(trades);preview.clear();init();}
    /**
     * The policy cycles required → forbidden → any → required. Any other stored value goes to
     * "required".
     */
    private void cycleTradeShinyPolicy(){commitTrade();if(trades.isEmpty())return;int index=clamp(selectedTrade,0,trades.size()-1);PokeMartDocument.TradeOffer old=trades.get(index);PokeMartDocument.PokemonRequest request=old.request();String next=switch(request.shinyPolicy()){case "required"->"forbidden";case "forbidden"->"any";default->"required";};PokeMartDocument.PokemonRequest replacement=new PokeMartDocument.PokemonRequest(request.species(),request.form(),request.aspects(),next,request.minLevel(),request.maxLevel());trades.set(index,new PokeMartDocument.TradeOffer(old.tradeId(),old.pokemon(),replacement,old.description(),old.initialStock(),old.maxStock(),old.restockAmount(),old.restockIntervalTicks(),old.descriptionStyles()));document=document.withTrades(trades);init();}
    /**
     * The translation key is built from the policy string, for example
     * "screen.cobble_npc.pokemart.trade.shiny.any".
     */
    private Component tradeShinyText(PokeMartDocument.PokemonRequest request){return tr("screen.cobble_npc.pokemart.trade.shiny_policy",tr("screen.cobble_npc.pokemart.trade.shiny."+request.shinyPolicy()));}
    /**
     * Commits the typed auction fields first so that the rebuild does not drop them. Then only the
     * flag chosen by the index is flipped.
     */
    private void toggleAuctionFlag(int flag){commitAuction();PokeMartDocument.AuctionPolicy p=document.auction();document=document.withAuction(new PokeMartDocument.AuctionPolicy(p.houseId(),p.maxListingsPerPlayer(),p.durationMinutes(),p.listingFee(),p.saleTaxPercent(),p.minimumBidIncrement(),flag==0?!p.allowBuyout():p.allowBuyout(),flag==1?!p.allowShiny():p.allowShiny(),flag==2?!p.allowLegendary():p.allowLegendary()));init();}
    /**
     * openLoad resets the browser folder, clears the old entries and resets listRequested, so the
     * init() that follows sends a fresh list request. In loadSelected, a folder entry is entered
     * instead of loaded. Only a file entry sends a load request, and the document changes only
     * when receiveServerJsonData gets the reply.
     */
    private void openLoad(){jsonBrowser.move("");commitVisible();loadOpen=true;saveAsOpen=false;serverEntries.clear();listRequested=false;init();}private void requestList(){if(listRequested)return;listRequested=true;DochiGameEditorNetwork.requestServerJsonList("cobble_npc:pokemart");}private void loadSelected(){List<String>entries=filteredJson();if(entries.isEmpty())return;String path=entries.get(clamp(selectedJson,0,entries.size()-1));if(jsonBrowser.enter(path)){refreshJsonFolder();return;}DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:pokemart",path);status=tr("screen.cobble_npc.pokemart.status.loading",path).getString();}
    /**
     * Save As only opens the name flyout. Plain Save names a file that has no path yet from the
     * mart id, so an id "My Mart!" becomes "my_mart_.json". The status reports that saving has
     * started, and the final result arrives in receiveServerJsonSaveResult.
     */
    private void save(boolean saveAs){commitVisible();if(saveAs){saveAsOpen=true;loadOpen=false;init();return;}if(currentPath.isBlank())currentPath=safeName(document.id());DochiGameEditorNetwork.saveServerJson("cobble_npc:pokemart",currentPath,PokeMartJsonCodec.encode(document));status=tr("screen.cobble_npc.pokemart.status.saving",currentPath).getString();}
    /**
     * A name that ensureJson rejects, such as a blank one or one containing "..", leaves the
     * flyout open and only sets an error status.
     */
    private void commitSaveAs(){String path=ensureJson(jsonName==null?"":jsonName.getValue());if(path.isBlank()){status=tr("screen.cobble_npc.pokemart.status.invalid_name").getString();return;}currentPath=path;saveAsOpen=false;DochiGameEditorNetwork.saveServerJson("cobble_npc:pokemart",path,PokeMartJsonCodec.encode(document));status=tr("screen.cobble_npc.pokemart.status.saving",path).getString();init();}
    /**
     * Sends the whole encoded document as the "apply" action's payload for the bound entity. The
     * status is set as soon as the request is sent.
     */
    private void applyToNpc(){commitVisible();DochiGameEditorNetwork.editorAction("cobble_npc:pokemart".toString(),entityId,"apply",PokeMartJsonCodec.encode(document));status=tr("screen.cobble_npc.pokemart.status.applied").getString();}
    /**
     * Entries are sorted into natural string order before they are stored. The selection is
     * clamped to the new filtered size, and the screen is rebuilt only while the load flyout can
     * show the entries.
     */
    @Override public void receiveServerJsonList(String kind,List<String>entries){if(!"cobble_npc:pokemart".equals(kind))return;serverEntries.clear();if(entries!=null)serverEntries.addAll(entries.stream().sorted(Comparator.naturalOrder()).toList());selectedJson=clamp(selectedJson,0,Math.max(0,filteredJson().size()-1));if(loadOpen)init();}
    /**
     * The document is replaced only if parsing succeeds. A RuntimeException from the codec shows
     * its message in the status and leaves the document, path and flyout as they were.
     */
    @Override public void receiveServerJsonData(String kind,String path,String json){if(!"cobble_npc:pokemart".equals(kind))return;try{load(PokeMartJsonCodec.parse(json));currentPath=path==null?"":path;loadOpen=false;saveAsOpen=false;status=tr("screen.cobble_npc.pokemart.status.loaded",currentPath).getString();init();}catch(RuntimeException exception){status=tr("screen.cobble_npc.pokemart.status.invalid_json",exception.getMessage()).getString();}}
    /**
     * Only a failed load is reported here. A successful load arrives through
     * receiveServerJsonData.
     */
    @Override public void receiveServerJsonLoadResult(long requestId,String kind,String path,boolean success,String json,String message){if("cobble_npc:pokemart".equals(kind)&&!success)status=tr("screen.cobble_npc.pokemart.status.load_failed",message).getString();}
    /**
     * currentPath takes the saved path only on success, so later plain saves go to the file the
     * server confirmed.
     */
    @Override public void receiveServerJsonSaveResult(long requestId,String kind,String path,boolean success,String message){if(!"cobble_npc:pokemart".equals(kind))return;status=success?tr("screen.cobble_npc.pokemart.status.saved",path).getString():tr("screen.cobble_npc.pokemart.status.save_failed",message).getString();if(success&&path!=null)currentPath=path;}
    @Override public void tick(){super.tick();preview.tick();}
    /**
     * Mouse coordinates are turned into editor coordinates before drawing, and the pose is scaled
     * so that the editor, laid out at editor size, fills the window. Label regions are reset at
     * the start of each frame so that hit areas match what was drawn.
     */
    @Override public void render(GuiGraphics context,int mouseX,int mouseY,float delta){labelRegions.beginFrame();double scale=renderScale();int mx=(int)Math.round(AddonEditorViewport.toEditorMouse(mouseX,scale));int my=(int)Math.round(AddonEditorViewport.toEditorMouse(mouseY,scale));context.pose().pushPose();context.pose().scale((float)scale,(float)scale,1.0F);renderEditor(context,mx,my,delta);context.pose().popPose();}
    /**
     * Left empty: renderEditorBase draws its own backdrop.
     */
    @Override public void renderBackground(GuiGraphics context,int mouseX,int mouseY,float delta){}
    /**
     * Left empty, so no transparent background is drawn behind the editor.
     */
    public void renderTransparentBackground(GuiGraphics context){}
    /**
     * Left empty, so calling it keeps the current focus.
     */
    public void clearFocus(){}
    /**
     * While the text style editor is open, the base layer gets an off-screen mouse position
     * (−10000) so nothing under the popup is highlighted. With a flyout open, the base is drawn
     * through renderModal with the same off-screen position, and only the flyout gets the real
     * cursor.
     */
    private void renderEditor(GuiGraphics context,int mouseX,int mouseY,float delta){int w=editorWidth();int h=editorHeight();boolean modalOpen=loadOpen||saveAsOpen;if(!modalOpen){renderEditorBase(context,textEditing.isOpen()?-10000:mouseX,textEditing.isOpen()?-10000:mouseY,delta,w,h);textEditing.render(context,mouseX,mouseY,delta,w,h);EditorChoiceMenu.render(this,context);return;}DrmEditorUi.renderModal(context,w,h,()->renderEditorBase(context,-10000,-10000,delta,w,h),()->renderActiveModal(context,mouseX,mouseY,delta));}
    /**
     * The title region is at least 40 pixels wide and ends further left when the NPC buttons are
     * shown. The category divider sits halfway across the gap between the category column and the
     * content. The status line is drawn only when it is not blank.
     */
    private void renderEditorBase(GuiGraphics context,int mouseX,int mouseY,float delta,int w,int h){DrmEditorUi.backdrop(context,w,h,-267381475);DrmEditorUi.mainPanel(context,6,6,w-12,h-12,-266920667);DrmEditorUi.topbarDivider(context,w);int titleX=606,titleRight=entityId>=0?w-174:w-16;labelRegions.draw(context,font,document.displayName(),titleX,22,Math.max(40,titleRight-titleX),14,-7488513);Layout layout=layout();DrmEditorUi.thinVerticalDivider(context,layout.categoryX()+layout.categoryW()+(layout.contentX()-layout.categoryX()-layout.categoryW())/2,64,h-88);DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.category.title"),layout.categoryX()+10,74,-7488513);switch(tab){case GENERAL->drawGeneral(context);case CATALOG->drawCatalog(context,mouseX,mouseY);case TRADES->drawTrades(context,mouseX,mouseY);case AUCTION->drawAuction(context);}if(!status.isBlank())labelRegions.draw(context,font,status,20,h-20,w-40,14,-11398);renderWidgets(baseWidgets,context,mouseX,mouseY,delta);}
    /**
     * The flyout's text and lists are drawn before its widgets, so the buttons sit on top.
     */
    private void renderActiveModal(GuiGraphics context,int mouseX,int mouseY,float delta){if(loadOpen)drawLoad(context,mouseX,mouseY);else if(saveAsOpen)drawSaveAs(context);renderWidgets(modalWidgets,context,mouseX,mouseY,delta);}
    private static void renderWidgets(List<AbstractWidget>widgets,GuiGraphics context,int mouseX,int mouseY,float delta){for(AbstractWidget widget:widgets)if(widget.visible)widget.render(context,mouseX,mouseY,delta);}
    /**
     * Label rows sit 6 pixels below their fields' y values, so they line up with the fields built
     * in addGeneralWidgets. The conditions panel gets an off-screen mouse position, so it is drawn
     * without hover highlighting.
     */
    private void drawGeneral(GuiGraphics context){GeneralLayout layout=generalLayout();GeneralSection identity=layout.identity();drawGeneralSection(context,identity,tr("screen.cobble_npc.pokemart.general.identity"));label(context,identity.x()+12,identity.y()+40,"screen.cobble_npc.pokemart.general.id");label(context,identity.x()+12,identity.y()+70,"screen.cobble_npc.pokemart.general.display_name");GeneralSection role=layout.role();drawGeneralSection(context,role,tr("screen.cobble_npc.pokemart.general.role"));DrmEditorUi.thinVerticalDivider(context,role.x()-6,role.y()+10,layout.runtimeGui().y()-role.y()-22);GeneralSection currency=layout.currency();if(currency!=null){drawGeneralSection(context,currency,tr("screen.cobble_npc.pokemart.general.currency"));label(context,currency.x()+12,currency.y()+40,"screen.cobble_npc.pokemart.general.provider");label(context,currency.x()+12,currency.y()+70,"screen.cobble_npc.pokemart.general.currency_id");if("item".equals(document.currency().provider()))label(context,currency.x()+12,currency.y()+100,"screen.cobble_npc.pokemart.general.currency_nbt");}GeneralSection runtimeGui=layout.runtimeGui();drawGeneralSection(context,runtimeGui,tr("screen.cobble_npc.pokemart.general.gui"));label(context,runtimeGui.x()+12,runtimeGui.y()+40,"screen.cobble_npc.pokemart.general.gui_json_path");drawGeneralSection(context,layout.conditions(),tr("screen.cobble_npc.pokemart.conditions.section"));interactionPanel.render(context,-10000,-10000);}
    /**
     * The highlighted row is the selected product's position in the filtered list. It is −1 when
     * the search hides the selection, so no row is highlighted. With no products the stage shows
     * an empty message, and the preview and inspector labels are skipped.
     */
    private void drawCatalog(GuiGraphics context,int mouseX,int mouseY){CatalogLayout layout=catalogLayout();int leftX=layout.leftX(),leftW=layout.leftW();int rightX=layout.rightX(),rightW=layout.rightW();int stageX=layout.stageX(),stageW=layout.stageW();drawCatalogDividers(context,layout);DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.catalog.products"),leftX+12,88,-5767312);DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.catalog.preview"),stageX+12,112,-7488513);DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.catalog.inspector"),rightX+12,88,-5767312);filteredProducts();configureCatalogLabels();productLabels.draw(context,font,filteredProducts().indexOf(selectedProduct),mouseX,mouseY);if(products.isEmpty()){DrmEditorUi.drawCenteredText(context,font,tr("screen.cobble_npc.pokemart.catalog.empty"),stageX+stageW/2,220,-7563096);return;}PokeMartDocument.Product product=products.get(clamp(selectedProduct,0,products.size()-1));preview.render(context,stageX+18,132,stageX+stageW-18,editorHeight()-82,product.pokemon());drawProductLabels(context,rightX);}
    private void drawProductLabels(GuiGraphics context,int x){int rightW=catalogLayout().rightW();int fieldW=rightW-24;int half=(fieldW-12)/2;label(context,x+12,126,"screen.cobble_npc.pokemart.catalog.product_id");label(context,x+12,170,"screen.cobble_npc.pokemart.catalog.price");label(context,x+12,214,"screen.cobble_npc.pokemart.catalog.description");DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.catalog.stock"),x+12,258,-5767312);label(context,x+12,278,"screen.cobble_npc.pokemart.catalog.initial");label(context,x+12+half+12,278,"screen.cobble_npc.pokemart.catalog.maximum");label(context,x+12,328,"screen.cobble_npc.pokemart.catalog.restock_amount");label(context,x+12+half+12,328,"screen.cobble_npc.pokemart.catalog.restock_ticks");drawWrapped(context,tr("screen.cobble_npc.pokemart.catalog.stock_help"),x+12,370,fieldW,3,-7563096);}
    /**
     * The trade preview stops 160 pixels above the bottom, leaving room for the requested species
     * and level range, which are centred under it.
     */
    private void drawTrades(GuiGraphics context,int mouseX,int mouseY){CatalogLayout layout=catalogLayout();int leftX=layout.leftX(),leftW=layout.leftW();int rightX=layout.rightX(),rightW=layout.rightW();int stageX=layout.stageX(),stageW=layout.stageW();drawCatalogDividers(context,layout);DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.trade.offers"),leftX+12,88,-5767312);DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.trade.preview"),stageX+12,112,-7488513);DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.trade.inspector"),rightX+12,88,-5767312);filteredTrades();configureCatalogLabels();tradeLabels.draw(context,font,filteredTrades().indexOf(selectedTrade),mouseX,mouseY);if(trades.isEmpty()){DrmEditorUi.drawCenteredText(context,font,tr("screen.cobble_npc.pokemart.trade.empty"),stageX+stageW/2,220,-7563096);return;}PokeMartDocument.TradeOffer trade=trades.get(clamp(selectedTrade,0,trades.size()-1));preview.render(context,stageX+18,132,stageX+stageW-18,editorHeight()-160,trade.pokemon());PokeMartDocument.PokemonRequest request=trade.request();DrmEditorUi.drawCenteredText(context,font,tr("screen.cobble_npc.pokemart.trade.requested",speciesLabel(request.editorTemplate())),stageX+stageW/2,editorHeight()-136,-5767312);DrmEditorUi.drawCenteredText(context,font,tr("screen.cobble_npc.pokemart.trade.level_range",request.minLevel(),request.maxLevel()),stageX+stageW/2,editorHeight()-118,-7488513);drawTradeLabels(context,rightX);}
    /**
     * The label positions match the field rows built in addTradeWidgets, sitting 14 pixels above
     * each field.
     */
    private void drawTradeLabels(GuiGraphics context,int x){int fieldW=catalogLayout().rightW()-24;int half=(fieldW-12)/2;label(context,x+12,126,"screen.cobble_npc.pokemart.trade.id");label(context,x+12,170,"screen.cobble_npc.pokemart.catalog.description");DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.trade.request_rules"),x+12,218,-5767312);label(context,x+12,230,"screen.cobble_npc.pokemart.trade.minimum_level");label(context,x+12+half+12,230,"screen.cobble_npc.pokemart.trade.maximum_level");DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.catalog.stock"),x+12,270,-5767312);label(context,x+12,280,"screen.cobble_npc.pokemart.catalog.initial");label(context,x+12+half+12,280,"screen.cobble_npc.pokemart.catalog.maximum");label(context,x+12,330,"screen.cobble_npc.pokemart.catalog.restock_amount");label(context,x+12+half+12,330,"screen.cobble_npc.pokemart.catalog.restock_ticks");}
    private void drawAuction(GuiGraphics context){Layout layout=layout();int innerX=layout.contentX()+24,innerW=layout.contentW()-48,gap=24,columnW=(innerW-gap)/2,right=innerX+columnW+gap;section(context,innerX,82,columnW,tr("screen.cobble_npc.pokemart.auction.listing_rules"));section(context,right,82,columnW,tr("screen.cobble_npc.pokemart.auction.fees"));label(context,innerX,115,"screen.cobble_npc.pokemart.auction.house_id");label(context,innerX,149,"screen.cobble_npc.pokemart.auction.max_listings");label(context,innerX,183,"screen.cobble_npc.pokemart.auction.duration");label(context,right,115,"screen.cobble_npc.pokemart.auction.listing_fee");label(context,right,149,"screen.cobble_npc.pokemart.auction.sale_tax");label(context,right,183,"screen.cobble_npc.pokemart.auction.minimum_increment");drawWrapped(context,tr("screen.cobble_npc.pokemart.auction.help"),innerX,278,innerW,4,-7563096);}
    /**
     * drawLoad resets the label regions again because the flyout is drawn after the base layer.
     * configureJsonLabels marks entries ending in "/" with the folder predicate and shows each
     * entry's label relative to the "pokemarts" root.
     */
    private void drawLoad(GuiGraphics context,int mouseX,int mouseY){labelRegions.beginFrame();EditorFlyoutUi.LoadLayout layout=EditorFlyoutUi.jsonLoadLayout(editorWidth(),editorHeight());EditorFlyoutUi.drawPanel(context,layout.x(),layout.y(),layout.width(),layout.height());DrmEditorUi.drawText(context,font,tr("screen.cobble_npc.pokemart.editor.load_title"),layout.titleX(),layout.titleY(),-5767312);configureJsonLabels();jsonLabels.draw(context,font,selectedJson,mouseX,mouseY);}private void configureJsonLabels(){EditorFlyoutUi.LoadLayout box=EditorFlyoutUi.jsonLoadLayout(editorWidth(),editorHeight());List<String> entries=filteredJson();jsonLabels.fileIcons(index->entries.get(index).endsWith("/"));jsonLabels.entries(entries.stream().map(path->DrmLabelList.Entry.text(jsonBrowser.label(path,jsonRoot()))).toList());jsonLabels.bounds(font,box.listX(),box.listY(),box.listWidth(),box.listHeight());}
    /**
     * The list height is the editor height minus 246, at least 1. The product list starts lower
     * and is 28 pixels shorter, at least 40. Input handlers call this before hit-testing so that
     * the rows match the current search. A checkbox change commits the product and rebuilds the
     * screen.
     */
    private void configureCatalogLabels(){CatalogLayout box=catalogLayout();int listHeight=Math.max(1,editorHeight()-142-104);productLabels.editChecks(filteredProducts().stream().map(products::get).toList(),()->{commitProduct();init();});productLabels.entries(filteredProducts().stream().map(i->{PokeMartDocument.Product p=products.get(i);return DrmLabelList.Entry.text(tr("text.cobble_npc.pokemon_level",speciesLabel(p.pokemon()),p.pokemon().level()).getString());}).toList());productLabels.bounds(font,box.leftX()+10,170,box.leftW()-20,Math.max(40,listHeight-28));tradeLabels.entries(filteredTrades().stream().map(i->{PokeMartDocument.TradeOffer t=trades.get(i);return DrmLabelList.Entry.text(speciesLabel(t.pokemon())+"  ←  "+speciesLabel(t.request().editorTemplate()));}).toList());tradeLabels.bounds(font,box.leftX()+10,142,box.leftW()-20,listHeight);}private void drawSaveAs(GuiGraphics context){DrmSaveAsUi.draw(context,font,editorWidth(),editorHeight(),tr("screen.cobble_npc.pokemart.editor.save_as_title"),tr("screen.cobble_npc.pokemart.editor.path_help"));}
    /**
     * Dispatch order matters: the choice menu goes first, then the open flyout, which takes every
     * click, then the conditions panel, the text editor and the label lists. Coordinates are
     * divided by the render scale before any hit test. Flyout widgets are clicked by hand because
     * the base widgets behind them are inactive. A row click gives a filtered index, which is
     * mapped back to a real index.
     */
    @Override public boolean mouseClicked(double mouseX,double mouseY,int button){if(EditorChoiceMenu.click(this,mouseX,mouseY,button))return true;double mx=mouseX/renderScale();double my=mouseY/renderScale();if(loadOpen){configureJsonLabels();if(!jsonLabels.click(mx,my,button)&&!labelRegions.click(mx,my,button)){int index=jsonLabels.at(mx,my);if(button==0&&index>=0){selectJsonEntry(index);return true;}clickModalWidgets(mx,my,button);return true;}return true;}if(saveAsOpen){if(!labelRegions.click(mx,my,button))clickModalWidgets(mx,my,button);return true;}if(tab==Tab.GENERAL&&interactionPanel.click(mx,my,button))return true;if(textEditing.mouseClicked(mx,my,button)||labelRegions.click(mx,my,button))return true;configureCatalogLabels();if(tab==Tab.CATALOG){if(productLabels.click(mx,my,button))return true;int index=productLabels.at(mx,my);if(button==0&&index>=0){commitProduct();selectedProduct=filteredProducts().get(index);preview.clear();init();return true;}}if(tab==Tab.TRADES){if(tradeLabels.click(mx,my,button))return true;int index=tradeLabels.at(mx,my);if(button==0&&index>=0){commitTrade();selectedTrade=filteredTrades().get(index);preview.clear();init();return true;}}return super.mouseClicked(mx,my,button);}
    /**
     * Drag deltas are divided by the render scale as well as the positions. While the load flyout
     * is open every drag is taken, even one that hits nothing.
     */
    @Override public boolean mouseDragged(double mouseX,double mouseY,int button,double deltaX,double deltaY){if(EditorChoiceMenu.drag(this,mouseY))return true;double mx=mouseX/renderScale();double my=mouseY/renderScale();if(labelRegions.drag(mx,my,button))return true;if(loadOpen){if(jsonLabels.drag(mx,my,button))return true;return true;}if(saveAsOpen)return super.mouseDragged(mx,my,button,deltaX/renderScale(),deltaY/renderScale());if(tab==Tab.GENERAL&&interactionPanel.drag(mx,my,button))return true;if(textEditing.mouseDragged(mx,my,button,deltaX/renderScale(),deltaY/renderScale()))return true;if((tab==Tab.CATALOG&&productLabels.drag(mx,my,button))||(tab==Tab.TRADES&&tradeLabels.drag(mx,my,button)))return true;return super.mouseDragged(mx,my,button,deltaX/renderScale(),deltaY/renderScale());}
    /**
     * Release goes to every panel and label list whatever the tab, so a drag that began in one of
     * them always ends. The text editor gets releases only when no flyout is open.
     */
    @Override public boolean mouseReleased(double mouseX,double mouseY,int button){if(EditorChoiceMenu.release(this))return true;if(interactionPanel.release(button)||labelRegions.release(button)||productLabels.release(button)||tradeLabels.release(button)||jsonLabels.release(button))return true;if(!loadOpen&&!saveAsOpen&&textEditing.mouseReleased(mouseX/renderScale(),mouseY/renderScale(),button))return true;return super.mouseReleased(mouseX/renderScale(),mouseY/renderScale(),button);}
    /**
     * The open choice menu takes keys first. The text editor gets keys only when no flyout is
     * open.
     */
    @Override public boolean keyPressed(int key,int scan,int modifiers){if(EditorChoiceMenu.key(this,key))return true;if(!loadOpen&&!saveAsOpen&&textEditing.keyPressed(key,scan,modifiers))return true;return super.keyPressed(key,scan,modifiers);}
    /**
     * Typed characters follow the same order as keys: choice menu first, then the text editor if
     * no flyout is open, then the standard widget handling.
     */
    @Override public boolean charTyped(char chr,int modifiers){if(EditorChoiceMenu.character(this))return true;if(!loadOpen&&!saveAsOpen&&textEditing.charTyped(chr,modifiers))return true;return super.charTyped(chr,modifiers);}
    /**
     * Copies the standard screen behaviour for flyout widgets only: the first widget that takes
     * the click gets focus, and a left click starts dragging.
     */
    private boolean clickModalWidgets(double mouseX,double mouseY,int button){for(AbstractWidget widget:modalWidgets){if(widget.mouseClicked(mouseX,mouseY,button)){setFocused(widget);if(button==0)setDragging(true);return true;}}return false;}
    /**
     * While the load flyout is open, the wheel scrolls the file list if possible, otherwise the
     * label regions, and is always taken. On the editor tabs the labels are set up again before
     * scrolling, so the wheel acts on the current filtered rows.
     */
    @Override public boolean mouseScrolled(double mouseX,double mouseY,double horizontalAmount,double verticalAmount){if(EditorChoiceMenu.wheel(this,verticalAmount))return true;double mx=mouseX/renderScale();double my=mouseY/renderScale();if(loadOpen){configureJsonLabels();if(!jsonLabels.wheel(mx,my,verticalAmount))labelRegions.wheel(mx,my,verticalAmount);return true;}if(saveAsOpen){labelRegions.wheel(mx,my,verticalAmount);return true;}if(tab==Tab.GENERAL&&interactionPanel.wheel(mx,my,verticalAmount))return true;if(textEditing.mouseScrolled(mx,my,horizontalAmount,verticalAmount)||labelRegions.wheel(mx,my,verticalAmount))return true;configureCatalogLabels();if((tab==Tab.CATALOG&&productLabels.wheel(mx,my,verticalAmount))||(tab==Tab.TRADES&&tradeLabels.wheel(mx,my,verticalAmount)))return true;return super.mouseScrolled(mx,my,horizontalAmount,verticalAmount);}
    /**
     * Clears the preview so that its state is released before the screen closes.
     */
    @Override public void onClose(){preview.clear();super.onClose();}
    /**
     * A null document becomes the defaults. Selections from the previous document are clamped to
     * the new list sizes, so an index of 5 becomes 1 when only two products are loaded.
     */
    private void load(PokeMartDocument value){document=value==null?PokeMartDocument.defaults():value;interactionPanel.load(document.interactionConditions());products.clear();products.addAll(document.products());selectedProduct=clamp(selectedProduct,0,Math.max(0,products.size()-1));trades.clear();trades.addAll(document.trades());selectedTrade=clamp(selectedTrade,0,Math.max(0,trades.size()-1));preview.clear();}
    /**
     * Returns real indices into products in their list order. An empty search keeps every product.
     * Otherwise the lower-cased search must appear in the product id, the species id or the
     * species display name.
     */
    private List<Integer> filteredProducts(){String query=productSearch==null?"":productSearch.getValue().trim().toLowerCase(Locale.ROOT);List<Integer>result=new ArrayList<>();for(int i=0;i<products.size();i++){PokeMartDocument.Product p=products.get(i);if(query.isBlank()||p.productId().toLowerCase(Locale.ROOT).contains(query)||p.pokemon().species().toLowerCase(Locale.ROOT).contains(query)||speciesLabel(p.pokemon()).toLowerCase(Locale.ROOT).contains(query))result.add(i);}return result;}
    /**
     * Trades match on their id, the offered species, the requested species or the description. The
     * display name is not checked here.
     */
    private List<Integer> filteredTrades(){String query=tradeSearch==null?"":tradeSearch.getValue().trim().toLowerCase(Locale.ROOT);List<Integer>result=new ArrayList<>();for(int i=0;i<trades.size();i++){PokeMartDocument.TradeOffer trade=trades.get(i);if(query.isBlank()||trade.tradeId().toLowerCase(Locale.ROOT).contains(query)||trade.pokemon().species().toLowerCase(Locale.ROOT).contains(query)||trade.request().species().toLowerCase(Locale.ROOT).contains(query)||trade.description().toLowerCase(Locale.ROOT).contains(query))result.add(i);}return result;}private String jsonRoot(){return"pokemarts";}
    /**
     * selectJsonEntry ignores indices outside the filtered list. A folder entry is entered, which
     * resets the selection and rebuilds the screen. A file entry is only selected, and the load
     * button acts on it.
     */
    private void addJsonPathControls(EditorFlyoutUi.LoadLayout layout){jsonBrowser.controls(font,layout.extensionX(),layout.extensionY(),layout.extensionWidth(),jsonRoot(),this::refreshJsonFolder).forEach(this::trackWidget);}private void refreshJsonFolder(){selectedJson=0;jsonLabels.reset();init();}private void selectJsonEntry(int index){List<String>entries=filteredJson();if(index<0||index>=entries.size())return;if(jsonBrowser.enter(entries.get(index)))refreshJsonFolder();else selectedJson=index;}private List<String>filteredJson(){String query=jsonSearch==null?"":jsonSearch.getValue().trim().toLowerCase(Locale.ROOT);return jsonBrowser.entries(serverEntries,jsonRoot(),query);}
    /**
     * Uses the raw species id when the species index has no entry for it.
     */
    private String speciesLabel(CobbleTrainerData.PokemonSlot pokemon){CobbleNpcSpeciesIndex.Entry entry=CobbleNpcSpeciesIndex.get().byId(pokemon.species());return entry==null?pokemon.species():entry.display();}
    /**
     * Every field is at least 40 pixels wide. setMaxLength runs before setValue, so a stored value
     * longer than the limit is cut to it. trackWidget both registers a widget with the screen and
     * files it in the base or modal list.
     */
    private EditBox field(int x,int y,int width,int maxLength,String value){EditBox field=DrmEditorUi.textField(font,x,y,Math.max(40,width),18,Component.empty());field.setMaxLength(maxLength);field.setValue(value==null?"":value);return trackWidget(field);}private Button contentButton(int x,int y,int width,Component label,Button.OnPress action){Button result=DrmEditorUi.contentButton(x,y,width,20,label,action);return trackWidget(result);}private Button button(int x,int y,int width,Component label,Button.OnPress action){Button result=DrmEditorUi.button(x,y,width,20,label,action);return trackWidget(result);}private Button toolbar(int x,DrmUiSkinRenderer.ToolbarIcon icon,Component label,Button.OnPress action){return trackWidget(DrmEditorUi.toolbarButton(x,16,20,label,icon,action));}private Button switchButton(int x,int y,int width,Component label,BooleanSupplier value,Button.OnPress action){Button result=DrmEditorUi.compactSwitchButton(x,y,width,label,value,action);return trackWidget(result);}private <T extends AbstractWidget> T trackWidget(T widget){addRenderableWidget(widget);(addingModalWidgets?modalWidgets:baseWidgets).add(widget);return widget;}private void section(GuiGraphics context,int x,int y,int width,Component text){DrmEditorUi.drawText(context,font,text,x,y,-5767312);int dividerX=x+font.width(text)+12;DrmEditorUi.horizontalDivider(context,dividerX,y+5,Math.max(0,x+width-dividerX));}
    /**
     * The divider starts 10 pixels after the title, but never more than width − 32 from the
     * title's x. Its length is clamped at zero for narrow sections.
     */
    private void drawGeneralSection(GuiGraphics context,GeneralSection section,Component title){int titleX=section.x()+12;int titleY=section.y()+10;DrmEditorUi.drawText(context,font,title,titleX,titleY,-5767312);int lineX=titleX+Math.min(section.width()-32,font.width(title)+10);DrmEditorUi.horizontalDivider(context,lineX,titleY+5,Math.max(0,section.x()+section.width()-12-lineX));}
    /**
     * Each divider sits halfway across the gap between two columns. The default 12-pixel gap puts
     * it 6 pixels past the end of the left column.
     */
    private void drawCatalogDividers(GuiGraphics context,CatalogLayout layout){int top=100;int height=editorHeight()-142;DrmEditorUi.thinVerticalDivider(context,layout.leftX()+layout.leftW()+(layout.stageX()-layout.leftX()-layout.leftW())/2,top,height);DrmEditorUi.thinVerticalDivider(context,layout.stageX()+layout.stageW()+(layout.rightX()-layout.stageX()-layout.stageW())/2,top,height);}private void label(GuiGraphics context,int x,int y,String key){DrmEditorUi.drawText(context,font,tr(key),x,y,-4668720);}private void drawWrapped(GuiGraphics context,Component text,int x,int y,int width,int maxLines,int color){labelRegions.draw(context,font,text,x,y,width,Math.max(10,maxLines*12),color);}private Box overlayBox(){EditorFlyoutUi.LoadLayout layout=EditorFlyoutUi.jsonLoadLayout(editorWidth(),editorHeight());return new Box(layout.x(),layout.y(),layout.width(),layout.height());}
    /**
     * An unknown provider is shown as its raw string.
     */
    private Component currencyProviderText(PokeMartDocument.Currency currency){return switch(currency.provider()){case"drm"->tr("screen.cobble_npc.pokemart.currency.provider_drm");case"item"->tr("screen.cobble_npc.pokemart.currency.provider_item");case"cobbledollars"->Component.literal("CobbleDollars");default->Component.literal(currency.provider());};}
    /**
     * The work area is at most 1180 wide, centred with a 24-pixel margin. At an editor width of
     * 1000: work 952, left 24, content starting at 186 and 790 wide. The catalog then puts its
     * list at 186, its inspector at 186+790−316 = 660 and a stage of 660−468−12 = 180 between
     * them. Item currency needs 106 pixels instead of 76 for its NBT row, and the conditions
     * section is at least 180 tall.
     */
    private Layout layout(){int screenWidth=editorWidth();int workW=Math.min(1180,screenWidth-48);int left=(screenWidth-workW)/2;int categoryW=150;return new Layout(left,categoryW,left+categoryW+12,workW-categoryW-12);}private GeneralLayout generalLayout(){Layout layout=layout();int gap=12;int x=layout.contentX()+18;int width=layout.contentW()-36;int columnW=(width-gap)/2;int rightX=x+columnW+gap;int topY=74;GeneralSection identity=new GeneralSection(x,topY,columnW,96);GeneralSection role=new GeneralSection(rightX,topY,width-columnW-gap,50);GeneralSection currency=null;if(document.role().usesCurrency()){int currencyHeight="item".equals(document.currency().provider())?106:76;currency=new GeneralSection(rightX,role.bottom()+gap,role.width(),currencyHeight);}int topBottom=Math.max(identity.bottom(),currency==null?role.bottom():currency.bottom());GeneralSection runtimeGui=new GeneralSection(x,topBottom+8,width,56);GeneralSection conditions=new GeneralSection(x,runtimeGui.bottom()+8,width,Math.max(180,editorHeight()-runtimeGui.bottom()-36));return new GeneralLayout(identity,role,currency,runtimeGui,conditions);}private CatalogLayout catalogLayout(){Layout layout=layout();int leftW=270,rightW=316,gap=12;int leftX=layout.contentX();int stageX=leftX+leftW+gap;int rightX=layout.contentX()+layout.contentW()-rightW;return new CatalogLayout(leftX,leftW,stageX,rightX-stageX-gap,rightX,rightW);}private double renderScale(){return AddonEditorViewport.renderScale(width,height);}private int editorWidth(){return AddonEditorViewport.editorWidth(width,renderScale());}private int editorHeight(){return AddonEditorViewport.editorHeight(height,renderScale());}private Component tr(String key,Object...args){return Component.translatable(key,args);}private Component categoryText(Tab value){Component label=tr(value.key);return tab==value?tr("screen.cobble_npc.pokemart.category.selected",label):label;}
    /**
     * GENERAL is always allowed. Each of the other tabs is allowed only for its own role: CATALOG
     * for SALES, TRADES for TRADE and AUCTION for AUCTION.
     */
    private boolean tabEnabled(Tab value){if(value==Tab.GENERAL)return true;return switch(document.role()){case SALES->value==Tab.CATALOG;case TRADE->value==Tab.TRADES;case AUCTION->value==Tab.AUCTION;};}
    /**
     * parseInt trims the text and returns the fallback for null fields or text that is not a
     * number. ensureJson changes backslashes to slashes, strips leading slashes, rejects blank
     * paths and any containing "..", and adds ".json" when it is missing, so "\\shops\\a" becomes
     * "shops/a.json". safeName lower-cases the text and replaces every character outside a–z, 0–9,
     * '_' and '-' with '_'.
     */
    private boolean hovered(double mx,double my,int x,int y,int w,int h){return mx>=x&&mx<x+w&&my>=y&&my<y+h;}private int parseInt(EditBox field,int fallback){if(field==null)return fallback;try{return Integer.parseInt(field.getValue().trim());}catch(RuntimeException ignored){return fallback;}}private BigInteger amount(EditBox field){return PokeMartDocument.amount(field==null?"0":field.getValue());}private String text(EditBox field,String fallback){return field==null?fallback:field.getValue();}private void closeOverlays(){loadOpen=saveAsOpen=false;}private String ensureJson(String path){String clean=(path==null?"":path.trim()).replace('\\','/');while(clean.startsWith("/"))clean=clean.substring(1);if(clean.contains("..")||clean.isBlank())return"";return clean.endsWith(".json")?clean:clean+".json";}private String safeName(String value){String safe=value==null?"pokemart":value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]","_");return(safe.isBlank()?"pokemart":safe)+".json";}private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}
    /**
     * Each tab keeps the translation key of its category button.
     */
    private enum Tab { GENERAL("screen.cobble_npc.pokemart.tab.general"), CATALOG("screen.cobble_npc.pokemart.tab.catalog"), TRADES("screen.cobble_npc.pokemart.tab.trades"), AUCTION("screen.cobble_npc.pokemart.tab.auction"); private final String key; Tab(String key){this.key=key;} }
    private record Layout(int categoryX,int categoryW,int contentX,int contentW){}
    private record GeneralLayout(GeneralSection identity,GeneralSection role,GeneralSection currency,GeneralSection runtimeGui,GeneralSection conditions){}
    /**
     * The sum of y and height. Layout code uses it to stack the sections one after another.
     */
    private record GeneralSection(int x,int y,int width,int height){private int bottom(){return y+height;}}
    private record CatalogLayout(int leftX,int leftW,int stageX,int stageW,int rightX,int rightW){}
    private record Box(int x,int y,int w,int h){}
    /**
     * The visible tab's fields are committed first so the rebuild that resize triggers builds them
     * from what was typed. The save-as name exists only in its field, not in the document, so it
     * is kept across the rebuild.
     */
    @Override public void resize(Minecraft client,int w,int h){String nameDraft=jsonName==null?null:jsonName.getValue();commitVisible();super.resize(client,w,h);if(nameDraft!=null&&jsonName!=null)jsonName.setValue(nameDraft);} }
