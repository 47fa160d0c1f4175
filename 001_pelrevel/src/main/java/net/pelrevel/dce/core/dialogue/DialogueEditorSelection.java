package net.pelrevel.dce.core.dialogue;

/**
 * Complete, immutable editor selection.
 *
 * <p>Every list/group in the editor has its own index; negative values are raised to 0.</p>
 */
public record DialogueEditorSelection(
		int page,
		int nodeListOffset,
		int nodeConditionIndex,
		int routeIndex,
		int routeConditionIndex,
		int choiceIndex,
		int choiceConditionIndex,
		int actionIndex,
		int pageScroll,
		boolean choicesFolded,
		boolean conditionsFolded,
		boolean actionsFolded
) {
	/**
	 * Only lower bounds are enforced here. Upper bounds depend on list sizes this record does not
	 * hold, so readers clamp with clampIndex.
	 */
	public DialogueEditorSelection {
		page = Math.max(0, page);
		nodeListOffset = Math.max(0, nodeListOffset);
		nodeConditionIndex = Math.max(0, nodeConditionIndex);
		routeIndex = Math.max(0, routeIndex);
		routeConditionIndex = Math.max(0, routeConditionIndex);
		choiceIndex = Math.max(0, choiceIndex);
		choiceConditionIndex = Math.max(0, choiceConditionIndex);
		actionIndex = Math.max(0, actionIndex);
		pageScroll = Math.max(0, pageScroll);
	}

	public static DialogueEditorSelection empty() {
		return new DialogueEditorSelection(0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false);
	}

	/** Resets detail-only cursors while preserving the user's page, scroll, and fold choices. */
	public DialogueEditorSelection resetNested() {
		// Keeps the page, node list offset, scroll and folds, and zeroes the six nested cursors.
		return new DialogueEditorSelection(page, nodeListOffset, 0, 0, 0, 0, 0, 0, pageScroll, choicesFolded, conditionsFolded, actionsFolded);
	}

	public DialogueEditorSelection withPage(int newPage) {
		return new DialogueEditorSelection(newPage, nodeListOffset, nodeConditionIndex, routeIndex, routeConditionIndex, choiceIndex, choiceConditionIndex, actionIndex, pageScroll, choicesFolded, conditionsFolded, actionsFolded);
	}

	/** Clamps one index to a possibly empty array, returning 0 for empty or invalid sizes. */
	public static int clampIndex(int index, int size) {
		if (size <= 0) return 0;
		// Example: size 4 turns index 9 into 3 and -2 into 0. Size 0 gives 0 even though no slot
		// exists.
		return Math.max(0, Math.min(index, size - 1));
	}
}
