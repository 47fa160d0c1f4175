package net.pelrevel.dce.core.api;

/** One quest an import adapter can bring in, as the import catalog lists it. */
public record QuestImportEntry(String id, String category, String title, String description) {
    public QuestImportEntry {
        id = id == null ? "" : id.trim();
        category = category == null ? "" : category.trim();
        title = title == null ? "" : title;
        description = description == null ? "" : description;
    }
}
