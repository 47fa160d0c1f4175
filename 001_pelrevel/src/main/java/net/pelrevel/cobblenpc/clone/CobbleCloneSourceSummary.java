/*
 * Describes one clone-library entry, either a saved clone file or a Soul Stone, wrapping its
 * CobbleCloneSummary with where it came from. The compact constructor normalizes the fields so
 * that stableKey and the NBT round trip through toNbt and fromNbt stay consistent.
 */
package net.pelrevel.cobblenpc.clone;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/** Projection used for both clone files and Soul Stones. */
public record CobbleCloneSourceSummary(CobbleCloneSourceSummary.SourceKind sourceKind, String reference,
        int inventorySlot, CobbleCloneSummary summary) {
    public enum SourceKind {
        CLONE,
        SOULSTONE;

        /**
         * Case-insensitive; null, empty or unknown text reads as CLONE, so an entry missing
         * SourceKind loads as a clone.
         */
        static SourceKind parse(String value) {
            return value != null && "soulstone".equals(value.toLowerCase(Locale.ROOT))
                    ? SOULSTONE : CLONE;
        }
    }

    public CobbleCloneSourceSummary {
        sourceKind = sourceKind == null ? SourceKind.CLONE : sourceKind;
        reference = reference == null ? "" : reference.strip();
        // Clones always get slot -1, whatever was passed in; a Soul Stone's negative slot is
        // clamped to 0.
        inventorySlot = sourceKind == SourceKind.SOULSTONE ? Math.max(0, inventorySlot) : -1;
        if (summary == null) {
            throw new IllegalArgumentException("summary is required");
        }
    }

    /**
     * Clones are keyed by reference and Soul Stones only by slot, for example "clone:abc" or
     * "soulstone:3".
     */
    public String stableKey() {
        return sourceKind == SourceKind.CLONE
                ? "clone:" + reference : "soulstone:" + inventorySlot;
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        // Written in lowercase so that SourceKind.parse reads it back.
        nbt.putString("SourceKind", sourceKind.name().toLowerCase(Locale.ROOT));
        nbt.putString("Reference", reference);
        nbt.putInt("InventorySlot", inventorySlot);
        nbt.put("Summary", summary.toNbt());
        return nbt;
    }

    /**
     * Missing keys read as "" or 0, and a missing Summary reaches CobbleCloneSummary.fromNbt as an
     * empty compound.
     */
    public static CobbleCloneSourceSummary fromNbt(CompoundTag nbt) {
        SourceKind sourceKind = SourceKind.parse(nbt.getString("SourceKind"));
        return new CobbleCloneSourceSummary(sourceKind, nbt.getString("Reference"),
                nbt.getInt("InventorySlot"), CobbleCloneSummary.fromNbt(nbt.getCompound("Summary")));
    }
}
