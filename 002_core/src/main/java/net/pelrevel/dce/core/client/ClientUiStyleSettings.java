/*
 * Holds the editor's client UI preferences in volatile static fields backed by a JSON file in the
 * settings directory. Each getter loads the file lazily on first use, and load skips reading again
 * when the same file path is already loaded. The save overloads fill omitted settings from current
 * values and write the whole object to a temporary file that is moved into place. They then update
 * the in-memory fields to match what was written. Load and save are synchronized, while getters
 * read the volatile fields without locking.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.minecraft.client.Minecraft;

/** Client-only editor UI settings persisted to client_ui.json. */
@Environment(EnvType.CLIENT)
public final class ClientUiStyleSettings {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "client_ui.json";
	/**
	 * 24-bit RGB value, stored in JSON as #D8DDE8.
	 */
	public static final int DEFAULT_EDITOR_TEXT_COLOR = 0xD8DDE8;
	/**
	 * The normalized path last loaded or saved. null means nothing is loaded yet, which makes
	 * every getter call load.
	 */
	private static volatile Path loadedFile;
	private static volatile UiRenderStyle editorUiStyle = UiRenderStyle.TEXTURE;
	private static volatile ClientUiAtlasVariant editorUiAtlas = ClientUiAtlasVariant.DEFAULT;
	private static volatile boolean uiSoundsEnabled = true;
	private static volatile int editorTextColor = DEFAULT_EDITOR_TEXT_COLOR;
	private static volatile boolean editorTextShadowEnabled = false;
	private static volatile boolean tooltipAppearanceOverride = false;
	private static volatile boolean globalTooltipEnabled = false;
	private static volatile String globalTooltipTemplateId = "default_tooltip";

	private ClientUiStyleSettings() {}

	/**
	 * The first read loads from the client game directory, or from the working directory when
	 * there is no client instance.
	 */
	public static UiRenderStyle current() { if(loadedFile==null) load(gameDirectory()); return editorUiStyle; }

	public static boolean soundsEnabled() {
		if (loadedFile == null) load(gameDirectory());
		return uiSoundsEnabled;
	}

	public static ClientUiAtlasVariant atlasVariant() {
		if (loadedFile == null) load(gameDirectory());
		return editorUiAtlas;
	}

	public static int textColorRgb() {
		if (loadedFile == null) load(gameDirectory());
		return editorTextColor;
	}

	public static boolean textShadowEnabled() {
		if (loadedFile == null) load(gameDirectory());
		return editorTextShadowEnabled;
	}

	public static boolean tooltipAppearanceOverride() { if (loadedFile == null) load(gameDirectory()); return tooltipAppearanceOverride; }
	public static boolean globalTooltipEnabled() { if (loadedFile == null) load(gameDirectory()); return globalTooltipEnabled; }
	public static String globalTooltipTemplateId() { if (loadedFile == null) load(gameDirectory()); return globalTooltipTemplateId; }

