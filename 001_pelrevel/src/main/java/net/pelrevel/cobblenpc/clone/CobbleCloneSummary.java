package net.pelrevel.cobblenpc.clone;

import net.minecraft.nbt.CompoundTag;

/**
 * What a clone list shows without parsing the entity payload. Soul Stones, which are not stored
 * clones, carry an empty cloneId and name. It travels to the editor screens as NBT.
 */
public record CobbleCloneSummary(String cloneId, String name, CobbleCloneKind kind, String displayName,
        String entityType, CobbleCloneBindingPolicy bindingPolicy, String subject, int partySize, int level) {
    public CobbleCloneSummary {
        cloneId = cloneId == null ? "" : cloneId;
        name = name == null ? "" : name;
        if (kind == null) throw new IllegalArgumentException("Invalid clone kind");
        displayName = displayName == null ? "" : displayName;
        entityType = entityType == null ? "" : entityType;
        bindingPolicy = bindingPolicy == null ? CobbleCloneBindingPolicy.SNAPSHOT : bindingPolicy;
        subject = subject == null ? "" : subject;
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("CloneId", cloneId);
        nbt.putString("Name", name);
        nbt.putString("Kind", kind.id());
        nbt.putString("DisplayName", displayName);
        nbt.putString("EntityType", entityType);
        nbt.putString("BindingPolicy", bindingPolicy.id());
        nbt.putString("Subject", subject);
        nbt.putInt("PartySize", partySize);
        nbt.putInt("Level", level);
        return nbt;
    }

    /** An unknown kind throws IllegalArgumentException, which list readers skip. */
    public static CobbleCloneSummary fromNbt(CompoundTag nbt) {
        return new CobbleCloneSummary(nbt.getString("CloneId"), nbt.getString("Name"),
                CobbleCloneKind.parse(nbt.getString("Kind"))
                        .orElseThrow(() -> new IllegalArgumentException("Invalid clone kind")),
                nbt.getString("DisplayName"), nbt.getString("EntityType"),
                CobbleCloneBindingPolicy.parse(nbt.getString("BindingPolicy")), nbt.getString("Subject"),
                nbt.getInt("PartySize"), nbt.getInt("Level"));
    }
}
