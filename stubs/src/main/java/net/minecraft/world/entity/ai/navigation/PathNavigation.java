// Stand-in for Minecraft's PathNavigation: moves a mob along a path (straight line in the stand-in).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path createPath(BlockPos target, int accuracy) {
        return new Path(List.of(mob.blockPosition(), target), target, true);
    }

    public boolean moveTo(Path value, double speed) {
        this.path = value;
        this.speedModifier = speed;
        return value != null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(net.minecraft.core.BlockPos.containing(x, y, z), 0), speed);
    }

    public boolean moveTo(net.minecraft.world.entity.Entity entity, double speed) {
        return moveTo(createPath(entity.blockPosition(), 1), speed);
    }

    /**
     * One tick of walking: the mob goes straight toward the end of its path, as far as its movement
     * speed times the speed asked for takes it (blocks in the way stop it, as on open ground it
     * meets none), facing where it goes. The path is finished once the mob stands at its end.
     */
    public void tick() {
        if (path == null) {
            return;
        }
        BlockPos end = path.getTarget();
        double dx = end.getX() + 0.5D - mob.getX();
        double dz = end.getZ() + 0.5D - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (distance <= step) {
            path = null;
        }
        if (distance < 1.0E-4D) {
            return;
        }
        double scale = Math.min(step, distance) / distance;
        mob.setYRot((float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        mob.move(MoverType.SELF, new Vec3(dx * scale, 0.0D, dz * scale));
    }

    public boolean isDone() {
        return path == null || mob.blockPosition().closerThan(path.getTarget(), 1.5D);
    }

    public void stop() {
        path = null;
    }
}