	public static synchronized UiRenderStyle load(Path gameDirectory) {
		Path file = settingsFile(gameDirectory);
		// Only a different settings path causes the file to be read again.
		if (file.equals(loadedFile)) return editorUiStyle;
		// Values are gathered into locals and assigned together at the end, so a failed parse
		// never mixes values read from the file with earlier ones.
		UiRenderStyle loaded = UiRenderStyle.TEXTURE;
		ClientUiAtlasVariant loadedAtlas = ClientUiAtlasVariant.DEFAULT;
		boolean loadedSounds = true;
		int loadedTextColor = DEFAULT_EDITOR_TEXT_COLOR;
		boolean loadedTextShadow = false;
		boolean loadedTooltipOverride = false;
		boolean loadedGlobalTooltipEnabled = false;
		String loadedGlobalTooltipTemplateId = "default_tooltip";
		// A missing file keeps every default.
		if (Files.isRegularFile(file)) {
			try {
				JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
				// Each key is optional, and an absent key keeps its default.
				if (root != null && root.has("editorUiStyle")) loaded = UiRenderStyle.from(root.get("editorUiStyle").getAsString());
				if (root != null && root.has("uiSoundsEnabled")) loadedSounds = root.get("uiSoundsEnabled").getAsBoolean();
				if (root != null && root.has("editorUiAtlas")) loadedAtlas = ClientUiAtlasVariant.from(root.get("editorUiAtlas").getAsString());
				if (root != null && root.has("editorTextColor")) loadedTextColor = parseRgb(root.get("editorTextColor").getAsString(), DEFAULT_EDITOR_TEXT_COLOR);
				if (root != null && root.has("editorTextShadowEnabled")) loadedTextShadow = root.get("editorTextShadowEnabled").getAsBoolean();
				if (root != null && root.has("tooltipAppearanceOverride")) loadedTooltipOverride = root.get("tooltipAppearanceOverride").getAsBoolean();
				if (root != null && root.has("globalTooltipEnabled")) loadedGlobalTooltipEnabled = root.get("globalTooltipEnabled").getAsBoolean();
				if (root != null && root.has("globalTooltipTemplateId")) loadedGlobalTooltipTemplateId = normalizeTooltipTemplateId(root.get("globalTooltipTemplateId").getAsString());
			} catch (IOException | RuntimeException ignored) {
				loaded = UiRenderStyle.TEXTURE;
				loadedAtlas = ClientUiAtlasVariant.DEFAULT;
				loadedSounds = true;
				loadedTextColor = DEFAULT_EDITOR_TEXT_COLOR;
				loadedTextShadow = false;
				loadedTooltipOverride = false;
				loadedGlobalTooltipEnabled = false;
				loadedGlobalTooltipTemplateId = "default_tooltip";
			}
		}
		editorUiStyle = loaded;
		editorUiAtlas = loadedAtlas;
		uiSoundsEnabled = loadedSounds;
		editorTextColor = loadedTextColor;
		editorTextShadowEnabled = loadedTextShadow;
		tooltipAppearanceOverride = loadedTooltipOverride;
		globalTooltipEnabled = loadedGlobalTooltipEnabled;
		globalTooltipTemplateId = loadedGlobalTooltipTemplateId;
		// Recording the file last marks the settings as loaded.
		loadedFile = file;
		return loaded;
	}

	public static synchronized void save(Path gameDirectory, UiRenderStyle style) throws IOException {
		// Each shorter overload loads first, then passes the current value of every setting it
		// does not take, down the chain to the nine-argument save.
		load(gameDirectory);
		save(gameDirectory, style, uiSoundsEnabled);
	}

	public static synchronized void save(Path gameDirectory, UiRenderStyle style, boolean soundsEnabled) throws IOException {
		load(gameDirectory);
		save(gameDirectory, style, editorUiAtlas, soundsEnabled);
	}

