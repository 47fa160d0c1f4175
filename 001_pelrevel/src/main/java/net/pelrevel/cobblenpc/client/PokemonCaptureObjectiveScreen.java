/*
 * Edits the target of a capture-quest objective in a scaled flyout panel, working on a deep copy
 * of the objective's "target" object. Nothing reaches the real objective until apply() validates
 * the copy, writes it back, runs the change callback and returns to the parent screen; cancel
 * simply discards the copy. init() rebuilds every widget from the copy, and it runs again whenever
 * mode or source changes, so enabled states follow the current choices. Mouse, key and scroll
 * input is first offered to EditorChoiceMenu, and only then passed on to the widgets in editor
 * coordinates.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.quest.PokemonCaptureTarget;
import net.pelrevel.cobblenpc.quest.TrainerRegistry;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.QuestObjectiveEditorRegistry;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Layout fields x, y, w and h are in scaled editor units and are refreshed on each init();
 * render() draws against them. status holds a translation-key suffix, and it is drawn only when
 * not empty.
 */
public final class PokemonCaptureObjectiveScreen extends Screen {
	private final Screen parent;
	private final JsonObject objective;
	private final Runnable changed;
	private final JsonObject target;
	private final EditorHoverTextController hover = new EditorHoverTextController();
	private String status = "";
	private int x;
	private int y;
	private int w;
	private int h;

	private PokemonCaptureObjectiveScreen(Screen parent, JsonObject objective, Runnable changed) {
		super(tr("title"));
		this.parent = parent;
		this.objective = objective;
		this.changed = changed;
		// The copy lets the editor change target freely while leaving objective untouched until
		// apply.
		target = QuestJson.object(objective, "target").deepCopy();
	}

	/**
	 * Registers the editor under the objective type id. currentValue shows the trainer label in
	 * npc mode, the species otherwise, or the "any species" text when species is blank.
	 */
	public static void registerClient() {
		QuestObjectiveEditorRegistry.register("cobble_npc:pokemon_capture", new QuestObjectiveEditorRegistry.Editor() {
			public String labelKey() {
				return "screen.cobble_npc.capture.title";
			}

			public String summary(JsonObject objective) {
				return tr("help").getString();
			}

			public String currentValue(JsonObject objective) {
				var target = QuestJson.object(objective, "target");
				if ("npc".equals(QuestJson.string(target, "mode", "species"))) {
					TrainerRegistryClient.ensureLoaded();
					return TrainerRegistryClient.label(QuestJson.string(target, "trainerKey", ""));
				}
				var species = QuestJson.string(target, "species", "");
				return species.isBlank() ? tr("any_species").getString() : species;
			}

			public void open(Screen parent, JsonObject objective, Runnable changed) {
				Minecraft.getInstance().setScreen(new PokemonCaptureObjectiveScreen(parent, objective, changed));
			}
		});
	}

	@Override
	protected void init() {
		// init() can run many times, so old widgets and hover regions are removed first; otherwise
		// they would stack up.
		clearWidgets();
		hover.clearRegions();
		var box = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
		x = box.x();
		y = box.y();
		w = box.width();
		h = box.height();
		int cw = x + 160;
		// Choosing npc also forces source to npc. The re-init then disables the source row and
		// enables the NPC picker.
		addChoice(cw, y + 49, "mode", mode(), List.of("species", "npc"), mode -> {
			target.addProperty("mode", mode);
			if ("npc".equals(mode)) target.addProperty("source", "npc");
			init();
		});
		var selected = field(cw, y + 84, 236, "trainerKey", "");
		// field() installs a responder that writes the trimmed text into target under the id.
		// Replacing it with a no-op before setValue keeps the display label from overwriting the
		// stored trainerKey.
		selected.setResponder(value -> {});
		selected.setValue(TrainerRegistryClient.label(QuestJson.string(target, "trainerKey", "")));
		selected.setEditable(false);
		// The picker's callback writes the chosen key straight into the working copy.
		var select = addRenderableWidget(EditorControlUi.findButton(cw + 242, y + 83, tr("select_npc"), ignored -> minecraft.setScreen(new TrainerRegistryScreen(this, QuestJson.string(target, "trainerKey", ""), key -> target.addProperty("trainerKey", key)))));
		select.active = "npc".equals(mode());
		// In npc mode the source row is disabled, because mode already fixed source to npc.
		addChoice(cw, y + 117, "source", source(), List.of("any", "regular", "npc"), source -> {
			target.addProperty("source", source);
			init();
		}).active = !"npc".equals(mode());
		field(cw, y + 152, 280, "species", "cobblemon:pikachu");
		field(cw, y + 186, 210, "form", "");
		button(x + w - 180, y + h - 40, "apply", this::apply);
		button(x + w - 90, y + h - 40, "cancel", this::onClose);
	}

	/**
	 * Each option's label is translated from key + "." + candidate; for example, "source.regular".
	 * The row is shifted 8 units left of the field column.
	 */
	private Button addChoice(int x, int y, String key, String value, List<String> values, Consumer<String> apply) {
		return addRenderableWidget(DrmEditorUi.choiceRow(x - 8, y, 248, 0, Component.empty(), tr(key + "." + value), b -> EditorChoiceMenu.open(this, font, values.stream().map(candidate -> new EditorChoiceMenu.Option(candidate, tr(key + "." + candidate).getString())).toList(), value, editorWidth(), editorHeight(), scale(), apply)));
	}

	private String mode() { return QuestJson.string(target, "mode", "species"); }
	private String source() { return QuestJson.string(target, "source", "any"); }

