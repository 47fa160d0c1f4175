/*
 * Edits one entity's phone profile on the client as a JSON draft, which is fetched from the server
 * and saved back through PhoneClient requests. The draft is the shared state: sync copies the text
 * fields and the rich description into it, and build rebuilds every widget from it. For that
 * reason sync runs before widgets are cleared, or typed input would be lost. Each request carries
 * a fresh token, receive applies only the reply to the latest one, and tick fails a request after
 * 15 seconds. The calls tab gives each of the general, rematch and story topics a path button and
 * find, edit, new and clear buttons, while the file flyout blocks the page.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class PhoneEditorScreen extends Screen {
    private final Screen parent;
    private final int entityId;
    private final boolean rct;
    /**
     * Server-supplied extra data used only in rct mode, and the read-only fact list built from it
     * for the profile tab.
     */
    private JsonObject rctInfo = new JsonObject(); private final DrmLabelList rctFacts = new DrmLabelList();
    private JsonObject draft = PhoneProfile.defaults();
    /**
     * loaded turns true after the first profile reply arrives, pending is true while a request
     * awaits its reply, and modal is true while the call-file flyout is open.
     */
    private boolean loaded, pending, modal;
    private int tab;
    private String status = "";
    private String topic = "";
    /**
     * Replaced by a new random UUID on every request, so receive drops replies to any earlier
     * request.
     */
    private String requestToken = "";
    /**
     * Draft JSON captured when a save is sent; receive compares it with the current draft to
     * detect edits made while saving.
     */
    private String submitted = "";
    private long since;
    private final AddonJsonFileFlyout files;
    /**
     * Maps each profile key to its text box, so sync can write every box back under that key.
     */
    private final java.util.Map<String, EditBox> fields = new java.util.LinkedHashMap<>();
    /**
     * Widgets of the editor page itself; flyout controls are added without register, so they stay
     * out of this list and out of its input routing.
     */
    private final java.util.List<AbstractWidget> documentWidgets = new java.util.ArrayList<>();
    private final EditorTextStyleController textStyles = new EditorTextStyleController(this);
    private EditorRichTextWidget description;
    /**
     * A wrapped label that render draws at x, y within the given width.
     */
    private record Caption(Component label, int x, int y, int width) {}
    private final java.util.List<Caption> captions = new java.util.ArrayList<>();
    PhoneEditorScreen(Screen parent, int entityId) { this(parent, entityId, false); }
    PhoneEditorScreen(Screen parent, int entityId, boolean rct) {
        super(PhoneClient.tr(rct ? "editor.rct_title" : "editor.title"));
        this.parent = parent;
        this.entityId = entityId;
        this.rct = rct;
        files = new AddonJsonFileFlyout(this, PhoneDialogueEditorScreen::tr);
        rctFacts.surface((graphics, x, y, width, height, selected, hovered) -> {});
    }
    private Component tr(String key, Object... a) { return PhoneClient.tr("editor." + key, a); }
    /**
     * Layout below works in unscaled editor units; ew and eh give the editor size after dividing
     * out this scale.
     */
    private double scale() { return AddonEditorViewport.renderScale(width, height); }
    private int ew() { return AddonEditorViewport.editorWidth(width, scale()); }
    private int eh() { return AddonEditorViewport.editorHeight(height, scale()); }
    /**
     * While this holds, button handlers do nothing, so no edit can race a pending request, the
     * flyout or the style popup.
     */
    private boolean blocked() { return pending || modal || textStyles.isOpen(); }
    /**
     * Only saves record the submitted snapshot; since is stamped for the tick timeout.
     */
    private void request(String action, String value) {
        requestToken = UUID.randomUUID().toString();
        if ("editor_save".equals(action)) submitted = draft.toString();
        since = System.currentTimeMillis();
        PhoneClient.request(action, Integer.toString(entityId), requestToken, value);
    }
    /**
     * init also runs on resize, so the guard sends the initial get only once.
     */
    @Override protected void init() { build(); if (!loaded && !pending) { pending = true; request("editor_get", ""); } }
    /**
     * Text boxes always store strings, so toggled or numeric keys are written only if they have a
     * box.
     */
    private void sync() {
        for (var e : fields.entrySet()) draft.addProperty(e.getKey(), e.getValue().getValue());
        if (description != null) { draft.addProperty("description", description.getValue()); draft.add("descriptionStyles", description.styles()); }
    }
    private <T extends AbstractWidget> T register(T widget) { documentWidgets.add(widget); return addRenderableWidget(widget); }
    private void build() {
        // sync comes first so the rebuild keeps unsaved input from the widgets about to be
        // cleared.
        sync(); description = null; textStyles.reset(); clearWidgets(); fields.clear(); documentWidgets.clear(); captions.clear();
        DrmEditorUi.addNavigation(this, (slotX, icon, navLabel, action) -> register(DrmEditorUi.toolbarButton(slotX, 16, 20, navLabel, icon, clicked -> { if (!blocked()) action.onPress(clicked); })), this::sync);
        // Only the navigation buttons exist at this point, so only they are greyed out.
        if (blocked()) for (var child : children()) if (child instanceof Button b) b.active = false;
        register(DrmEditorUi.toolbarButton(68, 16, 20, PhoneDialogueEditorScreen.tr("editors"), DrmUiSkinRenderer.ToolbarIcon.EDITORS, clicked -> { if (!blocked()) { sync(); DochiGameEditorClient.returnToLocalEditorSelectScreen(); } }));
        // rct mode shows only the profile tab. Each tab button is at least 48 wide: a label 30
        // wide gives 50, so the next starts at 24+50+6=80.
        int x = 24; for (int i = 0; i < (rct ? 1 : 3); i++) { final int t=i; Component label=tr(java.util.List.of("profile","calls","notifications").get(i)); int w=Math.max(48,font.width(label)+20); register(DrmEditorUi.selectionButton(x,64,w,20,label,()->tab==t,clicked->{ if (!blocked()) { sync(); tab=t; build(); } })); x+=w+6; }
        if (tab == 0 && rct) {
            buildRctProfile(); var targetId = PhoneProfile.text(rctInfo, "policyId");
            // The trainer policy button appears only when the rct data names a policy id.
            if (!targetId.isBlank()) button(ew() / 2, 64, PhoneClient.tr("trainers.title"), () -> minecraft.setScreen(new PhoneTrainerPolicyScreen(this, targetId)));
        } else if (tab==0) {
            // The right column starts at half the width but never before 320. meeting is clamped
            // so it ends 32 units before the edge, and the description box takes what remains
            // after 360 units, up to 540, with at most 512 characters.
            toggle("enabled",24,112,330); entry("name",24,156,260,128); entry("title",24,208,260,128); int right=Math.max(ew()/2,320); entry("region",right,156,260,128); entry("meeting",right,208,Math.min(320,ew()-right-32),128); int proseWidth=Math.min(540,ew()-360); captions.add(new Caption(tr("description"),24,260,proseWidth)); description=textStyles.register(new EditorRichTextWidget(font,24,276,proseWidth,112,tr("description"),512,PhoneProfile.text(draft,"description"),EditorStyledText.read(draft,"descriptionStyles"))); register(description); toggle("publicParty",24,404,360);
        } else if (tab==1) for(int i=0;i<3;i++){ final String selectedTopic=java.util.List.of("general","rematch","story").get(i); final String key=PhoneProfile.callField(selectedTopic); int y=116+i*100; captions.add(new Caption(tr(key),24,y,ew()-48)); String path=PhoneProfile.text(draft,key); boolean legacy=path.isBlank()&&!PhoneProfile.text(draft,PhoneProfile.legacyField(selectedTopic)).isBlank(); Component value=Component.literal(legacy?PhoneProfile.text(draft,PhoneProfile.legacyField(selectedTopic)):path); if(value.getString().isBlank()) value=tr("default_call"); int w=Math.min(420,ew()-450); register(DrmEditorUi.contentButton(24,y+22,w,20,value,clicked->{if(!blocked()) edit(selectedTopic,false);})); int bx=24+w+6; register(EditorControlUi.findButton(bx,y+22,tr("find"),clicked->{ if(blocked()) return; sync(); topic=selectedTopic; modal=true; files.reset(""); request("editor_list",""); build(); })); bx+=30; Button edit=button(bx,y+22,tr("edit_call"),()->edit(selectedTopic,false)); bx+=edit.getWidth()+6; Button create=button(bx,y+22,tr("new_call"),()->edit(selectedTopic,true)); bx+=create.getWidth()+6; button(bx,y+22,tr("clear"),()->{ draft.addProperty(key,""); draft.addProperty(PhoneProfile.legacyField(selectedTopic),""); build(); }); if(legacy) captions.add(new Caption(tr("legacy_call"),24,y+52,ew()-48)); }
        else { toggle("rematchCalls",24,112,360); if (!rct) { toggle("casualCalls",24,156,360); entry("intervalSeconds",24,210,180,5); entry("startTime",24,266,200,5); entry("endTime",300,266,200,5); } }
        // Apply stays disabled until the first load has arrived.
        Button apply=button(24,eh()-54,tr("apply"),this::apply); apply.active=loaded&&!blocked(); button(apply.getX()+apply.getWidth()+6,eh()-54,tr("cancel"),this::onClose);
        // In modal mode the page widgets are deactivated. A chosen file becomes the topic's call
        // path and clears its legacy field, so the new path wins.
        if(modal){ for(AbstractWidget widget:documentWidgets) widget.active=false; files.build(font,ew(),eh(),false,tr("find"),PhoneDialogueEditorScreen.tr("file_scope"),tr("apply"),chosen->{draft.addProperty(PhoneProfile.callField(topic),chosen);draft.addProperty(PhoneProfile.legacyField(topic),"");closeFiles();},this::closeFiles,control->addRenderableWidget(control)); }
    }
    /**
     * The left half holds the name and the description, each placed below its label's wrapped
     * height; the facts list fills the right half, and is empty when no rct data has arrived.
     */
    private void buildRctProfile() { int right=ew()/2,leftWidth=right-48,aliasWidth=Math.min(320,leftWidth),proseWidth=Math.min(540,leftWidth); entry("name",24,112,aliasWidth,128); int descriptionY=112+DrmLabelFlow.height(font,tr("name"),aliasWidth)+44; Component introduction=tr("description"); captions.add(new Caption(introduction,24,descriptionY,proseWidth)); int inputY=descriptionY+DrmLabelFlow.height(font,introduction,proseWidth)+8; description=textStyles.register(new EditorRichTextWidget(font,24,inputY,proseWidth,112,tr("description"),512,PhoneProfile.text(draft,"description"),EditorStyledText.read(draft,"descriptionStyles"))); register(description); rctFacts.entries(rctInfo.isEmpty()?java.util.List.of():rctFactEntries()); rctFacts.bounds(font,right,106,leftWidth,eh()-224); }
    /**
     * The cooldown figure is the remaining value divided by 20 rounded up, e.g. 41 gives
     * (41+19)/20=3. A missing party array and an empty one get different messages. The species
     * namespace before ':' is dropped for the translation key, with the full species as fallback;
     * without ':' indexOf is -1 and the whole name is used. Levels are clamped to at least 1.
     */
    private java.util.List<DrmLabelList.Entry> rctFactEntries() { java.util.List<DrmLabelList.Entry> entries=new java.util.ArrayList<>(); entries.add(new DrmLabelList.Entry(tr("rct_id"),Component.literal(PhoneProfile.text(rctInfo,"id")),ItemStack.EMPTY,true)); String availability=PhoneProfile.text(rctInfo,"availability"); Component state="cooldown".equals(availability)?tr("rct_cooldown",Long.valueOf((PhoneProfile.time(rctInfo,"remaining")+19L)/20L)):PhoneClient.tr("status."+availability); entries.add(readOnlyFact(tr("rct_status",state))); entries.add(readOnlyFact(tr("rct_party"))); JsonArray party=rctInfo.has("party")?rctInfo.getAsJsonArray("party"):null; if(party==null||party.isEmpty()){ entries.add(readOnlyFact(tr(party==null?"rct_party_unavailable":"rct_party_empty"))); return entries; } for(int i=0;i<party.size();i++){ JsonObject member=party.get(i).getAsJsonObject(); String species=PhoneProfile.text(member,"species"); int separator=species.indexOf(':'); Component name=Component.translatableWithFallback("cobblemon.species."+species.substring(separator+1)+".name",species); entries.add(readOnlyFact(tr("rct_member",name,Integer.valueOf(PhoneProfile.number(member,"level",1,1,Integer.MAX_VALUE))))); } return entries; }
    /**
     * A fact with no value text and no item icon.
     */
    private static DrmLabelList.Entry readOnlyFact(Component text) { return new DrmLabelList.Entry(text,Component.empty(),ItemStack.EMPTY,true); }
    /**
     * Facts show only on the rct profile tab; render and every mouse handler check this.
     */
    private boolean showingRctFacts() { return rct&&tab==0; }
    /**
     * Parsing the draft validates it, and a failure only sets status invalid without sending. The
     * revision goes on a copy, so the draft and the submitted snapshot stay without it.
     */
    private void apply() { sync(); try{ PhoneProfile.parse(draft.toString()); var value=draft.deepCopy(); if(rct) value.addProperty("rctRevision",PhoneProfile.text(rctInfo,"revision")); pending = true; request("editor_save", value.toString()); status="saving"; }catch(RuntimeException bad){status="invalid";} }
    /**
     * A new call starts with an empty path; otherwise the current path is used, falling back to
     * the legacy field, which is then flagged. The returned path clears the legacy field.
     */
    private void edit(String selectedTopic, boolean create) { sync(); String path=create?"":PhoneProfile.text(draft,PhoneProfile.callField(selectedTopic)); boolean legacy=false; if(!create&&path.isBlank()){ path=PhoneProfile.text(draft,PhoneProfile.legacyField(selectedTopic)); legacy=!path.isBlank(); } minecraft.setScreen(new PhoneDialogueEditorScreen(this,create?"create_new":"use_default",path,legacy,value->{draft.addProperty(PhoneProfile.callField(selectedTopic),value);draft.addProperty(PhoneProfile.legacyField(selectedTopic),"");})); }
    private void closeFiles(){modal=false;build();}
    /**
     * Like the other buttons, it syncs before running its action so the action sees current input.
     */
    private Button button(int x,int y,Component label,Runnable action){return register(DrmEditorUi.contentButton(x,y,Math.max(48,font.width(label)+20),20,label,b->{if(!blocked()){sync();action.run();}}));}
    /**
     * The title key uses the contact_title label. The input sits 6 units below its wrapped
     * caption.
     */
    private void entry(String key,int x,int y,int width,int maxLength){Component label=tr("title".equals(key)?"contact_title":key);int inputY=y+DrmLabelFlow.height(font,label,width)+6;EditBox field=DrmEditorUi.textField(font,x,inputY,width,18,label);field.setMaxLength(maxLength);field.setValue(PhoneProfile.text(draft,key));fields.put(key,field);register(field);captions.add(new Caption(label,x,y,width));}
    /**
     * Flips the flag in the draft at once, treating a missing flag as false.
     */
    private void toggle(String key,int x,int y,int w){register(DrmEditorUi.compactSwitchButton(x,y,w,tr(key),()->PhoneProfile.flag(draft,key,false),b->{if(!blocked()){sync();draft.addProperty(key,!PhoneProfile.flag(draft,key,false));}}));}
    // Responses for another entity or an outdated request token are ignored.
    void receive(JsonObject data) { if(PhoneProfile.number(data,"entityId",-1,-1,Integer.MAX_VALUE)!=entityId||!requestToken.equals(PhoneProfile.text(data,"token"))) return; if("files".equals(PhoneProfile.text(data,"kind"))){ java.util.ArrayList<String> valid=new java.util.ArrayList<>(); for(JsonElement e:data.getAsJsonArray("paths")){ try{valid.add(PhoneProfile.path(e.getAsString()));}catch(RuntimeException ignored){} } files.paths(valid); return; } pending = false; if (data.has("error")) { status="invalid"; build(); return; } if(PhoneProfile.flag(data,"saved",false)){ sync(); if(!submitted.equals(draft.toString())){ status="saved_previous"; build(); return; } }
        // Reached for a load reply or a save whose draft still matches what was sent. fields and
        // description are cleared before build, because build calls sync first, which would
        // otherwise write stale widget values over the new draft.
        rctInfo=PhoneProfile.object(data,"rct").deepCopy(); fields.clear(); description=null; this.draft = PhoneProfile.object(data, "profile").deepCopy(); loaded=true; status = PhoneProfile.flag(data, "saved", false) ? "saved" : ""; build(); }
    // A request without a response after 15 seconds is treated as failed.
    @Override public void tick(){ super.tick(); if(pending&&System.currentTimeMillis()-since>15000L){pending=false;status="invalid";build();} }
    /**
     * Mouse coordinates are divided by the scale to match the scaled pose. While blocked, page
     * widgets get -1, -1 so nothing looks hovered. The flyout is closed in finally so its end call
     * runs even if drawing throws.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) { int mx=(int)(mouseX/scale()), my=(int)(mouseY/scale()); g.fill(0,0,width,height,0xE010141A); g.pose().pushPose(); g.pose().scale((float)scale(),(float)scale(),1f); DrmEditorUi.mainPanel(g,6,6,ew()-12,eh()-12,0xE8171D25); DrmEditorUi.topbarDivider(g,ew()); DrmEditorUi.panel(g,12,50,ew()-24,eh()-62,0xE8171D25); DrmEditorUi.drawFlowCaption(g,font,title.getVisualOrderText(),230,22,ew()-270,false,0xFFA7FF70); for(Caption c:captions) DrmLabelFlow.draw(g,font,c.label,c.x,c.y,c.width,0xFFB8C2D0); if(showingRctFacts()) rctFacts.draw(g,font,-1,-1,-1); String help=rct&&tab==0?"rct_profile_help":rct&&tab==2?"rct_notifications_help":java.util.List.of("profile.help","calls.help","notifications.help").get(tab); DrmLabelFlow.draw(g,font,tr(help),24,eh()-100,ew()-48,DrmEditorUi.mutedTextColor()); if(!status.isEmpty()) DrmEditorUi.drawFlowCaption(g,font,tr(status).getVisualOrderText(),270,eh()-48,ew()-302,false,"invalid".equals(status)?0xFFFF8888:0xFF8DBBFF); for(AbstractWidget widget:documentWidgets) widget.render(g,blocked()?-1:mx,blocked()?-1:my,delta); if(modal) { DrmEditorUi.beginFlyout(g,ew(),eh()); try{files.render(g,mx,my,delta,pending);}finally{EditorFlyoutUi.end(g);} } textStyles.render(g,mx,my,delta,ew(),eh()); g.pose().popPose(); }
    /**
     * A pending request swallows every click, and an open flyout takes them all. A click may
     * rebuild the page and empty documentWidgets, so focus is set only if the widget still belongs
     * to it.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { x/=scale(); y/=scale(); if(pending) return true; if(modal) return files.mouseClicked(x,y,button); if(textStyles.mouseClicked(x,y,button)||(showingRctFacts()&&rctFacts.click(x,y,button))) return true; for(AbstractWidget widget:documentWidgets) if(widget.mouseClicked(x,y,button)){ if(documentWidgets.contains(widget)){ setFocused(widget); setDragging(button==0); } return true; } return false; }
    /**
     * Unlike the other handlers, releases are not stopped by a pending request.
     */
    @Override public boolean mouseReleased(double x, double y, int button) { x/=scale(); y/=scale(); if(modal) return files.mouseReleased(x,y,button); return textStyles.mouseReleased(x,y,button)||(showingRctFacts()&&rctFacts.release(button))||super.mouseReleased(x,y,button); }
    /**
     * Drag deltas are scaled too, so drags keep the same units as positions.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { double scale=scale(); x/=scale; y/=scale; dx/=scale; dy/=scale; if(pending) return true; if(modal) return files.mouseDragged(x,y,button,dx,dy); return textStyles.mouseDragged(x,y,button,dx,dy)||(showingRctFacts()&&rctFacts.drag(x,y,button))||super.mouseDragged(x,y,button,dx,dy); }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { x/=scale(); y/=scale(); if(pending) return true; if(modal) return files.mouseScrolled(x,y,horizontal,vertical); return textStyles.mouseScrolled(x,y,horizontal,vertical)||(showingRctFacts()&&rctFacts.wheel(x,y,vertical))||super.mouseScrolled(x,y,horizontal,vertical); }
    /**
     * Key 256 is GLFW escape and closes only the flyout. Ctrl with key 83, GLFW S, applies once
     * loaded and is consumed either way.
     */
    @Override public boolean keyPressed(int key, int scan, int mods) { if(pending) return true; if(modal) { if(key==256){closeFiles();return true;} return files.keyPressed(key,scan,mods); } if(textStyles.isOpen()) return textStyles.keyPressed(key,scan,mods); if(key==83&&(mods&GLFW.GLFW_MOD_CONTROL)!=0){ if(loaded) apply(); return true; } return textStyles.keyPressed(key,scan,mods)||super.keyPressed(key,scan,mods); }
    @Override public boolean charTyped(char chr, int mods) { if(pending) return true; if(modal) return files.charTyped(chr,mods); return textStyles.charTyped(chr,mods)||super.charTyped(chr,mods); }
    /**
     * Ignored while a request is pending; an open flyout is closed instead of leaving the screen.
     */
    @Override public void onClose(){ if(pending) return; sync(); if(modal) closeFiles(); else minecraft.setScreen(parent); }
    @Override public void removed(){sync();}
    @Override public boolean isPauseScreen(){return false;}
    /**
     * Both backgrounds are left empty because render fills its own backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float delta) {}
    @Override public void renderTransparentBackground(GuiGraphics g) {}
}
