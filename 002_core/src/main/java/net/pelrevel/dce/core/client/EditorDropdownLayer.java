/*
 * Holds at most one inline dropdown for the whole client in static fields, bound to the screen
 * that opened it. Screens pass themselves to each render or input call, and each call goes through
 * active(). Click and drag positions are divided by the scale saved at open, while wheel and key
 * values pass through as given. Input methods return true whenever the dropdown is active for that
 * screen, so callers treat the event as consumed.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class EditorDropdownLayer {
	private static Screen owner;
	private static EditorInlineDropdown dropdown;
	private static double scale;
	private static int screenWidth;
	private static int screenHeight;

	static void open(Screen screen, Font font, Button anchor,
			List<EditorInlineDropdown.Option> options, String selected, int width, int height,
			double editorScale, Consumer<String> apply) {
		// The old dropdown is cleared first, so a null anchor or empty options leave nothing open.
		clear();
		if (anchor == null || options.isEmpty()) return;
		owner = screen;
		scale = editorScale;
		// The screen size is saved here so active() can spot a resize.
		screenWidth = screen.width;
		screenHeight = screen.height;
		dropdown = new EditorInlineDropdown(font, anchor, options, selected, width, height,
				apply, EditorDropdownLayer::clear);
	}

	static void openChecks(Screen screen, Font font, Button anchor,
			List<EditorInlineDropdown.Option> options, Predicate<String> checked, int width, int height,
			double editorScale, Consumer<String> apply) {
		clear();
		if (anchor == null || options.isEmpty()) return;
		owner = screen;
		scale = editorScale;
		screenWidth = screen.width;
		screenHeight = screen.height;
		// The checks variant passes an empty selection plus a checked predicate.
		dropdown = new EditorInlineDropdown(font, anchor, options, "", width, height,
				apply, EditorDropdownLayer::clear, checked);
	}

	/**
	 * The dropdown is dropped once its owner's width or height no longer match the
	 * values saved at open. Any screen other than owner sees no dropdown.
	 */
	private static boolean active(Screen screen) {
		if (owner != null && (owner.width != screenWidth || owner.height != screenHeight)) clear();
		return owner == screen && dropdown != null;
	}

	static boolean isOpen(Screen screen) {
		return active(screen);
	}

	static void close(Screen screen) {
		// Only the owner can close; calls from other screens are ignored.
		if (owner == screen) clear();
	}

	private static void clear() {
		owner = null;
		dropdown = null;
	}

	static void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
		if (active(screen)) dropdown.render(graphics, mouseX, mouseY);
	}

	static boolean click(Screen screen, double x, double y, int button) {
		if (!active(screen)) return false;
		// Only click and drag positions are scaled; release, wheel and key calls carry none.
		dropdown.click(x / scale, y / scale, button);
		return true;
	}

	static boolean drag(Screen screen, double y) {
		if (!active(screen)) return false;
		dropdown.drag(y / scale);
		return true;
	}

	static boolean release(Screen screen) {
		if (!active(screen)) return false;
		dropdown.release();
		return true;
	}

	static boolean wheel(Screen screen, double vertical) {
		if (!active(screen)) return false;
		dropdown.scroll(vertical);
		return true;
	}

	static boolean key(Screen screen, int key) {
		if (!active(screen)) return false;
		dropdown.key(key);
		return true;
	}

	static boolean character(Screen screen) {
		// Typed characters are swallowed while open and never reach the dropdown.
		return active(screen);
	}
}
