package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;

/**
 * The shared badge presentations: one JSON file per presentation under
 * config/dochi_rpg_maker/cobblemon/badges/presentations, named by its id. Catalog objects bind
 * presentations by id, so one presentation can serve many badges; the built-in templates are
 * installed here under fixed ids and are what unbound badges play. Saves carry the revision the
 * editor loaded, as the catalog's do, and each save gets a new one. Battle presentations can be
 * imported as a starting point; they are converted, never changed.
 */
public final class BadgePresentationLibrary {
    private static final String FOLDER = "cobblemon/badges/presentations";
    /** Lists stop after this many files per source, as the GUI lists do. */
    private static final int MAX_LISTED = 512;

    private BadgePresentationLibrary() {
    }

    /**
     * Runs at server start: writes every built-in template whose file is missing. Existing files
     * are left alone, so edits to a built-in survive restarts.
     */
    public static synchronized void install() throws IOException {
        Files.createDirectories(folder());
        for (String template : BadgePresentationPresets.TEMPLATES) {
            Path file = file(BadgePresentationPresets.id(template));
            if (!Files.exists(file)) write(file, builtin(template, UUID.randomUUID().toString()).toString());
        }
    }

    /** Parses and checks a presentation the way the server stores it: core's rules plus an id. */
    public static VisualPresentation validate(String json) {
        VisualPresentation presentation = VisualPresentation.parse(json);
        if (!BadgeCatalog.validId(presentation.id())) throw new IllegalArgumentException("presentation_id");
        return presentation;
    }

    /**
     * The stored presentation. A built-in whose file was deleted comes back as shipped, with an
     * empty revision so that saving it writes the file again.
     */
    public static synchronized VisualPresentation load(String id) throws IOException {
        Path file = file(id);
        if (Files.isRegularFile(file)) return validate(Files.readString(file, StandardCharsets.UTF_8));
        String template = BadgePresentationPresets.template(id);
        if (template.isEmpty()) throw new IllegalArgumentException("presentation_missing");
        return validate(builtin(template, "").toString());
    }

    /**
     * Stores a presentation. The revision must be the stored one, or "" for a presentation that
     * has no file yet ("stale_revision" otherwise). Returns what was stored, with its new revision.
     */
    public static synchronized JsonObject save(String revision, String payload) throws IOException {
        JsonObject json = validate(payload).json();
        // The editor's usage counter rides along on loaded documents; it is not part of one.
        json.remove("_usageCount");
        Path file = file(BadgeCatalog.text(json, "id"));
        String current = Files.isRegularFile(file)
                ? BadgeCatalog.text(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject(), "revision")
                : "";
        if (!current.equals(revision == null ? "" : revision)) throw new IllegalArgumentException("stale_revision");
        json.addProperty("revision", UUID.randomUUID().toString());
        write(file, validate(json.toString()).encode());
        return json;
    }

    /**
     * How many badge events play this presentation, counting the default a badge falls back to,
     * so the editor can warn that a change reaches all of them.
     */
    public static int usages(String id) {
        int count = 0;
        for (JsonElement set : BadgeRepository.catalog().sets()) {
            for (JsonElement entry : BadgeCatalog.entries(set.getAsJsonObject())) {
                for (String event : BadgeVisualConfig.EVENTS) {
                    if (id.equals(effective(set.getAsJsonObject(), entry.getAsJsonObject(), event))) count++;
                }
            }
        }
        return count;
    }

