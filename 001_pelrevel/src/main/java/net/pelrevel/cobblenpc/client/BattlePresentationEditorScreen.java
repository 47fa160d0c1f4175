/*
 * Runs an in-game editor for battle presentations: a tools column with mode buttons, add buttons
 * and a layer list, a stage preview with a timeline under it, and an inspector column of fields
 * for the chosen mode. Editing keeps one immutable BattlePresentationData plus a working copy of
 * its elements. Nearly every action first calls syncFields to fold the open fields' text back into
 * that data, then changes the data, then calls init to rebuild every widget from it. After each
 * build, capturePresentationForms measures the tools and inspector widgets and reflows them into
 * scrollable columns. Popups are flags that init, the input handlers and renderEditor check in the
 * same order, and files are listed, loaded and saved through server JSON requests whose answers
 * come back through the receive callbacks.
 */
package net.pelrevel.cobblenpc.client;
import org.lwjgl.glfw.GLFW;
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
import java.util.Locale;
import net.pelrevel.cobblenpc.BattlePresentationTimelineGeometry;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import java.util.Arrays;
import net.pelrevel.cobblenpc.BattlePresentationTextStyles;
import net.pelrevel.cobblenpc.PresentationParticles;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import java.nio.charset.StandardCharsets;
import net.pelrevel.cobblenpc.BattlePresentationRegion;
import net.pelrevel.cobblenpc.BattlePresentationRegionFraming;
import net.minecraft.core.BlockPos;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.world.entity.Entity;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import java.util.HashSet;
import net.minecraft.world.item.ItemStack;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import java.util.function.BooleanSupplier;
import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;

/**
 * The receive callbacks act only on answers of kind "cobble_npc:battle_presentation" and return at
 * once for any other kind.
 */
