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

/** Client boot: the battle presentation maker, its pose workbench, world region capture and particle tracks (jobs 129-132). */
class PresentationEditorClientTest {
    @TempDir static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static Object field(Object owner, String name) throws Exception {
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Clicks the widget labelled with the given translation key, as the user would. */
    static void click(Screen screen, String key) {
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.active && widget.getMessage().toString().matches("(?s).*\\{" + key.replace(".", "\\.") + "[},].*")) {
                double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
                assertTrue(screen.mouseClicked((widget.getX() + 1) * scale, (widget.getY() + 1) * scale, 0), key);
                return;
            }
        }
        fail("no button " + key + " in " + screen.children().stream().map(c -> c instanceof AbstractWidget w ? w.getMessage().toString() : "?").toList());
    }

    static BattlePresentationEditorScreen openEditor() {
        assertTrue(DochiClientEditorRegistry.open(CobbleNpcMod.PRESENTATION_EDITOR_ID, -1, null));
        return assertInstanceOf(BattlePresentationEditorScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void makerAddsALayerAndSavesItThroughTheServer() throws Exception {
        BattlePresentationEditorScreen screen = openEditor();
        click(screen, "screen.cobble_npc.presentation.add_label");
        click(screen, "screen.cobble_npc.trainer.save");
        loader.tick(1);
        Path file = DochiEditorPaths.editorRoot().resolve("cobblemon/battle_presentations/custom/my_presentation.json");
        assertTrue(Files.readString(file).contains("{opponent_name}"));
        assertEquals("Saved: custom/my_presentation.json", field(screen, "status"));
    }

    @Test
    void poseWorkbenchSavesAPresetPoseIntoThePlayerActor() throws Exception {
        BattlePresentationEditorScreen editor = openEditor();
        click(editor, "screen.cobble_npc.presentation.mode.actors");
        click(editor, "screen.cobble_npc.presentation.actor.target.player");
        click(editor, "screen.cobble_npc.presentation.actor.model_type.auto");
        click(editor, "screen.cobble_npc.presentation.actor.tab.pose");
        click(editor, "screen.cobble_npc.pose_workbench.open");
        Screen bench = assertInstanceOf(BattlePoseWorkbenchScreen.class, Minecraft.getInstance().screen);
        click(bench, "screen.cobble_npc.pose_workbench.preset.victory");
        click(bench, "screen.cobble_npc.pose_workbench.save");
        assertSame(editor, Minecraft.getInstance().screen);
        var data = (BattlePresentationData) field(editor, "data");
        assertEquals(BattlePoseWorkbenchModel.preset(BattlePoseWorkbenchModel.Preset.VICTORY), data.actors().player().pose());
    }

    @Test
    void worldSelectionCapturesTheBlockRegionAsTheStageBackground() throws Exception {
        BattlePresentationEditorScreen editor = openEditor();
        click(editor, "screen.cobble_npc.presentation.mode.region");
        BlockPos first = Minecraft.getInstance().player.blockPosition().offset(3, 0, 0), second = first.offset(2, 1, 1);
        Minecraft.getInstance().level.setBlockAndUpdate(first, Blocks.STONE.defaultBlockState());
        Minecraft.getInstance().level.setBlockAndUpdate(second, Blocks.MAGMA_BLOCK.defaultBlockState());
        EditBox[] corners = (EditBox[]) field(editor, "regionCorners");
        int[] values = {first.getX(), first.getY(), first.getZ(), second.getX(), second.getY(), second.getZ()};
        for (int i = 0; i < 6; i++) corners[i].setValue(Integer.toString(values[i]));
        click(editor, "screen.cobble_npc.presentation.region.select_world");
        assertNull(Minecraft.getInstance().screen);
        assertTrue(WorldRegionSelection.active());
        // Enter finishes the selection; the keyboard mixin hands keys over on the real host.
        assertTrue(WorldRegionSelection.key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS));
        assertSame(editor, Minecraft.getInstance().screen);
        var region = ((BattlePresentationData) field(editor, "data")).stageBackground().region();
        assertEquals(List.of(3, 2, 2), List.of(region.sizeX(), region.sizeY(), region.sizeZ()));
        assertEquals(2, region.cells().size());
        assertEquals(List.of("minecraft:stone", "minecraft:magma_block"), region.palette());
    }

    @Test
    void particleTrackFromTheInspectorEmitsItsRingThroughTheSimulation() throws Exception {
        BattlePresentationEditorScreen editor = openEditor();
        click(editor, "screen.cobble_npc.presentation.mode.particles");
        click(editor, "screen.cobble_npc.presentation.particles.add_layer");
        PresentationParticles effect = ((BattlePresentationData) field(editor, "data")).stageBackground().particles();
        assertEquals(1, effect.layers.size());
        // Driven as the preview renderer drives it; real particles come from the particle engine through a mixin accessor.
        var simulation = new PresentationParticleSimulation<int[]>();
        PresentationParticleSimulation.Driver<int[]> driver = new PresentationParticleSimulation.Driver<>() {
            public void tick(int[] life) { life[0]--; }
            public boolean alive(int[] life) { return life[0] > 0; }
            public void emit(int tick, java.util.function.Consumer<int[]> out) {
                for (var layer : effect.layers) if (layer.emits(tick))
                    for (var point : PresentationParticleGeometry.points(layer.at(tick))) {
                        assertEquals(2.0, Math.hypot(point.x(), point.z()), 1e-9);
                        out.accept(new int[] {3});
                    }
            }
        };
        simulation.advance(0, effect.durationTicks, driver);
        assertEquals(24, simulation.visible(false).size());
        simulation.advance(2, effect.durationTicks, driver);
        assertEquals(48, simulation.visible(false).size());
        for (int i = 0; i < 5; i++) simulation.advance(80, effect.durationTicks, driver);
        assertTrue(simulation.finished());
        // The last burst (tick 38 of 40) lives three ticks.
        assertEquals(41, simulation.completedAt());
    }
}
