package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.client.npcmodel.NpcAnimationClientRuntime;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcBundledModelCatalog;
import net.pelrevel.dce.core.npcmodel.NpcModelAssetStore;
import net.pelrevel.dce.core.npcmodel.NpcModelDisplayPolicy;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.components.EditBox;

/**
 * Editor screen for an NPC's basic display and model settings. Each field is a real widget only
 * when NpcModelDisplayPolicy allows it for the current renderer provider; otherwise a disabled
 * placeholder fills the same slot, so the layout does not shift between providers.
 */
@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
	/**
	 * Placeholders drawn in place of widgets the current provider does not allow. Every entry
	 * added here has overridden set to false.
	 */
	private final List<DisabledControl> disabledControls = new ArrayList<>();
	/**
	 * Text boxes keyed by JSON path, such as "display.tint". The LinkedHashMap keeps them in the
	 * order they were added.
	 */
	private final Map<String, EditBox> boxes = new LinkedHashMap<>();
	private Flyout flyout;
	private boolean previewHitboxForeground = true;
	private boolean hitboxPolygonDrawMode;
	/**
	 * -1 means no polygon point is selected. It is reset whenever draw mode is toggled.
	 */
	private int hitboxSelectedPoint = -1;
	private String status = "Loading NPC basic data...";
	/**
	 * Picks which behavior binding the clip, playback and speed fields edit, through
	 * modelBehaviorPath.
	 */
	private String modelBehaviorId = "idle";
	private String modelPreviewClip = "idle";

	@Environment(EnvType.CLIENT)
	private record Choice(int value, String label, String detail) {}

	@Environment(EnvType.CLIENT)
	private record FlyoutRow(String label, String detail, Runnable action) {}

	@Environment(EnvType.CLIENT)
	private static final class DisabledControl {
		int x;
		int y;
		int width;
		int height;
		final String text;
		final boolean overridden;

		DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.text = text;
			this.overridden = overridden;
		}
	}

	private void addDisplayWidgets() {
		int x = 236;
		int y = 92;
		int textX = x + 150;
		int buttonW = 150;
		// Left edge of the preview column on the right side of the editor
		int rightX = editorWidth() - 326;
		// Text width is clamped to 260..430. For example, with editorWidth 1280: rightX = 954,
		// textX = 386, and 954 - 386 - 150 - 40 = 378, so textW = 378 and choiceX = 386 + 378 + 16
		// = 780.
		int textW = Math.min(430, Math.max(260, rightX - textX - buttonW - 40));
		int choiceX = textX + textW + 16;
		NpcModelSettings modelSettings = modelSettings();
		String modelProvider = modelSettings.provider;
		String managedText = NpcModelDisplayPolicy.managedLabel(modelProvider);
		boolean skinEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.SKIN);
		boolean capeEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.CAPE);
		boolean overlayEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.OVERLAY);
		boolean sizeEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.SIZE);
		boolean tintEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.TINT);
		addBox("display.name", textX, y, textW, value("display.name", ""), 128);
		addBox("display.title", textX, y + 38, textW, value("display.title", ""), 128);

		String textureMode = activeTextureMode(modelSettings);
		if (skinEditable) {
			addChoiceButton(textX, y + 76, 170, basicText("Texture") + ": " + basicText(textureModeLabel()),
					button -> openTextureModeFlyout());
			// Any texture mode other than native, url or player falls through to the
			// resource-texture box with a picker.
			if ("native".equals(textureMode)) {
				addRendererManagedControl(textX, y + 114, textW + buttonW + 16,
						modelText("texture.native_detail", "Use the modded entity's original renderer texture."));
			} else if ("url".equals(textureMode)) {
				addBox("display.skinUrl", textX, y + 114, textW, value("display.skinUrl", ""), 512);
			} else if ("player".equals(textureMode)) {
				addBox("display.skinPlayer", textX, y + 114, Math.min(320, textW), value("display.skinPlayer", ""), 128);
			} else {
				addBox("display.skinTexture", textX, y + 114, textW, value("display.skinTexture", ""), 256);
				addButton(choiceX, y + 114, buttonW, EditorControlStyle.findLabel(
						DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")),
						button -> openTextureSelector("Skin Texture", "display.skinTexture", "textures/entity"));
			}
		} else {
			// These placeholders take the same three slots as the texture widgets, so the rows
			// below keep their positions.
			addRendererManagedControl(textX, y + 76, 170, managedText);
			addRendererManagedControl(textX, y + 114, textW, managedText);
			addRendererManagedControl(choiceX, y + 114, buttonW, "Unavailable");
		}

		if (capeEditable) {
			addBox("display.capeTexture", textX, y + 152, textW, value("display.capeTexture", ""), 256);
			addButton(choiceX, y + 152, buttonW, EditorControlStyle.findLabel(
					DochiGameEditorText.translate("dochi.editor.ui.cape_select_0a064d")),
					button -> openTextureSelector("Cape Texture", "display.capeTexture", "textures"));
		} else {
			addRendererManagedControl(textX, y + 152, textW, managedText);
			addRendererManagedControl(choiceX, y + 152, buttonW, "Unavailable");
		}
		if (overlayEditable) {
			addBox("display.overlayTexture", textX, y + 190, textW,
					value("display.overlayTexture", ""), 256);
			addButton(choiceX, y + 190, buttonW, EditorControlStyle.findLabel(
					DochiGameEditorText.translate("dochi.editor.ui.overlay_select_99b867")),
					button -> openTextureSelector("Overlay Texture", "display.overlayTexture", "textures"));
		} else {
			addRendererManagedControl(textX, y + 190, textW, managedText);
			addRendererManagedControl(choiceX, y + 190, buttonW, "Unavailable");
		}
		if (sizeEditable) {
			addBox("display.size", textX, y + 228, 90, value("display.size", "5"), 6);
		} else {
			addRendererManagedControl(textX, y + 228, 90, "Managed");
		}
		if (tintEditable) {
			addBox("display.tint", textX, y + 266, 120, hexColor(intValue("display.tint", 0xFFFFFF)), 8);
			// The swatch colour is read from the live box text each time, falling back to the
			// stored tint. Alpha is forced to 0xFF so the swatch is always opaque.
			addRenderableWidget(EditorControlUi.swatchButton(textX + 128, y + 266,
					() -> 0xFF000000 | parseColor(boxes.get("display.tint").getValue(), intValue("display.tint", 0xFFFFFF)),
					DochiGameEditorText.literal(basicText("Tint")),
					button -> openColorPicker("display.tint", boxes.get("display.tint").getValue())));
		} else {
			addRendererManagedControl(textX, y + 266, 120, "Managed by renderer");
			// An empty placeholder holds the swatch's 20-pixel slot.
			addRendererManagedControl(textX + 128, y + 266, 20, "");
		}
		String renderTitle = DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility", "Render");
		Choice[] renderChoices = renderVisibilityChoices();
		addChoiceButton(choiceX, y, buttonW, choiceLabel(renderTitle, "display.renderVisibility.mode", renderChoices),
				button -> openChoiceFlyout(renderTitle, "display.renderVisibility.mode", renderChoices));
		addChoiceButton(choiceX, y + 38, buttonW, choiceLabel("Nameplate", "display.showName", nameplateChoices()),
				button -> openChoiceFlyout("Nameplate", "display.showName", nameplateChoices()));
		addChoiceButton(choiceX, y + 76, buttonW, choiceLabel("Bossbar", "display.bossbar", bossbarChoices()),
				button -> openChoiceFlyout("Bossbar", "display.bossbar", bossbarChoices()));
		addChoiceButton(choiceX, y + 228, buttonW, choiceLabel("Hitbox", "display.hitboxState", hitboxChoices()),
				button -> openChoiceFlyout("Hitbox", "display.hitboxState", hitboxChoices()));
		addSwitchButton(choiceX, y + 266, buttonW, "Invert visibility",
				"display.renderVisibility.inverted", button -> toggle("display.renderVisibility.inverted"));

		if (NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.LIVING_ANIMATION)) {
			addSwitchButton(textX, y + 314, 140, "Living Anim", "display.livingAnimation",
					button -> toggle("display.livingAnimation"));
		} else {
			addRendererManagedControl(textX, y + 314, 140, "Living Anim: Managed");
		}
		if (NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.LAYERS)) {
			addSwitchButton(textX + 154, y + 314, 128, "Layers", "display.showLayers",
					button -> toggle("display.showLayers"));
		} else {
			addRendererManagedControl(textX + 154, y + 314, 128, "Layers: Managed");
		}
		if (NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.GLOW_OVERLAY)) {
			addSwitchButton(textX + 296, y + 314, 150, "Glow Overlay", "display.overlayGlowing",
					button -> toggle("display.overlayGlowing"));
		} else {
			addRendererManagedControl(textX + 296, y + 314, 150, "Glow Overlay: Managed");
		}
		// The hitbox row is at least 220 wide and otherwise limited by textW and the gap before
		// the preview column.
		addHitboxEditorWidgets(textX, y + 342, Math.max(220, Math.min(textW,
				rightX - textX - 18)));
		addPreviewControlWidgets(rightX, 122);
		addHitboxPreviewWidgets(rightX, 122);
	}

	private void addRendererManagedControl(int x, int y, int width, String label) {
		// Placeholders are at least 20 wide and always 20 high. A null label becomes empty text.
		disabledControls.add(new DisabledControl(x, y, Math.max(20, width), 20,
				label == null ? "" : basicText(label), false));
	}

	private void addModelWidgets() {
		int x = 236;
		int y = 104;
		int fieldX = x + 132;
		int previewX = editorWidth() - 326;
		int actionW = 92;
		// Field width is clamped to 220..390 so the 92-wide action buttons still fit before the
		// preview column.
		int fieldW = Math.max(220, Math.min(390, previewX - fieldX - actionW - 18));
		int actionX = fieldX + fieldW + 8;
		NpcModelSettings model = modelSettings();
		addChoiceButton(fieldX, y, Math.min(280, fieldW),
				modelText("model.provider", "Renderer") + ": " + modelProviderLabel(model.provider),
				button -> openModelProviderPicker());
		// The CustomNPCs provider shows only the provider button.
		if ("customnpcs".equals(model.provider)) {
			return;
		}
		// Without GeckoLib, only a notice is shown and no model fields are added.
		if ("geckolib".equals(model.provider) && !GeckoLibCompat.isAvailable()) {
			disabledControls.add(new DisabledControl(fieldX, y + 34, 280, 20,
					modelText("model.unavailable_button", "GeckoLib not installed"), false));
			return;
		}
		addBox("display.modelRenderer.model", fieldX, y + 34, fieldW, model.model, 512);
		if ("geckolib".equals(model.provider)) {
			addButton(actionX, y + 34, actionW, EditorControlStyle.findLabel(
					modelText("model.find", "Models")),
					button -> openModelAssetPicker(false));
			addBox("display.modelRenderer.animation", fieldX, y + 68, fieldW, model.animation, 512);
			addButton(actionX, y + 68, actionW, EditorControlStyle.findLabel(
					modelText("model.find", "Animations")),
					button -> openModelAssetPicker(true));
		}
		// This may write a new binding into the section first, so the behavior paths used by the
		// boxes below exist.
		NpcAnimationBinding behavior = ensureModelBehavior(model);
		addChoiceButton(fieldX, y + 112, 210, modelBehaviorLabel(modelBehaviorId),
				button -> openModelBehaviorPicker());
		addBox(modelBehaviorPath("clip"), fieldX, y + 146, fieldW, behavior.clip, 96);
		if ("geckolib".equals(model.provider)) {
			addButton(actionX, y + 146, actionW, modelText("model.clips", "Clips"),
					button -> openModelClipPicker());
		}
		addChoiceButton(fieldX, y + 180, 210, playbackLabel(behavior.playback),
				button -> cycleModelPlayback());
		addBox(modelBehaviorPath("speedMultiplier"), fieldX + 226, y + 180, 80,
				Double.toString(behavior.speedMultiplier), 12);
		if ("geckolib".equals(model.provider)) {
			addBox("display.modelRenderer.assetScale", fieldX, y + 214, 80,
					Double.toString(model.assetScale), 12);
			addButton(actionX, y + 214, actionW, modelText("model.preview_selected", "Preview"),
					button -> {
						// Typed text is synced first so the preview plays the clip currently in
						// the box.
						syncFields();
						modelPreviewClip = value(modelBehaviorPath("clip"), behavior.clip);
						GeckoLibCompat.restartPreview();
					});
			renderModelAssetRequestHint(fieldX, y + 250);
		}
	}

	private void renderModelAssetRequestHint(int x, int y) {
		// The hint appears only while the server asset list is empty.
		if (NpcAnimationClientRuntime.assetList().isEmpty()) {
			disabledControls.add(new DisabledControl(x, y, 280, 20,
					modelText("model.asset_loading", "Open Models to request the server asset list"), false));
		}
	}

	/**
	 * Rewrites display.modelRenderer through a fromJson/toJson round trip. A missing or non-object
	 * value becomes the defaults.
	 */
	private void normalizeModelDefaults() {
		JsonObject display = section("display");
		JsonElement rawModel = display.get("modelRenderer");
		NpcModelSettings model = rawModel != null && rawModel.isJsonObject()
				? NpcModelSettings.fromJson(rawModel.getAsJsonObject()) : NpcModelSettings.defaults();
		display.add("modelRenderer", model.toJson());
	}

	/**
	 * Returns a settings object built from the JSON. Changes to it only persist once written back
	 * with section("display").add.
	 */
	private NpcModelSettings modelSettings() {
		JsonElement raw = element("display.modelRenderer");
		return raw != null && raw.isJsonObject() ? NpcModelSettings.fromJson(raw.getAsJsonObject())
				: NpcModelSettings.defaults();
	}

	/**
	 * A missing binding for the current behavior is created and stored immediately.
	 */
	private NpcAnimationBinding ensureModelBehavior(NpcModelSettings model) {
		NpcAnimationBinding binding = model.behavior(modelBehaviorId);
		if (binding == null) {
			binding = new NpcAnimationBinding();
			model.behaviors.put(modelBehaviorId, binding);
			section("display").add("modelRenderer", model.toJson());
		}
		return binding;
	}

	private String modelBehaviorPath(String field) {
		// Changing modelBehaviorId changes which JSON keys these boxes read and write.
		return "display.modelRenderer.behaviors." + modelBehaviorId + "." + field;
	}

	private String modelProviderLabel(String provider) {
		// A null or unknown provider is labelled CustomNPCs.
		return switch (provider == null ? "" : provider) {
			case "geckolib" -> "GeckoLib";
			case "entity" -> "Modded Entity";
			default -> "CustomNPCs";
		};
	}

	private void openModelProviderPicker() {
		// Typed values are synced before the flyout opens so they are not lost when the provider
		// changes.
		syncFields();
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		rows.add(new FlyoutRow("CustomNPCs", "Use the normal NPC renderer.",
				() -> chooseModelProvider("customnpcs")));
		rows.add(new FlyoutRow("GeckoLib", GeckoLibCompat.isAvailable()
				? "Use server-owned Gecko geometry and animations."
				: "Optional GeckoLib 4.8.4 is not installed.",
				() -> chooseModelProvider("geckolib")));
		rows.add(new FlyoutRow("Modded Entity", "Use another living entity renderer.",
				() -> chooseModelProvider("entity")));
		openFlyout(modelText("model.provider", "Renderer"), rows, false);
	}

	private void chooseModelProvider(String provider) {
		NpcModelSettings model = modelSettings();
		model.provider = provider;
		// Choosing GeckoLib with no model path takes the first bundled preset, so the catalog must
		// hold at least one preset. Switching to an existing entity provider keeps the model and
		// animation paths.
		if ("geckolib".equals(provider) && model.model.isBlank()) {
			applyBundledPreset(model, NpcBundledModelCatalog.all().get(0));
		} else if ("customnpcs".equals(provider)) {
			model.model = "";
			model.animation = "";
		}
		section("display").add("modelRenderer", model.toJson());
		flyout = null;
		init();
	}

	private void openModelAssetPicker(boolean animation) {
		syncFields();
		// Asset list request is best effort; the picker shows whatever is already known
		try {
			NpcModelNetwork.requestAssetList();
		} catch (RuntimeException ignored) {
		}
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		// Bundled presets are offered only when picking geometry, not animation.
		if (!animation) {
			for (NpcBundledModelCatalog.Preset preset : NpcBundledModelCatalog.all()) {
				rows.add(new FlyoutRow(preset.fallbackName(), preset.modelPath(),
						() -> chooseBundledPreset(preset)));
			}
		}
		// Server assets are filtered by path type to match the picker.
		for (String path : NpcAnimationClientRuntime.assetList()) {
			boolean match = animation ? NpcModelAssetStore.isAnimationPath(path)
					: NpcModelAssetStore.isGeometryPath(path);
			if (match) {
				rows.add(new FlyoutRow(path, "Server model asset", () -> chooseModelAsset(animation, path)));
			}
		}
		openFlyout(animation ? modelText("model.animation", "Animation JSON")
				: modelText("model.geometry", "Geometry JSON"), rows, true);
	}

	private void chooseBundledPreset(NpcBundledModelCatalog.Preset preset) {
		NpcModelSettings model = modelSettings();
		applyBundledPreset(model, preset);
		section("display").add("modelRenderer", model.toJson());
		// A preset with a blank texture id leaves the current skin texture unchanged.
		if (!preset.textureId().isBlank()) {
			set("display.skinTexture", preset.textureId());
		}
		// The preview switches to the preset's idle clip.
		modelPreviewClip = model.clip("idle");
		GeckoLibCompat.requestSettings(model);
		flyout = null;
		init();
	}

	private void applyBundledPreset(NpcModelSettings model, NpcBundledModelCatalog.Preset preset) {
		model.provider = "geckolib";
		model.model = preset.modelPath();
		model.animation = preset.animationPath();
		// Provider and paths are set first, then the preset applies its own settings to the model.
		preset.applyTo(model);
	}

	private void chooseModelAsset(boolean animation, String path) {
		NpcModelSettings model = modelSettings();
		if (animation) {
			model.animation = path;
		} else {
			model.model = path;
			// The companion animation is taken only when the server list contains it. Otherwise
			// the previous animation path stays.
			String companion = NpcModelAssetStore.companionAnimationPath(path);
			if (NpcAnimationClientRuntime.assetList().contains(companion)) {
				model.animation = companion;
			}
		}
		section("display").add("modelRenderer", model.toJson());
		GeckoLibCompat.reload(path);
		flyout = null;
		init();
	}

	private void openModelBehaviorPicker() {
		syncFields();
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		// The behavior ids offered are fixed to these six.
		for (String behavior : List.of("idle", "walk", "sprint", "attack", "hurt", "death")) {
			rows.add(new FlyoutRow(modelBehaviorLabel(behavior), behavior, () -> {
				modelBehaviorId = behavior;
				modelPreviewClip = modelSettings().clip(behavior);
				flyout = null;
				init();
			}));
		}
		openFlyout(modelText("model.behavior", "Behavior"), rows, false);
	}

	private void openModelClipPicker() {
		syncFields();
		NpcModelSettings model = modelSettings();
		GeckoLibCompat.requestSettings(model);
		List<String> names = GeckoLibCompat.animationNames(model);
		// With no names yet, only a status message is set and no flyout opens, so the user must
		// press Clips again.
		if (names.isEmpty()) {
			status = modelText("model.clip_loading", "Animation data is loading. Try Clips again.");
			return;
		}
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		for (String name : names) {
			// The row detail shows the animation file the clip names came from.
			rows.add(new FlyoutRow(name, model.animation, () -> {
				set(modelBehaviorPath("clip"), name);
				modelPreviewClip = name;
				GeckoLibCompat.restartPreview();
				flyout = null;
				init();
			}));
		}
		openFlyout(modelText("model.clips", "Clips"), rows, true);
	}

	private String modelBehaviorLabel(String behavior) {
		// Null or blank shows as idle. Only the label is capitalised, for example "walk" becomes
		// "Walk"; the id is unchanged.
		String id = behavior == null || behavior.isBlank() ? "idle" : behavior;
		return modelText("model.behavior", "Behavior") + ": "
				+ Character.toUpperCase(id.charAt(0)) + id.substring(1);
	}

	private String playbackLabel(String playback) {
		return modelText("model.playback", "Playback") + ": "
				+ (playback == null || playback.isBlank() ? "loop" : playback);
	}

	private void cycleModelPlayback() {
		syncFields();
		NpcModelSettings model = modelSettings();
		NpcAnimationBinding behavior = ensureModelBehavior(model);
		// Cycles loop → once → hold_last → loop. Any other stored value restarts at loop.
		behavior.playback = switch (behavior.playback) {
			case "loop" -> "once";
			case "once" -> "hold_last";
			default -> "loop";
		};
		section("display").add("modelRenderer", model.toJson());
		init();
	}

	private String modelText(String key, String fallback) {
		return DochiGameEditorText.translateOrFallback("screen.dochi_rpg_maker.npc_basic." + key, fallback);
	}

	private void addHitboxEditorWidgets(int x, int y, int width) {
		// For example, width 220 gives shapeW = 94 and numberW = 44 (since (220 - 94 - 18) / 3 =
		// 36 is raised to 44). Width 400 gives shapeW = 116 and numberW = 52.
		int safeWidth = Math.max(220, width);
		int shapeW = Math.min(116, Math.max(94, safeWidth - 162));
		int numberW = Math.max(44, Math.min(52, (safeWidth - shapeW - 18) / 3));
		int numberX = x + shapeW + 8;
		// Shape is shown as fixed text here; only box dimensions are editable in this row.
		disabledControls.add(new DisabledControl(x, y, shapeW, 20,
				DochiGameEditorText.translateOrFallback("screen.dochi_rpg_maker.npc_basic.hitbox.shape_box", "Shape: Box"), false));
		addBox("display.hitboxWidth", numberX, y, numberW, formatHitboxFloat(hitboxWidth()), 8);
		addBox("display.hitboxHeight", numberX + numberW + 5, y, numberW, formatHitboxFloat(hitboxHeight()), 8);
		addBox("display.hitboxDepth", numberX + (numberW + 5) * 2, y, numberW, formatHitboxFloat(hitboxDepth()), 8);
		addButton(x, y + 28, shapeW, DochiGameEditorText.translate("dochi.editor.ui.reset_box_e9e9ec"), button -> resetHitboxBox());
		addBox("display.hitboxEyeHeight", numberX, y + 28, numberW, formatHitboxFloat(hitboxEyeHeight()), 8);
	}

	private void addHitboxPreviewWidgets(int x, int y) {
		String shape = hitboxShape();
		// Sweep and polygon shapes get point-count buttons instead of the front/back toggle. The
		// return skips that toggle.
		if ("sweep".equals(shape) || "polygon".equals(shape)) {
			addButton(x + 16, y + 58, 42, "- Pt", button -> adjustHitboxPointCount(-1));
			addButton(x + 64, y + 58, 42, "+ Pt", button -> adjustHitboxPointCount(1));
			if ("polygon".equals(shape)) {
				addButton(x + 112, y + 58, 82, "Draw: " + (hitboxPolygonDrawMode ? "ON" : "OFF"), button -> {
					hitboxPolygonDrawMode = !hitboxPolygonDrawMode;
					hitboxSelectedPoint = -1;
					status = hitboxPolygonDrawMode ? "Polygon draw enabled. Click preview to add points."
							: "Polygon draw disabled.";
					init();
				});
			}
			return;
		}
		addButton(x + 16, y + 60, 218, previewHitboxForeground
				? modelText("hitbox.preview_front", "Hitbox: Front")
				: modelText("hitbox.preview_back", "Hitbox: Back"), button -> {
					// Box values are synced before the toggle so typed hitbox numbers survive the
					// rebuild.
					syncFields();
					previewHitboxForeground = !previewHitboxForeground;
					init();
				});
	}

}
