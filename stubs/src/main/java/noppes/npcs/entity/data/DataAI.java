// Stand-in for CustomNPCs' DataAI: an NPC's walking speed and the animation it currently plays.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

public class DataAI {
    public int walkingSpeed = 5;
    /** The animation code the NPC is set to (0 none, 1 sit, 2 sleep, ...). */
    public int animation;

    public int getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(int speed) { this.walkingSpeed = speed; }
    public int getAnimation() { return animation; }
    public void setAnimation(int animation) { this.animation = animation; }

    public int getCurrentAnimation() {
        return animation;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt("WalkingSpeed", walkingSpeed);
        tag.putInt("Animation", animation);
        return tag;
    }

    public void load(CompoundTag tag) {
        walkingSpeed = tag.contains("WalkingSpeed") ? tag.getInt("WalkingSpeed") : 5;
        animation = tag.getInt("Animation");
    }
}