	public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled) throws IOException {
		load(gameDirectory);
		save(gameDirectory, style, atlas, soundsEnabled, editorTextColor);
	}

	public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb) throws IOException {
		load(gameDirectory);
		save(gameDirectory, style, atlas, soundsEnabled, textColorRgb, editorTextShadowEnabled);
	}

	public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb, boolean textShadowEnabled) throws IOException {
		load(gameDirectory);
		save(gameDirectory, style, atlas, soundsEnabled, textColorRgb, textShadowEnabled, tooltipAppearanceOverride, globalTooltipEnabled, globalTooltipTemplateId);
	}
	public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb, boolean textShadowEnabled, boolean overrideTooltipAppearance) throws IOException {
		load(gameDirectory); save(gameDirectory,style,atlas,soundsEnabled,textColorRgb,textShadowEnabled,overrideTooltipAppearance,globalTooltipEnabled,globalTooltipTemplateId);
	}
	public static synchronized void saveGlobalTooltip(Path gameDirectory, boolean enabled, String templateId) throws IOException {
		// Changes only the global tooltip settings, and writes every other setting back with its
		// current value.
		load(gameDirectory); save(gameDirectory,editorUiStyle,editorUiAtlas,uiSoundsEnabled,editorTextColor,editorTextShadowEnabled,tooltipAppearanceOverride,enabled,templateId);
	}

	public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb, boolean textShadowEnabled, boolean overrideTooltipAppearance, boolean enableGlobalTooltip, String globalTemplateId) throws IOException {
		Path file = settingsFile(gameDirectory);
		Files.createDirectories(file.getParent());
		// A null style or atlas is saved as its default.
		UiRenderStyle clean = style == null ? UiRenderStyle.TEXTURE : style;
		ClientUiAtlasVariant cleanAtlas = atlas == null ? ClientUiAtlasVariant.DEFAULT : atlas;
		JsonObject root = new JsonObject();
		root.addProperty("editorUiStyle", clean.serializedName());
		root.addProperty("editorUiAtlas", cleanAtlas.id());
		root.addProperty("uiSoundsEnabled", soundsEnabled);
		// Bits above 24 are dropped, so 0xFF112233 is saved as #112233.
		int cleanTextColor = textColorRgb & 0x00FFFFFF;
		root.addProperty("editorTextColor", String.format("#%06X", cleanTextColor));
		root.addProperty("editorTextShadowEnabled", textShadowEnabled);
		root.addProperty("tooltipAppearanceOverride", overrideTooltipAppearance);
		String cleanGlobalTemplateId=normalizeTooltipTemplateId(globalTemplateId); root.addProperty("globalTooltipEnabled",enableGlobalTooltip); root.addProperty("globalTooltipTemplateId",cleanGlobalTemplateId);
		// The JSON is written to a sibling .tmp file and moved over the target, so a partly
		// written file never takes the place of the settings.
		Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
		try {
			Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
		}
		// Fields change only after the write and move succeed, so an IOException leaves memory
		// unchanged.
		editorUiStyle = clean;
		editorUiAtlas = cleanAtlas;
		uiSoundsEnabled = soundsEnabled;
		editorTextColor = cleanTextColor;
		editorTextShadowEnabled = textShadowEnabled;
		tooltipAppearanceOverride = overrideTooltipAppearance;
		globalTooltipEnabled=enableGlobalTooltip; globalTooltipTemplateId=cleanGlobalTemplateId;
		// Marks this file as loaded, so a following load of the same directory does not read it
		// back.
		loadedFile = file;
	}

	public static Path settingsFile(Path gameDirectory) {
		// Normalized so that load's equality check against loadedFile matches paths written with
		// redundant segments such as ".".
		return DochiEditorPaths.settings(gameDirectory).resolve(FILE_NAME).normalize();
	}

	private static Path gameDirectory() {
		Minecraft client = Minecraft.getInstance();
		return client == null ? Path.of(".") : client.gameDirectory.toPath();
	}

	/**
	 * Accepts six hex digits, optionally after # or 0x. With eight digits the leading two are
	 * dropped, so #80FF0000 gives 0xFF0000, and any other length or non-hex text gives the
	 * fallback.
	 */
	private static int parseRgb(String raw, int fallback) {
		String clean = raw == null ? "" : raw.trim();
		if (clean.startsWith("#")) clean = clean.substring(1);
		else if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2);
		if (clean.length() == 8) clean = clean.substring(2);
		if (clean.length() != 6) return fallback & 0x00FFFFFF;
		try {
			return Integer.parseInt(clean, 16) & 0x00FFFFFF;
		} catch (NumberFormatException ignored) {
			return fallback & 0x00FFFFFF;
		}
	}
	/**
	 * Reduces a template reference to a bare lower-case id. It keeps the text after the last slash
	 * or backslash, strips .json, and replaces anything outside a-z, 0-9, _, . and - with _. For
	 * example, "Tooltips\My Tip.JSON" becomes my_tip, and blank input gives default_tooltip.
	 */
	private static String normalizeTooltipTemplateId(String value){String clean=value==null?"":value.trim().toLowerCase(java.util.Locale.ROOT).replace('\\','/');int slash=clean.lastIndexOf('/');if(slash>=0)clean=clean.substring(slash+1);if(clean.endsWith(".json"))clean=clean.substring(0,clean.length()-5);clean=clean.replaceAll("[^a-z0-9_.-]","_");return clean.isBlank()?"default_tooltip":clean;}
}
