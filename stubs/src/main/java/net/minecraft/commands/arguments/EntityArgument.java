// Stand-in for Minecraft's EntityArgument: a command argument naming entities or players (name, UUID or @-selector).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(Component.translatable("argument.entity.toomany"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.toomany"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(Component.translatable("argument.player.entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(Component.translatable("argument.entity.invalid"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(
            option -> Component.translatable("argument.entity.options.unknown", option));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) {
            throw NO_ENTITIES_FOUND.create();
        }
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    /**
     * Reads a player name, an entity UUID, or @p/@a/@r/@s/@e with options in brackets
     * (limit, type, name, tag, distance, sort).
     */
    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            selector = parseSelector(reader);
        } else {
            String text = readToken(reader);
            if (text.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_INVALID.createWithContext(reader);
            }
            UUID uuid = null;
            try {
                uuid = UUID.fromString(text);
            } catch (IllegalArgumentException notUuid) {
                // a player name
            }
            selector = uuid != null
                    ? new EntitySelector(1, true, false, false, null, uuid, entity -> true, null, null, EntitySelector.Order.ARBITRARY)
                    : new EntitySelector(1, false, false, false, text, null, entity -> true, null, null, EntitySelector.Order.ARBITRARY);
        }
        if (single && selector.getMaxResults() > 1) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (playersOnly && selector.includesEntities() && !selector.isSelfSelector()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    private static String readToken(StringReader reader) {
        int begin = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(begin, reader.getCursor());
    }

    private static EntitySelector parseSelector(StringReader reader) throws CommandSyntaxException {
        reader.skip();
        if (!reader.canRead()) {
            throw ERROR_INVALID.createWithContext(reader);
        }
        char kind = reader.read();
        int limit;
        boolean entities;
        boolean self = false;
        boolean worldLimited = false;
        EntitySelector.Order order;
        switch (kind) {
            case 'p' -> { limit = 1; entities = false; order = EntitySelector.Order.NEAREST; worldLimited = true; }
            case 'a' -> { limit = Integer.MAX_VALUE; entities = false; order = EntitySelector.Order.ARBITRARY; }
            case 'r' -> { limit = 1; entities = false; order = EntitySelector.Order.RANDOM; }
            case 's' -> { limit = 1; entities = true; self = true; order = EntitySelector.Order.ARBITRARY; }
            case 'e' -> { limit = Integer.MAX_VALUE; entities = true; order = EntitySelector.Order.ARBITRARY; }
            default -> {
                reader.setCursor(reader.getCursor() - 1);
                throw ERROR_INVALID.createWithContext(reader);
            }
        }
        List<Predicate<Entity>> filters = new ArrayList<>();
        if (!entities) {
            filters.add(entity -> entity instanceof Player);
        }
        Double minDistance = null;
        Double maxDistance = null;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                boolean negated = reader.canRead() && reader.peek() == '!';
                if (negated) {
                    reader.skip();
                }
                switch (option) {
                    // Any int is kept here, zero and negative values included, while Minecraft
                    // rejects a limit below 1 with a syntax error.
                    case "limit" -> limit = reader.readInt();
                    case "distance" -> {
                        // Malformed text, such as an empty value, makes parseDouble throw
                        // NumberFormatException here, where Minecraft reports a command syntax
                        // error.
                        double[] range = readRange(reader);
                        minDistance = Double.isNaN(range[0]) ? null : range[0];
                        maxDistance = Double.isNaN(range[1]) ? null : range[1];
                    }
                    // An unknown sort name makes valueOf throw IllegalArgumentException here, a
                    // runtime failure rather than the syntax error Minecraft gives; only
                    // arbitrary, nearest, furthest and random are accepted, in any case.
                    case "sort" -> order = EntitySelector.Order.valueOf(reader.readUnquotedString().toUpperCase(Locale.ROOT));
                    case "name" -> {
                        String wanted = reader.readString();
                        filters.add(entity -> negated != entity.getName().getString().equals(wanted));
                    }
                    case "tag" -> {
                        String wanted = reader.readUnquotedString();
                        filters.add(entity -> negated != (wanted.isEmpty() ? entity.getTags().isEmpty() : entity.getTags().contains(wanted)));
                    }
                    case "type" -> {
                        // Only a single type id is read here, while Minecraft also accepts an
                        // entity type tag written with #.
                        ResourceLocation id = ResourceLocation.read(reader);
                        filters.add(entity -> negated != id.equals(EntityType.getKey(entity.getType())));
                        if (!negated && !"player".equals(id.getPath())) {
                            entities = true;
                        }
                    }
                    // The options end at limit, distance, sort, name, tag and type, so Minecraft's
                    // other options, such as x, scores or gamemode, fail here as unknown.
                    default -> {
                        reader.setCursor(optionStart);
                        throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        Predicate<Entity> all = entity -> filters.stream().allMatch(filter -> filter.test(entity));
        return new EntitySelector(limit, entities, self, worldLimited, null, null, all, minDistance, maxDistance, order);
    }

    /** "N", "N..", "..M" or "N..M"; an open end is NaN. */
    private static double[] readRange(StringReader reader) {
        String text = readRangeText(reader);
        int dots = text.indexOf("..");
        if (dots < 0) {
            double value = Double.parseDouble(text);
            return new double[] {value, value};
        }
        String low = text.substring(0, dots);
        String high = text.substring(dots + 2);
        return new double[] {low.isEmpty() ? Double.NaN : Double.parseDouble(low), high.isEmpty() ? Double.NaN : Double.parseDouble(high)};
    }

    private static String readRangeText(StringReader reader) {
        int begin = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-')) {
            reader.skip();
        }
        return reader.getString().substring(begin, reader.getCursor());
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("Player", "0123", "@e", "@e[type=foo]", "dd12be42-52a9-4a91-a8a1-11c01849e498");
    }
}
