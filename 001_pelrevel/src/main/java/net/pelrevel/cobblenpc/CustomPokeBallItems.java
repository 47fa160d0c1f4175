/*
 * Reads custom Poké Ball definitions from a config JSON file at bootstrap and registers one item
 * per definition, in name order. Each item's ball copies a base ball's catch modifier, effects,
 * drag, models, throw power and ancient flag under a new id. Balls enter ACTIVE only when the
 * registry invokes each supplier, so get, all and base return nothing for them until then. ACTIVE
 * also feeds this mod's creative tab.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.item.PokeBallItem;
import com.cobblemon.mod.common.pokeball.PokeBall;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.pelrevel.dce.core.CoreIdentity;

public final class CustomPokeBallItems {
    private static final Path FILE =
            FMLPaths.CONFIGDIR.get().resolve(
                    "dochi_cobblemon_editor/pokeball_items.json");
    /**
     * Insertion order follows supplier execution, and that order is the order balls are added to
     * the creative tab.
     */
    private static final Map<ResourceLocation, PokeBall> ACTIVE =
            new LinkedHashMap<>();
    private static Map<String, PokeBallRegistrations.Entry> definitions = Map.of();

    private CustomPokeBallItems() {
    }

    static void bootstrap(IEventBus bus) {
        // A read or parse failure aborts startup rather than continuing with no definitions.
        try {
            definitions = PokeBallRegistrations.load(FILE);
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException(
                    "Cannot read registered Poké Ball items from " + FILE,
                    error);
        }
        DeferredRegister<Item> items = DeferredRegister.create(
                Registries.ITEM,
                "dochi_cobblemon_editor");
        // Copying into a TreeMap sorts by name so registration order is deterministic. Only the
        // path of each parsed name is used as the item path under this mod's namespace.
        new TreeMap<>(definitions).forEach((name, entry) -> {
            ResourceLocation id = ResourceLocation.parse(name);
            items.register(id.getPath(), () -> create(id, entry));
        });
        items.register(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Adds the balls only to the tab whose key matches this mod's configured creative tab
            // id.
            if (event.getTabKey().equals(
                    ResourceKey.create(
                            Registries.CREATIVE_MODE_TAB,
                            ResourceLocation.parse(CoreIdentity.CREATIVE_TAB_ID)))) {
                ACTIVE.values().forEach(ball -> event.accept(ball.item()));
            }
        });
    }

    /**
     * Runs lazily from the registry supplier; an unknown base ball id throws and fails
     * registration.
     */
    private static PokeBallItem create(
            ResourceLocation id,
            PokeBallRegistrations.Entry entry) {
        PokeBall base = PokeBalls.getPokeBall(
                ResourceLocation.parse(entry.base()));
        if (base == null) {
            throw new IllegalStateException(
                    "Missing base Poké Ball " + entry.base());
        }
        PokeBall type = new PokeBall(
                id,
                base.getCatchRateModifier(),
                base.getEffects(),
                base.getWaterDragValue(),
                base.getModel2d(),
                base.getModel3d(),
                base.getThrowPower(),
                base.getAncient());
        PokeBallItem item = new PokeBallItem(type);
        // Links the ball type back to its item so the type can refer to the item it belongs to.
        type.setItem$common(item);
        ACTIVE.put(id, type);
        return item;
    }

    static PokeBallDesigns snapshot(PokeBallDesigns styles) {
        return PokeBallRegistrations.snapshot(styles, definitions);
    }

    public static PokeBall get(ResourceLocation id) {
        return ACTIVE.get(id);
    }

    public static Collection<PokeBall> all() {
        return Collections.unmodifiableCollection(ACTIVE.values());
    }

    /**
     * Maps a registered custom ball id to its configured base ball id; any id not in ACTIVE is
     * returned unchanged.
     */
    public static ResourceLocation base(ResourceLocation id) {
        return ACTIVE.containsKey(id)
                ? ResourceLocation.parse(definitions.get(id.toString()).base())
                : id;
    }
}
