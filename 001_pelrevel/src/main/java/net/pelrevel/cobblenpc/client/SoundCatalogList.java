/*
 * Wraps a DrmLabelList to show a list of sound ids with one selected entry, and maps row indices
 * back to ids. bind must run first so the rows get select as their callback; configure then
 * supplies the ids, the current id and the bounds. Input calls forward to the rows. The selection
 * is stored as an id string rather than an index, and draw finds its row with indexOf each frame.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SoundCatalogList {
    private final DrmLabelList rows = new DrmLabelList();
    private List<String> sounds = List.of();
    private String selected = "";
    /**
     * The no-op default means a select that runs before bind does nothing instead of failing.
     */
    private Consumer<String> onSelect = value -> {};

    void bind(Screen owner, Consumer<AbstractWidget> register, Component narration,
              Consumer<String> onSelect) {
        this.onSelect = onSelect;
        rows.bind(owner, register, narration, this::select);
    }

    void configure(Font font, List<String> sounds, String selected, int x, int y, int width, int height) {
        this.sounds = sounds;
        this.selected = selected;
        // The predicate reads the fields when it is called, not the parameters, so a later select
        // that changes selected is reflected without calling configure again; the range test keeps
        // a bad index from throwing.
        rows.checks(index -> index >= 0 && index < this.sounds.size()
                && this.sounds.get(index).equals(this.selected));
        rows.entries(sounds.stream().map(DrmLabelList.Entry::text).toList());
        rows.bounds(font, x, y, width, height);
    }

    private void select(int index) {
        // Out-of-range indices are ignored and do not fire onSelect.
        if (index < 0 || index >= sounds.size()) return;
        selected = sounds.get(index);
        onSelect.accept(selected);
    }

    void draw(GuiGraphics context, Font font, int mouseX, int mouseY) {
        rows.draw(context, font, sounds.indexOf(selected), mouseX, mouseY);
    }

    boolean click(double x, double y, int button) {
        // If the rows report the event as handled, that result wins; otherwise only a left click
        // (button 0) on a row changes the selection.
        if (rows.click(x, y, button)) return true;
        int index = rows.at(x, y);
        if (button == 0 && index >= 0) {
            select(index);
            return true;
        }
        return false;
    }

    boolean drag(double x, double y, int button) {
        return rows.drag(x, y, button);
    }

    boolean release(int button) {
        return rows.release(button);
    }

    boolean wheel(double x, double y, double delta) {
        return rows.wheel(x, y, delta);
    }

    void reset() {
        rows.reset();
    }
}
