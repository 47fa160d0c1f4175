/*
 * Client screen that browses clone and soul-stone entries the server sends one page at a time, and
 * lets the user filter, search, inspect, test-spawn, delete, or save and import them under a name.
 * requestLibrary sends a page request built from the tab, kind filter, query and offset.
 * receiveLibrary replaces the list and rebuilds, and receiveResult shows an operation's outcome
 * and then refreshes or moves to an overwrite confirmation. Each state change calls init, which
 * rebuilds all widgets and sorts them into base and modal lists. Drawing and mouse handling both
 * convert to the editor space from AddonEditorViewport, so hit-tests line up with what is drawn.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.clone.CobbleCloneBindingPolicy;
import net.pelrevel.cobblenpc.clone.CobbleCloneKind;
import net.pelrevel.cobblenpc.clone.CobbleCloneNetworking;
import net.pelrevel.cobblenpc.clone.CobbleCloneSourceSummary;
import net.pelrevel.cobblenpc.clone.CobbleCloneSummary;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Browser and importer for trainer and Pokémon clone assets. */
public final class CobbleCloneLibraryScreen extends Screen {
    /**
     * Row height in editor pixels; visibleRows divides the list area by it.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Entries per page; the request offset is pageIndex * PAGE_SIZE, so page 2 asks for entries
     * starting at 40.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * networkId is the tab string sent to the server, and matches filters the loaded entries
     * locally by their source kind.
     */
    private enum SourceTab { CLONES, SOULSTONES; String networkId() { return this == CLONES ? "clone" : "soulstone"; } boolean matches(CobbleCloneSourceSummary value) { return this == CLONES ? value.sourceKind() == CobbleCloneSourceSummary.SourceKind.CLONE : value.sourceKind() == CobbleCloneSourceSummary.SourceKind.SOULSTONE; } }
    /**
     * networkId is the lowercased constant name, for example "trainer"; ALL matches every kind.
     */
    private enum KindFilter { ALL, TRAINER, POKEMON; String networkId() { return name().toLowerCase(Locale.ROOT); } boolean matches(CobbleCloneKind kind) { return this == ALL || this == TRAINER && kind == CobbleCloneKind.TRAINER || this == POKEMON && kind == CobbleCloneKind.POKEMON; } }
    /**
     * Which dialog is open; NONE means the base widgets take input.
     */
    private enum Modal { NONE, SAVE_AS, OVERWRITE_CONFIRM, DELETE_CONFIRM }

    /**
     * Target NPC entity; a negative id disables Save As and sends the Editors button to the local
     * editor select screen instead.
     */
    private final int entityId;
    /**
     * Entries of the current page, replaced wholesale by receiveLibrary.
     */
    private final List<CobbleCloneSourceSummary> sources = new ArrayList<>();
    /**
     * Widgets go into one of these lists depending on addingModalWidgets at the time track is
     * called; each list is rendered and hit-tested separately.
     */
    private final List<AbstractWidget> baseWidgets = new ArrayList<>();
    private final List<AbstractWidget> modalWidgets = new ArrayList<>();
    private SourceTab sourceTab = SourceTab.CLONES;
    private KindFilter kindFilter = KindFilter.ALL;
    private String searchQuery = "";
    /**
     * stableKey of the selected entry; empty means nothing is selected.
     */
    private String selectedKey = "";
    private String status = "";
    private final DrmLabelList sourceLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private int scroll;
    private int pageIndex;
    private int totalResults;
    /**
     * System.nanoTime deadline for a debounced search request; 0 means none is pending.
     */
    private long searchRequestAt;
    /**
     * True between a request and its response; paging buttons stay disabled meanwhile.
     */
    private boolean libraryLoading;
    /**
     * Binding choice in the Save As dialog: true sends FOLLOW_SOURCE, false sends SNAPSHOT.
     */
    private boolean followSource;
    /**
     * Set only while addModalWidgets runs, so track files those widgets under modalWidgets.
     */
    private boolean addingModalWidgets;
    private Modal modal = Modal.NONE;
    /**
     * Soul stone being imported or clone being deleted; null during SAVE_AS means the target
     * entity is being saved.
     */
    private CobbleCloneSourceSummary modalSource;
    /**
     * Name last submitted; the overwrite confirmation reuses it and shows it in its message.
     */
    private String pendingName = "";
    private EditBox searchField;
    private EditBox nameField;

