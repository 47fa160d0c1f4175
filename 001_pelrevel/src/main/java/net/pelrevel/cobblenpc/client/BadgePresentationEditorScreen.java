/*
 * Edits a badge visual presentation held as a JSON draft (a list of tracks, each with from/to
 * poses and optional keyframes) and previews it live in a player. Every valid edit goes through
 * changed(), which marks the draft dirty and calls rebuild(). rebuild() validates the whole draft
 * through the library and reloads the player at the same time position. init() recreates all
 * widgets from the draft and the current selection, and runs after most structural changes. Raw
 * field text lives in `fields` and failing field keys in `invalid`; any invalid entry blocks
 * switching tracks, navigation, reordering and saving. Loads and saves are asynchronous requests
 * matched by id, with `busy` blocking input until a reply arrives or ten seconds pass.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgePresentationLibrary;
import net.pelrevel.cobblenpc.badge.BadgePresentationPresets;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * All drawing and hit testing use an unscaled editor space: render scales the pose stack by
 * scale(), and the mouse handlers divide raw coordinates by it before comparing against layout
 * positions.
 */
final class BadgePresentationEditorScreen extends Screen {
	private static final int LEFT = 24;
	private static final int RIGHT_WIDTH = 216;
	private final Screen parent;
	private final String initial;
	/**
	 * When set, a loaded presentation gets a fresh id and an empty revision, so saving creates a
	 * new entry instead of overwriting the loaded one.
	 */
	private final boolean copyOnLoad;
	private final boolean readOnly;
	/**
	 * True only for a read-only screen opened without a real id (null, blank or "none"); it hides
	 * the inspector and row list and disables every transport button except cancel.
	 */
	private final boolean instantPreview;
	private final Consumer<String> onSaved;
	/**
	 * Supplies the texture, back texture, name and description bindings the preview renders with;
	 * it is deep-copied so later changes by the caller do not reach the preview.
	 */
	private final JsonObject sample;
	private final BadgeEditorPanels panels = new BadgeEditorPanels();
	/**
	 * The working copy every widget edits in place; `saved` is the snapshot that Reset restores
	 * and that discard checks are measured against through `dirty`.
	 */
	private JsonObject draft;
	private JsonObject saved;
	/**
	 * Revision the server is told to expect on save; it is empty for presentations that have never
	 * been saved.
	 */
	private String revision = "";
	private String selected = "";
	/**
	 * One of "from", "to" or "key:N", where N indexes the selected track's keys array.
	 */
	private String pose = "to";
	private String status = "";
	private String query = "";
	private int usageCount;
	/**
	 * Guards the initial load so it runs once, even though init() runs after almost every change.
	 */
	private boolean requested;
	private boolean busy;
	private boolean dirty;
	private boolean scrubbing;
	/**
	 * Id of the outstanding request; replies carrying any other id are dropped, and clearing it on
	 * timeout makes a late reply harmless.
	 */
	private UUID pending;
	private long since;
	private final DrmLabelList rows = new DrmLabelList();
	/**
	 * Tracks that pass the search filter, in display order; every row index from the list refers
	 * into this list, not into the full tracks array.
	 */
	private List<JsonObject> filtered = List.of();
	/**
	 * Raw text per field key, so text that is partly typed or out of range survives init()
	 * recreating the widgets.
	 */
	private final Map<String, String> fields = new HashMap<>();
	private final Set<String> invalid = new HashSet<>();
	private final BadgeVisualPlayer player = new BadgeVisualPlayer();
	private final EditorHoverTextController hover = new EditorHoverTextController();
	private final DrmConfirmationFlyout confirm = new DrmConfirmationFlyout();
	/**
	 * Receives callbacks to add widgets, mark changes and rerun init(), and shares the same fields
	 * and invalid collections, so its inputs block saving just like the transform inputs.
	 */
	private final BadgePresentationInspector effectInspector;
	private String inspectorTab = "transform";

	BadgePresentationEditorScreen(Screen parent, JsonObject sample, String id, boolean copy, boolean readOnly,
			Consumer<String> onSaved) {
		super(BadgeEditorScreen.tr("visual.editor"));
		this.effectInspector = new BadgePresentationInspector(this, this::addRenderableWidget, this::changed,
			this::init, fields, invalid);
		this.parent = parent;
		this.sample = sample == null ? new JsonObject() : sample.deepCopy();
		initial = id;
		copyOnLoad = copy;
		this.readOnly = readOnly;
		// For example, readOnly with id "none" gives the instant preview, while readOnly with a
		// real id gives a normal but locked inspector.
		instantPreview = readOnly && (id == null || id.isBlank() || id.equals("none"));
		this.onSaved = onSaved;
		// Starts from the "gentle" preset with a random id and empty revision, and copies it into
		// `saved` so the untouched default is not dirty; the first preset track becomes the
		// selection.
		draft = BadgePresentationPresets.create("gentle");
		draft.addProperty("id", UUID.randomUUID().toString());
		draft.addProperty("revision", "");
		saved = draft.deepCopy();
		selected = BadgeCatalog.text(tracks().get(0).getAsJsonObject(), "id");
	}

	/**
	 * Replaces the draft with a copy under a fresh id. Setting `requested` stops a later init()
	 * from loading the initial id over it, and `saved` is set to the imported content so Reset
	 * returns there while `dirty` still reports it as unsaved.
	 */
	void importDraft(JsonObject imported) {
		draft = imported.deepCopy();
		draft.addProperty("id", UUID.randomUUID().toString());
		draft.addProperty("revision", "");
		revision = "";
		saved = draft.deepCopy();
		requested = true;
		dirty = true;
		selectFirst();
		rebuild();
		player.restart();
	}

	/**
	 * Editor width and height below are the window size expressed in this scaled space.
	 */
	private double scale() {
		return AddonEditorViewport.renderScale(width, height);
	}

