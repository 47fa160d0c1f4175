/*
 * Turns raw key events into save, undo and redo actions for editor screens. Each method returns
 * true only when it recognised its shortcut, so the caller can stop further key handling. Save
 * presses are throttled per owner through LAST_SAVE_NANOS, a weak map, so its entries don't keep
 * owners alive.
 */
package net.pelrevel.dce.core.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
public final class EditorShortcutController {
	private static final int KEY_S = 83;
	private static final int KEY_Y = 89;
	private static final int KEY_Z = 90;
	private static final int CONTROL_MODIFIER = 2;
	private static final int SHIFT_MODIFIER = 1;
	/**
	 * Presses less than 250 ms after the last run are consumed without running: runs at 0 ms,
	 * swallowed at 100 and 200, runs again at 300.
	 */
	private static final long REPEAT_GUARD_NANOS = 250_000_000L;
	private static final Map<Object, Long> LAST_SAVE_NANOS = new WeakHashMap<>();

	private EditorShortcutController() {
	}

	public static boolean save(Object owner, int keyCode, int modifiers, Runnable saveAction) {
		// Ctrl may come from the modifier bits or from Screen.hasControlDown(). Shift is not
		// checked, so Ctrl+Shift+S also saves.
		if (owner == null || saveAction == null || keyCode != KEY_S || (modifiers & CONTROL_MODIFIER) == 0 && !Screen.hasControlDown()) {
			return false;
		}
		long now = System.nanoTime();
		Long previous = LAST_SAVE_NANOS.get(owner);
		// Swallow repeated save presses within the guard window
		if (previous != null && now - previous < REPEAT_GUARD_NANOS) {
			return true;
		}
		LAST_SAVE_NANOS.put(owner, now);
		saveAction.run();
		return true;
	}

	public static boolean undo(Object owner, int keyCode, int modifiers, Runnable undoAction) {
		// Shift excludes undo so that Ctrl+Shift+Z reaches redo instead.
		if (owner == null || undoAction == null || keyCode != KEY_Z || !controlDown(modifiers) || (modifiers & SHIFT_MODIFIER) != 0) {
			return false;
		}
		undoAction.run();
		return true;
	}

	public static boolean redo(Object owner, int keyCode, int modifiers, Runnable redoAction) {
		// Ctrl+Y, with or without Shift, and Ctrl+Shift+Z both count as redo.
		boolean redoKey = keyCode == KEY_Y || (keyCode == KEY_Z && (modifiers & SHIFT_MODIFIER) != 0);
		if (owner == null || redoAction == null || !redoKey || !controlDown(modifiers)) {
			return false;
		}
		redoAction.run();
		return true;
	}

	private static boolean controlDown(int modifiers) {
		return (modifiers & CONTROL_MODIFIER) != 0 || Screen.hasControlDown();
	}
}
