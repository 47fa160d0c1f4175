/*
 * Filters picker entries by Pokémon generation and type in a flyout panel placed beside a picker.
 * It works directly on the two sets passed to its constructor, which the caller owns and reads
 * through matches(). A search query narrows which options appear, and every toggle runs the
 * changed callback. The owning screen must call build() before render() or any input method, and
 * then forward drawing, clicks, wheel, drag, release and key events. Clicking outside the panel or
 * pressing Escape runs the close callback.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PokemonFilterFlyout {
	record Bounds(int x, int y, int width, int height) {
		/**
		 * Right and bottom edges are exclusive.
		 */
		boolean contains(double x, double y) { return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height; }
	}

	private final Set<String> types;
	private final Set<Integer> generations;
	private final DrmLabelList generationLabels = new DrmLabelList();
	private final DrmLabelList typeLabels = new DrmLabelList();
	private Bounds box;
	private Font font;
	private Screen owner;
	private EditBox search;
	private Button clear;
	/**
	 * No-op defaults keep the callbacks non-null before build() supplies the real ones.
	 */
	private Runnable changed = () -> {};
	private Runnable close = () -> {};
	private String query = "";
	private boolean species;

	PokemonFilterFlyout(Set<String> types, Set<Integer> generations) { this.types = types; this.generations = generations; }

	/**
	 * When the flyout is open and fits on neither side, picker and flyout are recentred together.
	 * With screen 800, picker 300 and preferred 300, neither side fits, so the result is
	 * (800-300-8-300)/2 = 96. The flyout then ends at 704, within the 784 limit.
	 */
	static int fitPickerX(int preferred, int pickerWidth, int screenWidth, boolean open) {
		int movement = Math.min(300, screenWidth - 32);
		if (!open || preferred + pickerWidth + 8 + movement <= screenWidth - 16 || preferred - movement - 8 >= 16) return preferred;
		return Math.max(16, (screenWidth - pickerWidth - 8 - movement) / 2);
	}

	void build(Screen owner, Font font, int screenWidth, int screenHeight, int pickerX, int pickerY, int pickerWidth, boolean species, Consumer<AbstractWidget> register, Runnable changed, Runnable close) {
		this.owner = owner; this.font = font; this.species = species; this.changed = changed; this.close = close;
		int width = Math.min(300, screenWidth - 32), height = Math.min(320, screenHeight - 86);
		int preferred = pickerX + pickerWidth + 8;
		// The panel goes right of the picker when it fits within a 16-pixel margin. Otherwise it
		// goes left of the picker, but never closer than 16 to the screen edge.
		int x = preferred + width <= screenWidth - 16 ? preferred : Math.max(16, pickerX - width - 8);
		// Starts 28 below the picker top, pulled up to fit above a 16-pixel bottom margin, but
		// never above 54.
		int y = Math.max(54, Math.min(pickerY + 28, screenHeight - height - 16));
		box = new Bounds(x, y, width, height);
		search = DrmEditorUi.textField(font, x + 12, y + 34, width - 24, 18, tr("screen.cobble_npc.trainer.picker.search"));
		search.setMaxLength(64); search.setHint(tr("screen.cobble_npc.trainer.picker.search")); search.setValue(query);
		// A new query changes which options exist, so both lists are reset and rebuilt.
		search.setResponder(value -> { query = value; generationLabels.reset(); typeLabels.reset(); configure(); });
		register.accept(search);
		clear = DrmEditorUi.contentButton(x + width - 82, y + height - 28, 70, 20, tr("screen.cobble_npc.trainer.filter.clear"), ignored -> {
			types.clear(); generations.clear(); generationLabels.reset(); typeLabels.reset(); changed.run();
		});
		register.accept(clear);
		// configure() runs before bind so the lists already hold entries and bounds.
		configure();
		generationLabels.bind(owner, register, tr("screen.cobble_npc.trainer.filter.generation_section"), this::toggleGeneration);
		typeLabels.bind(owner, register, tr("screen.cobble_npc.trainer.filter.type_section"), this::toggleType);
		owner.setFocused(search);
	}

	/**
	 * Clears only the query and list state; selected types and generations stay.
	 */
	void reset() { query = ""; generationLabels.reset(); typeLabels.reset(); }

	Component caption() {
		int count = types.size() + generations.size();
		// The count adds selected types and generations; for example, 2 types and 1 generation
		// show 3.
		return count == 0 ? tr("screen.cobble_npc.trainer.filter") : Component.translatable("screen.cobble_npc.trainer.filter.active", count);
	}

	boolean matches(boolean species, CobbleTrainerIndex.PickerEntry entry) {
		return PokemonPickerFilters.matches(species, entry, generations, types);
	}

	/**
	 * Options are kept when the normalized translated label contains the normalized query. A blank
	 * query keeps all of them.
	 */
	private List<Integer> generationOptions() {
		String search = CobbleTrainerIndex.normalize(query);
		return PokemonPickerFilters.generations(species).stream()
			.filter(generation -> search.isBlank() || CobbleTrainerIndex.normalize(Component.translatable("screen.cobble_npc.trainer.filter.generation", generation).getString()).contains(search)).toList();
	}

	private List<String> typeOptions() {
		String search = CobbleTrainerIndex.normalize(query);
		return PokemonPickerFilters.types(species).stream().filter(type -> search.isBlank() || CobbleTrainerIndex.normalize(CobbleTrainerIndex.get().moveTypeLabel(type)).contains(search)).toList();
	}

	/**
	 * Each of the two columns is (width-36)/2 wide, so a 300-wide panel gives 132. Check marks
	 * read the selection sets, while the row entries come from the filtered options.
	 */
	private void configure() {
		int column = (box.width() - 36) / 2;
		List<Integer> generations = generationOptions(); List<String> types = typeOptions();
		generationLabels.entries(generations.stream().map(value -> DrmLabelList.Entry.text(Component.translatable("screen.cobble_npc.trainer.filter.generation", value).getString())).toList());
		generationLabels.checks(index -> this.generations.contains(generations.get(index)));
		generationLabels.bounds(font, box.x() + 10, box.y() + 78, column, box.height() - 114);
		typeLabels.entries(types.stream().map(value -> DrmLabelList.Entry.text(CobbleTrainerIndex.get().moveTypeLabel(value))).toList());
		typeLabels.checks(index -> this.types.contains(types.get(index)));
		typeLabels.bounds(font, box.x() + 18 + column, box.y() + 78, column, box.height() - 114);
	}

	/**
	 * The index refers to the filtered option list, which is recomputed with the same query, so it
	 * names the row the user saw. remove() returning false means the value was absent, so it is
	 * added instead.
	 */
	private void toggleGeneration(int index) {
		int value = generationOptions().get(index);
		if (!generations.remove(value)) generations.add(value);
		changed.run();
	}

	private void toggleType(int index) {
		String value = typeOptions().get(index);
		if (!types.remove(value)) types.add(value);
		changed.run();
	}

	void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		// Rebuilding each frame keeps check marks in step when selections change elsewhere, such
		// as through clear.
		configure();
		EditorFlyoutUi.drawPanel(graphics, box.x(), box.y(), box.width(), box.height());
		DrmLabelFlow.draw(graphics, font, tr("screen.cobble_npc.trainer.filter.title"), box.x() + 12, box.y() + 10, box.width() - 24, 0xffa7ff70);
		int column = (box.width() - 36) / 2;
		DrmEditorUi.thinVerticalDivider(graphics, box.x() + 14 + column, box.y() + 58, box.height() - 96);
		DrmLabelFlow.draw(graphics, font, tr("screen.cobble_npc.trainer.filter.generation_section"), box.x() + 10, box.y() + 60, column, 0xff8dbbff);
		DrmLabelFlow.draw(graphics, font, tr("screen.cobble_npc.trainer.filter.type_section"), box.x() + 18 + column, box.y() + 60, column, 0xff8dbbff);
		generationLabels.draw(graphics, font, -1, mouseX, mouseY); typeLabels.draw(graphics, font, -1, mouseX, mouseY);
		search.render(graphics, mouseX, mouseY, delta); clear.render(graphics, mouseX, mouseY, delta);
	}

	boolean click(double mouseX, double mouseY, int button) {
		// Every click is consumed, so nothing under the flyout reacts. A click outside the panel
		// closes it.
		if (!box.contains(mouseX, mouseY)) { close.run(); return true; }
		if (button != 0) return true;
		if (clear.mouseClicked(mouseX, mouseY, button)) return true;
		if (search.mouseClicked(mouseX, mouseY, button)) { owner.setFocused(search); return true; }
		// Rows are refreshed before hit-testing, so indices match the current options. The lists'
		// own click handling runs before toggling the row under the pointer.
		configure();
		if (generationLabels.click(mouseX, mouseY, button) || typeLabels.click(mouseX, mouseY, button)) return true;
		int row = generationLabels.at(mouseX, mouseY);
		if (row >= 0) { toggleGeneration(row); return true; }
		row = typeLabels.at(mouseX, mouseY);
		if (row >= 0) toggleType(row);
		return true;
	}

	void wheel(double mouseX, double mouseY, double delta) {
		configure();
		// The type list gets the wheel only if the generation list did not take it.
		if (!generationLabels.wheel(mouseX, mouseY, delta)) typeLabels.wheel(mouseX, mouseY, delta);
	}

	boolean drag(double mouseX, double mouseY, int button) {
		// Both lists are called without short-circuiting, so each sees every drag and release.
		boolean generations=generationLabels.drag(mouseX,mouseY,button), types=typeLabels.drag(mouseX,mouseY,button); return generations || types;
	}
	boolean release(int button) {
		boolean generations=generationLabels.release(button), types=typeLabels.release(button); return generations || types;
	}
	/**
	 * 256 is the GLFW Escape key code.
	 */
	boolean keyPressed(int key) { if (key == 256) { close.run(); return true; } return false; }
	private static Component tr(String key) { return Component.translatable(key); }
}
