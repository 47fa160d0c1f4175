/*
 * Links Cobblemon NPC entities and entities from the rctmod namespace to the phone contact
 * directory as external trainer contacts. register() installs two entity-use handlers: one lets
 * editors open an RCT trainer editor with the dialogue editor item, and one swaps contacts when a
 * sneaking player uses a phone on a trainer. It also subscribes to Cobblemon battle events, which
 * mark native battlers and report win, loss and flee outcomes to PhoneService. Contact.observe
 * writes the directory row, including an SNBT portrait preview. RCT classes are reached only by
 * reflection through the lazily loaded Radical.ACCESS, and a per-tick cache of nearby RCT trainers
 * serves rematch status and portrait refreshes.
 */
package net.pelrevel.cobblenpc.phone;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.cobblenpc.platform.event.UseEntityCallback;
import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class ExternalPhoneTrainers {
    private static final String COBBLEMON = "cobblemon";
    private static final String RCT = "rctmod";
    /**
     * Key of a boolean in the entity's persistent data, set when a Cobblemon NPC takes part in a
     * battle; nativeBattleTrainer accepts it on its own.
     */
    private static final String NATIVE_BATTLER = "CobbleNpcPhoneNativeBattler";
    /**
     * Inflates the entity search box and also acts as a squared-distance cutoff of 4096, so
     * searches cover a 64-block sphere rather than the whole cube.
     */
    private static final double RCT_RANGE = 64.0D;
    /**
     * Limit of 32768 UTF-8 bytes, applied both to freshly built previews and to previews read back
     * from a stored row.
     */
    private static final int MAX_PREVIEW_BYTES = 32 * 1024;
    /**
     * NBT keys copied from a saved Cobblemon NPC into its portrait, so the preview keeps
     * appearance without the rest of the entity state.
     */
    private static final Set<String> COBBLEMON_APPEARANCE = Set.of(
            "NPCClass", "ForcedResourceIdentifier", "AppliedAspects", "VariationAspects", "RenderScale");
    /**
     * Shared fallback status with zero remaining, returned whenever readiness cannot be worked
     * out.
     */
    private static final PhoneService.RematchStatus CHECK_IN_PERSON =
            new PhoneService.RematchStatus("check", 0L);
    /**
     * Keyed by player object identity, so each ServerPlayer instance has its own map of contact id
     * to nearest RCT trainer.
     */
    private static final Map<ServerPlayer, Map<String, LivingEntity>> NEARBY_RCT =
            new IdentityHashMap<>();
    /**
     * Tick count that NEARBY_RCT was built for; -1 means nothing is cached.
     */
    private static int nearbyTick = -1;

    /**
     * id is the externalId made from source and sourceId; entity is the live entity that row data
     * is read from.
     */
    record Contact(String id, String source, String sourceId, LivingEntity entity) {
        /**
         * RCT contacts keep the preferences stored in their existing row's profile, while others
         * start from defaults with rematchCalls forced off; both are marked enabled.
         */
        void observe(PhoneDirectory directory) {
            JsonObject profile = RCT.equals(source)
                    ? PhoneProfile.rctPreferences(PhoneProfile.object(directory.row(id), "profile"))
                    : PhoneProfile.defaults();
            profile.addProperty("enabled", true);
            if (!RCT.equals(source)) profile.addProperty("rematchCalls", false);
            observe(directory, profile);
        }

        /**
         * Replaces the whole row for id, so any field not written here is lost; only classId and
         * preview fall back to the old row when the live entity yields none.
         */
        void observe(PhoneDirectory directory, JsonObject profile) {
            JsonObject row = new JsonObject();
            row.add("profile", profile);
            row.addProperty("source", source);
            row.addProperty("sourceId", sourceId);
            if (entity instanceof NPCEntity npc) {
                String classId = nativeClassId(npc);
                // nativeClassId returns blank on failure, so the class id previously stored for
                // this contact is kept.
                if (classId.isBlank()) classId = PhoneProfile.text(directory.row(id), "classId");
                row.addProperty("classId", classId);
            }
            String alias = PhoneProfile.text(profile, "name");
            // A non-blank profile alias wins over the entity's current display name.
            row.addProperty("name", alias.isBlank() ? entity.getName().getString() : alias);
            row.addProperty("trainer", true);
            String preview = preview();
            // The stored preview is read under the same byte cap and reused when no fresh one can
            // be built, such as for an RCT entity whose id can't be read.
            if (preview.isEmpty()) preview = PhoneProfile.text(directory.row(id), "preview", MAX_PREVIEW_BYTES);
            if (!preview.isEmpty()) row.addProperty("preview", preview);
            directory.put(id, row);
        }

        /**
         * Builds a small tag holding the entity type id plus either Cobblemon appearance keys or
         * the RCT trainer id. Returns its SNBT, or an empty string when the tag is too large or
         * any step throws.
         */
        private String preview() {
            try {
                CompoundTag visual = new CompoundTag();
                visual.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                if (entity instanceof NPCEntity npc) {
                    CompoundTag full = new CompoundTag();
                    // Appearance is only reachable through the NPC's full saved NBT, which is
                    // filtered down right after.
                    npc.saveWithoutId(full);
                    for (String key : COBBLEMON_APPEARANCE) {
                        if (full.contains(key)) visual.put(key, full.get(key).copy());
                    }
                    if (full.contains("NPCPlayerTexture")) {
                        visual.put("NPCPlayerTexture", full.get("NPCPlayerTexture").copy());
                        // The player texture is dropped first when it alone pushes the tag over
                        // the cap, so the remaining appearance can still fit.
                        if (!fitsPreview(visual.toString())) visual.remove("NPCPlayerTexture");
                    }
                } else {
                    RctAccess rct = Radical.ACCESS;
                    String trainerId = rct == null ? "" : rct.trainerId(entity);
                    // An RCT entity without a readable trainer id gets no preview at all.
                    if (trainerId.isBlank()) return "";
                    visual.putString("TrainerId", trainerId);
                }
                String snbt = visual.toString();
                return fitsPreview(snbt) ? snbt : "";
            } catch (RuntimeException | LinkageError unavailable) {
                CobbleNpcMod.LOGGER.debug("Could not save an external Cobblephone portrait", unavailable);
                return "";
            }
        }
    }

    /**
     * Counts encoded bytes rather than characters; for example, 20000 two-byte characters come to
     * 40000 bytes and fail.
     */
    private static boolean fitsPreview(String snbt) {
        return snbt.getBytes(StandardCharsets.UTF_8).length <= MAX_PREVIEW_BYTES;
    }

    /**
     * Registers two UseEntityCallback handlers and three Cobblemon event subscriptions; each
     * handler returns early with PASS unless its exact conditions hold.
     */
    static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Only the plain main-hand interaction with no hit position counts, and only while the
            // player holds the dialogue editor item on an rctmod-namespace entity.
            if (hit != null || hand != InteractionHand.MAIN_HAND || player.isSpectator()
                    || !DochiGameEditorFabric.isDialogueEditor(player.getItemInHand(hand))
                    || !(entity instanceof LivingEntity trainer) || !isRctEntityType(trainer)) {
                return InteractionResult.PASS;
            }
            // The open message carries the network entity id and is sent only on the server, to a
            // player with edit permission who can reach a live trainer that resolves as an RCT
            // contact.
            if (!world.isClientSide() && player instanceof ServerPlayer serverPlayer
                    && CobbleNpcPermissions.canEdit(serverPlayer) && trainer.isAlive()
                    && player.canInteractWithEntity(trainer, 0.0D)
                    && radicalContact(trainer) != null) {
                var open = new JsonObject();
                open.addProperty("kind", "rct_editor_open");
                open.addProperty("entityId", trainer.getId());
                PhoneNetworking.send(serverPlayer, open.toString());
            }
            // SUCCESS is returned even when nothing was sent, including on the client, so the
            // editor item's interaction never falls through as PASS.
            return InteractionResult.SUCCESS;
        });
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // A sneaking, non-spectator player holding a phone in the main hand, targeting a
            // Cobblemon NPC or RCT entity.
            if (hit != null || hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                    || player.isSpectator() || !PhoneItems.isPhone(player.getItemInHand(hand))
                    || !(entity instanceof LivingEntity trainer) || !isCandidate(trainer)) {
                return InteractionResult.PASS;
            }
            // The client reports success without further checks; the server makes the real
            // decision below.
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            if (!(player instanceof ServerPlayer serverPlayer) || !trainer.isAlive()
                    || !player.canInteractWithEntity(trainer, 0.0D)) return InteractionResult.PASS;
            try {
                Contact contact = interactionContact(serverPlayer, trainer);
                // PASS is returned when the entity has no usable contact or PhoneService refuses
                // the exchange.
                return contact != null && PhoneService.exchangeExternal(serverPlayer, contact)
                        ? InteractionResult.SUCCESS : InteractionResult.PASS;
            } catch (RuntimeException | LinkageError failure) {
                CobbleNpcMod.LOGGER.warn("Could not exchange a Cobblephone contact with an external trainer", failure);
                return InteractionResult.PASS;
            }
        });

        // Every Cobblemon NPC in a starting battle is flagged as a native battler and then indexed
        // server-side, so it counts as a trainer later even if its party or battle configuration
        // would not.
        CobblemonEvents.BATTLE_STARTED_POST.subscribe(event -> {
            try {
                for (BattleActor actor : event.getBattle().getActors()) {
                    if (actor instanceof NPCBattleActor nativeActor) {
                        NPCEntity npc = nativeActor.getEntity();
                        DochiPersistentData.get(npc).putBoolean(NATIVE_BATTLER, true);
                        if (npc.getServer() != null) nativeLoaded(npc);
                    }
                }
            } catch (RuntimeException | LinkageError failure) {
                CobbleNpcMod.LOGGER.warn("Could not identify a Cobblemon NPC for Cobblephone", failure);
            }
        });
        // Each winner and loser is reported; recordOutcome ignores actors that are not players.
        CobblemonEvents.BATTLE_VICTORY.subscribe(event -> {
            event.getWinners().forEach(actor -> recordOutcome(actor, "win"));
            event.getLosers().forEach(actor -> recordOutcome(actor, "loss"));
        });
        CobblemonEvents.BATTLE_FLED.subscribe(event -> recordOutcome(event.getPlayer(), "flee"));
    }

    /**
     * Null rows and rows whose source is neither cobblemon nor rctmod are not external.
     */
    static boolean isExternal(JsonObject row) {
        if (row == null) return false;
        String source = PhoneProfile.text(row, "source");
        return COBBLEMON.equals(source) || RCT.equals(source);
    }

    private static boolean isCandidate(LivingEntity entity) {
        return entity instanceof NPCEntity || isRctEntityType(entity);
    }

    /**
     * Decides by the namespace of the entity type's registry key, not by class, so it works
     * without RCT classes being loaded.
     */
    private static boolean isRctEntityType(LivingEntity entity) {
        return RCT.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace());
    }

    /**
     * Returns null for a Cobblemon NPC hidden from this player or not a battle trainer; any other
     * entity is resolved through radicalContact.
     */
    static Contact interactionContact(ServerPlayer player, LivingEntity entity) {
        if (entity instanceof NPCEntity npc) {
            if (npc.shouldHideFrom(player)) return null;
            return nativeBattleTrainer(npc) ? nativeContact(npc) : null;
        }
        return radicalContact(entity);
    }

    private static Contact nativeContact(NPCEntity npc) {
        String id = npc.getUUID().toString();
        return new Contact(PhoneProfile.externalId(COBBLEMON, id), COBBLEMON, id, npc);
    }

    /**
     * True when the NPC was flagged in a battle, or when it can be challenged and either its class
     * defines a party or its own party is non-empty. Example: challengeable, class party null,
     * entity party empty, never battled gives false.
     */
    private static boolean nativeBattleTrainer(NPCEntity npc) {
        if (DochiPersistentData.get(npc).getBoolean(NATIVE_BATTLER)) return true;
        NPCPartyStore party = npc.getParty();
        return npc.getBattleConfiguration().getCanChallenge()
                && (npc.getNpc().getParty() != null
                || (party != null && !party.isEmpty()));
    }

    /**
     * Produces an externalId under the source cobblemon_class, or an empty string when the class
     * has no id or its lookup throws.
     */
    private static String nativeClassId(NPCEntity npc) {
        try {
            NPCClass nativeClass = npc.getNpc();
            ResourceLocation id = nativeClass.getId();
            return id == null ? "" : PhoneProfile.externalId(COBBLEMON + "_class", id.toString());
        } catch (RuntimeException | LinkageError unavailable) {
            return "";
        }
    }

    /**
     * Indexes a live native battle trainer into its server's directory; failures are only logged
     * at debug level.
     */
    static void nativeLoaded(LivingEntity entity) {
        if (!(entity instanceof NPCEntity npc)) return;
        try {
            if (npc.getServer() != null && nativeBattleTrainer(npc)) {
                nativeContact(npc).observe(PhoneDirectory.get(npc.getServer()));
            }
        } catch (RuntimeException | LinkageError unavailable) {
            CobbleNpcMod.LOGGER.debug("Could not index a Cobblemon trainer for Cobblephone", unavailable);
        }
    }

    static boolean isNative(LivingEntity entity) {
        return entity instanceof NPCEntity;
    }

    /**
     * Needs three things: an rctmod-namespace type, loaded reflective access whose trainer class
     * the entity is an instance of, and a non-blank trainer id.
     */
    static Contact radicalContact(LivingEntity entity) {
        if (!isRctEntityType(entity)) return null;
        RctAccess rct = Radical.ACCESS;
        if (rct == null || !rct.trainerType().isInstance(entity)) return null;
        String trainerId = rct.trainerId(entity);
        return trainerId.isBlank() ? null : new Contact(
                PhoneProfile.externalId(RCT, trainerId), RCT, trainerId, entity);
    }

    /**
     * Fills targets for one source. Cobblemon classes are added only when absent, other non-RCT
     * sources add nothing and succeed, and RCT ids come from the mod's registry. Returns false
     * when RCT is missing or any reflective step fails, and targets may already be partly filled
     * by then.
     */
    static boolean catalog(Map<String, PhoneTrainerPolicies.Target> targets, String source) {
        try {
            if ("cobblemon_class".equals(source)) {
                for (NPCClass npc : NPCClasses.getClasses()) {
                    // Classes without an id or that cannot be challenged are skipped.
                    if (npc.getId() == null || !npc.getBattleConfiguration().getCanChallenge()) continue;
                    String key = npc.getId().toString();
                    String id = PhoneProfile.externalId(source, key);
                    String name = npc.getNames().isEmpty() ? key
                            : npc.getNames().getFirst().getString();
                    targets.putIfAbsent(id, new PhoneTrainerPolicies.Target(id, source, key, name, ""));
                }
                return true;
            }
            if (!RCT.equals(source)) {
                return true;
            }
            if (!DochiPlatform.isModLoaded(RCT)) {
                return false;
            }
            Object registry = rctRegistry();
            Object result = registry.getClass().getMethod("getIds").invoke(registry);
            if (!(result instanceof Set<?> ids)) return false;
            Class<?> npcType = Class.forName("com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC",
                    false, ExternalPhoneTrainers.class.getClassLoader());
            Method lookup = registry.getClass().getMethod("getById", String.class);
            Method nameMethod = RctAccess.optional(npcType, "getName");
            Method literalMethod = nameMethod == null ? null :
                    RctAccess.optional(nameMethod.getReturnType(), "getLiteral");
            for (Object value : ids) {
                // Non-string, blank and over-256-character registry ids are skipped before lookup.
                if (!(value instanceof String key) || key.isBlank() || key.length() > 256) continue;
                Object trainer = lookup.invoke(registry, key);
                if (!npcType.isInstance(trainer)) continue;
                String id = PhoneProfile.externalId(RCT, key);
                PhoneTrainerPolicies.Target observed = targets.get(id);
                // An already known target keeps its name, so the registry name is read only for
                // new targets; a blank name falls back to the key.
                String name = observed == null ? rctName(trainer, nameMethod, literalMethod) : observed.name();
                targets.put(id, new PhoneTrainerPolicies.Target(
                        id, source, key, name.isBlank() ? key : name, ""));
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            CobbleNpcMod.LOGGER.debug("Could not enumerate {} trainers for Cobblephone", source, unavailable);
            return false;
        }
    }

    /**
     * Non-RCT rows can always receive, while RCT rows can receive only when reflective access
     * loaded.
     */
    static boolean canReceive(JsonObject row) {
        return !RCT.equals(PhoneProfile.text(row, "source")) || Radical.ACCESS != null;
    }

    /**
     * Calls getName on the trainer, then getLiteral on the result; a missing method, a non-string
     * result or any failure yields an empty string.
     */
    private static String rctName(Object trainer, Method name, Method literal) {
        if (literal == null) return "";
        try {
            return literal.invoke(name.invoke(trainer)) instanceof String value ? value : "";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return "";
        }
    }

    /**
     * Uses Radical.ACCESS without a null check, so the contact must come from radicalContact,
     * which returns null when access is missing. The party is left out when it cannot be read.
     */
    static JsonObject editorInfo(ServerPlayer player, Contact contact) {
        RctAccess rct = Radical.ACCESS;
        String trainerId = rct.trainerId(contact.entity());
        PhoneService.RematchStatus rematch = rct.rematchStatus(player, contact.entity());
        var info = new JsonObject();
        info.addProperty("id", trainerId);
        info.addProperty("availability", rematch.availability());
        info.addProperty("remaining", rematch.remaining());
        JsonArray party = readParty(trainerId);
        if (party != null) info.add("party", party);
        return info;
    }

    /**
     * Looks up the trainer by id and reads getTeam as a Pokemon array, taking at most the first
     * six slots. Null slots are skipped, so array positions need not match team slots.
     */
    private static JsonArray readParty(String trainerId) {
        try {
            ClassLoader loader = ExternalPhoneTrainers.class.getClassLoader();
            Object registry = rctRegistry();
            Object trainer = registry.getClass().getMethod("getById", String.class).invoke(registry, trainerId);
            if (trainer == null) return null;
            Class<?> type = Class.forName("com.gitlab.srcmc.rctapi.api.trainer.Trainer", false, loader);
            if (!(type.getMethod("getTeam").invoke(trainer) instanceof Pokemon[] team)) return null;
            var party = new JsonArray();
            for (int i = 0; i < Math.min(6, team.length); i++) {
                Pokemon pokemon = team[i];
                if (pokemon == null) continue;
                var member = new JsonObject();
                member.addProperty("species", pokemon.getSpecies().getResourceIdentifier().toString());
                member.addProperty("level", pokemon.getLevel());
                party.add(member);
            }
            return party;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            CobbleNpcMod.LOGGER.debug("Could not read the RCT trainer party", unavailable);
            return null;
        }
    }

    /**
     * Rebuilt by reflection on every call: the static RCT field of ModCommon, then its
     * getTrainerRegistry.
     */
    private static Object rctRegistry() throws ReflectiveOperationException {
        ClassLoader loader = ExternalPhoneTrainers.class.getClassLoader();
        Class<?> mod = Class.forName("com.gitlab.srcmc.rctmod.ModCommon", false, loader);
        Object api = mod.getField("RCT").get(null);
        return api.getClass().getMethod("getTrainerRegistry").invoke(api);
    }

    /**
     * Only player actors report. Their opponents are the other battle side, and each opponent is
     * resolved as a Cobblemon NPC or an entity-backed RCT trainer; nothing is reported when none
     * resolve.
     */
    private static void recordOutcome(BattleActor actor, String outcome) {
        if (!(actor instanceof PlayerBattleActor playerActor)) return;
        try {
            ServerPlayer player = playerActor.getEntity();
            if (player == null) return;
            var battle = actor.getBattle();
            // The sides are compared by reference to find which one the player is not on.
            BattleSide opponents = actor.getSide() == battle.getSide1() ? battle.getSide2() : battle.getSide1();
            List<Contact> contacts = new ArrayList<>();
            for (BattleActor opponent : opponents.getActors()) {
                Contact contact = null;
                if (opponent instanceof NPCBattleActor nativeActor) {
                    contact = nativeContact(nativeActor.getEntity());
                } else if (opponent instanceof EntityBackedBattleActor<?> backed && backed.getEntity() != null) {
                    contact = radicalContact(backed.getEntity());
                }
                if (contact != null) contacts.add(contact);
            }
            if (!contacts.isEmpty()) {
                PhoneService.externalBattleFinished(player, contacts, battle.getBattleId(), outcome);
            }
        } catch (RuntimeException | LinkageError failure) {
            CobbleNpcMod.LOGGER.warn("Could not update a Cobblephone contact after an external trainer battle", failure);
        }
    }

    /**
     * Non-RCT rows, missing access, no live trainer with this id within range, or any failure all
     * yield CHECK_IN_PERSON.
     */
    static PhoneService.RematchStatus rematchStatus(ServerPlayer player, String id, JsonObject row) {
        if (!RCT.equals(PhoneProfile.text(row, "source"))) return CHECK_IN_PERSON;
        RctAccess rct = Radical.ACCESS;
        if (rct == null) return CHECK_IN_PERSON;
        try {
            LivingEntity trainer = nearbyRadicalTrainer(player, id, rct);
            return trainer == null || !trainer.isAlive() ? CHECK_IN_PERSON
                    : rct.rematchStatus(player, trainer);
        } catch (RuntimeException | LinkageError unavailable) {
            return CHECK_IN_PERSON;
        }
    }

    /**
     * Re-observes the contact from a nearby live entity, if one exists, and always returns the
     * directory's current row for id, which may be unchanged.
     */
    static JsonObject refreshPortrait(ServerPlayer player, String id, JsonObject row) {
        PhoneDirectory directory = PhoneDirectory.get(player.getServer());
        try {
            if (!RCT.equals(PhoneProfile.text(row, "source"))) {
                // Native contacts are found by scanning NPCs that are alive and visible to the
                // player, matching on the UUID-based id; this path does not require
                // nativeBattleTrainer.
                for (NPCEntity npc : player.level().getEntitiesOfClass(NPCEntity.class,
                        player.getBoundingBox().inflate(RCT_RANGE),
                        entity -> entity.isAlive() && !entity.shouldHideFrom(player))) {
                    // The search box is a cube, so corners are trimmed: an NPC offset by (60, 0,
                    // 60) is inside the box but has squared distance 7200, over 4096.
                    if (player.distanceToSqr(npc) > RCT_RANGE * RCT_RANGE) continue;
                    Contact contact = nativeContact(npc);
                    if (id.equals(contact.id())) {
                        contact.observe(directory);
                        break;
                    }
                }
            } else {
                RctAccess rct = Radical.ACCESS;
                LivingEntity trainer = rct == null ? null : nearbyRadicalTrainer(player, id, rct);
                if (trainer != null && trainer.isAlive()) {
                    // The contact is rebuilt with the trainer's current id so that the row's
                    // sourceId follows the live entity.
                    new Contact(id, RCT, rct.trainerId(trainer), trainer).observe(directory);
                }
            }
        } catch (RuntimeException | LinkageError unavailable) {
            CobbleNpcMod.LOGGER.debug("Could not refresh an external Cobblephone portrait", unavailable);
        }
        return directory.row(id);
    }

    // Nearby RCT trainers are looked up once per player and server tick.
    private static LivingEntity nearbyRadicalTrainer(ServerPlayer player, String id, RctAccess rct) {
        // A new tick count drops every player's cached map. Within one tick, any later lookup
        // reuses the first map built, so trainers arriving mid-tick are missed.
        int tick = player.getServer().getTickCount();
        if (nearbyTick != tick) {
            nearbyTick = tick;
            NEARBY_RCT.clear();
        }
        return NEARBY_RCT.computeIfAbsent(player, p -> nearbyRadicalTrainers(p, rct)).get(id);
    }

    /**
     * Maps each RCT contact id to one trainer in range. When two trainers share an id, merge keeps
     * the nearer one, and on a tie the earlier one; for example, trainers at 10 and then 5 blocks
     * keep the second.
     */
    private static Map<String, LivingEntity> nearbyRadicalTrainers(ServerPlayer player, RctAccess rct) {
        Map<String, LivingEntity> nearby = new HashMap<>();
        for (LivingEntity trainer : player.level().getEntitiesOfClass(rct.trainerType(),
                player.getBoundingBox().inflate(RCT_RANGE), LivingEntity::isAlive)) {
            double distance = player.distanceToSqr(trainer);
            if (distance > RCT_RANGE * RCT_RANGE) continue;
            String trainerId = rct.trainerId(trainer);
            if (!trainerId.isBlank()) nearby.merge(PhoneProfile.externalId(RCT, trainerId), trainer,
                    (previous, candidate) -> player.distanceToSqr(previous) <= distance ? previous : candidate);
        }
        return nearby;
    }

    /**
     * Empties the cache and resets the tick marker, so the next lookup always rebuilds.
     */
    static void clear() {
        NEARBY_RCT.clear();
        nearbyTick = -1;
    }

    /**
     * Holder class, so RctAccess.load runs only when Radical is first touched; its result, null
     * included, then holds for the life of the class.
     */
    private static final class Radical {
        private static final RctAccess ACCESS = RctAccess.load();
    }

    /**
     * trainerType and readId must resolve for loading to succeed, whereas canBattle and cooldown
     * are null when their methods are absent.
     */
    private record RctAccess(Class<? extends LivingEntity> trainerType, Method readId,
                             Method canBattle, Method cooldown) {
        static RctAccess load() {
            // Null when the mod is not loaded; a failure to resolve the trainer class or its id
            // method is logged as a warning and also gives null.
            if (!DochiPlatform.isModLoaded(RCT)) return null;
            try {
                Class<? extends LivingEntity> type = Class.forName(
                        "com.gitlab.srcmc.rctmod.world.entities.TrainerMob", false,
                        ExternalPhoneTrainers.class.getClassLoader()).asSubclass(LivingEntity.class);
                return new RctAccess(type, type.getMethod("getTrainerId"),
                        optional(type, "canBattleAgainst", Entity.class), optional(type, "getCooldown"));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                CobbleNpcMod.LOGGER.warn("RCT trainer contact integration is unavailable", failure);
                return null;
            }
        }

        /**
         * Only NoSuchMethodException becomes null; catalog also uses this for optional name
         * methods.
         */
        private static Method optional(Class<?> type, String name, Class<?>... parameters) {
            try {
                return type.getMethod(name, parameters);
            } catch (NoSuchMethodException unavailable) {
                return null;
            }
        }

        /**
         * A non-string result or any failure reads as an empty id, which callers treat as no
         * trainer.
         */
        String trainerId(LivingEntity trainer) {
            try {
                return readId.invoke(trainer) instanceof String id ? id : "";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return "";
            }
        }

        /**
         * Without canBattle the status is check. A positive cooldown wins next (for example,
         * getCooldown returning 1200 gives "cooldown" with 1200), then canBattle returning TRUE
         * gives ready; anything else is check.
         */
        PhoneService.RematchStatus rematchStatus(ServerPlayer player, LivingEntity trainer) {
            if (canBattle == null) return CHECK_IN_PERSON;
            try {
                if (cooldown != null && cooldown.invoke(trainer) instanceof Number ticks && ticks.longValue() > 0L) {
                    return new PhoneService.RematchStatus("cooldown", ticks.longValue());
                }
                return Boolean.TRUE.equals(canBattle.invoke(trainer, player))
                        ? new PhoneService.RematchStatus("ready", 0L) : CHECK_IN_PERSON;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return CHECK_IN_PERSON;
            }
        }
    }

    /**
     * Private constructor, since the class has only static members and nested types.
     */
    private ExternalPhoneTrainers() {
    }
}
