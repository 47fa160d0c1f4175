/*
 * Replaces the name of Cobblemon Poké Ball items whose ball id has an entry in
 * CustomPokeBallItems. The hook sits on Item.getName, so it runs for every item and returns early
 * for anything that is not a PokeBallItem.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.item.PokeBallItem;

import net.pelrevel.cobblenpc.CustomPokeBallItems;
import net.pelrevel.cobblenpc.PokeBallRegistrations;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/*
 * Custom Poke Balls keep their translation key and get a generated fallback display name;
 * Poke Balls that are not registered as custom are unaffected.
 */
@Mixin(Item.class)
public abstract class PokeBallItemNameMixin {

    @Inject(method = "getName(Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/network/chat/Component;",
            at = @At("HEAD"), cancellable = true)
    private void dce$customBallName(ItemStack stack, CallbackInfoReturnable<Component> cir) {
        if (!((Object) this instanceof PokeBallItem item)) return;

        ResourceLocation id = item.getPokeBall().getName();
        if (CustomPokeBallItems.get(id) == null) return;

        // The fallback comes from PokeBallRegistrations and is built from the id's path alone,
        // with the namespace dropped. It is shown only when the loaded language has no entry for
        // the item's translation key.
        cir.setReturnValue(Component.translatableWithFallback(
                item.getDescriptionId(stack), PokeBallRegistrations.displayName(id.getPath())));
    }
}
