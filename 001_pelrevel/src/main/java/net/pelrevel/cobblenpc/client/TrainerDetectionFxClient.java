/*
 * Stores detection markers (a text plus an appearance) per entity id on the client, and plays
 * detection and preview sounds. setMarker handles both show and clear messages. A shown marker has
 * no clear time, marked by Long.MAX_VALUE, plus a failsafe expiry; a clear message sets a clear
 * time after the appearance's hold. marker is the read path: it removes a marker whose clear time
 * or failsafe has passed and returns null. RENDER_LOGGED lets markRendered report true once per
 * shown marker. Both collections are concurrent, and removeMarker uses conditional removal so a
 * freshly replaced marker is not removed by mistake.
 */
package net.pelrevel.cobblenpc.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;

public final class TrainerDetectionFxClient {
    private static final Map<Integer, MarkerState> MARKERS = new ConcurrentHashMap<>();
    private static final Set<Integer> RENDER_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Only one preview plays at a time; starting a new preview stops the previous one.
     */
    private static SoundInstance previewSound;

    private TrainerDetectionFxClient() {}

    public static void setMarker(int entityId,
                                 boolean visible,
                                 int durationTicks,
                                 String markerText,
                                 CobbleTrainerOptions.MarkerAppearance markerAppearance) {
        long now = System.currentTimeMillis();
        if (visible && durationTicks > 0) {
            String text = markerText == null ? "" : markerText.trim();
            // A null or blank text shows as "!".
            if (text.isBlank()) text = "!";
            CobbleTrainerOptions.MarkerAppearance appearance = markerAppearance == null
                    ? CobbleTrainerOptions.MarkerAppearance.defaults()
                    : markerAppearance;
            // Ticks are converted at 50 ms each.
            long holdMs = appearance.holdTicks() * 50L;
            // Failsafe expiry in case the server's clear message never arrives
            long durationMs = Math.max(5_000L,
                    Math.max(1, Math.min(200, durationTicks)) * 50L + holdMs + 5_000L);
            // Showing again replaces any existing state and resets the render flag. Failsafe
            // example: 40 ticks with a hold of 20 ticks gives 2000 + 1000 + 5000 = 8000 ms, and
            // durations above 200 ticks count as 200.
            MARKERS.put(entityId, new MarkerState(text, appearance, Long.MAX_VALUE, now + durationMs));
            RENDER_LOGGED.remove(entityId);
            CobbleNpcMod.LOGGER.info("[DetectionText] client received entityId={} entity={} ticks={} clearHoldMs={} text='{}'",
                    entityId, clientEntityName(entityId), durationTicks, holdMs, text);
            return;
        }

        // Reached for a clear message, meaning visible is false or durationTicks is zero or less.
        MarkerState current = MARKERS.get(entityId);
        if (current == null) {
            CobbleNpcMod.LOGGER.info("[DetectionText] client clear entityId={} state=missing", entityId);
            return;
        }
        // A clear that is already scheduled is not extended; a repeat clear removes the marker
        // only once its time has passed.
        if (current.clearAtMs() != Long.MAX_VALUE) {
            if (now > current.clearAtMs()) removeMarker(entityId, current);
            return;
        }
        long holdMs = current.appearance().holdTicks() * 50L;
        if (holdMs > 0L) {
            long clearAt = now + holdMs;
            // computeIfPresent does not bring back a marker removed in the meantime, and the clear
            // time never exceeds the failsafe expiry.
            MARKERS.computeIfPresent(entityId, (ignored, state) ->
                    state.withClearAt(Math.min(state.failsafeExpiryMs(), clearAt)));
            CobbleNpcMod.LOGGER.info("[DetectionText] client clear deferred entityId={} holdMs={}", entityId, holdMs);
        } else {
            removeMarker(entityId, current);
            CobbleNpcMod.LOGGER.info("[DetectionText] client cleared entityId={}", entityId);
        }
    }

    public static MarkerView marker(int entityId) {
        MarkerState state = MARKERS.get(entityId);
        if (state == null) return null;
        long now = System.currentTimeMillis();
        // Either deadline ends the marker; it is removed here lazily, when it is read.
        if (now > state.clearAtMs() || now > state.failsafeExpiryMs()) {
            removeMarker(entityId, state);
            return null;
        }
        return new MarkerView(state.text(), state.appearance());
    }

    public static boolean markRendered(int entityId) {
        // True only on the first call after a marker is shown, because add returns false once the
        // id is already in the set.
        return MARKERS.containsKey(entityId) && RENDER_LOGGED.add(entityId);
    }

    public static void playDetectionSound(String sound, float volume, float pitch) {
        // The returned instance is not kept, so these sounds cannot be stopped here, unlike the
        // preview.
        ClientSoundCatalog.play(sound, volume, pitch);
    }

    static void preview(CobbleTrainerOptions.DetectionFeedback feedback) {
        stopPreview();
        if (feedback == null || !feedback.soundEnabled()) return;
        previewSound = ClientSoundCatalog.play(feedback.sound(), feedback.volume(), feedback.pitch());
    }

    static void stopPreview() {
        ClientSoundCatalog.stop(previewSound);
        previewSound = null;
    }

    public static void clearMarker(int entityId) {
        // Removes the marker at once and ignores any hold time.
        MarkerState removed = MARKERS.remove(entityId);
        RENDER_LOGGED.remove(entityId);
        if (removed != null) CobbleNpcMod.LOGGER.info("[DetectionText] client force-cleared entityId={}", entityId);
    }

    public static void clear() {
        MARKERS.clear();
        RENDER_LOGGED.clear();
        stopPreview();
    }

    private static void removeMarker(int entityId, MarkerState state) {
        // The two-argument remove deletes the entry only if it still holds this exact state, so a
        // newer marker stored under the same id is kept.
        MARKERS.remove(entityId, state);
        RENDER_LOGGED.remove(entityId);
    }

    private static String clientEntityName(int entityId) {
        Minecraft client = Minecraft.getInstance();
        // The name is only used in the log line, and the placeholder values mark a missing world
        // or entity.
        if (client == null || client.level == null) return "world_missing";
        Entity entity = client.level.getEntity(entityId);
        return entity == null ? "entity_missing" : entity.getClass().getName();
    }

    public record MarkerView(String text, CobbleTrainerOptions.MarkerAppearance appearance) {}

    private record MarkerState(String text,
                               CobbleTrainerOptions.MarkerAppearance appearance,
                               long clearAtMs,
                               long failsafeExpiryMs) {
        private MarkerState withClearAt(long value) {
            return new MarkerState(text, appearance, value, failsafeExpiryMs);
        }
    }
}
