package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorFieldSyncState;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

/**
 * Client-side editor screen for one NPC's basic data. The text boxes in boxes are keyed by dotted
 * paths into data, and syncFields copies them back before any action reads or sends data.
 */
@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final int entityId;

    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
        /**
         * Decides per key whether a box's current text should be written into data, so syncFields
         * does not write every box on every pass.
         */
        private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();

    private JsonObject data;
    private Flyout flyout;
    private int activeHelpStep = -1;
    private boolean previewFollowCursor = true;
private int hitboxSelectedPoint = -1;
private int hitboxDragPoint = -1;
private String hitboxDragKind = "";
    private boolean deleteConfirmOpen;
    private boolean cloneDialogOpen;
    private String cloneNameDraft = "";
    private String cloneTabDraft = "1";
    private int cloneDialogFocus = 1;
    private String status = "Loading NPC basic data...";

    @Environment(EnvType.CLIENT)
    private record FlyoutRow(String label, String detail, Runnable action)
    {
    }

/**
 * Keys under ai., combat.melee and combat.ranged count as overridden only while taczFireManaged()
 * is true. A null key is never overridden.
 */
private boolean isTaczOverridden(String key)
{
    if (!taczFireManaged() || key == null)
    {
        return false;
    }
    return key.startsWith("ai.")
            || key.startsWith("combat.melee")
            || key.startsWith("combat.ranged");
}

    private int combatAiContentTop()
    {
        // When taczFireManaged() is true, the content starts 38 pixels lower.
        return taczFireManaged() ? 156 : 118;
    }

    private int combatAiContentHeight()
    {
        return 900;
    }

    private int combatAiViewportTop()
    {
        return 92;
    }

    private int combatAiViewportBottom()
    {
        return editorHeight() - 58;
    }

    private int maxCombatAiScroll()
    {
        return 0;
    }

    private void addInventoryWidgets()
    {
        int x = 236;
        int y = 92;
        int previewX = editorWidth() - 326;
        // The header wraps when previewX is below 1246, which means editorWidth() is below 1572.
        // For example, a width of 1500 gives previewX 1174, so the loot and drop buttons move to a
        // second row 42 pixels down.
        boolean compactHeader = wrapInventoryHeader(previewX);
        int buttonY = compactHeader ? y + 42 : y;
        int lootX = compactHeader ? x + 120 : x + 640;
        int dropX = compactHeader ? x + 300 : x + 830;
        addBox("inventory.minExp", x + 120, y, 96, value("inventory.minExp", "0"), 8);
        addBox("inventory.maxExp", x + 390, y, 96, value("inventory.maxExp", "0"), 8);
        addChoiceButton(lootX, buttonY, 160, lootModeLabel(), value -> openLootModeFlyout());
            addButton(dropX, buttonY, 150, DochiGameEditorText.translate("dochi.editor.ui.drop_table_0812b2"), value -> {
            // Copies pending box text into data before the drop array is taken from the inventory
            // section and handed to the list editor.
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                    this,
                    NpcBasicListEditorScreen.Kind.DROPS,
                    ensureArray(section("inventory"), "drops", 0),
                    new JsonArray(),
                    drops ->
                    {
                        // Stores the array returned by the list editor as the new inventory.drops,
                        // replacing the old one.
                        section("inventory").add("drops", drops);
                        init();
                    }));
        });
        addPreviewControlWidgets(previewX, 122);
    }

    private boolean wrapInventoryHeader(int previewX)
    {
        return previewX < 1246;
    }

    private int inventoryEquipmentSlotY(int y)
    {
        // Keeps the equipment row below the header. It sits 128 pixels down when the header wraps,
        // otherwise 86.
        return y + (wrapInventoryHeader(editorWidth() - 326) ? 128 : 86);
    }

    private int inventoryPlayerSlotY(int y)
    {
        // The player slots always sit 122 pixels below the equipment row.
        return inventoryEquipmentSlotY(y) + 122;
    }

    private void addPreviewControlWidgets(int x, int y)
    {
        addBox("display.previewSize", x + 16, y + 34, 54, value("display.previewSize", Integer.toString(80)), 4);
        addButton(x + 78, y + 34, 60, "Apply", value -> applyPreviewScale());
              addRoleButton(x + 148, y + 34, 84, basicText("Follow"), EditorFormStyle.Role.SWITCH, previewFollowCursor, value ->
              {
                  // Syncs the boxes before flipping the flag, so typed text is already in data
                  // when init runs.
                  syncFields();
                  previewFollowCursor = !previewFollowCursor;
                  init();
              });
    }

    private void save()
    {
        // Syncs first so the saved JSON includes what is typed in the boxes. Nothing is sent when
        // data is missing or customization is locked.
        syncFields();
        if (data == null)
        {
            status = "No NPC data loaded.";
            return;
        }
        if (editorCustomizationLocked())
        {
            status = editorCustomizationLockMessage();
            return;
        }
        status = "Saving NPC basic data...";
        DochiGameEditorNetwork.saveNpcBasic(entityId, GSON.toJson(data));
    }

    private void deleteNpc()
    {
        if (entityId < 0)
        {
            status = "No NPC target.";
            return;
        }
        syncFields();
        // Only opens the confirmation. The clone dialog and the help step are closed so that only
        // one overlay is active.
        deleteConfirmOpen = true;
        cloneDialogOpen = false;
        activeHelpStep = -1;
    }

    private void confirmDeleteNpc()
    {
        if (entityId < 0)
        {
            status = "No NPC target.";
            deleteConfirmOpen = false;
            return;
        }
        // The delete request carries an empty JSON object as its payload.
        DochiGameEditorNetwork.editorAction("npc_basic", entityId, "delete", "{}");
        status = "NPC delete sent.";
        deleteConfirmOpen = false;
        Minecraft.getInstance().setScreen(null);
    }

    private void cloneNpc()
    {
        if (entityId < 0)
        {
            status = "No NPC target.";
            return;
        }
        syncFields();
        // Each opening starts from a fresh suggested name, tab 1 and focus 1, discarding earlier
        // drafts.
        cloneNameDraft = suggestedCloneName();
        cloneTabDraft = "1";
        cloneDialogFocus = 1;
        cloneDialogOpen = true;
        deleteConfirmOpen = false;
        activeHelpStep = -1;
    }

    private void submitCloneDialog()
    {
        String cleanName = cleanCloneName(cloneNameDraft);
        if (cleanName.isBlank())
        {
            status = "Clone name is required.";
            return;
        }
        // The tab is limited to 1..10, so a draft of "25" is sent as tab 10.
        int tab = clamp(parseInt(cloneTabDraft, 1), 1, 10);
        JsonObject cloneData = new JsonObject();
        cloneData.addProperty("name", cleanName);
        cloneData.addProperty("tab", tab);
        DochiGameEditorNetwork.editorAction("npc_basic", entityId, "clone", GSON.toJson(cloneData));
        // The cleaned name and the clamped tab are written back to the drafts, so they match what
        // was sent.
        cloneNameDraft = cleanName;
        cloneTabDraft = Integer.toString(tab);
        cloneDialogOpen = false;
        status = "CustomNPCs clone save sent: " + cleanName + " / tab " + tab;
    }

    private String suggestedCloneName()
    {
        // Falls back to "npc_<entityId>" when the name is missing or blank. The "_clone" suffix is
        // added before cleaning, so names near 64 characters lose part of the suffix.
        String name = value("display.name", "npc_" + entityId);
        if (name.isBlank())
        {
            name = "npc_" + entityId;
        }
        return cleanCloneName(name + "_clone");
    }

    private String cleanCloneName(String value)
    {
        // The input is trimmed. Control characters and \ / : * ? " < > | each become '_', so
        // "Guard/A" becomes "Guard_A". At most 64 characters are kept, and the length is counted
        // before the final trim.
        String raw = value == null ? "" : value.trim();
        String invalid = "\\/:*?\"<>|";
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < raw.length() && cleaned.length() < 64; i++)
        {
            char ch = raw.charAt(i);
            cleaned.append(ch >= 32 && invalid.indexOf(ch) < 0 ? ch : '_');
        }
        String result = cleaned.toString().trim();
        // A result that is blank after the final trim becomes "npc_" plus the entity id, with
        // negative ids shown as 0.
        return result.isBlank() ? "npc_" + Math.max(0, entityId) : result;
    }

    private void applyPreviewScale()
    {
        syncFields();
        String raw = value("display.previewSize", "").trim();
        // Blank or unreadable input falls back to 80, and the value is limited to 24..140, so
        // "200" is stored as "140".
        int value = clamp(raw.isBlank() ? 80 : parseInt(raw, 80), 24, 140);
        set("display.previewSize", Integer.toString(value));
        status = "Preview scale applied: " + value;
        init();
    }

    private void syncFields()
    {
        if (data == null)
        {
            return;
        }
        boolean modelTouched = false;
        for (Map.Entry<String, EditBox> entry : boxes.entrySet())
        {
            String value = entry.getValue().getValue();
            String key = entry.getKey();
            if (!fieldSyncState.shouldSynchronize(key, value))
            {
                continue;
            }
            // Any changed renderer key marks the model as touched. The whole modelRenderer object
            // is then rebuilt once after the loop, not once per key.
            modelTouched |= key.startsWith("display.modelRenderer.");
            if ("display.tint".equals(key))
            {
                // If the colour cannot be parsed, the current tint is kept, or 0xFFFFFF when none
                // is stored.
                setInt(key, parseColor(value, intValue(key, 0xFFFFFF)));
            }
            else if (key.startsWith("inventory.dropChance."))
            {
                setDropChance(parseTrailingIndex(key), value);
            }
            else if (key.startsWith("globalFaction."))
            {
                syncGlobalFactionField(key, value);
            }
            else
            {
                set(key, value);
            }
        }
        if (modelTouched)
        {
            section("display").add("modelRenderer", modelSettings().toJson());
        }
    }

    private JsonObject section(String name)
    {
        // Creates data on demand. A section stored as a non-object is replaced by an empty object,
        // and its old value is lost.
        if (data == null)
        {
            data = new JsonObject();
        }
        JsonElement element = data.get(name);
        if (element != null && element.isJsonObject())
        {
            return element.getAsJsonObject();
        }
        JsonObject object = new JsonObject();
        data.add(name, object);
        return object;
    }

    private void normalizeDisplayDefaults(String previousPreviewSize)
    {
        JsonObject display = section("display");
        // A non-blank previousPreviewSize wins, then the stored value, then "80".
        String previewSize = previousPreviewSize == null || previousPreviewSize.isBlank()
                ? text(display, "previewSize", "")
                : previousPreviewSize;
        if (previewSize == null || previewSize.isBlank())
        {
            previewSize = Integer.toString(80);
        }
        display.addProperty("previewSize", previewSize);
        int showName = intFrom(display, "showName", 0);
        display.addProperty("showName", clamp(showName, 0, 2));

        JsonElement existingVisibility = display.get("renderVisibility");
        JsonObject visibility = existingVisibility != null && existingVisibility.isJsonObject() ? existingVisibility.getAsJsonObject() : new JsonObject();
        display.add("renderVisibility", visibility);
        int legacyDaytime = 0;
        JsonElement existingAvailability = display.get("availability");
        if (existingAvailability != null && existingAvailability.isJsonObject())
        {
            // A legacy availability.daytime (0..2) only seeds the visibility mode when no mode is
            // stored yet. The mode itself is limited to 0..3.
            legacyDaytime = clamp(intFrom(existingAvailability.getAsJsonObject(), "daytime", 0), 0, 2);
        }
        visibility.addProperty("mode", clamp(intFrom(visibility, "mode", legacyDaytime), 0, 3));
        // When no inverted flag is stored, it defaults from whether display.visible equals 1.
        visibility.addProperty("inverted", boolFrom(visibility, "inverted", intFrom(display, "visible", 0) == 1));
        JsonElement group = visibility.get("conditionGroup");
        // A conditionGroup that is not an object is passed as null to normalizeCopy.
        visibility.add("conditionGroup", DialogueConditionGroup.normalizeCopy(group != null && group.isJsonObject() ? group.getAsJsonObject() : null));

        normalizeHitboxDefaults(display);
    }

    // Forces a box hitbox, drops stored point lists and recentres the offsets.
    private void normalizeHitboxDefaults(JsonObject display)
    {
        if (display == null)
        {
            return;
        }
        display.addProperty("hitboxShape", "box");
        display.remove("hitboxSweepPoints");
        display.remove("hitboxPolygonPoints");
        float defaultWidth = defaultHitboxWidth();
        float defaultHeight = defaultHitboxHeight();
        float defaultDepth = defaultHitboxDepth(defaultWidth);
        // Size values are only filled in when absent. Stored values are left as they are.
        if (!display.has("hitboxWidth"))
        {
            display.addProperty("hitboxWidth", formatHitboxFloat(defaultWidth));
        }
        if (!display.has("hitboxHeight"))
        {
            display.addProperty("hitboxHeight", formatHitboxFloat(defaultHeight));
        }
        float hitboxHeight = defaultHeight;
        try
        {
            // Values that cannot be read as a float keep the default height, and readable ones are
            // limited to 0.05..8.
            hitboxHeight = clampFloat(display.get("hitboxHeight").getAsFloat(), 0.05F, 8.0F);
        }
        catch (RuntimeException ignored)
        {
        }
        if (!display.has("hitboxDepth"))
        {
            display.addProperty("hitboxDepth", formatHitboxFloat(defaultDepth));
        }
        if (!display.has("hitboxEyeHeight"))
        {
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(hitboxHeight)));
        }
        // The offsets are overwritten on every call. Offset Y is half the height, so a height of
        // 1.8 gives 0.9.
        display.addProperty("hitboxOffsetX", "0.00");
        display.addProperty("hitboxOffsetY", formatHitboxFloat(hitboxHeight * 0.5F));
        display.addProperty("hitboxOffsetZ", "0.00");
    }

    private JsonArray ensureHitboxPoints(JsonObject display, String key, int minPoints, boolean polygon)
    {
        JsonElement element = display.get(key);
        JsonArray array = element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        // An empty list is seeded with a square of ±0.35 for polygons, or a segment from x -0.45
        // to x 0.45 for sweeps.
        if (array.size() == 0)
        {
            if (polygon)
            {
                array.add(hitboxPoint(-0.35F, -0.35F));
                array.add(hitboxPoint(0.35F, -0.35F));
                array.add(hitboxPoint(0.35F, 0.35F));
                array.add(hitboxPoint(-0.35F, 0.35F));
            }
            else
            {
                array.add(hitboxPoint(-0.45F, 0.0F));
                array.add(hitboxPoint(0.45F, 0.0F));
            }
        }
        // Short lists are padded by repeating the last z and stepping x by +0.25, limited to ±2.5.
        // For example, a single point (1.0, 0.2) gains (1.25, 0.2).
        while (array.size() < minPoints)
        {
            JsonObject last = array.size() > 0 && array.get(array.size() - 1).isJsonObject() ? array.get(array.size() - 1).getAsJsonObject() : hitboxPoint(0.0F, 0.0F);
            float x = hitboxPointCoord(last, "x", 0.0F) + 0.25F;
            float z = hitboxPointCoord(last, "z", 0.0F);
            array.add(hitboxPoint(clampFloat(x, -2.5F, 2.5F), z));
        }
        // Written back so that a newly built array is actually stored in display.
        display.add(key, array);
        return array;
    }

    private JsonObject hitboxPoint(float x, float z)
    {
        JsonObject point = new JsonObject();
        point.addProperty("x", formatHitboxFloat(x));
        point.addProperty("z", formatHitboxFloat(z));
        return point;
    }

    private String hitboxShape()
    {
        return normalizeHitboxShape(value("display.hitboxShape", "box"));
    }

    private String normalizeHitboxShape(String value)
    {
        // Input is trimmed and lower-cased with the root locale. Anything other than "sweep" or
        // "polygon" becomes "box".
        String shape = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "sweep".equals(shape) || "polygon".equals(shape) ? shape : "box";
    }

    private String hitboxShapeLabel()
    {
        return switch (hitboxShape())
        {
            case "sweep" -> "Sweep";
            case "polygon" -> "Polygon";
            default -> "Box";
        };
    }

    private void openHitboxShapeFlyout()
    {
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        rows.add(new FlyoutRow("Box", "Resizable width / height / depth.", () -> setHitboxShape("box")));
        rows.add(new FlyoutRow("Sweep", "Editable chain points on the configured plane.", () -> setHitboxShape("sweep")));
        rows.add(new FlyoutRow("Polygon", "Draw or drag custom polygon vertices.", () -> setHitboxShape("polygon")));
        openFlyout("Hitbox Shape", rows, false);
    }

    private void setHitboxShape(String shape)
    {
        JsonObject display = section("display");
        display.addProperty("hitboxShape", normalizeHitboxShape(shape));
        normalizeHitboxDefaults(display);
        // The selection and drag indices pointed into the previous point list, so they are
        // cleared.
        hitboxSelectedPoint = -1;
        hitboxDragPoint = -1;
        hitboxDragKind = "";
        flyout = null;
        status = "Hitbox shape changed: " + hitboxShapeLabel();
        init();
    }

