/*
 * Shows badge catalog data in a scaled editor window, either as the main case or as a detail view
 * opened on top of it with a copied model. On first init the screen sends a "view" request for the
 * catalog and owned data, keeps or replaces the current set and entry, then asks for that set's
 * case layout with "v_case" and calls init again to rebuild the widgets. Selecting an entry only
 * queues work; tick sends the "v_view" inspect request once a six-tick cooldown has run out, so
 * quick arrow-key moves end in one request for the latest entry. The generation counter and the
 * stored request UUIDs let each callback drop replies that are stale or arrive after the screen is
 * gone, and removed cancels all three requests.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.badge.BadgeCaseLayout;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

final class BadgeCaseScreen extends Screen{
private final BadgeViewModel model = new BadgeViewModel();
private final Screen parent;
/**
 * True only for the screen built from another model; it picks detailGui over caseGui for layout,
 * drawing and input, and hides the set, refresh and search controls.
 */
private final boolean detail;
/**
 * Set once the first load starts so later init calls, such as on resize, do not reload; removed
 * clears it again if no data arrived.
 */
private boolean requested;
private boolean ready;
private boolean active;
/**
 * A non-blank status replaces the canvas in render and blocks canvas input, so loading and error
 * text stand alone.
 */
private String status = "";
private String query = "";
/**
 * Bumped by load, select and removed; requestVisual captures it and drops any reply whose captured
 * value no longer matches.
 */
private int generation;
/**
 * Ids of the in-flight catalog, visual and layout requests; each callback ignores replies whose id
 * differs, so a cancelled or replaced request cannot apply late data.
 */
private UUID pending;
private UUID request;
private UUID layout;
private long since;
/**
 * queued marks a selection that still needs its visual request, animate carries the replay flag
 * into it, and cooldown counts ticks before tick may send it.
 */
private boolean queued;
private boolean animate;
private int cooldown;
private final EditorHoverTextController hover = new EditorHoverTextController();
private Button setChoice;
private EditBox searchField;

BadgeCaseScreen(){
super(BadgeEditorScreen.tr("case"));
this.parent = null;
this.detail = false;
this.model.select = id -> select(id,true);
this.model.action = this::action;
}

/**
 * Deep-copies the Gson objects so the detail view can scroll and select without changing the
 * parent's model; ready and requested start true so init never sends a catalog request here.
 */
private BadgeCaseScreen(Screen parent,BadgeViewModel source){
super(BadgeEditorScreen.tr("visual.detail"));
this.parent = parent;
this.detail = true;
model.catalog = source.catalog.copy();
model.owned = source.owned.deepCopy();
model.setId = source.setId;
model.selectedId = source.selectedId;
model.caseGui = source.caseGui.deepCopy();
model.detailGui = source.detailGui.deepCopy();
model.lastGrid = source.lastGrid.deepCopy();
model.context = "detail";
model.action = this::action;
ready = true;
requested = true;
model.select = id -> select(id,true);
}

/**
 * Widgets and layout work in unscaled editor space; render and the mouse handlers divide by this
 * scale to match.
 */
private double scale(){return AddonEditorViewport.renderScale(width,height);}
private int ew(){return AddonEditorViewport.editorWidth(width,scale());}
private int eh(){return AddonEditorViewport.editorHeight(height,scale());}

private BadgeCaseFrame.Layout frame(){
return BadgeCaseFrame.fit(ew(),eh(),detail ? model.detailGui : model.caseGui);
}

private BadgeCaseFrame.Rect viewport(){
return frame().viewport();
}

/**
 * Rebuilds every widget from the current model; it runs on open and resize, and again after
 * catalog, set or layout data arrives, so focus on the search box is carried over by hand.
 */
