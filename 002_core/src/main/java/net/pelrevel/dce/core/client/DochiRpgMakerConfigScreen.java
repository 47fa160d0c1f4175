/*
 * Shows a client-side settings screen with a list of tabs on the left, a scrollable content area
 * on the right and a footer with Save or Apply and Close. Every state change rebuilds all widgets
 * from scratch through init. Settings are read from the game directory once into working fields
 * and written back only when applySelectedTab runs, from the footer or the save shortcut. Core and
 * Keybinds build their own widgets, while Admin and registry tabs receive a Context that adds
 * buttons, switches, text fields, frame choices and help regions into the same lists the screen
 * draws and hit-tests. Mouse input is divided by the layout scale, and content uses unscrolled
 * coordinates, so content drawing and hit tests add contentScroll; widgets made while
 * buildingChrome is set are fixed chrome and never scroll.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.ReloadPolicySettings;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.DochiConfigTab;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.pelrevel.dce.core.api.client.DochiConfigTabDescriptor;
import net.pelrevel.dce.core.api.client.DochiConfigTabRegistry;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.ConfigFormLayout;
import net.pelrevel.dce.core.layout.ConfigScreenLayout;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import com.mojang.blaze3d.vertex.PoseStack;

@Environment(EnvType.CLIENT)
public final class DochiRpgMakerConfigScreen extends DochiEditorScreen {
    /**
     * Ids of the two built-in tabs whose widgets the screen builds itself; ConfigTabEntry.core()
     * and keybinds() compare against these.
     */
    private static final String CORE_TAB_ID = "core";
    private static final String KEYBINDS_TAB_ID = "keybinds";
    /**
     * Hover regions for the chrome; renderContent tries this controller first and falls back to
     * contentHover only when it shows nothing.
     */
    private final EditorHoverTextController hover = new EditorHoverTextController();
    /**
     * Offset from the panel top where both the tab list and the content area begin; addTabButtons
     * also resets contentTop to this value on every init.
     */
    private static final int TOP = 84;

    /**
     * Left edge of the content column relative to the panel: panels 800 or more wide leave 250 for
     * the tab list, narrower panels leave 190.
     */
    private int contentX() {
        return layout().panelWidth() >= 800 ? 250 : 190;
    }

    /**
     * Width left for content after the tab column and a 44 right margin, e.g. a panel 800 wide
     * gives 800 - 250 - 44 = 506.
     */
    private int contentWidth() {
        return layout().panelWidth() - contentX() - 44;
    }

    /**
     * The Core tab uses two columns separated by a 28 gutter, each capped at 300; with
     * contentWidth 506 this gives min(300, 478 / 2) = 239.
     */
    private int coreColumnWidth() {
        return Math.min(300, (contentWidth() - 28) / 2);
    }
    /**
     * Scrollable list of tab titles in the left column; its visible rows become tab buttons, and
     * it also takes wheel, drag and scrollbar input over the list.
     */
    private final EditorLabelList configTabRows = new EditorLabelList().editorEntries(true).centered(true);
    private int tabPageStart;
    private final ArrayDeque<Integer> tabPages = new ArrayDeque<>();

    /**
     * Screen restored by closeToParent.
     */
    private final Screen parent;
    /**
     * Every button the screen draws and hit-tests itself, both chrome and content; the widgets are
     * InvisibleButton instances, so their look comes from drawButtons.
     */
    private final List<StyledButton> buttons = new ArrayList<>();
    private final List<ConfigTabEntry> tabs = new ArrayList<>();

    /**
     * Working copies of the settings, filled once by loadSettingsIfNeeded; toggles change only
     * these fields, and the save methods write them to disk.
     */
    private boolean reloadOnTrigger = true;
    private boolean manualReloadCommand = true;
    private UiRenderStyle editorUiStyle = UiRenderStyle.DRAWING;
    private ClientUiAtlasVariant editorUiAtlas = ClientUiAtlasVariant.DEFAULT;
    private boolean uiSoundsEnabled = true;
    /**
     * RGB without alpha; drawCoreTab ORs in 0xFF000000 for the swatch, and Reset restores this
     * same starting value.
     */
    private int editorTextColor = 0x00D8DDE8;
    private boolean editorTextShadowEnabled;
    private boolean adminKeybindEnabled;
    private boolean factionsKeybindEnabled;
    private boolean questJournalKeybindEnabled;
    private boolean battleworksLockOnEnabled;
    /**
     * Guards loadSettingsIfNeeded so rebuilds caused by toggles keep unsaved edits instead of
     * rereading the files.
     */
    private boolean loaded;
    /**
     * Message shown above the footer; addFooter copies it into footerStatus, and renderContent
     * compares the two to know when the footer must be rebuilt.
     */
    private String status = "";
    private String selectedTabId = CORE_TAB_ID;
    /**
     * Tab instance for the selected add-on tab, or null while Core or Keybinds is selected.
     */
    private DochiConfigTab activeAddonTab;
    /**
     * One tab instance per id, reused across rebuilds and tab switches so add-on state survives
     * until closeToParent discards them all.
     */
    private final Map<String, DochiConfigTab> addonSessions = new HashMap<>();

    /**
     * Text fields and frame choices registered through Context; both are drawn in the scrolled
     * content pass and hit-tested with contentScroll added.
     */
    private final List<FieldStyle> fields = new ArrayList<>();
    private final List<FrameChoice> frames = new ArrayList<>();
    /**
     * Field that receives key and char input; mouseClicked and keyPressed keep at most one field
     * focused.
     */
    private EditBox focusedField;
    private final Set<Button> tabButtons = new HashSet<>();
    private Button selectedTabButton;
    /**
     * Membership in these sets is by reference identity, so two Button objects are never treated
     * as one entry.
     */
    private final java.util.Set<Button> footerButtons = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private String footerStatus = "";
    /**
     * Buttons made while buildingChrome is set, i.e. tab buttons and footer actions; they are
     * drawn unscrolled and are clicked before any content.
     */
    private final java.util.Set<Button> chromeButtons = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final EditorHoverTextController contentHover = new EditorHoverTextController();
    /**
     * Captions collected during init and drawn by the tab draw methods; contentBottom also
     * measures their wrapped height.
     */
    private final List<EditorFormStyle.Caption> captions = new ArrayList<>();
    /**
     * While true, addButton keeps the requested width instead of fitting it to the label and marks
     * the new button as chrome.
     */
    private boolean buildingChrome;
    private boolean contentDragging;
    /**
     * Content top relative to the panel; it starts at 96 but addTabButtons sets it to TOP before
     * any content is placed.
     */
    private int contentTop = 96;
    private int contentScroll;
    /**
     * Extra height a tab claims beyond its widgets, used as a floor by contentBottom; init resets
     * it to zero on each build.
     */
    private int announcedContentHeight;
    /**
     * Space kept at the panel bottom for footer buttons and status text, recomputed by addFooter.
     */
    private int footerReserve = 30;
    /**
     * Offset between the mouse and the scrollbar thumb, captured on press so a drag keeps the
     * thumb under the same point.
     */
    private int contentGrab;
    /**
     * Origin of the 46-tall color palette on the Core tab, recorded by addCoreWidgets for drawing
     * and for click tests.
     */
    private int paletteX;
    private int paletteY;
    /**
     * Top of the text color row holding the hex text, swatch and Reset button.
     */
    private int colorRowY;

    /**
     * Visible content rectangle in screen coordinates, 8 left of the content column and 4 above
     * contentTop; its height stops above the footer reserve and is kept at least 1.
     */
    private LabelFlowLayout.Cell contentViewport() {
        return new LabelFlowLayout.Cell(0, layout().x() + contentX() - 8, layout().y() + contentTop - 4,
                layout().panelWidth() - contentX() - 16,
                Math.max(1, layout().panelHeight() - contentTop - footerReserve - 8));
    }

    // Lowest y reached by any scrollable content, used as the scroll range.
    private int contentBottom() {
        // Starts from the announced height, then takes the maximum over every non-chrome button,
        // each field (20 tall plus margin), each frame, each wrapped caption at 11 per line, and
        // the lowest content hover region.
        int bottom = layout().y() + contentTop + announcedContentHeight;
        for (StyledButton b : buttons) {
            if (!chromeButtons.contains(b.button)) bottom = Math.max(bottom, b.y + b.height + 8);
        }
        for (FieldStyle f : fields) bottom = Math.max(bottom, f.y + 28);
        for (FrameChoice f : frames) bottom = Math.max(bottom, f.y + f.height + 8);
        for (EditorFormStyle.Caption c : captions)
            bottom = Math.max(bottom, c.y() + EditorFormStyle.wrap(font, c.text(), c.width()).size() * 11 + 8);
        return Math.max(bottom, contentHover.contentBottom() + 8);
    }

    /**
     * The content height handed to the scrollbar is measured from the viewport top, so content
     * that fits the viewport leaves no scroll range.
     */
    private EditorListScrollbar.Geometry contentBar() {
        LabelFlowLayout.Cell v = contentViewport();
        return EditorListScrollbar.of(v.x(), v.y(), v.width(), v.height(), Math.max(1, contentBottom() - v.y()), v.height(),
                contentScroll);
    }

    /**
     * Keeps contentScroll between 0 and the bar's maximum; it runs after rebuilds, wheel and
     * keyboard moves because content height can shrink under the current offset.
     */
    private void clampContent() {
        contentScroll = Math.max(0, Math.min(contentScroll, contentBar().maxScroll()));
    }

    /**
     * Registers a plain caption and returns the y for the next row: 11 per wrapped line plus 6,
     * e.g. two lines from y = 100 return 128.
     */
    private int caption(String value, int x, int y, int width) {
        captions.add(new EditorFormStyle.Caption(x, y, width, value, false));
        return y + EditorFormStyle.wrap(font, value, width).size() * 11 + 6;
    }

    /**
     * Adds a switch at core column width plus a hover region over it, showing the _help
     * translation when one exists and otherwise only the label; returns the y below the switch
     * plus an 8 gap.
     */
    private int configSwitch(int x, int y, String key, String fallback, boolean value, Button.OnPress action) {
        Button control = addSwitch(x, y, coreColumnWidth(),
                tr(key, fallback), value, action);
        if (I18n.exists(key + "_help")) help(x, y, coreColumnWidth(), control.getHeight(), key, key + "_help");
        else contentHover.addRegion(x, y, coreColumnWidth(), control.getHeight(), () -> tr(key, fallback));
        return y + control.getHeight() + 8;
    }

    /**
     * Rebuilds only the footer: old footer widgets leave the screen, buttons and chromeButtons
     * before new ones are added, so repeated calls from renderContent do not pile up buttons.
     */
    private void addFooter() {
        for (Button button : java.util.List.copyOf(footerButtons)) removeWidget(button);
        buttons.removeIf(candidate -> footerButtons.contains(candidate.button));
        chromeButtons.removeAll(footerButtons);
        footerButtons.clear();
        footerStatus = status;
        ConfigTabEntry selected = selectedTab();
        List<String> labels = new ArrayList<>();
        // Built-in tabs get Save; an add-on tab gets Apply only when it asks for one, so the list
        // may hold Close alone.
        if (selected == null || selected.core() || selected.keybinds()) labels.add(tr("dochi.config.save", "Save"));
        else if (activeAddonTab != null && activeAddonTab.hasApplyButton()) labels.add(tr("dochi.config.apply", "Apply"));
        labels.add(tr("dochi.config.close", "Close"));
        ConfigScreenLayout.View view = layout();
        LabelFlowLayout.Flow flow = ConfigScreenLayout.footerActions(view, labels, font::width);
        // Status wraps at 292 px with 10 per line plus 6; the reserve takes the larger of the
        // button flow and that block, each with 10 padding, e.g. two status lines need 26 + 10 =
        // 36.
        int statusHeight = status.isBlank() ? 0
                : EditorFormStyle.wrap(font, status, 292).size() * 10 + 6;
        footerReserve = Math.max(flow.bottom() + 10, statusHeight + 10);
        // Places the flow so its bottom lands 10 above the panel bottom.
        int top = view.y() + view.panelHeight() - 10 - flow.bottom();
        buildingChrome = true;
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            // Close is always added last, so the last cell index identifies it; any other cell
            // runs applySelectedTab.
            boolean close = cell.index() == labels.size() - 1;
            footerButtons.add(addButton(cell.x(), top + cell.y(), cell.width(), labels.get(cell.index()),
                    b -> { if (close) closeToParent(); else applySelectedTab(); }));
        }
        buildingChrome = false;
    }

    public DochiRpgMakerConfigScreen(Screen parent) {
        super(DochiGameEditorText.translatable("config.dochi_cobblemon_editor.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Called on open and resize and by rebuild after every change; all widgets and registries
        // are cleared so each pass is built from the current working fields.
        super.clearWidgets();
        buttons.clear();
        tabButtons.clear();
        chromeButtons.clear();
        footerButtons.clear();
        captions.clear();
        selectedTabButton = null;
        fields.clear();
        frames.clear();
        focusedField = null;
        hover.clearRegions();
        contentHover.clearRegions();
        announcedContentHeight = 0;
        // Reads files only on the first init; later passes reuse the edited values.
        loadSettingsIfNeeded();
        // Rebuilding the tab list here picks up registry entries and resets a selection whose tab
        // no longer exists.
        refreshTabs();

        int w = layout().panelWidth();
        int h = layout().panelHeight();
        int x = layout().x();
        int y = layout().y();

        // Tab buttons are chrome, so they neither scroll nor get remeasured to their label width.
        buildingChrome = true;
        addTabButtons(x, y, w);
        buildingChrome = false;
        ConfigTabEntry selected = selectedTab();
        if (selected == null || selected.core()) {
            activeAddonTab = null;
            addCoreWidgets(x + contentX(), y + contentTop);
        } else if (selected.keybinds()) {
            activeAddonTab = null;
            addKeybindWidgets(x + contentX(), y + contentTop);
        } else {
            // computeIfAbsent reuses the session made on an earlier visit, so switching away and
            // back keeps the add-on tab's state.
            activeAddonTab = addonSessions.computeIfAbsent(selected.id(), id -> selected.descriptor().create());
            activeAddonTab.init(new Context(x, y, w, h));
        }
        // The footer sets footerReserve, which changes the viewport height and thus the scroll
        // range, so clampContent has to run after it.
        addFooter();
        clampContent();
    }

    @Override
    public java.util.List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Delegates to renderScreen, which applies the layout scale before anything is drawn.
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    private ConfigScreenLayout.View layout() {
        // Computed fresh from window size and GUI scale on each call, so panel geometry follows a
        // resize without cached state.
        return ConfigScreenLayout.of(width, height, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Scales the pose by the layout factor and divides the mouse by the same factor so hit
        // tests use layout units, e.g. factor 0.5 turns mouse x 400 into 800.
        float factor = (float) layout().scale();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.scale(factor, factor, 1.0F);
        try {
            renderContent(graphics, (int) (mouseX / factor), (int) (mouseY / factor), partialTick);
        } finally {
            // popPose sits in finally so an exception during drawing cannot leave the pose scaled.
            pose.popPose();
        }
    }

    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Cached for drawTabLabels, which draws the tab list hover state without taking the mouse
        // as arguments.
        configMouseX = mouseX;
        configMouseY = mouseY;
        // Status can change without a rebuild, as Context.setStatus does, so the footer is brought
        // up to date lazily here.
        if (!footerStatus.equals(status)) addFooter();
        int w = layout().panelWidth();
        int h = layout().panelHeight();
        int x = layout().x();
        int y = layout().y();
        clampContent();
        graphics.fill(0, 0, layout().width(), layout().height(), 0xEE111820);
        // All panel drawing runs inside withAtlas so skin renders use the atlas chosen in the
        // settings.
        DrmUiSkinRenderer.withAtlas(editorUiAtlas.location(), () -> {
        drawPanel(graphics, x, y, w, h);
        graphics.flush();
        graphics.pose().pushPose();
        // Lifts text and controls 100 in z so they draw over the panel background.
        graphics.pose().translate(0.0F, 0.0F, 100.0F);
        try {
            graphics.drawString(font, getTitle(), x + 24, y + 22, 0x00A7FF70, false);
            drawTabLabels(graphics, x, y, w);
            drawDivider(graphics, x + 20, y + h - footerReserve - 8, w - 40);

        // Content is clipped to the viewport and shifted up by contentScroll; widgets keep
        // unscrolled coordinates, so the mouse y passed to them is moved down by the same amount.
        LabelFlowLayout.Cell v = contentViewport();
        GuiPoseScissor.push(graphics, v.x(), v.y(), v.width(), v.height());
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, -contentScroll, 0.0F);
        try {
            ConfigTabEntry selected = selectedTab();
            if (selected == null || selected.core()) drawCoreTab(graphics, x + contentX(), y + contentTop,
                    w - contentX() - 44);
            else if (selected.keybinds()) drawKeybindTab(graphics, x + contentX(), y + contentTop,
                    w - contentX() - 44);
            else if (activeAddonTab != null) activeAddonTab.render(new Context(x, y, w, h), graphics, mouseX,
                    mouseY + contentScroll, partialTick);

            for (FieldStyle f : fields) {
                // When the skin call returns false, a flat fill with an outline stands in for the
                // field frame.
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, f.x, f.y, f.width, 20, f.box == focusedField)) {
                    graphics.fill(f.x, f.y, f.x + f.width, f.y + 20, 0xFF141B25);
                    graphics.renderOutline(f.x, f.y, f.width, 20, 0xFF617080);
                }
                graphics.flush();
                // The EditBox is borderless and inset inside this frame, so it adds only text and
                // cursor.
                f.box.render(graphics, mouseX, mouseY + contentScroll, partialTick);
            }
            for (FrameChoice f : frames) {
                DrmUiSkinRenderer.drawPanel(graphics, editorUiStyle, DrmUiSkinRenderer.FrameRole.MAIN, f.x, f.y,
                        f.width, f.height, 0xFF20252D, 0xFF48515F);
                // Selection is read through the supplier every frame, so the highlight follows
                // state without a rebuild.
                if (f.selected.getAsBoolean()) graphics.renderOutline(f.x + 2, f.y + 2, f.width - 4, f.height - 4, 0xFFA7FF70);
                f.preview.accept(graphics);
                drawWrapped(graphics, f.label, f.x + 5, f.y + f.labelY, f.width - 10, DrmUiTextColors.primary());
            }
            // The content pass draws only non-chrome buttons.
            drawButtons(graphics, mouseX, mouseY + contentScroll, true);
        } finally {
            // Scissor and pose are restored in finally so the chrome pass is never clipped or
            // scrolled.
            graphics.flush(); graphics.pose().popPose(); graphics.disableScissor();
        }
        // The scrollbar is drawn after the scissor is lifted, so it stays visible at the viewport
        // edge.
        EditorListScrollbar.draw(graphics, contentBar(), contentDragging);

            // Status is drawn inside the footer reserve at the same 292 width addFooter used to
            // size it.
            if (!status.isBlank()) drawWrapped(graphics, status, x + 32, y + h - footerReserve + 4, 292, 0xFFA7FF70);
            // Chrome buttons draw after the content so they stay on top and unscrolled.
            drawButtons(graphics, mouseX, mouseY);
        // At most one tooltip shows: the chrome hover wins, otherwise content hover is tested in
        // scrolled coordinates limited to the viewport.
        if (!hover.render(graphics, font, mouseX, mouseY, layout().width(), layout().height(), false))
            contentHover.renderScrolled(graphics, font, mouseX, mouseY, layout().width(), layout().height(),
                    v.x(), v.y(), v.width(), v.height(), contentScroll, false);
        } finally {
            graphics.flush(); graphics.pose().popPose();
        }
        });
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converts the mouse to layout units first, matching renderScreen.
        mouseX /= layout().scale();
        mouseY /= layout().scale();
        if (button != 0) return false;
        // The tab list takes its own scrollbar and drag clicks first; a click on a row then
        // selects that tab, clears status and scrolls content back to the top.
        if (configTabRows.mouseClicked(mouseX, mouseY, button)) return true;
        int navIndex = configTabRows.at(mouseX, mouseY);
        if (navIndex >= 0 && navIndex < tabs.size()) {
            selectedTabId = tabs.get(navIndex).id();
            status = "";
            contentScroll = 0;
            rebuild();
            return true;
        }
        // Chrome is tested before content so it wins where the two overlap; walking a copy lets a
        // press that rebuilds the screen replace the list safely.
        for (StyledButton b : java.util.List.copyOf(buttons))
            if (chromeButtons.contains(b.button) && b.button.active && inside(mouseX, mouseY, b.x, b.y, b.width, b.height))
                { invokeButtonPress(b.press, b.button); return true; }
        EditorListScrollbar.Geometry bar = contentBar();
        // Pressing the content scrollbar starts a drag and jumps the scroll to the mouse at once.
        if (bar.contains(mouseX, mouseY)) {
            contentDragging = true; contentGrab = bar.grabOffset(mouseY);
            contentScroll = EditorListScrollbar.scrollFromMouse(bar, mouseY, contentGrab); return true;
        }
        LabelFlowLayout.Cell v = contentViewport();
        // Clicks outside the viewport never reach content, so widgets scrolled out of view cannot
        // be hit.
        if (!v.contains(mouseX, mouseY)) return false;
        // Content below the chrome is laid out in unscrolled coordinates.
        mouseY += contentScroll;
        // Focus is reset on every field so only the field under the mouse ends focused; a click on
        // empty content clears focus.
        focusedField = null;
        for (FieldStyle f : fields) {
            boolean hit = inside(mouseX, mouseY, f.x, f.y, f.width, 20);
            f.box.setFocused(hit);
            if (hit) focusedField = f.box;
        }
        if (focusedField != null) {
            // The click is clamped into the field's text area, x between f.x + 6 and the right
            // edge minus 7 and y between f.y + 5 and f.y + 14, so a click on the frame border
            // still places the cursor.
            for (FieldStyle f : fields) if (f.box == focusedField) focusedField.mouseClicked(
                    Math.max(f.x + 6, Math.min(f.x + f.width - 7, mouseX)),
                    Math.max(f.y + 5, Math.min(f.y + 14, mouseY)), button);
            setFocused(focusedField);
            return true;
        }
        // Frame choices are tested after fields, and the first frame hit takes the click.
        for (FrameChoice f : java.util.List.copyOf(frames))
            if (inside(mouseX, mouseY, f.x, f.y, f.width, f.height))
            { f.press.onPress(f.button); return true; }
        ConfigTabEntry selected = selectedTab();
        // The palette exists only on the Core tab; the color at the click offset in the 46-tall
        // strip becomes the working color until Save writes it.
        if ((selected == null || selected.core()) && inside(mouseX, mouseY, paletteX, paletteY, coreColumnWidth(), 46)) {
            editorTextColor = EditorRgbPalette.colorAt((int) mouseX - paletteX, (int) mouseY - paletteY,
                    coreColumnWidth(), 46);
            status = tr("dochi.config.client_ui.text_color_preview",
                    "Editor text color selected. Save to apply.");
            return true;
        }
        // Content buttons are tested last, after fields, frames and the palette.
        for (StyledButton b : java.util.List.copyOf(buttons))
            if (!chromeButtons.contains(b.button) && b.button.active
                    && inside(mouseX, mouseY, b.x, b.y, b.width, b.height))
            {
                invokeButtonPress(b.press, b.button);
                return true;
            }
        return false;
    }

    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        x /= layout().scale(); y /= layout().scale();
        // A tab list wheel rebuilds because visible rows become buttons; otherwise each notch
        // moves content 30 px against dy, e.g. dy = 1 lowers the scroll by 30.
        if (configTabRows.wheel(x, y, dy)) { rebuild(); return true; }
        if (!contentViewport().contains(x, y)) return false;
        contentScroll -= (int) Math.round(dy * 30); clampContent(); return true;
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Drag positions are divided by the scale inline; a list drag rebuilds for the same reason
        // as the wheel.
        if (configTabRows.mouseDragged(x / layout().scale(), y / layout().scale(), button)) { rebuild(); return true; }
        if (contentDragging && button == 0) {
            contentScroll = EditorListScrollbar.scrollFromMouse(contentBar(), y / layout().scale(), contentGrab);
            return true;
        }
        return false;
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        // Reports handled only when the tab list took the release or a content scrollbar drag was
        // in progress.
        if (configTabRows.mouseReleased(button)) return true;
        boolean result = contentDragging; contentDragging = false; return result;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The save shortcut and Escape come first, so both work while a text field has focus.
        if (EditorShortcutController.save(this, keyCode, modifiers, this::applySelectedTab)) return true;
        // Key code 256 is GLFW's Escape key.
        if (keyCode == 256) { closeToParent(); return true; }
        // A focused field gets keys before the screen's default navigation.
        if (focusedField != null && focusedField.keyPressed(keyCode, scanCode, modifiers)) return true;
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        GuiEventListener focus = getFocused();
        // Default handling may move focus, so focusedField is resynced and typing follows keyboard
        // navigation.
        focusedField = focus instanceof EditBox box ? box : null;
        // Scroll the keyboard-focused control into view.
        LabelFlowLayout.Cell v = contentViewport();
        // A control above the viewport is scrolled to its top; one below is scrolled so its bottom
        // shows, using at most the viewport height, e.g. viewport y 100 height 200, button y 330
        // height 20 gives scroll 330 + 20 - 100 - 200 = 50.
        for (StyledButton b : buttons) if (b.button == focus && !chromeButtons.contains(b.button)) {
            if (b.y < v.y() + contentScroll) contentScroll = b.y - v.y();
            else if (b.y + b.height > v.y() + v.height() + contentScroll)
                contentScroll = b.y + Math.min(b.height, v.height()) - v.y() - v.height();
        }
        // Fields use the same test with their fixed 20 height.
        for (FieldStyle f : fields) if (f.box == focus) {
            if (f.y < v.y() + contentScroll) contentScroll = f.y - v.y();
            else if (f.y + 20 > v.y() + v.height() + contentScroll)
                contentScroll = f.y + 20 - v.y() - v.height();
        }
        clampContent();
        return handled;
    }

    private void loadSettingsIfNeeded() {
        if (loaded) return;
        loaded = true;
        JsonObject serverRoot = ReloadPolicySettings.loadOrCreate(gameDirectory());
        // Policy values fall back to true when the file lacks them or reading them fails.
        reloadOnTrigger = boolValue(serverRoot, "reloadOnTrigger", true);
        manualReloadCommand = boolValue(serverRoot, "manualReloadCommand", true);
        editorUiStyle = ClientUiStyleSettings.load(gameDirectory());
        editorUiAtlas = ClientUiStyleSettings.atlasVariant();
        uiSoundsEnabled = ClientUiStyleSettings.soundsEnabled();
        editorTextColor = ClientUiStyleSettings.textColorRgb();
        editorTextShadowEnabled = ClientUiStyleSettings.textShadowEnabled();
        // Keybind settings load before the four enabled flags are read from them.
        DrmKeybindSettings.load(gameDirectory());
        adminKeybindEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN);
        factionsKeybindEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.FACTIONS);
        questJournalKeybindEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.QUEST_JOURNAL);
        battleworksLockOnEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.BATTLEWORKS_LOCK_ON);
    }

    private void refreshTabs() {
        tabs.clear();
        // Core, Admin and Keybinds come first with sort orders 0, 5 and 10, then each registry
        // descriptor in registry order; entries stay in insertion order here.
        tabs.add(new ConfigTabEntry(CORE_TAB_ID, "Core", 0, null));
        tabs.add(new ConfigTabEntry("admin", tr("dochi.config.admin.tab", "Admin"), 5,
                new DochiConfigTabDescriptor("admin", "dochi.config.admin.tab", 5, DrmAdminConfigTab::new)));
        tabs.add(new ConfigTabEntry(KEYBINDS_TAB_ID,
                tr("dochi.config.keybinds.tab", "Keybinds"), 10, null));
        for (DochiConfigTabDescriptor descriptor : DochiConfigTabRegistry.all())
            tabs.add(new ConfigTabEntry(descriptor.id(), tr(descriptor.title(), descriptor.title()),
                    descriptor.sortOrder(), descriptor));
        // Falls back to Core when the selected id is no longer among the tabs.
        if (selectedTab() == null) selectedTabId = CORE_TAB_ID;
    }

    private ConfigTabEntry selectedTab() {
        // Linear search by id; returns null only when nothing matches, which callers treat like
        // Core.
        for (ConfigTabEntry tab : tabs) if (tab.id().equals(selectedTabId)) return tab;
        return null;
    }

    private void addTabButtons(int x, int y, int width) {
        contentTop = TOP;
        configTabRows.entries(tabs.stream().map(entry -> List.of(DochiGameEditorText.literal(entry.title()))).toList());
        // The list sits 20 inside the panel, as wide as the tab column minus 40 and 128 shorter
        // than the panel.
        configTabRows.bounds(font, x + 20, y + TOP, contentX() - 40, layout().panelHeight() - 128);
        for (LabelFlowLayout.Cell cell : configTabRows.visibleRows()) {
            ConfigTabEntry tab = tabs.get(cell.index());
            // Each button is clipped to the list area, from TOP down to 44 above the panel bottom,
            // with height kept at least 1 for rows that are partly hidden.
            int top = Math.max(y + TOP, cell.y());
            int bottom = Math.min(y + layout().panelHeight() - 44, cell.y() + cell.height());
            Button button = addButton(cell.x(), top, cell.width(), tab.title(), pressed -> {
                selectedTabId = tab.id(); status = ""; contentScroll = 0; rebuild();
            });
            // setHeight runs after addButton, so the StyledButton record keeps the height
            // addButton measured while the widget gets the clipped height.
            button.setHeight(Math.max(1, bottom - top));
            tabButtons.add(button);
            if (tab.id().equals(selectedTabId)) selectedTabButton = button;
        }
    }

    private void drawTabLabels(GuiGraphics graphics, int x, int y, int width) {
        // Tab buttons are skipped by drawButtons; configTabRows.draw paints them using the
        // selected index, and the selected title is repeated as the content heading.
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + contentX() - 12, y + 50,
                layout().panelHeight() - 94, 0xFF556172);
        graphics.drawString(font, tr("dochi.config.navigation", "Settings"), x + 24, y + 50,
                0xFF8DB7FF, false);
        ConfigTabEntry selected = selectedTab();
        int index = tabs.indexOf(selected);
        configTabRows.draw(graphics, font, index, configMouseX, configMouseY);
        if (selected != null) graphics.drawString(font, selected.title(), x + contentX(), y + 50,
                0xFFA7FF70, false);
        drawDivider(graphics, x + contentX(), y + 68, width - contentX() - 44);
        }


    private int configMouseX;
    private int configMouseY;

    /**
     * Headings use wrapCaption and leave 14 below, e.g. one line from y = 84 returns 109.
     */
    private int section(String value, int x, int y, int width) {
        captions.add(new EditorFormStyle.Caption(x, y, width, value, true));
        return y + EditorFormStyle.wrapCaption(font, value, width).size() * 11 + 14;
    }

    /**
     * Builds policy toggles and UI style choices in the left column and text shadow, color row and
     * palette in the right; each toggle flips its field and rebuilds so the switch redraws, and
     * nothing is saved until applySelectedTab.
     */
    private void addCoreWidgets(int x, int y) {
        int cy = section(tr("dochi.config.core.server_title",
                "Server-side JSON policy"), x, y, coreColumnWidth());
        cy = configSwitch(x, cy, "dochi.config.core.trigger", "Reload JSON on trigger",
                reloadOnTrigger, b -> { reloadOnTrigger = !reloadOnTrigger; rebuild(); });
        cy = configSwitch(x, cy, "dochi.config.core.manual", "Manual reload command",
                manualReloadCommand, b -> { manualReloadCommand = !manualReloadCommand; rebuild(); });

        cy = section(tr("dochi.config.client_ui.title", "Client UI"), x, cy + 12, coreColumnWidth());
        String styleLabel = tr("dochi.config.client_ui.style", "Editor UI style");
        int labelY = cy;
        cy = caption(styleLabel, x, labelY, coreColumnWidth());
        // Style and atlas buttons each cycle to their next value on press.
        Button style = addButton(x, cy, coreColumnWidth(), editorUiStyle.texture()
                ? tr("dochi.config.ui_style.texture", "Texture")
                : tr("dochi.config.ui_style.drawing", "Drawing"), b -> {
            editorUiStyle = editorUiStyle.next(); rebuild();
        });
        help(x, cy, coreColumnWidth(), style.getHeight(),
                "dochi.config.client_ui.style", "dochi.config.client_ui.style_help");
        cy += style.getHeight() + 8;
        labelY = cy;
        cy = caption(tr("dochi.config.client_ui.atlas", "Editor UI atlas"), x, labelY, coreColumnWidth());
        Button atlas = addButton(x, cy, coreColumnWidth(), editorUiAtlas.fallbackName(), b -> {
            editorUiAtlas = editorUiAtlas.next(); rebuild();
        });
        help(x, cy, coreColumnWidth(), atlas.getHeight(),
                "dochi.config.client_ui.atlas", "dochi.config.client_ui.atlas_help");
        cy += atlas.getHeight() + 8;
        // The sounds switch ends the left column, so its returned y is not kept.
        configSwitch(x, cy, "dochi.config.client_ui.sounds", "DRM GUI sounds",
                uiSoundsEnabled, b -> { uiSoundsEnabled = !uiSoundsEnabled; rebuild(); });

        // Second column: text appearance and the color palette.
        paletteX = x + coreColumnWidth() + 28;
        // The right column starts again at the content top, beside the left one.
        int right = section(tr("dochi.config.text_appearance", "Text appearance"),
                paletteX, y, coreColumnWidth());
        right = configSwitch(paletteX, right, "dochi.config.client_ui.text_shadow",
                "Editor text shadow", editorTextShadowEnabled,
                b -> { editorTextShadowEnabled = !editorTextShadowEnabled; rebuild(); });
        right = caption(tr("dochi.config.client_ui.text_color", "Editor text color"),
                paletteX, right + 8, coreColumnWidth());
        colorRowY = right;
        // Reset sits at the right end of the color row; drawCoreTab places the hex text and swatch
        // on the same row through colorRowY.
        Button reset = addButton(paletteX + coreColumnWidth() - 60, right, 60,
                tr("dochi.config.client_ui.text_color_reset", "Reset"), b -> {
            editorTextColor = 0x00D8DDE8;
            status = tr("dochi.config.client_ui.text_color_preview",
                    "Editor text color selected. Save to apply.");
            rebuild();
        });
        // The palette starts at least 24 below the color row plus a 10 gap; the help region spans
        // the row and the 46-tall palette.
        paletteY = right + Math.max(24, reset.getHeight()) + 10;
        help(paletteX, right, coreColumnWidth(), paletteY - right + 46,
                "dochi.config.client_ui.text_color", "dochi.config.client_ui.text_color_help");
        // The palette is not a widget, so its bottom, 46 tall plus 8 margin, is announced to
        // extend the scroll range.
        announcedContentHeight = Math.max(announcedContentHeight, paletteY + 54 - y);
    }

    private void help(int x, int y, int width, int height, String title, String body) {
        // Each key doubles as its own fallback when no translation exists.
        contentHover.addRegion(x, y, width, height, () -> tr(title, title), () -> tr(body, body));
    }

    private void addKeybindWidgets(int x, int y) {
        int cy = caption(tr("dochi.config.keybinds.description",
                "Disabled features ignore input and do not report key conflicts."), x, y,
                layout().panelWidth() - contentX() - 44);
        cy = configSwitch(x, cy, "dochi.config.keybinds.open_admin", "Open DRM Admin",
                adminKeybindEnabled, b -> { adminKeybindEnabled = !adminKeybindEnabled; rebuild(); });
        cy = configSwitch(x, cy, "dochi.config.keybinds.open_factions", "Open Factions",
                factionsKeybindEnabled, b -> { factionsKeybindEnabled = !factionsKeybindEnabled; rebuild(); });
        cy = configSwitch(x, cy, "dochi.config.keybinds.open_quests", "Open Quest Journal",
                questJournalKeybindEnabled, b -> { questJournalKeybindEnabled = !questJournalKeybindEnabled; rebuild(); });
        // The BattleWorks switch appears only when that mod is loaded, but saveKeybindSettings
        // writes its flag either way.
        if (DochiPlatform.isModLoaded("dochi_battleworks")) configSwitch(x, cy,
                "dochi.config.keybinds.battleworks_lock_on", "BattleWorks Lock-on (R)",
                battleworksLockOnEnabled, b -> { battleworksLockOnEnabled = !battleworksLockOnEnabled; rebuild(); });
    }

    private void drawCoreTab(GuiGraphics graphics, int x, int y, int width) {
        // The column divider runs from the top to contentBottom, so it grows with the scroll
        // range.
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + coreColumnWidth() + 14, y,
                Math.max(1, contentBottom() - y), 0xFF556172);
        EditorFormStyle.captions(graphics, font, captions);
        graphics.drawString(font, EditorRgbPalette.hex(editorTextColor), paletteX,
                colorRowY + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // The swatch is 36 wide and ends 66 px before the column's right edge, just left of Reset;
        // alpha is forced opaque.
        graphics.fill(paletteX + coreColumnWidth() - 102, colorRowY, paletteX + coreColumnWidth() - 66,
                colorRowY + 24, 0xFF000000 | editorTextColor);
        graphics.renderOutline(paletteX + coreColumnWidth() - 102, colorRowY, 36, 24, 0xFF9DC5FF);
        EditorRgbPalette.draw(graphics, paletteX, paletteY, coreColumnWidth(), 46);
    }

    private void drawKeybindTab(GuiGraphics graphics, int x, int y, int width) {
        EditorFormStyle.captions(graphics, font, captions);
    }

    /**
     * Server policy and client UI save in separate try blocks so one failure does not stop the
     * other; success shows only when neither status contains "failed", otherwise the failure text
     * lists both part statuses.
     */
    private void saveSettings() {
        String serverStatus;
        try {
            Path gameDirectory = gameDirectory();
            ReloadPolicySettings.save(gameDirectory, reloadOnTrigger, manualReloadCommand);
            // Runs only when the policy save did not throw.
            ServerJsonStorage.clearCache();
            serverStatus = "server saved";
        } catch (IOException e) {
            serverStatus = "server failed: " + e.getMessage();
        }
        String clientStatus;
        try {
            ClientUiStyleSettings.save(gameDirectory(), editorUiStyle, editorUiAtlas,
                    uiSoundsEnabled, editorTextColor, editorTextShadowEnabled);
            clientStatus = "client UI saved";
        } catch (IOException e) {
            clientStatus = "client UI failed: " + e.getMessage();
        }
        status = !serverStatus.contains("failed") && !clientStatus.contains("failed")
                ? tr("dochi.config.saved", "Settings saved.")
                : tr("dochi.config.save_failed", "Could not save settings.")
                + " " + serverStatus + "; " + clientStatus;
        rebuild();
    }

    /**
     * Writes all four keybind flags and reports success or the exception message in status, then
     * rebuilds so the footer shows it.
     */
    private void saveKeybindSettings() {
        try {
            DrmKeybindSettings.save(gameDirectory(), adminKeybindEnabled, factionsKeybindEnabled,
                    questJournalKeybindEnabled, battleworksLockOnEnabled);
            status = tr("dochi.config.keybinds.saved", "Client keybind settings saved.");
        } catch (IOException exception) {
            status = tr("dochi.config.keybinds.save_failed", "Could not save keybind settings")
                    + ": " + exception.getMessage();
        }
        rebuild();
    }

    private void closeToParent() {
        // Every add-on session is discarded before leaving, so unapplied add-on edits are dropped;
        // Escape, Close and onClose all end here.
        addonSessions.values().forEach(DochiConfigTab::discard);
        addonSessions.clear();
        Minecraft.getInstance().setScreen(parent);
    }

    private void rebuild() {
        // Rebuilding is a full init, so callers must have updated the working fields first.
        init();
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        // Content buttons shrink to their label, between 24 and the given width; chrome keeps the
        // given width, and height follows the label wrapped at that width.
        int measuredWidth = buildingChrome ? width : buttonWidth(label, width);
        int height = EditorLabelUi.controlHeight(font, DochiGameEditorText.literal(label), measuredWidth, 12);
        Button button = addRenderableWidget(new InvisibleButton(x, y, measuredWidth, height, press));
        button.setMessage(DochiGameEditorText.literal(label));
        buttons.add(new StyledButton(button, x, y, measuredWidth, height, label, press, false, false));
        if (buildingChrome) chromeButtons.add(button);
        return button;
    }

    private int buttonWidth(String label, int maximum) {
        // Label width plus 20, clamped to 24 and the maximum, e.g. a 50 px label gives 70 with
        // maximum 200 and 60 with maximum 60.
        return Math.max(24, Math.min(maximum, font.width(label) + 20));
    }

    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        // Row width is at least 84; label width comes from a one-line layout, then height from the
        // wrapped line count. The active argument is the switch's on state, stored apart from
        // Button.active.
        int rowWidth = Math.max(84, width);
        int labelWidth = ConfigFormLayout.switchRow(rowWidth, 1).labelWidth();
        int lines = ConfigFormLayout.wrap(label, labelWidth, font::width).size();
        int height = ConfigFormLayout.switchRow(rowWidth, lines).height();
        Button button = addRenderableWidget(new InvisibleButton(x, y, rowWidth, height, press));
        button.setMessage(DochiGameEditorText.literal(label));
        buttons.add(new StyledButton(button, x, y, rowWidth, height, label, press, true, active));
        return button;
    }

    private void drawButtons(GuiGraphics graphics, int mouseX, int mouseY) { drawButtons(graphics, mouseX, mouseY, false); }
    /**
     * With content true only non-chrome buttons draw, with false only chrome; switches draw their
     * own track, and tab buttons are left to configTabRows.
     */
    private void drawButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean content) {
        for (StyledButton button : buttons) {
            if (content == chromeButtons.contains(button.button)) continue;
            graphics.flush();
            boolean hovered = inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            if (button.switchStyle) { drawSwitch(graphics, button, hovered); continue; }
            if (tabButtons.contains(button.button)) continue;
            if (!DrmUiSkinRenderer.drawButton(graphics, editorUiStyle,
                    button.x, button.y, button.width, button.height,
                    button.button.active, hovered)) {
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height,
                        hovered ? 0xFF2C3440 : 0xFF20252D);
                graphics.renderOutline(button.x, button.y, button.width, button.height,
                        hovered ? 0xFF9DC5FF : 0xFF48515F);
            }
            EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(button.label),
                    button.x, button.y, button.width, button.height, 6, true,
                    button.button.active ? DrmUiTextColors.primary() : 0xFF687180,
                    DrmUiTextColors.shadowEnabled());
        }
    }
    private void drawSwitch(GuiGraphics graphics, StyledButton button, boolean hovered) {
        // Track is 42 by 14, centred vertically at the form's track x; the knob sits right when on
        // and left when off, greyed when the button is inactive.
        ConfigFormLayout.SwitchRow form = ConfigFormLayout.switchRow(button.width, 1);
        int color = button.button.active ? DrmUiTextColors.primary() : 0xFF687180;
        List<String> lines = ConfigFormLayout.wrap(button.label, form.labelWidth(), font::width);
        int labelY = button.y + Math.max(2, (button.height - lines.size() * 10) / 2);
        for (String line : lines) { graphics.drawString(font, line, button.x, labelY,
                color, DrmUiTextColors.shadowEnabled()); labelY += 10; }
        graphics.flush();
        int trackW = 42;
        int trackH = 14;
        int trackX = button.x + form.trackX();
        int trackY = button.y + (button.height - trackH) / 2;
        // When the skin draws the switch, the flat fallback below is skipped.
        if (DrmUiSkinRenderer.drawSwitch(graphics, editorUiStyle, trackX, trackY, trackW, trackH,
                button.active, button.button.active)) { graphics.flush(); return; }
        graphics.fill(trackX, trackY, trackX + trackW, trackY + trackH,
                !button.button.active ? 0xFF252930 : button.active ? 0xFF2A5D34 : 0xFF303640);
        graphics.renderOutline(trackX, trackY, trackW, trackH,
                !button.button.active ? 0xFF48515F : button.active ? 0xFFA7FF70 : 0xFF687180);
        int knobX = button.active ? trackX + trackW - 12 : trackX + 2;
        graphics.fill(knobX, trackY + 2, knobX + 9, trackY + trackH - 2,
                !button.button.active ? 0xFF687180 : button.active ? 0xFFA7FF70 : 0xFFAEB7C5);
}

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawMainPanel(graphics, editorUiStyle, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }

    private void drawDivider(GuiGraphics graphics, int x, int y, int width) {
        graphics.flush();
        DrmUiSkinRenderer.drawDivider(graphics, editorUiStyle, x, y, width, 0x553A3F4A);
        // The drawing style adds a 1 px tinted line under the divider; the texture style leaves it
        // to the skin.
        if (!editorUiStyle.texture()) graphics.fill(x, y + 1, x + width, y + 2, 0x221F5C9A);
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the working directory when no client instance is returned.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        // A null object or missing key gives the fallback, and any RuntimeException while reading,
        // such as from a non-primitive value, also gives it.
        try { return object == null || object.get(key) == null ? fallback : object.get(key).getAsBoolean(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // Inclusive on every edge, so a point on the right or bottom border counts as inside.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }


    /**
     * Forwards a response to the Admin session only when one exists; before the Admin tab is first
     * opened, or after close, the response is dropped.
     */
    public void receiveAdminPolicy(boolean success, String code, String payload) {
        DochiConfigTab tab = addonSessions.get("admin");
        if (tab instanceof DrmAdminConfigTab admin) admin.receive(success, code, payload);
    }

    /**
     * Returns the y below the last line, at 10 per line, flushing before and after so text layers
     * correctly over skin draws.
     */
    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        graphics.flush();
        for (String line : ConfigFormLayout.wrap(text, width, font::width)) {
            graphics.drawString(font, line, x, y, color, DrmUiTextColors.shadowEnabled());
            y += 10;
        }
        graphics.flush();
        return y;
    }

    private static String tr(String key, String fallback) {
        // Looks up the translation for key, returning fallback when none is found.
        return DochiGameEditorText.translateOrFallback(key, fallback);
    }

    /**
     * Does nothing when either the press action or the button is null.
     */
    private static void invokeButtonPress(Button.OnPress press, Button button) {
        if (press == null) {
            return;
        }
        if (button == null) {
            return;
        }
        press.onPress(button);
    }

    /**
     * Shared by the footer's first button and the save shortcut, which reaches here on any tab; an
     * add-on tab gets a fresh Context built from the current layout.
     */
    private void applySelectedTab() {
        ConfigTabEntry selected = selectedTab();
        if (selected == null || selected.core()) saveSettings();
        else if (selected.keybinds()) saveKeybindSettings();
        else if (activeAddonTab != null) {
            int w = layout().panelWidth();
            activeAddonTab.apply(new Context(layout().x(), layout().y(), w, layout().panelHeight()));
        }
    }

    @Override public void onClose() { closeToParent(); }

    @Override public boolean charTyped(char c, int modifiers) {
        // Typed characters go only to the focused field; without one they are not handled.
        return focusedField != null && focusedField.charTyped(c, modifiers);
    }

    /**
     * x, y and width describe the drawn frame, which is always 20 tall, not the inset EditBox.
     */
    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width) {
    }

    /**
     * active holds a switch's on state, separate from button.active, which greys the control out.
     */
    @Environment(EnvType.CLIENT)
    private record StyledButton(Button button, int x, int y, int width, int height,
                                 String label, Button.OnPress press, boolean switchStyle,
                                 boolean active) {
    }

    /**
     * descriptor is null for Core and Keybinds, which the screen builds itself.
     */
    @Environment(EnvType.CLIENT)
    private record ConfigTabEntry(String id, String title, int sortOrder, DochiConfigTabDescriptor descriptor) {
        boolean core() { return CORE_TAB_ID.equals(id); }
        boolean keybinds() { return KEYBINDS_TAB_ID.equals(id); }
    }

    /**
     * labelY is relative to the frame top.
     */
    @Environment(EnvType.CLIENT)
    private record FrameChoice(Button button, int x, int y, int width, int height, int labelY,
                               String label, BooleanSupplier selected, Consumer<GuiGraphics> preview,
                               Button.OnPress press) {
    }

    /**
     * Panel geometry captured when the context is made, handed to add-on tabs; its widget methods
     * register into the screen's lists, so anything added during init is cleared by the next
     * rebuild.
     */
    @Environment(EnvType.CLIENT)
    private final class Context implements DochiConfigTabContext {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private Context(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }

        @Override public int panelX() { return x; }
        @Override public int panelY() { return y; }
        @Override public int panelWidth() { return width; }
        @Override public int panelHeight() { return height; }
        /**
         * Content position and size read the screen's live values, with contentX shifted by the
         * captured panel x.
         */
        @Override public int contentX() { return x + DochiRpgMakerConfigScreen.this.contentX(); }
        @Override public int contentY() { return y + contentTop; }
        @Override public int contentWidth() { return DochiRpgMakerConfigScreen.this.contentWidth(); }
        @Override public int contentHeight() { return contentViewport().height(); }
        @Override public Font font() { return font; }
        @Override public Path gameDirectory() { return DochiRpgMakerConfigScreen.this.gameDirectory(); }
        @Override
        public Button addButton(int x, int y, int width, String label, Button.OnPress press) {
            return DochiRpgMakerConfigScreen.this.addButton(x, y, width, label, press);
        }
        @Override
        public Button addSwitch(int x, int y, int width, String label, boolean active,
                                     Button.OnPress press) {
            return DochiRpgMakerConfigScreen.this.addSwitch(x, y, width, label, active, press);
        }
        @Override
        public EditBox addTextField(int x, int y, int width, String value, int maxLength,
                                       java.util.function.Consumer<String> changed) {
            // The field is inset 6 and 5 and 10 tall inside a 20-tall frame the screen draws, with
            // its own border turned off.
            EditBox field = new EditBox(font, x + 6, y + 5, width - 12, 10, DochiGameEditorText.literal(""));
            field.setBordered(false);
            field.setMaxLength(maxLength);
            field.setValue(value);
            field.setResponder(changed);
            fields.add(new FieldStyle(field, x, y, width));
            return addRenderableWidget(field);
        }
        @Override
        public Button addFrameChoice(int x, int y, int width, int height, String label,
                                          java.util.function.BooleanSupplier selected,
                                          java.util.function.Consumer<GuiGraphics> preview,
                                          Button.OnPress press) {
            // The label sits in the last 14 px of the requested height; the frame grows when the
            // wrapped label needs more, plus 4 padding.
            int labelY = Math.max(0, height - 14);
            int actualHeight = Math.max(height, labelY + EditorLabelUi.height(font,
                    DochiGameEditorText.literal(label), width - 10) + 4);
            Button button = addRenderableWidget(new InvisibleButton(x, y, width, actualHeight, press));
            button.setMessage(DochiGameEditorText.literal(label));
            frames.add(new FrameChoice(button, x, y, width, actualHeight, labelY, label, selected, preview, press));
            return button;
        }
        @Override
        public void addHelpRegion(int x, int y, int width, int height, String title,
                                  String description) {
            // Unlike help, title and description are shown as given, without translation.
            contentHover.addRegion(x, y, width, height, () -> title, () -> description);
        }
        @Override
        public void setContentHeight(int height) {
            // Only grows within one build, with negatives counted as 0; init resets it.
            announcedContentHeight = Math.max(announcedContentHeight, Math.max(0, height));
        }
        @Override public void setStatus(String status) {
            // Null becomes empty; the footer picks up the change on the next render rather than at
            // once.
            DochiRpgMakerConfigScreen.this.status = status == null ? "" : status;
        }
        @Override public void rebuild() { DochiRpgMakerConfigScreen.this.rebuild(); }
    }

    /**
     * Adds a 250-wide switch row with no help region and no returned y.
     */
    private void addKeybindSwitch(int x, int y, String label, boolean enabled,
                                  Button.OnPress press) { addSwitch(x, y, 250, label, enabled, press); }
}