private float hitboxWidth()
{
    return hitboxFloat("hitboxWidth", defaultHitboxWidth(), 0.05F, 6.0F);
}

private float hitboxHeight()
{
    return hitboxFloat("hitboxHeight", defaultHitboxHeight(), 0.05F, 8.0F);
}

private float hitboxDepth()
{
    return hitboxFloat("hitboxDepth", defaultHitboxDepth(hitboxWidth()), 0.05F, 6.0F);
}

private float hitboxEyeHeight()
{
    return hitboxFloat("hitboxEyeHeight", defaultHitboxEyeHeight(hitboxHeight()), 0.0F, 8.0F);
}

private float hitboxOffsetX()
{
    return hitboxFloat("hitboxOffsetX", 0.0F, -3.0F, 3.0F);
}

private float hitboxOffsetY()
{
    // When no value is stored, the fallback is the larger of 0.55 and 52% of the height. A height
    // of 1.8 gives 0.936.
    return hitboxFloat("hitboxOffsetY", Math.max(0.55F, hitboxHeight() * 0.52F), -1.0F, 8.0F);
}

private float hitboxOffsetZ()
{
    return hitboxFloat("hitboxOffsetZ", 0.0F, -3.0F, 3.0F);
}

private float hitboxFloat(String key, float fallback, float min, float max)
{
    float value = parseFloat(value("display." + key, ""), fallback);
    // Non-finite parses such as NaN or Infinity use the fallback before clamping.
    if (!Float.isFinite(value))
    {
        value = fallback;
    }
    return clampFloat(value, min, max);
}

