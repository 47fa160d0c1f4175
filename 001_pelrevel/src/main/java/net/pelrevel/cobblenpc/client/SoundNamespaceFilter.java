/*
 * Collects the sorted, distinct namespaces (the text before the first colon) of a list of sound
 * ids and tracks which of them are enabled. Every namespace starts enabled. matches tests one id
 * against that set, caption summarises it, and open shows a checked menu whose result replaces the
 * set before the changed callback runs.
 */
package net.pelrevel.cobblenpc.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SoundNamespaceFilter {
    private final List<String> namespaces;
    private final Set<String> selected = new LinkedHashSet<>();

    SoundNamespaceFilter(List<String> sounds) {
        // Ids with no colon, or with a colon in first place, yield no namespace; for example
        // "ns:step" gives "ns".
        this.namespaces = sounds.stream()
                .filter(id -> id.indexOf(':') > 0)
                .map(id -> id.substring(0, id.indexOf(':')))
                .distinct()
                .sorted()
                .toList();
        selected.addAll(namespaces);
    }

    boolean matches(String sound) {
        int colon = sound.indexOf(':');
        return colon > 0 && selected.contains(sound.substring(0, colon));
    }

    Component caption() {
        // The caption shows the translated "all" text when every namespace is enabled, the name
        // when one is, and the count otherwise. For example, with 2 of 5 enabled it shows 2.
        Object value = selected.size() == namespaces.size()
                ? Component.translatable("screen.cobble_npc.sound_picker.all")
                : selected.size() == 1 ? selected.iterator().next() : selected.size();
        return Component.translatable("screen.cobble_npc.sound_picker.mod", value);
    }

    void open(Screen owner, Font font, int width, int height, double scale, Runnable changed) {
        EditorChoiceMenu.openChecked(owner, font, namespaces.stream()
                        .map(id -> new EditorChoiceMenu.Option(id, id))
                        .toList(), selected, width, height, scale,
                values -> {
                    // Clearing first drops any namespace that was unchecked in the menu.
                    selected.clear();
                    selected.addAll(values);
                    changed.run();
                });
    }
}
