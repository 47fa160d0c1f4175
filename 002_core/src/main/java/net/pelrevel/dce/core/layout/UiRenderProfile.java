/*
 * Decides how a runtime canvas is drawn: a render style, a sprite sheet id and an optional tiling
 * policy. JSON GuiDefs become profiles through from, which leaves out the tiling policy for the
 * currency HUD; forComponent and atScale then return adjusted copies. ensureDefaultSprite and
 * applyDefaultSprite edit the JSON in place so that missing fields hold defaults before it is
 * parsed. The constructor keeps sheet ids normalized, and spriteLocation turns them into a texture
 * ResourceLocation.
 */
package net.pelrevel.dce.core.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.pelrevel.dce.core.asset.DrmBuiltinTexturePolicy;
import net.minecraft.resources.ResourceLocation;

/**
 * 런타임 캔버스의 `renderStyle`, 스프라이트 시트 경로와 컴포넌트 타일링 정책.
 * `spriteSheet` 가 비어 있으면 번들된 내장 DRM UI 시트로 폴백된다.
 */
public record UiRenderProfile(UiRenderStyle style, String spriteSheet, SpriteRenderPolicy spritePolicy) {
    public static final String DEFAULT_SPRITE_SHEET = "cobble_npc_core:textures/gui/drm_ui_1.png";
    public static final String DEFAULT_SPRITE_LAYOUT = "drm_v1";

    public UiRenderProfile(UiRenderStyle style, String spriteSheet) {
        this(style, spriteSheet, null);
    }

    /**
     * A null style becomes DRAWING, not TEXTURE, so a profile built directly can differ from JSON
     * filled by ensureDefaultSprite. Because the sheet is normalized here, every instance holds a
     * non-blank canonical id.
     */
    public UiRenderProfile {
        style = style == null ? UiRenderStyle.DRAWING : style;
        spriteSheet = normalizeSpriteSheet(spriteSheet);
    }

    /**
     * 해당 컴포넌트 JSON 의 타일 비율 오버라이드를 적용한 프로파일 반환. 정책이 없으면 그대로 반환한다.
     */
    public UiRenderProfile forComponent(JsonObject componentJson) {
        if (spritePolicy == null) {
            return this;
        }
        // The policy's own tile ratios form the base, ComponentTileRatio.from lays the component's
        // override over it, and the result is applied to make the policy for the new copy.
        ComponentTileRatio base = new ComponentTileRatio(spritePolicy.tileWidthRatio(), spritePolicy.tileHeightRatio());
        ComponentTileRatio resolved = ComponentTileRatio.from(componentJson, base);
        return new UiRenderProfile(style, spriteSheet, resolved.apply(spritePolicy));
    }

    /**
     * 좌표 스케일에 맞춰 스프라이트 정책을 재조정.
     */
    public UiRenderProfile atScale(double scale) {
        // Without a policy there is nothing to scale, so the same instance comes back.
        return spritePolicy == null ? this : new UiRenderProfile(style, spriteSheet, spritePolicy.atScale(scale));
    }

    public static UiRenderProfile drawing() {
        return new UiRenderProfile(UiRenderStyle.DRAWING, DEFAULT_SPRITE_SHEET);
    }

    public static UiRenderProfile from(JsonObject json) {
        // The guiType check is an exact string match, and a currency HUD gets no tiling policy, so
        // forComponent and atScale return it unchanged.
        return new UiRenderProfile(
                UiRenderStyle.from(json),
                string(json, "spriteSheet", DEFAULT_SPRITE_SHEET),
                "currency_hud".equals(string(json, "guiType", "")) ? null : SpriteRenderPolicy.from(json)
        );
    }

    /**
     * 스프라이트 기본값 (texture 스타일, 기본 시트, 기본 레이아웃) 을 덮어쓴다.
     */
    public static void applyDefaultSprite(JsonObject json) {
        if (json == null) {
            return;
        }
        json.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
        json.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
        json.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
    }

