package net.pelrevel.dce.core.api.client;

/** Item selection with null-safe id and NBT and a count of at least one. */
public record ItemPickerSelection(String itemId,String nbt,int count) {
    public ItemPickerSelection {
        itemId = itemId == null ? "" : itemId; nbt = nbt == null ? "" : nbt;
        // A count of 0 or below is stored as 1.
        count = Math.max(1, count);
    }
}
