package net.pelrevel.dce.core.hitbox;

/**
 * The synced copy of an NPC's custom hitbox JSON, for an entity that carries one in its synched
 * entity data so clients see the box without reading server-side persistent data.
 * {@link NpcDisplayHitbox} writes it beside the persistent copy and prefers it when reading;
 * an entity that does not implement this interface is served from persistent data alone.
 *
 * <p>The method names carry the mod prefix because they are meant to be added to a foreign entity
 * class, where they must not clash with the host's own methods.</p>
 */
public interface NpcDisplayHitboxSyncedData {
    /** The synced JSON; "" or null when none is synced. */
    String dochiRpgMaker$getDisplayHitboxJson();

    /** Replaces the synced JSON; "" clears it. */
    void dochiRpgMaker$setDisplayHitboxJson(String json);
}
