/*
 * Keeps an NPC's PokéMart as an enabled flag and raw document JSON in a compound under ROOT_KEY
 * inside the actor's CobbleNPC extra data. fromNpc reads it, saveToNpc overwrites the whole
 * compound and clear removes it; both writers mark the actor through CobbleNpcActorData.touch, and
 * every method returns quietly when the NPC or its extra data is missing.
 */
package net.pelrevel.cobblenpc.pokemart;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

/**
 * PokéMart storage kept in the CobbleNPC extra data of an NPC.
 */
public record PokeMartBinding(boolean enabled, String documentJson) {
    public static final String ROOT_KEY = "CobblePokeMart";

    public PokeMartBinding {
        // Null JSON becomes empty so document() and saveToNpc can use it directly.
        documentJson = documentJson == null ? "" : documentJson;
    }

    public static PokeMartBinding disabled() {
        return new PokeMartBinding(false, "");
    }

    public static PokeMartBinding fromNpc(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null
                || !CobbleNpcActorData.extra(npc).contains(ROOT_KEY, Tag.TAG_COMPOUND)) return disabled();
        CompoundTag root = CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY);
        return new PokeMartBinding(root.getBoolean("Enabled"), root.getString("Document"));
    }

    public PokeMartDocument document() {
        // Disabled or blank bindings never decode their JSON and yield an empty document.
        return enabled && !documentJson.isBlank() ? PokeMartJsonCodec.decode(documentJson) : PokeMartDocument.empty();
    }

    public void saveToNpc(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null) return;
        CompoundTag root = new CompoundTag();
        root.putBoolean("Enabled", enabled);
        root.putString("Document", documentJson);
        CobbleNpcActorData.extra(npc).put(ROOT_KEY, root);
        CobbleNpcActorData.touch(npc);
    }

    public static void clear(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null) return;
        CobbleNpcActorData.extra(npc).remove(ROOT_KEY);
        CobbleNpcActorData.touch(npc);
    }
}
