/*
 * Hands ModMenu, on the client only, a factory that builds the settings screen each time the mod
 * list asks for it.
 */
package net.pelrevel.cobblenpc.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DochiRpgMakerConfigScreen;

/**
 * ModMenu integration that opens {@link DochiRpgMakerConfigScreen} as the
 * mod's config screen.
 */
@Environment(EnvType.CLIENT)
public final class DceModMenuIntegration implements ModMenuApi
{
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory()
    {
        // The constructor reference serves as the factory, so each request builds a new screen
        // from the parent screen ModMenu passes in.
        return DochiRpgMakerConfigScreen::new;
    }
}
