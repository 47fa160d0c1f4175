/*
 * Holds a battle music cue from the server until the client's current battle has the cue's battle
 * id, then plays it looped. tick() must run regularly: it starts pending cues, gives up on stale
 * ones, and stops the music once that battle ends or changes.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Holds a battle music cue until the matching client battle is active, and stops it when that battle ends.
 */
final class PresentationBattleMusicClient {
    private static CobbleNpcNetworking.BattleSoundPayload pending;
    private static int waitTicks;
    private static UUID battleId;
    private static SoundInstance sound;

    /**
     * Each new payload replaces any pending one, restarts the wait, and is tried at once.
     */
    static void receive(CobbleNpcNetworking.BattleSoundPayload value) { pending = value; waitTicks = 0; tick(); }
    static boolean active() { return sound != null; }

    static void tick() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        // The music stops when the client leaves the battle or switches to a different one.
        if (battleId != null && (battle == null || !battleId.equals(battle.getBattleId()))) stop();
        if (pending == null) return;
        if (battle != null && pending.battleId().equals(battle.getBattleId())) {
            // Pending is cleared before stop() so the old music ends and the new cue plays only
            // once.
            CobbleNpcNetworking.BattleSoundPayload cue = pending; pending = null; stop();
            sound = ClientSoundCatalog.play(cue.sound(), cue.volume(), cue.pitch(), true);
            if (sound != null) battleId = cue.battleId();
            else CobbleNpcMod.LOGGER.warn("Presentation battle sound unavailable in client resources: {}", cue.sound());
        } else if (++waitTicks > 100 || battle != null) pending = null;
    }

    /**
     * Also called by clear() and by tick() when the battle ends.
     */
    static void stop() { ClientSoundCatalog.stop(sound); sound = null; battleId = null; }
    static void clear() { pending = null; waitTicks = 0; stop(); }
}