    public CobbleCloneLibraryScreen(int entityId) {
        super(Component.translatable("screen.cobble_npc.clone.title"));
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        // Rebuild starts from nothing: widgets, focus, both lists and field references are cleared
        // so setInitialFocus and resize never touch a removed box.
        clearWidgets();
        setFocused(null);
        baseWidgets.clear();
        modalWidgets.clear();
        addingModalWidgets = false;
        searchField = null;
        nameField = null;
        // Base widgets are added first, so a modal's widgets sit after them.
        addTopbar();
        addFilters();
        addSearch();
        addRows();
        addInspectorActions();
        // The flag is cleared in finally so an exception cannot leave later base widgets filed as
        // modal; base widgets are then disabled so only the dialog responds.
        if (modal != Modal.NONE) {
            addingModalWidgets = true;
            try { addModalWidgets(); } finally { addingModalWidgets = false; }
            baseWidgets.forEach(widget -> widget.active = false);
        }
    }

    @Override
    protected void setInitialFocus() {
        // The name box gets focus in Save As, otherwise the search box.
        if (modal == Modal.SAVE_AS && nameField != null) setInitialFocus(nameField);
        else if (searchField != null) setInitialFocus(searchField);
    }

    public void requestLibrary() {
        // Clearing the deadline stops tick from sending the same request again.
        searchRequestAt = 0L;
        libraryLoading = true;
        // Example: tab CLONES, filter ALL, page 1 sends "clone", "all", the query, offset 20,
        // limit 20.
        ClientPlayNetworking.send(new CobbleCloneNetworking.RequestLibraryPayload(sourceTab.networkId(), kindFilter.networkId(), searchQuery, pageIndex * PAGE_SIZE, PAGE_SIZE));
    }

    public void receiveLibrary(CobbleCloneNetworking.LibraryPayload payload) {
        sources.clear();
        libraryLoading = false;
        if (payload.success()) {
            // Entries are compound tags (type id 10); an entry whose parse throws a
            // RuntimeException is skipped, not fatal.
            ListTag entries = payload.data().getList("Entries", 10);
            for (int i = 0; i < entries.size(); i++) {
                try { sources.add(CobbleCloneSourceSummary.fromNbt(entries.getCompound(i))); } catch (RuntimeException ignored) {}
            }
            // Total is never below the parsed count, so the pager still covers what arrived when
            // Total is missing and reads as 0.
            totalResults = Math.max(sources.size(), payload.data().getInt("Total"));
            // The page follows the server's Offset, e.g. Offset 40 gives page 2, keeping the pager
            // on what actually came back.
            pageIndex = payload.data().getInt("Offset") / PAGE_SIZE;
            scroll = 0;
            sourceLabels.reset();
            sourceLabels.reset();
            // Drops the selection when its entry is not on the new page.
            if (!selectedKey.isBlank() && sources.stream().noneMatch(value -> value.stableKey().equals(selectedKey))) selectedKey = "";
        } else status = translated(payload.messageKey(), "");
        // normalizeSelection also drops a selection hidden by the local filters, then init
        // rebuilds rows and pager from the new data.
        normalizeSelection();
        init();
    }

    public void receiveResult(CobbleCloneNetworking.OperationResultPayload payload) {
        // The detail string fills the message's argument when present.
        status = translated(payload.messageKey(), payload.detail());
        if (payload.success()) {
            // Success closes any dialog; a test spawn leaves the library unchanged, so only other
            // actions refetch.
            modal = Modal.NONE;
            if (!"spawn".equals(payload.action())) requestLibrary();
        } else if (("save".equals(payload.action()) || "import".equals(payload.action())) && "clone.error.exists".equals(payload.messageKey()) && !pendingName.isBlank()) {
            modal = Modal.OVERWRITE_CONFIRM;
        }
        init();
    }

    @Override
    public void tick() {
        super.tick();
        // Debounce: each keystroke pushes the deadline 250 ms ahead, so one request goes out after
        // typing pauses.
        if (searchRequestAt > 0L && System.nanoTime() >= searchRequestAt) requestLibrary();
    }

