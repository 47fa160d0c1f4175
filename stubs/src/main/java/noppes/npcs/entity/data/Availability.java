// Stand-in for CustomNPCs' Availability: when an NPC is present (0 always, 1 night, 2 day).
package noppes.npcs.entity.data;

public class Availability {
    private int daytime;

    public int getDaytime() {
        return daytime;
    }

    public void setDaytime(int daytime) {
        this.daytime = daytime;
    }
}
