/*
 * Draws a scrollbar just right of a native multiline edit box and lets the left mouse button drag
 * it. The box's scroll limit, current scroll and setter are reached through methods found by
 * reflection. Each call rebuilds the bar geometry from those live values. A box with an entry in
 * CAPTURES is being dragged, and clicked, dragged and released add, use and remove that entry.
 */
package net.pelrevel.dce.core.api.client;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
/** Draws and drags the scrollbar of a native multiline edit box, reaching its scroll state by reflection.
 *  Every operation reads the box's current scroll limit. */
public final class EditorMultilineScrollbar {
	/**
	 * CAPTURES maps each box being dragged to the cursor's offset within the thumb. Its weak keys
	 * let discarded boxes be collected. Each method is found by trying the listed names in order,
	 * and class initialization fails if none is found.
	 */
	private static final Map<MultiLineEditBox,Integer> CAPTURES=new WeakHashMap<>(); private static final Method MAX=method(new String[]{"getMaxScrollAmount","m_239509_","getMaxScrollAmount"}); private static final Method SCROLL=method(new String[]{"scrollAmount","m_239030_","scrollAmount"}); private static final Method SET=method(new String[]{"setScrollAmount","m_240206_","setScrollAmount"},double.class);
	private EditorMultilineScrollbar() {}
	/**
	 * A box that cannot scroll draws nothing and loses any capture. If the skinned renderer
	 * declines to draw, a plain track and thumb are filled.
	 */
	public static void draw(GuiGraphics graphics,MultiLineEditBox box) { if(graphics==null||box==null) return; Geometry bar=geometry(box); if(!bar.visible()){CAPTURES.remove(box);return;} if(!DrmUiSkinRenderer.drawClientScrollbar(graphics,bar.x,bar.y,bar.width,bar.height,bar.thumbY,bar.thumbHeight,true,CAPTURES.containsKey(box))) {graphics.fill(bar.x,bar.y,bar.x+bar.width,bar.y+bar.height,0xFF26323C);graphics.fill(bar.x,bar.thumbY,bar.x+bar.width,bar.thumbY+bar.thumbHeight,CAPTURES.containsKey(box)?0xFFA7FF70:0xFF9DCAC3);} }
	/**
	 * Clears any earlier capture first. The hit area reaches 2 px past each side of the bar, and a
	 * press off the thumb centres it on the cursor.
	 */
	public static boolean clicked(MultiLineEditBox box,double x,double y,int button) { if(box==null||button!=0){return false;} CAPTURES.remove(box); Geometry bar=geometry(box); if(!bar.visible()||x<bar.x-2||x>=bar.x+bar.width+2||y<bar.y||y>=bar.y+bar.height) return false; int grab=y>=bar.thumbY&&y<bar.thumbY+bar.thumbHeight?clamp((int)Math.round(y-bar.thumbY),0,bar.thumbHeight):bar.thumbHeight/2; CAPTURES.put(box,grab); setFromMouse(box,bar,y,grab); return true; }
	public static boolean dragged(MultiLineEditBox box,double x,double y,int button) { Integer grab=CAPTURES.get(box); if(button!=0||grab==null) return false; setFromMouse(box,geometry(box),y,grab); return true; }
	public static boolean released(MultiLineEditBox box,int button) { return button==0&&CAPTURES.remove(box)!=null; }
	/**
	 * The thumb is height² / (height + max), clamped between 12 and height - 1. Height 100 and max
	 * 300 give a thumb of 25 and travel of 75. Scroll 150 then puts the thumb 38 px down, since
	 * 37.5 rounds up. The bar is 6 px wide and sits 2 px right of the box.
	 */
	private static Geometry geometry(MultiLineEditBox box) { int height=Math.max(1,box.getHeight()); int max=((Number)invoke(MAX,box)).intValue(); max=Math.max(0,max); int thumb=max==0?height:clamp((int)Math.round((double)height*height/(height+max)),1,Math.max(1,height-1)); if(max>0)thumb=Math.min(Math.max(12,thumb),Math.max(1,height-1)); int travel=Math.max(1,height-thumb); double scroll=Math.max(0,Math.min(max,((Number)invoke(SCROLL,box)).doubleValue())); int thumbY=box.getY()+(max==0?0:(int)Math.round(travel*scroll/max)); return new Geometry(box.getX()+box.getWidth()+2,box.getY(),6,height,thumbY,thumb,max,travel); }
	/**
	 * The thumb top, as a share of travel clamped to 0 to 1, becomes the scroll amount. With grab
	 * 10 and the cursor 40 px below the bar top, (40 - 10) / 75 = 0.4 of max 300 is 120.
	 */
	private static void setFromMouse(MultiLineEditBox box,Geometry bar,double mouseY,int grab) { double fraction=Math.max(0,Math.min(1,(mouseY-bar.y-grab)/bar.travel)); invoke(SET,box,fraction*bar.max); }
	/**
	 * Searches the class and then each superclass, and opens the found method with setAccessible.
	 */
	private static Method method(String[] names,Class<?>...parameters) { for(Class<?> type=MultiLineEditBox.class;type!=null;type=type.getSuperclass()) for(String name:names) try{Method found=type.getDeclaredMethod(name,parameters);found.setAccessible(true);return found;}catch(NoSuchMethodException ignored){} throw new IllegalStateException("Native multiline scroll API unavailable"); }
	/**
	 * Wraps any reflective failure in IllegalStateException.
	 */
	private static Object invoke(Method method,Object target,Object...args) { try{return method.invoke(target,args);}catch(ReflectiveOperationException failure){throw new IllegalStateException("Native multiline scroll API",failure);} }
	/**
	 * A bar is shown only when the box has a positive scroll limit.
	 */
	private static int clamp(int value,int min,int max) { return Math.max(min,Math.min(max,value)); } @Environment(EnvType.CLIENT) private record Geometry(int x,int y,int width,int height,int thumbY,int thumbHeight,int max,int travel){boolean visible(){return max>0;}}
}
