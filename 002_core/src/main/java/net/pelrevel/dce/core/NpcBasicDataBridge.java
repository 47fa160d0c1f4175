/*
 * Converts a living NPC's editable settings to and from one Gson JSON tree for an editor. read and
 * apply hand the work to a registered NpcActor when one exists; otherwise readCustomNpc and
 * applyCustomNpc reach the entity's display, faction, advanced, stats, ais and inventory objects
 * purely through reflection. On write, each value comes from the JSON when its key is present and
 * from the entity's current value otherwise. Both custom paths stop early when integrations found
 * by probing class names report the NPC as managed. Death rules live as a JSON string in the
 * entity's persistent tag, the faction catalog goes through a controller singleton, and reflective
 * helpers turn most lookup failures into null, false or a fallback.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.pelrevel.dce.core.api.npc.NpcActor;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.hitbox.NpcDisplayHitbox;
import net.pelrevel.dce.core.npcmodel.NpcModelApi;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.pelrevel.dce.core.npcmodel.NpcModelSettingsStore;
import net.pelrevel.dce.core.visibility.NpcRenderVisibilityProfile;
import net.pelrevel.dce.core.visibility.NpcRenderVisibilityServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Static-only utility: it holds no state between calls, so every read re-queries the entity, the
 * persistent tag and the faction controller.
 */
public final class NpcBasicDataBridge {
    /**
     * Persistent-data key whose string value is a JSON array of normalized death rules, written by
     * writeDeathRules and parsed by storedDeathRules.
     */
    public static final String ON_DEATH_FACTION_RULES_TAG = "dochi_rpg_maker_on_death_faction_rules";
    /**
     * Persistent-data key read by taczFireState: its presence alone marks the integration as
     * installed, and its string value, read through parseStoredBoolean, can mark the NPC as
     * managed.
     */
    private static final String TACZ_FIRE_NPC_KEY = "tacznpcfire.taczFireNpc";

    private NpcBasicDataBridge() {}

    /**
     * Registry-backed NPCs return a deep copy of the actor's basic data, so a caller editing the
     * result cannot change the actor's own tree.
     */
    public static JsonObject read(LivingEntity npc) {
        Optional<NpcActor> actor = NpcActorRegistry.extension(npc);
        // An entity the registry calls an NPC, with no extension and no custom-NPC flag, has no
        // reader, so it fails with the code "npc_provider_unavailable" rather than going down the
        // reflective path.
        if (actor.isEmpty() && NpcActorRegistry.isNpc(npc) && !NpcActorRegistry.isCustomNpc(npc)) {
            throw new IllegalStateException("npc_provider_unavailable");
        }
        return actor.isPresent() ? actor.get().access().basicData().deepCopy() : readCustomNpc(npc);
    }

    /**
     * Same routing as read, so a tree taken from read goes back through the same provider.
     */
    public static void apply(LivingEntity npc, JsonObject root) {
        Optional<NpcActor> actor = NpcActorRegistry.extension(npc);
        if (actor.isEmpty() && NpcActorRegistry.isNpc(npc) && !NpcActorRegistry.isCustomNpc(npc)) {
            throw new IllegalStateException("npc_provider_unavailable");
        }
        if (actor.isPresent()) {
            // A null root becomes an empty object, and a non-null one is deep-copied so the actor
            // never keeps a reference to the caller's tree.
            actor.get().access().applyBasic(root == null ? new JsonObject() : root.deepCopy());
            return;
        }
        applyCustomNpc(npc, root);
    }

