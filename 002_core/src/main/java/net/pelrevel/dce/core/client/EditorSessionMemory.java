/*
 * Holds static, process-wide client editor state so screens can reopen where the user left off. It
 * stores the selector's selection, category, search text and scroll, a dialogue page, the active
 * editor and its sub-screen, and the JSON source that editor showed. The stored editor id is
 * returned only to a caller in the same NPC context, and the screen id and JSON source only when
 * the caller's editor id also matches. Switching editor or context wipes the screen id and JSON
 * source. Listeners registered in the static initializer call clear() on client login and logout,
 * so nothing carries over between connections.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

@Environment(EnvType.CLIENT)
final class EditorSessionMemory {
	static final String NPC_SHOP_SCREEN_SOURCE = "source";
	static final String NPC_SHOP_SCREEN_EDITOR_BUY = "editor_buy";
	static final String NPC_SHOP_SCREEN_EDITOR_SELL = "editor_sell";

	/**
	 * String fields are never null; ids, kinds, paths and variants are stored trimmed, while
	 * search text is kept as typed.
	 */
	private static String selectedEditorId = "";
	private static String editorCategory = "all";
	private static String editorSearch = "";
	private static int editorListScroll;
	private static int dialoguePage;
	private static String activeEditorId = "";
	private static String activeEditorScreenId = "";
	/**
	 * True when the active editor was opened with entityId >= 0, which marks an NPC context.
	 */
	private static boolean activeEditorNpcContext;
	private static String activeJsonKind = "";
	private static String activeJsonPath = "";
	private static String activeJsonVariant = "";

	static {
		// Registered once, when the class is first initialized; both events reset every field to
		// its default.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
	}

	private EditorSessionMemory() {
	}

	static String selectedEditorId() {
		return selectedEditorId;
	}

	static String editorSearch() {
		return editorSearch;
	}

	static String editorCategory() {
		return editorCategory;
	}

	static int editorListScroll() {
		return Math.max(0, editorListScroll);
	}

	static void rememberSelector(String editorId, String search, int scroll) {
		// Keeps the previously remembered category; only the id, search and scroll change.
		rememberSelector(editorId, editorCategory, search, scroll);
	}

	static void rememberSelector(String editorId, String category, String search, int scroll) {
		selectedEditorId = editorId == null ? "" : editorId.trim();
		editorCategory = category == null || category.isBlank() ? "all" : category.trim();
		editorSearch = search == null ? "" : search;
		editorListScroll = Math.max(0, scroll);
	}

	static int dialoguePage() {
		return Math.max(0, dialoguePage);
	}

	static void rememberDialoguePage(int page) {
		dialoguePage = Math.max(0, page);
	}

	static void rememberActiveEditor(String editorId, int entityId) {
		String nextEditorId = editorId == null ? "" : editorId.trim();
		boolean nextNpcContext = entityId >= 0;
		// Example: going from editor "a" with entityId 5 to editor "a" with entityId -1 changes
		// the context, so the screen id and JSON source are dropped although the id is the same.
		if (!activeEditorId.equals(nextEditorId) || activeEditorNpcContext != nextNpcContext) {
			activeEditorScreenId = "";
			clearJsonSource();
		}
		activeEditorId = nextEditorId;
		activeEditorNpcContext = nextNpcContext;
	}

	static void rememberActiveEditorScreen(String editorId, String screenId, int entityId) {
		// Order matters: rememberActiveEditor may clear the screen id, so the new screen id is
		// written after it.
		rememberActiveEditor(editorId, entityId);
		activeEditorScreenId = screenId == null ? "" : screenId.trim();
	}

	static void rememberSelectorScreen(int entityId) {
		activeEditorId = "";
		activeEditorScreenId = "";
		// Back on the selector, only the NPC context is kept, so resumableEditorId then returns an
		// empty id.
		activeEditorNpcContext = entityId >= 0;
		clearJsonSource();
	}

	static String resumableEditorId(int entityId) {
		// This parses as activeEditorNpcContext == (entityId >= 0), because >= binds tighter than
		// ==.
		return activeEditorNpcContext == entityId >= 0 ? activeEditorId : "";
	}

	static String resumableEditorScreenId(String editorId, int entityId) {
		String expectedEditorId = editorId == null ? "" : editorId.trim();
		if (activeEditorNpcContext != entityId >= 0 || !activeEditorId.equals(expectedEditorId)) {
			return "";
		}
		return activeEditorScreenId;
	}

	static void forgetActiveEditor() {
		activeEditorId = "";
		activeEditorScreenId = "";
		clearJsonSource();
	}

	static void rememberJsonSource(String editorId, int entityId, String kind, String path, String variant) {
		String expectedEditor = editorId == null ? "" : editorId.trim();
		// Ignored unless the editor and context match the active ones; a blank kind or path clears
		// the source rather than storing half of it.
		if (!activeEditorId.equals(expectedEditor) || activeEditorNpcContext != entityId >= 0) {
			return;
		}
		String cleanKind = kind == null ? "" : kind.trim();
		String cleanPath = path == null ? "" : path.trim();
		if (cleanKind.isBlank() || cleanPath.isBlank()) {
			clearJsonSource();
			return;
		}
		activeJsonKind = cleanKind;
		activeJsonPath = cleanPath;
		activeJsonVariant = variant == null ? "" : variant.trim();
	}

	static void rememberJsonSourceForActive(String kind, String path, String variant) {
		String cleanKind = kind == null ? "" : kind.trim();
		String cleanPath = path == null ? "" : path.trim();
		// Unlike rememberJsonSource, no editor id or context is checked, and a blank kind or path
		// leaves the old source in place.
		if (activeEditorId.isBlank() || cleanKind.isBlank() || cleanPath.isBlank()) {
			return;
		}
		activeJsonKind = cleanKind;
		activeJsonPath = cleanPath;
		activeJsonVariant = variant == null ? "" : variant.trim();
	}

	static JsonSource resumableJsonSource(String editorId, int entityId) {
		String expectedEditor = editorId == null ? "" : editorId.trim();
		if (!activeEditorId.equals(expectedEditor)
				|| activeEditorNpcContext != entityId >= 0
				|| activeJsonKind.isBlank()
				|| activeJsonPath.isBlank()) {
			return JsonSource.EMPTY;
		}
		return new JsonSource(activeJsonKind, activeJsonPath, activeJsonVariant);
	}

	static void clearJsonSource() {
		activeJsonKind = "";
		activeJsonPath = "";
		activeJsonVariant = "";
	}

	static void clear() {
		// Also resets TooltipMakerLoadState's session data and ClientServerJsonListCache on the
		// same login and logout events.
		TooltipMakerLoadState.clearSession();
		selectedEditorId = "";
		editorCategory = "all";
		editorSearch = "";
		editorListScroll = 0;
		dialoguePage = 0;
		activeEditorId = "";
		activeEditorScreenId = "";
		activeEditorNpcContext = false;
		clearJsonSource();
		ClientServerJsonListCache.clear();
	}

	@Environment(EnvType.CLIENT)
	record JsonSource(String kind, String path, String variant) {
		/**
		 * Returned on any mismatch, so callers always get a non-null value and test it with
		 * present().
		 */
		private static final JsonSource EMPTY = new JsonSource("", "", "");

		boolean present() {
			return !kind.isBlank() && !path.isBlank();
		}
	}
}
