// Stand-in for Minecraft's InputConstants: GLFW key codes, key lookup by code or name, and held-key queries against the stand-in Window.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_0 = 48;
    public static final int KEY_9 = 57;
    public static final int KEY_A = 65;
    public static final int KEY_C = 67;
    public static final int KEY_G = 71;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;
    public static final int KEY_Z = 90;
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** Reads a name such as "key.keyboard.g" or "key.mouse.left". */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.keys.values()) {
                if (key.getName().equals(name)) {
                    return key;
                }
            }
        }
        // Only single-character keyboard names are made here, unlike Minecraft, which parses
        // numeric suffixes such as "key.keyboard.340".
        if (name.startsWith("key.keyboard.") && name.length() == "key.keyboard.".length() + 1) {
            return Type.KEYSYM.getOrCreate(Character.toUpperCase(name.charAt(name.length() - 1)));
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public static boolean isKeyDown(long window, int key) {
        Window target = Window.byHandle(window);
        return target != null && target.isKeyDown(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(keyName(v), this, v));
        }

        private String keyName(int value) {
            if (this == MOUSE) {
                return switch (value) {
                    case 0 -> prefix + ".left";
                    case 1 -> prefix + ".right";
                    case 2 -> prefix + ".middle";
                    default -> prefix + "." + (value + 1);
                };
            }
            if (value == -1) {
                return prefix + ".unknown";
            }
            if ((value >= KEY_A && value <= KEY_Z) || (value >= KEY_0 && value <= KEY_9)) {
                return prefix + "." + Character.toLowerCase((char) value);
            }
            // Other keys are named by their number, so space is "key.keyboard.32" where Minecraft
            // says "key.keyboard.space".
            return prefix + "." + value;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
