// Stand-in for Cobblemon's HealingSource: marks items that restore HP.
package com.cobblemon.mod.common.api.item;

public interface HealingSource {
}
