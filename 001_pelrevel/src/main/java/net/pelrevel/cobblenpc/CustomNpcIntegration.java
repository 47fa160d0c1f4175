/*
 * Reports whether the mod file with id customnpcs is present in NeoForge's loading list.
 */
package net.pelrevel.cobblenpc;

import net.neoforged.fml.loading.LoadingModList;

public final class CustomNpcIntegration {
    private CustomNpcIntegration() {
    }

    public static boolean isLoaded() {
        return LoadingModList.get().getModFileById("customnpcs") != null;
    }
}
