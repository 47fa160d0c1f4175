/*
 * Builds and caches a client-side index of species, moves, abilities, natures and Poké Balls, and
 * turns it into PickerEntry lists with labels, details and icons. get() loads species once: first
 * from the Cobblemon species API, then from species JSON resources, and finally from
 * CobbleNpcSpeciesIndex, with each source tried only when the ones before it produced nothing. The
 * constructor collects every move and ability seen on any species, merges them with the full move
 * registry, and keys its lookup maps by normalize(), so lookups ignore case, spaces, hyphens and
 * underscores. invalidate() drops the cache and bumps a revision counter that callers can compare
 * to notice a rebuild.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.PokemonMoveCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

final class CobbleTrainerIndex {
    /**
     * Nature ids in the order natures() presents them; each id is passed to PokemonInspectorData
     * for its name and effect text.
     */
    static final List<String> NATURES = List.of("hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed",
            "impish", "lax", "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful", "rash",
            "calm", "gentle", "sassy", "careful", "quirky");
    /**
     * Lazily built shared instance; null until get() first runs and again after each invalidate().
     */
    private static CobbleTrainerIndex cached;
    /**
     * Only ever incremented, so a caller holding an older value can tell the index has been
     * rebuilt since.
     */
    private static int revision;
    private final List<SpeciesEntry> species;
    /**
     * Each species is stored under several normalized keys: e.g. id "cobblemon:bulbasaur" gives
     * "cobblemon:bulbasaur" and "bulbasaur", and display "Bulbasaur" also gives "bulbasaur"; on a
     * key collision the later species overwrites the earlier one.
     */
    private final Map<String, SpeciesEntry> speciesById;
    private final List<MoveEntry> allMoves;
    private final Map<String, MoveEntry> movesById;
    private final List<String> allAbilities;
    /**
     * Filled on the first call to pokeballs() and kept for the life of this instance.
     */
    private List<ItemEntry> pokeballs;
    /**
     * Expects species already sorted by load(); that order is kept for speciesEntries().
     */
    private CobbleTrainerIndex(List<SpeciesEntry> species) {
        this.species = species;
        speciesById = new LinkedHashMap<>();
        LinkedHashSet<String> moves = new LinkedHashSet<>();
        LinkedHashSet<String> abilities = new LinkedHashSet<>();
        for (SpeciesEntry entry : species) {
            speciesById.put(normalize(entry.id()), entry);
            speciesById.put(normalize(entry.display()), entry);
            // tryParse gives null for ids that aren't valid resource locations, and then only the
            // full-id and display-name keys are stored.
            ResourceLocation id = ResourceLocation.tryParse(entry.id());
            if (id != null) speciesById.put(normalize(id.getPath()), entry);
            moves.addAll(entry.moves());
            abilities.addAll(entry.abilities());
        }
        movesById = new LinkedHashMap<>();
        List<MoveEntry> moveEntries = new ArrayList<>();
        try {
            // Registry moves go in first with putIfAbsent, so the first template per normalized id
            // wins and species-derived placeholders below cannot replace them. An exception
            // anywhere in the registry walk is swallowed, keeping whatever was added before it.
            for (MoveTemplate template : Moves.all()) {
                if (template == null || template.getName() == null || template.getName().isBlank()) continue;
                String id = token(template.getName());
                String label;
                try {
                    label = template.getDisplayName().getString();
                } catch (RuntimeException ignored) {
                    // Falls back to a label built from the id when the display name can't be
                    // resolved.
                    label = label(id);
                }
                String type = template.getElementalType() == null ? "" : token(template.getElementalType().getName());
                String typeLabel = template.getElementalType() == null ? "" : template.getElementalType().getDisplayName().getString();
                // The generation is derived from the move number, e.g. number 200 gives generation
                // 2.
                MoveEntry move = new MoveEntry(id, label, type, typeLabel, moveGeneration(template.getNum()), template.getNum());
                movesById.putIfAbsent(normalize(id), move);
            }
        } catch (RuntimeException ignored) {
        }
        // Moves named by species but missing from the registry get a placeholder with blank type
        // and generation 0, which moveTypes() and moveGenerations() filter out.
        for (String moveId : moves) {
            movesById.putIfAbsent(normalize(moveId), new MoveEntry(moveId, label(moveId), "", "", 0, 0));
        }
        moveEntries.addAll(movesById.values());
        // Ordered by label ignoring case, with id breaking ties, so equal labels still sort the
        // same way each time.
        moveEntries.sort(Comparator.comparing(MoveEntry::label, String.CASE_INSENSITIVE_ORDER).thenComparing(MoveEntry::id));
        allMoves = List.copyOf(moveEntries);
        allAbilities = sorted(abilities);
    }

    /**
     * The first call pays for the full load; later calls reuse the instance until invalidate().
     */
    static CobbleTrainerIndex get() {
        if (cached == null) cached = load();
        return cached;
    }

    /**
     * The visual-aspect cache is cleared too, because load() merges those aspects into every
     * species entry.
     */
    static void invalidate() {
        cached = null;
        CobbleVisualAspects.invalidate();
        revision++;
    }

    static int revision() {
        return revision;
    }

    /**
     * Accepts any key form stored in speciesById; null or unknown ids give null.
     */
    SpeciesEntry species(String id) {
        return id == null ? null : speciesById.get(normalize(id));
    }

    List<PickerEntry> speciesEntries() {
        List<PickerEntry> out = new ArrayList<>();
        for (SpeciesEntry entry : species) {
            // Dex values of 0 or below and the 9999 fallback from parseSpecies show no prefix;
            // e.g. dex 25 with display "Pikachu" gives "#25 Pikachu".
            String dex = entry.dex() > 0 && entry.dex() < 9999 ? "#" + entry.dex() + " " : "";
            out.add(new PickerEntry(entry.id(), dex + entry.display(), "", ItemStack.EMPTY, "", 0));
        }
        return out;
    }

    List<PickerEntry> forms(String speciesId) {
        SpeciesEntry entry = species(speciesId);
        // An unknown species gives an empty list rather than null.
        return simpleEntries(entry == null ? List.of() : entry.forms());
    }

    List<PickerEntry> aspects(String speciesId) {
        SpeciesEntry entry = species(speciesId);
        // Only the "alpha" aspect gets a translated label; other aspects keep the label derived
        // from their id.
        return simpleEntries(entry == null ? List.of() : entry.aspects()).stream()
                .map(value -> "alpha".equals(value.value())
                        ? new PickerEntry(value.value(), Component.translatable("screen.cobble_npc.alpha").getString(),
                        value.detail(), value.icon(), value.type(), value.generation())
                        : value)
                .toList();
    }

    List<PickerEntry> genders(String speciesId, String formId) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // "random" is always the first entry, even when the species lookup fails.
        values.add("random");
        try {
            Species species = apiSpecies(speciesId);
            FormData form = effectiveForm(species, formId);
            // Uses the resolved form's genders, else the species' genders when no form resolves,
            // else an empty set.
            Set<Gender> possible = form == null
                    ? species == null ? Set.of() : species.getPossibleGenders()
                    : form.getPossibleGenders();
            for (Gender gender : List.of(Gender.MALE, Gender.FEMALE, Gender.GENDERLESS)) {
                // An empty set of possible genders counts as unrestricted, so all three are
                // offered; otherwise only the listed ones appear, in male, female, genderless
                // order.
                if (!possible.isEmpty() && !possible.contains(gender)) continue;
                values.add(gender.name().toLowerCase(Locale.ROOT));
            }
        } catch (RuntimeException ignored) {
            // On any failure all three genders follow "random"; the set ignores any already added
            // before the failure.
            values.addAll(List.of("male", "female", "genderless"));
        }
        List<PickerEntry> out = new ArrayList<>();
        for (String value : values) {
            // Each label uses a translation key ending in the value, e.g.
            // "screen.cobble_npc.trainer.gender.male".
            out.add(new PickerEntry(
                    value,
                    Component.translatable("screen.cobble_npc.trainer.gender." + value).getString(),
                    "",
                    ItemStack.EMPTY,
                    "",
                    0
            ));
        }
        return out;
    }

    List<PickerEntry> abilities(String speciesId) {
        SpeciesEntry entry = species(speciesId);
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // The species' own abilities come first, then every other known ability; the set keeps the
        // first position of duplicates.
        if (entry != null) values.addAll(entry.abilities());
        values.addAll(allAbilities);
        return values.stream()
                .map(id -> new PickerEntry(id, PokemonInspectorData.abilityName(id).getString(), PokemonInspectorData.abilityEffect(id).getString(), ItemStack.EMPTY, "", 0))
                .toList();
    }

    List<PickerEntry> moves(CobbleTrainerData.PokemonSlot slot) {
        if (slot == null) return List.of();
        // The slot's learnset from PokemonLearnsetClient is passed on as the preferred move list.
        return moves(PokemonLearnsetClient.moves(slot));
    }

    private List<PickerEntry> moves(List<String> preferred) {
        List<PickerEntry> out = new ArrayList<>();
        // PokemonMoveCatalog.ordered decides the order from all known move ids plus the preferred
        // ones; each returned id is then looked up again by normalized key.
        for (String id : PokemonMoveCatalog.ordered(
                allMoves.stream().map(MoveEntry::id).toList(),
                preferred)) {
            MoveEntry move = movesById.get(normalize(id));
            out.add(new PickerEntry(move.id(), move.label(), move.typeLabel(), ItemStack.EMPTY, move.type(), move.generation()));
        }
        return out;
    }

    List<String> moveTypes() {
        // Distinct non-blank type tokens in natural string order; placeholder moves contribute
        // nothing.
        return allMoves.stream().map(MoveEntry::type).filter(value -> !value.isBlank()).distinct().sorted().toList();
    }

    String moveTypeLabel(String type) {
        // Takes the first non-blank display label recorded for this type, scanning allMoves in
        // label order; with none found, label(type) is used.
        return allMoves.stream()
                .filter(move -> move.type().equals(type))
                .map(MoveEntry::typeLabel)
                .filter(value -> !value.isBlank())
                .findFirst()
                .orElse(label(type));
    }

    String moveLabel(String moveId) {
        MoveEntry move = movesById.get(normalize(moveId));
        // Unknown ids still get a readable label formatted from the id itself.
        return move == null ? label(moveId) : move.label();
    }

    List<Integer> moveGenerations() {
        // Generation 0 marks moves with no number, so it is excluded.
        return allMoves.stream().map(MoveEntry::generation).filter(value -> value > 0).distinct().sorted().toList();
    }

    List<PickerEntry> natures() {
        return NATURES.stream()
                .map(id -> new PickerEntry(id, PokemonInspectorData.natureName(id).getString(), PokemonInspectorData.natureEffect(id).getString(), ItemStack.EMPTY, "", 0))
                .toList();
    }

    List<PickerEntry> pokeballs() {
        if (pokeballs == null) {
            List<ItemEntry> loaded = new ArrayList<>();
            try {
                for (PokeBall ball : PokeBalls.all()) {
                    if (ball == null || ball.getName() == null) continue;
                    // A one-item stack serves both as the picker icon and as the source of the
                    // hover name.
                    ItemStack stack = ball.stack(1);
                    String id = ball.getName().toString();
                    String name;
                    try {
                        name = stack.getHoverName().getString();
                    } catch (RuntimeException ignored) {
                        name = id;
                    }
                    loaded.add(new ItemEntry(id, name, stack));
                }
            } catch (RuntimeException ignored) {
            }
            // Sorted by display name ignoring case, with id breaking ties.
            loaded.sort(Comparator.comparing(ItemEntry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(ItemEntry::id));
            // The list is stored even if a failure left it empty or partial, so no retry happens
            // until a new index is built.
            pokeballs = loaded;
        }
        List<PickerEntry> out = new ArrayList<>();
        for (ItemEntry entry : pokeballs) {
            out.add(new PickerEntry(entry.id(), entry.name(), "", entry.stack(), "", 0));
        }
        return out;
    }

    /**
     * Each fallback source runs only if all earlier ones produced no entries at all.
     */
    private static CobbleTrainerIndex load() {
        LinkedHashMap<String, SpeciesEntry> values = new LinkedHashMap<>();
        // API errors are swallowed; entries added before the failure stay and keep the fallbacks
        // from running.
        try {
            loadFromApi(values);
        } catch (RuntimeException ignored) {
        }
        Minecraft client = Minecraft.getInstance();
        if (values.isEmpty()) {
            try {
                ResourceManager manager = client == null ? null : client.getResourceManager();
                if (manager != null) {
                    // Lists every .json resource under the "species" directory in the client
                    // resource manager.
                    Map<ResourceLocation, Resource> resources = manager.listResources(
                            "species",
                            id -> id.getPath().endsWith(".json")
                    );
                    for (Map.Entry<ResourceLocation, Resource> resource : resources.entrySet()) {
                        // Each file is parsed on its own: a read or parse error skips only that
                        // file, and putIfAbsent keeps the first entry per normalized id.
                        try (BufferedReader reader = resource.getValue().openAsReader()) {
                            SpeciesEntry parsed = parseSpecies(resource.getKey(), reader);
                            if (parsed != null) values.putIfAbsent(normalize(parsed.id()), parsed);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (values.isEmpty()) {
            // Last resort: queries that index with an empty string and Integer.MAX_VALUE; entries
            // built from it carry no forms, abilities or moves.
            for (CobbleNpcSpeciesIndex.Entry entry : CobbleNpcSpeciesIndex.get().findSpecies("", Integer.MAX_VALUE)) {
                values.put(normalize(entry.id()), new SpeciesEntry(entry.id(), entry.display(), entry.dex(), entry.types(), List.of(), entry.aspects(), List.of(), List.of()));
            }
        }
        // Every entry, whichever source filled it, has its aspects passed through
        // CobbleVisualAspects.merge.
        values.replaceAll((key, entry) -> new SpeciesEntry(
                entry.id(), entry.display(), entry.dex(), entry.types(), entry.forms(),
                CobbleVisualAspects.merge(entry.id(), entry.aspects()), entry.abilities(), entry.moves()
        ));
        List<SpeciesEntry> sorted = new ArrayList<>(values.values());
        // Sorted by dex then id, so JSON entries with the 9999 fallback end up last.
        sorted.sort(Comparator.comparingInt(SpeciesEntry::dex).thenComparing(SpeciesEntry::id));
        return new CobbleTrainerIndex(sorted);
    }


    /**
     * Reads each selectable species from the Cobblemon API, gathering types, forms, aspects,
     * abilities and moves across the species and all its forms.
     */
    private static void loadFromApi(Map<String, SpeciesEntry> values) {
        for (Species species : CobbleClientSpeciesAvailability.selectable()) {
            if (species == null || species.getResourceIdentifier() == null) continue;
            String key = normalize(species.getResourceIdentifier().toString());
            String display = species.getName();
            try {
                display = species.getTranslatedName().getString();
            } catch (RuntimeException ignored) {
            }
            // A bare entry is stored first, so the species still appears with name and dex if
            // reading its details below throws.
            values.put(key, new SpeciesEntry(
                    species.getResourceIdentifier().toString(),
                    display,
                    species.getNationalPokedexNumber(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of()
            ));
            try {
                List<String> types = new ArrayList<>();
                for (ElementalType type : species.getTypes()) {
                    if (type != null) add(types, type.getName());
                }
                LinkedHashSet<String> forms = new LinkedHashSet<>();
                LinkedHashSet<String> formTokens = new LinkedHashSet<>();
                // Starts from the species features; tokens that belong to forms are removed
                // afterwards.
                LinkedHashSet<String> aspects = new LinkedHashSet<>(species.getFeatures());
                LinkedHashSet<String> abilities = new LinkedHashSet<>();
                LinkedHashSet<String> moves = new LinkedHashSet<>();
                addAbilities(abilities, species.getAbilities());
                addMoves(moves, species.getMoves().getAllLegalMoves());
                for (FormData form : species.getForms()) {
                    if (form == null) continue;
                    String formId = token(form.formOnlyShowdownId());
                    // Blank ids and "normal" are not offered as forms.
                    if (!formId.isBlank() && !"normal".equals(formId)) forms.add(formId);
                    formTokens.add(token(form.getName()));
                    formTokens.add(formId);
                    for (String aspect : form.getAspects()) formTokens.add(token(aspect));
                    addAbilities(abilities, form.getAbilities());
                    addMoves(moves, form.getMoves().getAllLegalMoves());
                }
                // Drops features whose token equals a form's name, form id or form aspect, so
                // aspects that only name a form are not listed as aspects.
                aspects.removeIf(value -> formTokens.contains(token(value)));
                SpeciesEntry entry = new SpeciesEntry(
                        species.getResourceIdentifier().toString(), display, species.getNationalPokedexNumber(), clean(types),
                        sorted(forms), CobbleVisualAspects.clean(aspects), sorted(abilities), sorted(moves)
                );
                values.put(key, entry);
            } catch (RuntimeException | LinkageError failure) {
                CobbleNpcMod.LOGGER.warn("Could not read trainer details for {}", species.getResourceIdentifier(), failure);
            }
        }
    }

    private static void addAbilities(Set<String> target, AbilityPool pool) {
        if (pool == null) return;
        for (PotentialAbility ability : pool) {
            // The Set overload of add strips any namespace and skips "normal".
            if (ability != null && ability.getTemplate() != null) add(target, ability.getTemplate().getName());
        }
    }

    private static void addMoves(Set<String> target, Iterable<MoveTemplate> moves) {
        if (moves == null) return;
        for (MoveTemplate move : moves) {
            if (move != null) add(target, move.getName());
        }
    }

    /**
     * Tries the full identifier first, then the path alone as a species name; input that doesn't
     * parse gives null.
     */
    private static Species apiSpecies(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(raw == null ? "" : raw);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species == null && id != null) species = PokemonSpecies.getByName(id.getPath());
        return species;
    }

    /**
     * A blank or unmatched form id falls back to the standard form; matching compares normalized
     * form name and showdown id.
     */
    private static FormData effectiveForm(Species species, String formId) {
        if (species == null) return null;
        String requested = normalize(formId);
        if (requested.isBlank()) return species.getStandardForm();
        for (FormData form : species.getForms()) {
            if (form != null && (requested.equals(normalize(form.getName()))
                    || requested.equals(normalize(form.formOnlyShowdownId())))) return form;
        }
        return species.getStandardForm();
    }

    private static SpeciesEntry parseSpecies(ResourceLocation resourceId, BufferedReader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        // The id comes from the file name, not the JSON: e.g. resource
        // cobblemon:species/generation1/bulbasaur.json gives "cobblemon:bulbasaur".
        String id = resourceId.getNamespace() + ":" + fileName(resourceId.getPath());
        boolean implemented = root.has("implemented")
                && root.get("implemented").isJsonPrimitive()
                && root.get("implemented").getAsBoolean();
        // A species not marked implemented is kept only if the client has a model for it.
        if (!implemented && !CobbleClientSpeciesAvailability.hasModel(ResourceLocation.tryParse(id))) {
            return null;
        }
        String display = text(root, "name", displayFromId(id));
        // A missing or non-integer dex falls back to 9999, which speciesEntries() hides and the
        // load sort puts last.
        int dex = intValue(root, "nationalPokedexNumber", 9999);
        List<String> types = new ArrayList<>();
        add(types, text(root, "primaryType", ""));
        add(types, text(root, "secondaryType", ""));
        LinkedHashSet<String> forms = new LinkedHashSet<>();
        // Aspects stay raw strings here and are handed to CobbleVisualAspects.clean at the end;
        // abilities and moves are tokenized now.
        LinkedHashSet<String> aspects = new LinkedHashSet<>(strings(root.get("aspects")));
        LinkedHashSet<String> abilities = new LinkedHashSet<>(tokens(root.get("abilities")));
        LinkedHashSet<String> moves = new LinkedHashSet<>(tokens(root.get("moves")));
        JsonElement formElement = root.get("forms");
        if (formElement instanceof JsonArray formArray) {
            for (JsonElement element : formArray) {
                if (!element.isJsonObject()) continue;
                JsonObject form = element.getAsJsonObject();
                // The form name is tokenized before the "normal" check, so "Normal" or "normal-"
                // are skipped too.
                String name = token(text(form, "name", ""));
                if (!name.isBlank() && !"normal".equals(name)) forms.add(name);
                aspects.addAll(strings(form.get("aspects")));
                abilities.addAll(tokens(form.get("abilities")));
                moves.addAll(tokens(form.get("moves")));
            }
        }
        return new SpeciesEntry(
                id,
                display,
                dex,
                clean(types),
                sorted(forms),
                CobbleVisualAspects.clean(aspects),
                sorted(abilities),
                sorted(moves)
        );
    }

    /**
     * Null or blank values are skipped; each label is formatted from the value itself.
     */
    private static List<PickerEntry> simpleEntries(List<String> values) {
        List<PickerEntry> out = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) out.add(new PickerEntry(value, label(value), "", ItemStack.EMPTY, "", 0));
        }
        return out;
    }

    /**
     * Tokenizes each array string, dropping blanks and duplicates while keeping first-seen order.
     */
    private static List<String> tokens(JsonElement element) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String value : strings(element)) {
            String token = token(value);
            if (!token.isBlank()) out.add(token);
        }
        return new ArrayList<>(out);
    }

    /**
     * Anything but an array, including null, gives an empty list; non-primitive array elements are
     * skipped.
     */
    private static List<String> strings(JsonElement element) {
        List<String> out = new ArrayList<>();
        if (element instanceof JsonArray array) {
            for (JsonElement value : array) {
                if (value.isJsonPrimitive()) out.add(value.getAsString());
            }
            return out;
        }
        return out;
    }

    /**
     * Tokens are produced with duplicates and blanks removed, then sorted.
     */
    private static List<String> clean(Iterable<String> values) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String value : values) {
            String token = token(value);
            if (!token.isBlank()) out.add(token);
        }
        return sorted(out);
    }

    /**
     * Values are kept as given, not tokenized: null, blank and repeated ones are dropped before a
     * natural-order sort.
     */
    private static List<String> sorted(Iterable<String> values) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.isBlank() && !out.contains(value)) out.add(value);
        }
        out.sort(String::compareTo);
        return out;
    }

    /**
     * The List overload keeps first-seen order and rejects duplicates but, unlike the Set
     * overload, keeps "normal"; it is used for types.
     */
    private static void add(List<String> values, String value) {
        String token = token(value);
        if (!token.isBlank() && !values.contains(token)) values.add(token);
    }

    /**
     * The Set overload relies on the set for duplicates and drops "normal", which keeps it out of
     * abilities, moves and forms.
     */
    private static void add(Set<String> values, String value) {
        String clean = token(value);
        if (!clean.isBlank() && !"normal".equals(clean)) values.add(clean);
    }

    /**
     * Lowercases and strips underscores, hyphens and spaces but keeps the namespace colon: "
     * Mr_Mime " gives "mrmime", while "cobblemon:Bulbasaur" gives "cobblemon:bulbasaur".
     */
    static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * Unlike normalize, drops everything through the last colon: "cobblemon:Razor_Leaf" gives
     * "razorleaf"; a value ending in a colon, such as "abc:", keeps its colon.
     */
    private static String token(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        int colon = clean.lastIndexOf(':');
        if (colon >= 0 && colon + 1 < clean.length()) clean = clean.substring(colon + 1);
        return clean.replace(" ", "").replace("-", "").replace("_", "");
    }

    /**
     * Falls back when the object is null, the key is missing, the value is not a primitive, or the
     * text is blank.
     */
    private static String text(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) return fallback;
        String value = object.get(key).getAsString();
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A value that is not a number, or not a primitive, makes getAsInt throw, and the fallback is
     * returned.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Keeps the last path segment without ".json", lowercased, removing characters other than
     * letters, digits, "_", ".", "/" and "-": e.g. "species/gen1/Mr_Mime.json" gives "mr_mime".
     */
    private static String fileName(String path) {
        String clean = path == null ? "" : path.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        if (clean.endsWith(".json")) clean = clean.substring(0, clean.length() - 5);
        return clean.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "");
    }

    private static String displayFromId(String id) {
        // Takes text after the first colon; with no colon indexOf gives -1, so the whole id is
        // used.
        String value = id == null ? "" : id.substring(Math.max(0, id.indexOf(':') + 1));
        return label(value);
    }

    /**
     * Treats hyphens and underscores as word breaks and uppercases each word's first letter,
     * leaving the rest as is: "razor-leaf" gives "Razor Leaf"; null, empty or separator-only input
     * gives "-".
     */
    static String label(String value) {
        String clean = value == null ? "" : value.replace('-', '_');
        StringBuilder out = new StringBuilder();
        for (String part : clean.split("_")) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1));
        }
        return out.isEmpty() ? "-" : out.toString();
    }

    /**
     * Maps a move number to a generation by ascending upper bounds: 0 or below gives 0 and above
     * 850 gives 9; e.g. 400 is past 354 but within 467, so it gives 4.
     */
    private static int moveGeneration(int number) {
        if (number <= 0) return 0;
        if (number <= 165) return 1;
        if (number <= 251) return 2;
        if (number <= 354) return 3;
        if (number <= 467) return 4;
        if (number <= 559) return 5;
        if (number <= 621) return 6;
        if (number <= 742) return 7;
        if (number <= 850) return 8;
        return 9;
    }

    /**
     * Picker data for one species: id is namespaced, list fields hold tokenized values, and dex is
     * 9999 when the species JSON had none.
     */
    record SpeciesEntry(
            String id, String display, int dex, List<String> types, List<String> forms,
            List<String> aspects, List<String> abilities, List<String> moves
    ) {
    }

    record PickerEntry(String value, String label, String detail, ItemStack icon, String type, int generation) {
        /**
         * A blank query matches everything; otherwise it is a normalized substring test against
         * value, label and detail, so "razor leaf" matches "Razor_Leaf".
         */
        boolean matches(String query) {
            String clean = normalize(query);
            return clean.isBlank()
                    || normalize(value).contains(clean)
                    || normalize(label).contains(clean)
                    || normalize(detail).contains(clean);
        }
    }

    /**
     * A registry move or placeholder; generation is derived from number, and both are 0 for
     * placeholders.
     */
    private record MoveEntry(String id, String label, String type, String typeLabel, int generation, int number) {
    }

    /**
     * A Poké Ball picker item: id from the ball name, display name from the stack, and the stack
     * shown as its icon.
     */
    private record ItemEntry(String id, String name, ItemStack stack) {
    }
}
