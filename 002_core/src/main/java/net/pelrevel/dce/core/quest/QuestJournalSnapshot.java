/*
 * Builds the JSON document a player's quest journal is drawn from: a schema version, the tracked
 * quest, a GUI layout and a list of quest entries. Each registered quest is placed by pack and
 * chapter, checked against its visibility rules and its player state, and has its nested
 * objectives flattened into a list with depth, progress and availability. Progress records whose
 * quest is no longer registered are added as minimal entries. The tracked quest id is then cleared
 * unless a published entry carries it. The layout comes from stored GUI files, with a fallback to
 * a built-in preset.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.layout.LayoutModeProfiles;
import net.pelrevel.dce.core.layout.LayoutPresetFactory;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.server.level.ServerPlayer;

public final class QuestJournalSnapshot {
    /**
     * HTML escaping is off, so characters such as < and & in titles and descriptions are written
     * as-is rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private QuestJournalSnapshot() { }
    /**
     * Hidden quests are skipped entirely. For quests whose details are hidden, the title becomes
     * "???", the description and styles are emptied, no objectives or rewards are added, and
     * redact runs last on the finished entry. A quest can only be accepted from the journal when
     * its state is AVAILABLE and the quest allows journal acceptance. A missing or non-object
     * progress record falls back to an empty object, so every leaf then reports progress 0.
     */
    public static String create(ServerPlayer player) { JsonObject root=new JsonObject(); root.addProperty("schemaVersion", 1); root.addProperty("trackedQuest", QuestProgressService.trackedQuest(player)); root.add("gui", loadRuntimeGui()); JsonObject playerData=QuestProgressService.playerSnapshot(player); JsonObject progressEntries=QuestJson.object(playerData,"quests"); JsonArray quests=new JsonArray(); Set<String> known=new HashSet<String>(); for(QuestDefinition quest:QuestRegistry.all()){ known.add(quest.fullId()); Placement placement=placement(quest); QuestState state=QuestProgressService.state(player,quest); JsonObject source=quest.source(); JsonObject visibility=QuestJson.object(source,"visibility"); if(!QuestJournalVisibility.visible(visibility,state)) continue; boolean hideDetails=QuestJournalVisibility.hideDetails(visibility,state); JsonObject entry=new JsonObject(); entry.addProperty("id",quest.fullId()); entry.addProperty("packId",quest.packId()); entry.addProperty("questId",quest.id()); entry.addProperty("packTitle",placement.packTitle()); entry.addProperty("chapterId",placement.chapterId()); entry.addProperty("chapterTitle",placement.chapterTitle()); entry.addProperty("packOrder",placement.packOrder()); entry.addProperty("chapterOrder",placement.chapterOrder()); entry.addProperty("questOrder",placement.questOrder()); entry.addProperty("title",hideDetails?"???":quest.title()); entry.addProperty("description",hideDetails?"":quest.description()); entry.add("descriptionStyles", hideDetails?new JsonArray():RichTextStyleSupport.normalize(QuestJson.array(source,"descriptionStyles"),quest.description().length())); entry.addProperty(TextBoxAlignment.key("description"),hideDetails?TextBoxAlignment.LEFT.serializedName():TextBoxAlignment.from(source,TextBoxAlignment.key("description"),TextBoxAlignment.LEFT).serializedName()); entry.addProperty("state",state.serialized()); entry.addProperty("startPolicy",quest.startPolicy()); entry.addProperty("canAcceptFromJournal",state==QuestState.AVAILABLE&&quest.acceptsJournal()); entry.addProperty("completionMode",quest.completionMode()); entry.addProperty("tracked",quest.fullId().equals(QuestProgressService.trackedQuest(player))); entry.addProperty("sourceMissing",false); JsonObject progress=progressEntries.has(quest.fullId())&&progressEntries.get(quest.fullId()).isJsonObject()?progressEntries.getAsJsonObject(quest.fullId()):new JsonObject(); JsonObject values=QuestJson.object(progress,"objectives"); JsonArray objectives=new JsonArray(); if(!hideDetails) addObjectives(quest.objectives(),values,objectives,0,false,false); entry.add("objectives",objectives); entry.add("rewards",rewards(quest,hideDetails)); if(hideDetails) QuestJournalVisibility.redact(entry); quests.add(entry); }
        // Progress entries whose quest definition is no longer registered are still listed.
        for(String id:progressEntries.keySet()) if(!known.contains(id)){ JsonObject progress=progressEntries.get(id).isJsonObject()?progressEntries.getAsJsonObject(id):new JsonObject(); JsonObject orphan=new JsonObject(); orphan.addProperty("id",id); orphan.addProperty("packId",""); orphan.addProperty("questId",id); orphan.addProperty("packTitle",""); orphan.addProperty("chapterId",""); orphan.addProperty("chapterTitle",""); orphan.addProperty("packOrder",Integer.MAX_VALUE); orphan.addProperty("chapterOrder",Integer.MAX_VALUE); orphan.addProperty("questOrder",Integer.MAX_VALUE); orphan.addProperty("title",id); orphan.addProperty("description",""); orphan.add("descriptionStyles",new JsonArray()); orphan.addProperty(TextBoxAlignment.key("description"),TextBoxAlignment.LEFT.serializedName()); orphan.addProperty("state",QuestJson.string(progress,"state","unknown")); orphan.addProperty("startPolicy","dialogue"); orphan.addProperty("canAcceptFromJournal",false); orphan.addProperty("completionMode","turn_in"); orphan.addProperty("tracked",id.equals(QuestProgressService.trackedQuest(player))); orphan.addProperty("sourceMissing",true); orphan.add("objectives",new JsonArray()); orphan.add("rewards",new JsonArray()); quests.add(orphan); }
        // Clear the tracked quest if it is not among the published entries.
        String tracked=QuestJson.string(root,"trackedQuest",""); boolean publishedTracked=false; for(JsonElement value:quests){ JsonObject entry=value.getAsJsonObject(); if(tracked.equals(QuestJson.string(entry,"id",""))&&QuestJson.bool(entry,"tracked",false)) publishedTracked=true; } if(!publishedTracked) root.addProperty("trackedQuest",""); root.add("quests",quests); return GSON.toJson(root);
    }
    /**
     * The chapter id comes from pack.questIndex[questId].chapter, and the matching chapter is
     * found by id in the chapters array. The quest's order is its position in that chapter's
     * quests list, compared by local id, and entries that are not strings are skipped by the
     * catch. The chapter's order defaults to its array index. For a chapter at index 2 with no
     * "order" field, holding this quest third, both chapterOrder and questOrder are 2. An unknown
     * pack gives all blanks and Integer.MAX_VALUE orders.
     */
    private static Placement placement(QuestDefinition quest){ QuestPackSnapshot snapshot=QuestRegistry.pack(quest.packId()).orElse(null); if(snapshot==null) return Placement.unknown(); JsonObject pack=snapshot.pack(); String packTitle=QuestJson.plainText(pack.get("title"),""); int packOrder=QuestJson.integer(pack,"order",0); String chapterId=QuestJson.string(QuestJson.object(QuestJson.object(pack,"questIndex"),quest.id()),"chapter",""); JsonArray chapters=QuestJson.array(pack,"chapters"); for(int chapterIndex=0;chapterIndex<chapters.size();chapterIndex++){ JsonElement element=chapters.get(chapterIndex); if(!element.isJsonObject()) continue; JsonObject chapter=element.getAsJsonObject(); if(chapterId.equals(QuestJson.string(chapter,"id",""))){ int questOrder=Integer.MAX_VALUE; JsonArray questIds=QuestJson.array(chapter,"quests"); for(int index=0;index<questIds.size();index++) try{ if(quest.id().equals(QuestJson.localId(questIds.get(index).getAsString()))){ questOrder=index; break; } }catch(RuntimeException ignored){}
                                                        // When no chapter matches, the pack title and order
                                                        // are kept while the chapter fields are blank and
                                                        // both inner orders are Integer.MAX_VALUE.
                                                        return new Placement(packTitle,chapterId,QuestJson.plainText(chapter.get("title"),""),packOrder,QuestJson.integer(chapter,"order",chapterIndex),questOrder); } } return new Placement(packTitle,"","",packOrder,Integer.MAX_VALUE,Integer.MAX_VALUE); }
    /**
     * Tries the configured file first, then the default file name unless it was already tried
     * (compared case-insensitively), then a preset layout built for the quest_journal GUI type.
     */
    private static JsonObject loadRuntimeGui(){ JsonObject defaults=EditorDefaultSettings.loadOrDefaults(); JsonObject questGui=EditorDefaultSettings.defaultQuestGui(defaults); String preferred=QuestJson.string(questGui,"guiJsonPath","default_quest_journal_gui.json"); JsonObject loaded=loadQuestGui(preferred); if(loaded!=null) return loaded; if(!"default_quest_journal_gui.json".equalsIgnoreCase(preferred)){ loaded=loadQuestGui("default_quest_journal_gui.json"); if(loaded!=null) return loaded; } return LayoutPresetFactory.preset(LayoutModeProfiles.forGuiType("quest_journal")); }
    /**
     * Only a JSON object whose guiType is exactly "quest_journal" is accepted. Read or parse
     * failures give null so the caller moves on to its next fallback, and the result is a deep
     * copy of the parsed tree.
     */
    private static JsonObject loadQuestGui(String path){ try{ JsonElement parsed=JsonParser.parseString(ServerJsonStorage.load("gui",path)); if(!parsed.isJsonObject()) return null; JsonObject root=parsed.getAsJsonObject(); if(!"quest_journal".equals(QuestJson.string(root,"guiType",""))) return null; return root.deepCopy(); }catch(IOException|RuntimeException ignored){ return null; } }
    /**
     * Writes a group row before its children, so the output is a flat pre-order list and depth
     * carries the nesting. Only non-optional children are counted as progress. The minimum needed
     * is 1 for "any" and requiredCount for "required_count"; any other mode needs all required
     * children, and the reported minimum is never below 1. In "sequence" mode, once a non-optional
     * child is incomplete, every later sibling and its subtree is marked unavailable. With
     * children A done, B open and C, only C is blocked. A blocked parent blocks all of its
     * descendants.
     */
    private static void addObjectives(QuestDefinition.Objective objective,JsonObject values,JsonArray out,int depth,boolean sequenceBlocked,boolean hideDetails){ if(objective.group()){ int complete=0; int min=0; int required=0; for(QuestDefinition.Objective child:objective.children()) if(!child.optional()){ required++; if(QuestProgressService.objectivesComplete(child,values)) complete++; } switch(objective.mode()){ case "any": min=1; break; case "required_count": min=objective.requiredCount(); break; default: min=required; break; } JsonObject group=new JsonObject(); group.addProperty("id",objective.id()); group.addProperty("kind","group"); group.addProperty("type",""); group.addProperty("mode",objective.mode()); group.addProperty("title",QuestJson.plainText(objective.source().get("title"),"")); group.addProperty("progress",complete); group.addProperty("required",Math.max(1,min)); group.addProperty("complete",QuestProgressService.objectivesComplete(objective,values)); group.addProperty("depth",depth); group.addProperty("available",!sequenceBlocked); group.addProperty("optional",objective.optional()); out.add(group); boolean waitingForSequenceChild=false; for(QuestDefinition.Objective child:objective.children()){ boolean childComplete=QuestProgressService.objectivesComplete(child,values); boolean childBlocked=sequenceBlocked||("sequence".equals(objective.mode())&&waitingForSequenceChild); addObjectives(child,values,out,depth+1,childBlocked,hideDetails); if("sequence".equals(objective.mode())&&!child.optional()&&!childComplete) waitingForSequenceChild=true; }
            return; }
        // Leaf progress is read from the objectives map by objective id, defaulting to 0, and the
        // leaf counts as complete once progress reaches required. The title falls back to the
        // objective id.
        JsonObject entry=new JsonObject(); long progress=QuestJson.longValue(values,objective.id(),0L); entry.addProperty("id",objective.id()); entry.addProperty("kind","leaf"); entry.addProperty("type",objective.type()); entry.addProperty("mode","leaf"); entry.addProperty("title",QuestJson.plainText(objective.source().get("title"),objective.id())); entry.addProperty("progress",progress); entry.addProperty("required",objective.required()); entry.addProperty("complete",progress>=objective.required()); entry.addProperty("depth",depth); entry.addProperty("available",!sequenceBlocked); entry.addProperty("optional",objective.optional());
        // The create method only reaches this with hideDetails false, so a target visual is added
        // whenever the objective has one.
        if(!hideDetails) { QuestObjectiveVisual visual=QuestObjectiveVisual.from(objective); if(visual.present()) entry.add("targetVisual",visual.toJson()); } out.add(entry); }
    /**
     * The value field depends on the reward type: the source's "item" for item rewards, its
     * "currency" for currency rewards, and "" for any other type. Hidden quests get an empty
     * array.
     */
    private static JsonArray rewards(QuestDefinition quest,boolean hidden){ JsonArray out=new JsonArray(); if(hidden) return out; for(QuestDefinition.Reward reward:quest.rewards()){ JsonObject entry=new JsonObject(); entry.addProperty("id",reward.id()); entry.addProperty("type",reward.type()); entry.addProperty("amount",reward.amount()); switch(reward.type()){ case "dochi_rpg_maker:item": entry.addProperty("value",QuestJson.string(reward.source(),"item","")); break; case "dochi_rpg_maker:currency": entry.addProperty("value",QuestJson.string(reward.source(),"currency","")); break; default: entry.addProperty("value",""); break; } out.add(entry); } return out; }
    /**
     * Integer.MAX_VALUE orders mark placements that could not be resolved, as used for
     * unregistered packs and for orphaned progress entries.
     */
    private record Placement(String packTitle,String chapterId,String chapterTitle,int packOrder,int chapterOrder,int questOrder){ private static Placement unknown(){ return new Placement("","","",Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE); } }
}
