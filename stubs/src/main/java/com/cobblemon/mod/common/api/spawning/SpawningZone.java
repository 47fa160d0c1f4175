// Stand-in for Cobblemon's SpawningZone: a generated box of blocks to find spawn positions in.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.spawner.SpawningZoneInput;

public record SpawningZone(SpawningZoneInput input) {
}
