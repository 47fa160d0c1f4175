package net.pelrevel.cobblenpc.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Applies to every LivingEntity, so any living entity can be cast to this accessor.
 */
@Mixin(LivingEntity.class)
public interface CobblebikeJumpInputAccessor {
    // Reads the entity's jumping input flag directly.
    @Accessor("jumping")
    boolean cobblebike$isJumpHeld();
}
