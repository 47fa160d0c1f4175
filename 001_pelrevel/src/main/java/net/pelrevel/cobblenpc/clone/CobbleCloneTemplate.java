package net.pelrevel.cobblenpc.clone;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * One stored clone: the header {@link CobbleCloneCodec} writes around the captured entity NBT.
 * Library clones are addressed by {@link #cloneId()}, "&lt;kind id&gt;/&lt;name&gt;", which is also
 * their place in the clone folder.
 */
public record CobbleCloneTemplate(int schemaVersion, String name, CobbleCloneKind kind, String entityType,
        String minecraftVersion, List<String> requiredMods, CobbleCloneBindingPolicy bindingPolicy,
        String displayName, String subject, int partySize, int level, CompoundTag entityNbt) {
    public CobbleCloneTemplate {
        requiredMods = requiredMods == null ? List.of() : List.copyOf(requiredMods);
        if (kind == null) throw new IllegalArgumentException("Invalid clone kind");
        if (entityNbt == null) throw new IllegalArgumentException("Missing clone field: entityNbt");
    }

    public String cloneId() {
        return kind.id() + "/" + name;
    }

    /** The listing projection, the same one the codec reads from a file's header. */
    public CobbleCloneSummary summary() {
        return new CobbleCloneSummary(cloneId(), name, kind, displayName, entityType, bindingPolicy, subject,
                partySize, level);
    }
}
