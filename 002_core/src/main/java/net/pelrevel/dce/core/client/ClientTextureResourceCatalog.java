/*
 * Builds and pages a client-side list of PNG texture ids. pngTextures schedules a resource-manager
 * scan on a single daemon worker thread. The worker hands its sorted, capped snapshot back to the
 * client thread, which installs it only if the generation and resource manager still match the
 * ones the scan started with. page merges pinned ids, local asset ids and that snapshot, filters
 * them by query, GUI path, namespace and parent folder, and caches each full filtered result so
 * later pages are sliced from it. invalidate bumps the generation and drops the cached index and
 * results, and all shared state is guarded by the class monitor.
 */
package net.pelrevel.dce.core.client;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.asset.DrmAssetFilterCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Client catalog of PNG texture ids.
 *
 * <p>The Minecraft resource manager is scanned once on a worker thread and reused for both full and
 * selector pages. Pinned references and local DRM assets are merged with that cached index, and
 * filtered results are cached per query and filter combination.</p>
 */
@Environment(EnvType.CLIENT)
final class ClientTextureResourceCatalog {
	/**
	 * Upper bound on indexed ids: the sorted scan is cut to its first 6000 entries, so ids later
	 * in string order are left out.
	 */
	private static final int MAX_TEXTURES = 6000;
	private static final int MAX_QUERY_CATALOGS = 64;
	/**
	 * The resource manager whose scan produced cachedTextures, compared by identity so that a
	 * reloaded manager marks the index as stale.
	 */
	private static Object cachedManager;
	private static List<ResourceLocation> cachedTextures = List.of();
	/**
	 * stringSource and stringIds are a one-entry memo for pngTextureIds, and a new snapshot list
	 * instance triggers the conversion again.
	 */
	private static List<ResourceLocation> stringSource = List.of();
	private static List<String> stringIds = List.of();
	/**
	 * The inputs FILTER_CACHE was built from. page clears the cache when any of them changes.
	 */
	private static List<String> filterLocal = List.of();
	private static List<String> filterActive = List.of();
	private static List<String> filterPinned = List.of();
	/**
	 * Cache key for a filtered result. Offset and limit are not part of it, so one filtered list
	 * serves every page of the same query and filters.
	 */
	@Environment(EnvType.CLIENT)
	private record FilterKey(String query, boolean gui, String namespace, String folder) {}
	/**
	 * Access-ordered map that evicts its least recently used entry once it holds more than 16
	 * filter keys.
	 */
	private static final Map<FilterKey, CatalogPage> FILTER_CACHE = new LinkedHashMap<>(16,0.75F,true){@Override protected boolean removeEldestEntry(Map.Entry<FilterKey,CatalogPage> e){return size()>16;}};
	/**
	 * Access-ordered and bounded to MAX_QUERY_CATALOGS entries. It is cleared whenever a scan
	 * result is installed or invalidate runs.
	 */
	private static final Map<QueryKey, List<String>> QUERY_CATALOGS =
			new LinkedHashMap<>(16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<QueryKey, List<String>> eldest) {
			return size() > MAX_QUERY_CATALOGS;
		}
	};
	/**
	 * True until a scan result is installed, and set again by invalidate.
	 */
	private static boolean invalidated = true;
	/**
	 * indexGeneration counts invalidations. requestedGeneration and requestedManager record what
	 * the latest scan was started for, so repeated calls during one load schedule only one scan.
	 */
	private static long indexGeneration;
	private static long requestedGeneration = -1L;
	private static Object requestedManager;
	/**
	 * Set when a scan is scheduled and cleared only when a matching result is installed on the
	 * client thread.
	 */
	private static boolean indexLoading;
	/**
	 * A single daemon thread runs scans one at a time in submit order and does not keep the JVM
	 * alive.
	 */
	private static final java.util.concurrent.Executor INDEX_WORKER = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "drm-client-texture-index");
		t.setDaemon(true);
		return t;
	});

	private ClientTextureResourceCatalog() {}

	/** Returns the latest ready index and starts one background scan for each resource-pack generation. */
	synchronized static List<ResourceLocation> pngTextures() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) return List.of();
		ResourceManager manager = client.getResourceManager();
		// Fast path: a ready index built from the current manager.
		if (!invalidated && manager == cachedManager) return cachedTextures;
		long generation = indexGeneration;
		// Schedules a scan only when the manager or generation differs from the last request,
		// because otherwise that request's scan is still pending.
		if (requestedManager != manager || requestedGeneration != generation) {
			requestedManager = manager;
			requestedGeneration = generation;
			indexLoading = true;
			INDEX_WORKER.execute(() -> {
				List<ResourceLocation> sorted = new java.util.ArrayList<>();
				try {
					// The filter passed to listResources is checked again on each returned key
					// before it is added.
					for (ResourceLocation id : manager.listResources("textures", ClientTextureResourceCatalog::isPngTexture).keySet()) {
						if (isPngTexture(id)) sorted.add(id);
					}
					// Sorting by full string form before truncation makes the set of kept ids the
					// same on every scan of the same resources.
					sorted.sort(java.util.Comparator.comparing(ResourceLocation::toString));
					if (sorted.size() > MAX_TEXTURES) sorted = new java.util.ArrayList<>(sorted.subList(0, MAX_TEXTURES));
				} catch (LinkageError | RuntimeException ignored) {
					sorted = new java.util.ArrayList<>();
				}
				List<ResourceLocation> snapshot = List.copyOf(sorted);
				// The snapshot is installed on the client thread, under the same class lock the
				// static methods use.
				client.execute(() -> {
					synchronized (ClientTextureResourceCatalog.class) {
						// The result is dropped if invalidate ran or the resource manager changed
						// during the scan, because a newer request will install its own snapshot.
						if (generation != indexGeneration || manager != client.getResourceManager()) return;
						cachedManager = manager;
						cachedTextures = snapshot;
						QUERY_CATALOGS.clear();
						invalidated = false;
						indexLoading = false;
					}
				});
			});
		}
		// While a scan is pending, callers get the old snapshot only if it belongs to the current
		// manager. After invalidate, cachedManager is null, so they get an empty list.
		return manager == cachedManager ? cachedTextures : List.of();
	}

	synchronized static boolean indexLoading() { return indexLoading; }

	/** Returns the active PNG ids as strings, cached per index snapshot. */
	synchronized static List<String> pngTextureIds() {
		List<ResourceLocation> ids = pngTextures();
		// Identity check: the string list is rebuilt only when pngTextures returns a different
		// list instance.
		if (ids != stringSource) { stringSource = ids; stringIds = ids.stream().map(ResourceLocation::toString).toList(); }
		return stringIds;
	}

	/** Pages the catalog without GUI, namespace or parent folder filters. */
	synchronized static CatalogPage page(List<String> pinnedTextures, String query, int offset, int limit) {
		return page(pinnedTextures, query, false, "", "", offset, limit);
	}

	synchronized static CatalogPage page(List<String> pinnedTextures, String query, boolean guiOnly, String namespaceCsv, String parentCsv, int offset, int limit) {
		// The query is trimmed and lower-cased, then matched as a plain substring of each
		// lower-cased id.
		String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		int safeOffset = Math.max(0, offset);
		// Page size is clamped to 1..20. For example, a limit of 0 becomes 1 and a limit of 50
		// becomes 20.
		int safeLimit = Math.max(1, Math.min(20, limit));
		List<String> local = DrmTextureAssetCache.localAssetIds();
		List<String> active = pngTextureIds();
		List<String> pinned = pinnedTextures == null ? List.of() : pinnedTextures;
		// Local and active lists are compared by identity and pinned ids by equality. Any change
		// empties FILTER_CACHE, because cached results were merged from the old inputs.
		if (local != filterLocal || active != filterActive || !pinned.equals(filterPinned)) { FILTER_CACHE.clear(); filterLocal = local; filterActive = active; filterPinned = List.copyOf(pinned); }
		FilterKey cacheKey = new FilterKey(needle,guiOnly,namespaceCsv,parentCsv); CatalogPage cached = FILTER_CACHE.get(cacheKey);
		// Cache hit: the stored full list is sliced. With total 45, offset 40 and limit 20, start
		// is 40 and end is 45, and an offset past the end gives an empty page.
		if(cached != null){int total=cached.total(),start=Math.min(total,safeOffset),end=Math.min(total,start+safeLimit);return new CatalogPage(total,cached.entries().subList(start,end),cached.namespaces(),cached.parentFolders());}
		Set<String> namespaces = DrmAssetFilterCodec.decode(namespaceCsv); Set<String> parents = DrmAssetFilterCodec.decode(parentCsv);
		// Ids are merged as pinned, then local, then active. LinkedHashSet drops duplicates, and
		// the later sort decides the output order.
		Set<String> all = new LinkedHashSet<>(pinnedTextures == null ? List.of() : pinnedTextures); all.addAll(local); all.addAll(active);
		Set<String> availableNamespaces = new LinkedHashSet<>(); Set<String> availableParents = new LinkedHashSet<>(); List<String> filtered = new java.util.ArrayList<>();
		// Namespace facets come from every base match before the namespace filter is applied.
		// Parent folders come only from ids that pass that filter, so the selectors still list
		// choices the current filters exclude.
		for(String id:all){ if(!matchesBase(id,needle,guiOnly)) continue; String ns=namespaceOf(id); if(!ns.isBlank()) availableNamespaces.add(ns); if(!namespaces.isEmpty()&&!namespaces.contains(ns)) continue; String parent=parentFolderOf(id); if(!parent.isBlank()) availableParents.add(parent); if(!parents.isEmpty()&&!parents.contains(parent)) continue; filtered.add(id);} 
		// The whole filtered list is cached, sorted case-insensitively, and only the requested
		// slice is returned, as an immutable copy.
		filtered.sort(String.CASE_INSENSITIVE_ORDER); FILTER_CACHE.put(cacheKey,new CatalogPage(filtered.size(),filtered,sortedFacets(availableNamespaces),sortedFacets(availableParents))); int total=filtered.size(),start=Math.min(total,safeOffset),end=Math.min(total,start+safeLimit);return new CatalogPage(total,List.copyOf(filtered.subList(start,end)),sortedFacets(availableNamespaces),sortedFacets(availableParents));
	}

	synchronized static void invalidate() {
		// The new generation makes pending scan results be discarded and forces the next
		// pngTextures call to schedule a fresh scan.
		indexGeneration++;
		cachedManager = null;
		cachedTextures = List.of();
		FILTER_CACHE.clear(); QUERY_CATALOGS.clear();
		invalidated = true;
	}

	private static boolean isPngTexture(ResourceLocation id) {
		if (id == null) return false;
		String path = id.getPath().toLowerCase(Locale.ROOT);
		// Keeps only paths under textures/ ending in .png, compared case-insensitively, and skips
		// ids that DrmBuiltinTexturePolicy reports as retired.
		return path.startsWith("textures/") && path.endsWith(".png") && !net.pelrevel.dce.core.asset.DrmBuiltinTexturePolicy.retired(id.toString());
	}
	/**
	 * The compact constructor replaces null lists with empty ones and stores immutable copies. The
	 * two-argument form carries no facets.
	 */
	@Environment(EnvType.CLIENT) record CatalogPage(int total,List<String> entries,List<String> namespaces,List<String> parentFolders){ CatalogPage(int total,List<String> entries){this(total,entries,List.of(),List.of());} CatalogPage{entries=entries==null?List.of():List.copyOf(entries); namespaces=namespaces==null?List.of():List.copyOf(namespaces); parentFolders=parentFolders==null?List.of():List.copyOf(parentFolders);} }
	/**
	 * In GUI-only mode, the path after the first colon must start with textures/gui/ and end with
	 * .png. For example, minecraft:textures/gui/icons.png passes and
	 * minecraft:textures/block/stone.png fails.
	 */
	private static boolean matchesBase(String id,String q,boolean gui){ if(id==null||id.isBlank()||net.pelrevel.dce.core.asset.DrmBuiltinTexturePolicy.retired(id))return false; String value=id.replace('\\','/').toLowerCase(Locale.ROOT); if(!q.isBlank()&&!value.contains(q))return false; if(!gui)return true; int index=value.indexOf(':'); String path=index>=0?value.substring(index+1):value; return path.startsWith("textures/gui/")&&path.endsWith(".png"); }
	/**
	 * Returns the text before the first colon. Ids with no namespace or a leading colon count as
	 * minecraft, so textures/a.png gives minecraft.
	 */
	private static String namespaceOf(String id){String v=id==null?"":id.replace('\\','/').toLowerCase(Locale.ROOT);int i=v.indexOf(':');return i>0?v.substring(0,i):"minecraft";}
	/**
	 * Returns the first folder below textures/. For example, mod:textures/gui/widgets/x.png gives
	 * gui, while a file directly in textures/ or a path outside it gives an empty string.
	 */
	private static String parentFolderOf(String id){String v=id==null?"":id.replace('\\','/').toLowerCase(Locale.ROOT);int i=v.indexOf(':');String p=i>=0?v.substring(i+1):v;if(!p.startsWith("textures/"))return "";p=p.substring("textures/".length());int slash=p.indexOf('/');return slash>0?p.substring(0,slash):"";}
	/**
	 * Returns an immutable, case-insensitively sorted copy of a facet set.
	 */
	private static List<String> sortedFacets(Set<String> values){List<String>list=new java.util.ArrayList<>(values);list.sort(String.CASE_INSENSITIVE_ORDER);return List.copyOf(list);}
	@Environment(EnvType.CLIENT) private record QueryKey(List<String> pinnedTextures, String query) { }
}
