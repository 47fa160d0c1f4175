package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.popup.PopupDefinition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The popup maker on a client boot of its own, so its server reads do not share a budget window with other editors' tests. */
class PopupMakerClientTest {
    static StandInLoader loader;
    static Path dir;

    @BeforeAll
    static void boot(@TempDir Path tmp) {
        dir = tmp;
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
    }

    @Test
    void keepsLoadedTextLongerThanItsBoxTakesAsTyped() throws Exception {
        // The text box takes 2048 characters as typed; a stored popup may hold more.
        String text = "a".repeat(3000);
        var definition = PopupDefinition.defaults();
        definition.addProperty("id", "long_note");
        definition.getAsJsonObject("content").addProperty("text", text);
        DochiGameEditorNetwork.saveServerJson("popup_definition", "long_note.json", definition.toString());
        loader.tick(2);
        assertTrue(DochiRpgMakerClientApi.openEditor("popup_maker", -1, DialogueDocument.defaults()));
        PopupMakerScreen maker = (PopupMakerScreen) Minecraft.getInstance().screen;
        maker.requestDocumentLoad("long_note.json");
        loader.tick(3);
        // Ctrl+S saves the loaded file in place.
        maker.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        loader.tick(3);
        String saved = Files.readString(dir.resolve("config/dochi_rpg_maker/popups/definitions/long_note.json"));
        assertEquals(text, JsonParser.parseString(saved).getAsJsonObject().getAsJsonObject("content").get("text").getAsString());
    }
}
