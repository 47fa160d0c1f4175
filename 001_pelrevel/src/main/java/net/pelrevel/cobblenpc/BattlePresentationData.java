/*
 * Describes a timed battle presentation as nested immutable records: a stage and its background, a
 * background fade, a main actor plus a six-slot party for each side, two audio cues and z-ordered
 * visual elements. It converts the whole tree to and from JSON. The compact constructors clamp
 * numbers, replace non-finite floats and nulls with defaults, and check strings against
 * allow-lists, so values built in code and values read by fromJson land in the same ranges.
 * fromJson reads each field through lenient helpers that fall back on missing or mistyped values,
 * and toJsonObject writes the same keys back. The top level also enforces document and playback
 * size limits and serves bundled presets. ActorAnimation.at turns an actor plus entrance, drift,
 * exit and camera keyframes into the actor's state at a given tick.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutImageFit;

/**
 * The compact constructor rewrites every component, so schemaVersion always reads SCHEMA_VERSION
 * and type is always one of the two type constants, whatever the caller passes. Elements come out
 * filtered, capped and sorted by z.
 */
public record BattlePresentationData(
        int schemaVersion,
        String id,
        String name,
        int durationTicks,
        boolean skippable,
        int stageWidth,
        int stageHeight,
        String fit,
        StageBackground stageBackground,
        BackgroundTransition backgroundTransition,
        Actors actors,
        Audio audio,
        List<Element> elements,
        String type
) {
    /**
     * Highest schemaVersion fromJson accepts; documents declaring 1 through this value load, and
     * every instance and every written document carry this value.
     */
    public static final int SCHEMA_VERSION = 6;
    /**
     * Only the exact lowercase string selects DURING_BATTLE; any other value, including null or
     * "DURING_BATTLE" in another case, is stored as BEFORE_BATTLE.
     */
    public static final String BEFORE_BATTLE = "before_battle";
    public static final String DURING_BATTLE = "during_battle";
    /**
     * Upper bound for durationTicks and for the tick fields of the nested records; ActorAnimation
     * keeps its startTick one below this so its endTick can still be one tick later.
     */
    public static final int MAX_DURATION_TICKS = 600;
    /**
     * Enforced twice: fromJson stops reading after this many element objects, and the constructor
     * trims any longer list a caller passes.
     */
    public static final int MAX_ELEMENTS = 64;
    /**
     * Measured with String.length, so it counts UTF-16 chars; fromJson checks it before parsing,
     * so oversize text is rejected without building a JSON tree.
     */
    public static final int MAX_DOCUMENT_CHARS = 1_048_576;
    /**
     * checkedPlaybackJson requires both this and MAX_PLAYBACK_BYTES; 400,000 characters that each
     * take three UTF-8 bytes pass the char limit but make 1,200,000 bytes and fail the byte limit.
     */
    public static final int MAX_PLAYBACK_CHARS = 524_288;
    public static final int MAX_PLAYBACK_BYTES = 900_000;
    public static final String DEFAULT_INTRO_SOUND = "cobble_npc:battle_intro";
    /**
     * Pretty-printing applies only to toJson; fitsPlayback measures the compact
     * JsonObject.toString form, which is shorter.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public BattlePresentationData {
        schemaVersion = SCHEMA_VERSION;
        // An unrecognized type is not an error; it falls back to BEFORE_BATTLE.
        type = DURING_BATTLE.equals(type) ? DURING_BATTLE : BEFORE_BATTLE;
        id = clean(id, "cobble_npc:presentation", 128);
        name = clean(name, "Battle Presentation", 96);
        // Out-of-range values are pulled to the nearest bound rather than rejected, e.g. a
        // durationTicks of 0 becomes 1 and a stageWidth of 100 becomes 320.
        durationTicks = clamp(durationTicks, 1, MAX_DURATION_TICKS);
        stageWidth = clamp(stageWidth, 320, 3_840);
        stageHeight = clamp(stageHeight, 180, 2_160);
        // normalize trims and lowercases before the allow-list check, so " Contain " is stored as
        // "contain" and anything unknown becomes "cover".
        fit = normalize(fit, "cover", List.of("cover", "contain", "stretch"));
        stageBackground = stageBackground == null ? StageBackground.none() : stageBackground;
        backgroundTransition = backgroundTransition == null ? BackgroundTransition.disabled() : backgroundTransition;
        actors = actors == null ? Actors.hidden() : actors;
        audio = audio == null ? Audio.silent() : audio;
        // The limit comes before the sort, so the first 64 surviving elements in input order are
        // kept and then ordered by z; the sort is stable on this ordered stream, so elements with
        // equal z keep their input order.
        elements = elements == null ? List.of() : elements.stream()
                // Legacy block-stage element types are dropped.
                .filter(element -> !legacyBlockStage(element.type()))
                .limit(MAX_ELEMENTS)
                .sorted(Comparator.comparingInt(Element::z)).toList();
    }

    /**
     * Fixes type to BEFORE_BATTLE for callers that don't pass one.
     */
    public BattlePresentationData(int schemaVersion, String id, String name, int durationTicks,
            boolean skippable, int stageWidth, int stageHeight, String fit, StageBackground stageBackground,
            BackgroundTransition backgroundTransition, Actors actors, Audio audio, List<Element> elements) {
        this(schemaVersion, id, name, durationTicks, skippable, stageWidth, stageHeight, fit,
                stageBackground, backgroundTransition, actors, audio, elements, BEFORE_BATTLE);
    }

    /**
     * Uses an empty stage background (no image, opacity 1, "stretch") and, through the constructor
     * above, BEFORE_BATTLE.
     */
    public BattlePresentationData(int schemaVersion, String id, String name, int durationTicks,
            boolean skippable, int stageWidth, int stageHeight, String fit,
            BackgroundTransition backgroundTransition, Actors actors, Audio audio, List<Element> elements) {
        this(schemaVersion, id, name, durationTicks, skippable, stageWidth, stageHeight, fit,
                StageBackground.none(), backgroundTransition, actors, audio, elements);
    }

    public boolean duringBattle() {
        return DURING_BATTLE.equals(type);
    }

    /**
     * The copy passes through the compact constructor, so a value other than DURING_BATTLE yields
     * BEFORE_BATTLE and the elements are filtered and sorted again, which leaves an already
     * normalized list unchanged.
     */
    public BattlePresentationData withType(String value) {
        return new BattlePresentationData(schemaVersion, id, name, durationTicks, skippable,
                stageWidth, stageHeight, fit, stageBackground, backgroundTransition, actors, audio,
                elements, value);
    }

    /**
     * Exact, case-sensitive match; Element lowercases its type, so stored element types compare
     * correctly. Element's own allow-list accepts these four names, so an Element can carry one,
     * but the presentation constructor drops it.
     */
    public static boolean legacyBlockStage(String type) {
        return List.of("sky_ruins", "psychic_chamber", "moon_sanctum", "magma_crater").contains(type);
    }

    /**
     * The match ignores case, so "PVP" selects the PvP preset; null and any other value select the
     * trainer preset.
     */
    public static BattlePresentationData defaults(String battleType) {
        return "pokemon".equalsIgnoreCase(battleType)
                ? pokemonDefault()
                : "pvp".equalsIgnoreCase(battleType) ? pvpDefault() : trainerDefault();
    }

    /**
     * Trainer battle preset, loaded from the bundled {@code vs_trainer.json} preset.
     * Falls back to the inline legacy layout if the preset cannot be loaded.
     */
    public static BattlePresentationData trainerDefault() {
        return Bundled.TRAINER;
    }

    /**
     * Wild Pokemon battle preset, loaded from the bundled {@code vs_pokemon.json} preset.
     * Falls back to the inline legacy layout if the preset cannot be loaded.
     */
    public static BattlePresentationData pokemonDefault() {
        return Bundled.WILD;
    }

    /**
     * PvP battle preset, loaded from the bundled {@code vs_pvp.json} preset.
     * Falls back to the trainer preset if the preset cannot be loaded.
     */
    public static BattlePresentationData pvpDefault() {
        return Bundled.PVP;
    }

    /**
     * The JVM initializes this holder only when one of its fields is first read, so each resource
     * is read once, on the first call to a preset getter. Fields initialize in declaration order,
     * so TRAINER already holds a value when PVP's line uses it as its fallback. Both inline
     * layouts are built during this initialization even when their resources load.
     */
    private static final class Bundled {
        /**
         * The presets are shared instances; since the records are immutable, callers change them
         * only by building new copies.
         */
        static final BattlePresentationData TRAINER =
                bundled("vs_trainer.json", legacyTrainerDefault());
        static final BattlePresentationData WILD =
                bundled("vs_pokemon.json", legacyPokemonDefault());
        static final BattlePresentationData PVP =
                bundled("vs_pvp.json", TRAINER);
    }

    /** Reads a bundled preset resource, returning the fallback if it is missing or invalid. */
    private static BattlePresentationData bundled(String file, BattlePresentationData fallback) {
        // The path is absolute from the classpath root; try-with-resources closes the stream, and
        // getResourceAsStream gives null when the resource is absent, which selects the fallback.
        try (InputStream in = BattlePresentationData.class
                .getResourceAsStream("/cobble_npc_defaults/battle_presentations/presets/" + file)) {
            return in == null ? fallback
                    : BattlePresentationData.fromJson(new String(
                            in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            // Catches read failures and everything fromJson throws for this input: parse errors, a
            // non-object root, an unsupported schemaVersion or an oversize document.
            return fallback;
        }
    }

    /**
     * Inline trainer layout on a 960x540 stage lasting 48 ticks. Each element runs from its start
     * to its end tick and eases between its two Motion states; the white "flash" sits at z 100
     * above all others and covers ticks 43 to 48, the last five ticks. The versus label grows from
     * 0.15 to 1.25 scale with "back_out".
     */
    private static BattlePresentationData legacyTrainerDefault() {
        return new BattlePresentationData(SCHEMA_VERSION, "cobble_npc:vs_trainer",
                "Trainer Battle Intro", 48, true, 960, 540, "cover",
                new BackgroundTransition(true, "#000000", 0.55F, 6, 8), Actors.trainerDefault(), Audio.withDefaultIntro(), List.of(
                Element.color("backdrop", 0, 0, 960, 540, 1, "#F00C111C", 0, 48, 3, 5,
                        new Motion(0, 0, 1, 0, 0), new Motion(0, 0, 1, 0, 1), "linear"),
                Element.color("opponent_plane", -40, 20, 600, 350, 5, "#DF6A2037", 0, 45, 5, 5,
                        new Motion(-700, -40, 1, -7, 0), new Motion(-40, 20, 1, -7, 1), "ease_out"),
                Element.color("player_plane", 400, 210, 600, 370, 6, "#DF174E76", 0, 45, 5, 5,
                        new Motion(1050, 260, 1, -7, 0), new Motion(400, 210, 1, -7, 1), "ease_out"),
                Element.color("diagonal_strike", 435, -50, 90, 640, 12, "#FFFFD35A", 4, 44, 3, 4,
                        new Motion(435, -700, .6F, -18, 0), new Motion(435, -50, 1, -18, 1), "ease_out"),
                Element.label("opponent_name", 40, 34, 380, 44, 30, "{opponent_name}", "#FFFFFFFF",
                        7, 43, 4, 4, new Motion(-430, 34, 1, 0, 0), new Motion(40, 34, 1, 0, 1), "ease_out"),
                Element.label("player_name", 540, 454, 380, 44, 31, "{player_name}", "#FFFFFFFF",
                        7, 43, 4, 4, new Motion(1010, 454, 1, 0, 0), new Motion(540, 454, 1, 0, 1), "ease_out"),
                Element.label("versus", 405, 220, 150, 90, 40, "VS", "#FFFFFFFF", 12, 43, 3, 4,
                        new Motion(405, 220, .15F, -16, 0), new Motion(405, 220, 1.25F, 0, 1), "back_out"),
                Element.color("flash", 0, 0, 960, 540, 100, "#FFFFFFFF", 43, 48, 1, 4,
                        new Motion(0, 0, 1, 0, 0), new Motion(0, 0, 1, 0, 1), "linear")));
    }

    /**
     * Inline wild-battle layout lasting 44 ticks, with its flash over ticks 39 to 44. Placeholder
     * text such as "{opponent_name}" is stored here verbatim, braces included.
     */
    private static BattlePresentationData legacyPokemonDefault() {
        return new BattlePresentationData(SCHEMA_VERSION, "cobble_npc:vs_pokemon",
                "Wild Pokemon Battle Intro", 44, true, 960, 540, "cover",
                new BackgroundTransition(true, "#000000", 0.50F, 5, 7), Actors.pokemonDefault(), Audio.withDefaultIntro(), List.of(
                Element.color("backdrop", 0, 0, 960, 540, 1, "#F00A1712", 0, 44, 3, 5,
                        new Motion(0, 0, 1, 0, 0), new Motion(0, 0, 1, 0, 1), "linear"),
                Element.color("horizon_glow", 400, 40, 520, 330, 4, "#CC49733A", 0, 41, 5, 5,
                        new Motion(1020, 40, .85F, 0, 0), new Motion(400, 40, 1, 0, 1), "ease_out"),
                Element.color("grass_floor", 0, 320, 960, 220, 5, "#DD1B3B27", 2, 41, 4, 5,
                        new Motion(0, 600, 1, 0, 0), new Motion(0, 320, 1, 0, 1), "ease_out"),
                Element.color("speed_streak_low", -100, 280, 760, 100, 8, "#AA8CCB5A", 4, 39, 3, 4,
                        new Motion(-820, 280, 1, -8, 0), new Motion(-100, 280, 1, -8, 1), "ease_out"),
                Element.color("speed_streak_high", 350, 95, 720, 90, 9, "#8862A948", 4, 39, 3, 4,
                        new Motion(1080, 95, 1, -8, 0), new Motion(350, 95, 1, -8, 1), "ease_out"),
                Element.label("wild_label", 55, 78, 560, 44, 30,
                        "A wild {opponent_name} appeared!", "#FFFFFFFF", 7, 39, 4, 4,
                        new Motion(-580, 78, .9F, 0, 0), new Motion(55, 78, 1, 0, 1), "ease_out"),
                Element.label("battle_label", 350, 232, 300, 78, 32, "WILD BATTLE",
                        "#FFFFE276", 11, 39, 3, 4, new Motion(350, 232, .25F, -7, 0),
                        new Motion(350, 232, 1.1F, 0, 1), "back_out"),
                Element.color("flash", 0, 0, 960, 540, 100, "#FFFFFFFF", 39, 44, 1, 4,
                        new Motion(0, 0, 1, 0, 0), new Motion(0, 0, 1, 0, 1), "linear")));
    }

    /** Minimal custom preset. */
    public static BattlePresentationData customDefault() {
        // Built afresh on every call, unlike the three bundled presets; it has hidden actors, no
        // audio and only a background and a name label.
        return new BattlePresentationData(SCHEMA_VERSION, "cobble_npc:vs_custom", "VS Custom", 40, true, 960, 540,
                "cover", new BackgroundTransition(true, "#000000", 0.60F, 6, 8),
                Actors.hidden(),
                Audio.silent(), List.of(
                Element.color("background", 0, 0, 960, 540, 1, "#E8111820", 0, 40, 4, 5,
                        new Motion(0, 0, 1, 0, 0), new Motion(0, 0, 1, 0, 1), "linear"),
                Element.label("custom_label", 280, 246, 400, 48, 10, "{opponent_name}",
                        "#FFFFFFFF", 4, 36, 4, 4,
                        new Motion(280, 290, .8F, 0, 0), new Motion(280, 246, 1, 0, 1), "ease_out")));
    }

    public String toJson() {
        return GSON.toJson(toJsonObject());
    }

    /**
     * Checks a playback payload against the character limit and the UTF-8 byte limit,
     * returning it unchanged or throwing if it is too large.
     */
    public static String checkedPlaybackJson(String json) {
        // The char check runs first and short-circuits, so the UTF-8 byte array is only built for
        // strings within the char limit. The message reports the char count even when the byte
        // limit was the one exceeded.
        if (json.length() > MAX_PLAYBACK_CHARS
                || json.getBytes(StandardCharsets.UTF_8).length > MAX_PLAYBACK_BYTES) {
            throw new IllegalArgumentException(
                    "presentation playback JSON too large: " + json.length());
        }
        return json;
    }

    /**
     * Reports the size check as a boolean instead of letting its IllegalArgumentException escape.
     */
    public boolean fitsPlayback() {
        try {
            checkedPlaybackJson(toJsonObject().toString());
            return true;
        } catch (IllegalArgumentException tooLarge) {
            return false;
        }
    }

    /**
     * Produces the same key layout fromJson reads: the record's flat stage fields are nested under
     * "stage", width and height included. schemaVersion is written from the constant rather than
     * the field, though the constructor already makes them equal.
     */
    JsonObject toJsonObject() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("type", type);
        root.addProperty("id", id);
        root.addProperty("name", name);
        root.addProperty("durationTicks", durationTicks);
        root.addProperty("skippable", skippable);
        JsonObject stage = new JsonObject();
        stage.addProperty("width", stageWidth);
        stage.addProperty("height", stageHeight);
        stage.addProperty("fit", fit);
        stage.addProperty("backgroundImage", stageBackground.image());
        stage.addProperty("backgroundImageOpacity", stageBackground.opacity());
        stage.addProperty("backgroundImageFit", stageBackground.fit());
        stage.add("backgroundImageCrop", stageBackground.crop().toJson());
        // Region is written whenever particles are, so a document with particles always carries a
        // region object; with neither present, both keys are left out.
        if (stageBackground.region().present()
                || stageBackground.particles().present()) {
            stage.add("region", stageBackground.region().toJson());
        }
        if (stageBackground.particles().present()) {
            stage.add("particles", stageBackground.particles().toJson());
        }
        root.add("stage", stage);
        root.add("backgroundTransition", backgroundTransition.toJson());
        root.add("actors", actors.toJson());
        root.add("audio", audio.toJson());
        // Elements are written in their stored order, which is ascending z after the constructor's
        // sort.
        JsonArray values = new JsonArray();
        for (Element element : elements) {
            values.add(element.toJson());
        }
        root.add("elements", values);
        return root;
    }

    public static BattlePresentationData fromJson(String json) {
        // The size check comes before parsing so oversize text never reaches the parser; null
        // skips it here.
        if (json != null && json.length() > MAX_DOCUMENT_CHARS) {
            throw new IllegalArgumentException("presentation document too large");
        }
        // A null argument is parsed as empty text, which can't yield an object, so the call still
        // ends in an exception. Malformed JSON makes the parser throw, and that exception reaches
        // the caller.
        JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("presentation JSON root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        // A missing or non-numeric schemaVersion reads as 1 through the integer helper's fallback,
        // so such documents load; 0 or 7 throw.
        int schema = integer(root, "schemaVersion", 1);
        if (schema < 1 || schema > SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported presentation schemaVersion: " + schema);
        }
        // stage is null when the key is missing or not an object; the helpers and
        // StageBackground.fromJson all accept null and return their defaults.
        JsonObject stage = object(root, "stage");
        List<Element> elements = new ArrayList<>();
        // Entries that aren't objects are skipped and don't count toward the cap. The constructor
        // later drops legacy block-stage types, so 64 read entries containing three of those leave
        // 61 elements, even if the array held further valid entries.
        for (JsonElement value : array(root, "elements")) {
            if (value.isJsonObject() && elements.size() < MAX_ELEMENTS) {
                elements.add(Element.fromJson(value.getAsJsonObject()));
            }
        }
        // Missing fields take these defaults (36 ticks, 960x540, "cover", skippable) and then pass
        // through the constructor's clamps like any other value.
        return new BattlePresentationData(
                schema,
                string(root, "id", "cobble_npc:presentation"),
                string(root, "name", "Battle Presentation"),
                integer(root, "durationTicks", 36),
                bool(root, "skippable", true),
                integer(stage, "width", 960),
                integer(stage, "height", 540),
                string(stage, "fit", "cover"),
                StageBackground.fromJson(stage),
                BackgroundTransition.fromJson(object(root, "backgroundTransition")),
                Actors.fromJson(object(root, "actors")),
                Audio.fromJson(object(root, "audio")),
                elements,
                string(root, "type", BEFORE_BATTLE));
    }

    /**
     * Background image settings for the stage, plus an optional region and particle set. The
     * shorter constructors fill region with BattlePresentationRegion.empty() and particles with a
     * new PresentationParticles.
     */
    public record StageBackground(String image, float opacity,
                                  String fit, LayoutCrop crop,
                                  BattlePresentationRegion region,
                                  PresentationParticles particles) {
        public StageBackground(String image, float opacity,
                               String fit,
                               LayoutCrop crop) {
            this(image, opacity, fit, crop,
                    BattlePresentationRegion.empty(),
                    new PresentationParticles());
        }

        public StageBackground(String image, float opacity,
                               String fit,
                               LayoutCrop crop,
                               BattlePresentationRegion region) {
            this(image, opacity, fit, crop, region, new PresentationParticles());
        }

        /**
         * Null region and particles get the same defaults as the shorter constructors. The image
         * is trimmed and cut to 256 chars, a non-finite opacity becomes 1 and a finite one is
         * clamped to 0..1, and a null crop becomes LayoutCrop.none().
         */
        public StageBackground {
            region = region == null
                    ? BattlePresentationRegion.empty()
                    : region;
            particles = particles == null
                    ? new PresentationParticles() : particles;
            image = clean(image, "", 256);
            opacity = Float.isFinite(opacity)
                    ? clamp(opacity, 0F, 1F) : 1F;
            fit = LayoutImageFit.normalize(fit);
            crop = crop == null ? LayoutCrop.none() : crop;
        }

        /**
         * The copy goes through the compact constructor, so passing null restores the empty
         * region.
         */
        public StageBackground withRegion(
                BattlePresentationRegion value) {
            return new StageBackground(image, opacity, fit, crop, value,
                    particles);
        }

        public StageBackground withParticles(
                PresentationParticles value) {
            return new StageBackground(image, opacity, fit, crop, region,
                    value);
        }

        /**
         * Empty image at full opacity with "stretch" fit, matching the values fromJson uses when
         * the stage keys are missing.
         */
        public static StageBackground none() {
            return new StageBackground("", 1F,
                    "stretch", LayoutCrop.none());
        }

        /**
         * Reads the background keys flat from the stage object, next to width and height, while
         * region and particles come from nested objects.
         */
        static StageBackground fromJson(JsonObject stage) {
            if (stage == null) return none();
            return new StageBackground(string(stage, "backgroundImage", ""),
                    decimal(stage, "backgroundImageOpacity", 1F),
                    string(stage, "backgroundImageFit", "stretch"),
                    LayoutCrop.fromJson(object(stage, "backgroundImageCrop")),
                    BattlePresentationRegion.fromJson(
                            object(stage, "region")),
                    PresentationParticles.fromJson(
                            object(stage, "particles")));
        }
    }

    /**
     * A fade applied behind the presentation. Its fade ticks are clamped only to
     * 0..MAX_DURATION_TICKS and are not tied to the presentation's durationTicks.
     */
    public record BackgroundTransition(boolean enabled, String color, float opacity,
                                       int fadeInTicks, int fadeOutTicks) {
        /**
         * An unparseable color falls back to opaque-style "#000000", and a non-finite opacity to
         * 0.6; finite opacities are clamped to 0..1.
         */
        public BackgroundTransition {
            color = normalizeColor(color, "#000000");
            opacity = Float.isFinite(opacity) ? clamp(opacity, 0F, 1F) : 0.6F;
            fadeInTicks = clamp(fadeInTicks, 0, MAX_DURATION_TICKS);
            fadeOutTicks = clamp(fadeOutTicks, 0, MAX_DURATION_TICKS);
        }

        /**
         * Holds the same values fromJson uses for missing keys, so a transition object with none
         * of its keys set reads back equal to this.
         */
        public static BackgroundTransition disabled() {
            return new BackgroundTransition(false, "#000000", 0.6F, 6, 8);
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("enabled", enabled);
            root.addProperty("color", color);
            root.addProperty("opacity", opacity);
            root.addProperty("fadeInTicks", fadeInTicks);
            root.addProperty("fadeOutTicks", fadeOutTicks);
            return root;
        }

        static BackgroundTransition fromJson(JsonObject root) {
            if (root == null) {
                return disabled();
            }
            return new BackgroundTransition(bool(root, "enabled", false),
                    string(root, "color", "#000000"), decimal(root, "opacity", .6F),
                    integer(root, "fadeInTicks", 6), integer(root, "fadeOutTicks", 8));
        }
    }

    /**
     * Two scene roles plus a six-slot party roster for each side. Missing or shorter
     * rosters are filled with hidden entries. A negative slot index addresses the
     * main role of that side.
     */
    public record Actors(Actor player, Actor opponent,
                         List<Actor> playerParty, List<Actor> opponentParty) {
        public Actors(Actor player, Actor opponent) {
            this(player, opponent, List.of(), List.of());
        }

        /**
         * Parties are padded first; a null main actor is replaced by an invisible one at the same
         * position, scale and yaw that hidden() uses.
         */
        public Actors {
            playerParty = party(playerParty, false);
            opponentParty = party(opponentParty, true);
            player = player == null ? Actor.hidden(250, 470, 72, 155, 20) : player;
            opponent = opponent == null ? Actor.hidden(710, 470, 72, 205, 21) : opponent;
        }

        /**
         * Always returns exactly six entries: given actors fill their own slots, and missing or
         * null slots get invisible "pokemon" placeholders in a 3x2 grid 120 units apart
         * horizontally and 100 vertically. For example, opponent index 4 lands at x 550 + 1*120 =
         * 670, y 420 + 100 = 520, z 30. Entries past the sixth are ignored. List.copyOf makes the
         * list unmodifiable.
         */
        private static List<Actor> party(List<Actor> values, boolean opponent) {
            List<Actor> result = new ArrayList<>();
            for (int index = 0; index < 6; index++) {
                result.add(values != null && index < values.size() && values.get(index) != null
                        ? values.get(index)
                        : Actor.hidden("pokemon", (opponent ? 550 : 70) + (index % 3) * 120,
                        420 + (index / 3) * 100, 38F, opponent ? 225F : 135F, 26 + index));
            }
            return List.copyOf(result);
        }

        /**
         * A negative index selects the main actor of that side; any other index is clamped to
         * 0..5, so slot(true, 9) returns the opponent's sixth party member.
         */
        public Actor slot(boolean opponentSide, int index) {
            if (index < 0) {
                return opponentSide ? opponent : player;
            }
            return (opponentSide ? opponentParty : playerParty)
                    .get(clamp(index, 0, 5));
        }

        /**
         * Copies the side into a mutable list because the stored party lists are unmodifiable. The
         * new Actors re-runs the compact constructor, so a null actor becomes an invisible
         * placeholder; with index 8 the sixth slot is replaced, and a negative index replaces that
         * side's main actor and leaves the other side as it was.
         */
        public Actors withSlot(boolean opponentSide, int index, Actor actor) {
            if (index < 0) {
                return new Actors(opponentSide ? player : actor,
                        opponentSide ? actor : opponent, playerParty, opponentParty);
            }
            List<Actor> side = new ArrayList<>(opponentSide ? opponentParty : playerParty);
            side.set(clamp(index, 0, 5), actor);
            return new Actors(player, opponent,
                    opponentSide ? playerParty : side,
                    opponentSide ? side : opponentParty);
        }

        /**
         * Unlike the element list, entries that aren't objects still take a slot, as invisible
         * actors at x 100, y 470. Reading stops after six. A shorter or missing array is padded by
         * the constructor at the grid positions instead.
         */
        private static List<Actor> readParty(JsonObject root, String field) {
            List<Actor> result = new ArrayList<>();
            for (JsonElement value : array(root, field)) {
                if (result.size() == 6) break;
                result.add(Actor.fromJson(value.isJsonObject()
                        ? value.getAsJsonObject() : null,
                        100, 470, 40F, 180F, 26));
            }
            return result;
        }

        /**
         * The main actors get the same invisible defaults as the compact constructor gives to
         * nulls; parties are padded with placeholders.
         */
        static Actors hidden() {
            return new Actors(Actor.hidden(250, 470, 72, 155, 20),
                    Actor.hidden(710, 470, 72, 205, 21));
        }

        /**
         * Both main actors are visible humanoids with custom poses, and both parties are left
         * empty and padded with placeholders.
         */
        static Actors trainerDefault() {
            return new Actors(
                    // Player: larger, lower right.
                    new Actor(true, "humanoid", 760, 520, 88F, 225F, -6F, 2F,
                            trainerPlayerPose(), 24),
                    // Opponent: smaller, upper left.
                    new Actor(true, "humanoid", 205, 330, 70F, 135F, -6F, -2F,
                            trainerOpponentPose(), 23));
        }

        private static BodyPose trainerPlayerPose() {
            // BodyPose takes head, body, left arm, right arm, left leg and right leg in that
            // order; each PartRotation is pitch, yaw, roll in degrees.
            return new BodyPose(
                    new PartRotation(-6F, -15F, 0F),
                    new PartRotation(0F, 12F, 3F),
                    new PartRotation(-24F, -8F, -16F),
                    new PartRotation(-68F, 10F, 22F),
                    new PartRotation(-6F, 0F, 0F),
                    new PartRotation(10F, 0F, 0F));
        }

        private static BodyPose trainerOpponentPose() {
            return new BodyPose(
                    new PartRotation(-4F, 15F, 0F),
                    new PartRotation(0F, -12F, -3F),
                    new PartRotation(-62F, -10F, -22F),
                    new PartRotation(-18F, 8F, 14F),
                    new PartRotation(8F, 0F, 0F),
                    new PartRotation(-5F, 0F, 0F));
        }

        /**
         * The opponent is a "pokemon" model with a neutral pose; supportsBodyPose is false for
         * that model type.
         */
        static Actors pokemonDefault() {
            return new Actors(
                    // Player, lower left.
                    new Actor(true, "humanoid", 210, 515, 82F, 135F, -6F, -2F,
                            wildPlayerPose(), 22),
                    // Pokemon, larger and upper right.
                    new Actor(true, "pokemon", 725, 355, 100F, 225F, -4F, 0F,
                            BodyPose.neutral(), 18));
        }

        private static BodyPose wildPlayerPose() {
            return new BodyPose(
                    new PartRotation(-5F, 14F, 0F),
                    new PartRotation(0F, -10F, -2F),
                    new PartRotation(-22F, -6F, -14F),
                    new PartRotation(-58F, 8F, 18F),
                    new PartRotation(8F, 0F, 0F),
                    new PartRotation(-6F, 0F, 0F));
        }

        /**
         * Each party array always has six entries, because the constructor pads every party to
         * six.
         */
        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.add("player", player.toJson());
            root.add("opponent", opponent.toJson());
            JsonArray own = new JsonArray();
            JsonArray other = new JsonArray();
            playerParty.forEach(actor -> own.add(actor.toJson()));
            opponentParty.forEach(actor -> other.add(actor.toJson()));
            root.add("playerParty", own);
            root.add("opponentParty", other);
            return root;
        }

        /**
         * A missing "actors" object gives the same result as hidden(); a missing player or
         * opponent object gives an invisible actor at the same position.
         */
        static Actors fromJson(JsonObject root) {
            if (root == null) {
                return hidden();
            }
            return new Actors(Actor.fromJson(object(root, "player"), 250, 470, 72F, 155F, 20),
                    Actor.fromJson(object(root, "opponent"), 710, 470, 72F, 205F, 21),
                    readParty(root, "playerParty"), readParty(root, "opponentParty"));
        }
    }

    /**
     * One model on the stage: position in stage units, scale, rotation in degrees, a humanoid body
     * pose, a z order and a timed animation.
     */
    public record Actor(boolean visible, String modelType, int x, int y, float scale,
                        float yaw, float pitch, float roll, BodyPose pose, int z, ActorAnimation animation) {
        /**
         * Uses ActorAnimation.still(), which spans the whole tick range with no movement.
         */
        public Actor(boolean visible, String modelType, int x, int y, float scale,
                     float yaw, float pitch, float roll, BodyPose pose, int z) {
            this(visible, modelType, x, y, scale, yaw, pitch, roll, pose, z, ActorAnimation.still());
        }

        /**
         * Each float is checked for being finite before clamping, because clamp passes NaN through
         * unchanged. Non-finite values get fixed defaults (scale 72, yaw 180, pitch -8, roll 0),
         * and an unknown modelType becomes "auto". ActorAnimation.at builds actors through this
         * constructor, so its summed results are clamped here too.
         */
        public Actor {
            animation = animation == null ? ActorAnimation.still() : animation;
            modelType = normalize(modelType, "auto",
                    List.of("auto", "humanoid", "pokemon"));
            x = clamp(x, -3_840, 7_680);
            y = clamp(y, -2_160, 4_320);
            scale = Float.isFinite(scale) ? clamp(scale, 4F, 1_200F) : 72F;
            yaw = Float.isFinite(yaw) ? clamp(yaw, -3_600F, 3_600F) : 180F;
            pitch = Float.isFinite(pitch) ? clamp(pitch, -90F, 90F) : -8F;
            roll = Float.isFinite(roll) ? clamp(roll, -3_600F, 3_600F) : 0F;
            pose = pose == null ? BodyPose.neutral() : pose;
            z = clamp(z, -1_000, 1_000);
        }

        /**
         * Defaults modelType to "auto", roll to 0 and the pose to neutral.
         */
        public Actor(boolean visible, int x, int y, float scale,
                     float yaw, float pitch, int z) {
            this(visible, "auto", x, y, scale, yaw, pitch, 0F,
                    BodyPose.neutral(), z);
        }

        static Actor hidden(int x, int y, float scale, float yaw, int z) {
            return hidden("auto", x, y, scale, yaw, z);
        }

        /**
         * Hidden actors keep a position, scale and yaw so that showing one later places it
         * sensibly; they always use pitch -8 and a neutral pose.
         */
        static Actor hidden(String modelType, int x, int y, float scale,
                            float yaw, int z) {
            return new Actor(false, modelType, x, y, scale, yaw, -8F,
                    0F, BodyPose.neutral(), z);
        }

        /**
         * Only an exact "humanoid" qualifies; "auto" reports false.
         */
        public boolean supportsBodyPose() {
            return "humanoid".equals(modelType);
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("visible", visible);
            root.addProperty("modelType", modelType);
            root.addProperty("x", x);
            root.addProperty("y", y);
            root.addProperty("scale", scale);
            root.addProperty("yaw", yaw);
            root.addProperty("pitch", pitch);
            root.addProperty("roll", roll);
            root.add("pose", pose.toJson());
            root.addProperty("z", z);
            root.add("animation", animation.toJson());
            return root;
        }

        /**
         * A missing object gives an invisible actor at the caller's fallbacks. A present object
         * without "visible" is also invisible, and a missing pitch reads as -8.
         */
        static Actor fromJson(JsonObject root, int fallbackX, int fallbackY,
                              float fallbackScale, float fallbackYaw, int fallbackZ) {
            if (root == null) {
                return hidden(fallbackX, fallbackY, fallbackScale, fallbackYaw, fallbackZ);
            }
            return new Actor(
                    bool(root, "visible", false),
                    string(root, "modelType", "auto"),
                    integer(root, "x", fallbackX),
                    integer(root, "y", fallbackY),
                    decimal(root, "scale", fallbackScale),
                    decimal(root, "yaw", fallbackYaw),
                    decimal(root, "pitch", -8F),
                    decimal(root, "roll", 0F),
                    BodyPose.fromJson(object(root, "pose")),
                    integer(root, "z", fallbackZ),
                    ActorAnimation.fromJson(object(root, "animation")));
        }
    }

    /**
     * Timed entrance, drift, exit and camera animation applied to an actor.
     * Position fields use the same stage units as the actor.
     */
    public record ActorAnimation(
            int startTick, int endTick, int enterTicks, int exitTicks,
            float offsetX, float offsetY, float enterScale,
            float driftX, float exitX, boolean fitToModel,
            List<CameraFrame> camera, int silhouetteTicks,
            PokemonAnimation pokemon, GeckoAnimation gecko
    ) {
        /**
         * The shorter constructors each fill one trailing field: a disabled GeckoAnimation here,
         * then a disabled PokemonAnimation, zero silhouette ticks, and finally fitToModel false
         * with no camera frames.
         */
        public ActorAnimation(int startTick, int endTick, int enterTicks, int exitTicks,
                float offsetX, float offsetY, float enterScale, float driftX,
                float exitX, boolean fitToModel, List<CameraFrame> camera,
                int silhouetteTicks, PokemonAnimation pokemon) {
            this(startTick, endTick, enterTicks, exitTicks, offsetX, offsetY, enterScale,
                    driftX, exitX, fitToModel, camera, silhouetteTicks, pokemon,
                    GeckoAnimation.disabled());
        }

        public ActorAnimation(int startTick, int endTick, int enterTicks, int exitTicks,
                float offsetX, float offsetY, float enterScale, float driftX,
                float exitX, boolean fitToModel, List<CameraFrame> camera,
                int silhouetteTicks) {
            this(startTick, endTick, enterTicks, exitTicks, offsetX, offsetY, enterScale,
                    driftX, exitX, fitToModel, camera, silhouetteTicks,
                    PokemonAnimation.disabled());
        }

        public ActorAnimation(int startTick, int endTick, int enterTicks, int exitTicks,
                float offsetX, float offsetY, float enterScale, float driftX,
                float exitX, boolean fitToModel, List<CameraFrame> camera) {
            this(startTick, endTick, enterTicks, exitTicks, offsetX, offsetY, enterScale,
                    driftX, exitX, fitToModel, camera, 0);
        }

        public ActorAnimation(int startTick, int endTick, int enterTicks, int exitTicks,
                float offsetX, float offsetY, float enterScale, float driftX,
                float exitX) {
            this(startTick, endTick, enterTicks, exitTicks, offsetX, offsetY, enterScale,
                    driftX, exitX, false, List.of());
        }

        /**
         * Order matters: startTick is clamped first so endTick can be held at least one tick after
         * it, and enterTicks is fixed before exitTicks so the two never exceed the span together.
         * For start 10, end 30, enter 15, exit 10, the span is 20, enter stays 15 and exit becomes
         * 5.
         */
        public ActorAnimation {
            pokemon = pokemon == null ? PokemonAnimation.disabled() : pokemon;
            gecko = gecko == null ? GeckoAnimation.disabled() : gecko;
            // Null frames are dropped, the first 64 are kept and the rest are sorted by tick; at
            // relies on this order.
            camera = camera == null ? List.of() : camera.stream()
                    .filter(Objects::nonNull).limit(64)
                    .sorted(Comparator.comparingInt(CameraFrame::tick)).toList();
            startTick = clamp(startTick, 0, MAX_DURATION_TICKS - 1);
            endTick = clamp(endTick, startTick + 1, MAX_DURATION_TICKS);
            silhouetteTicks = clamp(silhouetteTicks, 0, endTick - startTick);
            enterTicks = clamp(enterTicks, 0, endTick - startTick);
            exitTicks = clamp(exitTicks, 0, endTick - startTick - enterTicks);
            offsetX = finite(offsetX, -7_680F, 7_680F, 0F);
            offsetY = finite(offsetY, -4_320F, 4_320F, 0F);
            enterScale = finite(enterScale, 0.05F, 4F, 1F);
            driftX = finite(driftX, -3_840F, 3_840F, 0F);
            exitX = finite(exitX, -7_680F, 7_680F, 0F);
        }

        /**
         * Checks finiteness before clamping because clamp passes NaN through; non-finite input
         * takes the fallback.
         */
        private static float finite(float value, float min, float max, float fallback) {
            return Float.isFinite(value) ? clamp(value, min, max) : fallback;
        }

        /**
         * Active for the whole tick range with no offset, drift or exit and full entrance scale,
         * so at returns the actor's own values unchanged.
         */
        public static ActorAnimation still() {
            return new ActorAnimation(0, MAX_DURATION_TICKS, 0, 0, 0F, 0F, 1F, 0F, 0F);
        }

        /**
         * Optional fields are written only when they differ from the values fromJson assumes for
         * missing keys, so a round trip gives an equal record. The pokemon and gecko checks use
         * record equality with the disabled() values.
         */
        JsonObject toJson() {
            JsonObject j = new JsonObject();
            j.addProperty("startTick", startTick);
            j.addProperty("endTick", endTick);
            j.addProperty("enterTicks", enterTicks);
            j.addProperty("exitTicks", exitTicks);
            j.addProperty("offsetX", offsetX);
            j.addProperty("offsetY", offsetY);
            j.addProperty("enterScale", enterScale);
            j.addProperty("driftX", driftX);
            j.addProperty("exitX", exitX);
            if (fitToModel) j.addProperty("fitToModel", true);
            if (silhouetteTicks > 0) j.addProperty("silhouetteTicks", silhouetteTicks);
            if (!pokemon.equals(PokemonAnimation.disabled())) j.add("pokemon", pokemon.toJson());
            if (!gecko.equals(GeckoAnimation.disabled())) j.add("gecko", gecko.toJson());
            if (!camera.isEmpty()) {
                JsonArray frames = new JsonArray();
                camera.forEach(frame -> frames.add(frame.toJson()));
                j.add("camera", frames);
            }
            return j;
        }

        /**
         * A missing object gives still(); missing keys take the same defaults as still(), except
         * that camera and the nested animations are read when present.
         */
        static ActorAnimation fromJson(JsonObject j) {
            if (j == null) return still();
            return new ActorAnimation(integer(j, "startTick", 0), integer(j, "endTick", MAX_DURATION_TICKS),
                    integer(j, "enterTicks", 0), integer(j, "exitTicks", 0),
                    decimal(j, "offsetX", 0F), decimal(j, "offsetY", 0F),
                    decimal(j, "enterScale", 1F), decimal(j, "driftX", 0F),
                    decimal(j, "exitX", 0F), bool(j, "fitToModel", false),
                    readCamera(j), integer(j, "silhouetteTicks", 0),
                    PokemonAnimation.fromJson(object(j, "pokemon")),
                    GeckoAnimation.fromJson(object(j, "gecko")));
        }

        /** Returns a copy with the given Pokemon animation. */
        public ActorAnimation withPokemon(PokemonAnimation value) {
            return new ActorAnimation(startTick, endTick, enterTicks, exitTicks,
                    offsetX, offsetY, enterScale, driftX, exitX,
                    fitToModel, camera, silhouetteTicks, value, gecko);
        }

        /** Returns a copy with the given Gecko animation. */
        public ActorAnimation withGecko(GeckoAnimation value) {
            return new ActorAnimation(startTick, endTick, enterTicks, exitTicks,
                    offsetX, offsetY, enterScale, driftX, exitX,
                    fitToModel, camera, silhouetteTicks, pokemon, value);
        }

        /**
         * Returns null when the actor is invisible or the tick is outside [startTick, endTick), so
         * callers must handle a missing actor. Ticks are floats, so positions can be sampled
         * between whole ticks.
         */
        public Actor at(Actor a, float tick) {
            if (!a.visible() || tick < startTick || tick >= endTick) return null;
            // Entrance progress runs 0 to 1 over enterTicks and is then eased out cubically, with
            // zero enterTicks meaning fully entered. At tick 5 with start 0 and enter 10, raw 0.5
            // becomes 1 - 0.125 = 0.875, so an offsetX of 100 still shifts the actor by 12.5.
            float entrance = enterTicks == 0 ? 1f : clamp((tick - startTick) / enterTicks, 0f, 1f);
            entrance = 1f - (float) Math.pow(1f - entrance, 3f);
            // Drift progress covers the span between the end of the entrance and the start of the
            // exit; Math.max keeps the divisor at least 1 when entrance and exit fill the whole
            // span. With start 0, end 40, enter 10 and exit 10, tick 20 gives (20 - 10) / 20 =
            // 0.5, and the value stays 1 throughout the exit.
            float hold = clamp((tick - startTick - enterTicks)
                    / Math.max(1, endTick - startTick - enterTicks - exitTicks), 0f, 1f);
            // Exit progress runs over the final exitTicks and is squared, so it starts slowly:
            // tick 35 of the window above gives 0.5 squared = 0.25 of exitX.
            float exit = exitTicks == 0 ? 0f
                    : clamp((tick - (endTick - exitTicks)) / exitTicks, 0f, 1f);
            exit *= exit;

            // The x offset fades out with the entrance while drift and exit add on top, and y uses
            // only the entrance offset. Scale moves from enterScale to 1: with enterScale 0.5 and
            // entrance 0.875 the factor is 0.5 + 0.5 * 0.875 = 0.9375. The result carries this
            // animation.
            Actor moved = new Actor(true, a.modelType(),
                    Math.round(a.x() + offsetX * (1f - entrance) + driftX * hold + exitX * exit),
                    Math.round(a.y() + offsetY * (1f - entrance)),
                    a.scale() * (enterScale + (1f - enterScale) * entrance),
                    a.yaw(), a.pitch(), a.roll(), a.pose(), a.z(), this);
            if (camera.isEmpty()) return moved;
            // Finds the last frame at or before the tick (left) and the first frame after it
            // (right). Before the first frame both are the first frame, and after the last frame
            // both are the last, so the camera holds still outside its keyframes.
            CameraFrame left = camera.getFirst(), right = left;
            for (CameraFrame frame : camera) { if (frame.tick() <= tick) left = right = frame; else { right = frame; break; } }
            // The equality test compares references, so it detects the case where no later frame
            // was found; Math.max guards against a zero gap.
            float t = left == right ? 0f : clamp((tick - left.tick())
                    / Math.max(1, right.tick() - left.tick()), 0f, 1f);
            // The easing of the frame being approached shapes the segment; "step" holds the left
            // frame's values until the next frame is reached. The default is a smoothstep curve:
            // with frames at ticks 10 and 30, tick 15 gives t 0.25 and an eased value of 0.0625 *
            // 2.5 = 0.15625.
            t = switch (right.easing()) {
                case "step" -> 0f;
                case "linear" -> t;
                case "ease_in" -> t * t * t;
                case "ease_out" -> 1f - (1f - t) * (1f - t) * (1f - t);
                default -> t * t * (3f - 2f * t);
            };
            // Camera offsets are added to the animated position and angles, and zoom multiplies
            // the scale. A frame without its own pose falls back to the actor's pose. The Actor
            // constructor re-clamps the sums, so pitch stays within ±90.
            return new Actor(true, moved.modelType(),
                    Math.round(moved.x() + mix(left.x(), right.x(), t)),
                    Math.round(moved.y() + mix(left.y(), right.y(), t)),
                    moved.scale() * mix(left.zoom(), right.zoom(), t),
                    moved.yaw() + mix(left.yaw(), right.yaw(), t),
                    moved.pitch() + mix(left.pitch(), right.pitch(), t),
                    moved.roll() + mix(left.roll(), right.roll(), t),
                    mixPose(left.pose() == null ? a.pose() : left.pose(),
                            right.pose() == null ? a.pose() : right.pose(), t),
                    a.z(), this);
        }
    }

    /** Named Gecko animation clip played from a start tick at a given speed. */
    public record GeckoAnimation(boolean enabled, String clip,
                                 int startTick, float speed) {
        /**
         * The clip is trimmed and cut to 128 chars, startTick is kept below MAX_DURATION_TICKS,
         * and a non-finite speed becomes 1 while a finite one is clamped to 0.1..4.
         */
        public GeckoAnimation {
            clip = clean(clip, "", 128);
            startTick = clamp(startTick, 0, MAX_DURATION_TICKS - 1);
            speed = Float.isFinite(speed)
                    ? clamp(speed, 0.1F, 4F) : 1F;
        }

        public static GeckoAnimation disabled() {
            return new GeckoAnimation(false, "", 0, 1F);
        }

        JsonObject toJson() {
            JsonObject j = new JsonObject();
            j.addProperty("enabled", enabled);
            j.addProperty("clip", clip);
            j.addProperty("startTick", startTick);
            j.addProperty("speed", speed);
            return j;
        }

        /**
         * Missing keys take the disabled() values, so an object with none of the keys set equals
         * disabled() and is left out on the next toJson.
         */
        static GeckoAnimation fromJson(JsonObject j) {
            return j == null ? disabled() : new GeckoAnimation(
                    bool(j, "enabled", false), string(j, "clip", ""),
                    integer(j, "startTick", 0),
                    decimal(j, "speed", 1F));
        }
    }

    /** Pokemon model pose and animation clip settings. */
    public record PokemonAnimation(boolean enabled, String pose, String clip,
                                   int startTick, float speed, boolean loop) {
        /**
         * The strings are not trimmed: a pose must consist of 1 to 96 chars from the listed set or
         * it becomes "AUTO", so "idle walk" with its space is replaced. A clip follows the same
         * rule with 128 chars and falls back to empty.
         */
        public PokemonAnimation {
            pose = pose != null && pose.matches("[A-Za-z0-9_.:-]{1,96}")
                    ? pose : "AUTO";
            clip = clip != null && clip.matches("[A-Za-z0-9_.:-]{1,128}")
                    ? clip : "";
            startTick = clamp(startTick, 0, MAX_DURATION_TICKS - 1);
            speed = Float.isFinite(speed) ? clamp(speed, 0.1F, 4F) : 1F;
        }
        public static PokemonAnimation disabled() {
            return new PokemonAnimation(false, "AUTO", "", 0, 1F, false);
        }
        JsonObject toJson() {
            JsonObject j = new JsonObject(); j.addProperty("enabled", enabled);
            j.addProperty("pose", pose); j.addProperty("clip", clip);
            j.addProperty("startTick", startTick); j.addProperty("speed", speed);
            j.addProperty("loop", loop); return j;
        }
        static PokemonAnimation fromJson(JsonObject j) {
            return j == null ? disabled() : new PokemonAnimation(bool(j, "enabled", false),
                    string(j, "pose", "AUTO"), string(j, "clip", ""),
                    integer(j, "startTick", 0), decimal(j, "speed", 1F),
                    bool(j, "loop", false));
        }
    }

    /** A bounded camera keyframe whose offsets are applied relative to the actor's position. */
    public record CameraFrame(int tick, float x, float y, float zoom,
            float yaw, float pitch, float roll, BodyPose pose, String easing) {
        /**
         * Offsets use the same ranges as ActorAnimation, while roll is limited to ±180, narrower
         * than an Actor's ±3600. An unknown easing becomes "ease_in_out", which at interpolates
         * with its default curve.
         */
        public CameraFrame {
            tick = clamp(tick, 0, MAX_DURATION_TICKS);
            x = ActorAnimation.finite(x, -7_680F, 7_680F, 0F);
            y = ActorAnimation.finite(y, -4_320F, 4_320F, 0F);
            zoom = ActorAnimation.finite(zoom, 0.05F, 8F, 1F);
            yaw = ActorAnimation.finite(yaw, -3_600F, 3_600F, 0F);
            pitch = ActorAnimation.finite(pitch, -90F, 90F, 0F);
            roll = ActorAnimation.finite(roll, -180F, 180F, 0F);
            easing = normalize(easing, "ease_in_out",
                    List.of("step", "linear", "ease_in", "ease_out", "ease_in_out"));
        }

        JsonObject toJson() {
            JsonObject j = new JsonObject();
            j.addProperty("tick", tick); j.addProperty("x", x);
            j.addProperty("y", y); j.addProperty("zoom", zoom);
            j.addProperty("yaw", yaw); j.addProperty("pitch", pitch);
            j.addProperty("roll", roll);
            j.addProperty("easing", easing);
            // A null pose is left out, so it reads back as null.
            if (pose != null) j.add("pose", pose.toJson());
            return j;
        }

        /**
         * The pose stays null when the key is missing, which at treats as "use the actor's own
         * pose" rather than a neutral pose.
         */
        static CameraFrame fromJson(JsonObject j) {
            return new CameraFrame(integer(j, "tick", 0), decimal(j, "x", 0F),
                    decimal(j, "y", 0F), decimal(j, "zoom", 1F),
                    decimal(j, "yaw", 0F), decimal(j, "pitch", 0F),
                    decimal(j, "roll", 0F),
                    object(j, "pose") == null ? null : BodyPose.fromJson(object(j, "pose")),
                    string(j, "easing", "ease_in_out"));
        }
    }

    /**
     * The 64-frame cap counts only accepted frames; entries that aren't objects are skipped.
     */
    private static List<CameraFrame> readCamera(JsonObject j) {
        List<CameraFrame> frames = new ArrayList<>();
        for (JsonElement e : array(j, "camera")) {
            if (frames.size() >= 64) break;
            if (e.isJsonObject()) frames.add(CameraFrame.fromJson(e.getAsJsonObject()));
        }
        return frames;
    }

    /**
     * Linear interpolation: t 0 gives a, t 1 gives b, and mix(10, 30, 0.25) gives 15.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Each axis is interpolated on its own, without wrapping angles, so mixing 350 and -350 passes
     * through 0 instead of taking the short way.
     */
    private static PartRotation mixPart(PartRotation a, PartRotation b, float t) {
        return new PartRotation(mix(a.pitch(), b.pitch(), t),
                mix(a.yaw(), b.yaw(), t), mix(a.roll(), b.roll(), t));
    }

    /**
     * Equal poses return the first one unchanged without building a new pose.
     */
    private static BodyPose mixPose(BodyPose a, BodyPose b, float t) {
        if (a.equals(b)) return a;
        return new BodyPose(mixPart(a.head(), b.head(), t), mixPart(a.body(), b.body(), t),
                mixPart(a.leftArm(), b.leftArm(), t), mixPart(a.rightArm(), b.rightArm(), t),
                mixPart(a.leftLeg(), b.leftLeg(), t), mixPart(a.rightLeg(), b.rightLeg(), t));
    }

    /** Per-part rotations in degrees for a humanoid model pose. */
    public record BodyPose(PartRotation head, PartRotation body,
                           PartRotation leftArm, PartRotation rightArm,
                           PartRotation leftLeg, PartRotation rightLeg) {
        /**
         * Any null part becomes a zero rotation, so callers can read every part without null
         * checks.
         */
        public BodyPose {
            head = head == null ? PartRotation.zero() : head;
            body = body == null ? PartRotation.zero() : body;
            leftArm = leftArm == null ? PartRotation.zero() : leftArm;
            rightArm = rightArm == null ? PartRotation.zero() : rightArm;
            leftLeg = leftLeg == null ? PartRotation.zero() : leftLeg;
            rightLeg = rightLeg == null ? PartRotation.zero() : rightLeg;
        }

        public static BodyPose neutral() {
            PartRotation zero = PartRotation.zero();
            return new BodyPose(zero, zero, zero, zero, zero, zero);
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.add("head", head.toJson());
            root.add("body", body.toJson());
            root.add("leftArm", leftArm.toJson());
            root.add("rightArm", rightArm.toJson());
            root.add("leftLeg", leftLeg.toJson());
            root.add("rightLeg", rightLeg.toJson());
            return root;
        }

        static BodyPose fromJson(JsonObject root) {
            if (root == null) {
                return neutral();
            }
            return new BodyPose(PartRotation.fromJson(object(root, "head")),
                    PartRotation.fromJson(object(root, "body")),
                    PartRotation.fromJson(object(root, "leftArm")),
                    PartRotation.fromJson(object(root, "rightArm")),
                    PartRotation.fromJson(object(root, "leftLeg")),
                    PartRotation.fromJson(object(root, "rightLeg")));
        }
    }

    public record PartRotation(float pitch, float yaw, float roll) {
        /**
         * Each angle is clamped to ±360, and a non-finite angle becomes 0.
         */
        public PartRotation {
            pitch = finiteAngle(pitch);
            yaw = finiteAngle(yaw);
            roll = finiteAngle(roll);
        }

        public static PartRotation zero() {
            return new PartRotation(0F, 0F, 0F);
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("pitch", pitch);
            root.addProperty("yaw", yaw);
            root.addProperty("roll", roll);
            return root;
        }

        static PartRotation fromJson(JsonObject root) {
            if (root == null) {
                return zero();
            }
            return new PartRotation(decimal(root, "pitch", 0F),
                    decimal(root, "yaw", 0F), decimal(root, "roll", 0F));
        }

        private static float finiteAngle(float value) {
            return Float.isFinite(value) ? clamp(value, -360F, 360F) : 0F;
        }
    }

    /**
     * Two independent cues, one for the intro and one for the battle; null cues become disabled
     * ones.
     */
    public record Audio(AudioCue intro, AudioCue battle) {
        public Audio {
            intro = intro == null ? AudioCue.disabled() : intro;
            battle = battle == null ? AudioCue.disabled() : battle;
        }

        static Audio silent() {
            return new Audio(AudioCue.disabled(), AudioCue.disabled());
        }

        /**
         * Enables only the intro cue, using DEFAULT_INTRO_SOUND at volume 1 and pitch 1 from tick
         * 0.
         */
        static Audio withDefaultIntro() {
            return new Audio(new AudioCue(true, DEFAULT_INTRO_SOUND, 1F, 1F, 0), AudioCue.disabled());
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.add("intro", intro.toJson());
            root.add("battle", battle.toJson());
            return root;
        }

        static Audio fromJson(JsonObject root) {
            if (root == null) {
                return silent();
            }
            return new Audio(AudioCue.fromJson(object(root, "intro")),
                    AudioCue.fromJson(object(root, "battle")));
        }
    }

    public record AudioCue(boolean enabled, String sound, float volume, float pitch, int startTick) {
        /**
         * The sound id is trimmed and cut to 256 chars. Non-finite volume and pitch become 1,
         * finite ones are clamped to 0..4 and 0.05..4, and startTick to 0..MAX_DURATION_TICKS.
         */
        public AudioCue {
            sound = clean(sound, "", 256);
            volume = Float.isFinite(volume) ? clamp(volume, 0F, 4F) : 1F;
            pitch = Float.isFinite(pitch) ? clamp(pitch, 0.05F, 4F) : 1F;
            startTick = clamp(startTick, 0, MAX_DURATION_TICKS);
        }

        static AudioCue disabled() {
            return new AudioCue(false, "", 1F, 1F, 0);
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("enabled", enabled);
            root.addProperty("sound", sound);
            root.addProperty("volume", volume);
            root.addProperty("pitch", pitch);
            root.addProperty("startTick", startTick);
            return root;
        }

        static AudioCue fromJson(JsonObject root) {
            if (root == null) {
                return disabled();
            }
            return new AudioCue(bool(root, "enabled", false), string(root, "sound", ""),
                    decimal(root, "volume", 1F), decimal(root, "pitch", 1F),
                    integer(root, "startTick", 0));
        }
    }

    /**
     * A timed visual layer on the stage: a box with text, image or color that eases from its
     * "from" Motion to its "to" Motion between its start and end ticks.
     */
    public record Element(String id, String type, int x, int y, int width, int height, int z,
                          String text, String image,
                          float imageOpacity, String imageFit,
                          LayoutCrop imageCrop,
                          String color, int fontSize, List<TextStyle> textStyles,
                          int startTick, int endTick, int fadeInTicks,
                          int fadeOutTicks, Motion from, Motion to, String easing) {
        /**
         * The id is trimmed, cut to 96 chars and falls back to "element" when blank. The type is
         * trimmed, cut to 32 chars, lowercased and checked against the list below, and unknown
         * types become "label".
         */
        public Element {
            id = clean(id, "element", 96);
            type = normalize(type, "label", List.of("label", "texture", "color",
                    "speed_lines", "impact_burst", "raster_warp",
                    "vs_ribbon", "iris_shutter", "versus_mark",
                    "spotlight_fan", "aura_rings", "arena_depth",
                    "wild_meadow", "wild_grass",
                    "rift_sky", "ground_shadow", "light_sweep", "dust_motes",
                    "block_fragments", "magma_crater", "moon_sanctum", "psychic_chamber",
                    "sky_ruins",
                    "volcanic_eruption", "sky_vortex", "psychic_orbit",
                    "lunar_radiance", "ground_shockwave",
                    "bw_duel", "bw_leader", "bw_legend",
                    "wild_field", "wild_wind", "wild_embers", "wild_water",
                    "wild_lightning", "wild_crystals", "wild_stones", "wild_mist"));
            // Width and height are clamped, but x and y are stored as given.
            width = clamp(width, 1, 3_840);
            height = clamp(height, 1, 2_160);
            z = clamp(z, -1_000, 1_000);
            text = clean(text, "", 512);
            image = clean(image, "", 256);
            imageOpacity = Float.isFinite(imageOpacity) ? clamp(imageOpacity, 0F, 1F) : 1F;
            imageFit = LayoutImageFit.normalize(imageFit);
            imageCrop = imageCrop == null ? LayoutCrop.none() : imageCrop;
            // Colors accept six or eight hex digits, with or without "#", in any case; "ff00aa"
            // becomes "#FF00AA", and anything else becomes opaque white.
            color = normalizeColor(color, "#FFFFFFFF");
            fontSize = clamp(fontSize, 4, 128);
            // text was already cleaned above, so style spans are clamped to the stored text. For
            // text "VS", a span 1..10 becomes 1..2, and a span 3..5 collapses to 2..2 and is
            // dropped as empty. The remaining spans are sorted by start, then end.
            int textLength = text.length();
            textStyles = textStyles == null ? List.of()
                    : textStyles.stream().limit(64)
                    .map(style -> style.clamped(textLength))
                    .filter(style -> style.end() > style.start())
                    .sorted(Comparator.comparingInt(TextStyle::start)
                            .thenComparingInt(TextStyle::end)).toList();
            // endTick is raised to at least startTick + 1 before clamping, so start 50 with end 20
            // becomes end 51.
            startTick = clamp(startTick, 0, MAX_DURATION_TICKS);
            endTick = clamp(Math.max(startTick + 1, endTick), 1, MAX_DURATION_TICKS);
            fadeInTicks = clamp(fadeInTicks, 0, MAX_DURATION_TICKS);
            fadeOutTicks = clamp(fadeOutTicks, 0, MAX_DURATION_TICKS);
            // A missing Motion sits at the element's own x and y with scale 1, no rotation and
            // full alpha.
            from = from == null ? new Motion(x, y, 1, 0, 1) : from;
            to = to == null ? new Motion(x, y, 1, 0, 1) : to;
            easing = normalize(easing, "linear", List.of("step", "linear", "ease_in", "ease_out",
                    "ease_in_out", "back_out"));
        }

        // Constructor taking a texture as the element image, with default image settings.
        public Element(String id, String type, int x, int y, int width, int height,
                       int z, String text, String texture, String color,
                       int startTick, int endTick, int fadeInTicks, int fadeOutTicks,
                       Motion from, Motion to, String easing) {
            // Image settings default to full opacity, "stretch" and no crop; the font size
            // defaults to 9 and there are no text styles.
            this(id, type, x, y, width, height, z, text, texture,
                    1F, "stretch", LayoutCrop.none(), color, 9,
                    List.of(), startTick, endTick, fadeInTicks, fadeOutTicks,
                    from, to, easing);
        }

        /** Alias for {@link #image()}. */
        public String texture() { return image; }

        /**
         * Builds a "label" element with no image.
         */
        static Element label(String id, int x, int y, int w, int h, int z, String text,
                             String color, int start, int end, int fadeIn, int fadeOut,
                             Motion from, Motion to, String easing) {
            return new Element(id, "label", x, y, w, h, z, text, "", color, start, end,
                    fadeIn, fadeOut, from, to, easing);
        }

        /**
         * Builds a "color" element with no text or image; the color fills the box.
         */
        static Element color(String id, int x, int y, int w, int h, int z, String color,
                             int start, int end, int fadeIn, int fadeOut,
                             Motion from, Motion to, String easing) {
            return new Element(id, "color", x, y, w, h, z, "", "", color, start, end,
                    fadeIn, fadeOut, from, to, easing);
        }

        /**
         * Width and height are written as "w" and "h", the keys fromJson reads.
         */
        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("id", id);
            root.addProperty("type", type);
            root.addProperty("x", x);
            root.addProperty("y", y);
            root.addProperty("w", width);
            root.addProperty("h", height);
            root.addProperty("z", z);
            root.addProperty("text", text);
            root.addProperty("image", image);
            root.addProperty("imageOpacity", imageOpacity);
            root.addProperty("imageFit", imageFit);
            root.add("imageCrop", imageCrop.toJson());
            root.addProperty("color", color);
            root.addProperty("fontSize", fontSize);
            JsonArray styles = new JsonArray();
            for (TextStyle style : textStyles) {
                styles.add(style.toJson());
            }
            root.add("textStyles", styles);
            root.addProperty("startTick", startTick);
            root.addProperty("endTick", endTick);
            root.addProperty("fadeInTicks", fadeInTicks);
            root.addProperty("fadeOutTicks", fadeOutTicks);
            root.add("from", from.toJson());
            root.add("to", to.toJson());
            root.addProperty("easing", easing);
            return root;
        }

        /**
         * x and y are read first because they serve as the default position for both Motion
         * states. The image falls back to a "texture" key and then to empty text.
         */
        static Element fromJson(JsonObject root) {
            int x = integer(root, "x", 0);
            int y = integer(root, "y", 0);
            List<TextStyle> styles = new ArrayList<>();
            for (JsonElement value : array(root, "textStyles")) {
                if (value.isJsonObject() && styles.size() < 64) {
                    styles.add(TextStyle.fromJson(value.getAsJsonObject()));
                }
            }
            return new Element(string(root, "id", "element"), string(root, "type", "label"),
                    x, y, integer(root, "w", 200), integer(root, "h", 32),
                    integer(root, "z", 0), string(root, "text", ""),
                    string(root, "image", string(root, "texture", "")),
                    decimal(root, "imageOpacity", 1F),
                    string(root, "imageFit", "stretch"),
                    LayoutCrop.fromJson(object(root, "imageCrop")),
                    string(root,
                            "color", "#FFFFFFFF"), integer(root, "fontSize", 9),
                    styles,
                    integer(root,
                            "startTick", 0), integer(root, "endTick", 36),
                    integer(root, "fadeInTicks", 0), integer(root, "fadeOutTicks", 0),
                    Motion.fromJson(object(root, "from"), x, y),
                    Motion.fromJson(object(root, "to"), x, y),
                    string(root, "easing", "linear"));
        }
    }

    /** A styled character span [start, end) of an element's text. */
    public record TextStyle(int start, int end, String color,
                            boolean bold, boolean italic, boolean underline,
                            boolean strikethrough) {
        public TextStyle(int start, int end, String color) {
            this(start, end, color, false, false, false, false);
        }

        /**
         * Keeps spans within 0..512 and not reversed: end is never below start. clamped narrows
         * them further to the actual text length.
         */
        public TextStyle {
            start = clamp(start, 0, 512);
            end = clamp(end, start, 512);
            color = normalizeColor(color, "#FFFFFFFF");
        }

        /**
         * Clamps start into 0..length and end into start..length; a span that ends up empty is
         * dropped by the Element constructor.
         */
        TextStyle clamped(int textLength) {
            int safeLength = clamp(textLength, 0, 512);
            int safeStart = clamp(start, 0, safeLength);
            return new TextStyle(safeStart, clamp(end, safeStart, safeLength), color,
                    bold, italic, underline, strikethrough);
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("start", start);
            root.addProperty("end", end);
            root.addProperty("color", color);
            root.addProperty("bold", bold);
            root.addProperty("italic", italic);
            root.addProperty("underline", underline);
            root.addProperty("strikethrough", strikethrough);
            return root;
        }

        static TextStyle fromJson(JsonObject root) {
            return new TextStyle(integer(root, "start", 0), integer(root, "end", 0),
                    string(root, "color", "#FFFFFFFF"), bool(root, "bold", false),
                    bool(root, "italic", false), bool(root, "underline", false),
                    bool(root, "strikethrough", false));
        }
    }

    public record Motion(float x, float y, float scale, float rotation, float alpha) {
        /**
         * x and y only lose non-finite values and are otherwise stored as given; scale is clamped
         * to 0.01..20, rotation to ±3600 and alpha to 0..1.
         */
        public Motion {
            x = Float.isFinite(x) ? x : 0F;
            y = Float.isFinite(y) ? y : 0F;
            scale = Float.isFinite(scale) ? clamp(scale, .01F, 20F) : 1F;
            rotation = Float.isFinite(rotation) ? clamp(rotation, -3_600F, 3_600F) : 0F;
            alpha = Float.isFinite(alpha) ? clamp(alpha, 0F, 1F) : 1F;
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("x", x);
            root.addProperty("y", y);
            root.addProperty("scale", scale);
            root.addProperty("rotation", rotation);
            root.addProperty("alpha", alpha);
            return root;
        }

        /**
         * The position defaults to the element's own x and y, so a partial Motion object keeps the
         * element's position.
         */
        static Motion fromJson(JsonObject root, int x, int y) {
            return new Motion(decimal(root, "x", x), decimal(root, "y", y),
                    decimal(root, "scale", 1F), decimal(root, "rotation", 0F),
                    decimal(root, "alpha", 1F));
        }
    }

    /**
     * Returns null both for a missing key and for a value that isn't an object; every caller
     * accepts null and substitutes its defaults.
     */
    private static JsonObject object(JsonObject root, String key) {
        if (root == null) return null;
        JsonElement v = root.get(key);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    /**
     * Returns an empty array instead of null, so callers can loop over the result directly.
     */
    private static JsonArray array(JsonObject root, String key) {
        if (root == null) return new JsonArray();
        JsonElement v = root.get(key);
        return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
    }

    /**
     * JSON null and a missing key both give the fallback; a value the Gson accessor can't convert
     * throws, and the catch returns the fallback instead.
     */
    static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement v = root == null ? null : root.get(key);
            return v == null || v.isJsonNull() ? fallback : v.getAsString();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Same lenient pattern as string: a missing key, a JSON null or an unconvertible value gives
     * the fallback instead of an exception.
     */
    static int integer(JsonObject root, String key, int fallback) {
        try {
            JsonElement v = root == null ? null : root.get(key);
            return v == null || v.isJsonNull() ? fallback : v.getAsInt();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Same lenient pattern for floats; the constructors then replace non-finite results and clamp
     * the rest.
     */
    private static float decimal(JsonObject root, String key, float fallback) {
        try {
            JsonElement v = root == null ? null : root.get(key);
            return v == null || v.isJsonNull() ? fallback : v.getAsFloat();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Same lenient pattern for booleans.
     */
    static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            JsonElement v = root == null ? null : root.get(key);
            return v == null || v.isJsonNull() ? fallback : v.getAsBoolean();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Blank input takes the fallback, and the result, fallback included, is cut to max chars: "
     * hi  " gives "hi".
     */
    private static String clean(String value, String fallback, int max) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) v = fallback;
        return v.length() > max ? v.substring(0, max) : v;
    }

    /**
     * Cuts to 32 chars and lowercases before the allow-list check, so "  Ease_Out " matches
     * "ease_out"; a miss returns the fallback as given.
     */
    private static String normalize(String value, String fallback, List<String> allowed) {
        String v = clean(value, fallback, 32).toLowerCase(Locale.ROOT);
        return allowed.contains(v) ? v : fallback;
    }

    /**
     * Cuts to 9 chars and uppercases, then adds "#" when it is missing, before matching six or
     * eight hex digits; a miss returns the fallback.
     */
    private static String normalizeColor(String value, String fallback) {
        String v = clean(value, fallback, 9).toUpperCase(Locale.ROOT);
        if (!v.startsWith("#")) v = "#" + v;
        return v.matches("#[0-9A-F]{6}([0-9A-F]{2})?") ? v : fallback;
    }

    /**
     * The bounds are applied as max(min, min(max, v)); the float version returns NaN for NaN
     * input, which is why callers test Float.isFinite first.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
}
