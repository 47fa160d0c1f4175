/*
 * Stores each quest pack as a folder under the editor root's quests directory, holding pack.json
 * plus one JSON file per quest in a quests subfolder, and supports listing, loading, saving and
 * deleting those packs. Listing, loading, saving and deleting each take the shared lock and first
 * replay leftover save journals, so a save cut off between its folder moves is finished or rolled
 * back before anything is read. Each loaded pack carries a revision hash of its content, and save
 * and delete compare it with the caller's expected revision to reject edits based on stale data.
 * After a successful save or delete, LegacyDrmQuests.definitionsChanged and QuestRegistry.reload
 * run outside the lock.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiSafePaths;

/** Atomic quest-pack storage in the {@code quests} folder of the editor root. */
public final class QuestPackStorage {
    /**
     * Pretty printing and disabled HTML escaping shape both the bytes written to disk and the
     * bytes hashed by revision, so changing these settings changes every pack's revision string.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String PACK_FILE = "pack.json";
    private static final String QUESTS_FOLDER = "quests";
    /**
     * Journal files sit directly in the quests root and are named with a dot, the transaction UUID
     * and this suffix; recoverTransactions finds them by this suffix alone.
     */
    private static final String JOURNAL_SUFFIX = ".quest-txn.json";
    /**
     * Guards every read, write and move done through list, load, saveFiles and deleteFiles, so
     * within this class only one save, delete, load or recovery pass runs at a time.
     */
    private static final Object LOCK = new Object();

    private QuestPackStorage() {
    }

    public static Path root() {
        return DochiEditorPaths.editorRoot().resolve(QUESTS_FOLDER).normalize();
    }