private float defaultHitboxWidth()
{
    // The scale is the size divided by 5, with a size below 1 treated as 1. A size of 10 doubles
    // every default, so state 0 gives a width of 1.2 and a height of 3.6.
    float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
    int hitboxState = intValue("display.hitboxState", 0);
    if (hitboxState == 1)
    {
        return 0.22F * scale;
    }
    if (hitboxState == 2)
    {
        return 1.1F * scale;
    }
    return 0.6F * scale;
}

private float defaultHitboxHeight()
{
    float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
    int hitboxState = intValue("display.hitboxState", 0);
    if (hitboxState == 1)
    {
        return 0.7F * scale;
    }
    if (hitboxState == 2)
    {
        return 2.4F * scale;
    }
    return 1.8F * scale;
}

private float defaultHitboxDepth(float width)
{
    return Math.max(0.05F, width);
}

private float defaultHitboxEyeHeight(float height)
{
    // The eye height is 85% of the height, so 1.8 gives 1.53.
    return clampFloat(height * 0.85F, 0.0F, 8.0F);
}

private void resetHitboxBox()
{
    syncFields();
    JsonObject display = section("display");
    display.addProperty("hitboxWidth", formatHitboxFloat(defaultHitboxWidth()));
    // The height is computed once and shared by the eye height and offset Y, so all three values
    // agree.
    float height = defaultHitboxHeight();
    display.addProperty("hitboxHeight", formatHitboxFloat(height));
    display.addProperty("hitboxDepth", formatHitboxFloat(defaultHitboxDepth(defaultHitboxWidth())));
    display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(height)));
    display.addProperty("hitboxOffsetX", "0.00");
    display.addProperty("hitboxOffsetY", formatHitboxFloat(height * 0.5F));
    display.addProperty("hitboxOffsetZ", "0.00");
    status = "Hitbox box values reset.";
    init();
}

    private JsonArray activeHitboxPoints()
    {
        JsonObject display = section("display");
        normalizeHitboxDefaults(display);
        // Polygons need at least 3 points and sweeps at least 2.
        return "polygon".equals(hitboxShape())
                ? ensureHitboxPoints(display, "hitboxPolygonPoints", 3, true)
                : ensureHitboxPoints(display, "hitboxSweepPoints", 2, false);
    }

