/*
 * Describes one palette component and normalizes it on construction. Blanks get defaults, and the
 * default element and the inspector field list are copied, so the record does not share them with
 * the caller. The Builder only collects raw values and passes them to the canonical constructor in
 * build(), so every check happens there, including the blank-id error.
 */
package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;

/**
 * A component the GUI maker's palette offers for some GUI types: the element it places
 * ({@code defaultElement}), the inspector fields it edits and how the maker treats it (at most one
 * per layout when {@code singleton}, drawn as a button when {@code buttonLike}).
 *
 * @param guiType comma-separated GUI type ids that accept the component
 */
public record GuiComponentType(String id, String guiType, String label, String description, int sortOrder,
                               String section, JsonObject defaultElement, List<GuiInspectorField> inspectorFields,
                               boolean singleton, boolean buttonLike) {
    public GuiComponentType {
        id = normalizeId(id);
        if (id.isBlank()) throw new IllegalArgumentException("GUI component id is blank");
        // Only trimmed, not lower-cased or split. GuiComponentRegistry splits it on commas and
        // normalizes each part when matching a page, and keys entries by id plus this raw string.
        // So "shop,bank" and "bank,shop" are two separate entries.
        guiType = guiType == null ? "" : guiType.trim();
        label = label == null || label.isBlank() ? id : label.trim();
        description = description == null ? "" : description.trim();
        section = section == null || section.isBlank() ? "OTHER" : section.trim();
        defaultElement = defaultElement == null ? new JsonObject() : defaultElement.deepCopy();
        // Sorted by order, e.g. orders 30, 10, 20 become 10, 20, 30. The sort is stable, so fields
        // with equal order keep the order they were given. List.copyOf stores an unmodifiable
        // list.
        List<GuiInspectorField> sorted = new ArrayList<>(inspectorFields == null ? List.of() : inspectorFields);
        sorted.sort(Comparator.comparingInt(GuiInspectorField::order));
        inspectorFields = List.copyOf(sorted);
    }

    /** Component ids are compared trimmed and lower-case. */
    public static String normalizeId(String id) {
        // For example " Cobble:Panel " becomes "cobble:panel". A null id becomes empty, which the
        // constructor then rejects.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public static Builder builder(String id, String guiType, String label) {
        return new Builder(id, guiType, label);
    }

    public static final class Builder {
        private final String id;
        private final String guiType;
        private final String label;
        private String description = "";
        /**
         * A component that never calls sortOrder gets 1000, so it follows any component given a
         * smaller order within its section.
         */
        private int sortOrder = 1000;
        private String section = "OTHER";
        private JsonObject defaultElement = new JsonObject();
        private List<GuiInspectorField> inspectorFields = List.of();
        private boolean singleton;
        private boolean buttonLike;

        private Builder(String id, String guiType, String label) {
            this.id = id;
            this.guiType = guiType;
            this.label = label;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder section(String section) {
            this.section = section;
            return this;
        }

        public Builder defaultElement(JsonObject defaultElement) {
            this.defaultElement = defaultElement;
            return this;
        }

        public Builder inspectorFields(List<GuiInspectorField> inspectorFields) {
            this.inspectorFields = inspectorFields;
            return this;
        }

        public Builder singleton(boolean singleton) {
            this.singleton = singleton;
            return this;
        }

        public Builder buttonLike(boolean buttonLike) {
            this.buttonLike = buttonLike;
            return this;
        }

        public GuiComponentType build() {
            return new GuiComponentType(this.id, this.guiType, this.label, this.description, this.sortOrder,
                    this.section, this.defaultElement, this.inspectorFields, this.singleton, this.buttonLike);
        }
    }
}
