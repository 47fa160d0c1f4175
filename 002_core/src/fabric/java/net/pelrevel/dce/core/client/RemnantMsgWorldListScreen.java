/*
 * Shows one page of world markers received from the server: a list on the left, details of the
 * selected marker on the right, a search field and a row of action buttons. Paging, searching and
 * refreshing only send list requests, because the page, page size, total and filter are fixed at
 * construction. Edit, teleport and delete send the selected marker's UUID. The screen to return to
 * comes from a static weak reference, so rememberParent must be called before open.
 */
package net.pelrevel.dce.core.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Browsable, searchable list of world markers with paging. */
@Environment(EnvType.CLIENT)
public final class RemnantMsgWorldListScreen extends class_437 {
    /**
     * page, pageSize and total are clamped in the constructor to at least 0, 1 and 0. selected
     * indexes entries and is re-clamped by selectedEntry.
     */
    private final List<RemnantMsgNetwork.WorldEntry> entries; private final int page,pageSize,total; private final String filter; private int selected;
    private static WeakReference<class_437> pendingParent=new WeakReference<>(null);
    /**
     * Read once when the screen is built. A later rememberParent does not affect an open screen,
     * and a parent that was already collected leaves this null.
     */
    private final class_437 parent=pendingParent.get();
    private EditorTextField searchBox;
    private final EditorLabelList markerList=new EditorLabelList();
    public static void rememberParent(class_437 screen){pendingParent=new WeakReference<>(screen);}
    /**
     * Clearing the static reference means the next screen opened without rememberParent gets a
     * null parent. search always asks for page 0 with the box text, or with the stored filter if
     * init has not yet created the box.
     */
    @Override public void method_25419(){pendingParent.clear();class_310.method_1551().method_1507(parent);} private void search(){RemnantMsgNetwork.requestWorldList(0,pageSize,searchBox==null?filter:searchBox.value());}
    private final EditorLabelDocument details=new EditorLabelDocument();
    private final java.util.List<Action> actions=new java.util.ArrayList<>();

    @Environment(EnvType.CLIENT)
    private record Action(class_4185 button,int x,int y,int width,int height,String label) {}

    /**
     * Copies entries so later changes to the caller's list are not seen. A null list becomes empty
     * and a null filter becomes empty text.
     */
    private RemnantMsgWorldListScreen(List<RemnantMsgNetwork.WorldEntry> entries,int page,int pageSize,int total,String filter){super(DochiGameEditorText.translatable("dochi.remnant.world_list.title"));this.entries=new ArrayList<>(entries==null?List.of():entries);this.page=Math.max(0,page);this.pageSize=Math.max(1,pageSize);this.total=Math.max(0,total);this.filter=filter==null?"":filter;}
    /**
     * Shows a whole list as one page: 7 entries give page 0, page size 7 and total 7. Null gives
     * page size 100 and total 0, and an empty list gives page size 1.
     */
    public static void open(List<RemnantMsgNetwork.WorldEntry> entries){open(entries,0,Math.max(1,entries==null?100:entries.size()),entries==null?0:entries.size(),"");}
    public static void open(List<RemnantMsgNetwork.WorldEntry> entries,int page,int pageSize,int total,String filter){class_310.method_1551().method_1507(new RemnantMsgWorldListScreen(entries,page,pageSize,total,filter));}

    private static String tr(String key,Object... args){return class_1074.method_4662("dochi.remnant.world_list."+key,args);}
    /**
     * Each label's position is the action index used by the switch in init, so reordering this
     * list changes what each button does.
     */
    private java.util.List<String> actionLabels(){return java.util.List.of(tr("previous_page"),tr("next_page"),"<",">",tr("edit"),tr("teleport"),tr("delete"),tr("refresh"),tr("close"));}
    private LabelFlowLayout.Flow actionLayout(int width){return LabelFlowLayout.actions(actionLabels(),0,0,width-28,6,28,160,this.field_22793::method_1727);}
    /**
     * The panel is capped at 640 by 360, keeps 14 pixels of margin on each side and never falls
     * below 1.
     */
    private int panelWidth(){return Math.max(1,Math.min(640,this.field_22789-28));}
    private int panelHeight(){return Math.max(1,Math.min(360,this.field_22790-28));}

