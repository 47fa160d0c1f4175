/*
 * Picks the skin the phone paints with: the held phone's bundled theme, a custom profile named in
 * the accepted appearance, or a DRM mode that lays editor colours over the base theme. Theme JSON
 * is loaded through the client resource manager and cached per id, with misses cached as empty. A
 * theme is accepted only when its sprite sheet passes nativeAtlas, which also records the sheet's
 * home-layout version in HOME_ATLASES for homeLayout to report. reload and reset clear the caches
 * so later lookups read resources again.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.cobblenpc.phone.PhoneAppearance;
import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.pelrevel.cobblenpc.phone.PhoneUiTheme;
import net.pelrevel.dce.core.client.ClientUiStyleSettings;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.Resource;

/** Resolves the selected phone UI mode and its optional profile resources. */
final class PhoneUiSkins {
    /**
     * fallback is true when a custom profile was asked for but could not load; drm marks the
     * editor-coloured mode, which homeLayout treats as having no home atlas.
     */
    record Skin(PhoneUiTheme theme,
            UiRenderProfile render,
            boolean fallback,
            boolean drm) {
        int color(String role) {
            return theme.color(role);
        }

        Component name() {
            // Prefers the translation key when the theme has a non-blank one, otherwise uses its
            // literal name.
            return !theme.nameKey().isBlank()
                    ? Component.translatable(theme.nameKey())
                    : Component.literal(theme.name());
        }
    }

    /**
     * Keyed by profile id; an empty Optional records a failed load so it is not retried until the
     * next reload or reset.
     */
    private static final Map<String, Optional<PhoneUiTheme>> CACHE =
            new HashMap<>();
    /**
     * Maps sprite sheet ids to their home-layout version and is filled only as a side effect of
     * nativeAtlas.
     */
    private static final Map<String, Integer> HOME_ATLASES = new HashMap<>();
    /**
     * Reads the cobblephone_home metadata section. A version from 1 to 4 is kept and a missing or
     * out-of-range version becomes 0; a non-numeric version throws, and nativeAtlas swallows that
     * without recording the sheet.
     */
    private static final MetadataSectionSerializer<Integer> HOME_LAYOUT =
            new MetadataSectionSerializer<>() {
        public String getMetadataSectionName() {
            return "cobblephone_home";
        }

        @Override
        public Integer fromJson(JsonObject section) {
            int version = section.has("version")
                    ? section.get("version").getAsInt()
                    : 0;
            return version >= 1
                    && version <= 4
                    ? version
                    : 0;
        }
    };

    static ResourceLocation wallpaperSheet(String atlas) {
        // Replaces the last four characters with _wallpapers.png, so a:b/home.png becomes
        // a:b/home_wallpapers.png.
        return ResourceLocation.parse(
                atlas.substring(
                        0,
                        atlas.length() - 4)
                        + "_wallpapers.png");
    }

    static int homeLayout(Skin skin) {
        // DRM skins always report 0; other skins report the version nativeAtlas stored for their
        // sheet, or 0 if none was recorded. PhoneUiPainter nine-slices case pieces only at 4 or
        // above.
        return skin.drm()
                ? 0
                : HOME_ATLASES.getOrDefault(
                        skin.theme().spriteSheet(),
                        0);
    }
    /**
     * Replaced by accept and reset; it supplies the mode and the custom profile that current
     * resolves with.
     */
    private static PhoneAppearance appearance = PhoneAppearance.defaults();

    /** Drops profiles after a resource reload. */
    static void reload() {
        CACHE.clear();
        HOME_ATLASES.clear();
        // Only reload also drops the editor's profile skin cache; reset leaves it in place.
        DrmEditorUi.clearProfileSkinCache();
    }

    /** Restores the default appearance and clears cached profiles. */
    static void reset() {
        appearance = PhoneAppearance.defaults();
        CACHE.clear();
        HOME_ATLASES.clear();
    }

