/*
 * Runs the server side of a Cobblephone: each player's saved contact book, trainer registration
 * offers, incoming rings, active calls and the JSON state pushed to the client. NPCs reported as
 * loaded are gathered in OBSERVE and turned into shared directory rows by observe() once per
 * second in tick(). tickPlayer() then turns due rematch and casual events into pending queue
 * entries, and rings at most one of them. Client requests enter through handle(), which changes
 * the book or the in-memory maps and usually ends with send(), which rebuilds the whole phone
 * state. Offers, rings, calls, busy marks and dial times live only in static maps keyed by player
 * UUID, and disconnect() or clear() drops them.
 */
package net.pelrevel.cobblenpc.phone;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.BattleSchedulerService;
import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcBattleStarter;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerEncounterDialogue;
import net.pelrevel.cobblenpc.CobbleTrainerProgressStore;
import net.pelrevel.cobblenpc.CobbleTrainerRuleEngine;
import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.cobblenpc.TrainerAdminPresentation;
import net.pelrevel.cobblenpc.TrainerBattleCooldowns;
import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static-only service with a private constructor; every map below is shared by all players and is
 * keyed by the player's UUID.
 */
public final class PhoneService {
    /**
     * Key of the phone book in the player's persistent data; save() always writes it as UTF-8
     * bytes, while book() also accepts a plain string value.
     */
    private static final String BOOK = "CobbleNpcPhoneBook";
    /**
     * At most one pending registration offer per player; a new offer replaces the old one.
     */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();
    /**
     * At most one ringing incoming call per player; while it exists dial() refuses and
     * tickPlayer() queues nothing new.
     */
    private static final Map<UUID, Ring> RINGS = new HashMap<>();
    /**
     * The active call session per player, read by choose() and callView() and dropped on timeout,
     * on "end" or "leave", or when the player becomes busy.
     */
    private static final Map<UUID, Call> CALLS = new HashMap<>();
    /**
     * Game tick up to which the client has reported itself busy; a "busy" poll sets now+60, so the
     * mark lapses about three seconds after the last such poll.
     */
    private static final Map<UUID, Long> CLIENT_BUSY = new HashMap<>();
    /**
     * Game tick of the player's last dial attempt, used by dial() to allow at most one attempt per
     * 20 ticks.
     */
    private static final Map<UUID, Long> LAST_DIAL = new HashMap<>();
    /**
     * The token must match the client's reply; until is the expiry tick; shown records whether the
     * offer screen has already been pushed; trainer is set only for external-trainer offers and is
     * null for native NPC offers.
     */
    private record Offer(String token, String contact, long until, boolean shown,ExternalPhoneTrainers.Contact trainer){}
    /**
     * NPCs loaded since the last one-second pass; tick() drains and clears it, so each load leads
     * to one observe() call.
     */
    private static final Set<LivingEntity> OBSERVE = new HashSet<>();

    /**
     * Queues only entities that ExternalPhoneTrainers treats as native or that carry NPC actor
     * data; all others are ignored.
     */
    public static void loaded(LivingEntity npc){
        if(ExternalPhoneTrainers.isNative(npc)||CobbleNpcActorData.isNpc(npc)){OBSERVE.add(npc);}
    }

    /**
     * availability is one of the state words made by availability() or ExternalPhoneTrainers;
     * remaining is cooldown ticks, never negative on the native path.
     */
    record RematchStatus(String availability,long remaining){}

    /**
     * In-memory call session; until is refreshed on each accepted choice, so a call stays open
     * while the player keeps answering.
     */
    private static final class Call {
        final String token = UUID.randomUUID().toString();
        final String contact; String node="menu"; String topic="general"; PhoneConversation conversation; long until;
        /**
         * 2400 ticks is two minutes at the normal 20 ticks per second.
         */
        Call(String contact, long now){this.contact=contact;until=now+2400L;}
    }
    /**
     * until is the tick at which an unanswered ring becomes "missed"; epoch is the incoming-policy
     * epoch for external trainers and 0 for native NPCs.
     */
    private record Ring(String token, String event, String contact, String reason, long until, long epoch){}

