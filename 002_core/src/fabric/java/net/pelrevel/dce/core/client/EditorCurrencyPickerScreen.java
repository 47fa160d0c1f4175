/*
 * Modal screen for picking one currency id, which it hands to selectionHandler before returning to
 * owner. The first method_25426 asks the pipeline for the "currency_index" kind.
 * receiveServerJsonData loads the reply into the catalog, and a failed load result marks the
 * screen failed. filter() narrows the catalog by query and systemsOnly, keeps selectedId on a
 * listed entry, then refreshes rows and controls. Drawing and input share a coordinate space
 * scaled from a 960 by 540 editor size, so every mouse handler divides by scale().
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyPickerCatalog;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class EditorCurrencyPickerScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
	private final class_437 owner;
	private final java.util.function.Consumer<String> selectionHandler;
	private final EditorJsonPipeline pipeline;
	private final CurrencyPickerCatalog catalog = new CurrencyPickerCatalog();
	private final EditorLabelList rows = new EditorLabelList().wrapped(true);
	private List<CurrencyDefinition> results = List.of();
	/**
	 * Empty means no selection; once loading is over, filter() swaps an id missing from results
	 * for the first result's id.
	 */
	private String selectedId;
	/**
	 * True lists only entries whose isCurrencySystem() is true, false lists only the others;
	 * openSystems sets it before the screen is shown.
	 */
	private boolean systemsOnly;
	private String query = "";
	/**
	 * Makes sure the index is requested once, however often method_25426 runs.
	 */
	private boolean requested;
	private boolean loading = true;
	private boolean failed;
	private EditorTextField search;
	private class_4185 applyButton;
	private class_4185 listFocus;

	private EditorCurrencyPickerScreen(class_437 owner, String initialId, Boolean serverJson,
			java.util.function.Consumer<String> selectionHandler) {
		super(text("title"));
		this.owner = owner;
		// A null id becomes empty and whitespace is trimmed, so it can match catalog ids.
		this.selectedId = initialId == null ? "" : initialId.trim();
		this.selectionHandler = selectionHandler;
		// A null serverJson takes forEditor with -1; otherwise the given storage mode chooses the
		// pipeline.
		this.pipeline = serverJson == null
				? EditorJsonPipeline.forEditor(-1, this)
				: EditorJsonPipeline.forStorageMode(serverJson, this);
	}

	public static void open(class_437 owner, String initialId, Boolean serverJson, java.util.function.Consumer<String> selectionHandler) {
		class_310.method_1551().method_1507(new EditorCurrencyPickerScreen(owner, initialId, serverJson, selectionHandler));
	}

	public static void openSystems(class_437 owner, String initialId, Boolean serverJson,
			java.util.function.Consumer<String> selectionHandler) {
		var screen = new EditorCurrencyPickerScreen(owner, initialId, serverJson, selectionHandler);
		screen.systemsOnly = true;
		class_310.method_1551().method_1507(screen);
	}

	@Override
	public void method_49589() {
	}

	@Override
	protected void method_25426() {
		// Widgets are rebuilt on every call, which is why query is written back into the new
		// search field.
		method_37067();
		var bounds = layout();
		search = method_37063(new EditorTextField(
				field_22793, bounds.searchX(), bounds.searchY(),
				bounds.searchWidth(), bounds.searchHeight(),
				text("search")));
		search.limit(128);
		search.value(query);
		search.placeholder(text("search"));
		// Each edit stores the query and resets the row list before filtering again.
		search.responder(value -> {
			query = value;
			rows.reset();
			filter();
		});
		// Spans the list area so the list can hold keyboard focus; pressing it confirms the
		// selection, and method_25404 checks its focus.
		listFocus = method_37063(new InvisibleButton(
				bounds.listX(), bounds.listY(), bounds.listWidth(), bounds.listHeight(),
				button -> choose()));
		applyButton = method_37063(ShopEditorControls.create(
				bounds.primaryX(), bounds.footerY(), bounds.primaryWidth(),
				DochiGameEditorText.translate("dochi.currency_picker.select"),
				ShopEditorControls.Kind.ACTION, () -> false, button -> choose()));
		method_37063(ShopEditorControls.create(
				bounds.cancelX(), bounds.footerY(), bounds.cancelWidth(),
				DochiGameEditorText.translate("dochi.controls.cancel"),
				ShopEditorControls.Kind.ACTION, () -> false, button -> method_25419()));
		// May run before any index has arrived; selectedId survives because loading is still true.
		filter();
		if (!requested) {
			requested = true;
			pipeline.requestLoad("currency_index", "");
		}
	}

	private void filter() {
		results = catalog.filter(query, EditorCurrencyPickerScreen::name).stream()
				.filter(value -> value.isCurrencySystem() == systemsOnly)
				.toList();
		// While loading, the initial id is kept even if absent. Afterwards, with initial id "x"
		// and results [a, b], selection becomes a; empty results give "".
		if (!loading && results.stream().noneMatch(value -> value.id().equals(selectedId))) {
			selectedId = results.isEmpty() ? "" : results.get(0).id();
		}
		rows.entries(results.stream()
				.map(value -> List.of(
						DochiGameEditorText.literal(name(value)),
						DochiGameEditorText.literal(value.id())))
				.toList());
		updateControls();
	}

	private void updateControls() {
		// Both controls are enabled only after a successful load while selectedId is among
		// results.
		boolean valid = !loading && !failed
				&& results.stream().anyMatch(value -> value.id().equals(selectedId));
		// The null checks cover calls made before method_25426 has created the widgets.
		if (applyButton != null) applyButton.field_22763 = valid;
		if (listFocus != null) {
			listFocus.field_22763 = valid;
			// The focus button's message holds "name · id" for the selection, or an empty string.
			var selected = results.stream()
					.filter(value -> value.id().equals(selectedId))
					.map(value -> name(value) + " \u00b7 " + value.id())
					.findFirst()
					.orElse("");
			listFocus.method_25355(DochiGameEditorText.translatable("dochi.currency_picker.selection", selected));
		}
	}

	private void choose() {
		// Repeats the validity test, so choose never passes an unlisted id whatever triggers it.
		if (loading || failed || results.stream().noneMatch(value -> value.id().equals(selectedId))) {
			return;
		}
		selectionHandler.accept(selectedId);
		method_25419();
	}

	@Override
	public void receiveServerJsonData(String requestedKind, String id, String json) {
		// Replies of any other kind are ignored.
		if (!"currency_index".equals(requestedKind)) return;
		catalog.replaceServerIndex(json);
		loading = false;
		failed = false;
		filter();
		// bounds() runs before reveal so the list has its area when it scrolls to the selected
		// row.
		bounds();
		rows.reveal(selectedIndex());
	}

	@Override
	public void receiveServerJsonLoadResult(long requestId, String requestedKind, String path,
			boolean success, String json, String message) {
		// Only a failed currency_index load changes state; a success is handled by
		// receiveServerJsonData.
		if ("currency_index".equals(requestedKind) && !success) {
			loading = false;
			failed = true;
			updateControls();
		}
	}

	private void bounds() {
		var layout = layout();
		rows.bounds(field_22793, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
	}

	/**
	 * Returns -1 when selectedId is not among results.
	 */
	private int selectedIndex() {
		for (int index = 0; index < results.size(); index++) {
			if (results.get(index).id().equals(selectedId)) return index;
		}
		return -1;
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		// The owner is drawn behind the modal with the mouse far off screen, so nothing on it
		// reacts to the pointer.
		if (owner != null) owner.method_25394(graphics, -10000, -10000, delta);
		double scale = scale();
		graphics.method_51448().method_22903();
		graphics.method_51448().method_22905((float) scale, (float) scale, 1);
		try {
			// The mouse is divided by the same scale as the drawing, so hit tests line up; at
			// scale 2, x 300 becomes 150.
			int scaledMouseX = (int) Math.round(mouseX / scale);
			int scaledMouseY = (int) Math.round(mouseY / scale);
			EditorFlyoutUi.renderModal(graphics, editorWidth(), editorHeight(), () -> {}, () -> {
				var layout = layout();
				EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
				EditorLabelUi.draw(graphics, field_22793, field_22785, layout.titleX(), layout.titleY(),
						layout.extensionWidth(), 0xffa7ff70, false);
				var state = text(loading ? "loading" : failed ? "failed" : pipeline.serverAuthoritative() ? "server" : "local");
				EditorLabelUi.draw(graphics, field_22793, state, layout.extensionX(), layout.extensionY(),
						layout.extensionWidth(), 0xff9ba9ba, false);
				// Bounds are recomputed every frame so the list follows size changes.
				bounds();
				rows.draw(graphics, field_22793, selectedIndex(), scaledMouseX, scaledMouseY);
				// The empty message shows only after a successful load with no results.
				if (!loading && !failed && results.isEmpty()) {
					EditorLabelUi.draw(graphics, field_22793, text("empty"), layout.listX() + 8,
							layout.listY() + 10, layout.listWidth() - 16, 0xff9ba9ba, false);
				}
				super.method_25394(graphics, scaledMouseX, scaledMouseY, delta);
			});
		} finally {
			graphics.method_51452();
			graphics.method_51448().method_22909();
		}
	}

	@Override
	public boolean method_25402(double x, double y, int button) {
		x /= scale();
		y /= scale();
		bounds();
		// The list handles its own clicks first, then a left click on a row selects it and focuses
		// listFocus so arrow keys work.
		if (rows.mouseClicked(x, y, button)) return true;
		int row = rows.at(x, y);
		if (button == 0 && row >= 0 && row < results.size()) {
			selectedId = results.get(row).id();
			method_25395(listFocus);
			updateControls();
			return true;
		}
		var layout = layout();
		// Clicks in the list area that miss a row are consumed and never reach widgets below.
		if (x >= layout.listX() && x < layout.listX() + layout.listWidth()
				&& y >= layout.listY() && y < layout.listY() + layout.listHeight()) return true;
		return super.method_25402(x, y, button);
	}

	@Override
	public boolean method_25401(double x, double y, double horizontal, double vertical) {
		bounds();
		return rows.wheel(x / scale(), y / scale(), vertical);
	}

	@Override
	public boolean method_25403(double x, double y, int button, double dx, double dy) {
		// Drag deltas are scaled as well as positions, so widgets move in editor units.
		if (rows.mouseDragged(x / scale(), y / scale(), button)) return true;
		return super.method_25403(x / scale(), y / scale(), button, dx / scale(), dy / scale());
	}

	@Override
	public boolean method_25406(double x, double y, int button) {
		// The list sees every release before super; the event counts as used if either took it.
		boolean used = rows.mouseReleased(button);
		return super.method_25406(x / scale(), y / scale(), button) || used;
	}

	@Override
	public boolean method_25404(int key, int scan, int modifiers) {
		// Key 256 is the GLFW escape code; it closes back to owner.
		if (key == 256) {
			method_25419();
			return true;
		}
		// Arrow, Home and End only move the selection while listFocus is focused and results
		// exist.
		if (listFocus != null && listFocus.method_25370() && !results.isEmpty()) {
			int current = selectedIndex();
			int next = switch (key) {
				case GLFW.GLFW_KEY_UP -> current - 1;
				case GLFW.GLFW_KEY_DOWN -> current + 1;
				case GLFW.GLFW_KEY_HOME -> 0;
				case GLFW.GLFW_KEY_END -> results.size() - 1;
				// -2 marks other keys, since -1 is a real result of UP at index 0 or DOWN with no
				// selection... wait, DOWN from -1 gives 0.
				default -> -2;
			};
			if (next != -2) {
				// Clamping keeps the index in range: UP at 0 gives -1, clamped to 0; END with 5
				// results gives 4; DOWN with no selection gives 0.
				int clamped = Math.max(0, Math.min(results.size() - 1, next));
				selectedId = results.get(clamped).id();
				rows.reveal(clamped);
				updateControls();
				return true;
			}
		}
		return super.method_25404(key, scan, modifiers);
	}

	@Override
	public void method_25419() {
		class_310.method_1551().method_1507(owner);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private double scale() {
		// The scale compares the screen size with a 960 by 540 editor.
		return EditorScale.renderScale(field_22789, field_22790, 960, 540);
	}

	private int editorWidth() {
		return EditorScale.editorWidth(field_22789, scale(), 960);
	}

	private int editorHeight() {
		return EditorScale.editorHeight(field_22790, scale(), 540);
	}

	private EditorFlyoutUi.LoadLayout layout() {
		return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
	}

	private static class_2561 text(String key) {
		// Every key shares the "dochi.currency_picker." prefix.
		return DochiGameEditorText.translatable("dochi.currency_picker." + key);
	}

	private static String name(CurrencyDefinition currency) {
		// The name is either used as written or treated as a translation key, as
		// nameTranslationKey() decides.
		return currency.nameTranslationKey()
				? DochiGameEditorText.translatable(currency.name()).getString()
				: currency.name();
	}
}