    /**
     * The presentations to choose from: the shared ones (built-ins first, then by name) and the
     * battle presentations, which are offered for import by their path. Unreadable files are
     * left out rather than failing the list.
     */
    public static synchronized JsonObject list() throws IOException {
        List<JsonObject> shared = new ArrayList<>();
        if (Files.isDirectory(folder())) {
            try (Stream<Path> files = Files.list(folder())) {
                for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".json")).sorted().limit(MAX_LISTED).toList()) {
                    try {
                        JsonObject json = validate(Files.readString(file, StandardCharsets.UTF_8)).json();
                        JsonObject row = new JsonObject();
                        row.addProperty("id", BadgeCatalog.text(json, "id"));
                        row.addProperty("source", "shared");
                        row.addProperty("name", BadgeCatalog.text(json, "name"));
                        row.addProperty("nameKey", BadgeCatalog.text(json, "nameKey"));
                        shared.add(row);
                    } catch (IOException | RuntimeException unreadable) {
                        CobbleNpcMod.LOGGER.warn("Skipping unreadable badge presentation {}", file.getFileName(), unreadable);
                    }
                }
            }
        }
        shared.sort(Comparator.comparingInt((JsonObject row) -> builtinOrder(BadgeCatalog.text(row, "id")))
                .thenComparing(row -> BadgeCatalog.text(row, "name"), String.CASE_INSENSITIVE_ORDER));
        JsonArray entries = new JsonArray();
        shared.forEach(entries::add);
        for (String path : ServerJsonStorage.list(CobbleNpcMod.PRESENTATION_JSON_KIND).stream().limit(MAX_LISTED).toList()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", path);
            row.addProperty("source", "battle");
            row.addProperty("name", path.endsWith(".json") ? path.substring(0, path.length() - 5) : path);
            entries.add(row);
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        return result;
    }

    /**
     * A battle presentation converted to a badge presentation: labels become text tracks,
     * textures image tracks, colour boxes colour tracks and the drawn battle effects
     * "battle_effect" tracks; the stage background becomes an image track behind them and the
     * intro sound a sound track. Actors and camera have no badge counterpart and are left out. A
     * stage larger than a badge stage allows is scaled down as a whole. The id is derived from
     * the path and the revision is empty, since the result is not stored until the editor saves
     * it as its own.
     */
    public static JsonObject importBattle(String path) throws IOException {
        String text;
        try {
            text = ServerJsonStorage.load(CobbleNpcMod.PRESENTATION_JSON_KIND, path);
        } catch (NoSuchFileException missing) {
            throw new IllegalArgumentException("presentation_missing");
        }
        BattlePresentationData battle = BattlePresentationData.fromJson(text);
        float scale = Math.min(1F, Math.min(2048F / battle.stageWidth(), 2048F / battle.stageHeight()));
        int duration = battle.durationTicks();
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("id", UUID.nameUUIDFromBytes(("cobble_npc:battle_presentation/" + path).getBytes(StandardCharsets.UTF_8)).toString());
        root.addProperty("revision", "");
        root.addProperty("name", battle.name());
        root.addProperty("durationTicks", duration);
        root.addProperty("stageWidth", size(battle.stageWidth() * scale, 16));
        root.addProperty("stageHeight", size(battle.stageHeight() * scale, 16));
        root.addProperty("fit", battle.fit());
        JsonArray tracks = new JsonArray();
        Set<String> ids = new HashSet<>();
        BattlePresentationData.StageBackground background = battle.stageBackground();
        if (!background.image().isBlank()) {
            JsonObject track = span(unique(ids, "background"), "image", 0, duration, duration);
            track.addProperty("w", size(battle.stageWidth() * scale, 1));
            track.addProperty("h", size(battle.stageHeight() * scale, 1));
            // Below the lowest z a battle element can have.
            track.addProperty("z", -1001);
            track.addProperty("image", background.image());
            track.addProperty("imageOpacity", background.opacity());
            track.addProperty("imageFit", background.fit());
            track.add("imageCrop", background.crop().toJson());
            track.add("from", pose(0, 0, 1, 0, 1));
            track.add("to", pose(0, 0, 1, 0, 1));
            tracks.add(track);
        }
        for (BattlePresentationData.Element element : battle.elements()) {
            if (tracks.size() >= VisualPresentation.MAX_TRACKS) break;
            String kind = switch (element.type()) {
                case "label" -> "text";
                case "texture" -> "image";
                case "color" -> "color";
                default -> "battle_effect";
            };
            JsonObject track = span(unique(ids, element.id()), kind, element.startTick(), element.endTick(), duration);
            track.addProperty("name", element.id());
            track.addProperty("w", size(element.width() * scale, 1));
            track.addProperty("h", size(element.height() * scale, 1));
            track.addProperty("z", element.z());
            track.addProperty("fadeInTicks", element.fadeInTicks());
            track.addProperty("fadeOutTicks", element.fadeOutTicks());
            track.addProperty("easing", element.easing());
            track.addProperty("color", element.color());
            track.add("from", motion(element.from(), scale));
            track.add("to", motion(element.to(), scale));
            JsonObject params = new JsonObject();
            params.addProperty("color", element.color());
            switch (kind) {
                case "text" -> track.addProperty("text", element.text());
                case "image" -> {
                    track.addProperty("image", element.image());
                    track.addProperty("imageOpacity", element.imageOpacity());
                    track.addProperty("imageFit", element.imageFit());
                    track.add("imageCrop", element.imageCrop().toJson());
                }
                case "battle_effect" -> params.addProperty("effect", element.type());
                default -> {
                }
            }
            track.add("params", params);
            tracks.add(track);
        }
        BattlePresentationData.AudioCue intro = battle.audio().intro();
        if (intro.enabled() && !intro.sound().isBlank() && tracks.size() < VisualPresentation.MAX_TRACKS) {
            JsonObject track = span(unique(ids, "intro_sound"), "sound", intro.startTick(), duration, duration);
            JsonObject params = new JsonObject();
            // Badge sounds play at most at full volume and between half and double pitch.
            params.addProperty("sound", intro.sound());
            params.addProperty("volume", Math.min(1F, intro.volume()));
            params.addProperty("pitch", Math.max(.5F, Math.min(2F, intro.pitch())));
            track.add("params", params);
            tracks.add(track);
        }
        root.add("tracks", tracks);
        return validate(root.toString()).json();
    }

    /**
     * The GUI a viewer gets for the role. Unlike the editor, a viewer never fails on a broken GUI
     * file: it gets the factory layout and the problem is logged.
     */
    public static JsonObject gui(JsonObject root, JsonObject set, String context) {
        String path = BadgeVisualConfig.gui(root, set, context);
        try {
            return BadgeEditorDocuments.read(context, path).getAsJsonObject("gui");
        } catch (IOException | RuntimeException unusable) {
            CobbleNpcMod.LOGGER.warn("Badge GUI {} for {} is unusable; showing the factory layout", path, context, unusable);
            return BadgeGuiDefinitions.defaults(context);
        }
    }

    /**
     * What a screen needs to show the badge for an event: its presentation ("profile", absent when
     * the badge is bound to "none"), the host of an earned notice, the set's definition and the
     * set's three GUIs. Only a badge of an enabled set can be viewed.
     */
    public static JsonObject view(String id, String event) {
        BadgeCatalog catalog = BadgeRepository.catalog();
        JsonObject entry = catalog.entry(id);
        JsonObject set = catalog.owner(id);
        if (entry == null || set == null || !BadgeCatalog.enabled(set) || !BadgeCatalog.enabled(entry))
            throw new IllegalArgumentException("badge_missing");
        JsonObject result = new JsonObject();
        String bound = effective(set, entry, event);
        if (!bound.equals("none")) result.add("profile", profile(bound, entry, event));
        result.addProperty("host", BadgeVisualConfig.host(set, entry));
        result.add("setDefinition", set.deepCopy());
        for (String role : BadgeDisplayOptions.CONTEXTS) result.add("gui_" + role, gui(catalog.json, set, role));
        return result;
    }

    /**
     * The presentation to play. One that cannot be loaded is replaced by the event's default, and
     * when even that file is unusable, by the default as shipped, so a notice always plays.
     */
    private static JsonObject profile(String id, JsonObject entry, String event) {
        String fallback = BadgeVisualConfig.defaultPresentation(entry, event);
        for (String candidate : List.of(id, fallback)) {
            try {
                return load(candidate).json();
            } catch (IOException | RuntimeException unusable) {
                CobbleNpcMod.LOGGER.warn("Badge presentation {} is unusable", candidate, unusable);
            }
        }
        return builtin(BadgePresentationPresets.template(fallback), "");
    }

    private static String effective(JsonObject set, JsonObject entry, String event) {
        String bound = BadgeVisualConfig.resolve(set, entry, event);
        return bound.isBlank() ? BadgeVisualConfig.defaultPresentation(entry, event) : bound;
    }

    private static JsonObject builtin(String template, String revision) {
        JsonObject json = BadgePresentationPresets.create(template);
        json.addProperty("id", BadgePresentationPresets.id(template));
        json.addProperty("revision", revision);
        return json;
    }

    /** Position in the template list for built-ins; every other presentation sorts after them. */
    private static int builtinOrder(String id) {
        String template = BadgePresentationPresets.template(id);
        return template.isEmpty() ? Integer.MAX_VALUE : BadgePresentationPresets.TEMPLATES.indexOf(template);
    }

    private static Path folder() {
        return DochiEditorPaths.editorRoot().resolve(FOLDER);
    }

    /** The file of a presentation; only canonical ids name files, so no id can leave the folder. */
    private static Path file(String id) {
        if (!BadgeCatalog.validId(id)) throw new IllegalArgumentException("presentation_missing");
        return folder().resolve(id + ".json");
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, text, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A track over [start, end] of the presentation, both kept inside its duration. */
    private static JsonObject span(String id, String kind, int start, int end, int duration) {
        JsonObject track = new JsonObject();
        int from = Math.max(0, Math.min(duration, start));
        track.addProperty("id", id);
        track.addProperty("kind", kind);
        track.addProperty("startTick", from);
        track.addProperty("endTick", Math.max(from, Math.min(duration, end)));
        return track;
    }

    /** The id, or the id with a number appended when an earlier track took it already. */
    private static String unique(Set<String> ids, String id) {
        String base = id.length() > 88 ? id.substring(0, 88) : id;
        String candidate = base;
        for (int n = 2; !ids.add(candidate); n++) candidate = base + "_" + n;
        return candidate;
    }

    private static JsonObject motion(BattlePresentationData.Motion motion, float scale) {
        return pose(motion.x() * scale, motion.y() * scale, motion.scale(), motion.rotation(), motion.alpha());
    }

    private static JsonObject pose(float x, float y, float scale, float rotation, float alpha) {
        JsonObject pose = new JsonObject();
        pose.addProperty("x", Math.max(-4096F, Math.min(4096F, x)));
        pose.addProperty("y", Math.max(-4096F, Math.min(4096F, y)));
        pose.addProperty("scale", scale);
        pose.addProperty("rotation", rotation);
        pose.addProperty("alpha", alpha);
        return pose;
    }

    private static int size(float value, int minimum) {
        return Math.max(minimum, Math.min(2048, Math.round(value)));
    }
}
