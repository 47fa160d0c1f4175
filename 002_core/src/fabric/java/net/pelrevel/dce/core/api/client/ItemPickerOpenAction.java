/*
 * Callback that opens the item picker over a parent screen, given a JSON string, and hands the
 * result to a consumer.
 */
package net.pelrevel.dce.core.api.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;

/** Opens the reusable game item picker. */
@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface ItemPickerOpenAction {
    void open(class_437 parent, String returnJson,
              Consumer<String> onReturn);
}