    @Override protected void method_25426(){
        // init runs again on resize, so old action records are dropped before rebuilding.
        actions.clear();
        int w=panelWidth(),h=panelHeight(),x=(this.field_22789-w)/2,y=(this.field_22790-h)/2;
        LabelFlowLayout.Flow flow=actionLayout(w);
        // Width w-62 ends the field at x+w-48, which is 8 pixels left of the find button at
        // x+w-40.
        searchBox=new EditorTextField(this.field_22793,x+14,y+38,Math.max(36,w-62),20,DochiGameEditorText.translatable("dochi.remnant.editor.search_world"));searchBox.limit(256);searchBox.value(filter);this.method_37063(searchBox);
        this.method_37063(EditorControlUi.findButton(x+w-40,y+38,DochiGameEditorText.translatable("dochi.remnant.editor.search_world"),b->search()));
        java.util.List<String> labels=actionLabels();
        for(LabelFlowLayout.Cell cell:flow.cells()){
            // Cells are laid out from the flow's origin and shifted so the whole flow sits 12
            // pixels above the panel bottom.
            int ax=x+14+cell.x(),ay=y+h-12-flow.bottom()+cell.y();
            int index=cell.index();
            // Refresh (7) reloads the current page with the stored filter, not with search-box
            // text that has not been submitted.
            class_4185 button=this.method_37063(new InvisibleButton(ax,ay,cell.width(),cell.height(),b->{switch(index){case 0->page(-1);case 1->page(1);case 2->move(-1);case 3->move(1);case 4->editSelected();case 5->teleportSelected();case 6->deleteSelected();case 7->RemnantMsgNetwork.requestWorldList(page,pageSize,filter);case 8->method_25419();}}));
            // The arrow cells get spelled-out messages for narration, while the drawn text comes
            // from the Action label.
            button.method_25355(DochiGameEditorText.literal(index==2?tr("previous"):index==3?tr("next"):labels.get(index)));
            actions.add(new Action(button,ax,ay,cell.width(),cell.height(),labels.get(index)));
        }
    }

