package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import org.lwjgl.glfw.GLFW;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {

    private record RemnantLayout(int top, int bottom, int leftX, int leftW,
                                 int mainX, int mainW, int rightX, int rightW) {}

    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;
    private final DialogueDocument document;
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();

    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Identity set of the widgets built for the select flyout, compared by reference.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Object alignmentKey = new Object();

    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox saveAsBox;
    private EditBox loadSearchBox;
    private EditBox guiFindSearchBox;
    private EditBox selectSearchBox;
    private boolean awaitingInitialMessage;

    private String page = "message";
    private String status = "";
    private String selectFlyoutKey = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private boolean loadScrollbarDragging;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private boolean guiFindScrollbarDragging;
    private int selectedGuiFile;
    private boolean saveAsOpen;
    private int selectedFile;
    /**
     * Identity set, because JsonElement equality compares content. Two identical rules would
     * otherwise share one check mark.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    private int selectedUseCondition;
    private int selectedMessageCondition;
    private int selectedMessageAction;
    private boolean editListScrollbarDragging;
    private int editListScrollbarGrabOffsetY;
    private BlueprintRect textStyleRect;
    private boolean draggingMessageTextSelection;
    /**
     * Message and gui loads have separate requests, so each is tracked on its own.
     */
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    private boolean pendingGuiPreview;

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (messageBox != null && EditorMultilineScrollbar.released(messageBox, button)) return true;
        if (textAlignmentControl.releaseFlyout(button)) return true;
        // A single bar, not a double bar, so every label flow gets the release and clears its own
        // drag state even when an earlier one already used it.
        boolean completeUsed = GuiComponentLabelViewport.released(this, button) | styleLabels.release(button) | popupLabels.release(button)
                | baseLabels.release(button);
        // Each completion list is released too, for the same reason, before the result is checked.
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) completeUsed |= list.mouseReleased(button);
        if (completeUsed) return true;
        if (EditorDropdownLayer.release(this)) return true;
        double editorMouseX = toEditorMouse(mouseX), editorMouseY = toEditorMouse(mouseY);
        // While the alignment flyout is open, releases go no further than the owners above.
        if (textAlignmentControl.isOpen()) return true;
        if(loadScrollbarDragging&&button==0){loadScrollbarDragging=false;return true;}
        if(guiFindScrollbarDragging&&button==0){guiFindScrollbarDragging=false;return true;}
        if(editListScrollbarDragging&&button==0){editListScrollbarDragging=false;editListScrollbarGrabOffsetY=0;return true;}
        // Ending a selection drag copies the box text into the draft. The release counts as used
        // whenever the box still has focus.
        if(draggingMessageTextSelection&&messageBox!=null){draggingMessageTextSelection=false;syncMessageBoxText();return invokeMouseReleased(messageBox,editorMouseX,editorMouseY,button)||isFocusedWidget(messageBox);}        draggingMessageTextSelection=false;
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Every key is swallowed while a message request is busy.
        if (messageRequest.busy()) return true;
        // The text-style menu is modal. Only Escape does anything, and it closes the menu.
        if(textStyleRect!=null){if(keyCode==GLFW.GLFW_KEY_ESCAPE)closeTextStyleMenu();return true;}
        // This branch runs when no load, save-as or select popup owns the keyboard.
        if(!loadOpen&&!saveAsOpen&&selectFlyoutKey.isBlank()){
            if(!loadOpen&&!guiFindOpen&&!saveAsOpen&&selectFlyoutKey.isBlank()&&textStyleRect==null&&!textAlignmentControl.isOpen()&&handleListClipboard(keyCode,modifiers))return true;
            if(EditorDropdownLayer.key(this,keyCode))return true;
            if(textAlignmentControl.isOpen()){if(keyCode==GLFW.GLFW_KEY_ESCAPE)textAlignmentControl.close();return true;}
            if(guiFindOpen){
                if(keyCode==GLFW.GLFW_KEY_ESCAPE){closeGuiFind();return true;}
                boolean handled=super.keyPressed(keyCode, scanCode, modifiers);
                // A handled key may have changed the search text, so it is read back and the list
                // returns to the top.
                if(handled){guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);guiFindScroll=0;}
                return handled;
            }
            if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
            if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
            if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
            if(keyCode==GLFW.GLFW_KEY_ESCAPE){
                if(!selectFlyoutKey.isBlank()){
                    closeSelectFlyout();
                    init();
                    return true;
                }
                if(loadOpen||saveAsOpen){
                    loadOpen=false;
                    saveAsOpen=false;
                    init();
                    return true;
                }
            }
            if (handleCommandPreviewKey(keyCode)) return true;
            if((keyCode==GLFW.GLFW_KEY_ENTER||keyCode==GLFW.GLFW_KEY_KP_ENTER)&&isFtbQuestSelectKey(selectFlyoutKey)&&selectSearchBox!=null&&isFocusedWidget(selectSearchBox)){
                commitSelectSearch();
                return true;
            }
            boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
            if(handled&&messageBox!=null) syncMessageBoxText();
            if(handled){
                if(loadOpen){loadSearch=rawFieldOr("loadSearch",loadSearch);loadScroll=0;}
                if(guiFindOpen){guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);guiFindScroll=0;}
                refreshSelectSearch();
                refreshCommandPreviewSuggestions();
            }
            return handled;
        }
        // Escape closes all popups at once, then rebuilds the widgets.
        if(keyCode==GLFW.GLFW_KEY_ESCAPE){loadOpen=false;saveAsOpen=false;closeSelectFlyout();init();return true;}
        EditBox input=loadOpen?loadSearchBox:saveAsOpen?saveAsBox:selectSearchBox;
        boolean handled=input!=null&&input.keyPressed(keyCode,scanCode,modifiers);
        loadSearch=rawFieldOr("loadSearch",loadSearch);
        refreshSelectSearch();
        // While a popup input has focus, S, Z and Y are reported as handled even if the box
        // ignored them. Callers then treat these shortcut keys as consumed.
        return handled||keyCode==GLFW.GLFW_KEY_S||keyCode==GLFW.GLFW_KEY_Z||keyCode==GLFW.GLFW_KEY_Y;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Unlike keyPressed, the gui finder also counts as a popup here, so its typed characters
        // go to its own search box.
        if (!loadOpen&&!saveAsOpen&&!guiFindOpen&&selectFlyoutKey.isBlank()) {
            if (messageRequest.busy() || textStyleRect!=null) return true;
            if (EditorDropdownLayer.character(this)) return true;
            if(textAlignmentControl.isOpen()) return true;
            boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
            if(handled&&messageBox!=null) syncMessageBoxText();
            if(handled){
                if(loadOpen){loadSearch=rawFieldOr("loadSearch",loadSearch);loadScroll=0;}
                refreshSelectSearch();
                refreshCommandPreviewSuggestions();
            }
            return handled;
        }
        EditBox input=loadOpen?loadSearchBox:saveAsOpen?saveAsBox:guiFindOpen?guiFindSearchBox:selectSearchBox;
        if(input!=null)invokeCharTyped(input,codePoint,modifiers);
        loadSearch=rawFieldOr("loadSearch",loadSearch);
        guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);
        refreshSelectSearch();
        // While a popup is open, every character is consumed.
        return true;
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are ignored while a message request is busy.
        if (messageRequest.busy()) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // Only this check uses the raw coordinates; every later test uses editor coordinates.
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        if(textAlignmentControl.isOpen()) return textAlignmentControl.clickFlyout(editorMouseX,editorMouseY,button);
        if(guiFindOpen&&completeGui.mouseClicked(editorMouseX,editorMouseY,button))return true;
        if (loadOpen&&completeLoad.mouseClicked(editorMouseX,editorMouseY,button)) return true;
        if(!selectFlyoutKey.isBlank()&&(completeSelect.mouseClicked(editorMouseX,editorMouseY,button)||popupLabels.click(editorMouseX,editorMouseY,button)))return true;
        if (selectFlyoutKey.isBlank()&&!loadOpen&&!guiFindOpen&&!saveAsOpen&&baseLabels.click(editorMouseX,editorMouseY,button)) return true;
        if(guiFindOpen){
            if(button==0){
                guiFindSearch=rawFieldOr("guiFindSearch",guiFindSearch);
                // Layout is computed for the current editor size before rows are hit-tested.
                EditorJsonViewer.layout(editorWidth(),editorHeight());
                for(HitRow row:guiFindRows)if(row.contains(editorMouseX,editorMouseY)){
                    selectedGuiFile=row.index();
                    init();
                    return true;
                }
            }
            return handleChildOrStyledClick(editorMouseX,editorMouseY,button);
        }
        if(handleTextStyleMenuClick(editorMouseX,editorMouseY,button)) return true;
        if(loadOpen){
            if(button==0){
                loadSearch=rawFieldOr("loadSearch",loadSearch);
                EditorJsonViewer.layout(editorWidth(),editorHeight());
                for(HitRow row:loadRows)if(row.contains(editorMouseX,editorMouseY)){
                    selectedFile=row.index();
                    init();
                    return true;
                }
            }
            return handleChildOrStyledClick(editorMouseX,editorMouseY,button);
        }
        if(saveAsOpen) return handleChildOrStyledClick(editorMouseX,editorMouseY,button);
        if(baseLabels.allows(alignmentKey,editorMouseX,editorMouseY)&&textAlignmentControl.clickButton(editorMouseX,editorMouseY,button,editorWidth(),editorHeight())){closeTextStyleMenu();return true;}
        if(button==1&&baseLabels.allows(messageBox,editorMouseX, editorMouseY)&&openMessageTextStyleMenu(editorMouseX,editorMouseY))return true;
        if(button==0&&baseLabels.allows(messageBox,editorMouseX, editorMouseY)&&beginMessageTextSelectionDrag(mouseX,mouseY,editorMouseX,editorMouseY))return true;
        // With the select flyout open, clicks never fall through to the page underneath; the
        // result is always true.
        if(!selectFlyoutKey.isBlank()){
            if(handleSelectFlyoutClick(editorMouseX,editorMouseY,button))return true;
            handleChildOrStyledClick(editorMouseX,editorMouseY,button);
            return true;
        }
        if(handleCommandPreviewClick(editorMouseX,editorMouseY,button)) return true;
        if(selectFlyoutKey.isBlank()&&baseLabels.allows("edit-list",editorMouseX,editorMouseY)&&completeEdit.mouseClicked(editorMouseX,editorMouseY,button)) return true;
        if(button==0)for(HitRow row:editRows)if(selectFlyoutKey.isBlank()&&baseLabels.allows("edit-list",editorMouseX,editorMouseY)&&row.contains(editorMouseX,editorMouseY)){
            // Field text is written into the draft first, because init() rebuilds every widget
            // from the draft.
            syncFields();
            // the left edge of a row is its check box; the rest selects the row
            if(editorMouseX<row.x()+24){
                JsonElement value=editingRules().get(row.index());
                // A failed add means the rule was already checked, so the click toggles it off.
                if(!checkedRules.add(value))checkedRules.remove(value);
            }else selectEditRow(row.index());
            init();
            return true;
        }
        if(handleChildOrStyledClick(editorMouseX,editorMouseY,button))return true;
        // An unhandled left click is still reported as used.
        return button==0;
    }

    private boolean handleChildOrStyledClick(double mouseX, double mouseY, int button) {
        // With the select flyout open, only listeners in popupNativeKeys can take the click; with
        // it closed, every child can. A listener must also pass its own label flow's hit test.
        for (GuiEventListener listener:children()) if (((!selectFlyoutKey.isBlank())==popupNativeKeys.contains(listener)||selectFlyoutKey.isBlank())&&nativeLabels(listener).allows(listener,mouseX,mouseY)&&invokeMouseClicked(listener,mouseX,mouseY,button)) {
            // The click handler may have rebuilt the children, so focus and reveal apply only if
            // the listener is still among them.
            if(children().contains(listener)){invokeFocus(listener);nativeLabels(listener).reveal(listener);}
            return true;
        }
        return invokeStyledButtonAt(mouseX,mouseY,button);
    }

    private void addTopbarWidgets() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        // Buttons are 20 wide, 26 apart. Starting at 68 this gives 68, 94, 120, 146, 172 and 198
        // for reset, then 228 for the world list and 360 for preview. The help button sits at a
        // fixed 322.
        int left=68,top=16,w=20;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.editors"),b->{
            syncFields();
            // The draft is synced before leaving, so typed text goes with it.
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId,document));
        });left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.create_new"),b->createNew());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.load"),b->openLoad());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.save"),b->save());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.save_as"),b->openSaveAs());left+=26;
        addButton(left,top,w,DochiGameEditorText.translate("dochi.hud_maker.button.reset"),b->resetDraft());left+=30;
        addButton(left,top,86,DochiGameEditorText.translate("dochi.editor.ui.world_list_453e7b"),b->{syncFields();RemnantMsgWorldListScreen.rememberParent(this);RemnantMsgNetwork.requestWorldList();});left += 132;
        addButton(left, top, 90, remnantText("preview"), b -> openPreview());
        addButton(322, top, 20, "?", b -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    private void openPreview() {
        // A new load is never started while either request is still running.
        if (messageRequest.busy() || guiRequest.busy()) return;
        syncFields();
        // Set before the request begins, so it is already true when the response arrives.
        pendingGuiPreview = true;
        // The default file name matches the gui field's default.
        String gui = string("gui", "default_remnant_msg_gui.json");
        guiRequest.begin(jsonPipeline.requestLoad("gui", gui), "load", gui);
    }

    private void addPageButtons() {
        RemnantLayout layout=remnantLayout();
        // Page buttons are inset 16 from each side of the left column and stacked 28 apart.
        int buttonX=layout.leftX+16,buttonY=layout.top+36,buttonW=layout.leftW-32;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.message_68f414"),"message".equals(page),b->switchPage("message"));buttonY+=28;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.interact_conditions_a40bbe"),"use_conditions".equals(page),b->switchPage("use_conditions"));buttonY+=28;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.view_conditions_88a786"),"message_conditions".equals(page),b->switchPage("message_conditions"));buttonY+=28;
        addPage(buttonX,buttonY,buttonW,DochiGameEditorText.translate("dochi.editor.labels.view_actions_982064"),"message_actions".equals(page),b->switchPage("message_actions"));
    }       private boolean handleListClipboard(int key,int modifiers){boolean action="message_actions".equals(page),use="use_conditions".equals(page);if("message".equals(page)||!EditorListClipboard.shortcut(this,key,modifiers))return false;syncFields();JsonArray values=array(action?"messageActions":use?"useConditions":"messageConditions");int active=action?selectedMessageAction:use?selectedUseCondition:selectedMessageCondition;String type=action?"remnant.actions":"drm.conditions";if(key==GLFW.GLFW_KEY_C)EditorListClipboard.copy(type,EditorListClipboard.targets(values,checkedRules,active));else{EditorListClipboard.append(values,EditorListClipboard.read(type),checkedRules);init();}return true;}

    private void addMessageWidgets(RemnantLayout l) {
        // Nothing is built until the first message arrives, so the default placeholder draft
        // cannot be edited.
        if (awaitingInitialMessage) return;
        // The field is at least 140 wide. For example, mainW 400 gives 258.
        int fieldX=l.mainX+112,fieldW=Math.max(140,l.mainW-142),y=l.top;
        String enableLabel=DochiGameEditorText.translate("dochi.editor.labels.enable_20063a");
        addSwitch(fieldX,y+14,font.width(enableLabel)+44,enableLabel,bool("enabled",true),b->{syncFields();putBool("enabled",!bool("enabled",true));init();});
        addBox("name",fieldX,y+52,Math.min(280,fieldW),string("name","Remnant Message"),160);
        // The gui box takes what the find button and an 8 gap leave, kept within 72 to 360. For
        // fieldW 258 it is 226 wide, and the button starts at fieldX + 234.
        int guiFindW=24,guiW=Math.min(360,Math.max(72,fieldW-guiFindW-8));addBox("gui",fieldX,y+84,guiW,string("gui","default_remnant_msg_gui.json"),160);addButton(fieldX+guiW+8,y+84,guiFindW,EditorControlStyle.findLabel(translated("screen.dochi_rpg_maker.remnant.picker.find","Find")),b->openGuiFind());
        // The message box is at least 116 tall and stops 30 above the layout bottom.
        int labelY=y+122,boxY=labelY+16,boxH=Math.max(116,l.bottom-boxY-30);
        messageBox = new EditorMultilineField(font, fieldX, boxY, Math.max(120, fieldW), boxH, DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.editor.labels.message_68f414")),DochiGameEditorText.literal(""));
        setMultilineMaxLength(messageBox, 4096);
        setMultilineValue(messageBox, string("message", ""));
        // The old message is read before the new one is stored, so styles can be shifted against
        // the edit. Swapping putString ahead would make before equal after. A null value counts as
        // empty text.
        setMultilineValueListener(messageBox, value -> {
            String before=string("message",""),after=value==null?"":value;
            adjustMessageStylesForEdit(draftRoot,before,after);
            putString("message",after);
        });
        addRenderableWidget(messageBox);
        // The alignment button sits flush with the right edge of the field, just above the box.
        // Fields are synced before the new alignment is stored and the screen is rebuilt.
        textAlignmentControl.register(TextBoxAlignment.key("message"), translated("dochi.text_alignment.field.remnant_message", DochiGameEditorText.translate("dochi.editor.labels.message_68f414")), TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT), fieldX + fieldW - EditorTextAlignmentControl.buttonWidth(), boxY - EditorTextAlignmentControl.buttonHeight(), next -> { syncFields(); TextBoxAlignment.put(draftRoot, TextBoxAlignment.key("message"), next); status = translated("dochi.text_alignment.changed", "Text alignment updated."); init(); });}
}
