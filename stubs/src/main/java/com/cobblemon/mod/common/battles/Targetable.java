// Stand-in for Cobblemon's Targetable: a battle slot that a move can target.
package com.cobblemon.mod.common.battles;

import java.util.List;

public interface Targetable {
    /** Showdown position, e.g. "p1a". */
    String getPNX();

    boolean isAllied(Targetable other);

    boolean hasPokemon();

    List<Targetable> getAllActivePokemon();
}