	/**
	 * Each text field starts from the copy's current value and writes edits back as trimmed text,
	 * so reopening shows what was typed.
	 */
	private EditBox field(int x, int y, int width, String id, String hint) {
		var field = DrmEditorUi.textField(font, x, y, width, 18, tr(id));
		field.setMaxLength(128);
		field.setValue(QuestJson.string(target, id, ""));
		field.setHint(Component.literal(hint));
		field.setResponder(value -> target.addProperty(id, value.trim()));
		addRenderableWidget(field);
		DrmEditorUi.addHoverRegion(hover, field, () -> tr(id), () -> tr(id + ".help"));
		return field;
	}

	private Button button(int right, int y, String key, Runnable action) {
		// Width is the text width plus 20, clamped to 40..280. A 50-unit label gives a 70-unit
		// button, and right is the button's left edge.
		return addRenderableWidget(DrmEditorUi.button(right, y, Math.min(280, Math.max(40, font.width(tr(key)) + 20)), 20, tr(key), b -> action.run()));
	}

	/**
	 * All checks run before any write, so a rejected apply leaves objective unchanged and only
	 * sets status for render() to show.
	 */
	private void apply() {
		if ("npc".equals(mode()) && !TrainerRegistry.validKey(QuestJson.string(target, "trainerKey", ""))) { status = "missing_npc"; return; }
		// A value without a colon, such as pikachu, fails the pattern; cobblemon:pikachu passes.
		var species = PokemonCaptureTarget.speciesId(QuestJson.string(target, "species", ""));
		// An empty species matches any Pokémon; otherwise it must be a namespaced id.
		if (!species.isEmpty() && !species.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) { status = "invalid_species"; return; }
		target.addProperty("species", species);
		// A second deep copy means later edits to the working copy cannot reach the saved
		// objective.
		objective.add("target", target.deepCopy());
		changed.run();
		onClose();
	}

	@Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
	@Override public boolean isPauseScreen() { return false; }
	@Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) { }
	/**
	 * Editor width and height are the screen size in scaled units, so layout and hover use the
	 * same space as the scaled pose.
	 */
	private double scale() { return AddonEditorViewport.renderScale(width, height); }
	private int editorWidth() { return AddonEditorViewport.editorWidth(width, scale()); }
	private int editorHeight() { return AddonEditorViewport.editorHeight(height, scale()); }
	/**
	 * The parent is drawn under this screen, so it must track the new size as well.
	 */
	@Override public void resize(Minecraft client, int width, int height) { if (parent != null) parent.resize(client, width, height); super.resize(client, width, height); }

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) return true;
		// Widgets get coordinates divided by scale; at scale 2, a click at 400,300 lands at
		// 200,150. The choice menu receives the raw values.
		return super.mouseClicked(mouseX / scale(), mouseY / scale(), button);
	}

	@Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (EditorChoiceMenu.release(this)) return true;
		return super.mouseReleased(mouseX / scale(), mouseY / scale(), button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
		if (EditorChoiceMenu.drag(this, mouseY)) return true;
		return super.mouseDragged(mouseX / scale(), mouseY / scale(), button, dx / scale(), dy / scale());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		// -1,-1 keeps the parent from showing hover effects under the flyout.
		if (parent != null) parent.render(graphics, -1, -1, delta);
		double scale = scale();
		mouseX = (int) (mouseX / scale); mouseY = (int) (mouseY / scale);
		graphics.pose().pushPose();
		graphics.pose().scale((float) scale, (float) scale, 1f);
		EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
		// end() and popPose() sit in finally, so the pose stack stays balanced even if drawing
		// throws.
		try {
		EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
		DrmEditorUi.drawText(graphics, font, tr("title"), x + 12, y + 12, 0xffa7ff70);
		String[] labels = {"mode", "trainerKey", "source", "species", "form"};
		// Labels step 34 units from y+54 (54, 88, 122, 156, 190). This keeps them level with the
		// widget rows placed in init().
		for (int i = 0; i < labels.length; i++) DrmEditorUi.drawText(graphics, font, tr(labels[i]), x + 12, y + 54 + i * 34, DrmEditorUi.textColor());
		int yy = y + 224;
		for (FormattedCharSequence line : font.split(tr("help"), w - 24)) { DrmEditorUi.drawText(graphics, font, line, x + 12, yy, DrmEditorUi.mutedTextColor()); yy += 11; }
		if (!status.isEmpty()) DrmEditorUi.drawText(graphics, font, tr(status), x + 12, y + h - 58, 0xffffb070);
		// While a choice menu is open, widgets get an off-screen pointer so nothing beneath it
		// shows hover.
		super.render(graphics, EditorChoiceMenu.active(this) ? -10000 : mouseX, EditorChoiceMenu.active(this) ? -10000 : mouseY, delta);
		hover.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), EditorChoiceMenu.active(this));
		EditorChoiceMenu.render(this, graphics);
		} finally { EditorFlyoutUi.end(graphics); graphics.pose().popPose(); }
	}

	private static Component tr(String key) { return Component.translatable("screen.cobble_npc.capture." + key); }
	@Override public boolean keyPressed(int key, int scan, int mods) { return EditorChoiceMenu.key(this, key) || super.keyPressed(key, scan, mods); }
	@Override public boolean charTyped(char chr, int mods) { return EditorChoiceMenu.character(this) || super.charTyped(chr, mods); }
	@Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return EditorChoiceMenu.wheel(this, vertical) || super.mouseScrolled(mouseX / scale(), mouseY / scale(), horizontal, vertical); }
	/**
	 * Closes any open choice menu owned by this screen before the screen is removed.
	 */
	@Override public void removed() { EditorChoiceMenu.close(this); super.removed(); }
}
