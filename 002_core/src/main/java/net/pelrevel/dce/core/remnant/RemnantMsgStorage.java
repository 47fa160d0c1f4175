/*
 * Reads and writes the JSON files behind remnant messages, message policies and the message GUI,
 * all under folders of the editor root. Every public entry point first passes the caller's id or
 * file name through cleanFile, so lookups and saves work on a bare name ending in ".json". Loaders
 * return defaults, an empty Optional or an empty string when a file is missing or unreadable,
 * instead of throwing. Only saveMessage and updateMessageText throw, and updateMessageText reads
 * the existing message, changes its text, styles and alignment, then writes it back through
 * saveMessage.
 */
package net.pelrevel.dce.core.remnant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;

public final class RemnantMsgStorage {
    /**
     * Pretty printing keeps saved message files readable and diff-friendly for people editing them
     * by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private RemnantMsgStorage() {
    }

    public static Optional<RemnantMsgDefinition> loadMessage(String idOrFile) {
        String clean = cleanFile(idOrFile, "sample_message.json");
        // Candidates are tried in order, and the first one that parses to a JSON object wins; a
        // file that fails to read or parse is skipped so the next candidate still gets a chance.
        for (Path candidate : messageCandidates(clean)) {
            if (!Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonElement element = JsonParser.parseString(Files.readString(candidate, StandardCharsets.UTF_8));
                if (element != null && element.isJsonObject()) {
                    return Optional.of(RemnantMsgDefinition.from(element.getAsJsonObject()));
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return Optional.empty();
    }

    public static RemnantMsgPolicy loadPolicy(String idOrFile) {
        String clean = cleanFile(idOrFile, "default_policy.json");
        // A null result from DochiSafePaths.resolve is treated like a missing file and yields the
        // default policy.
        Path file = DochiSafePaths.resolve(DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("policies"), clean);
        if (file == null) {
            return RemnantMsgPolicy.from(RemnantMsgPolicy.defaults());
        }
        // The file's existence is not checked first, so a missing file surfaces as an IOException
        // from readString and also falls back to the defaults.
        try {
            JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (element != null && element.isJsonObject()) {
                return RemnantMsgPolicy.from(element.getAsJsonObject());
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return RemnantMsgPolicy.from(RemnantMsgPolicy.defaults());
    }

    public static List<String> messageFiles() {
        return jsonFiles(DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize());
    }

    public static List<String> policyFiles() {
        return jsonFiles(DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("policies").normalize());
    }

    public static String loadGuiJson(String idOrFile) {
        String clean = cleanFile(idOrFile, "default_remnant_msg_gui.json");
        Path root = DochiEditorPaths.editorRoot().resolve("gui").normalize();
        // Blank input becomes "default_remnant_msg_gui.json" through the cleanFile fallback, so a
        // blank id also reaches the bundled copy below.
        for (Path candidate : guiCandidates(root, clean)) {
            if (!Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                return Files.readString(candidate, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // Only the default GUI name has a classpath copy, and the comparison is case-sensitive;
        // any other missing name returns an empty string.
        return "default_remnant_msg_gui.json".equals(clean) ? bundledDefaultGui(clean) : "";
    }

    public static void saveMessage(String fileName, JsonObject root) throws IOException {
        Path folder = DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize();
        Files.createDirectories(folder);
        // cleanFile reduces the name to letters, digits, underscore, dot and hyphen with no
        // directory part, so the file is written directly in the messages folder; a null root
        // writes the defaults for id "remnant_msg".
        Files.writeString(folder.resolve(cleanFile(fileName, "remnant_msg.json")),
                GSON.toJson(root == null ? RemnantMsgDefinition.defaults("remnant_msg") : root), StandardCharsets.UTF_8);
    }

    public static String updateMessageText(String fileName, String message, JsonArray messageStyles) throws IOException {
        return updateMessageText(fileName, message, messageStyles, null);
    }

    public static String updateMessageText(String fileName, String message, JsonArray messageStyles,
                                           TextBoxAlignment messageAlignment) throws IOException {
        // The empty fallback means blank input comes back as just ".json", which the next check
        // rejects.
        String clean = cleanFile(fileName, "");
        if (clean.isBlank() || ".json".equals(clean)) {
            throw new IOException("missing remnant message file");
        }
        Path folder = DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize();
        Path file = DochiSafePaths.resolveUnder(folder, clean, "remnant message folder");
        if (!Files.isRegularFile(file)) {
            throw new IOException("remnant message file not found: " + clean);
        }
        JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IOException("invalid remnant message JSON: " + clean);
        }
        JsonObject root = RemnantMsgDocumentService.modernMessageRoot(parsed.getAsJsonObject(), clean);
        String cleanMessage = message == null ? "" : message;
        // Text is cut to its first 4096 chars, and the style ranges below are then normalized
        // against this cut length, not the original.
        if (cleanMessage.length() > 4096) {
            cleanMessage = cleanMessage.substring(0, 4096);
        }
        root.addProperty("message", cleanMessage);
        // Styles passed by the caller replace the stored ones; with null, the styles already in
        // the file are kept and only re-normalized to the new text length.
        JsonArray sourceStyles = messageStyles;
        if (sourceStyles == null && root.has("messageStyles") && root.get("messageStyles").isJsonArray()) {
            sourceStyles = root.getAsJsonArray("messageStyles");
        }
        root.add("messageStyles", RichTextStyleSupport.normalize(sourceStyles, cleanMessage.length()));
        // A null alignment keeps whatever the file already holds for the message key, or LEFT if
        // it holds none.
        TextBoxAlignment.put(root, TextBoxAlignment.key("message"), messageAlignment == null
                ? TextBoxAlignment.from(root, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT)
                : messageAlignment);
        saveMessage(clean, root);
        // The cleaned name is returned so the caller knows which file was actually written, e.g.
        // "My Note" was saved as "My_Note.json".
        return clean;
    }

    private static List<Path> messageCandidates(String clean) {
        Path root = DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize();
        List<Path> out = new ArrayList<>();
        DochiSafePaths.addResolved(out, root, clean);
        // cleanFile always returns a name ending in ".json" in any case, so the second candidate
        // differs only in the case of the extension: "Note.JSON" tries "Note.JSON" and then
        // "Note.json".
        String stripped = clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
        DochiSafePaths.addResolved(out, root, stripped + ".json");
        return out;
    }

    private static List<Path> guiCandidates(Path root, String clean) {
        List<Path> out = new ArrayList<>();
        DochiSafePaths.addResolved(out, root, clean);
        String stripped = clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
        DochiSafePaths.addResolved(out, root, stripped + ".json");
        return out;
    }

    private static String bundledDefaultGui(String clean) {
        // The resource is looked up on this class's class loader; a missing resource or a read
        // error both give an empty string.
        String resource = "dce_core_defaults/gui/" + clean;
        try (InputStream input = RemnantMsgStorage.class.getClassLoader().getResourceAsStream(resource)) {
            return input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    private static List<String> jsonFiles(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(folder)) {
            // Only regular files whose names end in ".json" in any case are listed, by bare file
            // name, sorted case-insensitively; a missing folder or a listing error gives an empty
            // list.
            return stream.filter(java.nio.file.Files::isRegularFile)
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .map(path -> path.getFileName().toString())
                    .toList();
        } catch (IOException ignored) {
            return List.of();
        }
    }

    private static String cleanFile(String raw, String fallback) {
        // Trace for " ..\dir\My File!.txt": trim and slash swap give "../dir/My File!.txt",
        // keeping text after the last slash gives "My File!.txt", replacing disallowed chars gives
        // "My_File_.txt", and the missing extension makes it "My_File_.txt.json".
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        int slash = value.lastIndexOf('/');
        value = slash >= 0 ? value.substring(slash + 1) : value;
        value = value.replaceAll("[^a-zA-Z0-9_.-]", "_");
        if (value.isBlank()) {
            value = fallback;
        }
        // The extension check ignores case, so "a.JSON" is kept as is rather than becoming
        // "a.JSON.json".
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value : value + ".json";
    }
}
