/*
 * Holds a region picker and a species list supplier that are set from outside through register, so
 * client screens can open region selection and list species through this class. Until register
 * runs, available is false, open does nothing and species returns an empty list. A later register
 * replaces both values.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

public final class NpcSpawnerEncounterClient {
    private static Picker picker;
    private static Supplier<List<SpeciesChoice>> species = List::of;

    private NpcSpawnerEncounterClient() {}

    public static void register(Picker regionPicker,
            Supplier<List<SpeciesChoice>> catalog) {
        picker = regionPicker;
        species = catalog;
    }

    static boolean available() {
        return picker != null;
    }

    static List<SpeciesChoice> species() {
        return species.get();
    }

    /**
     * All arguments pass straight to the registered picker; without one, the call silently does
     * nothing.
     */
    static void open(Screen owner, BlockPos origin, BlockPos first, BlockPos second,
            BiConsumer<BlockPos, BlockPos> onSelection) {
        if (picker != null) {
            picker.open(owner, origin, first, second, onSelection);
        }
    }

    public interface Picker {
        void open(Screen owner, BlockPos origin, BlockPos first, BlockPos second,
                BiConsumer<BlockPos, BlockPos> onSelection);
    }

    /**
     * An id paired with its display label, as given by the registered catalog.
     */
    public record SpeciesChoice(String id, String label) {
    }
}