@Override protected void init(){
active = true;
boolean wasSearchFocused = searchField != null && getFocused() == searchField;
clearWidgets();
hover.clearRegions();
BadgeCaseFrame.Layout layout = frame();
BadgeCaseFrame.Rect window = layout.window();
Component closeText = BadgeEditorScreen.tr("case_ui.close");
// Width is text plus 18, at least 52: a 30-px label gives 52, a 50-px label gives 68, placed 68 +
// 18 px left of the window's right edge.
int closeW = Math.max(52,font.width(closeText) + 18);
button(window.x() + window.width() - closeW - 18,window.y() + 16,"case_ui.close",this::onClose);
setChoice = null;
searchField = null;
if(!detail){
Component label = model.set() == null ? BadgeEditorScreen.tr("set")
     : Component.literal(BadgeCatalog.text(model.set(),"name"));
// Clamped to 140..218: a 100-px label gives 140, a 150-px label 178, a 220-px label 218.
int setW = Math.min(218,Math.max(140,font.width(label) + 28));
int controlX = window.x() + 18;
setChoice = addRenderableWidget(DrmEditorUi.valueChoiceButton(controlX,layout.toolsY(),setW,label,
     b -> {
EditorChoiceMenu.remember(this,b);
chooseSet();
}));
Button refresh = addRenderableWidget(BadgeGuiControls.transport(
     controlX + setW + 6,layout.toolsY(),"\u21bb",
     BadgeEditorScreen.tr("case_ui.refresh"),b -> load()));
DrmEditorUi.addHoverRegion(hover,refresh,() -> BadgeEditorScreen.tr("case_ui.refresh"),null);
int searchX = refresh.getX() + refresh.getWidth() + 8;
// Fills toward controlX + 492 within 120..220: an offset of 300 gives 192, an offset of 174 gives
// 318 clamped to 220.
int searchW = Math.max(120,Math.min(220,492 - (searchX - controlX)));
searchField = DrmEditorUi.textField(font,searchX,layout.toolsY() + 1,searchW,18,BadgeEditorScreen.tr("search"));
searchField.setMaxLength(256);
searchField.setValue(query);
searchField.setHint(BadgeEditorScreen.tr("search"));
// Each edit changes the filtered entry list, so scroll and page go back to zero and the selection
// is rechecked against the new list.
searchField.setResponder(value -> {
query = value;
model.query = value;
model.gridScroll = 0;
model.gridPage = 0;
model.ensureSelection();
model.revealGrid = true;
});
addRenderableWidget(searchField);
if(wasSearchFocused) setFocused(searchField);
}
if(!requested){
requested = true;
load();
}
}

/**
 * Ids come from the model's action callback; open_case opens a new main case with no parent,
 * open_detail opens this model's copy with this screen as parent.
 */
private void action(String id){
switch(id){
case"open_case" -> minecraft.setScreen(new BadgeCaseScreen());
case"open_detail" -> {
if(model.entry() != null) minecraft.setScreen(new BadgeCaseScreen(this,model));
}
case"replay" -> {
if(model.has()) select(model.selectedId,true);
}
}
}

private Button button(int x,int y,String label,Runnable action){
Component text = BadgeEditorScreen.tr(label);
return addRenderableWidget(DrmEditorUi.contentButton(x,y,Math.max(52,font.width(text) + 18),20,text,b -> action.run()));
}

/**
 * Bumping generation and clearing queued also throws away any pending visual request, since a new
 * catalog may change which entries exist.
 */
