/*
 * Client screen for one teleporter session: it parses a JSON snapshot of categories and
 * destinations, compiles a JSON layout (falling back to the registered teleporter default layout),
 * and draws each layout element by its type inside a stage fitted to a scaled viewport. Category,
 * search query and chosen destination are shared fields that filtering, rendering and the keyboard
 * and mouse handlers all read and change, and ensureSelection keeps the chosen destination inside
 * the current filter. Each frame records the interactive rectangles, list metrics and scrollbar
 * geometry, and the input handlers hit-test against those values from the last drawn frame. Travel
 * goes through activateTravel, which may first open a payment confirmation, then requestTravel
 * sends the choice once, and closing sends one close message for the session.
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

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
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
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Most screen state is instance fields that rendering rewrites every frame; input handlers run
 * between frames and read them, so hit areas and scroll limits always match the most recently
 * drawn layout.
 */
final class TeleporterRuntimeScreen extends DrmCustomBackgroundScreen {
    /**
     * Collects hover regions for money captions during a frame; cleared at the start of each frame
     * and again when the confirmation dialog opens, and rendered last so its tooltip sits above
     * everything else.
     */
    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    private static final LayoutRuntimeRenderer LAYOUT_RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;
    /**
     * Per-screen image loader; its cache is cleared in both onClose and removed.
     */
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("teleporter_runtime");
    private final long sessionId;
    /**
     * Parsed once in the constructor; bad or missing JSON gives an empty object, so every lookup
     * below yields empty lists instead of failing.
     */
    private final JsonObject snapshot;
    private final CompiledLayout layout;
    private final UiRenderProfile authoredProfile;
    /**
     * Read from the authored gui's stage object with a default of true; it decides whether the
     * stage frame is drawn and is passed to the stage fitting in renderContext.
     */
    private final boolean stageFrameNone;
    private EditBox searchBox;
    /**
     * Current search text; the search box responder keeps it in sync, and init restores it into a
     * rebuilt box.
     */
    private String query = "";
    /**
     * Empty means the synthetic "All" category that categories() always puts first, which
     * filteredDestinations treats as no category filter.
     */
    private String selectedCategory = "";
    /**
     * Destination id; empty when the filtered list is empty, and ensureSelection re-picks it
     * whenever the filter changes.
     */
    private String selectedDestination = "";
    /**
     * Both scroll values are content-pixel offsets, clamped against the current metrics each time
     * their list is drawn.
     */
    private int categoryScroll;
    private int destinationScroll;
    private int categoryRowHeight = 28;
    /**
     * Row metrics from the last drawn frame; clicks, arrow keys and scrollbar drags all rely on
     * them, so before the first render they describe an empty list.
     */
    private LabelFlowLayout.Rows categoryMetrics = new LabelFlowLayout.Rows(List.of(), 0);
    private LabelFlowLayout.Rows destinationMetrics = new LabelFlowLayout.Rows(List.of(), 0);
    /**
     * Scrollbar geometry built by pixelBar during rendering and hit-tested by clickPixelBar; the
     * all-zero initial value cannot be hit.
     */
    private EditorFlyoutUi.Scrollbar categoryBar = new EditorFlyoutUi.Scrollbar(0, 0, 0, 0, 0, 0, false);
    private EditorFlyoutUi.Scrollbar destinationBar = new EditorFlyoutUi.Scrollbar(0, 0, 0, 0, 0, 0, false);
    private int destinationRowHeight = 42;
    private int destinationRowGap = 3;
    /**
     * Search box area in viewport coordinates, set by init and used for placeholder drawing and
     * click routing.
     */
    private LayoutRuntimeRenderer.RuntimeRect searchRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private int searchTextY;
    private String searchPlaceholder = "";
    private int searchPlaceholderColor = 0xFFAEB7C5;
    /**
     * These rectangles are reset to empty at the start of each frame and refilled only when their
     * element is drawn; inside() never matches a zero-size rectangle, so an element hidden this
     * frame is also not clickable.
     */
    private LayoutRuntimeRenderer.RuntimeRect categoryRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect destinationRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect travelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Scrolling label group for the selected destination's description; it is reset each frame and
     * receives click, drag, release and wheel events before the lists do.
     */
    private final LabelViewportGroup fullDescriptions = new LabelViewportGroup();
    /**
     * Which scrollbar is being dragged: 0 for none, 1 for the category bar, 2 for the destination
     * bar.
     */
    private int draggingPixelList;
    /**
     * Distance between the pointer and the thumb top when the drag began, so the thumb does not
     * jump to the pointer.
     */
    private int pixelGrab;
    /**
     * Track spans the list height minus 2 pixels at top and bottom; thumb length is proportional
     * to visible/total but at least the minimum. Example: rect height 100, total 300, offset 100
     * gives track 96, thumb max(14, 96*100/300)=32, max scroll 200, thumb top y+2+64*100/200 =
     * y+34; the bar only reports active when max scroll is above 0.
     */
    private EditorFlyoutUi.Scrollbar pixelBar(LayoutRuntimeRenderer.RuntimeRect rect, JsonObject source, int total, int offset) {
        int h=Math.max(1,rect.height()-4); int w=clamp(integer(source,"scrollbarWidth",4),1,Math.max(1,rect.width())); int inset=clamp(integer(source,"scrollbarRightInset",2),0,Math.max(0,rect.width()-w)); int min=clamp(integer(source,"scrollbarMinThumbHeight",14),1,h); int thumb=Math.min(h,Math.max(min,h*Math.max(1,rect.height())/Math.max(1,total))); int max=Math.max(0,total-rect.height());
        return new EditorFlyoutUi.Scrollbar(rect.x()+rect.width()-w-inset,rect.y()+2,w,h,rect.y()+2+(h-thumb)*offset/Math.max(1,max),thumb,max>0);
    }

    /**
     * Draws text through GuiComponentLabelViewport inset 4 pixels horizontally and 2 vertically,
     * never smaller than 1x1; the key is passed along so the shared label viewport machinery,
     * which is also driven by beginFrame and the input handlers, can tell labels apart.
     */
    private void fullLabel(GuiGraphics graphics,Object key,String text,LayoutRuntimeRenderer.RuntimeRect rect,int color,boolean centered){GuiComponentLabelViewport.draw(graphics,font,key,text,rect.x()+4,rect.y()+2,Math.max(1,rect.width()-8),Math.max(1,rect.height()-4),color,1f,centered,runtimeRenderProfile());}
    /**
     * Filled only by the tab and horizontal-flow category modes; renderCategories clears it first,
     * so in plain list mode it stays empty and clicks fall back to row metrics.
     */
    private List<LabelFlowLayout.Cell> categoryCells = List.of();
    /**
     * While true the dialog is drawn over everything and the click, key and wheel handlers act
     * only on it.
     */
    private boolean paymentConfirmation;
    /**
     * Recomputed every frame by the cost element: true only when the cost view reports it drew
     * fully and its rectangle lies wholly inside the viewport; activateTravel asks for
     * confirmation on paid travel otherwise.
     */
    private boolean costFullyVisible;
    private boolean previewRendered;
    private LayoutRuntimeRenderer.RuntimeRect confirmTravelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect confirmCancelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Guards onClose so the close message is sent once even if the screen is closed more than
     * once.
     */
    private boolean closeSent;
    /**
     * Set when a destination choice is sent; it disables the travel button and most input until
     * the server outcome arrives through rejectSelection or the screen closes.
     */
    private boolean transitionRequested;

    /**
     * Fields are set before the selection logic below because travelPresentation,
     * filteredDestinations and selected all read the compiled layout and the snapshot.
     */
    TeleporterRuntimeScreen(long sessionId, String snapshotJson, String guiJson) {
        super(DochiGameEditorText.translatable("screen.dochi.teleporter_runtime.title"));
        this.sessionId = sessionId; this.snapshot = parseObject(snapshotJson); this.layout = compile(guiJson); JsonObject authoredGui = authoredGui(guiJson); this.authoredProfile = UiRenderProfile.from(authoredGui); this.stageFrameNone = bool(DialogueDocument.object(authoredGui, "stage"), "backgroundFrameNone", true);
        // With travel tabs the first destination's category is preselected instead of "All"; an
        // empty destination list keeps the "All" category.
        if (travelPresentation()) { JsonArray entries=array(snapshot,"destinations"); if(!entries.isEmpty()) selectedCategory=string(entries.get(0).getAsJsonObject(),"categoryId","");}
        // Picks the first visible destination so the screen opens with something selected when any
        // destination matches.
        ensureSelection();
    }

    /**
     * True only after a travel request has gone out and before the screen has sent its close
     * message.
     */
    boolean acceptsTransition() { return transitionRequested && !closeSent; }
    /**
     * A rejection for another session id is ignored; a matching one re-enables the travel button
     * and keys.
     */
    void rejectSelection(long rejectedSessionId) { if (sessionId == rejectedSessionId) transitionRequested = false; }

