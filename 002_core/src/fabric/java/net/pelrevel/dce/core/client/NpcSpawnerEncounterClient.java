/*
 * A client-side hook that another module fills through register, supplying a region picker and a
 * species catalogue for spawner encounters. available reports whether a picker is set, and open
 * forwards to it, doing nothing when none is registered. Until register is called, species()
 * returns an empty list.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class NpcSpawnerEncounterClient {
    private static Picker picker;
    private static Supplier<List<SpeciesChoice>> species = List::of;

    private NpcSpawnerEncounterClient() {
    }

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

    static void open(class_437 owner, class_2338 origin, class_2338 first, class_2338 second,
                     BiConsumer<class_2338, class_2338> onSelection) {
        if (picker != null) {
            picker.open(owner, origin, first, second, onSelection);
        }
    }

    @Environment(EnvType.CLIENT)
    public interface Picker {
        void open(class_437 owner, class_2338 origin, class_2338 first, class_2338 second,
                  BiConsumer<class_2338, class_2338> onSelection);
    }

    @Environment(EnvType.CLIENT)
    public record SpeciesChoice(String id, String label) {
    }
}
