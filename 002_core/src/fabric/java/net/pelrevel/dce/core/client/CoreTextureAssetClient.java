/*
 * Gives each owner a texture facade that pages remote entries from DrmTextureAssetCache merged
 * with local ones from ClientTextureResourceCatalog, resolves configured ids to texture references
 * and reads downscaled pixels. Each instance joins a weak, class-locked set. The hooks that
 * bootstrap installs once use this set to clear every live instance on resource reload, on play
 * join and on disconnect.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.client.TextureAssetPage;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.api.client.TexturePixelData;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

@Environment(EnvType.CLIENT)
final class CoreTextureAssetClient implements TextureAssetClient {
    /**
     * Weak keys let unreferenced instances drop out with no unregister step. Every access holds
     * the class lock, through the constructor block or the static synchronized methods.
     */
    private static final Set<CoreTextureAssetClient> CLIENTS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * This is set before registering, so repeat bootstrap calls return early and never add the
     * listeners twice.
     */
    private static boolean bootstrapped;

    private final GuiImageAssetLoader imageLoader;
    private final CoreTexturePixelReader pixelReader = new CoreTexturePixelReader();

    CoreTextureAssetClient(String ownerId) {
        // For example, "My Addon!" gives "addon/my_addon_", and a null or blank id gives
        // "addon/addon".
        this.imageLoader = new GuiImageAssetLoader("addon/" + sanitize(ownerId));
        synchronized (CoreTextureAssetClient.class) { CLIENTS.add(this); }
    }

    static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public class_2960 getFabricId() { return class_2960.method_60655("cobble_npc_core", "addon_texture_reload"); }
            @Override public void method_14491(class_3300 manager) { onResourceReload(); }
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clearAll());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAll());
    }

    private static void onResourceReload() {
        // The work is queued through execute instead of running inside the reload callback, and
        // the remote cache refreshes before the per-instance caches clear.
        class_310.method_1551().execute(() -> { DrmTextureAssetCache.refreshAll(); clearAll(); });
    }

    private static synchronized void clearAll() {
        // This iterates a snapshot of the weak set. The local index is invalidated afterwards even
        // when no clients exist.
        for (CoreTextureAssetClient client : List.copyOf(CLIENTS)) {
            if (client != null) client.clear();
        }
        ClientTextureResourceCatalog.invalidate();
    }

    /**
     * The query is trimmed and lowercased, the offset is floored at 0 and the limit is clamped to
     * 1..20. Both returns report the remote plus the local total. A one-entry local page is enough
     * to read that local total.
     */
    @Override
    public TextureAssetPage page(String query, int offset, int limit) {
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        int cleanOffset = Math.max(0, offset);
        int cleanLimit = Math.max(1, Math.min(20, limit));
        int localTotal = ClientTextureResourceCatalog.page(List.of(), cleanQuery, 0, 1).total();
        DrmTextureAssetCache.CatalogPage remote = DrmTextureAssetCache.catalogPage(cleanQuery, cleanOffset, cleanLimit);
        int remoteTotal = remote.total();
        // For example, with limit 20, remote total 0 and offset 0, the remote side is still
        // loading and this returns an empty loading page. Offset 40 with remote total 30 skips
        // this and goes on to local entries.
        if (remote.loading() && cleanOffset < Math.max(cleanLimit, remoteTotal)) {
            return new TextureAssetPage(cleanQuery, cleanOffset, cleanLimit, remoteTotal + localTotal, List.of(), true);
        }

        // Remote entries come first, local resources fill the remainder
        List<String> entries = new ArrayList<>(cleanLimit);
        // For example, with limit 20 and remote total 25, offset 20 takes the 5 remaining remote
        // entries. Since 20+5 reaches 25, it adds 15 local entries from local offset 0. Offset 40
        // then reads from local offset 15.
        if (cleanOffset < remoteTotal) {
            entries.addAll(remote.entries());
            if (entries.size() < cleanLimit && cleanOffset + entries.size() >= remoteTotal) {
                entries.addAll(ClientTextureResourceCatalog.page(List.of(), cleanQuery, 0, cleanLimit - entries.size()).entries());
            }
        } else {
            int localOffset = Math.max(0, cleanOffset - remoteTotal);
            entries.addAll(ClientTextureResourceCatalog.page(List.of(), cleanQuery, localOffset, cleanLimit).entries());
        }
        return new TextureAssetPage(cleanQuery, cleanOffset, cleanLimit, remoteTotal + localTotal, entries,
            ClientTextureResourceCatalog.indexLoading() || (remote.loading() && cleanOffset < remoteTotal));
    }

    @Override
    public TextureAssetReference texture(String configuredId) {
        class_2960 texture = imageLoader.texture(configuredId);
        return reference(texture, imageLoader.size(configuredId));
    }

    /**
     * The remote thumbnail wins. Only when it has no texture do both texture and size come from
     * the loader, so the size always matches the chosen texture.
     */
    @Override
    public TextureAssetReference thumbnail(String configuredId) {
        class_2960 texture = DrmTextureAssetCache.thumbnail(configuredId);
        int[] size = DrmTextureAssetCache.thumbnailSize(configuredId);
        if (texture == null) {
            texture = imageLoader.texture(configuredId);
            size = imageLoader.size(configuredId);
        }
        return reference(texture, size);
    }

    /**
     * This reads the full configured texture, not the thumbnail. It returns null while decoding is
     * pending.
     */
    @Override
    public TexturePixelData pixels(String id) {
        return pixelReader.read(texture(id));
    }

    /**
     * Only this owner's caches are cleared here; clearAll handles the shared remote cache and the
     * local index.
     */
    @Override
    public void clear() {
        imageLoader.clear();
        pixelReader.clear();
    }

    /**
     * A null or short size array keeps the texture id but reports 0x0.
     */
    private static TextureAssetReference reference(class_2960 texture, int[] size) {
        if (texture == null) return new TextureAssetReference("", 0, 0);
        int width = size != null && size.length >= 2 ? size[0] : 0;
        int height = size != null && size.length >= 2 ? size[1] : 0;
        return new TextureAssetReference(texture.toString(), width, height);
    }

    private static String sanitize(String value) {
        String clean = value == null ? "addon" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return clean.isBlank() ? "addon" : clean;
    }
}
