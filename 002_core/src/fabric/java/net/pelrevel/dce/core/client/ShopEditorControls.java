/*
 * Builds the shop editor's buttons, each 20 px tall, with a kind that picks how it is painted. A
 * BooleanSupplier is read on every render to show on or off, so the button never stores that
 * state. Most kinds first ask the skin renderer and fall back to plain fills when it declines.
 * Click sounds also go through the skin renderer.
 */
package net.pelrevel.dce.core.client;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.minecraft.class_1144;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_8030;

/** Shop editor buttons whose rendering depends on their kind. */
@Environment(EnvType.CLIENT) final class ShopEditorControls {
    private ShopEditorControls() { }
    @Environment(EnvType.CLIENT) enum Kind { ACTION, TAB, SWITCH, CHECKBOX, ROW_CHECKBOX, CHOICE, QUIET, ICON }
    /**
     * The width is the label's text width plus 18 px of padding, never less than 24.
     */
    static int width(String label) { return Math.max(24, class_310.method_1551().field_1772.method_1727(label) + 18); }
    /**
     * The supplier passed as enabled becomes the control's on/off state, read every frame; it does
     * not set whether the button is active.
     */
    static class_4185 create(int x,int y,int w,String label,Kind kind,BooleanSupplier enabled,class_4185.class_4241 action) { return new Control(x,y,w,label,kind,enabled,action); }
    @Environment(EnvType.CLIENT) private static final class Control extends class_4185 {
        private final Kind kind; private final BooleanSupplier state; private final String glyph;
        /**
         * The label is also kept as the glyph, which only the ICON kind draws.
         */
        Control(int x,int y,int w,String label,Kind kind,BooleanSupplier state,class_4185.class_4241 action){super(x,y,w,20,DochiGameEditorText.literal(label),action,field_40754);this.kind=kind;this.state=state;glyph=label;}
        @Override public class_8030 method_48202(){return new class_8030(method_46426(),method_46427(),method_25368(),method_25364());}
        @Override public void method_25354(class_1144 sounds){DrmUiSkinRenderer.playClientButtonClick(sounds);}
        /**
         * Text uses the primary colour while the widget's active flag is set and a dim grey
         * otherwise.
         */
        @Override protected void method_48579(class_332 g,int mx,int my,float dt){int x=method_46426(),y=method_46427(),w=method_25368();class_327 f=class_310.method_1551().field_1772;boolean on=state.getAsBoolean(),h=method_25367();int textColor=field_22763?DrmUiTextColors.primary():-9866112;switch(kind){
            case TAB -> EditorFormStyle.draw(g,f,x,y,w,20,method_25369().getString(),EditorFormStyle.Role.PAGE,on,field_22763,h);
            // The switch sits in the rightmost 28 px; in the fallback the knob moves from the left
            // end to the right end when on.
            case SWITCH -> { int sx=x+w-28; if(!DrmUiSkinRenderer.drawClientSwitch(g,sx,y+2,28,16,on,field_22763)){g.method_25294(sx,y+2,sx+28,y+18,on?-12027031:-13287342);g.method_25294(sx+(on?16:2),y+4,sx+(on?26:12),y+16,-5712704);} g.method_51433(f,method_25369().getString(),x,y+6,textColor,false);}
            // Both checkbox kinds draw the 20 px box, but only CHECKBOX adds a label to its right;
            // ROW_CHECKBOX is a bare box.
            case CHECKBOX,ROW_CHECKBOX -> { if(!DrmUiSkinRenderer.drawClientCheckbox(g,x,y,20,20,on)){g.method_49601(x+4,y+4,12,12,-6436157); if(on)g.method_25294(x+7,y+7,x+13,y+13,-6436157);} if(kind==Kind.CHECKBOX)g.method_51433(f,method_25369().getString(),x+26,y+6,textColor,false);}
            // A choice is a flat field with a bottom rule, a hover tint and a down arrow near the
            // right edge.
            case CHOICE -> { if(h)g.method_25294(x,y,x+w,y+20,574322286);g.method_25294(x,y+19,x+w,y+20,-10391424);g.method_51433(f,method_25369().getString(),x+4,y+6,textColor,false);g.method_51433(f,"▾",x+w-12,y+6,textColor,false);}
            case QUIET -> { if(h)g.method_25294(x,y,x+w,y+20,859534958);String t=method_25369().getString();g.method_51433(f,t,x+(w-f.method_1727(t))/2,y+6,textColor,false);}
            case ICON -> EditorControlUi.drawIconAction(g,f,x,y,w,20,glyph,field_22763,h);
            // Any kind not listed above, ACTION among them, is drawn as a standard button with
            // centred text.
            default -> { if(!DrmUiSkinRenderer.drawClientButton(g,x,y,w,20,field_22763,h))g.method_25294(x,y,x+w,y+20,-14207935); String t=method_25369().getString();g.method_51433(f,t,x+(w-f.method_1727(t))/2,y+6,textColor,false);}}}}
}
