package net.pelrevel.dce.core.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * `guiType: "currency_hud"` 의 표현 프로파일 판정.
 * **기본 채움과 마이그레이션 (옛 drm_ui_1.png + drm_v1 -> drm_hud.png + drm_hud_v1)**
 * 두 가지 일만 한다.
 */
public final class HudRenderProfile {
    /**
     * `guiType: "currency_hud"` 의 기본 sheet.
     */
    public static final String DEFAULT_SPRITE_SHEET = "cobble_npc_core:textures/gui/drm_hud.png";
    /**
     * `guiType: "currency_hud"` 의 기본 sprite layout.
     */
    public static final String DEFAULT_SPRITE_LAYOUT = "drm_hud_v1";
    /**
     * 이전 currency HUD 가 사용하던 sheet (drm_ui_1.png) 와 layout `drm_v1`
     * (또는 빈 layout) 의 조합이면 자동 마이그레이션 대상이다.
     */
    private static final String PREVIOUS_CURRENCY_SHEET = "cobble_npc_core:textures/gui/drm_ui_1.png";
    private static final String PREVIOUS_CURRENCY_LAYOUT = "drm_v1";

    private HudRenderProfile() {}

    /**
     * HUD 의 `renderStyle` 을 texture 로, sheet/layout 을 HUD 기본값으로 채운다.
     */
    public static void applyDefaultSprite(JsonObject root) {
        // Unlike ensureCurrencyHudSprite, this overwrites all three properties even when they are
        // already set, and it does not check guiType.
        if (root == null) {
            return;
        }
        root.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
        root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
        root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
    }

    /**
     * raw GuiDef json 으로부터 표현 프로파일로 변환한다. 원본은 건드리지 않고
     * 복사본에 currency HUD 마이그레이션을 적용한 뒤 변환한다.
     */
    public static UiRenderProfile from(JsonObject root) {
        // A null root yields a texture profile on the HUD sheet with no sprite policy, because the
        // two-argument constructor passes null.
        if (root == null) {
            return new UiRenderProfile(UiRenderStyle.TEXTURE, DEFAULT_SPRITE_SHEET);
        }
        // Migration runs on a deep copy, so the caller's json is never modified.
        JsonObject copy = root.deepCopy();
        ensureCurrencyHudSprite(copy);
        return UiRenderProfile.from(copy);
    }

    /**
     * 주어진 style/sheet/layout 으로 currency HUD json 을 구성해 프로파일로 변환한다.
     * style 이 없으면 texture, 빈 sheet/layout 은 생략되어 기본값 채움에 맡긴다.
     */
    public static UiRenderProfile from(UiRenderStyle style, String spriteSheet, String spriteLayout) {
        JsonObject root = new JsonObject();
        // guiType is set so that ensureCurrencyHudSprite applies. A blank sheet is omitted;
        // ensureDefaultSprite then fills drm_ui_1.png + drm_v1, which the legacy check turns into
        // drm_hud.png + drm_hud_v1.
        root.addProperty("guiType", "currency_hud");
        root.addProperty("renderStyle", (style == null ? UiRenderStyle.TEXTURE : style).serializedName());
        if (spriteSheet != null && !spriteSheet.isBlank()) {
            root.addProperty("spriteSheet", spriteSheet);
        }
        if (spriteLayout != null && !spriteLayout.isBlank()) {
            root.addProperty("spriteLayout", spriteLayout);
        }
        return from(root);
    }

    /**
     * currency HUD 한정으로 sprite 기본값을 채우고 sheet/layout 을 마이그레이션한다.
     * 다른 guiType 이면 그대로 둔다. texture 스타일이 아니면 sheet/layout 은 건드리지 않는다.
     */
    public static boolean ensureCurrencyHudSprite(JsonObject root) {
        if (!isCurrencyHud(root)) {
            return false;
        }
        // This must run first. A missing sheet or layout becomes the old drm_ui_1.png / drm_v1
        // here, so a blank sheet is recorded beforehand and replaced by the HUD default below.
        boolean sheetWasBlank = string(root, "spriteSheet", "").isBlank();
        boolean changed = UiRenderProfile.ensureDefaultSprite(root);
        UiRenderStyle style = UiRenderStyle.from(root);
        // Reached only when renderStyle was explicitly set to a non-texture style; a missing one
        // was just filled as texture.
        if (!style.texture()) {
            return changed;
        }
        String rawSheet = string(root, "spriteSheet", "");
        String rawLayout = string(root, "spriteLayout", "");
        // The sheet is compared after normalization, so spacing and backslash variants still
        // match. The layout must be blank or exactly drm_v1. drm_ui_1.png with layout "custom" is
        // left as is.
        boolean untouchedLegacyDefault = PREVIOUS_CURRENCY_SHEET
                .equals(UiRenderProfile.normalizeSpriteSheet(rawSheet))
                && (rawLayout.isBlank() || PREVIOUS_CURRENCY_LAYOUT.equals(rawLayout));
        if (sheetWasBlank || rawSheet.isBlank() || untouchedLegacyDefault) {
            root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
            root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
            return true;
        }
        // The bundled HUD sheet always gets drm_hud_v1; any other layout on it is replaced.
        if (DEFAULT_SPRITE_SHEET.equals(UiRenderProfile.normalizeSpriteSheet(rawSheet))
                && !DEFAULT_SPRITE_LAYOUT.equals(rawLayout)) {
            root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
            return true;
        }
        return changed;
    }

    /**
     * 마이그레이션을 적용한 뒤의 실제 sprite layout id. 비어 있으면 drm_hud_v1.
     */
    public static String spriteLayout(JsonObject root) {
        if (root == null) {
            return DEFAULT_SPRITE_LAYOUT;
        }
        JsonObject copy = root.deepCopy();
        ensureCurrencyHudSprite(copy);
        String raw = string(copy, "spriteLayout", "");
        // The blank fallback is reached only for non-currency or non-texture input, where no
        // layout was filled.
        return raw.isBlank() ? DEFAULT_SPRITE_LAYOUT : raw;
    }

    /**
     * True only for a texture style whose sheet normalizes to the bundled HUD sheet.
     */
    public static boolean usesBundledHudAtlas(UiRenderProfile profile) {
        return profile != null
                && profile.sprite()
                && DEFAULT_SPRITE_SHEET.equals(UiRenderProfile.normalizeSpriteSheet(profile.spriteSheet()));
    }

    private static boolean isCurrencyHud(JsonObject root) {
        // Trimmed and case-insensitive, so " Currency_HUD " also counts.
        return "currency_hud".equals(string(root, "guiType", "").trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the fallback for a missing key, JSON null, or a value getAsString rejects.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement value = root == null ? null : root.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
