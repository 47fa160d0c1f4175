// Stand-in for Cobblemon's Species: a species' data as loaded into PokemonSpecies, with its forms.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;

public class Species {
    private final ResourceLocation resourceIdentifier;
    private final String name;
    private int nationalPokedexNumber;
    private ElementalType primaryType = ElementalTypes.get("normal");
    private ElementalType secondaryType;
    private final Map<Stat, Integer> baseStats = new LinkedHashMap<>();
    private AbilityPool abilities = new AbilityPool();
    private Learnset moves = new Learnset();
    private final Set<String> labels = new LinkedHashSet<>();
    private final Set<String> features = new LinkedHashSet<>();
    private final Set<String> evolutions = new LinkedHashSet<>();
    private String preEvolution;
    private float maleRatio = 0.5F;
    private float baseScale = 1.0F;
    private EntityDimensions hitbox = EntityDimensions.scalable(1.0F, 1.0F);
    private boolean implemented = true;
    private int catchRate = 45;
    private final FormData standardForm = new FormData("Normal", List.of());
    private final List<FormData> forms = new ArrayList<>();

    public Species(ResourceLocation resourceIdentifier, String name) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = name;
        standardForm.attach(this);
    }

    /**
     * Reads species data: name, nationalPokedexNumber, primaryType, secondaryType, baseStats (keys
     * hp, attack, defence, special_attack, special_defence, speed), maleRatio (-1 for genderless),
     * baseScale, hitbox {width, height}, implemented, catchRate, labels, features, abilities ("h:" marks
     * hidden), moves ("1:tackle", "tm:...", ...), evolutions (result species names), preEvolution and
     * forms (each with name, aspects and any of the keys above).
     */
    public static Species fromJson(ResourceLocation id, JsonObject json) {
        Species species = new Species(id, json.has("name") ? json.get("name").getAsString() : id.getPath());
        if (json.has("nationalPokedexNumber")) species.nationalPokedexNumber = json.get("nationalPokedexNumber").getAsInt();
        if (json.has("primaryType")) species.primaryType = ElementalTypes.get(json.get("primaryType").getAsString());
        if (json.has("secondaryType")) species.secondaryType = ElementalTypes.get(json.get("secondaryType").getAsString());
        if (json.has("baseStats")) species.baseStats.putAll(stats(json.getAsJsonObject("baseStats")));
        if (json.has("maleRatio")) species.maleRatio = json.get("maleRatio").getAsFloat();
        if (json.has("baseScale")) species.baseScale = json.get("baseScale").getAsFloat();
        if (json.has("hitbox")) species.hitbox = hitbox(json.getAsJsonObject("hitbox"));
        if (json.has("implemented")) species.implemented = json.get("implemented").getAsBoolean();
        if (json.has("catchRate")) species.catchRate = json.get("catchRate").getAsInt();
        if (json.has("abilities")) species.abilities = abilities(json.getAsJsonArray("abilities"));
        if (json.has("moves")) species.moves = learnset(json.getAsJsonArray("moves"));
        strings(json, "labels", species.labels);
        strings(json, "features", species.features);
        strings(json, "evolutions", species.evolutions);
        if (json.has("preEvolution")) species.preEvolution = json.get("preEvolution").getAsString();
        if (json.has("forms")) {
            for (JsonElement element : json.getAsJsonArray("forms")) {
                JsonObject f = element.getAsJsonObject();
                List<String> aspects = new ArrayList<>();
                if (f.has("aspects")) f.getAsJsonArray("aspects").forEach(a -> aspects.add(a.getAsString()));
                FormData form = new FormData(f.get("name").getAsString(), aspects);
                if (f.has("primaryType")) form.primaryType = ElementalTypes.get(f.get("primaryType").getAsString());
                if (f.has("secondaryType")) form.secondaryType = ElementalTypes.get(f.get("secondaryType").getAsString());
                if (f.has("baseStats")) form.baseStats = stats(f.getAsJsonObject("baseStats"));
                if (f.has("abilities")) form.abilities = abilities(f.getAsJsonArray("abilities"));
                if (f.has("moves")) form.moves = learnset(f.getAsJsonArray("moves"));
                if (f.has("hitbox")) form.hitbox = hitbox(f.getAsJsonObject("hitbox"));
                if (f.has("baseScale")) form.baseScale = f.get("baseScale").getAsFloat();
                if (f.has("maleRatio")) form.maleRatio = f.get("maleRatio").getAsFloat();
                if (f.has("battleOnly")) form.battleOnly = f.get("battleOnly").getAsBoolean();
                species.addForm(form);
            }
        }
        return species;
    }

    private static Map<Stat, Integer> stats(JsonObject json) {
        Map<Stat, Integer> result = new LinkedHashMap<>();
        for (String key : json.keySet()) {
            Stats stat = Stats.fromName(key);
            if (stat != null) result.put(stat, json.get(key).getAsInt());
        }
        return result;
    }

    private static EntityDimensions hitbox(JsonObject json) {
        float width = json.get("width").getAsFloat();
        float height = json.get("height").getAsFloat();
        return json.has("fixed") && json.get("fixed").getAsBoolean()
                ? EntityDimensions.fixed(width, height) : EntityDimensions.scalable(width, height);
    }

    private static AbilityPool abilities(JsonArray array) {
        AbilityPool pool = new AbilityPool();
        for (JsonElement element : array) {
            String value = element.getAsString();
            boolean hidden = value.startsWith("h:");
            pool.add(new PotentialAbility(Abilities.register(hidden ? value.substring(2) : value), hidden));
        }
        return pool;
    }

    private static Learnset learnset(JsonArray array) {
        Learnset learnset = new Learnset();
        array.forEach(e -> learnset.addEntry(e.getAsString()));
        return learnset;
    }

    private static void strings(JsonObject json, String key, Set<String> target) {
        if (json.has(key)) json.getAsJsonArray(key).forEach(e -> target.add(e.getAsString()));
    }

    static Set<Gender> genders(float maleRatio) {
        if (maleRatio < 0) return EnumSet.of(Gender.GENDERLESS);
        if (maleRatio == 0) return EnumSet.of(Gender.FEMALE);
        if (maleRatio >= 1) return EnumSet.of(Gender.MALE);
        return EnumSet.of(Gender.MALE, Gender.FEMALE);
    }

    public void addForm(FormData form) {
        form.attach(this);
        forms.add(form);
    }

    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }

    public String getName() {
        return name;
    }

    public String showdownId() {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public MutableComponent getTranslatedName() {
        return Component.translatable(resourceIdentifier.getNamespace() + ".species." + resourceIdentifier.getPath() + ".name");
    }

    public int getNationalPokedexNumber() {
        return nationalPokedexNumber;
    }

    public ElementalType getPrimaryType() {
        return primaryType;
    }

    public ElementalType getSecondaryType() {
        return secondaryType;
    }

    public Iterable<ElementalType> getTypes() {
        List<ElementalType> types = new ArrayList<>();
        types.add(primaryType);
        if (secondaryType != null) types.add(secondaryType);
        return types;
    }

    public Map<Stat, Integer> getBaseStats() {
        return baseStats;
    }

    public AbilityPool getAbilities() {
        return abilities;
    }

    public Learnset getMoves() {
        return moves;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public Set<String> getFeatures() {
        return features;
    }

    /** Result species names of this species' evolutions. */
    public Set<String> getEvolutions() {
        // Cobblemon keeps evolutions as Evolution objects, while this stub keeps only the result
        // species' names as strings, taken unchanged from the JSON "evolutions" array.
        return evolutions;
    }

    /** The species this one evolves from, if it is registered; null otherwise. */
    public Species getPreEvolution() {
        // Cobblemon returns a PreEvolution object here; this stub stores only a name and looks it
        // up in PokemonSpecies on each call, so an unregistered name gives null.
        return preEvolution == null ? null : PokemonSpecies.getByName(preEvolution);
    }

    public float getMaleRatio() {
        return maleRatio;
    }

    public Set<Gender> getPossibleGenders() {
        return genders(maleRatio);
    }

    public float getBaseScale() {
        return baseScale;
    }

    public EntityDimensions getHitbox() {
        return hitbox;
    }

    public boolean getImplemented() {
        return implemented;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    /** The standard form followed by the alternative forms. */
    public List<FormData> getForms() {
        // Cobblemon's forms list holds only the alternative forms, so an empty list there means no
        // alternatives; here the standard form always comes first, so the list is never empty.
        List<FormData> all = new ArrayList<>();
        all.add(standardForm);
        all.addAll(forms);
        return Collections.unmodifiableList(all);
    }

    /** The form with the given name or Showdown id; the standard form when none matches. */
    public FormData getFormByName(String formName) {
        String wanted = formName == null ? "" : formName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        for (FormData form : forms) {
            if (form.formOnlyShowdownId().equals(wanted)) return form;
        }
        return standardForm;
    }

    /**
     * The form whose aspects are all among the given ones, preferring the form with most aspects;
     * the standard form when none fits.
     */
    public FormData getForm(Set<String> aspects) {
        FormData best = standardForm;
        for (FormData form : forms) {
            if (!form.getAspects().isEmpty() && aspects.containsAll(form.getAspects())
                    && form.getAspects().size() > best.getAspects().size()) {
                best = form;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return name;
    }
}
