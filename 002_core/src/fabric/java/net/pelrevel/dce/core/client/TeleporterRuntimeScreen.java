/*
 * Runs an authored teleporter interface on the client. It reads a JSON snapshot of categories and
 * destinations, lets the player narrow them by search text and category, and lets them pick a
 * destination and ask the server to travel there. The constructor parses the snapshot, compiles
 * the GUI JSON (falling back to the registered teleporter default layout) and makes an initial
 * selection. Each frame draws every visible layout element in scaled layout space and records list
 * rectangles, row metrics, tab cells and scrollbar geometry in fields. The mouse, wheel, drag and
 * key handlers then read those fields back, so input always acts on the last frame drawn. Travel
 * passes through activateTravel, an optional payment confirmation overlay and requestTravel, which
 * sends the selection once; closing sends one close message.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutDocument;
import net.pelrevel.dce.core.layout.LayoutRenderContext;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.ScreenLayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.pelrevel.dce.core.teleporter.TeleporterNetwork;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.class_1074;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/** Screen-layout runtime renderer for authored teleporter interfaces. */
@Environment(EnvType.CLIENT)
final class TeleporterRuntimeScreen extends class_437 {
    /**
     * Tooltip regions for money-style cost displays. Element drawing registers them, each frame
     * clears them first, and they are rendered last so tooltips sit above all other drawing.
     */
    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    /**
     * Shared mapper from compiled elements to on-screen rectangles for a given render context.
     */
    private static final LayoutRuntimeRenderer LAYOUT_RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;
    /**
     * Per-screen image cache; it is cleared both when the screen is closed and when it is removed.
     */
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("teleporter_runtime");
    private final long sessionId;
    /**
     * Never null: parseObject turns missing or malformed JSON into an empty object, so every
     * lookup below falls back to its default.
     */
    private final JsonObject snapshot;
    /**
     * Always compiled from a layout whose guiType is "teleporter", either the supplied one or the
     * registry default.
     */
    private final CompiledLayout layout;
    /**
     * Base render profile from the authored GUI; runtimeRenderProfile rescales it to the fitted
     * stage size on every use.
     */
    private final UiRenderProfile authoredProfile;
    /**
     * Read from stage.backgroundFrameNone, default true. It decides whether the stage frame is
     * drawn and is also passed to the stage fit policy.
     */
    private final boolean stageFrameNone;

    /**
     * Stays null when the layout has no search element; every use checks for null first.
     */
    private class_342 searchBox;
    /**
     * Current search text, kept here so a rebuilt search box can be given it again.
     */
    private String query = "";
    /**
     * A blank value turns off the category filter in filteredDestinations; categories() lists a
     * blank-id entry first.
     */
    private String selectedCategory = "";
    /**
     * Matched against destination "id" values by selected(); ensureSelection keeps it inside the
     * current filter.
     */
    private String selectedDestination = "";
    /**
     * Pixel scroll offsets into the lists; each render clamps them against that frame's row
     * metrics.
     */
    private int categoryScroll;
    private int destinationScroll;
    /**
     * Overwritten by every vertical category render, clamped to 18..64.
     */
    private int categoryRowHeight = 28;
    /**
     * Row metrics from the last render, read by click, wheel, scrollbar drag and keyboard
     * navigation.
     */
    private LabelFlowLayout.Rows categoryMetrics = new LabelFlowLayout.Rows(List.of(), 0);
    private LabelFlowLayout.Rows destinationMetrics = new LabelFlowLayout.Rows(List.of(), 0);
    /**
     * Hit-test geometry from pixelBar; these start inactive with zero size until a list is drawn.
     */
    private EditorFlyoutUi.Scrollbar categoryBar = new EditorFlyoutUi.Scrollbar(0,0,0,0,0,0,false);
    private EditorFlyoutUi.Scrollbar destinationBar = new EditorFlyoutUi.Scrollbar(0,0,0,0,0,0,false);

    /**
     * Thumb geometry for hit-testing, using the same settings as drawScrollbar. Example: rect
     * height 100 gives a track h 96; total 300 gives thumb max(14, 96*100/300=32)=32 and max
     * scroll 200; offset 100 puts the thumb at y+2+64*100/200 = y+34. Active only when content is
     * taller than the rect.
     */
    private EditorFlyoutUi.Scrollbar pixelBar(LayoutRuntimeRenderer.RuntimeRect rect, JsonObject source, int total, int offset) {int h=Math.max(1,rect.height()-4), w=clamp(integer(source,"scrollbarWidth",4),1,Math.max(1,rect.width())), inset=clamp(integer(source,"scrollbarRightInset",2),0,Math.max(0,rect.width()-w)), min=clamp(integer(source,"scrollbarMinThumbHeight",14),1,h), thumb=Math.min(h,Math.max(min,h*Math.max(1,rect.height())/Math.max(1,total))), max=Math.max(0,total-rect.height()); return new EditorFlyoutUi.Scrollbar(rect.x()+rect.width()-w-inset,rect.y()+2,w,h,rect.y()+2+(h-thumb)*offset/Math.max(1,max),thumb,max>0);}
    /**
     * Draws wrapped text inset 4 px sideways and 2 px vertically. The key identifies the label to
     * GuiComponentLabelViewport, which also receives this screen's click, drag, wheel and release
     * events.
     */
    private void fullLabel(class_332 graphics,Object key,String text,LayoutRuntimeRenderer.RuntimeRect rect,int color,boolean centered){GuiComponentLabelViewport.draw(graphics,field_22793,key,text,rect.x()+4,rect.y()+2,Math.max(1,rect.width()-8),Math.max(1,rect.height()-4),color,1.0F,centered,runtimeRenderProfile());}
    /**
     * Overwritten by each standard destination render, clamped to 22..96 px height and 0..16 px
     * gap.
     */
    private int destinationRowHeight = 42;
    private int destinationRowGap = 3;
    /**
     * Set when the search box is built. It positions the placeholder and routes clicks to the box.
     */
    private LayoutRuntimeRenderer.RuntimeRect searchRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private int searchTextY;
    private String searchPlaceholder = "";
    private int searchPlaceholderColor = 0xFFAEB7C5;
    /**
     * Filled in while elements draw and reset to empty at the start of each frame. inside()
     * rejects zero-size rects, so an element that was not drawn takes no clicks or wheel input.
     */
    private LayoutRuntimeRenderer.RuntimeRect categoryRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect destinationRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect travelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Scrollable description label; it gets a beginFrame call each frame and is offered pointer
     * events before the lists.
     */
    private final LabelViewportGroup fullDescriptions = new LabelViewportGroup();
    /**
     * Which scrollbar is being dragged: 0 none, 1 categories, 2 destinations. Set by clickPixelBar
     * and cleared on release.
     */
    private int draggingPixelList = 0;
    /**
     * Pointer offset inside the thumb when the drag began, so the thumb does not jump under the
     * pointer.
     */
    private int pixelGrab = 0;
    /**
     * Filled only in tab and horizontal flow modes; renderCategories empties it first, so vertical
     * lists fall back to row-metric hit tests.
     */
    private List<LabelFlowLayout.Cell> categoryCells = List.of();
    /**
     * While true, the overlay is drawn and takes every key, click and wheel event.
     */
    private boolean paymentConfirmation;
    /**
     * Recomputed each frame: true when some cost element reported a complete draw and lies wholly
     * inside the viewport. Paid destinations then skip the confirmation step.
     */
    private boolean costFullyVisible;
    private boolean previewRendered;
    /**
     * Button rects of the confirmation overlay, set each time the overlay is drawn.
     */
    private LayoutRuntimeRenderer.RuntimeRect confirmTravelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect confirmCancelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Makes sure the close message is sent once, and makes acceptsTransition false from then on.
     */
    private boolean closeSent;
    /**
     * Set when a destination is sent. It blocks more travel requests and most keys until
     * rejectSelection clears it for this session.
     */
    private boolean transitionRequested;

    /**
     * Builds all state from the two JSON strings; malformed input gives empty data or the default
     * layout rather than an exception from parsing.
     */
    TeleporterRuntimeScreen(long sessionId, String snapshotJson, String guiJson) {
        super(DochiGameEditorText.translatable("screen.dochi.teleporter_runtime.title"));
        this.sessionId = sessionId;
        this.snapshot = parseObject(snapshotJson);
        this.layout = compile(guiJson);
        // Parses guiJson again on its own, with the same fallback to the registry default when the
        // type is not "teleporter".
        JsonObject authoredGui = authoredGui(guiJson);
        this.authoredProfile = UiRenderProfile.from(authoredGui);
        this.stageFrameNone = bool(DialogueDocument.object(authoredGui, "stage"), "backgroundFrameNone", true);
        // With travel tabs, the first category shown is that of the first destination rather than
        // the blank-id entry.
        if (travelPresentation()) {
            JsonArray entries = array(snapshot, "destinations");
            if (!entries.isEmpty()) selectedCategory = string(entries.get(0).getAsJsonObject(),"categoryId","");
        }
        // Picks the first destination that passes the current filter when nothing valid is
        // selected yet.
        ensureSelection();
    }

    /**
     * True while a destination request is pending and no close has been sent.
     */
    boolean acceptsTransition() { return transitionRequested && !closeSent; }

    /**
     * Only a rejection for this screen's own session re-enables travel; rejections for other
     * sessions are ignored.
     */
    void rejectSelection(long rejectedSessionId) {
        if (sessionId == rejectedSessionId) transitionRequested = false;
    }

