package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Redirects buffers requested by dynamic renderers into a tooltip mesh while a capture is active on the
 * current thread. Without an active capture, the native buffer is used unchanged.
 */
public final class TooltipModelCapture implements AutoCloseable {
    private static final ThreadLocal<TooltipItemMesh> CURRENT = new ThreadLocal<>();
    /**
     * Read before the constructor installs the new mesh, so a nested capture restores the outer
     * one on close.
     */
    private final TooltipItemMesh previous = CURRENT.get();
    private boolean closed;

    /**
     * Installs the mesh for this thread until close. An unclosed capture keeps redirecting buffers
     * on this thread.
     */
    private TooltipModelCapture(TooltipItemMesh mesh) { CURRENT.set(mesh); }

    static TooltipModelCapture begin(TooltipItemMesh mesh) { return new TooltipModelCapture(mesh); }

    public static boolean active() { return CURRENT.get() != null; }

    /**
     * Caches the per-class result of the interface and superclass walk.
     */
    private static final ClassValue<Boolean> TACZ_GUN = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) { return gunType(type); }
    };

    /**
     * Matches by class name, so the gun API need not be on the classpath. It walks interfaces
     * recursively and every superclass.
     */
    private static boolean gunType(Class<?> type) {
        if (type == null) return false;
        if ("com.tacz.guns.api.item.IGun".equals(type.getName())) return true;
        for (Class<?> contract : type.getInterfaces()) if (gunType(contract)) return true;
        return gunType(type.getSuperclass());
    }

    /** TACZ guns use FIXED in place of any non-GUI display context. */
    static ItemDisplayContext displayContext(ItemStack stack, ItemDisplayContext requested) {
        // A GUI request is always kept.
        return requested != ItemDisplayContext.GUI && TACZ_GUN.get(stack.getItem().getClass())
                ? ItemDisplayContext.FIXED : requested;
    }

    /** Routes to the active capture's mesh, or to the native buffer when no capture is active. */
    public static VertexConsumer buffer(Object nativeBuffer, RenderType type) {
        TooltipItemMesh mesh = CURRENT.get();
        // Without a capture, nativeBuffer must be a MultiBufferSource or the cast throws.
        return mesh != null ? mesh.getBuffer(type) : ((MultiBufferSource) nativeBuffer).getBuffer(type);
    }

    @Override public void close() {
        // Idempotent, so a second close cannot restore the previous mesh over a newer capture.
        if (closed) return;
        closed = true;
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
