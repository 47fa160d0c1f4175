/*
 * Covers the client with black during one teleporter transition, tagging every TeleporterNetwork
 * message with transitionId. tick first darkens over fadeOutTicks, sends the fade-out phase and
 * then ready, and then holds full black. finish supplies the fade-in length and outcome, after
 * which the screen lightens and complete reports success or shows the failure message, then
 * closes.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;

final class TeleporterFadeScreen extends DrmCustomBackgroundScreen {
    private final long transitionId;
    private final int fadeOutTicks;
    private int fadeOutProgress, fadeInTicks, fadeInProgress;
    private boolean fadeOutPhaseSent, fadeInPhaseSent, completionSent, readySent, finishing, success;
    private String messageKey = "";

    TeleporterFadeScreen(long transitionId, int fadeOutTicks, String departureSound, float volume, float pitch) {
        super(DochiGameEditorText.translatable("screen.dochi.teleporter_runtime.transition"));
        this.transitionId = transitionId;
        // Fade lengths are clamped to 0 to 200 ticks, and a length of 0 sends no phase message.
        this.fadeOutTicks = Math.max(0, Math.min(200, fadeOutTicks));
        playSound(departureSound, volume, pitch);
    }

    long transitionId() { return transitionId; }

    /**
     * If this arrives before ready is sent, tick finishes the fade-out first and starts the
     * fade-in only afterwards.
     */
    void finish(int ticks, String arrivalSound, float volume, float pitch, boolean success, String messageKey) {
        fadeInTicks = Math.max(0, Math.min(200, ticks));
        fadeInProgress = 0;
        finishing = true;
        this.success = success;
        this.messageKey = messageKey == null ? "" : messageKey;
        if (success) playSound(arrivalSound, volume, pitch);
        // Once ready has been sent, a zero-length fade-in completes at once instead of waiting
        // for the next tick.
        if (fadeInTicks == 0 && readySent) complete();
    }

    @Override
    public void tick() {
        super.tick();
        // The phase goes out once on the first tick. Ready goes out when progress reaches
        // fadeOutTicks, after 20 ticks for a length of 20, or on the first tick for 0.
        if (!readySent) {
            if (!fadeOutPhaseSent && fadeOutTicks > 0) {
                fadeOutPhaseSent = true;
                TeleporterNetwork.fadePhase(transitionId, TeleporterCommandTiming.DURING_FADE_OUT);
            }
            if (fadeOutProgress < fadeOutTicks) fadeOutProgress++;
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
            fadeInProgress++;
            if (fadeInProgress >= fadeInTicks) complete();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics);
    }

    private void renderScreen(GuiGraphics graphics) {
        float alpha;
        // A progress of 10 out of 20 gives 0.5, drawn as alpha 128. Between the two fades the
        // screen stays fully opaque.
        if (finishing) alpha = fadeInTicks <= 0 ? 0f : 1f - (float) fadeInProgress / fadeInTicks;
        else if (!readySent && fadeOutTicks > 0) alpha = (float) fadeOutProgress / fadeOutTicks;
        else alpha = 1f;
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        graphics.fill(0, 0, width, height, a << 24);
        // The label appears only above 180 of 255, once the screen is mostly dark.
        if (a > 180) {
            String text = I18n.get("screen.dochi.teleporter_runtime.transition");
            graphics.drawString(font, text, Math.max(4, (width - font.width(text)) / 2), height / 2 + 18, 0xFFE5EAF2, false);
        }
    }

    private void complete() {
        Minecraft minecraft = Minecraft.getInstance();
        // completionSent stops fadeComplete from being sent twice if complete runs again.
        if (success && !completionSent) {
            completionSent = true;
            TeleporterNetwork.fadeComplete(transitionId);
        }
        if (!success && minecraft != null && minecraft.player != null && !messageKey.isBlank()) {
            minecraft.player.sendSystemMessage(DochiGameEditorText.literal(I18n.get(messageKey)));
        }
        // Closes only while this is still the active screen, so a screen opened meanwhile is kept.
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null);
    }

    private static void playSound(String raw, float volume, float pitch) {
        if (raw == null || raw.isBlank()) return;
        TeleporterSoundPlayback.play(raw, volume, pitch);
    }

    /**
     * The game keeps ticking under the fade, and Escape cannot close it.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    @Override public boolean shouldCloseOnEsc() { return false; }
}
