// Stand-in for Cobblemon's CobblemonConfig: the settings the add-on reads.
package com.cobblemon.mod.common.config;

public class CobblemonConfig {
    private boolean enableSpawning = true;

    public boolean getEnableSpawning() {
        return enableSpawning;
    }
}
