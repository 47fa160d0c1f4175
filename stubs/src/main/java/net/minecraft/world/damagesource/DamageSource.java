// Stand-in for Minecraft's DamageSource: who or what caused damage.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * getEntity returns the causing entity; getDirectEntity the direct one.
 */
public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }
}
