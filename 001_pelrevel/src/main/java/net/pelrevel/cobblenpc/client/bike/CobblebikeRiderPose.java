/*
 * Poses a player model for riding a Cobblebike, both for the third-person body and for the
 * first-person arms. apply snapshots every body and overlay part and seats the torso and head. It
 * turns the head relative to the bike's view yaw, aims the arms at grips and the legs by crank
 * angle, then copies the base parts onto their overlays. The Runnable it returns restores the
 * snapshot and has to run after the model is drawn. renderHands aims only the arms and draws them
 * inside its own pushed pose. Both use phoneView and grip, so a hand tied to a phone moves to the
 * phone's palm point instead of the handlebar.
 */
package net.pelrevel.cobblenpc.client.bike;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikePhonePose;
import net.pelrevel.cobblenpc.bike.CobblebikePose;
import net.pelrevel.cobblenpc.bike.CobblebikeStyle;
import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;

/** Applies the Cobblebike riding pose to a player model. */
public final class CobblebikeRiderPose {
    private CobblebikeRiderPose() {}

    /**
     * Phone to draw with the rider: the item, its animated frame, and whether it sits on the right
     * side.
     */
    record PhoneView(ItemStack stack, CobblebikePhonePose.Frame pose, boolean right) {}

    /**
     * Returns null when no phone should show. A phone mounted on the bike wins. With an empty
     * mount, the phone comes from the player's hands, and only while a player exists and the bike
     * is stopped for the phone.
     */
    static PhoneView phoneView(CobblebikeEntity bike, AbstractClientPlayer player, float partialTick) {
        ItemStack stack = bike.mountedPhone();
        // Without a player the dock motion is forced to 0, so a mounted phone is posed as if no
        // dock motion were running.
        int motion = player == null ? 0 : bike.phoneDockMotion();
        boolean held = stack.isEmpty();
        // offHand starts true only when the dock motion is 2; a held phone overrides it below.
        boolean offHand = motion == 2;
        if (held) {
            if (player == null || !bike.stoppedForPhone()) return null;
            // The main hand is checked first; the off hand is tried only when the main hand holds
            // no phone.
            stack = player.getMainHandItem();
            offHand = !PhoneItems.isPhone(stack);
            if (offHand) stack = player.getOffhandItem();
            if (!PhoneItems.isPhone(stack)) return null;
        }
        // The side is the main arm flipped when the phone is off-hand. A right-handed player with
        // the phone in the main hand gives true != false, so right. The same player using the off
        // hand gives true != true, so left. With no player it defaults to right.
        boolean right = player == null
                || (player.getMainArm() == HumanoidArm.RIGHT) != offHand;
        CobblebikePhonePose.Frame pose = CobblebikePhonePose.frame(
                bike.style(), bike.steering(partialTick), motion,
                bike.phoneDockTicks(partialTick), right, held, bike.phoneLidProgress(partialTick));
        return new PhoneView(stack, pose, right);
    }

    /**
     * Uses the phone's palm point only for the hand on the phone's side and only when the frame
     * defines a palm; otherwise it uses the style's handlebar grip at the current steering.
     */
    private static CobblebikeStyle.Point grip(CobblebikeEntity bike, PhoneView phone, boolean right, float steering) {
        return phone != null && phone.right() == right && phone.pose().palm() != null
                ? phone.pose().palm() : bike.style().grip(right, steering);
    }

