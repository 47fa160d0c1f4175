/*
 * A clickable button that draws nothing, plays a custom click sound, and reports a fixed rectangle
 * taken from the values it was built with.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.class_1144;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_8030;

@Environment(value = EnvType.CLIENT)
class InvisibleButton extends class_4185 {
	private final int invisibleX;
	private final int invisibleY;
	private final int invisibleWidth;
	private final int invisibleHeight;

	InvisibleButton(int x, int y, int width, int height, class_4185.class_4241 press) {
		super(x, y, width, height, DochiGameEditorText.literal(""), press, class_4185.field_40754);
		this.invisibleX = x;
		this.invisibleY = y;
		this.invisibleWidth = width;
		this.invisibleHeight = height;
	}

	/**
	 * Draws nothing, so only the base class's click handling remains.
	 */
	@Override
	protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
	}

	public void method_25354(class_1144 soundManager) {
		DrmUiSounds.playButtonClick(soundManager);
	}

	/**
	 * Built from the final fields, so the reported area keeps the constructor bounds even if the
	 * base position is changed later.
	 */
	public class_8030 method_48202() {
		return new class_8030(this.invisibleX, this.invisibleY, this.invisibleWidth, this.invisibleHeight);
	}
}
