/*
 * Routes trainer battle sound payloads on the client and keeps Cobblemon's own battle music from
 * playing over them. A payload that is not finished and has zero remaining Pokémon goes to
 * PresentationBattleMusicClient. A finished payload ends PLAYBACK for its battle. Any other
 * payload plays at once if its battle is the client's current battle, or is held as pending until
 * tick sees that battle. OUTPUT is the bridge through which PLAYBACK checks, starts, stops and
 * clears sounds; it records started instances in SOUNDS. When a stop actually halts the battle
 * music it sets stoppedBattleMusic, and clearAudio uses that flag to resume Cobblemon's filtered
 * sound categories after the battle ends.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.sound.BattleMusicController;
import com.cobblemon.mod.common.util.SoundExtensionsKt;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.TrainerBattleMusicSuppression;
import net.pelrevel.cobblenpc.TrainerBattleSoundConfig;
import net.pelrevel.cobblenpc.TrainerBattleSoundPlayback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

final class TrainerBattleSoundClient {
    private static final TrainerBattleSoundPlayback PLAYBACK = new TrainerBattleSoundPlayback();
    private static final TrainerBattleMusicSuppression MUSIC_SUPPRESSION = new TrainerBattleMusicSuppression();
    /**
     * Holds the instances started through OUTPUT.play, so stopOwned can stop exactly those sounds
     * and then empty the list.
     */
    private static final List<SoundInstance> SOUNDS = new ArrayList<>();
    /**
     * Holds the newest payload that arrived before the client had a battle; a later payload
     * replaces it, and tick either plays it or drops it.
     */
    private static CobbleNpcNetworking.BattleSoundPayload pending;
    private static int pendingTicks;
    /**
     * Set only when stopCurrentBattleMusic really stopped an active track; clearAudio reads it to
     * decide whether to resume the filtered categories, then resets it.
     */
    private static boolean stoppedBattleMusic;
    private static final TrainerBattleSoundPlayback.Output OUTPUT = new TrainerBattleSoundPlayback.Output() {
        @Override
        public boolean available(TrainerBattleSoundConfig.Rule rule) {
            // tryParse gives null for a malformed id, so a bad sound string is reported as
            // unavailable instead of throwing; an event with zero weight also counts as
            // unavailable.
            var id = ResourceLocation.tryParse(rule.sound());
            var sound = id == null ? null : Minecraft.getInstance().getSoundManager().getSoundEvent(id);
            return sound != null && sound.getWeight() > 0;
        }

        @Override
        public void stopBattleAudio() {
            // Own sounds and presentation music stop first; suppression is then armed for this
            // battle so tick keeps stopping battle music that starts again, and the current track
            // is stopped now.
            stopOwned();
            PresentationBattleMusicClient.clear();
            MUSIC_SUPPRESSION.activate(PLAYBACK.battleId());
            stopCurrentBattleMusic();
        }

        @Override
        public boolean play(TrainerBattleSoundConfig.Rule rule) {
            var sound = ClientSoundCatalog.play(rule.sound(), rule.volume(), rule.pitch(), rule.loop());
            // A null instance means nothing played; it is not tracked and false is returned.
            if (sound != null) SOUNDS.add(sound);
            return sound != null;
        }

        @Override
        public void clear() {
            clearAudio();
        }
    };

    private TrainerBattleSoundClient() {}

    static void receive(CobbleNpcNetworking.BattleSoundPayload payload) {
        // Zero remaining on an unfinished battle is handled only by the presentation music path
        // and never reaches PLAYBACK.
        if (!payload.finished()
                && payload.remainingPokemon() == 0) {
            PresentationBattleMusicClient.receive(payload);
            return;
        }
        if (payload.finished()) {
            PLAYBACK.finish(payload.battleId(), OUTPUT);
            // A finished battle also drops its buffered payload, so the sound cannot start after
            // the battle has ended.
            if (pending != null && payload.battleId().equals(pending.battleId())) pending = null;
            return;
        }
        var battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            pending = payload;
            pendingTicks = 0;
            return;
        }
        // Payloads for a battle other than the client's current one are ignored.
        if (!payload.battleId().equals(battle.getBattleId())) return;
        play(payload);
    }

    static void tick() {
        PresentationBattleMusicClient.tick();
        if (PresentationBattleMusicClient.active()) {
            Minecraft.getInstance().getSoundManager().stop(null, SoundSource.MUSIC);
        }
        var battle = CobblemonClient.INSTANCE.getBattle();
        // Playback tied to a battle the client no longer has, or to a different battle, is
        // cleared.
        if (PLAYBACK.battleId() != null && (battle == null || !PLAYBACK.battleId().equals(battle.getBattleId()))) {
            PLAYBACK.clear(OUTPUT);
        }
        if (pending != null) {
            var value = pending;
            if (battle != null && value.battleId().equals(battle.getBattleId())) {
                pending = null;
                play(value);
            } else if (++pendingTicks > 100 || battle != null) {
                pending = null;
            }
        }
        // Runs on every tick because the battle music can restart while presentation music or
        // suppression is active.
        if (battle != null
                && (PresentationBattleMusicClient.active() || MUSIC_SUPPRESSION.activeFor(battle.getBattleId()))) {
            stopCurrentBattleMusic();
        }
        // Once the battle is gone, the stopped categories are restored one time; clearAudio resets
        // the flag so this does not repeat.
        if (battle == null && stoppedBattleMusic) clearAudio();
    }

    private static void play(CobbleNpcNetworking.BattleSoundPayload payload) {
        // Counts outside 1 to 6 are ignored; a valid count becomes a Rule built from the payload's
        // own sound settings.
        if (payload.remainingPokemon() < 1 || payload.remainingPokemon() > 6) return;
        PLAYBACK.play(payload.battleId(),
                new TrainerBattleSoundConfig.Rule(payload.remainingPokemon(), true,
                        payload.sound(), payload.volume(), payload.pitch(), payload.stopBeforePlay(), payload.loop()),
                OUTPUT);
    }

    private static void stopOwned() {
        for (var sound : SOUNDS) ClientSoundCatalog.stop(sound);
        SOUNDS.clear();
    }

    private static void stopCurrentBattleMusic() {
        var manager = Minecraft.getInstance().getSoundManager();
        var music = BattleMusicController.INSTANCE.getMusic();
        // Returning early when nothing is playing keeps stoppedBattleMusic false, so clearAudio
        // resumes nothing.
        if (!manager.isActive(music)) return;
        music.setFade();
        manager.stop(music);
        stoppedBattleMusic = true;
    }

    private static void clearAudio() {
        stopOwned();
        MUSIC_SUPPRESSION.clear();
        var manager = Minecraft.getInstance().getSoundManager();
        // Categories are resumed only if the battle music has not started playing again.
        if (stoppedBattleMusic && !manager.isActive(BattleMusicController.INSTANCE.getMusic())) {
            for (var category : BattleMusicController.INSTANCE.getFilteredCategories())
                SoundExtensionsKt.resumeSounds(manager, null, category);
        }
        stoppedBattleMusic = false;
    }

    static void clear() {
        PresentationBattleMusicClient.clear();
        clearAudio();
        PLAYBACK.clear(OUTPUT);
        pending = null;
        pendingTicks = 0;
    }
}
