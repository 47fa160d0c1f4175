/*
 * Builds a presentation editor preloaded with an imported definition: it creates the editor with
 * an empty id and both flags false, then applies importDraft before returning it.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

final class BadgePresentationImportScreen {
    private BadgePresentationImportScreen() {
    }

    static Screen create(Screen parent, JsonObject sampleBundle, JsonObject definition,
            Consumer<String> onSaved) {
        BadgePresentationEditorScreen screen = new BadgePresentationEditorScreen(
                parent, sampleBundle, "", false, false, onSaved);
        screen.importDraft(definition);
        return screen;
    }
}