    /** Poses the visible third-person instance; the returned cleanup prevents model-state leakage. */
    public static Runnable apply(PlayerModel<?> model, AbstractClientPlayer player, CobblebikeEntity bike, boolean slim, float partialTick) {
        // All base parts plus their overlay layers. This is the set the cleanup restores, so any
        // part posed below has to be listed here.
        ModelPart[] parts = {
                model.body, model.head, model.hat, model.jacket,
                model.rightArm, model.leftArm, model.rightSleeve, model.leftSleeve,
                model.rightLeg, model.leftLeg, model.rightPants, model.leftPants
        };
        // Pose and scale are captured before anything is changed, because aim rewrites yScale as
        // well as position and rotation.
        PartTransform[] saved = new PartTransform[parts.length];
        for (int i = 0; i < parts.length; i++) saved[i] = new PartTransform(parts[i]);
        float scale = player.getScale();
        float steering = bike.steering(partialTick);
        float crank = bike.crankAngle(partialTick);
        // Head and body share the same pivot so the head stays on the leaning torso.
        model.body.setPos(0.0F, CobblebikePose.TORSO_Y, CobblebikePose.TORSO_Z);
        model.body.setRotation(0.31F, 0.0F, 0.0F);
        model.head.setPos(0.0F, CobblebikePose.TORSO_Y, CobblebikePose.TORSO_Z);
        // Head yaw is made relative to the bike and wrapped into [-180, 180) before converting to
        // radians. A head yaw of 350 with the bike at 10 gives 340, which wraps to -20 degrees, a
        // small turn rather than a near full spin.
        model.head.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot) - bike.getViewYRot(partialTick))
                * Mth.DEG_TO_RAD;
        PhoneView phone = phoneView(bike, player, partialTick);
        // The left and right arms each get a grip independently, so only the phone's side can move
        // to the palm.
        aim(model.rightArm, CobblebikePose.arm(bike.style(), true, slim, grip(bike, phone, true, steering), scale));
        aim(model.leftArm, CobblebikePose.arm(bike.style(), false, slim, grip(bike, phone, false, steering), scale));
        aim(model.rightLeg, CobblebikePose.leg(bike.style(), true, crank, scale));
        aim(model.leftLeg, CobblebikePose.leg(bike.style(), false, crank, scale));
        // Overlays are copied only after the base parts are final; copying earlier would leave
        // hat, jacket, sleeves and pants in the old pose.
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
        // Restores every listed part in the same order it was saved, undoing both pose and scale
        // changes.
        return () -> {
            for (int i = 0; i < parts.length; i++) saved[i].restore(parts[i]);
        };
    }

    /** Draws the rider's arms on the handlebars in first person. */
    static void renderHands(CobblebikeEntity bike, AbstractClientPlayer player, PlayerModel<?> arms, boolean slim,
                            float partialTick, PoseStack matrices, MultiBufferSource buffers, int light) {
        float scale = player.getScale();
        // First-person arms are drawn at 15/16 of the player's scale; a scale of 1.0 gives 0.9375.
        float renderScale = scale * 0.9375F;
        float steering = bike.steering(partialTick);
        PhoneView phone = phoneView(bike, player, partialTick);
        aim(arms.rightArm, CobblebikePose.firstPersonArm(bike.style(), true, slim, grip(bike, phone, true, steering), scale));
        aim(arms.leftArm, CobblebikePose.firstPersonArm(bike.style(), false, slim, grip(bike, phone, false, steering), scale));
        arms.rightSleeve.copyFrom(arms.rightArm);
        arms.leftSleeve.copyFrom(arms.leftArm);
        ResourceLocation skin = player.getSkin().texture();
        matrices.pushPose();
        // Places the arms at the rider's feet height and seat depth; seatZ is divided by 16 to
        // turn model pixels into blocks.
        matrices.translate(0.0F, bike.style().riderFeetY(scale), bike.style().seatZ() / 16.0F);
        // The negative Y and Z scale flips model space, whose Y axis points down, into world
        // orientation.
        matrices.scale(renderScale, -renderScale, -renderScale);
        // Lifts the model origin by the same -1.501 offset vanilla living-entity rendering uses,
        // after scaling, so it is in model units.
        matrices.translate(0.0F, -1.501F, 0.0F);
        // Arms go through a solid buffer and sleeves through a translucent one so see-through skin
        // pixels on the outer layer blend.
        VertexConsumer base = buffers.getBuffer(RenderType.entitySolid(skin));
        arms.rightArm.render(matrices, base, light, OverlayTexture.NO_OVERLAY);
        arms.leftArm.render(matrices, base, light, OverlayTexture.NO_OVERLAY);
        VertexConsumer outer = buffers.getBuffer(RenderType.entityTranslucent(skin));
        // Each sleeve is drawn only if the player has that skin part enabled.
        if (player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE)) {
            arms.rightSleeve.render(matrices, outer, light, OverlayTexture.NO_OVERLAY);
        }
        if (player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE)) {
            arms.leftSleeve.render(matrices, outer, light, OverlayTexture.NO_OVERLAY);
        }
        matrices.popPose();
    }

    /**
     * Yaw is always zeroed here, and only yScale is stretched to the limb's length. x and z scale
     * keep whatever the part already had.
     */
    private static void aim(ModelPart part, CobblebikePose.Limb limb) {
        part.setPos(limb.x(), limb.y(), limb.z());
        part.setRotation(limb.pitch(), 0.0F, limb.roll());
        part.yScale = limb.lengthScale();
    }

    /**
     * Snapshot of one part: the stored pose plus the three scale fields, which are saved and
     * restored alongside it since aim changes yScale.
     */
    private record PartTransform(PartPose pose, float xScale, float yScale, float zScale) {
        private PartTransform(ModelPart part) {
            this(part.storePose(), part.xScale, part.yScale, part.zScale);
        }

        private void restore(ModelPart part) {
            part.loadPose(pose);
            part.xScale = xScale;
            part.yScale = yScale;
            part.zScale = zScale;
        }
    }
}
