// Stand-in for CustomNPCs' EntityNPCInterface: an NPC with display, AI, inventory, stats and advanced data, a faction and a home.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import noppes.npcs.api.entity.ICustomNpc;
import noppes.npcs.api.wrapper.NPCWrapper;
import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.entity.data.DataAdvanced;
import noppes.npcs.entity.data.DataDisplay;
import noppes.npcs.entity.data.DataInventory;
import noppes.npcs.entity.data.DataStats;

public abstract class EntityNPCInterface extends PathfinderMob {
    public final DataDisplay display;
    public final DataAI ais = new DataAI();
    public final DataInventory inventory = new DataInventory();
    public final DataStats stats = new DataStats(this);
    public final DataAdvanced advanced = new DataAdvanced();
    public final ICustomNpc<?> wrappedNPC;
    public Faction faction;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float scaleZ = 1.0f;
    /** Set when the NPC's data changed and clients need it again. */
    public boolean updateClient;
    public long animationStart;
    private double startX = Double.NaN;
    private double startY = Double.NaN;
    private double startZ = Double.NaN;

    protected EntityNPCInterface(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.display = new DataDisplay(this);
        this.wrappedNPC = new NPCWrapper<>(this);
    }

    /** An id no faction has leaves the NPC's faction as it was. */
    public void setFaction(int id) {
        Faction found = FactionController.instance.getFaction(id);
        if (found != null) {
            faction = found;
        }
    }

    public void setStartPos(double x, double y, double z) {
        startX = x;
        startY = y;
        startZ = z;
    }

    /** The home position; an NPC that never got one is at home where it stands. */
    public double getStartXPos() {
        return Double.isNaN(startX) ? getX() : startX;
    }

    public double getStartYPos() {
        return Double.isNaN(startY) ? getY() : startY;
    }

    public double getStartZPos() {
        return Double.isNaN(startZ) ? getZ() : startZ;
    }

    public boolean isKilled() {
        return !isAlive();
    }

    /** Sends the NPC's data to clients now, which settles a pending update. */
    public void updateClient() {
        // This stub only clears the flag and sends nothing to clients, unlike CustomNPCs, whose
        // updateClient() sends the NPC's data to clients before clearing it.
        updateClient = false;
    }

    @Override
    public Component getName() {
        return display != null && !display.getName().isBlank() ? Component.literal(display.getName()) : super.getName();
    }

    /** The display's visible mode 1 hides the NPC. */
    @Override
    public boolean isInvisible() {
        return display != null && display.getVisible() == 1 || super.isInvisible();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("NpcDisplay", display.save(new CompoundTag()));
        tag.put("NpcAI", ais.save(new CompoundTag()));
        tag.put("NpcStats", stats.save(new CompoundTag()));
        tag.put("NpcAdvanced", advanced.save(new CompoundTag()));
        tag.putInt("FactionId", faction == null ? -1 : faction.id);
        tag.putFloat("ScaleX", scaleX);
        tag.putFloat("ScaleY", scaleY);
        tag.putFloat("ScaleZ", scaleZ);
        if (!Double.isNaN(startX)) {
            tag.putDouble("StartX", startX);
            tag.putDouble("StartY", startY);
            tag.putDouble("StartZ", startZ);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        display.load(tag.getCompound("NpcDisplay"));
        ais.load(tag.getCompound("NpcAI"));
        stats.load(tag.getCompound("NpcStats"));
        advanced.load(tag.getCompound("NpcAdvanced"));
        faction = FactionController.instance.getFaction(tag.contains("FactionId") ? tag.getInt("FactionId") : -1);
        scaleX = tag.contains("ScaleX") ? tag.getFloat("ScaleX") : 1.0f;
        scaleY = tag.contains("ScaleY") ? tag.getFloat("ScaleY") : 1.0f;
        scaleZ = tag.contains("ScaleZ") ? tag.getFloat("ScaleZ") : 1.0f;
        if (tag.contains("StartX")) {
            setStartPos(tag.getDouble("StartX"), tag.getDouble("StartY"), tag.getDouble("StartZ"));
        }
    }
}