    static void accept(JsonObject policy) {
        // A null or empty policy keeps the previous appearance.
        if (policy != null && !policy.isEmpty()) {
            appearance = PhoneAppearance.read(policy);
        }
    }

    static String mode() {
        return appearance.mode();
    }

    static String custom() {
        return appearance.customProfile();
    }

    static String heldTheme() {
        // Checks the main hand, then the offhand, then each inventory slot in order, returning the
        // first non-empty phone theme; with no player or no themed item it answers dochi.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return "dochi";
        }
        String main = PhoneItems.theme(player.getMainHandItem());
        if (!main.isEmpty()) {
            return main;
        }
        String off = PhoneItems.theme(player.getOffhandItem());
        if (!off.isEmpty()) {
            return off;
        }
        for (int i = 0;
                i < player.getInventory().getContainerSize();
                i++) {
            String theme = PhoneItems.theme(player.getInventory().getItem(i));
            if (!theme.isEmpty()) {
                return theme;
            }
        }
        return "dochi";
    }

    static Skin current(String phone) {
        return resolve(mode(), custom(), phone);
    }

    static Skin resolve(String selectedMode,
            String selectedProfile,
            String phone) {
        // Unknown phone names use dochi; if that theme's resource cannot be read, the dochi.json
        // packaged with the mod is parsed instead.
        String theme = PhoneItems.THEMES.contains(phone) ? phone : "dochi";
        PhoneUiTheme base = read(
                "cobble_npc:phone_ui/"
                        + theme
                        + ".json")
                .orElseGet(PhoneUiSkins::bundledFallback);
        // DRM mode copies the base colours and overwrites the text, field and chrome roles, so
        // unlisted roles keep the base theme's values. The sprite sheet comes from the client's
        // atlas variant, and the profile uses the client's current style instead of TEXTURE.
        if ("drm".equals(selectedMode)) {
            Map<String, Integer> colors = new HashMap<>(base.colors());
            colors.put("text", DrmEditorUi.textColor());
            colors.put("muted", DrmEditorUi.mutedTextColor());
            colors.put("buttonText", DrmEditorUi.textColor());
            colors.put("buttonActiveText", DrmEditorUi.textColor());
            colors.put("fieldText", DrmEditorUi.textColor());
            colors.put("fieldHint", DrmEditorUi.mutedTextColor());
            colors.put("accent", 0xFFA7FF70);
            colors.put("error", 0xFFFF9090);
            colors.put("background", 0xFF1A2029);
            colors.put("panel", 0xFF171D25);
            colors.put("border", 0xFF5B6878);
            PhoneUiTheme data = new PhoneUiTheme(
                    "phone.cobble_npc.skin.mode.drm",
                    "",
                    ClientUiStyleSettings.atlasVariant().spriteSheet(),
                    colors);
            return new Skin(
                    data,
                    new UiRenderProfile(ClientUiStyleSettings.current(), data.spriteSheet()),
                    false,
                    true);
        }
        boolean fallback = false;
        // A custom profile that fails to load keeps the phone's base theme and sets fallback; any
        // other mode uses the base theme unchanged.
        if ("custom".equals(selectedMode)) {
            Optional<PhoneUiTheme> selected = read(selectedProfile);
            if (selected.isPresent()) {
                base = selected.get();
            } else {
                fallback = true;
            }
        }
        return new Skin(
                base,
                new UiRenderProfile(UiRenderStyle.TEXTURE, base.spriteSheet()),
                fallback,
                false);
    }

    private static Optional<PhoneUiTheme> read(String id) {
        // Loads once per id. Missing resources, bodies over 16384 characters, parse or IO errors
        // and sprite sheets rejected by nativeAtlas all cache as empty.
        return CACHE.computeIfAbsent(id, key -> {
            try {
                ResourceLocation resource = ResourceLocation.parse(
                        PhoneUiTheme.profile(key));
                Optional<Resource> found = Minecraft.getInstance()
                        .getResourceManager()
                        .getResource(resource);
                if (found.isEmpty()) {
                    return Optional.<PhoneUiTheme>empty();
                }
                try (Reader reader = found.get().openAsReader()) {
                    StringBuilder json = new StringBuilder();
                    char[] block = new char[2048];
                    int read;
                    while ((read = reader.read(block)) != -1) {
                        json.append(block, 0, read);
                        // The size check runs after each 2048-character block, so reading stops at
                        // the first block that takes the total past 16384.
                        if (json.length() > 16384) {
                            return Optional.<PhoneUiTheme>empty();
                        }
                    }
                    PhoneUiTheme theme = PhoneUiTheme.parse(json.toString());
                    return nativeAtlas(theme.spriteSheet())
                            ? Optional.of(theme)
                            : Optional.<PhoneUiTheme>empty();
                }
            } catch (IOException | RuntimeException ignored) {
                return Optional.<PhoneUiTheme>empty();
            }
        });
    }

    /**
     * Records the home-layout version before checking the image, so a sheet that fails the header
     * check still gets an entry. An IO error opening the image propagates to read, which caches
     * the theme as empty.
     */
    private static boolean nativeAtlas(String texture) throws IOException {
        Optional<Resource> resource = Minecraft.getInstance()
                .getResourceManager()
                .getResource(ResourceLocation.parse(texture));
        if (resource.isEmpty()) {
            return false;
        }
        try {
            int version = resource.get().metadata()
                    .getSection(HOME_LAYOUT)
                    .orElse(0);
            // A version of 3 or 4 drops to 2 when the matching _wallpapers sheet is missing.
            if (version >= 3
                    && Minecraft.getInstance()
                            .getResourceManager()
                            .getResource(wallpaperSheet(texture))
                            .isEmpty()) {
                version = 2;
            }
            // Metadata errors are swallowed and leave no entry, but the header check below still
            // decides acceptance.
            HOME_ATLASES.put(texture, version);
        } catch (IOException | RuntimeException ignored) {
        }
        // Accepts only PNG files whose IHDR header declares 256x256.
        try (DataInputStream in = new DataInputStream(
                resource.get().open())) {
            return in.readLong()
                            == -8552249625308161526L
                    && in.readInt() == 13
                    && in.readInt() == 1229472850
                    && in.readInt() == 256
                    && in.readInt() == 256;
        }
    }

    private static PhoneUiTheme bundledFallback() {
        // Last resort for resolve. It reads dochi.json from the class path and throws
        // IllegalStateException if that is missing or fails to parse.
        try (
                InputStream in =
                        PhoneUiSkins.class.getResourceAsStream(
                                "/assets/cobble_npc/phone_ui/dochi.json");
        ) {
            if (in != null) {
                return PhoneUiTheme.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ignored) {
        }
        throw new IllegalStateException("Missing bundled phone UI profile");
    }

    /** Returns the sorted, capped list of profile IDs that load successfully. */
    static List<String> profiles() {
        // The 512 cap applies before filtering, so the result can be shorter than 512 even when
        // more profiles exist; every id kept is left cached by read.
        return Minecraft.getInstance()
                .getResourceManager()
                .listResources(
                        "phone_ui",
                        id -> id.getPath().endsWith(".json"))
                .keySet()
                .stream()
                .map(ResourceLocation::toString)
                .sorted()
                .limit(512L)
                .filter(id -> read(id).isPresent())
                .toList();
    }

    static Component name(String id) {
        // Falls back to the raw id as literal text when the profile does not load.
        return read(id)
                .map(p -> !p.nameKey().isBlank()
                        ? Component.translatable(p.nameKey())
                        : Component.literal(p.name()))
                .orElseGet(() -> Component.literal(id));
    }

    private PhoneUiSkins() {
    }
}