private void adjustHitboxPointCount(int delta)
{
    syncFields();
    String shape = hitboxShape();
    if (!"sweep".equals(shape) && !"polygon".equals(shape))
    {
        status = "Box hitbox has no editable point list.";
        return;
    }
    JsonArray array = activeHitboxPoints();
    int minimum = "polygon".equals(shape) ? 3 : 2;
    if (delta < 0)
    {
        // A removal that would drop below the minimum is refused. Otherwise the selected point is
        // removed, or the last one when nothing is selected, and the selection stays at the same
        // index, or moves to the new last point.
        if (array.size() <= minimum)
        {
            status = hitboxShapeLabel() + " needs at least " + minimum + " points.";
            return;
        }
        int point = clamp(hitboxSelectedPoint >= 0 ? hitboxSelectedPoint : array.size() - 1, 0, array.size() - 1);
        array.remove(point);
        hitboxSelectedPoint = Math.min(point, array.size() - 1);
        status = "Hitbox point removed.";
        init();
        return;
    }
    int src = clamp(hitboxSelectedPoint >= 0 ? hitboxSelectedPoint : array.size() - 1, 0, array.size() - 1);
    JsonObject a = array.get(src).isJsonObject() ? array.get(src).getAsJsonObject() : hitboxPoint(0.0F, 0.0F);
    // The new point is the midpoint between the source point and the next one, wrapping to the
    // first point. With points at x 0 and x 1 and source 0, a point at x 0.5 is inserted at index
    // 1.
    JsonObject b = array.get((src + 1) % array.size()).isJsonObject() ? array.get((src + 1) % array.size()).getAsJsonObject() : a;
    float x = (hitboxPointCoord(a, "x", 0.0F) + hitboxPointCoord(b, "x", hitboxPointCoord(a, "x", 0.0F))) * 0.5F;
    float z = (hitboxPointCoord(a, "z", 0.0F) + hitboxPointCoord(b, "z", hitboxPointCoord(a, "z", 0.0F))) * 0.5F;
    JsonArray next = new JsonArray();
    int insertAfter = src + 1;
    for (int i = 0; i < array.size(); i++)
    {
        if (i == insertAfter)
        {
            next.add(hitboxPoint(x, z));
        }
        next.add(array.get(i));
    }
    // When the source is the last point, the loop never reaches insertAfter, so the midpoint is
    // appended at the end.
    if (insertAfter >= array.size())
    {
        next.add(hitboxPoint(x, z));
    }
    section("display").add("polygon".equals(shape) ? "hitboxPolygonPoints" : "hitboxSweepPoints", next);
    // The selection moves to the newly added point.
    hitboxSelectedPoint = insertAfter;
    status = "Hitbox point added.";
    init();
}

