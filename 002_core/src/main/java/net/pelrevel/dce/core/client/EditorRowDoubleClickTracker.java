/*
 * Detects a double click on an editor row: a second click on the same non-blank id within
 * DOUBLE_CLICK_MILLIS returns true and resets the tracker, so a third click starts a new pair.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class EditorRowDoubleClickTracker {
	static final long DOUBLE_CLICK_MILLIS = 350L;

	private String editorId = "";
	private long clickedAtMillis;
	private boolean waitingForSecondClick;

	boolean click(String nextEditorId, long nowMillis) {
		String next = nextEditorId == null ? "" : nextEditorId;
		long elapsed = nowMillis - clickedAtMillis;
		// The elapsed >= 0 check rejects a click whose time is earlier than the stored one.
		boolean doubleClick = waitingForSecondClick
				&& next.equals(editorId)
				&& elapsed >= 0L
				&& elapsed <= DOUBLE_CLICK_MILLIS;
		if (doubleClick) {
			reset();
			return true;
		}
		editorId = next;
		clickedAtMillis = nowMillis;
		// A blank id never arms the wait, so two quick clicks on empty space never count as a
		// double click.
		waitingForSecondClick = !next.isBlank();
		return false;
	}

	void reset() {
		editorId = "";
		clickedAtMillis = 0L;
		waitingForSecondClick = false;
	}
}