    /**
     * Every stored time uses overworld game time, so timestamps compare correctly whichever
     * dimension the player is in.
     */
    static long now(ServerPlayer p){return p.getServer().overworld().getGameTime();}
    /**
     * Builds a fresh PhoneBook on each call; changes to it only last if the same instance is later
     * passed to save().
     */
    static PhoneBook book(ServerPlayer p){
        CompoundTag data=DochiPersistentData.get(p);
        return new PhoneBook(data.contains(BOOK,Tag.TAG_BYTE_ARRAY)?new String(data.getByteArray(BOOK),StandardCharsets.UTF_8):data.getString(BOOK));
    }
    static void save(ServerPlayer p,PhoneBook b){DochiPersistentData.get(p).putByteArray(BOOK,b.encode().getBytes(StandardCharsets.UTF_8));}
    /**
     * Contact ids are the trainer's progress identity rather than the raw entity UUID, so one
     * trainer keeps one contact id; loaded(ServerPlayer,String) checks against this form.
     */
    private static String canonical(LivingEntity npc){return BattleSchedulerService.progressIdentity(npc.getUUID()).toString();}
    /**
     * NPCs without extra actor data get the default profile, which observe() and the enabled
     * checks read as disabled unless the defaults say otherwise.
     */
    public static JsonObject profile(LivingEntity npc){
        CompoundTag extra=CobbleNpcActorData.extra(npc);
        return extra==null?PhoneProfile.defaults():PhoneProfile.parse(extra.getString("CobbleNpcPhoneProfile"));
    }
    /**
     * Rewrites the NPC's shared directory row from its live state so later lookups work while the
     * NPC is unloaded. A disabled NPC with no row is skipped, but a row that already exists keeps
     * updating, now holding the disabled profile.
     */
    public static void observe(LivingEntity npc){
        if(npc.getServer()==null||!CobbleNpcActorData.isNpc(npc)){return;}
        JsonObject p=profile(npc); PhoneDirectory directory=PhoneDirectory.get(npc.getServer()); String id=canonical(npc); JsonObject old=directory.row(id);
        if(!PhoneProfile.flag(p,"enabled",false)&&old==null){return;}
        // The row is a deep copy of the old one, so fields not rewritten below (such as an older
        // preview) survive; changes only reach the directory through put().
        CobbleTrainerData trainer=CobbleApplyBindingStore.resolveTrainer(npc); JsonObject row=old==null?new JsonObject():old.deepCopy();
        row.add("profile",p);
        String name=PhoneProfile.text(p,"name");
        // A blank profile name falls back to the trainer name when the trainer is enabled and does
        // not use the NPC name, otherwise to the entity's display name.
        if(name.isBlank()){
            name=trainer.enabled()&&!trainer.usesNpcName()?trainer.name():npc.getName().getString();
        }
        row.addProperty("name",name);
        row.addProperty("entity",npc.getUUID().toString());
        row.addProperty("trainer",trainer.enabled()&&"trainer".equals(trainer.battleType()));
        // Stored as 0 when rematches are off; availability() then treats any clear as finished
        // through rematchEnabled.
        row.addProperty("maxRematches",trainer.options().rematch().enabled()?trainer.options().rematch().maxRematches():0);
        row.addProperty("rematchEnabled",trainer.options().rematch().enabled());
        row.addProperty("sharedCooldown","npc".equals(trainer.options().cooldown().scope()));
        CompoundTag extra=CobbleNpcActorData.extra(npc);
        // The NPC-wide cooldown end tick, read by remaining() and queueRematch() when the cooldown
        // is shared and the NPC is not loaded.
        row.addProperty("sharedUntil",extra==null?0L:extra.getLong("CobbleNpcBattleCooldownUntil"));
        // Records only whether any round has conditions, so an unloaded trainer with conditions
        // reports "check" instead of "ready".
        row.addProperty("conditions",trainer.rounds().stream().anyMatch(r->!r.conditions().list().isEmpty()));
        JsonObject visual=TrainerAdminPresentation.detail(npc.getServer(),npc.getUUID());
        if(visual.has("preview")){row.add("preview",visual.get("preview"));}
        if(visual.has("modelSettings")){row.add("modelSettings",visual.get("modelSettings"));}
        // Only species names are published, and only when publicParty is set; otherwise any party
        // copied from the old row is removed.
        if(PhoneProfile.flag(p,"publicParty",false)){JsonArray party=new JsonArray();trainer.party().forEach(slot->party.add(slot.species()));row.add("party",party);}else {row.remove("party");}
        directory.put(id,row);
    }
    /**
     * Looks up the entity by the contact id first, then by the entity UUID saved in the row,
     * because the two can differ. It returns the entity only if its canonical id still equals the
     * requested id, and null for malformed ids.
     */
    private static LivingEntity loaded(ServerPlayer p,String id){
        if(!PhoneProfile.validId(id)){return null;}
        LivingEntity npc=TrainerAdminPresentation.find(p.getServer(),UUID.fromString(id));
        JsonObject row=PhoneDirectory.get(p.getServer()).row(id);
        if(npc==null&&row!=null&&PhoneProfile.validId(PhoneProfile.text(row,"entity"))){npc=TrainerAdminPresentation.find(p.getServer(),UUID.fromString(PhoneProfile.text(row,"entity")));}
        return npc!=null&&canonical(npc).equals(id)?npc:null;
    }
    /**
     * External rows are returned as stored; native rows are refreshed from the entity when it is
     * loaded and then read again, since observe() may just have created or changed the row.
     */
    private static JsonObject remembered(ServerPlayer p,String id){
        PhoneDirectory directory=PhoneDirectory.get(p.getServer());
        JsonObject row=directory.row(id);
        if(ExternalPhoneTrainers.isExternal(row)){return row;}
        LivingEntity npc=loaded(p,id);
        if(npc!=null){observe(npc);}
        return directory.row(id);
    }
    /**
     * A player counts as busy when dead, spectating, reserved for an NPC battle, in an open
     * encounter dialogue or in a Cobblemon battle; client-reported busy is added separately in
     * tickPlayer().
     */
    private static boolean busy(ServerPlayer p){return !p.isAlive()||p.isSpectator()||CobbleNpcBattleStarter.isPlayerReserved(p.getUUID())||CobbleTrainerEncounterDialogue.hasOpenDialogue(p.getUUID())||inCobblemonBattle(p);}
    private static boolean inCobblemonBattle(ServerPlayer p){
        // If the Cobblemon battle registry cannot be reached, the player is treated as not in a
        // battle instead of failing the whole phone request.
        try{return BattleRegistry.getBattleByParticipatingPlayer(p)!=null;}
        catch(RuntimeException|LinkageError unavailable){return false;}
    }
    public static void open(ServerPlayer player){if(!PhoneItems.owns(player)||busy(player)){return;}send(player,true,"");}
    /**
     * Registers a native NPC from its dialogue. A contact that already exists only clears the
     * offer and refreshes the client; a failed register() and a missing directory row both end in
     * the contacts_full error.
     */
    public static void dialogueRegister(ServerPlayer p,LivingEntity npc){
        if(npc==null||!CobbleNpcActorData.isNpc(npc)||!npc.isAlive()){return;}
        if(!PhoneItems.owns(p)){p.sendSystemMessage(Component.translatable("phone.cobble_npc.error.no_phone"),true);return;}
        if(!PhoneProfile.flag(profile(npc),"enabled",false)){return;}
        String id=canonical(npc); PhoneBook b=book(p);
        if(b.contact(id)!=null){OFFERS.remove(p.getUUID());send(p,false,"");return;}
        observe(npc); JsonObject row=PhoneDirectory.get(p.getServer()).row(id);
        CobbleTrainerProgressStore.Progress progress=CobbleTrainerProgressStore.get(p,UUID.fromString(id));
        if(row!=null&&b.register(id,PhoneProfile.text(row,"name"),progress.clearCount(),progress.lastResult(),now(p))){
            // Stores the absolute tick when the current cooldown ends, e.g. now 10000 plus 600
            // remaining gives readyAt 10600; remaining() and queueRematch() read this while the
            // NPC is unloaded.
            b.contact(id).addProperty("readyAt",now(p)+remaining(p,id,row,b));
            OFFERS.remove(p.getUUID());save(p,b);send(p,false,"","registered");
            p.sendSystemMessage(Component.translatable("phone.cobble_npc.registered",PhoneProfile.text(row,"name")),true);
        }else {error(p,"contacts_full");}
    }
    /**
     * Returns false only when the player has no phone or is busy; every other outcome, including
     * refusals shown as chat messages, returns true to mean the interaction was handled.
     */
    static boolean exchangeExternal(ServerPlayer player,ExternalPhoneTrainers.Contact trainer){
        if(!PhoneItems.owns(player)||busy(player)){return false;}
        PhoneBook contacts=book(player); String id=trainer.id();
        if(contacts.contact(id)!=null){return true;}
        // The book is capped at 256 entries, player contacts included, before any directory work
        // is done.
        if(contacts.contacts().size()>=256){player.sendSystemMessage(Component.translatable("phone.cobble_npc.error.contacts_full"),true);return true;}
        PhoneDirectory directory=PhoneDirectory.get(player.getServer());
        trainer.observe(directory);
        JsonObject row=directory.row(id);
        if(row==null){player.sendSystemMessage(Component.translatable("phone.cobble_npc.error.unavailable"),true);return true;}
        // The directory policy merged with this row gives the rules for exchange mode, custom
        // texts and call timing.
        JsonObject rules=directory.policies().resolved(id,row);
        String mode=PhoneProfile.text(rules,"exchange");
        if(!checkExchange(player,contacts,row,id,rules,mode)){return true;}
        // Modes ending in "ask" open a confirmation offer at once (shown=true) lasting 1200 ticks;
        // other modes that pass checkExchange register immediately.
        if(mode.endsWith("ask")){
            OFFERS.put(player.getUUID(),new Offer(UUID.randomUUID().toString(),id,now(player)+1200L,true,trainer));
            send(player,true,"");
        }else {registerExternal(player,contacts,id,row,rules);}
        return true;
    }
    /**
     * Only "disabled" and modes starting with "won_" can refuse here; a "won_" mode needs an
     * external win already recorded in the book. Every other mode passes.
     */
    private static boolean checkExchange(ServerPlayer player,PhoneBook book,JsonObject row,String id,JsonObject rules,String mode){
        String name=PhoneProfile.text(row,"name");
        if("disabled".equals(mode)){player.sendSystemMessage(Component.translatable("phone.cobble_npc.trainers.exchange_blocked",name),true);return false;}
        if(mode.startsWith("won_")&&!book.externalWon(id)){player.sendSystemMessage(exchangeText(rules,"needWinText","trainers.need_win",name),true);return false;}
        return true;
    }
    /**
     * A non-blank custom text from the rules has {trainer} replaced by the name; otherwise the
     * translated fallback key gets the name as its argument.
     */
    private static Component exchangeText(JsonObject rules,String key,String fallback,String name){
        String custom=PhoneProfile.text(rules,key);
        return custom.isBlank()?Component.translatable("phone.cobble_npc."+fallback,name):Component.literal(custom.replace("{trainer}",name));
    }
    private static void registerExternal(ServerPlayer player,PhoneBook book,String id,JsonObject row,JsonObject rules){
        String name=PhoneProfile.text(row,"name");
        // External trainers start with zero clears and an empty last result, as no progress store
        // entry is read for them.
        if(!book.register(id,name,0,"",now(player))){error(player,"contacts_full");return;}
        OFFERS.remove(player.getUUID());
        // Tells PhoneTrainerCalls about the new registration together with the current incoming
        // epoch, so later call events can be checked against it.
        PhoneTrainerCalls.registered(book.contact(id),rules,now(player),PhoneDirectory.get(player.getServer()).policies().incomingEpoch());
        save(player,book); send(player,false,"","registered");
        player.sendSystemMessage(exchangeText(rules,"registeredText","registered",name),true);
    }
    /**
     * Answers a pending external offer. The offer is removed first, so every outcome uses it up,
     * and an accept repeats the checks made when it was created.
     */
    private static void replyExternalOffer(ServerPlayer player,PhoneBook book,Offer offer,boolean accept){
        OFFERS.remove(player.getUUID());
        PhoneDirectory directory=PhoneDirectory.get(player.getServer());
        JsonObject row=directory.row(offer.contact); JsonObject rules=directory.policies().resolved(offer.contact,row);
        if(row==null||book.contact(offer.contact)!=null){send(player,false,"unavailable");return;}
        if(!accept){
            String name=PhoneProfile.text(row,"name");
            player.sendSystemMessage(exchangeText(rules,"declinedText","trainers.exchange_declined",name),true);
            send(player,false,""); return;
        }
        LivingEntity entity=offer.trainer.entity();
        // The trainer must still be alive, in the player's level and within interaction reach, and
        // must still resolve to the same contact id, or the accept is refused as unavailable.
        ExternalPhoneTrainers.Contact current=entity.level()==player.level()&&entity.isAlive()&&!entity.isRemoved()&&player.canInteractWithEntity(entity,0.0)?ExternalPhoneTrainers.interactionContact(player,entity):null;
        if(busy(player)||current==null||!offer.contact.equals(current.id())){send(player,false,"unavailable");return;}
        String mode=PhoneProfile.text(rules,"exchange");
        // Exchange rules are checked again because they or the player's win record may differ from
        // when the offer was made.
        if(checkExchange(player,book,row,offer.contact,rules,mode)){registerExternal(player,book,offer.contact,row,rules);}
        else {send(player,false,"");}
    }
    /**
     * Creates a hidden offer (shown=false) that tickPlayer() pushes to the screen once the player
     * is not busy, and which lapses after 1200 ticks.
     */
    public static void offerRegistration(ServerPlayer p,LivingEntity npc){
        if(npc==null||!CobbleNpcActorData.isNpc(npc)||!npc.isAlive()||!PhoneItems.owns(p)||!PhoneProfile.flag(profile(npc),"enabled",false)){return;}
        String id=canonical(npc); if(book(p).contact(id)!=null){return;}observe(npc);
        OFFERS.put(p.getUUID(),new Offer(UUID.randomUUID().toString(),id,now(p)+1200L,false,null));
    }
    /**
     * Records a native battle result on the contact. Failures are logged and swallowed so the
     * caller's battle cleanup still runs.
     */
    public static void battleFinished(ServerPlayer p,LivingEntity npc,UUID battleId,String outcome){
        try{
            if(!PhoneProfile.flag(profile(npc),"enabled",false)){return;}
            observe(npc); String id=canonical(npc); PhoneBook b=book(p);
            // The rematch ready tick is the current time plus the trainer's live cooldown, e.g.
            // 5000 + 2400 = 7400.
            long ready=now(p)+TrainerBattleCooldowns.remaining(p,npc,CobbleApplyBindingStore.resolveTrainer(npc).options().cooldown());
            if(b.battle(id,battleId.toString(),outcome,now(p),ready)){save(p,b);}
        }catch(RuntimeException|LinkageError failure){
            CobbleNpcMod.LOGGER.warn("Phone battle update failed without interrupting battle cleanup",failure);
        }
    }
    /**
     * Records one battle for several external opponents. A win is recorded before battle() runs,
     * even if the opponent is not a contact yet, so a later "won_" exchange can pass.
     */
    static void externalBattleFinished(ServerPlayer player,List<ExternalPhoneTrainers.Contact> opponents,UUID battleId,String outcome){
        PhoneBook contacts=book(player); long time=now(player); PhoneDirectory directory=PhoneDirectory.get(player.getServer());
        boolean changed=false;
        for(ExternalPhoneTrainers.Contact opponent:opponents){
            if("win".equals(outcome)){changed|=contacts.recordExternalWin(opponent.id());}
            // External opponents get the current tick as their ready time, at least 1, so
            // queueRematch() does not treat it as unset; their rematch notices key on lastBattleId
            // instead.
            if(contacts.battle(opponent.id(),battleId.toString(),outcome,time,Math.max(1L,time))){
                opponent.observe(directory);
                JsonObject row=directory.row(opponent.id());
                // Win-triggered calls are set up only when the opponent has a directory row.
                if("win".equals(outcome)&&row!=null){
                    PhoneTrainerCalls.won(contacts.contact(opponent.id()),directory.policies().resolved(opponent.id(),row),time,directory.policies().incomingEpoch());
                }
                changed=true;
            }
        }
        if(changed){save(player,contacts);}
    }
    /**
     * Each story call gets a fresh random event id, so repeated requests are never merged by id.
     */
    public static boolean queueStory(ServerPlayer p,LivingEntity npc){
        if(npc==null){return false;}observe(npc);return queue(p,canonical(npc),"story",UUID.randomUUID().toString());
    }
    /**
     * Adds a pending call event for a contact. External trainers must be able to receive calls and
     * their policies must allow this reason; the event carries the incoming epoch for external
     * trainers and 0 for native ones.
     */
    public static boolean queue(ServerPlayer p,String id,String reason,String event){
        if(!PhoneProfile.validId(id)){return false;}
        JsonObject row=remembered(p,id); if(row==null||!PhoneProfile.flag(PhoneProfile.object(row,"profile"),"enabled",false)){return false;}
        PhoneBook b=book(p); PhoneTrainerPolicies policies=PhoneDirectory.get(p.getServer()).policies();
        boolean external=ExternalPhoneTrainers.isExternal(row);
        if(external&&(!ExternalPhoneTrainers.canReceive(row)||!PhoneTrainerCalls.allowed(b,policies.resolved(id,row),reason))){return false;}
        boolean queued=b.enqueue(id,reason,event,now(p),external?policies.incomingEpoch():0L);
        if(queued){save(p,b);}
        return queued;
    }
    /**
     * External trainers use their own status logic; native ones derive availability from the same
     * remaining value they report.
     */
    private static RematchStatus rematchStatus(ServerPlayer player,String id,JsonObject row,PhoneBook book){
        if(ExternalPhoneTrainers.isExternal(row)){return ExternalPhoneTrainers.rematchStatus(player,id,row);}
        long remaining=remaining(player,id,row,book);
        return new RematchStatus(availability(player,id,row,remaining),remaining);
    }
    /**
     * Checks run in a fixed order: unavailable, none (not a trainer), finished, cooldown,
     * conditions or check, then ready. A contact on cooldown therefore shows "cooldown" even if
     * its conditions would also fail.
     */
    private static String availability(ServerPlayer p,String id,JsonObject row,long remaining){
        if(row==null||!PhoneProfile.flag(PhoneProfile.object(row,"profile"),"enabled",false)){return"unavailable";}
        if(!PhoneProfile.flag(row,"trainer",false)){return"none";}
        CobbleTrainerProgressStore.Progress progress=CobbleTrainerProgressStore.get(p,UUID.fromString(id));
        int clears=progress.clearCount();
        // maxRematches is clamped to -1..999, where -1 means no limit; with a limit of 2, three
        // clears give "finished" while two clears go on to the cooldown check. Rematches turned
        // off give "finished" after the first clear.
        if(clears>0&&(!PhoneProfile.flag(row,"rematchEnabled",false)||(PhoneProfile.number(row,"maxRematches",0,-1,999)>=0&&clears>PhoneProfile.number(row,"maxRematches",0,-1,999)))){return"finished";}
        if(remaining>0L){return"cooldown";}
        LivingEntity npc=loaded(p,id);
        if(npc!=null){
            CobbleTrainerData trainer=CobbleApplyBindingStore.resolveTrainer(npc);
            // A loaded NPC tests the conditions of the round picked by the current clear count; an
            // unloaded one can only report "check" when any round has conditions.
            if(!CobbleTrainerRuleEngine.conditionsPass(p,npc,trainer.round(trainer.roundIndex(clears)).conditions())){return"conditions";}
        }else if(PhoneProfile.flag(row,"conditions",false)){return"check";}
        return"ready";
    }
    /**
     * Gives the cooldown ticks left. A loaded NPC uses the live cooldown; otherwise the shared NPC
     * end tick or the contact's readyAt is used, e.g. readyAt 12000 at tick 11400 gives 600, and a
     * past tick gives 0.
     */
    private static long remaining(ServerPlayer p,String id,JsonObject row,PhoneBook b){
        if(row==null){return 0L;}
        LivingEntity npc=loaded(p,id);
        if(npc!=null){
            return TrainerBattleCooldowns.remaining(p,npc,CobbleApplyBindingStore.resolveTrainer(npc).options().cooldown());
        }
        long until=PhoneProfile.flag(row,"sharedCooldown",false)?PhoneProfile.time(row,"sharedUntil"):b.contact(id)==null?0L:PhoneProfile.time(b.contact(id),"readyAt");
        return Math.max(0L,until-now(p));
    }
    public static void handle(ServerPlayer p,PhoneNetworking.Request r){
        // Skin and policy requests are dispatched before the try block, so their failures are not
        // turned into the generic phone error reply here.
        if(r.action().startsWith("skin_")){appearance(p,r);return;}
        if(r.action().startsWith("policy_")){PhoneTrainerAdmin.handle(p,r);return;}
        try{
            if(r.action().startsWith("editor_")){editor(p,r);return;}
            // The mounted-phone actions need only the ridden bike whose UUID matches the request,
            // not a phone item in the inventory.
            if("take_mounted_phone".equals(r.action())){
                if(p.getVehicle() instanceof CobblebikeEntity bike&&r.contact().equals(bike.getUUID().toString())){bike.takeMountedPhone(p);}
                return;
            }
            if("mounted_phone_lid".equals(r.action())){
                if(p.getVehicle() instanceof CobblebikeEntity bike&&r.contact().equals(bike.getUUID().toString())){bike.setMountedPhoneLid(p,"open".equals(r.value()));}
                return;
            }
            if("explore_mounted".equals(r.action())){
                if(!r.token().isBlank()&&p.getVehicle() instanceof CobblebikeEntity bike&&bike.canUseMountedPhone(p)){PhoneExploration.scan(p,r.token(),"mounted_exploration","");}
                return;
            }
            // Any other action needs a phone item and a living player; otherwise all transient
            // phone state for the player is dropped.
            if(!PhoneItems.owns(p)||!p.isAlive()){disconnect(p);return;}
            if("explore_scan".equals(r.action())){if(!r.token().isBlank()){PhoneExploration.scan(p,r.token(),"exploration",r.value());}return;}
            PhoneBook b=book(p); String id=r.contact();
            // Cases that return handle their own reply; poll, end, favorite, remove, setting, read
            // and a native offer_decline fall through to the shared save() and send() below.
            switch(r.action()){
                case"player_directory"->{PhonePlayerContacts.directory(p,b);return;}
                case"player_exchange"->{PhonePlayerContacts.request(p,b,id);return;}
                case"player_thread"->{PhonePlayerContacts.thread(p,b,id,"","");return;}
                case"player_sms"->{PhonePlayerContacts.sendText(p,b,id,r.token(),r.value());return;}
                case"open"->{open(p);return;}
                // A poll with no busy value clears the mark; each poll then gets a fresh state
                // snapshot from the shared save and send.
                case"poll"->{
                    if("busy".equals(r.value())){CLIENT_BUSY.put(p.getUUID(),now(p)+60L);}else {CLIENT_BUSY.remove(p.getUUID());}
                }
                case"leave"->{CALLS.remove(p.getUUID());CLIENT_BUSY.remove(p.getUUID());return;}
                case"call"->{dial(p,b,id,"general");return;}
                case"detail"->{detail(p,id);return;}
                case"answer"->{
                    // An answer needs the current token, an unexpired ring and a non-busy player;
                    // an external ring that is no longer valid is cancelled instead of answered.
                    Ring ring=RINGS.get(p.getUUID());if(ring==null||!ring.token.equals(r.token())||ring.until<=now(p)||busy(p)||cancelExternalRing(p,b,ring)){return;}
                    // The ring and its pending event are removed and logged as answered before the
                    // call starts, and the ring reason becomes the call topic.
                    RINGS.remove(p.getUUID());consume(b,ring.event);JsonObject row=remembered(p,ring.contact);if(row==null){return;}PhoneTrainerCalls.finish(b,ring.contact,ring.reason);b.log(ring.event,ring.contact,PhoneProfile.text(row,"name"),"in","answered",ring.reason,now(p));save(p,b);start(p,ring.contact,ring.reason);return;
                }
                case"decline"->{
                    // Unlike answering, declining is allowed while busy.
                    Ring ring=RINGS.get(p.getUUID());if(ring==null||!ring.token.equals(r.token())||ring.until<=now(p)||cancelExternalRing(p,b,ring)){return;}endRing(p,b,ring,"declined");return;
                }
                case"choice"->{choose(p,r);return;}
                case"end"->CALLS.remove(p.getUUID());
                case"favorite"->{if(b.contact(id)!=null){b.contact(id).addProperty("favorite",!PhoneProfile.flag(b.contact(id),"favorite",false));}}
                // Removing a contact also ends any call or ring that belongs to that contact.
                case"remove"->{b.remove(id);Call call=CALLS.get(p.getUUID());if(call!=null&&call.contact.equals(id)){CALLS.remove(p.getUUID());}Ring ring=RINGS.get(p.getUUID());if(ring!=null&&ring.contact.equals(id)){RINGS.remove(p.getUUID());}}
                // The value must be a JSON object with key and value fields; bad JSON throws and
                // ends in the catch as an "invalid" error.
                case"setting"->{JsonObject value=JsonParser.parseString(r.value()).getAsJsonObject();b.setting(PhoneProfile.text(value,"key"),PhoneProfile.text(value,"value"));}
                case"read"->{for(com.google.gson.JsonElement e:b.logs()){e.getAsJsonObject().addProperty("read",true);}}
                case"offer_accept"->{
                    // A token that does not match the trainer offer, or an expired offer, is
                    // passed on as a reply to a player-to-player exchange.
                    Offer offer=OFFERS.get(p.getUUID());if(offer==null||!offer.token.equals(r.token())||offer.until<now(p)){PhonePlayerContacts.reply(p,b,r.token(),true);return;}
                    if(offer.trainer!=null){replyExternalOffer(p,b,offer,true);return;}
                    JsonObject row=remembered(p,offer.contact);if(row==null||!PhoneProfile.flag(PhoneProfile.object(row,"profile"),"enabled",false)){return;}
                    CobbleTrainerProgressStore.Progress progress=CobbleTrainerProgressStore.get(p,UUID.fromString(offer.contact));
                    if(!b.register(offer.contact,PhoneProfile.text(row,"name"),progress.clearCount(),progress.lastResult(),now(p))){error(p,"contacts_full");return;}
                    // As in dialogueRegister(), readyAt is stored as an absolute tick so rematch
                    // timing works while the NPC is unloaded.
                    long remaining=remaining(p,offer.contact,row,b);b.contact(offer.contact).addProperty("readyAt",now(p)+remaining);OFFERS.remove(p.getUUID());save(p,b);send(p,false,"","registered");return;
                }
                // Declining has no expiry check; a matching native offer is simply removed.
                case"offer_decline"->{Offer offer=OFFERS.get(p.getUUID());if(offer==null||!offer.token.equals(r.token())){PhonePlayerContacts.reply(p,b,r.token(),false);return;}if(offer.trainer!=null){replyExternalOffer(p,b,offer,false);return;}OFFERS.remove(p.getUUID());}
                default->{return;}
            }
            save(p,b); send(p,false,"");
        }catch(RuntimeException|LinkageError failure){
            // Editor failures reply with the editor message kind so the editor screen can match it
            // by token; the reply always says "invalid", and the exception message only reaches
            // the debug log.
            if(r.action().startsWith("editor_")){
                JsonObject out=new JsonObject();out.addProperty("kind","editor");out.addProperty("token",r.token());out.addProperty("entityId",r.contact());out.addProperty("error","invalid");PhoneNetworking.send(p,out.toString());
            }else {error(p,"invalid");}
            CobbleNpcMod.LOGGER.debug("Rejected phone operation {}: {}",r.action(),failure.getMessage());
        }
    }
    /**
     * Walks backwards so removing an entry does not skip the one after it; every pending entry
     * with this id is removed.
     */
    private static void consume(PhoneBook b,String event){for(int i=b.pending().size()-1;i>=0;i--){if(event.equals(PhoneProfile.text(b.pending().get(i).getAsJsonObject(),"id"))){b.pending().remove(i);}}}
    /**
     * Cancels every online player's ring whose external trainer is no longer allowed to call; one
     * player's failure is logged and does not stop the rest.
     */
    static void cancelActiveExternalRings(MinecraftServer server){
        for(ServerPlayer player:server.getPlayerList().getPlayers()){
            Ring ring=RINGS.get(player.getUUID());
            if(ring==null){continue;}
            try{cancelExternalRing(player,book(player),ring);}
            catch(RuntimeException|LinkageError failure){
                CobbleNpcMod.LOGGER.debug("Could not cancel a player's trainer call",failure);
            }
        }
    }
    /**
     * Returns false for native contacts and for external rings still valid under the current rules
     * and epoch. Otherwise it removes the ring and its event, saves, refreshes the client and
     * returns true.
     */
    private static boolean cancelExternalRing(ServerPlayer player,PhoneBook book,Ring ring){
        PhoneDirectory directory=PhoneDirectory.get(player.getServer());
        JsonObject row=directory.row(ring.contact);
        if(!ExternalPhoneTrainers.isExternal(row)){return false;}
        PhoneTrainerPolicies policies=directory.policies();
        JsonObject event=new JsonObject();
        event.addProperty("reason",ring.reason);
        event.addProperty("epoch",ring.epoch);
        if(ExternalPhoneTrainers.canReceive(row)
            &&PhoneTrainerCalls.valid(book,book.contact(ring.contact),policies.resolved(ring.contact,row),event,policies.incomingEpoch())){
            return false;
        }
        RINGS.remove(player.getUUID());
        consume(book,ring.event);
        PhoneTrainerCalls.finish(book,ring.contact,ring.reason);
        JsonObject contact=book.contact(ring.contact);
        // If the cancelled ring was the current rematch notice in the current epoch, noticeFor is
        // cleared so queueRematch() can queue the same notice again later.
        if(ring.epoch==policies.incomingEpoch()&&contact!=null
            &&ring.event.equals(rematchEventId(ring.contact,PhoneProfile.text(contact,"lastBattleId")))){
            contact.remove("noticeFor");
        }
        save(player,book); send(player,false,"");
        return true;
    }
    /**
     * Ends a ring with the given result and logs it; only "declined" sends a client cue, so a
     * missed call refreshes silently.
     */
    private static void endRing(ServerPlayer p,PhoneBook b,Ring ring,String result){
        RINGS.remove(p.getUUID());consume(b,ring.event);JsonObject row=remembered(p,ring.contact);PhoneTrainerCalls.finish(b,ring.contact,ring.reason);b.log(ring.event,ring.contact,row==null?"":PhoneProfile.text(row,"name"),"in",result,ring.reason,now(p));save(p,b);send(p,false,"","declined".equals(result)?"declined":"");
    }
    private static void dial(ServerPlayer p,PhoneBook b,String id,String topic){
        // Dialling needs an existing contact, a non-busy player and no ringing call.
        if(b.contact(id)==null||busy(p)||RINGS.containsKey(p.getUUID())){return;}
        long clock=now(p);
        // Attempts within 20 ticks of the last one are ignored; the default of -100 lets the first
        // dial through, and the time is stored before the availability check, so refused attempts
        // also count.
        if(clock-LAST_DIAL.getOrDefault(p.getUUID(),-100L)<20L){return;}
        LAST_DIAL.put(p.getUUID(),clock);
        JsonObject row=remembered(p,id); if(row==null||!PhoneProfile.flag(PhoneProfile.object(row,"profile"),"enabled",false)){error(p,"unavailable");return;}
        boolean external=ExternalPhoneTrainers.isExternal(row);
        // External trainers always answer; native NPCs answer only within their profile hours,
        // judged by overworld day time.
        boolean answers=external||PhoneProfile.withinHours(PhoneProfile.object(row,"profile"),p.getServer().overworld().getDayTime());
        b.log(UUID.randomUUID().toString(),id,PhoneProfile.text(row,"name"),"out",answers?"answered":"unanswered",topic,clock);save(p,b);
        // Answered external calls use the "outgoing" topic, native ones keep the requested topic.
        if(answers){start(p,id,external?"outgoing":topic);}else {send(p,false,"no_answer");}
    }
    private static PhoneConversation conversation(JsonObject profile,String topic)throws IOException{
        String field=switch(topic){case"outgoing"->"outgoingCall";case"first"->"firstCall";default->PhoneProfile.callField(topic);};
        String path=PhoneProfile.text(profile,field);
        if("@default".equals(path)){return null;}
        if(!path.isBlank()){return PhoneDialogueDocument.parse(ServerJsonStorage.load("cobble_npc_phone_dialogue",PhoneProfile.path(path))).conversation();}
        if("first".equals(topic)||"outgoing".equals(topic)){return null;}
        String legacy=PhoneProfile.text(profile,PhoneProfile.legacyField(topic));
        return legacy.isBlank()?null:PhoneConversation.parse(ServerJsonStorage.load("dialogue_set",PhoneProfile.path(legacy)));
    }
    /**
     * Without a dialogue document, general and outgoing calls open on the built-in "menu" node,
     * and any other topic opens on a node named after the topic.
     */
    private static void start(ServerPlayer p,String id,String topic){JsonObject row=remembered(p,id);if(row==null){return;}Call call=new Call(id,now(p));call.topic=topic;call.conversation=callDialogue(p,id,row,topic);call.node=call.conversation==null?("general".equals(topic)||"outgoing".equals(topic)?"menu":topic):call.conversation.start();CALLS.put(p.getUUID(),call);send(p,true,"");}
    private static PhoneConversation callDialogue(ServerPlayer player,String id,JsonObject row,String topic){
        boolean external=ExternalPhoneTrainers.isExternal(row);
        // External trainers read dialogue paths from their resolved policy; native ones read them
        // from the profile in their row.
        JsonObject profile=external?PhoneDirectory.get(player.getServer()).policies().resolved(id,row):PhoneProfile.object(row,"profile");
        // A dialogue that fails to load is logged and the call falls back to the built-in menu.
        try{return conversation(profile,topic);}catch(IOException|RuntimeException|LinkageError unavailable){
            CobbleNpcMod.LOGGER.debug("Could not load the {} Cobblephone dialogue",topic,unavailable);
        }
        return null;
    }
    /**
     * Applies a call choice. The token, the caller's current node and an unexpired call must all
     * match, so stale or doubled clicks are ignored; the index is clamped to -1..8. In the
     * built-in menu 0 to 3 mean chat, rematch, hint and end, and picking rematch switches to the
     * rematch dialogue when one loads; on other built-in nodes 0 goes back and 1 ends. A dialogue
     * choice with a blank target ends the call.
     */
    private static void choose(ServerPlayer p,PhoneNetworking.Request r){Call call=CALLS.get(p.getUUID());if(call==null||!call.token.equals(r.token())||busy(p)||call.until<now(p)){return;}JsonObject value=JsonParser.parseString(r.value()).getAsJsonObject();if(!call.node.equals(PhoneProfile.text(value,"node"))){return;}int index=PhoneProfile.number(value,"index",-1,-1,8);call.until=now(p)+2400L;if(call.conversation!=null){PhoneConversation.Node node=call.conversation.node(call.node);if(index<0||index>=node.choices().size()){return;}String target=node.choices().get(index).target();if(target.isBlank()){CALLS.remove(p.getUUID());}else {call.node=target;}send(p,false,"");return;}if("menu".equals(call.node)){if(index<0||index>3){return;}if(index==3){CALLS.remove(p.getUUID());}else {call.node=List.of("chat","rematch","hint").get(index);if(index==1){JsonObject row=remembered(p,call.contact);PhoneConversation doc=callDialogue(p,call.contact,row,"rematch");if(doc!=null){call.conversation=doc;call.node=doc.start();}}}}else if(index==0){call.node="menu";}else if(index==1){CALLS.remove(p.getUUID());}else {return;}send(p,false,"");}
    /**
     * Builds the client view of one contact; player contacts only expose id, name and favorite,
     * while trainer contacts add battle record, rematch status and profile text.
     */
    private static JsonObject publicContact(ServerPlayer p,String id,JsonObject row,JsonObject saved,PhoneBook b,boolean detail){
        if(PhoneProfile.flag(saved,"player",false)){JsonObject out=new JsonObject();out.addProperty("id",id);out.addProperty("name",PhoneProfile.text(saved,"name"));out.addProperty("player",true);out.addProperty("favorite",PhoneProfile.flag(saved,"favorite",false));return out;}
        // An external trainer with no stored preview gets its portrait refreshed only for detail
        // views.
        if(detail&&ExternalPhoneTrainers.isExternal(row)&&!row.has("preview")){row=ExternalPhoneTrainers.refreshPortrait(p,id,row);}
        JsonObject out=new JsonObject();out.addProperty("id",id);out.addProperty("name",row==null?PhoneProfile.text(saved,"name"):PhoneProfile.text(row,"name"));
        // Counters are clamped to 0..Integer.MAX_VALUE and default to 0 when missing.
        out.addProperty("favorite",PhoneProfile.flag(saved,"favorite",false));out.addProperty("wins",PhoneProfile.number(saved,"wins",0,0,Integer.MAX_VALUE));out.addProperty("losses",PhoneProfile.number(saved,"losses",0,0,Integer.MAX_VALUE));out.addProperty("lastResult",PhoneProfile.text(saved,"lastResult"));out.addProperty("lastBattleAt",PhoneProfile.time(saved,"lastBattleAt"));
        RematchStatus rematch=rematchStatus(p,id,row,b);out.addProperty("availability",rematch.availability());out.addProperty("remaining",rematch.remaining());
        if(row!=null){
            JsonObject profile=PhoneProfile.object(row,"profile");
            for(String field:List.of("title","description","region","meeting")){out.addProperty(field,PhoneProfile.text(profile,field));}
            // The party is sent only if the row holds one and the profile still allows a public
            // party.
            if(row.has("party")&&PhoneProfile.flag(profile,"publicParty",false)){out.add("party",row.get("party"));}
            if(detail){
                out.add("descriptionStyles",EditorStyledText.read(profile,"descriptionStyles"));
                if(row.has("preview")){out.add("preview",row.get("preview"));}
                if(row.has("modelSettings")){out.add("modelSettings",row.get("modelSettings"));}
            }
        }
        return out;
    }
    /**
     * Builds the call screen. A dialogue node supplies its own text and choices; otherwise a
     * translated line is chosen from the node, with the rematch node becoming "rematch_" plus the
     * availability word.
     */
    private static JsonObject callView(ServerPlayer p,Call call,PhoneBook b){JsonObject row=remembered(p,call.contact);JsonObject profile=PhoneProfile.object(row,"profile");JsonObject out=new JsonObject();out.addProperty("token",call.token);out.addProperty("contact",call.contact);out.addProperty("node",call.node);JsonArray choices=new JsonArray();
        if(call.conversation!=null){PhoneConversation.Node node=call.conversation.node(call.node);out.addProperty(node.translated()?"textKey":"text",node.text());out.add("textStyles",node.styles());for(PhoneConversation.Choice c:node.choices()){JsonObject choice=new JsonObject();choice.addProperty(c.translated()?"key":"text",c.label());choice.add("textStyles",c.styles());choices.add(choice);}}else {
            RematchStatus rematch=rematchStatus(p,call.contact,row,b);String line="rematch".equals(call.node)?"rematch_"+rematch.availability():call.node;
            // The meeting place falls back to the region; an external trainer with neither gets
            // "_external" variants of the hint and the ready or check rematch lines.
            String meeting=PhoneProfile.text(profile,"meeting");if(meeting.isBlank()){meeting=PhoneProfile.text(profile,"region");}
            if(meeting.isBlank()&&ExternalPhoneTrainers.isExternal(row)&&("hint".equals(line)||"rematch_ready".equals(line)||"rematch_check".equals(line))){line=line+"_external";}
            // The third argument is remaining cooldown in whole seconds, rounded up: 21 ticks
            // gives (21+19)/20 = 2, and 0 ticks gives 0.
            out.addProperty("textKey","phone.cobble_npc.call."+line);JsonArray args=new JsonArray();args.add(PhoneProfile.text(row,"name"));args.add(meeting);args.add((rematch.remaining()+19L)/20L);out.add("args",args);
            for(String key:"menu".equals(call.node)?List.of("chat","rematch","hint","end"):List.of("back","end")){JsonObject c=new JsonObject();c.addProperty("key","phone.cobble_npc.choice."+key);choices.add(c);}}
        out.add("choices",choices);
        if(row!=null&&b.contact(call.contact)!=null){out.add("trainer",publicContact(p,call.contact,row,b.contact(call.contact),b,true));}
        return out;}
    /**
     * Sends state with no cue.
     */
    static void send(ServerPlayer p,boolean open,String error){send(p,open,error,"");}
    /**
     * Rebuilds and sends the whole phone state: contacts, copies of logs and settings, and any
     * call, offer or ring.
     */
    static void send(ServerPlayer p,boolean open,String error,String cue){
        PhoneBook b=book(p);JsonObject state=new JsonObject();state.addProperty("kind","phone");state.addProperty("open",open);state.addProperty("error",error);state.addProperty("clock",now(p));state.add("appearance",PhoneUiPolicy.get(p.getServer()).snapshot());if(!cue.isEmpty()){state.addProperty("cue",cue);}
        JsonArray contacts=new JsonArray();for(Map.Entry<String,com.google.gson.JsonElement> e:b.contacts().entrySet()){contacts.add(publicContact(p,e.getKey(),PhoneDirectory.get(p.getServer()).row(e.getKey()),e.getValue().getAsJsonObject(),b,false));}state.add("contacts",contacts);state.add("logs",b.logs().deepCopy());state.add("settings",b.settings().deepCopy());
        // A call whose contact row is gone or disabled is dropped here instead of being shown.
        Call call=CALLS.get(p.getUUID());if(call!=null){JsonObject row=remembered(p,call.contact);if(row==null||!PhoneProfile.flag(PhoneProfile.object(row,"profile"),"enabled",false)){CALLS.remove(p.getUUID());}else {state.add("call",callView(p,call,b));}}
        // An expired offer is not shown but stays in OFFERS until tickPlayer() removes it.
        Offer offer=OFFERS.get(p.getUUID());if(offer!=null&&offer.until>=now(p)){JsonObject o=new JsonObject();o.addProperty("token",offer.token);JsonObject row=remembered(p,offer.contact);String name=PhoneProfile.text(row,"name");o.addProperty("name",name);
            // Custom texts come from the external trainer's rules; only offerText gets the
            // {trainer} substitution.
            if(offer.trainer!=null&&row!=null){JsonObject rules=PhoneDirectory.get(p.getServer()).policies().resolved(offer.contact,row);for(String key:List.of("offerText","acceptText","declineText")){String custom=PhoneProfile.text(rules,key);if(!custom.isBlank()){o.addProperty(key,key.equals("offerText")?custom.replace("{trainer}",name):custom);}}}
            state.add("offer",o);}
        // A pending player-to-player offer is shown only when no trainer offer, call or ring is
        // already on screen.
        if(!state.has("offer")&&!state.has("call")&&!RINGS.containsKey(p.getUUID())){JsonObject playerOffer=PhonePlayerContacts.offerView(p);if(playerOffer!=null){state.add("offer",playerOffer);}}
        Ring ring=RINGS.get(p.getUUID());if(ring!=null){JsonObject r=new JsonObject();r.addProperty("token",ring.token);r.addProperty("contact",ring.contact);r.addProperty("reason",ring.reason);r.addProperty("until",ring.until);JsonObject row=PhoneDirectory.get(p.getServer()).row(ring.contact);r.addProperty("name",row==null?"":PhoneProfile.text(row,"name"));state.add("ring",r);}
        PhoneNetworking.send(p,state.toString());
    }
    static void error(ServerPlayer p,String key){send(p,false,key);}
    /**
     * Sends the detail view only for an existing contact of a player who holds a phone.
     */
    public static void detail(ServerPlayer p,String id){PhoneBook b=book(p);if(!PhoneItems.owns(p)||b.contact(id)==null){return;}JsonObject state=new JsonObject();state.addProperty("kind","detail");state.add("trainer",publicContact(p,id,remembered(p,id),b.contact(id),b,true));PhoneNetworking.send(p,state.toString());}
    /**
     * Builds the rematch event id from the contact and notice, so tickPlayer() and
     * cancelExternalRing() can tell whether a queued rematch still matches the latest notice.
     */
    private static String rematchEventId(String contact,String notice){return"rematch:"+contact+":"+notice;}
    /**
     * Queues at most one rematch notice per cooldown or per battle. It needs rematchCalls (default
     * on), a reached ready tick and a "ready" status. External trainers key the notice on
     * lastBattleId; native ones key it on the ready tick and need at least one battle or clear.
     */
    private static boolean queueRematch(ServerPlayer player,String id,JsonObject row,JsonObject saved,PhoneBook book,long time,JsonObject profile,long epoch){
        if(!PhoneProfile.flag(profile,"rematchCalls",true)){return false;}
        long ready=PhoneProfile.flag(row,"sharedCooldown",false)?PhoneProfile.time(row,"sharedUntil"):PhoneProfile.time(saved,"readyAt");
        // A ready tick of 0 means no cooldown was ever recorded, so no notice is sent.
        if(ready<=0L||time<ready){return false;}
        String notice;
        if(ExternalPhoneTrainers.isExternal(row)){
            notice=PhoneProfile.text(saved,"lastBattleId");
            if(notice.isBlank()){return false;}
        }else if(PhoneProfile.time(saved,"lastBattleAt")==0L&&CobbleTrainerProgressStore.get(player,UUID.fromString(id)).clearCount()==0){
            return false;
        }else {notice=Long.toString(ready);}
        if(notice.equals(PhoneProfile.text(saved,"noticeFor"))||!"ready".equals(rematchStatus(player,id,row,book).availability())){return false;}
        if(!book.enqueue(id,"rematch",rematchEventId(id,notice),time,epoch)){return false;}
        // noticeFor is set only after enqueue() succeeds, so a refused enqueue is tried again next
        // second.
        saved.addProperty("noticeFor",notice);
        return true;
    }
    public static void tick(MinecraftServer server){
        // Runs once per second (every 20 ticks).
        if(server.getTickCount()%20!=0){return;}
        // Iterates a snapshot of the set; removed entities are skipped, and native external
        // trainers are handed to ExternalPhoneTrainers instead of observe().
        for(LivingEntity npc:List.copyOf(OBSERVE)){
            try{if(npc.isRemoved()){continue;}if(ExternalPhoneTrainers.isNative(npc)){ExternalPhoneTrainers.nativeLoaded(npc);continue;}observe(npc);}
            catch(RuntimeException|LinkageError failure){CobbleNpcMod.LOGGER.debug("Could not observe a Cobblephone contact",failure);}
        }
        // Cleared after the pass, so an entity is observed again only after it is reported as
        // loaded again.
        OBSERVE.clear();
        PhoneDirectory directory=PhoneDirectory.get(server);
        for(ServerPlayer player:server.getPlayerList().getPlayers()){
            // Each player is updated in their own try, so one broken book does not stop the
            // others.
            try{tickPlayer(player,directory);}
            catch(RuntimeException|LinkageError failure){
                CobbleNpcMod.LOGGER.debug("Could not update a player's Cobblephone",failure);
            }
        }
    }
    /**
     * Per-second update for one player, in this order: offers, calls, an active ring, queuing new
     * events, then ringing. While a ring exists nothing new is queued or rung.
     */
    private static void tickPlayer(ServerPlayer player,PhoneDirectory directory){
        if(!PhoneItems.owns(player)||!player.isAlive()){disconnect(player);return;}
        UUID owner=player.getUUID(); PhoneBook b=book(player); long time=now(player); boolean battleBusy=busy(player);
        // Client-reported busy delays offers and rings but does not end an active call; only
        // server-side busy does that.
        boolean busy=battleBusy||CLIENT_BUSY.getOrDefault(owner,0L)>time;
        // An expired offer is removed and the screen refreshed; a hidden one is marked shown and
        // opened once the player is free.
        Offer offer=OFFERS.get(owner);if(offer!=null){if(offer.until<time){OFFERS.remove(owner);send(player,false,"");}else if(!offer.shown&&!busy){OFFERS.put(owner,new Offer(offer.token,offer.contact,offer.until,true,offer.trainer));send(player,true,"");}}
        Call active=CALLS.get(owner);if(active!=null&&(active.until<time||battleBusy)){CALLS.remove(owner);send(player,false,"");}
        Ring ringing=RINGS.get(owner);if(ringing!=null){
            if(cancelExternalRing(player,b,ringing)){return;}
            // A busy player's ring is dropped without using up its pending event and next calls
            // wait 20 ticks, so the same event can ring again once the player is free.
            if(busy){RINGS.remove(owner);b.nextCallAt(time+20L);save(player,b);send(player,false,"");}
            else if(time>=ringing.until){endRing(player,b,ringing,"missed");}
            return;
        }
        PhoneTrainerPolicies policies=directory.policies();
        long epoch=policies.incomingEpoch();
        Map<String,JsonObject> rules=new HashMap<>();
        boolean changed=false;
        for(Map.Entry<String,com.google.gson.JsonElement> entry:b.contacts().entrySet()){
            // Player contacts and disabled trainers are skipped; external trainers go through
            // PhoneTrainerCalls with their resolved policy.
            String id=entry.getKey();if(b.isPlayerContact(id)){continue;}JsonObject row=directory.row(id);JsonObject contact=entry.getValue().getAsJsonObject();JsonObject profile=PhoneProfile.object(row,"profile");
            if(!PhoneProfile.flag(profile,"enabled",false)){continue;}
            if(ExternalPhoneTrainers.isExternal(row)){
                JsonObject effective=policies.resolved(id,row);
                // The resolved policy is changed only in this local copy, turning incoming calls
                // off for trainers that cannot receive them.
                if(!ExternalPhoneTrainers.canReceive(row)){effective.addProperty("incoming",false);}
                rules.put(id,effective);
                changed|=PhoneTrainerCalls.tick(b,id,contact,effective,time,epoch);
                if(PhoneTrainerCalls.allowed(b,effective,"rematch")){changed|=queueRematch(player,id,row,contact,b,time,effective,epoch);}
                continue;
            }
            changed|=queueRematch(player,id,row,contact,b,time,profile,0L);
            // Casual calls need both the profile flag and the player's casual setting. The next
            // time is interval seconds × 20 ticks, e.g. 600 s gives 12000 ticks, with the interval
            // clamped to 30..86400. The event is queued only if the contact was registered more
            // than 1200 ticks ago, but the next time still advances.
            if(PhoneProfile.flag(profile,"casualCalls",false)&&PhoneProfile.flag(b.settings(),"casual",false)&&time>=PhoneProfile.time(contact,"nextCasualAt")){long next=time+20L*PhoneProfile.number(profile,"intervalSeconds",600,30,86400);contact.addProperty("nextCasualAt",next);changed=true;if(PhoneProfile.time(contact,"registeredAt")+1200L<time){b.enqueue(id,"general",UUID.randomUUID().toString(),time);}}
        }
        // Ringing needs no busy mark, call or offer and a passed nextCallAt; pending events are
        // still checked and pruned when ringing is blocked.
        boolean canRing=!busy&&!CALLS.containsKey(owner)&&!OFFERS.containsKey(owner)&&time>=b.nextCallAt();long day=player.getServer().overworld().getDayTime();
        for(int i=0;i<b.pending().size();){
            JsonObject event=b.pending().get(i).getAsJsonObject();
            String id=PhoneProfile.text(event,"contact");
            String reason=PhoneProfile.text(event,"reason");
            String eventId=PhoneProfile.text(event,"id");
            JsonObject row=directory.row(id);JsonObject contact=b.contact(id);JsonObject profile=PhoneProfile.object(row,"profile");
            JsonObject external=rules.get(id);
            boolean valid=contact!=null&&PhoneProfile.flag(profile,"enabled",false);
            // External events must pass PhoneTrainerCalls.valid(); a rematch event also has to
            // match the latest battle's event id.
            if(valid&&external!=null){
                valid=PhoneTrainerCalls.valid(b,contact,external,event,epoch);
                if("rematch".equals(reason)){
                    boolean current=rematchEventId(id,PhoneProfile.text(contact,"lastBattleId")).equals(eventId);
                    valid&=current;
                    // A rematch that could ring now but whose trainer is no longer "ready" is
                    // dropped and its noticeFor cleared, so a later ready state can notify again.
                    if(valid&&canRing&&PhoneProfile.withinHours(external,day)&&!"ready".equals(rematchStatus(player,id,row,b).availability())){contact.remove("noticeFor");valid=false;}
                }
            }
            // Invalid events are removed without advancing i, so the next event moves into the
            // same index.
            if(!valid){b.pending().remove(i);changed=true;continue;}
            JsonObject timing=external==null?profile:external;
            // The first valid event inside the contact's hours rings for 400 ticks (20 seconds)
            // and pushes nextCallAt out by the contact's interval; events outside their hours stay
            // queued for a later pass.
            if(canRing&&PhoneProfile.withinHours(timing,day)){RINGS.put(owner,new Ring(UUID.randomUUID().toString(),eventId,id,reason,time+400L,external==null?0L:epoch));b.nextCallAt(time+20L*PhoneProfile.number(timing,"intervalSeconds",600,30,86400));save(player,b);send(player,false,"");return;}
            i++;
        }
        if(changed){save(player,b);}
    }
    private static void appearance(ServerPlayer p,PhoneNetworking.Request r){
        // Permission level 2 decides whether saving is allowed; the flag is passed to the policy,
        // whose SecurityException is reported as "permission".
        boolean allowed=p.hasPermissions(2);String error="";PhoneUiPolicy policy=PhoneUiPolicy.get(p.getServer());
        // Unknown skin actions get no reply at all; skin_get and skin_save always reply with the
        // current appearance snapshot.
        try{if("skin_save".equals(r.action())){policy.set(JsonParser.parseString(r.value()).getAsJsonObject(),allowed);}else if(!"skin_get".equals(r.action())){return;}}
        catch(SecurityException denied){error="permission";}catch(RuntimeException invalid){error="invalid";}
        JsonObject state=new JsonObject();state.addProperty("kind","skin");state.addProperty("token",r.token());state.addProperty("canConfigure",allowed);state.addProperty("canManageTrainers",PhoneTrainerAdmin.canManage(p));state.addProperty("error",error);state.add("appearance",policy.snapshot());PhoneNetworking.send(p,state.toString());
    }
    /**
     * Handles phone editor requests for an NPC the player targets by network entity id. Every
     * refusal throws, so handle() replies with a generic editor error.
     */
    private static void editor(ServerPlayer p,PhoneNetworking.Request r){
        if(!CobbleNpcPermissions.canEdit(p)){throw new IllegalArgumentException("permission");}
        int entityId=Integer.parseInt(r.contact());Entity entity=p.level().getEntity(entityId);
        // The NPC must be alive and within 8 blocks, since 64 is the squared distance.
        if(!(entity instanceof LivingEntity npc)||!npc.isAlive()||p.distanceToSqr(npc)>64.0){throw new IllegalArgumentException("npc_unavailable");}
        ExternalPhoneTrainers.Contact rct=ExternalPhoneTrainers.radicalContact(npc);
        if(rct==null&&!CobbleNpcActorData.isNpc(npc)){throw new IllegalArgumentException("npc_unavailable");}
        if("editor_list".equals(r.action())){
            // Returns at most 512 dialogue file paths.
            JsonObject out=new JsonObject();out.addProperty("kind","files");out.addProperty("token",r.token());out.addProperty("entityId",entityId);JsonArray paths=new JsonArray();ServerJsonStorage.list("cobble_npc_phone_dialogue").stream().limit(512).forEach(paths::add);out.add("paths",paths);PhoneNetworking.send(p,out.toString());return;
        }
        if(rct!=null){editRct(p,r,entityId,rct);return;}
        if("editor_save".equals(r.action())){
            JsonObject input=JsonParser.parseString(r.value()).getAsJsonObject();
            // The numeric fields must parse as whole numbers before the profile is parsed.
            for(String numeric:List.of("intervalSeconds","startTime","endTime")){try{Integer.parseInt(PhoneProfile.text(input,numeric));}catch(NumberFormatException bad){throw new IllegalArgumentException("invalid_number");}}
            JsonObject profile=PhoneProfile.parse(r.value());
            // Each of the three topics must load its dialogue file, so a profile pointing at a
            // missing file is never stored.
            for(String topic:List.of("general","rematch","story")){try{conversation(profile,topic);}catch(IOException invalid){throw new IllegalArgumentException("dialogue_missing");}}
            // Stores the profile on the NPC, marks and syncs its actor data, then refreshes its
            // directory row at once instead of waiting for tick().
            CobbleNpcActorData.extra(npc).putString("CobbleNpcPhoneProfile",profile.toString());CobbleNpcActorData.touch(npc);CobbleNpcActorData.sync(npc);observe(npc);
        }
        // Any editor action other than list or save, such as editor_get, simply returns the
        // current profile.
        JsonObject out=new JsonObject();out.addProperty("kind","editor");out.addProperty("token",r.token());out.addProperty("entityId",entityId);out.add("profile",profile(npc));out.addProperty("saved","editor_save".equals(r.action()));PhoneNetworking.send(p,out.toString());
    }
    /**
     * Edits the phone preferences of an external trainer, which live in the directory row rather
     * than on the entity.
     */
    private static void editRct(ServerPlayer player,PhoneNetworking.Request request,int entityId,ExternalPhoneTrainers.Contact trainer){
        if(!player.canInteractWithEntity(trainer.entity(),0.0)){throw new IllegalArgumentException("npc_unavailable");}
        PhoneDirectory directory=PhoneDirectory.get(player.getServer());
        boolean save="editor_save".equals(request.action());
        if(!save&&!"editor_get".equals(request.action())){throw new IllegalArgumentException("invalid");}
        JsonObject preferences=PhoneProfile.rctPreferences(PhoneProfile.object(directory.row(trainer.id()),"profile"));
        if(save){
            // Submissions longer than 8192 characters are refused before parsing.
            if(request.value().length()>8192){throw new IllegalArgumentException("profile_too_large");}
            JsonObject submitted=JsonParser.parseString(request.value()).getAsJsonObject();
            // The client must send back the revision it was given; if the stored preferences have
            // changed since, the save is refused.
            if(!rctProfileRevision(trainer.id(),preferences).equals(PhoneProfile.text(submitted,"rctRevision"))){throw new IllegalArgumentException("rct_profile_changed");}
            preferences=PhoneProfile.rctPreferences(submitted);
            for(String topic:List.of("general","rematch","story")){
                try{conversation(preferences,topic);}catch(IOException invalid){throw new IllegalArgumentException("dialogue_missing",invalid);}
            }
            trainer.observe(directory,preferences);
            // trainer.observe() is expected to store the new preferences; if the row's profile
            // differs afterwards, the save is reported as directory_full.
            if(!preferences.equals(PhoneProfile.object(directory.row(trainer.id()),"profile"))){throw new IllegalArgumentException("directory_full");}
        }
        JsonObject state=new JsonObject();state.addProperty("kind","editor");state.addProperty("token",request.token());
        state.addProperty("entityId",entityId);state.addProperty("saved",save);state.add("profile",preferences);
        JsonObject info=ExternalPhoneTrainers.editorInfo(player,trainer);info.addProperty("policyId",trainer.id());info.addProperty("revision",rctProfileRevision(trainer.id(),preferences));
        state.add("rct",info);
        PhoneNetworking.send(player,state.toString());
    }

