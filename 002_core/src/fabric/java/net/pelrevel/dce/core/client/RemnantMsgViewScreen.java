/*
 * Shows a message in a screen that does not pause the game, drawing it through a renderer built
 * once from the message text, style JSON, alignment and GUI settings. Each mouse event goes to the
 * renderer first, then to the shared label viewport, and only then to the default screen handling.
 * Closing releases the renderer and then returns to the screen given to openPreview, or falls back
 * to the default close.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT) public final class RemnantMsgViewScreen extends class_437 {
    private final RemnantMsgViewRenderer renderer;
    private class_437 previewParent;

    private RemnantMsgViewScreen(String message,String messageStylesJson,String messageAlignment,String gui,String guiJson){super(DochiGameEditorText.translatable("dochi.gui_maker.type.remnant_msg.title"));renderer=new RemnantMsgViewRenderer(message,messageStylesJson,messageAlignment,gui,guiJson);} 
    public static void open(String message,String messageStylesJson,String messageAlignment,String gui,String guiJson){class_310.method_1551().method_1507(new RemnantMsgViewScreen(message,messageStylesJson,messageAlignment,gui,guiJson));} 
    /**
     * Unlike open, remembers the calling screen so that closing returns there instead of using the
     * default close.
     */
    public static void openPreview(class_437 parent,String message,String styles,String alignment,String gui,String json){RemnantMsgViewScreen preview=new RemnantMsgViewScreen(message,styles,alignment,gui,json);preview.previewParent=parent;class_310.method_1551().method_1507(preview);} 
    /**
     * The renderer decides from the screen size whether there is a close button and where it goes,
     * and null means no button is added. The vanilla-style button blanks its message only while
     * its own frame draws and restores it in finally. Narration still reads the label, while the
     * visible caption comes from renderVanillaCloseCaption. Otherwise an invisible button carries
     * the label as its message.
     */
    @Override protected void method_25426(){RemnantMsgViewRenderer.RuntimeCloseButton close=renderer.runtimeCloseButton(this.field_22789,this.field_22790);if(close==null)return;RemnantMsgRenderHelper.RuntimeRect rect=close.rect();if(close.vanilla()){this.method_37063(new RuntimeVanillaButton(rect.x(),rect.y(),rect.w(),rect.h(),close.label(),b->method_25419()){@Override protected void method_48579(class_332 graphics,int mx,int my,float tick){class_2561 narration=method_25369();method_25355(DochiGameEditorText.literal(""));try{super.method_48579(graphics,mx,my,tick);}finally{method_25355(narration);}}});}else{InvisibleButton control=this.method_37063(new InvisibleButton(rect.x(),rect.y(),rect.w(),rect.h(),b->method_25419()));control.method_25355(DochiGameEditorText.literal(close.label()));}}
    /**
     * Order matters: scrim, message, widgets, then the close caption last so it lands on top of
     * the vanilla button.
     */
    @Override public void method_25394(class_332 graphics,int mouseX,int mouseY,float partialTick){RemnantScreenRenderHelper.drawScrim(graphics,this.field_22789,this.field_22790);GuiComponentLabelViewport.beginFrame(this);renderer.render(graphics,this.field_22793,this.field_22789,this.field_22790);RemnantScreenRenderHelper.renderWidgets(this,graphics,mouseX,mouseY,partialTick);renderer.renderVanillaCloseCaption(graphics,this.field_22793,this.field_22789,this.field_22790);}
    @Override public boolean method_25421(){return false;}
    @Override public void method_25419(){renderer.close();if(previewParent!=null)class_310.method_1551().method_1507(previewParent);else super.method_25419();}
    /**
     * Both close and removed call renderer.close, and switching screens after close also triggers
     * removed, so the renderer's close may run twice.
     */
    @Override public void method_25432(){renderer.close();super.method_25432();}
    @Override public java.util.List<? extends class_364> method_25396(){return super.method_25396();}
    @Override public boolean method_25402(double x,double y,int button){return renderer.mouseClicked(x,y,button)||GuiComponentLabelViewport.clicked(this,x,y,button)||super.method_25402(x,y,button);}
    @Override public boolean method_25401(double x,double y,double dx,double dy){return renderer.mouseScrolled(x,y,dy)||GuiComponentLabelViewport.wheel(this,x,y,dy)||super.method_25401(x,y,dx,dy);}
    @Override public boolean method_25403(double x,double y,int button,double dx,double dy){return renderer.mouseDragged(x,y,button)||GuiComponentLabelViewport.dragged(this,x,y,button)||super.method_25403(x,y,button,dx,dy);}
    /**
     * Uses the non-short-circuit | so both the renderer and the viewport get the release and can
     * end their drags, even when the first already handled it.
     */
    @Override public boolean method_25406(double x,double y,int button){boolean done=renderer.mouseReleased(button)|GuiComponentLabelViewport.released(this,button);if(done)return true;return super.method_25406(x,y,button);}
}
