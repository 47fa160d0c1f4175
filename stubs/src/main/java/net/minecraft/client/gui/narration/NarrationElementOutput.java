// Stand-in for Minecraft's NarrationElementOutput: receives narration text per element type.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    default void add(NarratedElementType type, Component... texts) {
        for (Component text : texts) {
            add(type, text);
        }
    }

    default void add(NarratedElementType type, String text) {
        add(type, Component.literal(text));
    }
}
