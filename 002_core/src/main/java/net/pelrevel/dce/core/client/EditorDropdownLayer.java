package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Holds at most one dropdown for the whole client, in static fields. Opening always clears the
 * previous one first, even when the call then returns early for a null anchor or empty options.
 */
@Environment(EnvType.CLIENT)
final class EditorDropdownLayer {
	private static class_437 owner;
	private static EditorInlineDropdown dropdown;
	private static double scale;
	private static int screenWidth;
	private static int screenHeight;

	static void open(class_437 screen, class_327 font, class_4185 anchor,
			List<EditorInlineDropdown.Option> options, String selected, int width, int height,
			double editorScale, Consumer<String> apply) {
		clear();
		if (anchor == null || options.isEmpty()) return;
		owner = screen;
		scale = editorScale;
		screenWidth = screen.field_22789;
		screenHeight = screen.field_22790;
		dropdown = new EditorInlineDropdown(font, anchor, options, selected, width, height,
				apply, EditorDropdownLayer::clear);
	}

	static void openChecks(class_437 screen, class_327 font, class_4185 anchor,
			List<EditorInlineDropdown.Option> options, Predicate<String> checked, int width, int height,
			double editorScale, Consumer<String> apply) {
		clear();
		if (anchor == null || options.isEmpty()) return;
		owner = screen;
		scale = editorScale;
		screenWidth = screen.field_22789;
		screenHeight = screen.field_22790;
		dropdown = new EditorInlineDropdown(font, anchor, options, "", width, height,
				apply, EditorDropdownLayer::clear, checked);
	}

	/**
	 * The dropdown is dropped once its owner's field_22789 or field_22790 no longer match the
	 * values saved at open. Any screen other than owner sees no dropdown.
	 */
	private static boolean active(class_437 screen) {
		if (owner != null && (owner.field_22789 != screenWidth || owner.field_22790 != screenHeight)) clear();
		return owner == screen && dropdown != null;
	}

	static boolean isOpen(class_437 screen) {
		return active(screen);
	}

	static void close(class_437 screen) {
		if (owner == screen) clear();
	}

	private static void clear() {
		owner = null;
		dropdown = null;
	}

	static void render(class_437 screen, class_332 graphics, int mouseX, int mouseY) {
		if (active(screen)) dropdown.render(graphics, mouseX, mouseY);
	}

	/**
	 * While a dropdown is active, these methods report the input as consumed. Clicks and drags are
	 * divided by the scale saved at open; wheel and key values are passed through unchanged.
	 */
	static boolean click(class_437 screen, double x, double y, int button) {
		if (!active(screen)) return false;
		dropdown.click(x / scale, y / scale, button);
		return true;
	}

	static boolean drag(class_437 screen, double y) {
		if (!active(screen)) return false;
		dropdown.drag(y / scale);
		return true;
	}

	static boolean release(class_437 screen) {
		if (!active(screen)) return false;
		dropdown.release();
		return true;
	}

	static boolean wheel(class_437 screen, double vertical) {
		if (!active(screen)) return false;
		dropdown.scroll(vertical);
		return true;
	}

	static boolean key(class_437 screen, int key) {
		if (!active(screen)) return false;
		dropdown.key(key);
		return true;
	}

	/**
	 * Character input is not forwarded but still counts as consumed while the dropdown is active.
	 */
	static boolean character(class_437 screen) {
		return active(screen);
	}
}
