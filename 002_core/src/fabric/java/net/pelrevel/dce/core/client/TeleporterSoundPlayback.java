/*
 * Plays a sound by identifier string and returns the started instance, or null. It returns null
 * when the id is blank, the client or its field_1724 is null, or building or playing the sound
 * throws, for example on an identifier that does not parse.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

@Environment(EnvType.CLIENT)
final class TeleporterSoundPlayback {
    private TeleporterSoundPlayback() {
    }

    static class_1113 play(String sound, float volume, float pitch) {
        class_310 minecraft = class_310.method_1551();
        if (sound == null || sound.isBlank() || minecraft == null || minecraft.field_1724 == null) {
            return null;
        }
        // Volume is clamped to 0..4 and pitch to 0.05..2. The surrounding whitespace of the id is
        // trimmed before it is parsed.
        try {
            class_1113 instance = new class_1109(
                    class_2960.method_60654(sound.trim()), class_3419.field_15250,
                    Math.max(0.0F, Math.min(4.0F, volume)),
                    Math.max(0.05F, Math.min(2.0F, pitch)),
                    minecraft.field_1724.method_59922(), false, 0,
                    class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
            minecraft.method_1483().method_4873(instance);
            return instance;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
