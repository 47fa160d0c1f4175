/*
 * Pages a combined texture catalog and resolves configured ids to texture references and pixel
 * copies for one owner. Each page lists `DrmTextureAssetCache` entries first, then local
 * `ClientTextureResourceCatalog` entries. Texture lookups go through a per-owner
 * `GuiImageAssetLoader`, while thumbnails try the DRM cache first. Every instance joins a weakly
 * held static set, so login, logout and resource reload can clear the loader and pixel caches of
 * all live instances together. `bootstrap` wires those three events once.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.client.TextureAssetPage;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.api.client.TexturePixelData;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;

final class CoreTextureAssetClient implements TextureAssetClient {
    /**
     * Weak keys let instances drop out once they are garbage collected. The constructor adds under
     * the class monitor, the same lock the synchronized static methods hold.
     */
    private static final Set<CoreTextureAssetClient> CLIENTS =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean bootstrapped;

    private final GuiImageAssetLoader imageLoader;
    private final CoreTexturePixelReader pixelReader = new CoreTexturePixelReader();

    CoreTextureAssetClient(String ownerId) {
        // The loader namespace is "addon/" plus the sanitized owner id, so "My Addon!" becomes
        // "addon/my_addon_".
        this.imageLoader = new GuiImageAssetLoader("addon/" + sanitize(ownerId));
        synchronized (CoreTextureAssetClient.class) {
            CLIENTS.add(this);
        }
    }

    static synchronized void bootstrap(IEventBus modBus) {
        // Guards against repeated calls registering the reload and login/logout listeners a second
        // time.
        if (bootstrapped) return;
        bootstrapped = true;
        modBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(
                (ResourceManagerReloadListener) manager -> onResourceReload()));
        NeoForge.EVENT_BUS.addListener(CoreTextureAssetClient::onLogin);
        NeoForge.EVENT_BUS.addListener(CoreTextureAssetClient::onLogout);
    }

    private static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        clearAll();
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    private static void onResourceReload() {
        // Runs on the client thread, refreshing the DRM cache before clearing the per-instance
        // caches and the local catalog index.
        Minecraft.getInstance().execute(() -> {
            DrmTextureAssetCache.refreshAll();
            clearAll();
        });
    }

    private static synchronized void clearAll() {
        // Iterates a snapshot of the set rather than the weak set itself.
        for (CoreTextureAssetClient client : List.copyOf(CLIENTS)) {
            if (client != null) client.clear();
        }
        ClientTextureResourceCatalog.invalidate();
    }

    /**
     * The offset space holds the DRM entries first, then the local entries, and the reported total
     * is the sum of the two.
     */
    @Override
    public TextureAssetPage page(String query, int offset, int limit) {
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        int cleanOffset = Math.max(0, offset);
        // The limit is clamped to 1..20, and a negative offset becomes 0.
        int cleanLimit = Math.max(1, Math.min(20, limit));
        // A one-entry request, used only to read the local total.
        int localTotal = ClientTextureResourceCatalog.page(List.of(), cleanQuery, 0, 1).total();
        DrmTextureAssetCache.CatalogPage remote =
                DrmTextureAssetCache.catalogPage(cleanQuery, cleanOffset, cleanLimit);
        int remoteTotal = remote.total();
        // While the DRM catalog is still loading, a page starting in its range yields no entries
        // but a loading flag. With remote total 0 and limit 20, offset 0 is such a page because
        // the limit stands in for the unknown size.
        if (remote.loading() && cleanOffset < Math.max(cleanLimit, remoteTotal)) {
            return new TextureAssetPage(cleanQuery, cleanOffset, cleanLimit,
                    remoteTotal + localTotal, List.of(), true);
        }
        List<String> entries = new ArrayList<>(cleanLimit);
        if (cleanOffset < remoteTotal) {
            entries.addAll(remote.entries());
            // If the DRM page ran out at the end of the DRM list, the rest is filled from the
            // start of the local list. With remote total 25, offset 20 and limit 10, 5 DRM entries
            // are followed by local entries 0..4.
            if (entries.size() < cleanLimit && cleanOffset + entries.size() >= remoteTotal) {
                ClientTextureResourceCatalog.CatalogPage localPage =
                        ClientTextureResourceCatalog.page(List.of(), cleanQuery, 0, cleanLimit - entries.size());
                entries.addAll(localPage.entries());
            }
        } else {
            // Maps the combined offset onto the local list: offset 30 with remote total 25 reads
            // from local offset 5, continuing after entries 0..4 shown on the previous page.
            int localOffset = Math.max(0, cleanOffset - remoteTotal);
            ClientTextureResourceCatalog.CatalogPage localPage =
                    ClientTextureResourceCatalog.page(List.of(), cleanQuery, localOffset, cleanLimit);
            entries.addAll(localPage.entries());
        }
        // The page still reports loading while the local index loads, or while DRM data loads for
        // a page starting inside the DRM range.
        return new TextureAssetPage(cleanQuery, cleanOffset, cleanLimit, remoteTotal + localTotal, entries,
                ClientTextureResourceCatalog.indexLoading()
                        || (remote.loading() && cleanOffset < remoteTotal));
    }

    @Override
    public TextureAssetReference texture(String configuredId) {
        ResourceLocation texture = imageLoader.texture(configuredId);
        return reference(texture, imageLoader.size(configuredId));
    }

    /**
     * Takes the DRM cache thumbnail with its size when one exists; otherwise it falls back to the
     * full texture and size from the owner's loader.
     */
    @Override
    public TextureAssetReference thumbnail(String configuredId) {
        ResourceLocation texture = DrmTextureAssetCache.thumbnail(configuredId);
        int[] size = DrmTextureAssetCache.thumbnailSize(configuredId);
        if (texture == null) {
            texture = imageLoader.texture(configuredId);
            size = imageLoader.size(configuredId);
        }
        return reference(texture, size);
    }

    @Override
    public TexturePixelData pixels(String id) {
        return pixelReader.read(texture(id));
    }

    @Override
    public void clear() {
        imageLoader.clear();
        pixelReader.clear();
    }

    private static TextureAssetReference reference(ResourceLocation texture, int[] size) {
        // A missing texture gives a reference with an empty id and 0x0 size. A size array with
        // fewer than two values keeps the id but reports 0x0.
        if (texture == null) return new TextureAssetReference("", 0, 0);
        int width = size != null && size.length >= 2 ? size[0] : 0;
        int height = size != null && size.length >= 2 ? size[1] : 0;
        return new TextureAssetReference(texture.toString(), width, height);
    }

    private static String sanitize(String value) {
        // Lowercases the value and replaces each character outside a-z, 0-9, '_', '.', '/' and '-'
        // with '_'. Null or blank input becomes "addon".
        String clean = value == null ? "addon" : value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_./-]", "_");
        return clean.isBlank() ? "addon" : clean;
    }
}