private float hitboxPointCoord(JsonObject point, String key, float fallback)
{
    // A missing or null coordinate gives the fallback. A value that fails the numeric read is
    // retried through parseFloat on its string form.
    JsonElement element = point == null ? null : point.get(key);
    if (element == null || element.isJsonNull())
    {
        return fallback;
    }
    try
    {
        return element.getAsFloat();
    }
    catch (RuntimeException ignored)
    {
        return parseFloat(element.getAsString(), fallback);
    }
}

private void setHitboxPoint(JsonObject point, float x, float z)
{
    if (point == null)
    {
        return;
    }
    // Coordinates are limited to ±3. A null point is ignored.
    point.addProperty("x", formatHitboxFloat(clampFloat(x, -3.0F, 3.0F)));
    point.addProperty("z", formatHitboxFloat(clampFloat(z, -3.0F, 3.0F)));
}

    private JsonArray array(JsonObject object, String key)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private JsonArray ensureArray(JsonObject object, String key, int size)
    {
        JsonArray array = array(object, key);
        // Pads the array with empty objects up to size, then attaches it to the object even when
        // it was newly created.
        while (array.size() < size)
        {
            array.add(new JsonObject());
        }
        object.add(key, array);
        return array;
    }

    private String value(String path, String fallback)
    {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull())
        {
            return fallback;
        }
        try
        {
            // Objects, and values Gson cannot read as a string, give the fallback instead of
            // throwing.
            return element.getAsString();
        }
        catch (RuntimeException ignored)
        {
            return fallback;
        }
    }

    private JsonElement element(String path)
    {
        if (data == null || path == null || path.isBlank())
        {
            return null;
        }
        JsonElement current = data;
        for (String part : path.split("\\."))
        {
            // The walk stops with null as soon as an intermediate step is missing or is not an
            // object.
            if (current == null || !current.isJsonObject())
            {
                return null;
            }
            current = current.getAsJsonObject().get(part);
        }
        return current;
    }

    private void set(String path, String value)
    {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject object = pathParent(parts);
        if (object == null)
        {
            return;
        }
        // Values are stored trimmed and a null value is stored as an empty string. Nothing is
        // written when pathParent returns null.
        object.addProperty(parts[parts.length - 1], value == null ? "" : value.trim());
    }

    private void setBool(String path, boolean value)
    {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject object = pathParent(parts);
        if (object != null)
        {
            object.addProperty(parts[parts.length - 1], value);
        }
    }

    private void setInt(String path, int value)
    {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject object = pathParent(parts);
        if (object != null)
        {
            object.addProperty(parts[parts.length - 1], value);
        }
    }

}
