/*
 * Gives client editor screens that edit one kind of JSON definition stored on the server a shared
 * base. Subclasses supply the draft, its JSON and the content widgets. This class owns the top
 * bar, the save-as, load and choice flyouts, and the routing of every mouse, key and character
 * event. Each state change sets a few flags and then calls method_25426 again, which throws away
 * all widgets and rebuilds them from those flags. Server replies come in through the
 * ServerJsonClientReceiver methods, which ignore other kinds and update the status line, the load
 * list or the open choice list. Every content control is also registered with completeLabels,
 * which may move it each frame; the style records then follow the moved rectangles for painting
 * and hit tests.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_7529;
import net.minecraft.class_7923;
import net.minecraft.class_8030;

/**
 * Subclasses fill in the hooks, and the base calls them in a fixed order. syncDraft runs before
 * leaving, saving, opening a flyout or the color picker. resetDraft runs on Create New and Reset.
 * currentJson is read by saveToPath. applyLoadedJson runs on a successful load, before the
 * rebuild.
 */
@Environment(EnvType.CLIENT)
abstract class DatabaseJsonEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    protected final int entityId;
    /**
     * Holds either DialogueDocument.empty() or the copy() of the document passed in, and it is
     * handed on unchanged when the editor list screen is opened.
     */
    protected final DialogueDocument document;
    protected final EditorJsonPipeline jsonPipeline;
    /**
     * The button most recently pressed through addButton. The wrapper sets it before the press
     * action runs, so openDropdownChoice can anchor its dropdown to whatever opened it; while it
     * is null, openDropdownChoice falls back to the full choice flyout.
     */
    private class_4185 choiceAnchor;
    /**
     * Role and selected state for buttons made by addChoice, addPage and addQuiet; buttons with no
     * entry are painted as ACTION buttons. Across a rebuild only the entries of obscured snapshot
     * buttons are kept.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Single-line boxes keyed by field key, in insertion order. A second addBox with the same key
     * replaces the map entry, while fieldStyles keeps a record for both boxes.
     */
    protected final Map<String, class_342> boxes = new LinkedHashMap<>();
    private final Map<String, class_7529> multilineBoxes = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    /**
     * The three obscured lists are snapshots of the main-view controls, taken when the first
     * blocking flyout opens. They are painted behind the flyout, because the rebuild empties the
     * live style lists.
     */
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> obscuredMultilineFieldStyles = new ArrayList<>();
    /**
     * Makes sure the snapshot is taken only once per flyout session, so rebuilds while a flyout
     * stays open keep the main-view controls and do not capture the flyout's own controls.
     */
    private boolean obscuredControlsCaptured;
    /**
     * Paths from the server's list reply for jsonKind, sorted case-insensitively. The load flyout
     * filters them by loadSearch.
     */
    private final List<String> jsonEntries = new ArrayList<>();
    /**
     * Hit rectangles for the visible load rows. renderLoad rebuilds them every frame, so a click
     * tests the rows drawn in the last frame.
     */
    private final List<LoadRow> loadRows = new ArrayList<>();
    private final List<DatabaseJsonEditorScreen.ChoiceEntry> choiceEntries = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    /**
     * Maps each button, by identity, to the rectangle it was first requested at.
     * sourceControlContains matches on these original coordinates even after completeLabels has
     * moved the button.
     */
    private final Map<class_4185, EditorOwnerFormFlow.Rect> completeButtonSources = new IdentityHashMap<>();
    /**
     * Buttons that are not styled buttons, such as the color swatches, but must still be
     * registered and painted as native controls so they move with their field.
     */
    private final Map<class_4185, EditorOwnerFormFlow.Rect> completeExtras = new IdentityHashMap<>();
    private final EditorOwnerTextFlow completeLabels = new EditorOwnerTextFlow();
    /**
     * Regions already passed to completeLabels during this build. The set is cleared in
     * prepareCompleteLabels, so a panel drawn every frame registers its region only once.
     */
    private final Set<EditorOwnerFormFlow.Rect> completeRegions = new LinkedHashSet<>();
    /**
     * Every list ever registered through completeRows, by key. activeCompleteLists holds only the
     * keys drawn in the current frame; it is cleared when each frame starts, so wheel and click
     * events reach only lists that are on screen.
     */
    private final Map<Object, EditorLabelList> completeLists = new LinkedHashMap<>();
    private final Set<Object> activeCompleteLists = new LinkedHashSet<>();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completeChoiceRows = new EditorLabelList();
    /**
     * True while flyout content is painted. Text then skips the flowing caption path, and native
     * controls are painted without completeLabels clipping.
     */
    private boolean completeModalPaint;
    /**
     * Numbers the text keys, restarting at 0 each frame. The nth text drawn gets the same key
     * every frame, so draw calls must keep a stable order for label state to stay attached to the
     * right text.
     */
    private int completeTextSequence;
    protected int completeMouseX;
    protected int completeMouseY;
    /**
     * The last selected index per list key. completeRows reveals the selection only when this
     * value changes, so the user can scroll a list away from its selection without it snapping
     * back.
     */
    private final Map<Object, Integer> completeSelected = new HashMap<>();
    /**
     * Blank until the draft has been loaded or saved. Save then falls back to suggestedFileName,
     * and Create New clears it again.
     */
    protected String loadedPath = "";
    protected String status = "";
    private String loadSearch = "";
    private int loadScroll;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private String saveAsName = "";
    private boolean loadScrollbarDragging;
    private int loadScrollbarGrabOffset;
    private String choiceTitle = "";
    private String choiceContext = "";
    private String choiceCurrent = "";
    private String choiceSearch = "";
    private int choiceScroll;
    private boolean choiceOpen;
    private boolean choiceModFilter;
    private final Set<String> choiceMods = new LinkedHashSet<>();
    private boolean choiceScrollbarDragging;
    private int choiceScrollbarGrabOffset;
    /**
     * Also acts as an identity token: updateChoiceEntries only refills the flyout when the caller
     * passes this same Consumer instance.
     */
    private Consumer<String> choiceHandler;
    /**
     * Blank for static choice lists. openJsonChoice sets it to a server list kind, so a list reply
     * of that kind refills the open choice flyout instead of the load list.
     */
    private String choiceListKind = "";
    private Function<String, DatabaseJsonEditorScreen.ChoiceEntry> choiceListMapper;
    /**
     * The rich-text widget a button-0 press started selecting in. Drag events extend its selection
     * until release, and both fields are cleared on every click and every rebuild.
     */
    private class_342 draggingRichLine;
    private class_7529 draggingRichMultiline;

    protected DatabaseJsonEditorScreen(int entityId, DialogueDocument document, String titleKey) {
        super(DochiGameEditorText.translatable(titleKey));
        this.entityId = entityId;
        // A null document becomes DialogueDocument.empty(); otherwise the result of copy() is
        // stored.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        // The pipeline is built around this screen, which receives the list, load and save replies
        // through the ServerJsonClientReceiver methods.
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
    }

    /**
     * Only consulted for keys when no flyout is open and no content overlay has taken the key;
     * returning true stops the key from reaching the superclass.
     */
    protected boolean handleListShortcut(int key, int modifiers) {
        return false;
    }

    protected abstract String jsonKind();

    protected abstract String titleText();

    protected abstract String subtitleText();

    /**
     * Runs on Create New and on Reset, and a rebuild follows so the widgets show the fresh draft.
     */
    protected abstract void resetDraft();

    /**
     * Copies widget values back into the draft. It is called before any action that rebuilds the
     * widgets or reads the draft, because the rebuild discards the boxes and their text.
     */
    protected abstract void syncDraft();

    /**
     * Read by saveToPath after canSaveDraft passes; by then save or confirmSaveAs has already
     * called syncDraft.
     */
    protected abstract String currentJson();

    protected abstract String suggestedFileName();

    protected abstract void applyLoadedJson(String path, String json);

    /**
     * Called only in the main view, after the top bar buttons and before prepareCompleteLabels, so
     * every control it adds is registered for reflow.
     */
    protected abstract void buildContentWidgets();

    protected abstract void renderContent(class_332 graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Called twice in the click chain. Button 1 reaches it before any widget sees the click; other
     * buttons reach it only after no widget has taken the click.
     */
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        return false;
    }

    protected boolean handleContentScroll(double mouseX, double mouseY, double scrollY) {
        return false;
    }

    protected boolean handleContentDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    protected boolean handleContentRelease(double mouseX, double mouseY, int button) {
        return false;
    }

    /**
     * While this returns true, the overlay hooks receive every click, scroll, drag, release and
     * key, and the flyouts and content foreground are not painted.
     */
    protected boolean contentOverlayOpen() {
        return false;
    }

    protected void renderContentOverlay(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void renderContentForeground(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected boolean handleContentOverlayClick(double mouseX, double mouseY, int button) {
        return false;
    }

    protected boolean handleContentOverlayDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /**
     * The caller ignores this result and always reports the scroll as handled while an overlay is
     * open.
     */
    protected boolean handleContentOverlayScroll(double mouseX, double mouseY, double scrollY) {
        return true;
    }

    protected boolean handleContentOverlayRelease(double mouseX, double mouseY, int button) {
        return true;
    }

    /**
     * Its result becomes the key handler's return value when key code 256 arrives while an overlay
     * is open.
     */
    protected boolean closeContentOverlay() {
        return false;
    }

    /**
     * Decides which widget class addBox and addMultilineBox create, and whether the rich renderers
     * paint a field. It must give the same answer for a key at build time and at render time.
     */
    protected boolean isRichTextField(String key) {
        return false;
    }

    protected List<RichTextStyleSupport.Style> richTextStyles(String key, String text) {
        return List.of();
    }

    /**
     * Receives x 228, the first free position after the Reset button, which starts at 198 and is
     * 20 wide by default.
     */
    protected void addTopbarActions(int nextX) {
    }

    /**
     * Rebuilds the whole widget tree from the flag state. Every state change ends by calling it,
     * including press actions of the buttons it creates.
     */
    protected final void method_25426() {
        // Snapshots the main-view style records on the first rebuild that opens a flyout, before
        // they are cleared below. The snapshots are dropped as soon as no flyout is open.
        boolean blockingFlyout = this.saveAsOpen || this.loadOpen || this.choiceOpen;
        if (blockingFlyout && !this.obscuredControlsCaptured) {
            this.obscuredStyledButtons.addAll(this.styledButtons);
            this.obscuredFieldStyles.addAll(this.fieldStyles);
            this.obscuredMultilineFieldStyles.addAll(this.multilineFieldStyles);
            this.obscuredControlsCaptured = true;
        } else if (!blockingFlyout) {
            this.obscuredStyledButtons.clear();
            this.obscuredFieldStyles.clear();
            this.obscuredMultilineFieldStyles.clear();
            this.obscuredControlsCaptured = false;
        }
        // Any running rich-text drag points at a widget that is about to be removed, so it is
        // cancelled.
        this.draggingRichLine = null;
        this.draggingRichMultiline = null;
        this.method_37067();
        this.styledButtons.clear();
        this.completeExtras.clear();
        this.completeButtonSources.clear();
        // Keeps form states only for the snapshot buttons, so they keep their role when painted
        // behind the flyout; every other state belongs to a button being discarded.
        this.formStyles.retain(this.obscuredStyledButtons);
        this.fieldStyles.clear();
        this.multilineFieldStyles.clear();
        this.boxes.clear();
        this.multilineBoxes.clear();
        this.loadRows.clear();
        this.choiceRows.clear();
        // Only one flyout is built at a time, in the order save-as, load, choice, and none of them
        // rebuilds the content widgets.
        if (this.saveAsOpen) {
            this.buildSaveAsWidgets();
        } else if (this.loadOpen) {
            this.buildLoadWidgets();
        } else if (this.choiceOpen) {
            this.buildChoiceWidgets();
        } else {
            EditorNavigationButtons.add(this, this::addButton, this::syncDraft);
            this.addButton(68, 16, 20, this.tr("dochi.editor.button.editors"), (button) -> this.openEditors());
            // Syncs the old draft first, then clears loadedPath so that the next Save writes to
            // suggestedFileName instead of overwriting the loaded file.
            this.addButton(94, 16, 20, this.tr("dochi.editor.button.create_new"), (button) -> {
                this.syncDraft();
                this.loadedPath = "";
                this.resetDraft();
                this.status = this.tr("dochi.database_editor.status.new");
                this.method_25426();
            });
            this.addButton(120, 16, 20, this.tr("dochi.editor.button.load"), (button) -> this.openLoad());
            this.addButton(146, 16, 20, this.tr("dochi.editor.button.save"), (button) -> this.save(false));
            this.addButton(172, 16, 20, this.tr("dochi.editor.button.save_as"), (button) -> this.openSaveAs());
            // Unlike Create New, Reset keeps loadedPath, so Save still targets the file the draft
            // came from.
            this.addButton(198, 16, 20, this.tr("dochi.editor.button.reset"), (button) -> {
                this.resetDraft();
                this.status = this.tr("dochi.database_editor.status.reset");
                this.method_25426();
            });
            this.addTopbarActions(228);
            this.buildContentWidgets();
            // Must run after every control has been added, because it registers the control lists
            // just filled with completeLabels.
            this.prepareCompleteLabels();
        }
    }

    /**
     * Works in editor coordinates: the pose is scaled by renderScale and the mouse is divided by
     * it. With scale 2.0, a mouse at (400, 300) becomes (200, 150). While a dropdown is open the
     * screen gets (-1000, -1000) so nothing beneath it shows hover, and the dropdown itself still
     * gets the real position.
     */
    public final void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        double scale = this.renderScale();
        int screenMouseX = (int) Math.round(this.toEditorMouse((double) mouseX));
        int screenMouseY = (int) Math.round(this.toEditorMouse((double) mouseY));
        // Scales within 0.01 of 1 skip the pose push and pop, and everything else is drawn the
        // same way.
        if (Math.abs(scale - 1.0) < 0.01) {
            this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : screenMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : screenMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, screenMouseX, screenMouseY);
        } else {
            graphics.method_51448().method_22903();
            graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
            this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : screenMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : screenMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, screenMouseX, screenMouseY);
            graphics.method_51448().method_22909();
        }
    }

    /**
     * Resets the per-frame label state (frame start, active lists, modal flag, text key counter,
     * stored mouse) before any drawing, because content and flyouts register labels as they draw.
     */
    private void renderScreen(class_332 graphics, int eff_mx, int eff_my, float partialTick) {
        this.completeLabels.beginFrame();
        this.activeCompleteLists.clear();
        this.completeModalPaint = false;
        this.completeTextSequence = 0;
        this.completeMouseX = eff_mx;
        this.completeMouseY = eff_my;
        int panel_w = this.editorWidth();
        int panel_h = this.editorHeight();
        graphics.method_25294(0, 0, panel_w, panel_h, -300869600);
        // The main panel is inset 12 on each side and starts at y 50, leaving room for the top bar
        // above the divider; it is 62 shorter than the editor height.
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, Math.max(1, panel_w - 24), Math.max(1, panel_h - 62), -1256250840, -12959926);
        EditorTopbarLayout.drawDivider(graphics, panel_w);
        this.drawTextWithinWidth(graphics, this.subtitleText(), 36, 82, Math.max(1, this.editorWidth() - 72), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.renderContent(graphics, eff_mx, eff_my, partialTick);
        // Drawn after renderContent so every text and content callback queued by the subclass in
        // this frame is laid out and painted together.
        this.completeLabels.draw(graphics, this.field_22793);
        if (!this.status.isBlank()) {
            this.drawTextWithinWidth(graphics, this.status, 36, panel_h - 18, Math.max(1, panel_w - 72), -5767312, false);
        }

        // In the main view, backdrops come first, then the widgets, then the rich text painted
        // over them, then the styled buttons, so each layer covers the one below.
        if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen) {
            this.drawFieldBackdrops(graphics);
            this.renderCompleteNative(graphics, eff_mx, eff_my, partialTick);
            this.drawRichTextFields(graphics);
            this.drawStyledButtons(graphics, eff_mx, eff_my);
        } else {
            // Inside a flyout, the snapshot controls are painted before completeModalPaint is set,
            // then the flyout panel and its own widgets are painted between begin and end. The
            // finally block makes sure end runs even if painting throws.
            this.renderObscuredControls(graphics, eff_mx, eff_my, partialTick);
            this.completeModalPaint = true;
            EditorFlyoutUi.begin(graphics, panel_w, panel_h);

            try {
                if (this.saveAsOpen) {
                    this.renderSaveAs(graphics);
                } else if (this.loadOpen) {
                    this.renderLoad(graphics, eff_mx, eff_my);
                } else {
                    this.renderChoice(graphics, eff_mx, eff_my);
                }

                this.drawFieldBackdrops(graphics);
                this.renderCompleteNative(graphics, eff_mx, eff_my, partialTick);
                this.drawRichTextFields(graphics);
                this.drawStyledButtons(graphics, eff_mx, eff_my);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }

        // The subclass foreground only shows when no flyout and no overlay covers the content.
        if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen && !this.contentOverlayOpen()) {
            this.renderContentForeground(graphics, eff_mx, eff_my, partialTick);
        }

        if (this.contentOverlayOpen()) {
            EditorFlyoutUi.begin(graphics, panel_w, panel_h);

            try {
                this.renderContentOverlay(graphics, eff_mx, eff_my, partialTick);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }

    }

    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    /**
     * An open dropdown gets the first chance at every click; only clicks it does not take go
     * through the editor chain.
     */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        } else {
            return this.handleMouseClicked(mouseX, mouseY, button);
        }
    }

    /**
     * Tries handlers in a fixed order and stops at the first that takes the click: overlay, label
     * viewport, flyout list rows, content lists and labels, button-1 content clicks, multiline
     * scrollbars, widgets, then flyout rows and content. Coordinates are converted to editor space
     * first.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double mx = this.toEditorMouse(mouseX);
        double my = this.toEditorMouse(mouseY);
        this.draggingRichLine = null;
        this.draggingRichMultiline = null;
        // An open overlay swallows every click, whatever its handler returns.
        if (this.contentOverlayOpen()) {
            this.handleContentOverlayClick(mx, my, button);
            return true;
        } else if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
            return true;
        } else if (this.loadOpen && this.completeLoadRows.mouseClicked(mx, my, button)) {
            return true;
        } else if (this.choiceOpen && this.completeChoiceRows.mouseClicked(mx, my, button)) {
            return true;
        } else if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen && (this.completeListClick(mx, my, button) || this.completeLabels.click(mx, my, button))) {
            return true;
        } else if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen && button == 1 && this.handleContentClick(mx, my, button)) {
            return true;
        }

        // In the main view, a multiline field that completeLabels does not allow at this point,
        // such as one scrolled out of its region, cannot start a scrollbar grab.
        for (MultilineFieldStyle field : this.multilineFieldStyles) {
            if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen && !this.completeLabels.allows(field.box, mx, my)) {
                continue;
            }

            if (EditorMultilineScrollbar.clicked(field.box, mx, my, button)) {
                return true;
            }
        }

        // Iterates a copy because a press action can call method_25426, which removes and re-adds
        // every child while the loop is still running.
        for (class_364 widget : List.copyOf(this.method_25396())) {
            if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen && !this.completeLabels.allows(widget, mx, my)) {
                continue;
            }

            if (!invokeMouseClicked(widget, mx, my, button)) {
                continue;
            }

            // Focuses the widget only if it is still a child after its handler ran; after a
            // rebuild it is gone, so focus is cleared instead.
            this.invokeFocus(this.method_25396().contains(widget) ? widget : null);
            if (!this.saveAsOpen && !this.loadOpen && !this.choiceOpen) {
                this.completeLabels.reveal(widget);
            }

            // Button 0 on a rich-text field places the rich cursor and starts a selection drag.
            if (button == 0) {
                this.beginRichSelection(widget, mx, my);
            }

            return true;
        }

        // While save-as is open, button-0 clicks outside its widgets are reported as handled so
        // they do not fall through to content.
        if (this.saveAsOpen) {
            return button == 0;
        }

        // A row click only sends a load request and shows the loading status. The flyout stays
        // open until receiveServerJsonLoadResult closes it on success.
        if (this.loadOpen) {
            this.loadLayout();
            for (LoadRow row : this.loadRows) {
                if (row.contains(mx, my) && button == 0) {
                    this.jsonPipeline.requestLoad(this.jsonKind(), row.path());
                    this.status = this.tr("dochi.database_editor.status.loading");
                    return true;
                }
            }

            return button == 0;
        }

        // Reads the handler and value before closeChoice nulls choiceHandler, then calls the
        // handler and rebuilds so the widgets show the chosen value.
        if (this.choiceOpen) {
            this.choiceLayout();
            for (ChoiceRow row : this.choiceRows) {
                if (row.contains(mx, my) && button == 0) {
                    Consumer<String> handler = this.choiceHandler;
                    String value = row.entry().value();
                    this.closeChoice();
                    if (handler != null) {
                        handler.accept(value);
                    }

                    this.method_25426();
                    return true;
                }
            }

            return button == 0;
        }

        if (button != 1 && this.handleContentClick(mx, my, button)) {
            return true;
        }

        return button == 0;
    }

    /**
     * The dropdown takes the wheel first; then the overlay, the label viewport and any open flyout
     * each swallow it. Only in the main view do content lists, the multiline field under the
     * mouse, the flowing labels and finally the content hook get a turn.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (EditorDropdownLayer.wheel(this, verticalAmount)) {
            return true;
        } else {
            double mx = this.toEditorMouse(mouseX);
            double my = this.toEditorMouse(mouseY);
            if (this.contentOverlayOpen()) {
                this.handleContentOverlayScroll(mx, my, verticalAmount);
                return true;
            } else if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, verticalAmount)) {
                return true;
            } else if (this.loadOpen) {
                this.completeLoadRows.wheel(mx, my, verticalAmount);
                return true;
            } else if (this.choiceOpen) {
                this.completeChoiceRows.wheel(mx, my, verticalAmount);
                return true;
            } else if (this.saveAsOpen) {
                return true;
            } else if (this.completeListWheel(mx, my, verticalAmount)) {
                return true;
            } else {
                // Only a multiline field that is both allowed by completeLabels and under its
                // current, possibly moved, rectangle gets the wheel.
                for (MultilineFieldStyle field : this.multilineFieldStyles) {
                    if (this.completeLabels.allows(field.box, mx, my) && inside(mx, my, field.x, field.y, field.width, field.height) && invokeMouseScrolled(field.box, mx, my, verticalAmount)) {
                        return true;
                    }
                }

                return this.completeLabels.wheel(mx, my, verticalAmount) ? true : this.handleContentScroll(mx, my, verticalAmount);
            }
        }
    }

    /**
     * Multiline scrollbar drags and then the label and list drags are tried first, unless an
     * overlay is open. The dropdown comes next, and only button 0 goes further.
     */
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!this.contentOverlayOpen()) {
            for (MultilineFieldStyle field : this.multilineFieldStyles) {
                if (EditorMultilineScrollbar.dragged(field.box, this.toEditorMouse(mouseX), this.toEditorMouse(mouseY), button)) {
                    return true;
                }
            }
        }

        if (!this.contentOverlayOpen()) {
            if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) {
                return true;
            }

            double mx = this.toEditorMouse(mouseX);
            double my = this.toEditorMouse(mouseY);
            if (this.completeLoadRows.mouseDragged(mx, my, button) || this.completeChoiceRows.mouseDragged(mx, my, button)) {
                return true;
            }

            for (EditorLabelList list : this.completeLists.values()) {
                if (list.mouseDragged(mx, my, button)) {
                    return true;
                }
            }

            if (this.completeLabels.drag(mx, my, button)) {
                return true;
            }
        }

        if (EditorDropdownLayer.drag(this, mouseY)) {
            return true;
        } else if (button != 0) {
            return false;
        } else {
            // Drag deltas are divided by the scale so handlers get editor units; with scale 2.0, a
            // dragX of 10 arrives as 5.
            double scale = this.renderScale();
            double eff_mx = this.toEditorMouse(mouseX);
            double eff_my = this.toEditorMouse(mouseY);
            if (this.contentOverlayOpen()) {
                this.handleContentOverlayDrag(eff_mx, eff_my, button, dragX / scale, dragY / scale);
                return true;
            } else if (this.saveAsOpen) {
                for (class_364 widget : this.method_25396()) {
                    if (this.isFocusedWidget(widget) && invokeMouseDragged(widget, eff_mx, eff_my, button, dragX / scale, dragY / scale)) {
                        return true;
                    }
                }

                return true;
            } else {
                EditorFlyoutUi.LoadLayout layout;
                if (this.loadOpen && this.loadScrollbarDragging) {
                    layout = this.loadLayout();
                    int visibleRows = layout.visibleRows(22);
                    this.loadScroll = EditorFlyoutUi.loadScrollFromMouse(layout, this.filteredEntries().size(), visibleRows, eff_my, this.loadScrollbarGrabOffset);
                    return true;
                } else if (this.choiceOpen && this.choiceScrollbarDragging) {
                    layout = this.choiceLayout();
                    int visibleRows = layout.visibleRows(this.choiceRowHeight());
                    this.choiceScroll = EditorFlyoutUi.loadScrollFromMouse(layout, this.filteredChoices().size(), visibleRows, eff_my, this.choiceScrollbarGrabOffset);
                    return true;
                } else {
                    String key;
                    String value;
                    // A button-0 drag that began on a rich field extends the selection to the
                    // current mouse position, using the field's live text and styles.
                    if (button == 0 && this.draggingRichLine != null) {
                        key = this.lineKey(this.draggingRichLine);
                        value = this.field(key, "");
                        EditorRichTextLineFieldRenderer.extendSelectionTo(this.draggingRichLine, this.field_22793, value, this.richTextStyles(key, value), eff_mx);
                        return true;
                    } else if (button == 0 && this.draggingRichMultiline != null) {
                        key = this.multilineKey(this.draggingRichMultiline);
                        value = this.field(key, "");
                        EditorRichTextFieldRenderer.extendSelectionTo(this.draggingRichMultiline, this.field_22793, value, this.richTextStyles(key, value), eff_mx, eff_my);
                        return true;
                    } else if (this.handleContentDrag(eff_mx, eff_my, button, dragX / scale, dragY / scale)) {
                        return true;
                    } else {
                        // Otherwise only the focused widget receives the drag.
                        for (class_364 widget : this.method_25396()) {
                            if (this.isFocusedWidget(widget) && invokeMouseDragged(widget, eff_mx, eff_my, button, dragX / scale, dragY / scale)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }
            }
        }
    }

    /**
     * Every multiline field gets the release, and |= is used so one field taking it does not skip
     * the others.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        boolean multilineUsed = false;

        for (MultilineFieldStyle field : this.multilineFieldStyles) {
            multilineUsed |= EditorMultilineScrollbar.released(field.box, button);
        }

        if (multilineUsed) {
            return true;
        }

        if (!this.contentOverlayOpen()) {
            // Non-short-circuit | makes every list and label handler see the release, so no drag
            // state is left active in any of them.
            boolean used = GuiComponentLabelViewport.released(this, button) | this.completeLoadRows.mouseReleased(button) | this.completeChoiceRows.mouseReleased(button) | this.completeLabels.release(button);
            for (EditorLabelList list : this.completeLists.values()) {
                used |= list.mouseReleased(button);
            }

            if (used) {
                return true;
            }
        }

        if (EditorDropdownLayer.release(this)) {
            return true;
        } else if (this.contentOverlayOpen()) {
            this.handleContentOverlayRelease(this.toEditorMouse(mouseX), this.toEditorMouse(mouseY), button);
            return true;
        } else if (this.saveAsOpen) {
            double eff_mx = this.toEditorMouse(mouseX);
            double eff_my = this.toEditorMouse(mouseY);
            for (class_364 widget : this.method_25396()) {
                if (this.isFocusedWidget(widget) && invokeMouseReleased(widget, eff_mx, eff_my, button)) {
                    return true;
                }
            }

            return true;
        } else if (button == 0 && (this.loadScrollbarDragging || this.choiceScrollbarDragging)) {
            this.loadScrollbarDragging = false;
            this.choiceScrollbarDragging = false;
            this.loadScrollbarGrabOffset = 0;
            this.choiceScrollbarGrabOffset = 0;
            return true;
        } else {
            double eff_mx = this.toEditorMouse(mouseX);
            double eff_my = this.toEditorMouse(mouseY);
            // Finishing a rich-text drag forwards the release to that widget and then drops both
            // drag references.
            if (button == 0 && (this.draggingRichLine != null || this.draggingRichMultiline != null)) {
                class_364 draggingTarget = this.draggingRichLine != null ? this.draggingRichLine : this.draggingRichMultiline;
                invokeMouseReleased(draggingTarget, eff_mx, eff_my, button);
                this.draggingRichLine = null;
                this.draggingRichMultiline = null;
                return true;
            } else if (this.handleContentRelease(eff_mx, eff_my, button)) {
                return true;
            } else {
                for (class_364 widget : this.method_25396()) {
                    if (this.isFocusedWidget(widget) && invokeMouseReleased(widget, eff_mx, eff_my, button)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Keys are tried in order: dropdown, save shortcut, overlay, flyout close, list shortcut, then
     * the superclass.
     */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        } else if (this.supportsSaveShortcut() && EditorShortcutController.save(this, keyCode, modifiers, () -> this.save(false))) {
            return true;
        } else if (keyCode == 256 && this.contentOverlayOpen()) {
            return this.closeContentOverlay();
        } else if (this.contentOverlayOpen()) {
            return true;
        } else if (keyCode == 256 && (this.saveAsOpen || this.loadOpen || this.choiceOpen)) {
            this.saveAsOpen = false;
            this.loadOpen = false;
            this.closeChoice();
            this.method_25426();
            return true;
        } else {
            return !this.loadOpen && !this.saveAsOpen && !this.choiceOpen && this.handleListShortcut(keyCode, modifiers) ? true : super.method_25404(keyCode, scanCode, modifiers);
        }
    }

    protected boolean supportsSaveShortcut() {
        return false;
    }

    /**
     * The focused widget gets the character first. If it declines, each unfocused widget is
     * offered it in child order, and the first to accept it ends the search.
     */
    public boolean method_25400(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        } else if (this.contentOverlayOpen()) {
            return true;
        } else {
            for (class_364 widget : this.method_25396()) {
                if (this.isFocusedWidget(widget) && invokeCharTyped(widget, codePoint, modifiers)) {
                    return true;
                }
            }

            for (class_364 widget : this.method_25396()) {
                if (!this.isFocusedWidget(widget) && invokeCharTyped(widget, codePoint, modifiers)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * An open choice flyout waiting on this list kind takes the reply first. So if choiceListKind
     * equals jsonKind, the reply refills the choices and the load list stays as it was. A null
     * entries list empties jsonEntries.
     */
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (this.choiceOpen && !this.choiceListKind.isBlank() && this.choiceListKind.equals(kind)) {
            this.replaceRemoteChoices(entries);
        } else if (this.jsonKind().equals(kind)) {
            this.jsonEntries.clear();
            if (entries != null) {
                this.jsonEntries.addAll(entries);
            }

            this.jsonEntries.sort(String.CASE_INSENSITIVE_ORDER);
        }
    }

    /**
     * Replies for other kinds are ignored. On success the draft is applied before loadedPath
     * changes and the widgets are rebuilt, so the new widgets are built from the loaded draft. A
     * null path is stored as blank.
     */
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if (this.jsonKind().equals(kind)) {
            if (!success) {
                this.status = this.tr("dochi.database_editor.status.load_failed") + ": " + clean(message);
            } else {
                this.applyLoadedJson(path, json);
                this.loadedPath = path == null ? "" : path;
                this.loadOpen = false;
                this.status = this.tr("dochi.database_editor.status.loaded") + ": " + this.loadedPath;
                this.method_25426();
            }
        }
    }

    /**
     * On success, a null path keeps the previous loadedPath. On failure, loadedPath is left
     * unchanged and the trimmed message is shown.
     */
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (this.jsonKind().equals(kind)) {
            if (success) {
                this.loadedPath = path == null ? this.loadedPath : path;
                this.status = this.tr("dochi.database_editor.status.saved") + ": " + this.loadedPath;
                this.afterSuccessfulSave();
            } else {
                this.status = this.tr("dochi.database_editor.status.save_failed") + ": " + clean(message);
            }
        }
    }

    protected void afterSuccessfulSave() {
    }

    /**
     * When this returns false, saveToPath sends nothing and leaves the status as it was.
     */
    protected boolean canSaveDraft() {
        return true;
    }

    protected final boolean fileFlyoutOpen() {
        return this.saveAsOpen || this.loadOpen || this.choiceOpen;
    }

    /**
     * The width first grows to fit the label through actionWidth, then is held to at least 20.
     * Buttons at y 50 or below that are not find buttons take their height from the form style, so
     * top bar buttons at y 16 stay 20 tall. The press is wrapped so choiceAnchor records the
     * button before the action runs.
     */
    protected final class_4185 addButton(int x, int y, int width, String label, class_4185.class_4241 pressAction) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(20, width);
        int layoutHeight = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(this.field_22793, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        class_4185 button = (class_4185) this.method_37063(new EditorOwnerFormFlow.Control(x, y, safeWidth, layoutHeight, (b) -> {
            this.choiceAnchor = b;
            pressAction.onPress(b);
        }));
        this.completeButtonSources.put(button, new EditorOwnerFormFlow.Rect(x, y, safeWidth, layoutHeight));
        this.styledButtons.add(new StyledButton(button, x, y, safeWidth, layoutHeight, label, false, false));
        EditorSoundPreviewUi.narrate(button, label);
        return button;
    }

    /**
     * A switch is at least 38 wide with a blank label and 72 otherwise. Its press is not wrapped,
     * so it never updates choiceAnchor.
     */
    protected final class_4185 addSwitch(int x, int y, int width, String label, boolean active, class_4185.class_4241 pressAction) {
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
        int layoutHeight = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(this.field_22793, label, safeWidth, EditorFormStyle.Role.SWITCH) : 20;
        class_4185 button = (class_4185) this.method_37063(new EditorOwnerFormFlow.Control(x, y, safeWidth, layoutHeight, pressAction));
        this.completeButtonSources.put(button, new EditorOwnerFormFlow.Rect(x, y, safeWidth, layoutHeight));
        this.styledButtons.add(new StyledButton(button, x, y, safeWidth, layoutHeight, label, active, true));
        return button;
    }

    /**
     * Splits the width between a box and a 20-wide swatch. With x 40 and width 120, the box is 84
     * wide and the swatch starts at 132. The box is still at least 36 wide, so small widths make
     * the two overlap.
     */
    protected class_342 addColorBox(String key, int x, int y, int width, String text, int maxLength) {
        class_342 box = this.addBox(key, x, y, Math.max(36, width - 36), text, maxLength);
        class_4185 swatch = (class_4185) this.method_37063(EditorControlUi.swatchButton(x + width - 28, y, () -> EditorControlUi.parseColor(box.method_1882(), -1), DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")), (button) -> {
            // The draft is synced before the picker opens, and again after the picked value is
            // written into the box, so the draft holds the new color.
            this.syncDraft();
            EditorColorPickerScreen.open(this, DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")), box.method_1882(), (value) -> {
                box.method_1852(value);
                this.syncDraft();
            });
        }));
        this.completeExtras.put(swatch, new EditorOwnerFormFlow.Rect(x + width - 28, y, 20, 20));
        return box;
    }

    protected final class_342 addBox(String key, int x, int y, int width, String text, int maxLength) {
        return this.addBox(key, x, y, width, text, maxLength, null);
    }

    /**
     * Rich fields get a RichTextEditBox inset 6 across and 5 down, 10 tall and at least 12 wide;
     * plain fields fill the full 20-tall rectangle. fieldStyles always records the outer
     * rectangle, which is what backdrops and reflow use.
     */
    protected final class_342 addBox(String key, int x, int y, int width, String text, int maxLength, Consumer<String> changeListener) {
        class_342 box = this.isRichTextField(key) ? new RichTextEditBox(this.field_22793, x + 6, y + 5, Math.max(12, width - 12), 10, DochiGameEditorText.literal(key)) : new EditorTextField(this.field_22793, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
        box.method_1858(false);
        box.method_1880(Math.max(1, maxLength));
        // A null text becomes an empty string, and the listener is attached only after this, so
        // the initial fill cannot reach it.
        box.method_1852(text == null ? "" : text);
        if (changeListener != null) {
            box.method_1863(changeListener);
        }

        this.boxes.put(key, box);
        this.fieldStyles.add(new FieldStyle(key, box, x, y, Math.max(24, width), 20));
        return (class_342) this.method_37063(box);
    }

    protected final class_7529 addMultilineBox(String key, int x, int y, int width, int height, String text, int maxLength) {
        return this.addMultilineBox(key, x, y, width, height, text, maxLength, null);
    }

    /**
     * The size is held to at least 48 by 36, and rich fields are inset 2 on each side. The length
     * limit is raised to the initial text's length, so a long value never starts above its limit.
     */
    protected final class_7529 addMultilineBox(String key, int x, int y, int width, int height, String text, int maxLength, Consumer<String> changeListener) {
        int safeWidth = Math.max(48, width);
        int safeHeight = Math.max(36, height);
        class_7529 multilineBox = this.isRichTextField(key) ? new RichTextMultiLineEditBox(this.field_22793, x + 2, y + 2, safeWidth - 4, safeHeight - 4, DochiGameEditorText.literal(key), DochiGameEditorText.literal("")) : this.createMultilineField(key, x, y, safeWidth, safeHeight, text, maxLength);
        multilineBox.method_44402(Math.max(Math.max(1, maxLength), text == null ? 0 : text.length()));
        multilineBox.method_44400(text == null ? "" : text);
        if (changeListener != null) {
            multilineBox.method_44401(changeListener);
        }

        this.multilineBoxes.put(key, multilineBox);
        this.multilineFieldStyles.add(new MultilineFieldStyle(key, multilineBox, x, y, safeWidth, safeHeight));
        return (class_7529) this.method_37063(multilineBox);
    }

    protected EditorMultilineField createMultilineField(String key, int x, int y, int width, int height, String text, int maxLength) {
        return new EditorMultilineField(this.field_22793, x, y, width, height, DochiGameEditorText.literal(key), maxLength, text);
    }

    protected final class_7529 multilineBox(String key) {
        return this.multilineBoxes.get(key);
    }

    /**
     * Only single-line boxes are written; unknown keys and multiline keys are ignored.
     */
    protected final void setField(String key, String value) {
        class_342 box = this.boxes.get(key);
        if (box != null) {
            box.method_1852(value);
        }

    }

    /**
     * Multiline boxes are checked first, so a key present in both maps reads the multiline text. A
     * missing key returns the fallback, or blank when that is null.
     */
    protected final String field(String key, String fallback) {
        class_7529 multilineBox = this.multilineBoxes.get(key);
        if (multilineBox != null) {
            return multilineBox.method_44405();
        } else {
            class_342 box = this.boxes.get(key);
            return box == null ? fallback == null ? "" : fallback : box.method_1882();
        }
    }

    /**
     * Resets all choice state, including the mod filter, search, scroll, row list and remote list
     * binding, before storing the entries. It closes the load flyout and then rebuilds.
     */
    protected final void openChoice(String title, String context, String current, List<DatabaseJsonEditorScreen.ChoiceEntry> entries, Consumer<String> onSelect) {
        this.loadOpen = false;
        this.choiceOpen = true;
        this.choiceModFilter = false;
        this.choiceMods.clear();
        this.choiceTitle = title == null ? "" : title;
        this.choiceContext = context == null ? "" : context;
        this.choiceCurrent = current == null ? "" : current;
        this.choiceSearch = "";
        this.choiceScroll = 0;
        this.completeChoiceRows.reset();
        this.choiceHandler = onSelect;
        this.choiceListKind = "";
        this.choiceListMapper = null;
        this.choiceEntries.clear();
        if (entries != null) {
            this.choiceEntries.addAll(entries);
        }

        this.method_25426();
    }

    /**
     * Only refills when the open flyout was opened with this exact Consumer instance, so callers
     * must reuse the same handler object.
     */
    protected final boolean updateChoiceEntries(Consumer<String> onSelect, List<DatabaseJsonEditorScreen.ChoiceEntry> entries, String context) {
        if (this.choiceOpen && this.choiceHandler == onSelect) {
            this.choiceEntries.clear();
            this.choiceEntries.addAll(entries);
            this.choiceContext = context;
            this.choiceScroll = 0;
            this.method_25426();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the cached list at once and then asks the server for a fresh one. choiceListKind and
     * the mapper are set after openChoice because openChoice clears them.
     */
    protected final void openJsonChoice(String kind, String title, String context, String current, Function<String, DatabaseJsonEditorScreen.ChoiceEntry> mapper, Consumer<String> onSelect) {
        List<String> cached = ClientServerJsonListCache.get(kind);
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = mapChoices(cached, mapper);
        this.openChoice(title, context, current, entries, onSelect);
        this.choiceListKind = clean(kind);
        this.choiceListMapper = mapper;
        this.jsonPipeline.requestList(kind);
    }

    /**
     * Values are trimmed and blanks are dropped, and each value is also its own title. The choice
     * opens as a dropdown when an anchor button exists.
     */
    protected final void openStringChoice(String title, String context, String current, List<String> values, Consumer<String> onSelect) {
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                String cleanValue = clean(value);
                if (!cleanValue.isBlank()) {
                    entries.add(new DatabaseJsonEditorScreen.ChoiceEntry(cleanValue, cleanValue, "", ""));
                }
            }
        }

        this.openDropdownChoice(title, context, current, entries, onSelect);
    }

    /**
     * Plain entries have a blank itemId, so rows show text only.
     */
    protected static DatabaseJsonEditorScreen.ChoiceEntry choice(String value, String title, String subtitle) {
        return new DatabaseJsonEditorScreen.ChoiceEntry(clean(value), title == null ? "" : title, subtitle == null ? "" : subtitle, "");
    }

    /**
     * Uses the value as its itemId, so the row tries to show that item's icon and the flyout uses
     * the taller 36-pixel rows.
     */
    protected static DatabaseJsonEditorScreen.ChoiceEntry itemChoice(String value, String title, String subtitle) {
        return new DatabaseJsonEditorScreen.ChoiceEntry(clean(value), title == null ? "" : title, subtitle == null ? "" : subtitle, clean(value));
    }

    /**
     * Both sizes come from EditorViewport with the render scale and a 960 by 540 reference.
     */
    protected final int editorWidth() {
        return EditorViewport.width(this.field_22789, this.renderScale(), 960);
    }

    protected final int editorHeight() {
        return EditorViewport.height(this.field_22790, this.renderScale(), 540);
    }

    /**
     * Registers the panel's inner area with completeLabels, inset 8 across and 4 down and 16 and
     * 12 smaller, but only outside modal painting, when completeFlowAt allows it and the same
     * region was not already added.
     */
    protected final void drawPanel(class_332 graphics, int x, int y, int width, int height) {
        if (!this.completeModalPaint && this.completeFlowAt(x + 8, y + 8)) {
            EditorOwnerFormFlow.Rect region = new EditorOwnerFormFlow.Rect(x + 8, y + 4, Math.max(1, width - 16), Math.max(1, height - 12));
            if (this.completeRegions.add(region)) {
                this.completeLabels.region(region.x(), region.y(), region.width(), region.height());
            }
        }

        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * When the skin renderer does not draw the card, a plain fill and outline are drawn instead.
     * The subtitle is only drawn when the row is at least 28 tall.
     */
    protected final void drawListRow(class_332 graphics, int x, int y, int width, int height, boolean selected, String title, String subtitle) {
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, false)) {
            graphics.method_25294(x, y, x + width, y + height, selected ? -299681960 : -870308820);
            graphics.method_49601(x, y, width, height, selected ? -6437377 : -12959926);
        }

        this.drawTextWithinWidth(graphics, title, x + 8, y + 6, Math.max(1, width - 16), selected ? -1 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (subtitle != null && !subtitle.isBlank() && height >= 28) {
            this.drawTextWithinWidth(graphics, subtitle, x + 8, y + 18, Math.max(1, width - 16), selected ? -5767312 : DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
    }

    /**
     * Section captions also get a 1-pixel divider 3 pixels below the caption's measured text
     * height. The divider is keyed by the caption position, so two section captions at the same
     * point share one divider.
     */
    protected final void completeFormCaptions(class_332 graphics, List<EditorFormStyle.Caption> captions) {
        for (EditorFormStyle.Caption caption : captions) {
            int contentHeight = EditorLabelUi.height(this.field_22793, DochiGameEditorText.literal(caption.text()), caption.width());
            this.completeLabels.text(caption, this.field_22793, caption.text(), caption.x(), caption.y(), caption.width(), caption.section() ? -7489537 : DrmUiTextColors.secondary(), false, false);
            if (caption.section()) {
                this.completeLabels.content("section:" + caption.x() + ":" + caption.y(), caption.x(), caption.y() + contentHeight + 3, caption.width(), 1, (r) -> DrmUiSkinRenderer.drawClientDivider(graphics, r.x(), r.y(), r.width(), -11181710));
            }
        }

    }

    protected final void completeRegion(int x, int y, int width, int height) {
        EditorOwnerFormFlow.Rect region = new EditorOwnerFormFlow.Rect(x, y, Math.max(1, width), Math.max(1, height));
        if (this.completeRegions.add(region)) {
            this.completeLabels.region(region.x(), region.y(), region.width(), region.height());
        }

    }

    protected boolean completeFlowAt(int x, int y) {
        return true;
    }

    /**
     * Text only flows when it sits between y 100 and 28 above the editor bottom; with an editor
     * height of 540 that is y 100 to 511.
     */
    protected boolean completeCaptionFlowAt(int x, int y) {
        return y >= 100 && y < this.editorHeight() - 28 && this.completeFlowAt(x, y);
    }

    /**
     * Height handed to GuiComponentLabelViewport for text drawn outside the flow: 14 above y 100
     * and 18 from there down.
     */
    protected int completeAuthoredTextHeight(int x, int y) {
        return y < 100 ? 14 : 18;
    }

    protected boolean completeNativeFlowAt(int x, int y, int width, int height) {
        return this.completeFlowAt(x, y);
    }

    protected void movedContentField(String key, int x, int y, int width, int height) {
    }

    protected final void labelContent(Object key, int x, int y, int width, int height, Consumer<EditorOwnerFormFlow.Rect> render) {
        this.completeLabels.content(key, x, y, width, height, render);
    }

    protected final boolean labelAllows(Object key, double x, double y) {
        return this.completeLabels.allows(key, x, y);
    }

    /**
     * Finds the first styled button whose original rectangle starts at the given point, then tests
     * the mouse against its current, possibly moved, bounds, provided completeLabels allows it
     * there.
     */
    protected final boolean sourceControlContains(int sourceX, int sourceY, double x, double y) {
        for (StyledButton button : this.styledButtons) {
            EditorOwnerFormFlow.Rect source = this.completeButtonSources.get(button.button);
            if (source != null && source.x() == sourceX && source.y() == sourceY) {
                return this.completeLabels.allows(button.button, x, y) && inside(x, y, button.x, button.y, button.width, button.height);
            }
        }

        return false;
    }

    protected final boolean fieldAllows(String key, double x, double y) {
        Object widget = this.boxes.containsKey(key) ? this.boxes.get(key) : this.multilineBoxes.get(key);
        return this.completeLabels.allows(widget, x, y);
    }

    /**
     * Registers the list under its key and marks it active for this frame. Drawing happens inside
     * the content callback with the rectangle completeLabels assigns. On the first frame put
     * returns null, which differs from the index, so the selection is revealed once.
     */
    protected final void completeRows(class_332 graphics, Object key, EditorLabelList list, List<? extends List<? extends class_2561>> entries, int x, int y, int width, int height, int selected, int mouseX, int mouseY, Consumer<List<LabelFlowLayout.Cell>> render) {
        this.completeLists.put(key, list);
        this.activeCompleteLists.add(key);
        this.completeLabels.content(key, x, y, width, height, (rect) -> {
            list.entries(entries);
            list.bounds(this.field_22793, rect.x(), rect.y(), rect.width(), rect.height());
            if (!Objects.equals(this.completeSelected.put(key, selected), selected)) {
                list.reveal(selected);
            }

            list.draw(graphics, this.field_22793, selected, mouseX, mouseY);
            render.accept(list.visibleRows());
        });
    }

    /**
     * Registers every content control with completeLabels in order: extras, single-line fields,
     * multiline fields, then styled buttons. The reset is keyed by the runtime class name. Each
     * callback writes the assigned rectangle back into the style record, so backdrops, hit tests
     * and rich text follow the reflowed position.
     */
    private void prepareCompleteLabels() {
        this.completeLabels.reset(this.getClass().getName());
        this.completeRegions.clear();

        for (Map.Entry<class_4185, EditorOwnerFormFlow.Rect> entry : this.completeExtras.entrySet()) {
            EditorOwnerFormFlow.Rect rect = entry.getValue();
            this.completeLabels.nativeControl(entry.getKey(), rect.x(), rect.y(), rect.width(), rect.height(), rect.height(), "", (r) -> EditorOwnerFormFlow.widget(entry.getKey(), r));
        }

        // movedContentField lets subclasses follow a field's new rectangle each time
        // completeLabels places it.
        for (FieldStyle f : this.fieldStyles) {
            this.completeLabels.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", (r) -> {
                f.x = r.x();
                f.y = r.y();
                f.width = r.width();
                f.height = r.height();
                EditorOwnerFormFlow.widget(f.box, r);
                this.movedContentField(f.key, r.x(), r.y(), r.width(), r.height());
            });
        }

        for (MultilineFieldStyle f : this.multilineFieldStyles) {
            this.completeLabels.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", (r) -> {
                f.x = r.x();
                f.y = r.y();
                f.width = r.width();
                f.height = r.height();
                // Rich multiline widgets sit 2 pixels inside their record, the same inset
                // addMultilineBox used, so the widget keeps that inset when it moves.
                int inset = this.isRichTextField(f.key) ? 2 : 0;
                EditorOwnerFormFlow.widget(f.box, new EditorOwnerFormFlow.Rect(r.x() + inset, r.y() + inset, r.width() - inset * 2, r.height() - inset * 2));
                this.movedContentField(f.key, r.x(), r.y(), r.width(), r.height());
            });
        }

        // Buttons above y 50, which are the top bar buttons, are never registered, so they stay
        // fixed. The nativeControl call passes 20 as one height and the label-based form height as
        // the other.
        for (StyledButton b : this.styledButtons) {
            if (b.y >= 50 && this.completeNativeFlowAt(b.x, b.y, b.width, b.height)) {
                EditorFormStyle.State state = this.formStyles.get(b);
                EditorFormStyle.Role role = b.switchStyle ? EditorFormStyle.Role.SWITCH : (state == null ? EditorFormStyle.Role.ACTION : state.role());
                int h = EditorControlStyle.isFind(b.label) ? 20 : EditorFormStyle.height(this.field_22793, b.label, b.width, role);
                this.completeLabels.nativeControl(b.button, b.x, b.y, b.width, 20, h, b.label, (r) -> {
                    b.x = r.x();
                    b.y = r.y();
                    b.width = r.width();
                    b.height = r.height();
                    EditorOwnerFormFlow.widget(b.button, r);
                });
            }
        }

    }

    /**
     * Uses the first registered region that spans x. With a region at x 40, width 300, and text at
     * x 60, the width is 40 + 300 − 60 − 4 = 276. Without a region it is the editor width minus x
     * minus 28, and it is never below 12.
     */
    protected final int completeTextWidth(int x) {
        for (EditorOwnerFormFlow.Rect r : this.completeRegions) {
            if (x >= r.x() && x < r.x() + r.width()) {
                return Math.max(12, r.x() + r.width() - x - 4);
            }
        }

        return Math.max(12, this.editorWidth() - x - 28);
    }

    /**
     * Only lists drawn this frame that completeLabels allows at the point get the wheel, and the
     * first that takes it wins.
     */
    private boolean completeListWheel(double x, double y, double amount) {
        for (Object key : this.activeCompleteLists) {
            EditorLabelList list = this.completeLists.get(key);
            if (this.completeLabels.allows(key, x, y) && list.wheel(x, y, amount)) {
                return true;
            }
        }

        return false;
    }

    private boolean completeListClick(double x, double y, int button) {
        for (Object key : this.activeCompleteLists) {
            EditorLabelList list = this.completeLists.get(key);
            if (this.completeLabels.allows(key, x, y) && list.mouseClicked(x, y, button)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Paints fields, multiline fields and extras clipped to their completeLabels area, except
     * during modal painting. finally always undoes the clip, even if a widget's paint throws.
     */
    private void renderCompleteNative(class_332 graphics, int mx, int my, float dt) {
        for (FieldStyle f : this.fieldStyles) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, f.box);

            try {
                f.box.method_25394(graphics, mx, my, dt);
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

        for (MultilineFieldStyle f : this.multilineFieldStyles) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, f.box);

            try {
                f.box.method_25394(graphics, mx, my, dt);
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

        for (class_4185 button : this.completeExtras.keySet()) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, button);

            try {
                button.method_25394(graphics, mx, my, dt);
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

    }

    protected final String tr(String key) {
        return DochiGameEditorText.translate(key);
    }

    /**
     * Every call takes the next sequence key, even when the text is blank. Outside modal painting
     * and inside the caption band, the text joins the flowing labels; otherwise it is drawn
     * directly at a fixed height.
     */
    protected final void drawTextWithinWidth(class_332 graphics, String text, int x, int y, int maxWidth, int color, boolean shadow) {
        String value = text == null ? "" : text;
        Object key = "database.caption:" + this.completeTextSequence++;
        if (!this.completeModalPaint && this.completeCaptionFlowAt(x, y)) {
            this.completeLabels.text(key, this.field_22793, value, x, y, Math.max(1, maxWidth), color, shadow, false);
        } else {
            GuiComponentLabelViewport.draw(graphics, this.field_22793, key, value, x, y, Math.max(1, maxWidth), this.completeAuthoredTextHeight(x, y), color, 1.0F, false, null);
        }

    }

    /**
     * Always drawn directly, never flowed, but it still uses up a sequence key.
     */
    protected final void drawCenteredTextWithinWidth(class_332 graphics, String text, int x, int y, int width, int height, int color, boolean shadow) {
        GuiComponentLabelViewport.draw(graphics, this.field_22793, "database.center:" + this.completeTextSequence++, text, x, y, width, height, color, 1.0F, true, null);
    }

    /**
     * The text is trimmed before parsing, and null, blank or out-of-range input gives the
     * fallback.
     */
    protected final int integer(String text, int fallback) {
        try {
            return Integer.parseInt(clean(text));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * NaN and infinite results are also replaced by the fallback.
     */
    protected final double decimal(String text, double fallback) {
        try {
            double value = Double.parseDouble(clean(text));
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    protected final long longValue(String text, long fallback) {
        try {
            return Long.parseLong(clean(text));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Trims and lowercases, then turns every character outside a-z, 0-9, underscore, dot and
     * hyphen into an underscore. " My File " becomes "my_file.json". When the result is blank, the
     * fallback is used as given and only gets ".json" appended if it lacks it.
     */
    protected final String sanitizeFile(String raw, String fallback) {
        String value = clean(raw).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (value.isBlank()) {
            value = fallback;
        }

        return value.endsWith(".json") ? value : value + ".json";
    }

    /**
     * Syncs the draft before switching, and passes the same document to the editor list screen.
     */
    private void openEditors() {
        this.syncDraft();
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(this.entityId, this.document));
    }

    /**
     * Resets search, scroll and list position, then asks the server for the current list of
     * jsonKind. Until the reply arrives, the flyout shows the last list received.
     */
    protected final void openLoad() {
        this.syncDraft();
        this.saveAsOpen = false;
        this.loadOpen = true;
        this.loadSearch = "";
        this.loadScroll = 0;
        this.completeLoadRows.reset();
        this.jsonPipeline.requestList(this.jsonKind());
        this.method_25426();
    }

    /**
     * Writes to loadedPath unless it is blank or forceSuggested is set, in which case
     * suggestedFileName is used.
     */
    private void save(boolean forceSuggested) {
        this.syncDraft();
        String path = !forceSuggested && !this.loadedPath.isBlank() ? this.loadedPath : this.suggestedFileName();
        this.saveToPath(path);
    }

    /**
     * Prefills the name from suggestedFileName without its ".json", not from loadedPath.
     */
    private void openSaveAs() {
        this.syncDraft();
        this.loadOpen = false;
        this.closeChoice();
        this.saveAsName = stripJson(this.suggestedFileName());
        this.saveAsOpen = true;
        this.method_25426();
    }

    /**
     * Reads the name box before the rebuild discards it, closes the flyout, and then saves. The
     * status set by saveToPath is visible on the next frame.
     */
    private void confirmSaveAs() {
        this.saveAsName = this.field("saveAsName", this.saveAsName);
        String path = this.sanitizeFile(this.saveAsName, stripJson(this.suggestedFileName()));
        this.saveAsOpen = false;
        this.method_25426();
        this.saveToPath(path);
    }

    /**
     * The path is sanitized again with "definition" as fallback. Sanitizing an already clean name
     * such as "a.json" leaves it unchanged.
     */
    private void saveToPath(String path) {
        if (this.canSaveDraft()) {
            path = this.sanitizeFile(path, "definition");
            this.jsonPipeline.save(this.jsonKind(), path, this.currentJson());
            this.status = this.tr("dochi.database_editor.status.saving");
        }
    }

    private void buildSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = this.saveAsLayout();
        this.addBox("saveAsName", layout.nameX(), layout.nameY(), layout.nameWidth(), this.saveAsName, 128);
        this.addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), this.tr("dochi.editor.button.save_as"), (button) -> this.confirmSaveAs());
        this.addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), this.tr("dochi.editor.select.cancel"), (button) -> {
            this.saveAsName = this.field("saveAsName", this.saveAsName);
            this.saveAsOpen = false;
            this.method_25426();
        });
    }

    /**
     * Copies the box text into saveAsName every frame, so the path preview below follows the
     * typing and cancel or confirm can read it.
     */
    private void renderSaveAs(class_332 graphics) {
        this.saveAsName = this.field("saveAsName", this.saveAsName);
        EditorFlyoutUi.SaveAsLayout layout = this.saveAsLayout();
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        this.drawTextWithinWidth(graphics, this.tr("dochi.editor.button.save_as"), layout.titleX(), layout.titleY(), this.completeTextWidth(layout.titleX()), -5767312, false);
        this.drawTextWithinWidth(graphics, this.tr("dochi.common.name"), layout.nameLabelX(), layout.nameLabelY(), this.completeTextWidth(layout.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        this.drawTextWithinWidth(graphics, this.tr("dochi.database_editor.load.path"), layout.pathLabelX(), layout.pathLabelY(), this.completeTextWidth(layout.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        this.drawTextWithinWidth(graphics, this.jsonKind() + "/" + this.sanitizeFile(this.saveAsName, stripJson(this.suggestedFileName())), layout.pathX(), layout.pathY(), layout.pathWidth(), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Only the search box and Cancel are widgets. The rows are drawn and hit-tested by renderLoad
     * and handleMouseClicked.
     */
    private void buildLoadWidgets() {
        EditorFlyoutUi.LoadLayout layout = this.loadLayout();
        this.addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), this.loadSearch, 128);
        this.addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), this.tr("dochi.editor.select.cancel"), (button) -> {
            this.loadSearch = this.field("loadSearch", this.loadSearch);
            this.loadOpen = false;
            this.method_25426();
        });
    }

    /**
     * Sets the mod filter after openChoice, which clears it, then rebuilds again so the filter
     * button is created.
     */
    protected final void openAttributeChoice(String title, String context, String current, List<DatabaseJsonEditorScreen.ChoiceEntry> entries, Consumer<String> onSelect) {
        this.openChoice(title, context, current, entries, onSelect);
        this.choiceModFilter = true;
        this.method_25426();
    }

    /**
     * Offers "all" plus the distinct sorted prefixes of entry values that contain ":", each taken
     * up to indexOf(58). Choosing "all" clears the set; any other choice toggles its prefix. The
     * search text is saved first because the rebuild recreates the search box.
     */
    private void openChoiceModDropdown(class_4185 anchor) {
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        options.add(new EditorInlineDropdown.Option("", this.tr("dochi.gui_maker.asset_picker.filter_all")));
        this.choiceEntries.stream().map((v) -> v.value().contains(":") ? v.value().substring(0, v.value().indexOf(58)) : "").filter((v) -> !v.isBlank()).distinct().sorted().forEach((v) -> options.add(new EditorInlineDropdown.Option(v, v)));
        EditorDropdownLayer.openChecks(this, this.field_22793, anchor, options, (v) -> v.isBlank() ? this.choiceMods.isEmpty() : this.choiceMods.contains(v), this.editorWidth(), this.editorHeight(), this.renderScale(), (v) -> {
            this.choiceSearch = this.field("choiceSearch", this.choiceSearch);
            if (v.isBlank()) {
                this.choiceMods.clear();
            } else if (!this.choiceMods.add(v)) {
                this.choiceMods.remove(v);
            }

            this.completeChoiceRows.reset();
            this.method_25426();
        });
    }

    /**
     * The filter button is at most 300 wide, otherwise as wide as its label plus 24, and sits 2
     * above the extension line.
     */
    private void buildChoiceWidgets() {
        EditorFlyoutUi.LoadLayout layout = this.choiceLayout();
        if (this.choiceModFilter) {
            String label = this.tr("dochi.gui_maker.asset_picker.filter_mod_title") + ": " + (this.choiceMods.isEmpty() ? this.tr("dochi.gui_maker.asset_picker.filter_all") : String.join(", ", this.choiceMods));
            this.addChoice(layout.extensionX(), layout.extensionY() - 2, Math.min(300, this.field_22793.method_1727(label) + 24), label, this::openChoiceModDropdown);
        }

        this.addBox("choiceSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), this.choiceSearch, 128);
        this.addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), this.tr("dochi.editor.select.cancel"), (button) -> {
            this.choiceSearch = this.field("choiceSearch", this.choiceSearch);
            this.closeChoice();
            this.method_25426();
        });
    }

    /**
     * Reads the search box each frame, filters, and feeds the list. Then loadRows is rebuilt from
     * the visible cells, each limited to the list's vertical band.
     */
    private void renderLoad(class_332 graphics, int mouseX, int mouseY) {
        this.loadSearch = this.field("loadSearch", this.loadSearch);
        EditorFlyoutUi.LoadLayout layout = this.loadLayout();
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        this.drawTextWithinWidth(graphics, this.tr("dochi.database_editor.load.title"), layout.titleX(), layout.titleY(), this.completeTextWidth(layout.titleX()), -5767312, false);
        this.drawTextWithinWidth(graphics, this.tr("dochi.database_editor.load.path") + " " + this.jsonKind(), layout.extensionX(), layout.extensionY() + 6, this.completeTextWidth(layout.extensionX()), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        List<String> filtered = this.filteredEntries();
        this.completeLoadRows.entries(filtered.stream().map((v) -> List.of(DochiGameEditorText.literal(v))).toList());
        this.completeLoadRows.bounds(this.field_22793, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        this.completeLoadRows.draw(graphics, this.field_22793, -1, mouseX, mouseY);
        this.loadRows.clear();

        for (LabelFlowLayout.Cell cell : this.completeLoadRows.visibleRows()) {
            this.loadRows.add(new LoadRow(cell.x(), cell.y(), cell.width(), cell.height(), filtered.get(cell.index()), layout.listY(), layout.listY() + layout.listHeight()));
        }

        if (filtered.isEmpty()) {
            this.drawTextWithinWidth(graphics, this.tr("dochi.database_editor.load.empty"), layout.listX() + 8, layout.listY() + 8, this.completeTextWidth(layout.listX() + 8), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }

    }

    /**
     * Rows get 24 pixels of left padding when any filtered entry has an item. The selected index
     * is the last entry whose value equals choiceCurrent, or -1 if none does. Item icons are drawn
     * within a scissor over the list area.
     */
    private void renderChoice(class_332 graphics, int mouseX, int mouseY) {
        this.choiceSearch = this.field("choiceSearch", this.choiceSearch);
        EditorFlyoutUi.LoadLayout layout = this.choiceLayout();
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        this.drawTextWithinWidth(graphics, this.choiceTitle, layout.titleX(), layout.titleY(), layout.width() - 48, -5767312, false);
        if (!this.choiceModFilter && !this.choiceContext.isBlank()) {
            this.drawTextWithinWidth(graphics, this.choiceContext, layout.extensionX(), layout.extensionY() + 6, Math.max(1, layout.width() - 48), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }

        List<DatabaseJsonEditorScreen.ChoiceEntry> filtered = this.filteredChoices();
        boolean icons = filtered.stream().anyMatch((v) -> !v.itemId().isBlank());
        this.completeChoiceRows.padding(icons ? 24 : 0, 0);
        this.completeChoiceRows.entries(filtered.stream().map((v) -> v.subtitle().isBlank() ? List.of(DochiGameEditorText.literal(v.title())) : List.of(DochiGameEditorText.literal(v.title()), DochiGameEditorText.literal(v.subtitle()))).toList());
        this.completeChoiceRows.bounds(this.field_22793, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        int selected = -1;

        for (int index = 0; index < filtered.size(); ++index) {
            if (filtered.get(index).value().equals(this.choiceCurrent)) {
                selected = index;
            }
        }

        this.completeChoiceRows.draw(graphics, this.field_22793, selected, mouseX, mouseY);
        this.choiceRows.clear();
        int clipBottom = layout.listY() + layout.listHeight();
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());

        try {
            for (LabelFlowLayout.Cell cell : this.completeChoiceRows.visibleRows()) {
                DatabaseJsonEditorScreen.ChoiceEntry entry = filtered.get(cell.index());
                this.choiceRows.add(new DatabaseJsonEditorScreen.ChoiceRow(cell.x(), cell.y(), cell.width(), cell.height(), entry, layout.listY(), clipBottom));
                if (!entry.itemId().isBlank()) {
                    class_1799 stack = stackFromId(entry.itemId());
                    if (!stack.method_7960()) {
                        ItemRenderUtil.renderWithCount(graphics, this.field_22793, stack, cell.x() + 4, cell.y() + 5);
                    }
                }
            }
        } finally {
            graphics.method_51452();
            graphics.method_44380();
        }

        if (filtered.isEmpty()) {
            this.drawTextWithinWidth(graphics, this.tr("dochi.database_editor.load.empty"), layout.listX() + 8, layout.listY() + 8, this.completeTextWidth(layout.listX() + 8), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }

    }

    /**
     * Uses 36-pixel rows when any entry has an item id and 22 otherwise; this height drives the
     * scrollbar drag math.
     */
    private int choiceRowHeight() {
        return this.choiceEntries.stream().anyMatch((entry) -> entry != null && !entry.itemId().isBlank()) ? 36 : 22;
    }

    /**
     * Case-insensitive substring match on the trimmed search; a blank search returns a copy of the
     * whole list.
     */
    private List<String> filteredEntries() {
        String query = clean(this.loadSearch).toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return List.copyOf(this.jsonEntries);
        } else {
            return this.jsonEntries.stream().filter((value) -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
        }
    }

    /**
     * The mod filter lets through entries with no ":" and all entries when no mod is picked. The
     * search matches against value, title and subtitle joined by spaces; an empty query matches
     * every entry, because contains("") is true.
     */
    private List<DatabaseJsonEditorScreen.ChoiceEntry> filteredChoices() {
        String query = clean(this.choiceSearch).toLowerCase(Locale.ROOT);
        return this.choiceEntries.stream().filter((entry) -> !this.choiceModFilter || this.choiceMods.isEmpty() || !entry.value().contains(":") || this.choiceMods.contains(entry.value().substring(0, entry.value().indexOf(58)))).filter((entry) -> (entry.value() + " " + entry.title() + " " + entry.subtitle()).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    /**
     * Item rows draw the icon centred vertically 5 pixels in and start the text at x + 27; rows
     * without an item go through drawListRow.
     */
    private void drawChoiceRow(class_332 graphics, int x, int y, int width, int height, boolean selected, DatabaseJsonEditorScreen.ChoiceEntry entry) {
        if (entry.itemId().isBlank()) {
            this.drawListRow(graphics, x, y, width, height, selected, entry.title(), entry.subtitle());
        } else {
            if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, false)) {
                graphics.method_25294(x, y, x + width, y + height, selected ? -299681960 : -870308820);
                graphics.method_49601(x, y, width, height, selected ? -6437377 : -12959926);
            }

            class_1799 stack = stackFromId(entry.itemId());
            if (!stack.method_7960()) {
                ItemRenderUtil.renderWithCount(graphics, this.field_22793, stack, x + 5, y + (height - 16) / 2);
            }

            int textX = x + 27;
            this.drawTextWithinWidth(graphics, entry.title(), textX, y + 5, Math.max(1, width - 34), selected ? -1 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            if (!entry.subtitle().isBlank()) {
                this.drawTextWithinWidth(graphics, entry.subtitle(), textX, y + 17, Math.max(1, width - 34), selected ? -5767312 : DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            }

        }
    }

    /**
     * A blank, unparseable or unregistered id, or any runtime error, gives class_1799.field_8037;
     * callers test the result with method_7960 before drawing.
     */
    private static class_1799 stackFromId(String itemId) {
        try {
            class_2960 id = class_2960.method_12829(clean(itemId));
            class_1792 item = id == null ? null : (class_1792) class_7923.field_41178.method_10223(id);
            return item == null ? class_1799.field_8037 : new class_1799(item);
        } catch (RuntimeException ignored) {
            return class_1799.field_8037;
        }
    }

    private EditorFlyoutUi.LoadLayout loadLayout() {
        return EditorFlyoutUi.jsonLoadLayout(this.editorWidth(), this.editorHeight());
    }

    private EditorFlyoutUi.LoadLayout choiceLayout() {
        return EditorFlyoutUi.jsonLoadLayout(this.editorWidth(), this.editorHeight());
    }

    private EditorFlyoutUi.SaveAsLayout saveAsLayout() {
        return EditorFlyoutUi.jsonSaveAsLayout(this.editorWidth(), this.editorHeight());
    }

    /**
     * The ".json" suffix is matched case-insensitively, so "Foo.JSON" becomes "Foo".
     */
    private static String stripJson(String raw) {
        String value = clean(raw);
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value.substring(0, value.length() - 5) : value;
    }

    /**
     * Clears the choice state and remote list binding but does not rebuild; every caller calls
     * method_25426 itself.
     */
    private void closeChoice() {
        this.choiceOpen = false;
        this.choiceEntries.clear();
        this.choiceRows.clear();
        this.choiceHandler = null;
        this.choiceListKind = "";
        this.choiceListMapper = null;
    }

    /**
     * Updates the shared list cache for the kind, remaps through the stored mapper, and clamps the
     * scroll to the new filtered size: with 5 entries, a scroll of 9 becomes 4, and with none it
     * becomes 0.
     */
    private void replaceRemoteChoices(List<String> entries) {
        ClientServerJsonListCache.update(this.choiceListKind, entries);
        this.choiceEntries.clear();
        this.choiceEntries.addAll(mapChoices(entries, this.choiceListMapper));
        this.choiceScroll = clamp(this.choiceScroll, 0, Math.max(0, this.filteredChoices().size() - 1));
    }

    /**
     * Values are trimmed and blanks skipped. Without a mapper each value is its own title. Mapper
     * results that are null or have a blank value are dropped.
     */
    private static List<DatabaseJsonEditorScreen.ChoiceEntry> mapChoices(List<String> values, Function<String, DatabaseJsonEditorScreen.ChoiceEntry> mapper) {
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        if (values == null) {
            return entries;
        } else {
            for (String value : values) {
                String cleanValue = clean(value);
                if (!cleanValue.isBlank()) {
                    DatabaseJsonEditorScreen.ChoiceEntry entry = mapper == null ? new DatabaseJsonEditorScreen.ChoiceEntry(cleanValue, cleanValue, "", "") : mapper.apply(cleanValue);
                    if (entry != null && !entry.value().isBlank()) {
                        entries.add(entry);
                    }
                }
            }

            return entries;
        }
    }

    /**
     * Removes every child through method_37066, iterating a copy because each removal changes the
     * list being read.
     */
    protected void method_37067() {
        for (class_364 child : List.copyOf(super.method_25396())) {
            this.method_37066(child);
        }

    }

    private void drawFieldBackdrops(class_332 graphics) {
        this.drawFieldBackdrops(graphics, this.fieldStyles, this.multilineFieldStyles);
    }

    /**
     * Draws the skinned field frame or, when the skin renderer declines, a plain fill and outline,
     * highlighted when the box reports focus. Each field is clipped to its completeLabels area
     * except during modal painting.
     */
    private void drawFieldBackdrops(class_332 graphics, List<FieldStyle> lineFields, List<MultilineFieldStyle> multilineFields) {
        for (FieldStyle field : lineFields) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, field.box);

            try {
                boolean focused = field.box.method_25370();
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                    graphics.method_25294(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15325896 : -15459547);
                    graphics.method_49601(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
                }
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

        for (MultilineFieldStyle field : multilineFields) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, field.box);

            try {
                boolean focused = field.box.method_25370();
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                    graphics.method_25294(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15325896 : -15459547);
                    graphics.method_49601(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
                }
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

    }

    private void drawRichTextFields(class_332 graphics) {
        this.drawRichTextFields(graphics, this.fieldStyles, this.multilineFieldStyles, false);
    }

    /**
     * Snapshot fields pass directValues, because the rebuild cleared the key maps and field()
     * would return blank for them; live fields read through field().
     */
    private void drawRichTextFields(class_332 graphics, List<FieldStyle> lineFields, List<MultilineFieldStyle> multilineFields, boolean directValues) {
        for (FieldStyle field : lineFields) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, field.box);

            try {
                if (this.isRichTextField(field.key)) {
                    String value = directValues ? lineValue(field.box) : this.field(field.key, "");
                    EditorRichTextLineFieldRenderer.render(graphics, this.field_22793, field.box, field.x, field.y, field.width, field.height, value, this.richTextStyles(field.key, value));
                }
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

        for (MultilineFieldStyle field : multilineFields) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, field.box);

            try {
                if (this.isRichTextField(field.key)) {
                    String value = directValues ? multilineValue(field.box) : this.field(field.key, "");
                    EditorRichTextFieldRenderer.renderText(graphics, this.field_22793, field.box, value, this.richTextStyles(field.key, value));
                    EditorMultilineScrollbar.draw(graphics, field.box);
                }
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

    }

    private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY) {
        this.drawStyledButtons(graphics, mouseX, mouseY, this.styledButtons);
    }

    /**
     * Buttons with a form state use its role and selected flag; the rest use ACTION, or SWITCH for
     * switches, and their own active flag. Hover is tested against the current, possibly moved,
     * bounds.
     */
    private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        for (StyledButton b : buttons) {
            boolean completeClip = this.completeModalPaint ? false : this.completeLabels.clip(graphics, b.button);

            try {
                boolean hovered = inside((double) mouseX, (double) mouseY, b.x, b.y, b.width, b.height);
                EditorFormStyle.State state = this.formStyles.get(b);
                EditorFormStyle.draw(graphics, this.field_22793, b.x, b.y, b.width, b.height, b.label, b.switchStyle ? EditorFormStyle.Role.SWITCH : (state == null ? EditorFormStyle.Role.ACTION : state.role()), state == null ? b.active : state.selected(), b.button.field_22763, hovered);
            } finally {
                this.completeLabels.unclip(graphics, completeClip);
            }
        }

    }

    /**
     * Draws the snapshot controls as they were when the flyout opened, in the same layer order as
     * the main view, but without clipping.
     */
    private void renderObscuredControls(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (this.obscuredControlsCaptured) {
            this.drawFieldBackdrops(graphics, this.obscuredFieldStyles, this.obscuredMultilineFieldStyles);

            for (FieldStyle field : this.obscuredFieldStyles) {
                field.box.method_25394(graphics, mouseX, mouseY, partialTick);
            }

            for (MultilineFieldStyle field : this.obscuredMultilineFieldStyles) {
                field.box.method_25394(graphics, mouseX, mouseY, partialTick);
            }

            this.drawRichTextFields(graphics, this.obscuredFieldStyles, this.obscuredMultilineFieldStyles, true);
            this.drawStyledButtons(graphics, mouseX, mouseY, this.obscuredStyledButtons);
        }
    }

    private static String lineValue(class_342 box) {
        return box == null ? "" : box.method_1882();
    }

    private static String multilineValue(class_7529 box) {
        return box == null ? "" : box.method_44405();
    }

    private static boolean invokeMouseClicked(class_364 target, double mouseX, double mouseY, int button) {
        return target != null && target.method_25402(mouseX, mouseY, button);
    }

    private static boolean invokeMouseScrolled(class_364 listener, double mouseX, double mouseY, double amount) {
        return listener != null && listener.method_25401(mouseX, mouseY, 0.0, amount);
    }

    private static boolean invokeMouseDragged(class_364 listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && listener.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(class_364 listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.method_25406(mouseX, mouseY, button);
    }

    /**
     * Sets the screen focus and then sets each child's own focus flag so that only the chosen
     * widget is marked. Passing null clears focus on every child.
     */
    private void invokeFocus(class_364 listener) {
        this.method_25395(listener);

        for (class_364 child : this.method_25396()) {
            setWidgetFocused(child, child == listener);
        }

    }

    /**
     * Only rich-text fields, found by reverse lookup of the widget's key, start a custom
     * selection.
     */
    private void beginRichSelection(class_364 listener, double mouseX, double mouseY) {
        if (listener instanceof class_342 box) {
            String key = this.lineKey(box);
            if (this.isRichTextField(key)) {
                String value = this.field(key, "");
                EditorRichTextLineFieldRenderer.placeCursorAt(box, this.field_22793, value, this.richTextStyles(key, value), mouseX);
                this.draggingRichLine = box;
            }
        } else if (listener instanceof class_7529 multiline) {
            String key = this.multilineKey(multiline);
            if (this.isRichTextField(key)) {
                String value = this.field(key, "");
                EditorRichTextFieldRenderer.placeCursorAt(multiline, this.field_22793, value, this.richTextStyles(key, value), mouseX, mouseY);
                this.draggingRichMultiline = multiline;
            }
        }

    }

    /**
     * Linear search by identity; a widget that is not in the map gives the blank key.
     */
    private String lineKey(class_342 box) {
        for (Map.Entry<String, class_342> entry : this.boxes.entrySet()) {
            if (entry.getValue() == box) {
                return entry.getKey();
            }
        }

        return "";
    }

    private String multilineKey(class_7529 box) {
        for (Map.Entry<String, class_7529> entry : this.multilineBoxes.entrySet()) {
            if (entry.getValue() == box) {
                return entry.getKey();
            }
        }

        return "";
    }

    private static void setWidgetFocused(class_364 widget, boolean focused) {
        if (widget != null) {
            widget.method_25365(focused);
        }

    }

    private boolean isFocusedWidget(class_364 listener) {
        return this.method_25399() == listener;
    }

    private static boolean invokeCharTyped(class_364 listener, char codePoint, int modifiers) {
        return listener == null ? false : listener.method_25400(codePoint, modifiers);
    }

    /**
     * Screen mouse values divided by renderScale, so they match the scaled pose used in
     * method_25394.
     */
    private double toEditorMouse(double value) {
        return value / this.renderScale();
    }

    /**
     * Recomputed on every call from the current window size, the 960 by 540 reference and the
     * window's value from method_4495.
     */
    private double renderScale() {
        return EditorViewport.scale(this.field_22789, this.field_22790, 960, 540, class_310.method_1551().method_22683().method_4495());
    }

    /**
     * Half-open bounds: with x 10 and width 20, 10 is inside and 30 is not.
     */
    protected static boolean inside(double mx, double my, int x, int y, int width, int height) {
        return mx >= (double) x && my >= (double) y && mx < (double) (x + width) && my < (double) (y + height);
    }

    protected static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    protected static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Widens the button to at least min(96, label width + 22). It relies on addButton having just
     * appended its StyledButton as the last list entry.
     */
    protected final class_4185 addChoice(int x, int y, int width, String label, class_4185.class_4241 press) {
        class_4185 button = this.addButton(x, y, Math.max(width, Math.min(96, this.field_22793.method_1727(label) + 22)), label, press);
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    protected final class_4185 addPage(int x, int y, int width, String label, boolean selected, class_4185.class_4241 press) {
        class_4185 button = this.addButton(x, y, width, label, press);
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    protected final class_4185 addQuiet(int x, int y, int width, String label, class_4185.class_4241 press) {
        class_4185 button = this.addButton(x, y, width, label, press);
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.QUIET, false));
        return button;
    }

    /**
     * Uses the last pressed button as the anchor. Without one, it falls back to the full choice
     * flyout. The dropdown callback rebuilds after the handler runs.
     */
    protected final void openDropdownChoice(String title, String context, String current, List<DatabaseJsonEditorScreen.ChoiceEntry> entries, Consumer<String> onSelect) {
        if (this.choiceAnchor == null) {
            this.openChoice(title, context, current, entries, onSelect);
        } else {
            List<EditorInlineDropdown.Option> options = entries.stream().map((entry) -> new EditorInlineDropdown.Option(entry.value(), entry.title())).toList();
            EditorDropdownLayer.open(this, this.field_22793, this.choiceAnchor, options, current, this.editorWidth(), this.editorHeight(), this.renderScale(), (value) -> {
                onSelect.accept(value);
                this.method_25426();
            });
        }
    }

    /**
     * Closes any open dropdown before the superclass handles the removal, so no dropdown state is
     * left tied to this screen.
     */
    public void method_25432() {
        EditorDropdownLayer.close(this);
        super.method_25432();
    }

    /**
     * Mutable on purpose: the reflow callbacks overwrite the position and size, and painting and
     * hit tests read the updated values.
     */
    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        class_4185 button;
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;
        boolean switchStyle;

        private StyledButton(class_4185 button, int x, int y, int width, int height, String label, boolean active, boolean switchStyle) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
            this.switchStyle = switchStyle;
        }

        class_4185 button() {
            return this.button;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        String label() {
            return this.label;
        }

        boolean active() {
            return this.active;
        }

        boolean switchStyle() {
            return this.switchStyle;
        }
    }

    /**
     * The rectangle is the outer field frame, not the inner rich widget's inset bounds, and the
     * reflow callback overwrites it.
     */
    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        String key;
        class_342 box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(String key, class_342 box, int x, int y, int width, int height) {
            this.key = key;
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        String key() {
            return this.key;
        }

        class_342 box() {
            return this.box;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        String key;
        class_7529 box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(String key, class_7529 box, int x, int y, int width, int height) {
            this.key = key;
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        String key() {
            return this.key;
        }

        class_7529 box() {
            return this.box;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }
    }

    /**
     * method_48202 is built from the live method_46426, method_46427, method_25368 and
     * method_25364 values instead of the stored constructor values, so it follows moves.
     * method_44386 is overridden with an empty body.
     */
    @Environment(EnvType.CLIENT)
    private static final class SkinnedMultiLineEditBox extends class_7529 {
        private final int screenX;
        private final int screenY;
        private final int screenWidth;
        private final int screenHeight;

        private SkinnedMultiLineEditBox(class_327 font, int x, int y, int width, int height, class_2561 message, class_2561 placeholder) {
            super(font, x, y, width, height, message, placeholder);
            this.screenX = x;
            this.screenY = y;
            this.screenWidth = width;
            this.screenHeight = height;
        }

        public class_8030 method_48202() {
            return new class_8030(this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364());
        }

        protected void method_44386(class_332 graphics) {
        }
    }

    /**
     * Overrides method_48579 with an empty body. The visible text of rich single-line fields is
     * painted by drawRichTextFields through EditorRichTextLineFieldRenderer.
     */
    @Environment(EnvType.CLIENT)
    private static final class RichTextEditBox extends class_342 {
        private final int screenX;
        private final int screenY;
        private final int screenWidth;
        private final int screenHeight;

        private RichTextEditBox(class_327 font, int x, int y, int width, int height, class_2561 message) {
            super(font, x, y, width, height, message);
            this.screenX = x;
            this.screenY = y;
            this.screenWidth = width;
            this.screenHeight = height;
        }

        public class_8030 method_48202() {
            return new class_8030(this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364());
        }

        public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        }
    }

    /**
     * Its own content and background hooks are empty, and the scrollbar hook draws through
     * EditorMultilineScrollbar. The text itself is painted by EditorRichTextFieldRenderer in
     * drawRichTextFields.
     */
    @Environment(EnvType.CLIENT)
    private static final class RichTextMultiLineEditBox extends EditorMultilineField {
        private final int screenX;
        private final int screenY;
        private final int screenWidth;
        private final int screenHeight;

        private RichTextMultiLineEditBox(class_327 font, int x, int y, int width, int height, class_2561 message, class_2561 placeholder) {
            super(font, x, y, width, height, message, placeholder);
            this.screenX = x;
            this.screenY = y;
            this.screenWidth = width;
            this.screenHeight = height;
        }

        protected void renderFieldContents(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        }

        public class_8030 method_48202() {
            return new class_8030(this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364());
        }

        protected void method_44386(class_332 graphics) {
        }

        protected void method_44389(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        }

        protected void method_44384(class_332 graphics) {
            this.renderRichTextScrollBar(graphics);
        }

        private void renderRichTextScrollBar(class_332 graphics) {
            EditorMultilineScrollbar.draw(graphics, this);
        }
    }

    /**
     * A row only counts as hit inside the list's vertical band, so a row partly scrolled out can
     * only be clicked on its visible part.
     */
    @Environment(EnvType.CLIENT)
    private static final class LoadRow {
        int x;
        int y;
        int width;
        int height;
        String path;
        int clipTop;
        int clipBottom;

        private LoadRow(int x, int y, int width, int height, String path, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.path = path;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        String path() {
            return this.path;
        }

        int clipTop() {
            return this.clipTop;
        }

        int clipBottom() {
            return this.clipBottom;
        }

        LoadRow(int x, int y, int width, int height, String path) {
            this(x, y, width, height, path, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean contains(double mx, double my) {
            return my >= (double) this.clipTop && my < (double) this.clipBottom && DatabaseJsonEditorScreen.inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    /**
     * value is what handlers receive and what is matched against choiceCurrent. title and subtitle
     * are only shown. A non-blank itemId adds an icon and padding.
     */
    @Environment(EnvType.CLIENT)
    protected static record ChoiceEntry(String value, String title, String subtitle, String itemId) {
    }

    /**
     * Rebuilt every frame by renderChoice from the visible cells. contains also checks the list
     * band, the same way LoadRow does.
     */
    @Environment(EnvType.CLIENT)
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        DatabaseJsonEditorScreen.ChoiceEntry entry;
        int clipTop;
        int clipBottom;

        private ChoiceRow(int x, int y, int width, int height, DatabaseJsonEditorScreen.ChoiceEntry entry, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.entry = entry;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        DatabaseJsonEditorScreen.ChoiceEntry entry() {
            return this.entry;
        }

        int clipTop() {
            return this.clipTop;
        }

        int clipBottom() {
            return this.clipBottom;
        }

        ChoiceRow(int x, int y, int width, int height, DatabaseJsonEditorScreen.ChoiceEntry entry) {
            this(x, y, width, height, entry, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean contains(double mx, double my) {
            return my >= (double) this.clipTop && my < (double) this.clipBottom && DatabaseJsonEditorScreen.inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }
}
