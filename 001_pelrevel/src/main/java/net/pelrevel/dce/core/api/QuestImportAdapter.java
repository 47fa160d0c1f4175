package net.pelrevel.dce.core.api;

import java.util.List;
import java.util.Set;

import net.pelrevel.dce.core.quest.QuestImportPreview;

/**
 * Converts quests of another quest system into quest packs. The quest editor lists what an
 * adapter offers and previews the conversion before anything is written.
 */
public interface QuestImportAdapter {
    /** Adapter id the editor asks for. */
    String id();

    /** Name shown to the user, e.g. the other mod's name. */
    String label();

    /** Whether the source system is installed on this server. */
    boolean available();

    /** The quests that can be imported. */
    List<QuestImportEntry> entries();

    /** Preview of importing everything. */
    QuestImportPreview preview();

    /** Preview of importing only the entries with these ids. */
    QuestImportPreview preview(Set<String> selectedIds);
}
