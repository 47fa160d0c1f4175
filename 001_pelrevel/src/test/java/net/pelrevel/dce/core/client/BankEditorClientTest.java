package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bank editor on a client boot of its own, so its server reads do not share a budget window with other editors' tests. */
class BankEditorClientTest {
    static StandInLoader loader;
    static Path dir;

    @BeforeAll
    static void boot(@TempDir Path tmp) {
        dir = tmp;
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        // The currency tests' label click ticks this boot's loader.
        CurrencyClientTest.loader = loader;
    }

    @Test
    void savesBankPastStoredSettingsThatFailValidation() throws Exception {
        // Stored shared settings whose currency id breaks the id rules; the editor keeps its own valid copy.
        Path settings = dir.resolve("config/dochi_rpg_maker/bank/settings.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"schemaVersion\":1,\"currencies\":[\"Not Gold\"]}");
        assertTrue(DochiRpgMakerClientApi.openEditor("bank", -1, DialogueDocument.defaults()));
        loader.tick(3);
        Screen editor = Minecraft.getInstance().screen;
        double scale = EditorScale.renderScale(editor.width, editor.height, 960, 540);
        // Save opens the name prompt, whose Save writes the file.
        CurrencyClientTest.clickLabel("Save", scale);
        CurrencyClientTest.clickLabel("Save", scale);
        assertTrue(Files.exists(dir.resolve("config/dochi_rpg_maker/bank/definitions/new_bank.json")));
    }
}