    /**
     * Builds one summary per pack folder, sorted by id. A folder whose pack fails to load is still
     * listed, as disabled with zero quests and an empty revision, so one broken pack does not hide
     * the rest.
     */
    public static List<PackSummary> list() throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            Path root = root();
            if (!Files.isDirectory(root)) {
                return List.of();
            }
            List<PackSummary> out = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
                for (Path folder : stream) {
                    String id = QuestJson.localId(folder.getFileName().toString());
                    // Entries whose name yields a blank id are skipped, as are plain files.
                    if (id.isBlank() || !Files.isDirectory(folder)) {
                        continue;
                    }
                    try {
                        QuestPackSnapshot snapshot = loadInternal(id);
                        JsonObject pack = snapshot.pack();
                        out.add(new PackSummary(id, QuestJson.plainText(pack.get("title"), id),
                                QuestJson.bool(pack, "enabled", true), snapshot.quests().size(), snapshot.revision()));
                    } catch (IOException | RuntimeException exception) {
                        out.add(new PackSummary(id, id, false, 0, ""));
                    }
                }
            }
            // Directory stream order depends on the file system, so sorting gives callers a stable
            // order; the returned copy is unmodifiable.
            out.sort(Comparator.comparing(PackSummary::id));
            return List.copyOf(out);
        }
    }

    public static QuestPackSnapshot load(String packId) throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            return loadInternal(requirePackId(packId));
        }
    }

    /**
     * Definitions are reloaded only after the lock is released and only when the files were
     * written; a failed result leaves the loaded quests as they were.
     */
    public static SaveResult save(QuestPackSnapshot incoming, String expectedRevision) throws IOException {
        SaveResult result = saveFiles(incoming, expectedRevision);
        if (result.success()) {
            reloadDefinitions();
        }
        return result;
    }

    /**
     * Saves as a staged folder swap: validate, compare revisions, write the new content to a
     * staging folder, record a journal, move the old folder to a backup, then move staging into
     * place. Missing input, validation errors and revision conflicts come back as failed results;
     * I/O errors propagate as exceptions.
     */
    private static SaveResult saveFiles(QuestPackSnapshot incoming, String expectedRevision) throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            if (incoming == null) {
                return SaveResult.failed("invalid", "Quest pack snapshot is missing.", null);
            }
            String packId = requirePackId(incoming.packId());
            // The id from requirePackId is written back into the snapshot and the quest index is
            // rebuilt before validation, so the validator sees what will be stored.
            QuestPackSnapshot normalized = normalizeIndex(incoming.withPackId(packId));
            QuestValidationReport validation = QuestValidator.validate(normalized);
            if (!validation.valid()) {
                return SaveResult.failed("validation", validation.summary(), validation);
            }
            Path target = packFolder(packId);
            boolean exists = Files.isDirectory(target);
            // A pack that exists but cannot be read makes loadInternal throw here, which aborts
            // the save before anything is written.
            String currentRevision = exists ? loadInternal(packId).revision() : "";
            String expected = expectedRevision == null ? "" : expectedRevision.trim();
            // Example: the caller loaded revision sha256:aa…, but another save has since stored
            // sha256:bb…, so the strings differ and the save is refused with code conflict. A null
            // expected revision counts as blank.
            if (exists && !currentRevision.equals(expected)) {
                return SaveResult.failed("conflict", "Quest pack changed on the server. Reload before saving.", validation);
            }
            // A new pack must be saved with a blank revision; a non-blank one means the caller had
            // loaded a pack that has since gone.
            if (!exists && !expected.isBlank()) {
                return SaveResult.failed("conflict", "Quest pack no longer exists on the server.", validation);
            }
            Files.createDirectories(root());
            String transactionId = UUID.randomUUID().toString();
            // Staging, backup and journal share one random UUID, so the journal can name both
            // folders and separate saves never collide on names.
            Path staging = root().resolve(".quest-stage-" + transactionId).normalize();
            Path backup = root().resolve(".quest-backup-" + transactionId).normalize();
            Path journal = root().resolve("." + transactionId + JOURNAL_SUFFIX).normalize();
            // Each temporary path must lie strictly inside the quests root before anything is
            // written or moved.
            ensureTransactionPath(staging);
            ensureTransactionPath(backup);
            ensureTransactionPath(journal);
            try {
                writeSnapshot(staging, normalized);
                // The journal is written only after staging is complete and before the old folder
                // moves, so from here on recoverTransactions has what it needs to finish or undo
                // the swap.
                writeJournal(journal, packId, staging, backup);
                if (exists) {
                    moveDirectory(target, backup);
                }
                // If moving staging into place fails and the target is gone, the backup is moved
                // back so the old pack reappears before the error is rethrown.
                try {
                    moveDirectory(staging, target);
                } catch (IOException failure) {
                    if (!Files.exists(target) && Files.exists(backup)) {
                        moveDirectory(backup, target);
                    }
                    throw failure;
                }
                deleteTree(backup);
                Files.deleteIfExists(journal);
                // The pack is read back from disk so the returned snapshot and revision match the
                // stored files.
                QuestPackSnapshot saved = loadInternal(packId);
                return new SaveResult(true, "saved", "Quest pack saved.", saved, validation);
            } finally {
                deleteTree(staging);
                if (Files.exists(target)) {
                    deleteTree(backup);
                    Files.deleteIfExists(journal);
                }
            }
        }
    }

    public static SaveResult delete(String packId, String expectedRevision) throws IOException {
        SaveResult result = deleteFiles(packId, expectedRevision);
        if (result.success()) {
            reloadDefinitions();
        }
        return result;
    }

    /**
     * Deletion also needs an exact revision match; unlike saving, a missing pack is reported with
     * code missing rather than conflict.
     */
    private static SaveResult deleteFiles(String packId, String expectedRevision) throws IOException {
        synchronized (LOCK) {
            recoverTransactions();
            String id = requirePackId(packId);
            Path target = packFolder(id);
            if (!Files.isDirectory(target)) {
                return SaveResult.failed("missing", "Quest pack does not exist.", null);
            }
            QuestPackSnapshot current = loadInternal(id);
            String expected = expectedRevision == null ? "" : expectedRevision.trim();
            if (!current.revision().equals(expected)) {
                return SaveResult.failed("conflict", "Quest pack changed on the server. Reload before deleting.", null);
            }
            // The pack folder is first renamed to a uniquely named folder inside the root, so the
            // pack's own folder is gone after one move, before the slower recursive delete runs.
            Path trash = root().resolve(".quest-delete-" + UUID.randomUUID()).normalize();
            ensureTransactionPath(trash);
            moveDirectory(target, trash);
            deleteTree(trash);
            return new SaveResult(true, "deleted", "Quest pack deleted.", null, new QuestValidationReport());
        }
    }

    private static void reloadDefinitions() {
        LegacyDrmQuests.definitionsChanged();
        QuestRegistry.reload();
    }

    /**
     * Reads pack.json and every *.json file in the pack's quests subfolder, then attaches a
     * revision computed from that content. Throws when pack.json is missing, its declared id
     * differs from the folder id, or a quest file gives a blank id or one already seen.
     */
    private static QuestPackSnapshot loadInternal(String packId) throws IOException {
        Path folder = packFolder(packId);
        Path packFile = DochiSafePaths.resolveUnder(folder, PACK_FILE, "quest pack");
        if (!Files.isRegularFile(packFile)) {
            throw new IOException("quest pack file not found: " + packId);
        }
        JsonObject pack = readObject(packFile);
        String declaredId = QuestJson.localId(QuestJson.string(pack, "id", ""));
        if (!packId.equals(declaredId)) {
            throw new IOException("quest pack id mismatch: " + packId);
        }
        Map<String, JsonObject> quests = new LinkedHashMap<>();
        Path questFolder = folder.resolve(QUESTS_FOLDER).normalize();
        if (Files.isDirectory(questFolder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(questFolder, "*.json")) {
                for (Path file : stream) {
                    JsonObject quest = readObject(file);
                    // A quest's id comes from its own id field, falling back to the file name
                    // without .json; e.g. wolf.json with no id field is keyed wolf.
                    String id = QuestJson.localId(QuestJson.string(quest, "id", stripJson(file.getFileName().toString())));
                    if (id.isBlank() || quests.putIfAbsent(id, quest) != null) {
                        throw new IOException("invalid or duplicate quest id in pack " + packId + ": " + id);
                    }
                }
            }
        }
        // The snapshot starts with an empty revision because revision hashes the snapshot's own
        // pack and quests.
        QuestPackSnapshot snapshot = new QuestPackSnapshot(packId, "", pack, quests);
        return snapshot.withRevision(revision(snapshot));
    }

    /**
     * Writes one file per quest under the quests subfolder, named by its map key, then pack.json.
     * The revision field is stripped so it is never stored; loadInternal recomputes it on every
     * read.
     */
    private static void writeSnapshot(Path folder, QuestPackSnapshot snapshot) throws IOException {
        Files.createDirectories(folder.resolve(QUESTS_FOLDER));
        for (Map.Entry<String, JsonObject> entry : snapshot.quests().entrySet()) {
            Path file = DochiSafePaths.resolveUnder(folder.resolve(QUESTS_FOLDER), entry.getKey() + ".json", "quest files");
            writeFile(file, GSON.toJson(entry.getValue()));
        }
        JsonObject pack = snapshot.pack();
        pack.remove("revision");
        writeFile(folder.resolve(PACK_FILE), GSON.toJson(pack));
    }

    /**
     * Stamps the pack with schema version 1 and its id, and rebuilds questIndex to hold exactly
     * the snapshot's quests. Extra fields of an earlier index entry survive, file and dependencies
     * are overwritten, and entries for quests no longer present are dropped. Example: quest wolf
     * with prerequisites.quests ["intro"] becomes questIndex.wolf = {file: "quests/wolf.json",
     * dependencies: ["intro"]}.
     */
    private static QuestPackSnapshot normalizeIndex(QuestPackSnapshot snapshot) {
        JsonObject pack = snapshot.pack();
        pack.addProperty("schemaVersion", 1);
        pack.addProperty("id", snapshot.packId());
        pack.remove("revision");
        JsonObject previous = QuestJson.object(pack, "questIndex");
        JsonObject next = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : snapshot.quests().entrySet()) {
            String id = entry.getKey();
            JsonElement existing = previous.get(id);
            JsonObject indexEntry = existing != null && existing.isJsonObject()
                    ? existing.getAsJsonObject().deepCopy() : new JsonObject();
            indexEntry.addProperty("file", QUESTS_FOLDER + "/" + id + ".json");
            JsonObject prerequisites = QuestJson.object(entry.getValue(), "prerequisites");
            indexEntry.add("dependencies", QuestJson.array(prerequisites, "quests").deepCopy());
            next.add(id, indexEntry);
        }
        pack.add("questIndex", next);
        return new QuestPackSnapshot(snapshot.packId(), snapshot.revision(), pack, snapshot.quests());
    }

    /**
     * Hashes with SHA-256 the pretty-printed pack without its revision field, then each quest in
     * key order as a zero byte, the key, a zero byte and the quest JSON. The zero bytes keep key
     * and content apart, and sorting makes the hash independent of map order, but pack fields are
     * not sorted, so the same fields in another order give another revision. The result is sha256:
     * plus 64 lowercase hex digits.
     */
    private static String revision(QuestPackSnapshot snapshot) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            JsonObject pack = snapshot.pack();
            pack.remove("revision");
            digest.update(GSON.toJson(pack).getBytes(StandardCharsets.UTF_8));
            snapshot.quests().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                digest.update((byte) 0);
                digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(GSON.toJson(entry.getValue()).getBytes(StandardCharsets.UTF_8));
            });
            return "sha256:" + HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Reads a file as UTF-8 and accepts only an object root; a file over 2 MiB (2,097,152 bytes)
     * is rejected after being read, and a parse failure becomes an IOException naming the file.
     */
    private static JsonObject readObject(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        if (text.getBytes(StandardCharsets.UTF_8).length > 2097152) {
            throw new IOException("quest JSON file exceeds 2 MiB: " + file.getFileName());
        }
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed != null && parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (RuntimeException exception) {
            throw new IOException("invalid quest JSON: " + file.getFileName(), exception);
        }
        throw new IOException("quest JSON root must be an object: " + file.getFileName());
    }

    private static void writeFile(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // A null text is written as an empty JSON object. Files are written in place; during a
        // save they land in the staging folder, which moves into place only once complete.
        Files.writeString(file, text == null ? "{}" : text, StandardCharsets.UTF_8);
    }

    /**
     * Records the pack id and the bare folder names of staging and backup, relative to the quests
     * root. The journal is written to a temporary file in the same folder and then moved onto the
     * journal name, atomically where the file system allows; the finally block removes the
     * temporary file if the move did not happen.
     */
    private static void writeJournal(Path journal, String packId, Path staging, Path backup) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("packId", packId);
        root.addProperty("staging", staging.getFileName().toString());
        root.addProperty("backup", backup.getFileName().toString());
        Path temporary = Files.createTempFile(journal.getParent(), ".quest-journal-", ".tmp");
        try {
            Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
            moveFile(temporary, journal);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Replays every journal left by an interrupted save. If the pack folder is missing, staging is
     * moved in when present, finishing the new save, and the backup otherwise, restoring the old
     * pack. Once a pack folder exists, both temporary folders and the journal are removed. A
     * failure with one journal is swallowed and the loop moves on; a journal still on disk is
     * retried on a later call.
     */
    private static void recoverTransactions() throws IOException {
        Path root = root();
        if (!Files.isDirectory(root)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*" + JOURNAL_SUFFIX)) {
            for (Path journal : stream) {
                try {
                    JsonObject data = readObject(journal);
                    String packId = requirePackId(QuestJson.string(data, "packId", ""));
                    Path target = packFolder(packId);
                    // Folder names read from the journal are resolved through DochiSafePaths and
                    // then checked to lie strictly inside the root before any move.
                    Path staging = DochiSafePaths.resolveUnder(root, QuestJson.string(data, "staging", ""), "quest transaction");
                    Path backup = DochiSafePaths.resolveUnder(root, QuestJson.string(data, "backup", ""), "quest transaction");
                    ensureTransactionPath(staging);
                    ensureTransactionPath(backup);
                    // Example: a crash after the old folder moved to backup but before staging
                    // moved leaves no target, so staging becomes the pack.
                    if (!Files.exists(target)) {
                        if (Files.isDirectory(staging)) {
                            moveDirectory(staging, target);
                        } else if (Files.isDirectory(backup)) {
                            moveDirectory(backup, target);
                        }
                    }
                    if (Files.exists(target)) {
                        deleteTree(staging);
                        deleteTree(backup);
                        Files.deleteIfExists(journal);
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Moves without REPLACE_EXISTING, so it fails if the target already exists; the atomic move is
     * tried first and a plain move is used when the file system cannot move atomically.
     */
    private static void moveDirectory(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    private static void moveFile(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes a file or folder tree only when it lies strictly inside the quests root, refusing
     * the root itself; a missing path is a no-op. Reverse sorting puts entries before their parent
     * folders, e.g. stage/quests/wolf.json before stage/quests and stage.
     */
    private static void deleteTree(Path path) throws IOException {
        if (path == null || !Files.exists(path)) {
            return;
        }
        Path normalizedRoot = root().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(normalizedRoot) || normalized.equals(normalizedRoot)) {
            throw new IOException("refusing to delete path outside quest root: " + normalized);
        }
        try (Stream<Path> stream = Files.walk(normalized)) {
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    /**
     * The id goes through requirePackId here too, so a blank id fails before any path is resolved.
     */
    private static Path packFolder(String packId) throws IOException {
        return DochiSafePaths.resolveUnder(root(), requirePackId(packId), "quest packs");
    }

    /**
     * Returns the id as QuestJson.localId gives it and rejects a blank result with an IOException.
     */
    private static String requirePackId(String value) throws IOException {
        String id = QuestJson.localId(value);
        if (id.isBlank()) {
            throw new IOException("invalid quest pack id: " + (value == null ? "" : value));
        }
        return id;
    }

    /**
     * Same containment rule as deleteTree, applied to temporary paths before they are created or
     * when they are read from a journal.
     */
    private static void ensureTransactionPath(Path path) throws IOException {
        Path normalizedRoot = root().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(normalizedRoot) || normalized.equals(normalizedRoot)) {
            throw new IOException("invalid quest transaction path");
        }
    }

    /**
     * Trims, then drops a trailing .json in any letter case; e.g. " Wolf.JSON " gives Wolf. A null
     * value gives an empty string.
     */
    private static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Row returned by list; toJson emits its five fields under the same names.
     */
    public record PackSummary(String id, String title, boolean enabled, int questCount, String revision) {
        public JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("id", id);
            root.addProperty("title", title);
            root.addProperty("enabled", enabled);
            root.addProperty("questCount", questCount);
            root.addProperty("revision", revision);
            return root;
        }
    }

    /**
     * Outcome of a save or delete; in this class the code is saved, deleted, invalid, validation,
     * conflict or missing. failed never carries a snapshot and puts an empty report in place of a
     * null validation.
     */
    public record SaveResult(boolean success, String code, String message,
                             QuestPackSnapshot snapshot, QuestValidationReport validation) {
        static SaveResult failed(String code, String message, QuestValidationReport validation) {
            return new SaveResult(false, code, message, null,
                    validation == null ? new QuestValidationReport() : validation);
        }
    }
}
