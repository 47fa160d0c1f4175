// Stand-in for Cobblemon's SoundExtensionsKt: top-level sound helpers.
package com.cobblemon.mod.common.util;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

public final class SoundExtensionsKt {
    private SoundExtensionsKt() {
    }

    /** Resumes paused sounds of the category (or of the given id); nothing is paused in the stand-in. */
    public static void resumeSounds(SoundManager manager, Object id, SoundSource category) {
    }
}