	private int ew() {
		return AddonEditorViewport.editorWidth(width, scale());
	}

	private int eh() {
		return AddonEditorViewport.editorHeight(height, scale());
	}

	/**
	 * rx, cx and cw refit the panels to the current editor width before reading, so the layout
	 * follows window resizes; rw does not refit and reflects the most recent fit.
	 */
	private int rx() {
		panels.fit(ew());
		return panels.rightX();
	}

	private int cx() {
		panels.fit(ew());
		return panels.centerX();
	}

	private int cw() {
		panels.fit(ew());
		return panels.centerWidth();
	}

	private int rw() {
		return panels.rightWidth();
	}

	/**
	 * Widget callbacks and input handlers check this to ignore interaction while a request,
	 * confirmation, inspector modal or choice menu is active.
	 */
	private boolean blocked() {
		return busy || confirm.isOpen() || effectInspector.modalOpen()
			|| EditorChoiceMenu.active(this);
	}

	private JsonArray tracks() {
		return draft.getAsJsonArray("tracks");
	}

	/**
	 * Linear search by id; returns null when nothing matches, for example after the last track is
	 * deleted and `selected` becomes "".
	 */
	private JsonObject selected() {
		for (JsonElement e : tracks())
			if (BadgeCatalog.text(e.getAsJsonObject(), "id").equals(selected))
				return e.getAsJsonObject();
		return null;
	}

