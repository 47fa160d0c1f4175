/*
 * Rewrites the id or key passed into the item registry's lookups (get, getHolder, containsKey), so
 * that old item ids resolve to their current entries. Registries other than the item registry get
 * the argument unchanged. Both injections route through one static mapping, and any id it doesn't
 * match is returned as is.
 */
package net.pelrevel.cobblenpc.mixin;

import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Maps legacy item IDs to their current ones, in the item registry only. */
@Mixin(MappedRegistry.class)
abstract class LegacyDceItemIdMixin<T> {
    /**
     * This registry's own key, compared with Registries.ITEM to decide whether this registry is
     * the item registry.
     */
    @Shadow
    public abstract ResourceKey<? extends Registry<T>> key();

    @ModifyVariable(
        method = {"get(Lnet/minecraft/resources/ResourceLocation;)Ljava/lang/Object;",
            "getHolder(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/Optional;",
            "containsKey(Lnet/minecraft/resources/ResourceLocation;)Z"},
        at = @At("HEAD"),
        argsOnly = true
    )
    private ResourceLocation dce$resolveLegacyId(ResourceLocation id) {
        // Only the registry keyed by Registries.ITEM is rewritten; every other registry
        // gets the id unchanged.
        return Registries.ITEM.equals(key()) ? dce$canonicalItem(id) : id;
    }

    @ModifyVariable(
        method = {"get(Lnet/minecraft/resources/ResourceKey;)Ljava/lang/Object;",
            "getHolder(Lnet/minecraft/resources/ResourceKey;)Ljava/util/Optional;",
            "containsKey(Lnet/minecraft/resources/ResourceKey;)Z"},
        at = @At("HEAD"),
        argsOnly = true
    )
    private ResourceKey<T> dce$resolveLegacyKey(ResourceKey<T> key) {
        // Null keys, other registries and keys not belonging to ITEM pass through
        // unchanged.
        if (key == null || !Registries.ITEM.equals(key())
                || !key.isFor(Registries.ITEM)) return key;
        // The remapping works on the location alone; the key is rebuilt only when the location
        // actually changed.
        ResourceLocation current = dce$canonicalItem(key.location());
        // An unmapped key is returned as the same instance, and a remapped one is built against
        // this registry's key.
        return current.equals(key.location())
            ? key : ResourceKey.create(key(), current);
    }

    @Unique
    private static ResourceLocation dce$canonicalItem(ResourceLocation id) {
        // A null id is returned as null, not rejected.
        if (id == null) return null;
        String path = id.getPath();
        if ("cobble_npc_core".equals(id.getNamespace()) && "dialogue_editor".equals(path)) {
            return ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor", "dce_core");
        }
        // Because && binds tighter than ||, plain "cobblephone" always maps, while a themed path
        // such as "cobblephone_x" maps only if "x" is in PhoneItems.THEMES and the path isn't
        // "cobblephone_dochi".
        if ("cobble_npc".equals(id.getNamespace())
                && ("cobblephone".equals(path)
                || path.startsWith("cobblephone_")
                && PhoneItems.THEMES.contains(path.substring("cobblephone_".length()))
                && !"cobblephone_dochi".equals(path))) {
            // Only the namespace changes; the path is kept.
            return ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor", path);
        }
        return id;
    }
}
