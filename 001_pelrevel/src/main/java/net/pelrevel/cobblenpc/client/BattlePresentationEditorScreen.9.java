package net.pelrevel.cobblenpc.client;
import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.cobblenpc.BattlePresentationTimelineGeometry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private BattlePresentationData data;
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
    private int playhead;
    private boolean playing;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private boolean textStyleOpen;
    private boolean tutorialOpen;
    private int tutorialPage;

    private final DrmLabelList layerRows = new DrmLabelList();
    private final DrmLabelList jsonRows = new DrmLabelList();
    private final DrmLabelList imageRows = new DrmLabelList();
    private final DrmLabelRegions completeLabels = new DrmLabelRegions();
    private LabelFlowLayout.Rows timelineRows = new LabelFlowLayout.Rows(List.of(), 2);
    private int timelineScroll;
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);

    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final PresentationParticleInspector particleInspector = new PresentationParticleInspector();
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    private boolean effectPickerOpen;
    private final BattlePresentationEffectPicker effectPicker = new BattlePresentationEffectPicker(
            EFFECT_TYPES,
            type -> {
                effectPickerOpen = false;
                addElement(type);
            });
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);

    private enum ScrollDragTarget {
        NONE,
        LAYERS,
        TIMELINE,
        LOAD,
        IMAGE
    }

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

    private boolean draggingRegion;
    private int regionDragButton;
    private boolean regionDragPan;
    /**
     * -1 means no layer reorder drag is in progress.
     */
    private int dragLayerSource = -1;
    private int dragLayerDrop = -1;
    private boolean draggingCanvas;
    private boolean resizingCanvas;
    private boolean rotatingCanvas;
    private BattlePresentationRenderer.ElementGeometry resizeGeometry;
    private BattlePresentationRenderer.ElementGeometry rotationGeometry;
    private int resizeStartWidth;
    private int resizeStartHeight;
    private float rotationStartFrom;
    private float rotationStartTo;
    private float rotationPointerStart;
    private ActorTarget draggingActor;
    private ActorTarget resizingActor;
    private BattlePresentationRenderer.ActorBounds actorResizeBounds;
    private float actorResizeStartScale;
    private double actorResizeStartY;
    private boolean draggingPlayhead;
    private BattlePresentationTimelineGeometry.RangeHandle rangeDrag = BattlePresentationTimelineGeometry.RangeHandle.NONE;
    /**
     * -1 means no timeline range handle is being dragged.
     */
    private int rangeDragIndex = -1;
    private boolean resumeAfterScrub;
    private float scrubTick;
    private float dragStageX;
    private float dragStageY;
    private float actorDragOffsetX;
    private float actorDragOffsetY;
    private int textSelectionAnchor;
    private int textSelectionCursor;
    private boolean draggingTextSelection;
    private boolean draggingTextPalette;
    /**
     * 0 means no panel resize is active. 1 and 2 select the tool and inspector dividers, and any
     * other nonzero value selects the stage height.
     */
    private int resizingPanel;
    private double resizeGrab;

    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH,
            int inspectorX, int inspectorW, int timelineY, int timelineH) {}
    private record ElementHit(int index, BattlePresentationRenderer.ElementGeometry geometry) {}
    private record TextGrid(int x, int y, int width, int height, int cellWidth, int cellHeight, int columns) {}
    private record Palette(int x, int y, int width, int height) {}
    private record Modal(int x, int y, int width, int height) {}
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Every hit test below uses these editor-space coordinates, never the raw mouse values, so
        // layout numbers stay valid at any render scale.
        double ex = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double ey = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        // An open background colour picker takes every click, and its own result is returned.
        if (backgroundColorPicker.isOpen()) return backgroundColorPicker.mouseClicked(ex, ey, button, editorWidth(), editorHeight());
        // While the effect picker is open the click is always consumed; only clicks the picker
        // does not claim reach the shared widgets.
        if (effectPickerOpen) {
            if (!effectPicker.click(ex, ey, button)) clickPresentationWidgets(ex, ey, button);
            return true;
        }
        // This assignment also sets resizingPanel, which stays 0 when no divider is under a left
        // click. That 0 is what later code reads as "no panel resize".
        if (button == 0 && !regionPointerBlocked() && (resizingPanel = resizePanelAt(ex, ey)) != 0) {
            syncFields();
            Layout l = layout();
            // Stores the pointer's offset from the edge being dragged. With toolsW 120, a click at
            // x 121 gives 1; with inspectorW 160, a click at x 900 gives 1060. Any value other
            // than 1 or 2 measures against stage height.
            resizeGrab = resizingPanel == 1 ? ex - l.toolsW()
                    : resizingPanel == 2 ? ex + l.inspectorW() : ey - l.stageH();
            return true;
        }
        if (presentationScrollClick(ex, ey, button)) return true;
        if (textEditing.mouseClicked(ex, ey, button)) return true;
        if (textStyleOpen) {
            if (button == 0 && hasElementSelection()) {
                Modal modal = modal();
                // Text style modal: a grid click selects one character. With a text of length 5,
                // index 4 gives cursor 5, and index 5 is clamped to 5, leaving an empty selection.
                TextGrid grid = textGrid(modal, selected().text().length());
                Palette palette = palette(modal);
                if (inside(ex, ey, grid.x(), grid.y(), grid.width(), grid.height())) {
                    int index = textIndexAt(ex, ey, grid, selected().text().length());
                    textSelectionAnchor = index;
                    textSelectionCursor = Math.min(selected().text().length(), index + 1);
                    draggingTextSelection = true; return true;
                }
                if (inside(ex, ey, palette.x(), palette.y(), palette.width(), palette.height())) {
                    draggingTextPalette = true; applyTextPalette(ex, ey, palette); return true;
                }
                // Left clicks outside the modal are swallowed, so nothing behind it reacts. Other
                // buttons and clicks elsewhere in the modal go to the widgets.
                if (!inside(ex, ey, modal.x(), modal.y(), modal.width(), modal.height())) return true;
            }
            return clickPresentationWidgets(ex, ey, button);
        }
        if (tutorialOpen) {
            if (BattlePresentationTutorialOverlay.click(ex, ey, button)) return true;
            var geometry = BattlePresentationTutorialOverlay.geometry(editorWidth(), editorHeight());
            if (button == 0) {
                int page = BattlePresentationTutorialOverlay.pageAt(ex, ey, geometry);
                // Changing the tutorial page calls init() so the widgets are rebuilt for that
                // page.
                if (page >= 0) { tutorialPage = page; init(); return true; }
                if (!inside(ex, ey, geometry.x(), geometry.y(), geometry.width(), geometry.height())) return true;
            }
            return clickPresentationWidgets(ex, ey, button);
        }
        if (completeLabels.click(ex, ey, button)) return true;
        if (button == 0 && imagePickerOpen) {
            // Rows are configured before hit testing so they match the current layout and filter.
            configureImageRows();
            if (imageRows.click(ex, ey, button)) return true;
            int at = imageRows.at(ex, ey); List<String> values = filteredImageAssets();
            // The row index is checked against the filtered list, because the visible rows come
            // from that list.
            if (at >= 0 && at < values.size()) { chooseImageEntry(values.get(at)); return true; }
            Modal m = modal();
            if (!inside(ex, ey, m.x(), m.y(), m.width(), m.height())) return true;
            return clickPresentationWidgets(ex, ey, button);
        }
        if (button == 0 && loadOpen) {
            configureJsonRows();
            if (jsonRows.click(ex, ey, button)) return true;
            int at = jsonRows.at(ex, ey);
            if (at >= 0) { selectJsonEntry(at); return true; }
            Modal m = modal();
            if (!inside(ex, ey, m.x(), m.y(), m.width(), m.height())) return true;
            return clickPresentationWidgets(ex, ey, button);
        }
        // Only clicks outside the save-as modal are swallowed here. Clicks inside continue, and
        // the left-button canvas block below skips itself while save-as is open.
        if (button == 0 && saveAsOpen) {
            Modal m = modal();
            if (!inside(ex, ey, m.x(), m.y(), m.width(), m.height())) return true;
        }

        // In region mode, right or middle drag always pans. A left drag pans only when shift is
        // held.
        if ((button == 1 || button == 2) && inspectorMode == InspectorMode.REGION
                && !regionPointerBlocked() && data.stageBackground().region().present()) {
            Layout regionLayout = layout();
            // This stage rectangle must match the one used for left clicks further down.
            if (inside(ex, ey, regionLayout.stageX() + 8, 78, regionLayout.stageW() - 16, regionLayout.stageH() - 28)) {
                syncFields(); draggingRegion = true; regionDragButton = button; regionDragPan = true; playing = false; stopAudioPreview(); setFocused(null); return true;
            }
        }
        if (inspectorMode == InspectorMode.PARTICLES && !regionPointerBlocked() && particleInspector.clickList(ex, ey, button)) return true;
        if (button == 0 && !loadOpen && !saveAsOpen && !imagePickerOpen) {
            Layout l = layout();
            int layerX = l.toolsX() + 10;
            int layerW = l.toolsW() - 20;
            configureLayerRows();
            if (layerRows.click(ex, ey, button)) return true;
            int layerAt = layerRows.at(ex, ey);
            // In particle mode a layer row click does not change the selection. Otherwise source
            // and drop both start on the clicked row, ready for a reorder drag.
            if (inspectorMode != InspectorMode.PARTICLES && layerAt >= 0) {
                syncFields(); inspectorMode = InspectorMode.ELEMENT; dragLayerSource = dragLayerDrop = layerAt;
                selectElement(layerAt, true); init(); return true;
            }
            layerScrollMetrics(l);
            layerListY();
            if (inside(ex, ey, l.stageX() + 8, 78, l.stageW() - 16, l.stageH() - 28)) {
                Minecraft client = Minecraft.getInstance();
                syncFields();
                if (inspectorMode == InspectorMode.REGION && data.stageBackground().region().present()) {
                    // Region mode: a canvas click starts a region drag instead of selecting what sits underneath.
                    if (!regionPointerBlocked()) { draggingRegion = true; regionDragButton = 0; regionDragPan = hasShiftDown(); playing = false; stopAudioPreview(); setFocused(null); return true; }
                }
                // Canvas hit order matters where shapes overlap: actor resize handle, element
                // rotation handle, element resize handle, actor body, element body, then empty
                // stage. Handles come before bodies so a handle drawn over a body still wins.
                ActorTarget actorResizeTarget = actorResizeHandleAt(ex, ey, l, client);
                if (actorResizeTarget != null) {
                    actorTarget = actorResizeTarget;
                    resizingActor = actorResizeTarget;
                    actorResizeBounds = actorBounds(actorResizeTarget, l, client);
                    actorResizeStartScale = selectedActor().scale();
                    actorResizeStartY = ey;
                    playing = false;
                    return true;
                }
                BattlePresentationRenderer.ElementGeometry selectedGeometry = hasElementSelection()
                        ? elementGeometry(elementSelection.selectedIndex(), l) : null;
                if (inspectorMode == InspectorMode.ELEMENT && selectedGeometry != null
                        && selectedGeometry.rotationHandle(ex, ey)) {
                    BattlePresentationData.Element element = selected();
                    rotationGeometry = selectedGeometry;
                    // Both keyframe rotations and the starting pointer angle are captured as the
                    // baseline for this rotation gesture.
                    rotationStartFrom = element.from().rotation();
                    rotationStartTo = element.to().rotation();
                    rotationPointerStart = pointerAngle(selectedGeometry, ex, ey);
                    rotatingCanvas = true;
                    playing = false;
                    return true;
                }
                if (inspectorMode == InspectorMode.ELEMENT && selectedGeometry != null && selectedGeometry.resizeHandle(ex, ey)) {
                    resizeGeometry = selectedGeometry;
                    resizeStartWidth = selected().width();
                    resizeStartHeight = selected().height();
                    resizingCanvas = true;
                    playing = false;
                    return true;
                }
                ActorTarget hitActor = actorAt(ex, ey, l, client);
                if (hitActor != null) {
                    actorTarget = hitActor;
                    inspectorMode = InspectorMode.ACTORS;
                    float[] stage = editorToStage(ex, ey, l);
                    BattlePresentationData.Actor actor = selectedActor();
                    // Keeps the pointer's offset from the actor, so the actor does not jump to the
                    // pointer. A pointer at stage x 50 on an actor at x 40 keeps 10.
                    actorDragOffsetX = stage[0] - actor.x();
                    actorDragOffsetY = stage[1] - actor.y();
                    draggingActor = hitActor;
                    init();
                    return true;
                }
                ElementHit hitElement = elementAt(ex, ey, l);
                if (hitElement != null) {
                    inspectorMode = InspectorMode.ELEMENT;
                    selectElement(hitElement.index(), true);
                    float[] stage = editorToStage(ex, ey, l);
                    BattlePresentationData.Element e = selected();
                    // Element drags are measured against the "to" keyframe position, not "from".
                    dragStageX = stage[0] - e.to().x();
                    dragStageY = stage[1] - e.to().y();
                    draggingCanvas = true;
                    init();
                    return true;
                }
                // A click on empty stage clears the canvas selection and still consumes the click.
                clearCanvasSelection();
                init();
                return true;
            }
            BattlePresentationTimelineGeometry timeline = timelineGeometry(l);
            DrmEditorScrollBar.Metrics timelineScrollbar = timelineScrollMetrics(l);
            // The timeline scrollbar is tested before the rows it overlaps.
            if (timelineScrollbar.containsTrack(ex, ey)) {
                beginScrollDrag(ScrollDragTarget.TIMELINE, timelineScrollbar, ey);
                return true;
            }
            measureTimeline(l);
            timelineHeight(l);
            if (!elements.isEmpty() && inside(ex, ey, timeline.trackX(), timeline.rowsY(),
                    timeline.trackWidth(), timelineHeight(l))) {
                int index = timelineAt(l, ex, ey);
                if (index >= 0 && index < elements.size()) {
                    // Converts the row's layout top into screen space. rowsY 300, top 40 and
                    // scroll 20 give 320.
                    int rowY = timeline.rowsY() + timelineRows.top(index) - timelineScroll;
                    int rowH = timelineRows.height(index);
                    BattlePresentationData.Element element = elements.get(index);
                    BattlePresentationTimelineGeometry.RangeHandle handle = timeline.rangeHandleAt(
                            ex, ey, rowY, rowH, element.startTick(), element.endTick(), data.durationTicks());
                    if (handle != BattlePresentationTimelineGeometry.RangeHandle.NONE) {
                        syncFields();
                        inspectorMode = InspectorMode.ELEMENT;
                        selectElement(index, false);
                        rangeDrag = handle;
                        rangeDragIndex = index;
                        playing = false;
                        stopAudioPreview();
                        init();
                        return true;
                    }
                }
            }
            // Playhead hits are clipped 2 pixels above the timeline panel's bottom edge.
            int timelineClipBottom = l.timelineY() + l.timelineH() - 2;
            if (timeline.containsPlayhead(ex, ey, timelineTick(), data.durationTicks(), timelineClipBottom)
                    || timeline.containsRuler(ex, ey)) {
                // Remembers whether playback was running, then pauses it while scrubbing. The
                // scrub starts at the current playhead.
                resumeAfterScrub = playing;
                draggingPlayhead = true;
                scrubTick = playhead;
                playing = false;
                stopAudioPreview();
                seekPlayhead(ex, timeline);
                return true;
            }
            // Any click in the label and track area is consumed, even below the last row, where
            // nothing gets selected.
            if (!elements.isEmpty() && inside(ex, ey, timeline.labelX(), timeline.rowsY(),
                    timeline.labelWidth() + timeline.trackWidth(), timelineHeight(l))) {
                int index = timelineAt(l, ex, ey);
                if (index >= 0 && index < elements.size()) {
                    syncFields();
                    inspectorMode = InspectorMode.ELEMENT;
                    selectElement(index, false);
                    init();
                }
                return true;
            }
        }
        // All remaining clicks, including right and middle clicks outside region panning, go to
        // the ordinary widgets.
        return clickPresentationWidgets(ex, ey, button);
    }
}
