/*
 * Describes a trainer gimmick as a canonical type, an optional key item id and a presentation
 * flag. Aliases fold into the values listed in TYPES. Type "none" always clears the key item. The
 * with* copies go back through the compact constructor, so each copy is normalized again.
 */
package net.pelrevel.cobblenpc;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public record TrainerGimmick(String type, String keyItem, boolean showInPresentation) {
    /**
     * These are the only values normalizeType returns.
     */
    public static final List<String> TYPES = List.of("none", "mega", "dynamax", "z_move", "tera", "omni");

    public TrainerGimmick {
        type = normalizeType(type);
        // The key item is trimmed, cut to 128 characters and lowercased, but no namespace is
        // added.
        keyItem = clean(keyItem, 128).toLowerCase(Locale.ROOT);
        if ("none".equals(type)) keyItem = "";
    }

    public static TrainerGimmick defaults() {
        return new TrainerGimmick("none", "", true);
    }

    public boolean enabled() {
        return !"none".equals(type);
    }

    public TrainerGimmick withType(String value) {
        String nextType = normalizeType(value);
        return new TrainerGimmick(nextType, "none".equals(nextType) ? "" : keyItem, showInPresentation);
    }

    public TrainerGimmick withKeyItem(String value) {
        return new TrainerGimmick(type, value, showInPresentation);
    }

    public TrainerGimmick withShowInPresentation(boolean value) {
        return new TrainerGimmick(type, keyItem, value);
    }

    static TrainerGimmick fromNbt(CompoundTag nbt) {
        if (nbt == null) return defaults();
        return new TrainerGimmick(nbt.getString("Type"), nbt.getString("KeyItem"),
                !nbt.contains("ShowInPresentation") || nbt.getBoolean("ShowInPresentation"));
    }

    CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("Type", type);
        nbt.putString("KeyItem", keyItem);
        nbt.putBoolean("ShowInPresentation", showInPresentation);
        return nbt;
    }

    public static String normalizeType(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // For example " Gigantamax " becomes "dynamax"; null, blank and unknown strings become
        // "none".
        return switch (clean) {
            case "mega", "mega_evolution" -> "mega";
            case "dynamax", "gigantamax", "max" -> "dynamax";
            case "z", "zmove", "z_move", "z_power" -> "z_move";
            case "tera", "terastal", "terastallization" -> "tera";
            case "omni", "all" -> "omni";
            default -> "none";
        };
    }

    private static String clean(String value, int maxLength) {
        String result = value == null ? "" : value.trim();
        return result.length() <= maxLength ? result : result.substring(0, maxLength);
    }
}
