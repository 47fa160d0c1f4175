// Stand-in for Minecraft's SyncedDataHolder: something that owns synced data (entities).
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
