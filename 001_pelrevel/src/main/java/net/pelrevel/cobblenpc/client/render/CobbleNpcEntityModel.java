/*
 * Bridges an NPC to Cobblemon's posable model by filling the model's render context before
 * animations run. A caller stores the pose state, NPC data, species and texture through one of two
 * setters. The world setter turns quirks on, and the presentation setter turns them off.
 * setupEntityTypeContext copies those values into the context. setupAnim refreshes that context
 * and then applies the posable model's animations with the stored state.
 */
package net.pelrevel.cobblenpc.client.render;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableEntityModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;

import net.pelrevel.cobblenpc.CobbleNpcData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Resolves Cobblemon's animation context for one NPC. */
public final class CobbleNpcEntityModel extends PosableEntityModel<LivingEntity> {
    /**
     * These fields are overwritten by each setter call, so one instance serves whichever NPC was
     * set most recently.
     */
    private PosableState state;
    private CobbleNpcData data;
    private ResourceLocation species;
    private ResourceLocation texture;
    private boolean presentationMode;

    /** Prepares Cobblemon's context and shared quirks for an NPC in the game world. */
    public void setCobbleNpcContext(CobbleNpcRenderState state, CobbleNpcData data,
            ResourceLocation species, ResourceLocation texture) {
        // Reuses the presentation setter for the shared fields and then clears the flag; reversing
        // these two lines would leave quirks disabled.
        setPresentationContext(state, data, species, texture);
        presentationMode = false;
    }

    /** Prepares Cobblemon's context with quirks disabled. */
    public void setPresentationContext(PosableState state, CobbleNpcData data,
            ResourceLocation species, ResourceLocation texture) {
        presentationMode = true;
        this.state = state;
        this.data = data;
        this.species = species;
        this.texture = texture;
    }

    @Override
    public void setupEntityTypeContext(Entity entity) {
        super.setupEntityTypeContext(entity);
        // Without state and data, only the base context from the superclass is set.
        if (state == null || data == null) return;
        RenderContext context = getContext();
        context.put(RenderContext.Companion.getPOSABLE_STATE(), state);
        context.put(RenderContext.Companion.getASPECTS(), state.getCurrentAspects());
        context.put(RenderContext.Companion.getSCALE(), data.displayScale());
        // Quirks are enabled only in world mode.
        context.put(RenderContext.Companion.getDO_QUIRKS(), !presentationMode);
        // Species and texture are written only when given, so a call with a null texture keeps
        // whatever texture was already in the context.
        if (species != null) context.put(RenderContext.Companion.getSPECIES(), species);
        if (texture != null) context.put(RenderContext.Companion.getTEXTURE(), texture);
    }

    @Override
    public void setupAnim(LivingEntity entity, float limbAngle, float limbDistance,
            float animationProgress, float headYaw, float headPitch) {
        // The context is refreshed first so animations see the current NPC's state, aspects and
        // scale.
        setupEntityTypeContext(entity);
        if (state == null || getPosableModel() == null) return;
        getPosableModel().applyAnimations(entity, state, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
    }
}
