package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The phone's two editors, driven from the client. */
class PhoneClientTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static ServerPlayer server;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        server = loader.clientPlayer();
        loader.tick(2);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static void open(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
        loader.tick(3);
    }

    static void click(Screen screen, String label) {
        AbstractWidget widget = screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.active
                && w.getMessage().getString().equals(label)).map(AbstractWidget.class::cast)
                .reduce((first, last) -> last).orElseThrow(() -> new AssertionError(label));
        double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
        screen.mouseClicked((widget.getX() + widget.getWidth() / 2.0) * scale, (widget.getY() + widget.getHeight() / 2.0) * scale, 0);
        loader.tick(3);
    }

    @Test
    void dialogueEditorSavesAConversationFile() {
        PhoneDialogueEditorScreen editor = new PhoneDialogueEditorScreen(null, "create_new");
        open(editor);
        // A new conversation has no file yet, so saving asks for a name first.
        click(editor, PhoneDialogueEditorScreen.tr("save").getString());
        EditBox name = editor.children().stream().filter(c -> c instanceof EditBox).map(EditBox.class::cast)
                .reduce((first, last) -> last).orElseThrow();
        name.setFocused(true);
        "intro".chars().forEach(ch -> name.charTyped((char) ch, 0));
        click(editor, PhoneDialogueEditorScreen.tr("save").getString());
        assertTrue(Files.isRegularFile(dir.resolve("config/dochi_rpg_maker/cobble_npc/phone/intro.json")));
    }

    @Test
    void profileEditorStoresTheNpcProfile() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), server.serverLevel());
        npc.moveTo(server.getX() + 1, server.getY(), server.getZ());
        server.serverLevel().addFreshEntity(npc);
        PhoneEditorScreen editor = new PhoneEditorScreen(null, npc.getId());
        open(editor);
        editor.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        loader.tick(3);
        assertTrue(CobbleNpcActorData.extra(npc).contains("CobbleNpcPhoneProfile"));
    }
}
