/*
 * Holds the live Cobblebike settings in static state, loaded from a JSON file under the editor
 * root. register wires up the editor, a single-file JSON domain and a save validator. start resets
 * the cache, writes the defaults if the file is missing, then loads it. current re-reads the file
 * only when its stamp changes, and checks at most once every half second. A save is accepted only
 * if its revision is exactly one above the revision on disk.
 */
package net.pelrevel.cobblenpc.bike;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.DochiEditorRegistry;
import net.pelrevel.dce.core.api.EditorDescriptor;
import net.pelrevel.dce.core.api.ServerJsonDomain;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;

import org.slf4j.Logger;

public final class CobblebikeSettingsRepository {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final CobblebikeSettings DEFAULTS = CobblebikeSettings.defaults();
	private static CobblebikeSettings active = DEFAULTS;
	/**
	 * observed is the stamp of the last file read; null means nothing has been read yet.
	 */
	private static Stamp observed;
	/**
	 * nextCheck is a System.nanoTime deadline, and 0 forces the next check to run immediately.
	 */
	private static long nextCheck;

	private CobblebikeSettingsRepository() {
	}

	public static void register() {
		var editor = new EditorDescriptor(CobblebikeSettings.EDITOR, "screen.cobble_npc.cobblebike.title", 575, false);
		DochiEditorRegistry.register(editor);
		CobblebikeDrmRegistry.register(editor);
		ServerJsonDomainRegistry.register(ServerJsonDomain.singleton(
				CobblebikeSettings.KIND, CobblebikeSettings.FOLDER, CobblebikeSettings.FILE));
		ServerJsonStorage.registerSaveValidator(CobblebikeSettings.KIND, CobblebikeSettingsRepository::validateSave);
	}

	public static void start() {
		active = DEFAULTS;
		observed = null;
		nextCheck = 0L;
		var file = file();
		try {
			Files.createDirectories(file.getParent());
			if (Files.notExists(file)) {
				// The defaults are written to a temp file and then moved into place, so the target
				// is never seen half-written. The finally block removes the temp file if the move
				// failed.
				var temporary = Files.createTempFile(file.getParent(), "cobblebike-", ".tmp");
				try {
					Files.writeString(temporary, DEFAULTS.toJson());
					Files.move(temporary, file);
				} finally {
					Files.deleteIfExists(temporary);
				}
			}
		} catch (IOException error) {
			LOGGER.warn("Could not initialize Cobblebike presets", error);
		}
		current();
	}

	static CobblebikeSettings current() {
		var now = System.nanoTime();
		// The file is checked for changes at most every half second.
		if (nextCheck != 0L && now - nextCheck < 0L) return active;
		nextCheck = now + 500_000_000L;
		var file = file();
		try {
			if (Files.notExists(file)) {
				active = DEFAULTS;
				observed = null;
				return active;
			}
			var info = Files.readAttributes(file, BasicFileAttributes.class);
			var stamp = new Stamp(file, info.lastModifiedTime(), info.size(), info.fileKey());
			// observed is updated before reading. If the read fails, the old active settings stay
			// and the same broken file is not re-parsed until its stamp changes again.
			if (!Objects.equals(stamp, observed)) {
				observed = stamp;
				active = read(file);
			}
		} catch (IOException | IllegalArgumentException error) {
			LOGGER.warn("Could not load Cobblebike presets from {}", file, error);
		}
		return active;
	}

	private static void validateSave(String json) {
		var incoming = CobblebikeSettings.parse(json);
		try {
			var file = file();
			// The revision is compared against the file on disk, not the cached copy. If the disk
			// holds revision 4, only an incoming revision of 5 is accepted.
			var previous = Files.notExists(file) ? DEFAULTS : read(file);
			if (incoming.revision() != previous.revision() + 1L)
				throw new IllegalArgumentException("Preset library was updated. Reload before saving.");
		} catch (IOException error) {
			throw new IllegalArgumentException("The previous Cobblebike settings could not be read", error);
		}
	}

	private static CobblebikeSettings read(Path file) throws IOException {
		// This caps the file at 512 KiB in bytes, and parse then applies its own limit of 128 Ki
		// characters.
		if (Files.size(file) > 512L * 1024L) throw new IOException("Preset library is too large");
		return CobblebikeSettings.parse(Files.readString(file));
	}

	private static Path file() {
		return DochiEditorPaths.editorRoot().resolve(CobblebikeSettings.FOLDER).resolve(CobblebikeSettings.FILE);
	}

	private record Stamp(Path path, FileTime modified, long size, Object fileKey) {
	}
}
