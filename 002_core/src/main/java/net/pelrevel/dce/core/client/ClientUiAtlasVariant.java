/*
 * Lists the selectable editor UI texture atlases, each mapped to a PNG under textures/gui/ in the
 * cobble_npc_core namespace. from resolves a stored setting back to a variant, and next cycles
 * through the variants in declaration order.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceLocation;

/** Atlas variants for the editor UI textures. */
@Environment(EnvType.CLIENT)
public enum ClientUiAtlasVariant {
	CLASSIC("classic", "drm_ui_1.png", "Classic"),
	FORGE_2("forge_2", "drm_ui_2.png", "Forge 2"),
	FORGE_3("forge_3", "drm_ui_3.png", "Forge 3"),
	FORGE_4("forge_4", "drm_ui_4.png", "Forge 4");

	public static final ClientUiAtlasVariant DEFAULT = CLASSIC;
	private static final String RESOURCE_PREFIX = "textures/gui/";
	private final String id;
	private final String fileName;
	private final String fallbackName;
	private final ResourceLocation location;

	ClientUiAtlasVariant(String id, String fileName, String fallbackName) {
		this.id = id;
		this.fileName = fileName;
		this.fallbackName = fallbackName;
		// The location is built once per constant, and spriteSheet returns it in namespace:path
		// form.
		this.location = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", RESOURCE_PREFIX + fileName);
	}

	public String id() { return id; }
	public String fallbackName() { return fallbackName; }
	public ResourceLocation location() { return location; }
	public String spriteSheet() { return location.toString(); }
	/**
	 * Wraps around, so FORGE_4 advances to CLASSIC.
	 */
	public ClientUiAtlasVariant next() { ClientUiAtlasVariant[] values = values(); return values[(ordinal() + 1) % values.length]; }

	public static ClientUiAtlasVariant from(String value) {
		// Matches the trimmed, lower-cased input against id, file name or full sprite-sheet
		// string. For example, "Forge_2" and "drm_ui_2.png" both give FORGE_2, and no match, null
		// included, gives DEFAULT.
		String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		for (ClientUiAtlasVariant variant : values()) {
			if (variant.id.equals(clean) || variant.fileName.equals(clean) || variant.spriteSheet().equals(clean)) return variant;
		}
		return DEFAULT;
	}
}
