/*
 * Keeps a visibility state per entity, sent from the server, and uses it to cancel drawing of
 * living entities that the local player should not see. register hooks login and logout to wipe
 * the map, and hooks the living-render pre-event to ask shouldRender. apply merges incoming
 * entries: managed entries add or replace a state, and unmanaged entries remove one. States are
 * keyed by network entity id but also carry the UUID, so an entity whose id matches but whose UUID
 * differs counts as unmanaged and renders normally.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.visibility.NpcRenderVisibilityNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NpcRenderVisibilityClient {
    /**
     * Concurrent map keyed by network entity id; apply and the render hook may touch it from
     * different call sites.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
    /**
     * Guards against adding the listeners twice; register is synchronized so repeated or
     * concurrent calls add each listener once.
     */
    private static boolean registered;

    private NpcRenderVisibilityClient() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityClient::onLogin);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityClient::onLogout);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityClient::onRenderLiving);
    }

    /** An NPC its profile hides for the local player is not drawn. */
    private static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (!shouldRender(event.getEntity(), Minecraft.getInstance().player)) event.setCanceled(true);
    }

    private static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) { clear(); }
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    /**
     * A null list or null entries are ignored, and entries are applied in list order, so a later
     * entry for the same id wins.
     */
    public static void apply(List<NpcRenderVisibilityNetwork.Entry> entries) {
        if (entries == null) return;
        for (NpcRenderVisibilityNetwork.Entry entry : entries) {
            if (entry == null) continue;
            if (!entry.managed()) {
                State current = STATES.get(entry.entityId());
                // An unmanaged entry removes a stored state only when the UUIDs match; a mismatch
                // means the id now belongs to another entity, and that entity's state is kept.
                if (current != null && !current.uuid.equals(entry.entityUuid())) continue;
                STATES.remove(entry.entityId());
                continue;
            }
            // A managed entry replaces any existing state for that id, whatever UUID it held
            // before.
            STATES.put(entry.entityId(), new State(
                    entry.entityUuid(),
                    entry.mode(),
                    entry.inverted(),
                    entry.conditionVisible(),
                    entry.revision()));
        }
    }

    public static boolean isManaged(int entityId, UUID uuid) {
        State state = STATES.get(entityId);
        return state != null && state.uuid.equals(uuid);
    }

    public static boolean shouldRender(LivingEntity npc, Player localPlayer) {
        if (npc == null || localPlayer == null) return true;
        State state = STATES.get(npc.getId());
        // Null arguments, a missing state or a UUID mismatch all fall back to rendering normally.
        if (state == null || !state.uuid.equals(npc.getUUID())) return true;
        boolean shown = switch (state.mode) {
            // Tick 12000 belongs to mode 1 only, so the two halves never overlap.
            case 1 -> dayTime(localPlayer) >= 12000L;
            // Mode 2 covers ticks 0 to 11999 of the wrapped day; mode 3 follows the
            // server-computed flag, and unknown modes show the entity.
            case 2 -> dayTime(localPlayer) < 12000L;
            case 3 -> state.conditionVisible;
            default -> true;
        };
        // Inversion flips the mode result; for example, mode 2 at tick 13000 gives false, and
        // inverted turns it into true.
        return state.inverted ? !shown : shown;
    }

    public static void clear() { STATES.clear(); }

    private static long dayTime(Player player) {
        // floorMod keeps the value in 0..23999 even for negative or multi-day times; for example,
        // 36500 wraps to 12500, which lands in mode 1's half.
        return Math.floorMod(player.level().getDayTime(), 24000L);
    }

    private record State(UUID uuid, int mode, boolean inverted, boolean conditionVisible, long revision) {}
}
