package net.pelrevel.dce.core.quest;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

final class QuestItemService {
    private QuestItemService() {
    }

    /**
     * Only a namespace:path id of lowercase letters, digits and _.- (plus / in the path) is looked
     * up; null, blank or malformed ids and lookup exceptions all yield null.
     */
    static class_1792 item(String id) { String clean=id==null?"":id.trim(); if(!clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return null; try { return class_7923.field_41178.method_10223(class_2960.method_60654(clean)); } catch(RuntimeException ignored){ return null; } }
    /**
     * Prefers the source's item, then the target's item, then the target's id; the first non-blank
     * one wins, trimmed.
     */
    static String itemId(QuestDefinition.Objective objective){ if(objective==null) return ""; return firstNonBlank(QuestJson.string(objective.source(),"item",""),QuestJson.string(objective.target(),"item",""),QuestJson.string(objective.target(),"id","")); }
    static int count(class_3222 player,String itemId){ class_1792 item=item(itemId); if(player==null||item==null) return 0; int count=0; class_1661 inventory=player.method_31548(); count+=count(inventory.field_7547,item); count+=count(inventory.field_7544,item); count+=count(inventory.field_7548,item); return count; }
    /**
     * The total is checked before anything is removed, so an inventory holding too few is never
     * partly consumed.
     */
    static boolean take(class_3222 player,String itemId,int amount){ class_1792 item=item(itemId); if(player==null||item==null||amount<=0||count(player,itemId)<amount) return false; int remaining=amount; class_1661 inventory=player.method_31548(); remaining=take(inventory.field_7547,item,remaining); remaining=take(inventory.field_7544,item,remaining); remaining=take(inventory.field_7548,item,remaining); inventory.method_5431(); return remaining==0; }
    // Gives the items in stacks of at most the max stack size; whatever does not fit is dropped at the player.
    static boolean give(class_3222 player,String itemId,int amount){ class_1792 item=item(itemId); if(player==null||item==null||amount<=0) return false; int max=Math.max(1,new class_1799(item).method_7914()); for(int remaining=amount,size;remaining>0;remaining-=size){ size=Math.min(max,remaining); class_1799 stack=new class_1799(item,size); if(!player.method_31548().method_7394(stack)&&!stack.method_7960()) player.method_7328(stack,false); } return true; }
    /**
     * Sums stack counts per item id across all three stack lists; the map keeps first-seen order.
     */
    static Map<String,Integer> snapshot(class_3222 player){ Map<String,Integer> out=new LinkedHashMap<String,Integer>(); if(player==null) return out; class_1661 inventory=player.method_31548(); collect(out,inventory.field_7547); collect(out,inventory.field_7544); collect(out,inventory.field_7548); return out; }
    private static void collect(Map<String,Integer> out,Iterable<class_1799> stacks){ for(class_1799 stack:stacks) if(stack!=null&&!stack.method_7960()){ class_2960 id=class_7923.field_41178.method_10221(stack.method_7909()); if(id!=null) out.merge(id.toString(),stack.method_7947(),Integer::sum); } }
    private static int count(Iterable<class_1799> stacks,class_1792 item){ int count=0; for(class_1799 stack:stacks) if(stack!=null&&!stack.method_7960()&&stack.method_7909()==item) count+=stack.method_7947(); return count; }
    /**
     * Drains matching stacks in iteration order and returns the amount still owed, 0 when fully
     * taken.
     */
    private static int take(Iterable<class_1799> stacks,class_1792 item,int amount){ int remaining=amount; for(class_1799 stack:stacks){ if(remaining<=0) break; if(stack!=null&&!stack.method_7960()&&stack.method_7909()==item){ int remove=Math.min(stack.method_7947(),remaining); stack.method_7934(remove); remaining-=remove; } } return remaining; }
    private static String firstNonBlank(String... values){ for(String value:values) if(value!=null&&!value.isBlank()) return value.trim(); return ""; }
}
