/*
 * Stores selected editor filter ids in a JSON string array file, with "all" shutting out every
 * other id. normalize enforces this after loading and after each change: an empty set becomes
 * {all}, and a set holding all shrinks to {all}. toggle refuses a null or blank id or an
 * unreadable file, saves through a temp file and move, and restores the old set if saving fails.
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
final class EditorFilterPreferences {
	private final Path path;
	private final Set<String> selected = new LinkedHashSet<>();
	private boolean readable = true;

	EditorFilterPreferences(Path path) {
		this.path = path;
		if (Files.exists(path)) try (var reader = Files.newBufferedReader(path)) {
			var values = new Gson().fromJson(reader, String[].class);
			if (values != null) for (var value : values) if (value != null && !value.isBlank()) selected.add(value);
		} catch (IOException | RuntimeException error) {
			readable = false;
			DochiGameEditorMod.log("Cannot read editor filters: " + error);
		}
		normalize();
	}

	boolean contains(String id) {return selected.contains(id);}
	/**
	 * Callers get a copy, so they can't change the stored set.
	 */
	Set<String> values() {return Set.copyOf(selected);}

	boolean toggle(String id) {
		if (!readable || id == null || id.isBlank()) return false;
		// A full snapshot lets a failed save restore the set exactly, even after normalize.
		var before = new LinkedHashSet<>(selected);
		// Toggling all from {x, y} gives {all}; toggling x from {all} gives {x}; toggling x from
		// {x} leaves an empty set, which normalize makes {all}.
		if ("all".equals(id)) {
			selected.clear();
			selected.add("all");
		} else {
			selected.remove("all");
			if (!selected.remove(id)) selected.add(id);
		}
		normalize();
		Path temporary = null;
		try {
			Files.createDirectories(path.getParent());
			temporary = Files.createTempFile(path.getParent(), "editor-filters-", ".tmp");
			Files.writeString(temporary, new Gson().toJson(selected));
			try {
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException unsupported) {
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException | RuntimeException error) {
			// Restores the snapshot so memory matches the file still on disk.
			selected.clear();
			selected.addAll(before);
			DochiGameEditorMod.log("Cannot save editor filters: " + error);
			return false;
		} finally {
			if (temporary != null) {try {Files.deleteIfExists(temporary);} catch (IOException ignored) {}}
		}
	}

	private void normalize() {
		if (selected.isEmpty()) selected.add("all");
		if (selected.contains("all")) {
			selected.clear();
			selected.add("all");
		}
	}
}
