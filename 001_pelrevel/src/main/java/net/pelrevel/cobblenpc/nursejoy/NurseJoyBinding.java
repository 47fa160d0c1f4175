/*
 * An immutable record holding one NPC's treatment binding: an enabled flag, the profile as JSON
 * text, and the healer block's dimension and position. The with-methods return altered copies, so
 * callers chain them and then call saveToNpc. fromNpc and saveToNpc read and write one compound
 * under ROOT_KEY in the NPC's extra data, and clear removes that compound. An empty dimension
 * means no healer is bound.
 */
package net.pelrevel.cobblenpc.nursejoy;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

public record NurseJoyBinding(boolean enabled,
                              String documentJson,
                              String dimension,
                              BlockPos healerPos) {
    /**
     * Key of the compound inside CobbleNpcActorData.extra that holds every field of the binding.
     */
    public static final String ROOT_KEY = "CobbleNurseJoy";
    /**
     * Written as Version on save, but fromNpc never reads it back.
     */
    private static final int DATA_VERSION = 2;

    /**
     * A null document becomes empty text and the dimension is trimmed, so a blank name counts as
     * no healer. A null position becomes BlockPos.ZERO, and the stored position is always
     * immutable.
     */
    public NurseJoyBinding {
        documentJson = documentJson == null ? "" : documentJson;
        dimension = dimension == null ? "" : dimension.trim();
        healerPos = healerPos == null ? BlockPos.ZERO : healerPos.immutable();
    }

    public NurseJoyBinding(boolean enabled, String dimension, BlockPos healerPos) {
        this(enabled, "", dimension, healerPos);
    }

    public static NurseJoyBinding disabled() {
        return new NurseJoyBinding(false, "", "", BlockPos.ZERO);
    }

    /**
     * Only the dimension decides, so a bound healer at BlockPos.ZERO still counts.
     */
    public boolean hasHealer() {
        return !this.dimension.isBlank();
    }

    public NurseJoyBinding withEnabled(boolean enabled) {
        return new NurseJoyBinding(enabled, this.documentJson, this.dimension, this.healerPos);
    }

    public NurseJoyBinding withDocument(String documentJson) {
        return new NurseJoyBinding(this.enabled, documentJson, this.dimension, this.healerPos);
    }

    public NurseJoyBinding withHealer(String dimension, BlockPos healerPos) {
        return new NurseJoyBinding(this.enabled, this.documentJson, dimension, healerPos);
    }

    public NurseJoyBinding withoutHealer() {
        return new NurseJoyBinding(this.enabled, this.documentJson, "", BlockPos.ZERO);
    }

    public NurseJoyDocument document() {
        // A blank document gives the defaults without calling the codec. Otherwise the stored JSON
        // is decoded again on every call.
        return this.documentJson.isBlank() ? NurseJoyDocument.defaults() : NurseJoyJsonCodec.decode(this.documentJson);
    }

    public static NurseJoyBinding fromNpc(LivingEntity npc) {
        // A missing entity, missing extra data or missing compound gives the disabled binding,
        // never null.
        if (npc == null || CobbleNpcActorData.extra(npc) == null || !CobbleNpcActorData.extra(npc).contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return disabled();
        }
        CompoundTag root = CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY);
        String dimension = root.getString("Dimension");
        // A missing or non-long HealerPos reads as BlockPos.ZERO. A missing Dimension reads as
        // empty text, so the result reports no healer.
        BlockPos pos = root.contains("HealerPos", Tag.TAG_LONG) ? BlockPos.of(root.getLong("HealerPos")) : BlockPos.ZERO;
        return new NurseJoyBinding(
                root.getBoolean("Enabled"),
                root.getString("Document"),
                dimension,
                pos);
    }

    public void saveToNpc(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null) {
            return;
        }

        // A fresh compound replaces the old one, so keys skipped below disappear from storage:
        // Document when it is blank, and both healer keys when no healer is bound.
        CompoundTag root = new CompoundTag();
        root.putInt("Version", DATA_VERSION);
        root.putBoolean("Enabled", this.enabled);
        if (!this.documentJson.isBlank()) {
            root.putString("Document", this.documentJson);
        }
        if (this.hasHealer()) {
            root.putString("Dimension", this.dimension);
            root.putLong("HealerPos", this.healerPos.asLong());
        }

        CobbleNpcActorData.extra(npc).put(ROOT_KEY, root);
        CobbleNpcActorData.touch(npc);
    }

    public static void clear(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null) {
            return;
        }

        CobbleNpcActorData.extra(npc).remove(ROOT_KEY);
        CobbleNpcActorData.touch(npc);
    }
}
