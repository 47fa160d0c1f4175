/*
 * Queues badge-earned events received on the client and shows them one at a time as on-screen
 * notices, either drawn over the HUD or opened as a popup screen. earned and ownership feed a
 * bounded FIFO queue that is deduplicated by event id. tick runs each client tick: it pulls the
 * next event into a BadgeViewModel, advances its player, and closes it once the minimum display
 * time has passed and its animation and sounds are done. render draws the active notice while no
 * screen is open. All state is static and is reset by clear on disconnect, or when the player or
 * level goes away. Reduced-motion and mute preferences are read in register and written to a JSON
 * file whenever the settings switches change them.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

final class BadgeVisualClient {
	/**
	 * Pending notices, oldest first; earned caps it at 16 entries and only counts the overflow in
	 * grouped.
	 */
	private static final ArrayDeque<JsonObject> QUEUE = new ArrayDeque<>();
	/**
	 * Event ids already accepted, kept in insertion order so the oldest can be evicted; it is
	 * bounded at 512, and repeated ids within that window are dropped.
	 */
	private static final LinkedHashSet<String> SEEN = new LinkedHashSet<>();
	private static BadgeViewModel active;
	private static BadgeCatalog previewCatalog = BadgeCatalog.empty();
	/**
	 * Number of events dropped because the queue was full; it is reported as one action-bar
	 * message once the queue drains, then reset.
	 */
	private static int grouped;
	/**
	 * Ticks the current notice has been shown; compared against MIN_NOTICE_TICKS before the notice
	 * may close.
	 */
	private static int activeTicks;
	static final int MIN_NOTICE_TICKS = 160;
	private static boolean reduced;
	private static boolean muted;
	/**
	 * Records whether the last tick had a player and level, so clear runs once on leaving a world
	 * rather than on every tick outside one.
	 */
	private static boolean wasInGame;

	private BadgeVisualClient() {}

	/**
	 * Preferences load before the tick and render listeners are attached, so the first notice
	 * already sees the saved flags.
	 */
	static void register() {
		BadgeEffectRenderer.register();
		BadgeGuiRuntime.register();
		loadPreferences();
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
		NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) ->
				render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false)));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, minecraft) -> clear());
	}

	static void catalog(BadgeCatalog value) {
		previewCatalog = value.copy();
	}

	static BadgeCatalog previewCatalog() {
		return previewCatalog;
	}

	static boolean reduced() {
		return reduced;
	}

	static boolean muted() {
		return muted;
	}

	/**
	 * Order matters. An event with an invalid or already-seen id is dropped first. An open badge
	 * case screen gets the ownership data even for events with no profile. Only events with a
	 * profile are queued: with 16 already waiting, a 17th only increments grouped.
	 */
	static void earned(JsonObject event) {
		String eventId = BadgeCatalog.text(event, "eventId");
		if (!BadgeCatalog.validId(eventId) || !SEEN.add(eventId)) {
			return;
		}
		// Evicts the oldest ids first, following LinkedHashSet iteration order, so only the newest
		// 512 ids are remembered.
		while (SEEN.size() > 512) {
			SEEN.remove(SEEN.iterator().next());
		}
		if (Minecraft.getInstance().screen instanceof BadgeCaseScreen screen && event.has("owned")) {
			screen.onOwned(event.getAsJsonObject("owned"));
		}
		if (!event.has("profile")) {
			return;
		}
		if (QUEUE.size() >= 16) {
			grouped++;
			return;
		}
		// deepCopy keeps the queued event independent of the caller's object, because ownership
		// later adds to queued events.
		QUEUE.add(event.deepCopy());
	}

	/**
	 * Applies a new ownership snapshot. Queued events whose entry id is not a key in owned are
	 * discarded, and the rest get a copy of the snapshot. The active notice is closed if its has()
	 * check fails, and the open badge screen, if any, is updated too.
	 */
	static void ownership(JsonObject owned) {
		QUEUE.removeIf(event -> !owned.has(BadgeCatalog.text(event.getAsJsonObject("entry"), "id")));
		for (JsonObject event : QUEUE) {
			event.add("owned", owned.deepCopy());
		}
		if (active != null) {
			active.owned = owned.deepCopy();
			if (!active.has()) {
				active.close();
				active = null;
			}
		}
		Screen current = Minecraft.getInstance().screen;
		if (current instanceof BadgeCaseScreen caseScreen) {
			caseScreen.onOwned(owned);
		} else if (current instanceof BadgeEditorScreen editor) {
			editor.onOwned(owned);
		} else if (current instanceof BadgeAcquisitionScreen acquire) {
			acquire.onOwned(owned);
		}
	}

	private static void tick() {
		Minecraft minecraft = Minecraft.getInstance();
		// Outside a world nothing advances, and state is cleared once on the way out.
		if (minecraft.player == null || minecraft.level == null) {
			if (wasInGame) {
				clear();
				wasInGame = false;
			}
			return;
		}
		wasInGame = true;
		// Notices pause while any screen is open, and the active one resumes where it stopped once
		// the screen closes.
		if (minecraft.screen != null) {
			return;
		}
		if (active == null) {
			JsonObject next = QUEUE.poll();
			if (next == null) {
				// The overflow count is reported only after the queue is empty, as an action-bar
				// message.
				if (grouped > 0) {
					minecraft.player.displayClientMessage(
							BadgeEditorScreen.tr("visual.grouped", grouped), true);
					grouped = 0;
				}
				return;
			}
			// Any runtime failure while building the view model discards this event and closes the
			// partly built model; the event is not retried.
			try {
				activeTicks = 0;
				active = new BadgeViewModel();
				active.catalog = previewCatalog.copy();
				active.preview = true;
				active.suppliedEntry = next.getAsJsonObject("entry");
				active.selectedId = BadgeCatalog.text(active.suppliedEntry, "id");
				active.suppliedSet = BadgeCatalog.text(next, "setName");
				active.owned = next.getAsJsonObject("owned");
				active.applyVisual(next, true);
				loadBoundSources(active);
				// For a "popup" host the model is handed to a BadgeAcquisitionScreen instead of
				// the HUD, and active is cleared so the screen owns it from then on.
				if ("popup".equals(BadgeCatalog.text(next, "host"))) {
					BadgeViewModel popup = active;
					active = null;
					minecraft.setScreen(new BadgeAcquisitionScreen(popup));
					return;
				}
			} catch (RuntimeException ignored) {
				if (active != null) {
					active.close();
				}
				active = null;
				return;
			}
		}
		// Preferences are pushed every tick, so toggling a switch affects the notice already
		// showing.
		active.player.reduced(reduced);
		active.player.mute(muted);
		active.player.tick();
		activeTicks++;
		// A notice stays at least 160 ticks (8 seconds at 20 ticks per second), even if its
		// animation is shorter. It stays longer while its animation or sounds continue.
		if (activeTicks >= MIN_NOTICE_TICKS
				&& active.player.finished()
				&& !active.player.soundsPlaying()) {
			active.close();
			active = null;
		}
	}

	/**
	 * A full view is fetched only if some acquire GUI element is bound to a badge id. The
	 * asynchronous response replaces the notice's catalog and owned snapshot, while a failed or
	 * malformed response leaves the queued data in place.
	 */
	private static void loadBoundSources(BadgeViewModel notice) {
		boolean bound = false;
		if (notice.acquireGui.has("elements")) {
			for (JsonElement value : notice.acquireGui.getAsJsonArray("elements")) {
				if (value.isJsonObject() && !BadgeCatalog.text(value.getAsJsonObject(), "badgeId").isBlank()) {
					bound = true;
				}
			}
		}
		if (!bound) {
			return;
		}
		BadgeClient.request("view", "", "", response -> {
			if (!response.success()) {
				return;
			}
			try {
				JsonObject root = JsonParser.parseString(response.json()).getAsJsonObject();
				notice.catalog = new BadgeCatalog(root.getAsJsonObject("catalog"));
				notice.owned = root.getAsJsonObject("owned").deepCopy();
			} catch (RuntimeException ignored) {
			}
		});
	}

	private static void render(GuiGraphics g, float delta) {
		Minecraft client = Minecraft.getInstance();
		if (active == null || client.screen != null) {
			return;
		}
		// Draws the active notice across the whole GUI-scaled window.
		BadgeGuiRuntime.render(g, active.acquireGui, active, 0, 0,
				client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), -1, -1, delta);
	}

	private static Path preferences() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("config/cobble_npc/badge_visuals.json");
	}

	/**
	 * A missing file, or any read or parse failure, leaves both flags at their current values;
	 * missing keys read as false.
	 */
	private static void loadPreferences() {
		try {
			Path file = preferences();
			if (Files.exists(file)) {
				JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
				reduced = BadgeCatalog.bool(json, "reducedMotion", false);
				muted = BadgeCatalog.bool(json, "muted", false);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Writes both flags together after creating the config directory; failures are logged rather
	 * than thrown, so the in-memory toggle still applies.
	 */
	private static void savePreferences() {
		try {
			Path file = preferences();
			Files.createDirectories(file.getParent());
			JsonObject json = new JsonObject();
			json.addProperty("reducedMotion", reduced);
			json.addProperty("muted", muted);
			Files.writeString(file, json.toString());
		} catch (Exception exception) {
			CobbleNpcMod.LOGGER.warn("Could not save badge visual preferences", exception);
		}
	}

	/**
	 * Also empties the dedupe set and the preview catalog, so after reconnecting, previously seen
	 * event ids can be shown again.
	 */
	static void clear() {
		QUEUE.clear();
		SEEN.clear();
		previewCatalog = BadgeCatalog.empty();
		if (active != null) {
			active.close();
		}
		active = null;
		grouped = 0;
		BadgeGuiRuntime.clear();
	}

	/**
	 * Adds the two switches stacked 12 pixels apart and returns the y just below the second. Each
	 * toggle flips its flag, saves and rebuilds the tab.
	 */
	static int addSettings(DochiConfigTabContext c, int y) {
		int width = Math.min(c.contentWidth(), 300);
		Button motion = c.addSwitch(c.contentX(), y, width,
				BadgeEditorScreen.tr("visual.reduced_motion").getString(),
				reduced, b -> {
					reduced = !reduced;
					savePreferences();
					c.rebuild();
				});
		y += motion.getHeight() + 12;
		Button sound = c.addSwitch(c.contentX(), y, width,
				BadgeEditorScreen.tr("visual.mute").getString(),
				muted, b -> {
					muted = !muted;
					savePreferences();
					c.rebuild();
				});
		return y + sound.getHeight();
	}
}
