/*
 * Makes PokeBalls aware of balls registered in CustomPokeBallItems. A lookup by name through
 * getPokeBall checks the custom entries first, and all() returns the built-in list with the custom
 * balls appended.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.pokeball.PokeBall;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.CustomPokeBallItems;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
        value = PokeBalls.class,
        remap = false
)
public abstract class CustomPokeBallCatalogMixin {
    @Inject(
            target = @Desc(
                    value = "getPokeBall",
                    args = {ResourceLocation.class},
                    ret = PokeBall.class
            ),
            at = @At("HEAD"),
            cancellable = true
    )
    private static void dce$lookup(ResourceLocation name, CallbackInfoReturnable<PokeBall> cir) {
        PokeBall custom = CustomPokeBallItems.get(name);
        // A custom ball with the same name wins over a built-in one, because this check runs at
        // the head. When there is no match, the original lookup runs.
        if (custom != null) {
            cir.setReturnValue(custom);
        }
    }

    @Inject(
            method = "all",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void dce$append(CallbackInfoReturnable<List<PokeBall>> cir) {
        // With no custom balls, the original list is returned untouched.
        if (CustomPokeBallItems.all().isEmpty()) {
            return;
        }

        // Builds a new list instead of adding to the returned one, so the original collection is
        // never modified. Custom balls are appended without checking for duplicates.
        List<PokeBall> balls = new ArrayList<>(cir.getReturnValue());
        balls.addAll(CustomPokeBallItems.all());
        cir.setReturnValue(balls);
    }
}
