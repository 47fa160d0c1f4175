/*
 * Declares the mod's items and registers each one into class_7923.field_41178 from a static
 * initializer, so they exist as soon as the class loads. register() does no work itself; calling
 * it forces that load at a chosen point in startup. Each item pairs a class_2960 id with a new
 * instance, and the field keeps the registered object for other code to compare against. The
 * dialogue editor id uses the dochi_cobblemon_editor namespace, and the rest use
 * DochiGameEditorMod.MODID.
 */
package net.pelrevel.dce.core;

import net.pelrevel.dce.core.item.DialogueEditorItem;
import net.pelrevel.dce.core.item.DrmDefinitionArmorItem;
import net.pelrevel.dce.core.item.DrmDefinitionItem;
import net.pelrevel.dce.core.item.PhysicalCurrencyItem;
import net.pelrevel.dce.core.remnant.RemnantMsgSetterItem;
import net.minecraft.class_1738;
import net.minecraft.class_1740;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class DochiGameEditorItems {
    /**
     * The id path is dce_core, not a name derived from the field. The interact logic and the
     * creative tab find the editor through the registered DIALOGUE_EDITOR item, not through this
     * id.
     */
    public static final class_2960 DIALOGUE_EDITOR_ID =
            class_2960.method_60655("dochi_cobblemon_editor", "dce_core");

    public static final class_2960 REMNANT_MSG_SETTER_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "remnant_msg_setter");

    public static final class_2960 PHYSICAL_CURRENCY_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "physical_currency");

    public static final class_2960 DRM_ITEM_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "database_item");

    public static final class_2960 DRM_WEAPON_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "database_weapon");

    public static final class_2960 DRM_HELMET_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "database_helmet");

    public static final class_2960 DRM_CHESTPLATE_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "database_chestplate");

    public static final class_2960 DRM_LEGGINGS_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "database_leggings");

    public static final class_2960 DRM_BOOTS_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "database_boots");

    public static final class_2960 DRM_CONSUMABLE_ID =
            class_2960.method_60655(DochiGameEditorMod.MODID, "database_consumable");

    /**
     * These final fields are assigned only in the static block below, so any code that reads them
     * after the class loads sees the registered items.
     */
    public static final class_1792 DIALOGUE_EDITOR;

    public static final class_1792 REMNANT_MSG_SETTER;

    public static final class_1792 PHYSICAL_CURRENCY;

    public static final class_1792 DRM_ITEM;

    public static final class_1792 DRM_WEAPON;

    public static final class_1792 DRM_HELMET;

    public static final class_1792 DRM_CHESTPLATE;

    public static final class_1792 DRM_LEGGINGS;

    public static final class_1792 DRM_BOOTS;

    public static final class_1792 DRM_CONSUMABLE;

    private DochiGameEditorItems() {
    }

    static {
        // method_10230 returns the registered instance, which is stored so comparisons such as
        // isDialogueEditor use the exact object in the registry.
        DIALOGUE_EDITOR = class_2378.method_10230(
                class_7923.field_41178,
                DIALOGUE_EDITOR_ID,
                new DialogueEditorItem(new class_1792.class_1793().method_7889(1))
        );
        REMNANT_MSG_SETTER = class_2378.method_10230(
                class_7923.field_41178,
                REMNANT_MSG_SETTER_ID,
                new RemnantMsgSetterItem(new class_1792.class_1793().method_7889(1))
        );
        // method_7889 gets 64 here and 1 for the editor, setter, weapon and armour. DRM_ITEM and
        // DRM_CONSUMABLE leave the settings unchanged.
        PHYSICAL_CURRENCY = class_2378.method_10230(
                class_7923.field_41178,
                PHYSICAL_CURRENCY_ID,
                new PhysicalCurrencyItem(new class_1792.class_1793().method_7889(64))
        );

        // DRM_ITEM and DRM_CONSUMABLE are both plain DrmDefinitionItem instances with default
        // settings, so only their registered ids tell them apart.
        DRM_ITEM = class_2378.method_10230(class_7923.field_41178, DRM_ITEM_ID,
                new DrmDefinitionItem(new class_1792.class_1793()));
        DRM_WEAPON = class_2378.method_10230(class_7923.field_41178, DRM_WEAPON_ID,
                new DrmDefinitionItem(new class_1792.class_1793().method_7889(1)));
        // The four armour items share class_1740.field_7892 and differ only in the
        // class_1738.class_8051 value passed as their slot.
        DRM_HELMET = class_2378.method_10230(class_7923.field_41178, DRM_HELMET_ID,
                new DrmDefinitionArmorItem(class_1740.field_7892,
                        class_1738.class_8051.field_41934, new class_1792.class_1793().method_7889(1)));
        DRM_CHESTPLATE = class_2378.method_10230(class_7923.field_41178, DRM_CHESTPLATE_ID,
                new DrmDefinitionArmorItem(class_1740.field_7892,
                        class_1738.class_8051.field_41935, new class_1792.class_1793().method_7889(1)));
        DRM_LEGGINGS = class_2378.method_10230(class_7923.field_41178, DRM_LEGGINGS_ID,
                new DrmDefinitionArmorItem(class_1740.field_7892,
                        class_1738.class_8051.field_41936, new class_1792.class_1793().method_7889(1)));
        DRM_BOOTS = class_2378.method_10230(class_7923.field_41178, DRM_BOOTS_ID,
                new DrmDefinitionArmorItem(class_1740.field_7892,
                        class_1738.class_8051.field_41937, new class_1792.class_1793().method_7889(1)));
        DRM_CONSUMABLE = class_2378.method_10230(class_7923.field_41178, DRM_CONSUMABLE_ID,
                new DrmDefinitionItem(new class_1792.class_1793()));
    }

    public static void register() {
        // Calling this loads the class, which runs the static item registrations.
    }
}