    @Override public void method_25394(class_332 graphics,int mouseX,int mouseY,float partialTick){
        int w=panelWidth(),h=panelHeight(),x=(this.field_22789-w)/2,y=(this.field_22790-h)/2;graphics.method_25294(0,0,this.field_22789,this.field_22790,0xA0101218);
        // The second detail line is the absolute position of the selection: page 2, page size 20
        // and selected 4 give 45 / total. selectedEntry also clamps selected here.
        DrmUiSkinRenderer.drawClientMainPanel(graphics,x,y,w,h,0xF0181D24,0xFF8DB7FF);EditorLabelUi.height(this.field_22793,DochiGameEditorText.literal(tr("title")),w-28);EditorLabelUi.draw(graphics,this.field_22793,DochiGameEditorText.literal(tr("title")),x+14,y+12,w-28,0xFFA7FF70,DrmUiTextColors.shadowEnabled());RemnantMsgNetwork.WorldEntry entry=selectedEntry();java.util.List<class_2561> text=new java.util.ArrayList<>();text.add(DochiGameEditorText.literal(tr("page",page+1,pageCount(),total)));text.add(DochiGameEditorText.literal(entries.isEmpty()?"0 / "+total:(page*pageSize+selected+1)+" / "+total));if(entry==null)text.add(DochiGameEditorText.literal(tr("empty")));else{text.add(DochiGameEditorText.literal(tr("dimension",entry.dimension())));text.add(DochiGameEditorText.literal(tr("position",entry.x(),entry.y(),entry.z(),entry.face().method_15434())));text.add(DochiGameEditorText.color(DochiGameEditorText.literal(tr("json",entry.messageFile().isBlank()?tr("embedded"):entry.messageFile())),0xFF8DB7FF));text.add(DochiGameEditorText.literal(entry.preview().isBlank()?tr("empty_message"):entry.preview()));}
        // The list area runs from 68 below the panel top to 20 above the action flow. The list
        // takes half of the inner width, at least 60, and its rows are rebuilt from entries every
        // frame.
        int top=y+68,bottom=y+h-actionLayout(w).bottom()-20;DrmUiSkinRenderer.drawClientPanel(graphics,x+12,top-4,w-24,Math.max(1,bottom-top+8),0xAA111820,0xFF3A3F4A);int listWidth=Math.max(60,(w-36)/2);markerList.entries(entries.stream().map(e->java.util.List.of(DochiGameEditorText.literal(e.messageFile().isBlank()?tr("embedded"):e.messageFile()),DochiGameEditorText.literal(e.dimension()+" "+e.x()+", "+e.y()+", "+e.z()))).toList());markerList.bounds(this.field_22793,x+18,top,listWidth-8,Math.max(1,bottom-top));markerList.draw(graphics,this.field_22793,selected,mouseX,mouseY);
        details.text(text);details.bounds(this.field_22793,x+24+listWidth,top,Math.max(1,w-listWidth-42),Math.max(1,bottom-top));details.draw(graphics,this.field_22793,DrmUiTextColors.primary(),DrmUiTextColors.shadowEnabled(),false);
        // Action buttons are skipped here and drawn by hand below, while any other buttons are
        // still drawn through their own render.
        searchBox.method_25394(graphics,mouseX,mouseY,partialTick);for(class_364 child:method_25396())if(child instanceof class_4185 && actions.stream().noneMatch(a->a.button()==child))((class_4185)child).method_25394(graphics,mouseX,mouseY,partialTick);
        // Hover is tested against the recorded cell bounds, and a focused button is highlighted
        // the same way as a hovered one.
        for(Action action:actions){boolean hovered=mouseX>=action.x&&mouseX<action.x+action.width&&mouseY>=action.y&&mouseY<action.y+action.height;DrmUiSkinRenderer.drawClientControl(graphics,action.x,action.y,action.width,action.height,true,hovered||method_25399()==action.button);EditorLabelUi.drawControl(graphics,this.field_22793,DochiGameEditorText.literal(action.label),action.x,action.y,action.width,action.height,6,true,DrmUiTextColors.primary(),DrmUiTextColors.shadowEnabled());}
    }
    /**
     * Clamps selected into 0..size-1 as a side effect; for example, 9 becomes 4 with five entries.
     */
    private RemnantMsgNetwork.WorldEntry selectedEntry(){if(entries.isEmpty())return null;selected=Math.max(0,Math.min(selected,entries.size()-1));return entries.get(selected);}
    @Override public java.util.List<? extends class_364> method_25396(){return super.method_25396();}
    /**
     * Wraps around: with five entries, -1 from 0 gives (0-1+5)%5 = 4.
     */
    private void move(int delta){if(!entries.isEmpty())selected=(selected+delta+entries.size())%entries.size();}
    /**
     * Clamps the target into 0..pageCount-1 and sends nothing when it equals the current page, as
     * when going back from page 0.
     */
    private void page(int delta){int next=Math.max(0,Math.min(page+delta,pageCount()-1));if(next!=page)RemnantMsgNetwork.requestWorldList(next,pageSize,filter);}
    /**
     * 257 and 335 are the GLFW codes for Enter and keypad Enter, and both submit the search.
     */
    @Override public boolean method_25404(int key,int scan,int mods){if(key==257||key==335){search();return true;}return super.method_25404(key,scan,mods);}
    /**
     * Ceiling division with at least one page: total 45 and page size 20 give (45+19)/20 = 3, and
     * total 0 gives 1.
     */
    private int pageCount(){return Math.max(1,(total+pageSize-1)/pageSize);}
    /**
     * Each action uses the clamped selection and does nothing when the page is empty.
     */
    private void editSelected(){RemnantMsgNetwork.WorldEntry entry=selectedEntry();if(entry!=null)RemnantMsgNetwork.requestMarkerEdit(entry.uuid());}private void teleportSelected(){RemnantMsgNetwork.WorldEntry entry=selectedEntry();if(entry!=null)RemnantMsgNetwork.teleportMarker(entry.uuid());}private void deleteSelected(){RemnantMsgNetwork.WorldEntry entry=selectedEntry();if(entry!=null)RemnantMsgNetwork.deleteMarker(entry.uuid());}
    /**
     * A left click on a row selects it before the details view or the default handler see the
     * click. Release combines the list and details with | so both end any drag before the default
     * handler is tried.
     */
    @Override public boolean method_25402(double x,double y,int button){if(markerList.mouseClicked(x,y,button))return true;int picked=markerList.at(x,y);if(button==0&&picked>=0){selected=picked;return true;}return details.mouseClicked(x,y,button)||super.method_25402(x,y,button);}@Override public boolean method_25401(double x,double y,double dx,double dy){return markerList.wheel(x,y,dy)||details.wheel(x,y,dy)||super.method_25401(x,y,dx,dy);}@Override public boolean method_25403(double x,double y,int button,double dx,double dy){return markerList.mouseDragged(x,y,button)||details.mouseDragged(x,y,button)||super.method_25403(x,y,button,dx,dy);}@Override public boolean method_25406(double x,double y,int button){return markerList.mouseReleased(button)|details.mouseReleased(button)||super.method_25406(x,y,button);}
}
