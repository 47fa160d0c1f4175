package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.cobblenpc.BattlePresentationTimelineGeometry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen for battle presentations, laid out as a tools panel, a preview stage with a
 * timeline, and an inspector. Modal flyouts draw over these and take pointer input away from them.
 */
final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
    private BattlePresentationData data;
    private int playhead;
    private boolean playing;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private boolean textStyleOpen;
    private boolean tutorialOpen;
    private int tutorialPage;
    private int measuredToolsHeaderY = 230;

    private record PresentationClip(int x, int y, int width, int height) {
        /**
         * The edges are half-open, so a point on the right or bottom edge is outside.
         */
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();
    private final DrmLabelList layerRows = new DrmLabelList();
    private final DrmLabelList jsonRows = new DrmLabelList();
    private final DrmLabelList imageRows = new DrmLabelList();
    private final DrmLabelRegions completeLabels = new DrmLabelRegions();
    private LabelFlowLayout.Rows timelineRows = new LabelFlowLayout.Rows(List.of(), 2);
    private int timelineScroll;
    private final CobbleCatalogFolder imageFolders = new CobbleCatalogFolder();
    private String status = "";
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final PresentationParticleInspector particleInspector = new PresentationParticleInspector();
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    private boolean effectPickerOpen;
    /**
     * Picking an effect closes the picker before the new element is added.
     */
    private final BattlePresentationEffectPicker effectPicker =
            new BattlePresentationEffectPicker(EFFECT_TYPES, type -> {
                effectPickerOpen = false;
                addElement(type);
            });
    private final BattlePresentationPartyModels partyPreview = new BattlePresentationPartyModels("{}", true);
    private BattlePresentationData previewData;
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);
    private int dragLayerDrop = -1;

    private final List<AbstractWidget> loadBackdropWidgets = new ArrayList<>();

    private enum InspectorMode {
        ELEMENT("element"),
        ACTORS("actors"),
        BACKGROUND("background"),
        REGION("region"),
        PARTICLES("particles"),
        AUDIO("audio");

        final String key;

        InspectorMode(String key) {
            this.key = key;
        }
    }

    private enum ActorTarget {
        PLAYER("player"),
        OPPONENT("opponent");

        final String key;

        ActorTarget(String key) {
            this.key = key;
        }
    }

    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH, int inspectorX, int inspectorW,
            int timelineY, int timelineH) {}

    private record Modal(int x, int y, int width, int height) {}

    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Label regions are cleared at the start of each frame, before any label is drawn again.
        this.completeLabels.beginFrame();
        Layout layout = layout();
        int ew = editorWidth(), eh = editorHeight();
        boolean flyoutOpen = this.backgroundColorPicker.isOpen()
                || this.effectPickerOpen || this.loadOpen
                || this.saveAsOpen || this.imagePickerOpen || this.tutorialOpen || this.textStyleOpen;
        DrmEditorUi.backdrop(context, ew, eh, 0x76000000);
        DrmEditorUi.mainPanel(context, 6, 6, ew - 12, eh - 12, 0xEE171D25);
        DrmEditorUi.topbarDivider(context, ew);
        drawResizeBars(context, mouseX, mouseY);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.title"), layout.toolsX() + 10, 60, 0xFF8DBBFF);
        // This uses the same condition as regionPreview below: the region canvas title appears
        // only when region mode is on and playback is stopped.
        DrmEditorUi.drawText(context, font, inspectorMode == InspectorMode.REGION && !playing
                ? tr("screen.cobble_npc.presentation.region.preview_canvas")
                : tr("screen.cobble_npc.presentation.canvas"), layout.stageX() + 10, 60,
                0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.presentation.inspector"), layout.inspectorX() + 10, 60,
                0xFF8DBBFF);
        if (this.inspectorMode == InspectorMode.PARTICLES) {
            // Any open flyout sends a far off-screen pointer to the particle lists, so rows under
            // the flyout never show hover.
            this.particleInspector.renderLists(context, this.font, flyoutOpen ? -10_000 : mouseX, flyoutOpen ? -10_000 : mouseY);
        } else {
            drawLayerRows(context, layout);
        }
        if (this.inspectorMode == InspectorMode.ELEMENT) {
            PresentationClip toolsClip = presentationClip("tools");
            DrmLabelFlow.clip(context, toolsClip.x(), toolsClip.y(), toolsClip.width(), toolsClip.height());
            try {
                drawSectionHeader(context, layout.toolsX() + 10, this.measuredToolsHeaderY, layout.toolsW() - 20,
                        "screen.cobble_npc.presentation.section.element");
            } finally {
                DrmLabelFlow.endClip(context);
            }
        }

        Minecraft client = Minecraft.getInstance();
        int previewX = layout.stageX() + 8, previewY = 78, previewW = layout.stageW() - 16,
                previewH = layout.stageH() - 28;
        boolean regionPreview = this.inspectorMode == InspectorMode.REGION && !this.playing;
        if (regionPreview) {
            // The region preview is clipped to the preview rectangle so overlays cannot draw
            // outside the canvas.
            DrmEditorUi.enableScissor(context, renderScale(), previewX, previewY, previewX + previewW, previewY + previewH);
            try {
                BattlePresentationRenderer.renderRegionPreview(context, currentData(), timelineTick(),
                        previewX, previewY, previewW, previewH);
            } finally {
                DrmEditorUi.disableScissor(context);
            }
        } else {
            // While playing, the partial-tick delta is added so motion is smooth between ticks.
            // When paused, the preview shows the exact tick.
            BattlePresentationRenderer.render(context, currentData(), timelineTick() + (this.playing ? delta : 0.0F),
                    previewX, previewY, previewW, previewH, previewBindings(client),
                    client.player, previewOpponent(client), ItemStack.EMPTY, ItemStack.EMPTY,
                    this.partyPreview.models(false, currentData()), this.partyPreview.models(true, currentData()));
        }
        DrmEditorUi.enableScissor(context, renderScale(), previewX, previewY, previewX + previewW, previewY + previewH);
        try {
            if (!regionPreview) {
                drawElementGuides(context, layout);
                drawElementRotationHandle(context, layout);
                drawPreviewNotice(context, layout, client);
                drawActorSelection(context, layout, client, flyoutOpen ? -10_000 : mouseX,
                        flyoutOpen ? -10_000 : mouseY);
            }
            // Flushing while the scissor is still on makes the batched draws above be emitted
            // clipped to the preview.
            context.flush();
        } finally {
            DrmEditorUi.disableScissor(context);
        }
        drawTimeline(context, layout, mouseX, mouseY);
        drawLabels(context, layout);
        drawPresentationScrollbars(context);
        // A particle error takes the place of the normal status message while it is not blank.
        String visibleStatus = BattlePresentationRenderer.particleError().isBlank() ? this.status
                : tr("screen.cobble_npc.presentation.particles.error", BattlePresentationRenderer.particleError()).getString();
        if (!visibleStatus.isBlank()) {
            DrmEditorUi.drawText(context, font, visibleStatus, 16, eh - 16, 0xFFFFD37A);
        }
        if (this.backgroundColorPicker.isOpen()) {
            // While the color picker is open, the widgets get an off-screen pointer so nothing
            // behind it shows hover. The early return means no other flyout is drawn in the same
            // frame.
            super.render(context, -10_000, -10_000, delta);
            DrmEditorUi.beginFlyout(context, ew, eh);
            try {
                this.backgroundColorPicker.render(context, this.font, ew, eh, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
            return;
        }
        if (!flyoutOpen) {
            // While text editing is open, the screen widgets get an off-screen pointer. The text
            // editor is drawn after them, so it lies on top and alone shows hover.
            super.render(context, this.textEditing.isOpen() ? -10_000 : mouseX, this.textEditing.isOpen() ? -10_000 : mouseY, delta);
            this.textEditing.render(context, mouseX, mouseY, delta, ew, eh);
        } else {
            if (this.loadOpen || this.saveAsOpen) {
                // Backdrop widgets are drawn before the flyout begins, with no pointer, so they
                // sit under the modal and never react to hover.
                for (AbstractWidget widget : this.loadBackdropWidgets) {
                    widget.render(context, -10_000, -10_000, delta);
                }
            }
            DrmEditorUi.beginFlyout(context, ew, eh);
            try {
                if (this.effectPickerOpen) {
                    this.effectPicker.render(context, this.font, mouseX, mouseY, renderScale());
                }
                if (this.loadOpen) {
                    drawLoadModal(context, mouseX, mouseY);
                }
                if (this.saveAsOpen) {
                    drawSaveModal(context);
                }
                if (this.imagePickerOpen) {
                    drawImagePickerModal(context, mouseX, mouseY);
                }
                if (this.textStyleOpen) {
                    drawTextStyleModal(context, mouseX, mouseY);
                }
                if (this.tutorialOpen) {
                    BattlePresentationTutorialOverlay.render(context, this.font, ew, eh, this.tutorialPage,
                            renderScale(), mouseX, mouseY);
                }
                // With load or save open, the backdrop widgets were already drawn dimmed without a
                // pointer. Only the remaining children get the real mouse, so each widget is drawn
                // once.
                if (!this.loadOpen && !this.saveAsOpen) renderPresentationWidgets(context, mouseX, mouseY, delta);
                else for (GuiEventListener child : children())
                    if (child instanceof AbstractWidget widget && !this.loadBackdropWidgets.contains(widget))
                        widget.render(context, mouseX, mouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
    }

    private void configureLayerRows() {
        this.layerRows.editing("cobble.presentation_elements", this.elements, this::syncFields, values -> {
            HashSet<String> ids = new HashSet<>();
            elements.clear();
            for (BattlePresentationData.Element e : values) {
                String id = e.id();
                int n = 2;
                // The suffix base keeps at most 86 characters of the id. A long duplicate id
                // therefore becomes its first 86 characters plus "_2", "_3" and so on. Example:
                // two "title" ids give "title" and "title_2".
                String base = id.substring(0, Math.min(86, id.length()));
                // Duplicate ids get a numeric suffix until they are unique.
                while (!ids.add(id))
                    id = base + "_" + n++;
                // An element whose id did not change is kept as the same instance. Only renamed
                // duplicates are rebuilt, with every other field copied unchanged.
                elements.add(id.equals(e.id()) ? e : new BattlePresentationData.Element(id,
                        e.type(), e.x(), e.y(), e.width(), e.height(), e.z(), e.text(), e.image(),
                        e.imageOpacity(), e.imageFit(), e.imageCrop(), e.color(), e.fontSize(),
                        e.textStyles(), e.startTick(), e.endTick(), e.fadeInTicks(), e.fadeOutTicks(),
                        e.from(), e.to(), e.easing()));
            }
            // After an edit, the selection moves to the last element. When the list is empty, this
            // is index 0 of size 0.
            elementSelection.select(Math.max(0, elements.size() - 1), elements.size());
            previewData = null;
            init();
        }, 64);
        Layout l = layout();
        ArrayList<DrmLabelList.Entry> rows = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            BattlePresentationData.Element e = elements.get(i);
            rows.add(DrmLabelList.Entry.text(i + 1 + "  " + e.id() + " / " + localizedElementType(e.type())));
        }
        this.layerRows.entries(rows);
        this.layerRows.checks(index -> this.inspectorMode == InspectorMode.ELEMENT
                && elementSelection.isSelected(index, elements.size()));
        // The list height is kept at least 1 even when the window is too short for the list.
        this.layerRows.bounds(font, l.toolsX() + 10, layerListY(), l.toolsW() - 20,
                Math.max(1, editorHeight() - layerListY() - 22));
    }

    private void configureJsonRows() {
        EditorFlyoutUi.LoadLayout m = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        List<String> entries = filteredEntries();
        // Entries ending in "/" are folders and get a folder icon.
        this.jsonRows.fileIcons(index -> entries.get(index).endsWith("/"));
        this.jsonRows.entries(entries.stream()
                .map(path -> DrmLabelList.Entry.text(jsonBrowser.label(path, jsonRoot()))).toList());
        this.jsonRows.bounds(font, m.listX(), m.listY(), m.listWidth(), m.listHeight());
    }

    private void configureImageRows() {
        Modal m = modal();
        List<String> entries = filteredImageAssets();
        this.imageRows.fileIcons(index -> entries.get(index).endsWith("/"));
        this.imageRows.entries(entries.stream().map(id -> DrmLabelList.Entry.text(this.imageFolders.label(
                id.endsWith("/") ? id : CobbleCatalogFolder.texturePath(id), "textures"))).toList());
        this.imageRows.bounds(font, m.x() + 16, m.y() + 90, m.width() - 32, m.height() - 132);
    }

    private int timelineHeight(Layout l) {
        // The visible row area runs from rowsY to 4 pixels above the timeline bottom. It is kept
        // at least 1 so a very short window never gives zero or a negative height.
        return Math.max(1, l.timelineY() + l.timelineH() - timelineGeometry(l).rowsY() - 4);
    }

    private void measureTimeline(Layout l) {
        BattlePresentationTimelineGeometry geometry = timelineGeometry(l);
        ArrayList<Integer> heights = new ArrayList<>();
        for (BattlePresentationData.Element e : this.elements)
            heights.add(Math.max(20, DrmLabelFlow.height(font, Component.literal(e.id()
                    + "  ·  " + localizedElementType(e.type())), Math.max(1, geometry.labelWidth() - 12)) + 12));
        this.timelineRows = new LabelFlowLayout.Rows(heights, 2);
        // The scroll is re-clamped every time the rows are rebuilt, so removing elements or
        // shrinking the panel cannot leave it past the end.
        this.timelineScroll = this.timelineRows.clampScroll(this.timelineScroll, timelineHeight(l));
    }

    private int timelineAt(Layout l, double x, double y) {
        BattlePresentationTimelineGeometry g = timelineGeometry(l);
        if (!inside(x, y, g.labelX(), g.rowsY(), g.labelWidth() + g.trackWidth(),
                timelineHeight(l)))
            return -1;
        // Screen y becomes content y: take the offset from the top of the rows and add the scroll.
        // Rows.at maps that to a row index.
        return this.timelineRows.at(y - g.rowsY() + this.timelineScroll);
    }

    private String timelinePosition() {
        return tr("screen.cobble_npc.presentation.timeline.position", this.playhead,
                this.data.durationTicks(), String.format(Locale.ROOT, "%.2f",
                        this.playhead / 20.0F), String.format(Locale.ROOT, "%.2f", this.data.durationTicks() / 20.0F)).getString();
    }

    private void drawLayerRows(GuiGraphics context, Layout layout) {
        // Rows are rebuilt every frame, so entries, checks and bounds always follow the current
        // element list and layout.
        configureLayerRows();
        int x = layout.toolsX() + 10;
        int w = layout.toolsW() - 20;
        int headerH = DrmLabelFlow.height(this.font, tr("screen.cobble_npc.presentation.layers"), w);
        DrmLabelFlow.draw(context, this.font, tr("screen.cobble_npc.presentation.layers"), x,
                layerListY() - headerH - 4, w, 0xFF8DBBFF);
        this.layerRows.draw(context, this.font, this.inspectorMode == InspectorMode.ELEMENT
                ? this.elementSelection.selectedIndex()
                : -1, -10_000, -10_000);
        if (this.dragLayerDrop >= 0) {
            for (DrmLabelList.VisibleRow row : this.layerRows.visibleRows()) {
                if (row.index() == this.dragLayerDrop) {
                    // While a layer is dragged, a 2-pixel bar at the top of the target row marks
                    // the drop position.
                    context.fill(row.x(), row.y(), row.x() + row.width(), row.y() + 2, 0xFFA7FF70);
                }
            }
        }
    }

    private void drawActorLayerRow(GuiGraphics context, int x, int y, int width, ActorTarget target, String key) {
        boolean selected = this.inspectorMode == InspectorMode.ACTORS && this.actorTarget == target;
        DrmEditorUi.listCard(context, x, y, width, 22, selected, false);
        DrmEditorUi.drawRowLabel(context, font, tr(key), x + 6, y, width - 12, 22,
                selected ? 0xFFFFFFFF : 0xFFD8DDE8);
    }

    private void drawTimeline(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        // Rows are measured before drawing, so row heights and scroll match the elements of this
        // frame.
        measureTimeline(layout);
        BattlePresentationTimelineGeometry geometry = timelineGeometry(layout);
        int clipBottom = layout.timelineY() + layout.timelineH() - 2;
        DrmEditorUi.enableScissor(context, renderScale(), layout.stageX() + 2, layout.timelineY() + 2,
                layout.stageX() + layout.stageW() - 2, clipBottom);
        try {
            int ty = layout.timelineY() + 36;
            ty += DrmLabelFlow.draw(context, font, Component.literal(timelinePosition()), layout.stageX() + 8, ty,
                    layout.stageW() - 16, 0xFFD8DDE8) + 4;
            DrmLabelFlow.draw(context, font, tr("screen.cobble_npc.presentation.timeline.scrub_hint"),
                    layout.stageX() + 8, ty, layout.stageW() - 16, 0xFFFFD37A);
            DrmEditorUi.listCard(context, geometry.labelX(), geometry.rulerY(), geometry.labelWidth(), geometry.rulerHeight(), false,
                    false);
            DrmLabelFlow.draw(context, font, tr("screen.cobble_npc.presentation.timeline.tracks"), geometry.labelX() + 6,
                    geometry.rulerY() + 5, geometry.labelWidth() - 12, 0xFF8DBBFF);
            context.fill(geometry.trackX(), geometry.rulerY(), geometry.trackX() + geometry.trackWidth(), geometry.rulerY() + geometry.rulerHeight(),
                    0xFF151B23);
            int playheadX = geometry.tickToX(timelineTick(), this.data.durationTicks());
            context.fill(geometry.trackX(), geometry.rulerY(), playheadX, geometry.rulerY() + geometry.rulerHeight(), 0x553E6A91);
            context.renderOutline(geometry.trackX(), geometry.rulerY(), geometry.trackWidth(), geometry.rulerHeight(), 0xFF6A7689);
            // Ruler step: above 160 ticks it is 20, above 80 it is 10, otherwise 5. Example: a
            // duration of 100 gives marks every 10, with labelled major marks at 0, 20, 40, 60, 80
            // and 100.
            int tickStep = this.data.durationTicks() > 160 ? 20 : this.data.durationTicks() > 80 ? 10 : 5;
            for (int tick = 0; tick <= this.data.durationTicks(); tick += tickStep) {
                int tickX = geometry.tickToX(tick, this.data.durationTicks());
                boolean major = tick % 20 == 0;
                context.fill(tickX, geometry.rulerY(), tickX + 1, geometry.rulerY() + (major ? 10 : 5), major ? 0xFF9AA7B8 : 0xFF657083);
                // A tick label is drawn only if 18 pixels fit before the track's right edge, so
                // the last label is not cut off.
                if (major && tickX + 18 < geometry.trackX() + geometry.trackWidth()) {
                    DrmEditorUi.drawText(context, font, Integer.toString(tick), tickX + 2, geometry.rulerY() + 8, 0xFF9AA7B8);
                }
            }
            DrmEditorUi.enableScissor(context, renderScale(), geometry.labelX(), geometry.rowsY(),
                    geometry.scrollX() + 5, clipBottom);
            try {
                for (int i = 0; i < this.elements.size(); i++) {
                    BattlePresentationData.Element element = this.elements.get(i);
                    int rowY = geometry.rowsY() + this.timelineRows.top(i) - this.timelineScroll;
                    int rowH = this.timelineRows.height(i);
                    // Rows lying fully above the row area or below the clip bottom are skipped.
                    if (rowY + rowH <= geometry.rowsY() || rowY >= clipBottom) continue;
                    boolean selected = this.inspectorMode == InspectorMode.ELEMENT
                            && this.elementSelection.isSelected(i, this.elements.size());
                    DrmEditorUi.listCard(context, geometry.labelX(), rowY, geometry.labelWidth(), rowH, selected, false);
                    DrmLabelFlow.draw(context, font, Component.literal(element.id()
                            + "  ·  " + localizedElementType(element.type())), geometry.labelX() + 6, rowY + 5,
                            geometry.labelWidth() - 12, selected ? 0xFFFFFFFF : 0xFFD8DDE8);
                    context.fill(geometry.trackX(), rowY, geometry.trackX() + geometry.trackWidth(), rowY + rowH - 2, 0xFF171D25);
                    context.renderOutline(geometry.trackX(), rowY, geometry.trackWidth(), rowH - 2, 0xFF303A47);
                    int startX = geometry.tickToX(element.startTick(), this.data.durationTicks());
                    int endX = geometry.tickToX(element.endTick(), this.data.durationTicks());
                    int color = selected ? 0xFF477C32 : timelineColor(element.type());
                    // The bar is at least 3 pixels wide, so it stays visible and clickable even
                    // when endTick is not after startTick.
                    context.fill(startX, rowY + 3, Math.max(startX + 3, endX), rowY + rowH - 5, color);
                    context.renderOutline(startX, rowY + 3, Math.max(3, endX - startX), rowH - 8,
                            selected ? 0xFFA7FF70 : 0xFF6F8096);
                    BattlePresentationTimelineGeometry.RangeHandle hoveredHandle = geometry.rangeHandleAt(mouseX, mouseY,
                            rowY, rowH, element.startTick(), element.endTick(), this.data.durationTicks());
                    int startHandleColor = selected
                            || hoveredHandle == BattlePresentationTimelineGeometry.RangeHandle.START
                            ? 0xFFA7FF70
                            : 0xFF9AA7B8;
                    int endHandleColor = selected
                            || hoveredHandle == BattlePresentationTimelineGeometry.RangeHandle.END
                            ? 0xFFA7FF70
                            : 0xFF9AA7B8;
                    context.fill(startX - 2, rowY + 2, startX + 3, rowY + rowH - 4, startHandleColor);
                    context.fill(endX - 2, rowY + 2, endX + 3, rowY + rowH - 4, endHandleColor);
                    // The start–end text is drawn only on bars wider than 46 pixels, where it fits
                    // inside the bar.
                    if (endX - startX > 46) {
                        DrmEditorUi.drawText(context, font, element.startTick() + "–" + element.endTick(), startX + 4, rowY + 6,
                                0xFFFFFFFF);
                    }
                }
            } finally {
                DrmEditorUi.disableScissor(context);
            }
            DrmEditorScrollBar.render(context, timelineScrollMetrics(layout));
            // The playhead is drawn after the rows and the scrollbar, so it stays on top. It runs
            // from just above the ruler down to the clip bottom.
            context.fill(playheadX - 1, geometry.rulerY() - 4, playheadX + 2, clipBottom, 0xFFFFD37A);
            context.fill(playheadX - 4, geometry.rulerY() - 5, playheadX + 5, geometry.rulerY() + 1, 0xFFFFD37A);
        } finally {
            DrmEditorUi.disableScissor(context);
        }
    }

}
