// Stand-in for GeckoLib's GeoEntity: an entity that is its own animatable, clocked by its tick count.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return entity instanceof Entity living ? living.tickCount : 0.0;
    }
}
