// Stand-in for NeoForge's InputEvent: raw keyboard input seen by the client outside of screens.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    /** A key press, repeat or release (action as GLFW reports it). */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }
    }
}
