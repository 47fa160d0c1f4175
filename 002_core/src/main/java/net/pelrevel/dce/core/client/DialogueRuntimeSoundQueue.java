package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The text sounds of one dialogue node, played while the node is on screen. The editor stores
 * them in the node as {"textFx": {"sound": [{"id", "vol", "pitch", "delay"}]}}, delay in game
 * ticks after the screen opens. Sounds with no delay play when the screen starts, the rest on the
 * client tick they fall due. Each plays once per screen: start may run again when the screen is
 * re-initialised (a resize), and it does not replay anything then.
 */
@Environment(EnvType.CLIENT)
final class DialogueRuntimeSoundQueue {
    private final List<Timed> pending;
    private boolean started;
    private int elapsedTicks;

    private DialogueRuntimeSoundQueue(List<Timed> cues) {
        this.pending = new ArrayList<>(cues);
        this.pending.sort(Comparator.comparingInt(Timed::delayTicks));
    }

    /** One sound to play: a sound event id, and its volume and pitch. */
    record Cue(String id, float volume, float pitch) {
    }

    @Environment(EnvType.CLIENT)
    private record Timed(Cue cue, int delayTicks) {
    }

    /** The node's text sounds. Entries without an id are skipped; a missing node gives an empty queue. */
    static DialogueRuntimeSoundQueue fromNode(JsonObject node) {
        List<Timed> cues = new ArrayList<>();
        JsonElement textFx = node == null ? null : node.get("textFx");
        JsonElement sounds = textFx != null && textFx.isJsonObject() ? textFx.getAsJsonObject().get("sound") : null;
        if (sounds != null && sounds.isJsonArray()) {
            for (JsonElement element : (JsonArray) sounds) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject sound = element.getAsJsonObject();
                String id = string(sound, "id").trim();
                if (id.isEmpty()) {
                    continue;
                }
                float volume = (float) number(sound, "vol", number(sound, "volume", 1.0D));
                float pitch = (float) number(sound, "pitch", 1.0D);
                int delay = (int) Math.max(0L, Math.round(number(sound, "delay", 0.0D)));
                cues.add(new Timed(new Cue(id, volume, pitch), delay));
            }
        }
        return new DialogueRuntimeSoundQueue(cues);
    }

    /** Plays the sounds due at once. Only the first call does anything. */
    void start(Consumer<Cue> player) {
        if (started) {
            return;
        }
        started = true;
        playDue(player);
    }

    /** Advances one client tick and plays what has fallen due. Nothing happens before start. */
    void tick(Consumer<Cue> player) {
        if (!started || pending.isEmpty()) {
            return;
        }
        elapsedTicks++;
        playDue(player);
    }

    private void playDue(Consumer<Cue> player) {
        while (!pending.isEmpty() && pending.get(0).delayTicks() <= elapsedTicks) {
            Cue cue = pending.remove(0).cue();
            if (player != null) {
                player.accept(cue);
            }
        }
    }

    private static String string(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** Numbers may be stored as numbers or as the text typed in the editor box. */
    private static double number(JsonObject owner, String key, double fallback) {
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        try {
            double parsed = primitive.isNumber() ? primitive.getAsDouble() : Double.parseDouble(primitive.getAsString().trim());
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }
}
