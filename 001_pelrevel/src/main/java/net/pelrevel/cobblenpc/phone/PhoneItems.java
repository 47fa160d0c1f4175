/*
 * Registers one phone item per theme, each stacking to 1, under the "dochi_cobblemon_editor"
 * namespace, with an alias so the same path under "cobble_npc" resolves to it. The static block
 * fills REGISTRY and ITEMS when the class loads; register then attaches the register to the mod
 * bus and hooks creative-tab filling. On the server, using a phone mounts it on a Cobblebike the
 * player rides, or else opens the phone. theme, isPhone and owns recognise phones by their item
 * class.
 */
package net.pelrevel.cobblenpc.phone;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** One Cobblephone item per theme. */
public final class PhoneItems {
    /**
     * This order sets the order of registration, of all() and of the creative-tab entries.
     */
    public static final List<String> THEMES = List.of(
            "dochi", "pikachu", "eevee", "gengar", "snorlax", "charmander",
            "squirtle", "bulbasaur", "ditto", "jigglypuff", "piplup");
    private static final DeferredRegister.Items REGISTRY =
            DeferredRegister.createItems("dochi_cobblemon_editor");
    /**
     * Insertion order follows THEMES; the key is the theme, and the value is the deferred item.
     */
    private static final Map<String, DeferredItem<PhoneItem>> ITEMS = new LinkedHashMap<>();

    static {
        for (String theme : THEMES) {
            String path = itemId(theme);
            DeferredItem<PhoneItem> item = REGISTRY.register(path, () -> new PhoneItem(theme));
            ITEMS.put(theme, item);
            REGISTRY.addAlias(
                    ResourceLocation.fromNamespaceAndPath("cobble_npc", path),
                    item.getId());
        }
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
        bus.addListener(PhoneItems::vendors);
    }

    /**
     * "dochi" maps to "cobblephone" and any other theme to "cobblephone_<theme>", for example
     * "cobblephone_eevee".
     */
    public static String itemId(String theme) {
        return "dochi".equals(theme) ? "cobblephone" : "cobblephone_" + theme;
    }

    public static Collection<Item> all() {
        // Resolves each deferred item, so it must run after registration has filled them.
        return ITEMS.values().stream().map(item -> (Item) item.get()).toList();
    }

    /**
     * Gives an empty string for a null stack or a non-phone item; isPhone relies on no theme being
     * empty.
     */
    public static String theme(ItemStack stack) {
        return stack != null && stack.getItem() instanceof PhoneItem phone ? phone.theme : "";
    }

    public static boolean isPhone(ItemStack stack) {
        return !theme(stack).isEmpty();
    }

    /** Whether any inventory slot holds a phone. */
    public static boolean owns(ServerPlayer player) {
        // Walks every container slot of the inventory, not only the hotbar.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isPhone(player.getInventory().getItem(i))) return true;
        }
        return false;
    }

    /** Adds the phones to the supported creative tabs unless a tab already lists them. */
    private static void vendors(BuildCreativeModeTabContentsEvent event) {
        String tab = event.getTabKey().location().toString();
        // Only these three tab ids receive phones; every other tab returns early.
        if (!List.of("dochi_cobblemon_editor:main", "dochi_npc:main", "customnpcs:cnpcs").contains(tab)) return;
        for (DeferredItem<PhoneItem> item : ITEMS.values()) {
            // A phone is added only when the tab's parent entries do not already list it, so no
            // duplicates appear.
            if (event.getParentEntries().stream().noneMatch(stack -> stack.is(item.get()))) {
                event.accept(item.get());
            }
        }
    }

    private static final class PhoneItem extends Item {
        private final String theme;

        PhoneItem(String theme) {
            super(new Properties().stacksTo(1));
            this.theme = theme;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only the server acts; the client still gets a success result through sidedSuccess.
            if (!level.isClientSide() && player instanceof ServerPlayer server) {
                if (server.getVehicle() instanceof CobblebikeEntity bike) {
                    bike.mountPhone(server, hand);
                } else {
                    PhoneService.open(server);
                }
            }
            return InteractionResultHolder.sidedSuccess(
                    player.getItemInHand(hand), level.isClientSide());
        }
    }

    private PhoneItems() {}
}