    @Override
    protected void method_25426() {
        // Removes existing children first, so running this again does not leave a second search
        // box behind.
        clearTeleporterWidgets();
        CompiledLayoutElement searchElement = findComponent("teleporter_search","teleporter_search_bar");
        // Without a search element the box stays null and the empty rect makes search clicks
        // impossible.
        if (searchElement == null) {
            searchRect = LayoutRuntimeRenderer.RuntimeRect.empty();
            return;
        }
        // Only geometry is needed here, so the pointer passed to the context is simply 0,0.
        LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT_RENDERER.rectFor(layout,searchElement,renderContext(0,0));
        searchRect = rect;
        searchPlaceholder = sourceText(searchElement.source(), "placeholder",
            "screen.dochi.teleporter_runtime.search");
        searchPlaceholderColor = parseColor(string(searchElement.source(), "placeholderColor",
                "#AEB7C5"), 0xFFAEB7C5);
        // 9 is the font line height
        searchTextY = rect.y() + Math.max(0, (rect.height() - 9) / 2) + 1;
        // The 9 px box sits 6 px inside the rect with at least 20 px width. Example: rect height
        // 20 gives searchTextY = y + 11/2 + 1 = y + 6.
        searchBox = new class_342(field_22793, rect.x()+6, searchTextY,
                Math.max(20, rect.width()-12), 9,
                DochiGameEditorText.translatable("screen.dochi.teleporter_runtime.search"));
        setBoxBordered(searchBox, false);
        // Authored maxLength defaults to 96 and is clamped to 1..256.
        setBoxMaxLength(searchBox, clamp(integer(searchElement.source(),"maxLength",96),1,256));
        setBoxTextColor(searchBox, searchElement.textColor());
        // Restores the stored query, so a rebuilt box keeps what was typed.
        setBoxValue(searchBox, query);
        // Each edit resets the destination scroll and re-checks the selection, so the selected
        // destination always passes the new filter.
        setBoxResponder(searchBox, value -> {query = value == null ? "" : value; destinationScroll = 0; ensureSelection();});
        // Registered as a child so it receives input and is drawn by the parent render call.
        method_37063(searchBox);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
        // All drawing happens in renderScreen under the viewport scale.
        renderScreen(graphics, mouseX, mouseY, tickDelta);
    }

