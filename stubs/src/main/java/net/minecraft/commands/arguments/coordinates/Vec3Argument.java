// Stand-in for Minecraft's Vec3Argument: a command argument of three coordinates ("1 2 3", "~ ~1 ~", "^ ^ ^2").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE = new SimpleCommandExceptionType(Component.translatable("argument.pos.mixed"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType(Component.translatable("argument.pos.missing.double"));

    private final boolean centerCorrect;

    public Vec3Argument(boolean centerCorrect) {
        this.centerCorrect = centerCorrect;
    }

    /** Whole-number x and z name the block centre, as players expect when typing block coordinates. */
    public static Vec3Argument vec3() {
        return new Vec3Argument(true);
    }

    public static Vec3Argument vec3(boolean centerCorrect) {
        return new Vec3Argument(centerCorrect);
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '^') {
            double left = readLocal(reader, start);
            expectSpace(reader, start);
            double up = readLocal(reader, start);
            expectSpace(reader, start);
            double forwards = readLocal(reader, start);
            return new Local(left, up, forwards);
        }
        Part x = readPart(reader, start, true);
        expectSpace(reader, start);
        Part y = readPart(reader, start, false);
        expectSpace(reader, start);
        Part z = readPart(reader, start, true);
        return new World(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    private static double readLocal(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != '^') {
            reader.setCursor(start);
            throw ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }

    private Part readPart(StringReader reader, int start, boolean horizontal) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            reader.setCursor(start);
            throw ERROR_MIXED_TYPE.createWithContext(reader);
        }
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        }
        boolean relative = reader.peek() == '~';
        if (relative) {
            reader.skip();
        }
        int numberStart = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        String typed = reader.getString().substring(numberStart, reader.getCursor());
        if (!relative && centerCorrect && horizontal && !typed.contains(".")) {
            value += 0.5;
        }
        return new Part(relative, value);
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("0 0 0", "~ ~ ~", "^ ^ ^", "^1 ^ ^-5", "0.1 -0.5 .9", "~0.5 ~1 ~-5");
    }

    private record Part(boolean relative, double value) {
        double get(double base) {
            return relative ? base + value : value;
        }
    }

    private record World(Part x, Part y, Part z) implements Coordinates {
        @Override
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 base = source.getPosition();
            return new Vec3(x.get(base.x), y.get(base.y), z.get(base.z));
        }

        @Override
        public boolean isXRelative() {
            return x.relative();
        }

        @Override
        public boolean isYRelative() {
            return y.relative();
        }

        @Override
        public boolean isZRelative() {
            return z.relative();
        }
    }

    /** Left, up and forwards from the source's position, turned by its rotation. */
    private record Local(double left, double up, double forwards) implements Coordinates {
        @Override
        public Vec3 getPosition(CommandSourceStack source) {
            Vec2 rotation = source.getRotation();
            // The base is the source's position, whereas Minecraft's local coordinates start from
            // the source's anchor, which is the feet or the eyes.
            Vec3 base = source.getPosition();
            float yawCos = Mth.cos((rotation.y + 90.0F) * Mth.DEG_TO_RAD);
            float yawSin = Mth.sin((rotation.y + 90.0F) * Mth.DEG_TO_RAD);
            float pitchCos = Mth.cos(-rotation.x * Mth.DEG_TO_RAD);
            float pitchSin = Mth.sin(-rotation.x * Mth.DEG_TO_RAD);
            float upCos = Mth.cos((-rotation.x + 90.0F) * Mth.DEG_TO_RAD);
            float upSin = Mth.sin((-rotation.x + 90.0F) * Mth.DEG_TO_RAD);
            Vec3 forward = new Vec3(yawCos * pitchCos, pitchSin, yawSin * pitchCos);
            Vec3 upward = new Vec3(yawCos * upCos, upSin, yawSin * upCos);
            Vec3 leftward = forward.cross(upward).scale(-1.0);
            double dx = forward.x * forwards + upward.x * up + leftward.x * left;
            double dy = forward.y * forwards + upward.y * up + leftward.y * left;
            double dz = forward.z * forwards + upward.z * up + leftward.z * left;
            return new Vec3(base.x + dx, base.y + dy, base.z + dz);
        }

        @Override
        public boolean isXRelative() {
            return true;
        }

        @Override
        public boolean isYRelative() {
            return true;
        }

        @Override
        public boolean isZRelative() {
            return true;
        }
    }
}
