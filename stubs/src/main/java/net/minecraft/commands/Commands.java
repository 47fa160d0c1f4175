// Stand-in for Minecraft's Commands: the server's command dispatcher and the literal/argument helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs {@code command} (a leading "/" is dropped); errors go to the source; reports to its callback. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(command.startsWith("/") ? command.substring(1) : command, source);
    }

    public int performCommand(String command, CommandSourceStack source) {
        try {
            int result = dispatcher.execute(command, source);
            source.callback().onResult(true, result);
            return result;
        } catch (CommandSyntaxException failure) {
            source.sendFailure(Component.literal(failure.getMessage()));
            source.callback().onResult(false, 0);
            return 0;
        } catch (RuntimeException failure) {
            source.sendFailure(Component.translatable("command.failed"));
            source.callback().onResult(false, 0);
            return 0;
        }
    }
}
