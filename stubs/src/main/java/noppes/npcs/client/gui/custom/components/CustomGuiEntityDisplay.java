// Stand-in for CustomNPCs' CustomGuiEntityDisplay: draws an entity into a GUI panel; drawing does nothing here.
package noppes.npcs.client.gui.custom.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;

public final class CustomGuiEntityDisplay {
    private CustomGuiEntityDisplay() {
    }

    public static void drawEntity(GuiGraphics graphics, Entity entity, int x, int y, float scale, int rotation,
                                  int mouseX, int mouseY, float centerX, float centerY, boolean followCursor) {
    }
}
