// Stand-in for Minecraft's Property: a named block state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public abstract Collection<T> getPossibleValues();

    /** The value as written in a state string or NBT, e.g. "true", "3", "north". */
    public abstract String getName(T value);

    /** The value a state string names, if this property has it. */
    public abstract Optional<T> getValue(String value);

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Property<?> property && name.equals(property.name)
                && valueClass == property.valueClass && getPossibleValues().equals(property.getPossibleValues());
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + valueClass.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
