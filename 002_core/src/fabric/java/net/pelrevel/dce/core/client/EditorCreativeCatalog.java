/*
 * Builds the editor's item catalog from class_1761 tabs. tabs() first refreshes class_7706 from
 * the current field_1687 and field_1724, then keeps only tabs whose method_47312 equals
 * field_41052. stacksByItem pools the stacks of the given tabs and groups them by registry item
 * id, and items returns one tab's stacks.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7706;
import net.minecraft.class_7708;

@Environment(EnvType.CLIENT)
final class EditorCreativeCatalog {
	private EditorCreativeCatalog() {}

	static List<class_1761> tabs() {
		var client = class_310.method_1551();
		// With either field null there is nothing to refresh from, so an empty list is returned
		// instead of calling method_47330.
		if (client.field_1687 == null || client.field_1724 == null) {
			return List.of();
		}
		class_7706.method_47330(
				client.field_1687.method_45162(),
				client.field_1724.method_7337(),
				client.field_1687.method_30349());
		return class_7706.method_47335().stream()
				.filter(tab -> tab.method_47312() == class_1761.class_7916.field_41052)
				.toList();
	}

	static Map<String, List<class_1799>> stacksByItem(List<class_1761> tabs) {
		// Stacks from every tab go into one set before grouping, so they are counted once per set
		// rather than once per tab.
		var stacks = class_7708.method_47572();
		for (var tab : tabs) {
			stacks.addAll(tab.method_47313());
		}

		var items = new LinkedHashMap<String, List<class_1799>>();
		for (var stack : stacks) {
			// Stacks where method_7960 is true and items with no registry id are skipped, so they
			// never become keys.
			if (stack.method_7960()) {
				continue;
			}
			class_2960 id = DochiRegistryUtil.itemId(stack.method_7909());
			if (id == null) {
				continue;
			}
			// Ids keep the order their first stack was met; two stacks of one item give one key
			// holding both.
			items.computeIfAbsent(id.toString(), ignored -> new ArrayList<>()).add(stack);
		}
		return items;
	}

	static Set<class_1799> items(class_1761 tab) {
		var stacks = class_7708.method_47572();
		// A null tab yields an empty set rather than an exception.
		if (tab != null) {
			stacks.addAll(tab.method_47313());
		}
		return stacks;
	}
}
