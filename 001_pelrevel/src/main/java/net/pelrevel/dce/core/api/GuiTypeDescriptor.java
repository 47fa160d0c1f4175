/*
 * Holds one GUI type the maker can author, with each field normalized in the compact constructor.
 * The default layout is copied both when it is stored and when it is read. The Builder starts from
 * a 960 by 540 screen GUI stored under "gui" and collects raw values; build() passes them through
 * the same constructor, so a blank id fails only at build time.
 */
package net.pelrevel.dce.core.api;

import java.util.Locale;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.layout.LayoutSurfaceKind;

/**
 * A kind of GUI the GUI maker can author (a shop screen, a badge case...): its stage size, the
 * default file it starts from, where its files are stored and the layout a new file gets.
 */
public record GuiTypeDescriptor(String id, String title, String description, int sortOrder, String defaultId,
                                String defaultFileName, String storageKind, String displayRoot,
                                LayoutSurfaceKind surfaceKind, int defaultStageWidth, int defaultStageHeight,
                                boolean selectable, JsonObject defaultLayout) {
    public GuiTypeDescriptor {
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (id.isBlank()) throw new IllegalArgumentException("GUI type id is blank");
        title = title == null || title.isBlank() ? id : title.trim();
        description = description == null ? "" : description.trim();
        defaultId = defaultId == null ? "" : defaultId.trim();
        defaultFileName = defaultFileName == null ? "" : defaultFileName.trim();
        storageKind = storageKind == null || storageKind.isBlank() ? "gui" : storageKind.trim();
        // Falls back to storageKind after that field has been normalized. So storage(" badges ",
        // null) gives "badges" for both, and a null kind with no root gives "gui" for both.
        displayRoot = displayRoot == null || displayRoot.isBlank() ? storageKind : displayRoot.trim();
        surfaceKind = surfaceKind == null ? LayoutSurfaceKind.SCREEN_GUI : surfaceKind;
        // Clamped to at least 1, e.g. stage(0, -5) yields a 1 by 1 stage; no upper bound applies.
        defaultStageWidth = Math.max(1, defaultStageWidth);
        defaultStageHeight = Math.max(1, defaultStageHeight);
        // Copied so that later edits to the caller's object do not reach the descriptor.
        defaultLayout = defaultLayout == null ? new JsonObject() : defaultLayout.deepCopy();
    }

    /** A copy, so callers that edit the layout they get never change the registered default. */
    @Override
    public JsonObject defaultLayout() {
        return this.defaultLayout.deepCopy();
    }

    public static Builder builder(String id, String title) {
        return new Builder(id, title);
    }

    public static final class Builder {
        private final String id;
        private final String title;
        private String description = "";
        private int sortOrder = 1000;
        private String defaultId = "";
        private String defaultFileName = "";
        private String storageKind = "gui";
        private String displayRoot = "gui";
        private LayoutSurfaceKind surfaceKind = LayoutSurfaceKind.SCREEN_GUI;
        private int stageWidth = 960;
        private int stageHeight = 540;
        /**
         * No builder method changes this, so every built descriptor is selectable. A
         * non-selectable one has to use the record constructor.
         */
        private boolean selectable = true;
        private JsonObject defaultLayout = new JsonObject();

        private Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        /**
         * Neither value is checked here. The constructor trims them and keeps blanks as empty
         * strings, without throwing.
         */
        public Builder defaults(String defaultId, String defaultFileName) {
            this.defaultId = defaultId;
            this.defaultFileName = defaultFileName;
            return this;
        }

        /**
         * A null or blank displayRoot lets the constructor use the storage kind in place of this
         * builder's "gui" default.
         */
        public Builder storage(String storageKind, String displayRoot) {
            this.storageKind = storageKind;
            this.displayRoot = displayRoot;
            return this;
        }

        public Builder surface(LayoutSurfaceKind surfaceKind) {
            this.surfaceKind = surfaceKind;
            return this;
        }

        public Builder stage(int width, int height) {
            this.stageWidth = width;
            this.stageHeight = height;
            return this;
        }

        public Builder defaultLayout(JsonObject defaultLayout) {
            this.defaultLayout = defaultLayout;
            return this;
        }

        public GuiTypeDescriptor build() {
            return new GuiTypeDescriptor(this.id, this.title, this.description, this.sortOrder, this.defaultId,
                    this.defaultFileName, this.storageKind, this.displayRoot, this.surfaceKind, this.stageWidth,
                    this.stageHeight, this.selectable, this.defaultLayout);
        }
    }
}
