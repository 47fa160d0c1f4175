/*
 * Decides whether client code should use server-side JSON. That holds for any non-negative entity
 * id, and otherwise only when class_310's method_1562 returns non-null.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class ClientServerContext {
    private ClientServerContext() {
    }

    static boolean useServerJson(int entityId) {
        return entityId >= 0 || hasServerConnection();
    }

    private static boolean hasServerConnection() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return false;
        }
        // Any runtime exception from the lookup counts as having no connection.
        try {
            return minecraft.method_1562() != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