    /**
     * `renderStyle` 이 없으면 texture 로 채우고, 텍스처 스타일이면 빠졌거나 은퇴한 `spriteSheet` 와
     * 빠진 `spriteLayout` 을 기본값으로 채운다. 무언가 바뀌었으면 true.
     */
    public static boolean ensureDefaultSprite(JsonObject json) {
        if (json == null) {
            return false;
        }
        boolean changed = false;
        // missingString also counts blank text or a value that cannot be read as a string, so
        // "renderStyle": "" is turned into texture.
        if (missingString(json, "renderStyle")) {
            json.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
            changed = true;
        }
        UiRenderStyle resolved = UiRenderStyle.from(json);
        if (resolved.texture()) {
            // A sheet the builtin texture policy calls retired is replaced just like a missing
            // one, but a layout is only filled when missing. Both fills happen only for the
            // texture style, so a drawing-style def keeps its blank sheet and layout.
            if (missingString(json, "spriteSheet") || DrmBuiltinTexturePolicy.retired(string(json, "spriteSheet", ""))) {
                json.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
                changed = true;
            }
            if (missingString(json, "spriteLayout")) {
                json.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
                changed = true;
            }
        }
        return changed;
    }

    public boolean sprite() {
        return style.texture();
    }

    public ResourceLocation spriteLocation() {
        String value = normalizeSpriteSheet(spriteSheet);
        try {
            // Example: "assets/textures/gui/a.png" becomes "dochi_rpg_maker:textures/gui/a.png".
            if (value.startsWith("assets/textures/")) {
                value = "dochi_rpg_maker:" + value.substring("assets/".length());
            } else if (value.startsWith("assets/")) {
                // The limit of 3 keeps the rest of the path whole: "assets/mymod/gui/a" splits
                // into assets, mymod and gui/a, and becomes "mymod:gui/a".
                String[] parts = value.split("/", 3);
                if (parts.length == 3 && !parts[1].isBlank()) {
                    value = parts[1] + ":" + parts[2];
                }
            } else if (value.startsWith("textures/")) {
                value = "dochi_rpg_maker:" + value;
            }
            int separatorIndex = value.indexOf(':');
            // With no colon, or a colon at the start or end, the namespace or the path would be
            // empty, so the default sheet is used instead.
            if (separatorIndex <= 0 || separatorIndex >= value.length() - 1) {
                return ResourceLocation.parse(DEFAULT_SPRITE_SHEET);
            }
            String namespace = value.substring(0, separatorIndex);
            String path = value.substring(separatorIndex + 1);
            // Example: "mymod:gui/a" ends as namespace mymod and path "textures/gui/a.png"; the
            // .png check ignores case, so a path ending in ".PNG" is left as it is.
            if (!path.startsWith("textures/")) {
                path = "textures/" + path;
            }
            if (!path.toLowerCase(Locale.ROOT).endsWith(".png")) {
                path = path + ".png";
            }
            return ResourceLocation.fromNamespaceAndPath(namespace, path);
        } catch (RuntimeException ignored) {
            return ResourceLocation.parse(DEFAULT_SPRITE_SHEET);
        }
    }

    public static String normalizeSpriteSheet(String value) {
        // Backslashes become forward slashes so Windows-style paths match; null or blank input
        // maps to the default sheet before canonical is called.
        String normalized = value == null ? "" : value.trim().replace('\\', '/');
        if (normalized.isBlank()) {
            return DEFAULT_SPRITE_SHEET;
        }
        return DrmBuiltinTexturePolicy.canonical(normalized);
    }

    private static String string(JsonObject json, String key, String fallback) {
        if (json == null) {
            return fallback;
        }
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * json must not be null here, and ensureDefaultSprite checks this first. An object or array
     * makes getAsString throw, so it counts as missing.
     */
    private static boolean missingString(JsonObject json, String key) {
        try {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() || value.getAsString().isBlank();
        } catch (RuntimeException ignored) {
            return true;
        }
    }

}
