package net.pelrevel.dce.core.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Holds the hover regions a screen registers while it lays out its controls and draws the text of
 * the region under the mouse. Screens clear and register again on every rebuild, so a region
 * always matches the control it describes. Texts are suppliers, read only when shown, so they
 * follow language and state changes without a rebuild.
 */
@Environment(EnvType.CLIENT)
public final class EditorHoverTextController {
    private final List<Region> regions = new ArrayList<>();
    private final Renderer renderer;

    public EditorHoverTextController() {
        this(EditorHoverTextUi::draw);
    }

    /** A screen with its own look passes the renderer that paints the box. */
    public EditorHoverTextController(Renderer renderer) {
        this.renderer = renderer == null ? EditorHoverTextUi::draw : renderer;
    }

    public void clearRegions() {
        regions.clear();
    }

    public void addRegion(int x, int y, int width, int height, Supplier<String> text) {
        addRegion(x, y, width, height, () -> "", text);
    }

    /** Regions with no area are ignored, since no mouse position can be inside them. */
    public void addRegion(int x, int y, int width, int height, Supplier<String> title, Supplier<String> body) {
        if (width <= 0 || height <= 0) {
            return;
        }
        regions.add(new Region(x, y, width, height, title, body));
    }

    /** The lowest edge of the registered regions, which a scrolled page counts in its content height. */
    public int contentBottom() {
        int bottom = 0;
        for (Region region : regions) {
            bottom = Math.max(bottom, region.y + region.height);
        }
        return bottom;
    }

    /**
     * Draws the text of the region under the mouse. The region added last wins, so a control
     * registered over a panel describes itself rather than the panel. Nothing is drawn while
     * blocked (an overlay covers the regions) or when the text is blank.
     *
     * @return whether hover text was drawn
     */
    public boolean render(GuiGraphics graphics, Font font, int mouseX, int mouseY, int viewportWidth,
            int viewportHeight, boolean blocked) {
        if (blocked) {
            return false;
        }
        Region region = regionAt(mouseX, mouseY);
        return region != null && draw(region, graphics, font, mouseX, mouseY, viewportWidth, viewportHeight);
    }

    /**
     * For regions registered in the coordinates of scrolled content: the mouse must be inside the
     * viewport, and is moved down by the scroll before the regions are tested.
     */
    public boolean renderScrolled(GuiGraphics graphics, Font font, int mouseX, int mouseY, int viewportWidth,
            int viewportHeight, int viewX, int viewY, int viewWidth, int viewHeight, int scroll, boolean blocked) {
        if (blocked || mouseX < viewX || mouseX >= viewX + viewWidth || mouseY < viewY || mouseY >= viewY + viewHeight) {
            return false;
        }
        Region region = regionAt(mouseX, mouseY + scroll);
        return region != null && draw(region, graphics, font, mouseX, mouseY, viewportWidth, viewportHeight);
    }

    private Region regionAt(double mouseX, double mouseY) {
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region region = regions.get(i);
            if (mouseX >= region.x && mouseX < region.x + region.width
                    && mouseY >= region.y && mouseY < region.y + region.height) {
                return region;
            }
        }
        return null;
    }

    private boolean draw(Region region, GuiGraphics graphics, Font font, int mouseX, int mouseY, int viewportWidth,
            int viewportHeight) {
        String title = text(region.title);
        String body = text(region.body);
        if (title.isBlank() && body.isBlank()) {
            return false;
        }
        renderer.draw(graphics, font, title, body, mouseX, mouseY, viewportWidth, viewportHeight);
        return true;
    }

    private static String text(Supplier<String> supplier) {
        String value = supplier == null ? null : supplier.get();
        return value == null ? "" : value;
    }

    /** Paints one hover box; {@link EditorHoverTextUi#draw} and {@link EditorHoverTextUi#drawWithOptionalDrm} fit. */
    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Renderer {
        void draw(GuiGraphics graphics, Font font, String title, String body, int mouseX, int mouseY,
                int viewportWidth, int viewportHeight);
    }

    private record Region(int x, int y, int width, int height, Supplier<String> title, Supplier<String> body) {
    }
}
