// Stand-in for Minecraft's PathNavigation: moves a mob along a path (straight line in the stand-in).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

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

    public boolean isDone() {
        return path == null || mob.blockPosition().closerThan(path.getTarget(), 1.5D);
    }

    public void stop() {
        path = null;
    }
}
