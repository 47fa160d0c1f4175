// Stand-in for Cobblemon's SpawningZoneGenerator: turns an input box into a spawning zone.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.spawner.Spawner;
import com.cobblemon.mod.common.api.spawning.spawner.SpawningZoneInput;

public interface SpawningZoneGenerator {
    SpawningZone generate(Spawner spawner, SpawningZoneInput input);
}
