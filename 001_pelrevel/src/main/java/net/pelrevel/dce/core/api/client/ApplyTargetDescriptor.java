/*
 * Describes one target an editor can apply to or remove from: its labels, an optional server JSON
 * kind, generic editor action ids, a binding group and a sort order. The compact constructor trims
 * and lowercases every id-like field and fills in missing labels. The has* methods read those
 * cleaned fields to tell which capabilities are present.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Locale;

public record ApplyTargetDescriptor(String id,
                                    String buttonLabel,
                                    String actionName,
                                    String serverJsonKind,
                                    String editorId,
                                    String applyActionId,
                                    String removeActionId,
                                    String bindingGroup,
                                    int sortOrder) {
    /** binding group 없이 만드는 생성자. binding group은 빈 문자열이 된다. */
    public ApplyTargetDescriptor(String id,
                                 String buttonLabel,
                                 String actionName,
                                 String serverJsonKind,
                                 String editorId,
                                 String applyActionId,
                                 String removeActionId,
                                 int sortOrder) {
        this(id, buttonLabel, actionName, serverJsonKind, editorId, applyActionId,
                removeActionId, "", sortOrder);
    }

    public ApplyTargetDescriptor {
        id = normalizeId(id);
        // A blank label falls back to the normalized id, and a blank action name then falls back
        // to that label, so neither field is ever empty.
        buttonLabel = buttonLabel == null || buttonLabel.isBlank() ? id : buttonLabel.trim();
        actionName = actionName == null || actionName.isBlank() ? buttonLabel : actionName.trim();
        // Optional fields become empty strings instead of null, which the blank checks below rely
        // on.
        serverJsonKind = normalizeOptional(serverJsonKind);
        editorId = normalizeOptional(editorId);
        applyActionId = normalizeOptional(applyActionId);
        removeActionId = normalizeOptional(removeActionId);
        bindingGroup = normalizeOptional(bindingGroup);
    }

    public boolean hasServerJson() {
        return !this.serverJsonKind.isBlank();
    }

    public boolean hasGenericApplyAction() {
        // Needs both an editor id and the apply action id; either one alone is not enough.
        return !this.editorId.isBlank() && !this.applyActionId.isBlank();
    }

    public boolean hasGenericRemoveAction() {
        return !this.editorId.isBlank() && !this.removeActionId.isBlank();
    }

    public boolean sharesBindingWith(ApplyTargetDescriptor other) {
        // A blank group shares with nothing, not even with another descriptor whose group is also
        // blank.
        return other != null
                && !this.bindingGroup.isBlank()
                && this.bindingGroup.equals(other.bindingGroup());
    }

    private static String normalizeId(String value) {
        // " My Target!" becomes "my_target_": it is trimmed and lowercased, then each disallowed
        // character is replaced by an underscore.
        String clean = normalizeOptional(value).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("apply target id is blank");
        return clean;
    }

    private static String normalizeOptional(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
