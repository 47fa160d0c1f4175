/*
 * Puts a fixed pose state, spawn data, species and texture into the Cobblemon model's render
 * context so the model can be drawn and animated for a presentation without relying on the
 * entity's own data. setPresentationContext must be called before rendering; until then state and
 * data are null and only the base context setup runs. setupAnim refreshes the context first, then
 * applies animations from the stored state.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableEntityModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;

import net.pelrevel.cobblenpc.CobbleNpcData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

final class PresentationPokemonModel extends PosableEntityModel<Entity> {
  private PosableState state;
  private CobbleNpcData data;
  private ResourceLocation species;
  private ResourceLocation texture;

  public void setPresentationContext(PosableState state, CobbleNpcData data,
      ResourceLocation species,
      ResourceLocation texture) {
    this.state = state;
    this.data = data;
    this.species = species;
    this.texture = texture;
  }

  @Override
  public void setupEntityTypeContext(Entity entity) {
    super.setupEntityTypeContext(entity);
    if (state == null || data == null) return;
    var context = getContext();
    context.put(RenderContext.Companion.getPOSABLE_STATE(), state);
    context.put(RenderContext.Companion.getASPECTS(), state.getCurrentAspects());
    context.put(RenderContext.Companion.getSCALE(), data.scale());
    // Quirks are turned off for presentation rendering.
    context.put(RenderContext.Companion.getDO_QUIRKS(), false);
    if (species != null) context.put(RenderContext.Companion.getSPECIES(), species);
    if (texture != null) context.put(RenderContext.Companion.getTEXTURE(), texture);
  }

  @Override
  public void setupAnim(Entity entity, float limbAngle, float limbDistance,
      float animationProgress, float headYaw, float headPitch) {
    setupEntityTypeContext(entity);
    // Animations need both the stored state and a loaded posable model; otherwise the pose is left
    // as set up.
    if (state == null || getPosableModel() == null) return;
    getPosableModel().applyAnimations(entity, state, limbAngle, limbDistance,
        animationProgress, headYaw, headPitch);
  }
}
