// Replacement for Brigadier's ContextChain: the chain of contexts a parsed command runs through, present only when it ends in a command.
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ContextChain<S> {
    private final List<CommandContext<S>> modifiers;
    private final CommandContext<S> executable;

    public ContextChain(List<CommandContext<S>> modifiers, CommandContext<S> executable) {
        this.modifiers = modifiers;
        this.executable = executable;
    }

    /** Empty when the last context of the chain has no command to run. */
    public static <S> Optional<ContextChain<S>> tryFlatten(CommandContext<S> rootContext) {
        List<CommandContext<S>> modifiers = new ArrayList<>();
        CommandContext<S> current = rootContext;
        while (current.getChild() != null) {
            modifiers.add(current);
            current = current.getChild();
        }
        if (current.getCommand() == null) {
            return Optional.empty();
        }
        return Optional.of(new ContextChain<>(List.copyOf(modifiers), current));
    }
}