    // Content-derived revision so a save made against a stale profile can be rejected.
    private static String rctProfileRevision(String contact,JsonObject preferences){
        // A name-based UUID of the contact id plus the preferences' JSON text, so any change in
        // that text gives a different revision.
        return UUID.nameUUIDFromBytes((contact+preferences).getBytes(StandardCharsets.UTF_8)).toString();
    }
    /**
     * Drops every transient phone state for the player, player-to-player state included; the saved
     * book is kept.
     */
    public static void disconnect(ServerPlayer p){UUID id=p.getUUID();OFFERS.remove(id);RINGS.remove(id);CALLS.remove(id);CLIENT_BUSY.remove(id);LAST_DIAL.remove(id);PhonePlayerContacts.disconnect(id);}
    /**
     * Resets all shared in-memory state, including the observe queue and the external trainer
     * caches.
     */
    public static void clear(){OFFERS.clear();RINGS.clear();CALLS.clear();CLIENT_BUSY.clear();LAST_DIAL.clear();OBSERVE.clear();PhonePlayerContacts.clear();ExternalPhoneTrainers.clear();}
    /**
     * Copies the saved book to the replacement player entity only if the old one had one stored,
     * then clears the old entity's transient state.
     */
    public static void copy(ServerPlayer before,ServerPlayer after){if(DochiPersistentData.get(before).contains(BOOK)){save(after,book(before));}disconnect(before);}
    private PhoneService(){}
}
