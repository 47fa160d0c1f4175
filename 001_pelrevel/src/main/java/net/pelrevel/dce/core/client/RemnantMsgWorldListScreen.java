/*
 * Lists one page of remnant-message markers in the world as received from the server, with a
 * search box, a selectable marker list, a details pane and a row of skinned action buttons.
 * Paging, search, refresh, edit, teleport and delete only send requests through RemnantMsgNetwork.
 * The shown entries are final, so the list changes only when open builds a new screen. The return
 * screen comes from a static weak reference that rememberParent must set before open, and onClose
 * clears it and goes back there.
 */
package net.pelrevel.dce.core.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class RemnantMsgWorldListScreen extends DrmCustomBackgroundScreen {
    /**
     * A weak reference, so this static field does not keep a closed screen alive. Each new
     * instance reads it once when its fields are initialised.
     */
    private static WeakReference<Screen> pendingParent = new WeakReference<>(null);
    public static void rememberParent(Screen parent) { pendingParent = new WeakReference<>(parent); }
    /**
     * If no parent was remembered, parent is null and setScreen(null) leaves the GUI.
     */
    @Override public void onClose() { pendingParent.clear(); Minecraft.getInstance().setScreen(parent); }
    /**
     * A search always restarts at page 0. It falls back to the stored filter before init has
     * created the search box.
     */
    private void search() { RemnantMsgNetwork.requestWorldList(0, pageSize, searchBox == null ? filter : searchBox.value()); }
    private final List<RemnantMsgNetwork.WorldEntry> entries;
    /**
     * Because parent is read at construction, every page screen opened later keeps the same parent
     * for as long as pendingParent still holds it.
     */
    private final int page; private final int pageSize; private final int total; private final String filter; private final Screen parent = pendingParent.get();
    private EditorTextField searchBox; private final EditorLabelList markerList = new EditorLabelList(); private final EditorLabelDocument details = new EditorLabelDocument();
    private int selected; private final List<Action> actions = new ArrayList<>();
    /**
     * Keeps each action button's bounds and label so render can draw the custom skin and hover
     * state itself.
     */
    private record Action(Button button,int x,int y,int width,int height,String label){}
    private RemnantMsgWorldListScreen(List<RemnantMsgNetwork.WorldEntry> e,int p,int ps,int total,String f){
        // Clamps the inputs: a null list becomes empty, page and total cannot go below 0, and a
        // pageSize of at least 1 keeps pageCount from dividing by zero.
        super(DochiGameEditorText.translatable("dochi.remnant.world_list.title"));entries=new ArrayList<>(e==null?List.of():e);page=Math.max(0,p);pageSize=Math.max(1,ps);this.total=Math.max(0,total);filter=f==null?"":f;}
    /**
     * Treats the list as one complete page. For example, 7 entries give page 0, pageSize 7 and
     * total 7, which is one page. A null list gives pageSize 100 and total 0.
     */
    public static void open(List<RemnantMsgNetwork.WorldEntry> e) { open(e,0,Math.max(1,e==null?100:e.size()),e==null?0:e.size(),""); }
    public static void open(List<RemnantMsgNetwork.WorldEntry> e,int p,int ps,int total,String f) { Minecraft.getInstance().setScreen(new RemnantMsgWorldListScreen(e,p,ps,total,f)); }
    private static String tr(String key,Object... a){return I18n.get("dochi.remnant.world_list."+key,a);}
    /**
     * The order is load-bearing, because the switch in init maps indices 0 to 8 onto these labels
     * by position.
     */
    private List<String> actionLabels(){return List.of(tr("previous_page"),tr("next_page"),"<",">",tr("edit"),tr("teleport"),tr("delete"),tr("refresh"),tr("close"));}
    private LabelFlowLayout.Flow actionLayout(int w){return LabelFlowLayout.actions(actionLabels(),0,0,w-28,6,28,160,this.font::width);}
    /**
     * The panel is capped at 640 by 360 and keeps a 14-pixel margin on each side, but it never
     * shrinks below 1.
     */
    private int panelWidth(){return Math.max(1,Math.min(640,this.width-28));}
    private int panelHeight(){return Math.max(1,Math.min(360,this.height-28));}
    /**
     * init runs again on every resize, so actions is cleared first to avoid stale entries. The
     * action row is anchored to the panel bottom through flow.bottom(). Buttons 2 and 3 draw "<"
     * and ">" but narrate the longer previous and next texts. Refresh re-sends the current page
     * with the stored filter and ignores any unsubmitted search text.
     */
    @Override protected void init(){actions.clear();int w=panelWidth(),h=panelHeight(),x=(this.width-w)/2,y=(this.height-h)/2;LabelFlowLayout.Flow flow=actionLayout(w);searchBox=new EditorTextField(this.font,x+14,y+38,Math.max(36,w-62),20,DochiGameEditorText.translatable("dochi.remnant.editor.search_world"));searchBox.limit(256);searchBox.value(filter);this.addRenderableWidget(searchBox);this.addRenderableWidget(EditorControlUi.findButton(x+w-40,y+38,DochiGameEditorText.translatable("dochi.remnant.editor.search_world"),b->search()));List<String>labels=actionLabels();for(LabelFlowLayout.Cell cell:flow.cells()){int ax=x+14+cell.x(),ay=y+h-12-flow.bottom()+cell.y(),index=cell.index();Button b=this.addRenderableWidget(new InvisibleButton(ax,ay,cell.width(),cell.height(),button->{switch(index){case 0->page(-1);case 1->page(1);case 2->move(-1);case 3->move(1);case 4->editSelected();case 5->teleportSelected();case 6->deleteSelected();case 7->RemnantMsgNetwork.requestWorldList(page,pageSize,filter);case 8->onClose();default->{}}}));b.setMessage(DochiGameEditorText.literal(index==2?tr("previous"):index==3?tr("next"):labels.get(index)));actions.add(new Action(b,ax,ay,cell.width(),cell.height(),labels.get(index)));}}
    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partialTick){
        int w=panelWidth(),h=panelHeight(),x=(this.width-w)/2,y=(this.height-h)/2;g.fill(0,0,this.width,this.height,0xA0101218);DrmUiSkinRenderer.drawClientMainPanel(g,x,y,w,h,0xF0181D24,0xFF8DB7FF);EditorLabelUi.height(this.font,DochiGameEditorText.literal(tr("title")),w-28);EditorLabelUi.draw(g,this.font,DochiGameEditorText.literal(tr("title")),x+14,y+12,w-28,0xFFA7FF70,DrmUiTextColors.shadowEnabled());
        // selectedEntry runs first, so selected is already clamped here. The integers add before
        // the string join. For example, page 2, pageSize 20 and selected 4 give "45 / total".
        RemnantMsgNetwork.WorldEntry entry=selectedEntry();List<Component> text=new ArrayList<>();text.add(DochiGameEditorText.literal(tr("page",page+1,pageCount(),total)));text.add(DochiGameEditorText.literal(entries.isEmpty()?"0 / "+total:(page*pageSize)+selected+1+" / "+total));
        if(entry==null)text.add(DochiGameEditorText.literal(tr("empty")));else{text.add(DochiGameEditorText.literal(tr("dimension",entry.dimension())));text.add(DochiGameEditorText.literal(tr("position",entry.x(),entry.y(),entry.z(),entry.face().getSerializedName())));text.add(DochiGameEditorText.color(DochiGameEditorText.literal(tr("json",entry.messageFile().isBlank()?tr("embedded"):entry.messageFile())),0xFF8DB7FF));text.add(DochiGameEditorText.literal(entry.preview().isBlank()?tr("empty_message"):entry.preview()));}
        // The marker list takes the left half of the panel, (w-36)/2 but at least 60 pixels, and
        // the details pane takes the rest. The rows are rebuilt from entries on every frame.
        int top=y+68,bottom=y+h-actionLayout(w).bottom()-20;DrmUiSkinRenderer.drawClientPanel(g,x+12,top-4,w-24,Math.max(1,bottom-top+8),0xAA111820,0xFF3A3F4A);int listWidth=Math.max(60,(w-36)/2);markerList.entries(entries.stream().map(e->List.<Component>of(DochiGameEditorText.literal(e.messageFile().isBlank()?tr("embedded"):e.messageFile()),DochiGameEditorText.literal(e.dimension()+" "+e.x()+", "+e.y()+", "+e.z()))).toList());markerList.bounds(this.font,x+18,top,listWidth-8,Math.max(1,bottom-top));markerList.draw(g,this.font,selected,mouseX,mouseY);details.text(text);details.bounds(this.font,x+24+listWidth,top,Math.max(1,w-listWidth-42),Math.max(1,bottom-top));details.draw(g,this.font,DrmUiTextColors.primary(),DrmUiTextColors.shadowEnabled(),false);
        searchBox.render(g,mouseX,mouseY,partialTick);
        // Action buttons are skinned below, so only the other buttons render themselves here.
        for(GuiEventListener child:children()){if(child instanceof Button b&&actions.stream().noneMatch(a->a.button()==child))b.render(g,mouseX,mouseY,partialTick);}
        // The hover test is half-open on the right and bottom edges, and a button is highlighted
        // when it is either hovered or focused.
        for(Action a:actions){boolean hover=mouseX>=a.x&&mouseX<a.x+a.width&&mouseY>=a.y&&mouseY<a.y+a.height;DrmUiSkinRenderer.drawClientControl(g,a.x,a.y,a.width,a.height,true,hover||getFocused()==a.button);EditorLabelUi.drawControl(g,this.font,DochiGameEditorText.literal(a.label),a.x,a.y,a.width,a.height,6,true,DrmUiTextColors.primary(),DrmUiTextColors.shadowEnabled());}}
    /**
     * This has a side effect: it pulls selected back into range, so an index left over from a
     * longer list cannot fall outside this page.
     */
    private RemnantMsgNetwork.WorldEntry selectedEntry(){if(entries.isEmpty())return null;selected=Math.max(0,Math.min(selected,entries.size()-1));return entries.get(selected);}
    @Override public java.util.List<? extends GuiEventListener> children() { return super.children(); }
    /**
     * move wraps around: with 5 entries, selected 0 and d of -1 give (0-1+5)%5, which is 4. page
     * clamps to the valid pages and sends nothing when the result is unchanged, such as pressing
     * next on the last page.
     */
    private void move(int d){if(!entries.isEmpty())selected=(selected+d+entries.size())%entries.size();} private void page(int d){int n=Math.max(0,Math.min(page+d,pageCount()-1));if(n!=page)RemnantMsgNetwork.requestWorldList(n,pageSize,filter);}
    /**
     * Either of the two checked key codes runs a search and consumes the press. pageCount rounds
     * up: a total of 45 with pageSize 20 gives 3 pages, and a total of 0 still gives 1 page.
     */
    @Override public boolean keyPressed(int key,int scan,int mods){if(key==257||key==335){search();return true;}return super.keyPressed(key,scan,mods);}private int pageCount(){return Math.max(1,(total+pageSize-1)/pageSize);}private void editSelected(){RemnantMsgNetwork.WorldEntry e=selectedEntry();if(e!=null)RemnantMsgNetwork.requestMarkerEdit(e.uuid());}private void teleportSelected(){RemnantMsgNetwork.WorldEntry e=selectedEntry();if(e!=null)RemnantMsgNetwork.teleportMarker(e.uuid());}private void deleteSelected(){RemnantMsgNetwork.WorldEntry e=selectedEntry();if(e!=null)RemnantMsgNetwork.deleteMarker(e.uuid());}
    /**
     * The list gets the first chance at a click. After that, a left click on a row selects it
     * without passing the click on.
     */
    @Override public boolean mouseClicked(double mouseX,double mouseY,int button){if(markerList.mouseClicked(mouseX,mouseY,button))return true;int picked=markerList.at(mouseX,mouseY);if(button==0&&picked>=0){selected=picked;return true;}return details.mouseClicked(mouseX,mouseY,button)||super.mouseClicked(mouseX,mouseY,button);}
    @Override public boolean mouseScrolled(double mouseX,double mouseY,double scrollX,double scrollY){return markerList.wheel(mouseX,mouseY,scrollY)||details.wheel(mouseX,mouseY,scrollY)||super.mouseScrolled(mouseX,mouseY,scrollX,scrollY);}
    @Override public boolean mouseDragged(double mouseX,double mouseY,int button,double dragX,double dragY){return markerList.mouseDragged(mouseX,mouseY,button)||details.mouseDragged(mouseX,mouseY,button)||super.mouseDragged(mouseX,mouseY,button,dragX,dragY);}
    /**
     * The single | delivers the release to both the list and the details pane before the base
     * screen is considered.
     */
    @Override public boolean mouseReleased(double mouseX,double mouseY,int button){return markerList.mouseReleased(button)|details.mouseReleased(button)||super.mouseReleased(mouseX,mouseY,button);}
}
