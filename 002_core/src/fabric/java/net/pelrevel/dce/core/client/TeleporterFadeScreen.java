/*
 * Client screen that runs a teleport fade: it darkens over fadeOutTicks, tells the server it is
 * ready through TeleporterNetwork, then after finish it fades back over fadeInTicks and completes.
 * Progress moves one step per method_25393 call. Fade-in counts only once the fade-out has sent
 * ready, so an early finish just waits. Flags keep each phase, ready and completion message to a
 * single send. complete sends fadeComplete on success or shows messageKey on failure, then closes
 * the screen if it is still the current one.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterNetwork;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TeleporterFadeScreen extends class_437 {
    /**
     * Sent with every TeleporterNetwork message so the server can match them to this transition.
     */
    private final long transitionId;
    private final int fadeOutTicks;
    private int fadeOutProgress;
    private int fadeInTicks;
    private int fadeInProgress;
    private boolean fadeOutPhaseSent;
    private boolean fadeInPhaseSent;
    private boolean completionSent;
    private boolean readySent;
    private boolean finishing;
    private boolean success;
    private String messageKey = "";

    TeleporterFadeScreen(long transitionId, int fadeOutTicks, String departureSound, float volume, float pitch) {
        super(DochiGameEditorText.translatable("screen.dochi.teleporter_runtime.transition"));
        this.transitionId = transitionId;
        // Clamped to 0..200, so 500 becomes 200 and -3 becomes 0.
        this.fadeOutTicks = Math.max(0, Math.min(200, fadeOutTicks));
        playSound(departureSound, volume, pitch);
    }

    long transitionId() {
        return transitionId;
    }

    /**
     * With ticks of 0 and fadeReady already sent this completes at once. Otherwise completion
     * comes from method_25393.
     */
    void finish(int ticks, String arrivalSound, float volume, float pitch, boolean success, String messageKey) {
        // Clamped like fade-out; resetting progress means a repeated finish restarts the fade-in.
        this.fadeInTicks = Math.max(0, Math.min(200, ticks));
        this.fadeInProgress = 0;
        this.finishing = true;
        this.success = success;
        this.messageKey = messageKey == null ? "" : messageKey;
        if (success) {
            playSound(arrivalSound, volume, pitch);
        }
        if (this.fadeInTicks == 0 && readySent) {
            complete();
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // This branch returns early, so fade-in never advances in the same call that sends ready.
        if (!readySent) {
            if (!fadeOutPhaseSent && fadeOutTicks > 0) {
                fadeOutPhaseSent = true;
                TeleporterNetwork.fadePhase(transitionId, TeleporterCommandTiming.DURING_FADE_OUT);
            }
            // With 10 ticks, ready goes out on the tenth call; with 0 ticks, no phase message is
            // sent and ready goes out on the first call.
            if (fadeOutProgress < fadeOutTicks) {
                ++fadeOutProgress;
            }
            if (fadeOutProgress >= fadeOutTicks) {
                readySent = true;
                TeleporterNetwork.fadeReady(transitionId);
            }
            return;
        }
        if (finishing) {
            if (!fadeInPhaseSent && fadeInTicks > 0) {
                fadeInPhaseSent = true;
                TeleporterNetwork.fadePhase(transitionId, TeleporterCommandTiming.DURING_FADE_IN);
            }
            // With 4 ticks, completion comes on the fourth finishing call after ready;
            // completionSent keeps fadeComplete to one send.
            ++fadeInProgress;
            if (fadeInProgress >= fadeInTicks) {
                this.complete();
            }
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.renderScreen(graphics);
    }

    private void renderScreen(class_332 graphics) {
        float alpha;
        if (finishing) {
            // Fade-out ramps alpha from 0 to 1 and fade-in takes it from 1 back to 0. Zero fade-in
            // ticks gives 0 at once, and waiting after ready stays fully opaque.
            alpha = fadeInTicks <= 0 ? 0F : 1F - (float) fadeInProgress / fadeInTicks;
        } else if (!readySent && fadeOutTicks > 0) {
            alpha = (float) fadeOutProgress / fadeOutTicks;
        } else {
            alpha = 1F;
        }
        // Goes into the top byte over black, so alpha 0.5 gives 128, that is 0x80000000.
        int value = Math.max(0, Math.min(255, Math.round(alpha * 255F)));
        graphics.method_25294(0, 0, field_22789, field_22790, value << 24);
        // Text appears only above 180 of 255 opacity; it is centered but kept at least 4 px from
        // the left, 18 px below the middle.
        if (value > 180) {
            String text = class_1074.method_4662("screen.dochi.teleporter_runtime.transition");
            graphics.method_51433(field_22793, text, Math.max(4, (field_22789 - field_22793.method_1727(text)) / 2),
                    field_22790 / 2 + 18, 0xFFE5EAF2, false);
        }
    }

    private void complete() {
        class_310 client = class_310.method_1551();
        // Only a successful transition reports completion, and only once.
        if (success && !completionSent) {
            completionSent = true;
            TeleporterNetwork.fadeComplete(transitionId);
        }
        if (!success && client != null && client.field_1724 != null && !messageKey.isBlank()) {
            client.field_1724.method_43496(DochiGameEditorText.literal(class_1074.method_4662(messageKey)));
        }
        // Closes only if this is still the current screen, so any screen opened meanwhile stays.
        if (client != null && client.field_1755 == this) {
            client.method_1507(null);
        }
    }

    private static void playSound(String id, float volume, float pitch) {
        if (id == null || id.isBlank()) return;
        TeleporterSoundPlayback.play(id, volume, pitch);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }
}
