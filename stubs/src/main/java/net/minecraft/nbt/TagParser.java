// Stand-in for Minecraft's TagParser: reads SNBT text ({key:value,...}) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_UNSUFFIXED = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int cursor;

    public TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readStruct();
        parser.skipWhitespace();
        if (parser.cursor < text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message + " at position " + cursor + ": " + text)).create();
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private boolean canRead() {
        return cursor < text.length();
    }

    private char peek() {
        return text.charAt(cursor);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead() || peek() != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    public Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value");
        }
        char c = peek();
        if (c == '{') {
            return readStruct();
        }
        if (c == '[') {
            return readList();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        String token = readUnquoted();
        if (token.isEmpty()) {
            throw error("Expected value");
        }
        return typeToken(token);
    }

    private Tag typeToken(String token) {
        try {
            if (FLOAT.matcher(token).matches()) {
                return FloatTag.valueOf(Float.parseFloat(token.substring(0, token.length() - 1)));
            }
            if (BYTE.matcher(token).matches()) {
                return ByteTag.valueOf(Byte.parseByte(token.substring(0, token.length() - 1)));
            }
            if (LONG.matcher(token).matches()) {
                return LongTag.valueOf(Long.parseLong(token.substring(0, token.length() - 1)));
            }
            if (SHORT.matcher(token).matches()) {
                return ShortTag.valueOf(Short.parseShort(token.substring(0, token.length() - 1)));
            }
            if (INT.matcher(token).matches()) {
                return IntTag.valueOf(Integer.parseInt(token));
            }
            if (DOUBLE.matcher(token).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(token.substring(0, token.length() - 1)));
            }
            if (DOUBLE_UNSUFFIXED.matcher(token).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(token));
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text below
        }
        if ("true".equalsIgnoreCase(token)) {
            return ByteTag.valueOf((byte) 1);
        }
        if ("false".equalsIgnoreCase(token)) {
            return ByteTag.valueOf((byte) 0);
        }
        return StringTag.valueOf(token);
    }

    /**
     * Any character after a backslash is kept as is, whereas Minecraft reads quoted strings with
     * Brigadier's reader, which takes only a backslash or the opening quote after one and throws
     * on anything else.
     */
    private String readQuoted() throws CommandSyntaxException {
        char quote = peek();
        cursor++;
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = text.charAt(cursor++);
            if (escaped) {
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = cursor;
        while (canRead()) {
            char c = peek();
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) {
                break;
            }
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected key");
        }
        String key = peek() == '"' || peek() == '\'' ? readQuoted() : readUnquoted();
        if (key.isEmpty()) {
            throw error("Expected key");
        }
        return key;
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        while (canRead() && peek() != '}') {
            String key = readKey();
            expect(':');
            tag.put(key, readValue());
            skipWhitespace();
            if (canRead() && peek() == ',') {
                cursor++;
                skipWhitespace();
                continue;
            }
            break;
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        skipWhitespace();
        // Elements may be any number tag, are narrowed to the array's kind, and need no comma
        // between them, while Minecraft requires each element to match the kind (a B array takes
        // only byte tags) and stops at the first missing comma.
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';') {
            char kind = peek();
            cursor += 2;
            List<Number> values = new ArrayList<>();
            skipWhitespace();
            while (canRead() && peek() != ']') {
                Tag value = readValue();
                if (!(value instanceof NumericTag number)) {
                    throw error("Invalid array element");
                }
                values.add(number.getAsNumber());
                skipWhitespace();
                if (canRead() && peek() == ',') {
                    cursor++;
                    skipWhitespace();
                }
            }
            expect(']');
            switch (kind) {
                case 'B': {
                    byte[] data = new byte[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
                    return new ByteArrayTag(data);
                }
                case 'I': {
                    int[] data = new int[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
                    return new IntArrayTag(data);
                }
                case 'L': {
                    long[] data = new long[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
                    return new LongArrayTag(data);
                }
                default: throw error("Invalid array type '" + kind + "'");
            }
        }
        ListTag list = new ListTag();
        while (canRead() && peek() != ']') {
            Tag value = readValue();
            try {
                list.add(value);
            } catch (UnsupportedOperationException mixed) {
                throw error("Can't insert mixed types into a list");
            }
            skipWhitespace();
            if (canRead() && peek() == ',') {
                cursor++;
                skipWhitespace();
                continue;
            }
            break;
        }
        expect(']');
        return list;
    }
}
