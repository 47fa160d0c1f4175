package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Canonical item stack value returned by the shared picker. */
@Environment(EnvType.CLIENT)
public record ItemPickerSelection(String itemId, String nbt,
                                  int count) {

    /**
     * Null id and nbt become empty strings. Zero or negative counts become 1.
     */
    public ItemPickerSelection {
        itemId = itemId == null ? "" : itemId;
        nbt = nbt == null ? "" : nbt;
        count = Math.max(1, count);
    }
}
