package net.pelrevel.dce.core.api.client;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

/**
 * Host services for one config tab: panel and content bounds, font, game directory and widget
 * factories. Optional members either throw or do nothing by default, so a tab must cope with a
 * host that only implements the abstract methods.
 */
public interface DochiConfigTabContext {
    int panelX();
    int panelY();
    int panelWidth();
    int panelHeight();
    int contentX();
    int contentY();
    int contentWidth();
    int contentHeight();
    Font font();
    Path gameDirectory();
    Button addButton(int x, int y, int width, String label, Button.OnPress action);
    Button addSwitch(int x, int y, int width, String label, boolean selected, Button.OnPress action);

    /** Add a text field to the config body; unsupported unless the host overrides it. */
    default EditBox addTextField(int x, int y, int width, String value, int maxLength, Consumer<String> changed) {
        // Callers that want a fallback must catch this exception, because hosts that do not
        // override the method always throw it.
        throw new UnsupportedOperationException("Core config text fields require the updated Core");
    }

    /** Add a frame choice button with a preview; unsupported unless the host overrides it. */
    default Button addFrameChoice(int x, int y, int width, int height, String label, BooleanSupplier selected,
            Consumer<GuiGraphics> preview, Button.OnPress press) {
        throw new UnsupportedOperationException("Core config frame choices require the updated Core");
    }

    /** Register a help region for a config control rendered by the tab. */
    default void addHelpRegion(int x, int y, int width, int height, String title, String description) {}

    /** Set the height of the tab's content. */
    default void setContentHeight(int height) {}

    void setStatus(String message);
    /** Rebuild this tab. */
    void rebuild();
}
