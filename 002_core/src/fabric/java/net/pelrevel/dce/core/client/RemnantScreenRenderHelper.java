/*
 * Provides two drawing steps shared by screens: a translucent black fill over the whole screen,
 * and a pass that renders every drawable child element.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT) final class RemnantScreenRenderHelper {
    private RemnantScreenRenderHelper(){}
    static void drawScrim(class_332 graphics,int width,int height){graphics.method_25294(0,0,width,height,0x90000000);}
    /**
     * A null screen draws nothing, and children that are not drawable are skipped.
     */
    static void renderWidgets(class_437 screen,class_332 graphics,int mouseX,int mouseY,float partialTick){if(screen==null)return;for(class_364 listener:screen.method_25396())if(listener instanceof class_4068 renderable)renderable.method_25394(graphics,mouseX,mouseY,partialTick);}
}