private void load(){
generation++;
queued = false;
cooldown = 0;
BadgeClient.cancel(request);
request = null;
BadgeClient.cancel(pending);
status = BadgeEditorScreen.tr("loading").getString();
since = System.currentTimeMillis();
pending = BadgeClient.request("view","","",response -> {
// After a timeout pending is null, so equals fails and a late reply is ignored.
if(!active || minecraft.screen != this || !response.id().equals(pending)) return;
pending = null;
if(!response.success()){status = BadgeEditorScreen.tr("error",response.error()).getString();return;}
try{
JsonObject root = JsonParser.parseString(response.json()).getAsJsonObject();
model.catalog = new BadgeCatalog(root.getAsJsonObject("catalog"));
model.owned = root.getAsJsonObject("owned");
// When the current set is missing or disabled, the first enabled set is taken, or an empty id when
// none is enabled.
if(model.set() == null || !BadgeCatalog.enabled(model.set()))
model.setId = model.catalog.sets().asList().stream().map(JsonElement::getAsJsonObject)
     .filter(BadgeCatalog::enabled).map(s -> BadgeCatalog.text(s,"id")).findFirst().orElse("");
// The owner check compares by identity against the current set object; a mismatch resets the
// selection to the first entry, or empty.
if(model.entry() == null || model.catalog.owner(model.selectedId) != model.set())
model.selectedId = model.entries().isEmpty() ? "" : BadgeCatalog.text(model.entries().get(0),"id");
ready = true;
status = "";
model.ensureSelection();
loadCaseGui();
select(model.selectedId,false);
init();
}catch(RuntimeException ignored){
status = BadgeEditorScreen.tr("error","catalog_schema").getString();
}
});
}


/**
 * Only enabled sets are offered; picking one resets selection, scroll and page, then fetches that
 * set's case layout.
 */
private void chooseSet(){
List<EditorChoiceMenu.Option> options = new ArrayList<>();
for(JsonElement e : model.catalog.sets()){
JsonObject s = e.getAsJsonObject();
if(BadgeCatalog.enabled(s)) options.add(new EditorChoiceMenu.Option(BadgeCatalog.text(s,"id"),BadgeCatalog.text(s,"name")));
}
EditorChoiceMenu.openAt(this,font,setChoice.getX(),setChoice.getY() + 22,setChoice.getWidth(),
     options,model.setId,ew(),eh(),scale(),id -> {
model.setId = id;
model.selectedId = model.entries().isEmpty() ? "" : BadgeCatalog.text(model.entries().get(0),"id");
model.gridScroll = 0;
model.gridPage = 0;
model.ensureSelection();
loadCaseGui();
select(model.selectedId,false);
init();
});
}

/**
 * The set id is captured so a reply for a set the user has since left is dropped.
 */
private void loadCaseGui(){
BadgeClient.cancel(layout);
String set = model.setId;
JsonObject payload = new JsonObject();
payload.addProperty("set",set);
layout = BadgeClient.request("v_case","",payload.toString(),response -> {
if(!response.id().equals(layout)) return;
layout = null;
if(!active || minecraft.screen != this || !model.setId.equals(set)) return;
if(response.success()) try{
var root = JsonParser.parseString(response.json()).getAsJsonObject();
model.applyVisual(root,false);
// Each grid-type element is stored in turn, so with several grids the last one in order is the one
// arrow keys use for columns.
if(model.caseGui.has("elements")) for(JsonElement e : model.caseGui.getAsJsonArray("elements")) if(BadgeGuiDefinitions.type("grid").equals(BadgeCatalog.text(e.getAsJsonObject(),"type"))) model.lastGrid = e.getAsJsonObject();
model.ensureSelection();model.revealGrid = true;init();
}catch(RuntimeException ignored){}
});
}


/**
 * Blank ids, unknown entries and entries the model will not select are ignored without changing
 * state.
 */
private void select(String id,boolean replay){
if(!active || minecraft.screen != this || id.isBlank() || model.catalog.entry(id) == null ||
     !model.selectable(model.catalog.entry(id))) return;
model.selectedId = id;
model.descriptionScroll = 0;
model.player.load(null);
// No request is sent here; tick sends it, so several selects within the cooldown end in a single
// request.
generation++;
queued = true;
animate = replay;
}

