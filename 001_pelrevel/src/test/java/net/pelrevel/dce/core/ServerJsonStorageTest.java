package net.pelrevel.dce.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the server JSON store the editors save through: paths, protected defaults, checks, kinds. */
class ServerJsonStorageTest {
    @TempDir
    static Path dir;
    static Path root;

    @BeforeAll
    static void root() {
        DochiEditorPaths.setServerGameRoot(dir);
        root = dir.resolve("config/dochi_rpg_maker");
    }

    /** Separators and leading slashes are normalised and ".json" added; climbing, blank, too deep paths and unknown kinds are refused. */
    @Test
    void pathRules() throws Exception {
        ServerJsonStorage.save("gui", "\\menus\\main", "{\"a\":1}");
        assertTrue(Files.isRegularFile(root.resolve("gui/menus/main.json")));
        assertEquals("{\"a\":1}", ServerJsonStorage.load(" GUI", "/menus/main.json"));
        ServerJsonStorage.save("gui", "a/b/c/d", "{}");
        assertThrows(IOException.class, () -> ServerJsonStorage.save("gui", "a/b/c/d/e", "{}"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("faction_preset", "sub/p", "{}"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("gui", "menus/../../x", "{}"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("gui", " / ", "{}"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("no_such_kind", "x", "{}"));
        assertFalse(Files.exists(root.resolve("x.json")));
        assertEquals(List.of(), ServerJsonStorage.list("no_such_kind"));
    }

    /** The bundled defaults are neither saved over nor deleted; a copy under another name is fine. */
    @Test
    void protectedDefaultsStay() throws Exception {
        Path page = root.resolve("dialogue_sets/default_set/1.json");
        Files.createDirectories(page.getParent());
        Files.writeString(page, "{}");
        assertThrows(IOException.class, () -> ServerJsonStorage.save("dialogue_set", "default_set/1", "{\"x\":1}"));
        assertThrows(IOException.class, () -> ServerJsonStorage.delete("dialogue_set", "default_set/1"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("gui", "Default_Shop_Gui", "{}"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("npc_shop", "default_sample_shop_npc", "{}"));
        assertEquals("{}", Files.readString(page));
        ServerJsonStorage.save("dialogue_set", "default_set_copy/1", "{}");
        assertTrue(Files.isRegularFile(root.resolve("dialogue_sets/default_set_copy/1.json")));
    }

    /** A save must parse, be non-blank and pass the kind's validators, else nothing is written; missing files and read-only kinds fail. */
    @Test
    void saveChecksAndErrors() throws Exception {
        ServerJsonStorage.registerSaveValidator("Popup_Policy", json -> {
            if (json.contains("bad")) throw new IllegalArgumentException("bad policy");
        });
        assertThrows(IOException.class, () -> ServerJsonStorage.save("popup_policy", "p", "{oops"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("popup_policy", "p", "  "));
        assertEquals("bad policy", assertThrows(IllegalArgumentException.class,
                () -> ServerJsonStorage.save("popup_policy", "p", "{\"bad\":1}")).getMessage());
        assertFalse(Files.exists(root.resolve("popups/policies/p.json")));
        assertThrows(NoSuchFileException.class, () -> ServerJsonStorage.load("popup_policy", "p"));
        assertThrows(NoSuchFileException.class, () -> ServerJsonStorage.delete("popup_policy", "p"));
        assertThrows(IOException.class, () -> ServerJsonStorage.save("currency_index", "x", "{}"));
        // A singleton kind writes its one file whatever path is given, and may not be deleted.
        ServerJsonStorage.save("bank_settings", "elsewhere/any", "{\"rate\":2}");
        assertEquals(List.of("settings.json"), ServerJsonStorage.list("bank_settings"));
        assertEquals("{\"rate\":2}", ServerJsonStorage.load("bank_settings", null));
        assertThrows(IOException.class, () -> ServerJsonStorage.delete("bank_settings", "settings"));
    }

    /** An index kind gathers the folder's object files in one answer and leaves out the rest; a save is seen at once. */
    @Test
    void indexKindAndFreshReads() throws Exception {
        ServerJsonStorage.save("currency", "gold", "{\"id\":\"gold\"}");
        ServerJsonStorage.save("currency", "list", "[1]");
        assertEquals("{\"files\":[{\"file\":\"gold.json\",\"json\":{\"id\":\"gold\"}}]}", ServerJsonStorage.load("currency_index", ""));
        ServerJsonStorage.save("currency", "gold", "{\"id\":\"gold2\"}");
        assertEquals("{\"id\":\"gold2\"}", ServerJsonStorage.load("currency", "gold"));
    }
}