    // The layout draws its own backdrop.
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float tickDelta) {}

    /**
     * Scales the pose by the viewport scale and maps the pointer into unscaled layout space,
     * floored to whole pixels. The pop in finally keeps the scale from leaking into later drawing
     * if rendering throws.
     */
    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
        TeleporterRuntimeViewport viewport = runtimeViewport();
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) viewport.scale(), (float) viewport.scale(), 1.0F);
        try {
            renderScreenWithTilePolicy(graphics, (int) Math.floor(viewport.pointer(mouseX)),
                    (int) Math.floor(viewport.pointer(mouseY)), tickDelta);
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    /**
     * Order matters. Per-frame resets come before the elements so recorded rects reflect only this
     * frame. Child widgets draw after the layout, and the confirmation overlay and tooltips draw
     * last so they cover everything.
     */
    private void renderScreenWithTilePolicy(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
        GuiComponentLabelViewport.beginFrame(this);
        fullDescriptions.beginFrame();
        // Fills the whole viewport in layout coordinates before the stage.
        if (!layout.screenBackdropColorNone()) {
            graphics.method_25294(0, 0, runtimeViewport().width(), runtimeViewport().height(),
            layout.screenBackdropColor());
        }
        LayoutRenderContext context = renderContext(mouseX, mouseY);
        renderStageBackground(graphics, context);
        // These flags and hover regions are collected again by the element drawing below.
        moneyHover.clearRegions(); costFullyVisible = false; previewRendered = false;
        categoryRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        destinationRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        travelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        for (CompiledLayoutElement element : layout.elements()) {
            // Elements with "visible": false are skipped entirely, so their rects stay empty and
            // input ignores them.
            if (!bool(element.source(),"visible",true)) continue;
            LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT_RENDERER.rectFor(layout,element,context);
            renderElement(graphics,element,rect,mouseX,mouseY);
        }
        // The parent render draws child widgets, so the search box appears on top of its element's
        // surface.
        super.method_25394(graphics, mouseX, mouseY, tickDelta);
        // The placeholder shows only while a box exists and the query is blank. It is drawn 2 px
        // above the text line in a 13 px band to line up with the box text.
        if (searchBox != null && query.isBlank() && !searchPlaceholder.isBlank()) {
            EditorLabelUi.drawControl(graphics, field_22793, DochiGameEditorText.literal(searchPlaceholder),
            searchRect.x() + 6, searchTextY - 2,
            Math.max(1, searchRect.width() - 12), 9 + 4,
            0, false, searchPlaceholderColor, false);
        }
        if (paymentConfirmation) {
            // Drops regions from the covered page, so only the overlay's own cost tooltip can
            // show.
            moneyHover.clearRegions(); renderPaymentConfirmation(graphics, mouseX, mouseY);
        }
        // Tooltips are kept within the viewport size.
        moneyHover.render(graphics, field_22793, mouseX, mouseY, runtimeViewport().width(), runtimeViewport().height(), false);
    }

    /**
     * Draws the stage in layers: fill (a plain surface center when the material is "none",
     * otherwise the material), optional cropped and fitted image with opacity and blur, overlay
     * colour, then an optional frame.
     */
    private void renderStageBackground(class_332 graphics, LayoutRenderContext context) {
        int x = context.stageX(), y = context.stageY(), w = context.stageWidth(), h = context.stageHeight();
        if(!layout.backgroundColorNone()){if("none".equals(layout.backgroundMaterial()))GuiSpriteComponentSkin.drawMainSurfaceCenter(graphics,runtimeRenderProfile(),x,y,w,h,layout.backgroundColor());else GuiBackgroundRenderer.drawMaterial(graphics,x,y,w,h,layout.backgroundColor(),layout.backgroundMaterial());}
        // A missing texture skips the image layer; the other layers still draw.
        if(!layout.backgroundImage().isBlank()){class_2960 texture=imageAssetLoader.texture(layout.backgroundImage());int[]size=imageAssetLoader.size(layout.backgroundImage());if(texture!=null){LayoutCrop crop=layout.backgroundImageCrop();GuiImageAssetLoader.drawFittedWithEffects(graphics,texture,x,y,w,h,size,crop.enabled(),crop.x(),crop.y(),crop.width(),crop.height(),layout.backgroundImageFit(),layout.backgroundImageOpacity(),layout.backgroundBlur(),runtimeRenderProfile().spritePolicy().coordinateScale());}}
        if(!layout.backgroundOverlayColorNone())graphics.method_25294(x,y,x+w,y+h,layout.backgroundOverlayColor());
        if(!stageFrameNone)GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics,runtimeRenderProfile(),x,y,w,h);
    }

    private void renderElement(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Runs the element's drawing under the tile policy taken from its own source settings.
        GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(runtimeRenderProfile().spritePolicy(), element.source()), () -> renderElementForComponentTile(graphics, element, rect, mouseX, mouseY));
    }

    private void renderElementForComponentTile(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Action buttons in a texture render style skip the generic surface because their own
        // renderers draw the button. texturedSurface records whether the skin drew anything, to
        // decide the fallback outline.
        boolean action=element.type().endsWith("_button");
        boolean texturedSurface=(!action||!layout.renderStyle().texture())&&GuiSpriteComponentSkin.drawComponentSurface(graphics,runtimeRenderProfile(),element.type(),rect.x(),rect.y(),rect.width(),rect.height(),element.fillColor(),false,false,!element.fillNone(),!element.borderNone());
        switch(element.type()){
            // Divider colour defaults to #505760; "vertical" chooses a vertical line along the
            // rect height.
            case "teleporter_divider" -> {int color=parseColor(string(element.source(),"lineColor","#505760"),0xFF505760); if(bool(element.source(),"vertical",false))DrmUiSkinRenderer.drawVerticalDivider(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.height(),color); else DrmUiSkinRenderer.drawDivider(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),color);}
            // Only the surface is drawn here; the text field itself comes from the child widget.
            case "teleporter_search_bar" -> {}
            case "teleporter_category_list" -> renderCategories(graphics,element,rect,mouseX,mouseY);
            case "teleporter_category_name" -> renderCategoryName(graphics,element,rect);
            case "teleporter_destination_list" -> renderDestinations(graphics,element,rect,mouseX,mouseY);
            case "teleporter_destination_name" -> renderSelectedName(graphics,element,rect);
            case "teleporter_destination_description" -> renderSelectedDescription(graphics,element,rect);
            case "teleporter_destination_cost" -> {
                // The flag is OR-ed across cost elements. One counts only if its draw reports
                // success and the rect lies wholly inside the viewport. Example: viewport width
                // 400 with x 350 and width 80 reaches 430, so that element does not count.
                costFullyVisible |= (bool(element.source(), "compact", false)
                    ? TeleporterCostView.drawCompact(graphics, field_22793, selected(), rect.x()+4, rect.y()+4,
                        Math.max(1, rect.width()-8), Math.max(1, rect.height()-8), element.textColor())
                    : TeleporterCostView.draw(graphics, field_22793, selected(), rect.x()+4, rect.y()+4,
                        Math.max(1, rect.width()-8), Math.max(1, rect.height()-8), element.textColor()))
                    && rect.x()>=0 && rect.y()>=0
                    && rect.x()+rect.width()<=runtimeViewport().width() && rect.y()+rect.height()<=runtimeViewport().height();
                // Money-style costs register a tooltip over the whole element.
                if (TeleporterCostView.numismatics(selected())) NumismaticsMoneyUi.hover(moneyHover, rect.x(), rect.y(), rect.width(), rect.height());
            }
            case "teleporter_destination_icon" -> renderSelectedIcon(graphics,element,rect);
            case "teleporter_action_button" -> renderTravel(graphics,element,rect,mouseX,mouseY);
            case "teleporter_close_button" -> renderClose(graphics,element,rect,mouseX,mouseY);
            case "image" -> renderImage(graphics,element,rect);
            default -> renderGeneric(graphics,element,rect);
        }
        // The fallback outline is drawn only when a border is wanted and neither the skin surface
        // nor a textured button already supplied one.
        boolean textureButton=layout.renderStyle().texture()&&("teleporter_action_button".equals(element.type())||"teleporter_close_button".equals(element.type()));
        if(!element.borderNone()&&!texturedSurface&&!textureButton)graphics.method_49601(rect.x(),rect.y(),rect.width(),rect.height(),element.borderColor());
    }

    /**
     * Looks up the category element by id or type; only its "travelTabs" flag matters here.
     */
    private boolean travelPresentation(){CompiledLayoutElement categories=findComponent("teleporter_categories","teleporter_category_list"); return categories!=null&&bool(categories.source(),"travelTabs",false);}

    /**
     * Lays the categories out as tabs. The whole tab flow counts as one block of flow.bottom
     * height for scrolling, and the cells are kept for click and keyboard use. Cells fully outside
     * the rect are skipped, and hover tests only the visible part of a clipped cell.
     */
    private void renderTravelTabs(class_332 graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect,int mouseX,int mouseY){categoryRect=rect;List<CategoryView>entries=categories();List<TeleporterTravelUi.Tab>tabs=entries.stream().map(category->new TeleporterTravelUi.Tab(category.name(),category.media())).toList();LabelFlowLayout.Flow flow=TeleporterTravelUi.tabs(field_22793,tabs,rect.width(),rect.height());categoryCells=flow.cells();categoryMetrics=new LabelFlowLayout.Rows(List.of(Math.max(1,flow.bottom())),0);categoryScroll=categoryMetrics.clampScroll(categoryScroll,rect.height());GuiPoseScissor.push(graphics,rect.x(),rect.y(),rect.width(),rect.height());for(LabelFlowLayout.Cell cell:categoryCells){int x=rect.x()+cell.x(),y=rect.y()+cell.y()-categoryScroll;if(y+cell.height()<=rect.y()||y>=rect.y()+rect.height())continue;boolean hovered=inside(mouseX,mouseY,x,Math.max(y,rect.y()),cell.width(),Math.max(0,Math.min(y+cell.height(),rect.y()+rect.height())-Math.max(y,rect.y())));TeleporterTravelUi.tab(graphics,field_22793,runtimeRenderProfile(),tabs.get(cell.index()),x,y,cell.width(),cell.height(),selectedCategory.equals(entries.get(cell.index()).id()),hovered,element.textColor(),(media,mx,my,mw,mh)->renderMedia(graphics,media,mx,my,mw,mh));}graphics.method_51452();graphics.method_44380();categoryBar=pixelBar(rect,element.source(),categoryMetrics.totalHeight(),categoryScroll);drawScrollbar(graphics,element.source(),rect,categoryMetrics.totalHeight(),rect.height(),categoryScroll);}

    /**
     * Fixed-height rows: max(20, rowHeight default 24), with no gap. Rows stop 8 px short of the
     * right edge, leaving room for the scrollbar. Money-style rows register a tooltip over their
     * visible part only. Other rows append " · " and the cost caption when showCost is set.
     */
    private void renderTravelDestinations(class_332 graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect,int mouseX,int mouseY){destinationRect=rect;List<JsonObject>entries=filteredDestinations();int rowHeight=Math.max(20,integer(element.source(),"rowHeight",24));destinationMetrics=new LabelFlowLayout.Rows(entries.stream().map(entry->rowHeight).toList(),0);destinationScroll=destinationMetrics.clampScroll(destinationScroll,rect.height());GuiPoseScissor.push(graphics,rect.x(),rect.y(),rect.width(),rect.height());for(int i=0;i<entries.size();i++){int y=rect.y()+destinationMetrics.top(i)-destinationScroll;if(y+rowHeight<=rect.y()||y>=rect.y()+rect.height())continue;JsonObject destination=entries.get(i);if(bool(element.source(),"showCost",false)&&TeleporterCostView.numismatics(destination)){TeleporterTravelUi.moneyRow(graphics,field_22793,runtimeRenderProfile(),translated(destination,"name"),TeleporterCostView.caption(destination),rect.x(),y,rect.width()-8,rowHeight,selectedDestination.equals(string(destination,"id","")),inside(mouseX,mouseY,rect.x(),Math.max(y,rect.y()),rect.width()-8,Math.max(0,Math.min(y+rowHeight,rect.y()+rect.height())-Math.max(y,rect.y()))),bool(destination,"available",false),element.textColor());int top=Math.max(y,rect.y()),bottom=Math.min(y+rowHeight,rect.y()+rect.height());NumismaticsMoneyUi.hover(moneyHover,rect.x(),top,rect.width()-8,bottom-top);}else TeleporterTravelUi.row(graphics,field_22793,runtimeRenderProfile(),translated(destination,"name")+(bool(element.source(),"showCost",false)?" \u00b7 "+TeleporterCostView.caption(destination):""),rect.x(),y,rect.width()-8,rowHeight,selectedDestination.equals(string(destination,"id","")),inside(mouseX,mouseY,rect.x(),Math.max(y,rect.y()),rect.width()-8,Math.max(0,Math.min(y+rowHeight,rect.y()+rect.height())-Math.max(y,rect.y()))),bool(destination,"available",false),element.textColor());}graphics.method_51452();graphics.method_44380();destinationBar=pixelBar(rect,element.source(),destinationMetrics.totalHeight(),destinationScroll);drawScrollbar(graphics,element.source(),rect,destinationMetrics.totalHeight(),rect.height(),destinationScroll);}

    /**
     * Shows the selected category's name, or an empty string when no category id matches.
     */
    private void renderCategoryName(class_332 graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect){String name=categories().stream().filter(category->category.id().equals(selectedCategory)).map(CategoryView::name).findFirst().orElse("");TeleporterTravelUi.control(graphics,field_22793,name,rect.x()+4,rect.y(),Math.max(1,rect.width()-8),rect.height(),element.textColor(),false);}

    /**
     * Applies the same guards as requestTravel. A paid destination opens the confirmation overlay
     * unless this frame showed its cost in full.
     */
    private void activateTravel(){JsonObject destination=selected();if(destination==null||!bool(destination,"available",false)||!TeleporterCostView.value(destination,"costProblem").isBlank()||transitionRequested)return;if(TeleporterCostView.paid(destination)&&!costFullyVisible)paymentConfirmation=true;else requestTravel();}

    /**
     * Wraps with floorMod, so with 5 entries, current 0 and delta -1 gives index 4. If the
     * selected id matches nothing, current stays 0. When tab or flow cells exist, the category
     * scroll moves just enough to bring the new cell into view.
     */
    private void moveCategory(int delta){List<CategoryView>entries=categories();if(entries.isEmpty())return;int current=0;for(int i=0;i<entries.size();i++)if(entries.get(i).id().equals(selectedCategory))current=i;selectedCategory=entries.get(Math.floorMod(current+delta,entries.size())).id();destinationScroll=0;ensureSelection();int next=Math.floorMod(current+delta,entries.size());if(next<categoryCells.size()){LabelFlowLayout.Cell cell=categoryCells.get(next);if(cell.y()<categoryScroll)categoryScroll=cell.y();else if(cell.y()+cell.height()>categoryScroll+categoryRect.height())categoryScroll=cell.y()+cell.height()-categoryRect.height();}}

    /**
     * Moves the selection with wrap-around, then scrolls so the new row is fully visible using the
     * last frame's metrics. Example: top 90, height 42, scroll 0 and rect height 100 give bottom
     * 132 > 100, so the scroll becomes 32. The size check covers metrics older than the current
     * filter.
     */
    private void moveDestination(int delta){List<JsonObject>entries=filteredDestinations();if(entries.isEmpty())return;int current=0;for(int i=0;i<entries.size();i++)if(string(entries.get(i),"id","").equals(selectedDestination))current=i;int next=Math.floorMod(current+delta,entries.size());selectedDestination=string(entries.get(next),"id","");if(next<destinationMetrics.size()){int top=destinationMetrics.top(next),bottom=top+destinationMetrics.height(next);if(top<destinationScroll)destinationScroll=top;else if(bottom>destinationScroll+destinationRect.height())destinationScroll=bottom-destinationRect.height();}}

    /**
     * Wraps category names into button cells across the rect width minus 8. Like the tab mode, it
     * treats the flow as one scrollable block.
     */
    private void renderCategoryFlow(class_332 graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect,int mouseX,int mouseY){
        categoryRect=rect; List<CategoryView> entries=categories();
        LabelFlowLayout.Flow flow=LabelFlowLayout.actions(entries.stream().map(CategoryView::name).toList(),0,0,Math.max(1,rect.width()-8),4,40,160,field_22793::method_1727);
        categoryCells=flow.cells(); categoryMetrics=new LabelFlowLayout.Rows(List.of(Math.max(1,flow.bottom())),0);
        categoryScroll=categoryMetrics.clampScroll(categoryScroll,rect.height());
        GuiPoseScissor.push(graphics,rect.x(),rect.y(),rect.width(),rect.height());
        // Cells wholly outside the rect are skipped. When no textured button is drawn, the fill
        // comes from selectedColor, hoverColor or fillColor in that order of precedence.
        for(LabelFlowLayout.Cell cell:categoryCells){int x=rect.x()+cell.x(), y=rect.y()+cell.y()-categoryScroll; boolean selected=selectedCategory.equals(entries.get(cell.index()).id()), hovered=inside(mouseX,mouseY,x,Math.max(y,rect.y()),cell.width(),Math.max(0,Math.min(y+cell.height(),rect.y()+rect.height())-Math.max(y,rect.y()))); if(y+cell.height()<=rect.y()||y>=rect.y()+rect.height())continue; boolean textured=DrmUiSkinRenderer.drawButton(graphics,runtimeRenderProfile(),x,y,cell.width(),cell.height(),true,hovered||selected); if(!textured)graphics.method_25294(x,y,x+cell.width(),y+cell.height(),parseColor(string(element.source(),selected?"selectedColor":hovered?"hoverColor":"fillColor","#343B45"),0xFF343B45)); EditorLabelUi.drawWrappedControl(graphics,field_22793,DochiGameEditorText.literal(entries.get(cell.index()).name()),x,y,cell.width(),cell.height(),6,true,element.textColor(),false); }
        graphics.method_51452(); graphics.method_44380(); categoryBar=pixelBar(rect,element.source(),categoryMetrics.totalHeight(),categoryScroll); drawScrollbar(graphics,element.source(),rect,categoryMetrics.totalHeight(),rect.height(),categoryScroll);
    }

    private void renderCategories(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Cleared first so only the tab and flow modes leave cells for hit-testing.
        categoryCells=List.of();
        if(bool(element.source(),"travelTabs",false)){renderTravelTabs(graphics,element,rect,mouseX,mouseY);return;}
        if(bool(element.source(),"horizontal",false)){renderCategoryFlow(graphics,element,rect,mouseX,mouseY);return;}
        // Each vertical row is at least rowHeight (clamped 18..64) and grows to the wrapped name
        // height plus 10.
        categoryRect=rect; categoryRowHeight=clamp(integer(element.source(),"rowHeight",28),18,64); List<CategoryView> entries=categories();
        // The icon is clamped to fit the row with 4 px spare. Example: width 150 and icon 18 give
        // a text width of 150-18-26 = 106.
        int iconSize=clamp(integer(element.source(),"iconSize",18),0,categoryRowHeight-4), textWidth=Math.max(1,rect.width()-iconSize-26);
        categoryMetrics=new LabelFlowLayout.Rows(entries.stream().map(entry->Math.max(categoryRowHeight,EditorLabelUi.wrappedHeight(field_22793,DochiGameEditorText.literal(entry.name()),textWidth)+10)).toList(),0);
        categoryScroll=categoryMetrics.clampScroll(categoryScroll,rect.height());
        GuiPoseScissor.push(graphics,rect.x(),rect.y(),rect.width(),rect.height());
        // Rows wholly out of view are skipped; hover is tested against the clipped visible band
        // only.
        for(int i=0;i<entries.size();i++){CategoryView category=entries.get(i); int rowY=rect.y()+categoryMetrics.top(i)-categoryScroll,h=categoryMetrics.height(i); if(rowY+h<=rect.y()||rowY>=rect.y()+rect.height())continue; boolean selected=selectedCategory.equals(category.id()),hovered=inside(mouseX,mouseY,rect.x(),Math.max(rowY,rect.y()),rect.width(),Math.min(rowY+h,rect.y()+rect.height())-Math.max(rowY,rect.y())); int fill=parseColor(string(element.source(),selected?"selectedColor":"hoverColor",selected?"#345A78":"#2B3B50"),selected?0xFF345A78:0xFF2B3B50);
            // A fallback fill is drawn only for selected or hovered rows when the skin draws no
            // card. Text colour keys follow the same selected, hover, normal order and fall back
            // to the element colour on bad values.
            if(!GuiSpriteComponentSkin.drawListCard(graphics,runtimeRenderProfile(),rect.x()+2,rowY,rect.width()-4,h,selected,hovered)&&(selected||hovered))graphics.method_25294(rect.x()+2,rowY,rect.x()+rect.width()-2,rowY+h,fill); renderMedia(graphics,category.media(),rect.x()+5,rowY+(h-iconSize)/2,iconSize,iconSize); int textX=rect.x()+12+iconSize,color=parseColor(string(element.source(),selected?"selectedTextColor":hovered?"hoverTextColor":"textColor",selected||hovered?"#FFFFFF":"#E5EAF2"),element.textColor());
            EditorLabelUi.drawWrappedControl(graphics,field_22793,DochiGameEditorText.literal(category.name()),textX,rowY,textWidth,h,2,true,color,false);
        }
        graphics.method_51452(); graphics.method_44380(); categoryBar=pixelBar(rect,element.source(),categoryMetrics.totalHeight(),categoryScroll); drawScrollbar(graphics,element.source(),rect,categoryMetrics.totalHeight(),rect.height(),categoryScroll);
    }

    private void renderDestinations(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // With travelRows the compact row renderer takes over entirely.
        if (bool(element.source(), "travelRows", false)) { renderTravelDestinations(graphics, element, rect, mouseX, mouseY); return; }
        destinationRect = rect;
        destinationRowHeight = clamp(integer(element.source(),"rowHeight",42),22,96);
        destinationRowGap = clamp(integer(element.source(),"rowGap",3),0,16);
        List<JsonObject> destinations = filteredDestinations();
        int iconSize = clamp(integer(element.source(),"iconSize",26),0,destinationRowHeight-6);
        int textWidth = Math.max(1,rect.width()-22-iconSize);
        // Row heights come from measuring name plus subtext at the final text width, using the
        // same subtext as drawing so measured and drawn rows agree.
        destinationMetrics=new LabelFlowLayout.Rows(destinations.stream().map(entry -> TeleporterListText.height(field_22793,translated(entry,"name"),listSubtext(entry,element.source()),textWidth,destinationRowHeight)).toList(),destinationRowGap);
        destinationScroll = destinationMetrics.clampScroll(destinationScroll, rect.height());
        int selectedColor = parseColor(string(element.source(),"selectedColor","#4A4F57"),0xFF4A4F57);
        int hoverColor = parseColor(string(element.source(),"hoverColor","#2B3B50"),0xFF2B3B50);
        int lockedColor = parseColor(string(element.source(),"lockedColor","#59616D"),0xFF59616D);
        int rowFillColor = parseColor(string(element.source(), "rowFillColor", "#18202B"), 0xFF18202B);
        int textColor = element.textColor();
        int subtextColor = parseColor(string(element.source(), "subtextColor", "#AEB7C5"), 0xFFAEB7C5);
        int lockedTextColor = parseColor(string(element.source(), "lockedTextColor", "#949CA8"), 0xFF949CA8);
        int lockedSubtextColor = parseColor(string(element.source(), "lockedSubtextColor", "#7E8793"), 0xFF7E8793);
        // Percent opacity for locked rows, 0..100. The default 47 becomes alpha round(47*2.55) =
        // 120.
        int dimmedOpacity = clamp(integer(element.source(), "dimmedOpacity", 47), 0, 100);
        GuiPoseScissor.push(graphics,rect.x(),rect.y(),rect.width(),rect.height());
        for (int i = 0; i < destinations.size(); i++) {
            JsonObject destination = destinations.get(i);
            int rowY = rect.y() + destinationMetrics.top(i) - destinationScroll;
            int rowHeight = destinationMetrics.height(i);
            // Rows wholly outside the rect are skipped; the scissor clips partial ones.
            if (rowY + rowHeight <= rect.y() || rowY >= rect.y() + rect.height()) continue;
            boolean selected = selectedDestination.equals(string(destination,"id",""));
            // Unlike the other list modes, hover here tests the whole row, including any clipped
            // part.
            boolean hovered = inside(mouseX, mouseY, rect.x(), rowY, rect.width(), rowHeight);
            boolean available = bool(destination,"available",false);
            // Fill priority is selected, then hovered, then available, then locked.
            int fill = selected ? selectedColor : hovered ? hoverColor : available ? rowFillColor : lockedColor;
            // Locked rows are dimmed only in "dimmed" mode (the default), even when they are
            // selected or hovered.
            if (!available && "dimmed".equals(string(destination,"lockedMode","dimmed"))) fill = withOpacity(fill, dimmedOpacity);
            graphics.method_25294(rect.x()+2,rowY,rect.x()+rect.width()-2,rowY+rowHeight,fill);
            int color = available ? textColor : lockedTextColor;
            // Authored media is tried first, then the skin's lock icon. The text shifts right by
            // icon+6 only when one of them was actually drawn.
            boolean icon = renderMedia(graphics, TeleporterMedia.from(destination, "iconMedia", "icon"), rect.x()+6,rowY+Math.max(2,(rowHeight-iconSize)/2),iconSize,iconSize);
            if (!icon) icon = DrmUiSkinRenderer.drawLockIcon(graphics,runtimeRenderProfile(),rect.x()+6,rowY+Math.max(2,(rowHeight-iconSize)/2),iconSize,iconSize,!available);
            int textX = rect.x() + 8 + (icon ? iconSize + 6 : 0);
            if (bool(element.source(),"showCost",false) && TeleporterCostView.numismatics(destination)) {
                // The name goes at rowY+7, and the money display sits 12 px per wrapped name line
                // below it, filling to 3 px above the row bottom. Its tooltip covers only the part
                // inside the list rect.
                int moneyWidth=Math.max(1,rect.x()+rect.width()-textX-8); TeleporterListText.draw(graphics,field_22793,translated(destination,"name"),"",textX,rowY+7,moneyWidth,color,color); int moneyY=rowY+7+12*RichTextDrawSupport.wrapRanges(field_22793,translated(destination,"name"),List.of(),moneyWidth).size(),moneyHeight=Math.max(1,rowY+rowHeight-moneyY-3); NumismaticsMoneyUi.draw(graphics,field_22793,TeleporterCostView.caption(destination),textX,moneyY,moneyWidth,moneyHeight,available?subtextColor:lockedSubtextColor,-1); int top=Math.max(moneyY,rect.y()),bottom=Math.min(moneyY+moneyHeight,rect.y()+rect.height()); NumismaticsMoneyUi.hover(moneyHover,textX,top,moneyWidth,bottom-top);
            } else TeleporterListText.draw(graphics,field_22793,translated(destination,"name"),listSubtext(destination,element.source()),textX,rowY+7,Math.max(1,rect.x()+rect.width()-textX-8),color,available?subtextColor:lockedSubtextColor);
        }
        graphics.method_51452(); graphics.method_44380(); destinationBar=pixelBar(rect,element.source(),destinationMetrics.totalHeight(),destinationScroll); drawScrollbar(graphics, element.source(), rect, destinationMetrics.totalHeight(), rect.height(), destinationScroll);
    }

    /**
     * With showCost the subtext is the cost caption; otherwise it is the translated description.
     */
    private String listSubtext(JsonObject destination, JsonObject source){return bool(source,"showCost",false)?TeleporterCostView.caption(destination):translated(destination,"description");}

    private void renderSelectedName(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject selected=selected();
        // With nothing selected, a translated prompt is shown instead of a name.
        String value=selected==null?class_1074.method_4662("screen.dochi.teleporter_runtime.select_destination",new Object[0]):translated(selected,"name");
        if(bool(element.source(),"singleLine",false))TeleporterTravelUi.control(graphics,field_22793,value,rect.x()+4,rect.y(),Math.max(1,rect.width()-8),rect.height(),element.textColor(),false);else fullLabel(graphics,"teleporter-selected-name",value,rect,element.textColor(),false);
    }

    private void renderSelectedDescription(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject selected=selected();
        String source=selected==null?"":string(selected,"description","");
        String value=selected==null?"":translated(selected,"description");
        // Styles are resolved against both the raw and the translated lengths; the last argument
        // flags that translation changed the text.
        List<RichTextStyleSupport.Style> styles = RichTextStyleSupport.resolvedStyles(selected==null?new JsonArray():array(selected,"descriptionStyles"), source.length(), value.length(), !source.equals(value));
        // Alignment comes from the destination's own description settings, left by default.
        TextBoxAlignment alignment=selected==null?TextBoxAlignment.LEFT:TextBoxAlignment.from(selected,TextBoxAlignment.key("description"),TextBoxAlignment.LEFT);
        fullDescriptions.drawAligned(graphics,field_22793,"teleporter-description",List.of(RichTextDrawSupport.component(value,styles,element.textColor())),rect.x()+7,rect.y()+6,Math.max(1,rect.width()-14),Math.max(1,rect.height()-12),element.textColor(),alignment==TextBoxAlignment.CENTER,alignment==TextBoxAlignment.RIGHT,runtimeRenderProfile(),1.0F);
    }

    private List<TextRange> wrapRanges(String value, int maxWidth) { String text=value==null?"":value; if(text.isEmpty())return List.of(); List<TextRange> lines=new ArrayList<>(); int start=0; while(start<text.length()){ if(text.charAt(start)=='\n'){lines.add(new TextRange(start,start)); start++; continue;} int cursor=start,lastBreak=-1; while(cursor<text.length()&&text.charAt(cursor)!='\n'){int next=cursor+Character.charCount(text.codePointAt(cursor)); if(Character.isWhitespace(text.charAt(cursor)))lastBreak=cursor; if(field_22793.method_1727(text.substring(start,next))>maxWidth){int end=lastBreak>start?lastBreak:Math.max(cursor,next); lines.add(new TextRange(start,end)); start=lastBreak>start?lastBreak+1:end; break;} cursor=next;} if(cursor>=text.length()||(cursor<text.length()&&text.charAt(cursor)=='\n')){lines.add(new TextRange(start,cursor)); start=cursor+(cursor<text.length()?1:0);} } return List.copyOf(lines); }

    private void drawStyledRange(class_332 graphics,String text,int start,int end,List<RichTextStyleSupport.Style>styles,int x,int y,int defaultColor){int segmentStart=start,cursorX=x;RichTextStyleSupport.Style active=RichTextStyleSupport.styleAt(styles,start);for(int offset=start;offset<end;offset+=Character.charCount(text.codePointAt(offset))){RichTextStyleSupport.Style next=RichTextStyleSupport.styleAt(styles,offset);if(!sameStyle(active,next)){cursorX+=drawStyledSegment(graphics,text.substring(segmentStart,offset),active,cursorX,y,defaultColor);segmentStart=offset;active=next;}}if(segmentStart<end)drawStyledSegment(graphics,text.substring(segmentStart,end),active,cursorX,y,defaultColor);}
    private int drawStyledSegment(class_332 graphics,String segment,RichTextStyleSupport.Style style,int x,int y,int defaultColor){if(segment==null||segment.isEmpty())return 0;String render=stylePrefix(style)+segment;int color=RichTextStyleSupport.color(style,defaultColor);graphics.method_51433(field_22793,render,x,y,color,false);int width=field_22793.method_1727(render);if(style!=null&&style.underline())graphics.method_25294(x,y+9,x+width,y+10,color);if(style!=null&&style.strikethrough())graphics.method_25294(x,y+5,x+width,y+6,color);return width;}
    private static boolean sameStyle(RichTextStyleSupport.Style left,RichTextStyleSupport.Style right){return left==right||left!=null&&right!=null&&left.color().equals(right.color())&&left.bold()==right.bold()&&left.italic()==right.italic()&&left.underline()==right.underline()&&left.strikethrough()==right.strikethrough();}
    private static String stylePrefix(RichTextStyleSupport.Style style){if(style==null)return"";StringBuilder prefix=new StringBuilder();if(style.bold())prefix.append('§').append('l');if(style.italic())prefix.append('§').append('o');return prefix.toString();}

    private void renderSelectedIcon(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // Preview mode: draws a frame, then the media filling the inset area. The inset defaults
        // to 6 and is capped at a third of the shorter side. A selection without media shows a
        // translated "no preview" label instead.
        if(bool(element.source(),"destinationPreview",false)){JsonObject selected=selected();TeleporterMedia media=TeleporterMedia.from(selected,"iconMedia","icon");TeleporterTravelUi.previewFrame(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),rect.height());int inset=clamp(integer(element.source(),"mediaInset",6),0,Math.max(0,Math.min(rect.width(),rect.height())/3));if(selected!=null&&!media.emptyValue())previewRendered=renderMedia(graphics,media,rect.x()+inset,rect.y()+inset,Math.max(1,rect.width()-inset*2),Math.max(1,rect.height()-inset*2),true);else if(selected!=null)TeleporterTravelUi.control(graphics,field_22793,class_1074.method_4662("screen.dochi.teleporter_runtime.no_preview",new Object[0]),rect.x()+inset,rect.y()+inset,Math.max(1,rect.width()-inset*2),Math.max(1,rect.height()-inset*2),-6908787,true);return;}
        // Standard mode: the inset defaults to 10, with the same one-third cap.
        int maxInset=Math.max(0,Math.min(rect.width(),rect.height())/3), inset=clamp(integer(element.source(),"mediaInset",10),0,maxInset);
        int viewportX=rect.x()+inset, viewportY=rect.y()+inset, viewportWidth=Math.max(1,rect.width()-inset*2), viewportHeight=Math.max(1,rect.height()-inset*2);
        graphics.method_25294(viewportX,viewportY,viewportX+viewportWidth,viewportY+viewportHeight,parseColor(string(element.source(),"viewportColor","#0B1016"),0xFF0B1016));
        JsonObject selected=selected();
        // Media is scaled to itemViewportPercent (16..100, default 72) of the viewport and
        // centred. Example: an 80x60 viewport gives 58x43, offset by 11 and 8.
        if(selected!=null){int scalePercent=clamp(integer(element.source(),"itemViewportPercent",72),16,100);int mediaWidth=Math.max(1,Math.round(viewportWidth*(scalePercent/100.0F)));int mediaHeight=Math.max(1,Math.round(viewportHeight*(scalePercent/100.0F)));int mediaX=viewportX+(viewportWidth-mediaWidth)/2;int mediaY=viewportY+(viewportHeight-mediaHeight)/2;renderMedia(graphics,TeleporterMedia.from(selected,"iconMedia","icon"),mediaX,mediaY,mediaWidth,mediaHeight,true);}
    }

    /**
     * Plain variant: items keep their authored size instead of filling the area.
     */
    private boolean renderMedia(class_332 graphics,TeleporterMedia media,int x,int y,int width,int height){return renderMedia(graphics,media,x,y,width,height,false);}
    /**
     * Returns whether something was drawn so callers can reserve space for it. Items use min(w,h),
     * or when not filling, that value capped by the authored size clamped to 8..256, centred.
     * Images need a loaded texture. Their size comes from the loader or, failing that, from
     * positive authored source dimensions.
     */
    private boolean renderMedia(class_332 graphics,TeleporterMedia media,int x,int y,int width,int height,boolean fillItemViewport){if(media==null||width<=0||height<=0)return false;if("item".equals(media.mode())){class_1792 item=itemFromId(media.itemId());if(item==null)return false;int available=Math.min(width,height),authored=clamp(media.itemSize(),8,256),size=fillItemViewport?available:Math.min(available,authored);ItemRenderUtil.renderScaled(graphics,new class_1799(item,media.itemCount()),x+Math.max(0,(width-size)/2),y+Math.max(0,(height-size)/2),size);return true;}if(media.image().isBlank())return false;class_2960 texture=imageAssetLoader.texture(media.image());if(texture==null)return false;int[]size=imageAssetLoader.size(media.image());if(size==null&&media.sourceW()>0&&media.sourceH()>0)size=new int[]{media.sourceW(),media.sourceH()};GuiImageAssetLoader.drawFitted(graphics,texture,x,y,width,height,size,media.cropEnabled(),media.cropX(),media.cropY(),media.cropW(),media.cropH(),media.imageFit(),runtimeRenderProfile().spritePolicy().coordinateScale());return true;}

    /**
     * Blank, unparsable or unregistered ids all give null, so callers just draw nothing.
     */
    private static class_1792 itemFromId(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            class_2960 itemId = class_2960.method_12829(id);
            return itemId == null || !class_7923.field_41178.method_10250(itemId) ? null : class_7923.field_41178.method_10223(itemId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void renderTravel(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        travelRect=rect;
        JsonObject selected=selected();
        // The enabled rule matches the guards in activateTravel and requestTravel, so a button
        // that looks disabled never sends.
        boolean enabled=selected!=null&&bool(selected,"available",false)&&TeleporterCostView.value(selected,"costProblem").isBlank()&&!transitionRequested;
        boolean hovered=enabled&&inside(mouseX,mouseY,rect.x(),rect.y(),rect.width(),rect.height());
        // A fill of "none" disables the textured button; the hover overlay is the fallback when no
        // texture was drawn.
        boolean textured=!element.fillNone()&&DrmUiSkinRenderer.drawButton(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),rect.height(),enabled,hovered,UiTextureOpacity.colorAlpha(element.fillColor()));
        if(hovered&&!textured)graphics.method_25294(rect.x(),rect.y(),rect.x()+rect.width(),rect.y()+rect.height(),hoverOverlay(element.source()));
        String label=sourceText(element.source(),"text","screen.dochi.teleporter_runtime.travel");
        int disabledTextColor=parseColor(string(element.source(),"disabledTextColor","#7F8896"),0xFF7F8896);
        drawCentered(graphics,label,rect,enabled?element.textColor():disabledTextColor);
    }

    private void requestTravel(){
        JsonObject destination=selected();
        // The guards are checked again because the confirmation key and button call this directly.
        // The flag is set before sending, so repeated triggers send only once.
        if(transitionRequested||destination==null||!bool(destination,"available",false)||!TeleporterCostView.value(destination,"costProblem").isBlank())return;
        transitionRequested=true;paymentConfirmation=false;
        TeleporterNetwork.selectDestination(sessionId,string(destination,"id",""));
    }

    /**
     * Centred dialog: width min(360, viewport-24) and height = title + cost + 76, never above the
     * top edge. Example: viewport width 300 gives width 276, inner 252 and buttons min(96,122) =
     * 96 wide, 22 high, 34 px above the bottom. The rects stored here are what clicks are tested
     * against.
     */
    private void renderPaymentConfirmation(class_332 graphics,int mouseX,int mouseY){int width=Math.max(1,Math.min(360,runtimeViewport().width()-24));int inner=Math.max(1,width-24);int titleHeight=EditorLabelUi.wrappedHeight(field_22793,DochiGameEditorText.literal(translated(selected(),"name")),inner);int costHeight=TeleporterCostView.height(field_22793,selected(),inner);int height=titleHeight+costHeight+76,x=(runtimeViewport().width()-width)/2,y=Math.max(0,(runtimeViewport().height()-height)/2);graphics.method_25294(0,0,runtimeViewport().width(),runtimeViewport().height(),0xAA000000);DrmUiSkinRenderer.drawMainSurfaceBackground(graphics,runtimeRenderProfile(),x,y,width,height,0xFF20252B);EditorLabelUi.drawWrapped(graphics,field_22793,DochiGameEditorText.literal(translated(selected(),"name")),x+12,y+12,inner,0xFFFFFFFF,false);TeleporterCostView.draw(graphics,field_22793,selected(),x+12,y+22+titleHeight,inner,costHeight,0xFFE5EAF2);if(TeleporterCostView.numismatics(selected()))NumismaticsMoneyUi.hover(moneyHover,x+12,y+22+titleHeight,inner,costHeight);confirmTravelRect=new LayoutRuntimeRenderer.RuntimeRect(x+12,y+height-34,Math.min(96,(inner-8)/2),22);confirmCancelRect=new LayoutRuntimeRenderer.RuntimeRect(confirmTravelRect.x()+confirmTravelRect.width()+8,confirmTravelRect.y(),confirmTravelRect.width(),22);drawConfirmationButton(graphics,confirmTravelRect,"screen.dochi.teleporter_runtime.travel",mouseX,mouseY);drawConfirmationButton(graphics,confirmCancelRect,"screen.dochi.teleporter_runtime.cancel",mouseX,mouseY);}

    /**
     * Both overlay buttons are always enabled, with a flat fill when the skin has no button
     * texture.
     */
    private void drawConfirmationButton(class_332 graphics,LayoutRuntimeRenderer.RuntimeRect rect,String key,int mouseX,int mouseY){boolean textured=DrmUiSkinRenderer.drawButton(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),rect.height(),true,inside(mouseX,mouseY,rect.x(),rect.y(),rect.width(),rect.height()));if(!textured)graphics.method_25294(rect.x(),rect.y(),rect.x()+rect.width(),rect.y()+rect.height(),0xFF343B45);drawCentered(graphics,class_1074.method_4662(key,new Object[0]),rect,0xFFFFFFFF);}

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers){if(keyCode==256){method_25419();return true;}if(paymentConfirmation){if(keyCode==257||keyCode==335)requestTravel();return true;}if(transitionRequested)return true;if(keyCode==257||keyCode==335){activateTravel();return true;}if(keyCode==264||keyCode==265){moveDestination(keyCode==264?1:-1);return true;}if((keyCode==262||keyCode==263)&&!(searchBox!=null&&searchBox.method_25370()&&!query.isBlank())){moveCategory(keyCode==262?1:-1);return true;}return super.method_25404(keyCode,scanCode,modifiers);}

    private void renderClose(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Recorded so clicks can find the button.
        closeRect = rect;
        boolean hovered=inside(mouseX,mouseY,rect.x(),rect.y(),rect.width(),rect.height());
        boolean textured=!element.fillNone()&&DrmUiSkinRenderer.drawButton(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),rect.height(),true,hovered,UiTextureOpacity.colorAlpha(element.fillColor()));
        if(hovered&&!textured)graphics.method_25294(rect.x(),rect.y(),rect.x()+rect.width(),rect.y()+rect.height(),hoverOverlay(element.source()));
        drawCentered(graphics,sourceText(element.source(),"text","screen.dochi.teleporter_runtime.close"),rect,element.textColor());
    }

    private void renderImage(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // Takes "image" first and "imagePath" otherwise; no loaded texture means nothing is drawn.
        String path=firstNonBlank(string(element.source(),"image",""),string(element.source(),"imagePath",""));
        class_2960 texture=imageAssetLoader.texture(path);
        if(texture==null)return;
        LayoutCrop crop=LayoutCrop.fromJson(DialogueDocument.object(element.source(),"imageCrop"));
        // The fit defaults to "stretch"; the crop comes from the optional imageCrop object.
        GuiImageAssetLoader.drawFitted(graphics,texture,rect.x(),rect.y(),rect.width(),rect.height(),imageAssetLoader.size(path),crop.enabled(),crop.x(),crop.y(),crop.width(),crop.height(),string(element.source(),"imageFit","stretch"),runtimeRenderProfile().spritePolicy().coordinateScale());
    }

    private void renderGeneric(class_332 graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // Blank text draws nothing. Multi-line labels are keyed by element id so each keeps its
        // own label state.
        String text=sourceText(element.source(),"text","");
        if(text.isBlank())return;
        if(bool(element.source(),"singleLine",false))TeleporterTravelUi.control(graphics,field_22793,text,rect.x()+4,rect.y(),Math.max(1,rect.width()-8),rect.height(),element.textColor(),false);else fullLabel(graphics,List.of("teleporter-generic",element.id()),text,rect,element.textColor(),false);
    }

    /**
     * Centred single-line text with 6 px side insets.
     */
    private void drawCentered(class_332 graphics,String value,LayoutRuntimeRenderer.RuntimeRect rect,int color){TeleporterTravelUi.control(graphics,field_22793,value,rect.x()+6,rect.y(),Math.max(1,rect.width()-12),rect.height(),color,true);}

    @Override public List<? extends class_364> method_25396(){return super.method_25396();}

    /**
     * All click logic is in handleMouseClicked.
     */
    @Override public boolean method_25402(double mouseX,double mouseY,int button){return handleMouseClicked(mouseX,mouseY,button);}
    /**
     * Tests the category bar first, then the destination bar. It records which one and the grab
     * offset, then applies the drag at once so the list follows the click.
     */
    private boolean clickPixelBar(double x,double y){for(int id=1;id<=2;id++){EditorFlyoutUi.Scrollbar b=id==1?categoryBar:destinationBar;if(b.contains(x,y)){draggingPixelList=id;pixelGrab=b.grabOffset(y);dragPixelBar(y);return true;}}return false;}
    /**
     * Maps thumb travel to scroll. Example: bar height 96 and thumb 32 leave 64 px of travel; with
     * max scroll 200, a thumb moved 32 px gives round(32*200/64) = 100.
     */
    private void dragPixelBar(double y){EditorFlyoutUi.Scrollbar b=draggingPixelList==1?categoryBar:destinationBar;LabelFlowLayout.Rows rows=draggingPixelList==1?categoryMetrics:destinationMetrics;int viewport=draggingPixelList==1?categoryRect.height():destinationRect.height(),max=rows.maxScroll(viewport),next=clamp((int)Math.round((y-b.y()-pixelGrab)*max/Math.max(1,b.height()-b.thumbHeight())),0,max);if(draggingPixelList==1)categoryScroll=next;else destinationScroll=next;}
    /**
     * Converts the position and deltas to layout space. An active scrollbar drag takes the event
     * before the label viewports and the parent.
     */
    @Override public boolean method_25403(double x,double y,int button,double dx,double dy){var viewport=runtimeViewport();x=viewport.pointer(x);y=viewport.pointer(y);dx=viewport.pointer(dx);dy=viewport.pointer(dy);if(draggingPixelList!=0){dragPixelBar(y);return true;}return fullDescriptions.dragged(x,y,button)||GuiComponentLabelViewport.dragged(this,x,y,button)||super.method_25403(x,y,button,dx,dy);}
    /**
     * The non-short-circuit | makes sure both label groups are told about the release.
     */
    @Override public boolean method_25406(double x,double y,int button){var viewport=runtimeViewport();x=viewport.pointer(x);y=viewport.pointer(y);boolean used=draggingPixelList!=0;draggingPixelList=0;used|=fullDescriptions.released(button)|GuiComponentLabelViewport.released(this,button);return used||super.method_25406(x,y,button);}
    /**
     * Takes coordinates relative to the list rect in scrolled content space; -1 means no cell.
     */
    private int categoryCellAt(double x,double y){for(LabelFlowLayout.Cell cell:categoryCells)if(cell.contains(x,y))return cell.index();return -1;}

    /**
     * Hit-tests in order: overlay, search box, label viewports, scrollbars, close, travel,
     * categories, destinations, then remaining children. The first match consumes the click. All
     * rects are the ones recorded by the last frame.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        TeleporterRuntimeViewport viewport = runtimeViewport();
        mouseX = viewport.pointer(mouseX);
        mouseY = viewport.pointer(mouseY);
        // While confirming, every click is consumed; only the two overlay buttons do anything.
        if(paymentConfirmation){if(button==0&&inside(mouseX,mouseY,confirmTravelRect.x(),confirmTravelRect.y(),confirmTravelRect.width(),confirmTravelRect.height()))requestTravel();else if(button==0&&inside(mouseX,mouseY,confirmCancelRect.x(),confirmCancelRect.y(),confirmCancelRect.width(),confirmCancelRect.height()))paymentConfirmation=false;return true;}
        // The click is passed on at the text line's y, so anywhere in the larger search rect lands
        // inside the 9 px box, and the box takes focus.
        if(button==0&&searchBox!=null&&inside(mouseX,mouseY,searchRect.x(),searchRect.y(),searchRect.width(),searchRect.height())){invokeMouseClicked(searchBox,mouseX,searchTextY+4,button);invokeFocus(searchBox);return true;}
        // Clicking elsewhere drops search focus, which gives the horizontal keys back to category
        // navigation.
        if(searchBox!=null)searchBox.method_25365(false);
        if(fullDescriptions.clicked(mouseX,mouseY,button)||GuiComponentLabelViewport.clicked(this,mouseX,mouseY,button))return true;
        if(button==0&&clickPixelBar(mouseX,mouseY))return true;
        if(button==0&&inside(mouseX,mouseY,closeRect.x(),closeRect.y(),closeRect.width(),closeRect.height())){method_25419();return true;}
        JsonObject selected=selected();
        // Travel clicks use the same availability guards as the button's enabled state.
        if(button==0&&!transitionRequested&&selected!=null&&bool(selected,"available",false)&&TeleporterCostView.value(selected,"costProblem").isBlank()&&inside(mouseX,mouseY,travelRect.x(),travelRect.y(),travelRect.width(),travelRect.height())){activateTravel();return true;}
        // Vertical lists map the scrolled y through row metrics. In tab and flow modes the metrics
        // hold a single block, so the cell lookup replaces that result. A new category resets the
        // destination scroll and re-checks the selection.
        if(button==0&&inside(mouseX,mouseY,categoryRect.x(),categoryRect.y(),categoryRect.width(),categoryRect.height())){List<CategoryView>entries=categories();int index=categoryMetrics.at(mouseY-categoryRect.y()+categoryScroll);if(!categoryCells.isEmpty())index=categoryCellAt(mouseX-categoryRect.x(),mouseY-categoryRect.y()+categoryScroll);if(index>=0&&index<entries.size()){selectedCategory=entries.get(index).id();destinationScroll=0;ensureSelection();return true;}}
        // Out-of-range indexes, such as clicks below the last row, fall through to the child
        // widgets.
        if(button==0&&inside(mouseX,mouseY,destinationRect.x(),destinationRect.y(),destinationRect.width(),destinationRect.height())){List<JsonObject>destinations=filteredDestinations();int index=destinationMetrics.at(mouseY-destinationRect.y()+destinationScroll);if(index>=0&&index<destinations.size()){selectedDestination=string(destinations.get(index),"id","");return true;}}
        // Iterates over a copy so a child can change the child list while handling the click.
        for(class_364 listener:List.copyOf(method_25396())){if(invokeMouseClicked(listener,mouseX,mouseY,button)){invokeFocus(listener);return true;}}
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        TeleporterRuntimeViewport viewport = runtimeViewport();
        mouseX = viewport.pointer(mouseX);
        mouseY = viewport.pointer(mouseY);
        // The overlay swallows wheel input so lists behind it do not scroll.
        if(paymentConfirmation)return true;
        if(fullDescriptions.wheelOverflow(mouseX,mouseY,verticalAmount)||GuiComponentLabelViewport.wheel(this,mouseX,mouseY,verticalAmount))return true;
        // Each wheel unit scrolls 24 px, clamped by the last frame's metrics.
        if(inside(mouseX,mouseY,categoryRect.x(),categoryRect.y(),categoryRect.width(),categoryRect.height())){categoryScroll=categoryMetrics.clampScroll(categoryScroll-(int)Math.round(verticalAmount*24),categoryRect.height());return true;}
        if(inside(mouseX,mouseY,destinationRect.x(),destinationRect.y(),destinationRect.width(),destinationRect.height())){destinationScroll=destinationMetrics.clampScroll(destinationScroll-(int)Math.round(verticalAmount*24),destinationRect.height());return true;}
        return false;
    }

    /**
     * Sends the close message only once, even if this runs again, then lets the parent close.
     */
    @Override public void method_25419(){imageAssetLoader.clear();if(!closeSent){closeSent=true;TeleporterNetwork.closeRuntime(sessionId);}super.method_25419();}
    /**
     * Removal releases cached images too, covering paths that do not go through the close method.
     */
    @Override public void method_25432(){imageAssetLoader.clear();super.method_25432();}
    @Override public boolean method_25421(){return false;}
    @Override public boolean method_25422(){return true;}

    /**
     * Builds the category list fresh on each call: a translated "all" entry with a blank id first,
     * then each object entry in the snapshot's "categories". Non-object entries are skipped.
     */
    private List<CategoryView> categories(){List<CategoryView>result=new ArrayList<>();result.add(new CategoryView("",class_1074.method_4662("screen.dochi.teleporter_runtime.all",new Object[0]),TeleporterMedia.empty()));JsonArray categories=array(snapshot,"categories");for(JsonElement element:categories){if(element==null||!element.isJsonObject())continue;JsonObject category=element.getAsJsonObject();result.add(new CategoryView(string(category,"id",""),translated(category,"name"),TeleporterMedia.from(category,"iconMedia","icon")));}return result;}

    /**
     * Keeps destinations in the selected category (any category when blank) whose translated name
     * or description contains the trimmed query. Both sides are lower-cased with Locale.ROOT.
     */
    private List<JsonObject> filteredDestinations(){String needle=query==null?"":query.trim().toLowerCase(Locale.ROOT);List<JsonObject>result=new ArrayList<>();for(JsonElement element:array(snapshot,"destinations")){if(element==null||!element.isJsonObject())continue;JsonObject destination=element.getAsJsonObject();if(!selectedCategory.isBlank()&&!selectedCategory.equals(string(destination,"categoryId","")))continue;String name=translated(destination,"name").toLowerCase(Locale.ROOT);String description=translated(destination,"description").toLowerCase(Locale.ROOT);if(!needle.isBlank()&&!name.contains(needle)&&!description.contains(needle))continue;result.add(destination);}return result;}

    /**
     * Returns the first destination whose id matches, or null; it searches all destinations, not
     * just the filtered ones.
     */
    private JsonObject selected(){for(JsonElement element:array(snapshot,"destinations")){if(element==null||!element.isJsonObject())continue;JsonObject destination=element.getAsJsonObject();if(selectedDestination.equals(string(destination,"id","")))return destination;}return null;}

    /**
     * Keeps the current selection if it still passes the filter; otherwise takes the first
     * filtered destination, or blank when none pass.
     */
    private void ensureSelection(){JsonObject selected=selected();if(selected!=null&&filteredDestinations().contains(selected))return;List<JsonObject>filtered=filteredDestinations();selectedDestination=filtered.isEmpty()?"":string(filtered.get(0),"id","");}

    /**
     * Scale is the smaller ratio of fitted stage to authored stage. Example: authored 400x300
     * fitted to 600x400 gives min(1.5, 1.333) = 1.333.
     */
    private UiRenderProfile runtimeRenderProfile(){LayoutRenderContext context=renderContext(-1,-1);double scale=Math.min((double)context.stageWidth()/layout.stageWidth(),(double)context.stageHeight()/layout.stageHeight());return authoredProfile.atScale(scale);}
    /**
     * Built from the screen's current dimensions on every call, so size changes take effect on the
     * next use.
     */
    private TeleporterRuntimeViewport runtimeViewport() { return TeleporterRuntimeViewport.fit(field_22789, field_22790); }
    /**
     * The stage is fitted into the viewport with a 10 px margin on every side.
     */
    private LayoutRenderContext renderContext(int mouseX,int mouseY){TeleporterRuntimeViewport viewport=runtimeViewport();GuiStageViewportPolicy.Fit fit=GuiStageViewportPolicy.fitInside(10,10,viewport.width()-20,viewport.height()-20,layout.stageWidth(),layout.stageHeight(),stageFrameNone,1.0,1.0);return new LayoutRenderContext(fit.x(),fit.y(),fit.width(),fit.height(),viewport.width(),viewport.height(),1.0,mouseX,mouseY);}

    /**
     * Returns the first element matching either the id or the type, so an authored id can stand in
     * for the default type.
     */
    private CompiledLayoutElement findComponent(String id,String type){for(CompiledLayoutElement element:layout.elements()){if(id.equals(element.id())||type.equals(element.type()))return element;}return null;}

    /**
     * Nothing is drawn when the content fits. The skin's scrollbar is tried first, with flat track
     * and thumb rectangles as the fallback.
     */
    private void drawScrollbar(class_332 graphics, JsonObject source, LayoutRuntimeRenderer.RuntimeRect rect, int total, int visible, int scroll) {
        if (total <= visible) return;
        int width = clamp(integer(source, "scrollbarWidth", 4), 1, Math.max(1, rect.width()));
        int inset = clamp(integer(source, "scrollbarRightInset", 2), 0, Math.max(0, rect.width() - width));
        int x = rect.x() + rect.width() - width - inset;
        int verticalInset = 2;
        int trackHeight = Math.max(1, rect.height() - verticalInset * 2);
        int minimumThumb = clamp(integer(source, "scrollbarMinThumbHeight", 14), 1, trackHeight);
        // The thumb is proportional to visible/total, at least the authored minimum and at most
        // the track height.
        int thumbHeight = Math.max(minimumThumb, Math.round(trackHeight * (visible / (float) total)));
        thumbHeight = Math.min(trackHeight, thumbHeight);
        // Thumb travel is spread across the maximum scroll; Math.max avoids division by zero.
        int thumbY = rect.y() + verticalInset + Math.round((trackHeight - thumbHeight) * ((float) scroll / Math.max(1,total-visible)));
        int trackColor = parseColor(string(source, "scrollbarTrackColor", "#111820"), 0xFF111820);
        int thumbColor = parseColor(string(source, "scrollbarThumbColor", "#6FA8FF"), 0xFF6FA8FF);
        if (DrmUiSkinRenderer.drawScrollbar(graphics,runtimeRenderProfile(),x,rect.y()+verticalInset,width,trackHeight,thumbY,thumbHeight,true,false)) return;
        graphics.method_25294(x,rect.y()+verticalInset,x+width,rect.y()+rect.height()-verticalInset,trackColor);
        graphics.method_25294(x,thumbY,x+width,thumbY+thumbHeight,thumbColor);
    }

    /**
     * Removes children through a copy of the list, then forgets the search box.
     */
    private void clearTeleporterWidgets() { for (class_364 child : List.copyOf(super.method_25396())) method_37066(child); searchBox = null; }

    private static JsonObject authoredGui(String guiJson) {
        LayoutDocument document = LayoutDocument.fromJson(parseObject(guiJson));
        // A non-teleporter layout is replaced by the registry default, or by an empty object when
        // none is registered.
        JsonObject root = "teleporter".equals(document.guiType())
            ? document.root() : GuiTypeRegistry.get("teleporter").map(GuiTypeDescriptor::defaultLayout).orElse(new JsonObject());
        return root;
    }

    /**
     * Same fallback as authoredGui, applied to the compiled layout.
     */
    private static CompiledLayout compile(String guiJson) { CompiledLayout compiled = LayoutCompiler.compile(parseObject(guiJson)); if ("teleporter".equals(compiled.guiType())) return compiled; return LayoutCompiler.compile(GuiTypeRegistry.get("teleporter").map(GuiTypeDescriptor::defaultLayout).orElse(new JsonObject())); }
    /**
     * A null string is treated as "{}"; parse errors and non-object roots both become an empty
     * object.
     */
    private static JsonObject parseObject(String json) { try { JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json); return parsed == null || !parsed.isJsonObject() ? new JsonObject() : parsed.getAsJsonObject(); } catch (RuntimeException ignored) { return new JsonObject(); } }
    /**
     * Any missing or non-array value gives a new empty array, so loops need no null checks.
     */
    private static JsonArray array(JsonObject object, String key) { JsonElement value = object == null ? null : object.get(key); return value == null || !value.isJsonArray() ? new JsonArray() : value.getAsJsonArray(); }
    /**
     * These getters return the fallback for missing, JSON-null or wrongly typed values, since
     * conversion failures are caught.
     */
    private static String string(JsonObject object, String key, String fallback) { try { JsonElement value = object == null ? null : object.get(key); return value == null || value.isJsonNull() ? fallback : value.getAsString(); } catch (RuntimeException ignored) { return fallback; } }
    private static boolean bool(JsonObject object, String key, boolean fallback) { try { JsonElement value = object == null ? null : object.get(key); return value == null || value.isJsonNull() ? fallback : value.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; } }
    private static int integer(JsonObject object, String key, int fallback) { try { JsonElement value = object == null ? null : object.get(key); return value == null || value.isJsonNull() ? fallback : value.getAsInt(); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Authored text is translated when key+"TranslationKey" says so, or when that flag is absent
     * and the text looks like a key. Blank text uses the fallback key, or "" when there is none.
     */
    private static String sourceText(JsonObject source, String key, String fallbackTranslationKey) {
        String raw = string(source, key, "");
        if (!raw.isBlank()) return DochiGameEditorText.translateIfKey(raw, bool(source, key + "TranslationKey", DochiGameEditorText.looksLikeTranslationKey(raw)));
        return fallbackTranslationKey == null || fallbackTranslationKey.isBlank() ? "" : class_1074.method_4662(fallbackTranslationKey, new Object[0]);
    }
    /**
     * Same translation rule as sourceText, but blank input stays blank.
     */
    private static String translated(JsonObject source,String key){String raw=string(source,key,"");return DochiGameEditorText.translateIfKey(raw,bool(source,key+"TranslationKey",DochiGameEditorText.looksLikeTranslationKey(raw)));}
    /**
     * The default is white at 13% opacity, which gives alpha round(13*2.55) = 33.
     */
    private static int hoverOverlay(JsonObject source){int color=parseColor(string(source,"hoverOverlayColor","#FFFFFF"),0xFFFFFFFF);return withOpacity(color,clamp(integer(source,"hoverOverlayOpacity",13),0,100));}
    /**
     * Replaces the alpha with opacity percent scaled to 0..255; the RGB bits are kept.
     */
    private static int withOpacity(int color,int opacity){int alpha=Math.round(clamp(opacity,0,100)*2.55F);return (color&0x00FFFFFF)|(alpha<<24);}
    /**
     * Accepts exactly six hex digits with an optional '#' and forces full opacity. Other lengths
     * or invalid digits return the fallback.
     */
    private static int parseColor(String value, int fallback) { String clean = value == null ? "" : value.trim(); try { if (clean.startsWith("#")) clean = clean.substring(1); return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback; } catch (NumberFormatException ignored) { return fallback; } }
    private static List<String> wrap(String value, int columns) { String text = value == null ? "" : value.trim(); if (text.isBlank()) return List.of(); List<String> result = new ArrayList<>(); for (String paragraph : text.split("\\R", -1)) { String remaining = paragraph; while (remaining.length() > columns) { int split = remaining.lastIndexOf(' ', columns); if (split <= 0) split = columns; result.add(remaining.substring(0, split).trim()); remaining = remaining.substring(split).trim(); } result.add(remaining); } return result; }
    /**
     * Returns the first non-blank value trimmed, or "".
     */
    private static String firstNonBlank(String... values) { for (String value : values) if (value != null && !value.isBlank()) return value.trim(); return ""; }
    /**
     * Half-open bounds; a rect with zero or negative size never contains the pointer.
     */
    private static boolean inside(double mouseX,double mouseY,int x,int y,int w,int h){return w>0&&h>0&&mouseX>=x&&mouseY>=y&&mouseX<x+w&&mouseY<y+h;}
    /**
     * When min exceeds max, min wins.
     */
    private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}

    private static void setBoxBordered(class_342 box,boolean bordered){box.method_1858(bordered);}
    private static void setBoxMaxLength(class_342 box,int length){box.method_1880(length);}
    private static void setBoxTextColor(class_342 box,int color){box.method_1868(color);}
    private static void setBoxValue(class_342 box,String value){box.method_1852(value==null?"":value);}
    private static void setBoxResponder(class_342 box,Consumer<String>responder){box.method_1863(responder);}
    /**
     * A null target never handles the click.
     */
    private static boolean invokeMouseClicked(class_364 target,double x,double y,int button){return target!=null&&target.method_25402(x,y,button);}
    private void invokeFocus(class_364 target){method_25395(target);}

    /**
     * One category entry: id for filtering, display name and media for icons.
     */
    @Environment(EnvType.CLIENT) private record CategoryView(String id,String name,TeleporterMedia media){}
    @Environment(EnvType.CLIENT) private record TextRange(int start,int end){}
}
