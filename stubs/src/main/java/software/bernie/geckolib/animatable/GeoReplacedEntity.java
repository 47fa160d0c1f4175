// Stand-in for GeckoLib's GeoReplacedEntity: an animatable drawn in place of another entity type.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.EntityType;

public interface GeoReplacedEntity extends GeoAnimatable {
    EntityType<?> getReplacingEntityType();
}