	@Override
	protected void init() {
		// Widgets are rebuilt from scratch on every call, so the inspector state and hover regions
		// are cleared first to avoid stale entries.
		effectInspector.reset();
		clearWidgets();
		hover.clearRegions();
		confirm.bind(this, this::addRenderableWidget);
		// The navigation buttons are created through toolbar(), so back and forward also get the
		// blocked and invalid-value checks.
		DrmEditorUi.addNavigation(this, this::toolbar, () -> {});
		toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, "editors",
			() -> discard(DochiGameEditorClient::returnToLocalEditorSelectScreen));
		toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, "new_set", () -> discard(this::templateMenu))
			.active = !readOnly;
		toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, "load", () -> discard(this::openLoad))
			.active = !readOnly;
		toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, "save", this::save).active = !readOnly;
		toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, "save_as", () -> save(true))
			.active = !readOnly;
		toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, "reset", () -> discard(() -> {
			// Reset restores the saved snapshot and drops all pending field text and errors before
			// rebuilding the preview and widgets.
			draft = saved.deepCopy();
			revision = BadgeCatalog.text(saved, "revision");
			fields.clear();
			invalid.clear();
			dirty = false;
			selectFirst();
			rebuild();
			init();
		})).active = !readOnly;
		Button templates = button(LEFT, 64, "visual.template", this::templateMenu);
		templates.active = !readOnly;
		Button add = button(LEFT, 100, "add", this::effectMenu);
		add.active = !readOnly;
		button(add.getX() + add.getWidth() + 6, 100, "delete", this::deleteTracks).active = !readOnly;
		EditBox search = DrmEditorUi.textField(font, LEFT, 138, panels.leftWidth(), 18, BadgeEditorScreen.tr("search"));
		search.setMaxLength(256);
		search.setValue(query);
		search.setHint(BadgeEditorScreen.tr("search"));
		// Each keystroke refilters the rows; the query is kept in a field so it survives later
		// init() calls.
		search.setResponder(v -> {
			query = v;
			configureRows();
		});
		addRenderableWidget(search);
		configureRows();
		rows.bind(this, this::addRenderableWidget, title, i -> {
			// Track selection is refused while any field is invalid, and a new selection always
			// starts on the "to" pose.
			if (!invalid.isEmpty()) {
				status = BadgeEditorScreen.tr("visual.invalid_values").getString();
				return;
			}
			selected = BadgeCatalog.text(filtered.get(i), "id");
			pose = "to";
			init();
		});
		// Transport buttons run left to right across the center panel and wrap to a new 26-pixel
		// row when the next one would pass its right edge. The start row is raised by the extra
		// rows so the last row stays in the same place; transportRows() applies the same rule to
		// compute that count.
		int actionX = cx();
		int actionY = eh() - 70 - (transportRows() - 1) * 26;
		for (String key : List.of("visual.play", "visual.pause", "visual.restart", "cancel")) {
			Runnable action = switch (key) {
				case "visual.play" -> player::play;
				case "visual.pause" -> player::pause;
				case "visual.restart" -> player::restart;
				default -> this::onClose;
			};
			if (actionX > cx() && actionX + transportWidth(key) > cx() + cw()) {
				actionX = cx();
				actionY += 26;
			}
			Button control = transportButton(actionX, actionY, key, action);
			// In the instant preview only cancel remains usable.
			control.active = key.equals("cancel") || !instantPreview;
			actionX += control.getWidth() + 6;
		}
		if (!instantPreview) {
		int x = rx();
		// Shows the translated nameKey when present; typing stores a literal name and removes
		// nameKey so the typed text takes effect.
		text(x, 64, Math.min(200, rw()), "name", BadgeCatalog.text(draft, "nameKey").isBlank()
			? BadgeCatalog.text(draft, "name")
			: Component.translatable(BadgeCatalog.text(draft, "nameKey")).getString(), v -> {
				draft.addProperty("name", v);
				draft.remove("nameKey");
				changed();
			});
		numeric(x, 108, 82, "visual.duration", draft, "durationTicks", 1, 600, true, "duration");
		JsonObject track = selected();
		if (track != null) {
			// The track name field narrows to 124 when a keyframe is selected, leaving room for
			// the key time field at x + 140.
			text(x, 152, pose.startsWith("key:") ? 124 : Math.min(200, rw()), "visual.track_name",
				BadgeCatalog.text(track, "name").isBlank() ? kindName(BadgeCatalog.text(track, "kind"))
				: BadgeCatalog.text(track, "name"), v -> {
					track.addProperty("name", v);
					changed();
					configureRows();
				});
			if (pose.startsWith("key:"))
				numeric(x + 140, 152, 90, "visual.key_time", transform(), "tick", 0, 600, true,
					selected + pose + "tick");
			for (int i = 0; i < 2; i++) {
				String tab = i == 0 ? "transform" : "effect";
				// The two inspector tabs split the right panel width in half, with a 4-pixel gap.
				addRenderableWidget(BadgeGuiControls.page(x + i * (rw() / 2), 194, rw() / 2 - 4,
					BadgeEditorScreen.tr("visual.tab_" + tab), () -> inspectorTab.equals(tab), b -> {
						if (!blocked()) {
							inspectorTab = tab;
							init();
						}
					}));
			}
			button(x + 120, 122, "visual.curve", this::curveMenu).active = !readOnly;
			if (inspectorTab.equals("transform")) {
				numeric(x, 226, 104, "visual.start", track, "startTick", 0, 599, true, selected + "start");
				numeric(x + 120, 226, 104, "visual.end", track, "endTick", 1, 600, true, selected + "end");
				Button poseButton = button(x, 274, "visual.pose_" + (pose.startsWith("key:") ? "key" : pose),
					this::poseMenu);
				poseButton.active = !readOnly;
				button(poseButton.getX() + poseButton.getWidth() + 6, 274, "visual.add_key", this::addKey).active =
					!readOnly;
				JsonObject transform = transform();
				// Channels are laid out two per row: i % 2 picks the column and i / 2 the 42-pixel
				// row, so "yaw" (i = 4) sits in column 0 at y = 394. Ranges are 0.01 to 20 for
				// scale, 0 to 1 for alpha, ±4096 for x and y, and ±36000 for the angles.
				String[] channels = { "x", "y", "scale", "rotation", "yaw", "pitch", "alpha" };
				for (int i = 0; i < channels.length; i++) {
					String key = channels[i];
					float lo = key.equals("scale") ? .01f : key.equals("alpha") ? 0 : key.equals("x") || key.equals("y") ? -4096 : -36000;
					float hi = key.equals("scale") ? 20 : key.equals("alpha") ? 1 : key.equals("x") || key.equals("y") ? 4096 : 36000;
					numeric(x + i % 2 * 120, 310 + i / 2 * 42, 104, "visual.channel_" + key,
						transform, key, lo, hi, false, selected + pose + key);
				}
			} else
				effectInspector.build(track, x, 226, rw(), readOnly);
			// On the transform tab the duplicate button sits below the last channel row; otherwise
			// it follows the bottom the inspector reports.
			int duplicateY = inspectorTab.equals("transform") ? 486 : effectInspector.bottom() + 10;
			Button duplicate = button(x, duplicateY, "duplicate", () -> {
				// Tracks are capped at 64; the clone gets a fresh id so selecting by id finds it
				// and not the original.
				if (tracks().size() >= 64)
					return;
				JsonObject clone = track.deepCopy();
				clone.addProperty("id", UUID.randomUUID().toString());
				tracks().add(clone);
				selected = BadgeCatalog.text(clone, "id");
				changed();
				init();
			});
			duplicate.active = !readOnly;
			if (inspectorTab.equals("transform") && pose.startsWith("key:"))
				button(duplicate.getX() + duplicate.getWidth() + 6, duplicateY, "visual.delete_key", () -> {
					// Keys are removed by the index parsed from the pose. Field text is cleared
					// because the keys of later keyframes shift down by one index.
					selected().getAsJsonArray("keys").remove(Integer.parseInt(pose.substring(4)));
					pose = "to";
					fields.clear();
					invalid.clear();
					changed();
					init();
				}).active = !readOnly;
			}
		}
		// Read-only mode locks every edit box after all widgets, including the inspector's, have
		// been created.
		if (readOnly)
			children().forEach(w -> {
				if (w instanceof EditBox f)
					f.setEditable(false);
			});
		if (!requested) {
			requested = true;
			// A blank or "none" initial id only validates the default draft; any other id is
			// fetched from the "shared" source.
			if (initial == null || initial.isBlank() || initial.equals("none")) {
				rebuild();
				if (instantPreview)
					player.load(null);
			} else
				load(new BadgePresentationChoiceScreen.Choice(initial, "shared", initial));
		}
	}

	/**
	 * Presses are ignored while blocked, and back or forward is refused while a field is invalid,
	 * leaving the editor where it is.
	 */
	private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
		Button b = addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, button -> {
			if (blocked())
				return;
			if ((icon == DrmUiSkinRenderer.ToolbarIcon.BACK || icon == DrmUiSkinRenderer.ToolbarIcon.FORWARD)
				&& !invalid.isEmpty())
				status = BadgeEditorScreen.tr("visual.invalid_values").getString();
			else
				action.onPress(button);
		}));
		DrmEditorUi.addHoverRegion(hover, b, () -> label, null);
		return b;
	}

	private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, String key, Runnable action) {
		return toolbar(x, icon, BadgeEditorScreen.tr(key), (Button.OnPress) b -> action.run());
	}

	/**
	 * Content buttons size to their label through actionWidth() and do nothing while blocked.
	 */
	private Button button(int x, int y, String key, Runnable action) {
		Component text = BadgeEditorScreen.tr(key);
		return addRenderableWidget(DrmEditorUi.contentButton(x, y, actionWidth(key), 20, text, b -> {
			if (!blocked())
				action.run();
		}));
	}

	/**
	 * Play and pause become compact glyph buttons with a hover label; restart and cancel use
	 * ordinary content buttons.
	 */
	private Button transportButton(int x, int y, String key, Runnable action) {
		if (!key.equals("visual.play") && !key.equals("visual.pause"))
			return button(x, y, key, action);
		Component label = BadgeEditorScreen.tr(key);
		Button control = addRenderableWidget(BadgeGuiControls.transport(x, y,
			key.equals("visual.play") ? "▶" : "⏸", label, b -> {
				if (!blocked())
					action.run();
			}));
		DrmEditorUi.addHoverRegion(hover, control, () -> label, null);
		return control;
	}

	/**
	 * Returns the same width the created button will have, so the wrap in init() and
	 * transportRows() matches what is drawn.
	 */
	private int transportWidth(String key) {
		return key.equals("visual.play") || key.equals("visual.pause") ? 24
			: DrmEditorUi.contentButtonWidth(actionWidth(key), BadgeEditorScreen.tr(key));
	}

	/**
	 * Label width plus 18 pixels of padding, never narrower than 52.
	 */
	private int actionWidth(String key) {
		return Math.max(52, font.width(BadgeEditorScreen.tr(key)) + 18);
	}

	private int transportRows() {
		// Replays the wrap from init() from a zero offset to count how many transport rows the
		// current center width needs.
		int x = 0;
		int rows = 1;
		for (String key : List.of("visual.play", "visual.pause", "visual.restart", "cancel")) {
			int w = transportWidth(key);
			if (x > 0 && x + w > cw()) {
				rows++;
				x = 0;
			}
			x += w + 6;
		}
		return rows;
	}

	/**
	 * For example, with an editor height of 400 and one transport row, the timeline sits at 270
	 * and the preview, which starts at y = 92, is 158 tall; it never shrinks below 40.
	 */
	private int timelineY() {
		return eh() - 130 - (transportRows() - 1) * 26;
	}

	private int previewHeight() {
		return Math.max(40, timelineY() - 112);
	}

	/**
	 * The label is drawn 16 pixels above the box by render(); the responder fires on every
	 * keystroke with the full text.
	 */
	private void text(int x, int y, int w, String key, String value, Consumer<String> change) {
		EditBox f = DrmEditorUi.textField(font, x, y + 16, w, 18, BadgeEditorScreen.tr(key));
		f.setMaxLength(100);
		f.setValue(value);
		f.setResponder(change);
		addRenderableWidget(f);
	}

	private void numeric(int x, int y, int w, String label, JsonObject object, String key, float min, float max,
			boolean integer, String fieldKey) {
		EditBox f = DrmEditorUi.textField(font, x, y + 16, w, 18, BadgeEditorScreen.tr(label));
		// The field shows stored raw text when present, otherwise the JSON value, defaulting to 1
		// for scale and alpha and 0 otherwise.
		float current = BadgeGuiRuntime.number(object, key,
			key.equals("scale") || key.equals("alpha") ? 1 : 0);
		f.setValue(fields.getOrDefault(fieldKey, integer ? Integer.toString((int) current) : Float.toString(current)));
		f.setMaxLength(14);
		// Every keystroke stores the raw text. Only a finite, in-range value (and a whole number
		// when integer) is written to the JSON. For example, "12.5" in an integer field or "NaN"
		// anywhere is rejected; a parse failure throws NumberFormatException, caught as a
		// RuntimeException, and the field is flagged while the JSON keeps its last valid value.
		f.setResponder(v -> {
			fields.put(fieldKey, v);
			try {
				float n = Float.parseFloat(v);
				if (!Float.isFinite(n) || n < min || n > max || integer && n != (int) n)
					throw new IllegalArgumentException();
				object.addProperty(key, n);
				invalid.remove(fieldKey);
				changed();
			} catch (RuntimeException e) {
				invalid.add(fieldKey);
				status = BadgeEditorScreen.tr("visual.invalid_values").getString();
			}
		});
		addRenderableWidget(f);
	}

	/**
	 * Returns the object the transform inputs edit and expects a selected track. With keyframes
	 * present, "from" and "to" resolve to the lowest- and highest-tick key, and the strict
	 * comparisons keep the first key on a tie. An out-of-range "key:N" falls back to "to", and a
	 * missing from/to object is created on the track.
	 */
	private JsonObject transform() {
		JsonObject track = selected();
		if ((pose.equals("from") || pose.equals("to")) && track.has("keys") && !track.getAsJsonArray("keys").isEmpty()) {
			// With keyframes present, "from"/"to" edit the earliest/latest key
			JsonObject endpoint = null;
			for (JsonElement e : track.getAsJsonArray("keys")) {
				JsonObject key = e.getAsJsonObject();
				if (endpoint == null
					|| (pose.equals("from")
						? BadgeGuiRuntime.number(key, "tick", 0F) < BadgeGuiRuntime.number(endpoint, "tick", 0F)
						: BadgeGuiRuntime.number(key, "tick", 0F) > BadgeGuiRuntime.number(endpoint, "tick", 0F)))
					endpoint = key;
			}
			return endpoint;
		}
		if (pose.startsWith("key:")) {
			int at = Integer.parseInt(pose.substring(4));
			if (track.has("keys") && at < track.getAsJsonArray("keys").size())
				return track.getAsJsonArray("keys").get(at).getAsJsonObject();
			pose = "to";
		}
		if (!track.has(pose))
			track.add(pose, new JsonObject());
		return track.getAsJsonObject(pose);
	}

	private void changed() {
		dirty = true;
		rebuild();
	}

	/**
	 * Time and play state are captured before loading so the preview resumes at the same point,
	 * clamped to the new duration. If validation fails, the player keeps its previous document and
	 * the error becomes the status.
	 */
	private void rebuild() {
		try {
			float at = player.time();
			boolean playing = player.playing();
			VisualPresentation doc = BadgePresentationLibrary.validate(draft.toString());
			player.load(doc);
			player.seek(Math.min(at, doc.duration()));
			if (playing)
				player.play();
			status = "";
		} catch (RuntimeException e) {
			status = BadgeGuiControls.error(e.getMessage());
		}
	}

	private void configureRows() {
		// Matches the query against the track name joined with its kind label, both lowercased
		// with the root locale; the instant preview shows no rows at all.
		filtered = tracks().asList().stream().map(JsonElement::getAsJsonObject)
			.filter(t -> !instantPreview && (BadgeCatalog.text(t, "name") + kindName(BadgeCatalog.text(t, "kind"))).toLowerCase(Locale.ROOT)
				.contains(query.toLowerCase(Locale.ROOT))).toList();
		rows.entries(filtered.stream().map(t -> DrmLabelList.Entry.text(BadgeCatalog.text(t, "name").isBlank()
			? kindName(BadgeCatalog.text(t, "kind"))
			: BadgeCatalog.text(t, "name"))).toList());
		if (!readOnly) {
			rows.editChecks(filtered, () -> {});
			rows.editing("badge_visual_tracks", filtered, () -> {}, this::reorder, 64);
			// Drag reordering is enabled only while the list is unfiltered and error-free,
			// matching what reorder() accepts.
			rows.dragReorder(query.isBlank() && invalid.isEmpty());
		}
		rows.bounds(font, LEFT, 178, panels.leftWidth(), eh() - 228);
	}

	private void selectFirst() {
		selected = tracks().isEmpty() ? "" : BadgeCatalog.text(tracks().get(0).getAsJsonObject(), "id");
		pose = "to";
		// Before the first init() the font is null and the row list cannot be laid out yet, so it
		// is configured later by init().
		if (font != null)
			configureRows();
	}

	private void templateMenu() {
		List<EditorChoiceMenu.Option> choices = BadgePresentationPresets.TEMPLATES.stream()
			.map(id -> new EditorChoiceMenu.Option(id, BadgeEditorScreen.tr("visual.preset_" + id).getString()))
			.toList();
		// Picking a template goes through discard(), then replaces the draft with a fresh, unsaved
		// preset that counts as dirty.
		EditorChoiceMenu.openAt(this, font, LEFT, 88, RIGHT_WIDTH, choices, "gentle", ew(), eh(), scale(), id -> discard(() -> {
			draft = BadgePresentationPresets.create(id);
			draft.addProperty("id", UUID.randomUUID().toString());
			draft.addProperty("revision", "");
			revision = "";
			fields.clear();
			invalid.clear();
			dirty = true;
			selectFirst();
			rebuild();
			player.restart();
			init();
		}));
	}

	private void effectMenu() {
		ArrayList<String> effects = new ArrayList<>(BadgePresentationPresets.EFFECTS);
		// The four extra kinds are built from the "badge" track template with its kind
		// overwritten; track length comes from the draft's duration, defaulting to 40 ticks.
		effects.addAll(List.of("image", "color", "text", "sound"));
		List<EditorChoiceMenu.Option> choices = effects.stream()
			.map(id -> new EditorChoiceMenu.Option(id, BadgeEditorScreen.tr("visual.effect_" + id).getString()))
			.toList();
		EditorChoiceMenu.openAt(this, font, LEFT, 124, RIGHT_WIDTH, choices, "badge", ew(), eh(), scale(), id -> {
			if (tracks().size() >= 64)
				return;
			JsonObject t = BadgePresentationPresets.track(
				BadgePresentationPresets.EFFECTS.contains(id) ? id : "badge",
				(int) BadgeGuiRuntime.number(draft, "durationTicks", 40));
			if (!BadgePresentationPresets.EFFECTS.contains(id))
				t.addProperty("kind", id);
			// z is set to the previous track count, the position the new track takes at the end of
			// the list.
			t.addProperty("z", tracks().size());
			tracks().add(t);
			selected = BadgeCatalog.text(t, "id");
			changed();
			init();
		});
	}

	private void poseMenu() {
		// Offers from, to and one entry per keyframe labelled with its tick; the chosen value
		// becomes the pose directly.
		ArrayList<EditorChoiceMenu.Option> values = new ArrayList<>();
		values.add(new EditorChoiceMenu.Option("from", BadgeEditorScreen.tr("visual.pose_from").getString()));
		values.add(new EditorChoiceMenu.Option("to", BadgeEditorScreen.tr("visual.pose_to").getString()));
		JsonObject t = selected();
		if (t.has("keys"))
			for (int i = 0; i < t.getAsJsonArray("keys").size(); i++)
				values.add(new EditorChoiceMenu.Option("key:" + i,
					BadgeEditorScreen.tr("visual.key_at", BadgeGuiRuntime.number(t.getAsJsonArray("keys").get(i)
						.getAsJsonObject(), "tick", 0F)).getString()));
		EditorChoiceMenu.openAt(this, font, rx(), 298, RIGHT_WIDTH, values, pose, ew(), eh(), scale(), v -> {
			pose = v;
			init();
		});
	}

	private void curveMenu() {
		// With a keyframe pose the easing is set on that key; otherwise it is set on the track
		// itself.
		JsonObject target = pose.startsWith("key:") ? transform() : selected();
		List<EditorChoiceMenu.Option> choices = List.of("linear", "step", "ease_in", "ease_out", "ease_in_out", "back_out")
			.stream().map(v -> new EditorChoiceMenu.Option(v, BadgeEditorScreen.tr("visual.curve_" + v).getString())).toList();
		EditorChoiceMenu.openAt(this, font, rx() + 100, 146, 180, choices, BadgeCatalog.text(target, "easing"),
			ew(), eh(), scale(), v -> {
				target.addProperty("easing", v);
				changed();
			});
	}

	/**
	 * Copies the values shown for the current pose into a key at the rounded player time with
	 * ease_out easing; for example, time 12.6 gives tick 13. An existing key at that tick is
	 * replaced (the last match wins), otherwise the key is appended; keys are capped at 64.
	 */
	private void addKey() {
		JsonObject t = selected();
		if (!t.has("keys"))
			t.add("keys", new JsonArray());
		JsonArray keys = t.getAsJsonArray("keys");
		if (keys.size() >= 64)
			return;
		JsonObject key = transform().deepCopy();
		key.addProperty("tick", Math.round(player.time()));
		key.addProperty("easing", "ease_out");
		int found = -1;
		for (int i = 0; i < keys.size(); i++)
			if (BadgeGuiRuntime.number(keys.get(i).getAsJsonObject(), "tick", 0F) == Math.round(player.time()))
				found = i;
		if (found >= 0) {
			keys.set(found, key);
			pose = "key:" + found;
		} else {
			keys.add(key);
			pose = "key:" + (keys.size() - 1);
		}
		changed();
		init();
	}

	private void deleteTracks() {
		// Deletes the checked rows, or the selected track when none are checked; the confirmation
		// reports how many tracks will go.
		List<JsonElement> remove = new ArrayList<>();
		for (int i = 0; i < filtered.size(); i++)
			if (rows.checked(i))
				remove.add(filtered.get(i));
		if (remove.isEmpty() && selected() != null)
			remove.add(selected());
		confirm.open(BadgeEditorScreen.tr("delete"), BadgeEditorScreen.tr("delete_confirm", remove.size()),
			BadgeEditorScreen.tr("delete"), BadgeEditorScreen.tr("cancel"), () -> {
				tracks().asList().removeAll(remove);
				rows.clearChecks();
				fields.clear();
				invalid.clear();
				selectFirst();
				changed();
				init();
			});
	}

	private void reorder(List<JsonObject> next) {
		// Accepts only a full, unfiltered list made of exactly the current track instances,
		// compared by identity; z is then rewritten to each track's new index.
		if (!query.isBlank() || !invalid.isEmpty() || next.size() != tracks().size()
			|| next.stream().anyMatch(v -> tracks().asList().stream().noneMatch(old -> old == v)))
			return;
		tracks().asList().clear();
		for (int i = 0; i < next.size(); i++) {
			JsonObject t = next.get(i);
			t.addProperty("z", i);
			tracks().add(t);
		}
		changed();
		configureRows();
	}

	private void openLoad() {
		minecraft.setScreen(new BadgePresentationChoiceScreen(this, this::load));
	}

	/**
	 * Sends the id and source, then ignores replies whose id is not the pending one. The server's
	 * _usageCount is read for display and removed so it is never saved back. Copy-on-load and
	 * "battle" sources get a fresh id, a blank revision and a literal name, and count as dirty.
	 */
	private void load(BadgePresentationChoiceScreen.Choice choice) {
		busy = true;
		since = System.currentTimeMillis();
		JsonObject request = new JsonObject();
		request.addProperty("id", choice.id());
		request.addProperty("source", choice.source());
		pending = BadgeClient.request("v_load", "", request.toString(), response -> {
			if (!response.id().equals(pending))
				return;
			pending = null;
			busy = false;
			if (!response.success()) {
				status = BadgeGuiControls.error(response.error());
				return;
			}
			try {
				draft = BadgePresentationLibrary.validate(response.json()).json();
				usageCount = (int) BadgeGuiRuntime.number(draft, "_usageCount", 0F);
				draft.remove("_usageCount");
				revision = BadgeCatalog.text(draft, "revision");
				if (copyOnLoad || choice.source().equals("battle")) {
					draft.addProperty("id", UUID.randomUUID().toString());
					draft.addProperty("revision", "");
					revision = "";
					draft.addProperty("name", displayName());
					draft.remove("nameKey");
					usageCount = 0;
					dirty = true;
				} else
					dirty = false;
				saved = draft.deepCopy();
				fields.clear();
				invalid.clear();
				selectFirst();
				rebuild();
				player.restart();
				init();
			} catch (RuntimeException e) {
				status = BadgeGuiControls.error(e.getMessage());
			}
		});
	}

	/**
	 * Prefers the translated nameKey and falls back to the literal name.
	 */
	private String displayName() {
		String key = BadgeCatalog.text(draft, "nameKey");
		return key.isBlank() ? BadgeCatalog.text(draft, "name") : Component.translatable(key).getString();
	}

	private void save() {
		save(false);
	}

	/**
	 * Validates a copy locally before sending, so malformed drafts never reach the server. Save-as
	 * appends the localized "duplicate" word to the name and sends an empty expected revision with
	 * a fresh id. On success, the server's returned JSON becomes both draft and snapshot, and
	 * onSaved receives the saved id.
	 */
	private void save(boolean copy) {
		if (readOnly || blocked())
			return;
		if (!invalid.isEmpty()) {
			status = BadgeEditorScreen.tr("visual.invalid_values").getString();
			return;
		}
		JsonObject candidate = draft.deepCopy();
		String expected = revision;
		if (copy) {
			candidate.addProperty("name", displayName() + " " + BadgeEditorScreen.tr("duplicate").getString());
			candidate.remove("nameKey");
			candidate.addProperty("id", UUID.randomUUID().toString());
			candidate.addProperty("revision", "");
			expected = "";
		}
		try {
			BadgePresentationLibrary.validate(candidate.toString());
			busy = true;
			since = System.currentTimeMillis();
			pending = BadgeClient.request("v_save", expected, candidate.toString(), response -> {
				if (!response.id().equals(pending))
					return;
				pending = null;
				busy = false;
				if (!response.success()) {
					status = BadgeGuiControls.error(response.error());
					return;
				}
				draft = JsonParser.parseString(response.json()).getAsJsonObject();
				revision = BadgeCatalog.text(draft, "revision");
				saved = draft.deepCopy();
				dirty = false;
				if (copy)
					usageCount = 0;
				if (onSaved != null)
					onSaved.accept(BadgeCatalog.text(draft, "id"));
				fields.clear();
				invalid.clear();
				init();
				status = BadgeEditorScreen.tr("visual.saved_binding").getString();
			});
		} catch (RuntimeException e) {
			// Local validation failed, so no request is outstanding and input is unblocked at
			// once.
			busy = false;
			pending = null;
			status = BadgeGuiControls.error(e.getMessage());
		}
	}

	/**
	 * Runs the action at once when nothing is unsaved; otherwise asks for confirmation first and
	 * runs it only if accepted.
	 */
	private void discard(Runnable action) {
		if (!dirty) {
			action.run();
			return;
		}
		confirm.open(title, BadgeEditorScreen.tr("discard"), BadgeEditorScreen.tr("apply"),
			BadgeEditorScreen.tr("cancel"), action);
	}

	/**
	 * Strips the "cobble_npc:badge" prefix and one leading underscore: "cobble_npc:badge_glow"
	 * looks up visual.effect_glow, while the bare prefix becomes "badge".
	 */
	private static String kindName(String kind) {
		String id = kind.startsWith("cobble_npc:badge")
			? kind.substring("cobble_npc:badge".length()).replaceFirst("^_", "")
			: kind;
		return BadgeEditorScreen.tr("visual.effect_" + (id.isBlank() ? "badge" : id)).getString();
	}

	/**
	 * Advances the preview each tick; after 10000 ms without a reply, busy and pending are
	 * cleared, so a late reply is dropped.
	 */
	@Override
	public void tick() {
		player.tick();
		if (busy && System.currentTimeMillis() - since > 10000) {
			busy = false;
			pending = null;
			status = BadgeEditorScreen.tr("error", "timeout").getString();
		}
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float partial) {
		double s = scale();
		// Mouse coordinates are converted into editor space; when blocked, -1 is passed on so
		// nothing under a modal shows hover feedback.
		int x = (int) (mx / s), y = (int) (my / s);
		g.pose().pushPose();
		g.pose().scale((float) s, (float) s, 1);
		DrmEditorUi.backdrop(g, ew(), eh(), 0xE010141A);
		DrmEditorUi.mainPanel(g, 6, 6, ew() - 12, eh() - 12, 0xE8171D25);
		DrmEditorUi.topbarDivider(g, ew());
		DrmLabelFlow.draw(g, font, title, 248, 22, ew() - 272, DrmEditorUi.textColor());
		DrmEditorUi.resizeBar(g, panels.leftRail(), 58, 8, eh() - 104,
			!blocked() && panels.over(panels.leftRail(), x, y, eh()), panels.dragging(1));
		DrmEditorUi.resizeBar(g, panels.rightRail(), 58, 8, eh() - 104,
			!blocked() && panels.over(panels.rightRail(), x, y, eh()), panels.dragging(2));
		rows.draw(g, font, selected() == null ? -1 : filtered.indexOf(selected()), blocked() ? -1 : x,
			blocked() ? -1 : y);
		// Binding names the preview resolves against the sample badge.
		Map<String, String> b = Map.of(
			"image", BadgeCatalog.text(sample, "texture"),
			"backImage", BadgeCatalog.text(sample, "backTexture"),
			"badge.name", BadgeCatalog.text(sample, "name"),
			"badge.description", BadgeCatalog.text(sample, "description"));
		DrmLabelFlow.draw(g, font, Component.literal(BadgeCatalog.text(sample, "name")), cx(), 66, cw(),
			DrmEditorUi.textColor());
		if (!readOnly)
			DrmLabelFlow.draw(g, font, BadgeEditorScreen.tr("visual.usage_count", usageCount), cx(), 80, cw(),
				DrmEditorUi.mutedTextColor());
		if (instantPreview) {
			// The instant preview is a centered square at most 160 pixels, bounded by the center
			// width and the preview height.
			int size = Math.min(160, Math.min(cw(), previewHeight()));
			player.render(g, cx() + (cw() - size) / 2, 92 + (previewHeight() - size) / 2, size, size, b, partial, false);
		} else
			player.render(g, cx(), 92, cw(), previewHeight(), b, partial, false);
		int ty = timelineY();
		DrmEditorUi.listCard(g, cx(), ty, cw(), 24, false, false);
		// Playhead position: with cw = 302, time 20 and duration 40, it sits 150 pixels in;
		// Math.max avoids division by zero for an empty duration.
		int xx = cx() + (int) ((cw() - 2) * player.time() / Math.max(1, player.duration()));
		g.fill(xx, ty, xx + 2, ty + 24, 0xFFFFD45E);
		DrmEditorUi.drawText(g, font, instantPreview ? BadgeEditorScreen.tr("visual.instant_preview").getString()
			: Math.round(player.time()) + " / " + player.duration(), cx(), ty + 30, DrmEditorUi.textColor());
		// Labels are drawn above right-panel edit boxes, except boxes the inspector owns, since it
		// draws its own labels.
		for (GuiEventListener child : children())
			if (child instanceof EditBox f && f.getX() >= rx() && !effectInspector.owns(f))
				DrmLabelFlow.draw(g, font, f.getMessage(), f.getX(), f.getY() - 16, f.getWidth(),
					DrmEditorUi.textColor());
		if (!instantPreview && inspectorTab.equals("effect"))
			effectInspector.render(g, font);
		if (instantPreview)
			DrmLabelFlow.draw(g, font, BadgeEditorScreen.tr("visual.instant_help"), rx(), 98, rw(),
				DrmEditorUi.mutedTextColor());
		DrmLabelFlow.draw(g, font, status + (dirty ? " · " + BadgeEditorScreen.tr("dirty").getString() : ""),
			LEFT, eh() - 28, ew() - 48, DrmEditorUi.textColor());
		super.render(g, blocked() ? -1 : x, blocked() ? -1 : y, partial);
		DrmEditorUi.renderHover(hover, g, font, x, y, ew(), eh(), blocked());
		// The flyout is ended in finally so its render state is restored even if drawing throws.
		if (confirm.isOpen()) {
			DrmEditorUi.beginFlyout(g, ew(), eh());
			try {
				confirm.render(g, font, ew(), eh(), x, y);
			} finally {
				EditorFlyoutUi.end(g);
			}
		}
		// Menus and the inspector modal draw last so they sit above everything else.
		EditorChoiceMenu.render(this, g);
		effectInspector.renderModal(g, font, ew(), eh(), x, y);
		g.pose().popPose();
	}

	/**
	 * Maps an x position across the center panel to a time in proportion to the duration, clamped
	 * to [0, duration].
	 */
	private void seek(double x) {
		player.seek(Math.max(0, Math.min(player.duration(),
			(float) ((x - cx()) / Math.max(1, cw()) * player.duration()))));
	}

	@Override
	public boolean mouseClicked(double rawX, double rawY, int b) {
		// Input reaches handlers in priority order: the choice menu gets raw coordinates, then the
		// inspector modal and the confirmation take every click, and busy swallows the rest. After
		// that come panel resizing, then the timeline (which stops 12 pixels before the right
		// panel), then the row list, then plain row selection.
		if (EditorChoiceMenu.click(this, rawX, rawY, b))
			return true;
		double x = rawX / scale(), y = rawY / scale();
		if (effectInspector.modalOpen())
			return effectInspector.click(x, y, b, ew(), eh());
		if (confirm.isOpen())
			return confirm.mouseClicked(x, y, b, ew(), eh());
		if (busy)
			return true;
		if (b == 0 && panels.start(x, y, eh()))
			return true;
		if (!instantPreview && b == 0 && x >= cx() && x < rx() - 12 && y >= timelineY() && y < timelineY() + 24)
		{
			scrubbing = true;
			seek(x);
			return true;
		}
		if (rows.click(x, y, b))
			return true;
		int at = rows.at(x, y);
		if (b == 0 && at >= 0 && invalid.isEmpty()) {
			selected = BadgeCatalog.text(filtered.get(at), "id");
			pose = "to";
			init();
			return true;
		}
		return super.mouseClicked(x, y, b);
	}

	/**
	 * init() recreates every widget and loses focus, so the focused field's label, cursor and
	 * selection anchor are saved first. The anchor goes after the cursor when the highlighted text
	 * follows it, otherwise before: for value "hello", cursor 1 and highlight "ell", substring(1,
	 * 4) matches, giving anchor 4. Focus returns to the first field with the same label.
	 */
	private void resizePanels() {
		GuiEventListener focus = getFocused();
		String label = "";
		int cursor = 0;
		int anchor = 0;
		if (focus instanceof EditBox field) {
			label = field.getMessage().getString();
			cursor = field.getCursorPosition();
			String text = field.getValue();
			String selected = field.getHighlighted();
			int n = selected.length();
			anchor = cursor + n <= text.length() && text.substring(cursor, cursor + n).equals(selected)
				? cursor + n : Math.max(0, cursor - n);
		}
		init();
		for (GuiEventListener child : children())
			if (child instanceof EditBox field && field.getMessage().getString().equals(label)) {
				setFocused(field);
				field.setCursorPosition(cursor);
				field.setHighlightPos(anchor);
				return;
			}
	}

	@Override
	public boolean mouseDragged(double rawX, double rawY, int b, double deltaX, double deltaY) {
		if (EditorChoiceMenu.drag(this, rawY))
			return true;
		if (effectInspector.modalOpen())
			return effectInspector.drag(rawX / scale(), rawY / scale(), b, ew(), eh());
		if (blocked())
			return true;
		// Dragging a panel rail relayouts the whole screen while keeping focus in the field being
		// edited.
		if (b == 0 && panels.drag(rawX / scale())) {
			resizePanels();
			return true;
		}
		if (scrubbing) {
			seek(rawX / scale());
			return true;
		}
		return rows.drag(rawX / scale(), rawY / scale(), b)
			|| super.mouseDragged(rawX / scale(), rawY / scale(), b, deltaX / scale(), deltaY / scale());
	}

	@Override
	public boolean mouseReleased(double x, double y, int b) {
		// Scrubbing ends on any button release, even when another handler consumes the event.
		scrubbing = false;
		if (effectInspector.release(b))
			return true;
		if (b == 0 && panels.release())
			return true;
		if (!blocked() && rows.release(b))
			return true;
		return blocked() || EditorChoiceMenu.release(this) || super.mouseReleased(x / scale(), y / scale(), b);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double h, double v) {
		// The menu and inspector get the wheel first; while blocked, scrolling is consumed before
		// it reaches the rows.
		return EditorChoiceMenu.wheel(this, v) || effectInspector.wheel(x / scale(), y / scale(), v) || blocked()
			|| rows.wheel(x / scale(), y / scale(), v)
			|| super.mouseScrolled(x / scale(), y / scale(), h, v);
	}

	@Override
	public boolean charTyped(char c, int modifiers) {
		// Typing is swallowed while blocked, so no field changes under a menu or a pending
		// request.
		return blocked() || super.charTyped(c, modifiers);
	}

	@Override
	public boolean keyPressed(int k, int s, int m) {
		if (EditorChoiceMenu.key(this, k))
			return true;
		if (effectInspector.key(k, s, m))
			return true;
		if (confirm.isOpen())
			return confirm.keyPressed(k, s, m);
		if (busy)
			return true;
		// Key code 83 is GLFW's S; with Control held it triggers a normal save.
		if (k == 83 && (m & GLFW.GLFW_MOD_CONTROL) != 0) {
			save();
			return true;
		}
		return super.keyPressed(k, s, m);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Both background hooks are left empty because render() draws its own backdrop.
	 */
	@Override
	public void renderBackground(GuiGraphics g, int x, int y, float d) {
	}

	@Override
	public void renderTransparentBackground(GuiGraphics g) {
	}

	@Override
	public void onClose() {
		// Closing is ignored while a request is pending; unsaved changes prompt before the parent
		// screen returns.
		if (!busy)
			discard(() -> minecraft.setScreen(parent));
	}

	@Override
	public void removed() {
		// Closes the preview player when the screen is removed.
		player.close();
	}
}
