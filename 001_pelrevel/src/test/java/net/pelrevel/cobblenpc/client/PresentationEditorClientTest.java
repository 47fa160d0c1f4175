/*
 * Checks the battle presentation maker end to end, with one client and integrated server booted
 * for the whole class. Each test opens a fresh editor through the editor registry and drives it as
 * a user would: it clicks widgets found by their translation key and sends presses, drags and
 * wheel notches in scaled screen pixels. Results are read back through reflection on private
 * fields and methods. The loader, the joined player and any saved files carry over between tests,
 * so one test's state can still be present in the next. The tests cover saving a layer, timeline
 * and canvas drags, layer reordering, the pose workbench, world region capture, particle tracks,
 * scrolling and popups.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.lwjgl.glfw.GLFW;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.BattlePoseWorkbenchModel;
import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.PresentationParticleGeometry;
import net.pelrevel.cobblenpc.PresentationParticles;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: the battle presentation maker, its pose workbench, world region capture and particle tracks. */
class PresentationEditorClientTest {
    /**
     * Filled by JUnit before boot runs and used as the loader's root, so files the editor saves
     * land under this directory.
     */
    @TempDir static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() {
        // The server must be running before the client joins, and every test relies on the joined
        // client player named Dev.
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the owner's own runtime class are found; an inherited field
        // throws NoSuchFieldException.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Clicks the widget labelled with the given translation key, as the user would. */
    static void click(Screen screen, String key) {
        for (var child : screen.children()) {
            // A match must be active, and its message text must hold the key inside braces,
            // followed by } or a comma; that is how a translatable component prints with or
            // without arguments. Dots are escaped so they match literally, and only the first
            // matching widget is clicked.
            if (child instanceof AbstractWidget widget && widget.active && widget.getMessage().toString().matches("(?s).*\\{" + key.replace(".", "\\.") + "[},].*")) {
                // Widget positions are in editor space, but the host sends mouse input in screen
                // pixels. For example, at scale 2 a widget at (10, 20) is pressed at (22, 42), one
                // editor pixel inside its corner.
                double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
                // The key is the failure message, so a click the screen ignored names the key it
                // was meant for.
                assertTrue(screen.mouseClicked((widget.getX() + 1) * scale, (widget.getY() + 1) * scale, 0), key);
                return;
            }
        }
        // Lists every child's label, so a failed lookup shows which keys were actually on screen.
        fail("no button " + key + " in " + screen.children().stream().map(c -> c instanceof AbstractWidget w ? w.getMessage().toString() : "?").toList());
    }

    static BattlePresentationEditorScreen openEditor() {
        // An entity id of -1 and null data open the editor with no target entity.
        assertTrue(DochiClientEditorRegistry.open(CobbleNpcMod.PRESENTATION_EDITOR_ID, -1, null));
        return assertInstanceOf(BattlePresentationEditorScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void makerAddsALayerAndSavesItThroughTheServer() throws Exception {
        BattlePresentationEditorScreen screen = openEditor();
        click(screen, "screen.cobble_npc.presentation.add_label");
        click(screen, "screen.cobble_npc.trainer.save");
        // One tick carries the save request to the server and its reply back, which sets the
        // status text.
        loader.tick(1);
        Path file = DochiEditorPaths.editorRoot().resolve("cobblemon/battle_presentations/custom/my_presentation.json");
        // The saved JSON is checked for the opponent-name placeholder text.
        assertTrue(Files.readString(file).contains("{opponent_name}"));
        assertEquals("Saved: custom/my_presentation.json", field(screen, "status"));
    }

    /** Presses at an editor point, drags to another and releases there, in screen pixels as the host sends them. */
    static void drag(Screen screen, double x0, double y0, double x1, double y1) {
        // Sends one press, a single drag event carrying the whole delta, and a release. The
        // positions and the delta are all scaled the same way.
        double s = AddonEditorViewport.renderScale(screen.width, screen.height);
        assertTrue(screen.mouseClicked(x0 * s, y0 * s, 0));
        screen.mouseDragged(x1 * s, y1 * s, 0, (x1 - x0) * s, (y1 - y0) * s);
        screen.mouseReleased(x1 * s, y1 * s, 0);
    }

    /** The screen's own geometry for a part, so a drag starts where the screen draws it. */
    static Object dragTarget(Object screen, String name, Object... args) throws Exception {
        for (var method : screen.getClass().getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(screen, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Test
    @SuppressWarnings("unchecked")
    void makerDragsTheLabelTheTimelineAndTheLayers() throws Exception {
        BattlePresentationEditorScreen screen = openEditor();
        // Starts a new presentation and closes its tutorial before adding a label. The new label
        // is then found as element index 2 and by the id label_3.
        click(screen, "screen.cobble_npc.trainer.create_new");
        click(screen, "screen.cobble_npc.presentation.tutorial.close");
        click(screen, "screen.cobble_npc.presentation.add_label");
        var elements = (List<BattlePresentationData.Element>) field(screen, "elements");
        Object layout = dragTarget(screen, "layout");
        var timeline = (net.pelrevel.cobblenpc.BattlePresentationTimelineGeometry) dragTarget(screen, "timelineGeometry", layout);
        // Drags along the ruler of a 40-tick timeline from tick 20 to tick 24, two pixels below
        // the ruler top, which moves the playhead to 24.
        drag(screen, timeline.tickToX(20, 40), timeline.rulerY() + 2, timeline.tickToX(24, 40), timeline.rulerY() + 2);
        assertEquals(24, field(screen, "playhead"));
        // The added label is drawn from its top band, clear of the default label below it.
        var label = (BattlePresentationRenderer.ElementGeometry) dragTarget(screen, "elementGeometry", 2, layout);
        // The press lands four pixels below the label's scaled top edge, half of height × scale
        // above its centre. perUnit is the label's pixels per presentation unit: a 120-pixel width
        // gives 0.5, so a 30-pixel drag moves the label 60 units.
        double top = label.centerY() - label.height() * label.scale() / 2 + 4, perUnit = label.width() / 240;
        drag(screen, label.centerX(), top, label.centerX() + 30, top + 16);
        // The maker keeps its layers in z order, so the label is found by its id from here on.
        java.util.function.IntSupplier at = () -> elements.stream().map(BattlePresentationData.Element::id).toList().indexOf("label_3");
        // The expected position is the start (360, 220) plus the pixel delta divided by perUnit;
        // the 0.5 tolerance absorbs rounding.
        assertEquals(360 + 30 / perUnit, elements.get(at.getAsInt()).to().x(), 0.5);
        assertEquals(220 + 16 / perUnit, elements.get(at.getAsInt()).to().y(), 0.5);
        // Dragging the label must not leave the canvas in its panning state.
        assertFalse((boolean) field(screen, "draggingCanvas"));
        // The row's screen y is the top of the track area, plus the label row's offset in the flow
        // layout, minus the current scroll, plus 5 to land inside the row.
        int rowY = timeline.rowsY() + ((net.pelrevel.dce.core.layout.LabelFlowLayout.Rows) field(screen, "timelineRows"))
                .top(at.getAsInt()) - (int) field(screen, "timelineScroll") + 5;
        // The end handle at the track's right edge is taken from its inner half, which the track's hit area holds.
        drag(screen, timeline.tickToX(40, 40) - 2, rowY, timeline.tickToX(30, 40), rowY);
        assertEquals(30, elements.get(at.getAsInt()).endTick());
        // A new layer is listed last until a press puts the list in z order; dragged onto the first row, it goes there.
        click(screen, "screen.cobble_npc.presentation.add_label");
        // The rows are captured before the drag, so the row indices compared below belong to this
        // snapshot.
        var rows = ((DrmLabelList) field(screen, "layerRows")).visibleRows();
        var last = rows.get(rows.size() - 1);
        drag(screen, last.x() + 40, last.y() + 8, rows.get(0).x() + 40, rows.get(0).y() + 8);
        // After the drag, label_4's position in the element list equals the first visible row's
        // index.
        assertEquals(rows.get(0).index(), elements.stream().map(BattlePresentationData.Element::id).toList().indexOf("label_4"));
        click(screen, "screen.cobble_npc.presentation.play");
        // The playhead was left at 24, so three ticks of playback bring the timeline to 27, read
        // as a float.
        loader.tick(3);
        assertEquals(27F, dragTarget(screen, "timelineTick"));
    }

    @Test
    void poseWorkbenchSavesAPresetPoseIntoThePlayerActor() throws Exception {
        BattlePresentationEditorScreen editor = openEditor();
        // The clicks follow the path to the workbench: actors mode, the player actor, the auto
        // model type, then the pose tab.
        click(editor, "screen.cobble_npc.presentation.mode.actors");
        click(editor, "screen.cobble_npc.presentation.actor.target.player");
        click(editor, "screen.cobble_npc.presentation.actor.model_type.auto");
        click(editor, "screen.cobble_npc.presentation.actor.tab.pose");
        click(editor, "screen.cobble_npc.pose_workbench.open");
        Screen bench = assertInstanceOf(BattlePoseWorkbenchScreen.class, Minecraft.getInstance().screen);
        click(bench, "screen.cobble_npc.pose_workbench.preset.victory");
        click(bench, "screen.cobble_npc.pose_workbench.save");
        // Saving closes the workbench and returns to the same editor instance, not a new one.
        assertSame(editor, Minecraft.getInstance().screen);
        var data = (BattlePresentationData) field(editor, "data");
        assertEquals(BattlePoseWorkbenchModel.preset(BattlePoseWorkbenchModel.Preset.VICTORY), data.actors().player().pose());
    }

    @Test
    void worldSelectionCapturesTheBlockRegionAsTheStageBackground() throws Exception {
        BattlePresentationEditorScreen editor = openEditor();
        click(editor, "screen.cobble_npc.presentation.mode.region");
        // The first corner is three blocks east of the player and the second is (2, 1, 1) past it.
        // Since both corners are inclusive, the box is 3 × 2 × 2.
        BlockPos first = Minecraft.getInstance().player.blockPosition().offset(3, 0, 0), second = first.offset(2, 1, 1);
        Minecraft.getInstance().level.setBlockAndUpdate(first, Blocks.STONE.defaultBlockState());
        Minecraft.getInstance().level.setBlockAndUpdate(second, Blocks.MAGMA_BLOCK.defaultBlockState());
        EditBox[] corners = (EditBox[]) field(editor, "regionCorners");
        int[] values = {first.getX(), first.getY(), first.getZ(), second.getX(), second.getY(), second.getZ()};
        // The six corner boxes are filled in the order x, y, z of the first corner, then x, y, z
        // of the second.
        for (int i = 0; i < 6; i++) corners[i].setValue(Integer.toString(values[i]));
        click(editor, "screen.cobble_npc.presentation.region.select_world");
        // Starting a world selection closes the screen and makes the selection active.
        assertNull(Minecraft.getInstance().screen);
        assertTrue(WorldRegionSelection.active());
        // Enter finishes the selection; the keyboard mixin hands keys over on the real host.
        assertTrue(WorldRegionSelection.key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS));
        assertSame(editor, Minecraft.getInstance().screen);
        var region = ((BattlePresentationData) field(editor, "data")).stageBackground().region();
        assertEquals(List.of(3, 2, 2), List.of(region.sizeX(), region.sizeY(), region.sizeZ()));
        // The region holds two cells, the stone and the magma block, and its palette lists them in
        // that order.
        assertEquals(2, region.cells().size());
        assertEquals(List.of("minecraft:stone", "minecraft:magma_block"), region.palette());
    }

    @Test
    void particleTrackFromTheInspectorEmitsItsRingThroughTheSimulation() throws Exception {
        BattlePresentationEditorScreen editor = openEditor();
        click(editor, "screen.cobble_npc.presentation.mode.particles");
        click(editor, "screen.cobble_npc.presentation.particles.add_layer");
        PresentationParticles effect = ((BattlePresentationData) field(editor, "data")).stageBackground().particles();
        // Adding a particle layer from the inspector leaves exactly one layer in the stage
        // background effect.
        assertEquals(1, effect.layers.size());
        // Driven as the preview renderer drives it; real particles come from the particle engine through a mixin accessor.
        var simulation = new PresentationParticleSimulation<int[]>();
        PresentationParticleSimulation.Driver<int[]> driver = new PresentationParticleSimulation.Driver<>() {
            public void tick(int[] life) { life[0]--; }
            public boolean alive(int[] life) { return life[0] > 0; }
            public void emit(int tick, java.util.function.Consumer<int[]> out) {
                // For each layer that emits on this tick, every ring point must lie at radius 2 in
                // the x–z plane. Each point spawns a particle with three ticks of life.
                for (var layer : effect.layers) if (layer.emits(tick))
                    for (var point : PresentationParticleGeometry.points(layer.at(tick))) {
                        assertEquals(2.0, Math.hypot(point.x(), point.z()), 1e-9);
                        out.accept(new int[] {3});
                    }
            }
        };
        simulation.advance(0, effect.durationTicks, driver);
        // Advancing to tick 0 yields the first ring of 24 particles. By tick 2 a second burst has
        // joined it while the first still lives, giving 48.
        assertEquals(24, simulation.visible(false).size());
        simulation.advance(2, effect.durationTicks, driver);
        assertEquals(48, simulation.visible(false).size());
        // Advancing repeatedly to tick 80, well past the effect's duration, lets every burst die
        // out.
        for (int i = 0; i < 5; i++) simulation.advance(80, effect.durationTicks, driver);
        assertTrue(simulation.finished());
        // The last burst (tick 38 of 40) lives three ticks.
        assertEquals(41, simulation.completedAt());
    }

    @Test
    void wheelScrollsTheMakersListsAndInspectorAndKeysReachTheTextStylePopup() throws Exception {
        BattlePresentationEditorScreen editor = openEditor();
        // Six new labels make both the layer list and the timeline rows long enough to scroll.
        for (int i = 0; i < 6; i++) click(editor, "screen.cobble_npc.presentation.add_label");
        double scale = AddonEditorViewport.renderScale(editor.width, editor.height);
        // Adding revealed the last layer; wheel notches up over the layer list and the timeline
        // rows, in screen pixels as the host sends them, scroll both back.
        int layers = (int) field(field(editor, "layerRows"), "scroll"), rows = (int) field(editor, "timelineScroll");
        // A positive delta of 3 is a notch upward. The first notch lands over the layer list, 10
        // pixels below its measured top, and the second over the timeline rows at editor point
        // (300, 510).
        editor.mouseScrolled(30 * scale, ((int) field(editor, "measuredLayerY") + 10) * scale, 0, 3);
        editor.mouseScrolled(300 * scale, 510 * scale, 0, 3);
        assertTrue((int) field(field(editor, "layerRows"), "scroll") < layers);
        assertTrue((int) field(editor, "timelineScroll") < rows);
        click(editor, "screen.cobble_npc.presentation.tab.content");
        click(editor, "screen.cobble_npc.presentation.text_style.open");
        var popup = (EditorTextStyleController) field(editor, "textEditing");
        assertTrue(popup.isOpen());
        // A drag on the palette over the inspector divider behind it picks a colour and resizes nothing.
        int divider = (int) dragTarget(dragTarget(editor, "layout"), "inspectorX") - 4, width = (int) field(editor, "inspectorPanelWidth");
        drag(editor, divider, (int) field(popup, "y") + 150, divider - 20, (int) field(popup, "y") + 150);
        assertTrue(popup.isOpen());
        assertEquals(width, field(editor, "inspectorPanelWidth"));
        // The drag picked a colour other than plain white.
        assertNotEquals(0xFFFFFF, field(popup, "rgb"));
        // Its style toggles show their captions whole.
        var frame = new net.minecraft.client.gui.GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        editor.render(frame, 0, 0, 0);
        assertTrue(frame.shownText().containsAll(List.of("B", "I", "U", "S")), frame.shownText()::toString);
        // Escape closes the style popup, not the whole maker.
        assertTrue(editor.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(popup.isOpen());
        assertSame(editor, Minecraft.getInstance().screen);
        // So does the Load list.
        click(editor, "screen.cobble_npc.trainer.load");
        assertTrue(editor.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse((boolean) field(editor, "loadOpen"));
        assertSame(editor, Minecraft.getInstance().screen);
        // In region mode the inspector is taller than its clip at this window.
        click(editor, "screen.cobble_npc.presentation.mode.region");
        // A negative delta scrolls the inspector at editor point (700, 300) downward.
        editor.mouseScrolled(700 * scale, 300 * scale, 0, -3);
        assertTrue((int) field(editor, "inspectorScroll") > 0);
    }
}