private void requestVisual(){
String selected = model.selectedId;
boolean replay = animate;
int revision = generation;
queued = false;
// Six ticks must pass before the next queued selection is sent.
cooldown = 6;
BadgeClient.cancel(request);
JsonObject payload = new JsonObject();
payload.addProperty("id",selected);
payload.addProperty("event","inspect");
request = BadgeClient.request("v_view","",payload.toString(),response -> {
if(!response.id().equals(request)) return;
request = null;
if(!active || minecraft.screen != this || revision != generation || !model.selectedId.equals(selected)) return;
if(response.success()) try{
// Replay animation runs only if the model still holds a selection once the visual is applied; a
// bad reply clears the player instead.
model.applyVisual(JsonParser.parseString(response.json()).getAsJsonObject(),replay && model.has());
}catch(RuntimeException ignored){model.player.load(null);}
});
}

/**
 * Applies fresh owned data, re-selects if ownership moved the selection, and passes the data up so
 * the main case behind a detail view updates too.
 */
void onOwned(JsonObject owned){
model.owned = owned.deepCopy();
String selected = model.selectedId;
model.ensureSelection();
if(!selected.equals(model.selectedId)) select(model.selectedId,false);
if(parent instanceof BadgeCaseScreen caseScreen) caseScreen.onOwned(owned);
}

@Override public void tick(){
// Decrement runs before the check, so with cooldown 6 the queued request goes out on the sixth
// tick after the last one.
if(cooldown > 0) cooldown--;
if(active && queued && cooldown == 0) requestVisual();
model.player.reduced(BadgeVisualClient.reduced());
model.player.mute(BadgeVisualClient.muted());
model.player.tick();
// A catalog reply slower than 10 seconds of wall time is given up on and shown as a timeout.
if(pending != null && System.currentTimeMillis() - since > 10_000L){
pending = null;
status = BadgeEditorScreen.tr("error","timeout").getString();
}
}

@Override public void render(GuiGraphics g,int mouseX,int mouseY,float partialTick){
double scale = scale();
// Mouse positions are turned into editor space once so canvas hit tests, widgets and hover all use
// the same coordinates.
int mx = (int)(mouseX / scale);
int my = (int)(mouseY / scale);
BadgeCaseFrame.Layout frame = frame();
BadgeCaseFrame.Rect window = frame.window();
BadgeCaseFrame.Rect view = frame.viewport();

g.pose().pushPose();
g.pose().scale((float)scale,(float)scale,1f);
DrmEditorUi.backdrop(g,ew(),eh(),0xB0000000);
DrmEditorUi.mainPanel(g,window.x(),window.y(),window.width(),window.height(),0xE8171D25);
DrmEditorUi.horizontalDivider(g,window.x() + 18,window.y() + 43,window.width() - 36);
g.pose().pushPose();
g.pose().translate(window.x() + 20,window.y() + 16,0f);
// The title is drawn at 4/3 size from an offset of 20, 16 inside the window.
g.pose().scale(4f / 3f,4f / 3f,1f);
DrmEditorUi.drawText(g,font,title,0,0,0xFFA7FF70);
g.pose().popPose();
if(detail) DrmLabelFlow.draw(g, font, Component.literal(model.set() == null ? "" : BadgeCatalog.text(model.set(),"name")),
     window.x() + 20, frame.toolsY() + 6, window.width() - 40, DrmEditorUi.mutedTextColor());
if(ready && status.isBlank()) BadgeGuiRuntime.render(g,detail ? model.detailGui : model.caseGui,model,view.x(),view.y(),
     view.width(),view.height(),mx,my,partialTick);
if(!status.isBlank()) DrmLabelFlow.draw(g, font, Component.literal(status), view.x() + 16, view.y() + 16,
     Math.max(1, view.width() - 32), DrmEditorUi.mutedTextColor());
super.render(g,mx,my,partialTick);
DrmEditorUi.renderHover(this.hover,g,this.font,mx,my,ew(),this.eh(),EditorChoiceMenu.active(this));
EditorChoiceMenu.render(this,g);
g.pose().popPose();
}

