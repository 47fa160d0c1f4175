/*
 * Runs a timed client mode, started and ended by a server payload, in which the player aims at a
 * healing machine on behalf of an NPC. receive stores the NPC entity id, the maximum distance and
 * an expiry time and closes any open screen; isActive ends the mode once that time passes or the
 * level or player is gone. While active, a HUD panel and an in-world line from the NPC to the
 * aimed point both use target to show whether the aim is a healing machine within range of that
 * NPC. A block-use hook also claims client clicks on healing machines while the mode is active or
 * an editor tool is held.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.block.entity.HealingMachineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyNetworking;
import net.pelrevel.cobblenpc.platform.event.UseBlockCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NurseJoyMappingClient {
    /**
     * Guards register so the hook and listeners are added only once.
     */
    private static boolean registered;
    private static boolean active;
    /**
     * -1 means no NPC, so getEntity finds nothing and the guide line starts at the player's eyes.
     */
    private static int entityId = -1;
    /**
     * Also the length of the aim ray drawn when no block is hit.
     */
    private static int maxMachineDistance = 16;
    /**
     * On the System.nanoTime scale; 0 after clear.
     */
    private static long expiresAtNanos;

    private NurseJoyMappingClient() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // On the client, a healing-machine click returns SUCCESS when the mode is active or an
        // editor tool is in that hand; server-side calls and other blocks pass.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!world.isClientSide()) return InteractionResult.PASS;
            BlockEntity blockEntity = world.getBlockEntity(hitResult.getBlockPos());
            if (!(blockEntity instanceof HealingMachineBlockEntity)) return InteractionResult.PASS;
            boolean holdingDochiCore = CobbleNpcEditorVisibility.isEditorTool(player.getItemInHand(hand));
            return active || holdingDochiCore ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });
        NeoForge.EVENT_BUS.addListener(
                (RenderGuiEvent.Post event) -> renderHud(event.getGuiGraphics(), event.getPartialTick()));
        // Filtering to AFTER_ENTITIES draws the guide once per frame instead of at every stage.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderWorldGuide(event);
        });
    }

    public static void receive(NurseJoyNetworking.MappingStatePayload payload) {
        // A null or inactive payload ends the mode.
        if (payload == null || !payload.active()) {
            clear();
            return;
        }
        active = true;
        entityId = payload.entityId();
        maxMachineDistance = payload.maxMachineDistance();
        // Each tick counts as 50,000,000 ns, so 100 ticks expire 5 s after receipt; the long
        // literal keeps the product in long arithmetic.
        expiresAtNanos = System.nanoTime() + payload.durationTicks() * 50_000_000L;
        Minecraft client = Minecraft.getInstance();
        // Closes any open screen so the player can aim right away.
        if (client.screen != null) client.setScreen(null);
    }

    public static void clear() {
        active = false;
        entityId = -1;
        maxMachineDistance = 16;
        expiresAtNanos = 0L;
    }

    private static boolean isActive(Minecraft client) {
        if (!active) return false;
        // Expiry is checked lazily here, from the render paths, and clears all state once
        // exceeded.
        if (client == null || client.level == null || client.player == null
                || System.nanoTime() > expiresAtNanos) {
            clear();
            return false;
        }
        return true;
    }

    private static void renderHud(GuiGraphics context, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (!isActive(client)) return;
        Target target = target(client, tickCounter.getGameTimeDeltaPartialTick(false));
        int centerX = context.guiWidth() / 2;
        int panelW = 270;
        // Panel is 270 wide and centred; at GUI width 480, centerX is 240 and panelX is 105.
        int panelX = centerX - panelW / 2;
        int panelY = 18;
        DrmEditorUi.panel(context, panelX, panelY, panelW, 44, 0xC0182028);
        context.drawCenteredString(client.font, Component.translatable("hud.cobble_npc.nursejoy.mapping"),
                centerX, panelY + 5, 0xFF9BCBFF);
        // Three states: correct in green, a healing machine that fails the check in red (also when
        // the NPC entity is not loaded), otherwise amber "aim" text.
        String targetKey = target.correct() ? "hud.cobble_npc.nursejoy.correct_target"
                : target.healingMachine() ? "hud.cobble_npc.nursejoy.target_too_far"
                : "hud.cobble_npc.nursejoy.aim_target";
        int targetColor = target.correct() ? 0xFF7CFF5B : target.healingMachine() ? 0xFFFF7777 : 0xFFFFC75B;
        context.drawCenteredString(client.font, Component.translatable(targetKey), centerX, panelY + 17, targetColor);
        context.drawCenteredString(client.font, Component.translatable("hud.cobble_npc.nursejoy.confirm"),
                centerX, panelY + 29, 0xFFFFFFFF);
    }

    private static void renderWorldGuide(RenderLevelStageEvent context) {
        Minecraft client = Minecraft.getInstance();
        if (!isActive(client) || context.getPoseStack() == null) return;
        Target target = target(client, context.getPartialTick().getGameTimeDeltaPartialTick(false));
        Entity sourceEntity = client.level.getEntity(entityId);
        // The line starts at three quarters of the NPC's height, at least 0.75; a height of 1.8
        // gives 1.35.
        Vec3 source = sourceEntity == null
                ? client.player.getEyePosition()
                : sourceEntity.position().add(0, Math.max(0.75, sourceEntity.getBbHeight() * 0.75), 0);
        PoseStack matrices = context.getPoseStack();
        MultiBufferSource consumers = client.renderBuffers().bufferSource();
        Vec3 camera = context.getCamera().getPosition();
        matrices.pushPose();
        // Shifting by the negative camera position lets the vertices below use world coordinates
        // directly.
        matrices.translate(-camera.x, -camera.y, -camera.z);
        VertexConsumer lines = consumers.getBuffer(RenderType.lines());
        // Same colours as the HUD text: 7C/FF/5B, FF/77/77 or FF/AD/42.
        int red = target.correct() ? 0x7C : 0xFF;
        int green = target.correct() ? 0xFF : target.healingMachine() ? 0x77 : 0xAD;
        int blue = target.correct() ? 0x5B : target.healingMachine() ? 0x77 : 0x42;
        drawLine(matrices.last(), lines, source, target.end(), red, green, blue);
        if (target.blockPos() != null) {
            // Inflating by 0.004 puts the outline just outside the block's faces.
            LevelRenderer.renderLineBox(matrices, lines, new AABB(target.blockPos()).inflate(0.004),
                    red / 255f, green / 255f, blue / 255f, 1f);
        }
        matrices.popPose();
    }

    private static void drawLine(PoseStack.Pose entry, VertexConsumer lines, Vec3 from, Vec3 to,
            int red, int green, int blue) {
        Vec3 direction = to.subtract(from);
        // Skips near-zero lines, whose direction cannot give a usable normal.
        if (direction.lengthSqr() < 1e-6) return;
        direction = direction.normalize();
        // Both vertices carry the normalized direction as their normal, which the lines render
        // type uses.
        lines.addVertex(entry, (float) from.x, (float) from.y, (float) from.z)
                .setColor(red, green, blue, 255).setNormal(entry, (float) direction.x,
                        (float) direction.y, (float) direction.z);
        lines.addVertex(entry, (float) to.x, (float) to.y, (float) to.z)
                .setColor(red, green, blue, 255).setNormal(entry, (float) direction.x,
                        (float) direction.y, (float) direction.z);
    }

    private static Target target(Minecraft client, float tickDelta) {
        if (client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            BlockEntity blockEntity = client.level.getBlockEntity(pos);
            boolean healingMachine = blockEntity instanceof HealingMachineBlockEntity;
            Entity sourceEntity = client.level.getEntity(entityId);
            // Compares squared distances: the default 16 becomes 256.
            double maxDistanceSquared = (double) maxMachineDistance * maxMachineDistance;
            boolean correct = healingMachine && sourceEntity != null
                    && sourceEntity.position().distanceToSqr(Vec3.atCenterOf(pos)) <= maxDistanceSquared;
            return new Target(Vec3.atCenterOf(pos), pos, healingMachine, correct);
        }
        Vec3 start = client.player.getEyePosition();
        // On a miss the end point lies maxMachineDistance blocks along the view direction, with no
        // block and both flags false.
        return new Target(start.add(client.player.getViewVector(tickDelta).scale(maxMachineDistance)),
                null, false, false);
    }

    private record Target(Vec3 end, BlockPos blockPos, boolean healingMachine, boolean correct) {
    }
}