    /**
     * A null entity gives an empty object. A managed entity gives only entityId, taczFire, ctfNpc,
     * editorLocked and editorLockMessage. Any other entity also gets display, faction, combat, ai
     * and inventory, each value coming from a getter, then a field, then the literal default
     * passed to number or bool.
     */
    public static JsonObject readCustomNpc(LivingEntity npc) {
        JsonObject root = new JsonObject();
        if (npc == null) {
            return root;
        }

        root.addProperty("entityId", npc.getId());

        JsonObject taczFire = taczFireState(npc);
        JsonObject ctfNpc = ctfNpcState(npc);
        root.add("taczFire", taczFire);
        root.add("ctfNpc", ctfNpc);

        // This lock check covers only the two integration probes. Unlike editorLocked, it does not
        // consult the NpcActor registry, because read reaches this method only when no extension
        // exists.
        boolean editorLocked = boolValue(taczFire, "managed", false) || boolValue(ctfNpc, "managed", false);
        root.addProperty("editorLocked", editorLocked);
        root.addProperty(
            "editorLockMessage",
            editorLocked
                ? firstNonBlank(
                    string(taczFire, "message", ""),
                    string(ctfNpc, "message", ""),
                    "This NPC is managed by another system."
                )
                : ""
        );

        // A locked NPC returns before any reflective reads, so the editor sees no settings it
        // could then write back.
        if (editorLocked) {
            return root;
        }

        Object display = field(npc, "display");
        JsonObject displayJson = new JsonObject();
        put(displayJson, "name", text(display, "getName", "name"));
        put(displayJson, "title", text(display, "getTitle", "title"));
        put(displayJson, "skinTexture", text(display, "getSkinTexture", "texture"));
        put(displayJson, "skinUrl", text(display, "getSkinUrl", "url"));
        put(displayJson, "skinPlayer", text(display, "getSkinPlayer", "playerProfile"));
        // skinType is emitted both raw and as its mode name, for example 2 becomes "url".
        // applyCustomNpc prefers textureMode and falls back to skinType.
        displayJson.addProperty("skinType", number(display, 0, "", "skinType"));
        displayJson.addProperty("textureMode", textureMode(number(display, 0, "", "skinType")));
        put(displayJson, "capeTexture", text(display, "getCapeTexture", "cloakTexture"));
        put(displayJson, "overlayTexture", text(display, "getOverlayTexture", "glowTexture"));
        // The visibility profile and the model settings come from their own stores, not from the
        // display object, so they are read through their own APIs.
        displayJson.add("renderVisibility", net.pelrevel.dce.core.visibility.NpcRenderVisibilityProfile.read(npc).toEditorJson());
        displayJson.addProperty("showName", number(display, 0, "getShowName", "showName"));
        displayJson.addProperty("size", number(display, 5, "getSize", "modelSize"));
        displayJson.addProperty("tint", number(display, 0xFFFFFF, "getTint", "skinColor"));
        displayJson.addProperty("bossbar", number(display, 0, "getBossbar", "showBossBar"));
        displayJson.addProperty("bossColor", number(display, 0, "getBossColor", "bossColor"));
        displayJson.addProperty("hitboxState", number(display, 0, "getHitboxState", "hitboxState"));
        displayJson.addProperty("livingAnimation", bool(display, true, "getHasLivingAnimation", "disableLivingAnimation"));
        displayJson.addProperty("showLayers", bool(display, true, "getShowLayers", "showLayers"));
        displayJson.addProperty("overlayGlowing", bool(display, false, "getOverlayGlowing", "overlayGlowing"));
        displayJson.add("modelRenderer", NpcModelSettingsStore.loadExplicit(npc).toJson());
        // readInto adds its hitbox keys straight into displayJson, next to the keys above.
        net.pelrevel.dce.core.hitbox.NpcDisplayHitbox.readInto(npc, displayJson);
        root.add("display", displayJson);

        Object faction = field(npc, "faction");
        JsonObject factionJson = new JsonObject();
        factionJson.addProperty("id", number(faction, 0, "getId", "id"));
        put(factionJson, "name", text(faction, "getName", "name"));
        // The same catalog is stored twice; deepCopy makes "options" an independent tree, so
        // editing one array does not change the other.
        JsonArray globalFactions = factionOptions();
        factionJson.add("options", globalFactions.deepCopy());
        factionJson.add("globalFactions", globalFactions);
        Object advanced = field(npc, "advanced");
        factionJson.addProperty("attackHostileFactions", bool(advanced, false, "", "attackOtherFactions"));
        factionJson.addProperty("defendFactionMembers", bool(advanced, false, "", "defendFaction"));
        Object factionOptions = field(advanced, "factions");
        // The NPC's current faction id is the default for stored rules without a faction and for
        // the legacy single-rule fallback.
        JsonArray deathRules = readDeathRules(npc, factionOptions, number(faction, 0, "getId", "id"));
        // deathPointsEnabled is derived from whether any rule exists, whether it was stored or
        // rebuilt from the legacy fields.
        factionJson.addProperty("deathPointsEnabled", deathRules.size() > 0);
        // If the death-options object has no factionId, the NPC's own faction id is reported
        // instead.
        factionJson.addProperty("deathFactionId", number(factionOptions, number(faction, 0, "getId", "id"), "", "factionId"));
        factionJson.addProperty("deathPoints", number(factionOptions, 0, "", "factionPoints"));
        factionJson.add("deathRules", deathRules);
        root.add("faction", factionJson);

        Object stats = field(npc, "stats");
        // Melee and ranged settings may be exposed by a getter or only as a field, so both are
        // tried, getter first.
        Object melee = firstNonNull(call(stats, "getMelee"), field(stats, "melee"));
        Object ranged = firstNonNull(call(stats, "getRanged"), field(stats, "ranged"));
        JsonObject combat = new JsonObject();
        combat.addProperty("maxHealth", number(stats, 20, "getMaxHealth", "maxHealth"));
        combat.addProperty("aggroRange", number(stats, 16, "getAggroRange", "aggroRange"));
        combat.addProperty("healthRegen", number(stats, 0, "getHealthRegen", "healthRegen"));
        combat.addProperty("combatRegen", number(stats, 0, "getCombatRegen", "combatRegen"));
        combat.addProperty("respawnTime", number(stats, 20, "getRespawnTime", "respawnTime"));
        combat.addProperty("creatureType", number(stats, 0, "getCreatureType", "creatureType"));
        combat.addProperty("immuneToFire", bool(stats, false, "getImmuneToFire", "immuneToFire"));
        combat.addProperty("potionImmune", bool(stats, false, "getPotionImmune", "potionImmune"));
        combat.addProperty("canDrown", bool(stats, true, "getCanDrown", "canDrown"));
        combat.addProperty("burnInSun", bool(stats, false, "getBurnInSun", "burnInSun"));
        combat.addProperty("noFallDamage", bool(stats, false, "getNoFallDamage", "noFallDamage"));
        combat.addProperty("ignoreCobweb", bool(stats, false, "getIgnoreCobweb", "ignoreCobweb"));
        combat.addProperty("meleeStrength", number(melee, 2, "getStrength", "strength"));
        combat.addProperty("meleeDelay", number(melee, 20, "getDelay", "delay"));
        combat.addProperty("meleeRange", number(melee, 2, "getRange", "range"));
        combat.addProperty("meleeKnockback", number(melee, 0, "getKnockback", "knockback"));
        combat.addProperty("rangedStrength", number(ranged, 2, "getStrength", "strength"));
        combat.addProperty("rangedSpeed", number(ranged, 10, "getSpeed", "speed"));
        combat.addProperty("rangedRange", number(ranged, 16, "getRange", "range"));
        combat.addProperty("rangedAccuracy", number(ranged, 60, "getAccuracy", "accuracy"));
        combat.addProperty("rangedMinDelay", number(ranged, 20, "getDelayMin", "minDelay"));
        combat.addProperty("rangedMaxDelay", number(ranged, 40, "getDelayMax", "maxDelay"));
        combat.addProperty("rangedBurst", number(ranged, 1, "getBurst", "burst"));
        combat.addProperty("rangedShotCount", number(ranged, 1, "getShotCount", "shotCount"));
        combat.addProperty("rangedAimAnimation", bool(ranged, true, "getHasAimAnimation", "aimAnimation"));
        root.add("combat", combat);

        Object ai = field(npc, "ais");
        JsonObject aiJson = new JsonObject();
        aiJson.addProperty("retaliateType", number(ai, 0, "getRetaliateType", "retaliateType"));
        aiJson.addProperty("doorInteract", number(ai, 0, "getDoorInteract", "doorInteract"));
        aiJson.addProperty("canSwim", bool(ai, true, "getCanSwim", "canSwim"));
        aiJson.addProperty("sheltersFrom", number(ai, 0, "getSheltersFrom", "sheltersFrom"));
        aiJson.addProperty("attackLOS", bool(ai, true, "getAttackLOS", "attackLOS"));
        aiJson.addProperty("avoidsWater", bool(ai, false, "getAvoidsWater", "avoidsWater"));
        aiJson.addProperty("leapAtTarget", bool(ai, false, "getLeapAtTarget", "leapAtTarget"));
        aiJson.addProperty("wanderingRange", number(ai, 10, "getWanderingRange", "wanderingRange"));
        aiJson.addProperty("walkingSpeed", number(ai, 5, "getWalkingSpeed", "walkingSpeed"));
        aiJson.addProperty("movingType", number(ai, 0, "getMovingType", "movingType"));
        aiJson.addProperty("standingType", number(ai, 0, "getStandingType", "standingType"));
        aiJson.addProperty("animation", number(ai, 0, "getAnimation", "animation"));
        aiJson.addProperty("returnsHome", bool(ai, false, "getReturnsHome", "returnsHome"));
        aiJson.addProperty("attackInvisible", bool(ai, false, "getAttackInvisible", "attackInvisible"));
        aiJson.addProperty("interactWithNPCs", bool(ai, false, "getInteractWithNPCs", "interactWithNPCs"));
        aiJson.addProperty("stopOnInteract", bool(ai, true, "getStopOnInteract", "stopOnInteract"));
        aiJson.addProperty("canSprint", bool(ai, false, "getCanSprint", "canSprint"));
        aiJson.addProperty("avoidsSun", bool(ai, false, "getAvoidsSun", "avoidsSun"));
        root.add("ai", aiJson);

        Object inventory = field(npc, "inventory");
        JsonObject inventoryJson = new JsonObject();
        inventoryJson.addProperty("minExp", number(inventory, 0, "getExpMin", "minExp"));
        inventoryJson.addProperty("maxExp", number(inventory, 0, "getExpMax", "maxExp"));
        inventoryJson.addProperty("lootMode", number(inventory, 0, "", "lootMode"));
        inventoryJson.add("rightHand", stackJson(callStack(inventory, "getRightHand")));
        inventoryJson.add("leftHand", stackJson(callStack(inventory, "getLeftHand")));
        inventoryJson.add("projectile", stackJson(callStack(inventory, "getProjectile")));
        JsonArray armor = new JsonArray();
        // Exactly four armor slots, 0 to 3, are read, and an empty slot still occupies its
        // position in the array, so indexes line up with the loop in applyCustomNpc.
        for (int i = 0; i < 4; i++) {
            armor.add(stackJson(callStack(inventory, "getArmor", i)));
        }
        inventoryJson.add("armor", armor);
        // Drop entries carry a "chance" next to the usual item, count and nbt keys. See
        // dropEntries for which slots are listed.
        JsonArray drops = dropEntries(inventory);
        inventoryJson.add("drops", drops);
        root.add("inventory", inventoryJson);

        return root;
    }

