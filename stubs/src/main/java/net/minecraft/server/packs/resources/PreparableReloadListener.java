// Stand-in for Minecraft's PreparableReloadListener: something reloaded when resources change.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() {
        return getClass().getSimpleName();
    }
}
