/*
 * Keeps a set of favourite ids backed by a JSON string array file. The constructor loads the file
 * if present and drops null or blank entries. If reading or parsing fails, toggle refuses every
 * change and the file is left as it was. Otherwise toggle flips one id in memory, writes the whole
 * set to a temp file in the same folder, moves it over the target, and undoes the flip on failure.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;

@Environment(EnvType.CLIENT)
final class EditorFavorites {
	private final Path path;
	/**
	 * Insertion order follows the file, and duplicate entries collapse into one.
	 */
	private final Set<String> ids = new LinkedHashSet<>();
	private boolean readable = true;

	EditorFavorites(Path path) {
		this.path = path;
		if (Files.exists(path)) try (var reader = Files.newBufferedReader(path)) {
			var values = new Gson().fromJson(reader, String[].class);
			if (values != null) for (var value : values) if (value != null && !value.isBlank()) ids.add(value);
		} catch (IOException | RuntimeException error) {
			readable = false;
			DochiGameEditorMod.log("Cannot read editor favorites: " + error);
		}
	}

	boolean contains(String id) {return ids.contains(id);}

	boolean toggle(String id) {
		if (!readable) return false;
		// True means the id was present and is now removed; otherwise it is added.
		boolean previous = ids.remove(id);
		if (!previous) ids.add(id);
		Path temporary = null;
		try {
			Files.createDirectories(path.getParent());
			temporary = Files.createTempFile(path.getParent(), "editor-favorites-", ".tmp");
			Files.writeString(temporary, new Gson().toJson(ids));
			try {
				// The move is atomic where supported and falls back to a plain replace.
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException unsupported) {
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException | RuntimeException error) {
			// Rolls back the flip so memory matches the file that is still on disk.
			if (previous) ids.add(id);
			else ids.remove(id);
			DochiGameEditorMod.log("Cannot save editor favorites: " + error);
			return false;
		} finally {
			// After a successful move the temp path is already gone, so the delete finds nothing.
			if (temporary != null) {try {Files.deleteIfExists(temporary);} catch (IOException ignored) {}}
		}
	}
}