    /**
     * Existing widgets are removed first so running init again does not stack a second search box.
     */
    @Override protected void init() {
        // The search element is found by id or by type, whichever the layout uses first.
        clearTeleporterWidgets(); CompiledLayoutElement searchElement=findComponent("teleporter_search","teleporter_search_bar");
        // With no search element there is no box, and the empty rect keeps clicks and the
        // placeholder out of play.
        if(searchElement==null){searchRect=LayoutRuntimeRenderer.RuntimeRect.empty(); return;}
        // Placeholder text, its colour and the text baseline come from the element source; the
        // baseline centres a 9-pixel line, e.g. a 20-pixel rect gives y + (20-9)/2 + 1 = y + 6.
        LayoutRuntimeRenderer.RuntimeRect rect=LAYOUT_RENDERER.rectFor(layout,searchElement,renderContext(0,0)); searchRect=rect; searchPlaceholder=sourceText(searchElement.source(),"placeholder","screen.dochi.teleporter_runtime.search"); searchPlaceholderColor=parseColor(string(searchElement.source(),"placeholderColor","#AEB7C5"),0xFFAEB7C5); searchTextY=rect.y()+Math.max(0,(rect.height()-9)/2)+1;
        // The box is borderless, inset 6 pixels from each side, at least 20 pixels wide, with max
        // length clamped to 1..256, and it gets the current query back after a rebuild.
        searchBox = new EditBox(this.font, rect.x()+6, searchTextY, Math.max(20,rect.width()-12), 9, DochiGameEditorText.translatable("screen.dochi.teleporter_runtime.search")); setBoxBordered(searchBox, false); setBoxMaxLength(searchBox, clamp(integer(searchElement.source(),"maxLength",96),1,256)); setBoxTextColor(searchBox,searchElement.textColor()); setBoxValue(searchBox, query);
        // Attached after the value is restored, so restoring does not reset scroll; each edit
        // resets the destination scroll and re-runs ensureSelection because the filtered list
        // changed.
        setBoxResponder(searchBox, value -> { query = value == null ? "" : value; destinationScroll = 0; ensureSelection(); });
        addRenderableWidget(searchBox);
    }

    /**
     * Drawing happens in the scaled viewport space, so the pointer is converted with
     * viewport.pointer before any hit-testing, and the pose is popped in finally so an exception
     * cannot leave the scale applied.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        TeleporterRuntimeViewport viewport = runtimeViewport();
        graphics.pose().pushPose();
        graphics.pose().scale((float) viewport.scale(), (float) viewport.scale(), 1.0F);
        try {
            renderScreenWithTilePolicy(graphics, (int) Math.floor(viewport.pointer(mouseX)),
                    (int) Math.floor(viewport.pointer(mouseY)), partialTick);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Frame order matters: backdrop, stage background, per-frame resets, layout elements, widgets,
     * search placeholder, confirmation dialog, then money tooltips on top.
     */
    private void renderScreenWithTilePolicy(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Both label viewport groups start a new frame before any label is drawn.
        GuiComponentLabelViewport.beginFrame(this); fullDescriptions.beginFrame();
        if(!layout.screenBackdropColorNone()) graphics.fill(0,0,runtimeViewport().width(), runtimeViewport().height(),layout.screenBackdropColor());
        // Hover regions and costFullyVisible are cleared here because the elements drawn below
        // rebuild them.
        LayoutRenderContext context = renderContext(mouseX, mouseY); renderStageBackground(graphics, context); moneyHover.clearRegions(); costFullyVisible=false; previewRendered=false;
        categoryRect=destinationRect=travelRect=closeRect=LayoutRuntimeRenderer.RuntimeRect.empty();
        // Elements are drawn in layout order, so later elements paint over earlier ones; those
        // with visible set to false are skipped and keep their hit rect empty.
        for (CompiledLayoutElement element : layout.elements()) { if(!bool(element.source(),"visible",true)) continue; LayoutRuntimeRenderer.RuntimeRect rect=LAYOUT_RENDERER.rectFor(layout,element,context); renderElement(graphics,element,rect,mouseX,mouseY); }
        // Draws the registered widgets, i.e. the search box, above the layout elements.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The placeholder is drawn only while the query is blank, at the box's inset and 2 pixels
        // above its text line.
        if(searchBox!=null&&query.isBlank()&&!searchPlaceholder.isBlank()) EditorLabelUi.drawControl(graphics,font,DochiGameEditorText.literal(searchPlaceholder),searchRect.x()+6,searchTextY-2,Math.max(1,searchRect.width()-12),9+4,0,false,searchPlaceholderColor,false);
        // Hover regions from the page underneath are dropped so only the dialog's money caption
        // can show a tooltip.
        if(paymentConfirmation){moneyHover.clearRegions(); renderPaymentConfirmation(graphics,mouseX,mouseY);}
        // Tooltip bounds are the viewport size so it stays on screen.
        moneyHover.render(graphics,font,mouseX,mouseY,runtimeViewport().width(), runtimeViewport().height(),false);
    }