/**
 * Button -1 marks a wheel scroll and -2 a drag, with amount as the wheel delta; input reaches the
 * canvas only while it is drawn.
 */
private boolean canvasInput(double x,double y,int button,double amount){
BadgeCaseFrame.Rect view = viewport();
return ready && status.isBlank() && BadgeGuiRuntime.input(detail ? model.detailGui : model.caseGui,model,
     view.x(),view.y(),view.width(),view.height(),x,y,button,amount);
}

@Override public boolean mouseClicked(double x,double y,int button){
// The choice menu sees the raw coordinates before they are divided by the scale.
if(EditorChoiceMenu.click(this,x,y,button)) return true;
x /= scale();y /= scale();
if(canvasInput(x,y,button,0.0)) return true;
return super.mouseClicked(x,y,button);
}

@Override public boolean mouseScrolled(double x,double y,double dx,double dy){
if(EditorChoiceMenu.wheel(this,dy)) return true;
x /= scale();y /= scale();
return canvasInput(x,y,-1,dy) || super.mouseScrolled(x,y,dx,dy);
}

@Override public boolean mouseDragged(double x,double y,int button,double dx,double dy){
if(EditorChoiceMenu.drag(this,y)) return true;
if(canvasInput(x / scale(),y / scale(),-2,0.0)) return true;
return super.mouseDragged(x / scale(),y / scale(),button,dx / scale(),dy / scale());
}

@Override public boolean mouseReleased(double x,double y,int button){
// Cleared first so a drag always ends, even when the menu consumes the release.
model.dragRole = "";
if(EditorChoiceMenu.release(this)) return true;
return super.mouseReleased(x / scale(),y / scale(),button);
}

@Override public boolean keyPressed(int key,int scan,int mods){
if(EditorChoiceMenu.key(this,key)) return true;
// A focused search box keeps arrow keys for its cursor.
if(getFocused() instanceof EditBox search && search.isFocused()) return super.keyPressed(key,scan,mods);
// Arrow keys move the selection; up/down jump a whole row when the grid is arranged in columns.
if(key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP){
List<JsonObject> entries = model.entries();
for(int i=0;i<entries.size();i++) if(BadgeCatalog.text(entries.get(i),"id").equals(model.selectedId)){
// With 5 columns on a grid, DOWN from index 7 gives 12, clamped to 9 in a 10-entry list; UP from 2
// gives -3, clamped to 0.
int group = key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP ? (BadgeCaseLayout.choice(model.lastGrid,"arrangement")
     .equals("grid") ? BadgeCaseLayout.number(model.lastGrid,"columns") : 1) : 1;
int next = Math.max(0,Math.min(entries.size()-1,i + ((key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN) ? group : -group)));
model.revealGrid = true;
select(BadgeCatalog.text(entries.get(next),"id"),true);
return true;
}
}
// Also reached when the selection is not in the filtered list, since the loop then finds no match.
return super.keyPressed(key,scan,mods);
}

/**
 * The main case has no parent, so closing returns to the game.
 */
@Override public void onClose(){minecraft.setScreen(parent);}
@Override public boolean isPauseScreen(){return false;}
/**
 * Both backgrounds are left empty because render draws its own backdrop under the scaled pose.
 */
@Override public void renderBackground(GuiGraphics g,int mx,int my,float pt){}
public void renderTransparentBackground(GuiGraphics g){}

/**
 * Bumping generation and cancelling all three requests keeps late replies from touching a screen
 * that is no longer shown.
 */
@Override public void removed(){
active = false;
generation++;
BadgeClient.cancel(pending);
BadgeClient.cancel(request);
pending = null;request = null;
BadgeClient.cancel(layout);layout = null;
// A loaded selection queues its visual again so it is requested when the screen is shown again.
queued = ready && !model.selectedId.isBlank();cooldown = 0;
// Without loaded data the next init sends the catalog request again.
if(!ready) requested = false;
model.player.load(null);
model.close();
}
}
