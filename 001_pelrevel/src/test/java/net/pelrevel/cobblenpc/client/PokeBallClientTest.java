/*
 * Checks two client sides of configured Poké Ball items: the ball design editor saving a draft to
 * a file, and a configured ball being listed and drawn with its painted texture. Boot writes a
 * ball config with a paint grid and a resource pack holding a grey 64x32 texture before the game
 * starts. It then swaps in a resource manager that reads that pack. The tests share the loader and
 * the files written in boot.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.PokeBallPaint;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Client boot: the ball design editor saving a design file, and a configured ball drawn with its painted texture. */
class PokeBallClientTest {
    /**
     * The texture id to paint on. The pack written in boot provides it at
     * assets/x/textures/ball.png.
     */
    static final String BALL = "x:textures/ball.png";
    @TempDir
    static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() throws Exception {
        // One int per pixel of the 64x32 texture. The test expects entries of -1 to leave the base
        // pixel as it is, and pixel 0 to be painted red.
        int[] paint = new int[64 * 32];
        Arrays.fill(paint, -1);
        paint[0] = 0xFF0000;
        // The config is written before boot, and the tests below expect the sun_ball it defines to
        // be registered and listed.
        Path config = dir.resolve("config/dochi_cobblemon_editor/pokeball_items.json");
        Files.createDirectories(config.getParent());
        // Defines sun_ball on top of cobblemon:poke_ball, with an empty skin, no parts, BALL as
        // its thrown texture and the encoded paint grid.
        Files.writeString(config, "{\"dochi_cobblemon_editor:sun_ball\":{\"base\":\"cobblemon:poke_ball\",\"initialStyle\":"
                + "{\"skin\":\"\",\"parts\":[],\"thrownTexture\":\"" + BALL + "\",\"paint\":\"" + PokeBallPaint.encode(paint) + "\"}}}");
        // A pack with a 64x32 ball texture to paint on.
        Path png = dir.resolve("pack/assets/x/textures/ball.png");
        Files.createDirectories(png.getParent());
        // Every pixel is opaque grey 0xFF808080; the value reads the same in ARGB and ABGR order,
        // so the unpainted check below works either way.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF808080);
        ImageIO.write(image, "png", png.toFile());
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        // A class loader rooted at the pack directory backs the client resource manager, so
        // x:textures/ball.png resolves to the file written above.
        Minecraft.getInstance().setResourceManager(new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                new URLClassLoader(new URL[] {dir.resolve("pack/").toUri().toURL()}, PokeBallClientTest.class.getClassLoader())));
        loader.tick(2);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static void type(EditBox box, String text) {
        box.setFocused(true);
        text.chars().forEach(ch -> box.charTyped((char) ch, 0));
    }

    @Test
    void editorSavesTheDraftAsADesignFile() throws Exception {
        // Opens the design editor with entity id -1 and a null third argument; three ticks let it
        // init.
        DochiClientEditorRegistry.open("cobble_npc:pokeball_designs", -1, null);
        loader.tick(3);
        Screen editor = Minecraft.getInstance().screen;
        assertInstanceOf(PokeBallEditorScreen.class, editor);
        // The first EditBox is taken as the thrown-texture field.
        EditBox thrown = (EditBox) editor.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow();
        type(thrown, BALL);
        // Ctrl+S on an unsaved draft asks for a file name first.
        editor.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        "Sunny".chars().forEach(ch -> editor.charTyped((char) ch, 0));
        // Enter confirms the typed name, so the design is saved as Sunny.json under the designs
        // folder, and the file must contain BALL.
        editor.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        loader.tick(3);
        Path saved = dir.resolve("config/dochi_rpg_maker/cobblemon/pokeball_designs/designs/Sunny.json");
        assertTrue(Files.readString(saved).contains(BALL));
    }

    @Test
    void configuredBallIsListedInTheModsCreativeTab() {
        var tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.parse("dochi_cobblemon_editor:main"));
        // Lists the registry id of every stack in the mod's main creative tab.
        var items = loader.creativeTabContents().get(tab).stream().map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).toList();
        assertTrue(items.contains("dochi_cobblemon_editor:sun_ball"), items.toString());
    }

    @Test
    void configuredBallIsDrawnWithItsPaintedTexture() throws Exception {
        ResourceLocation original = ResourceLocation.parse("cobblemon:textures/poke_balls/poke_ball.png");
        // The texture is decoded off-thread, so frames draw the unpainted one until it is ready.
        ResourceLocation styled = null;
        // Polls for up to 50 frames of 10 ms, about half a second, until the returned id no longer
        // ends in .png, meaning the painted dynamic texture is ready.
        for (int frame = 0; frame < 50 && (styled == null || styled.getPath().endsWith(".png")); frame++) {
            Thread.sleep(10);
            styled = PokeBallStyleRenderer.styledTexture(original, PokeBallStyleClient.style("dochi_cobblemon_editor:sun_ball"));
        }
        assertTrue(styled.getPath().startsWith("dynamic/pokeball_paint_"), styled.toString());
        var pixels = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(styled)).getPixels();
        // getPixelRGBA returns the pixel with alpha, blue, green and red from high byte to low, so
        // 0xFF0000FF is opaque red at the painted pixel 0; its neighbour keeps the grey base.
        assertEquals(0xFF0000FF, pixels.getPixelRGBA(0, 0), "painted red");
        assertEquals(0xFF808080, pixels.getPixelRGBA(1, 0), "unpainted");
        // A ball with no registered design keeps its own texture.
        assertEquals(original, PokeBallStyleRenderer.styledTexture(original, PokeBallStyleClient.style("cobblemon:poke_ball")));
    }
}
