package net.pelrevel.dce.core.currency;

import java.nio.file.Path;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiPlatform;

/**
 * Where the local (client or single-player) copy of the currency data lives: the editor root of
 * this game directory and its currency definition folder. The server's own index reads the
 * server game root instead, through {@link DochiEditorPaths#editorRoot()}.
 */
public final class CurrencyPaths {
    private CurrencyPaths() {
    }

    public static Path editorRoot() {
        return DochiEditorPaths.editorRoot(DochiPlatform.gameDir());
    }

    public static Path definitionsFolder() {
        return DochiEditorPaths.currencyDefinitions(DochiPlatform.gameDir());
    }
}
