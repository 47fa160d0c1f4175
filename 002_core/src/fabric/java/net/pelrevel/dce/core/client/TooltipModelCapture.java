/*
 * Redirects item model rendering into a TooltipItemMesh on the current thread. begin installs a
 * mesh, buffer sends requests to it while one is installed and to the passed buffer source
 * otherwise, and close restores the prior mesh, so captures nest. Also swaps the display context
 * for items whose class implements a gun interface matched by name.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

@Environment(EnvType.CLIENT)
public final class TooltipModelCapture implements AutoCloseable {
    private static final ThreadLocal<TooltipItemMesh> CURRENT = new ThreadLocal<>();

    /**
     * Read in the field initializer, which runs before the constructor body installs the new mesh,
     * so it holds the outer capture.
     */
    private final TooltipItemMesh previous = CURRENT.get();
    private boolean closed;

    private TooltipModelCapture(TooltipItemMesh mesh) {
        CURRENT.set(mesh);
    }

    static TooltipModelCapture begin(TooltipItemMesh mesh) {
        return new TooltipModelCapture(mesh);
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Caches the name check once per item class.
     */
    private static final ClassValue<Boolean> TACZ_GUN = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return gunType(type);
        }
    };

    // Matched by name so the gun mod does not need to be present.
    private static boolean gunType(Class<?> type) {
        if (type == null) return false;
        if ("com.tacz.guns.api.item.IGun".equals(type.getName())) return true;
        for (Class<?> contract : type.getInterfaces()) {
            if (gunType(contract)) return true;
        }
        return gunType(type.getSuperclass());
    }

    /**
     * Gun items in any context other than field_4317 render with field_4319; all other cases keep
     * the requested context.
     */
    static class_811 displayContext(class_1799 stack, class_811 requested) {
        return requested != class_811.field_4317
                && TACZ_GUN.get(stack.method_7909().getClass())
                ? class_811.field_4319
                : requested;
    }

    /**
     * nativeBuffer is cast to class_4597 only when no capture is active.
     */
    public static class_4588 buffer(Object nativeBuffer, class_1921 type) {
        TooltipItemMesh mesh = CURRENT.get();
        return mesh != null
                ? mesh.getBuffer(type)
                : ((class_4597) nativeBuffer).getBuffer(type);
    }

    @Override
    public void close() {
        // Repeated close calls restore the previous mesh only once.
        if (closed) return;
        closed = true;
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
