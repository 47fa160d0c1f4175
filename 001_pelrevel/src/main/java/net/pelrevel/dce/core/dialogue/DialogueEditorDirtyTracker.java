package net.pelrevel.dce.core.dialogue;

/**
 * Dirty detection for the Dialogue editors.
 *
 * <p>A document counts as dirty when its compact JSON snapshot differs from the saved snapshot.</p>
 */
public final class DialogueEditorDirtyTracker {

	private DialogueEditorDirtyTracker() {
	}

	public static String snapshot(DialogueDocument document) {
		if (document == null) return "";
		// clamp() runs before serialising, so anything clamp would change is not reported as an
		// edit. It also changes the document itself.
		document.clamp();
		return document.toCompactJson();
	}

	public static String savedOrCurrent(String savedSnapshot, DialogueDocument document) {
		// A null or blank baseline is taken from the document as it is now, so a document without
		// one starts clean.
		return savedSnapshot == null || savedSnapshot.isBlank() ? snapshot(document) : savedSnapshot;
	}

	public static boolean isDirty(String savedSnapshot, String currentSnapshot) {
		// Null counts as "", so two null snapshots are not dirty.
		String saved = savedSnapshot == null ? "" : savedSnapshot;
		String current = currentSnapshot == null ? "" : currentSnapshot;
		return !current.equals(saved);
	}
}
