/*
 * Holds one lazily created texture asset client and provides paged asset listings and texture or
 * thumbnail lookups by user-entered path. Each path goes through normalizeInput before the client
 * sees it. A successful lookup becomes a ResolvedTexture holding a parsed ResourceLocation and its
 * size. clear discards the client so the next call creates a new one. Every non-private method
 * synchronizes on the single shared instance, so creation, lookups and clearing run one at a time.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;

import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.client.TextureAssetPage;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.minecraft.resources.ResourceLocation;

final class BattlePresentationImageAssets {
    static final int PAGE_SIZE = 20;

    private static final BattlePresentationImageAssets INSTANCE = new BattlePresentationImageAssets();

    private TextureAssetClient client;

    static BattlePresentationImageAssets shared() {
        return INSTANCE;
    }

    /**
     * Negative page indexes clamp to 0, and page 2 asks for 20 entries starting at offset 40. If
     * no client can be obtained, the method returns an empty page that is not loading.
     */
    synchronized Page page(String query, int pageIndex) {
        int safePage = Math.max(0, pageIndex);
        int offset = safePage * PAGE_SIZE;
        TextureAssetClient active = client();
        if (active == null) return new Page(List.of(), 0, false);
        TextureAssetPage page = active.page(query, offset, PAGE_SIZE);
        return new Page(page.entries(), page.total(), page.loading());
    }

    synchronized ResolvedTexture resolve(String raw) {
        return reference(raw, false);
    }

    synchronized ResolvedTexture thumbnail(String raw) {
        return reference(raw, true);
    }

    /**
     * Returns {width, height}, or null when the texture doesn't resolve or reports a dimension
     * under 1. The call to resolve re-enters the same monitor, which Java permits.
     */
    synchronized int[] size(String raw) {
        ResolvedTexture texture = resolve(raw);
        return texture == null || texture.width() < 1 || texture.height() < 1
                ? null : new int[] {texture.width(), texture.height()};
    }

    /**
     * Lets the client clear its own state before dropping it; the next lookup creates a fresh
     * client.
     */
    synchronized void clear() {
        if (client != null) {
            client.clear();
            client = null;
        }
    }

    /**
     * Blank input, a missing or unavailable reference, or a texture id that ResourceLocation.parse
     * rejects all return null instead of throwing.
     */
    private ResolvedTexture reference(String raw, boolean thumbnail) {
        String value = normalizeInput(raw);
        TextureAssetClient active = client();
        if (value.isBlank() || active == null) return null;
        TextureAssetReference reference = thumbnail ? active.thumbnail(value) : active.texture(value);
        if (reference == null || !reference.available()) return null;
        ResourceLocation id;
        try {
            id = ResourceLocation.parse(reference.textureId());
        } catch (RuntimeException ignored) {
            return null;
        }
        return new ResolvedTexture(id, reference.width(), reference.height());
    }

    private TextureAssetClient client() {
        if (client == null) {
            // If creation returns null, the field stays null and creation is retried on the next
            // call.
            client = DochiRpgMakerClientApi.createTextureAssetClient("cobble_npc/presentation");
        }
        return client;
    }

    // Turns asset paths and bare texture paths into a namespace:textures/... identifier.
    private static String normalizeInput(String raw) {
        // Backslashes become slashes. For example, "assets/foo/textures/a.png" becomes
        // "foo:textures/a.png", "textures/x.png" gains the dochi_rpg_maker namespace, and
        // "ns:gui/x.png" becomes "ns:textures/gui/x.png".
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        if (value.startsWith("assets/")) {
            String[] split = value.split("/", 3);
            if (split.length == 3 && split[2].startsWith("textures/")) {
                value = split[1] + ":" + split[2];
            }
        }
        if (value.startsWith("textures/")) {
            value = "dochi_rpg_maker:" + value;
        }
        if (isNamespaced(value)) {
            int split = value.indexOf(':');
            String namespace = value.substring(0, split);
            String path = value.substring(split + 1);
            if (!path.startsWith("textures/")) path = "textures/" + path;
            value = namespace + ":" + path;
        }
        return value;
    }

    // A single letter before the colon is treated as a drive letter, not a namespace.
    private static boolean isNamespaced(String value) {
        int split = value.indexOf(':');
        // "C:/a.png" returns false and passes through unchanged, while "1:x" counts as namespaced
        // because '1' isn't a letter.
        return split > 0 && (split != 1 || !Character.isLetter(value.charAt(0)));
    }

    record Page(List<String> entries, int total, boolean loading) {
        /**
         * Treats null entries as empty and keeps an unmodifiable copy; a negative total clamps to
         * 0.
         */
        Page { entries = entries == null ? List.of() : List.copyOf(entries); total = Math.max(0, total); }
    }
    record ResolvedTexture(ResourceLocation id, int width, int height) {}
}
