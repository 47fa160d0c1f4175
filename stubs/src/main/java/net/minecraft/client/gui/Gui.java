// Stand-in for Minecraft's Gui: the in-game overlay. Rendering offers each vanilla layer to RenderGuiLayerEvent.Pre (the layers themselves draw nothing), then posts RenderGuiEvent.Post.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    /** The vanilla layers in the host's drawing order. */
    private static final List<ResourceLocation> LAYERS = List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.BOSS_OVERLAY);

    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (ResourceLocation layer : LAYERS) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, layer)).isCanceled()) {
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, deltaTracker, layer));
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }
}
