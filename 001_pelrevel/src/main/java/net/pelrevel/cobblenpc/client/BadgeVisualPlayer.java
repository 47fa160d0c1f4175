/*
 * Plays one visual presentation for a badge. A PresentationPlayback clock times the document; tick
 * cues each sound track when its start is reached, and render draws the canvas at the live or
 * frozen time. With no document, render instead draws the bound "image" texture scaled to fit.
 * Reduced motion jumps straight to the final frame and suppresses sounds, and seek freezes
 * playback at a chosen tick until play or restart. Sounds started here are tracked so load, seek,
 * restart, mute and close can stop them.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.dce.core.api.client.PresentationCanvas;
import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.api.presentation.PresentationPlayback;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

final class BadgeVisualPlayer implements AutoCloseable {
	/**
	 * Track kinds that count as the badge icon when render settles on it; a track whose id is
	 * "subject" wins over the first such track.
	 */
	private static final Set<String> ICON_KINDS = Set.of("subject",
			"cobble_npc:badge", "cobble_npc:badge_stamp", "cobble_npc:badge_assemble",
			"cobble_npc:badge_float", "cobble_npc:badge_return");

	private final PresentationCanvas canvas = new PresentationCanvas();
	private final List<SoundInstance> sounds = new ArrayList<>();
	private VisualPresentation document;
	private PresentationPlayback clock;
	private boolean reduced;
	private boolean mute;
	/**
	 * NaN means not frozen; any other value is the tick set by seek, which render shows and which
	 * stops tick from advancing the clock.
	 */
	private float frozen = Float.NaN;

	/**
	 * Replacing the document stops its sounds and clears the freeze; a null value leaves no clock,
	 * so render draws the static icon and finished reports true.
	 */
	void load(VisualPresentation value) {
		stopSounds();
		document = value;
		clock = value == null ? null : new PresentationPlayback(value.duration());
		frozen = Float.NaN;
	}

	void tick() {
		if (clock == null || !Float.isNaN(frozen)) {
			return;
		}
		// Sound tracks fire only when neither mute nor reduced motion is set; volume is clamped to
		// 0..1 (default 0.7) and pitch to 0.5..2 (default 1).
		if (!mute && !reduced) {
			for (VisualPresentation.Track track : document.tracks()) {
				if ("sound".equals(track.kind()) && clock.cue(track.id(), track.start())) {
					JsonObject params = track.params();
					SoundInstance sound = ClientSoundCatalog.play(BadgeCatalog.text(params, "sound"),
							Math.max(0.0F, Math.min(1.0F, VisualPresentation.number(params, "volume", 0.7F))),
							Math.max(0.5F, Math.min(2.0F, VisualPresentation.number(params, "pitch", 1.0F))));
					if (sound != null) {
						sounds.add(sound);
					}
				}
			}
		}
		clock.tick();
	}

	/**
	 * Time source precedence: reduced motion, or a finished clock with settle, shows the last
	 * frame at the document duration. Otherwise a frozen tick wins over the live clock time
	 * interpolated by partial.
	 */
	void render(GuiGraphics g, int x, int y, int w, int h, Map<String, String> bindings,
			float partial, boolean settle) {
		if (document == null || clock == null) {
			staticIcon(g, x, y, w, h, bindings);
			return;
		}
		float tick = reduced || (settle && clock.finished()) ? document.duration()
				: Float.isNaN(frozen) ? clock.time(partial) : frozen;
		// With settle, the document is scaled so its icon track fills the box. For example, a
		// 64x64 box and a 32x32 subject track give a scale of 2, so a 200x100 document draws at
		// 400x200, offset by -168 and -68 and clipped to the box.
		VisualPresentation.Track subject = settle ? subject() : null;
		if (subject == null) {
			canvas.render(g, document, tick, x, y, w, h, bindings);
			return;
		}
		float scale = Math.min((float) w / subject.width(), (float) h / subject.height());
		int canvasWidth = Math.max(1, Math.round(document.width() * scale));
		int canvasHeight = Math.max(1, Math.round(document.height() * scale));
		// endClip sits in finally, so the clip is ended even if the canvas render throws.
		DrmLabelFlow.clip(g, x, y, w, h);
		try {
			canvas.render(g, document, tick, x + (w - canvasWidth) / 2,
					y + (h - canvasHeight) / 2, canvasWidth, canvasHeight, bindings);
		} finally {
			DrmLabelFlow.endClip(g);
		}
	}

	private VisualPresentation.Track subject() {
		VisualPresentation.Track first = null;
		for (VisualPresentation.Track track : document.tracks()) {
			if (ICON_KINDS.contains(track.kind())) {
				if ("subject".equals(track.id())) {
					return track;
				}
				if (first == null) {
					first = track;
				}
			}
		}
		return first;
	}

	private void staticIcon(GuiGraphics g, int x, int y, int w, int h, Map<String, String> bindings) {
		TextureAssetClient assets = canvas.assets();
		if (assets == null) {
			return;
		}
		TextureAssetReference ref = assets.texture(bindings.getOrDefault("image", ""));
		if (ref != null && ref.available() && ref.hasSize()) {
			// Fit-inside scaling keeps the aspect ratio: a 32x16 texture in a 64x64 box gets r =
			// 2, drawing 64x32 placed 16 pixels down.
			float r = Math.min((float) w / ref.width(), (float) h / ref.height());
			int dw = Math.max(1, Math.round(ref.width() * r));
			int dh = Math.max(1, Math.round(ref.height() * r));
			// Pending draws are flushed before blend state changes, and the previous blend enable
			// is restored afterwards even if blit throws.
			g.flush();
			boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			try {
				g.blit(ResourceLocation.parse(ref.textureId()), x + (w - dw) / 2, y + (h - dh) / 2,
						dw, dh, 0.0F, 0.0F, ref.width(), ref.height(), ref.width(), ref.height());
			} finally {
				g.flush();
				if (blend) {
					RenderSystem.enableBlend();
				} else {
					RenderSystem.disableBlend();
				}
			}
		} else {
			// A gray question mark stands in when the texture is absent, unavailable or has no
			// size.
			g.drawCenteredString(Minecraft.getInstance().font, "?", x + w / 2, y + h / 2, 0xFF999999);
		}
	}

	/**
	 * Seeking pins render to the given tick and stops running sounds; tick neither advances nor
	 * cues sounds until play or restart clears the freeze.
	 */
	void seek(float tick) {
		if (clock != null) {
			clock.seek(tick);
			frozen = tick;
			stopSounds();
		}
	}

	void play() {
		if (clock != null) {
			frozen = Float.NaN;
			clock.play();
		}
	}

	void restart() {
		if (clock != null) {
			stopSounds();
			frozen = Float.NaN;
			clock.restart();
		}
	}

	/**
	 * Only stops the clock; a frozen tick set by seek stays in effect.
	 */
	void pause() {
		if (clock != null) {
			clock.pause();
		}
	}

	/**
	 * Reports 1, not 0, when nothing is loaded.
	 */
	int duration() {
		return document == null ? 1 : document.duration();
	}

	float time() {
		return clock == null ? 0.0F : clock.time(0.0F);
	}

	boolean playing() {
		return clock != null && clock.playing();
	}

	boolean finished() {
		return clock == null || clock.finished();
	}

	boolean hasDocument() {
		return document != null;
	}

	/**
	 * True while any sound started by tick is still active. The list empties only through
	 * stopSounds, so ended sounds stay in it until then.
	 */
	boolean soundsPlaying() {
		SoundManager manager = Minecraft.getInstance().getSoundManager();
		return sounds.stream().anyMatch(manager::isActive);
	}

	void reduced(boolean value) {
		reduced = value;
	}

	/**
	 * Turning mute on also stops sounds already playing; turning it off does not restart them.
	 */
	void mute(boolean value) {
		mute = value;
		if (value) {
			stopSounds();
		}
	}

	private void stopSounds() {
		sounds.forEach(ClientSoundCatalog::stop);
		sounds.clear();
	}

	@Override
	public void close() {
		// Sounds are stopped before the canvas is released.
		stopSounds();
		canvas.close();
	}
}
