/*
 * Picks the display name for physical currency stacks, returning the caller's fallback when no id,
 * definition or name is found. An optional registered resolver is consulted before
 * PhysicalCurrencyItemFactory.definitionFor. Exceptions and linkage errors from either are
 * swallowed, so a failed lookup only leads to the fallback name.
 */
package net.pelrevel.dce.core.currency;

import java.util.function.Function;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;

public final class PhysicalCurrencyItemPresentation {
    /**
     * volatile, so a resolver registered on one thread is seen by readers on another. null means
     * no resolver is registered.
     */
    private static volatile Function<String, CurrencyDefinition> clientResolver;

    private PhysicalCurrencyItemPresentation() {
    }

    public static void registerClientResolver(Function<String, CurrencyDefinition> resolver) {
        clientResolver = resolver;
    }

    public static Component displayName(ItemStack stack, Component fallback) {
        String physicalItemId = PhysicalCurrencyItemData.physicalItemId(stack);

        if (physicalItemId.isBlank()) {
            return fallback;
        }

        CurrencyDefinition definition = resolve(physicalItemId, stack);

        if (definition == null || definition.physicalItemName().isBlank()) {
            return fallback;
        }

        String name = definition.physicalItemName().trim();
        // The name is treated as a translation key when the definition says so or when
        // looksLikeTranslationKey accepts it. Otherwise it is shown literally.
        return definition.physicalItemNameTranslationKey() || DochiGameEditorText.looksLikeTranslationKey(name)
                ? DochiGameEditorText.translatable(name)
                : DochiGameEditorText.literal(name);
    }

    private static CurrencyDefinition resolve(String physicalItemId, ItemStack stack) {
        // Read once into a local, so a concurrent registration cannot swap the resolver between
        // the null check and the call.
        Function<String, CurrencyDefinition> resolver = clientResolver;

        // Prefer the client-side resolver, then fall back to server storage
        if (resolver != null) {
            try {
                CurrencyDefinition resolved = resolver.apply(physicalItemId);

                // A null from the resolver falls through to the CurrencyStorage lookup instead of
                // ending resolution.
                if (resolved != null) {
                    return resolved;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }

        try {
            return PhysicalCurrencyItemFactory.definitionFor(stack);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