    /**
     * Partial input is allowed: every missing or malformed key falls back to the value the entity
     * already has, so {"combat":{"maxHealth":40}} changes only max health. A null entity or root,
     * or an NPC that editorLocked rejects, is left untouched. That includes any entity with a
     * registry extension, should this public method be called directly.
     */
    public static void applyCustomNpc(LivingEntity npc, JsonObject root) {
        if (npc == null || root == null) {
            return;
        }
        if (editorLocked(npc)) {
            return;
        }

        Object display = field(npc, "display");
        // object returns a fresh empty object when "display" is missing, so the lookups below all
        // fall back to current values instead of failing.
        JsonObject displayJson = object(root, "display");
        JsonElement modelRenderer = displayJson.get("modelRenderer");
        // The model settings are saved first. A rejected save throws before any display setter has
        // run, so a bad modelRenderer leaves the display unchanged.
        if (modelRenderer != null && modelRenderer.isJsonObject()) {
            net.pelrevel.dce.core.npcmodel.NpcModelApi.ApplyResult result =
                net.pelrevel.dce.core.npcmodel.NpcModelApi.saveSettingsChecked(
                    npc,
                    net.pelrevel.dce.core.npcmodel.NpcModelSettings.fromJson(modelRenderer.getAsJsonObject())
                );
            if (!result.success()) {
                throw new IllegalArgumentException(result.message());
            }
        }
        set(display, "setName", string(displayJson, "name", text(display, "getName", "name")));
        set(display, "setTitle", string(displayJson, "title", text(display, "getTitle", "title")));
        // The mode comes from "textureMode" if present, else from the JSON "skinType", else from
        // the entity's current skinType. For example, {"skinType":1} with no textureMode gives
        // "player", then skinType 1, and only setSkinPlayer is called.
        String textureMode = string(displayJson, "textureMode", textureMode(intValue(displayJson, "skinType", number(display, 0, "", "skinType"))));
        int skinType = skinType(textureMode);
        setAny(display, "skinType", skinType);
        // Only the source that matches the mode is written; the other two skin fields keep their
        // previous values.
        if ("url".equals(textureMode)) {
            set(display, "setSkinUrl", string(displayJson, "skinUrl", text(display, "getSkinUrl", "url")));
        } else if ("player".equals(textureMode)) {
            set(display, "setSkinPlayer", string(displayJson, "skinPlayer", text(display, "getSkinPlayer", "playerProfile")));
        } else {
            set(display, "setSkinTexture", string(displayJson, "skinTexture", text(display, "getSkinTexture", "texture")));
        }
        set(display, "setCapeTexture", string(displayJson, "capeTexture", text(display, "getCapeTexture", "cloakTexture")));
        set(display, "setOverlayTexture", string(displayJson, "overlayTexture", text(display, "getOverlayTexture", "glowTexture")));
        JsonObject renderVisibilityJson = object(displayJson, "renderVisibility");
        // writeFromEditor is passed an empty object when "renderVisibility" is absent. What that
        // does to the stored profile is decided there.
        net.pelrevel.dce.core.visibility.NpcRenderVisibilityProfile.writeFromEditor(npc, renderVisibilityJson);
        int showName = intValue(displayJson, "showName", number(display, 0, "getShowName", "showName"));
        // showName must succeed; a failure throws IllegalStateException after name, title, skin,
        // cape, overlay and visibility have already been written, and those writes stay.
        requireSet(display, "setShowName", showName);
        set(display, "setSize", intValue(displayJson, "size", number(display, 5, "getSize", "modelSize")));
        set(display, "setTint", intValue(displayJson, "tint", number(display, 0xFFFFFF, "getTint", "skinColor")));
        set(display, "setBossbar", intValue(displayJson, "bossbar", number(display, 0, "getBossbar", "showBossBar")));
        set(display, "setBossColor", intValue(displayJson, "bossColor", number(display, 0, "getBossColor", "bossColor")));
        set(display, "setHitboxState", intValue(displayJson, "hitboxState", number(display, 0, "getHitboxState", "hitboxState")));
        // The hitbox keys are written between the integer display setters and the boolean ones,
        // from the same displayJson that readInto filled.
        net.pelrevel.dce.core.hitbox.NpcDisplayHitbox.writeFrom(npc, displayJson);
        // The fallback goes through bool's inversion for the disableLivingAnimation field, so the
        // value stays in "animation on" terms on both read and write.
        boolean livingAnimation = boolValue(displayJson, "livingAnimation", bool(display, true, "getHasLivingAnimation", "disableLivingAnimation"));
        // Like showName, this setter throws when missing or failing, which stops the rest of the
        // apply, including the faction, combat, ai and inventory sections.
        requireSet(display, "setHasLivingAnimation", livingAnimation);
        set(display, "setShowLayers", boolValue(displayJson, "showLayers", bool(display, true, "getShowLayers", "showLayers")));
        set(display, "setOverlayGlowing", boolValue(displayJson, "overlayGlowing", bool(display, false, "getOverlayGlowing", "overlayGlowing")));

        JsonObject factionJson = object(root, "faction");
        // The global faction table is saved before the NPC's own faction is changed. Failures
        // there are swallowed, so a broken catalog never blocks the NPC edit.
        applyGlobalFactions(factionJson);
        // setFaction is called only when "id" is present; otherwise the NPC keeps its faction.
        if (factionJson.has("id")) {
            set(npc, "setFaction", intValue(factionJson, "id", 0));
        }
        Object advanced = field(npc, "advanced");
        setAny(advanced, "attackOtherFactions", boolValue(factionJson, "attackHostileFactions", bool(advanced, false, "", "attackOtherFactions")));
        setAny(advanced, "defendFaction", boolValue(factionJson, "defendFactionMembers", bool(advanced, false, "", "defendFaction")));
        Object factionOptions = field(advanced, "factions");
        // readCustomNpc always emits "deathRules", so a full round trip takes this branch. The
        // legacy flag is switched off and the stored rules become the source, with the first rule
        // copied into the legacy factionId and factionPoints fields.
        if (factionJson.has("deathRules")) {
            // Rules without a faction id take the NPC's new faction id, or 0 when "id" is absent.
            // Negative ids are dropped by normalizeDeathRules.
            JsonArray deathRules = normalizeDeathRules(array(factionJson, "deathRules"), intValue(factionJson, "id", 0));
            writeDeathRules(npc, deathRules);
            setAny(factionOptions, "decreaseFactionPoints", false);
            if (deathRules.size() > 0 && deathRules.get(0).isJsonObject()) {
                JsonObject first = deathRules.get(0).getAsJsonObject();
                // For a first rule {"factionId":4,"op":"decrease","points":5}, this sets factionId
                // to 4 and factionPoints to 5, and the op is not copied.
                setAny(factionOptions, "factionId", intValue(first, "factionId", intValue(factionJson, "id", 0)));
                setAny(factionOptions, "factionPoints", intValue(first, "points", 0));
            }
        } else {
            setAny(factionOptions, "decreaseFactionPoints", boolValue(factionJson, "deathPointsEnabled", bool(factionOptions, false, "", "decreaseFactionPoints")));
            // The fallback chain is the current legacy factionId, then the JSON "id", then 0.
            setAny(factionOptions, "factionId", intValue(factionJson, "deathFactionId", number(factionOptions, intValue(factionJson, "id", 0), "", "factionId")));
            setAny(factionOptions, "factionPoints", intValue(factionJson, "deathPoints", number(factionOptions, 0, "", "factionPoints")));
        }

        Object stats = field(npc, "stats");
        Object melee = firstNonNull(call(stats, "getMelee"), field(stats, "melee"));
        Object ranged = firstNonNull(call(stats, "getRanged"), field(stats, "ranged"));
        JsonObject combat = object(root, "combat");
        set(stats, "setMaxHealth", intValue(combat, "maxHealth", number(stats, 20, "getMaxHealth", "maxHealth")));
        set(stats, "setAggroRange", intValue(combat, "aggroRange", number(stats, 16, "getAggroRange", "aggroRange")));
        set(stats, "setHealthRegen", intValue(combat, "healthRegen", number(stats, 0, "getHealthRegen", "healthRegen")));
        set(stats, "setCombatRegen", intValue(combat, "combatRegen", number(stats, 0, "getCombatRegen", "combatRegen")));
        set(stats, "setRespawnTime", intValue(combat, "respawnTime", number(stats, 20, "getRespawnTime", "respawnTime")));
        set(stats, "setCreatureType", intValue(combat, "creatureType", number(stats, 0, "getCreatureType", "creatureType")));
        // These flags go through setAny, which tries a setter named after the field and otherwise
        // writes the field directly.
        setAny(stats, "immuneToFire", boolValue(combat, "immuneToFire", bool(stats, false, "getImmuneToFire", "immuneToFire")));
        setAny(stats, "potionImmune", boolValue(combat, "potionImmune", bool(stats, false, "getPotionImmune", "potionImmune")));
        setAny(stats, "canDrown", boolValue(combat, "canDrown", bool(stats, true, "getCanDrown", "canDrown")));
        setAny(stats, "burnInSun", boolValue(combat, "burnInSun", bool(stats, false, "getBurnInSun", "burnInSun")));
        setAny(stats, "noFallDamage", boolValue(combat, "noFallDamage", bool(stats, false, "getNoFallDamage", "noFallDamage")));
        setAny(stats, "ignoreCobweb", boolValue(combat, "ignoreCobweb", bool(stats, false, "getIgnoreCobweb", "ignoreCobweb")));
        set(melee, "setStrength", intValue(combat, "meleeStrength", number(melee, 2, "getStrength", "strength")));
        set(melee, "setDelay", intValue(combat, "meleeDelay", number(melee, 20, "getDelay", "delay")));
        set(melee, "setRange", intValue(combat, "meleeRange", number(melee, 2, "getRange", "range")));
        set(melee, "setKnockback", intValue(combat, "meleeKnockback", number(melee, 0, "getKnockback", "knockback")));
        set(ranged, "setStrength", intValue(combat, "rangedStrength", number(ranged, 2, "getStrength", "strength")));
        set(ranged, "setSpeed", intValue(combat, "rangedSpeed", number(ranged, 10, "getSpeed", "speed")));
        set(ranged, "setRange", intValue(combat, "rangedRange", number(ranged, 16, "getRange", "range")));
        set(ranged, "setAccuracy", intValue(combat, "rangedAccuracy", number(ranged, 60, "getAccuracy", "accuracy")));
        set(
            ranged,
            "setDelay",
            intValue(combat, "rangedMinDelay", number(ranged, 20, "getDelayMin", "minDelay")),
            intValue(combat, "rangedMaxDelay", number(ranged, 40, "getDelayMax", "maxDelay"))
        );
        set(ranged, "setBurst", intValue(combat, "rangedBurst", number(ranged, 1, "getBurst", "burst")));
        set(ranged, "setShotCount", intValue(combat, "rangedShotCount", number(ranged, 1, "getShotCount", "shotCount")));
        set(ranged, "setHasAimAnimation", boolValue(combat, "rangedAimAnimation", bool(ranged, true, "getHasAimAnimation", "aimAnimation")));

        Object ai = field(npc, "ais");
        JsonObject aiJson = object(root, "ai");
        set(ai, "setRetaliateType", intValue(aiJson, "retaliateType", number(ai, 0, "getRetaliateType", "retaliateType")));
        set(ai, "setDoorInteract", intValue(aiJson, "doorInteract", number(ai, 0, "getDoorInteract", "doorInteract")));
        set(ai, "setCanSwim", boolValue(aiJson, "canSwim", bool(ai, true, "getCanSwim", "canSwim")));
        set(ai, "setSheltersFrom", intValue(aiJson, "sheltersFrom", number(ai, 0, "getSheltersFrom", "sheltersFrom")));
        set(ai, "setAttackLOS", boolValue(aiJson, "attackLOS", bool(ai, true, "getAttackLOS", "attackLOS")));
        set(ai, "setAvoidsWater", boolValue(aiJson, "avoidsWater", bool(ai, false, "getAvoidsWater", "avoidsWater")));
        set(ai, "setLeapAtTarget", boolValue(aiJson, "leapAtTarget", bool(ai, false, "getLeapAtTarget", "leapAtTarget")));
        set(ai, "setWanderingRange", intValue(aiJson, "wanderingRange", number(ai, 10, "getWanderingRange", "wanderingRange")));
        set(ai, "setWalkingSpeed", intValue(aiJson, "walkingSpeed", number(ai, 5, "getWalkingSpeed", "walkingSpeed")));
        set(ai, "setMovingType", intValue(aiJson, "movingType", number(ai, 0, "getMovingType", "movingType")));
        set(ai, "setStandingType", intValue(aiJson, "standingType", number(ai, 0, "getStandingType", "standingType")));
        set(ai, "setAnimation", intValue(aiJson, "animation", number(ai, 0, "getAnimation", "animation")));
        set(ai, "setReturnsHome", boolValue(aiJson, "returnsHome", bool(ai, false, "getReturnsHome", "returnsHome")));
        set(ai, "setAttackInvisible", boolValue(aiJson, "attackInvisible", bool(ai, false, "getAttackInvisible", "attackInvisible")));
        set(ai, "setInteractWithNPCs", boolValue(aiJson, "interactWithNPCs", bool(ai, false, "getInteractWithNPCs", "interactWithNPCs")));
        set(ai, "setStopOnInteract", boolValue(aiJson, "stopOnInteract", bool(ai, true, "getStopOnInteract", "stopOnInteract")));
        // canSprint and avoidsSun go through setAny, so they also work when only a field exists.
        setAny(ai, "canSprint", boolValue(aiJson, "canSprint", bool(ai, false, "getCanSprint", "canSprint")));
        setAny(ai, "avoidsSun", boolValue(aiJson, "avoidsSun", bool(ai, false, "getAvoidsSun", "avoidsSun")));

        Object inventory = field(npc, "inventory");
        JsonObject inventoryJson = object(root, "inventory");
        set(
            inventory,
            "setExp",
            intValue(inventoryJson, "minExp", number(inventory, 0, "getExpMin", "minExp")),
            intValue(inventoryJson, "maxExp", number(inventory, 0, "getExpMax", "maxExp"))
        );
        setAny(inventory, "lootMode", intValue(inventoryJson, "lootMode", number(inventory, 0, "", "lootMode")));
        set(inventory, "setRightHand", itemWrapper(stackFromJson(object(inventoryJson, "rightHand"))));
        set(inventory, "setLeftHand", itemWrapper(stackFromJson(object(inventoryJson, "leftHand"))));
        set(inventory, "setProjectile", itemWrapper(stackFromJson(object(inventoryJson, "projectile"))));
        JsonArray armor = array(inventoryJson, "armor");
        // Armor slots missing from the array, or not objects, are written as empty stacks, so a
        // short array clears the remaining slots.
        for (int i = 0; i < 4; i++) {
            set(
                inventory,
                "setArmor",
                i,
                itemWrapper(stackFromJson(i < armor.size() && armor.get(i).isJsonObject() ? armor.get(i).getAsJsonObject() : new JsonObject()))
            );
        }
        // Both drop maps are emptied first, so only the entries in the JSON survive the apply.
        clearDropMaps(inventory);
        JsonArray drops = array(inventoryJson, "drops");
        // A drop is written at its array position i, so positions get renumbered. Entries with a
        // blank item are skipped but still use up their index. With [a, {}, b], drops land at 0
        // and 2.
        for (int i = 0; i < drops.size(); i++) {
            JsonObject drop = drops.get(i).isJsonObject() ? drops.get(i).getAsJsonObject() : new JsonObject();
            if (!string(drop, "item", "").isBlank()) {
                set(inventory, "setDropItem", i, itemWrapper(stackFromJson(drop)), floatValue(drop, "chance", 100.0F));
            }
        }

        set(npc, "updateClient");
        NpcModelNetwork.sync(npc);
        NpcRenderVisibilityServer.invalidate(npc);
    }

