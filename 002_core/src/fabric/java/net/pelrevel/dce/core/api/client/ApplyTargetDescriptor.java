/*
 * Immutable client-side description of an apply target. The compact constructor normalizes it so
 * that every string field is non-null, and the has... and sharesBindingWith predicates only need
 * to test for blank values. The id is lower-cased and limited to a-z, 0-9 and _ . : -, while the
 * labels keep their case and are only trimmed.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record ApplyTargetDescriptor(String id,
                                     String buttonLabel,
                                     String actionName,
                                     String serverJsonKind,
                                     String editorId,
                                     String applyActionId,
                                     String removeActionId,
                                     String bindingGroup,
                                     int sortOrder) {
    /**
     * Leaves bindingGroup empty, so a descriptor built this way never shares a binding with any
     * other.
     */
    public ApplyTargetDescriptor(String id,
                                 String buttonLabel,
                                 String actionName,
                                 String serverJsonKind,
                                 String editorId,
                                 String applyActionId,
                                 String removeActionId,
                                 int sortOrder) {
        this(id, buttonLabel, actionName, serverJsonKind, editorId, applyActionId, removeActionId, "", sortOrder);
    }

    public ApplyTargetDescriptor {
        // The order matters: buttonLabel falls back to the already-normalized id, and actionName
        // falls back to the resolved buttonLabel. For example, id " My Target " with both labels
        // null gives "my_target" for all three.
        id = normalizeId(id);
        buttonLabel = buttonLabel == null || buttonLabel.isBlank() ? id : buttonLabel.trim();
        actionName = actionName == null || actionName.isBlank() ? buttonLabel : actionName.trim();
        // Optional fields become trimmed lower-case text, with null turned into "".
        serverJsonKind = normalizeOptional(serverJsonKind);
        editorId = normalizeOptional(editorId);
        applyActionId = normalizeOptional(applyActionId);
        removeActionId = normalizeOptional(removeActionId);
        bindingGroup = normalizeOptional(bindingGroup);
    }

    public boolean hasServerJson() { return !serverJsonKind.isBlank(); }
    public boolean hasGenericApplyAction() { return !editorId.isBlank() && !applyActionId.isBlank(); }
    public boolean hasGenericRemoveAction() { return !editorId.isBlank() && !removeActionId.isBlank(); }
    public boolean sharesBindingWith(ApplyTargetDescriptor other) {
        // A blank group matches nothing, not even another blank group.
        return other != null && !bindingGroup.isBlank() && bindingGroup.equals(other.bindingGroup());
    }

    private static String normalizeId(String value) {
        // Every character outside the allowed set becomes "_", for example "Foo Bar!" gives
        // "foo_bar_". Only an empty input can still be blank after this.
        String clean = normalizeOptional(value).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("apply target id is blank");
        return clean;
    }

    private static String normalizeOptional(String value) {
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
