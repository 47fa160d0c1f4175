/*
 * Gives a control width of measured content plus padding, clamped between a minimum and a maximum.
 * The maximum is first limited to the available width and the minimum to that maximum, and each
 * bound is at least 1.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Pure width normalization for shared editor form controls. */
@Environment(EnvType.CLIENT)
final class EditorControlSizing {
	private EditorControlSizing() {
	}

	static int boundedContentWidth(
		int measuredContentWidth,
		int horizontalPadding,
		int minimumWidth,
		int maximumWidth,
		int availableWidth
	) {
		int safeAvailable = Math.max(1, availableWidth);
		// Limiting max to the available width and min to max keeps the final clamp from inverting
		// when the minimum is larger than the space.
		int safeMaximum = Math.max(1, Math.min(maximumWidth, safeAvailable));
		int safeMinimum = Math.max(1, Math.min(minimumWidth, safeMaximum));
		int desired = Math.max(0, measuredContentWidth) + Math.max(0, horizontalPadding);
		// Example: measured 90, padding 12, min 40, max 120, available 100 gives a maximum of 100
		// and a desired 102, so the result is 100.
		return Math.max(safeMinimum, Math.min(safeMaximum, desired));
	}
}
