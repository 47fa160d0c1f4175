// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's server side.
package net.minecraft.world.inventory;


public abstract class AbstractContainerMenu {
    public final int containerId;
    private int changeBroadcasts;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** Sends changed slots to the viewer; the stand-in counts the broadcasts. */
    public void broadcastChanges() {
        changeBroadcasts++;
    }
}
