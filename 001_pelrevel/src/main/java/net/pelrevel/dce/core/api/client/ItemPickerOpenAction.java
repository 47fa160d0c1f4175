/*
 * Opens an item picker showing the current selection and reports the chosen id back.
 */
package net.pelrevel.dce.core.api.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

/** Client-side item picker opener. */
@FunctionalInterface
public interface ItemPickerOpenAction {
    void open(Screen returnScreen,String selectedItemId,Consumer<String> onSelected);
}
