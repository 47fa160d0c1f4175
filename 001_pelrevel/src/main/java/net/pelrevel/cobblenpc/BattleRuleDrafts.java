/*
 * Holds an editable draft of battle rules: one shared base config plus a list of rounds, each of
 * which either inherits the base or carries its own override. A selected index chooses what
 * current and setCurrent read and write, with COMMON (-1) meaning the base. Snapshots taken at
 * construction let changed report whether any edit differs from the starting state.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BattleRuleDrafts
{
    /**
     * Index value that selects the shared base config rather than a round.
     */
    public static final int COMMON = -1;

    private CobbleTrainerOptions.BattleConfig base;
    private final List<CobbleTrainerRound> rounds;
    private final CobbleTrainerOptions.BattleConfig originalBase;
    private final List<CobbleTrainerRound> originalRounds;
    private int selectedRound;

    public BattleRuleDrafts(CobbleTrainerOptions.BattleConfig base,
                             List<CobbleTrainerRound> rounds, int selectedRound)
    {
        this.base = base == null ? CobbleTrainerOptions.BattleConfig.defaults() : base;
        this.rounds = new ArrayList<>(
            rounds == null || rounds.isEmpty() ? List.of(CobbleTrainerRound.defaults()) : rounds);
        this.originalBase = this.base;
        this.originalRounds = List.copyOf(this.rounds);
        // Clamped to a valid round, so a draft always starts on a round, and even a requested
        // COMMON becomes 0; only selectRound can switch to the base.
        this.selectedRound = Math.max(0, Math.min(this.rounds.size() - 1, selectedRound));
    }

    public CobbleTrainerOptions.BattleConfig base()
    {
        return this.base;
    }

    public List<CobbleTrainerRound> rounds()
    {
        // Returns a copy, so callers cannot change the draft's list and edits must go through
        // setCurrent or inheritSelected.
        return List.copyOf(this.rounds);
    }

    public int selectedRound()
    {
        return this.selectedRound;
    }

    /**
     * False for COMMON, because the base itself cannot inherit.
     */
    public boolean inheritsSelected()
    {
        return this.selectedRound >= 0
            && this.rounds.get(this.selectedRound).battleConfigOverride() == null;
    }

    public CobbleTrainerOptions.BattleConfig current()
    {
        // For a round, the config shown comes from the round's effectiveBattleConfig given the
        // current base, so later base edits can show up in rounds that inherit it.
        return this.selectedRound == COMMON
            ? this.base : this.rounds.get(this.selectedRound).effectiveBattleConfig(this.base);
    }

    public void selectRound(int index)
    {
        if (index < COMMON || index >= this.rounds.size())
            throw new IllegalArgumentException("Invalid round index: " + index);
        this.selectedRound = index;
    }

    public void setCurrent(CobbleTrainerOptions.BattleConfig value)
    {
        Objects.requireNonNull(value);
        // Editing a round always stores an override, even when the value equals the base, so the
        // round no longer counts as inheriting.
        if (this.selectedRound == COMMON)
            this.base = value;
        else
            this.rounds.set(this.selectedRound,
                this.rounds.get(this.selectedRound).withBattleConfigOverride(value));
    }

    public void inheritSelected()
    {
        // Does nothing in COMMON; for a round, clearing the override makes it inherit the base
        // again.
        if (this.selectedRound >= 0)
            this.rounds.set(this.selectedRound,
                this.rounds.get(this.selectedRound).withBattleConfigOverride(null));
    }

    public boolean changed()
    {
        // Compared by equals, so edits that restore the starting values report no change.
        return !this.originalBase.equals(this.base) || !this.originalRounds.equals(this.rounds);
    }
}
