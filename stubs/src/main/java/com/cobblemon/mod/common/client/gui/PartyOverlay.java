// Stand-in for Cobblemon's PartyOverlay: the party HUD; draws nothing.
package com.cobblemon.mod.common.client.gui;

public class PartyOverlay {
}
