// Stand-in for Minecraft's Commands: the server's command dispatcher (with the host's own "execute as/at/run") and the literal/argument helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only execute is registered here, while Minecraft's Commands constructor registers every
        // built-in command.
        dispatcher.register(literal("execute").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("chain", StringArgumentType.greedyString())
                        .executes(context -> execute(context.getSource(), new StringReader(StringArgumentType.getString(context, "chain"))))));
    }

    /**
     * The chain of an execute command, "as"/"at" &lt;entities&gt; ... "run" &lt;command&gt;: "as" makes each matched entity
     * the source, "at" moves the source to each one's level and position; the rest runs once per match.
     */
    private int execute(CommandSourceStack source, StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        String step = reader.readUnquotedString();
        reader.skipWhitespace();
        if (step.equals("run")) {
            return dispatcher.execute(reader.getRemaining(), source);
        }
        // Only the as, at and run steps are read here, while Minecraft's execute also takes steps
        // such as positioned, in, facing, if, unless and store.
        if (!step.equals("as") && !step.equals("at")) {
            throw new SimpleCommandExceptionType(Component.literal("Unknown execute step: " + step)).createWithContext(reader);
        }
        var targets = EntityArgument.entities().parse(reader).findEntities(source);
        int resume = reader.getCursor();
        int total = 0;
        for (Entity target : targets) {
            reader.setCursor(resume);
            // The at branch sets only the level and the position, whereas Minecraft's at also
            // takes the entity's rotation.
            total += execute(step.equals("as") ? source.withEntity(target)
                    : source.withLevel((ServerLevel) target.level()).withPosition(target.position()), reader);
        }
        return total;
    }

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
