// Replacement for Brigadier's CommandExceptionType: marks the kind a CommandSyntaxException was made from.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
