// Stand-in for Minecraft's DirectionProperty: a block state property over some of the six directions.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class);
        this.values = List.copyOf(values);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }

    public static DirectionProperty create(String name) {
        return create(name, Direction.values());
    }

    @Override
    public Collection<Direction> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Direction value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<Direction> getValue(String value) {
        for (Direction direction : values) {
            if (getName(direction).equals(value)) {
                return Optional.of(direction);
            }
        }
        return Optional.empty();
    }
}
