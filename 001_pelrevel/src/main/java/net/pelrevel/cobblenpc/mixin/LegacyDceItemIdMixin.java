package net.pelrevel.cobblenpc.mixin;

import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Maps legacy item IDs to their current ones, in the item registry only. */
@Mixin(class_2370.class)
abstract class LegacyDceItemIdMixin<T> {
    @Shadow
    public abstract class_5321<? extends class_2378<T>> method_30517();

    @ModifyVariable(
        method = {"method_10223(Lnet/minecraft/class_2960;)Ljava/lang/Object;",
            "method_55841(Lnet/minecraft/class_2960;)Ljava/util/Optional;",
            "method_10250(Lnet/minecraft/class_2960;)Z"},
        at = @At("HEAD"),
        argsOnly = true
    )
    private class_2960 dce$resolveLegacyId(class_2960 id) {
        // Only the registry keyed by class_7924.field_41197 is rewritten; every other registry
        // gets the id unchanged.
        return class_7924.field_41197.equals(method_30517()) ? dce$canonicalItem(id) : id;
    }

    @ModifyVariable(
        method = {"method_29107(Lnet/minecraft/class_5321;)Ljava/lang/Object;",
            "method_40264(Lnet/minecraft/class_5321;)Ljava/util/Optional;",
            "method_35842(Lnet/minecraft/class_5321;)Z"},
        at = @At("HEAD"),
        argsOnly = true
    )
    private class_5321<T> dce$resolveLegacyKey(class_5321<T> key) {
        // Null keys, other registries and keys not belonging to field_41197 pass through
        // unchanged.
        if (key == null || !class_7924.field_41197.equals(method_30517())
                || !key.method_31163(class_7924.field_41197)) return key;
        class_2960 current = dce$canonicalItem(key.method_29177());
        // Returns the same key object when the id did not change, so no new key is built.
        return current.equals(key.method_29177())
            ? key : class_5321.method_29179(method_30517(), current);
    }

    @Unique
    private static class_2960 dce$canonicalItem(class_2960 id) {
        // A null id passes through as null.
        if (id == null) return null;
        String path = id.method_12832();
        // Example: cobble_npc_core:dialogue_editor becomes dochi_cobblemon_editor:dce_core.
        if ("cobble_npc_core".equals(id.method_12836()) && "dialogue_editor".equals(path)) {
            return class_2960.method_60655("dochi_cobblemon_editor", "dce_core");
        }
        // Only cobble_npc:cobblephone and cobblephone_<theme>, with the theme listed in
        // PhoneItems.THEMES, move namespace and keep their path; cobblephone_dochi is excluded.
        if ("cobble_npc".equals(id.method_12836())
                && ("cobblephone".equals(path)
                || path.startsWith("cobblephone_")
                && PhoneItems.THEMES.contains(path.substring("cobblephone_".length()))
                && !"cobblephone_dochi".equals(path))) {
            return class_2960.method_60655("dochi_cobblemon_editor", path);
        }
        return id;
    }
}
