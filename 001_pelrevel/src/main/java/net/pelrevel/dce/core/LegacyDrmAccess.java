/*
 * Reaches into the other mod through method handles, which are linked only when a mod with MOD_ID
 * is loaded; otherwise every query falls back to null or false. The handles in Api are resolved
 * once, when Api is first touched, so whether they are present stays fixed for the run.
 * persistentData rethrows unchecked failures and wraps checked ones, while ownsRuntime logs any
 * failure and returns false.
 */
package net.pelrevel.dce.core;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class LegacyDrmAccess {
    private static final String MOD_ID = "dochi_rpg_maker";
    private static final String API = "net.dochi.gameeditor.";
    private static final ResourceLocation EDITOR_ITEM_ID = ResourceLocation.fromNamespaceAndPath(MOD_ID, "dialogue_editor");

    private LegacyDrmAccess() {
    }

    public static boolean isEditorTool(ItemStack stack) {
        // Compares registry keys, so only an item registered under exactly this namespace and path
        // matches.
        return EDITOR_ITEM_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * A nested holder keeps both lookups lazy until first use; either handle is null when the mod
     * is absent or its class or method cannot be linked.
     */
    private static final class Api {
        static final MethodHandle PERSISTENT_DATA = link("DochiPersistentData", "get", CompoundTag.class, Entity.class);
        static final MethodHandle IS_NPC = link("api.npc.NpcActorRegistry", "isNpc", boolean.class, LivingEntity.class);
    }

    /**
     * Loads the class without initializing it, then finds a public static method with exactly
     * these return and parameter types; any lookup or linkage failure yields null.
     */
    private static MethodHandle link(String type, String method, Class<?> returnType, Class<?>... parameters) {
        if (!DochiPlatform.isModLoaded(MOD_ID)) return null;
        try {
            Class<?> owner = Class.forName(API + type, false, LegacyDrmAccess.class.getClassLoader());
            return MethodHandles.publicLookup().findStatic(owner, method, MethodType.methodType(returnType, parameters));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | LinkageError ignored) {
            return null;
        }
    }

    public static boolean ownsPersistentData() {
        return Api.PERSISTENT_DATA != null;
    }

    public static CompoundTag persistentData(Entity player) {
        if (!ownsPersistentData()) return null;
        try {
            // invokeExact requires the call-site type to be exactly (Entity)CompoundTag, hence the
            // cast on the result.
            return (CompoundTag) Api.PERSISTENT_DATA.invokeExact(player);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new IllegalStateException("Could not access the DRM persistent compound", exception);
        }
    }

    public static boolean ownsRuntime(LivingEntity actor) {
        if (actor == null || Api.IS_NPC == null) return false;
        try {
            return (boolean) Api.IS_NPC.invokeExact(actor);
        } catch (Throwable exception) {
            DochiGameEditorFabric.LOGGER.debug("DRM actor lookup failed", exception);
            return false;
        }
    }
}
