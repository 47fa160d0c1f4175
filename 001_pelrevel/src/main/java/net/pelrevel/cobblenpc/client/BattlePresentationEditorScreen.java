package net.pelrevel.cobblenpc.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {

    private enum ImageTarget {
        ELEMENT,
        BACKGROUND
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

    private enum InspectorTab {
        LAYOUT("layout"),
        CONTENT("content"),
        ANIMATION("animation"),
        GECKO("gecko");

        final String key;

        InspectorTab(String key) {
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

    private enum ActorTab {
        TRANSFORM("transform"),
        POSE("pose"),
        ANIMATION("animation"),
        GECKO("gecko");

        final String key;

        ActorTab(String key) {
            this.key = key;
        }
    }

    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH, int inspectorX, int inspectorW,
            int timelineY, int timelineH) {}

    /**
     * y is mutable because the flow rewrites it on each layout pass. x and width stay fixed.
     */
    private static final class InspectorLabel {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorLabel(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }
    }

    /**
     * Same shape as InspectorLabel, but captured and placed at its own y with no 6 px offset.
     */
    private static final class InspectorHeader {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorHeader(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }
    }

    private final int previewTargetEntityId;
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final List<InspectorLabel> inspectorLabels = new ArrayList<>();
    private final List<InspectorHeader> inspectorHeaders = new ArrayList<>();
    private final List<String> serverEntries = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();

    private BattlePresentationData data;
    private int playhead;
    private boolean playing;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private ImageTarget imagePickerTarget = ImageTarget.ELEMENT;
    private boolean textStyleOpen;
    private boolean tutorialOpen;
    private int tutorialPage;
    private boolean listRequested;
    private int selectedJson;
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();

    private record PresentationPart(Object value, String owner, int y, int nominal, int measured) {}

    private record PresentationHover(
            AbstractWidget widget,
            Supplier<Component> title,
            Supplier<Component> body
    ) {}

    private record PresentationClip(int x, int y, int width, int height) {
        /**
         * Half-open bounds: the right and bottom edges are outside.
         */
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    private final List<PresentationPart> presentationParts = new ArrayList<>();
    private final IdentityHashMap<AbstractWidget, String> presentationWidgets = new IdentityHashMap<>();
    private final List<PresentationHover> presentationHovers = new ArrayList<>();
    private int inspectorScroll;
    private int inspectorContentHeight;
    private int toolsScroll;
    private int toolsContentHeight;
    private int measuredLayerY;
    private int toolsViewportHeight;
    private int measuredRegionHintY = 279;
    private int measuredActorHintY = 324;
    private int measuredToolsHeaderY = 230;
    private String formDragOwner = "";
    private int formGrab;

    /**
     * The visible viewport of a scroll column. Both columns start at y 74 and are inset 8 px on
     * each side. Height is at least 1, so clip and scroll math never get a zero or negative size.
     */
    private PresentationClip presentationClip(String owner) {
        Layout l = layout();
        return owner.equals("tools")
                ? new PresentationClip(
                l.toolsX() + 8,
                74,
                l.toolsW() - 16,
                Math.max(1, toolsViewportHeight)
        )
                : new PresentationClip(
                l.inspectorX() + 8,
                74,
                l.inspectorW() - 16,
                Math.max(1, editorHeight() - 96)
        );
    }

    /**
     * Clears the widget's own tooltip so only the hover-text controller shows text for it. Widgets
     * whose message counts as a find control get no hover.
     */
    private void addPresentationHover(AbstractWidget widget, Supplier<Component> title, Supplier<Component> body) {
        if (EditorControlStyle.isFind(widget.getMessage().getString())) return;
        widget.setTooltip(null);
        presentationHovers.add(new PresentationHover(widget, title, body));
    }

    /**
     * Hover regions are cut to the owning column's viewport, and dropped when nothing is left, so
     * scrolled-away controls show no text. Widgets without an owner keep their full bounds.
     */
    private void refreshPresentationHovers() {
        partyHover.clearRegions();
        for (PresentationHover hover : presentationHovers) {
            AbstractWidget w = hover.widget();
            String owner = presentationWidgets.get(w);
            int x = w.getX();
            int y = w.getY();
            int right = x + w.getWidth();
            int bottom = y + w.getHeight();
            if (owner != null) {
                PresentationClip clip = presentationClip(owner);
                x = Math.max(x, clip.x());
                y = Math.max(y, clip.y());
                right = Math.min(right, clip.x() + clip.width());
                bottom = Math.min(bottom, clip.y() + clip.height());
            }
            if (right > x && bottom > y) {
                partyHover.addRegion(x, y, right - x, bottom - y,
                        () -> hover.title().get().getString(),
                        () -> hover.body().get().getString());
            }
        }
    }

    private String regionHint() {
        // A pending capture status message replaces the default hint text.
        return regionCaptureStatus.isBlank()
                ? tr(data.stageBackground().region().present()
                         && data.stageBackground().region().source() == null
                         ? "screen.cobble_npc.presentation.region.source_missing"
                         : "screen.cobble_npc.presentation.region.capture_limit")
                .getString()
                : regionCaptureStatus;
    }

    private boolean supportsBodyPose(BattlePresentationData.Actor actor) {
        return BattlePresentationActorModel.supportsBodyPose(actor,
                actorEntity(actorTarget, Minecraft.getInstance()));
    }

    private Component actorHint() {
        BattlePresentationActorModel.Kind kind = BattlePresentationActorModel.kind(
                actorEntity(actorTarget, Minecraft.getInstance()));
        // && binds tighter than ||, so the body-pose check applies only to OTHER. GECKO and BBS
        // always get the foreign hint.
        if (kind == BattlePresentationActorModel.Kind.GECKO
                || kind == BattlePresentationActorModel.Kind.BBS
                || kind == BattlePresentationActorModel.Kind.OTHER
                && selectedActor().supportsBodyPose()) {
            return tr("screen.cobble_npc.presentation.actor.pose.foreign_hint");
        }
        return tr("auto".equals(selectedActor().modelType())
                ? "screen.cobble_npc.presentation.actor.pose.auto_hint"
                : "screen.cobble_npc.presentation.actor.pose.pokemon_hint");
    }

    /**
     * Rebuilds the scrollable parts from the current children. Widgets above y 74 are left out, as
     * are those whose class name contains "FocusWidget" and those outside both column x ranges. In
     * PARTICLES mode the inspector column is skipped entirely.
     */
    private void capturePresentationForms() {
        presentationParts.clear();
        presentationWidgets.clear();
        Layout l = layout();
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget
                    && widget.getY() >= 74
                    && !widget.getClass().getName().contains("FocusWidget")) {
                String owner = widget.getX() >= l.inspectorX() ? "inspector"
                        : widget.getX() >= l.toolsX() && widget.getX() < l.toolsX() + l.toolsW()
                        ? "tools" : "";
                if (!owner.isBlank() && (inspectorMode != InspectorMode.PARTICLES || !owner.equals("inspector"))) {
                    // Buttons count as 20 px nominal whatever their current height, so growth from
                    // an earlier pass is not treated as designed spacing.
                    int nominal = widget instanceof Button ? 20 : widget.getHeight();
                    int height = widget.getHeight();
                    height = Math.max(height, DrmEditorUi.controlHeight(widget));
                    // Widget heights only ever grow here, to at least the height their label
                    // needs.
                    widget.setHeight(height);
                    presentationWidgets.put(widget, owner);
                    presentationParts.add(new PresentationPart(widget, owner, widget.getY(), nominal,
                            height));
                }
            }
        }
        if (inspectorMode != InspectorMode.PARTICLES) {
            for (InspectorLabel label : inspectorLabels) {
                presentationParts.add(new PresentationPart(label, "inspector", label.y() - 6, 18,
                        Math.max(18, DrmLabelFlow.height(font, tr(label.key()), label.width()) + 8)));
            }
            for (InspectorHeader header : inspectorHeaders) {
                presentationParts.add(new PresentationPart(header, "inspector", header.y(), 12,
                        Math.max(12,
                                DrmLabelFlow.height(font, tr(header.key()), header.width()) + 6)));
            }
            if (inspectorMode == InspectorMode.REGION) {
                // These fixed source y values (279, 324, 230) match the initial measured*Y fields,
                // so hints have a position before the first flow runs.
                presentationParts.add(new PresentationPart("regionHint", "inspector", 279, 32,
                        DrmLabelFlow.height(font, Component.literal(regionHint()), l.inspectorW() - 20)
                                + 8));
            }
            if (inspectorMode == InspectorMode.ACTORS
                    && actorTab == ActorTab.POSE
                    && !supportsBodyPose(selectedActor())
                    && !BattlePresentationPokemonMotion.supports(
                    actorEntity(actorTarget, Minecraft.getInstance()))) {
                presentationParts.add(new PresentationPart("actorHint", "inspector", 324, 18,
                        DrmLabelFlow.height(font, actorHint(), l.inspectorW() - 20) + 8));
            }
        }
        if (inspectorMode == InspectorMode.ELEMENT) {
            presentationParts.add(new PresentationPart("toolsHeader", "tools", 230, 10,
                    DrmLabelFlow.height(font,
                            tr("screen.cobble_npc.presentation.section.element"),
                            l.toolsW() - 20) + 6));
        }
        // The flow must run after every part is collected, because band anchors depend on all
        // widget rows at once.
        applyPresentationFlow();
        configureLayerRows();
    }

    /**
     * Lays out each scroll area ("tools", then "inspector") as vertical bands. Each band keeps its
     * own designed offsets but is pushed down by however much earlier bands grew past their
     * nominal height. For example, a band at source y 80 holding a button with nominal 20 and
     * measured 28 ends at source 100 and drawn 108. The next band at source 104 then starts at 108
     * + (104 - 100) = 112.
     */
    private void applyPresentationFlow() {
        for (String owner : List.of("tools", "inspector")) {
            List<PresentationPart> parts = presentationParts.stream()
                    .filter(part -> part.owner().equals(owner)).toList();
            if (parts.isEmpty()) continue;
            List<Integer> nativeAnchors = parts.stream()
                    .filter(part -> part.value() instanceof AbstractWidget)
                    .map(PresentationPart::y).distinct().sorted().toList();
            HashMap<Integer, Integer> canonicalAnchors = new HashMap<>();
            int canonical = Integer.MIN_VALUE;
            for (int source : nativeAnchors) {
                // Widget rows less than 5 px below the first row of a run join that run's anchor,
                // so slightly offset controls share a band. The distance is measured from the
                // run's first y, not the previous one: 80, 83, 86 map to 80, 80, 86.
                if (canonical == Integer.MIN_VALUE || source - canonical > 4) canonical = source;
                canonicalAnchors.put(source, canonical);
            }
            TreeMap<Integer, List<PresentationPart>> bands = new TreeMap<>();
            for (PresentationPart part : parts) {
                int anchor = canonicalAnchors.getOrDefault(part.y(), part.y());
                if (part.value() instanceof InspectorLabel) {
                    // A label moves into the band of the closest widget, but only when that
                    // widget's y is less than 9 px away. On a tie, the first widget found wins.
                    // Otherwise the label keeps its own band.
                    int nearest = 9;
                    for (PresentationPart other : parts) {
                        if (other.value() instanceof AbstractWidget) {
                            int distance = Math.abs(other.y() - part.y());
                            if (distance < nearest) {
                                nearest = distance;
                                anchor = canonicalAnchors.getOrDefault(other.y(), other.y());
                            }
                        }
                    }
                }
                bands.computeIfAbsent(anchor, k -> new ArrayList<>()).add(part);
            }
            IdentityHashMap<Object, Integer> positions = new IdentityHashMap<>();
            int previousSource = Integer.MIN_VALUE;
            int previousBottom = 74;
            int bottom = 74;
            for (var band : bands.entrySet()) {
                int source = band.getKey();
                int sourceBottom = source;
                // The first band stays at its source y. Later bands never start above the previous
                // band's drawn end, because negative gaps are treated as 0.
                int top = previousSource == Integer.MIN_VALUE ? source
                        : previousBottom + Math.max(0, source - previousSource);
                int end = top;
                for (PresentationPart part : band.getValue()) {
                    int y = top + part.y() - source;
                    positions.put(part.value(), y);
                    // The next gap is measured from the band's nominal bottom, so only growth
                    // beyond the nominal height pushes later bands down.
                    sourceBottom = Math.max(sourceBottom, part.y() + part.nominal());
                    end = Math.max(end, y + part.measured());
                }
                previousSource = sourceBottom;
                previousBottom = end;
                bottom = Math.max(bottom, end);
            }
            // Adds 8 px bottom padding below the lowest drawn part. The result is at least 1, so
            // scroll metrics never see zero content.
            int content = Math.max(1, bottom - 74 + 8);
            int scroll;
            if (owner.equals("tools")) {
                toolsContentHeight = content;
                // The tools viewport shrinks to its content when short. Otherwise it is at least
                // 96 px, and the screen height less 202 px when that is larger. The layer list is
                // placed 26 px below it, which is why configureLayerRows must run after this flow.
                toolsViewportHeight = Math.min(content,
                        Math.max(96, editorHeight() - 74 - 128));
                // Scroll is re-clamped on every flow, so shrinking content or a smaller window
                // cannot leave the offset past the end.
                toolsScroll = clamp(toolsScroll, 0, Math.max(0, content - toolsViewportHeight));
                scroll = toolsScroll;
                measuredLayerY = 74 + toolsViewportHeight + 26;
            } else {
                inspectorContentHeight = content;
                inspectorScroll = clamp(inspectorScroll, 0,
                        Math.max(0, content - presentationClip(owner).height()));
                scroll = inspectorScroll;
            }
            for (PresentationPart part : parts) {
                int y = positions.get(part.value()) - scroll;
                if (part.value() instanceof AbstractWidget widget) {
                    widget.setY(y);
                } else if (part.value() instanceof InspectorLabel label) {
                    // Labels were captured at y - 6, so 6 is added back to get the label's own y.
                    label.y = y + 6;
                } else if (part.value() instanceof InspectorHeader header) {
                    header.y = y;
                } else if (part.value().equals("regionHint")) {
                    measuredRegionHintY = y;
                } else if (part.value().equals("actorHint")) {
                    measuredActorHintY = y;
                } else if (part.value().equals("toolsHeader")) {
                    measuredToolsHeaderY = y;
                }
            }
        }
        refreshPresentationHovers();
    }

    private DrmEditorScrollBar.Metrics presentationScrollMetrics(String owner) {
        PresentationClip clip = presentationClip(owner);
        return DrmEditorScrollBar.metrics(clip.x() + clip.width() - 5, clip.y(), 5,
                clip.height(), owner.equals("tools") ? toolsContentHeight : inspectorContentHeight,
                clip.height(), owner.equals("tools") ? toolsScroll : inspectorScroll);
    }

    private void drawPresentationScrollbars(GuiGraphics context) {
        if (regionPointerBlocked()) return;
        DrmEditorScrollBar.render(context, presentationScrollMetrics("tools"));
        if (inspectorMode != InspectorMode.PARTICLES) {
            DrmEditorScrollBar.render(context, presentationScrollMetrics("inspector"));
        }
    }

    private boolean presentationScrollClick(double x, double y, int button) {
        if (button != 0 || regionPointerBlocked()) {
            return false;
        }
        for (String owner : List.of("tools", "inspector")) {
            if (owner.equals("inspector") && inspectorMode == InspectorMode.PARTICLES) continue;
            DrmEditorScrollBar.Metrics bar = presentationScrollMetrics(owner);
            if (bar.maxScroll() > 0 && bar.containsTrack(x, y)) {
                formDragOwner = owner;
                // Grabbing the thumb keeps the pointer's offset within it. Clicking elsewhere on
                // the track centres the thumb on the pointer. Either way the drag is applied at
                // once.
                formGrab = bar.containsThumb(x, y) ? (int) y - bar.thumbY() : bar.thumbHeight() / 2;
                presentationScrollDrag(y);
                return true;
            }
        }
        return false;
    }

    private void presentationScrollDrag(double y) {
        // Does nothing unless a scrollbar drag was started by presentationScrollClick.
        if (formDragOwner.isBlank()) return;
        int value = DrmEditorScrollBar.scrollFromMouse(
                presentationScrollMetrics(formDragOwner), y, formGrab);
        if (formDragOwner.equals("tools")) toolsScroll = value;
        else inspectorScroll = value;
        applyPresentationFlow();
    }

    private boolean presentationScrollWheel(double x, double y, double amount) {
        if (regionPointerBlocked()) return false;
        for (String owner : List.of("tools", "inspector")) {
            if ((!owner.equals("inspector") || inspectorMode != InspectorMode.PARTICLES)
                    && presentationClip(owner).contains(x, y)) {
                DrmEditorScrollBar.Metrics bar = presentationScrollMetrics(owner);
                // Each wheel step moves 30 px. A positive amount scrolls toward the top. The value
                // is clamped to the bar's range.
                int value = clamp((owner.equals("tools") ? toolsScroll : inspectorScroll)
                        - (int) Math.round(amount * 30.0), 0, bar.maxScroll());
                if (owner.equals("tools")) toolsScroll = value;
                else inspectorScroll = value;
                applyPresentationFlow();
                return true;
            }
        }
        return false;
    }

    private boolean presentationKey(int key, int scan, int modifiers) {
        // The superclass handles the key first, so focus has already moved when the focused widget
        // is scrolled into view.
        boolean handled = super.keyPressed(key, scan, modifiers);
        if (!regionPointerBlocked()
                && getFocused() instanceof AbstractWidget widget) {
            String owner = presentationWidgets.get(widget);
            if (owner != null) {
                PresentationClip clip = presentationClip(owner);
                // delta is negative when the widget is above the viewport, positive by the
                // overflow when it extends below, and 0 when fully visible.
                int delta = widget.getY() < clip.y()
                        ? widget.getY() - clip.y()
                        : widget.getY() + widget.getHeight() > clip.y() + clip.height()
                        ? widget.getY() + widget.getHeight() - clip.y() - clip.height() : 0;
                int current = owner.equals("tools") ? toolsScroll : inspectorScroll;
                int next = clamp(current + delta, 0,
                        presentationScrollMetrics(owner).maxScroll());
                if (owner.equals("tools")) toolsScroll = next;
                else inspectorScroll = next;
                applyPresentationFlow();
            }
        }
        return handled;
    }

    private boolean clickPresentationWidgets(double x, double y, int button) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                String owner = presentationWidgets.get(widget);
                // Clicks outside a column's viewport skip that column's widgets, so scrolled-out
                // controls cannot be hit. When the region pointer is blocked, this clip test is
                // not applied.
                if (owner != null
                        && !regionPointerBlocked()
                        && !presentationClip(owner).contains(x, y)) {
                    continue;
                }
            }
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                // Dragging is only started for the left button.
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    private void renderPresentationWidgets(GuiGraphics context, int mx, int my, float delta) {
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable drawable) {
                String owner = child instanceof AbstractWidget widget
                        ? presentationWidgets.get(widget) : null;
                if (owner != null && !regionPointerBlocked()) {
                    PresentationClip clip = presentationClip(owner);
                    DrmLabelFlow.clip(context, clip.x(), clip.y(), clip.width(), clip.height());
                    // The clip is always ended, even if a widget's render throws, so later drawing
                    // is not left clipped.
                    try {
                        drawable.render(context, mx, my, delta);
                    } finally {
                        DrmLabelFlow.endClip(context);
                    }
                } else {
                    drawable.render(context, mx, my, delta);
                }
            }
        }
    }

    private final DrmLabelList layerRows = new DrmLabelList();
    private final DrmLabelList jsonRows = new DrmLabelList();
    private final DrmLabelList imageRows = new DrmLabelList();
    private final DrmLabelRegions completeLabels = new DrmLabelRegions();
    private LabelFlowLayout.Rows timelineRows = new LabelFlowLayout.Rows(List.of(), 2);
    private int glyphScroll;
    private int jsonScroll;
    private int layerScroll;
    private int timelineScroll;
    private int imageScroll;
    private int imagePage;
    private String imageSearch = "";
    private final CobbleCatalogFolder imageFolders = new CobbleCatalogFolder();
    private final Set<String> imageCatalog = new LinkedHashSet<>();
    private int imageCatalogPage;
    private boolean imageCatalogLoading;
    private boolean imageRowsDirty;
    /**
     * Starts as an empty page until the image catalog returns results.
     */
    private BattlePresentationImageAssets.Page imageSnapshot =
            new BattlePresentationImageAssets.Page(List.of(), 0, true);
    private Button imagePrevious;
    private Button imageNext;
    private String currentPath = "";
    private String status = "";
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    private String regionCaptureStatus = "";
    private boolean regionCaptureError;
    private InspectorTab inspectorTab = InspectorTab.LAYOUT;
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final PresentationParticleInspector particleInspector =
            new PresentationParticleInspector();
    private final PresentationCuePlayer cuePlayer = new PresentationCuePlayer();
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    private int actorSlot = -1;
    private final EditorHoverTextController partyHover = new EditorHoverTextController();
    private boolean effectPickerOpen;
    /**
     * EFFECT_TYPES is static, so it is set before this instance field runs even though it is
     * declared below. Choosing an effect closes the picker before adding the element.
     */
    private final BattlePresentationEffectPicker effectPicker = new BattlePresentationEffectPicker(
            EFFECT_TYPES, type -> {
                effectPickerOpen = false;
                addElement(type);
            });
    private static final String[] EFFECT_TYPES = {
            "raster_warp", "vs_ribbon", "iris_shutter", "versus_mark", "spotlight_fan",
            "aura_rings", "arena_depth", "wild_meadow", "wild_grass", "rift_sky",
            "ground_shadow", "light_sweep", "dust_motes", "block_fragments",
            "volcanic_eruption", "sky_vortex", "psychic_orbit", "lunar_radiance",
            "ground_shockwave", "bw_duel", "bw_leader", "bw_legend", "wild_field",
            "wild_wind", "wild_embers", "wild_water", "wild_lightning", "wild_crystals",
            "wild_stones", "wild_mist", "speed_lines", "impact_burst"
    };
    private final EditBox[] actorAnimationFields = new EditBox[9];
    private final BattlePresentationPartyModels partyPreview =
            new BattlePresentationPartyModels("{}", true);
    private ActorTab actorTab = ActorTab.TRANSFORM;
    private PosePart posePart = PosePart.RIGHT_ARM;
    private BattlePresentationData previewData;
    /**
     * Sample text for the preview, translated once when the screen is built.
     */
    private final Map<String, String> previewBindings =
            Map.of("player_name", Component.translatable("screen.cobble_npc.presentation.preview.player").getString(),
                    "opponent_name", Component.translatable("screen.cobble_npc.presentation.preview.opponent").getString(),
                    "pokemon_name", Component.translatable("screen.cobble_npc.presentation.preview.pokemon_sample_name").getString(), "party_slot", "6",
                    "remaining_pokemon", "1");

    private EditBox searchField;
    private EditBox saveNameField;
    private EditBox durationField;
    private EditBox nameField;
    private EditBox idField;
    private EditBox xField;
    private EditBox yField;
    private EditBox wField;
    private EditBox hField;

}
