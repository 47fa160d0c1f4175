package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.cobblenpc.BattlePresentationTimelineGeometry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
	private final List<BattlePresentationData.Element> elements = new ArrayList<>();
	private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
	private BattlePresentationData data;
	private int playhead;
	private boolean playing;
	private LabelFlowLayout.Rows timelineRows = new LabelFlowLayout.Rows(List.of(), 2);
	private int jsonScroll;
	private int layerScroll;
	private int timelineScroll;
	private int imageScroll;
	private String regionCaptureStatus = "";
	private boolean regionCaptureError;
	private InspectorMode inspectorMode = InspectorMode.ELEMENT;
	private ActorTarget actorTarget = ActorTarget.OPPONENT;
	private int actorSlot = -1;
	private BattlePresentationData previewData;
	private boolean timelineIntroPlayed;
	private boolean draggingCanvas;
	private boolean resizingCanvas;
	private boolean rotatingCanvas;
	private BattlePresentationRenderer.ElementGeometry resizeGeometry;
	private BattlePresentationRenderer.ElementGeometry rotationGeometry;
	private boolean draggingPlayhead;
	private float scrubTick;
	private ScrollDragTarget scrollDragTarget = ScrollDragTarget.NONE;
	private int scrollGrabOffset;
	private float dragStageX;
	private float dragStageY;

	private enum ScrollDragTarget {
		NONE,
		LAYERS,
		TIMELINE,
		LOAD,
		IMAGE
	}

	private enum InspectorMode {
		ELEMENT("element"),
		ACTORS("actors"),
		BACKGROUND("background"),
		REGION("region"),
		PARTICLES("particles"),
		AUDIO("audio");

		final String key;

		InspectorMode(String key) {
			this.key = key;
		}
	}

	private enum ActorTarget {
		PLAYER("player"),
		OPPONENT("opponent");

		final String key;

		ActorTarget(String key) {
			this.key = key;
		}
	}

	private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH,
			int inspectorX, int inspectorW, int timelineY, int timelineH) {}

	private record ElementHit(int index, BattlePresentationRenderer.ElementGeometry geometry) {}

	private record Modal(int x, int y, int width, int height) {}

	private float[] editorToStage(double ex, double ey, Layout l) {
		// The preview rectangle (stageX + 8, y 78, stageW - 16, stageH - 28) is repeated in
		// elementGeometry, actorBounds, actorAt and drawActorSelection. Change it everywhere at
		// once or hit tests drift away from what is drawn.
		BattlePresentationRenderer.StagePoint point = BattlePresentationRenderer.stagePoint(currentData(), ex, ey,
				l.stageX() + 8, 78, l.stageW() - 16, l.stageH() - 28);
		return new float[] {point.x(), point.y()};
	}

	private BattlePresentationRenderer.ElementGeometry elementGeometry(int index, Layout layout) {
		// Returns null for an index out of range. Every caller checks for null.
		if (index < 0 || index >= elements.size()) {
			return null;
		}
		return BattlePresentationRenderer.elementGeometry(currentData(), elements.get(index), timelineTick(),
				layout.stageX() + 8, 78, layout.stageW() - 16, layout.stageH() - 28);
	}

	private ElementHit elementAt(double mouseX, double mouseY, Layout layout) {
		ElementHit best = null;
		for (int index = 0; index < elements.size(); index++) {
			BattlePresentationData.Element element = elements.get(index);
			// Elements that are effectively transparent at the current tick cannot be picked, even
			// though they stay in the list.
			if (BattlePresentationRenderer.elementAlpha(element, timelineTick()) <= 0.001F) {
				continue;
			}
			BattlePresentationRenderer.ElementGeometry geometry = elementGeometry(index, layout);
			if (geometry == null || !geometry.contains(mouseX, mouseY)) {
				continue;
			}
			// With >= a z tie goes to the later element in the list, so among equal z the last
			// listed element wins the click.
			if (best == null || element.z() >= elements.get(best.index()).z()) {
				best = new ElementHit(index, geometry);
			}
		}
		return best;
	}

	private BattlePresentationRenderer.ActorBounds actorBounds(ActorTarget target, Layout layout, Minecraft client) {
		BattlePresentationData.Actor actor = actorFor(target);
		Entity entity = actorEntity(target, client);
		return BattlePresentationRenderer.actorBounds(currentData(), actor.animation().at(actor, timelineTick()), entity,
				layout.stageX() + 8, 78, layout.stageW() - 16, layout.stageH() - 28);
	}

	private ActorTarget actorResizeHandleAt(double mouseX, double mouseY, Layout layout, Minecraft client) {
		if (inspectorMode != InspectorMode.ACTORS) {
			return null;
		}
		BattlePresentationRenderer.ActorBounds bounds = actorBounds(actorTarget, layout, client);
		if (bounds == null) {
			return null;
		}
		// The 14 by 14 handle box starts 10 left of the right edge and 4 above the top. For right
		// 100 and top 50 it covers x 90 to 104 and y 46 to 60.
		return inside(mouseX, mouseY, bounds.right() - 10, bounds.top() - 4, 14, 14) ? actorTarget : null;
	}

	private ActorTarget actorAt(double mouseX, double mouseY, Layout layout, Minecraft client) {
		// With a slot chosen, only the current actorTarget can be hit. A negative slot tests both
		// actors.
		if (actorSlot >= 0) {
			BattlePresentationRenderer.ActorBounds bounds = actorBounds(actorTarget, layout, client);
			return bounds != null && bounds.contains(mouseX, mouseY) ? actorTarget : null;
		}
		int previewX = layout.stageX() + 8;
		int previewY = 78;
		int previewW = layout.stageW() - 16;
		int previewH = layout.stageH() - 28;
		BattlePresentationData.Actor player = data.actors().player();
		BattlePresentationData.Actor opponent = data.actors().opponent();
		BattlePresentationRenderer.ActorBounds playerBounds = BattlePresentationRenderer.actorBounds(currentData(),
				player, client.player, previewX, previewY, previewW, previewH);
		BattlePresentationRenderer.ActorBounds opponentBounds = BattlePresentationRenderer.actorBounds(currentData(),
				opponent, previewOpponent(client), previewX, previewY, previewW, previewH);
		// The actor with the higher z is tested first, so it wins where the two overlap. On equal
		// z the player wins.
		if (player.z() >= opponent.z()) {
			if (playerBounds != null && playerBounds.contains(mouseX, mouseY)) {
				return ActorTarget.PLAYER;
			}
			if (opponentBounds != null && opponentBounds.contains(mouseX, mouseY)) {
				return ActorTarget.OPPONENT;
			}
		} else {
			if (opponentBounds != null && opponentBounds.contains(mouseX, mouseY)) {
				return ActorTarget.OPPONENT;
			}
			if (playerBounds != null && playerBounds.contains(mouseX, mouseY)) {
				return ActorTarget.PLAYER;
			}
		}
		return null;
	}

	private void drawActorSelection(GuiGraphics context, Layout layout, Minecraft client, int mouseX, int mouseY) {
		ActorTarget hovered = actorAt(mouseX, mouseY, layout, client);
		int previewX = layout.stageX() + 8;
		int previewY = 78;
		int previewW = layout.stageW() - 16;
		int previewH = layout.stageH() - 28;
		for (ActorTarget target : ActorTarget.values()) {
			boolean selected = inspectorMode == InspectorMode.ACTORS && actorTarget == target;
			if (!selected && hovered != target) {
				continue;
			}
			BattlePresentationData.Actor actor = actorFor(target);
			Entity entity = actorEntity(target, client);
			BattlePresentationRenderer.ActorBounds bounds = BattlePresentationRenderer.actorBounds(currentData(),
					actor.animation().at(actor, timelineTick()), entity, previewX, previewY, previewW, previewH);
			if (bounds != null) {
				context.renderOutline(bounds.left(), bounds.top(), bounds.right() - bounds.left(),
						bounds.bottom() - bounds.top(), selected ? 0xFFA7FF70 : 0xFF8DBBFF);
				if (selected) {
					context.fill(bounds.right() - 7, bounds.top(), bounds.right() + 1, bounds.top() + 8, 0xFFA7FF70);
				}
			}
		}
	}

	private void drawElementGuides(GuiGraphics context, Layout layout) {
		if (inspectorMode != InspectorMode.ELEMENT) {
			return;
		}
		for (int index = 0; index < elements.size(); index++) {
			boolean selected = elementSelection.isSelected(index, elements.size());
			// A selected element still gets its outline while transparent, so it can be found and
			// moved.
			if (!selected && BattlePresentationRenderer.elementAlpha(elements.get(index), timelineTick()) <= 0.001F) {
				continue;
			}
			BattlePresentationRenderer.ElementGeometry geometry = elementGeometry(index, layout);
			if (geometry != null) {
				// Selected elements get a solid outline, the others a dashed one.
				drawElementBoundary(context, geometry, selected ? 0xFFA7FF70 : 0x996A7689, !selected);
				if (selected) {
					// The resize handle is the local bottom-right corner, so it follows the
					// element's rotation.
					BattlePresentationRenderer.ScreenPoint resize = geometry.screenPoint(geometry.width() / 2f,
							geometry.height() / 2f);
					int hx = Math.round(resize.x());
					int hy = Math.round(resize.y());
					context.fill(hx - 3, hy - 3, hx + 4, hy + 4, 0xFFA7FF70);
				}
			}
		}
	}

	private static void drawElementBoundary(GuiGraphics context, BattlePresentationRenderer.ElementGeometry geometry, int color,
			boolean dashed) {
		BattlePresentationRenderer.ScreenPoint topLeft = geometry.screenPoint(-geometry.width() / 2f, -geometry.height() / 2f);
		BattlePresentationRenderer.ScreenPoint topRight = geometry.screenPoint(geometry.width() / 2f, -geometry.height() / 2f);
		BattlePresentationRenderer.ScreenPoint bottomRight = geometry.screenPoint(geometry.width() / 2f, geometry.height() / 2f);
		BattlePresentationRenderer.ScreenPoint bottomLeft = geometry.screenPoint(-geometry.width() / 2f, geometry.height() / 2f);
		drawBoundaryEdge(context, topLeft, topRight, color, dashed);
		drawBoundaryEdge(context, topRight, bottomRight, color, dashed);
		drawBoundaryEdge(context, bottomRight, bottomLeft, color, dashed);
		drawBoundaryEdge(context, bottomLeft, topLeft, color, dashed);
	}

	private static void drawBoundaryEdge(GuiGraphics context, BattlePresentationRenderer.ScreenPoint from,
			BattlePresentationRenderer.ScreenPoint to, int color, boolean dashed) {
		int x0 = Math.round(from.x());
		int y0 = Math.round(from.y());
		int x1 = Math.round(to.x());
		int y1 = Math.round(to.y());
		if (!dashed) {
			drawLine(context, x0, y0, x1, y1, color);
			return;
		}
		// This takes one step per pixel along the longer axis. Unlike drawLine, a zero-length
		// dashed edge draws nothing.
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		if (steps == 0) {
			return;
		}
		for (int i = 0; i <= steps; i++) {
			// dash pattern: 3 pixels drawn, 4 skipped
			if ((i % 7) >= 3) {
				continue;
			}
			float progress = i / (float) steps;
			int x = Math.round(x0 + (x1 - x0) * progress);
			int y = Math.round(y0 + (y1 - y0) * progress);
			context.fill(x, y, x + 1, y + 1, color);
		}
	}

	private void drawElementRotationHandle(GuiGraphics context, Layout layout) {
		if (inspectorMode != InspectorMode.ELEMENT || !hasElementSelection()) {
			return;
		}
		BattlePresentationRenderer.ElementGeometry geometry = elementGeometry(elementSelection.selectedIndex(), layout);
		if (geometry == null) {
			return;
		}
		BattlePresentationRenderer.ScreenPoint top = geometry.topCenterPoint();
		BattlePresentationRenderer.ScreenPoint handle = geometry.rotationHandlePoint();
		drawLine(context, Math.round(top.x()), Math.round(top.y()), Math.round(handle.x()), Math.round(handle.y()),
				0xFFA7FF70);
		int hx = Math.round(handle.x());
		int hy = Math.round(handle.y());
		// A dark fill under the outline keeps the handle readable over stage content.
		context.fill(hx - 4, hy - 4, hx + 5, hy + 5, 0xFF171D25);
		context.renderOutline(hx - 4, hy - 4, 9, 9, 0xFFA7FF70);
	}

	private static void drawLine(GuiGraphics context, int x0, int y0, int x1, int y1, int color) {
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		// A zero-length line still draws a single pixel.
		if (steps == 0) {
			context.fill(x0, y0, x0 + 1, y0 + 1, color);
			return;
		}
		for (int i = 0; i <= steps; i++) {
			int x = Math.round(x0 + (x1 - x0) * (i / (float) steps));
			int y = Math.round(y0 + (y1 - y0) * (i / (float) steps));
			context.fill(x, y, x + 1, y + 1, color);
		}
	}

	private BattlePresentationTimelineGeometry timelineGeometry(Layout layout) {
		// The width is at least 160, and the label column is a third of it, clamped to 128..184.
		// For stageW 616: total 600, label 184, track 600 - 184 - 5 - 3 = 408.
		int totalWidth = Math.max(160, layout.stageW() - 16);
		int labelWidth = clamp(totalWidth / 3, 128, 184);
		int labelX = layout.stageX() + 8;
		int scrollWidth = 5;
		int trackWidth = Math.max(24, totalWidth - labelWidth - scrollWidth - 3);
		int positionH = DrmLabelFlow.height(font, Component.literal(timelinePosition()), totalWidth);
		int hintH = DrmLabelFlow.height(font, tr("screen.cobble_npc.presentation.timeline.scrub_hint"),
				totalWidth);
		// The ruler sits below a 24 px header, a 12 px gap, the wrapped position text, 4 px, the
		// wrapped hint and 8 px. Longer translations push it down.
		int rulerY = layout.timelineY() + 24 + 12 + positionH + 4 + hintH + 8;
		int rulerH = Math.max(20, DrmLabelFlow.height(font, tr("screen.cobble_npc.presentation.timeline.tracks"),
				labelWidth - 12) + 10);
		return new BattlePresentationTimelineGeometry(labelX, labelWidth, labelX + labelWidth, trackWidth,
				rulerY, rulerH, rulerY + rulerH + 4, 20, labelX + totalWidth - scrollWidth);
	}

	/**
	 * scrubTick keeps the fractional tick for smooth scrubbing, while playhead is rounded. The
	 * intro counts as played only when the playhead is strictly past its start tick, so seeking
	 * back to or before the start re-arms it.
	 */
	private void seekPlayhead(double editorMouseX, BattlePresentationTimelineGeometry geometry) {
		scrubTick = geometry.xToTickExact(editorMouseX, data.durationTicks());
		playhead = Math.round(scrubTick);
		timelineIntroPlayed = playhead > data.audio().intro().startTick();
	}

	private float timelineTick() {
		// While the playhead is being dragged, the fractional scrub position drives rendering and
		// hit tests instead of the whole-tick playhead.
		return draggingPlayhead ? scrubTick : playhead;
	}

	private DrmEditorScrollBar.Metrics layerScrollMetrics(Layout layout) {
		int visible = visibleLayerRows();
		int x = layout.toolsX() + layout.toolsW() - 15;
		// Layer rows take 26 px each, minus the 4 px trailing gap, with an 18 px minimum. Five
		// visible rows give a 126 px track.
		return DrmEditorScrollBar.metrics(x, layerListY(), 5, Math.max(18, visible * 26 - 4),
				elements.size(), visible, layerScroll);
	}

	private DrmEditorScrollBar.Metrics timelineScrollMetrics(Layout layout) {
		// This runs before timelineRows is read, here and in selectElement.
		measureTimeline(layout);
		BattlePresentationTimelineGeometry geometry = timelineGeometry(layout);
		int h = timelineHeight(layout);
		return DrmEditorScrollBar.metrics(geometry.scrollX(), geometry.rowsY(), 5, h,
				timelineRows.totalHeight(), h, timelineScroll);
	}

	private DrmEditorScrollBar.Metrics modalScrollMetrics(Modal modal, int listY, int listHeight, int total,
			int visible, int scroll) {
		return DrmEditorScrollBar.metrics(modal.x() + modal.width() - 17, listY + 2, 5,
				Math.max(18, listHeight - 4), total, visible, scroll);
	}

	private void beginScrollDrag(ScrollDragTarget target, DrmEditorScrollBar.Metrics metrics, double mouseY) {
		scrollDragTarget = target;
		// A press on the thumb keeps the offset inside the thumb so it does not jump. A press
		// elsewhere centres the thumb on the cursor. Passing metrics.x() means only the vertical
		// position is tested.
		scrollGrabOffset = metrics.containsThumb(metrics.x(), mouseY)
				? (int) Math.round(mouseY) - metrics.thumbY()
				: metrics.thumbHeight() / 2;
		// Applying the drag at once makes a press on the empty track scroll straight to that spot.
		updateScrollDrag(mouseY);
	}

	private void updateScrollDrag(double mouseY) {
		DrmEditorScrollBar.Metrics metrics = switch (scrollDragTarget) {
			case NONE -> null;
			case LAYERS -> layerScrollMetrics(layout());
			case TIMELINE -> timelineScrollMetrics(layout());
			case LOAD -> {
				Modal modal = modal();
				// Rows are 22 px high and at least one is shown. A modal 330 high gives (330 -
				// 110) / 22 = 10 rows in a 220 px list. This matches the IMAGE case below.
				int visible = Math.max(1, (modal.height() - 110) / 22);
				yield modalScrollMetrics(modal, modal.y() + 68, visible * 22, filteredEntries().size(), visible, jsonScroll);
			}
			case IMAGE -> {
				Modal modal = modal();
				int visible = Math.max(1, (modal.height() - 110) / 22);
				yield modalScrollMetrics(modal, modal.y() + 68, visible * 22, filteredImageAssets().size(), visible,
						imageScroll);
			}
		};
		if (metrics == null) {
			return;
		}
		int value = DrmEditorScrollBar.scrollFromMouse(metrics, mouseY, scrollGrabOffset);
		switch (scrollDragTarget) {
			case LAYERS -> layerScroll = value;
			case TIMELINE -> timelineScroll = value;
			case LOAD -> jsonScroll = value;
			case IMAGE -> imageScroll = value;
			default -> {
			}
		}
	}

	private void selectElement(int index, boolean revealInTimeline) {
		elementSelection.select(index, elements.size());
		// With no selection there is nothing to reveal in the timeline.
		if (!hasElementSelection()) {
			return;
		}
		int selectedIndex = elementSelection.selectedIndex();
		if (!revealInTimeline) {
			return;
		}
		measureTimeline(layout());
		int currentScroll = timelineScroll;
		timelineScroll = timelineRows.reveal(selectedIndex, currentScroll, timelineHeight(layout()));
	}

	/**
	 * All drag modes and stored geometry are reset so a half-finished drag cannot continue on the
	 * next mouse event.
	 */
	private void clearCanvasSelection() {
		inspectorMode = InspectorMode.ELEMENT;
		elementSelection.clear();
		draggingCanvas = false;
		resizingCanvas = false;
		rotatingCanvas = false;
		resizeGeometry = null;
		rotationGeometry = null;
		dragStageX = 0;
		dragStageY = 0;
	}

	private String localizedElementType(String type) {
		// A null type is treated as empty. Null and unknown types fall back to the label key.
		String key = switch (type == null ? "" : type) {
			case "speed_lines" -> "speed_lines";
			case "color" -> "color";
			case "texture" -> "texture";
			case "vs_ribbon" -> "vs_ribbon";
			case "versus_mark" -> "versus_mark";
			case "iris_shutter" -> "iris_shutter";
			case "impact_burst" -> "impact_burst";
			case "aura_rings" -> "aura_rings";
			case "spotlight_fan" -> "spotlight_fan";
			case "raster_warp" -> "raster_warp";
			default -> "label";
		};
		return tr("screen.cobble_npc.presentation.timeline.type." + key).getString();
	}

	private static int timelineColor(String type) {
		// Null and unlisted types share the default track colour.
		return switch (type == null ? "" : type) {
			case "speed_lines" -> 0xFF286E78;
			case "color" -> 0xFF7A562F;
			case "texture" -> 0xFF654C79;
			case "impact_burst" -> 0xFF9B7535;
			default -> 0xFF29466B;
		};
	}

	/**
	 * previewData is a lazily built snapshot of the editor state. List.copyOf freezes the current
	 * elements, so every edit to elements must set previewData to null or the preview and hit
	 * tests keep showing the old list. List.copyOf also throws NullPointerException if the list
	 * holds a null.
	 */
	private BattlePresentationData currentData() {
		if (previewData == null) {
			previewData = new BattlePresentationData(6, data.id(), data.name(),
					data.durationTicks(), data.skippable(), data.stageWidth(), data.stageHeight(), data.fit(),
					data.stageBackground(), data.backgroundTransition(), data.actors(), data.audio(),
					List.copyOf(elements), data.type());
		}
		return previewData;
	}

	/**
	 * Gecko motion and audio preview are cleared before the data is swapped. restoreRegionSource
	 * runs only after data holds the new value. previewData is reset last, so the next currentData
	 * call rebuilds from the new elements.
	 */
	private void setData(BattlePresentationData value) {
		BattlePresentationGeckoMotion.clear();
		stopAudioPreview();
		regionCaptureStatus = "";
		regionCaptureError = false;
		data = value;
		restoreRegionSource();
		elements.clear();
		elements.addAll(value.elements());
		// Loading always tries to select the first element.
		elementSelection.select(0, elements.size());
		playhead = 0;
		layerScroll = 0;
		timelineScroll = 0;
		timelineIntroPlayed = false;
		playing = false;
		previewData = null;
	}

	private boolean hasElementSelection() {
		return elementSelection.hasSelection(elements.size());
	}

	/**
	 * This throws when nothing is selected. Callers must check hasElementSelection first.
	 */
	private BattlePresentationData.Element selected() {
		if (!hasElementSelection()) {
			throw new IllegalStateException("No presentation element selected");
		}
		return elements.get(elementSelection.selectedIndex());
	}

	private void replaceSelected(BattlePresentationData.Element value) {
		if (hasElementSelection()) {
			replaceElement(elementSelection.selectedIndex(), value);
		}
	}

	/**
	 * An index out of range is ignored, but the cached preview is still invalidated.
	 */
	private void replaceElement(int index, BattlePresentationData.Element value) {
		if (index >= 0 && index < elements.size()) {
			elements.set(index, value);
		}
		previewData = null;
	}

	/**
	 * This compares by reference, not equals, so two equal copies at different positions stay
	 * distinct.
	 */
	private static int indexOfIdentity(List<BattlePresentationData.Element> values, BattlePresentationData.Element target) {
		if (target == null) {
			return -1;
		}
		for (int index = 0; index < values.size(); index++) {
			if (values.get(index) == target) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Each with* helper copies every field through copyElement and replaces only the one named.
	 */
	private static BattlePresentationData.Element withEasing(BattlePresentationData.Element e, String easing) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(),
				e.imageFit(), e.imageCrop(), e.textStyles(), easing);
	}

	private static BattlePresentationData.Element withZ(BattlePresentationData.Element e, int z) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), z, e.image(), e.imageOpacity(), e.imageFit(),
				e.imageCrop(), e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withImageFit(BattlePresentationData.Element e, String fit) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(), fit,
				e.imageCrop(), e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withImage(BattlePresentationData.Element e, String image,
			LayoutCrop crop) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), image, e.imageOpacity(), e.imageFit(),
				crop, e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withImageCrop(BattlePresentationData.Element e, LayoutCrop crop) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(), e.imageFit(),
				crop, e.textStyles(), e.easing());
	}

	private static BattlePresentationData.Element withTextStyles(BattlePresentationData.Element e,
			List<BattlePresentationData.TextStyle> styles) {
		return copyElement(e, e.x(), e.y(), e.width(), e.height(), e.z(), e.image(), e.imageOpacity(), e.imageFit(),
				e.imageCrop(), styles, e.easing());
	}
}
