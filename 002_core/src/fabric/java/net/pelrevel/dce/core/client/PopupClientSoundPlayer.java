/*
 * Plays popup sounds on the client and lists the sound ids an editor can choose from. play()
 * returns the started instance so that the caller can later pass it to stop(). Any missing client,
 * player, sound manager or sound, and any error, makes play() return null instead of throwing.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.popup.PopupSound;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
final class PopupClientSoundPlayer {
    private PopupClientSoundPlayer() {
    }

    static class_1113 play(PopupSound sound) {
        if (sound == null || sound.id().isBlank()) {
            return null;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return null;
        }
        try {
            // An id that cannot be parsed throws here and is caught below, returning null.
            class_2960 soundId = class_2960.method_60654(sound.id());
            class_1144 manager = client.method_1483();
            // Ids the sound manager has no entry for return null instead of starting a silent
            // instance.
            if (manager == null || manager.method_4869(soundId) == null) {
                return null;
            }
            // The sound does not repeat, starts with no delay, and sits at a zero offset relative
            // to the listener, using the player's random source and the popup's volume and pitch.
            class_1113 instance = new class_1109(
                    soundId, class_3419.field_15250, sound.volume(), sound.pitch(),
                    client.field_1724.method_59922(), false, 0,
                    class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
            manager.method_4873(instance);
            return instance;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static void stop(class_1113 instance) {
        if (instance == null) {
            return;
        }
        try {
            class_310 client = class_310.method_1551();
            class_1144 manager = client == null ? null : client.method_1483();
            if (manager != null) {
                manager.method_4870(instance);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Stopping a sound is best effort.
        }
    }

    static List<String> soundIds() {
        Set<String> ids = new LinkedHashSet<>();
        // Registry ids are gathered first; the LinkedHashSet drops any duplicates that the sound
        // manager also reports.
        class_7923.field_41172.method_10235().stream().filter(Objects::nonNull)
                .map(class_2960::toString).forEach(ids::add);
        try {
            class_310 client = class_310.method_1551();
            class_1144 manager = client == null ? null : client.method_1483();
            Object available = manager == null ? null : manager.method_4864();
            // Only entries that are identifiers are added, whatever type of collection the manager
            // returns.
            if (available instanceof Iterable<?> iterable) {
                for (Object value : iterable) {
                    if (value instanceof class_2960 id) {
                        ids.add(id.toString());
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Keep the registry ids gathered above.
        }
        List<String> result = new ArrayList<>(ids);
        // Sorted alphabetically and returned as an unmodifiable copy, so callers get a stable
        // order and cannot change the list.
        result.sort(String::compareTo);
        return List.copyOf(result);
    }
}
