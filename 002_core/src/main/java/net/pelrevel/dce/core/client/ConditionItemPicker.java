/*
 * Forwards an item-id pick for a condition target to the client API's item picker, passing the
 * owner screen, current id and selection callback.
 */
package net.pelrevel.dce.core.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class ConditionItemPicker {
    static void open(Screen owner, String currentId, Consumer<String> selection) {
        DochiRpgMakerClientApi.openItemPicker(owner, currentId, selection);
    }

    private ConditionItemPicker() {}
}
