// Stand-in for Cobblemon's Move: a template with the PP a Pokemon has left of it.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;

public class Move {
    private final MoveTemplate template;
    private int currentPp;
    private int raisedPpStages;

    public Move(MoveTemplate template, int currentPp, int raisedPpStages) {
        this.template = template;
        this.currentPp = currentPp;
        this.raisedPpStages = raisedPpStages;
    }

    public MoveTemplate getTemplate() {
        return template;
    }

    public String getName() {
        return template.getName();
    }

    public double getPower() {
        return template.getPower();
    }

    public double getAccuracy() {
        return template.getAccuracy();
    }

    public DamageCategory getDamageCategory() {
        return template.getDamageCategory();
    }

    public ElementalType getType() {
        return template.getElementalType();
    }

    public int getCurrentPp() {
        return currentPp;
    }

    public void setCurrentPp(int currentPp) {
        this.currentPp = Math.max(0, Math.min(currentPp, getMaxPp()));
    }

    public int getRaisedPpStages() {
        return raisedPpStages;
    }

    public int getMaxPp() {
        return template.getPp() + template.getPp() * raisedPpStages / 5;
    }

    public Move copy() {
        return new Move(template, currentPp, raisedPpStages);
    }
}
