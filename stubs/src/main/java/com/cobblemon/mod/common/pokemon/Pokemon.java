// Stand-in for Cobblemon's Pokemon: one Pokemon's state (species, form, level, stats, moves, item, HP...).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import com.cobblemon.mod.common.pokemon.activestate.PokemonState;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private int level = 1;
    private Gender gender;
    private Nature nature;
    private Nature mintedNature;
    private Ability ability;
    private final MoveSet moveSet = new MoveSet();
    private IVs ivs = IVs.createRandomIVs();
    private EVs evs = EVs.createEmpty();
    private ItemStack heldItem = ItemStack.EMPTY;
    private boolean shiny;
    private PersistentStatusContainer status;
    private int currentHealth = -1;
    private MutableComponent nickname;
    private PokeBall caughtBall = PokeBalls.getPokeBall();
    private boolean tradeable = true;
    private CompoundTag persistentData = new CompoundTag();
    private float scaleModifier = 1.0F;
    private Set<String> forcedAspects = new LinkedHashSet<>();
    private Set<String> aspects = new LinkedHashSet<>();
    private UUID ownerUUID;
    private UUID originalTrainer;
    private PokemonState state;
    private PokemonEntity entity;
    private boolean client;
    private String teraType = "";
    private int dmaxLevel;
    private boolean gmaxFactor;
    private int friendship = 70;
    private final List<CustomPokemonProperty> customProperties = new ArrayList<>();

    public Pokemon() {
        // Starts as bulbasaur, else the first registered species, else with no species.
        // Cobblemon's Pokemon starts with a random registered species instead.
        Species first = PokemonSpecies.getByName("bulbasaur");
        if (first == null && !PokemonSpecies.getSpecies().isEmpty()) first = PokemonSpecies.getSpecies().iterator().next();
        if (first != null) setSpecies(first);
    }

    // --- identity -----------------------------------------------------------------------------

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    /** Changes species; the form becomes the new species' form for the current aspects. */
    public void setSpecies(Species species) {
        this.species = species;
        this.form = species == null ? null : species.getForm(aspects);
    }

    public FormData getForm() {
        return form;
    }

    public void setForm(FormData form) {
        this.form = form;
    }

    public String showdownId() {
        return form != null ? form.showdownId() : species == null ? "" : species.showdownId();
    }

    public boolean isClient$common() {
        return client;
    }

    public void setClient$common(boolean client) {
        this.client = client;
    }

    public MutableComponent getNickname() {
        return nickname;
    }

    /** The nickname if there is one, else the species name. */
    public MutableComponent getDisplayName(boolean showTitle) {
        if (nickname != null) return nickname.copy();
        return species == null ? Component.literal("") : species.getTranslatedName();
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public PokemonEntity getEntity() {
        return entity;
    }

    public void setEntity(PokemonEntity entity) {
        this.entity = entity;
    }

    public void setOriginalTrainer(UUID originalTrainer) {
        this.originalTrainer = originalTrainer;
    }

    /** Whether the player owns this Pokemon. */
    public boolean belongsTo(ServerPlayer player) {
        return player != null && player.getUUID().equals(ownerUUID);
    }

    public void setState(PokemonState state) {
        this.state = state;
    }

    public ElementalType getPrimaryType() {
        return form != null ? form.getPrimaryType() : species.getPrimaryType();
    }

    public ElementalType getSecondaryType() {
        return form != null ? form.getSecondaryType() : species.getSecondaryType();
    }

    /** Whether the species has every one of the labels. */
    public boolean hasLabels(String... labels) {
        for (String label : labels) if (species == null || !species.getLabels().contains(label)) return false;
        return true;
    }

    public boolean isLegendary() {
        return species != null && species.getLabels().contains("legendary");
    }

    // --- traits -------------------------------------------------------------------------------

    public int getLevel() {
        return level;
    }

    /** Sets the level (1-100); current HP keeps its share of the maximum. */
    public void setLevel(int level) {
        // Cobblemon's setLevel also sets the experience to match the new level. This stub keeps no
        // experience at all.
        int oldMax = getMaxHealth();
        double ratio = currentHealth < 0 || oldMax <= 0 ? 1.0 : currentHealth / (double) oldMax;
        this.level = Math.max(1, Math.min(100, level));
        if (currentHealth >= 0) currentHealth = (int) Math.round(ratio * getMaxHealth());
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Nature getNature() {
        return nature;
    }

    public void setNature(Nature nature) {
        this.nature = nature;
    }

    /** The minted nature if any, else the nature; neutral Hardy when neither is set. */
    public Nature getEffectiveNature() {
        if (mintedNature != null) return mintedNature;
        // Cobblemon gives each new Pokemon a random nature, so it never needs this Hardy fallback.
        // Here the nature stays null until it is set or initialize() runs.
        return nature != null ? nature : Natures.getNature("hardy");
    }

    public Ability getAbility() {
        return ability;
    }

    public void setAbility(Ability ability) {
        this.ability = ability;
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public PokeBall getCaughtBall() {
        return caughtBall;
    }

    public void setCaughtBall(PokeBall caughtBall) {
        this.caughtBall = caughtBall;
    }

    public boolean getTradeable() {
        return tradeable;
    }

    public void setTradeable(boolean tradeable) {
        this.tradeable = tradeable;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public float getScaleModifier() {
        return scaleModifier;
    }

    public void setScaleModifier(float scaleModifier) {
        this.scaleModifier = scaleModifier;
    }

    public void setTeraType(String teraType) {
        this.teraType = teraType == null ? "" : teraType;
    }

    public void setDmaxLevel(int dmaxLevel) {
        this.dmaxLevel = Math.max(0, Math.min(10, dmaxLevel));
    }

    public void setGmaxFactor(boolean gmaxFactor) {
        this.gmaxFactor = gmaxFactor;
    }

    public List<CustomPokemonProperty> getCustomProperties() {
        return customProperties;
    }

    public ItemStack heldItem() {
        return heldItem;
    }

    /** Gives the Pokemon a copy of the stack (one item) and returns what it held before. */
    public ItemStack swapHeldItem(ItemStack stack) {
        ItemStack old = heldItem;
        // The caller's stack is left whole. Cobblemon's swapHeldItem by default also shrinks the
        // given stack by one.
        heldItem = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        return old;
    }

    // --- aspects and form ---------------------------------------------------------------------

    public Set<String> getForcedAspects() {
        return forcedAspects;
    }

    public void setForcedAspects(Set<String> forcedAspects) {
        this.forcedAspects = new LinkedHashSet<>(forcedAspects);
    }

    public Set<String> getAspects() {
        return Collections.unmodifiableSet(aspects);
    }

    /** Recomputes the aspects: the forced ones, "shiny" when shiny, the gender and the form's. */
    public void updateAspects() {
        Set<String> next = new LinkedHashSet<>(forcedAspects);
        if (shiny) next.add("shiny");
        if (gender == Gender.MALE) next.add("male");
        if (gender == Gender.FEMALE) next.add("female");
        if (form != null) next.addAll(form.getAspects());
        aspects = next;
    }

    /** Sets the form to the species' form for the current aspects. */
    public void updateForm() {
        if (species == null) return;
        FormData matched = species.getForm(aspects);
        if (matched != null) form = matched;
    }

    public Iterable<ElementalType> getTypes() {
        return form != null ? form.getTypes() : species.getTypes();
    }

    // --- stats and health ---------------------------------------------------------------------

    public IVs getIvs() {
        return ivs;
    }

    public EVs getEvs() {
        return evs;
    }

    public void setIV(Stat stat, int value) {
        ivs.set(stat, value);
    }

    public void setEV(Stat stat, int value) {
        evs.set(stat, value);
    }

    /** The stat from base stat, IV, EV, level and nature, with the main-series formulas. */
    public int getStat(Stat stat) {
        Integer base = form != null ? form.getBaseStats().get(stat) : species == null ? null : species.getBaseStats().get(stat);
        if (base == null) return stat == Stats.HP ? level + 10 : 5;
        int core = (2 * base + ivs.getEffectiveBattleIV(stat) + evs.getOrDefault(stat) / 4) * level / 100;
        if (stat == Stats.HP) return base == 1 ? 1 : core + level + 10;
        return (int) Math.floor((core + 5) * getEffectiveNature().modifier(stat));
    }

    public int getMaxHealth() {
        return getStat(Stats.HP);
    }

    public int getCurrentHealth() {
        return currentHealth < 0 ? getMaxHealth() : currentHealth;
    }

    public void setCurrentHealth(int health) {
        this.currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
        if (currentHealth == 0) status = null;
    }

    public boolean isFainted() {
        return getCurrentHealth() <= 0;
    }

    public PersistentStatusContainer getStatus() {
        return status;
    }

    /** Gives the status by Showdown name (brn, par, ...); null or blank clears it. */
    public void applyStatus(String showdownName) {
        // The status always gets a duration of 0 here. Cobblemon draws the duration at random from
        // the status's own period.
        status = showdownName == null || showdownName.isBlank() ? null
                : new PersistentStatusContainer(new PersistentStatus(showdownName), 0);
    }

    /** Full HP, no status, full PP. */
    public void heal() {
        currentHealth = getMaxHealth();
        status = null;
        for (Move move : moveSet) move.setCurrentPp(move.getMaxPp());
    }

    // --- moves --------------------------------------------------------------------------------

    public MoveSet getMoveSet() {
        return moveSet;
    }

    /** Fills the move set with the last four level-up moves learned at or below the level. */
    public void initializeMoveset(boolean preferLatest) {
        // preferLatest is ignored, so the newest moves are always taken. Cobblemon picks random
        // level-up moves when it is false.
        if (species == null) return;
        List<MoveTemplate> learned = new ArrayList<>(
                (form != null ? form.getMoves() : species.getMoves()).getLevelUpMovesUpTo(level));
        moveSet.clear();
        int from = Math.max(0, learned.size() - 4);
        for (MoveTemplate template : learned.subList(from, learned.size())) moveSet.add(template.create());
        if (moveSet.getMoves().isEmpty()) {
            MoveTemplate tackle = Moves.getByName("tackle");
            if (tackle != null) moveSet.add(tackle.create());
        }
    }

    /** Fills in what is still unset (gender, nature, ability, form, moves, HP) and returns this. */
    public Pokemon initialize() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (species != null && form == null) form = species.getForm(aspects);
        if (gender == null && form != null) {
            float ratio = form.getMaleRatio();
            gender = ratio < 0 ? Gender.GENDERLESS : random.nextFloat() < ratio ? Gender.MALE : Gender.FEMALE;
        }
        if (nature == null) nature = Natures.getRandomNature();
        if (ability == null && form != null) {
            PotentialAbility first = form.getAbilities().first();
            if (first != null) ability = first.getTemplate().create();
        }
        if (moveSet.getMoves().isEmpty()) initializeMoveset(true);
        updateAspects();
        if (currentHealth < 0) currentHealth = getMaxHealth();
        return this;
    }

    public void tryRecallWithAnimation() {
        if (entity != null) entity.recallWithAnimation();
    }

    // --- copies and storage -------------------------------------------------------------------

    /** A copy of this Pokemon; with newUuid it gets a new identity. Not owned by any entity. */
    public Pokemon clone(boolean newUuid) {
        // Copies field by field, so the status container and the ability object are shared with
        // the original, and the original trainer is left unset. Cobblemon's clone goes through
        // serialization, so the copy shares neither object and keeps the original trainer.
        Pokemon copy = new Pokemon();
        copy.uuid = newUuid ? UUID.randomUUID() : uuid;
        copy.species = species;
        copy.form = form;
        copy.level = level;
        copy.gender = gender;
        copy.nature = nature;
        copy.mintedNature = mintedNature;
        copy.ability = ability;
        copy.moveSet.copyFrom(moveSet);
        copy.ivs = ivs.copy();
        copy.evs = evs.copy();
        copy.heldItem = heldItem.copy();
        copy.shiny = shiny;
        copy.status = status;
        copy.currentHealth = currentHealth;
        copy.nickname = nickname == null ? null : nickname.copy();
        copy.caughtBall = caughtBall;
        copy.tradeable = tradeable;
        copy.persistentData = persistentData.copy();
        copy.scaleModifier = scaleModifier;
        copy.forcedAspects = new LinkedHashSet<>(forcedAspects);
        copy.aspects = new LinkedHashSet<>(aspects);
        copy.ownerUUID = ownerUUID;
        copy.client = client;
        copy.teraType = teraType;
        copy.dmaxLevel = dmaxLevel;
        copy.gmaxFactor = gmaxFactor;
        copy.friendship = friendship;
        copy.customProperties.addAll(customProperties);
        return copy;
    }

    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        // The original trainer given through setOriginalTrainer is not written. Cobblemon also
        // stores the original trainer and the experience, which this stub has no field for.
        nbt.putUUID("UUID", uuid);
        if (species != null) nbt.putString("Species", species.getResourceIdentifier().toString());
        if (form != null) nbt.putString("FormId", form.formOnlyShowdownId());
        nbt.putInt("Level", level);
        if (gender != null) nbt.putString("Gender", gender.name());
        if (nature != null) nbt.putString("Nature", nature.getName().toString());
        if (mintedNature != null) nbt.putString("MintedNature", mintedNature.getName().toString());
        if (ability != null) nbt.putString("Ability", ability.getName());
        CompoundTag moves = new CompoundTag();
        int slot = 0;
        for (Move move : moveSet) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", move.getName());
            entry.putInt("PP", move.getCurrentPp());
            entry.putInt("RaisedPPStages", move.getRaisedPpStages());
            moves.put(String.valueOf(slot++), entry);
        }
        nbt.put("MoveSet", moves);
        CompoundTag ivTag = new CompoundTag();
        ivs.values().forEach((stat, value) -> ivTag.putInt(stat.getShowdownId(), value));
        nbt.put("IVs", ivTag);
        CompoundTag evTag = new CompoundTag();
        evs.values().forEach((stat, value) -> evTag.putInt(stat.getShowdownId(), value));
        nbt.put("EVs", evTag);
        if (!heldItem.isEmpty()) nbt.put("HeldItem", heldItem.save(registryAccess));
        nbt.putBoolean("Shiny", shiny);
        if (status != null) nbt.putString("Status", status.getStatus().getShowdownName());
        nbt.putInt("Health", getCurrentHealth());
        if (nickname != null) nbt.putString("Nickname", nickname.getString());
        nbt.putString("CaughtBall", caughtBall.getName().toString());
        nbt.putBoolean("Tradeable", tradeable);
        nbt.put("PersistentData", persistentData.copy());
        nbt.putFloat("ScaleModifier", scaleModifier);
        CompoundTag forced = new CompoundTag();
        int index = 0;
        for (String aspect : forcedAspects) forced.putString(String.valueOf(index++), aspect);
        nbt.put("ForcedAspects", forced);
        if (ownerUUID != null) nbt.putUUID("Owner", ownerUUID);
        nbt.putString("TeraType", teraType);
        nbt.putInt("DmaxLevel", dmaxLevel);
        nbt.putBoolean("GmaxFactor", gmaxFactor);
        nbt.putInt("Friendship", friendship);
        nbt.putBoolean("Uncatchable", customProperties.stream().anyMatch(p -> p.asString().equals("uncatchable")));
        return nbt;
    }

    /** Reads what saveToNBT wrote; returns this, or null when the species is not registered. */
    public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        Species loaded = PokemonSpecies.getByIdentifier(ResourceLocation.tryParse(nbt.getString("Species")));
        // Cobblemon throws an IllegalStateException for an unregistered species instead of
        // returning null.
        if (loaded == null) return null;
        if (nbt.hasUUID("UUID")) uuid = nbt.getUUID("UUID");
        species = loaded;
        form = species.getFormByName(nbt.getString("FormId"));
        level = Math.max(1, nbt.getInt("Level"));
        gender = nbt.contains("Gender") ? Gender.valueOf(nbt.getString("Gender")) : null;
        nature = nbt.contains("Nature") ? Natures.getNature(nbt.getString("Nature")) : null;
        mintedNature = nbt.contains("MintedNature") ? Natures.getNature(nbt.getString("MintedNature")) : null;
        AbilityTemplate template = nbt.contains("Ability") ? Abilities.get(nbt.getString("Ability")) : null;
        ability = template == null ? null : template.create();
        moveSet.clear();
        CompoundTag moves = nbt.getCompound("MoveSet");
        for (int slot = 0; slot < MoveSet.MOVE_COUNT; slot++) {
            if (!moves.contains(String.valueOf(slot))) continue;
            CompoundTag entry = moves.getCompound(String.valueOf(slot));
            MoveTemplate move = Moves.getByName(entry.getString("Name"));
            if (move != null) moveSet.setMove(slot, move.create(entry.getInt("PP"), entry.getInt("RaisedPPStages")));
        }
        ivs = new IVs();
        evs = EVs.createEmpty();
        CompoundTag ivTag = nbt.getCompound("IVs");
        CompoundTag evTag = nbt.getCompound("EVs");
        for (Stats stat : Stats.PERMANENT) {
            if (ivTag.contains(stat.getShowdownId())) ivs.set(stat, ivTag.getInt(stat.getShowdownId()));
            if (evTag.contains(stat.getShowdownId())) evs.set(stat, evTag.getInt(stat.getShowdownId()));
        }
        heldItem = nbt.contains("HeldItem") ? ItemStack.parseOptional(registryAccess, nbt.getCompound("HeldItem")) : ItemStack.EMPTY;
        shiny = nbt.getBoolean("Shiny");
        applyStatus(nbt.getString("Status"));
        currentHealth = nbt.contains("Health") ? nbt.getInt("Health") : -1;
        nickname = nbt.contains("Nickname") ? Component.literal(nbt.getString("Nickname")) : null;
        PokeBall ball = PokeBalls.getPokeBall(ResourceLocation.tryParse(nbt.getString("CaughtBall")));
        caughtBall = ball == null ? PokeBalls.getPokeBall() : ball;
        tradeable = !nbt.contains("Tradeable") || nbt.getBoolean("Tradeable");
        persistentData = nbt.getCompound("PersistentData").copy();
        scaleModifier = nbt.contains("ScaleModifier") ? nbt.getFloat("ScaleModifier") : 1.0F;
        forcedAspects = new LinkedHashSet<>();
        CompoundTag forced = nbt.getCompound("ForcedAspects");
        for (int i = 0; forced.contains(String.valueOf(i)); i++) forcedAspects.add(forced.getString(String.valueOf(i)));
        ownerUUID = nbt.hasUUID("Owner") ? nbt.getUUID("Owner") : null;
        teraType = nbt.getString("TeraType");
        dmaxLevel = nbt.getInt("DmaxLevel");
        gmaxFactor = nbt.getBoolean("GmaxFactor");
        friendship = nbt.contains("Friendship") ? nbt.getInt("Friendship") : 70;
        customProperties.clear();
        if (nbt.getBoolean("Uncatchable")) {
            com.cobblemon.mod.common.pokemon.properties.UncatchableProperty.INSTANCE.uncatchable().apply(this);
        }
        updateAspects();
        return this;
    }

    @Override
    public String toString() {
        return "Pokemon[" + showdownId() + " L" + level + " " + uuid + "]";
    }
}
