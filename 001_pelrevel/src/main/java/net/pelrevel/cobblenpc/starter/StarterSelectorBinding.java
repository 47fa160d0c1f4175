/*
 * Stores a per-NPC on/off flag and a starter-selector JSON document in the NPC's extra NBT data,
 * under a single root compound. fromNpc reads that compound, document() decodes it lazily, and
 * saveToNpc or clear write it back and then touch the actor.
 */
package net.pelrevel.cobblenpc.starter;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds the raw JSON text, not a parsed document, so a stored document is only decoded when
 * document() is called.
 */
public record StarterSelectorBinding(boolean enabled, String documentJson) {
    public static final String ROOT_KEY = "CobbleStarterSelector";
    private static final int DATA_VERSION = 1;

    /**
     * A null document becomes the empty string, so later isBlank checks and NBT writes never see
     * null.
     */
    public StarterSelectorBinding {
        documentJson = documentJson == null ? "" : documentJson;
    }

    public static StarterSelectorBinding disabled() {
        return new StarterSelectorBinding(false, "");
    }

    /**
     * A missing NPC, missing extra data or missing root all read as disabled. The stored Version
     * is written but not checked here.
     */
    public static StarterSelectorBinding fromNpc(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null) return disabled();
        // The root is read only when the key holds a value of the expected tag type. Any other
        // value under the key also reads as disabled.
        if (!CobbleNpcActorData.extra(npc).contains(ROOT_KEY, 10)) return disabled();
        CompoundTag root = CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY);
        return new StarterSelectorBinding(root.getBoolean("Enabled"), root.getString("Document"));
    }

    /**
     * A disabled binding or blank JSON yields StarterSelectorDocument.empty(), the
     * one-placeholder-option document, rather than null.
     */
    public StarterSelectorDocument document() {
        return enabled && !documentJson.isBlank()
                ? StarterSelectorJsonCodec.decode(documentJson)
                : StarterSelectorDocument.empty();
    }

    /**
     * Replaces the whole root compound with a fresh one, so no keys from an earlier save survive.
     */
    public void saveToNpc(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null) return;
        CompoundTag root = new CompoundTag();
        root.putInt("Version", DATA_VERSION);
        root.putBoolean("Enabled", enabled);
        root.putString("Document", documentJson);
        CobbleNpcActorData.extra(npc).put(ROOT_KEY, root);
        // Touching the actor after every write or removal marks its data as changed.
        CobbleNpcActorData.touch(npc);
    }

    /**
     * Removes the root entirely, so a later fromNpc returns disabled().
     */
    public static void clear(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null) return;
        CobbleNpcActorData.extra(npc).remove(ROOT_KEY);
        CobbleNpcActorData.touch(npc);
    }
}