    /**
     * The only mapping between the stored skin type and the editor's mode name: 1 is "player", 2
     * is "url", and every other value, including 0, is "texture".
     */
    private static String textureMode(int skinType) {
        if (skinType == 1) {
            return "player";
        }
        if (skinType == 2) {
            return "url";
        }
        return "texture";
    }

    /**
     * Inverse of textureMode, case-insensitive. Any unknown or null mode gives 0, the texture
     * source.
     */
    private static int skinType(String mode) {
        if ("url".equalsIgnoreCase(mode)) {
            return 2;
        }
        if ("player".equalsIgnoreCase(mode)) {
            return 1;
        }
        return 0;
    }

    /**
     * Lists drops as item JSON plus "chance". A slot counts if it has an item or has its own
     * chance entry. Map keys that are not Numbers are ignored, and the rest are listed in
     * ascending order whatever the map's iteration order.
     */
    private static JsonArray dropEntries(Object inventory) {
        JsonArray drops = new JsonArray();
        Object dropMap = field(inventory, "drops");
        Object dropChance = field(inventory, "dropchance");
        if (dropMap instanceof Map<?, ?> map && !map.isEmpty()) {
            List<Integer> keys = new ArrayList<>();
            for (Object key : map.keySet()) {
                if (key instanceof Number number) {
                    keys.add(number.intValue());
                }
            }
            keys.sort(Integer::compareTo);
            for (Integer key : keys) {
                JsonObject entry = stackJson(callStack(inventory, "getDropItem", key));
                // An empty slot that still has a chance entry is kept, so a configured chance is
                // not lost from the editor view.
                if (string(entry, "item", "").isBlank() && !hasMapKey(dropChance, key)) {
                    continue;
                }
                entry.addProperty("chance", mapFloat(dropChance, key, 100.0F));
                drops.add(entry);
            }
            return drops;
        }

        // No drop map to enumerate: probe the fixed drop slots instead.
        for (int i = 0; i < 9; i++) {
            JsonObject entry = stackJson(callStack(inventory, "getDropItem", i));
            if (string(entry, "item", "").isBlank() && !hasMapKey(dropChance, i)) {
                continue;
            }
            entry.addProperty("chance", mapFloat(dropChance, i, 100.0F));
            drops.add(entry);
        }
        return drops;
    }

