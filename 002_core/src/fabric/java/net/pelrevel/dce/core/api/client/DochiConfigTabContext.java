/*
 * Interface that the config screen hands to a tab. It gives panel and content geometry, a font,
 * the game directory, widget factories, a status line and rebuild. addTextField and addFrameChoice
 * throw UnsupportedOperationException unless the implementation overrides them, so a tab that
 * calls them depends on the host supporting them. addHelpRegion and setContentHeight do nothing by
 * default.
 */
package net.pelrevel.dce.core.api.client;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/** Layout and widget helpers handed to a config tab. */
@Environment(EnvType.CLIENT)
public interface DochiConfigTabContext {
    int panelX();
    int panelY();
    int panelWidth();
    int panelHeight();
    int contentX();
    int contentY();
    int contentWidth();
    int contentHeight();
    class_327 font();
    Path gameDirectory();
    class_4185 addButton(int x, int y, int width, String label, class_4185.class_4241 action);
    class_4185 addSwitch(int x, int y, int width, String label, boolean value, class_4185.class_4241 action);
    /**
     * Callers should expect UnsupportedOperationException here when the implementing screen
     * provides no text fields.
     */
    default class_342 addTextField(
            int x, int y, int width, String value, int maxLength, Consumer<String> responder) {
        throw new UnsupportedOperationException(
                "Core config text fields require the updated Core");
    }

    /** Adds a selectable control whose body is drawn by the caller's preview. */
    default class_4185 addFrameChoice(
            int x, int y, int width, int height, String label,
            BooleanSupplier selected,
            Consumer<class_332> preview, class_4185.class_4241 action) {
        throw new UnsupportedOperationException(
                "Core config frame choices require the updated Core");
    }

    /**
     * By default nothing is recorded, so calling this never fails even when the host ignores help
     * regions.
     */
    default void addHelpRegion(
            int x, int y, int width, int height, String title, String description) {
    }
    /**
     * By default the content height stays wherever the implementation sets it.
     */
    default void setContentHeight(int height) {
    }
    void setStatus(String status);
    void rebuild();
}