    /**
     * Layers, in order: fill colour or material, fitted background image with crop, opacity and
     * blur, overlay colour, then the frame unless stageFrameNone is set.
     */
    private void renderStageBackground(GuiGraphics graphics, LayoutRenderContext context) {
        int x=context.stageX(), y=context.stageY(), w=context.stageWidth(), h=context.stageHeight();
        // The "none" material draws the skin's main surface centre tinted with the background
        // colour; any other material name goes to the background renderer.
        if(!layout.backgroundColorNone()){if("none".equals(layout.backgroundMaterial()))GuiSpriteComponentSkin.drawMainSurfaceCenter(graphics,runtimeRenderProfile(),x,y,w,h,layout.backgroundColor()); else GuiBackgroundRenderer.drawMaterial(graphics,x,y,w,h,layout.backgroundColor(),layout.backgroundMaterial());}
        // The image is skipped when the loader has no texture for it.
        if(!layout.backgroundImage().isBlank()){ResourceLocation texture=imageAssetLoader.texture(layout.backgroundImage()); int[] size=imageAssetLoader.size(layout.backgroundImage()); if(texture!=null){LayoutCrop crop=layout.backgroundImageCrop(); GuiImageAssetLoader.drawFittedWithEffects(graphics,texture,x,y,w,h,size,crop.enabled(),crop.x(),crop.y(),crop.width(),crop.height(),layout.backgroundImageFit(),layout.backgroundImageOpacity(),layout.backgroundBlur(),runtimeRenderProfile().spritePolicy().coordinateScale());}}
        if(!layout.backgroundOverlayColorNone()) graphics.fill(x,y,x+w,y+h,layout.backgroundOverlayColor());
        if(!stageFrameNone) GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics,runtimeRenderProfile(),x,y,w,h);
    }

    /**
     * The element's tile policy is active only while this element draws.
     */
    private void renderElement(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(runtimeRenderProfile().spritePolicy(), element.source()), () ->
                renderElementForComponentTile(graphics, element, rect, mouseX, mouseY));
    }

    private void renderElementForComponentTile(
            GuiGraphics graphics, CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Buttons are recognised by the "_button" suffix of their type.
        boolean action = element.type().endsWith("_button");
        // Under a texture render style, buttons draw their own textured face, so the generic
        // component surface is skipped for them.
        boolean texturedSurface = (!action || !layout.renderStyle().texture())
                && GuiSpriteComponentSkin.drawComponentSurface(
                graphics, runtimeRenderProfile(), element.type(), rect.x(), rect.y(),
                rect.width(), rect.height(), element.fillColor(), false, false,
                !element.fillNone(),
                !element.borderNone());
        switch(element.type()){
            // Dividers are drawn horizontally unless the source sets vertical, using a
            // configurable line colour.
            case "teleporter_divider" -> {int color=parseColor(string(element.source(),"lineColor","#505760"),0xFF505760); if(bool(element.source(),"vertical",false))DrmUiSkinRenderer.drawVerticalDivider(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.height(),color);else DrmUiSkinRenderer.drawDivider(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),color);}
            // Drawn by the EditBox widget in super.render; nothing to do here.
            case "teleporter_search_bar" -> {}
            case "teleporter_category_list" -> renderCategories(graphics,element,rect,mouseX,mouseY);
            case "teleporter_category_name" -> renderCategoryName(graphics,element,rect);
            case "teleporter_destination_list" -> renderDestinations(graphics,element,rect,mouseX,mouseY);
            case "teleporter_destination_name" -> renderSelectedName(graphics,element,rect);
            case "teleporter_destination_description" -> renderSelectedDescription(graphics,element,rect);
            // The compact flag picks the cost view variant; the OR keeps the flag true if any cost
            // element this frame drew fully inside the viewport, and money costs also register a
            // hover region over the element.
            case "teleporter_destination_cost" -> {costFullyVisible|=(bool(element.source(),"compact",false)?TeleporterCostView.drawCompact(graphics,font,selected(),rect.x()+4,rect.y()+4,Math.max(1,rect.width()-8),Math.max(1,rect.height()-8),element.textColor()):TeleporterCostView.draw(graphics,font,selected(),rect.x()+4,rect.y()+4,Math.max(1,rect.width()-8),Math.max(1,rect.height()-8),element.textColor()))&&rect.x()>=0&&rect.y()>=0&&rect.x()+rect.width()<=runtimeViewport().width()&&rect.y()+rect.height()<=runtimeViewport().height();if(TeleporterCostView.numismatics(selected()))NumismaticsMoneyUi.hover(moneyHover,rect.x(),rect.y(),rect.width(),rect.height());}
            case "teleporter_destination_icon" -> renderSelectedIcon(graphics,element,rect);
            case "teleporter_action_button" -> renderTravel(graphics,element,rect,mouseX,mouseY);
            case "teleporter_close_button" -> renderClose(graphics,element,rect,mouseX,mouseY);
            case "image" -> renderImage(graphics,element,rect);
            default -> renderGeneric(graphics,element,rect);
        }
        // Textured buttons supply their own edge, so no outline is added for them.
        boolean textureButton = layout.renderStyle().texture() && ("teleporter_action_button".equals(element.type())
                || "teleporter_close_button".equals(element.type()));
        // The outline is drawn only when a border is enabled and no skin surface or textured
        // button already framed the element.
        if(!element.borderNone() && !texturedSurface && !textureButton) graphics.renderOutline(rect.x(),rect.y(),rect.width(),rect.height(),element.borderColor());
    }

    /**
     * Travel presentation means a category list element with travelTabs enabled; it changes the
     * initial category choice in the constructor.
     */
    private boolean travelPresentation(){CompiledLayoutElement categories=findComponent("teleporter_categories","teleporter_category_list");return categories!=null&&bool(categories.source(),"travelTabs",false);}
    private void renderTravelTabs(GuiGraphics graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect,int mouseX,int mouseY){
        // Tabs are laid out as a flow; the whole flow is treated as one row of its bottom height
        // so scrolling covers all tabs, and the scroll is clamped to the new content size.
        categoryRect=rect;List<CategoryView> entries=categories();List<TeleporterTravelUi.Tab>tabs=entries.stream().map(c->new TeleporterTravelUi.Tab(c.name(),c.media())).toList();LabelFlowLayout.Flow flow=TeleporterTravelUi.tabs(font,tabs,rect.width(),rect.height());categoryCells=flow.cells();categoryMetrics=new LabelFlowLayout.Rows(List.of(Math.max(1,flow.bottom())),0);categoryScroll=categoryMetrics.clampScroll(categoryScroll,rect.height());
        // Tabs fully outside the list are skipped; hover uses only the visible part of a clipped
        // tab, so the pointer above the list cannot hover a half-scrolled tab.
        GuiPoseScissor.push(graphics,rect.x(),rect.y(),rect.width(),rect.height());for(LabelFlowLayout.Cell cell:categoryCells){int x=rect.x()+cell.x(),y=rect.y()+cell.y()-categoryScroll;if(y+cell.height()<=rect.y()||y>=rect.y()+rect.height())continue;boolean hovered=inside(mouseX,mouseY,x,Math.max(y,rect.y()),cell.width(),Math.max(0,Math.min(y+cell.height(),rect.y()+rect.height())-Math.max(y,rect.y())));TeleporterTravelUi.tab(graphics,font,runtimeRenderProfile(),tabs.get(cell.index()),x,y,cell.width(),cell.height(),selectedCategory.equals(entries.get(cell.index()).id()),hovered,element.textColor(),(media,mx,my,mw,mh)->renderMedia(graphics,media,mx,my,mw,mh));}
        // Flushing before the scissor is removed keeps already queued drawing clipped; the
        // scrollbar is then drawn outside the clip.
        graphics.flush();graphics.disableScissor();categoryBar=pixelBar(rect,element.source(),categoryMetrics.totalHeight(),categoryScroll);drawScrollbar(graphics,element.source(),rect,categoryMetrics.totalHeight(),rect.height(),categoryScroll);
    }
    private void renderTravelDestinations(GuiGraphics graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect,int mouseX,int mouseY){
        // Travel rows use one fixed height of at least 20 pixels (24 by default) with no gap, so
        // metrics are a list of equal heights.
        destinationRect=rect;List<JsonObject> entries=filteredDestinations();int rowHeight=Math.max(20,integer(element.source(),"rowHeight",24));destinationMetrics=new LabelFlowLayout.Rows(entries.stream().map(e->rowHeight).toList(),0);destinationScroll=destinationMetrics.clampScroll(destinationScroll,rect.height());
        // Rows are 8 pixels narrower than the list to leave room for the scrollbar; money costs
        // get a dedicated row with a hover region clipped to the list, other rows append the cost
        // caption after a middle dot when showCost is on.
        GuiPoseScissor.push(graphics,rect.x(),rect.y(),rect.width(),rect.height());for(int i=0;i<entries.size();i++){int y=rect.y()+destinationMetrics.top(i)-destinationScroll;if(y+rowHeight<=rect.y()||y>=rect.y()+rect.height())continue;JsonObject destination=entries.get(i);if(bool(element.source(),"showCost",false)&&TeleporterCostView.numismatics(destination)){TeleporterTravelUi.moneyRow(graphics,font,runtimeRenderProfile(),translated(destination,"name"),TeleporterCostView.caption(destination),rect.x(),y,rect.width()-8,rowHeight,selectedDestination.equals(string(destination,"id","")),inside(mouseX,mouseY,rect.x(),Math.max(y,rect.y()),rect.width()-8,Math.max(0,Math.min(y+rowHeight,rect.y()+rect.height())-Math.max(y,rect.y()))),bool(destination,"available",false),element.textColor());int hoverTop=Math.max(y,rect.y()),hoverBottom=Math.min(y+rowHeight,rect.y()+rect.height());NumismaticsMoneyUi.hover(moneyHover,rect.x(),hoverTop,rect.width()-8,hoverBottom-hoverTop);}else TeleporterTravelUi.row(graphics,font,runtimeRenderProfile(),translated(destination,"name")+(bool(element.source(),"showCost",false)?" \u00b7 "+TeleporterCostView.caption(destination):""),rect.x(),y,rect.width()-8,rowHeight,selectedDestination.equals(string(destination,"id","")),inside(mouseX,mouseY,rect.x(),Math.max(y,rect.y()),rect.width()-8,Math.max(0,Math.min(y+rowHeight,rect.y()+rect.height())-Math.max(y,rect.y()))),bool(destination,"available",false),element.textColor());}
        // Same flush, disable and scrollbar sequence as the other lists.
        graphics.flush();graphics.disableScissor();destinationBar=pixelBar(rect,element.source(),destinationMetrics.totalHeight(),destinationScroll);drawScrollbar(graphics,element.source(),rect,destinationMetrics.totalHeight(),rect.height(),destinationScroll);
    }
    /**
     * Shows the selected category's display name, or an empty label if no category id matches.
     */
    private void renderCategoryName(GuiGraphics graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect){String name=categories().stream().filter(c->c.id().equals(selectedCategory)).map(CategoryView::name).findFirst().orElse("");TeleporterTravelUi.control(graphics,font,name,rect.x()+4,rect.y(),Math.max(1,rect.width()-8),rect.height(),element.textColor(),false);}
    /**
     * Does nothing for a missing, unavailable or cost-problem destination or while a request is
     * pending; paid travel whose cost was not fully visible this frame opens the confirmation
     * instead of travelling.
     */
    private void activateTravel(){JsonObject destination=selected();if(destination==null||!bool(destination,"available",false)||!TeleporterCostView.value(destination,"costProblem").isBlank()||transitionRequested)return;if(TeleporterCostView.paid(destination)&&!costFullyVisible)paymentConfirmation=true;else requestTravel();}
    /**
     * Wraps around with floorMod, e.g. three categories, current 0, delta -1 gives 2; if no id
     * matches, the current index counts as 0. In tab and flow modes the scroll then moves just
     * enough to bring the new cell into view, and list mode skips this because its cell list is
     * empty.
     */
    private void moveCategory(int delta){List<CategoryView> entries=categories();if(entries.isEmpty())return;int current=0;for(int i=0;i<entries.size();i++)if(entries.get(i).id().equals(selectedCategory))current=i;selectedCategory=entries.get(Math.floorMod(current+delta,entries.size())).id();destinationScroll=0;ensureSelection();int next=Math.floorMod(current+delta,entries.size());if(next<categoryCells.size()){LabelFlowLayout.Cell cell=categoryCells.get(next);if(cell.y()<categoryScroll)categoryScroll=cell.y();else if(cell.y()+cell.height()>categoryScroll+categoryRect.height())categoryScroll=cell.y()+cell.height()-categoryRect.height();}}
    /**
     * Moves within the filtered list with wrap-around, then scrolls so the new row's top or bottom
     * is inside the list; the size check guards against metrics from a frame that had fewer rows.
     */
    private void moveDestination(int delta){List<JsonObject> entries=filteredDestinations();if(entries.isEmpty())return;int current=0;for(int i=0;i<entries.size();i++)if(string(entries.get(i),"id","").equals(selectedDestination))current=i;int next=Math.floorMod(current+delta,entries.size());selectedDestination=string(entries.get(next),"id","");if(next<destinationMetrics.size()){int top=destinationMetrics.top(next),bottom=top+destinationMetrics.height(next);if(top<destinationScroll)destinationScroll=top;else if(bottom>destinationScroll+destinationRect.height())destinationScroll=bottom-destinationRect.height();}}
    /**
     * Horizontal category buttons: names are flowed into cells measured with the font, and the
     * whole flow is scrolled as one block like the tab mode.
     */
    private void renderCategoryFlow(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        categoryRect = rect; List<CategoryView> entries = categories();
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(entries.stream().map(CategoryView::name).toList(), 0, 0,
                Math.max(1, rect.width() - 8), 4, 40, 160, font::width);
        // A single row of the flow's bottom height, at least 1, makes clampScroll limit scrolling
        // to the flow's full height.
        categoryCells = flow.cells(); categoryMetrics = new LabelFlowLayout.Rows(List.of(Math.max(1, flow.bottom())), 0);
        categoryScroll = categoryMetrics.clampScroll(categoryScroll, rect.height());
        GuiPoseScissor.push(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        for (LabelFlowLayout.Cell cell : categoryCells) {
            int x = rect.x() + cell.x(), y = rect.y() + cell.y() - categoryScroll;
            // Cell indexes follow the order of categories(), so they map straight back to category
            // entries.
            boolean selected = selectedCategory.equals(entries.get(cell.index()).id());
            // Hover is tested against the visible part of the cell only, so clipped parts outside
            // the list do not count.
            boolean hovered = inside(mouseX, mouseY, x, Math.max(y, rect.y()), cell.width(),
                    Math.max(0, Math.min(y + cell.height(), rect.y() + rect.height()) - Math.max(y, rect.y())));
            // Cells entirely above or below the list are not drawn.
            if (y + cell.height() > rect.y() && y < rect.y() + rect.height()) {
                boolean textured = DrmUiSkinRenderer.drawButton(graphics, runtimeRenderProfile(), x, y,
                        cell.width(), cell.height(), true, hovered || selected);
                // Without a skin texture, the fill colour comes from selectedColor, hoverColor or
                // fillColor, in that priority.
                if (!textured) graphics.fill(x, y, x + cell.width(), y + cell.height(), parseColor(string(element.source(),
                        selected ? "selectedColor" : hovered ? "hoverColor" : "fillColor", "#343B45"), 0xFF343B45));
                EditorLabelUi.drawWrappedControl(graphics, font, DochiGameEditorText.literal(entries.get(cell.index()).name()),
                        x, y, cell.width(), cell.height(), 6, true, element.textColor(), false);
            }
        }
        graphics.flush();
        graphics.disableScissor();
        categoryBar = pixelBar(rect, element.source(), categoryMetrics.totalHeight(), categoryScroll);
        drawScrollbar(graphics, element.source(), rect, categoryMetrics.totalHeight(), rect.height(), categoryScroll);
    }

    /**
     * Picks one of three modes from the element source: travel tabs, horizontal flow, or the
     * default vertical list.
     */
    private void renderCategories(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Cleared every frame so only the tab and flow modes leave cells for click and arrow-key
        // lookup.
        categoryCells = List.of();
        if (bool(element.source(),"travelTabs",false)) { renderTravelTabs(graphics,element,rect,mouseX,mouseY); return; }
        if (bool(element.source(), "horizontal", false)) { renderCategoryFlow(graphics,element,rect,mouseX,mouseY); return; }
        // List rows are at least 18 and at most 64 pixels high by default setting.
        categoryRect = rect; categoryRowHeight = clamp(integer(element.source(), "rowHeight", 28), 18, 64);
        List<CategoryView> entries = categories();
        // Icons are at most 4 pixels shorter than the minimum row height, and 0 hides them.
        int iconSize = clamp(integer(element.source(), "iconSize", 18), 0, categoryRowHeight - 4);
        // Text width leaves room for the icon plus 26 pixels of padding, at least 1.
        int textWidth = Math.max(1, rect.width() - iconSize - 26);
        // Each row grows to fit its wrapped name plus 10 pixels, e.g. a 28-pixel minimum with a
        // 24-pixel wrapped name gives a 34-pixel row.
        categoryMetrics = new LabelFlowLayout.Rows(entries.stream().map(e -> Math.max(categoryRowHeight,
                EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(e.name()), textWidth) + 10)).toList(), 0);
        // Clamped here because the row heights may have changed since the last frame.
        categoryScroll = categoryMetrics.clampScroll(categoryScroll, rect.height());
        GuiPoseScissor.push(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        // Rows outside the list are skipped; a row gets a fill only when the skin draws no card
        // and it is selected or hovered, and text colour keys fall back to the element text colour
        // when unparsable.
        for(int i=0;i<entries.size();i++){CategoryView category=entries.get(i);int rowY=rect.y()+categoryMetrics.top(i)-categoryScroll,h=categoryMetrics.height(i);if(rowY+h<=rect.y()||rowY>=rect.y()+rect.height())continue;boolean selected=selectedCategory.equals(category.id());boolean hovered=inside(mouseX,mouseY,rect.x(),Math.max(rowY,rect.y()),rect.width(),Math.min(rowY+h,rect.y()+rect.height())-Math.max(rowY,rect.y()));int fill=parseColor(string(element.source(),selected?"selectedColor":"hoverColor",selected?"#345A78":"#2B3B50"),selected?0xFF345A78:0xFF2B3B50);if(!GuiSpriteComponentSkin.drawListCard(graphics,runtimeRenderProfile(),rect.x()+2,rowY,rect.width()-4,h,selected,hovered)&&(selected||hovered))graphics.fill(rect.x()+2,rowY,rect.x()+rect.width()-2,rowY+h,fill);renderMedia(graphics,category.media(),rect.x()+5,rowY+(h-iconSize)/2,iconSize,iconSize);int textX=rect.x()+12+iconSize;int color=parseColor(string(element.source(),selected?"selectedTextColor":hovered?"hoverTextColor":"textColor",selected||hovered?"#FFFFFF":"#E5EAF2"),element.textColor());EditorLabelUi.drawWrappedControl(graphics,font,DochiGameEditorText.literal(category.name()),textX,rowY,textWidth,h,2,true,color,false);}
        // The category scrollbar is rebuilt from this frame's metrics for both drawing and
        // dragging.
        graphics.flush();graphics.disableScissor();categoryBar=pixelBar(rect,element.source(),categoryMetrics.totalHeight(),categoryScroll);drawScrollbar(graphics,element.source(),rect,categoryMetrics.totalHeight(),rect.height(),categoryScroll);
    }

    /**
     * travelRows switches to the compact travel rows; otherwise this draws the full destination
     * list.
     */
    private void renderDestinations(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        if (bool(element.source(),"travelRows",false)) { renderTravelDestinations(graphics,element,rect,mouseX,mouseY); return; }
        // Minimum row height is clamped to 22..96 and the gap to 0..16.
        destinationRect = rect; destinationRowHeight = clamp(integer(element.source(), "rowHeight", 42), 22, 96); destinationRowGap = clamp(integer(element.source(), "rowGap", 3), 0, 16);
        List<JsonObject> destinations = filteredDestinations();
        // Icons are clamped to 6 pixels below the minimum row height.
        int iconSize = clamp(integer(element.source(), "iconSize", 26), 0, destinationRowHeight - 6);
        // Text width reserves 22 pixels of padding plus the icon.
        int textWidth = Math.max(1, rect.width() - 22 - iconSize);
        int minHeight = destinationRowHeight;
        // Each row's height comes from the measured name and subtext at this width, never below
        // the minimum, with the configured gap between rows.
        destinationMetrics = new LabelFlowLayout.Rows(destinations.stream().map(destination -> TeleporterListText.height(font,
                translated(destination,"name"), listSubtext(destination,element.source()), textWidth, minHeight)).toList(), destinationRowGap);
        destinationScroll = destinationMetrics.clampScroll(destinationScroll, rect.height());
        // All colours come from the element source with fixed fallbacks when missing or not a
        // 6-digit hex value.
        int selectedColor = parseColor(string(element.source(),"selectedColor","#4A4F57"),0xFF4A4F57), hoverColor = parseColor(string(element.source(),"hoverColor","#2B3B50"),0xFF2B3B50), lockedColor = parseColor(string(element.source(),"lockedColor","#59616D"),0xFF59616D), rowFillColor = parseColor(string(element.source(),"rowFillColor","#18202B"),0xFF18202B);
        int textColor = element.textColor(), subtextColor = parseColor(string(element.source(),"subtextColor","#AEB7C5"),0xFFAEB7C5), lockedTextColor = parseColor(string(element.source(),"lockedTextColor","#949CA8"),0xFF949CA8), lockedSubtextColor = parseColor(string(element.source(),"lockedSubtextColor","#7E8793"),0xFF7E8793);
        // Percentage opacity for dimmed locked rows, clamped to 0..100.
        int dimmedOpacity = clamp(integer(element.source(),"dimmedOpacity",47),0,100);
        GuiPoseScissor.push(graphics,rect.x(), rect.y(), rect.width(), rect.height()); for(int row=0;row<destinations.size();row++){
            // Rows entirely outside the visible list are skipped.
            JsonObject destination=destinations.get(row);int rowY=rect.y()+destinationMetrics.top(row)-destinationScroll,rowHeight=destinationMetrics.height(row); if(rowY+rowHeight<=rect.y()||rowY>=rect.y()+rect.height()) continue;
            // Fill priority is selected, then hovered, then available, then locked.
            boolean selected=selectedDestination.equals(string(destination,"id","")),hovered=inside(mouseX,mouseY,rect.x(),rowY,rect.width(),rowHeight),available=bool(destination,"available",false);int fill=selected?selectedColor:hovered?hoverColor:available?rowFillColor:lockedColor;
            // Locked rows default to the dimmed mode, which keeps the fill colour but replaces its
            // alpha, e.g. 47 percent becomes alpha 120.
            if(!available&&"dimmed".equals(string(destination,"lockedMode","dimmed")))fill=withOpacity(fill,dimmedOpacity);
            graphics.fill(rect.x()+2,rowY,rect.x()+rect.width()-2,rowY+rowHeight,fill);
            // When no media draws, a lock icon is tried instead; text shifts right by the icon
            // width plus 6 only if some icon was drawn.
            int color=available?textColor:lockedTextColor;boolean icon=renderMedia(graphics,TeleporterMedia.from(destination,"iconMedia","icon"),rect.x()+6,rowY+Math.max(2,(rowHeight-iconSize)/2),iconSize,iconSize);if(!icon)icon=DrmUiSkinRenderer.drawLockIcon(graphics,runtimeRenderProfile(),rect.x()+6,rowY+Math.max(2,(rowHeight-iconSize)/2),iconSize,iconSize,!available);int textX=rect.x()+8+(icon?iconSize+6:0);
            // With money costs, the name is drawn alone and the money caption starts below its
            // wrapped lines at 12 pixels per line, e.g. two lines give rowY+31; its hover region
            // is clipped to the list.
            if(bool(element.source(),"showCost",false)&&TeleporterCostView.numismatics(destination)){int moneyWidth=Math.max(1,rect.x()+rect.width()-textX-8);TeleporterListText.draw(graphics,font,translated(destination,"name"),"",textX,rowY+7,moneyWidth,color,color);int moneyY=rowY+7+12*RichTextDrawSupport.wrapRanges(font,translated(destination,"name"),List.of(),moneyWidth).size(),moneyHeight=Math.max(1,rowY+rowHeight-moneyY-3);NumismaticsMoneyUi.draw(graphics,font,TeleporterCostView.caption(destination),textX,moneyY,moneyWidth,moneyHeight,available?subtextColor:lockedSubtextColor,-1);int hoverTop=Math.max(moneyY,rect.y()),hoverBottom=Math.min(moneyY+moneyHeight,rect.y()+rect.height());NumismaticsMoneyUi.hover(moneyHover,textX,hoverTop,moneyWidth,hoverBottom-hoverTop);}else TeleporterListText.draw(graphics,font,translated(destination,"name"),listSubtext(destination,element.source()),textX,rowY+7,Math.max(1,rect.x()+rect.width()-textX-8),color,available?subtextColor:lockedSubtextColor);
        } graphics.flush();graphics.disableScissor();destinationBar=pixelBar(rect,element.source(),destinationMetrics.totalHeight(),destinationScroll);drawScrollbar(graphics,element.source(),rect,destinationMetrics.totalHeight(),rect.height(),destinationScroll);
    }

    /**
     * The list subtext is the cost caption when showCost is on, otherwise the translated
     * description.
     */
    private String listSubtext(JsonObject destination, JsonObject source) {
        return bool(source, "showCost", false) ? TeleporterCostView.caption(destination) : translated(destination, "description");
    }

    /**
     * Without a selection a translated prompt is shown instead of a name.
     */
    private void renderSelectedName(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject selected = selected(); String value = selected == null ? I18n.get("screen.dochi.teleporter_runtime.select_destination") : translated(selected, "name");
        // singleLine draws a single control line; otherwise the name goes into a scrollable full
        // label.
        if(bool(element.source(),"singleLine",false))TeleporterTravelUi.control(graphics,font,value,rect.x()+4,rect.y(),Math.max(1,rect.width()-8),rect.height(),element.textColor(),false);else fullLabel(graphics,"teleporter-selected-name",value,rect,element.textColor(),false);
    }

    /**
     * Style ranges are authored against the raw description; both raw and translated lengths and
     * whether translation changed the text are passed so the styles can be resolved against the
     * shown string.
     */
    private void renderSelectedDescription(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        JsonObject selected = selected(); String source = selected == null ? "" : string(selected, "description", "");
        String value = selected == null ? "" : translated(selected, "description");
        List<RichTextStyleSupport.Style> styles = RichTextStyleSupport.resolvedStyles(selected == null ? new JsonArray() : array(selected, "descriptionStyles"), source.length(), value.length(), !source.equals(value));
        // Alignment is read from the destination's description settings, defaulting to left.
        TextBoxAlignment alignment = selected == null ? TextBoxAlignment.LEFT : TextBoxAlignment.from(selected, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT);
        // Drawn inset 7 pixels horizontally and 6 vertically; only center and right are passed as
        // flags, left being the default.
        fullDescriptions.drawAligned(graphics,font,"teleporter-description",List.of(RichTextDrawSupport.component(value,styles,element.textColor())),rect.x()+7,rect.y()+6,Math.max(1,rect.width()-14),Math.max(1,rect.height()-12),element.textColor(),alignment==TextBoxAlignment.CENTER,alignment==TextBoxAlignment.RIGHT,runtimeRenderProfile(),1F);
    }

    private List<TextRange> wrapRanges(String value, int maxWidth) {
        String text = value == null ? "" : value;if(text.isEmpty())return List.of();List<TextRange> lines=new ArrayList<>();int start=0;
        while(start<text.length()){if(text.charAt(start)=='\n'){lines.add(new TextRange(start,start));start++;continue;}int cursor=start,lastBreak=-1;while(cursor<text.length()&&text.charAt(cursor)!='\n'){int next;next=cursor+Character.charCount(text.codePointAt(cursor));if(Character.isWhitespace(text.charAt(cursor)))lastBreak=cursor;if(font.width(text.substring(start,next))>maxWidth){int end=lastBreak>start?lastBreak:Math.max(cursor,next);lines.add(new TextRange(start,end));start=lastBreak>start?lastBreak+1:end;break;}cursor=next;}
        if(cursor>=text.length()||cursor<text.length()&&text.charAt(cursor)=='\n'){lines.add(new TextRange(start,cursor));start=cursor+(cursor<text.length()?1:0);}}
        return List.copyOf(lines);
    }

    private void drawStyledRange(GuiGraphics graphics,String text,int start,int end,List<RichTextStyleSupport.Style> styles,int x,int y,int defaultColor){int part=start,cursorX=x;RichTextStyleSupport.Style active=RichTextStyleSupport.styleAt(styles,start);for(int i=start;i<end;i+=Character.charCount(text.codePointAt(i))){RichTextStyleSupport.Style next=RichTextStyleSupport.styleAt(styles,i);if(!sameStyle(active,next)){cursorX+=drawStyledSegment(graphics,text.substring(part,i),active,cursorX,y,defaultColor);part=i;active=next;}}if(part<end)drawStyledSegment(graphics,text.substring(part,end),active,cursorX,y,defaultColor);}    private int drawStyledSegment(GuiGraphics graphics,String segment,RichTextStyleSupport.Style style,int x,int y,int defaultColor){if(segment==null||segment.isEmpty())return 0;String render=stylePrefix(style)+segment;int color=RichTextStyleSupport.color(style,defaultColor);graphics.drawString(font,render,x,y,color,false);int width=font.width(render);if(style!=null&&style.underline())graphics.fill(x,y+9,x+width,y+10,color);if(style!=null&&style.strikethrough())graphics.fill(x,y+5,x+width,y+6,color);return width;}
    private static boolean sameStyle(RichTextStyleSupport.Style left,RichTextStyleSupport.Style right){return left==right||left!=null&&right!=null&&left.color().equals(right.color())&&left.bold()==right.bold()&&left.italic()==right.italic()&&left.underline()==right.underline()&&left.strikethrough()==right.strikethrough();}
    private static String stylePrefix(RichTextStyleSupport.Style style){if(style==null)return"";StringBuilder prefix=new StringBuilder();if(style.bold())prefix.append('\u00A7').append('l');if(style.italic())prefix.append('\u00A7').append('o');return prefix.toString();}
    /**
     * In preview mode a frame is always drawn; media fills the inset area, and a destination
     * without media shows a "no preview" caption.
     */
    private void renderSelectedIcon(GuiGraphics graphics,CompiledLayoutElement element,LayoutRuntimeRenderer.RuntimeRect rect){
        // The inset is capped at a third of the shorter side so the media area cannot collapse.
        if(bool(element.source(),"destinationPreview",false)){JsonObject destination=selected();TeleporterMedia media=TeleporterMedia.from(destination,"iconMedia","icon");TeleporterTravelUi.previewFrame(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),rect.height());int inset=clamp(integer(element.source(),"mediaInset",6),0,Math.max(0,Math.min(rect.width(),rect.height())/3));if(destination!=null&&!media.emptyValue())previewRendered=renderMedia(graphics,media,rect.x()+inset,rect.y()+inset,Math.max(1,rect.width()-inset*2),Math.max(1,rect.height()-inset*2),true);else if(destination!=null)TeleporterTravelUi.control(graphics,font,I18n.get("screen.dochi.teleporter_runtime.no_preview"),rect.x()+inset,rect.y()+inset,Math.max(1,rect.width()-inset*2),Math.max(1,rect.height()-inset*2),0xFF96948D,true);return;}
        int maxInset=Math.max(0, Math.min(rect.width(), rect.height()) / 3);
        // In the default mode a viewport fill is drawn and the media is scaled to a percentage
        // (16..100) and centred, e.g. a 100x80 viewport at 72 percent gives 72x58 offset by 14 and
        // 11.
        int inset=clamp(integer(element.source(),"mediaInset",10),0,maxInset);int viewportX=rect.x()+inset,viewportY=rect.y()+inset,viewportWidth=Math.max(1,rect.width()-inset*2),viewportHeight=Math.max(1,rect.height()-inset*2);graphics.fill(viewportX,viewportY,viewportX+viewportWidth,viewportY+viewportHeight,parseColor(string(element.source(),"viewportColor","#0B1016"),0xFF0B1016));JsonObject selected=selected();if(selected!=null){int scalePercent=clamp(integer(element.source(),"itemViewportPercent",72),16,100);int mediaWidth=Math.max(1,Math.round(viewportWidth*(scalePercent/100.0F)));int mediaHeight=Math.max(1,Math.round(viewportHeight*(scalePercent/100.0F)));int mediaX=viewportX+(viewportWidth-mediaWidth)/2;int mediaY=viewportY+(viewportHeight-mediaHeight)/2;renderMedia(graphics,TeleporterMedia.from(selected,"iconMedia","icon"),mediaX,mediaY,mediaWidth,mediaHeight,true);}
    }

    /**
     * Uses the authored item size instead of filling the area.
     */
    private boolean renderMedia(GuiGraphics graphics, TeleporterMedia media, int x, int y, int width, int height) { return renderMedia(graphics,media,x,y,width,height,false); }
    /**
     * Returns whether anything was drawn, which callers use to fall back to a lock icon or to
     * shift text.
     */
    private boolean renderMedia(GuiGraphics graphics, TeleporterMedia media, int x, int y, int width, int height, boolean fillItemViewport) {
        if (media == null || width <= 0 || height <= 0) return false;
        // Items are square: with fillItemViewport they take the shorter side, otherwise the
        // authored size clamped to 8..256 but no larger than the area; e.g. a 40x30 area with size
        // 16 draws at +12,+7.
        if ("item".equals(media.mode())) { Item item = itemFromId(media.itemId()); if (item == null) return false; int available=Math.min(width,height),authored=clamp(media.itemSize(),8,256),size=fillItemViewport?available:Math.min(available,authored); ItemRenderUtil.renderScaled(graphics, new ItemStack(item, media.itemCount()), x+Math.max(0,(width-size)/2), y+Math.max(0,(height-size)/2), size); return true; }
        // Image media needs a path and a loaded texture; otherwise nothing is drawn and false is
        // returned.
        if (media.image().isBlank()) return false; ResourceLocation texture = imageAssetLoader.texture(media.image()); if (texture == null) return false;
        // If the loader has no size, the authored source width and height are used when both are
        // positive.
        int[] size = imageAssetLoader.size(media.image()); if (size == null && media.sourceW() > 0 && media.sourceH() > 0) size = new int[]{ media.sourceW(), media.sourceH() };
        GuiImageAssetLoader.drawFitted(graphics,texture,x,y,width,height,size,media.cropEnabled(),media.cropX(),media.cropY(),media.cropW(),media.cropH(),media.imageFit(),runtimeRenderProfile().spritePolicy().coordinateScale()); return true;
    }
    /**
     * Unparsable ids, unregistered items and any runtime error all give null, so renderMedia
     * simply draws nothing.
     */
    private static Item itemFromId(String id) { if (id == null || id.isBlank()) return null; try { var itemId = ResourceLocation.tryParse(id); return itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId) ? null : BuiltInRegistries.ITEM.get(itemId); } catch (RuntimeException ignored) { return null; } }

    /**
     * The rect is recorded for click routing even when the button is disabled.
     */
    private void renderTravel(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Enabled needs an available destination, no cost problem and no pending request, the same
        // checks activateTravel repeats.
        travelRect = rect; JsonObject selected = selected(); boolean enabled = selected != null && bool(selected, "available", false) && TeleporterCostView.value(selected,"costProblem").isBlank() && !transitionRequested;
        // Disabled buttons never show hover.
        boolean hovered = enabled && inside(mouseX, mouseY, rect.x(), rect.y(), rect.width(), rect.height());
        // A textured button face is tried only when fill is enabled; its alpha follows the element
        // fill colour.
        boolean textured = !element.fillNone() && DrmUiSkinRenderer.drawButton(graphics, runtimeRenderProfile(), rect.x(), rect.y(), rect.width(), rect.height(), enabled, hovered, UiTextureOpacity.colorAlpha(element.fillColor()));
        // Untextured hovered buttons get a translucent overlay; the label comes from the element
        // text or a default key, greyed when disabled.
        if(hovered&&!textured)graphics.fill(rect.x(),rect.y(),rect.x()+rect.width(),rect.y()+rect.height(),hoverOverlay(element.source())); String label = sourceText(element.source(), "text", "screen.dochi.teleporter_runtime.travel"); drawCentered(graphics, label, rect, enabled ? element.textColor() : parseColor(string(element.source(), "disabledTextColor", "#7F8896"), 0xFF7F8896));
    }
    /**
     * The guards are repeated because the dialog and keys can call this directly;
     * transitionRequested is set before sending so repeated Enter or clicks send at most one
     * request.
     */
    private void requestTravel(){JsonObject destination=selected();if(transitionRequested||destination==null||!bool(destination,"available",false)||!TeleporterCostView.value(destination,"costProblem").isBlank())return;transitionRequested=true;paymentConfirmation=false;TeleporterNetwork.selectDestination(sessionId,string(destination,"id",""));}
    /**
     * The dialog is at most 360 pixels wide with 12-pixel padding, its height is title plus cost
     * plus 76, it is centred and not placed above the top, and it dims the whole viewport first.
     */
    private void renderPaymentConfirmation(GuiGraphics graphics,int mouseX,int mouseY){int width=Math.max(1,Math.min(360,runtimeViewport().width()-24)),inner=Math.max(1,width-24),titleHeight=EditorLabelUi.wrappedHeight(font,DochiGameEditorText.literal(translated(selected(),"name")),inner),costHeight=TeleporterCostView.height(font,selected(),inner),height=titleHeight+costHeight+76,x=(runtimeViewport().width()-width)/2,y=Math.max(0,(runtimeViewport().height()-height)/2);graphics.fill(0,0,runtimeViewport().width(),runtimeViewport().height(),0xAA000000);DrmUiSkinRenderer.drawMainSurfaceBackground(graphics,runtimeRenderProfile(),x,y,width,height,0xFF20252B);EditorLabelUi.drawWrapped(graphics,font,DochiGameEditorText.literal(translated(selected(),"name")),x+12,y+12,inner,0xFFFFFFFF,false);TeleporterCostView.draw(graphics,font,selected(),x+12,y+22+titleHeight,inner,costHeight,0xFFE5EAF2);if(TeleporterCostView.numismatics(selected()))NumismaticsMoneyUi.hover(moneyHover,x+12,y+22+titleHeight,inner,costHeight);
        // Buttons sit 34 pixels above the dialog bottom, each min(96, (inner-8)/2) wide with an
        // 8-pixel gap; e.g. inner 336 gives two 96-pixel buttons. Their rects are stored for click
        // handling.
        confirmTravelRect=new LayoutRuntimeRenderer.RuntimeRect(x+12,y+height-34,Math.min(96,(inner-8)/2),22);confirmCancelRect=new LayoutRuntimeRenderer.RuntimeRect(confirmTravelRect.x()+confirmTravelRect.width()+8,confirmTravelRect.y(),confirmTravelRect.width(),22);drawConfirmationButton(graphics,confirmTravelRect,"screen.dochi.teleporter_runtime.travel",mouseX,mouseY);drawConfirmationButton(graphics,confirmCancelRect,"screen.dochi.teleporter_runtime.cancel",mouseX,mouseY);}
    /**
     * Falls back to a flat fill when the skin has no button texture.
     */
    private void drawConfirmationButton(GuiGraphics graphics,LayoutRuntimeRenderer.RuntimeRect rect,String key,int mouseX,int mouseY){boolean textured=DrmUiSkinRenderer.drawButton(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),rect.height(),true,inside(mouseX,mouseY,rect.x(),rect.y(),rect.width(),rect.height()));if(!textured)graphics.fill(rect.x(),rect.y(),rect.x()+rect.width(),rect.y()+rect.height(),0xFF343B45);drawCentered(graphics,I18n.get(key),rect,0xFFFFFFFF);}
    /**
     * Escape always closes; during confirmation only Enter acts and all other keys are swallowed;
     * a pending request swallows every other key; Left and Right switch categories unless a
     * focused search box holds text, where they move the text cursor.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { if(keyCode==GLFW.GLFW_KEY_ESCAPE){onClose();return true;} if(paymentConfirmation){if(keyCode==GLFW.GLFW_KEY_ENTER||keyCode==GLFW.GLFW_KEY_KP_ENTER)requestTravel();return true;} if(transitionRequested)return true; if(keyCode==GLFW.GLFW_KEY_ENTER||keyCode==GLFW.GLFW_KEY_KP_ENTER){activateTravel();return true;} if(keyCode==GLFW.GLFW_KEY_DOWN||keyCode==GLFW.GLFW_KEY_UP){moveDestination(keyCode==GLFW.GLFW_KEY_DOWN?1:-1);return true;} if((keyCode==GLFW.GLFW_KEY_RIGHT||keyCode==GLFW.GLFW_KEY_LEFT)&&!(searchBox!=null&&searchBox.isFocused()&&!query.isBlank())){moveCategory(keyCode==GLFW.GLFW_KEY_RIGHT?1:-1);return true;} return super.keyPressed(keyCode,scanCode,modifiers);}

    /**
     * Same drawing rules as the travel button, but always enabled.
     */
    private void renderClose(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) { closeRect = rect; boolean hovered=inside(mouseX,mouseY,rect.x(),rect.y(),rect.width(),rect.height());boolean textured=!element.fillNone()&&DrmUiSkinRenderer.drawButton(graphics,runtimeRenderProfile(),rect.x(),rect.y(),rect.width(),rect.height(),true,hovered,UiTextureOpacity.colorAlpha(element.fillColor())); if(hovered&&!textured)graphics.fill(rect.x(),rect.y(),rect.x()+rect.width(),rect.y()+rect.height(),hoverOverlay(element.source())); drawCentered(graphics, sourceText(element.source(), "text", "screen.dochi.teleporter_runtime.close"), rect, element.textColor()); }
    /**
     * The path comes from image or imagePath, whichever is non-blank first; crop and fit are read
     * from the source with stretch as default.
     */
    private void renderImage(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) { String path=firstNonBlank(string(element.source(),"image",""),string(element.source(),"imagePath","")); ResourceLocation texture=imageAssetLoader.texture(path); if(texture!=null){LayoutCrop crop=LayoutCrop.fromJson(DialogueDocument.object(element.source(),"imageCrop"));GuiImageAssetLoader.drawFitted(graphics,texture,rect.x(),rect.y(),rect.width(),rect.height(),imageAssetLoader.size(path),crop.enabled(),crop.x(),crop.y(),crop.width(),crop.height(),string(element.source(),"imageFit","stretch"),runtimeRenderProfile().spritePolicy().coordinateScale());} }
    /**
     * Blank text draws nothing; multi-line labels are keyed by element id so each generic element
     * gets its own label.
     */
    private void renderGeneric(GuiGraphics graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) { String text=sourceText(element.source(),"text",""); if(!text.isBlank()){if(bool(element.source(),"singleLine",false))TeleporterTravelUi.control(graphics,font,text,rect.x()+4,rect.y(),Math.max(1,rect.width()-8),rect.height(),element.textColor(),false);else fullLabel(graphics,List.of("teleporter-generic",element.id()),text,rect,element.textColor(),false);} }
    /**
     * Centres the text with 6 pixels of horizontal padding.
     */
    private void drawCentered(GuiGraphics graphics, String value, LayoutRuntimeRenderer.RuntimeRect rect, int color) { TeleporterTravelUi.control(graphics,font,value,rect.x()+6,rect.y(),Math.max(1,rect.width()-12),rect.height(),color,true); }

    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    /**
     * Clicks go through handleMouseClicked, which converts to viewport coordinates first.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return handleMouseClicked(mouseX,mouseY,button); }
    /**
     * Tries the category bar, then the destination bar; a hit records which bar and the grab
     * offset and applies the drag at once.
     */
    private boolean clickPixelBar(double x,double y){for(int id=1;id<=2;id++){EditorFlyoutUi.Scrollbar b=id==1?categoryBar:destinationBar;if(b.contains(x,y)){draggingPixelList=id;pixelGrab=b.grabOffset(y);dragPixelBar(y);return true;}}return false;}
    /**
     * Maps the thumb top's travel range to the scroll range, e.g. track 96, thumb 32, max scroll
     * 200: thumb top 32 pixels down gives 32*200/64 = 100.
     */
    private void dragPixelBar(double y){EditorFlyoutUi.Scrollbar b=draggingPixelList==1?categoryBar:destinationBar;LabelFlowLayout.Rows rows=draggingPixelList==1?categoryMetrics:destinationMetrics;int viewport=draggingPixelList==1?categoryRect.height():destinationRect.height(),max=rows.maxScroll(viewport),next=clamp((int)Math.round((y-b.y()-pixelGrab)*max/Math.max(1,b.height()-b.thumbHeight())),0,max);if(draggingPixelList==1)categoryScroll=next;else destinationScroll=next;}
    /**
     * A scrollbar drag takes every drag event until release; otherwise the description and label
     * viewports get the drag before the default handling.
     */
    @Override public boolean mouseDragged(double x,double y,int button,double dx,double dy){TeleporterRuntimeViewport viewport=runtimeViewport();x=viewport.pointer(x);y=viewport.pointer(y);dx=viewport.pointer(dx);dy=viewport.pointer(dy);if(draggingPixelList!=0){dragPixelBar(y);return true;}return fullDescriptions.dragged(x,y,button)||GuiComponentLabelViewport.dragged(this,x,y,button)||super.mouseDragged(x,y,button,dx,dy);}
    /**
     * Non-short-circuit OR makes both label groups see the release even when one consumed it.
     */
    @Override public boolean mouseReleased(double x,double y,int button){TeleporterRuntimeViewport viewport=runtimeViewport();x=viewport.pointer(x);y=viewport.pointer(y);boolean used=draggingPixelList!=0;draggingPixelList=0;used|=fullDescriptions.released(button)|GuiComponentLabelViewport.released(this,button);return used||super.mouseReleased(x,y,button);}
    /**
     * Coordinates are relative to the list's content, so callers add the scroll offset first.
     */
    private int categoryCellAt(double x, double y) { for (LabelFlowLayout.Cell cell : categoryCells) if (cell.contains(x, y)) return cell.index(); return -1; }
    /**
     * Clicks are routed in priority order: confirmation dialog, search box, label viewports,
     * scrollbars, close, travel, categories, destinations, then widgets.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        TeleporterRuntimeViewport viewport = runtimeViewport();
        mouseX = viewport.pointer(mouseX);
        mouseY = viewport.pointer(mouseY);
        // While the dialog is open every click is consumed, and only its two buttons react.
        if(paymentConfirmation){if(button==0&&inside(mouseX,mouseY,confirmTravelRect.x(),confirmTravelRect.y(),confirmTravelRect.width(),confirmTravelRect.height()))requestTravel();else if(button==0&&inside(mouseX,mouseY,confirmCancelRect.x(),confirmCancelRect.y(),confirmCancelRect.width(),confirmCancelRect.height()))paymentConfirmation=false;return true;}
        // The click is forwarded at the text line's height so it lands inside the 9-pixel box even
        // when the search rect is taller; any other click drops the box's focus.
        if(button==0&&searchBox!=null&&inside(mouseX,mouseY,searchRect.x(),searchRect.y(),searchRect.width(),searchRect.height())){invokeMouseClicked(searchBox,mouseX,searchTextY+4,button);invokeFocus(searchBox);return true;}if(searchBox!=null)searchBox.setFocused(false);if(fullDescriptions.clicked(mouseX,mouseY,button)||GuiComponentLabelViewport.clicked(this,mouseX,mouseY,button))return true;
        if(button==0&&clickPixelBar(mouseX,mouseY))return true;
        if(button==0&&inside(mouseX,mouseY,closeRect.x(),closeRect.y(),closeRect.width(),closeRect.height())){onClose();return true;}
        // Only an enabled travel button reacts; clicks on a disabled one fall through to the lists
        // below.
        JsonObject selected=selected();if(button==0&&!transitionRequested&&selected!=null&&bool(selected,"available",false)&&TeleporterCostView.value(selected,"costProblem").isBlank()&&inside(mouseX, mouseY, travelRect.x(), travelRect.y(), travelRect.width(), travelRect.height())) { activateTravel(); return true; }
        // List mode finds the row from the content y; tab and flow modes replace that with the
        // cell lookup, where a miss gives -1 and selects nothing.
        if(button==0&&inside(mouseX,mouseY,categoryRect.x(),categoryRect.y(),categoryRect.width(),categoryRect.height())){List<CategoryView> categories=categories();int index=categoryMetrics.at(mouseY-categoryRect.y()+categoryScroll);if(!categoryCells.isEmpty())index=categoryCellAt(mouseX-categoryRect.x(),mouseY-categoryRect.y()+categoryScroll);if(index>=0&&index<categories.size()){selectedCategory=categories.get(index).id();destinationScroll=0;ensureSelection();return true;}}
        // Clicking a destination only selects it; travel still needs the button or Enter.
        if(button==0&&inside(mouseX,mouseY,destinationRect.x(),destinationRect.y(),destinationRect.width(),destinationRect.height())){List<JsonObject> destinations=filteredDestinations();int index=destinationMetrics.at(mouseY-destinationRect.y()+destinationScroll);if(index>=0&&index<destinations.size()){selectedDestination=string(destinations.get(index),"id","");return true;}}
        // Iterates over a copy in case a widget handler changes the children list.
        for(GuiEventListener listener:List.copyOf(children()))if(invokeMouseClicked(listener,mouseX,mouseY,button)){invokeFocus(listener);return true;}
        return false;
    }

    /**
     * Blocked while the dialog is open; each wheel step scrolls 24 pixels, positive amounts moving
     * the list up, with the result clamped to the list's range.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { TeleporterRuntimeViewport viewport=runtimeViewport();mouseX=viewport.pointer(mouseX);mouseY=viewport.pointer(mouseY);if(paymentConfirmation)return true;if(fullDescriptions.wheelOverflow(mouseX,mouseY,verticalAmount)||GuiComponentLabelViewport.wheel(this,mouseX,mouseY,verticalAmount))return true;if(inside(mouseX,mouseY,categoryRect.x(),categoryRect.y(),categoryRect.width(),categoryRect.height())){categoryScroll=categoryMetrics.clampScroll(categoryScroll-(int)Math.round(verticalAmount*24),categoryRect.height());return true;}if(inside(mouseX,mouseY,destinationRect.x(),destinationRect.y(),destinationRect.width(),destinationRect.height())){destinationScroll=destinationMetrics.clampScroll(destinationScroll-(int)Math.round(verticalAmount*24),destinationRect.height());return true;}return false; }
    /**
     * Sends the close message only once per screen, guarded by closeSent.
     */
    @Override public void onClose(){imageAssetLoader.clear();if(!closeSent){closeSent=true;TeleporterNetwork.closeRuntime(sessionId);}super.onClose();}
    /**
     * Clears image assets when the screen is removed without onClose.
     */
    @Override public void removed(){imageAssetLoader.clear();super.removed();}
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc(){return true;}

    /**
     * Always starts with an "All" entry whose id is empty; non-object entries in the snapshot are
     * skipped.
     */
    private List<CategoryView> categories(){List<CategoryView> result=new ArrayList<>();result.add(new CategoryView("",I18n.get("screen.dochi.teleporter_runtime.all"),TeleporterMedia.empty()));JsonArray categories=array(snapshot,"categories");for(JsonElement element:categories){if(element==null||!element.isJsonObject())continue;JsonObject category=element.getAsJsonObject();result.add(new CategoryView(string(category,"id",""),translated(category,"name"),TeleporterMedia.from(category,"iconMedia","icon")));}return result;}

    /**
     * Filters by the selected category unless it is "All", then by a trimmed, case-insensitive
     * substring of the translated name or description; a blank query keeps all.
     */
    private List<JsonObject> filteredDestinations(){String needle=query==null?"":query.trim().toLowerCase(Locale.ROOT);List<JsonObject> result=new ArrayList<>();for(JsonElement element:array(snapshot,"destinations")){if(element==null||!element.isJsonObject())continue;JsonObject destination=element.getAsJsonObject();if(!selectedCategory.isBlank()&&!selectedCategory.equals(string(destination,"categoryId","")))continue;String name=translated(destination,"name").toLowerCase(Locale.ROOT),description=translated(destination,"description").toLowerCase(Locale.ROOT);if(!needle.isBlank()&&!name.contains(needle)&&!description.contains(needle))continue;result.add(destination);}return result;}

    /**
     * Searches every destination, not only the filtered ones, and returns the first one with a
     * matching id, or null.
     */
    private JsonObject selected(){for(JsonElement element:array(snapshot,"destinations")){if(element==null||!element.isJsonObject())continue;JsonObject destination=element.getAsJsonObject();if(selectedDestination.equals(string(destination,"id","")))return destination;}return null;}

    /**
     * Keeps the current choice if it is still in the filtered list; otherwise takes the first
     * filtered destination, or empty when nothing matches.
     */
    private void ensureSelection() {
        JsonObject selected = selected();
        if (selected != null && filteredDestinations().contains(selected)) return;
        List<JsonObject> filtered = filteredDestinations();
        selectedDestination = filtered.isEmpty() ? "" : string(filtered.get(0), "id", "");
    }

    /**
     * The profile is scaled by how much the fitted stage is shrunk or grown, taking the smaller
     * axis, e.g. an authored 400x300 stage shown at 600x400 gives min(1.5, 1.33) = 1.33.
     */
    private UiRenderProfile runtimeRenderProfile() {
        LayoutRenderContext context = renderContext(-1, -1);
        double scale = Math.min(
                (double) context.stageWidth() / layout.stageWidth(),
                (double) context.stageHeight() / layout.stageHeight());
        return authoredProfile.atScale(scale);
    }

    /**
     * Recomputed from the current screen size on every call, so it follows window resizes without
     * stored state.
     */
    private TeleporterRuntimeViewport runtimeViewport() {
        return TeleporterRuntimeViewport.fit(width, height);
    }

    /**
     * The stage is fitted inside the viewport with a 10-pixel margin on every side.
     */
    private LayoutRenderContext renderContext(int mouseX, int mouseY) {
        TeleporterRuntimeViewport viewport = runtimeViewport();
        GuiStageViewportPolicy.Fit fit = GuiStageViewportPolicy.fitInside(
                10, 10, viewport.width() - 20, viewport.height() - 20,
                layout.stageWidth(), layout.stageHeight(), stageFrameNone, 1.0, 1.0);
        return new LayoutRenderContext(
                fit.x(), fit.y(), fit.width(), fit.height(),
                viewport.width(), viewport.height(), 1.0, mouseX, mouseY);
    }
    /**
     * Returns the first element matching either the id or the type, so an id match is not
     * preferred over an earlier type match.
     */
    private CompiledLayoutElement findComponent(String id,String type){for(CompiledLayoutElement element:layout.elements())if(id.equals(element.id())||type.equals(element.type()))return element;return null;}

    /**
     * Draws nothing when the content fits; otherwise track and thumb follow the same geometry as
     * pixelBar, e.g. total 300, visible 100, scroll 100 in a 100-pixel list puts a 32-pixel thumb
     * at y+34.
     */
    private void drawScrollbar(GuiGraphics graphics, JsonObject source, LayoutRuntimeRenderer.RuntimeRect rect, int total, int visible, int scroll) {
        if (total <= visible) return;
        int width = clamp(integer(source,"scrollbarWidth",4), 1, Math.max(1, rect.width()));
        int inset = clamp(integer(source,"scrollbarRightInset",2), 0, Math.max(0, rect.width() - width));
        int x = rect.x() + rect.width() - width - inset; int verticalInset=2, trackHeight=Math.max(1,rect.height()-verticalInset*2); int minimumThumb=clamp(integer(source,"scrollbarMinThumbHeight",14),1,trackHeight); int thumbHeight = Math.max(minimumThumb, Math.round(trackHeight * ((float) visible / total))); thumbHeight=Math.min(trackHeight,thumbHeight); int thumbY = rect.y() + verticalInset + Math.round((trackHeight - thumbHeight) * ((float) scroll / Math.max(1, total - visible)));
        // Skin scrollbar textures take precedence; flat track and thumb fills are the fallback.
        int trackColor=parseColor(string(source,"scrollbarTrackColor","#111820"),0xFF111820),thumbColor=parseColor(string(source,"scrollbarThumbColor","#6FA8FF"),0xFF6FA8FF);if(DrmUiSkinRenderer.drawScrollbar(graphics,runtimeRenderProfile(),x,rect.y()+verticalInset,width,trackHeight,thumbY,thumbHeight,true,false))return;graphics.fill(x,rect.y()+verticalInset,x+width,rect.y()+rect.height()-verticalInset,trackColor);graphics.fill(x,thumbY,x+width,thumbY+thumbHeight,thumbColor);
    }

    /**
     * Removes from a copy because removeWidget changes the children list, then drops the search
     * box reference.
     */
    private void clearTeleporterWidgets(){for(GuiEventListener child:List.copyOf(children()))removeWidget(child);searchBox=null;}

    /**
     * A gui of another type falls back to the registered teleporter default layout, or an empty
     * object if none is registered.
     */
    private static JsonObject authoredGui(String guiJson) {
        LayoutDocument document = LayoutDocument.fromJson(parseObject(guiJson));
        return "teleporter".equals(document.guiType()) ? document.root()
                : GuiTypeRegistry.get("teleporter").map(GuiTypeDescriptor::defaultLayout).orElseGet(JsonObject::new);
    }

    /**
     * Same fallback as authoredGui, applied to the compiled layout.
     */
    private static CompiledLayout compile(String guiJson) { JsonObject gui=parseObject(guiJson); CompiledLayout compiled=LayoutCompiler.compile(gui); if("teleporter".equals(compiled.guiType()))return compiled; JsonObject fallback=GuiTypeRegistry.get("teleporter").map(GuiTypeDescriptor::defaultLayout).orElseGet(JsonObject::new); return LayoutCompiler.compile(fallback); }
    /**
     * Null input parses as an empty object; parse errors and non-object JSON also give an empty
     * object.
     */
    private static JsonObject parseObject(String json) { try { JsonElement parsed=JsonParser.parseString(json==null?"{}":json); return parsed!=null&&parsed.isJsonObject()?parsed.getAsJsonObject():new JsonObject(); } catch(RuntimeException ignored){ return new JsonObject(); } }
    /**
     * Missing or non-array values give a new empty array, so callers can iterate without checks.
     */
    private static JsonArray array(JsonObject object,String key){JsonElement value=object==null?null:object.get(key);return value!=null&&value.isJsonArray()?value.getAsJsonArray():new JsonArray();}
    /**
     * JSON null, a missing key or a value that cannot be read as a string, such as an object, all
     * return the fallback.
     */
    private static String string(JsonObject object,String key,String fallback){try{JsonElement value=object==null?null:object.get(key);return value!=null&&!value.isJsonNull()?value.getAsString():fallback;}catch(RuntimeException ignored){return fallback;}}
    /**
     * Same tolerant reading for booleans: wrong types give the fallback instead of throwing.
     */
    private static boolean bool(JsonObject object,String key,boolean fallback){try{JsonElement value=object==null?null:object.get(key);return value!=null&&!value.isJsonNull()?value.getAsBoolean():fallback;}catch(RuntimeException ignored){return fallback;}}
    /**
     * Same tolerant reading for integers.
     */
    private static int integer(JsonObject object,String key,int fallback){try{JsonElement value=object==null?null:object.get(key);return value!=null&&!value.isJsonNull()?value.getAsInt():fallback;}catch(RuntimeException ignored){return fallback;}}
    /**
     * A key+"TranslationKey" flag decides whether the raw text is a translation key; without it
     * the key-looking heuristic decides. Blank text falls back to the translated default key, or
     * empty.
     */
    private static String sourceText(JsonObject source,String key,String fallbackTranslationKey){String raw=string(source,key,"");if(!raw.isBlank())return DochiGameEditorText.translateIfKey(raw,bool(source,key+"TranslationKey",DochiGameEditorText.looksLikeTranslationKey(raw)));return fallbackTranslationKey==null||fallbackTranslationKey.isBlank()?"":I18n.get(fallbackTranslationKey);}
    /**
     * Uses the same translation-flag rule as sourceText, but blank values stay blank.
     */
    private static String translated(JsonObject source,String key){String raw=string(source,key,"");return DochiGameEditorText.translateIfKey(raw,bool(source,key+"TranslationKey",DochiGameEditorText.looksLikeTranslationKey(raw)));}
    /**
     * The default overlay opacity of 13 percent becomes alpha round(13*2.55) = 33.
     */
    private static int hoverOverlay(JsonObject source){int color=parseColor(string(source,"hoverOverlayColor","#FFFFFF"),0xFFFFFFFF);return withOpacity(color,clamp(integer(source,"hoverOverlayOpacity",13),0,100));}
    /**
     * Keeps the RGB bits and replaces alpha with the percentage scaled to 0..255, e.g. 100 gives
     * 255.
     */
    private static int withOpacity(int color,int opacity){int alpha=Math.round(clamp(opacity,0,100)*2.55F);return(color&0x00FFFFFF)|(alpha<<24);}
    /**
     * Only 6-digit hex, with or without a leading #, is accepted and made fully opaque, e.g.
     * "#112233" gives 0xFF112233; any other length or bad digit returns the fallback.
     */
    private static int parseColor(String value,int fallback){String clean=value==null?"":value.trim();try{if(clean.startsWith("#"))clean=clean.substring(1);return clean.length()==6?0xFF000000|Integer.parseInt(clean,16):fallback;}catch(NumberFormatException ignored){return fallback;}}
    private static List<String> wrap(String value,int columns){String text=value==null?"":value.trim();if(text.isBlank())return List.of();List<String> result=new ArrayList<>();for(String paragraph:text.split("\\R",-1)){String remaining=paragraph;while(remaining.length()>columns){int split=remaining.lastIndexOf(' ',columns);if(split<=0)split=columns;result.add(remaining.substring(0,split).trim());remaining=remaining.substring(split).trim();}result.add(remaining);}return result;}
    /**
     * Returns the first non-blank value trimmed, or empty if none.
     */
    private static String firstNonBlank(String... values){for(String value:values)if(value!=null&&!value.isBlank())return value.trim();return"";}
    /**
     * Half-open bounds, and a zero or negative size never contains any point.
     */
    private static boolean inside(double mouseX,double mouseY,int x,int y,int w,int h){return w>0&&h>0&&mouseX>=x&&mouseY>=y&&mouseX<x+w&&mouseY<y+h;}
    /**
     * Assumes min is not above max; callers compute max with Math.max to keep that true.
     */
    private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}
    private static void setBoxBordered(EditBox box, boolean bordered) { box.setBordered(bordered); }
    private static void setBoxMaxLength(EditBox box, int length) { box.setMaxLength(length); }
    private static void setBoxTextColor(EditBox box, int color) { box.setTextColor(color); }
    private static void setBoxValue(EditBox box, String value) { box.setValue(value == null ? "" : value); }
    private static void setBoxResponder(EditBox box, Consumer<String> responder) { box.setResponder(responder); }

    /**
     * A null target never handles the click.
     */
    private static boolean invokeMouseClicked(GuiEventListener target, double x, double y, int button) {
        return target != null && target.mouseClicked(x, y, button);
    }
    /**
     * Focusing goes through the screen so its focused child stays consistent.
     */
    private void invokeFocus(GuiEventListener target) { setFocused(target); }
    /**
     * A category as shown: empty id means "All", with its translated name and icon media.
     */
    private record CategoryView(String id,String name,TeleporterMedia media){}
    private record TextRange(int start,int end){}
}