    /**
     * The int key is autoboxed to Integer, so a map keyed by another Number type does not match.
     */
    private static boolean hasMapKey(Object mapObject, int key) {
        return mapObject instanceof Map<?, ?> map && map.containsKey(key);
    }

    /**
     * Gives the persisted rules in normalized form. Entries without a faction id get 0 here,
     * because no NPC faction is consulted.
     */
    public static JsonArray readStoredDeathRules(LivingEntity npc) {
        return normalizeDeathRules(storedDeathRules(npc), 0);
    }

    /**
     * Stored rules take priority. Only when none are stored is one "decrease" rule built from the
     * legacy fields, and only if decreaseFactionPoints is set. For example, factionPoints -10
     * gives points 10.
     */
    private static JsonArray readDeathRules(LivingEntity npc, Object factionOptions, int defaultFactionId) {
        JsonArray stored = storedDeathRules(npc);
        if (stored.size() > 0) {
            return normalizeDeathRules(stored, defaultFactionId);
        }

        JsonArray legacy = new JsonArray();
        if (bool(factionOptions, false, "", "decreaseFactionPoints")) {
            JsonObject rule = new JsonObject();
            rule.addProperty("factionId", number(factionOptions, defaultFactionId, "", "factionId"));
            rule.addProperty("op", "decrease");
            rule.addProperty("points", Math.abs(number(factionOptions, 0, "", "factionPoints")));
            legacy.add(rule);
        }
        return legacy;
    }

    /**
     * The rule array is returned only if the key holds a string tag, type 8 in the NBT format,
     * that parses as a JSON array. Any parse or lookup error gives an empty array.
     */
    private static JsonArray storedDeathRules(LivingEntity npc) {
        JsonArray rules = new JsonArray();
        if (npc == null) {
            return rules;
        }
        try {
            CompoundTag tag = DochiPersistentData.get(npc);
            if (tag == null || !tag.contains(ON_DEATH_FACTION_RULES_TAG, 8)) {
                return rules;
            }
            JsonElement parsed = JsonParser.parseString(tag.getString(ON_DEATH_FACTION_RULES_TAG));
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : rules;
        } catch (RuntimeException ignored) {
            return rules;
        }
    }

    /**
     * An empty normalized list removes the key instead of storing "[]", so storedDeathRules then
     * reports no rules and readDeathRules may fall back to the legacy fields.
     */
    private static void writeDeathRules(LivingEntity npc, JsonArray rules) {
        if (npc == null) {
            return;
        }
        // Normalizing again with default 0 leaves already-normalized rules unchanged, since each
        // already carries its factionId.
        JsonArray normalized = normalizeDeathRules(rules, 0);
        CompoundTag tag = DochiPersistentData.get(npc);
        if (normalized.size() == 0) {
            tag.remove(ON_DEATH_FACTION_RULES_TAG);
        } else {
            tag.putString(ON_DEATH_FACTION_RULES_TAG, normalized.toString());
        }
    }