    private void addTopbar() {
        // Navigation buttons come first; the no-op runnable is the second callback.
        DrmEditorUi.addNavigation(this, this::toolbar, () -> {});
        // Editors returns to the NPC apply screen when there is a target entity, else to local
        // editor selection.
        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("screen.cobble_npc.clone.editors"), b -> {
            if (entityId >= 0) DochiGameEditorClient.returnToNpcApplyScreen(entityId);
            else DochiGameEditorClient.returnToLocalEditorSelectScreen();
        });
        // Create and Save are placed but kept inactive with empty actions.
        Button create = toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, tr("screen.cobble_npc.clone.create_new"), b -> {});
        create.active = false;
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("screen.cobble_npc.clone.load"), b -> { status = tr("screen.cobble_npc.clone.status.refreshing").getString(); requestLibrary(); });
        Button save = toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.clone.save"), b -> {});
        save.active = false;
        Button saveAs = toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("screen.cobble_npc.clone.save_as"), b -> openTargetSave());
        // Save As needs a target entity to save.
        saveAs.active = entityId >= 0;
        // Reset restores tab, filter, query, selection, page and status to defaults, rebuilds,
        // then fetches page 0.
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.clone.reset"), b -> { sourceTab = SourceTab.CLONES; kindFilter = KindFilter.ALL; selectedKey = ""; searchQuery = ""; scroll = 0; sourceLabels.reset(); sourceLabels.reset(); pageIndex = 0; status = ""; init(); requestLibrary(); });
    }

    private void addFilters() {
        Layout layout = layout();
        // Filter buttons are inset 14 pixels on each side of the left column.
        int x = layout.leftX() + 14;
        int width = layout.leftWidth() - 28;
        // The highlight reads the current tab and filter through the suppliers each time it is
        // evaluated.
        selection(x, layout.top() + 44, width, tr("screen.cobble_npc.clone.tab.clones"), () -> sourceTab == SourceTab.CLONES, b -> chooseTab(SourceTab.CLONES));
        selection(x, layout.top() + 72, width, tr("screen.cobble_npc.clone.tab.soulstones"), () -> sourceTab == SourceTab.SOULSTONES, b -> chooseTab(SourceTab.SOULSTONES));
        selection(x, layout.top() + 142, width, tr("screen.cobble_npc.clone.filter.all"), () -> kindFilter == KindFilter.ALL, b -> chooseKind(KindFilter.ALL));
        selection(x, layout.top() + 170, width, tr("screen.cobble_npc.clone.filter.trainer"), () -> kindFilter == KindFilter.TRAINER, b -> chooseKind(KindFilter.TRAINER));
        selection(x, layout.top() + 198, width, tr("screen.cobble_npc.clone.filter.pokemon"), () -> kindFilter == KindFilter.POKEMON, b -> chooseKind(KindFilter.POKEMON));
    }

    private void addSearch() {
        Layout layout = layout();
        // Query length is capped at 96 characters.
        searchField = field(layout.listX() + 14, layout.top() + 34, layout.listWidth() - 28, 96, searchQuery);
        searchField.setHint(tr("screen.cobble_npc.clone.search"));
        searchField.setResponder(value -> {
            // Only real edits reset paging and selection; identical text is ignored.
            if (value.equals(searchQuery)) return;
            searchQuery = value;
            scroll = 0;
            sourceLabels.reset();
            sourceLabels.reset();
            pageIndex = 0;
            selectedKey = "";
            // 250_000_000 ns is 250 ms.
            searchRequestAt = System.nanoTime() + 250_000_000L;
        });
    }

    private void addRows() {
        Layout layout = layout();
        configureSourceLabels();
        // Row indices refer to filtered(), the same list configureSourceLabels built the entries
        // from, so a clicked index maps to the right entry.
        sourceLabels.bind(this, this::track, this.title, index -> { selectedKey = filtered().get(index).stableKey(); this.init(); });
        int pagerY = layout.top() + layout.height() - 26;
        // Each pager button takes half the list width less 34 pixels of padding and gap, at least
        // 40; a 438-wide list gives (438 - 34) / 2 = 202.
        int half = Math.max(40, (layout.listWidth() - 34) / 2);
        Button previous = button(layout.listX() + 14, pagerY, half, tr("screen.cobble_npc.clone.previous"), b -> changePage(-1));
        // 14 pixels of left padding plus a 6-pixel gap separate Next from Previous.
        Button next = button(layout.listX() + 20 + half, pagerY, half, tr("screen.cobble_npc.clone.next"), b -> changePage(1));
        previous.active = !libraryLoading && pageIndex > 0;
        // Next is enabled while a later page exists: with 45 results, page 1 checks 40 < 45 (on),
        // page 2 checks 60 < 45 (off).
        next.active = !libraryLoading && (pageIndex + 1) * PAGE_SIZE < totalResults;
    }

    private void configureSourceLabels() {
        Layout box = layout();
        // A blank display name falls back to the subject, and the kind becomes the row's second
        // label.
        sourceLabels.entries(filtered().stream().map(source -> {
            CobbleCloneSummary summary = source.summary();
            String name = summary.displayName().isBlank() ? summary.subject() : summary.displayName();
            return new DrmLabelList.Entry(Component.literal(name), tr(summary.kind() == CobbleCloneKind.TRAINER ? "screen.cobble_npc.clone.filter.trainer" : "screen.cobble_npc.clone.filter.pokemon"), ItemStack.EMPTY, true);
        }).toList());
        // Height is kept at least 1 so a very short editor still gets a valid list box.
        sourceLabels.bounds(font, box.listX() + 14, box.top() + 66, box.listWidth() - 28, Math.max(1, box.height() - 108));
    }

    private void addInspectorActions() {
        CobbleCloneSourceSummary selected = selected();
        // With no selection the inspector shows no action buttons.
        if (selected == null) return;
        Layout layout = layout(); int x = layout.rightX() + 16; int width = layout.rightWidth() - 32; int y = layout.top() + 244;
        if (selected.sourceKind() == CobbleCloneSourceSummary.SourceKind.CLONE) {
            // Clones can be test-spawned or deleted; the spawn result does not refetch the
            // library.
            contentButton(x, y, width, tr("screen.cobble_npc.clone.test_spawn"), b -> ClientPlayNetworking.send(new CobbleCloneNetworking.TestSpawnPayload(selected.reference())));
            // Delete only opens the confirmation; commitDelete sends the request.
            contentButton(x, y + 30, width, tr("screen.cobble_npc.clone.delete"), b -> { modalSource = selected; modal = Modal.DELETE_CONFIRM; init(); });
        } else {
            // Soul stones are imported through the Save As dialog with modalSource set to the
            // stone.
            contentButton(x, y, width, tr("screen.cobble_npc.clone.import_soulstone"), b -> openSoulStoneSave(selected));
        }
    }

    private void addModalWidgets() {
        CloneModalLayout l = cloneModalLayout();
        if (modal == Modal.SAVE_AS) {
            // The target save suggests "trainer_clone"; an import suggests the stone's display
            // name run through safeName.
            String suggested = modalSource == null ? "trainer_clone" : safeName(modalSource.summary().displayName());
            nameField = field(l.x() + 16, l.y() + 40, l.width() - 32, 64, suggested);
            nameField.setHint(tr("screen.cobble_npc.clone.name"));
            // The switch sits below the wrapped help text, whose height varies with width,
            // matching where renderModal draws that text.
            int helpH = DrmLabelFlow.height(font, tr("screen.cobble_npc.clone.name_help"), l.width() - 32);
            track(DrmEditorUi.compactSwitchButton(l.x() + 16, l.y() + 68 + helpH, Math.min(300, l.width() - 32), tr("screen.cobble_npc.clone.follow_source"), () -> followSource, b -> followSource = !followSource));
        }
        // The primary button reads Delete, Overwrite or Confirm depending on the dialog.
        Component primary = tr(modal == Modal.DELETE_CONFIRM
                ? "screen.cobble_npc.clone.delete"
                : modal == Modal.OVERWRITE_CONFIRM
                ? "screen.cobble_npc.clone.overwrite"
                : "screen.cobble_npc.clone.confirm");
        // Buttons are right-aligned: Cancel flush with the 16-pixel padding, the primary button 8
        // pixels to its left.
        int cancelW = DrmEditorUi.contentButtonWidth(l.width() - 32, tr("screen.cobble_npc.clone.cancel"));
        int primaryW = DrmEditorUi.contentButtonWidth(l.width() - cancelW - 40, primary);
        int cancelX = l.x() + l.width() - 16 - cancelW;
        // Delete confirmation deletes; otherwise the save runs, as an overwrite when the overwrite
        // dialog is open.
        button(cancelX - 8 - primaryW, l.footerY(), primaryW, primary, b -> { if (modal == Modal.DELETE_CONFIRM) commitDelete(); else commitSave(modal == Modal.OVERWRITE_CONFIRM); });
        Button cancel = button(cancelX, l.footerY(), cancelW, tr("screen.cobble_npc.clone.cancel"), b -> closeModal());
        // Save As focuses the name box; confirmation dialogs focus Cancel.
        setFocused(modal == Modal.SAVE_AS ? nameField : cancel);
    }

    /**
     * Each opening resets the binding choice to snapshot.
     */
    private void openTargetSave() { if (entityId < 0) return; modalSource = null; followSource = false; modal = Modal.SAVE_AS; init(); }
    private void openSoulStoneSave(CobbleCloneSourceSummary source) { modalSource = source; followSource = false; modal = Modal.SAVE_AS; init(); }
    private void commitSave(boolean overwrite) {
        // The overwrite dialog has no name box, so it resends the name kept in pendingName.
        String name = overwrite ? pendingName : nameField == null ? "" : nameField.getValue();
        // A blank name stops here with an error status and sends nothing.
        if (name.isBlank()) { status = tr("clone.error.invalid").getString(); return; }
        // Existing clone names on the loaded page are compared with the sanitized name ("My Clone"
        // becomes "my_clone"); a match asks for overwrite first. receiveResult also switches to
        // overwrite when the server answers clone.error.exists.
        if (!overwrite && sources.stream()
                .filter(source -> source.sourceKind() == CobbleCloneSourceSummary.SourceKind.CLONE)
                .anyMatch(source -> source.summary().name().equals(safeName(name)))) { pendingName = name; modal = Modal.OVERWRITE_CONFIRM; init(); return; }
        String policy = (followSource ? CobbleCloneBindingPolicy.FOLLOW_SOURCE : CobbleCloneBindingPolicy.SNAPSHOT).id();
        // Stored before sending so receiveResult can reuse it for an overwrite.
        pendingName = name;
        // Soul stones are imported by inventory slot; otherwise the target entity is saved.
        if (modalSource != null && modalSource.sourceKind() == CobbleCloneSourceSummary.SourceKind.SOULSTONE)
            ClientPlayNetworking.send(new CobbleCloneNetworking.ImportSoulStonePayload(modalSource.inventorySlot(), name, policy, overwrite));
        else ClientPlayNetworking.send(new CobbleCloneNetworking.SaveTargetPayload(entityId, name, policy, overwrite));
        status = tr("screen.cobble_npc.clone.status.saving").getString();
    }
    private void commitDelete() {
        // Only clone entries can be deleted; otherwise nothing is sent.
        if (modalSource != null && modalSource.sourceKind() == CobbleCloneSourceSummary.SourceKind.CLONE) {
            ClientPlayNetworking.send(new CobbleCloneNetworking.DeletePayload(modalSource.reference()));
            status = tr("screen.cobble_npc.clone.status.deleting").getString();
        }
    }
    /**
     * Clears dialog state so a later dialog starts fresh, then rebuilds with base widgets active.
     */
    private void closeModal() { modal = Modal.NONE; modalSource = null; pendingName = ""; init(); }

    /**
     * Changing tab or kind resets paging and selection, rebuilds at once, then refetches from
     * offset 0.
     */
    private void chooseTab(SourceTab tab) { sourceTab = tab; scroll = 0; sourceLabels.reset(); pageIndex = 0; selectedKey = ""; normalizeSelection(); init(); requestLibrary(); }
    private void chooseKind(KindFilter filter) { kindFilter = filter; scroll = 0; sourceLabels.reset(); pageIndex = 0; selectedKey = ""; normalizeSelection(); init(); requestLibrary(); }
    private void changePage(int direction) {
        // Last page index: 45 results give (45 - 1) / 20 = 2, so pages 0 to 2; 0 results give 0.
        int maxPage = totalResults == 0 ? 0 : (totalResults - 1) / PAGE_SIZE;
        int next = clamp(pageIndex + direction, 0, maxPage);
        // A move is ignored while loading or when clamping leaves the page unchanged.
        if (next != pageIndex && !libraryLoading) { pageIndex = next; scroll = 0; sourceLabels.reset(); selectedKey = ""; requestLibrary(); init(); }
    }
    /**
     * Narrows the loaded page by tab, kind and a case-insensitive substring match on display name,
     * subject or clone id; a blank query matches all.
     */
    private List<CobbleCloneSourceSummary> filtered() { String query = searchQuery.strip().toLowerCase(Locale.ROOT); return sources.stream()
            .filter(source -> sourceTab.matches(source))
            .filter(source -> kindFilter.matches(source.summary().kind()))
            .filter(source -> query.isBlank() || source.summary().displayName().toLowerCase(Locale.ROOT).contains(query) || source.summary().subject().toLowerCase(Locale.ROOT).contains(query) || source.summary().cloneId().toLowerCase(Locale.ROOT).contains(query)).toList(); }
    /**
     * Looks in all loaded sources, not only filtered ones; null when nothing matches.
     */
    private CobbleCloneSourceSummary selected() { return sources.stream().filter(value -> value.stableKey().equals(selectedKey)).findFirst().orElse(null); }
    private void normalizeSelection() { List<CobbleCloneSourceSummary> filtered = filtered(); if (filtered.stream().noneMatch(value -> value.stableKey().equals(selectedKey))) selectedKey = ""; }

    @Override public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Text regions are collected again each frame for clicks, drags and wheel.
        labelRegions.beginFrame();
        double scale = renderScale();
        // Mouse position is converted into scaled editor space so hover matches what is drawn.
        int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale)); int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose(); context.pose().scale((float) scale, (float) scale, 1.0F);
        if (modal == Modal.NONE) renderBase(context, mx, my, delta);
        else DrmEditorUi.renderModal(context, editorWidth(), editorHeight(), () -> renderBase(context, -10_000, -10_000, delta), () -> renderModal(context, mx, my, delta));
        context.pose().popPose();
    }

    private void renderBase(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int w = editorWidth(); int h = editorHeight();
        DrmEditorUi.backdrop(context, w, h, 0xE010141A); DrmEditorUi.mainPanel(context, 6, 6, w - 12, h - 12, 0xE8171D25); DrmEditorUi.topbarDivider(context, w);
        DrmEditorUi.drawText(context, font, title, 610, 22, 0xFFA7FF70);
        Layout layout = layout();
        // Each divider is centered in the gap between two columns.
        DrmEditorUi.thinVerticalDivider(context, layout.leftX() + layout.leftWidth() + (layout.listX() - layout.leftX() - layout.leftWidth()) / 2, layout.top(), layout.height());
        DrmEditorUi.thinVerticalDivider(context, layout.listX() + layout.listWidth() + (layout.rightX() - layout.listX() - layout.listWidth()) / 2, layout.top(), layout.height());
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.clone.sources"), layout.leftX() + 14, layout.top() + 16, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.clone.kind"), layout.leftX() + 14, layout.top() + 116, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.clone.library"), layout.listX() + 14, layout.top() + 16, 0xFF8DBBFF);
        // Ceiling division: 45 results give 3 pages; 0 results still show 1.
        int pages = Math.max(1, (totalResults + PAGE_SIZE - 1) / PAGE_SIZE);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.clone.page", pageIndex + 1, pages), layout.listX() + layout.listWidth() - 70, layout.top() + 16, DrmEditorUi.mutedTextColor());
        DrmEditorUi.horizontalDivider(context, layout.leftX() + 14, layout.top() + 30, layout.leftWidth() - 28);
        DrmEditorUi.horizontalDivider(context, layout.leftX() + 14, layout.top() + 104, layout.leftWidth() - 28);
        DrmEditorUi.horizontalDivider(context, layout.listX() + 14, layout.top() + 28, layout.listWidth() - 28);
        DrmEditorUi.horizontalDivider(context, layout.rightX() + 16, layout.top() + 30, layout.rightWidth() - 32);
        // Labels are reconfigured each frame; the selected row index is looked up within
        // filtered(), -1 when hidden or unset.
        configureSourceLabels(); int selectedSource = -1; List<CobbleCloneSourceSummary> visibleSources = filtered();
        for (int i = 0; i < visibleSources.size(); i++) if (visibleSources.get(i).stableKey().equals(selectedKey)) { selectedSource = i; break; }
        sourceLabels.draw(context, font, selectedSource, mouseX, mouseY); renderInspector(context, layout);
        if (filtered().isEmpty()) DrmEditorUi.drawCenteredText(context, font, tr("screen.cobble_npc.clone.empty"), layout.listX() + layout.listWidth() / 2, layout.top() + 92, DrmEditorUi.mutedTextColor());
        // Status text is drawn along the bottom edge inside a scrollable region.
        if (!status.isBlank()) labelRegions.draw(context, font, status, 26, h - 20, w - 52, 14, 0xFFFFD37A);
        // Only base widgets are drawn here; dialog widgets are drawn by renderModal on top.
        renderWidgets(baseWidgets, context, mouseX, mouseY, delta);
    }

    private void renderInspector(GuiGraphics context, Layout layout) {
        int x = layout.rightX() + 16; int y = layout.top() + 16; int width = layout.rightWidth() - 32;
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.clone.details"), x, y, 0xFF8DBBFF);
        CobbleCloneSourceSummary source = selected(); if (source == null) return;
        CobbleCloneSummary summary = source.summary();
        drawValue(context, x, y + 30, "screen.cobble_npc.clone.field.name", summary.displayName(), width);
        drawValue(context, x, y + 64, "screen.cobble_npc.clone.field.type", tr(summary.kind() == CobbleCloneKind.TRAINER ? "screen.cobble_npc.clone.filter.trainer" : "screen.cobble_npc.clone.filter.pokemon").getString(), width);
        drawValue(context, x, y + 98, "screen.cobble_npc.clone.field.subject", summary.subject(), width);
        // Trainers show party size, Pokémon show level.
        String detail = summary.kind() == CobbleCloneKind.TRAINER ? tr("screen.cobble_npc.clone.party_size", summary.partySize()).getString() : tr("screen.cobble_npc.clone.level", summary.level()).getString();
        drawValue(context, x, y + 132, "screen.cobble_npc.clone.field.battle", detail, width);
        // Clones show their id, soul stones their inventory slot.
        String sourceText = source.sourceKind() == CobbleCloneSourceSummary.SourceKind.CLONE ? summary.cloneId() : tr("screen.cobble_npc.clone.soulstone_slot", source.inventorySlot()).getString();
        drawValue(context, x, y + 166, "screen.cobble_npc.clone.field.source", sourceText, width);
    }

    private void renderModal(GuiGraphics context, int mouseX, int mouseY, float delta) {
        CloneModalLayout l = cloneModalLayout();
        EditorFlyoutUi.drawPanel(context, l.x(), l.y(), l.width(), l.height());
        // Save As titles depend on whether a stone is being imported; others on delete or
        // overwrite.
        Component title = tr(modal == Modal.SAVE_AS
                ? modalSource == null ? "screen.cobble_npc.clone.save_target_title" : "screen.cobble_npc.clone.import_title"
                : modal == Modal.DELETE_CONFIRM ? "screen.cobble_npc.clone.delete_title" : "screen.cobble_npc.clone.overwrite_title");
        DrmLabelFlow.draw(context, font, title, l.x() + 16, l.y() + 14, l.width() - 32, 0xFFA7FF70);
        if (modal == Modal.SAVE_AS) {
            // The returned help height pushes the binding help down, matching the offsets in
            // addModalWidgets and cloneModalLayout.
            int helpH = DrmLabelFlow.draw(context, font, tr("screen.cobble_npc.clone.name_help"), l.x() + 16, l.y() + 66, l.width() - 32, DrmEditorUi.mutedTextColor());
            DrmLabelFlow.draw(context, font, tr("screen.cobble_npc.clone.binding_help"), l.x() + 16, l.y() + 96 + helpH, l.width() - 32, DrmEditorUi.mutedTextColor());
        } else DrmLabelFlow.draw(context, font, cloneConfirmation(), l.x() + 16, l.y() + 40, l.width() - 32, DrmEditorUi.textColor());
        DrmEditorUi.horizontalDivider(context, l.x() + 16, l.footerY() - 10, l.width() - 32); renderWidgets(modalWidgets, context, mouseX, mouseY, delta);
    }

    private Component cloneConfirmation() {
        // Delete names the entry; overwrite names pendingName.
        return modal == Modal.DELETE_CONFIRM
                ? tr("screen.cobble_npc.clone.delete_help", modalSource == null ? "" : modalSource.summary().displayName())
                : tr("screen.cobble_npc.clone.overwrite_help", pendingName);
    }

    private CloneModalLayout cloneModalLayout() {
        // Save As is up to 520 wide, confirmations up to 420, both at most editor width minus 32.
        int width = Math.min(modal == Modal.SAVE_AS ? 520 : 420, editorWidth() - 32);
        // Height is the wrapped text heights plus fixed room for fields, switch and footer, then
        // capped to the editor height minus 24.
        int height = modal == Modal.SAVE_AS
                ? DrmLabelFlow.height(font, tr("screen.cobble_npc.clone.name_help"), width - 32)
                + DrmLabelFlow.height(font, tr("screen.cobble_npc.clone.binding_help"), width - 32) + 152
                : DrmLabelFlow.height(font, cloneConfirmation(), width - 32) + 94;
        height = Math.min(editorHeight() - 24, height);
        int x = (editorWidth() - width) / 2; int y = (editorHeight() - height) / 2;
        // The footer row sits 34 pixels above the dialog's bottom edge.
        return new CloneModalLayout(x, y, width, height, y + height - 34);
    }

    private record CloneModalLayout(int x, int y, int width, int height, int footerY) {}

    private void drawValue(GuiGraphics context, int x, int y, String labelKey, String value, int width) {
        DrmEditorUi.drawText(context, font, tr(labelKey), x, y, 0xFFB8C2D0);
        // Values go through labelRegions so long text can be scrolled within its 18-pixel box.
        labelRegions.draw(context, font, value, x, y + 12, width, 18, DrmEditorUi.textColor());
    }

    /**
     * Empty overrides: renderBase draws its own backdrop, and clearFocus does nothing so focus
     * stays put.
     */
    @Override public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}
    @Override public void renderTransparentBackground(GuiGraphics context) {}
    @Override public void clearFocus() {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are converted to editor space before every hit-test.
        double mx = AddonEditorViewport.toEditorMouse(mouseX, renderScale()); double my = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        // Text regions get the click first.
        if (labelRegions.click(mx, my, button)) return true;
        if (modal == Modal.NONE) {
            // Row bounds are refreshed before hit-testing so they match the current layout.
            configureSourceLabels();
            if (sourceLabels.click(mx, my, button)) return true;
            int index = sourceLabels.at(mx, my);
            // A left click on a row selects its entry and rebuilds the inspector buttons.
            if (button == 0 && index >= 0) { selectedKey = filtered().get(index).stableKey(); init(); return true; }
        }
        if (modal != Modal.NONE) {
            // With a dialog open, only its active widgets get clicks, and clicks elsewhere are
            // swallowed.
            for (AbstractWidget widget : modalWidgets) if (widget.visible && widget.active && widget.isMouseOver(mx, my)) { setFocused(widget); widget.mouseClicked(mx, my, button); return true; }
            return true;
        }
        // Base widgets receive editor-space coordinates.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        double scale = renderScale();
        // Positions and deltas are divided by the render scale; row drags only apply without a
        // dialog.
        return labelRegions.drag(x / scale, y / scale, button)
                || modal == Modal.NONE && sourceLabels.drag(x / scale, y / scale, button)
                || super.mouseDragged(x / scale, y / scale, button, dx / scale, dy / scale);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Text regions and rows get the release first.
        return labelRegions.release(button)
                || sourceLabels.release(button)
                || super.mouseReleased(x / renderScale(), y / renderScale(), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        double mx = mouseX / renderScale(); double my = mouseY / renderScale();
        if (labelRegions.wheel(mx, my, vertical)) return true;
        // An open dialog swallows the wheel so the list behind it does not scroll.
        if (modal != Modal.NONE) return true;
        configureSourceLabels();
        if (sourceLabels.wheel(mx, my, vertical)) return true;
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the escape key
        if (keyCode == 256 && modal != Modal.NONE) { closeModal(); return true; }
        // Dialog keys are handled by DrmModalFocus over the dialog widgets.
        if (modal != Modal.NONE) return DrmModalFocus.key(this, modalWidgets, keyCode, scanCode, modifiers);
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean isPauseScreen() { return false; }

    private Button contentButton(int x, int y, int width, Component label, Button.OnPress action) {
        return track(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    private Button button(int x, int y, int width, Component label, Button.OnPress action) {
        return track(DrmEditorUi.button(x, y, width, 20, label, action));
    }

    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        return track(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, action));
    }

    private Button selection(int x, int y, int width, Component label, BooleanSupplier selected, Button.OnPress action) {
        return track(DrmEditorUi.texturedSelectionButton(x, y, width, 20, label, selected, action));
    }

    private EditBox field(int x, int y, int width, int maxLength, String value) {
        // Fields are at least 40 wide and 18 high; a null value becomes empty text.
        EditBox field = DrmEditorUi.textField(font, x, y, Math.max(40, width), 18, Component.empty());
        field.setMaxLength(maxLength);
        field.setValue(value == null ? "" : value);
        return track(field);
    }

    private <T extends AbstractWidget> T track(T widget) {
        // Added as a renderable child for input, and also filed into a list for this screen's own
        // drawing and hit-testing.
        addRenderableWidget(widget);
        (addingModalWidgets ? modalWidgets : baseWidgets).add(widget);
        return widget;
    }

    private static void renderWidgets(List<AbstractWidget> widgets, GuiGraphics context, int mouseX, int mouseY, float delta) {
        widgets.forEach(widget -> widget.render(context, mouseX, mouseY, delta));
    }

    /**
     * Three columns: for a 1000 x 600 editor, left at 24 (width 190), list at 226 (width 438),
     * inspector at 676 (width 300), all from y 64 with height 512.
     */
    private Layout layout() {
        int w = editorWidth();
        int h = editorHeight();
        int top = 64;
        int panelHeight = h - 88;
        int leftX = 24;
        int leftWidth = 190;
        int rightWidth = 300;
        int rightX = w - 24 - rightWidth;
        int listX = leftX + leftWidth + 12;
        int listWidth = rightX - listX - 12;
        return new Layout(leftX, leftWidth, listX, listWidth, rightX, rightWidth, top, panelHeight);
    }

    /**
     * Rows that fit the list, 1 to PAGE_SIZE: a 512-high panel gives (512 - 116) / 24 = 16.
     */
    private int visibleRows() { return Math.min(PAGE_SIZE, Math.max(1, (layout().height() - 116) / ROW_HEIGHT)); }
    private double renderScale() { return AddonEditorViewport.renderScale(width, height); }
    private int editorWidth() { return AddonEditorViewport.editorWidth(width, renderScale()); }
    private int editorHeight() { return AddonEditorViewport.editorHeight(height, renderScale()); }
    /**
     * Lowercases, turns runs of other characters into "_", trims edge dots, dashes and
     * underscores: " My Clone! " becomes "my_clone"; blank results become "npc_clone".
     */
    private static String safeName(String value) { if (value == null || value.isBlank()) return "npc_clone"; String safe = value.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_"); safe = safe.replaceAll("^[._-]+|[._-]+$", ""); return safe.isBlank() ? "npc_clone" : safe; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static Component tr(String key, Object... args) { return Component.translatable(key, args); }
    /**
     * Without a key the raw detail is shown; with a detail it is passed as the translation
     * argument.
     */
    private static String translated(String key, String detail) { if (key == null || key.isBlank()) return detail == null ? "" : detail; return detail == null || detail.isBlank() ? tr(key).getString() : tr(key, detail).getString(); }
    private record Layout(int leftX, int leftWidth, int listX, int listWidth, int rightX, int rightWidth, int top, int height) {}

    @Override
    public void resize(Minecraft client, int w, int h) {
        // resize rebuilds through init, which would reset the name box to its suggestion, so the
        // typed name is kept and restored.
        String nameDraft = nameField == null ? null : nameField.getValue();
        super.resize(client, w, h);
        if (nameDraft != null && nameField != null) nameField.setValue(nameDraft);
    }
}
