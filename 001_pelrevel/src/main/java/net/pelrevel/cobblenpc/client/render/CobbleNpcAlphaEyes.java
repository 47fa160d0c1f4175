/*
 * Draws Cobblemon's Alpha eye effect on an NPC by keeping a hidden PokemonEntity built from the
 * NPC's data and invoking Cobblemon's renderer by reflection. prepare rebuilds that entity only
 * when species, aspects, shiny, scale or level change. Each frame, prepare then copies the NPC's
 * position, rotation and age and updates locators from the posed model. render draws with that
 * entity, so it must follow prepare in the same frame. Any failure sets a flag that turns the
 * effect off for this instance from then on.
 */
package net.pelrevel.cobblenpc.client.render;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;

import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Renders Cobblemon's Alpha eye effect for an NPC through a cached display entity. */
final class CobbleNpcAlphaEyes {
    /**
     * Looked up once per class load; stays null if the renderer class or method cannot be found,
     * which turns every call into a no-op.
     */
    private static final Method RENDER = renderer();

    private PokemonEntity display;
    /**
     * Cache key of the data the display entity was built from; cleared together with display.
     */
    private String key = "";
    /**
     * Once set, it is never cleared, so a single exception stops both prepare and render for this
     * instance.
     */
    private boolean failed;

    private static Method renderer() {
        try {
            return Class.forName("com.cobblemon.mod.common.client.render.pokemon.AlphaEyeRendererKt")
                .getMethod("doAlphaEyeRendering", PokemonEntity.class, float.class, PoseStack.class, MultiBufferSource.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    void prepare(LivingEntity npc, CobbleNpcData data, PosableModel poser, float delta) {
        // When the effect is unavailable or the NPC is not Alpha, the cached entity is dropped so
        // render draws nothing.
        if (RENDER == null || failed || !data.alpha()) {
            display = null;
            key = "";
            return;
        }
        try {
            // Species, aspects, shiny and scale joined with '|' form the key; a change in any of
            // them forces a rebuild.
            String next = data.species() + '|' + data.aspects() + '|' + data.shiny() + '|' + data.scale();
            // A level change also forces a rebuild, so the display entity never belongs to a
            // different level than the NPC.
            if (display == null || display.level() != npc.level() || !next.equals(key)) {
                Pokemon pokemon = new Pokemon();
                pokemon.setClient$common(true);
                pokemon.setSpecies(PokemonSpecies.getByIdentifier(ResourceLocation.parse(data.species())));
                pokemon.setLevel(50);
                pokemon.setForcedAspects(data.aspectSet());
                pokemon.initialize();
                // The form is chosen from the aspects after initialize, so aspect-selected forms
                // are used.
                pokemon.setForm(pokemon.getSpecies().getForm(data.aspectSet()));
                CobbleAlphaPokemon.apply(pokemon, true);
                display = new PokemonEntity(npc.level(), pokemon, CobblemonEntities.POKEMON);
                key = next;
            }
            // Current and previous positions, body yaw and tick count are copied so the effect
            // interpolates and animates in step with the NPC.
            display.setPos(npc.position());
            display.xo = npc.xo;
            display.yo = npc.yo;
            display.zo = npc.zo;
            display.yBodyRot = npc.yBodyRot;
            display.yBodyRotO = npc.yBodyRotO;
            display.tickCount = npc.tickCount;
            // The double cast goes through Object so the delegate can be treated as a
            // PosableState.
            PosableState delegate = (PosableState) (Object) display.getDelegate();
            delegate.setCurrentAspects(new LinkedHashSet<>(data.aspectSet()));
            delegate.setCurrentModel(poser);
            delegate.updatePartialTicks(delta);
            // Locators are computed from the NPC's already animated poser, so the eyes follow the
            // model just posed.
            poser.updateLocators(display, delegate);

            // Locator matrices are rescaled from the form's base scale to the NPC's scale. An NPC
            // scale of 2.0 on a form with base scale 1.0 doubles each locator matrix.
            float adjustment = data.scale() / display.getPokemon().getForm().getBaseScale();
            delegate.getLocatorStates().values().forEach(locator -> locator.getMatrix().scaleLocal(adjustment));
        } catch (RuntimeException | LinkageError failure) {
            failed = true;
            CobbleNpcMod.LOGGER.warn("Could not render NPC Alpha eye effects", failure);
        }
    }

    void render(float delta, PoseStack matrices, MultiBufferSource buffers) {
        if (display == null || failed || RENDER == null) return;
        try {
            // The target is a static Kotlin file-level function, so the receiver is null.
            RENDER.invoke(null, display, delta, matrices, buffers);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            failed = true;
            CobbleNpcMod.LOGGER.warn("Could not render NPC Alpha eye effects", failure);
        }
    }
}