final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {

    /**
     * Chooses where a picked image goes. ELEMENT writes the selected element's image and crop
     * source size, and BACKGROUND writes the stage background's; applySelectedImage branches on
     * it.
     */
    private enum ImageTarget {ELEMENT, BACKGROUND}

    /**
     * The tool buttons are made from values() in declaration order, one every 24 px from y 80, and
     * key completes the translation key screen.cobble_npc.presentation.mode.<key>. Reordering the
     * constants reorders the buttons.
     */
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

    /**
     * Pages of the element inspector. addInspector splits the inspector width into one tab per
     * constant with 4 px gaps, and key completes the tab label's translation key.
     */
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

    /**
     * OPPONENT maps to true and PLAYER to false in every slot, withSlot and party model lookup in
     * this screen.
     */
    private enum ActorTarget {
        PLAYER("player"),
        OPPONENT("opponent");

        final String key;

        ActorTarget(String key) {
            this.key = key;
        }
    }

    /**
     * Pages of the actor inspector. The tab row divides the inspector width into four with 6 px
     * gaps between them.
     */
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

    /**
     * Panel rectangles in editor coordinates, recomputed by layout() on every call from the editor
     * size and the dragged panel sizes. inspectorX and timelineY are derived from the other
     * values, not stored separately.
     */
    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH, int inspectorX, int inspectorW,
            int timelineY, int timelineH) {}

    /**
     * y stays mutable because applyPresentationFlow moves the label when rows above it grow or the
     * inspector scrolls. The stored y is 6 px below the field's top: capture subtracts the 6 to
     * compare it with widget rows, and the flow adds it back.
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
     * Same shape as InspectorLabel, but y is the text top itself, with no 6 px offset, and the
     * flow gives it a nominal height of 12.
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
    /**
     * Id of a world entity to preview as the opponent. Any negative value means none:
     * previewTarget then returns null, and the Editors button goes to the local editor select
     * screen.
     */
    private final int previewTargetEntityId;
    /**
     * Working, reorderable copy of data.elements(). Edits land here first. Snapshots built with
     * List.copyOf(elements) carry them into data, and syncFields refills this list from data
     * afterwards.
     */
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    /**
     * Both lists are cleared at the start of addInspector and refilled as the inspector is built.
     * They are then moved by the flow and drawn by drawLabels.
     */
    private final List<InspectorLabel> inspectorLabels = new ArrayList<>();
    private final List<InspectorHeader> inspectorHeaders = new ArrayList<>();
    /**
     * Sorted paths from the last server list answer. filteredEntries views them through the JSON
     * folder browser and the search text.
     */
    private final List<String> serverEntries = new ArrayList<>();
    /**
     * Tracks two indices: the selected element, and the element the open inspector fields belong
     * to. syncFields writes back to the second even when the selection has moved.
     */
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();

    /**
     * The committed presentation. It is an immutable record, so every edit replaces the whole
     * value and clears previewData so that the preview is rebuilt.
     */
    private BattlePresentationData data;
    /**
     * Current timeline tick. It advances once per client tick while playing, and syncFields keeps
     * it within 0..durationTicks.
     */
    private int playhead;
    private boolean playing;
    /**
     * Each popup flag below makes init build only that popup's widgets. The exceptions are
     * loadOpen and saveAsOpen, which build the editor and then disable it behind the modal.
     * regionPointerBlocked and the input handlers read the same flags.
     */
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private ImageTarget imagePickerTarget = ImageTarget.ELEMENT;
    private boolean textStyleOpen;
    private boolean tutorialOpen;
    private int tutorialPage;
    /**
     * Stops requestList from asking the server twice. The Load button and a successful save clear
     * it, so the next load overlay fetches a fresh list.
     */
    private boolean listRequested;
    /**
     * Index into filteredEntries of the highlighted file; loadSelected clamps it before use.
     */
    private int selectedJson;
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();

    /**
     * One item taking part in the column flow. value is a widget, an InspectorLabel, an
     * InspectorHeader, or one of the marker strings regionHint, actorHint and toolsHeader. y is
     * where init placed it, nominal is the height that placement assumed, and measured is the
     * height it really needs after wrapping.
     */
    private record PresentationPart(Object value, String owner, int y, int nominal, int measured) {}

    private record PresentationHover(
            AbstractWidget widget,
            Supplier<Component> title,
            Supplier<Component> body
    ) {}

    /**
     * Points on the right or bottom edge count as outside, so a point on a clip's lower border
     * belongs to nothing below it.
     */
    private record PresentationClip(int x, int y, int width, int height) {
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * Rebuilt by capturePresentationForms on each init. presentationWidgets maps a flowed widget
     * to its column owner, "tools" or "inspector", and drives clipping, click filtering and focus
     * scrolling.
     */
    private final List<PresentationPart> presentationParts = new ArrayList<>();
    private final IdentityHashMap<AbstractWidget, String> presentationWidgets = new IdentityHashMap<>();
    /**
     * Hover texts registered during init. refreshPresentationHovers turns them into clipped
     * regions after every reflow.
     */
    private final List<PresentationHover> presentationHovers = new ArrayList<>();
    /**
     * Pixel scroll offsets of the two flowed columns, and their content heights as measured by the
     * last flow.
     */
    private int inspectorScroll;
    private int inspectorContentHeight;
    private int toolsScroll;
    private int toolsContentHeight;
    /**
     * Top of the layer list. It is zero until the first flow and afterwards sits 26 px below the
     * tools viewport.
     */
    private int measuredLayerY;
    /**
     * Height of the visible tools column, chosen by the flow. Both the tools clip and the layer
     * list position depend on it.
     */
    private int toolsViewportHeight;
    /**
     * Drawing positions for the three text blocks that are not widgets. The starting values equal
     * the source y each block is captured at, and the flow overwrites them with their scrolled
     * positions.
     */
    private int measuredRegionHintY = 279;
    private int measuredActorHintY = 324;
    private int measuredToolsHeaderY = 230;
    /**
     * Column whose scrollbar thumb is being dragged, "tools" or "inspector", or empty when none.
     * formGrab is the pointer's offset from the thumb top at the press.
     */
    private String formDragOwner = "";
    private int formGrab;

    /**
     * Both columns start at y 74 and are inset 8 px on each side. The tools clip is as tall as the
     * viewport the flow chose, and the inspector clip runs to 96 px above the editor bottom.
     * Math.max keeps either clip at least 1 px high.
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
     * Widgets whose label EditorControlStyle.isFind accepts are skipped. For the rest, the vanilla
     * tooltip is removed so only the hover controller shows text.
     */
    private void addPresentationHover(AbstractWidget widget, Supplier<Component> title, Supplier<Component> body) {
        if (EditorControlStyle.isFind(widget.getMessage().getString())) return;
        widget.setTooltip(null);
        presentationHovers.add(new PresentationHover(widget, title, body));
    }

    /**
     * Re-registers every hover region from the widgets' current positions, cut to their column
     * clip so a widget scrolled partly out only reacts where it is visible. For example, a widget
     * spanning y 60 to 80 under a clip starting at 74 gets a region 6 px high, and one fully
     * outside gets none. Widgets outside both columns keep their full bounds.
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
            // An empty or inverted rectangle means the widget is fully clipped away, so no region
            // is added for it.
            if (right > x && bottom > y) {
                partyHover.addRegion(x, y, right - x, bottom - y,
                        () -> hover.title().get().getString(),
                        () -> hover.body().get().getString());
            }
        }
    }

    /**
     * A capture or save message, when there is one, wins. Otherwise the hint warns when a region
     * exists without its source corners, which leaves the corner fields blank. In every other case
     * it shows the general capture limit text.
     */
    private String regionHint() {
        return regionCaptureStatus.isBlank()
                ? tr(data.stageBackground().region().present()
                         && data.stageBackground().region().source() == null
                         ? "screen.cobble_npc.presentation.region.source_missing"
                         : "screen.cobble_npc.presentation.region.capture_limit")
                .getString()
                : regionCaptureStatus;
    }

    /**
     * Asks the model helper using the live entity of the current target and party slot, not only
     * the stored model type.
     */
    private boolean supportsBodyPose(BattlePresentationData.Actor actor) {
        return BattlePresentationActorModel.supportsBodyPose(actor,
                actorEntity(actorTarget, Minecraft.getInstance()));
    }

    /**
     * Because && binds tighter than ||, GECKO and BBS models always get the foreign hint. OTHER
     * gets it only when the stored actor claims body-pose support.
     */
    private Component actorHint() {
        BattlePresentationActorModel.Kind kind = BattlePresentationActorModel.kind(
                actorEntity(actorTarget, Minecraft.getInstance()));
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
     * Collects every widget at or below y 74, leaving out classes with FocusWidget in their name,
     * and assigns each to the tools or inspector column by its x. Each is recorded as a flow part
     * along with the labels, headers and hint blocks. Widgets are first grown to
     * DrmEditorUi.controlHeight. In particle mode the inspector widgets, labels and hints are left
     * out, because the particle inspector places its own lists.
     */
    private void capturePresentationForms() {
        presentationParts.clear();
        presentationWidgets.clear();
        Layout l = layout();
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget
                    && widget.getY() >= 74
                    && !widget.getClass().getName().contains("FocusWidget")) {
                // Widgets between the two columns, such as the timeline buttons, get an empty
                // owner and are neither flowed nor clipped.
                String owner = widget.getX() >= l.inspectorX() ? "inspector"
                        : widget.getX() >= l.toolsX() && widget.getX() < l.toolsX() + l.toolsW()
                        ? "tools" : "";
                if (!owner.isBlank() && (inspectorMode != InspectorMode.PARTICLES || !owner.equals("inspector"))) {
                    // Buttons count as 20 px in the source layout even if they grow. Source gaps
                    // are therefore measured against their designed height, while measured carries
                    // the real one.
                    int nominal = widget instanceof Button ? 20 : widget.getHeight();
                    int height = widget.getHeight();
                    height = Math.max(height, DrmEditorUi.controlHeight(widget));
                    widget.setHeight(height);
                    presentationWidgets.put(widget, owner);
                    presentationParts.add(new PresentationPart(widget, owner, widget.getY(), nominal,
                            height));
                }
            }
        }
        if (inspectorMode != InspectorMode.PARTICLES) {
            for (InspectorLabel label : inspectorLabels) {
                // Labels enter at their field row (the stored y minus 6) with a nominal height of
                // 18 px. Their measured height is the wrapped text plus 8, at least 18.
                presentationParts.add(new PresentationPart(label, "inspector", label.y() - 6, 18,
                        Math.max(18, DrmLabelFlow.height(font, tr(label.key()), label.width()) + 8)));
            }
            for (InspectorHeader header : inspectorHeaders) {
                presentationParts.add(new PresentationPart(header, "inspector", header.y(), 12,
                        Math.max(12,
                                DrmLabelFlow.height(font, tr(header.key()), header.width()) + 6)));
            }
            if (inspectorMode == InspectorMode.REGION) {
                // 279 is the source row just under the capture and clear buttons at 253. It must
                // match measuredRegionHintY's start value.
                presentationParts.add(new PresentationPart("regionHint", "inspector", 279, 32,
                        DrmLabelFlow.height(font, Component.literal(regionHint()), l.inspectorW() - 20)
                                + 8));
            }
            // The actor hint is added only on the pose tab when the entity offers neither body
            // posing nor Pokémon motion. drawLabels uses the same test to draw it.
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
            // The tools header is placed at 230, just above the first add button at 244. It is
            // flowed only in element mode, where those buttons exist.
            presentationParts.add(new PresentationPart("toolsHeader", "tools", 230, 10,
                    DrmLabelFlow.height(font,
                            tr("screen.cobble_npc.presentation.section.element"),
                            l.toolsW() - 20) + 6));
        }
        // The flow must run before configureLayerRows, because the layer list's top comes from the
        // measuredLayerY that the tools flow sets.
        applyPresentationFlow();
        configureLayerRows();
    }

    /**
     * Reflows each column so that grown parts push later rows down while the gaps of the source
     * layout are kept. Widget rows whose source y lies within 4 px of a band's first row join that
     * band, labels join the nearest widget row less than 9 px away, and the bands are stacked top
     * to bottom. Scroll limits are then recomputed, every part moves to its flowed y minus the
     * scroll, and hover regions are rebuilt.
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
            // A new canonical anchor starts only when a row is more than 4 px below the band's
            // first row, not the previous row. For sources 88, 91 and 114, the anchors become 88,
            // 88 and 114.
            for (int source : nativeAnchors) {
                if (canonical == Integer.MIN_VALUE || source - canonical > 4) canonical = source;
                canonicalAnchors.put(source, canonical);
            }
            TreeMap<Integer, List<PresentationPart>> bands = new TreeMap<>();
            for (PresentationPart part : parts) {
                int anchor = canonicalAnchors.getOrDefault(part.y(), part.y());
                // Labels sit offset from their field row, so they snap to the closest widget row
                // within 8 px. Without this, a label would form its own band and drift away from
                // its field when rows above it grow.
                if (part.value() instanceof InspectorLabel) {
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
                // The first band starts at its own source y. Each later band starts at the
                // previous band's measured end plus the source gap between that band's nominal
                // bottom and this band's source y. For example, a band at 88 with nominal bottom
                // 108 but measured end 118, followed by a band at 114, puts the second band at
                // 124: shifted 10 px by the growth, with the gap of 6 kept.
                int top = previousSource == Integer.MIN_VALUE ? source
                        : previousBottom + Math.max(0, source - previousSource);
                int end = top;
                for (PresentationPart part : band.getValue()) {
                    int y = top + part.y() - source;
                    positions.put(part.value(), y);
                    // sourceBottom uses nominal heights so the source gap stays what the
                    // hand-placed layout meant. end uses measured heights so that growth pushes
                    // the next band down.
                    sourceBottom = Math.max(sourceBottom, part.y() + part.nominal());
                    end = Math.max(end, y + part.measured());
                }
                previousSource = sourceBottom;
                previousBottom = end;
                bottom = Math.max(bottom, end);
            }
            // Content height runs from the column top at 74 to the lowest part, plus 8 px of
            // padding.
            int content = Math.max(1, bottom - 74 + 8);
            int scroll;
            if (owner.equals("tools")) {
                toolsContentHeight = content;
                // The tools viewport shrinks to its content when the content is short. Otherwise
                // it is capped at the editor height minus 202, never under 96 px, and the layer
                // list starts 26 px below it. Example: editor height 700 and content 500 give a
                // 498 px viewport.
                toolsViewportHeight = Math.min(content,
                        Math.max(96, editorHeight() - 74 - 128));
                toolsScroll = clamp(toolsScroll, 0, Math.max(0, content - toolsViewportHeight));
                scroll = toolsScroll;
                measuredLayerY = 74 + toolsViewportHeight + 26;
            } else {
                inspectorContentHeight = content;
                // Scroll is clamped against the new content height, so a shrinking form never
                // leaves the view past its end.
                inspectorScroll = clamp(inspectorScroll, 0,
                        Math.max(0, content - presentationClip(owner).height()));
                scroll = inspectorScroll;
            }
            for (PresentationPart part : parts) {
                int y = positions.get(part.value()) - scroll;
                if (part.value() instanceof AbstractWidget widget) {
                    widget.setY(y);
                } else if (part.value() instanceof InspectorLabel label) {
                    // Labels get their 6 px offset back. The marker strings only record where
                    // drawLabels and renderEditor should draw their text.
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

    /**
     * A 5 px bar along the clip's right edge, with the column's content height as the total and
     * the clip height as the visible span, both in pixels.
     */
    private DrmEditorScrollBar.Metrics presentationScrollMetrics(String owner) {
        PresentationClip clip = presentationClip(owner);
        return DrmEditorScrollBar.metrics(clip.x() + clip.width() - 5, clip.y(), 5,
                clip.height(), owner.equals("tools") ? toolsContentHeight : inspectorContentHeight,
                clip.height(), owner.equals("tools") ? toolsScroll : inspectorScroll);
    }

    private void drawPresentationScrollbars(GuiGraphics context) {
        // Hidden while any popup is open, matching the click and wheel handlers, which ignore the
        // bars then.
        if (regionPointerBlocked()) return;
        DrmEditorScrollBar.render(context, presentationScrollMetrics("tools"));
        if (inspectorMode != InspectorMode.PARTICLES) {
            DrmEditorScrollBar.render(context, presentationScrollMetrics("inspector"));
        }
    }

    /**
     * Left clicks on a bar's track start a thumb drag. Pressing the thumb keeps the pointer's
     * offset inside it, and pressing elsewhere centres the thumb on the pointer. The first drag
     * step runs at once, so the column jumps there. Columns that cannot scroll are skipped.
     */
    private boolean presentationScrollClick(double x, double y, int button) {
        if (button != 0 || regionPointerBlocked()) {
            return false;
        }
        for (String owner : List.of("tools", "inspector")) {
            if (owner.equals("inspector") && inspectorMode == InspectorMode.PARTICLES) continue;
            DrmEditorScrollBar.Metrics bar = presentationScrollMetrics(owner);
            if (bar.maxScroll() > 0 && bar.containsTrack(x, y)) {
                formDragOwner = owner;
                formGrab = bar.containsThumb(x, y) ? (int) y - bar.thumbY() : bar.thumbHeight() / 2;
                presentationScrollDrag(y);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the pointer y into a scroll value for the dragged column and reflows at once, so
     * the widgets follow the thumb.
     */
    private void presentationScrollDrag(double y) {
        if (formDragOwner.isBlank()) return;
        int value = DrmEditorScrollBar.scrollFromMouse(
                presentationScrollMetrics(formDragOwner), y, formGrab);
        if (formDragOwner.equals("tools")) toolsScroll = value;
        else inspectorScroll = value;
        applyPresentationFlow();
    }

    /**
     * The wheel scrolls whichever column is under the pointer, 30 px a notch. Positive amounts
     * scroll up, hence the subtraction, and the result is clamped to the bar's maximum.
     */
    private boolean presentationScrollWheel(double x, double y, double amount) {
        if (regionPointerBlocked()) return false;
        for (String owner : List.of("tools", "inspector")) {
            if ((!owner.equals("inspector") || inspectorMode != InspectorMode.PARTICLES)
                    && presentationClip(owner).contains(x, y)) {
                DrmEditorScrollBar.Metrics bar = presentationScrollMetrics(owner);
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

    /**
     * Lets the screen handle the key first, which can move focus with Tab. It then scrolls the
     * focused widget's column by just enough to bring the widget inside the clip. Example: a clip
     * from 74 to 474 and a 20 px widget at 480 give a delta of 26.
     */
    private boolean presentationKey(int key, int scan, int modifiers) {
        boolean handled = super.keyPressed(key, scan, modifiers);
        if (!regionPointerBlocked()
                && getFocused() instanceof AbstractWidget widget) {
            String owner = presentationWidgets.get(widget);
            if (owner != null) {
                PresentationClip clip = presentationClip(owner);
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

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Mouse events arrive in window coordinates while everything is laid out in the scaled
        // editor space, so each handler converts first.
        double ex = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double ey = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        // Open overlays take the wheel in the order mouseClicked gives them clicks, and swallow it
        // so nothing behind them scrolls.
        if (backgroundColorPicker.isOpen()) return backgroundColorPicker.mouseScrolled(ex, ey, vertical);
        if (effectPickerOpen) { effectPicker.wheel(ex, ey, vertical); return true; }
        if (textEditing.mouseScrolled(ex, ey, horizontal, vertical)) return true;
        if (textStyleOpen) return true;
        if (tutorialOpen) { BattlePresentationTutorialOverlay.wheel(ex, ey, vertical); return true; }
        if (completeLabels.wheel(ex, ey, vertical)) return true;
        // Rows are configured right before wheeling, so the list uses the current entries and
        // bounds.
        if (imagePickerOpen) { configureImageRows(); imageRows.wheel(ex, ey, vertical); return true; }
        if (loadOpen) { configureJsonRows(); jsonRows.wheel(ex, ey, vertical); return true; }
        if (saveAsOpen) return true;
        if (presentationScrollWheel(ex, ey, vertical)) return true;
        // The layer list's bounds depend on the last flow, so they are refreshed before the list
        // tests the pointer.
        configureLayerRows();
        // Particle mode draws its own lists where the layer list is otherwise drawn.
        if (inspectorMode == InspectorMode.PARTICLES ? particleInspector.scrollList(ex, ey, vertical)
                : layerRows.wheel(ex, ey, vertical)) return true;
        Layout l = layout();
        BattlePresentationTimelineGeometry timeline = timelineGeometry(l);
        // Row heights can change with element ids, so they are measured before the timeline scroll
        // is clamped.
        measureTimeline(l);
        // The timeline rows scroll 30 px a notch over the area drawTimeline clips them to.
        if (inside(ex, ey, timeline.labelX(), timeline.rowsY(), timeline.scrollX() + 5 - timeline.labelX(),
                timelineHeight(l))) {
            timelineScroll = timelineRows.clampScroll(timelineScroll - (int) Math.round(vertical * 30.0),
                    timelineHeight(l));
            return true;
        }
        return super.mouseScrolled(ex, ey, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The open colour picker takes every key, as it takes every click.
        if (backgroundColorPicker.isOpen()) return backgroundColorPicker.keyPressed(key, scan, modifiers);
        // Keys the effect picker does not use go on to its search field.
        if (effectPickerOpen && effectPicker.key(key)) return true;
        if (textEditing.keyPressed(key, scan, modifiers)) return true;
        // Escape closes the open part, as its Cancel or Close button does, not the designer.
        if (key == GLFW.GLFW_KEY_ESCAPE && (effectPickerOpen || tutorialOpen || imagePickerOpen || loadOpen || saveAsOpen)) {
            effectPickerOpen = tutorialOpen = imagePickerOpen = loadOpen = saveAsOpen = false;
            // init rebuilds the editor without the closed popup, restoring the widgets the popup
            // had replaced.
            init();
            return true;
        }
        // Keys that reach this point also scroll the focused field into view.
        return presentationKey(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // The colour picker has no text field and swallows typed characters while open.
        if (backgroundColorPicker.isOpen()) return true;
        // The rich-text controller gets characters before the focused widget does.
        return textEditing.charTyped(chr, modifiers) || super.charTyped(chr, modifiers);
    }

    /**
     * Passes a click to the children in order. Flowed widgets are skipped when the point lies
     * outside their column clip, since a scrolled-away widget still holds a position outside the
     * view. While a popup is open, the clip test is not applied. The first child that accepts
     * takes focus, and a left press also marks the screen as dragging so that later drag events
     * reach it.
     */
    private boolean clickPresentationWidgets(double x, double y, int button) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                String owner = presentationWidgets.get(widget);
                if (owner != null
                        && !regionPointerBlocked()
                        && !presentationClip(owner).contains(x, y)) {
                    continue;
                }
            }
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws each renderable child, clipping flowed widgets to their column. The try/finally keeps
     * every clip push paired with its pop even when a widget's render throws.
     */
    private void renderPresentationWidgets(GuiGraphics context, int mx, int my, float delta) {
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable drawable) {
                String owner = child instanceof AbstractWidget widget
                        ? presentationWidgets.get(widget) : null;
                if (owner != null && !regionPointerBlocked()) {
                    PresentationClip clip = presentationClip(owner);
                    DrmLabelFlow.clip(context, clip.x(), clip.y(), clip.width(), clip.height());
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

    /**
     * These are the layer list in the tools column, the file list in the load overlay and the
     * image list in the picker. completeLabels draws wrapped notices and handles its own clicks
     * and drags.
     */
    private final DrmLabelList layerRows = new DrmLabelList();
    private final DrmLabelList jsonRows = new DrmLabelList();
    private final DrmLabelList imageRows = new DrmLabelList();
    private final DrmLabelRegions completeLabels = new DrmLabelRegions();
    /**
     * Heights of the timeline rows with a 2 px gap, rebuilt by measureTimeline from the element
     * ids.
     */
    private LabelFlowLayout.Rows timelineRows = new LabelFlowLayout.Rows(List.of(), 2);
    /**
     * Pixel scroll of the glyph grid in the text style popup, clamped while drawing.
     */
    private int glyphScroll;
    private int jsonScroll;
    private int layerScroll;
    private int timelineScroll;
    private int imageScroll;
    private int imagePage;
    private String imageSearch = "";
    /**
     * The image picker builds a catalog of all texture ids across loading calls. The LinkedHashSet
     * keeps arrival order and drops repeats. imageSnapshot is the current 20-entry page of the
     * filtered folder view, recomputed when imageRowsDirty is set.
     */
    private final CobbleCatalogFolder imageFolders = new CobbleCatalogFolder();
    private final Set<String> imageCatalog = new LinkedHashSet<>();
    private int imageCatalogPage;
    private boolean imageCatalogLoading;
    private boolean imageRowsDirty;
    private BattlePresentationImageAssets.Page imageSnapshot =
            new BattlePresentationImageAssets.Page(List.of(), 0, true);
    /**
     * Kept so that updateImageFolders can refresh their active state every tick without a rebuild.
     */
    private Button imagePrevious;
    private Button imageNext;
    /**
     * Server path of the file being edited. It is empty until a file is loaded or saved.
     */
    private String currentPath = "";
    private String status = "";
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    /**
     * Last region capture or save message, and whether it was an error. drawLabels shows an error
     * in red instead of amber.
     */
    private String regionCaptureStatus = "";
    private boolean regionCaptureError;
    private InspectorTab inspectorTab = InspectorTab.LAYOUT;
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    /**
     * Builds and syncs the particle section, and in particle mode draws its lists in the tools
     * column.
     */
    private final PresentationParticleInspector particleInspector =
            new PresentationParticleInspector();
    /**
     * Runs the particle effect's cues as the playhead advances; stopAudioPreview also stops it.
     */
    private final PresentationCuePlayer cuePlayer = new PresentationCuePlayer();
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    /**
     * -1 edits the main actor of the chosen side. 0 to 5 edit that side's party slot of the same
     * index, and actorEntity then takes the entity from the party preview models.
     */
    private int actorSlot = -1;
    private final EditorHoverTextController partyHover = new EditorHoverTextController();
    private boolean effectPickerOpen;
    /**
     * EFFECT_TYPES is declared after this field, but it is static, so it is already set when this
     * instance field is built. Choosing an effect closes the picker and adds an element of that
     * type.
     */
    private final BattlePresentationEffectPicker effectPicker = new BattlePresentationEffectPicker(
            EFFECT_TYPES, type -> {
                effectPickerOpen = false;
                addElement(type);
            });
    /**
     * Types added through the effect picker. addElement treats any of these as a full-stage effect
     * instead of a positioned label, texture or colour box.
     */
    private static final String[] EFFECT_TYPES = {
            "raster_warp", "vs_ribbon", "iris_shutter", "versus_mark", "spotlight_fan",
            "aura_rings", "arena_depth", "wild_meadow", "wild_grass", "rift_sky",
            "ground_shadow", "light_sweep", "dust_motes", "block_fragments",
            "volcanic_eruption", "sky_vortex", "psychic_orbit", "lunar_radiance",
            "ground_shockwave", "bw_duel", "bw_leader", "bw_legend", "wild_field",
            "wild_wind", "wild_embers", "wild_water", "wild_lightning", "wild_crystals",
            "wild_stones", "wild_mist", "speed_lines", "impact_burst"
    };
    /**
     * Nine fields in the order start, end, enter, exit, offset_x, offset_y, enter_scale, drift_x,
     * exit_x. animationFromFields reads them back by the same indices.
     */
    private final EditBox[] actorAnimationFields = new EditBox[9];
    /**
     * Party models for both sides. The renderer draws them, and party slot editing takes its
     * entities from them.
     */
    private final BattlePresentationPartyModels partyPreview =
            new BattlePresentationPartyModels("{}", true);
    private ActorTab actorTab = ActorTab.TRANSFORM;
    private PosePart posePart = PosePart.RIGHT_ARM;
    private BattlePresentationData previewData;
    /**
     * Placeholder values passed to the renderer for the preview, keyed like the "{opponent_name}"
     * text that new labels get. The names are translated once, when the screen is built.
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
    /**
     * Editor widgets disabled behind the load or save-as modal. renderEditor draws them without
     * hover and treats the other widgets as the modal's controls.
     */
    private final List<AbstractWidget> loadBackdropWidgets = new ArrayList<>();

    private enum ScrollDragTarget {
        NONE,
        LAYERS,
        TIMELINE,
        LOAD,
        IMAGE
    }
    /**
     * Popup rectangle from modal(), shared by the image, text style, load and save-as popups for
     * layout and outside-click tests.
     */
    private record Modal(int x, int y, int width, int height) {}
    private EditBox zField;
    /**
     * Rich-text popup controller. It gets keys, characters, clicks, drags and wheel events before
     * the editor does.
     */
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);
    private EditorRichTextWidget textField;
    private EditBox textureField;
    private EditBox imageOpacityField;
    private EditBox fontSizeField;
    private EditBox cropXField;
    private EditBox cropYField;
    private EditBox cropWField;
    private EditBox cropHField;
    private EditBox colorField;
    private EditBox startField;
    private EditBox endField;
    private EditBox fadeInField;
    private EditBox fadeOutField;
    private EditBox backgroundColorField;
    private EditBox backgroundOpacityField;
    private EditBox backgroundFadeInField;
    private EditBox backgroundFadeOutField;
    /**
     * Six corner fields: x, y and z of the first corner, then of the second. regionCornerDraft
     * keeps their text across rebuilds, so a half-typed corner survives init.
     */
    private final EditBox[] regionCorners = new EditBox[6];
    private final String[] regionCornerDraft = {"", "", "", "", "", ""};
    /**
     * A region drag rotates the view, or pans it when regionDragPan is set. Only motion from the
     * button that started the drag counts, and only that button's release ends it.
     */
    private boolean draggingRegion;
    private int regionDragButton;
    private boolean regionDragPan;
    private final EditBox[] regionView = new EditBox[6];
    private EditBox backgroundImageField;
    private EditBox backgroundImageOpacityField;
    private EditBox backgroundCropXField;
    private EditBox backgroundCropYField;
    private EditBox backgroundCropWField;
    private EditBox backgroundCropHField;
    private EditBox fromXField;
    private EditBox fromYField;
    private EditBox toXField;
    private EditBox toYField;
    private EditBox fromScaleField;
    private EditBox toScaleField;
    private EditBox fromRotationField;
    private EditBox toRotationField;
    private EditBox actorXField;
    private EditBox actorYField;
    private EditBox actorScaleField;
    private EditBox actorYawField;
    private EditBox actorPitchField;
    private EditBox actorRollField;
    private EditBox actorZField;
    private EditBox posePitchField;
    private EditBox poseYawField;
    private EditBox poseRollField;
    private EditBox geckoClipField;
    private EditBox geckoStartField;
    private EditBox geckoSpeedField;
    private EditBox pokemonStartField;
    private EditBox pokemonSpeedField;
    private EditBox introSoundField;
    private EditBox introVolumeField;
    private EditBox introPitchField;
    private EditBox introStartField;
    private EditBox battleSoundField;
    private EditBox battleVolumeField;
    private EditBox battlePitchField;
    private EditBox imageSearchField;
    /**
     * The one sound preview or intro cue playing. It is stopped before another starts.
     */
    private SoundInstance previewSound;
    /**
     * Whether the intro cue has already fired on this pass through the timeline.
     */
    private boolean timelineIntroPlayed;
    /**
     * Layer row being dragged and the row it would drop on, -1 when no layer drag is active.
     * mouseReleased performs the move.
     */
    private int dragLayerSource = -1;
    private int dragLayerDrop = -1;
    private boolean draggingCanvas;
    private boolean resizingCanvas;
    private boolean rotatingCanvas;
    /**
     * Geometry captured at the press. Resize and rotation measure against it instead of the
     * element's changing shape.
     */
    private BattlePresentationRenderer.ElementGeometry resizeGeometry;
    private BattlePresentationRenderer.ElementGeometry rotationGeometry;
    private int resizeStartWidth;
    private int resizeStartHeight;
    private float rotationStartFrom;
    private float rotationStartTo;
    /**
     * Pointer angle around the element centre at the press, in degrees, together with both
     * keyframe rotations at that moment.
     */
    private float rotationPointerStart;
    private ActorTarget draggingActor;
    private ActorTarget resizingActor;
    private BattlePresentationRenderer.ActorBounds actorResizeBounds;
    private float actorResizeStartScale;
    private double actorResizeStartY;
    private boolean draggingPlayhead;
    /**
     * Which end of an element's time bar is being dragged, and that element's index.
     */
    private BattlePresentationTimelineGeometry.RangeHandle rangeDrag = BattlePresentationTimelineGeometry.RangeHandle.NONE;
    private int rangeDragIndex = -1;
    /**
     * Whether playback was on before a scrub started; this is restored on release. scrubTick is
     * the fractional tick under the pointer, which the preview shows while scrubbing.
     */
    private boolean resumeAfterScrub;
    private float scrubTick;
    private ScrollDragTarget scrollDragTarget = ScrollDragTarget.NONE;
    private int scrollGrabOffset;
    /**
     * Offset from the pointer to the dragged element's end keyframe, in stage units, so the
     * element does not jump to centre on the pointer.
     */
    private float dragStageX;
    private float dragStageY;
    private float actorDragOffsetX;
    private float actorDragOffsetY;
    /**
     * Anchor and cursor bound the glyph selection in the text style popup. The selected characters
     * run from the smaller index up to, but not including, the larger.
     */
    private int textSelectionAnchor;
    private int textSelectionCursor;
    private boolean draggingTextSelection;
    private boolean draggingTextPalette;
    /**
     * Sample Pokémon entity used as the opponent when none is targeted. It is ticked every client
     * tick and released in removed.
     */
    private final BattlePresentationPreviewPokemon previewPokemon =
            new BattlePresentationPreviewPokemon();

    /**
     * sourceMode picks the starting data, ignoring case and surrounding spaces. use_default starts
     * from the trainer default, create_during from the custom default switched to during_battle,
     * and anything else, null included, from the custom default. load_existing opens the load
     * overlay at once, and create_new opens the tutorial.
     */
    BattlePresentationEditorScreen(int previewTargetEntityId, String sourceMode) {
        super(Component.translatable("screen.cobble_npc.presentation.title"));
        this.previewTargetEntityId = previewTargetEntityId;
        String mode = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);
        data = "use_default".equals(mode)
                ? BattlePresentationData.trainerDefault()
                : BattlePresentationData.customDefault();
        if ("create_during".equals(mode)) data = data.withType("during_battle");
        elements.addAll(data.elements());
        elementSelection.select(0, elements.size());
        loadOpen = "load_existing".equals(mode);
        tutorialOpen = "create_new".equals(mode);
    }

    /**
     * Rebuilds every widget from data. Field references are nulled first, so syncFields, which
     * keeps the current value for a missing field, never reads a widget from an older build. A
     * popup that replaces the editor returns early, so only its widgets exist. Otherwise the
     * editor is built, measured and flowed. For the load and save-as modals it is then disabled,
     * focus is dropped, and the modal controls are added last so they stay active.
     */
    @Override
    protected void init() {
        // Hover regions are cleared here because the widgets they point to are about to be
        // discarded.
        presentationHovers.clear();
        partyHover.clearRegions();
        textEditing.reset();
        clearWidgets();
        backgroundColorPicker.bind(this, renderable -> addRenderableWidget(renderable));
        clearFields();
        if (effectPickerOpen) {
            addEffectPickerOverlay();
            return;
        }
        if (tutorialOpen) {
            addTutorialControls();
            return;
        }
        if (textStyleOpen) {
            addTextStyleOverlay();
            return;
        }
        if (imagePickerOpen) {
            addImagePickerOverlay();
            return;
        }
        addTopbar();
        addTools();
        addInspector();
        addTimelineControls();
        configureLayerRows();
        // Picking a layer row syncs the open fields, switches to element mode and selects that
        // element, revealing it in the timeline.
        layerRows.bind(this, renderable -> addRenderableWidget(renderable),
                tr("screen.cobble_npc.presentation.layers"), index -> {
                    syncFields();
                    inspectorMode = InspectorMode.ELEMENT;
                    selectElement(index, true);
                    init();
                });
        // Timeline rows are measured before the flow, so the layout uses up-to-date heights.
        measureTimeline(layout());
        capturePresentationForms();
        loadBackdropWidgets.clear();
        if (loadOpen || saveAsOpen) {
            // Disable the editor behind the modal overlay
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget) {
                    loadBackdropWidgets.add(widget);
                    widget.active = false;
                }
            }
            setFocused(null);
            if (loadOpen) {
                addLoadOverlay();
                // The list request is sent only once per opening. receiveServerJsonList rebuilds
                // the overlay when the answer arrives.
                requestList();
            }
            else addSaveOverlay();
        }
    }

    /**
     * Toolbar buttons sit at fixed x positions on the top bar. Most sync the fields first so typed
     * values are kept. Reset does not, because it replaces the whole presentation.
     */
    private void addTopbar() {
        DrmEditorUi.addNavigation(this, this::addToolbarButton, this::syncFields);
        addToolbarButton(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("screen.cobble_npc.trainer.editors"),
                button -> {
                    syncFields(); stopAudioPreview();
                    // With a preview target, the editor closes and the NPC apply screen for that
                    // entity opens; otherwise the local editor selection screen opens.
                    if (previewTargetEntityId >= 0) {
                        onClose();
                        DochiGameEditorClient.returnToNpcApplyScreen(previewTargetEntityId);
                    } else DochiGameEditorClient.returnToLocalEditorSelectScreen();
                });
        addToolbarButton(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW,
                tr("screen.cobble_npc.trainer.create_new"), button -> {
                    // Starting anew clears the file path and status, so the next Save uses the
                    // default path.
                    setData(BattlePresentationData.customDefault());
                    currentPath = "";
                    status = "";
                    tutorialPage = 0;
                    tutorialOpen = true;
                    init();
                });
        addToolbarButton(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("screen.cobble_npc.trainer.load"), button -> {
            syncFields();
            // Clearing listRequested and moving the browser to its root makes each opening fetch a
            // fresh list from the top folder.
            listRequested = false;
            jsonBrowser.move("");
            loadOpen = true;
            init();
        });
        addToolbarButton(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.trainer.save"),
                button -> save(false));
        addToolbarButton(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("screen.cobble_npc.trainer.save_as"),
                button -> save(true));
        addToolbarButton(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.trainer.reset"), button -> {
            setData(BattlePresentationData.trainerDefault()); init();
        });
        addToolbarButton(228, DrmUiSkinRenderer.ToolbarIcon.HELP,
                tr("screen.cobble_npc.presentation.tutorial.help"), button -> {
                    syncFields(); stopAudioPreview(); playing = false;
                    tutorialPage = 0; tutorialOpen = true; init();
                });
    }

    /**
     * Previous is disabled on the first page. On the last page the next button reads Done and
     * closes the tutorial instead of advancing.
     */
    private void addTutorialControls() {
        BattlePresentationTutorialOverlay.Geometry geometry =
                BattlePresentationTutorialOverlay.geometry(editorWidth(), editorHeight());
        Button previous = addButton(geometry.contentX(), geometry.buttonY(), 84,
                tr("screen.cobble_npc.presentation.tutorial.previous"), button -> {
                    tutorialPage = Math.max(0, tutorialPage - 1);
                    init();
                });
        previous.active = tutorialPage > 0;
        Component nextLabel = tr(tutorialPage + 1 >= BattlePresentationTutorialOverlay.pageCount()
                ? "screen.cobble_npc.presentation.tutorial.done"
                : "screen.cobble_npc.presentation.tutorial.next");
        addButton(geometry.contentX() + 92, geometry.buttonY(), 84, nextLabel, button -> {
            if (tutorialPage + 1 >= BattlePresentationTutorialOverlay.pageCount())
                tutorialOpen = false;
            else tutorialPage++;
            init();
        });
        addButton(geometry.x() + geometry.width() - 100, geometry.buttonY(), 76,
                tr("screen.cobble_npc.presentation.tutorial.close"), button -> {
                    tutorialOpen = false; init();
                });
    }

    /**
     * Clear removes every style run from the selected element's text, and Done closes the popup.
     */
    private void addTextStyleOverlay() {
        Modal modal = modal();
        addButton(modal.x() + 16, modal.y() + modal.height() - 30, 88,
                tr("screen.cobble_npc.presentation.text_style.clear"), button -> {
                    if (hasElementSelection())
                        replaceSelected(withTextStyles(selected(), List.of()));
                });
        addButton(modal.x() + modal.width() - 88, modal.y() + modal.height() - 30, 72,
                tr("screen.cobble_npc.presentation.text_style.done"), button -> {
                    textStyleOpen = false; init();
                });
    }

    /**
     * Adds one selection button per inspector mode. In element mode only, it then adds the add and
     * remove buttons at fixed rows from 244, which the flow later moves.
     */
    private void addTools() {
        Layout layout = layout();
        int x = layout.toolsX() + 10, width = layout.toolsW() - 20;
        for (int i = 0; i < InspectorMode.values().length; i++) {
            InspectorMode mode = InspectorMode.values()[i];
            addRenderableWidget(DrmEditorUi.selectionButton(x, 80 + i * 24, width, 20,
                    modeText(mode), () -> inspectorMode == mode, button -> {
                        syncFields(); inspectorMode = mode; init();
                    }));
        }
        if (inspectorMode != InspectorMode.ELEMENT) return;
        addContentButton(x, 244, width, tr("screen.cobble_npc.presentation.add_label"),
                button -> addElement("label"));
        addContentButton(x, 268, width, tr("screen.cobble_npc.presentation.add_texture"),
                button -> addElement("texture"));
        addContentButton(x, 292, width, tr("screen.cobble_npc.presentation.add_color"),
                button -> addElement("color"));
        addContentButton(x, 316, width, tr("screen.cobble_npc.presentation.add_effect"),
                button -> {
                    syncFields();
                    // The picker opens only while the 64-element limit leaves room; otherwise
                    // canAddElement sets the status message.
                    if (!canAddElement()) return;
                    effectPicker.reset();
                    effectPickerOpen = true;
                    init();
                });
        Button remove = addContentButton(x, 340, width,
                tr("screen.cobble_npc.presentation.remove"), button -> removeElement());
        // Remove is disabled when no element is selected.
        remove.active = hasElementSelection();
    }

    /**
     * Builds the inspector column: the presentation section with name, type, duration and
     * skippable, then the section for the current mode. Each mode branch returns after its own
     * section, and the element section is the fallthrough.
     */
    private void addInspector() {
        // clearFields leaves these arrays and motion fields alone, so they are nulled here. Only
        // the tab that builds them fills them again, and syncFields treats the rest as missing.
        Arrays.fill(this.actorAnimationFields, null);
        this.pokemonSpeedField = null;
        this.pokemonStartField = null;
        this.geckoSpeedField = null;
        this.geckoStartField = null;
        this.geckoClipField = null;
        Layout l = layout();
        int sx = l.inspectorX() + 10;
        int sw = l.inspectorW() - 20;
        // Two-column rows: with sw 300, half is 144 and the right column starts 156 px from sx,
        // leaving a 12 px gutter.
        int half = (sw - 12) / 2;
        int right = sx + half + 12;
        this.inspectorLabels.clear();
        this.inspectorHeaders.clear();

        registerInspectorHeader(sx, 74, sw, "screen.cobble_npc.presentation.section.presentation");
        this.nameField = labeledField(sx, 88, 48, sw - 48 - 126, 96,
            "screen.cobble_npc.presentation.field.name", this.data.name());
        // The type button flips between before_battle and during_battle. previewData is cleared
        // because the type changes the presentation the preview draws.
        addButton(sx + sw - 120, 88, 120, tr("screen.cobble_npc.presentation.type." + this.data.type()),
            b -> { syncFields(); this.data = this.data.withType(this.data.duringBattle()
                ? "before_battle" : "during_battle");
                this.previewData = null; init(); });
        // The field accepts four characters, and syncFields clamps the value to 1..600 ticks.
        this.durationField = labeledField(sx, 114, 76, half - 76, 4,
            "screen.cobble_npc.presentation.field.duration", Integer.toString(this.data.durationTicks()));
        // The skippable switch syncs, then copies data with only the flag flipped.
        addSwitch(right, 114, half, tr("screen.cobble_npc.presentation.skippable"), this.data::skippable,
            b -> { syncFields(); this.data = copyData(!this.data.skippable()); init(); });

        if (this.inspectorMode == InspectorMode.ACTORS) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.actors");
            addActorInspector(sx, sw);
            return;
        }
        if (this.inspectorMode == InspectorMode.BACKGROUND) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.background");
            addBackgroundInspector(sx, sw);
            return;
        }
        if (this.inspectorMode == InspectorMode.REGION) {
            addRegionInspector(sx, sw);
            return;
        }
        if (this.inspectorMode == InspectorMode.PARTICLES) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.particles.title");
            // The particle inspector gets callbacks that make fields and buttons in this screen.
            // Applying syncs the fields, stores a copy of the effect in the stage background and
            // rebuilds. An invalid effect throws and shows the import_error status instead. Its
            // lists get the tools column from y 252.
            this.particleInspector.build(new PresentationParticleInspector.Ui() {
                @Override public EditBox field(int px, int py, int label, int w, int max, String key, String value) {
                    return labeledField(px, py, label, w, max, key, value);
                }
                @Override public void button(int px, int py, int w, Component label, Runnable action) {
                    addButton(px, py, w, label, b -> action.run());
                }
                @Override public void page(int px, int py, int w, Component label, boolean selected, Runnable action) {
                    addPageButton(px, py, w, label, () -> selected, b -> action.run());
                }
                @Override public void apply(PresentationParticles effect) {
                    try {
                        syncFields();
                        setStageBackground(BattlePresentationEditorScreen.this.data.stageBackground().withParticles(effect.copy()));
                        init();
                    } catch (RuntimeException invalid) {
                        status("import_error");
                    }
                }
                @Override public void status(String key) {
                    BattlePresentationEditorScreen.this.status = tr("screen.cobble_npc.presentation.particles." + key).getString();
                }
            }, this.data.stageBackground().particles(), sx, sw, l.toolsX() + 10, l.toolsW() - 20, 252, editorHeight() - 278);
            return;
        }
        if (this.inspectorMode == InspectorMode.AUDIO) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.intro_audio");
            registerInspectorHeader(sx, 338, sw, "screen.cobble_npc.presentation.section.battle_audio");
            addAudioInspector(sx, sw);
            return;
        }
        registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.element");
        // Without a selected element, the section shows only its header.
        if (!hasElementSelection()) return;
        // Binds the inspector to the current selection, so syncFields writes these fields back to
        // this element.
        this.elementSelection.bindInspector(this.elements.size());
        // Four tabs share the width minus three 4 px gaps; with sw 300 each tab is 72 px.
        int tabW = (sw - 4 * (InspectorTab.values().length - 1)) / InspectorTab.values().length;
        for (int i = 0; i < InspectorTab.values().length; i++) {
            InspectorTab tab = InspectorTab.values()[i];
            addPageButton(sx + i * (tabW + 4), 190, tabW, tabText(tab), () -> this.inspectorTab == tab,
                b -> { syncFields(); this.inspectorTab = tab; init(); });
        }
        BattlePresentationData.Element e = selected();
        // Rows advance 32 px from 222, and each tab places its own fields below the id row.
        int y = 222;
        this.idField = labeledField(sx, y, 72, sw - 72, 96, "screen.cobble_npc.presentation.field.id", e.id()); y += 32;
        switch (this.inspectorTab) {
            case LAYOUT -> {
                this.xField = labeledField(sx, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.position_x", Integer.toString(e.x()));
                this.yField = labeledField(right, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.position_y", Integer.toString(e.y())); y += 32;
                this.wField = labeledField(sx, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.width", Integer.toString(e.width()));
                this.hField = labeledField(right, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.height", Integer.toString(e.height())); y += 32;
                this.zField = labeledField(sx, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.z", Integer.toString(e.z()));
            }
            case CONTENT -> {
                this.inspectorLabels.add(new InspectorLabel("screen.cobble_npc.presentation.field.text", sx, y + 6, 64));
                // The text field is registered with the rich-text controller so the style popup
                // can edit its styles. syncFields turns those styles back into text style runs.
                this.textField = this.textEditing.register(addRenderableWidget(new EditorRichTextWidget(this.font, sx + 72, y,
                    sw - 72, 18, tr("screen.cobble_npc.presentation.field.text"), 512, e.text(),
                    BattlePresentationTextStyles.toEditorJson(e.textStyles()))));
                y += 32;
                this.colorField = labeledField(sx, y, 72, half - 108, 9, "screen.cobble_npc.presentation.field.color", e.color());
                // The swatch shows the typed colour, or white when it does not parse. Opening the
                // picker stops playback and audio. The chosen value is written into the field
                // before syncing, so syncFields picks it up.
                addRenderableWidget(EditorControlUi.swatchButton(sx + half - 28, y, () -> EditorControlUi.parseColor(this.colorField.getValue(), 0xFFFFFFFF),
                    tr("screen.cobble_npc.presentation.field.color"), b -> { syncFields(); stopAudioPreview();
                    this.playing = false; setFocused(null); this.backgroundColorPicker.open(tr("screen.cobble_npc.presentation.field.color"), selected().color(), "#FFFFFFFF",
                        value -> { this.colorField.setValue(value); syncFields(); init(); }); }));
                this.fontSizeField = labeledField(right, y, 72, half - 72, 4, "screen.cobble_npc.presentation.field.font_size", Integer.toString(e.fontSize())); y += 32;
                Button textStyle = addSettingButton(sx, y, sw, tr("screen.cobble_npc.presentation.text_style.open"), b -> {
                    syncFields();
                    if (!hasElementSelection() || !"label".equals(selected().type())) return;
                    // Only label elements get the style popup, and the button is disabled for
                    // other types.
                    this.textEditing.openWhole(this.textField, this.textField.getX(), this.textField.getY() + 24);
                });
                textStyle.active = "label".equals(e.type()); y += 28;
                this.textureField = labeledField(sx, y, 72, sw - 132, 256, "screen.cobble_npc.presentation.field.texture", e.image());
                addContentButton(sx + sw - 54, y - 1, 54, EditorControlUi.findLabel(tr("screen.cobble_npc.presentation.image.browse")), b -> openImagePicker(ImageTarget.ELEMENT)); y += 32;
                this.imageOpacityField = labeledField(sx, y, 72, half - 72, 8, "screen.cobble_npc.presentation.field.image_opacity", trim(e.imageOpacity()));
                // The fit button toggles the selected element's image fit, and the crop switch
                // below flips crop enabled. Both act on the element that syncFields has just
                // rebuilt.
                addValueButton(right, y, half, "screen.cobble_npc.setting.image_fit", tr("screen.cobble_npc.presentation.field.image_fit." + e.imageFit()), b -> { syncFields(); replaceSelected(withImageFit(selected(), LayoutImageFit.toggle(selected().imageFit()))); init(); }); y += 28;
                addSwitch(sx, y, sw, tr("screen.cobble_npc.presentation.field.crop_enabled"), () -> selected().imageCrop().enabled(),
                    b -> { syncFields(); BattlePresentationData.Element current = selected(); LayoutCrop crop = current.imageCrop();
                        replaceSelected(withImageCrop(current, new LayoutCrop(!crop.enabled(), crop.x(), crop.y(),
                            crop.width(), crop.height(), crop.sourceWidth(), crop.sourceHeight()))); init(); }); y += 28;
                LayoutCrop crop = e.imageCrop();
                this.cropXField = labeledField(sx, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_x", Integer.toString(crop.x()));
                this.cropYField = labeledField(right, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_y", Integer.toString(crop.y())); y += 28;
                this.cropWField = labeledField(sx, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_w", Integer.toString(crop.width()));
                this.cropHField = labeledField(right, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_h", Integer.toString(crop.height()));
                // Crop fields stay readable but are disabled while crop is off. syncFields still
                // copies their values.
                this.cropXField.active = crop.enabled(); this.cropYField.active = crop.enabled(); this.cropWField.active = crop.enabled(); this.cropHField.active = crop.enabled();
            }
            case ANIMATION -> {
                this.startField = labeledField(sx, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.start_tick", Integer.toString(e.startTick()));
                this.endField = labeledField(right, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.end_tick", Integer.toString(e.endTick())); y += 28;
                this.fadeInField = labeledField(sx, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.fade_in", Integer.toString(e.fadeInTicks()));
                this.fadeOutField = labeledField(right, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.fade_out", Integer.toString(e.fadeOutTicks())); y += 28;
                this.fromXField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_x", trim(e.from().x()));
                this.fromYField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_y", trim(e.from().y())); y += 28;
                this.toXField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_x", trim(e.to().x()));
                this.toYField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_y", trim(e.to().y())); y += 28;
                this.fromScaleField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_scale", trim(e.from().scale()));
                this.toScaleField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_scale", trim(e.to().scale())); y += 28;
                this.fromRotationField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_rotation", trim(e.from().rotation()));
                this.toRotationField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_rotation", trim(e.to().rotation())); y += 28;
                // Easing cycles through a fixed list; see nextEasing.
                addValueButton(sx, y, sw, "screen.cobble_npc.setting.easing", Component.literal(e.easing()),
                    b -> { syncFields(); replaceSelected(withEasing(selected(), nextEasing(selected().easing()))); init(); });
            }
        }
    }
    /**
     * Builds the background section: the colour transition, whose fields are disabled while it is
     * off, and the stage background image with opacity, fit and crop. The toggles rebuild the
     * stage background record field by field, keeping region and particles.
     */
    private void addBackgroundInspector(int sx, int sw) {
        BattlePresentationData.BackgroundTransition background = this.data.backgroundTransition();
        int half = (sw - 12) / 2;
        int right = sx + half + 12;
        addSwitch(sx, 190, sw, tr("screen.cobble_npc.presentation.background.enabled"), background::enabled, b -> {
            syncFields();
            BattlePresentationData.BackgroundTransition current = this.data.backgroundTransition();
            setBackgroundTransition(new BattlePresentationData.BackgroundTransition(!current.enabled(), current.color(),
                current.opacity(), current.fadeInTicks(), current.fadeOutTicks()));
            init();
        });
        this.backgroundColorField = labeledField(sx, 224, 76, sw - 138, 9,
            "screen.cobble_npc.presentation.background.color", background.color());
        // The `Button` reference lets the swatch be disabled with the transition.
        Button rgb = addRenderableWidget(EditorControlUi.swatchButton(sx + sw - 32, 223,
            () -> EditorControlUi.parseColor(this.backgroundColorField.getValue(), 0xFF000000),
            tr("screen.cobble_npc.trainer.feedback.marker_color_picker"), b -> {
                syncFields(); stopAudioPreview(); this.playing = false; setFocused(null);
                // The chosen colour is stored straight into the transition, and it is mirrored
                // into the field while that field still exists.
                this.backgroundColorPicker.open(tr("screen.cobble_npc.presentation.background.color"),
                    this.data.backgroundTransition().color(), "#FF000000", value -> {
                        BattlePresentationData.BackgroundTransition current = this.data.backgroundTransition();
                        setBackgroundTransition(new BattlePresentationData.BackgroundTransition(current.enabled(),
                            value, current.opacity(), current.fadeInTicks(), current.fadeOutTicks()));
                        if (this.backgroundColorField != null) this.backgroundColorField.setValue(value);
                        init();
                    });
            }));
        rgb.active = background.enabled();
        this.backgroundOpacityField = labeledField(sx, 256, 76, half - 76, 8,
            "screen.cobble_npc.presentation.background.opacity", trim(background.opacity()));
        this.backgroundFadeInField = labeledField(sx, 288, 76, half - 76, 4,
            "screen.cobble_npc.presentation.background.fade_in", Integer.toString(background.fadeInTicks()));
        this.backgroundFadeOutField = labeledField(right, 288, 76, half - 76, 4,
            "screen.cobble_npc.presentation.background.fade_out", Integer.toString(background.fadeOutTicks()));

        BattlePresentationData.StageBackground stage = this.data.stageBackground();
        this.backgroundImageField = labeledField(sx, 320, 76, sw - 136, 256,
            "screen.cobble_npc.presentation.background.image", stage.image());
        addContentButton(sx + sw - 54, 319, 54, EditorControlUi.findLabel(tr("screen.cobble_npc.presentation.image.browse")),
            b -> openImagePicker(ImageTarget.BACKGROUND));
        this.backgroundImageOpacityField = labeledField(sx, 352, 76, half - 76, 8,
            "screen.cobble_npc.presentation.background.image_opacity", trim(stage.opacity()));
        addValueButton(right, 352, half, "screen.cobble_npc.setting.image_fit",
            tr("screen.cobble_npc.presentation.field.image_fit." + stage.fit()), b -> {
                syncFields();
                BattlePresentationData.StageBackground current = this.data.stageBackground();
                setStageBackground(new BattlePresentationData.StageBackground(current.image(), current.opacity(),
                    LayoutImageFit.toggle(current.fit()), current.crop(), current.region(), current.particles()));
                init();
            });
        addSwitch(sx, 380, sw, tr("screen.cobble_npc.presentation.field.crop_enabled"),
            () -> this.data.stageBackground().crop().enabled(), b -> {
                syncFields();
                BattlePresentationData.StageBackground current = this.data.stageBackground();
                LayoutCrop crop = current.crop();
                setStageBackground(new BattlePresentationData.StageBackground(current.image(), current.opacity(), current.fit(),
                    new LayoutCrop(!crop.enabled(), crop.x(), crop.y(), crop.width(), crop.height(), crop.sourceWidth(), crop.sourceHeight()),
                    current.region(), current.particles()));
                init();
            });
        LayoutCrop crop = stage.crop();
        this.backgroundCropXField = labeledField(sx, 408, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_x", Integer.toString(crop.x()));
        this.backgroundCropYField = labeledField(right, 408, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_y", Integer.toString(crop.y()));
        this.backgroundCropWField = labeledField(sx, 436, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_w", Integer.toString(crop.width()));
        this.backgroundCropHField = labeledField(right, 436, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_h", Integer.toString(crop.height()));
        this.backgroundCropXField.active = crop.enabled();
        this.backgroundCropYField.active = crop.enabled();
        this.backgroundCropWField.active = crop.enabled();
        this.backgroundCropHField.active = crop.enabled();
        this.backgroundColorField.active = background.enabled();
        this.backgroundOpacityField.active = background.enabled();
        this.backgroundFadeInField.active = background.enabled();
        this.backgroundFadeOutField.active = background.enabled();
    }

    /**
     * Builds the region section: six corner fields, world selection, capture and clear, six view
     * fields, fit and fill, three view presets and two hint headers. The framing buttons are
     * disabled until a region has been captured.
     */
    private void addRegionInspector(int x, int width) {
        final int gap = 6;
        final int half = (width - gap) / 2;
        int y = 174;
        // Three corner fields share the width minus two 6 px gaps, each with a 25 px label.
        int col = (width - 2 * gap) / 3;
        int capWidth = 112;
        registerInspectorHeader(x, y, width - capWidth - gap, "screen.cobble_npc.presentation.region.title");
        // 모서리 좌표 6칸은 세 칸씩 두 줄(첫 모서리/둘째 모서리)로 놓는다.
        for (int i = 0; i < 6; i++) {
            this.regionCorners[i] = this.labeledField(
                x + (i % 3) * (col + 6),
                y + 22 + (i / 3) * 28,
                25,
                col - 25,
                11,
                "screen.cobble_npc.presentation.region.corner" + i,
                this.regionCornerDraft[i]
            );
        }
        // 월드에서 직접 두 모서리를 잡는다. 열기 전에 폼 내용을 먼저 반영해 편집 중이던 모서리 좌표를 시작값으로 넘긴다.
        Button select = this.addButton(x + width - capWidth, y - 6, capWidth,
            tr("screen.cobble_npc.presentation.region.select_world"), button -> {
                this.syncFields();
                this.stopAudioPreview();
                this.playing = false;
                BlockPos initialFirst = null;
                BlockPos initialSecond = null;
                // If either corner fails to parse, both are dropped, so the world selection starts
                // without a prefilled box.
                try {
                    initialFirst = new BlockPos(
                        Integer.parseInt(this.regionCornerDraft[0].trim()),
                        Integer.parseInt(this.regionCornerDraft[1].trim()),
                        Integer.parseInt(this.regionCornerDraft[2].trim())
                    );
                    initialSecond = new BlockPos(
                        Integer.parseInt(this.regionCornerDraft[3].trim()),
                        Integer.parseInt(this.regionCornerDraft[4].trim()),
                        Integer.parseInt(this.regionCornerDraft[5].trim())
                    );
                } catch (NumberFormatException ignored) {
                    initialFirst = null;
                    initialSecond = null;
                }
                PresentationRegionSelection.begin(this, initialFirst, initialSecond,
                    (first, second) -> {
                        // The selection's two corners become the six drafts in field order.
                        int[] draftValues = {
                            first.getX(), first.getY(), first.getZ(),
                            second.getX(), second.getY(), second.getZ()
                        };
                        for (int k = 0; k < 6; k++) {
                            this.regionCornerDraft[k] = Integer.toString(draftValues[k]);
                        }
                        // Rebuilding first puts the selected corners into the fields, so the sync
                        // in captureRegion reads them back instead of the old text.
                        this.init();
                        this.captureRegion();
                    });
            }
        );
        this.addPresentationHover(select,
            () -> tr("screen.cobble_npc.presentation.region.select_world"),
            () -> tr("screen.cobble_npc.presentation.region.select_hint"));

        int actionY = 253;
        Button capture = this.addButton(x, actionY, half,
            tr("screen.cobble_npc.presentation.region.capture"),
            button -> this.captureRegion()
        );
        this.addButton(x + half + gap, actionY, width - half - gap,
            tr("screen.cobble_npc.presentation.region.clear"),
            button -> {
                this.syncFields();
                // Clearing also forgets the last capture message, so the default hint returns.
                this.regionCaptureStatus = "";
                this.regionCaptureError = false;
                this.setStageBackground(this.data.stageBackground().withRegion(BattlePresentationRegion.empty()));
                this.init();
            }
        );
        this.addPresentationHover(capture,
            () -> tr("screen.cobble_npc.presentation.region.capture"),
            () -> tr("screen.cobble_npc.presentation.region.capture_help"));

        int viewY = 309;
        registerInspectorHeader(x, viewY, width, "screen.cobble_npc.presentation.region.view");
        BattlePresentationRegion region = this.data.stageBackground().region();
        // The field order yaw, pitch, zoom, offset_x, offset_y, end_yaw is shared with syncFields
        // and setRegionView, which index regionView the same way.
        float[] values = {region.yaw(), region.pitch(), region.zoom(), region.offsetX(), region.offsetY(), region.endYaw()};
        String[] keys = {"yaw", "pitch", "zoom", "offset_x", "offset_y", "end_yaw"};
        int viewGap = 6;
        int viewHalf = (width - viewGap) / 2;
        for (int i = 0; i < 6; i++) {
            this.regionView[i] = this.labeledField(
                x + (i % 2) * (viewHalf + viewGap),
                330 + (i / 2) * 28,
                68,
                viewHalf - 68,
                9,
                "screen.cobble_npc.presentation.region." + keys[i],
                trim(values[i])
            );
        }

        int fitY = 418;
        // 프레이밍 도우미는 잡힌 영역이 있어야 쓸 수 있으므로 영역이 없으면 비활성화한다.
        for (int i = 0; i < 2; i++) {
            boolean fill = i == 1;
            var action = this.addButton(x + i * (half + gap), fitY, i == 0 ? half : width - half - gap,
                tr("screen.cobble_npc.presentation.region." + (fill ? "fill" : "fit")),
                button -> {
                    this.syncFields();
                    // Fit or fill frames the current region to the stage size, and setRegionView
                    // writes the result into the view fields.
                    this.setRegionView(BattlePresentationRegionFraming.fit(
                        this.data.stageBackground().region(),
                        this.data.stageWidth(),
                        this.data.stageHeight(),
                        fill
                    ));
                }
            );
            action.active = region.present();
            // 이름만으로는 둘의 차이를 알기 어려워 마우스를 올리면 설명을 띄운다.
            this.addPresentationHover(action,
                () -> tr("screen.cobble_npc.presentation.region." + (fill ? "fill" : "fit")),
                () -> tr("screen.cobble_npc.presentation.region." + (fill ? "fill_help" : "fit_help")));
        }
        int presetY = 444;
        var oblique = this.addButton(x, presetY, col,
            tr("screen.cobble_npc.presentation.region.oblique"),
            button -> {
                this.syncFields();
                BattlePresentationRegion current = this.data.stageBackground().region();
                // Each preset sets yaw, pitch, zoom, offsets and end yaw, then fits the region to
                // the stage. Oblique turns -30 and tilts 30, top tilts 85, and front resets all
                // angles.
                this.setRegionView(BattlePresentationRegionFraming.fit(
                    current.view(-30.0F, 30.0F, 1.0F, 0.0F, 0.0F, -30.0F),
                    this.data.stageWidth(),
                    this.data.stageHeight(),
                    false
                ));
            }
        );
        oblique.active = region.present();
        var top = this.addButton(x + col + gap, presetY, col,
            tr("screen.cobble_npc.presentation.region.top"),
            button -> {
                this.syncFields();
                BattlePresentationRegion current = this.data.stageBackground().region();
                this.setRegionView(BattlePresentationRegionFraming.fit(
                    current.view(0.0F, 85.0F, 1.0F, 0.0F, 0.0F, 0.0F),
                    this.data.stageWidth(),
                    this.data.stageHeight(),
                    false
                ));
            }
        );
        top.active = region.present();
        var front = this.addButton(x + 2 * (col + gap), presetY,
            width - 2 * (col + gap),
            tr("screen.cobble_npc.presentation.region.front"),
            button -> {
                this.syncFields();
                BattlePresentationRegion current = this.data.stageBackground().region();
                this.setRegionView(BattlePresentationRegionFraming.fit(
                    current.view(0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F),
                    this.data.stageWidth(),
                    this.data.stageHeight(),
                    false
                ));
            }
        );
        front.active = region.present();

        // 뷰포트에서 바로 굴리고 미는 방식을 짧게 안내한다.
        registerInspectorHeader(x, 478, width,
            "screen.cobble_npc.presentation.region.drag_hint");
        registerInspectorHeader(x, 495, width,
            "screen.cobble_npc.presentation.region.pan_hint");
    }

    // init()으로 위젯이 새로 만들어져도 입력값이 남도록 좌표는 draft 배열에 둔다. 여기서는 저장된 영역의 원본 좌표로 draft를 되살린다.
    private void restoreRegionSource() {
        BattlePresentationRegion.Source source = this.data.stageBackground().region().source();
        // An absent source leaves all six corner fields empty.
        Arrays.fill(this.regionCornerDraft, "");
        if (source == null) {
            return;
        }

        int[] values = {source.x1(), source.y1(), source.z1(), source.x2(), source.y2(), source.z2()};
        for (int i = 0; i < 6; i++) {
            this.regionCornerDraft[i] = Integer.toString(values[i]);
        }
    }

    // 폼 내용을 먼저 반영한 뒤 draft 좌표로 영역을 캡처해 무대 배경에 넣는다.
    private void captureRegion() {
        this.syncFields();
        try {
            int[] corners = new int[6];
            for (int i = 0; i < 6; i++) {
                // Any corner that does not parse throws NumberFormatException, which is reported
                // as the coordinates error.
                corners[i] = Integer.parseInt(this.regionCornerDraft[i].trim());
            }
            BattlePresentationRegion captured = BattlePresentationRegionCapture.capture(
                this.minecraft.level,
                new BlockPos(corners[0], corners[1], corners[2]),
                new BlockPos(corners[3], corners[4], corners[5])
            );
            // 이전 영역이 있으면 그 보는 각도(yaw/pitch/endYaw)를 이어받는다.
            BattlePresentationRegion previous = this.data.stageBackground().region();
            // Zoom and offsets are reset to 1 and 0 here, since the framing step right after sets
            // them for the new region.
            if (previous.present()) {
                captured = captured.view(previous.yaw(), previous.pitch(), 1.0F, 0.0F, 0.0F, previous.endYaw());
            }
            // 무대 크기에 맞게 영역 전체가 보이도록 프레이밍한다.
            captured = BattlePresentationRegionFraming.fit(captured, this.data.stageWidth(), this.data.stageHeight(), false);
            this.setStageBackground(this.data.stageBackground().withRegion(captured));
            this.stopAudioPreview();
            this.playing = false;
            this.playhead = 0;
            this.timelineIntroPlayed = false;
            this.regionCaptureError = false;
            // Size of the captured region's JSON in KiB, rounded up: 1025 bytes shows as 2.
            int bytes = (captured.toJson().toString().getBytes(StandardCharsets.UTF_8).length + 1023) / 1024;
            this.status = tr("screen.cobble_npc.presentation.region.saved",
                captured.cells().size(), captured.palette().size(), bytes).getString();
        } catch (RuntimeException invalid) {
            // 숫자가 아닌 좌표는 coordinates, 알려지지 않은 사유는 size로 보여 준다.
            this.regionCaptureError = true;
            String reason = invalid instanceof NumberFormatException ? "coordinates" : invalid.getMessage();
            // Only known reasons have a message key. Anything else, a null message included, is
            // shown as size.
            if (!List.of("world", "unloaded", "size", "empty", "block_entity", "coordinates", "edge", "blocks", "states")
                .contains(reason == null ? "" : reason)) {
                reason = "size";
            }
            this.status = tr("screen.cobble_npc.presentation.region.error." + reason).getString();
        }
        // The status is copied to the region hint, so the message stays beside the region fields
        // after the rebuild.
        this.regionCaptureStatus = this.status;
        this.init();
    }

    /**
     * Stores the new view and writes its numbers into the view fields when they exist. Without
     * that, the next syncFields would read the old field text and undo the change.
     */
    private void setRegionView(BattlePresentationRegion region) {
        this.setStageBackground(this.data.stageBackground().withRegion(region));
        float[] values = {region.yaw(), region.pitch(), region.zoom(), region.offsetX(), region.offsetY(), region.endYaw()};
        for (int i = 0; i < 6; i++) {
            if (this.regionView[i] != null) {
                this.regionView[i].setValue(trim(values[i]));
            }
        }
    }

    private boolean regionPointerBlocked() {
        // This is true while any popup or picker is open, the text-style popup included, so a
        // press on a popup never reaches the dividers or scrollbars behind it.
        return backgroundColorPicker.isOpen() || this.effectPickerOpen || this.loadOpen || this.saveAsOpen
            || this.imagePickerOpen || this.textStyleOpen || this.textEditing.isOpen() || this.tutorialOpen;
    }

    /**
     * Builds the actor section: side buttons, tab buttons, the body button and six party slot
     * buttons, visibility and model type, then the fields of the chosen tab.
     */
    private void addActorInspector(int x, int width) {
        int half = (width - 12) / 2;
        int right = x + half + 12;
        for (int i = 0; i < ActorTarget.values().length; i++) {
            ActorTarget target = ActorTarget.values()[i];
            this.addPageButton(x + i * (half + 12), 190, half, actorTargetText(target),
                () -> this.actorTarget == target,
                button -> {
                    this.syncFields();
                    this.actorTarget = target;
                    this.init();
                });
        }
        for (int i = 0; i < ActorTab.values().length; i++) {
            ActorTab tab = ActorTab.values()[i];
            // Four tabs share the width minus three 6 px gaps. Each tab's x is its index times the
            // tab width plus 6.
            this.addPageButton(x + i * ((width - 6 * (ActorTab.values().length - 1)) / ActorTab.values().length + 6), 216,
                (width - 6 * (ActorTab.values().length - 1)) / ActorTab.values().length, actorTabText(tab),
                () -> this.actorTab == tab,
                button -> {
                    this.syncFields();
                    this.actorTab = tab;
                    this.init();
                });
        }
        this.addRenderableWidget(DrmEditorUi.selectionButton(
            x, 242, 92, 20, tr("screen.cobble_npc.presentation.actor.body"),
            () -> this.actorSlot < 0,
            button -> {
                this.syncFields();
                this.actorSlot = -1;
                this.init();
            }
        ));
        // Slot buttons sit 28 px apart after the 92 px body button and its 6 px gap, labelled 1 to
        // 6 for slots 0 to 5.
        for (int i = 0; i < 6; i++) {
            int slot = i;
            var slotButton = this.addRenderableWidget(DrmEditorUi.selectionButton(
                x + 92 + 6 + i * 28, 242, 24, 20,
                Component.literal(Integer.toString(i + 1)),
                () -> this.actorSlot == slot,
                button -> {
                    this.syncFields();
                    this.actorSlot = slot;
                    this.init();
                }
            ));
            this.addPresentationHover(slotButton,
                () -> tr("screen.cobble_npc.presentation.actor.party_slot", slot + 1),
                () -> tr("screen.cobble_npc.presentation.party_preview"));
        }

        BattlePresentationData.Actor actor = this.selectedActor();
        this.addSwitch(x, 278, width, tr("screen.cobble_npc.presentation.actor.visible"),
            actor::visible,
            button -> {
                this.syncFields();
                this.replaceActor(withVisible(this.selectedActor(), !this.selectedActor().visible()));
                this.init();
            });
        // GeckoLib이나 BBS 엔티티는 자체 모델로 그려지므로 모델 종류 버튼은 그 종류를 보여 주기만 하고 잠근다.
        BattlePresentationActorModel.Kind kind = BattlePresentationActorModel.kind(
            this.actorEntity(this.actorTarget, Minecraft.getInstance()));
        // GeckoLib and BBS entities show their own kind on the model type button, which is then
        // disabled. Other kinds show and cycle the stored model type.
        String kindKey = switch (kind) {
            case GECKO -> "geckolib";
            case BBS -> "bbs";
            default -> "";
        };
        String externalModel = kindKey;
        this.addValueButton(x, 304, width, "screen.cobble_npc.setting.model_type",
            tr("screen.cobble_npc.presentation.actor.model_type." + (externalModel.isEmpty() ? actor.modelType() : externalModel)),
            button -> {
                this.syncFields();
                this.replaceActor(withModelType(this.selectedActor(), nextModelType(this.selectedActor().modelType())));
                this.init();
            }).active = externalModel.isEmpty();
        if (this.actorTab == ActorTab.GECKO) {
            this.addGeckoMotionInspector(x, width);
            return;
        }

        if (this.actorTab == ActorTab.ANIMATION) {
            BattlePresentationData.ActorAnimation animation = actor.animation();
            String[] keys = {"start", "end", "enter", "exit", "offset_x", "offset_y", "enter_scale", "drift_x", "exit_x"};
            float[] values = {animation.startTick(), animation.endTick(), animation.enterTicks(),
                animation.exitTicks(), animation.offsetX(), animation.offsetY(), animation.enterScale(),
                animation.driftX(), animation.exitX()};
            // Nine fields in two columns, with 28 px rows from 344: even indices on the left, odd
            // on the right.
            for (int i = 0; i < keys.length; i++) {
                this.actorAnimationFields[i] = this.labeledField(
                    i % 2 == 0 ? x : right, 344 + (i / 2) * 28, 84, half - 84, 8,
                    "screen.cobble_npc.presentation.actor.anim." + keys[i], trim(values[i]));
            }
            return;
        }

        if (this.actorTab == ActorTab.TRANSFORM) {
            this.actorXField = this.labeledField(x, 344, 68, half - 68,
                8, "screen.cobble_npc.presentation.field.x", Integer.toString(actor.x()));
            this.actorYField = this.labeledField(right, 344, 68, half - 68,
                8, "screen.cobble_npc.presentation.field.y", Integer.toString(actor.y()));
            this.actorZField = this.labeledField(x, 372, 68, half - 68,
                8, "screen.cobble_npc.presentation.field.z", Integer.toString(actor.z()));
            this.actorScaleField = this.labeledField(right, 372, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.scale", trim(actor.scale()));
            this.actorYawField = this.labeledField(x, 400, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.yaw", trim(actor.yaw()));
            this.actorPitchField = this.labeledField(right, 400, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.pitch", trim(actor.pitch()));
            this.actorRollField = this.labeledField(x, 428, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.roll", trim(actor.roll()));
            return;
        }

        // On the pose tab, entities without body posing get the Pokémon motion controls. Those add
        // nothing when motion is also unsupported, and drawLabels shows the actor hint instead.
        if (!supportsBodyPose(actor)) {
            this.addPokemonMotionInspector(x, width);
            return;
        }

        this.addSettingButton(x, 344, width, tr("screen.cobble_npc.pose_workbench.open"),
            button -> this.openPoseWorkbench());
        this.addValueButton(x, 372, width, "screen.cobble_npc.setting.pose_part",
            tr("screen.cobble_npc.presentation.actor.pose_part." + this.posePart.key),
            button -> {
                this.syncFields();
                this.posePart = this.posePart.next();
                this.init();
            });
        // The three fields edit the chosen body part only. The part button cycles through head,
        // body, arms and legs.
        BattlePresentationData.PartRotation rotation = this.posePart.get(actor.pose());
        this.posePitchField = this.labeledField(x, 404, 68, half - 68, 8,
            "screen.cobble_npc.presentation.actor.pose_pitch", trim(rotation.pitch()));
        this.poseYawField = this.labeledField(right, 404, 68, half - 68, 8,
            "screen.cobble_npc.presentation.actor.pose_yaw", trim(rotation.yaw()));
        this.poseRollField = this.labeledField(x, 432, 68, half - 68, 8,
            "screen.cobble_npc.presentation.actor.pose_roll", trim(rotation.roll()));
        this.addContentButton(x, 464, half, tr("screen.cobble_npc.presentation.actor.reset_part"),
            button -> {
                this.syncFields();
                this.replaceActor(withPart(this.selectedActor(), this.posePart, BattlePresentationData.PartRotation.zero()));
                this.init();
            });
        this.addContentButton(right, 464, half, tr("screen.cobble_npc.presentation.actor.reset_pose"),
            button -> {
                this.syncFields();
                this.replaceActor(withPose(this.selectedActor(), BattlePresentationData.BodyPose.neutral()));
                this.init();
            });
    }

    /**
     * Builds the GeckoLib motion controls: an enable switch, a clip field with a button that steps
     * through the entity's clips, start and speed fields, and play and pause.
     */
    private void addGeckoMotionInspector(int x, int width) {
        BattlePresentationData.GeckoAnimation motion = this.selectedActor().animation().gecko();
        int half = (width - 12) / 2;
        this.addSwitch(x, 344, width, tr("screen.cobble_npc.presentation.gecko.enabled"),
            motion::enabled,
            button -> {
                this.syncFields();
                BattlePresentationData.GeckoAnimation gecko = this.selectedActor().animation().gecko();
                this.replaceGeckoMotion(new BattlePresentationData.GeckoAnimation(
                    !gecko.enabled(), gecko.clip(), gecko.startTick(), gecko.speed()));
                this.init();
            });
        this.geckoClipField = this.labeledField(x, 372, 48, width - 48 - 62 - 6, 128,
            "screen.cobble_npc.presentation.gecko.clip", motion.clip());
        // 엔티티가 가진 클립을 차례로 돌려 고른다.
        this.addButton(x + width - 62, 372, 62,
            tr("screen.cobble_npc.setting.select"), button -> {
                this.syncFields();
                BattlePresentationData.GeckoAnimation gecko = this.selectedActor().animation().gecko();
                List<String> clips = BattlePresentationGeckoMotion.clips(
                    this.actorEntity(this.actorTarget, Minecraft.getInstance()));
                if (clips.isEmpty()) {
                    this.status = tr("screen.cobble_npc.presentation.gecko.unavailable").getString();
                    return;
                }
                // An unknown or empty clip has index -1, so the step lands on the first clip;
                // after the last clip it wraps to the first. Stepping also enables the motion.
                int index = clips.indexOf(gecko.clip());
                this.replaceGeckoMotion(new BattlePresentationData.GeckoAnimation(true,
                    clips.get((index + 1) % clips.size()), gecko.startTick(), gecko.speed()));
                this.init();
            });

        this.geckoStartField = this.labeledField(x, 400, 68, half - 68, 5,
            "screen.cobble_npc.presentation.pokemon.start", Integer.toString(motion.startTick()));
        this.geckoSpeedField = this.labeledField(x + half + 12, 400, 68, half - 68, 6,
            "screen.cobble_npc.presentation.pokemon.speed", trim(motion.speed()));
        this.addContentButton(x, 432, half, tr("screen.cobble_npc.presentation.pokemon.play"), button -> {
            this.syncFields();
            BattlePresentationData.GeckoAnimation gecko = this.selectedActor().animation().gecko();
            this.replaceGeckoMotion(new BattlePresentationData.GeckoAnimation(
                true, gecko.clip(), gecko.startTick(), gecko.speed()));
            // Play enables the motion, resets the GeckoLib motion state and restarts the timeline
            // at the motion's start tick, with the intro allowed to play again.
            BattlePresentationGeckoMotion.clear();
            this.stopAudioPreview();
            this.playhead = gecko.startTick();
            this.timelineIntroPlayed = false;
            this.playing = true;
            this.init();
        });
        this.addContentButton(x + half + 12, 432, half, tr("screen.cobble_npc.presentation.pokemon.pause"),
            button -> {
                this.syncFields();
                this.playing = false;
                this.stopAudioPreview();
                this.init();
            });
        this.registerInspectorHeader(x, 472, width, "screen.cobble_npc.presentation.gecko.help");
    }

    /**
     * Rebuilds the selected actor with only the GeckoLib animation replaced.
     */
    private void replaceGeckoMotion(BattlePresentationData.GeckoAnimation value) {
        BattlePresentationData.Actor actor = this.selectedActor();
        this.replaceActor(new BattlePresentationData.Actor(
            actor.visible(), actor.modelType(), actor.x(), actor.y(), actor.scale(), actor.yaw(),
            actor.pitch(), actor.roll(), actor.pose(), actor.z(),
            actor.animation().withGecko(value)));
    }

    /**
     * Builds the Pokémon motion controls when the live entity supports them: enable, pose and clip
     * steppers, start, speed, loop, play and pause.
     */
    private void addPokemonMotionInspector(int x, int width) {
        Entity entity = actorEntity(actorTarget, Minecraft.getInstance());
        boolean supported = BattlePresentationPokemonMotion.supports(entity);
        if (!supported) {
            return;
        }
        BattlePresentationData.PokemonAnimation motion = selectedActor().animation().pokemon();
        int half = (width - 12) / 2;
        int y = 344;
        int right = x + half + 12;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.pokemon.enabled"), motion::enabled, button -> {
            syncFields();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    !value.enabled(), value.pose(), value.clip(), value.startTick(), value.speed(), value.loop()));
            init();
        });
        y += 28;
        addValueButton(x, y, width, "screen.cobble_npc.presentation.pokemon.pose", Component.literal(motion.pose()), button -> {
            syncFields();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            List<String> poses = BattlePresentationPokemonMotion.poses(entity);
            // Pose and clip buttons step to the next entry of the entity's lists. They wrap at the
            // end and start from the first entry when the current value is not in the list.
            // Stepping also enables the motion.
            String pose = poses.get((poses.indexOf(value.pose()) + 1) % poses.size());
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    true, pose, value.clip(), value.startTick(), value.speed(), value.loop()));
            init();
        });
        y += 28;
        // Clip ids are namespaced; only the part after the last ':' is shown.
        addValueButton(x, y, width, "screen.cobble_npc.presentation.pokemon.clip", motion.clip().isEmpty()
                        ? tr("screen.cobble_npc.presentation.pokemon.none")
                        : Component.literal(motion.clip().substring(motion.clip().lastIndexOf(':') + 1)),
                button -> {
                    syncFields();
                    BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
                    List<String> clips = BattlePresentationPokemonMotion.clips(entity, value.pose());
                    String clip = clips.get((clips.indexOf(value.clip()) + 1) % clips.size());
                    replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                            true, value.pose(), clip, value.startTick(), value.speed(), value.loop()));
                    init();
                });
        y += 28;
        pokemonStartField = labeledField(x, y, 68, half - 68, 5,
                "screen.cobble_npc.presentation.pokemon.start", Integer.toString(motion.startTick()));
        pokemonSpeedField = labeledField(right, y, 68, half - 68, 6,
                "screen.cobble_npc.presentation.pokemon.speed", trim(motion.speed()));
        y += 28;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.pokemon.loop"), motion::loop, button -> {
            syncFields();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    true, value.pose(), value.clip(), value.startTick(), value.speed(), !value.loop()));
            init();
        });
        y += 28;
        addContentButton(x, y, half, tr("screen.cobble_npc.presentation.pokemon.play"), button -> {
            syncFields();
            stopAudioPreview();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    true, value.pose(), value.clip(), value.startTick(), value.speed(), value.loop()));
            // Playback starts at the later of the actor animation's start tick and the motion's
            // start tick: with 10 and 4 it starts at 10.
            playhead = Math.max(selectedActor().animation().startTick(), value.startTick());
            timelineIntroPlayed = false;
            playing = true;
            init();
        });
        addContentButton(right, y, half, tr("screen.cobble_npc.presentation.pokemon.pause"), button -> {
            syncFields();
            playing = false;
            stopAudioPreview();
            init();
        });
    }

    private void replacePokemonMotion(BattlePresentationData.PokemonAnimation motion) {
        BattlePresentationData.Actor actor = selectedActor();
        replaceActor(new BattlePresentationData.Actor(actor.visible(), actor.modelType(),
                actor.x(), actor.y(), actor.scale(), actor.yaw(), actor.pitch(), actor.roll(), actor.pose(),
                actor.z(), actor.animation().withPokemon(motion)));
    }

    /**
     * Builds the intro and battle audio sections. The battle cue has no start field, so
     * cueFromFields keeps its stored start tick.
     */
    private void addAudioInspector(int x, int width) {
        BattlePresentationData.AudioCue intro = data.audio().intro();
        BattlePresentationData.AudioCue battle = data.audio().battle();
        int half = (width - 12) / 2;
        int y = 190;
        int right = x + half + 12;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.audio.intro"), intro::enabled, button -> {
            syncFields();
            setAudio(new BattlePresentationData.Audio(withEnabled(data.audio().intro(),
                    !data.audio().intro().enabled()), data.audio().battle()));
            init();
        });
        y += 30;
        introSoundField = labeledField(x, y, 64, width - 132,
                256, "screen.cobble_npc.presentation.audio.sound", intro.sound());
        addButton(x + width - 60, y, 60, EditorControlUi.findLabel(tr("screen.cobble_npc.setting.select")),
                button -> openSoundPicker(false));
        y += 28;
        introVolumeField = labeledField(x, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.volume", trim(intro.volume()));
        introPitchField = labeledField(right, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.pitch", trim(intro.pitch()));
        y += 28;
        introStartField = labeledField(x, y, 68, half - 68,
                4, "screen.cobble_npc.presentation.audio.start", Integer.toString(intro.startTick()));
        y += 28;
        // Play syncs the fields first, so the preview uses the typed sound, volume and pitch.
        addButton(x, y, 64, tr("screen.cobble_npc.presentation.audio.play"), button -> previewAudio(false));
        addButton(x + 72, y, 64, tr("screen.cobble_npc.presentation.audio.stop"), button -> stopAudioPreview());
        y += 50;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.audio.battle"), battle::enabled, button -> {
            syncFields();
            setAudio(new BattlePresentationData.Audio(data.audio().intro(),
                    withEnabled(data.audio().battle(), !data.audio().battle().enabled())));
            init();
        });
        y += 30;
        battleSoundField = labeledField(x, y, 64, width - 132,
                256, "screen.cobble_npc.presentation.audio.sound", battle.sound());
        addButton(x + width - 60, y, 60, EditorControlUi.findLabel(tr("screen.cobble_npc.setting.select")),
                button -> openSoundPicker(true));
        y += 28;
        battleVolumeField = labeledField(x, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.volume", trim(battle.volume()));
        battlePitchField = labeledField(right, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.pitch", trim(battle.pitch()));
        y += 28;
        addButton(x, y, 64, tr("screen.cobble_npc.presentation.audio.play"), button -> previewAudio(true));
        addButton(x + 72, y, 64, tr("screen.cobble_npc.presentation.audio.stop"), button -> stopAudioPreview());
    }

    /**
     * Play toggles playback and stops audio when pausing. Restart rewinds to tick 0 and lets the
     * intro sound play again.
     */
    private void addTimelineControls() {
        Layout l = layout();
        int y = l.timelineY() + 8;
        addButton(l.stageX() + 8, y, 62, tr(playing ? "screen.cobble_npc.presentation.pause"
                        : "screen.cobble_npc.presentation.play"),
                button -> {
                    playing = !playing;
                    if (!playing) stopAudioPreview();
                    init();
                });
        addButton(l.stageX() + 76, y, 62, tr("screen.cobble_npc.presentation.restart"), button -> {
            stopAudioPreview();
            playhead = 0;
            timelineIntroPlayed = false;
            playing = true;
            init();
        });
    }

    /**
     * The effect picker builds its own widgets through these callbacks. Its search field allows 96
     * characters, and Cancel closes the picker.
     */
    private void addEffectPickerOverlay() {
        effectPicker.build(new BattlePresentationEffectPicker.Ui() {
            @Override public EditBox field(int x, int y, int width, String value) {
                return BattlePresentationEditorScreen.this.field(x, y, width, 96, value);
            }

            @Override public void cancel(int x, int y, int width) {
                BattlePresentationEditorScreen.this.addButton(x, y, width,
                        tr("screen.cobble_npc.trainer.cancel"), button -> {
                            effectPickerOpen = false;
                            BattlePresentationEditorScreen.this.init();
                        });
            }
        }, editorWidth(), editorHeight());
    }

    /**
     * Caps the list at 64 elements, the same limit handed to the layer list editor. At the cap,
     * the status explains why nothing was added.
     */
    private boolean canAddElement() {
        if (elements.size() < 64) return true;
        status = tr("screen.cobble_npc.presentation.layer_limit", 64).getString();
        return false;
    }

    /**
     * Builds the load modal: folder path controls, search, Load and Cancel, and the file list.
     * Typing in the search resets the highlight to the first row.
     */
    private void addLoadOverlay() {
        EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        addJsonPathControls(l);
        searchField = field(l.searchX(), l.searchY(), l.searchWidth(),
                96, "");
        searchField.setHint(tr("screen.cobble_npc.trainer.picker.search"));
        addButton(l.primaryX(), l.footerY(), l.primaryWidth(), tr("screen.cobble_npc.trainer.load"), button -> loadSelected());
        addButton(l.cancelX(), l.footerY(), l.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"),
                button -> {
                    loadOpen = false;
                    init();
                });
        configureJsonRows();
        jsonRows.bind(this, renderable -> {
            AbstractWidget row = addRenderableWidget(renderable);
        }, tr("screen.cobble_npc.presentation.load_title"), this::selectJsonEntry);
        searchField.setResponder(value -> {
            jsonBrowser.queryChanged();
            selectedJson = 0;
            jsonRows.reset();
            configureJsonRows();
        });
    }

    /**
     * The name field starts with the current path, or a default under custom/, and takes focus.
     */
    private void addSaveOverlay() {
        EditorFlyoutUi.SaveAsLayout l = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        saveNameField = field(l.nameX(), l.nameY(), l.nameWidth(), 192,
                currentPath.isBlank() ? "custom/my_presentation.json" : currentPath);
        addButton(l.primaryX(), l.footerY(), l.primaryWidth(), tr("screen.cobble_npc.trainer.save"), b -> saveNamed());
        addButton(l.cancelX(), l.footerY(), l.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"), b -> { saveAsOpen = false; init(); });
        setFocused(saveNameField);
    }

    /**
     * Builds the image picker: folder controls, search, paging buttons, Cancel and the image list.
     * A changed search moves back to page 0 and marks the rows for a rebuild; an unchanged value
     * does nothing.
     */
    private void addImagePickerOverlay() {
        Modal modal = modal();
        addImagePathControls(modal);
        imageSearchField = field(modal.x() + 16,
                modal.y() + 62, modal.width() - 32, 160, imageSearch);
        imageSearchField.setHint(tr("screen.cobble_npc.presentation.image.search"));
        imageSearchField.setResponder(value -> {
            String clean = value == null ? "" : value;
            if (clean.equals(imageSearch)) {
                return;
            }
            imageFolders.queryChanged();
            imageSearch = clean;
            imageRowsDirty = true;
            imagePage = 0;
            imageScroll = 0;
            imageRows.reset();
        });
        BattlePresentationImageAssets.Page page = imageAssetPage();
        imagePrevious = addButton(modal.x() + 16,
                modal.y() + modal.height() - 30, 66,
                tr("screen.cobble_npc.presentation.image.previous"), button -> {
                    imagePage = Math.max(0, imagePage - 1);
                    imageRowsDirty = true;
                    imageScroll = 0;
                    imageRows.reset();
                    init();
                });
        // Paging is disabled while the catalog is still loading. updateImageFolders re-enables the
        // buttons each tick.
        imagePrevious.active = imagePage > 0 && !page.loading();
        imageNext = addButton(modal.x() + 88,
                modal.y() + modal.height() - 30, 66,
                tr("screen.cobble_npc.presentation.image.next"), button -> {
                    imagePage++;
                    imageRowsDirty = true;
                    imageScroll = 0;
                    imageRows.reset();
                    init();
                });
        // Pages hold 20 images each.
        imageNext.active = !page.loading() && (imagePage + 1) * 20 < page.total();
        addButton(modal.x() + modal.width() - 88,
                modal.y() + modal.height() - 30, 72,
                tr("screen.cobble_npc.trainer.cancel"), button -> { imagePickerOpen = false; init(); });
        configureImageRows();
        imageRows.bind(this, renderable -> {
            AbstractWidget row = addRenderableWidget(renderable);
        }, tr("screen.cobble_npc.presentation.image.title"), index -> {
            List<String> values = filteredImageAssets();
            if (index >= 0 && index < values.size()) {
                chooseImageEntry(values.get(index));
            }
        });
    }

    /**
     * Adds a new element at the end of the list, selects it, and reveals it in the layer list and
     * timeline. Ids are the type plus the new count, so a fourth element of type label becomes
     * label_4, and z equals that count.
     */
    private void addElement(String requestedType) {
        syncFields();
        if (!canAddElement()) {
            return;
        }
        // Effect types get their own defaults below: the full stage size at 0, 0, colour
        // #BFFFFFFF, a 2-tick fade in, no movement and linear easing.
        boolean effect = Arrays.asList(EFFECT_TYPES).contains(requestedType);
        String type = requestedType;
        int index = elements.size() + 1;
        var element = new BattlePresentationData.Element(type + "_" + index, type, 360, 220, 240, 64, index,
                "label".equals(type) ? "{opponent_name}" : "", "", "#FFFFFFFF", 0, data.durationTicks(), 4, 4,
                new BattlePresentationData.Motion(280f, 220f, 0.8f, 0, 0),
                new BattlePresentationData.Motion(360f, 220f, 1f, 0, 1f), "ease_out");
        // Effects cover the whole stage.
        if (effect) element = new BattlePresentationData.Element(type + "_" + index, type, 0, 0,
                data.stageWidth(), data.stageHeight(), index, "", "", "#BFFFFFFF", 0,
                data.durationTicks(), 2, 4, new BattlePresentationData.Motion(0, 0, 1, 0, 1),
                new BattlePresentationData.Motion(0, 0, 1, 0, 1), "linear");
        elements.add(element);
        elementSelection.select(elements.size() - 1, elements.size());
        previewData = null;
        configureLayerRows();
        layerRows.reveal(elementSelection.selectedIndex());
        measureTimeline(layout());
        // Timeline rows are measured again first, because the new element adds a row.
        timelineScroll = timelineRows.reveal(elementSelection.selectedIndex(), timelineScroll, timelineHeight(layout()));
        init();
    }

    /**
     * Removes the selected element and selects the one now at its index, or the new last one. When
     * the last element is removed, -1 is passed as the index.
     */
    private void removeElement() {
        syncFields();
        if (!hasElementSelection()) {
            return;
        }
        int removedIndex = elementSelection.selectedIndex();
        elements.remove(removedIndex);
        elementSelection.select(Math.min(removedIndex, elements.size() - 1), elements.size());
        configureLayerRows();
        measureTimeline(layout());
        previewData = null;
        init();
    }

    // Copies the values of all open inspector fields back into the presentation data.
    private void syncFields() {
        // A duration that does not parse keeps the old one, and any value is clamped to 1..600
        // ticks.
        int duration = clamp(parseInt(text(durationField), data.durationTicks()), 1, 600);
        String name = text(nameField).isBlank() ? data.name() : text(nameField);
        // The selected and inspected elements are remembered by reference, so the selection can be
        // found again after the list is rebuilt from the new data, whose order may differ.
        BattlePresentationData.Element selectedElement = hasElementSelection() ? selected() : null;
        int inspectorIndex = elementSelection.inspectorIndex(elements.size());
        BattlePresentationData.Element inspectorElement = inspectorIndex >= 0 ? elements.get(inspectorIndex) : null;
        // Element fields exist only when the element inspector was built, with idField as the
        // marker. Each missing field falls back to the element's current value, because text()
        // returns an empty string that does not parse.
        if (inspectorElement != null && idField != null) {
            BattlePresentationData.Element e = inspectorElement;
            BattlePresentationData.Motion from = new BattlePresentationData.Motion(parseFloat(text(fromXField),
                    e.from().x()), parseFloat(text(fromYField), e.from().y()),
                    parseFloat(text(fromScaleField), e.from().scale()),
                    parseFloat(text(fromRotationField), e.from().rotation()), e.from().alpha());
            BattlePresentationData.Motion to = new BattlePresentationData.Motion(parseFloat(text(toXField), e.to().x()),
                    parseFloat(text(toYField), e.to().y()), parseFloat(text(toScaleField), e.to().scale()),
                    parseFloat(text(toRotationField), e.to().rotation()), e.to().alpha());
            int finalX = e.x();
            int finalY = e.y();
            // Without position fields the final position follows the motion target; otherwise the target follows them.
            if (xField == null && yField == null) {
                if (toXField != null || toYField != null) {
                    finalX = Math.round(to.x());
                    finalY = Math.round(to.y());
                }
            } else {
                finalX = parseInt(text(xField), e.x());
                finalY = parseInt(text(yField), e.y());
                to = new BattlePresentationData.Motion(finalX, finalY, to.scale(), to.rotation(), to.alpha());
            }
            // Crop enabled is kept from the element, because the crop switch changes it, not a
            // field.
            LayoutCrop crop = new LayoutCrop(e.imageCrop().enabled(), parseInt(text(cropXField), e.imageCrop().x()),
                    parseInt(text(cropYField), e.imageCrop().y()), parseInt(text(cropWField), e.imageCrop().width()),
                    parseInt(text(cropHField), e.imageCrop().height()), e.imageCrop().sourceWidth(),
                    e.imageCrop().sourceHeight());
            // The text field's styles are converted back into style runs against both the old and
            // the new text.
            BattlePresentationData.Element replacement = new BattlePresentationData.Element(text(idField), e.type(),
                    finalX, finalY, parseInt(text(wField), e.width()), parseInt(text(hField), e.height()),
                    parseInt(text(zField), e.z()), textField == null ? e.text() : textField.getValue(),
                    textureField == null ? e.image() : text(textureField),
                    parseFloat(text(imageOpacityField), e.imageOpacity()), e.imageFit(), crop,
                    colorField == null ? e.color() : text(colorField), parseInt(text(fontSizeField), e.fontSize()),
                    textField == null ? e.textStyles()
                    : BattlePresentationTextStyles.fromEditorJson(textField.styles(), e.textStyles(), e.text(),
                    textField.getValue()), parseInt(text(startField), e.startTick()),
                    parseInt(text(endField), e.endTick()), parseInt(text(fadeInField), e.fadeInTicks()),
                    parseInt(text(fadeOutField), e.fadeOutTicks()), from, to, e.easing());
            replaceElement(inspectorIndex, replacement);
            // If the inspected element was also the selected one, the selection follows the
            // replacement.
            if (selectedElement == e) {
                selectedElement = replacement;
            }
            inspectorElement = replacement;
        }
        BattlePresentationData.Actors editedActors = data.actors();
        // Actor fields are read only in actor mode, and pose rotations only when the live entity
        // supports body posing. The edited actor goes back to the current side and slot.
        if (inspectorMode == InspectorMode.ACTORS) {
            BattlePresentationData.Actor actor = selectedActor();
            actor = actorFromFields(actor);
            if (posePitchField != null && supportsBodyPose(actor)) {
                BattlePresentationData.PartRotation old = posePart.get(actor.pose());
                BattlePresentationData.PartRotation rotation = new BattlePresentationData.PartRotation(parseFloat(text(posePitchField),
                        old.pitch()), parseFloat(text(poseYawField), old.yaw()),
                        parseFloat(text(poseRollField), old.roll()));
                actor = withPart(actor, posePart, rotation);
            }
            editedActors = editedActors.withSlot(actorTarget == ActorTarget.OPPONENT, actorSlot, actor);
        }
        // Audio cues are rebuilt in every mode. Outside the audio section their fields are null,
        // so the stored values are kept.
        BattlePresentationData.AudioCue intro = cueFromFields(data.audio().intro(), introSoundField, introVolumeField,
                introPitchField, introStartField);
        BattlePresentationData.AudioCue battle = cueFromFields(data.audio().battle(), battleSoundField,
                battleVolumeField, battlePitchField, null);
        BattlePresentationData.BackgroundTransition background = data.backgroundTransition();
        if (inspectorMode == InspectorMode.BACKGROUND) {
            background = new BattlePresentationData.BackgroundTransition(background.enabled(),
                    backgroundColorField == null ? background.color() : text(backgroundColorField),
                    parseFloat(text(backgroundOpacityField), background.opacity()),
                    parseInt(text(backgroundFadeInField), background.fadeInTicks()),
                    parseInt(text(backgroundFadeOutField), background.fadeOutTicks()));
        }
        BattlePresentationData.StageBackground stageBackground = data.stageBackground();
        if (inspectorMode == InspectorMode.BACKGROUND) {
            LayoutCrop crop = stageBackground.crop();
            stageBackground = new BattlePresentationData.StageBackground(backgroundImageField == null
                    ? stageBackground.image() : text(backgroundImageField),
                    parseFloat(text(backgroundImageOpacityField), stageBackground.opacity()), stageBackground.fit(),
                    new LayoutCrop(crop.enabled(), parseInt(text(backgroundCropXField), crop.x()),
                    parseInt(text(backgroundCropYField), crop.y()), parseInt(text(backgroundCropWField), crop.width()),
                    parseInt(text(backgroundCropHField), crop.height()), crop.sourceWidth(), crop.sourceHeight()),
                    stageBackground.region(), stageBackground.particles());
        }
        // Region view fields exist only after the region inspector was built. The corner text is
        // saved to the drafts first, so it survives the rebuild.
        if (inspectorMode == InspectorMode.REGION && regionView[0] != null) {
            for (int i = 0; i < 6; i++) {
                if (regionCorners[i] != null) {
                    regionCornerDraft[i] = text(regionCorners[i]);
                }
            }
            BattlePresentationRegion r = stageBackground.region();
            stageBackground = stageBackground.withRegion(r.view(parseFloat(text(regionView[0]), r.yaw()),
                    parseFloat(text(regionView[1]), r.pitch()), parseFloat(text(regionView[2]), r.zoom()),
                    parseFloat(text(regionView[3]), r.offsetX()), parseFloat(text(regionView[4]), r.offsetY()),
                    parseFloat(text(regionView[5]), r.endYaw())));
        }
        // A particle effect that fails to sync keeps the previous one and sets the import error
        // status.
        if (inspectorMode == InspectorMode.PARTICLES) {
            try {
                stageBackground = stageBackground.withParticles(particleInspector.sync().copy());
            } catch (RuntimeException invalid) {
                status = tr("screen.cobble_npc.presentation.particles.import_error").getString();
            }
        }
        // All parts are combined into a new record. Every rebuild in this screen passes 6 as the
        // first argument and takes the elements from the working list.
        data = new BattlePresentationData(6, data.id(), name, duration, data.skippable(), data.stageWidth(),
                data.stageHeight(), data.fit(), stageBackground, background, editedActors,
                new BattlePresentationData.Audio(intro, battle), List.copyOf(elements), data.type());
        elements.clear();
        elements.addAll(data.elements());
        // The selection and the inspector binding are restored by reference; an element no longer
        // present gives -1.
        elementSelection.restore(indexOfIdentity(elements, selectedElement),
                indexOfIdentity(elements, inspectorElement), elements.size());
        // The playhead is pulled inside a shortened duration.
        playhead = clamp(playhead, 0, data.durationTicks());
        previewData = null;
    }

    /**
     * Copies the presentation with only skippable changed, for the skippable switch.
     */
    private BattlePresentationData copyData(boolean skippable) {
        return new BattlePresentationData(6, data.id(), data.name(), data.durationTicks(), skippable, data.stageWidth(),
                data.stageHeight(), data.fit(), data.stageBackground(), data.backgroundTransition(), data.actors(),
                data.audio(), List.copyOf(elements), data.type());
    }

    /**
     * Reads the transform and animation fields over the given actor. Missing fields keep the
     * actor's values, and a null actor passes through.
     */
    private BattlePresentationData.Actor actorFromFields(BattlePresentationData.Actor actor) {
        if (actor == null) return null;
        return new BattlePresentationData.Actor(actor.visible(), actor.modelType(),
                parseInt(text(actorXField), actor.x()), parseInt(text(actorYField), actor.y()),
                parseFloat(text(actorScaleField), actor.scale()), parseFloat(text(actorYawField), actor.yaw()),
                parseFloat(text(actorPitchField), actor.pitch()), parseFloat(text(actorRollField), actor.roll()),
                actor.pose(), parseInt(text(actorZField), actor.z()), animationFromFields(actor.animation()));
    }

    /**
     * Rebuilds the actor animation from the nine animation fields and the Pokémon and GeckoLib
     * fields. Camera, fit-to-model and silhouette ticks are kept, as are the motions' enabled
     * flags, pose and loop, because switches and steppers change those.
     */
    private BattlePresentationData.ActorAnimation animationFromFields(BattlePresentationData.ActorAnimation current) {
        return new BattlePresentationData.ActorAnimation(
                parseInt(text(actorAnimationFields[0]), current.startTick()),
                parseInt(text(actorAnimationFields[1]), current.endTick()),
                parseInt(text(actorAnimationFields[2]), current.enterTicks()),
                parseInt(text(actorAnimationFields[3]), current.exitTicks()),
                parseFloat(text(actorAnimationFields[4]), current.offsetX()),
                parseFloat(text(actorAnimationFields[5]), current.offsetY()),
                parseFloat(text(actorAnimationFields[6]), current.enterScale()),
                parseFloat(text(actorAnimationFields[7]), current.driftX()),
                parseFloat(text(actorAnimationFields[8]), current.exitX()), current.fitToModel(),
                current.camera(), current.silhouetteTicks(),
                new BattlePresentationData.PokemonAnimation(current.pokemon().enabled(), current.pokemon().pose(),
                        current.pokemon().clip(), parseInt(text(pokemonStartField), current.pokemon().startTick()),
                        parseFloat(text(pokemonSpeedField), current.pokemon().speed()),
                        current.pokemon().loop()),
                new BattlePresentationData.GeckoAnimation(current.gecko().enabled(), geckoClipField == null ? current.gecko().clip() : text(geckoClipField),
                        parseInt(text(geckoStartField), current.gecko().startTick()), parseFloat(text(geckoSpeedField), current.gecko().speed())));
    }

    /**
     * A null start field keeps the stored start tick, and a null cue passes through.
     */
    private BattlePresentationData.AudioCue cueFromFields(BattlePresentationData.AudioCue current, EditBox sound, EditBox volume,
                                                          EditBox pitch, EditBox start) {
        if (current == null) return null;
        return new BattlePresentationData.AudioCue(current.enabled(),
                sound == null ? current.sound() : text(sound),
                parseFloat(text(volume), current.volume()), parseFloat(text(pitch), current.pitch()),
                start == null ? current.startTick() : parseInt(text(start), current.startTick()));
    }

    /**
     * Saves to the current path, or opens the save-as modal. A presentation too large for playback
     * is not saved. Without a path, the default custom/my_presentation.json is used. The status
     * shows saving until the save result arrives.
     */
    private void save(boolean saveAs) {
        syncFields();
        if (!canSavePresentation()) return;
        if (saveAs) { saveAsOpen = true; init(); return; }
        if (currentPath.isBlank()) currentPath = "custom/my_presentation.json";
        DochiGameEditorNetwork.saveServerJson("cobble_npc:battle_presentation", currentPath, data.toJson());
        status = tr("screen.cobble_npc.presentation.status.saving", currentPath).getString();
    }

    /**
     * Save-as: a presentation too large for playback closes the modal unsaved, and a name that
     * cleans to nothing leaves the modal open. Anything else becomes the current path and is sent.
     */
    private void saveNamed() {
        if (!canSavePresentation()) { saveAsOpen = false; init(); return; }
        String path = safePath(text(saveNameField));
        if (path.isBlank()) return;
        currentPath = path;
        saveAsOpen = false;
        DochiGameEditorNetwork.saveServerJson("cobble_npc:battle_presentation", currentPath, data.toJson());
        status = tr("screen.cobble_npc.presentation.status.saving", currentPath).getString();
        init();
    }

    private boolean canSavePresentation() {
        if (data.fitsPlayback()) return true;
        status = tr("screen.cobble_npc.presentation.status.too_large").getString();
        return false;
    }

    private void requestList() {
        if (listRequested) return;
        listRequested = true;
        DochiGameEditorNetwork.requestServerJsonList("cobble_npc:battle_presentation");
    }

    /**
     * Folder entries open the folder. A file entry asks the server to load it, and the answer
     * arrives in receiveServerJsonData.
     */
    private void loadSelected() {
        List<String> values = filteredEntries();
        if (values.isEmpty()) return;
        String path = values.get(clamp(selectedJson, 0, values.size() - 1));
        if (jsonBrowser.enter(path)) { refreshJsonFolder(); return; }
        DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:battle_presentation", path);
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (!"cobble_npc:battle_presentation".equals(kind)) return;
        serverEntries.clear();
        // Entries are sorted, and a null list clears them. listRequested is set even for an answer
        // that was not asked for, so opening the overlay does not ask again.
        if (entries != null) serverEntries.addAll(entries.stream().sorted().toList());
        listRequested = true;
        if (loadOpen) init();
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if (!"cobble_npc:battle_presentation".equals(kind)) return;
        try {
            // Any parse failure leaves the current data and the open overlay as they were and
            // shows the error message in the status.
            setData(BattlePresentationData.fromJson(json));
            currentPath = path == null ? "" : path;
            loadOpen = false;
            status = tr("screen.cobble_npc.presentation.status.loaded", currentPath).getString();
            init();
        } catch (RuntimeException exception) {
            status = tr("screen.cobble_npc.presentation.status.invalid", exception.getMessage()).getString();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // Only failures are reported here; a successful load delivers its data through
        // receiveServerJsonData.
        if ("cobble_npc:battle_presentation".equals(kind) && !success) status = tr("screen.cobble_npc.presentation.status.failed", message).getString();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!"cobble_npc:battle_presentation".equals(kind)) return;
        status = tr(success ? "screen.cobble_npc.presentation.status.saved"
                : "screen.cobble_npc.presentation.status.failed", success ? path : message).getString();
        // Save messages also feed the region hint, so a save after a capture replaces the capture
        // message.
        regionCaptureStatus = status;
        regionCaptureError = !success;
        // A successful save adopts the server's path and marks the list stale, so the next load
        // shows the new file.
        if (success) { currentPath = path; listRequested = false; }
    }

    /**
     * Runs once per client tick, the unit of every tick value here, so 20 ticks make one second,
     * as timelinePosition shows. Preview entities tick even while paused. While playing, the intro
     * sound starts once the playhead reaches its start, particle cues run for the current tick,
     * and passing the duration stops audio, rewinds to 0 and stops playback.
     */
    @Override public void tick() {
        if (imagePickerOpen) updateImageFolders();
        previewPokemon.tick(Minecraft.getInstance());
        partyPreview.tick();
        // The timeline only advances while no overlay is open.
        if (!playing || effectPickerOpen || loadOpen || saveAsOpen || imagePickerOpen
                || tutorialOpen || textStyleOpen) return;
        BattlePresentationData.AudioCue intro = data.audio().intro();
        if (!timelineIntroPlayed && playhead >= intro.startTick()) {
            timelineIntroPlayed = true;
            BattlePresentationSound.stop(previewSound);
            previewSound = BattlePresentationSound.play(intro);
        }
        // Particle cues are driven by the playhead, so scrubbing and restarting replay them from
        // the tick shown.
        cuePlayer.tick(data.stageBackground().particles(), playhead);
        // With duration 100, tick 100 is still reached; only the step to 101 rewinds.
        if (++playhead > data.durationTicks()) { stopAudioPreview(); playhead = 0; timelineIntroPlayed = false; playing = false; }
    }

    /**
     * Scales the drawing by renderScale and converts the mouse to editor space. The hover text is
     * drawn last, above everything, and is suppressed while any popup is open.
     */
    @Override public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int editorMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        renderEditor(context, editorMouseX, editorMouseY, delta);
        DrmEditorUi.renderHover(partyHover, context, font, editorMouseX, editorMouseY, editorWidth(), editorHeight(),
                backgroundColorPicker.isOpen() || effectPickerOpen || loadOpen || saveAsOpen || imagePickerOpen
                        || tutorialOpen || textStyleOpen);
        context.pose().popPose();
    }

    /**
     * Draws back to front: panels, resize bars and titles, the layer list or particle lists, the
     * stage preview, canvas guides inside the stage scissor, the timeline, inspector labels,
     * scrollbars and status, and finally widgets and popups.
     */
    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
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
        DrmEditorUi.drawText(context, font, inspectorMode == InspectorMode.REGION && !playing
                ? tr("screen.cobble_npc.presentation.region.preview_canvas")
                : tr("screen.cobble_npc.presentation.canvas"), layout.stageX() + 10, 60,
                0xFF8DBBFF);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.presentation.inspector"), layout.inspectorX() + 10, 60,
                0xFF8DBBFF);
        if (this.inspectorMode == InspectorMode.PARTICLES) {
            // Passing -10_000 as the mouse position while a popup is open keeps the lists behind
            // it from showing hover.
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
        // In region mode, the paused preview shows the captured region alone; during playback, the
        // full presentation is shown.
        boolean regionPreview = this.inspectorMode == InspectorMode.REGION && !this.playing;
        if (regionPreview) {
            DrmEditorUi.enableScissor(context, renderScale(), previewX, previewY, previewX + previewW, previewY + previewH);
            try {
                BattlePresentationRenderer.renderRegionPreview(context, currentData(), timelineTick(),
                        previewX, previewY, previewW, previewH);
            } finally {
                DrmEditorUi.disableScissor(context);
            }
        } else {
            // During playback the partial tick delta is added, so motion stays smooth between
            // client ticks.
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
            context.flush();
        } finally {
            DrmEditorUi.disableScissor(context);
        }
        drawTimeline(context, layout, mouseX, mouseY);
        drawLabels(context, layout);
        drawPresentationScrollbars(context);
        // A particle error, when present, replaces the normal status line.
        String visibleStatus = BattlePresentationRenderer.particleError().isBlank() ? this.status
                : tr("screen.cobble_npc.presentation.particles.error", BattlePresentationRenderer.particleError()).getString();
        if (!visibleStatus.isBlank()) {
            DrmEditorUi.drawText(context, font, visibleStatus, 16, eh - 16, 0xFFFFD37A);
        }
        if (this.backgroundColorPicker.isOpen()) {
            // The colour picker draws the widgets with an off-screen mouse so none shows hover,
            // then draws itself and skips the rest.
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
            // While the rich-text popup is open, the widgets get an off-screen mouse and the popup
            // is drawn over them.
            super.render(context, this.textEditing.isOpen() ? -10_000 : mouseX, this.textEditing.isOpen() ? -10_000 : mouseY, delta);
            this.textEditing.render(context, mouseX, mouseY, delta, ew, eh);
        } else {
            // For the load and save-as modals, the disabled editor widgets are drawn before the
            // flyout begins, so they sit under it. The modal's own widgets are drawn inside the
            // flyout.
            if (this.loadOpen || this.saveAsOpen) {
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
                if (!this.loadOpen && !this.saveAsOpen) renderPresentationWidgets(context, mouseX, mouseY, delta);
                else for (GuiEventListener child : children())
                    if (child instanceof AbstractWidget widget && !this.loadBackdropWidgets.contains(widget))
                        widget.render(context, mouseX, mouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
    }

    /**
     * Configures the layer list on each call. The editing callback takes a list of elements back
     * from the list, makes duplicate ids unique, selects the last element and rebuilds, with the
     * list limited to 64. Rows read as number, id and localized type. Checked rows mark the
     * selection in element mode, and the list fills the tools column from layerListY to 22 px
     * above the bottom.
     */
    private void configureLayerRows() {
        this.layerRows.editing("cobble.presentation_elements", this.elements, this::syncFields, values -> {
            HashSet<String> ids = new HashSet<>();
            elements.clear();
            for (BattlePresentationData.Element e : values) {
                String id = e.id();
                int n = 2;
                // Suffixes are added after the id's first 86 characters. For ids a, a, a, the
                // result is a, a_2, a_3.
                String base = id.substring(0, Math.min(86, id.length()));
                // Duplicate ids get a numeric suffix until they are unique.
                while (!ids.add(id))
                    id = base + "_" + n++;
                // Elements whose id is unchanged are kept as the same object; only renamed ones
                // are rebuilt.
                elements.add(id.equals(e.id()) ? e : new BattlePresentationData.Element(id,
                        e.type(), e.x(), e.y(), e.width(), e.height(), e.z(), e.text(), e.image(),
                        e.imageOpacity(), e.imageFit(), e.imageCrop(), e.color(), e.fontSize(),
                        e.textStyles(), e.startTick(), e.endTick(), e.fadeInTicks(), e.fadeOutTicks(),
                        e.from(), e.to(), e.easing()));
            }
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
        this.layerRows.bounds(font, l.toolsX() + 10, layerListY(), l.toolsW() - 20,
                Math.max(1, editorHeight() - layerListY() - 22));
    }

    /**
     * Entries ending in a slash are folders and get folder icons. Labels are shown relative to the
     * battle_presentations root.
     */
    private void configureJsonRows() {
        EditorFlyoutUi.LoadLayout m = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        List<String> entries = filteredEntries();
        this.jsonRows.fileIcons(index -> entries.get(index).endsWith("/"));
        this.jsonRows.entries(entries.stream()
                .map(path -> DrmLabelList.Entry.text(jsonBrowser.label(path, jsonRoot()))).toList());
        this.jsonRows.bounds(font, m.listX(), m.listY(), m.listWidth(), m.listHeight());
    }

    /**
     * The image list sits below the search field and above the paging buttons. File rows are
     * labelled by their texture path relative to textures.
     */
    private void configureImageRows() {
        Modal m = modal();
        List<String> entries = filteredImageAssets();
        this.imageRows.fileIcons(index -> entries.get(index).endsWith("/"));
        this.imageRows.entries(entries.stream().map(id -> DrmLabelList.Entry.text(this.imageFolders.label(
                id.endsWith("/") ? id : CobbleCatalogFolder.texturePath(id), "textures"))).toList());
        this.imageRows.bounds(font, m.x() + 16, m.y() + 90, m.width() - 32, m.height() - 132);
    }

    /**
     * Height left for timeline rows between their top and 4 px above the timeline panel's bottom,
     * at least 1.
     */
    private int timelineHeight(Layout l) {
        return Math.max(1, l.timelineY() + l.timelineH() - timelineGeometry(l).rowsY() - 4);
    }

    /**
     * Each row is as tall as its wrapped id and type label plus 12 px, at least 20, with a 2 px
     * gap. The scroll is clamped to the new total.
     */
    private void measureTimeline(Layout l) {
        BattlePresentationTimelineGeometry geometry = timelineGeometry(l);
        ArrayList<Integer> heights = new ArrayList<>();
        for (BattlePresentationData.Element e : this.elements)
            heights.add(Math.max(20, DrmLabelFlow.height(font, Component.literal(e.id()
                    + "  ·  " + localizedElementType(e.type())), Math.max(1, geometry.labelWidth() - 12)) + 12));
        this.timelineRows = new LabelFlowLayout.Rows(heights, 2);
        this.timelineScroll = this.timelineRows.clampScroll(this.timelineScroll, timelineHeight(l));
    }

    /**
     * Returns the row index under the point, or -1 outside the label and track area. The scroll is
     * added to turn screen y into row space.
     */
    private int timelineAt(Layout l, double x, double y) {
        BattlePresentationTimelineGeometry g = timelineGeometry(l);
        if (!inside(x, y, g.labelX(), g.rowsY(), g.labelWidth() + g.trackWidth(),
                timelineHeight(l)))
            return -1;
        return this.timelineRows.at(y - g.rowsY() + this.timelineScroll);
    }

    /**
     * Formats ticks and seconds at 20 ticks per second: playhead 30 of 100 reads 1.50 of 5.00.
     */
    private String timelinePosition() {
        return tr("screen.cobble_npc.presentation.timeline.position", this.playhead,
                this.data.durationTicks(), String.format(Locale.ROOT, "%.2f",
                        this.playhead / 20.0F), String.format(Locale.ROOT, "%.2f", this.data.durationTicks() / 20.0F)).getString();
    }

    /**
     * The rows are configured before drawing because the list can change between frames. While a
     * layer drag is active, a 2 px bar marks the top of the drop row.
     */
    private void drawLayerRows(GuiGraphics context, Layout layout) {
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
                    context.fill(row.x(), row.y(), row.x() + row.width(), row.y() + 2, 0xFFA7FF70);
                }
            }
        }
    }

    /**
     * Draws a 22 px card for one actor side, highlighted when actor mode has that side selected.
     */
    private void drawActorLayerRow(GuiGraphics context, int x, int y, int width, ActorTarget target, String key) {
        boolean selected = this.inspectorMode == InspectorMode.ACTORS && this.actorTarget == target;
        DrmEditorUi.listCard(context, x, y, width, 22, selected, false);
        DrmEditorUi.drawRowLabel(context, font, tr(key), x + 6, y, width - 12, 22,
                selected ? 0xFFFFFFFF : 0xFFD8DDE8);
    }

    /**
     * Draws the timeline inside a scissor: the position and hint texts, the ruler with ticks, one
     * card and time bar per element row inside a second scissor, the scrollbar, and last the
     * playhead line over everything.
     */
    private void drawTimeline(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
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
            // The ruler is tinted from its start up to the playhead.
            context.fill(geometry.trackX(), geometry.rulerY(), playheadX, geometry.rulerY() + geometry.rulerHeight(), 0x553E6A91);
            context.renderOutline(geometry.trackX(), geometry.rulerY(), geometry.trackWidth(), geometry.rulerHeight(), 0xFF6A7689);
            // Tick marks are spaced 5 ticks for durations up to 80, 10 up to 160, and 20 above
            // that. Every 20th tick is tall and labelled while 18 px remain to the track end. At
            // 100 ticks, marks fall every 10 ticks, labelled at 0, 20, 40, 60, 80 and 100.
            int tickStep = this.data.durationTicks() > 160 ? 20 : this.data.durationTicks() > 80 ? 10 : 5;
            for (int tick = 0; tick <= this.data.durationTicks(); tick += tickStep) {
                int tickX = geometry.tickToX(tick, this.data.durationTicks());
                boolean major = tick % 20 == 0;
                context.fill(tickX, geometry.rulerY(), tickX + 1, geometry.rulerY() + (major ? 10 : 5), major ? 0xFF9AA7B8 : 0xFF657083);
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
                    // Rows entirely above or below the view are skipped.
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
                    // Bars are at least 3 px wide, so a very short element stays visible. The
                    // handles are 5 px strips at both ends, lit when the row is selected or the
                    // pointer is on that handle.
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
                    // The start–end text is drawn only on bars wider than 46 px.
                    if (endX - startX > 46) {
                        DrmEditorUi.drawText(context, font, element.startTick() + "–" + element.endTick(), startX + 4, rowY + 6,
                                0xFFFFFFFF);
                    }
                }
            } finally {
                DrmEditorUi.disableScissor(context);
            }
            DrmEditorScrollBar.render(context, timelineScrollMetrics(layout));
            context.fill(playheadX - 1, geometry.rulerY() - 4, playheadX + 2, clipBottom, 0xFFFFD37A);
            context.fill(playheadX - 4, geometry.rulerY() - 5, playheadX + 5, geometry.rulerY() + 1, 0xFFFFD37A);
        } finally {
            DrmEditorUi.disableScissor(context);
        }
    }

    private record TextGrid(int x, int y, int width, int height, int cellWidth, int cellHeight, int columns) {
    }

    private record Palette(int x, int y, int width, int height) {
    }

    /**
     * Draws the inspector texts clipped to the inspector: the region hint, all headers, all field
     * labels one pixel above their stored y, and the actor hint when the pose tab has nothing else
     * to show.
     */
    private void drawLabels(GuiGraphics context, Layout layout) {
        PresentationClip clip = presentationClip("inspector");
        DrmLabelFlow.clip(context, clip.x(), clip.y(), clip.width(), clip.height());
        try {
            if (this.inspectorMode == InspectorMode.REGION) {
                // Same choice of text as regionHint, drawn in red for errors and amber otherwise.
                String hint = regionCaptureStatus.isBlank()
                    ? tr(data.stageBackground().region().present()
                    && data.stageBackground().region().source() == null
                    ? "screen.cobble_npc.presentation.region.source_missing"
                    : "screen.cobble_npc.presentation.region.capture_limit").getString()
                    : regionCaptureStatus;
                DrmLabelFlow.draw(context, font, Component.literal(hint), layout.inspectorX() + 10,
                        this.measuredRegionHintY, layout.inspectorW() - 20,
                        regionCaptureError ? 0xFFFF7777 : 0xFFFFD37A);
            }
            for (InspectorHeader header : inspectorHeaders) {
                drawSectionHeader(context, header.x(), header.y(), header.width(), header.key());
            }
            for (InspectorLabel inspectorLabel : inspectorLabels) {
                DrmLabelFlow.draw(context, font, tr(inspectorLabel.key()), inspectorLabel.x(),
                        inspectorLabel.y() - 1, inspectorLabel.width(), DrmEditorUi.textColor());
            }
            if (this.inspectorMode == InspectorMode.ACTORS && actorTab == ActorTab.POSE
                && !this.supportsBodyPose(this.selectedActor())
                && !BattlePresentationPokemonMotion.supports(this.actorEntity(actorTarget,
                    Minecraft.getInstance()))) {
                int x = layout.inspectorX() + 10;
                int width = layout.inspectorW() - 20;
                Component hint = this.actorHint();
                DrmLabelFlow.draw(context, font, hint, x, this.measuredActorHintY, width, 0xFFFFD37A);
            }
        } finally {
            DrmLabelFlow.endClip(context);
        }
    }

    private void drawSectionHeader(GuiGraphics context, int x, int y, int width, String key) {
        DrmLabelFlow.draw(context, font, tr(key), x, y, width, 0xFFA7FF70);
    }

    /**
     * The preview target wins. Without one, a humanoid opponent is previewed with the local player
     * and a Pokémon opponent with the sample Pokémon; other model types get none.
     */
    private Entity previewOpponent(Minecraft client) {
        Entity target = this.previewTarget(client);
        if (target != null) {
            return target;
        }
        String modelType = data.actors().opponent().modelType();
        if ("humanoid".equals(modelType)) {
            return client.player;
        }
        return "pokemon".equals(modelType) ? this.previewPokemon.entity(client) : null;
    }

    /**
     * Uses a sample opponent name when a Pokémon opponent is previewed without a target entity.
     */
    private Map<String, String> previewBindings(Minecraft client) {
        if (this.previewTarget(client) == null && "pokemon".equals(data.actors().opponent().modelType())) {
            // Only the two names are passed in this case, so the other preview keys are absent.
            return Map.of(
                "player_name", this.previewBindings.get("player_name"),
                "opponent_name", tr("screen.cobble_npc.presentation.preview.pokemon_sample_name").getString());
        }
        return this.previewBindings;
    }

    /**
     * A target that is missing from the level, or removed, counts as none.
     */
    private Entity previewTarget(Minecraft client) {
        if (client.level == null || previewTargetEntityId < 0) {
            return null;
        }
        Entity target = client.level.getEntity(previewTargetEntityId);
        return target == null || target.isRemoved() ? null : target;
    }

    /**
     * Shows at most one notice at the bottom of the stage, and only for a visible opponent. The
     * notice appears when the sample Pokémon could not be made, or when a target's detected model
     * type disagrees with a model type that is not auto.
     */
    private void drawPreviewNotice(GuiGraphics context, Layout layout, Minecraft client) {
        BattlePresentationData.Actor opponent = data.actors().opponent();
        if (!opponent.visible()) {
            return;
        }
        Entity target = this.previewTarget(client);
        Component notice = null;
        if (target == null && "pokemon".equals(opponent.modelType())) {
            if (this.previewPokemon.entity(client) == null) {
                notice = tr("screen.cobble_npc.presentation.preview.pokemon_sample_failed");
            }
        } else if (target != null && !"auto".equals(opponent.modelType())) {
            String detected = detectedModelType(target);
            if (!"auto".equals(detected) && !opponent.modelType().equals(detected)) {
                notice = tr("screen.cobble_npc.presentation.preview.type_mismatch",
                    tr("screen.cobble_npc.presentation.actor.model_type." + opponent.modelType()),
                    tr("screen.cobble_npc.presentation.actor.model_type." + detected));
            }
        }
        if (notice != null) {
            completeLabels.draw(context, font, notice, layout.stageX() + 16,
                78 + layout.stageH() - 70, layout.stageW() - 32, 42, 0xFFFFD37A);
        }
    }

    /**
     * NPCs count as pokemon when their CobbleNpcData is enabled and as humanoid otherwise. Pokémon
     * entities are pokemon, players are humanoid, and anything else is auto.
     */
    private static String detectedModelType(Entity entity) {
        if (entity instanceof LivingEntity npc && CobbleNpcActorData.isNpc(npc)) {
            return CobbleNpcData.fromNpc(npc).enabled() ? "pokemon" : "humanoid";
        }
        if (entity instanceof PokemonEntity) {
            return "pokemon";
        }
        return entity instanceof Player ? "humanoid" : "auto";
    }

    private void label(GuiGraphics context, String key, int x, int y) {
        DrmEditorUi.drawText(context, font, tr(key), x, y, 0xFFB8C2D0);
    }

    private void drawLoadModal(GuiGraphics context, int mouseX, int mouseY) {
        Modal m = modal();
        EditorFlyoutUi.drawPanel(context, m.x(), m.y(), m.width(), m.height());
        DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.load_title"), m.x() + 16, m.y() + 16, m.width() - 32,
                0xFFA7FF70);
        configureJsonRows();
        jsonRows.draw(context, font, selectedJson, mouseX, mouseY);
    }

    private void drawSaveModal(GuiGraphics context) {
        DrmSaveAsUi.draw(context, font, editorWidth(), editorHeight(),
                tr("screen.cobble_npc.presentation.save_title"),
                tr("screen.cobble_npc.presentation.save_hint"));
    }

    /**
     * Folder rows get no thumbnail. Files draw the whole texture scaled to 16 by 16, 2 px inside
     * the row's trailing slot, once the shared cache has it.
     */
    private void drawImageThumbnail(GuiGraphics context, int index, int thumbX, int thumbY) {
        List<String> values = filteredImageAssets();
        if (index < 0 || index >= values.size() || values.get(index).endsWith("/")) {
            return;
        }
        BattlePresentationImageAssets.ResolvedTexture texture = BattlePresentationImageAssets.shared()
            .thumbnail(values.get(index));
        if (texture != null) {
            int textureWidth = Math.max(1, texture.width());
            int textureHeight = Math.max(1, texture.height());
            context.blit(texture.id(), thumbX + 2, thumbY + 2, 16, 16,
                0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
        }
    }

    /**
     * Draws the image picker panel and list. An empty page says loading or empty, and the footer
     * shows the page count: with 45 images there are 3 pages, and with none there is still 1.
     */
    private void drawImagePickerModal(GuiGraphics context, int mouseX, int mouseY) {
        Modal m = modal();
        EditorFlyoutUi.drawPanel(context, m.x(), m.y(), m.width(), m.height());
        DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.image.title"), m.x() + 16, m.y() + 16, m.width() - 32,
                0xFFA7FF70);
        BattlePresentationImageAssets.Page page = imageAssetPage();
        configureImageRows();
        imageRows.trailing(22, (g, index, x, y, w, h, mx, my) -> drawImageThumbnail(g, index, x, y),
                index -> Component.empty());
        imageRows.draw(context, font, -1, mouseX, mouseY);
        if (page.entries().isEmpty()) {
            completeLabels.draw(
                    context,
                    font,
                    tr(
                            page.loading()
                                    ? "screen.cobble_npc.presentation.image.loading"
                                    : "screen.cobble_npc.presentation.image.empty"),
                    m.x() + 22,
                    m.y() + 96,
                    m.width() - 44,
                    m.height() - 148,
                    0xFFFFD37A);
        }
        // 20 image entries per page
        int pages = Math.max(1, (page.total() + 20 - 1) / 20);
        Component label = tr("screen.cobble_npc.presentation.image.page", imagePage + 1, pages);
        int width = Math.max(1, m.width() - 264);
        completeLabels.draw(context, font, label, m.x() + 160, m.y() + m.height() - 26, width, 22,
                0xFFAEB7C5);
    }

    /**
     * Draws the text style popup: one cell per character with the selection shaded and each glyph
     * in its styled colour, line breaks shown as a pilcrow, the selection range, and a 24 by 6
     * grid of palette cells, each filled with the colour at its centre.
     */
    private void drawTextStyleModal(GuiGraphics context, int mouseX, int mouseY) {
        Modal modal = modal();
        EditorFlyoutUi.drawPanel(context, modal.x(), modal.y(), modal.width(), modal.height());
        int titleHeight = DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.text_style.title"), modal.x() + 16,
                modal.y() + 16, modal.width() - 32, 0xFFA7FF70);
        DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.text_style.hint"), modal.x() + 16,
                modal.y() + 22 + titleHeight, modal.width() - 32, 0xFFAEB7C5);
        if (!hasElementSelection()) {
            return;
        }
        BattlePresentationData.Element element = selected();
        TextGrid grid = textGrid(modal, element.text().length());
        int selectionStart = Math.min(textSelectionAnchor, textSelectionCursor);
        int selectionEnd = Math.max(textSelectionAnchor, textSelectionCursor);
        int totalRows = (element.text().length() + grid.columns() - 1) / grid.columns();
        // The scroll is limited so the last glyph row can reach the grid's bottom and no further.
        glyphScroll = clamp(glyphScroll, 0, Math.max(0, totalRows * grid.cellHeight() - grid.height()));
        DrmLabelFlow.clip(context, grid.x(), grid.y(), grid.width(), grid.height());
        try {
            for (int index = 0; index < element.text().length(); index++) {
                int cellX = grid.x() + (index % grid.columns()) * grid.cellWidth();
                int cellY = grid.y() + (index / grid.columns()) * grid.cellHeight() - glyphScroll;
                if (cellY + grid.cellHeight() <= grid.y() || cellY >= grid.y() + grid.height()) {
                    continue;
                }
                boolean selected = index >= selectionStart && index < selectionEnd;
                context.fill(cellX, cellY, cellX + grid.cellWidth() - 1, cellY + grid.cellHeight() - 1,
                    selected ? 0xAA31577E : 0x66151B23);
                String color = BattlePresentationTextStyles.colorAt(element.textStyles(), index, element.color());
                char character = element.text().charAt(index);
                String shown = character == '\n' || character == '\r' ? "\u00b6" : Character.toString(character);
                DrmEditorUi.drawText(context, font, shown, cellX + 1, cellY + 2,
                    parseColor(color, 0xFFFFFFFF));
            }
        } finally {
            DrmLabelFlow.endClip(context);
        }
        DrmEditorUi.drawText(context, font,
                tr("screen.cobble_npc.presentation.text_style.selection", selectionStart, selectionEnd),
                modal.x() + 16, modal.y() + 204, 0xFFD8DDE8);
        Palette palette = palette(modal);
        int columns = 24;
        int rows = 6;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int left = palette.x() + column * palette.width() / columns;
                int right = palette.x() + (column + 1) * palette.width() / columns;
                int top = palette.y() + row * palette.height() / rows;
                int bottom = palette.y() + (row + 1) * palette.height() / rows;
                context.fill(left, top, right, bottom, paletteColor(left
                    + Math.max(0, right - left - 1) / 2.0, top
                    + Math.max(0, bottom - top - 1) / 2.0, palette));
            }
        }
        context.renderOutline(palette.x(), palette.y(), palette.width(), palette.height(),
            inside(mouseX, mouseY, palette.x(), palette.y(), palette.width(), palette.height())
                ? 0xFFA7FF70 : 0xFF6A7689);
    }
    /**
     * Panel divider being dragged, using resizePanelAt's codes, and the pointer's offset from that
     * edge at the press.
     */
    private int resizingPanel;
    private double resizeGrab;
    private record ElementHit(int index, BattlePresentationRenderer.ElementGeometry geometry) {}
    /**
     * Dispatches a press in priority order: the colour picker, the effect picker, panel dividers,
     * column scrollbars, the rich-text popup, then the text style, tutorial, image, load and
     * save-as popups, region drags, particle lists, then layer rows, canvas and timeline, and last
     * the widgets. Each open popup swallows presses outside it.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double ex = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double ey = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        if (backgroundColorPicker.isOpen()) return backgroundColorPicker.mouseClicked(ex, ey, button, editorWidth(), editorHeight());
        if (effectPickerOpen) {
            if (!effectPicker.click(ex, ey, button)) clickPresentationWidgets(ex, ey, button);
            return true;
        }
        if (button == 0 && !regionPointerBlocked() && (resizingPanel = resizePanelAt(ex, ey)) != 0) {
            syncFields();
            Layout l = layout();
            // The grab is the edge's offset from the pointer, so dragging moves the edge by the
            // pointer's movement. With tools 200 wide and a press at x 214, the grab is 14;
            // dragging to 254 makes the column 240.
            resizeGrab = resizingPanel == 1 ? ex - l.toolsW()
                    : resizingPanel == 2 ? ex + l.inspectorW() : ey - l.stageH();
            return true;
        }
        if (presentationScrollClick(ex, ey, button)) return true;
        if (textEditing.mouseClicked(ex, ey, button)) return true;
        if (textStyleOpen) {
            if (button == 0 && hasElementSelection()) {
                Modal modal = modal();
                TextGrid grid = textGrid(modal, selected().text().length());
                Palette palette = palette(modal);
                if (inside(ex, ey, grid.x(), grid.y(), grid.width(), grid.height())) {
                    int index = textIndexAt(ex, ey, grid, selected().text().length());
                    textSelectionAnchor = index;
                    // A press selects exactly the character under it.
                    textSelectionCursor = Math.min(selected().text().length(), index + 1);
                    draggingTextSelection = true; return true;
                }
                if (inside(ex, ey, palette.x(), palette.y(), palette.width(), palette.height())) {
                    draggingTextPalette = true; applyTextPalette(ex, ey, palette); return true;
                }
                if (!inside(ex, ey, modal.x(), modal.y(), modal.width(), modal.height())) return true;
            }
            return clickPresentationWidgets(ex, ey, button);
        }
        if (tutorialOpen) {
            if (BattlePresentationTutorialOverlay.click(ex, ey, button)) return true;
            var geometry = BattlePresentationTutorialOverlay.geometry(editorWidth(), editorHeight());
            if (button == 0) {
                int page = BattlePresentationTutorialOverlay.pageAt(ex, ey, geometry);
                if (page >= 0) { tutorialPage = page; init(); return true; }
                if (!inside(ex, ey, geometry.x(), geometry.y(), geometry.width(), geometry.height())) return true;
            }
            return clickPresentationWidgets(ex, ey, button);
        }
        if (completeLabels.click(ex, ey, button)) return true;
        if (button == 0 && imagePickerOpen) {
            configureImageRows();
            if (imageRows.click(ex, ey, button)) return true;
            int at = imageRows.at(ex, ey); List<String> values = filteredImageAssets();
            // A press on an image row enters it if it is a folder, or applies it as the image.
            if (at >= 0 && at < values.size()) { chooseImageEntry(values.get(at)); return true; }
            Modal m = modal();
            if (!inside(ex, ey, m.x(), m.y(), m.width(), m.height())) return true;
            return clickPresentationWidgets(ex, ey, button);
        }
        if (button == 0 && loadOpen) {
            configureJsonRows();
            if (jsonRows.click(ex, ey, button)) return true;
            int at = jsonRows.at(ex, ey);
            // A press on a file row highlights it or enters the folder; Load opens a highlighted
            // file.
            if (at >= 0) { selectJsonEntry(at); return true; }
            Modal m = modal();
            if (!inside(ex, ey, m.x(), m.y(), m.width(), m.height())) return true;
            return clickPresentationWidgets(ex, ey, button);
        }
        if (button == 0 && saveAsOpen) {
            Modal m = modal();
            // Presses outside the save-as modal are swallowed; presses inside reach its widgets at
            // the end.
            if (!inside(ex, ey, m.x(), m.y(), m.width(), m.height())) return true;
        }

        // Right and middle drags on a captured region always pan, in region mode only.
        if ((button == 1 || button == 2) && inspectorMode == InspectorMode.REGION
                && !regionPointerBlocked() && data.stageBackground().region().present()) {
            Layout regionLayout = layout();
            if (inside(ex, ey, regionLayout.stageX() + 8, 78, regionLayout.stageW() - 16, regionLayout.stageH() - 28)) {
                syncFields(); draggingRegion = true; regionDragButton = button; regionDragPan = true; playing = false; stopAudioPreview(); setFocused(null); return true;
            }
        }
        // Particle lists are in the tools column only in particle mode.
        if (inspectorMode == InspectorMode.PARTICLES && !regionPointerBlocked() && particleInspector.clickList(ex, ey, button)) return true;
        if (button == 0 && !loadOpen && !saveAsOpen && !imagePickerOpen) {
            Layout l = layout();
            int layerX = l.toolsX() + 10;
            int layerW = l.toolsW() - 20;
            configureLayerRows();
            if (layerRows.click(ex, ey, button)) return true;
            int layerAt = layerRows.at(ex, ey);
            if (inspectorMode != InspectorMode.PARTICLES && layerAt >= 0) {
                // syncFields puts the layers back in z order, so the pressed layer is found again
                // after it: by identity, or by the inspector index for the layer it rebuilt.
                BattlePresentationData.Element pressed = elements.get(layerAt);
                boolean inspected = layerAt == elementSelection.inspectorIndex(elements.size());
                syncFields(); inspectorMode = InspectorMode.ELEMENT;
                layerAt = inspected ? elementSelection.inspectorIndex(elements.size()) : indexOfIdentity(elements, pressed);
                // The drag source and drop both start on the pressed row, so a press without
                // movement moves nothing.
                dragLayerSource = dragLayerDrop = layerAt;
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
                // Hits are tested in this order: the actor resize handle, the selected element's
                // rotation handle and resize handle, an actor's body, then any element. A press on
                // empty stage clears the selection.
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
                    // The grab offset keeps the actor from jumping so that its anchor lands on the
                    // pointer.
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
                    dragStageX = stage[0] - e.to().x();
                    dragStageY = stage[1] - e.to().y();
                    draggingCanvas = true;
                    init();
                    return true;
                }
                clearCanvasSelection();
                init();
                return true;
            }
            BattlePresentationTimelineGeometry timeline = timelineGeometry(l);
            DrmEditorScrollBar.Metrics timelineScrollbar = timelineScrollMetrics(l);
            // Timeline parts are tested in this order: the scrollbar, range handles, the playhead
            // and ruler, then the rows.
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
                    int rowY = timeline.rowsY() + timelineRows.top(index) - timelineScroll;
                    int rowH = timelineRows.height(index);
                    BattlePresentationData.Element element = elements.get(index);
                    BattlePresentationTimelineGeometry.RangeHandle handle = timeline.rangeHandleAt(
                            ex, ey, rowY, rowH, element.startTick(), element.endTick(), data.durationTicks());
                    // Pressing a handle selects the element without scrolling the timeline and
                    // stops playback, so the bar can be dragged.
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
            int timelineClipBottom = l.timelineY() + l.timelineH() - 2;
            if (timeline.containsPlayhead(ex, ey, timelineTick(), data.durationTicks(), timelineClipBottom)
                    || timeline.containsRuler(ex, ey)) {
                // Scrubbing pauses playback and audio and remembers whether to resume on release.
                resumeAfterScrub = playing;
                draggingPlayhead = true;
                scrubTick = playhead;
                playing = false;
                stopAudioPreview();
                seekPlayhead(ex, timeline);
                return true;
            }
            if (!elements.isEmpty() && inside(ex, ey, timeline.labelX(), timeline.rowsY(),
                    timeline.labelWidth() + timeline.trackWidth(), timelineHeight(l))) {
                int index = timelineAt(l, ex, ey);
                if (index >= 0 && index < elements.size()) {
                    syncFields();
                    inspectorMode = InspectorMode.ELEMENT;
                    selectElement(index, false);
                    init();
                }
                // Presses on the row area are consumed even between rows.
                return true;
            }
        }
        return clickPresentationWidgets(ex, ey, button);
    }

    /**
     * Continues whatever gesture the press started, checking the open popups first and then each
     * drag state in turn.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double ex = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double ey = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        double dx = AddonEditorViewport.toEditorMouse(dragX, renderScale());
        double dy = AddonEditorViewport.toEditorMouse(dragY, renderScale());
        // Open overlays get the drag first, in the order mouseClicked gives them the press.
        if (backgroundColorPicker.isOpen()) return backgroundColorPicker.mouseDragged(ex, ey, button, editorWidth(), editorHeight());
        if (effectPickerOpen) {
            if (button == 0) effectPicker.drag(ey);
            super.mouseDragged(ex, ey, button, dx, dy);
            return true;
        }
        // Each branch below continues a gesture begun in mouseClicked and returns once handled.
        Layout l = layout();
        if (resizingPanel != 0) {
            // resizeGrab is the pointer's offset from the dragged edge, so the edge follows the
            // pointer; layout() clamps the stored size. The widgets are rebuilt at the new size.
            if (resizingPanel == 1) toolsPanelWidth = (int) Math.round(ex - resizeGrab);
            else if (resizingPanel == 2) inspectorPanelWidth = (int) Math.round(resizeGrab - ex);
            else canvasPanelHeight = (int) Math.round(ey - resizeGrab);
            init();
            return true;
        }
        if (!formDragOwner.isBlank()) { presentationScrollDrag(ey); return true; }
        if (textEditing.mouseDragged(ex, ey, button, dx, dy)) return true;
        if (draggingTextSelection && hasElementSelection() && !selected().text().isEmpty()) {
            int length = selected().text().length();
            int index = textIndexAt(ex, ey, textGrid(modal(), length), length);
            // The selection keeps the pressed character and reaches the one under the pointer,
            // both included, on either side. The press left the cursor past the anchor.
            int pressed = textSelectionCursor > textSelectionAnchor ? textSelectionAnchor : textSelectionAnchor - 1;
            textSelectionAnchor = index < pressed ? pressed + 1 : pressed;
            textSelectionCursor = index < pressed ? index : index + 1;
            return true;
        }
        if (draggingTextPalette) { applyTextPalette(ex, ey, palette(modal())); return true; }
        if (BattlePresentationTutorialOverlay.drag(ex, ey, button) || completeLabels.drag(ex, ey, button)
                || imageRows.drag(ex, ey, button) || jsonRows.drag(ex, ey, button) || layerRows.drag(ex, ey, button)
                || particleInspector.dragList(ex, ey, button)) return true;
        if (scrollDragTarget != ScrollDragTarget.NONE) { updateScrollDrag(ey); return true; }
        if (draggingRegion && button == regionDragButton) {
            BattlePresentationRegion r = data.stageBackground().region();
            if (regionDragPan) {
                // Offsets are fractions of the stage, so the pointer's move is measured in stage
                // units.
                float[] now = editorToStage(ex, ey, l), before = editorToStage(ex - dx, ey - dy, l);
                // Example: a pointer move worth 48 stage units across a stage 960 wide adds 0.05
                // to the x offset.
                setRegionView(r.view(r.yaw(), r.pitch(), r.zoom(), r.offsetX() + (now[0] - before[0]) / data.stageWidth(),
                        r.offsetY() + (now[1] - before[1]) / data.stageHeight(), r.endYaw()));
            } else {
                // Half a degree a pixel. Yaw and end yaw turn together, so the sweep between them
                // is kept.
                float turn = (float) dx * 0.5F;
                setRegionView(r.view(r.yaw() + turn, r.pitch() + (float) dy * 0.5F, r.zoom(), r.offsetX(), r.offsetY(),
                        r.endYaw() + turn));
            }
            return true;
        }
        // While a layer drag is active, the drop row follows the pointer; leaving the list keeps
        // the last row.
        if (dragLayerSource >= 0) {
            int at = layerRows.at(ex, ey);
            if (at >= 0) dragLayerDrop = at;
            return true;
        }
        if (resizingActor != null) {
            // The handle sits on the top edge and the actor stands on its feet, so dragging up by
            // the box height doubles the scale.
            BattlePresentationData.Actor a = actorFor(resizingActor);
            int h = Math.max(1, actorResizeBounds.bottom() - actorResizeBounds.top());
            // Example: a 100 px box pressed at y 200 and dragged to y 150 scales by 150 / 100, so
            // scale 1.0 becomes 1.5. Dragging down shrinks it, but to no less than 1 / h of the
            // start.
            float scale = actorResizeStartScale * (float) Math.max(1.0, h + actorResizeStartY - ey) / h;
            replaceActor(resizingActor, new BattlePresentationData.Actor(a.visible(), a.modelType(), a.x(), a.y(), scale,
                    a.yaw(), a.pitch(), a.roll(), a.pose(), a.z(), a.animation()));
            return true;
        }
        if (draggingActor != null) {
            float[] stage = editorToStage(ex, ey, l);
            // The actor's anchor follows the pointer minus the grab offset, rounded to whole stage
            // units.
            replaceActor(draggingActor, withPosition(actorFor(draggingActor), Math.round(stage[0] - actorDragOffsetX),
                    Math.round(stage[1] - actorDragOffsetY)));
            return true;
        }
        if ((rotatingCanvas || resizingCanvas || draggingCanvas) && hasElementSelection()) {
            BattlePresentationData.Element e = selected();
            if (rotatingCanvas) {
                // Both keyframes turn by the pointer's turn around the centre since the press.
                float turn = normalizeDegrees(pointerAngle(rotationGeometry, ex, ey) - rotationPointerStart);
                replaceSelected(withRotation(e, rotationStartFrom + turn, rotationStartTo + turn));
            } else if (resizingCanvas) {
                // Measured in the element's frame at the press: the far corner follows the
                // pointer while the near edges stay.
                BattlePresentationRenderer.LocalPoint p = resizeGeometry.localPoint(ex, ey);
                float w = resizeGeometry.width(), h = resizeGeometry.height();
                // Local coordinates are centred, so the far edge reached is p + w/2. Example: an
                // element 240 wide, whose geometry is also 240 wide, with the pointer at local x
                // 60 becomes 240 × (60 + 120) / 240 = 180 wide.
                replaceSelected(withSize(e, Math.max(1, Math.round(resizeStartWidth * (p.x() + w / 2F) / w)),
                        Math.max(1, Math.round(resizeStartHeight * (p.y() + h / 2F) / h))));
            } else {
                float[] stage = editorToStage(ex, ey, l);
                // The offset is measured from the end keyframe, because withOffset moves both
                // keyframes and the position by the same amount.
                replaceSelected(withOffset(e, stage[0] - dragStageX - e.to().x(), stage[1] - dragStageY - e.to().y()));
            }
            return true;
        }
        if (rangeDrag != BattlePresentationTimelineGeometry.RangeHandle.NONE && rangeDragIndex >= 0 && rangeDragIndex < elements.size()) {
            BattlePresentationData.Element e = elements.get(rangeDragIndex);
            int tick = timelineGeometry(l).xToTick(ex, data.durationTicks());
            // A handle stops a tick short of the other one, as the element keeps end > start.
            replaceElement(rangeDragIndex, rangeDrag == BattlePresentationTimelineGeometry.RangeHandle.START
                    ? withTiming(e, Math.min(tick, e.endTick() - 1), e.endTick())
                    : withTiming(e, e.startTick(), Math.max(tick, e.startTick() + 1)));
            return true;
        }
        if (draggingPlayhead) { seekPlayhead(ex, timelineGeometry(l)); return true; }
        return super.mouseDragged(ex, ey, button, dx, dy);
    }

    /**
     * Ends any gesture on release. Drag state is cleared together and the inspector is rebuilt
     * when the canvas or a layer changed.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double ex = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double ey = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        if (backgroundColorPicker.isOpen()) { backgroundColorPicker.mouseReleased(button); return true; }
        if (effectPickerOpen) {
            if (button == 0) effectPicker.release();
            super.mouseReleased(ex, ey, button);
            return true;
        }
        // Every part gets the release, open or not, so one that began a drag always ends it.
        if (textEditing.mouseReleased(ex, ey, button) | BattlePresentationTutorialOverlay.release(button)
                | completeLabels.release(button) | imageRows.release(button) | jsonRows.release(button)
                | layerRows.release(button) | particleInspector.releaseLists(button)) return true;
        if (draggingRegion && button == regionDragButton) { draggingRegion = false; return true; }
        if (button != 0) return super.mouseReleased(ex, ey, button);
        boolean canvas = draggingCanvas || resizingCanvas || rotatingCanvas || draggingActor != null || resizingActor != null
                || rangeDrag != BattlePresentationTimelineGeometry.RangeHandle.NONE;
        boolean gesture = canvas || resizingPanel != 0 || !formDragOwner.isBlank() || draggingTextSelection
                || draggingTextPalette || scrollDragTarget != ScrollDragTarget.NONE || draggingPlayhead || dragLayerSource >= 0;
        // A scrub resumes playback only if it was playing when the scrub began.
        if (draggingPlayhead) playing = resumeAfterScrub;
        int from = dragLayerSource, to = dragLayerDrop;
        resizingPanel = 0; formDragOwner = ""; scrollDragTarget = ScrollDragTarget.NONE;
        draggingTextSelection = draggingTextPalette = draggingPlayhead = resumeAfterScrub = false;
        draggingCanvas = resizingCanvas = rotatingCanvas = false;
        resizeGeometry = rotationGeometry = null;
        draggingActor = resizingActor = null;
        actorResizeBounds = null;
        rangeDrag = BattlePresentationTimelineGeometry.RangeHandle.NONE;
        rangeDragIndex = dragLayerSource = dragLayerDrop = -1;
        if (from >= 0 && to >= 0 && from != to && Math.max(from, to) < elements.size()) {
            // The layer moves to the drop row. The layers keep the z values they had, handed out
            // again in list order, since the preview and the saved file order layers by z.
            int[] z = elements.stream().mapToInt(BattlePresentationData.Element::z).sorted().toArray();
            // Example: z values 1, 3 and 5 on A, B and C. Moving A from row 0 to row 2 gives B, C,
            // A with z 1, 3, 5, so A now has the highest z.
            elements.add(to, elements.remove(from));
            for (int i = 0; i < z.length; i++) elements.set(i, withZ(elements.get(i), z[i]));
            previewData = null;
            selectElement(to, true);
            canvas = true;
        }
        // The inspector fields are rebuilt from what the drag changed.
        if (canvas) init();
        // A release that ended any gesture is reported as handled.
        return gesture || super.mouseReleased(ex, ey, button);
    }

    /**
     * Moves both keyframes by the same stage offset, so the motion keeps its path. The position
     * fields follow the end keyframe, as syncFields keeps them.
     */
    private static BattlePresentationData.Element withOffset(BattlePresentationData.Element e, float dx, float dy) {
        BattlePresentationData.Motion from = e.from(), to = e.to();
        return new BattlePresentationData.Element(e.id(), e.type(), Math.round(to.x() + dx), Math.round(to.y() + dy),
                e.width(), e.height(), e.z(), e.text(), e.image(), e.imageOpacity(), e.imageFit(), e.imageCrop(), e.color(),
                e.fontSize(), e.textStyles(), e.startTick(), e.endTick(), e.fadeInTicks(), e.fadeOutTicks(),
                new BattlePresentationData.Motion(from.x() + dx, from.y() + dy, from.scale(), from.rotation(), from.alpha()),
                new BattlePresentationData.Motion(to.x() + dx, to.y() + dy, to.scale(), to.rotation(), to.alpha()), e.easing());
    }

	/**
	 * Maps an editor point to stage coordinates through the renderer, using the same preview
	 * rectangle as drawing: 8 px inside the stage, from y 78, and 28 px shorter.
	 */
	private float[] editorToStage(double ex, double ey, Layout l) {
		BattlePresentationRenderer.StagePoint point = BattlePresentationRenderer.stagePoint(currentData(), ex, ey,
				l.stageX() + 8, 78, l.stageW() - 16, l.stageH() - 28);
		return new float[] {point.x(), point.y()};
	}

	/**
	 * Geometry of the element at the current timeline tick, in the same preview rectangle; null
	 * for an index outside the list.
	 */
	private BattlePresentationRenderer.ElementGeometry elementGeometry(int index, Layout layout) {
		if (index < 0 || index >= elements.size()) {
			return null;
		}
		return BattlePresentationRenderer.elementGeometry(currentData(), elements.get(index), timelineTick(),
				layout.stageX() + 8, 78, layout.stageW() - 16, layout.stageH() - 28);
	}

	/**
	 * Picks the hit element with the highest z, skipping elements invisible at this tick. With
	 * equal z, the later element in the list wins.
	 */
	private ElementHit elementAt(double mouseX, double mouseY, Layout layout) {
		ElementHit best = null;
		for (int index = 0; index < elements.size(); index++) {
			BattlePresentationData.Element element = elements.get(index);
			if (BattlePresentationRenderer.elementAlpha(element, timelineTick()) <= 0.001F) {
				continue;
			}
			BattlePresentationRenderer.ElementGeometry geometry = elementGeometry(index, layout);
			if (geometry == null || !geometry.contains(mouseX, mouseY)) {
				continue;
			}
			if (best == null || element.z() >= elements.get(best.index()).z()) {
				best = new ElementHit(index, geometry);
			}
		}
		return best;
	}

	/**
	 * Bounds of one side's actor as posed at the current tick, using the live entity for its size.
	 */
	private BattlePresentationRenderer.ActorBounds actorBounds(ActorTarget target, Layout layout, Minecraft client) {
		BattlePresentationData.Actor actor = actorFor(target);
		Entity entity = actorEntity(target, client);
		return BattlePresentationRenderer.actorBounds(currentData(), actor.animation().at(actor, timelineTick()), entity,
				layout.stageX() + 8, 78, layout.stageW() - 16, layout.stageH() - 28);
	}

	/**
	 * The resize handle exists only in actor mode, for the selected side: a 14 px square around
	 * the top-right corner of its bounds.
	 */
	private ActorTarget actorResizeHandleAt(double mouseX, double mouseY, Layout layout, Minecraft client) {
		if (inspectorMode != InspectorMode.ACTORS) {
			return null;
		}
		BattlePresentationRenderer.ActorBounds bounds = actorBounds(actorTarget, layout, client);
		if (bounds == null) {
			return null;
		}
		return inside(mouseX, mouseY, bounds.right() - 10, bounds.top() - 4, 14, 14) ? actorTarget : null;
	}

	/**
	 * With a party slot selected, only the current side's slot is hit-tested. Otherwise the side
	 * with the higher z is tested first, and the player wins ties.
	 */
	private ActorTarget actorAt(double mouseX, double mouseY, Layout layout, Minecraft client) {
		if (actorSlot >= 0) {
			BattlePresentationRenderer.ActorBounds bounds = actorBounds(actorTarget, layout, client);
			return bounds != null && bounds.contains(mouseX, mouseY) ? actorTarget : null;
		}
		int previewX = layout.stageX() + 8;
		int previewY = 78;
		int previewW = layout.stageW() - 16;
		int previewH = layout.stageH() - 28;
		BattlePresentationData.Actor player = data.actors().player();
		BattlePresentationData.Actor opponent = data.actors().opponent();
		BattlePresentationRenderer.ActorBounds playerBounds = BattlePresentationRenderer.actorBounds(currentData(),
				player.animation().at(player, timelineTick()), client.player, previewX, previewY, previewW, previewH);
		BattlePresentationRenderer.ActorBounds opponentBounds = BattlePresentationRenderer.actorBounds(currentData(),
				opponent.animation().at(opponent, timelineTick()), previewOpponent(client), previewX, previewY, previewW, previewH);
		if (player.z() >= opponent.z()) {
			if (playerBounds != null && playerBounds.contains(mouseX, mouseY)) {
				return ActorTarget.PLAYER;
			}
			if (opponentBounds != null && opponentBounds.contains(mouseX, mouseY)) {
				return ActorTarget.OPPONENT;
			}
		} else {
			if (opponentBounds != null && opponentBounds.contains(mouseX, mouseY)) {
				return ActorTarget.OPPONENT;
			}
			if (playerBounds != null && playerBounds.contains(mouseX, mouseY)) {
				return ActorTarget.PLAYER;
			}
		}
		return null;
	}

	/**
	 * Outlines the selected side in green with a filled handle at its top-right, and a hovered
	 * side in blue; other sides are not drawn.
	 */
	private void drawActorSelection(GuiGraphics context, Layout layout, Minecraft client, int mouseX, int mouseY) {
		ActorTarget hovered = actorAt(mouseX, mouseY, layout, client);
		int previewX = layout.stageX() + 8;
		int previewY = 78;
		int previewW = layout.stageW() - 16;
		int previewH = layout.stageH() - 28;
		for (ActorTarget target : ActorTarget.values()) {
			boolean selected = inspectorMode == InspectorMode.ACTORS && actorTarget == target;
			if (!selected && hovered != target) {
				continue;
			}
			BattlePresentationData.Actor actor = actorFor(target);
			Entity entity = actorEntity(target, client);
			BattlePresentationRenderer.ActorBounds bounds = BattlePresentationRenderer.actorBounds(currentData(),
					actor.animation().at(actor, timelineTick()), entity, previewX, previewY, previewW, previewH);
			if (bounds != null) {
				context.renderOutline(bounds.left(), bounds.top(), bounds.right() - bounds.left(),
						bounds.bottom() - bounds.top(), selected ? 0xFFA7FF70 : 0xFF8DBBFF);
				if (selected) {
					context.fill(bounds.right() - 7, bounds.top(), bounds.right() + 1, bounds.top() + 8, 0xFFA7FF70);
				}
			}
		}
	}

	/**
	 * Only in element mode: the selected element gets a solid green outline and a resize handle at
	 * its bottom-right corner, and other visible elements get a dashed grey outline.
	 */
	private void drawElementGuides(GuiGraphics context, Layout layout) {
		if (inspectorMode != InspectorMode.ELEMENT) {
			return;
		}
		for (int index = 0; index < elements.size(); index++) {
			boolean selected = elementSelection.isSelected(index, elements.size());
			if (!selected && BattlePresentationRenderer.elementAlpha(elements.get(index), timelineTick()) <= 0.001F) {
				continue;
			}
			BattlePresentationRenderer.ElementGeometry geometry = elementGeometry(index, layout);
			if (geometry != null) {
				drawElementBoundary(context, geometry, selected ? 0xFFA7FF70 : 0x996A7689, !selected);
				if (selected) {
					BattlePresentationRenderer.ScreenPoint resize = geometry.screenPoint(geometry.width() / 2f,
							geometry.height() / 2f);
					int hx = Math.round(resize.x());
					int hy = Math.round(resize.y());
					context.fill(hx - 3, hy - 3, hx + 4, hy + 4, 0xFFA7FF70);
				}
			}
		}
	}

	/**
	 * Corners are given in centre-relative local coordinates and turned into screen points by the
	 * geometry, so the outline follows rotation and scale.
	 */
	private static void drawElementBoundary(GuiGraphics context, BattlePresentationRenderer.ElementGeometry geometry, int color,
			boolean dashed) {
		BattlePresentationRenderer.ScreenPoint topLeft = geometry.screenPoint(-geometry.width() / 2f, -geometry.height() / 2f);
		BattlePresentationRenderer.ScreenPoint topRight = geometry.screenPoint(geometry.width() / 2f, -geometry.height() / 2f);
		BattlePresentationRenderer.ScreenPoint bottomRight = geometry.screenPoint(geometry.width() / 2f, geometry.height() / 2f);
		BattlePresentationRenderer.ScreenPoint bottomLeft = geometry.screenPoint(-geometry.width() / 2f, geometry.height() / 2f);
		drawBoundaryEdge(context, topLeft, topRight, color, dashed);
		drawBoundaryEdge(context, topRight, bottomRight, color, dashed);
		drawBoundaryEdge(context, bottomRight, bottomLeft, color, dashed);
		drawBoundaryEdge(context, bottomLeft, topLeft, color, dashed);
	}

	private static void drawBoundaryEdge(GuiGraphics context, BattlePresentationRenderer.ScreenPoint from,
			BattlePresentationRenderer.ScreenPoint to, int color, boolean dashed) {
		int x0 = Math.round(from.x());
		int y0 = Math.round(from.y());
		int x1 = Math.round(to.x());
		int y1 = Math.round(to.y());
		if (!dashed) {
			drawLine(context, x0, y0, x1, y1, color);
			return;
		}
		// Walks one pixel per step along the longer axis and draws three pixels out of every
		// seven.
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		if (steps == 0) {
			return;
		}
		for (int i = 0; i <= steps; i++) {
			// dash pattern: 3 pixels drawn, 4 skipped
			if ((i % 7) >= 3) {
				continue;
			}
			float progress = i / (float) steps;
			int x = Math.round(x0 + (x1 - x0) * progress);
			int y = Math.round(y0 + (y1 - y0) * progress);
			context.fill(x, y, x + 1, y + 1, color);
		}
	}

	/**
	 * Draws a line from the top centre to the rotation handle, and a 9 px square at the handle.
	 */
	private void drawElementRotationHandle(GuiGraphics context, Layout layout) {
		if (inspectorMode != InspectorMode.ELEMENT || !hasElementSelection()) {
			return;
		}
		BattlePresentationRenderer.ElementGeometry geometry = elementGeometry(elementSelection.selectedIndex(), layout);
		if (geometry == null) {
			return;
		}
		BattlePresentationRenderer.ScreenPoint top = geometry.topCenterPoint();
		BattlePresentationRenderer.ScreenPoint handle = geometry.rotationHandlePoint();
		drawLine(context, Math.round(top.x()), Math.round(top.y()), Math.round(handle.x()), Math.round(handle.y()),
				0xFFA7FF70);
		int hx = Math.round(handle.x());
		int hy = Math.round(handle.y());
		context.fill(hx - 4, hy - 4, hx + 5, hy + 5, 0xFF171D25);
		context.renderOutline(hx - 4, hy - 4, 9, 9, 0xFFA7FF70);
	}

	/**
	 * Plots a line one pixel per step along the longer axis; equal end points draw a single pixel.
	 */
	private static void drawLine(GuiGraphics context, int x0, int y0, int x1, int y1, int color) {
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		if (steps == 0) {
			context.fill(x0, y0, x0 + 1, y0 + 1, color);
			return;
		}
		for (int i = 0; i <= steps; i++) {
			int x = Math.round(x0 + (x1 - x0) * (i / (float) steps));
			int y = Math.round(y0 + (y1 - y0) * (i / (float) steps));
			context.fill(x, y, x + 1, y + 1, color);
		}
	}

	/**
	 * Lays out the timeline inside the stage column: a label column a third of the width, clamped
	 * to 128..184, a 5 px scrollbar at the right, and the track between them with 3 px of spacing.
	 * The ruler sits below the play buttons and the wrapped position and hint texts, and rows
	 * start 4 px under it. With stageW 600, the width is 584, the labels 184 and the track 392.
	 */
	private BattlePresentationTimelineGeometry timelineGeometry(Layout layout) {
		int totalWidth = Math.max(160, layout.stageW() - 16);
		int labelWidth = clamp(totalWidth / 3, 128, 184);
		int labelX = layout.stageX() + 8;
		int scrollWidth = 5;
		int trackWidth = Math.max(24, totalWidth - labelWidth - scrollWidth - 3);
		int positionH = DrmLabelFlow.height(font, Component.literal(timelinePosition()), totalWidth);
		int hintH = DrmLabelFlow.height(font, tr("screen.cobble_npc.presentation.timeline.scrub_hint"),
				totalWidth);
		int rulerY = layout.timelineY() + 24 + 12 + positionH + 4 + hintH + 8;
		int rulerH = Math.max(20, DrmLabelFlow.height(font, tr("screen.cobble_npc.presentation.timeline.tracks"),
				labelWidth - 12) + 10);
		return new BattlePresentationTimelineGeometry(labelX, labelWidth, labelX + labelWidth, trackWidth,
				rulerY, rulerH, rulerY + rulerH + 4, 20, labelX + totalWidth - scrollWidth);
	}

	private void seekPlayhead(double editorMouseX, BattlePresentationTimelineGeometry geometry) {
		// The fractional tick drives the preview while dragging, and the playhead is its rounding.
		scrubTick = geometry.xToTickExact(editorMouseX, data.durationTicks());
		playhead = Math.round(scrubTick);
		// The intro counts as played only past its start tick, so seeking exactly to the start
		// plays it when playback resumes.
		timelineIntroPlayed = playhead > data.audio().intro().startTick();
	}

	private float timelineTick() {
		return draggingPlayhead ? scrubTick : playhead;
	}

	/**
	 * Scrolls by whole rows: the total and visible counts are layer rows 26 px tall.
	 */
	private DrmEditorScrollBar.Metrics layerScrollMetrics(Layout layout) {
		int visible = visibleLayerRows();
		int x = layout.toolsX() + layout.toolsW() - 15;
		return DrmEditorScrollBar.metrics(x, layerListY(), 5, Math.max(18, visible * 26 - 4),
				elements.size(), visible, layerScroll);
	}

	/**
	 * Unlike the layer bar, this one is in pixels: the rows' total height against the visible
	 * height.
	 */
	private DrmEditorScrollBar.Metrics timelineScrollMetrics(Layout layout) {
		measureTimeline(layout);
		BattlePresentationTimelineGeometry geometry = timelineGeometry(layout);
		int h = timelineHeight(layout);
		return DrmEditorScrollBar.metrics(geometry.scrollX(), geometry.rowsY(), 5, h,
				timelineRows.totalHeight(), h, timelineScroll);
	}

	private DrmEditorScrollBar.Metrics modalScrollMetrics(Modal modal, int listY, int listHeight, int total,
			int visible, int scroll) {
		return DrmEditorScrollBar.metrics(modal.x() + modal.width() - 17, listY + 2, 5,
				Math.max(18, listHeight - 4), total, visible, scroll);
	}

	/**
	 * The thumb test uses the bar's own x, so only the pointer's y decides whether the thumb was
	 * pressed.
	 */
	private void beginScrollDrag(ScrollDragTarget target, DrmEditorScrollBar.Metrics metrics, double mouseY) {
		scrollDragTarget = target;
		scrollGrabOffset = metrics.containsThumb(metrics.x(), mouseY)
				? (int) Math.round(mouseY) - metrics.thumbY()
				: metrics.thumbHeight() / 2;
		updateScrollDrag(mouseY);
	}

	/**
	 * Turns the pointer y into a scroll value for the dragged list. The load and image lists are
	 * measured as 22 px rows filling the modal height less 110.
	 */
	private void updateScrollDrag(double mouseY) {
		DrmEditorScrollBar.Metrics metrics = switch (scrollDragTarget) {
			case NONE -> null;
			case LAYERS -> layerScrollMetrics(layout());
			case TIMELINE -> timelineScrollMetrics(layout());
			case LOAD -> {
				Modal modal = modal();
				int visible = Math.max(1, (modal.height() - 110) / 22);
				yield modalScrollMetrics(modal, modal.y() + 68, visible * 22, filteredEntries().size(), visible, jsonScroll);
			}
			case IMAGE -> {
				Modal modal = modal();
				int visible = Math.max(1, (modal.height() - 110) / 22);
				yield modalScrollMetrics(modal, modal.y() + 68, visible * 22, filteredImageAssets().size(), visible,
						imageScroll);
			}
		};
		if (metrics == null) {
			return;
		}
		int value = DrmEditorScrollBar.scrollFromMouse(metrics, mouseY, scrollGrabOffset);
		switch (scrollDragTarget) {
			case LAYERS -> layerScroll = value;
			case TIMELINE -> timelineScroll = value;
			case LOAD -> jsonScroll = value;
			case IMAGE -> imageScroll = value;
			default -> {
			}
		}
	}

	/**
	 * Selects the element. With revealInTimeline, the timeline scrolls just enough to show its
	 * row.
	 */
	private void selectElement(int index, boolean revealInTimeline) {
		elementSelection.select(index, elements.size());
		if (!hasElementSelection()) {
			return;
		}
		int selectedIndex = elementSelection.selectedIndex();
		if (!revealInTimeline) {
			return;
		}
		measureTimeline(layout());
		int currentScroll = timelineScroll;
		timelineScroll = timelineRows.reveal(selectedIndex, currentScroll, timelineHeight(layout()));
	}

	/**
	 * Clears the element selection, returns to element mode and drops any canvas gesture state.
	 */
	private void clearCanvasSelection() {
		inspectorMode = InspectorMode.ELEMENT;
		elementSelection.clear();
		draggingCanvas = false;
		resizingCanvas = false;
		rotatingCanvas = false;
		resizeGeometry = null;
		rotationGeometry = null;
		dragStageX = 0;
		dragStageY = 0;
	}

	/**
	 * Types without their own key, including the effect types missing from this switch, are
	 * labelled as label.
	 */
	private String localizedElementType(String type) {
		String key = switch (type == null ? "" : type) {
			case "speed_lines" -> "speed_lines";
			case "color" -> "color";
			case "texture" -> "texture";
			case "vs_ribbon" -> "vs_ribbon";
			case "versus_mark" -> "versus_mark";
			case "iris_shutter" -> "iris_shutter";
			case "impact_burst" -> "impact_burst";
			case "aura_rings" -> "aura_rings";
			case "spotlight_fan" -> "spotlight_fan";
			case "raster_warp" -> "raster_warp";
			default -> "label";
		};
		return tr("screen.cobble_npc.presentation.timeline.type." + key).getString();
	}

	/**
	 * Bar colours for a few types; every other type uses the default colour.
	 */
	private static int timelineColor(String type) {
		return switch (type == null ? "" : type) {
			case "speed_lines" -> 0xFF286E78;
			case "color" -> 0xFF7A562F;
			case "texture" -> 0xFF654C79;
			case "impact_burst" -> 0xFF9B7535;
			default -> 0xFF29466B;
		};
	}

	/**
	 * Snapshot of data with the working element list, built once and reused until an edit sets
	 * previewData to null. The preview, hit tests and geometry all read it.
	 */
	private BattlePresentationData currentData() {
		if (previewData == null) {
			previewData = new BattlePresentationData(6, data.id(), data.name(),
					data.durationTicks(), data.skippable(), data.stageWidth(), data.stageHeight(), data.fit(),
					data.stageBackground(), data.backgroundTransition(), data.actors(), data.audio(),
					List.copyOf(elements), data.type());
		}
		return previewData;
	}

	/**
	 * Replaces the whole presentation: stops GeckoLib motion and audio, clears region messages,
	 * refills the corner drafts and the element list, selects the first element, and rewinds the
	 * timeline and scrolls.
	 */
	private void setData(BattlePresentationData value) {
		BattlePresentationGeckoMotion.clear();
		stopAudioPreview();
		regionCaptureStatus = "";
		regionCaptureError = false;
		data = value;
		restoreRegionSource();
		elements.clear();
		elements.addAll(value.elements());
		elementSelection.select(0, elements.size());
		playhead = 0;
		layerScroll = 0;
		timelineScroll = 0;
		timelineIntroPlayed = false;
		playing = false;
		previewData = null;
	}

	private boolean hasElementSelection() {
		return elementSelection.hasSelection(elements.size());
	}

	/**
	 * Throws when nothing is selected, so callers check hasElementSelection first.
	 */
	private BattlePresentationData.Element selected() {
		if (!hasElementSelection()) {
			throw new IllegalStateException("No presentation element selected");
		}
		return elements.get(elementSelection.selectedIndex());
	}

	private void replaceSelected(BattlePresentationData.Element value) {
		if (hasElementSelection()) {
			replaceElement(elementSelection.selectedIndex(), value);
		}
	}

	/**
	 * Out-of-range indices are ignored, but the preview cache is cleared either way.
	 */
	private void replaceElement(int index, BattlePresentationData.Element value) {
		if (index >= 0 && index < elements.size()) {
			elements.set(index, value);
		}
		previewData = null;
	}

	/**
	 * Finds an element by reference rather than equals, so two elements with equal values are told
	 * apart; null gives -1.
	 */
	private static int indexOfIdentity(List<BattlePresentationData.Element> values, BattlePresentationData.Element target) {
		if (target == null) {
			return -1;
		}
		for (int index = 0; index < values.size(); index++) {
			if (values.get(index) == target) {
				return index;
			}
		}
		return -1;
	}

	private static BattlePresentationData.Element withEasing(BattlePresentationData.Element e, String easing) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(),
				e.imageFit(), e.imageCrop(), e.textStyles(), easing);
	}

	private static BattlePresentationData.Element withZ(BattlePresentationData.Element e, int z) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), z, e.image(), e.imageOpacity(), e.imageFit(),
				e.imageCrop(), e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withImageFit(BattlePresentationData.Element e, String fit) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(), fit,
				e.imageCrop(), e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withImage(BattlePresentationData.Element e, String image,
			LayoutCrop crop) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), image, e.imageOpacity(), e.imageFit(),
				crop, e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withImageCrop(BattlePresentationData.Element e, LayoutCrop crop) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(), e.imageFit(),
				crop, e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withTextStyles(BattlePresentationData.Element e,
			List<BattlePresentationData.TextStyle> styles) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(), e.imageFit(),
				e.imageCrop(), styles, e.easing());
	}

    private static BattlePresentationData.Element withSize(BattlePresentationData.Element e, int width, int height) {
        return copyElement(
                e,
                e.x(),
                e.y(),
                width,
                height,
                e.z(),
                e.image(),
                e.imageOpacity(),
                e.imageFit(),
                e.imageCrop(),
                e.textStyles(),
                e.easing());
    }

    /**
     * Changes only the keyframe rotations.
     */
    private static BattlePresentationData.Element withRotation(BattlePresentationData.Element e, float fromRotation, float toRotation) {
        return new BattlePresentationData.Element(
                e.id(),
                e.type(),
                e.x(),
                e.y(),
                e.width(),
                e.height(),
                e.z(),
                e.text(),
                e.image(),
                e.imageOpacity(),
                e.imageFit(),
                e.imageCrop(),
                e.color(),
                e.fontSize(),
                e.textStyles(),
                e.startTick(),
                e.endTick(),
                e.fadeInTicks(),
                e.fadeOutTicks(),
                new BattlePresentationData.Motion(
                        e.from().x(),
                        e.from().y(),
                        e.from().scale(),
                        fromRotation,
                        e.from().alpha()),
                new BattlePresentationData.Motion(e.to().x(), e.to().y(), e.to().scale(), toRotation, e.to().alpha()),
                e.easing());
    }

    /**
     * Changes only the start and end ticks.
     */
    private static BattlePresentationData.Element withTiming(BattlePresentationData.Element e, int startTick, int endTick) {
        return new BattlePresentationData.Element(
                e.id(),
                e.type(),
                e.x(),
                e.y(),
                e.width(),
                e.height(),
                e.z(),
                e.text(),
                e.image(),
                e.imageOpacity(),
                e.imageFit(),
                e.imageCrop(),
                e.color(),
                e.fontSize(),
                e.textStyles(),
                startTick,
                endTick,
                e.fadeInTicks(),
                e.fadeOutTicks(),
                e.from(),
                e.to(),
                e.easing());
    }

    /**
     * Copies an element with new geometry, image, fit, crop, styles and easing. Id, type, text,
     * colour, font size, timing and both keyframes are kept.
     */
    private static BattlePresentationData.Element copyElement(
            BattlePresentationData.Element e,
            int x,
            int y,
            int width,
            int height,
            int z,
            String image,
            float imageOpacity,
            String imageFit,
            LayoutCrop crop,
            List<BattlePresentationData.TextStyle> styles,
            String easing) {
        return new BattlePresentationData.Element(
                e.id(),
                e.type(),
                x,
                y,
                width,
                height,
                z,
                e.text(),
                image,
                imageOpacity,
                imageFit,
                crop,
                e.color(),
                e.fontSize(),
                styles,
                e.startTick(),
                e.endTick(),
                e.fadeInTicks(),
                e.fadeOutTicks(),
                e.from(),
                e.to(),
                easing);
    }

    /**
     * Cycles through six easings; an unknown value gives linear, the first, and step wraps to
     * linear.
     */
    private String nextEasing(String value) {
        List<String> all = List.of("linear", "ease_in", "ease_out", "ease_in_out", "back_out", "step");
        return all.get((all.indexOf(value) + 1) % all.size());
    }

    /**
     * The current tab's label is wrapped in the selected format. The same pattern serves modes,
     * sides and actor tabs.
     */
    private Component tabText(InspectorTab tab) {
        Component label = tr("screen.cobble_npc.presentation.tab." + tab.key);
        return tab == inspectorTab ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private Component modeText(InspectorMode mode) {
        Component label = tr("screen.cobble_npc.presentation.mode." + mode.key);
        return mode == inspectorMode ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private Component actorTargetText(ActorTarget target) {
        Component label = tr("screen.cobble_npc.presentation.actor.target." + target.key);
        return target == actorTarget ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private Component actorTabText(ActorTab tab) {
        Component label = tr("screen.cobble_npc.presentation.actor.tab." + tab.key);
        return tab == actorTab ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private BattlePresentationData.Actor selectedActor() {
        return actorFor(actorTarget);
    }

    /**
     * Slot -1 returns the side's main actor, and 0..5 its party slot, through the actors' slot
     * lookup.
     */
    private BattlePresentationData.Actor actorFor(ActorTarget target) {
        return data.actors().slot(target == ActorTarget.OPPONENT, actorSlot);
    }

    /**
     * For a party slot, the entity comes from that side's party preview models; for the main actor
     * it is the local player or the previewed opponent.
     */
    private Entity actorEntity(ActorTarget target, Minecraft client) {
        if (actorSlot >= 0) {
            return partyPreview.models(target == ActorTarget.OPPONENT, currentData())[actorSlot];
        }
        return target == ActorTarget.PLAYER ? client.player : previewOpponent(client);
    }

    private void replaceActor(BattlePresentationData.Actor actor) {
        replaceActor(actorTarget, actor);
    }

    /**
     * Puts the actor into the given side at the current slot and rebuilds data around the working
     * elements.
     */
    private void replaceActor(ActorTarget target, BattlePresentationData.Actor actor) {
        BattlePresentationData.Actors actors = data.actors().withSlot(
                target == ActorTarget.OPPONENT,
                actorSlot,
                actor);
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                data.stageBackground(),
                data.backgroundTransition(),
                actors,
                data.audio(),
                List.copyOf(elements),
                data.type());
        previewData = null;
    }

    /**
     * Opens the pose workbench for the current side and slot if its entity supports body posing.
     * The side is fixed when the workbench opens, and the callback re-checks support with the
     * entity of that moment before storing the pose.
     */
    private void openPoseWorkbench() {
        syncFields();
        stopAudioPreview();
        playing = false;
        ActorTarget target = actorTarget;
        BattlePresentationData.Actor actor = actorFor(target);
        if (!supportsBodyPose(actor)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new BattlePoseWorkbenchScreen(
                this,
                actor,
                () -> actorEntity(target, Minecraft.getInstance()),
                pose -> {
                    BattlePresentationData.Actor current = actorFor(target);
                    if (BattlePresentationActorModel.supportsBodyPose(
                            current,
                            actorEntity(target, Minecraft.getInstance()))) {
                        replaceActor(target, withPose(current, pose));
                    }
                }));
    }

    /**
     * Rebuilds data with one part replaced. These setters always take the elements from the
     * working list.
     */
    private void setBackgroundTransition(BattlePresentationData.BackgroundTransition transition) {
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                data.stageBackground(),
                transition,
                data.actors(),
                data.audio(),
                List.copyOf(elements),
                data.type());
        previewData = null;
    }

    private void setStageBackground(BattlePresentationData.StageBackground background) {
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                background,
                data.backgroundTransition(),
                data.actors(),
                data.audio(),
                List.copyOf(elements),
                data.type());
        previewData = null;
    }

    private void setAudio(BattlePresentationData.Audio audio) {
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                data.stageBackground(),
                data.backgroundTransition(),
                data.actors(),
                audio,
                List.copyOf(elements),
                data.type());
        previewData = null;
    }

    private static BattlePresentationData.Actor withVisible(BattlePresentationData.Actor actor, boolean visible) {
        return new BattlePresentationData.Actor(
                visible,
                actor.modelType(),
                actor.x(),
                actor.y(),
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                actor.pose(),
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withModelType(BattlePresentationData.Actor actor, String modelType) {
        return new BattlePresentationData.Actor(
                actor.visible(),
                modelType,
                actor.x(),
                actor.y(),
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                actor.pose(),
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withPosition(BattlePresentationData.Actor actor, int x, int y) {
        return new BattlePresentationData.Actor(
                actor.visible(),
                actor.modelType(),
                x,
                y,
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                actor.pose(),
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withPose(BattlePresentationData.Actor actor, BattlePresentationData.BodyPose pose) {
        return new BattlePresentationData.Actor(
                actor.visible(),
                actor.modelType(),
                actor.x(),
                actor.y(),
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                pose,
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withPart(
            BattlePresentationData.Actor actor,
            PosePart part,
            BattlePresentationData.PartRotation rotation) {
        return withPose(actor, part.replace(actor.pose(), rotation));
    }

    /**
     * Toggles between humanoid and pokemon; any other value, auto included, becomes humanoid.
     */
    private static String nextModelType(String value) {
        return "humanoid".equals(value) ? "pokemon" : "humanoid";
    }

    private static BattlePresentationData.AudioCue withEnabled(BattlePresentationData.AudioCue cue, boolean enabled) {
        return new BattlePresentationData.AudioCue(enabled, cue.sound(), cue.volume(), cue.pitch(), cue.startTick());
    }

    /**
     * Opens the sound picker for the intro or battle cue. The result keeps the cue's enabled flag
     * and start tick and takes the sound, volume and pitch from the picker.
     */
    private void openSoundPicker(boolean battle) {
        syncFields();
        stopAudioPreview();
        BattlePresentationData.AudioCue cue = battle ? data.audio().battle() : data.audio().intro();
        if (minecraft != null) {
            minecraft.setScreen(new EditorSoundPickerScreen(this, cue.sound(), cue.volume(), cue.pitch(), value -> {
                BattlePresentationData.AudioCue updated = new BattlePresentationData.AudioCue(
                        cue.enabled(),
                        value.sound(),
                        value.volume(),
                        value.pitch(),
                        cue.startTick());
                setAudio(battle
                        ? new BattlePresentationData.Audio(data.audio().intro(), updated)
                        : new BattlePresentationData.Audio(updated, data.audio().battle()));
            }));
        }
    }

    /**
     * Opens the picker for a target and restarts the catalog load from page 0. updateImageFolders
     * then pulls pages each tick.
     */
    private void openImagePicker(ImageTarget target) {
        syncFields();
        stopAudioPreview();
        imagePickerTarget = target;
        imagePickerOpen = true;
        imageFolders.move("");
        imageCatalog.clear();
        imageCatalogPage = 0;
        imageCatalogLoading = true;
        imageRowsDirty = true;
        imageSearch = "";
        imagePage = 0;
        imageScroll = 0;
        imageRows.reset();
        init();
    }

    /**
     * Applies the chosen image to the target and, when known, records its pixel size as the crop's
     * source size, then closes the picker.
     */
    private void applySelectedImage(String image) {
        int[] size = BattlePresentationImageAssets.shared().size(image);
        if (imagePickerTarget == ImageTarget.ELEMENT && hasElementSelection()) {
            BattlePresentationData.Element element = selected();
            LayoutCrop crop = withSourceSize(element.imageCrop(), size);
            replaceSelected(withImage(element, image, crop));
        } else if (imagePickerTarget == ImageTarget.BACKGROUND) {
            BattlePresentationData.StageBackground background = data.stageBackground();
            setStageBackground(new BattlePresentationData.StageBackground(
                    image,
                    background.opacity(),
                    background.fit(),
                    withSourceSize(background.crop(), size),
                    background.region(),
                    background.particles()));
        }
        imagePickerOpen = false;
        init();
    }

    /**
     * A missing size keeps the crop as it is; otherwise each dimension is at least 1.
     */
    private static LayoutCrop withSourceSize(LayoutCrop crop, int[] size) {
        if (size == null || size.length < 2) {
            return crop;
        }
        return new LayoutCrop(
                crop.enabled(),
                crop.x(),
                crop.y(),
                crop.width(),
                crop.height(),
                Math.max(1, size[0]),
                Math.max(1, size[1]));
    }

    /**
     * Stops any preview first, so only one sound plays.
     */
    private void previewAudio(boolean battle) {
        syncFields();
        stopAudioPreview();
        previewSound = BattlePresentationSound.play(battle ? data.audio().battle() : data.audio().intro());
    }

    private void stopAudioPreview() {
        cuePlayer.stop();
        BattlePresentationSound.stop(previewSound);
        previewSound = null;
    }

    /**
     * Places a label and a field in the given total width. The label column grows to fit its text
     * plus 10, up to the total minus 64. Example: labelW 68, fieldW 76 and text 90 wide give an 80
     * px label column and a 64 px field. The label is stored 6 px down and 8 px narrower than its
     * column.
     */
    private EditBox labeledField(int x, int y, int labelW, int fieldW, int max, String key, String value) {
        int total = labelW + fieldW;
        int measured = Math.max(labelW, Math.min(total - 64, font.width(tr(key)) + 10));
        inspectorLabels.add(new InspectorLabel(key, x, y + 6, Math.max(
                16,
                measured - 8)));
        return field(x + measured, y, total - measured, max, value);
    }

    private void registerInspectorHeader(int x, int y, int width, String key) {
        inspectorHeaders.add(new InspectorHeader(key, x, y, width));
    }

    /**
     * Every text field is 18 px high and at least 24 wide; a null value shows as empty.
     */
    private EditBox field(int x, int y, int w, int max, String value) {
        EditBox f = DrmEditorUi.textField(font, x, y, Math.max(24, w), 18, Component.empty());
        f.setMaxLength(max);
        f.setValue(value == null ? "" : value);
        return addRenderableWidget(f);
    }

    private Button addSettingButton(
            int x,
            int y,
            int width,
            Component description,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, description, action));
    }

    private Button addValueButton(
            int x,
            int y,
            int width,
            String labelKey,
            Component value,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.settingRow(x, y, width, 68, tr(labelKey), value, action));
    }

    private Button addContentButton(
            int x,
            int y,
            int width,
            Component label,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    private Button addPageButton(
            int x,
            int y,
            int w,
            Component label,
            BooleanSupplier selected,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.selectionButton(x, y, w, 20, label, selected, action));
    }

    private Button addButton(int x, int y, int w, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.button(x, y, w, 20, label, action));
    }

    private Button addToolbarButton(
            int x,
            DrmUiSkinRenderer.ToolbarIcon icon,
            Component label,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.toolbarButton(
                x,
                16,
                20,
                label,
                icon,
                action));
    }

    private Button addSwitch(
            int x,
            int y,
            int w,
            Component label,
            BooleanSupplier value,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.switchButton(x, y, w, label, value, action));
    }

    /**
     * Nulls every field reference at the start of init, so syncFields reads only the fields of the
     * current build.
     */
    private void clearFields() {
        particleInspector.clearFields();
        Arrays.fill(regionCorners, null);
        Arrays.fill(regionView, null);
        textField = null;
        elementSelection.unbindInspector();
        imageSearchField = null;
        battlePitchField = null;
        battleVolumeField = null;
        battleSoundField = null;
        introStartField = null;
        introPitchField = null;
        introVolumeField = null;
        introSoundField = null;
        poseRollField = null;
        poseYawField = null;
        posePitchField = null;
        actorZField = null;
        actorRollField = null;
        actorPitchField = null;
        actorYawField = null;
        actorScaleField = null;
        actorYField = null;
        actorXField = null;
        backgroundCropHField = null;
        backgroundCropWField = null;
        backgroundCropYField = null;
        backgroundCropXField = null;
        backgroundImageOpacityField = null;
        backgroundImageField = null;
        backgroundFadeOutField = null;
        backgroundFadeInField = null;
        backgroundOpacityField = null;
        backgroundColorField = null;
        toRotationField = null;
        fromRotationField = null;
        toScaleField = null;
        fromScaleField = null;
        toYField = null;
        toXField = null;
        fromYField = null;
        fromXField = null;
        fadeOutField = null;
        fadeInField = null;
        endField = null;
        startField = null;
        colorField = null;
        cropHField = null;
        cropWField = null;
        cropYField = null;
        cropXField = null;
        fontSizeField = null;
        imageOpacityField = null;
        textureField = null;
        zField = null;
        hField = null;
        wField = null;
        yField = null;
        xField = null;
        idField = null;
        nameField = null;
        durationField = null;
        saveNameField = null;
        searchField = null;
    }

    private String jsonRoot() {
        return "battle_presentations";
    }

    private void addJsonPathControls(EditorFlyoutUi.LoadLayout layout) {
        jsonBrowser.controls(
                font,
                layout.extensionX(),
                layout.extensionY(),
                layout.extensionWidth(),
                jsonRoot(),
                this::refreshJsonFolder).forEach(control -> addRenderableWidget(control));
    }

    /**
     * Entering a folder resets the highlight and rebuilds the overlay.
     */
    private void refreshJsonFolder() {
        selectedJson = 0;
        jsonRows.reset();
        init();
    }

    private void selectJsonEntry(int index) {
        List<String> entries = filteredEntries();
        if (index >= 0 && index < entries.size()) {
            // Entering a folder reloads the list; any other entry just becomes the selection.
            if (jsonBrowser.enter(entries.get(index))) {
                refreshJsonFolder();
            } else {
                selectedJson = index;
            }
        }
    }

    /**
     * File list for the current folder and search text; an absent search field counts as no
     * search.
     */
    private List<String> filteredEntries() {
        return jsonBrowser.entries(
                serverEntries,
                jsonRoot(),
                searchField == null ? "" : searchField.getValue());
    }

    /**
     * Runs each tick while the picker is open. It pulls up to eight catalog pages per call and
     * stops while the shared asset cache is still loading. Loading finishes when a page is empty
     * or 20 entries per page have covered the total, and new entries mark the rows dirty. The
     * paging buttons are then updated from the snapshot.
     */
    private void updateImageFolders() {
        if (imageCatalogLoading) {
            // Pull up to eight catalog pages per call until the catalog is complete.
            for (int count = 0; count < 8; count++) {
                BattlePresentationImageAssets.Page batch =
                        BattlePresentationImageAssets.shared().page("", imageCatalogPage);
                if (batch.loading()) {
                    break;
                }
                imageRowsDirty |= imageCatalog.addAll(batch.entries());
                imageCatalogPage++;
                if (batch.entries().isEmpty()
                        || imageCatalogPage * 20 >= batch.total()) {
                    imageCatalogLoading = false;
                    imageRowsDirty = true;
                    break;
                }
            }
        }
        if (imageRowsDirty) {
            refreshImagePage();
        }
        if (imagePrevious != null) {
            imagePrevious.active = imagePage > 0;
        }
        if (imageNext != null) {
            imageNext.active = (imagePage + 1) * 20 < imageSnapshot.total();
        }
    }

    private void refreshImagePage() {
        List<String> entries = imageFolders.entries(
                List.copyOf(imageCatalog),
                "textures",
                imageSearch,
                CobbleCatalogFolder::texturePath);
        int pageSize = 20;
        // The page is pulled back inside the filtered list: with 45 entries the last page is 2,
        // and with none it is 0.
        imagePage = Math.min(imagePage, Math.max(0, entries.size() - 1) / pageSize);
        int start = imagePage * pageSize;
        imageSnapshot = new BattlePresentationImageAssets.Page(
                entries.subList(start, Math.min(entries.size(), start + pageSize)),
                entries.size(),
                imageCatalogLoading);
        imageRowsDirty = false;
    }

    private void addImagePathControls(Modal modal) {
        imageFolders.controls(font, modal.x() + 16, modal.y() + 38, modal.width() - 32,
                        "textures",
                        this::refreshImageFolder)
                .forEach(control -> {
                    Button button = addRenderableWidget(control);
                });
    }

    private void refreshImageFolder() {
        imageSearch = "";
        imageScroll = 0;
        imagePage = 0;
        imageRows.reset();
        refreshImagePage();
        init();
    }

    /**
     * Folders are entered; anything else is applied as the image.
     */
    private void chooseImageEntry(String entry) {
        if (imageFolders.enter(entry)) {
            refreshImageFolder();
            return;
        }
        applySelectedImage(entry);
    }

    private BattlePresentationImageAssets.Page imageAssetPage() {
        if (imageRowsDirty) {
            refreshImagePage();
        }
        return imageSnapshot;
    }

    private List<String> filteredImageAssets() {
        return imageAssetPage().entries();
    }

    /**
     * Cleans a typed save name: trimmed, lower-cased, backslashes turned into slashes, each run of
     * other characters replaced by one underscore, leading slashes removed, and .json added. " My
     * Intro\Boss " becomes "my_intro/boss.json".
     */
    private String safePath(String raw) {
        String path = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('\\', '/')
                .replaceAll("[^a-z0-9._/-]+", "_");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.isBlank() ? "" : path.endsWith(".json") ? path : path + ".json";
    }
    /**
     * Panel sizes set by dragging the dividers. -1 means the default share of the editor, and
     * layout() clamps any value.
     */
    private int toolsPanelWidth = -1;
    private int inspectorPanelWidth = -1;
    private int canvasPanelHeight = -1;

    /**
     * Tools default to a seventh of the width within 168..320 and leave 560 px for the rest. The
     * inspector defaults to a third, at least 300, and the stage takes what remains. The canvas
     * height defaults to the editor height minus 246 within 180..height-220, and the timeline
     * fills below it to 20 px from the bottom. Example at 1200 by 700: tools 171, inspector 400,
     * stage at 191 and 589 wide, canvas 454, timeline from 520 and 160 high.
     */
    private Layout layout() {
        int ew = editorWidth();
        int eh = editorHeight();
        int toolsW = clamp(toolsPanelWidth < 0 ? ew / 7 : toolsPanelWidth, 168, Math.min(320, ew - 560));
        int inspectorW = clamp(inspectorPanelWidth < 0 ? ew / 3 : inspectorPanelWidth,
                300,
                Math.max(300, ew - toolsW - 260));
        int stageX = 20 + toolsW;
        int stageW = ew - stageX - inspectorW - 20;
        int stageH = clamp(canvasPanelHeight < 0 ? eh - 246 : canvasPanelHeight,
                180,
                Math.max(180, eh - 220));
        int timelineY = 66 + stageH;
        return new Layout(12, toolsW, stageX, stageW, stageH, stageX + stageW + 8,
                inspectorW, timelineY, eh - timelineY - 20);
    }

    // 0 = none, 1 = tools/stage divider, 2 = stage/inspector divider, 3 = stage/timeline divider
    private int resizePanelAt(double mx, double my) {
        Layout layout = layout();
        // The vertical dividers are the 8 px strips just left of the stage and of the inspector,
        // between y 58 and 20 px above the bottom. The horizontal divider is the 8 px strip above
        // the timeline, across the stage width.
        if (my >= 58.0 && my < editorHeight() - 20) {
            if (mx >= layout.stageX() - 8 && mx < layout.stageX()) {
                return 1;
            }
            if (mx >= layout.inspectorX() - 8 && mx < layout.inspectorX()) {
                return 2;
            }
        }
        return mx >= layout.stageX()
                && mx < layout.stageX() + layout.stageW()
                && my >= layout.timelineY() - 8
                && my < layout.timelineY()
                ? 3
                : 0;
    }

    /**
     * Draws the three divider bars, lit when hovered or dragged; hover is ignored while a popup is
     * open.
     */
    private void drawResizeBars(GuiGraphics g, int mx, int my) {
        Layout layout = layout();
        int hover = regionPointerBlocked() ? 0 : resizePanelAt(mx, my);
        EditorResizeBarUi.draw(g, layout.stageX() - 8, 58, 8, editorHeight() - 78, false, hover == 1, resizingPanel == 1);
        EditorResizeBarUi.draw(g, layout.inspectorX() - 8, 58, 8, editorHeight() - 78, false, hover == 2, resizingPanel == 2);
        EditorResizeBarUi.draw(g, layout.stageX(), layout.timelineY() - 8, layout.stageW(), 8, true, hover == 3, resizingPanel == 3);
    }

    /**
     * Before the first flow, falls back to 388 in element mode, below the add buttons, or to 252
     * otherwise.
     */
    private int layerListY() {
        if (measuredLayerY > 0) {
            return measuredLayerY;
        }
        return inspectorMode == InspectorMode.ELEMENT ? 388 : 252;
    }

    private int visibleLayerRows() {
        return Math.max(1, (editorHeight() - layerListY() - 22) / 26);
    }

    /**
     * The load modal uses the shared flyout layout. Other popups are centred, at most 560 by 360,
     * and at least 40 px from the sides and 50 px from the top and bottom.
     */
    private Modal modal() {
        if (loadOpen) {
            EditorFlyoutUi.LoadLayout load = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            return new Modal(load.x(), load.y(), load.width(), load.height());
        }
        int width = Math.min(560, editorWidth() - 80);
        int height = Math.min(360, editorHeight() - 100);
        return new Modal((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    /**
     * Cells are as wide as the widest glyph of the selected text plus 4, at least 10, and 14 high.
     * The grid begins below the wrapped title and hint, at least 54 px down. It holds at most 10
     * rows, and no more than fit above y + 190.
     */
    private TextGrid textGrid(Modal modal, int length) {
        int cellWidth = 10;
        if (hasElementSelection()) {
            for (int index = 0; index < selected().text().length(); index++) {
                cellWidth = Math.max(cellWidth,
                        font.width(Character.toString(selected().text().charAt(index))) + 4);
            }
        }
        int cellHeight = 14;
        int columns = Math.max(1, (modal.width() - 32) / cellWidth);
        int rows = Math.max(1, (Math.max(1, length) + columns - 1) / columns);
        rows = Math.min(10, rows);
        int textY = modal.y() + Math.max(54, 16
                + DrmLabelFlow.height(font, Component.translatable("screen.cobble_npc.presentation.text_style.title"), modal.width() - 32)
                + 6
                + DrmLabelFlow.height(font, Component.translatable("screen.cobble_npc.presentation.text_style.hint"), modal.width() - 32)
                + 8);
        rows = Math.min(rows, Math.max(1, (modal.y() + 190 - textY) / cellHeight));
        return new TextGrid(modal.x() + 16, textY, columns * cellWidth, rows * cellHeight, cellWidth, cellHeight, columns);
    }

    private Palette palette(Modal modal) {
        return new Palette(modal.x() + 16, modal.y() + 225, modal.width() - 32, 72);
    }

    /**
     * Maps a point to a character index, clamping the column and row to the grid and the result to
     * the last character.
     */
    private int textIndexAt(double mx, double my, TextGrid grid, int length) {
        int column = clamp((int) ((mx - grid.x()) / grid.cellWidth()), 0, grid.columns() - 1);
        int row = clamp((int) ((my - grid.y() + glyphScroll) / grid.cellHeight()), 0,
                Math.max(0, (length - 1) / grid.columns()));
        return clamp(row * grid.columns() + column, 0, Math.max(0, length - 1));
    }

    /**
     * Colours the selected characters with the palette colour under the point, formatted as
     * #AARRGGBB; an empty selection does nothing.
     */
    private void applyTextPalette(double mx, double my, Palette palette) {
        if (!hasElementSelection()) {
            return;
        }
        int start = Math.min(textSelectionAnchor, textSelectionCursor);
        int end = Math.max(textSelectionAnchor, textSelectionCursor);
        if (start >= end) {
            return;
        }
        String color = String.format(Locale.ROOT, "#%08X", paletteColor(mx, my, palette));
        BattlePresentationData.Element element = selected();
        replaceSelected(withTextStyles(element, BattlePresentationTextStyles.applyColor(
                element.textStyles(),
                element.text().length(),
                start,
                end,
                color)));
    }

    /**
     * Hue runs left to right, capped just below 1. Going down raises saturation from 0.2 to 1.0
     * and lowers brightness from 1.0 to 0.65, so the top-left corner gives 0xFFFFCCCC. Alpha is
     * forced opaque.
     */
    private static int paletteColor(double mx, double my, Palette palette) {
        float hue = (float) Math.max(0.0D, Math.min(0.999D, (mx - palette.x()) / Math.max(1.0D, palette.width())));
        float y = (float) Math.max(0.0D, Math.min(1.0D, (my - palette.y()) / Math.max(1.0D, palette.height())));
        float saturation = 0.20F + y * 0.80F;
        float brightness = 1.0F - y * 0.35F;
        return 0xFF000000 | Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF;
    }

    /**
     * Scale and editor size come from AddonEditorViewport, based on the screen's scaled width and
     * height.
     */
    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    private static boolean inside(double mx, double my, int x, int y, int width, int height) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /**
     * Null or unparseable text gives the fallback, which is how missing fields keep their values.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Angle from the geometry centre in degrees. With screen y pointing down, clockwise turns are
     * positive.
     */
    private static float pointerAngle(BattlePresentationRenderer.ElementGeometry geometry, double mx, double my) {
        return (float) Math.toDegrees(Math.atan2(my - geometry.centerY(), mx - geometry.centerX()));
    }

    /**
     * Brings an angle into -180..180: 350 becomes -10, and -190 becomes 170.
     */
    private static float normalizeDegrees(float degrees) {
        float result = degrees % 360.0F;
        if (result > 180.0F) {
            result -= 360.0F;
        }
        if (result < -180.0F) {
            result += 360.0F;
        }
        return result;
    }

    /**
     * Six hex digits become opaque RGB, and eight are read as ARGB; #FF8800 gives 0xFFFF8800.
     * Other lengths, or bad digits, give the fallback.
     */
    private static int parseColor(String raw, int fallback) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            if (value.length() == 6) {
                return 0xFF000000 | Integer.parseInt(value, 16);
            }
            if (value.length() == 8) {
                return (int) Long.parseLong(value, 16);
            }
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    private static String text(EditBox field) {
        return field == null ? "" : field.getValue();
    }

    /**
     * Formats a float for a field with at most three decimals, rounded half up, without trailing
     * zeros: 0.8 shows as 0.8, 1.23456 as 1.235 and 2.0 as 2. NaN and infinities show as 0.
     */
    private static String trim(float value) {
        if (!Float.isFinite(value)) {
            return "0";
        }
        return new BigDecimal(Float.toString(value))
                .setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * When min exceeds max, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Component tr(String key, Object... arguments) {
        return Component.translatable(key, arguments);
    }

    /**
     * The game is not paused while this screen is open in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Body parts editable on the pose tab. next cycles through them in declaration order, and get
     * and replace read or swap that part's rotation in a body pose.
     */
    private enum PosePart {
        HEAD("head"),
        BODY("body"),
        LEFT_ARM("left_arm"),
        RIGHT_ARM("right_arm"),
        LEFT_LEG("left_leg"),
        RIGHT_LEG("right_leg");

        final String key;

        PosePart(String key) {
            this.key = key;
        }

        PosePart next() {
            PosePart[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        BattlePresentationData.PartRotation get(BattlePresentationData.BodyPose pose) {
            return switch (this) {
                case HEAD -> pose.head();
                case BODY -> pose.body();
                case LEFT_ARM -> pose.leftArm();
                case RIGHT_ARM -> pose.rightArm();
                case LEFT_LEG -> pose.leftLeg();
                case RIGHT_LEG -> pose.rightLeg();
            };
        }

        /**
         * Builds a new pose with this part's rotation swapped and the other five kept.
         */
        BattlePresentationData.BodyPose replace(BattlePresentationData.BodyPose pose, BattlePresentationData.PartRotation rotation) {
            return switch (this) {
                case HEAD -> new BattlePresentationData.BodyPose(rotation, pose.body(), pose.leftArm(), pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case BODY -> new BattlePresentationData.BodyPose(pose.head(), rotation, pose.leftArm(), pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case LEFT_ARM -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), rotation, pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case RIGHT_ARM -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), pose.leftArm(), rotation, pose.leftLeg(), pose.rightLeg());
                case LEFT_LEG -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), pose.leftArm(), pose.rightArm(), rotation, pose.rightLeg());
                case RIGHT_LEG -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), pose.leftArm(), pose.rightArm(), pose.leftLeg(), rotation);
            };
        }
    }

    public void clearFocus() {
    }

    /**
     * Draws nothing, because renderEditor paints its own backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    /**
     * Screen.resize runs init again, which would reset the save-as name to the current path, so a
     * typed name is carried over.
     */
    @Override
    public void resize(Minecraft minecraft, int resizedWidth, int resizedHeight) {
        String unsavedName = saveNameField == null ? null : saveNameField.getValue();
        super.resize(minecraft, resizedWidth, resizedHeight);
        if (unsavedName != null && saveNameField != null) {
            saveNameField.setValue(unsavedName);
        }
    }

    /**
     * Leaving the screen closes the colour picker, stops audio, and releases preview entities,
     * motion state and particles.
     */
    @Override
    public void removed() {
        backgroundColorPicker.cancel();
        stopAudioPreview();
        previewPokemon.clear();
        partyPreview.clear();
        BattlePresentationPokemonMotion.clear();
        BattlePresentationGeckoMotion.clear();
        BattlePresentationRenderer.clearParticles();
    }

}
