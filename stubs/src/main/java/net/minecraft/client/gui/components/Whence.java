// Stand-in for Minecraft's Whence: where a cursor seek counts from.
package net.minecraft.client.gui.components;

public enum Whence {
    ABSOLUTE, RELATIVE, END
}