    /**
     * Each object entry becomes {factionId, op, points}. The faction id is read from "factionId",
     * else "id", else the default, and non-objects and negative ids are dropped.
     * {"id":3,"mode":"take","amount":-5} becomes {"factionId":3,"op":"decrease","points":5}.
     */
    private static JsonArray normalizeDeathRules(JsonArray raw, int defaultFactionId) {
        JsonArray normalized = new JsonArray();
        if (raw == null) {
            return normalized;
        }
        for (JsonElement element : raw) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject source = element.getAsJsonObject();
            int factionId = intValue(source, "factionId", intValue(source, "id", defaultFactionId));
            if (factionId < 0) {
                continue;
            }
            String op = normalizeDeathRuleOp(string(source, "op", string(source, "mode", "increase")));
            int points = intValue(source, "points", intValue(source, "amount", 0));
            // Only "set" keeps a signed value; increase and decrease store a magnitude, with the
            // direction carried by op.
            if (!"set".equals(op)) {
                points = Math.abs(points);
            }
            JsonObject rule = new JsonObject();
            rule.addProperty("factionId", factionId);
            rule.addProperty("op", op);
            rule.addProperty("points", points);
            normalized.add(rule);
        }
        return normalized;
    }

    /**
     * Trimmed and lower-cased. "set" stays, four synonyms map to "decrease", and everything else,
     * including blank or unknown words, counts as "increase".
     */
    private static String normalizeDeathRuleOp(String op) {
        String clean = op == null ? "" : op.trim().toLowerCase();
        if ("set".equals(clean)) {
            return "set";
        }
        if ("decrease".equals(clean) || "take".equals(clean) || "remove".equals(clean) || "subtract".equals(clean)) {
            return "decrease";
        }
        return "increase";
    }

    /**
     * True when the key exists with any tag type, unlike persistentBoolean, which needs a string
     * tag.
     */
    private static boolean persistentHas(LivingEntity npc, String key) {
        if (npc == null || key == null || key.isBlank()) {
            return false;
        }
        try {
            CompoundTag tag = DochiPersistentData.get(npc);
            return tag != null && tag.contains(key);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Only a string tag is read, and its text goes through parseStoredBoolean. Other tag types, a
     * missing key or an error give the fallback.
     */
    private static boolean persistentBoolean(LivingEntity npc, String key, boolean fallback) {
        if (npc == null || key == null || key.isBlank()) {
            return fallback;
        }
        try {
            CompoundTag tag = DochiPersistentData.get(npc);
            if (tag == null || !tag.contains(key, 8)) {
                return fallback;
            }
            return parseStoredBoolean(tag.getString(key), fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts 1/true/on/yes and 0/false/off/no, trimmed and case-insensitive. Any other text gives
     * the fallback. boolValue, unlike this, rejects yes and no.
     */
    private static boolean parseStoredBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        String clean = value.trim();
        if (clean.equals("1") || clean.equalsIgnoreCase("true") || clean.equalsIgnoreCase("on") || clean.equalsIgnoreCase("yes")) {
            return true;
        }
        if (clean.equals("0") || clean.equalsIgnoreCase("false") || clean.equalsIgnoreCase("off") || clean.equalsIgnoreCase("no")) {
            return false;
        }
        return fallback;
    }

    /**
     * Clears the existing map objects in place instead of replacing them, so the inventory keeps
     * the same map instances.
     */
    private static void clearDropMaps(Object inventory) {
        Object dropMap = field(inventory, "drops");
        if (dropMap instanceof Map<?, ?> map) {
            map.clear();
        }
        Object dropChance = field(inventory, "dropchance");
        if (dropChance instanceof Map<?, ?> chanceMap) {
            chanceMap.clear();
        }
    }

    /**
     * installed is true if a probe class loads or the persistent key exists. managed is true if
     * any static check returns true or the persistent string parses as true.
     */
    private static JsonObject taczFireState(LivingEntity npc) {
        JsonObject state = new JsonObject();
        boolean installed = false;
        boolean managed = false;
        boolean persistentManaged = persistentBoolean(npc, TACZ_FIRE_NPC_KEY, false);
        boolean persistentKeyPresent = persistentHas(npc, TACZ_FIRE_NPC_KEY);

        try {
            Class<?> type = Class.forName("net.dochi.tacznpcfire.TaczNpcFireMod");
            installed = true;
            managed = staticBoolean(type, "isTaczFireNpc", npc)
                || staticBoolean(type, "isTaczFireNpcFast", npc);
        } catch (Throwable ignored) {
        }

        // The second class is only loaded when the first reported the NPC as unmanaged.
        if (!managed) {
            try {
                Class<?> store = Class.forName("net.dochi.tacznpcfire.TaczNpcFirePolicyStore");
                installed = true;
                managed = staticBoolean(store, "isManaged", npc)
                    || staticBoolean(store, "isManagedFast", npc);
            } catch (Throwable ignored) {
            }
        }

        installed = installed || persistentKeyPresent;
        managed = managed || persistentManaged;

        state.addProperty("installed", installed);
        state.addProperty("managed", managed);
        state.addProperty("message", managed ? "Overridden by TACZ Fire" : "");
        return state;
    }

    private static JsonObject ctfNpcState(LivingEntity npc) {
        JsonObject state = new JsonObject();
        boolean installed = false;
        boolean managed = false;

        String[] classNames = new String[] {
            "net.dochi.ctf.DochiCtfMod",
            "net.dochi.ctf.CtfNpcManager",
            "net.dochi.ctf.CTFNpcManager",
            "net.dochi.ctf.CtfNpcBridge",
            "net.dochi.capturetheflag.CtfNpcManager"
        };
        String[] methodNames = new String[] {
            "isCtfNpc",
            "isCTFNpc",
            "isCtfManagedNpc",
            "isManagedNpc",
            "isCtfNpcFast"
        };

        // Every class name is tried, and installed becomes true if any one of them loads.
        for (String className : classNames) {
            try {
                Class<?> type = Class.forName(className);
                installed = true;
                for (String methodName : methodNames) {
                    // Once managed is true, the || short-circuits, so later method names are not
                    // invoked.
                    managed = managed || staticBoolean(type, methodName, npc);
                }
            } catch (Throwable ignored) {
            }
        }

        state.addProperty("installed", installed);
        state.addProperty("managed", managed);
        state.addProperty("message", managed ? "Overridden by CTF" : "");
        return state;
    }

    /**
     * Entities with a registry extension always count as locked, because the reflective write path
     * is not for them. A null entity is unlocked, and otherwise either integration reporting
     * managed locks it.
     */
    public static boolean editorLocked(LivingEntity npc) {
        if (net.pelrevel.dce.core.api.npc.NpcActorRegistry.extension(npc).isPresent()) {
            return true;
        }
        if (npc == null) {
            return false;
        }
        return boolValue(taczFireState(npc), "managed", false) || boolValue(ctfNpcState(npc), "managed", false);
    }

    /**
     * Returns the generic sentence even when neither integration reports managed, so callers
     * should check editorLocked first.
     */
    public static String editorLockMessage(LivingEntity npc) {
        if (npc == null) {
            return "";
        }
        JsonObject taczFire = taczFireState(npc);
        JsonObject ctfNpc = ctfNpcState(npc);
        return firstNonBlank(
            string(taczFire, "message", ""),
            string(ctfNpc, "message", ""),
            "This NPC is managed by another system."
        );
    }

    /**
     * Invokes a static method matched by name and argument count. Only a Boolean true counts; a
     * missing method, another return type or a thrown error all give false.
     */
    private static boolean staticBoolean(Class<?> type, String methodName, Object... args) {
        Method method = findMethod(type, methodName, args);
        if (method == null) {
            return false;
        }
        try {
            Object value = method.invoke(null, convertedArgs(method.getParameterTypes(), args));
            return value instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing when "globalFactions" is missing or empty. Since readCustomNpc always fills it,
     * a round-tripped tree re-saves every faction in the catalog.
     */
    private static void applyGlobalFactions(JsonObject factionJson) {
        JsonArray globalFactions = array(factionJson, "globalFactions");
        if (globalFactions.size() == 0) {
            return;
        }
        try {
            applyGlobalFactionsInternal(globalFactions);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Saving the global faction table is best effort while editing a single NPC.
        }
    }

    /**
     * Strict entry point: a null array throws IllegalArgumentException and reflective failures are
     * wrapped in IllegalStateException. Runtime errors from the loop, such as a blank name,
     * propagate as they are.
     */
    public static void applyGlobalFactions(JsonArray globalFactions) {
        if (globalFactions == null) {
            throw new IllegalArgumentException("Faction catalog is missing.");
        }
        try {
            applyGlobalFactionsInternal(globalFactions);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("CustomNPCs faction controller is unavailable.", exception);
        }
    }

    /**
     * Entries are handled in array order and each one is saved on its own, so an exception partway
     * through leaves the earlier entries saved.
     */
    private static void applyGlobalFactionsInternal(JsonArray globalFactions) throws ReflectiveOperationException {
        Class<?> controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
        Object controller = staticField(controllerClass, "instance");
        if (controller == null) {
            throw new IllegalStateException("CustomNPCs faction controller is unavailable.");
        }
        for (JsonElement element : globalFactions) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            int id = intValue(entry, "id", -1);
            // A delete entry with a negative or missing id is skipped and nothing is deleted.
            if (boolValue(entry, "delete", false)) {
                if (id >= 0) {
                    set(controller, "delete", id);
                }
                continue;
            }
            String name = string(entry, "name", "").trim();
            if (name.isBlank()) {
                throw new IllegalArgumentException("Faction name is blank.");
            }
            int color = factionColor(entry, 0xFFFFFF);
            // A negative id, or one the controller does not find, creates a new faction with this
            // name and color. Any "id" in the entry is then not carried over to it.
            Object faction = id >= 0 ? call(controller, "getFaction", id) : null;
            if (faction == null) {
                faction = call(controller, "create", name, color);
            }
            if (faction == null) {
                throw new IllegalStateException("CustomNPCs failed to create faction: " + name);
            }
            // The name and color are set again after a lookup, so an existing faction is renamed
            // and recolored to match the entry.
            setAny(faction, "name", name);
            setAny(faction, "color", color);
            setAny(faction, "defaultPoints", intValue(entry, "defaultPoints", number(faction, 0, "getDefaultPoints", "defaultPoints")));
            setAny(faction, "neutralPoints", intValue(entry, "neutralPoints", number(faction, 0, "", "neutralPoints")));
            setAny(faction, "friendlyPoints", intValue(entry, "friendlyPoints", number(faction, 0, "", "friendlyPoints")));
            setAny(faction, "hideFaction", boolValue(entry, "hidden", bool(faction, false, "getIsHidden", "hideFaction")));
            setAny(faction, "getsAttacked", boolValue(entry, "attackedByMobs", bool(faction, false, "getAttackedByMobs", "getsAttacked")));
            writeHostileFactions(faction, array(entry, "hostileIds"));
            set(controller, "saveFaction", faction);
        }
    }

    /**
     * Accepts "#RRGGBB" or a plain integer, masked to 24 bits. "#FF8800" gives 16746496, 16777216
     * gives 0, and bad hex such as "#zz" falls through to intValue and then the fallback.
     */
    private static int factionColor(JsonObject entry, int fallback) {
        String value = string(entry, "color", "").trim();
        if (value.startsWith("#")) {
            try {
                return Integer.parseInt(value.substring(1), 16) & 0xFFFFFF;
            } catch (NumberFormatException ignored) {
            }
        }
        return intValue(entry, "color", fallback) & 0xFFFFFF;
    }

    /**
     * Ids that are not integers are dropped. An existing Set is cleared and refilled in place, so
     * any holder of that set sees the new ids; otherwise a new HashSet is assigned.
     */
    private static void writeHostileFactions(Object faction, JsonArray ids) {
        Object existing = field(faction, "attackFactions");
        Set<Integer> values = new HashSet<>();
        for (JsonElement element : ids) {
            try {
                values.add(element.getAsInt());
            } catch (RuntimeException ignored) {
            }
        }
        if (existing instanceof Set<?> set) {
            set.clear();
            @SuppressWarnings("unchecked")
            Set<Integer> typed = (Set<Integer>) set;
            typed.addAll(values);
            return;
        }
        setAny(faction, "attackFactions", new HashSet<>(values));
    }

    /**
     * The list follows the controller map's iteration order. Any reflective or runtime failure
     * gives an empty array rather than an error.
     */
    private static JsonArray factionOptions() {
        JsonArray options = new JsonArray();
        try {
            Class<?> controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
            Object controller = staticField(controllerClass, "instance");
            Object factions = field(controller, "factions");
            if (factions instanceof Map<?, ?> map) {
                for (Object value : map.values()) {
                    addFactionOption(options, value);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Without a readable faction controller the list stays empty.
        }
        return options;
    }

    public static JsonArray globalFactionOptions() {
        return factionOptions();
    }

    /**
     * Emits the same keys that applyGlobalFactionsInternal reads, so a catalog entry can be edited
     * and sent back unchanged. The color is emitted as an int, which factionColor also accepts.
     */
    private static void addFactionOption(JsonArray options, Object faction) {
        if (faction == null) {
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", number(faction, 0, "getId", "id"));
        put(entry, "name", text(faction, "getName", "name"));
        entry.addProperty("color", number(faction, 0xFFFFFF, "getColor", "color"));
        entry.addProperty("defaultPoints", number(faction, 0, "getDefaultPoints", "defaultPoints"));
        entry.addProperty("neutralPoints", number(faction, 0, "", "neutralPoints"));
        entry.addProperty("friendlyPoints", number(faction, 0, "", "friendlyPoints"));
        entry.addProperty("hidden", bool(faction, false, "getIsHidden", "hideFaction"));
        entry.addProperty("attackedByMobs", bool(faction, false, "getAttackedByMobs", "getsAttacked"));
        entry.add("hostileIds", hostileIds(faction));
        options.add(entry);
    }

    /**
     * getHostileList is preferred when it returns an int array; otherwise Number elements of the
     * attackFactions collection are used.
     */
    private static JsonArray hostileIds(Object faction) {
        JsonArray out = new JsonArray();
        Object value = call(faction, "getHostileList");
        if (value instanceof int[] ids) {
            for (int id : ids) {
                out.add(id);
            }
            return out;
        }
        Object attackFactions = field(faction, "attackFactions");
        if (attackFactions instanceof Iterable<?> iterable) {
            for (Object id : iterable) {
                if (id instanceof Number number) {
                    out.add(number.intValue());
                }
            }
        }
        return out;
    }

    /**
     * When the key is missing or not an object, a fresh empty object is returned that is attached
     * to nothing, so writes to it are lost. A present child is returned live, not copied.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static void put(JsonObject object, String key, String value) {
        object.addProperty(key, value == null ? "" : value);
    }

    /**
     * A null or missing element, or one without a string form, gives the fallback, or "" if the
     * fallback is null. Numbers come back as their text.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback == null ? "" : fallback;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback == null ? "" : fallback;
        }
    }

    /**
     * Returns the first non-blank value trimmed, or "" when all are blank, so a message never
     * carries surrounding spaces.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Numbers go through getAsInt, so 3.7 gives 3. A string Gson cannot parse is retried trimmed,
     * so " 12 " gives 12. Anything else gives the fallback.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            try {
                return Integer.parseInt(element.getAsString().trim());
            } catch (RuntimeException ignoredAgain) {
                return fallback;
            }
        }
    }

    private static float floatValue(JsonObject object, String key, float fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A real JSON boolean is used as is. Other primitives are read as text: "1", "true" and "on"
     * give true, "0", "false" and "off" give false, and for example the number 2 gives the
     * fallback.
     */
    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalStateException("not a boolean");
            }
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            // For arrays or objects, string also fails, and it returns the fallback's own text,
            // which then parses back to the fallback.
            String value = string(object, key, Boolean.toString(fallback));
            if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
                return true;
            }
            if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) {
                return false;
            }
            return fallback;
        }
    }

    /**
     * The getter is tried before the field. A null result from both gives "", and any other object
     * is turned into its string.
     */
    private static String text(Object target, String methodName, String fieldName) {
        Object value = firstNonNull(call(target, methodName), field(target, fieldName));
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Getter first, then field. Numbers are truncated with intValue, so 2.9 gives 2, Booleans map
     * to 1 and 0, other values are parsed as text, and an empty method name means only the field
     * is read.
     */
    private static int number(Object target, int fallback, String methodName, String fieldName) {
        Object value = firstNonNull(call(target, methodName), field(target, fieldName));
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof Boolean bool) {
            return bool ? 1 : 0;
        }
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Strings are not parsed here; anything that is neither Boolean nor Number gives the fallback.
     */
    private static boolean bool(Object target, boolean fallback, String methodName, String fieldName) {
        Object called = call(target, methodName);
        Object value = firstNonNull(called, field(target, fieldName));
        if (value instanceof Boolean bool) {
            // The living-animation field is stored inverted; its getter is not.
            return called == null && "disableLivingAnimation".equals(fieldName) ? !bool : bool;
        }
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        return fallback;
    }

    /**
     * A null target, a blank name, no matching method or an exception in the call all give null,
     * which lets callers fall back to a field.
     */
    private static Object call(Object target, String methodName, Object... args) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        Method method = findMethod(target.getClass(), methodName, args);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, convertedArgs(method.getParameterTypes(), args));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Accepts either a raw stack or a wrapper that exposes getMCItemStack. Anything else gives
     * ItemStack.EMPTY.
     */
    private static ItemStack callStack(Object target, String methodName, Object... args) {
        Object value = call(target, methodName, args);
        if (value instanceof ItemStack stack) {
            return stack;
        }
        Object mcStack = call(value, "getMCItemStack");
        return mcStack instanceof ItemStack stack1 ? stack1 : ItemStack.EMPTY;
    }

    /**
     * An empty stack is written as item "", count 0 and nbt "". stackFromJson turns a blank item
     * back into ItemStack.EMPTY, so empty slots round-trip.
     */
    private static JsonObject stackJson(ItemStack stack) {
        JsonObject object = new JsonObject();
        if (stack == null || stack.isEmpty()) {
            object.addProperty("item", "");
            object.addProperty("count", 0);
            object.addProperty("nbt", "");
            return object;
        }
        ResourceLocation id = net.pelrevel.dce.core.DochiRegistryUtil.itemId(stack.getItem());
        object.addProperty("item", id == null ? "" : id.toString());
        object.addProperty("count", stack.getCount());
        object.addProperty("nbt", net.pelrevel.dce.core.DochiItemStackCompat.legacyTagString(stack));
        return object;
    }

    /**
     * A blank or unknown item id gives ItemStack.EMPTY. The count is at least 1, so 0 or -3
     * both become 1.
     */
    private static ItemStack stackFromJson(JsonObject object) {
        String itemId = string(object, "item", "");
        if (itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        Item item = net.pelrevel.dce.core.DochiRegistryUtil.item(ResourceLocation.tryParse(itemId));
        if (item == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item, Math.max(1, intValue(object, "count", 1)));
        String nbt = string(object, "nbt", "");
        // The nbt text is applied after the stack is built, so it cannot change the item id chosen
        // above.
        net.pelrevel.dce.core.DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    /**
     * Wraps the stack through the NPC API's getIItemStack and returns null if that API cannot be
     * reached. A null still reaches the setter, because canConvert accepts null for reference
     * parameters.
     */
    private static Object itemWrapper(ItemStack stack) {
        try {
            Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
            Object api = apiClass.getMethod("Instance").invoke(null);
            return apiClass.getMethod("getIItemStack", ItemStack.class).invoke(api, stack == null ? ItemStack.EMPTY : stack);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only Number values count. A missing key or a non-number value gives the fallback, such as
     * the 100.0F drop chance.
     */
    private static float mapFloat(Object mapObject, int key, float fallback) {
        if (mapObject instanceof Map<?, ?> map) {
            Object value = map.get(key);
            if (value instanceof Number number) {
                return number.floatValue();
            }
        }
        return fallback;
    }

    /**
     * Returns true only when a matching method was found and ran without throwing. A null target,
     * no method or an exception give false.
     */
    private static boolean set(Object target, String methodName, Object... args) {
        if (target == null) {
            return false;
        }
        Method method = findMethod(target.getClass(), methodName, args);
        if (method == null) {
            return false;
        }
        try {
            method.invoke(target, convertedArgs(method.getParameterTypes(), args));
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static void requireSet(Object target, String methodName, Object... args) {
        if (!set(target, methodName, args)) {
            throw new IllegalStateException("CustomNPCs display API method failed: " + methodName);
        }
    }

    /**
     * The setter comes first, for example "canSprint" tries setCanSprint. Without one, a non-final
     * field is written directly with the value converted to its type. Failures are silent.
     */
    private static void setAny(Object target, String fieldName, Object value) {
        if (target == null || fieldName == null) {
            return;
        }
        if (set(target, setterName(fieldName), value)) {
            return;
        }
        Field field = findField(target.getClass(), fieldName);
        if (field == null || Modifier.isFinal(field.getModifiers())) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(target, convert(value, field.getType()));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Upper-cases only the first letter: "lootMode" becomes "setLootMode", and a blank name gives
     * "", which matches no method.
     */
    private static String setterName(String fieldName) {
        if (fieldName == null || fieldName.isBlank()) {
            return "";
        }
        return "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    /**
     * Searches declared methods up the superclass chain, not interfaces, and returns the first one
     * whose name and arity match and whose parameters accept the arguments. Java does not specify
     * getDeclaredMethods order, so among same-arity overloads the pick is not fixed.
     */
    private static Method findMethod(Class<?> type, String methodName, Object... args) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                    continue;
                }
                if (canConvert(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean canConvert(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; i++) {
            if (!canConvert(args[i], parameterTypes[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * null fits only reference types. Otherwise the value must already be an instance, or the
     * target must be a boxed primitive or String, which convert can produce from any input.
     */
    private static boolean canConvert(Object value, Class<?> type) {
        if (value == null) {
            return !type.isPrimitive();
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return true;
        }
        return boxed == Integer.class
            || boxed == Float.class
            || boxed == Double.class
            || boxed == Long.class
            || boxed == Short.class
            || boxed == Byte.class
            || boxed == Boolean.class
            || boxed == String.class;
    }

    private static Object[] convertedArgs(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = convert(args[i], parameterTypes[i]);
        }
        return converted;
    }

    /**
     * Integers come from Number.intValue or trimmed text, and unparseable text gives 0. Float,
     * Double, Long, Short and Byte targets go through that Integer result, so 2.5 becomes 2.0F.
     * Booleans are true for nonzero numbers or "1", "true", "on". Other types pass through
     * unchanged.
     */
    private static Object convert(Object value, Class<?> type) {
        Class<?> boxed = box(type);
        if (value == null || boxed.isInstance(value)) {
            return value;
        }
        if (boxed == Integer.class) {
            if (value instanceof Number number) {
                return number.intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (RuntimeException ignored) {
                return 0;
            }
        }
        if (boxed == Float.class) {
            return (float) ((Number) convert(value, Integer.class)).intValue();
        }
        if (boxed == Double.class) {
            return (double) ((Number) convert(value, Integer.class)).intValue();
        }
        if (boxed == Long.class) {
            return (long) ((Number) convert(value, Integer.class)).intValue();
        }
        if (boxed == Short.class) {
            return (short) ((Number) convert(value, Integer.class)).intValue();
        }
        if (boxed == Byte.class) {
            return (byte) ((Number) convert(value, Integer.class)).intValue();
        }
        if (Number.class.isAssignableFrom(boxed)) {
            return convert(value, Integer.class);
        }
        if (boxed == Boolean.class) {
            if (value instanceof Number number) {
                return number.intValue() != 0;
            }
            String text = String.valueOf(value);
            return "1".equals(text) || "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
        }
        if (boxed == String.class) {
            return String.valueOf(value);
        }
        return value;
    }

    /**
     * Maps primitives to their wrapper classes so isInstance checks work. char and void are not
     * mapped and come back unchanged.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }

    /**
     * Reads an instance field by name anywhere in the superclass chain. A null target or name, a
     * missing field or an access error give null.
     */
    private static Object field(Object target, String name) {
        if (target == null || name == null) {
            return null;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A missing field gives null rather than an exception, while access errors are thrown to the
     * caller.
     */
    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = findField(type, name);
        if (field == null) {
            return null;
        }
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Walks from the given class up through its superclasses, returning the first field declared
     * with this name, made accessible, or null at the top.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    private static Object firstNonNull(Object first, Object second) {
        return first != null ? first : second;
    }
}
