// Stand-in for Minecraft's ResourceManagerReloadListener: reloads straight from the resource manager.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
