/*
 * Declares the mod's items, the remnant message marker block and the legacy marker entity type as
 * deferred entries. Each entry has a factory lambda that runs only when its register fires on the
 * mod bus. The public ResourceLocation constants give other code the final IDs before the objects
 * exist. Each register call takes only a constant's path, so that constant's namespace has to
 * match the register it is used with. register must be hooked to the mod bus during construction,
 * before registry events fire, or none of these entries is created and the holders never bind.
 */
package net.pelrevel.dce.core;

import net.pelrevel.dce.core.item.DialogueEditorItem;
import net.pelrevel.dce.core.item.DrmDefinitionArmorItem;
import net.pelrevel.dce.core.item.DrmDefinitionItem;
import net.pelrevel.dce.core.item.PhysicalCurrencyItem;
import net.pelrevel.dce.core.remnant.RemnantMsgEntity;
import net.pelrevel.dce.core.remnant.RemnantMsgMarkerBlock;
import net.pelrevel.dce.core.remnant.RemnantMsgSetterItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the item registers ITEMS under MODID and DCE_ITEMS under the "dochi_cobblemon_editor"
 * namespace, plus BLOCKS and ENTITY_TYPES under MODID for the remnant message marker. The static
 * fields below fill them, and register hooks all of them to the bus.
 */
public final class DochiGameEditorItems {
    /**
     * Register for items in the mod's own namespace; every item field except the dialogue editor
     * goes here.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DochiGameEditorMod.MODID);
    /**
     * Second item register under a separate namespace; DIALOGUE_EDITOR is the only entry
     * registered in it.
     */
    private static final DeferredRegister.Items DCE_ITEMS = DeferredRegister.createItems("dochi_cobblemon_editor");
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DochiGameEditorMod.MODID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, DochiGameEditorMod.MODID);

    /**
     * Must keep the same namespace as DCE_ITEMS, since only its path reaches the register; with
     * any other namespace this constant would name an ID that nothing is registered under.
     */
    public static final ResourceLocation DIALOGUE_EDITOR_ID = ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor", "dce_core");
    /**
     * Namespace MODID matches ITEMS, so this constant equals the registered item's full ID; the
     * same holds for the other MODID-based IDs below.
     */
    public static final ResourceLocation REMNANT_MSG_SETTER_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "remnant_msg_setter");
    public static final ResourceLocation PHYSICAL_CURRENCY_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "physical_currency");
    public static final ResourceLocation DRM_ITEM_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "database_item");
    public static final ResourceLocation DRM_WEAPON_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "database_weapon");
    public static final ResourceLocation DRM_HELMET_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "database_helmet");
    public static final ResourceLocation DRM_CHESTPLATE_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "database_chestplate");
    public static final ResourceLocation DRM_LEGGINGS_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "database_leggings");
    public static final ResourceLocation DRM_BOOTS_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "database_boots");
    public static final ResourceLocation DRM_CONSUMABLE_ID = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "database_consumable");

    /**
     * Built only when DCE_ITEMS fires, in that register's namespace; stacksTo(1) keeps each editor
     * in its own slot.
     */
    public static final DeferredItem<DialogueEditorItem> DIALOGUE_EDITOR = DCE_ITEMS.register(
            DIALOGUE_EDITOR_ID.getPath(),
            () -> new DialogueEditorItem(new Item.Properties().stacksTo(1))
    );
    public static final DeferredItem<RemnantMsgSetterItem> REMNANT_MSG_SETTER = ITEMS.register(
            REMNANT_MSG_SETTER_ID.getPath(),
            () -> new RemnantMsgSetterItem(new Item.Properties().stacksTo(1))
    );
    /**
     * The only item here with an explicit stack size of 64; DRM_ITEM and DRM_CONSUMABLE reach the
     * same limit through the default Item.Properties.
     */
    public static final DeferredItem<PhysicalCurrencyItem> PHYSICAL_CURRENCY = ITEMS.register(
            PHYSICAL_CURRENCY_ID.getPath(),
            () -> new PhysicalCurrencyItem(new Item.Properties().stacksTo(64))
    );
    public static final DeferredItem<DrmDefinitionItem> DRM_ITEM = ITEMS.register(
            DRM_ITEM_ID.getPath(),
            () -> new DrmDefinitionItem(new Item.Properties())
    );
    /**
     * Same class as DRM_ITEM, but limited to one per slot.
     */
    public static final DeferredItem<DrmDefinitionItem> DRM_WEAPON = ITEMS.register(
            DRM_WEAPON_ID.getPath(),
            () -> new DrmDefinitionItem(new Item.Properties().stacksTo(1))
    );
    /**
     * All four armor pieces use the iron armor material and differ only in their ArmorItem.Type
     * slot; each stacks to one.
     */
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_HELMET = ITEMS.register(
            DRM_HELMET_ID.getPath(),
            () -> new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties().stacksTo(1))
    );
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_CHESTPLATE = ITEMS.register(
            DRM_CHESTPLATE_ID.getPath(),
            () -> new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties().stacksTo(1))
    );
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_LEGGINGS = ITEMS.register(
            DRM_LEGGINGS_ID.getPath(),
            () -> new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties().stacksTo(1))
    );
    public static final DeferredItem<DrmDefinitionArmorItem> DRM_BOOTS = ITEMS.register(
            DRM_BOOTS_ID.getPath(),
            () -> new DrmDefinitionArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties().stacksTo(1))
    );
    public static final DeferredItem<DrmDefinitionItem> DRM_CONSUMABLE = ITEMS.register(
            DRM_CONSUMABLE_ID.getPath(),
            () -> new DrmDefinitionItem(new Item.Properties())
    );

    /**
     * The remnant message marker block, which RemnantMsgMarkerBlock.registered() looks up under its
     * ID. It has no block item: the setter item places it.
     */
    public static final DeferredBlock<RemnantMsgMarkerBlock> REMNANT_MSG_MARKER = BLOCKS.register(
            RemnantMsgMarkerBlock.ID.getPath(),
            RemnantMsgMarkerBlock::new
    );
    /**
     * The legacy entity form of a remnant message marker, still registered so worlds holding such
     * markers load them and RemnantMarkerMigrationService can turn them into marker blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RemnantMsgEntity>> REMNANT_MSG_ENTITY = ENTITY_TYPES.register(
            "remnant_msg",
            () -> EntityType.Builder.<RemnantMsgEntity>of(RemnantMsgEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .build(DochiGameEditorMod.MODID + ":remnant_msg")
    );

    private DochiGameEditorItems() {
    }

    /**
     * Adds the alias, then hooks the four registers to the given mod bus.
     */
    public static void register(IEventBus modBus) {
        // Maps the ID cobble_npc_core:dialogue_editor onto the dialogue editor's ID in the other
        // namespace, so data naming that ID resolves to the dialogue editor item.
        DCE_ITEMS.addAlias(
                ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, "dialogue_editor"),
                DIALOGUE_EDITOR_ID
        );
        DCE_ITEMS.register(modBus);
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        ENTITY_TYPES.register(modBus);
    }
}
