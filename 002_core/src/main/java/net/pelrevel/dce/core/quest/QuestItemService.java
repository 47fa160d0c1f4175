/*
 * Resolves item id strings to registry items, then counts, removes, adds or tallies those items
 * across a player's main inventory, offhand and armor slots, always visiting them in that order.
 * An id that fails the pattern check or the lookup becomes null, and each public method then
 * returns 0 or false without touching the inventory. Removal first checks the player's total, so
 * it only changes the inventory when the whole amount is present.
 */
package net.pelrevel.dce.core.quest;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.BuiltInRegistries;

final class QuestItemService {
    private QuestItemService() {
    }

    /**
     * Only lowercase "namespace:path" ids pass the pattern: "minecraft:stone" is looked up, while
     * "Stone" or "stone" return null without any lookup. Parse or lookup exceptions also give
     * null.
     */
    static Item item(String id) { String clean=id==null?"":id.trim(); if(!clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return null; try { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(clean)); } catch(RuntimeException ignored){ return null; } }
    /**
     * The source's "item" wins, then the target's "item", then the target's "id". Blank values are
     * skipped, the chosen value is trimmed, and "" is returned when none is set.
     */
    static String itemId(QuestDefinition.Objective objective){ if(objective==null) return ""; return firstNonBlank(QuestJson.string(objective.source(),"item",""),QuestJson.string(objective.target(),"item",""),QuestJson.string(objective.target(),"id","")); }
    static int count(ServerPlayer player,String itemId){ Item item=item(itemId); if(player==null||item==null) return 0; int count=0; Inventory inventory=player.getInventory(); count+=count(inventory.items,item); count+=count(inventory.offhand,item); count+=count(inventory.armor,item); return count; }
    /**
     * Stacks are shrunk in place. The inventory is marked changed so the edit is picked up, and
     * the result is true when the loops used up the full amount.
     */
    static boolean take(ServerPlayer player,String itemId,int amount){ Item item=item(itemId); if(player==null||item==null||amount<=0||count(player,itemId)<amount) return false; int remaining=amount; Inventory inventory=player.getInventory(); remaining=take(inventory.items,item,remaining); remaining=take(inventory.offhand,item,remaining); remaining=take(inventory.armor,item,remaining); inventory.setChanged(); return remaining==0; }
    // Gives the items in stacks of at most the max stack size; whatever does not fit is dropped at the player.
    static boolean give(ServerPlayer player,String itemId,int amount){ Item item=item(itemId); if(player==null||item==null||amount<=0) return false; int max=Math.max(1,new ItemStack(item).getMaxStackSize()); for(int remaining=amount,size;remaining>0;remaining-=size){ size=Math.min(max,remaining); ItemStack stack=new ItemStack(item,size); if(!player.getInventory().add(stack)&&!stack.isEmpty()) player.drop(stack,false); } return true; }
    /**
     * Keys are registry id strings, kept in order of first appearance, with counts summed over all
     * stacks of the same item.
     */
    static Map<String,Integer> snapshot(ServerPlayer player){ Map<String,Integer> out=new LinkedHashMap<String,Integer>(); if(player==null) return out; Inventory inventory=player.getInventory(); collect(out,inventory.items); collect(out,inventory.offhand); collect(out,inventory.armor); return out; }
    /**
     * Duplicate items merge: stacks of 64 and 10 stone give a value of 74 under the stone's id.
     * Stacks whose item has no registry key are left out.
     */
    private static void collect(Map<String,Integer> out,Iterable<ItemStack> stacks){ for(ItemStack stack:stacks) if(stack!=null&&!stack.isEmpty()){ ResourceLocation id=BuiltInRegistries.ITEM.getKey(stack.getItem()); if(id!=null) out.merge(id.toString(),stack.getCount(),Integer::sum); } }
    /**
     * Matches by item identity only, so stacks with different components still count together.
     */
    private static int count(Iterable<ItemStack> stacks,Item item){ int count=0; for(ItemStack stack:stacks) if(stack!=null&&!stack.isEmpty()&&stack.getItem()==item) count+=stack.getCount(); return count; }
    /**
     * With amount 70 and stacks of 64 then 10, the first stack is emptied, the second shrinks by
     * 6, and 0 is returned. Any unmet rest is passed on to the next slot group.
     */
    private static int take(Iterable<ItemStack> stacks,Item item,int amount){ int remaining=amount; for(ItemStack stack:stacks){ if(remaining<=0) break; if(stack!=null&&!stack.isEmpty()&&stack.getItem()==item){ int remove=Math.min(stack.getCount(),remaining); stack.shrink(remove); remaining-=remove; } } return remaining; }
    /**
     * Null and whitespace-only values are skipped.
     */
    private static String firstNonBlank(String... values){ for(String value:values) if(value!=null&&!value.isBlank()) return value.trim(); return ""; }
}
