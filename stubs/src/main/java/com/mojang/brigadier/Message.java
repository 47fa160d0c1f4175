// Replacement for Brigadier's Message: text an exception or suggestion tooltip shows.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
