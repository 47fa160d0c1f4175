// Stand-in for Cobblemon's BattleMusicController: the battle music instance and muted categories.
package com.cobblemon.mod.common.client.sound;

import java.util.Set;
import net.minecraft.sounds.SoundSource;

public final class BattleMusicController {
    public static final BattleMusicController INSTANCE = new BattleMusicController();

    private BattleMusicInstance music;

    private BattleMusicController() {
    }

    /** The battle music playing, or null when none was started. */
    public BattleMusicInstance getMusic() {
        return music;
    }

    /** Sound categories paused while battle music plays. */
    public Set<SoundSource> getFilteredCategories() {
        return Set.of(SoundSource.MUSIC, SoundSource.RECORDS);
    }
}
