/*
 * Registers the badge screen types and badge component types with the GUI registries, and builds
 * the factory layouts for the case, detail and acquire screens as JSON. Older factory layouts
 * (legacy, previous and case book revisions 1 to 3) are rebuilt on demand so caseBookUpgrade can
 * compare a stored layout against each one and, on an exact match, move it to the current revision
 * 4 geometry. centeredAcquisition first validates an acquire layout through checked, then snaps
 * its elements to factory positions. Every layout uses the shared add helper, which gives each
 * element the id "badge_"+role and a z equal to its list index.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.api.GuiComponentRegistry;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.api.GuiInspectorField;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;

public final class BadgeGuiDefinitions {
    /**
     * The position in this list sets each component's sortOrder as 570 plus its index, so
     * reordering the list reorders the component palette.
     */
    public static final List<String> ROLES = List.of("grid", "display", "name", "description", "owned", "date", "progress", "presentation", "open_case", "open_detail", "replay", "empty", "divider");
    public static String type(String role){return "cobble_npc:badge_"+role;}
    public static String file(String role){return "badge_"+role+"_gui.json";}
    public static void register(){
        // Only these three screen types are registered. The acquire stage is 960x540 and the case
        // and detail stages are 844x360, matching the sizes the layouts from defaults use.
        for(String role:List.of("case","detail","acquire")) {
            String type=type(role);
            GuiTypeRegistry.register(GuiTypeDescriptor.builder(type,"badge.cobble_npc.visual.gui_"+role).description("badge.cobble_npc.visual.gui_help").sortOrder(570).defaults("badge_"+role,file(role)).stage(role.equals("acquire")?960:844,role.equals("acquire")?540:360).defaultLayout(defaults(role)).build());
        }
        for(String role:ROLES){
            // Action roles are registered as buttonLike. They get no fontSize or badgeId inspector
            // field, and they are kept off the acquire screen.
            boolean action=List.of("open_case","open_detail","replay").contains(role);
            JsonObject element=new JsonObject();
            element.addProperty("type",type(role));
            element.addProperty("w",role.equals("grid")?360:200);
            // Heights are 120 for description, 180 for display and presentation, and 24 otherwise.
            // The width is 360 for grid and 200 otherwise, until the divider branch overwrites
            // them.
            element.addProperty("h",role.equals("description")?120:(role.equals("display")||role.equals("presentation")?180:24));
            element.addProperty("textColor","#FFF1F5F9"); element.addProperty("fontSize",9);
            List<GuiInspectorField> fields=new ArrayList<>();
            // addProperty replaces the size and colour already set, so a divider element defaults
            // to 304x1 with the grey line colour instead of the text defaults.
            if(role.equals("divider")) {
                element.addProperty("w",304);
                element.addProperty("h",1);
                element.addProperty("textColor","#FF667483");
                fields.add(GuiInspectorField.color("textColor","badge.cobble_npc.visual.color","#FF667483",1));
                fields.add(GuiInspectorField.integer("thickness","badge.cobble_npc.visual.line_thickness",1,1,8,2));
            }
            // Divider already received its own grey colour field above. Display and presentation
            // have no text, so they get no colour field.
            if(!List.of("display","presentation","divider").contains(role)){
                fields.add(GuiInspectorField.color("textColor","badge.cobble_npc.visual.color","#FFF1F5F9",1));
                if(!action) fields.add(GuiInspectorField.integer("fontSize","badge.cobble_npc.visual.font_size",9,6,24,2));
            }
            if(List.of("name","description","empty").contains(role)) fields.add(GuiInspectorField.bool("centered","dochi.text_alignment.center",false,8));
            if(role.equals("grid")) {
                // Each select defaults to the first encoded choice. Its order is 10 plus the
                // current field count, so the fields follow in list order: grid already holds
                // textColor and fontSize, so arrangement gets 12, overflow 16, then columns 17
                // through gapY 21.
                for(String key:List.of("arrangement","order","labelPosition","alignment","overflow")) fields.add(GuiInspectorField.select(key,"badge.cobble_npc.case_options."+key,BadgeCaseLayout.encoded(BadgeCaseLayout.CHOICES.get(key).getFirst()),BadgeCaseLayout.CHOICES.get(key).stream().map(BadgeCaseLayout::encoded).toList(),10+fields.size()));
                // n[0], n[1] and n[2] fill the same argument slots that 9, 6 and 24 fill for
                // fontSize above.
                for(String key:List.of("columns","rows","iconSize","gapX","gapY")){int[] n=BadgeCaseLayout.NUMBERS.get(key); fields.add(GuiInspectorField.integer(key,"badge.cobble_npc.case_options."+key,n[0],n[1],n[2],10+fields.size()));}
            }
            // A fixed badge id can be set on display, name, description, owned, date, presentation
            // and empty.
            if(!List.of("grid","progress","divider").contains(role)&&!action) fields.add(GuiInspectorField.text("badgeId","badge.cobble_npc.visual.fixed_badge","",4));
            if(List.of("grid","display","presentation","owned","date","progress").contains(role)) fields.add(GuiInspectorField.bool("previewOwned","badge.cobble_npc.visual.preview_owned",true,5));
            if(role.equals("display")||role.equals("presentation")){
                fields.add(GuiInspectorField.bool("previewLoading","badge.cobble_npc.visual.preview_loading",false,6));
                fields.add(GuiInspectorField.bool("previewMissingTexture","badge.cobble_npc.visual.preview_missing",false,7));
            }
            // Every component may sit on the case and detail screens. The acquire screen also
            // accepts them, except action roles, grid and progress.
            String types=type("case")+","+type("detail")+
                    (!action&&!role.equals("grid")&&!role.equals("progress")?","+type("acquire"):"");
            GuiComponentRegistry.register(GuiComponentType.builder(type(role),types,"badge.cobble_npc.visual.component_"+role)
                    .section("OTHER").sortOrder(570+ROLES.indexOf(role)).defaultElement(element).inspectorFields(fields).buttonLike(action).build());
        }
    }
    /**
     * Oldest factory layout, rebuilt only so caseBookUpgrade can recognise it. Case and detail use
     * a 960x540 stage, any other role 640x128, and there is no nested stage object.
     */
    static JsonObject legacyDefaults(String role){
        JsonObject root=new JsonObject(); root.addProperty("id","badge_"+role); root.addProperty("guiType",type(role)); root.addProperty("stageWidth",960); root.addProperty("stageHeight",540);
        JsonArray e=new JsonArray(); root.add("elements",e);
        if(role.equals("case")){add(e,"grid",24,80,430,400); add(e,"progress",24,52,430,22); add(e,"display",510,80,200,200); add(e,"name",500,286,400,24); add(e,"description",500,320,400,130); add(e,"owned",500,466,180,20); add(e,"date",690,466,210,20);}
        else if(role.equals("detail")){add(e,"display",80,100,280,280); add(e,"name",400,100,480,28); add(e,"description",400,152,480,240); add(e,"owned",400,418,200,20); add(e,"date",610,418,270,20);}
        else {add(e,"display",24,24,80,80); add(e,"name",118,28,500,24); add(e,"description",118,60,500,48); root.addProperty("stageWidth",640); root.addProperty("stageHeight",128);}
        return root;
    }
    /**
     * Starts from legacyDefaults for id, guiType and stage size, then swaps in a fresh elements
     * array. This is also the live acquire default, because caseBookDefaults returns it for
     * acquire.
     */
    public static JsonObject previousDefaults(String role) {
        JsonObject gui=legacyDefaults(role); JsonArray e=new JsonArray(); gui.add("elements",e);
        if(role.equals("case")){add(e,"grid",24,80,430,400); add(e,"progress",24,52,430,22); add(e,"display",608,80,200,200); add(e,"name",480,296,456,24); add(e,"description",480,336,456,114); add(e,"owned",500,466,180,20); add(e,"date",690,466,210,20);}
        else if(role.equals("detail")){add(e,"display",340,56,280,280); add(e,"name",120,356,720,28); add(e,"description",120,400,720,88); add(e,"owned",260,510,200,20); add(e,"date",480,510,270,20);}
        else {gui.addProperty("stageWidth",960); gui.addProperty("stageHeight",540); add(e,"display",400,160,160,160); add(e,"name",160,344,640,24); add(e,"description",160,372,640,72);}
        // Name and description elements are centred in every role's layout here.
        for(JsonElement value:e){JsonObject o=value.getAsJsonObject(); if(List.of(type("name"),type("description")).contains(BadgeCatalog.text(o,"type"))) o.addProperty("centered",true);}
        // The nested stage object copies whatever stageWidth and stageHeight ended as, so acquire
        // gets 960x540 rather than the legacy 640x128.
        JsonObject stage=new JsonObject(); stage.add("width",gui.get("stageWidth").deepCopy()); stage.add("height",gui.get("stageHeight").deepCopy()); gui.add("stage",stage);
        return gui;
    }
    /**
     * Revision 4 is the current factory layout. Revisions 1 to 3 are built only for comparison in
     * caseBookUpgrade.
     */
    public static JsonObject defaults(String role) {return caseBookDefaults(role,4);}

    // Builds the case book layout; older revisions are kept so stored factory layouts can be recognised.
    private static JsonObject caseBookDefaults(String role,int revision){
        // Revision 1 splits the stage with dark panels. Revisions 2 and 3 use a plain divider from
        // add. Revision 4 uses divider, which also sets colour and thickness. All the dividers
        // share the id badge_divider, so the upgrade matches them by id.
        boolean framed=revision==1;
        if(role.equals("acquire"))return previousDefaults(role);JsonObject gui=new JsonObject();gui.addProperty("id","badge_"+role);gui.addProperty("guiType",type(role));gui.addProperty("badgeCaseFrame","casebook_v"+revision);
        gui.addProperty("stageWidth",844);gui.addProperty("stageHeight",360);JsonObject stage=new JsonObject();stage.addProperty("width",844);stage.addProperty("height",360);gui.add("stage",stage);JsonArray e=new JsonArray();gui.add("elements",e);
        if(role.equals("case")){
            if(framed){panel(e,"collection_frame",0,0,492,360);panel(e,"information_frame",508,0,336,360);}
            else if(revision>=4)divider(e,"badge_divider",500,16,1,328);else add(e,"divider",500,16,1,328);
            label(e,"collection_heading","badge.cobble_npc.case_ui.collection",16,16,300,18);
            // Each follow-up edit like this depends on add appending at the end, so it must come
            // straight after the add it changes.
            add(e,"progress",350,16,126,18);e.get(e.size()-1).getAsJsonObject().addProperty("compactCount",true);
            add(e,"grid",16,48,460,296);JsonObject grid=e.get(e.size()-1).getAsJsonObject();grid.addProperty("rows",2);grid.addProperty("iconSize",48);grid.addProperty("gapX",12);grid.addProperty("gapY",12);grid.addProperty("overflow",BadgeCaseLayout.encoded("pages"));grid.addProperty("labelPosition",BadgeCaseLayout.encoded("hidden"));grid.addProperty("slotStyle","case");
            // Description geometry depends on revision. Before 3 it sits at y 192 with height 82,
            // in revision 3 at y 192 with height 120, and from 4 at y 200 with height 104.
            add(e,"name",524,18,304,40);add(e,"display",620,64,112,112);add(e,"description",524,revision<4?192:200,304,revision<3?82:(revision<4?120:104));
            // Revisions 1 and 2 carry owned, date, replay and details buttons. From revision 3
            // only a centred date stays, so the upgrade drops the rest.
            if(revision<3){
            add(e,"owned",524,288,80,18);add(e,"date",612,288,216,24);add(e,"replay",588,328,84,20);e.get(e.size()-1).getAsJsonObject().addProperty("text","badge.cobble_npc.case_ui.replay");e.get(e.size()-1).getAsJsonObject().addProperty("textTranslationKey",true);
            add(e,"open_detail",680,328,84,20);e.get(e.size()-1).getAsJsonObject().addProperty("text","badge.cobble_npc.case_ui.details");e.get(e.size()-1).getAsJsonObject().addProperty("textTranslationKey",true);
            }else{add(e,"date",524,328,304,20);e.get(e.size()-1).getAsJsonObject().addProperty("centered",true);}
            add(e,"empty",548,156,256,60);
            // Separators exist only in revision 4, so their ids are never found in older layouts
            // and the upgrade adds them from the factory.
            if(revision>=4){divider(e,"badge_image_separator",524,184,304,1);divider(e,"badge_date_separator",524,316,304,1);}
        }else{
            if(framed){panel(e,"badge_frame",0,0,264,360);panel(e,"information_frame",280,0,564,360);}
            else if(revision>=4)divider(e,"badge_divider",272,16,1,328);else add(e,"divider",272,16,1,328);
            add(e,"display",56,44,152,152);add(e,"name",16,220,232,56);add(e,"description",300,22,524,revision<3?242:270);
            if(revision<3){add(e,"owned",300,286,112,18);add(e,"date",420,286,404,24);add(e,"replay",90,308,84,20);e.get(e.size()-1).getAsJsonObject().addProperty("text","badge.cobble_npc.case_ui.replay");e.get(e.size()-1).getAsJsonObject().addProperty("textTranslationKey",true);}
            else{add(e,"date",300,310,524,24);e.get(e.size()-1).getAsJsonObject().addProperty("centered",true);}
            add(e,"empty",330,142,464,80);if(revision>=4)divider(e,"badge_date_separator",300,298,524,1);
        }
        // Final styling pass over all elements: name gets font 12 and is centred, empty is
        // centred, and description is recoloured and centred except in the framed revision 1.
        for(JsonElement value:e){JsonObject o=value.getAsJsonObject();String t=BadgeCatalog.text(o,"type");
            if(t.equals(type("name"))){o.addProperty("fontSize",12);o.addProperty("centered",true);}
            if(t.equals(type("empty")))o.addProperty("centered",true);
            if(t.equals(type("description"))){o.addProperty("textColor","#FFD6DFE8");if(!framed)o.addProperty("centered",true);}
        }
        return gui;
    }
    /**
     * Thickness 1 and the grey colour match the divider component's inspector defaults.
     */
    private static void divider(JsonArray list,String id,int x,int y,int w,int h){add(list,"divider",x,y,w,h);JsonObject e=list.get(list.size()-1).getAsJsonObject();e.addProperty("id",id);e.addProperty("textColor","#FF667483");e.addProperty("thickness",1);}
    /**
     * Like add, it uses the current list size as z, so later elements draw above earlier ones.
     */
    private static void panel(JsonArray list,String id,int x,int y,int w,int h){JsonObject e=new JsonObject();e.addProperty("id",id);e.addProperty("type","panel");e.addProperty("x",x);e.addProperty("y",y);e.addProperty("w",w);e.addProperty("h",h);e.addProperty("z",list.size());e.addProperty("color","#FF101720");list.add(e);}
    /**
     * Built as a panel and then retyped, so it keeps the panel's id, geometry and z but carries a
     * translated text key.
     */
    private static void label(JsonArray list,String id,String text,int x,int y,int w,int h){panel(list,id,x,y,w,h);JsonObject e=list.get(list.size()-1).getAsJsonObject();e.addProperty("type","label");e.addProperty("text",text);e.addProperty("textTranslationKey",true);e.addProperty("textColor","#FFD6DFE8");}

    // Moves an unmodified older factory layout to the current case book layout, keeping element customisations.
    public static JsonObject caseBookUpgrade(JsonObject current,String role){
        // Returns null for acquire, and for any layout that is not an exact copy of one of the
        // five older factory layouts. That includes revision 4 itself and any layout with edited
        // elements.
        if(!List.of("case","detail").contains(role)||(!factoryContents(current,previousDefaults(role))&&!factoryContents(current,legacyDefaults(role))&&!factoryContents(current,caseBookDefaults(role,1))&&!factoryContents(current,caseBookDefaults(role,2))&&!factoryContents(current,caseBookDefaults(role,3))))return null;
        // Frame tag and stage size come from the current factory, while other top-level keys of
        // the stored layout are kept.
        JsonObject next=current.deepCopy(),factory=defaults(role);for(String key:List.of("badgeCaseFrame","stageWidth","stageHeight"))next.add(key,factory.get(key).deepCopy());
        // Both the stage and any nested base object are forced to 844x360, so every size entry
        // agrees with stageWidth and stageHeight.
        JsonObject stage=BadgeVisualConfig.object(next,"stage").deepCopy();stage.addProperty("width",844);stage.addProperty("height",360);
        if(stage.has("base")&&stage.get("base").isJsonObject()){stage.getAsJsonObject("base").addProperty("width",844);stage.getAsJsonObject("base").addProperty("height",360);}
        // The merged list is built only from factory elements. Stored elements whose id has no
        // factory match are dropped, and when ids repeat the last stored match wins.
        next.add("stage",stage);JsonArray merged=new JsonArray();for(JsonElement value:factory.getAsJsonArray("elements")){JsonObject target=value.getAsJsonObject(),old=null;for(JsonElement element:current.getAsJsonArray("elements"))if(BadgeCatalog.text(element.getAsJsonObject(),"id").equals(BadgeCatalog.text(target,"id")))old=element.getAsJsonObject();
            // Geometry and z always come from the factory. Other stored properties are kept, and
            // factory properties fill in only the keys the stored element lacks.
            if(old==null){merged.add(target.deepCopy());continue;}JsonObject copy=old.deepCopy();for(String key:List.of("x","y","w","h","z"))copy.add(key,target.get(key).deepCopy());for(Map.Entry<String,JsonElement> property:target.entrySet())if(!copy.has(property.getKey()))copy.add(property.getKey(),property.getValue().deepCopy());
            // Older factory names used font size 9, while revision 4 uses 12. Any other stored
            // size is left as it is.
            if(BadgeCatalog.text(copy,"type").equals(type("name"))&&BadgeCatalog.text(copy,"fontSize").equals("9"))copy.addProperty("fontSize",12);
            if(List.of(type("description"),type("date")).contains(BadgeCatalog.text(copy,"type")))copy.addProperty("centered",true);
            merged.add(copy);}
        next.add("elements",merged);return next;
    }

    /**
     * The three rendering keys are removed from a copy before the whole-object equality check, so
     * a stored layout still counts as factory when only those keys differ.
     */
    static boolean factoryContents(JsonObject current,JsonObject expected){JsonObject copy=current.deepCopy();for(String key:List.of("renderStyle","spriteSheet","spriteLayout"))copy.remove(key);return copy.equals(expected);}
    /**
     * checked throws on a wrong guiType or malformed elements and returns a copy, so the caller's
     * object is not changed. The stage is then forced to 960x540.
     */
    static JsonObject centeredAcquisition(JsonObject current){JsonObject next=checked(current,"acquire"),factory=defaults("acquire");next.addProperty("stageWidth",960);next.addProperty("stageHeight",540);JsonObject stage=BadgeVisualConfig.object(next,"stage").deepCopy();stage.addProperty("width",960);stage.addProperty("height",540);next.add("stage",stage);
        // A stored element takes its geometry from factory elements of the same type, and a
        // presentation element is aligned to the factory display slot. When several factory
        // elements match, the last one applied wins.
        for(JsonElement value:next.getAsJsonArray("elements")){JsonObject copy=value.getAsJsonObject();String type=textType(copy);for(JsonElement target:factory.getAsJsonArray("elements")){JsonObject factoryCopy=target.getAsJsonObject();if(!type.equals(textType(factoryCopy))&&(!type.equals(type("presentation"))||!textType(factoryCopy).equals(type("display"))))continue;
            // Only x, y, w, h and centered are copied, so z and styling stay as stored. Elements
            // with no matching factory type stay where they are.
            for(String key:List.of("x","y","w","h"))copy.add(key,factoryCopy.get(key).deepCopy());if(factoryCopy.has("centered"))copy.add("centered",factoryCopy.get("centered").deepCopy());}}return next;}
    private static String textType(JsonObject element){return BadgeCatalog.text(element,"type");}
    /**
     * Every element, even a divider or display, gets text colour, font size 9 and four columns.
     * The id comes from the role alone, so two adds with the same role produce duplicate ids.
     */
    private static void add(JsonArray e,String role,int x,int y,int w,int h){JsonObject o=new JsonObject(); o.addProperty("id","badge_"+role); o.addProperty("type",type(role)); o.addProperty("x",x); o.addProperty("y",y); o.addProperty("w",w); o.addProperty("h",h); o.addProperty("z",e.size()); o.addProperty("textColor","#FFF1F5F9"); o.addProperty("fontSize",9); o.addProperty("columns",4); e.add(o);}
    /**
     * Accepts at most 128 elements and requires every one to be a JSON object. Grid elements are
     * also checked by BadgeCaseLayout.validate. Failures throw IllegalArgumentException with a
     * short code as the message.
     */
    public static JsonObject checked(JsonObject gui,String role){if(!type(role).equals(BadgeCatalog.text(gui,"guiType"))||!gui.has("elements")||!gui.get("elements").isJsonArray()||gui.getAsJsonArray("elements").size()>128)throw new IllegalArgumentException("badge_gui_type");for(JsonElement element:gui.getAsJsonArray("elements")){if(!element.isJsonObject())throw new IllegalArgumentException("badge_gui_element");JsonObject value=element.getAsJsonObject();if(type("grid").equals(BadgeCatalog.text(value,"type")))BadgeCaseLayout.validate(value);}return gui.deepCopy();}
    private BadgeGuiDefinitions(){}
}
