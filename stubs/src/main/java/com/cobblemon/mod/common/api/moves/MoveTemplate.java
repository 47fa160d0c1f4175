// Stand-in for Cobblemon's MoveTemplate: the data of one move as loaded into Moves.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class MoveTemplate {
    private final String name;
    private final int num;
    private final ElementalType elementalType;
    private final DamageCategory damageCategory;
    private final double power;
    private final double accuracy;
    private final int pp;
    private final int priority;
    private final MoveTarget target;
    private double critRatio = 1.0;

    public MoveTemplate(String name, int num, ElementalType elementalType, DamageCategory damageCategory,
            double power, double accuracy, int pp, int priority, MoveTarget target) {
        this.name = name;
        this.num = num;
        this.elementalType = elementalType;
        this.damageCategory = damageCategory;
        this.power = power;
        this.accuracy = accuracy;
        this.pp = pp;
        this.priority = priority;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    public ElementalType getElementalType() {
        return elementalType;
    }

    /**
     * The type the move has when the given Pokemon uses it. Hidden Power takes the Pokemon's first
     * type here, as no IV-derived type is kept.
     */
    public ElementalType getEffectiveElementalType(Pokemon pokemon) {
        if ("hiddenpower".equals(name) && pokemon != null) {
            for (ElementalType type : pokemon.getTypes()) return type;
        }
        return elementalType == null ? ElementalTypes.get("normal") : elementalType;
    }

    public DamageCategory getDamageCategory() {
        return damageCategory;
    }

    public double getPower() {
        return power;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public int getPp() {
        return pp;
    }

    public int getPriority() {
        return priority;
    }

    /** Critical-hit stage of the move; 1 is the normal rate. */
    public double getCritRatio() {
        return critRatio;
    }

    public void setCritRatio(double critRatio) {
        this.critRatio = critRatio;
    }

    public MoveTarget getTarget() {
        return target;
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("cobblemon.move." + name);
    }

    public MutableComponent getDescription() {
        return Component.translatable("cobblemon.move." + name + ".desc");
    }

    /** A new move of this template at full PP. */
    public Move create() {
        return new Move(this, pp, 0);
    }

    public Move create(int currentPp, int raisedPpStages) {
        return new Move(this, currentPp, raisedPpStages);
    }

    @Override
    public String toString() {
        return name;
    }
}
