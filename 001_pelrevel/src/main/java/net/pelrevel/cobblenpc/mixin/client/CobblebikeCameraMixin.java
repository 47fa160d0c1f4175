/*
 * Adjusts camera setup while a player rides a Cobblebike. For the local player the camera yaw
 * comes from the entity's current yaw instead of the interpolated view yaw, and for any riding
 * player the camera position is rebuilt from the bike's interpolated position and seat offsets,
 * keeping the vanilla eye height above the rider's feet.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(Camera.class)
public abstract class CobblebikeCameraMixin {
	@WrapOperation(
		method = "setup",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getViewYRot(F)F", ordinal = 0)
	)
	private float cobblebike$useLocalMouseYaw(
		Entity entity,
		float partial,
		Operation<Float> original
	) {
		// getYRot has no partial-tick interpolation; any other entity or vehicle keeps the
		// original getViewYRot call.
		return entity instanceof LocalPlayer && entity.getVehicle() instanceof CobblebikeEntity ? entity.getYRot() : original.call(entity, partial);
	}

	@ModifyArgs(
		method = "setup",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V", ordinal = 0)
	)
	private void cobblebike$followRenderedSeat(
		Args args,
		BlockGetter level,
		Entity entity,
		boolean detached,
		boolean mirrored,
		float partial
	) {
		// Keep the camera's eye height but anchor it to the bike's rendered seat.
		if (!(entity instanceof Player player) || !(player.getVehicle() instanceof CobblebikeEntity bike))
			return;
		// Argument 1 is the Y given to setPosition; subtracting the rider's interpolated feet Y
		// leaves the eye height alone.
		double eyeFromCamera = (Double) args.get(1) - player.getPosition(partial).y;
		float scale = player.getScale();
		// Seat Z is in sixteenths of a block, so a seatZ of 8 gives 0.5; in first person Z is
		// reduced by 0.1 and Y by 0.47 times the rider scale.
		double seatZ = bike.style().seatZ() * 0.0625F - (detached ? 0.0D : 0.1D);
		double seatY = bike.style().riderFeetY(scale) + eyeFromCamera - (detached ? 0.0D : 0.47D * scale);
		Vec3 eyePosition = bike.getPosition(partial)
		                       .add(new Vec3(0.0D, seatY, seatZ).yRot(-bike.getViewYRot(partial) * (float) (Math.PI / 180.0D)));
		args.setAll(eyePosition.x, eyePosition.y, eyePosition.z);
	}
}
