package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private final EditorFormStyle.Roles<Button> basicRoles = new EditorFormStyle.Roles<>();

    private static final String[] TABS = new String[]{
            "Display",
            "Faction",
            "Combat & AI",
            "Inventory",
            "Model"
    };

    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();

    private LivingEntity lastPreviewTarget;
    private JsonObject lastPreviewDraft;
    private final IdentityHashMap<Object, Map<String, Object>> appliedPreviewValues =
            new IdentityHashMap<>();
    private JsonElement appliedPreviewEquipment;
    private boolean previewEquipmentApplied;
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks =
            new EnumMap<>(EquipmentSlot.class);
    private NpcModelSettings parsedPreviewModel;
    private JsonElement measuredPreviewModel;

    private final List<StyledButton> styledButtons = new ArrayList<>();

    private JsonObject data;
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int combatAiScrollbarGrabOffsetY;
    private String colorPickerTarget = "";
    private String colorPickerOriginalValue = "";
    private int colorPickerR = 255;
    private int colorPickerG = 255;
    private int colorPickerB = 255;

    private void updateCombatAiScrollbarDrag(double mouseY) {
        int max = maxCombatAiScroll();
        // With nothing to scroll, the offset is reset and dragging stops, so a drag in progress
        // cannot leave a stale position after the content shrinks.
        if (max <= 0) {
            combatAiScroll = 0;
            combatAiScrollbarDragging = false;
            return;
        }
        int y = combatAiViewportTop();
        int h = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, h * h / Math.max(h, combatAiContentHeight()));
        int travel = Math.max(1, h - thumbH);
        // The grab offset is clamped into the thumb so the thumb keeps the point where it was
        // pressed instead of jumping its top edge to the cursor.
        int relative = clamp((int) Math.round(mouseY) - y - clamp(combatAiScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // The thumb's top moves over `travel` pixels while the content moves over `max`. With h =
        // 200 and content 800, thumbH = max(24, 200*200/800) = 50 and travel = 150, so a thumb 75
        // px down gives scroll = 75*max/150, half of max.
        combatAiScroll = clamp(Math.round((float) (relative * max) / travel), 0, max);
        init();
    }

    private int combatAiScrollbarGrabOffset(double mouseY) {
        int max = maxCombatAiScroll();
        if (max <= 0) {
            return 0;
        }
        int y = combatAiViewportTop();
        int h = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, h * h / Math.max(h, combatAiContentHeight()));
        int travel = Math.max(1, h - thumbH);
        int thumbY = y + Math.round(travel * ((float) combatAiScroll / max));
        // This is the cursor's distance from the thumb's current top, clamped to 0..thumbH; it is
        // 0 when there is nothing to scroll.
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int listScrollbarGrabOffset(int scroll, int y, int h, int total, int visible, double mouseY) {
        int max = Math.max(0, total - visible);
        if (max <= 0 || h <= 0 || visible <= 0) {
            return 0;
        }
        // The thumb is never shorter than 18 px. For total = 50, visible = 10, h = 100: thumbH =
        // 20, travel = 80, and scroll 20 of max 40 puts the thumb top at y + 40.
        int thumbH = Math.max(18, h * Math.max(1, visible) / Math.max(total, 1));
        int travel = Math.max(1, h - thumbH);
        int thumbY = y + travel * clamp(scroll, 0, max) / Math.max(1, max);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (StyledButton item : styledButtons) {
            // Every clip is paired with the unclip at the end of the loop body, including for
            // buttons drawn without a role.
            boolean clipped = captionFlow.clip(graphics, item.button);
            boolean hovered = captionFlow.allows(item.button, mouseX, mouseY)
                    && inside(mouseX, mouseY, item.x, item.y, item.width, item.height);
            // Buttons with no registered role state get the plain fallback look.
            EditorFormStyle.State state = basicRoles.get(item.button);
            if (state != null) {
                EditorFormStyle.draw(
                        graphics,
                        font,
                        item.x,
                        item.y,
                        item.width,
                        item.height,
                        item.label,
                        state.role(),
                        state.selected(),
                        item.button.active,
                        hovered);
            } else {
                drawSimpleButton(graphics, item.label, item.x, item.y, item.width, item.height, hovered);
            }
            captionFlow.unclip(graphics, clipped);
        }
    }

    private void drawSimpleButton(GuiGraphics graphics,
                                  String label,
                                  int x,
                                  int y,
                                  int width,
                                  int height,
                                  boolean hovered) {
        // A blank label draws nothing at all, not even the control background.
        if (label == null || label.isBlank()) {
            return;
        }
        // If the skin renderer reports that it drew the button, the generic control is not drawn.
        if (DrmUiSkinRenderer.drawClientToolbarButton(
                graphics,
                font,
                x,
                y,
                width,
                height,
                label,
                true,
                hovered)) {
            return;
        }
        DrmUiSkinRenderer.drawClientControl(
                graphics,
                x,
                y,
                width,
                height,
                true,
                hovered);
        // The extra 4 is the padding that must fit inside the control height together with the
        // wrapped text.
        int labelHeight = EditorLabelUi.height(font, DochiGameEditorText.literal(label), Math.max(1, width - 8)) + 4;
        if (labelHeight <= height) {
            EditorLabelUi.drawControl(
                    graphics,
                    font,
                    DochiGameEditorText.literal(label),
                    x,
                    y,
                    width,
                    height,
                    4,
                    true,
                    DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        // Label does not fit the control: draw only its first unwrapped line, vertically centred.
        List<FormattedCharSequence> lines = EditorLabelUi.lines(font, DochiGameEditorText.literal(label), Integer.MAX_VALUE);
        EditorLabelUi.drawFlow(
                graphics,
                font,
                lines.get(0),
                x + 4,
                y + (height - 9) / 2,
                Math.max(1, width - 8),
                true,
                DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
    }

    private boolean isTabLabel(String label) {
        for (String tabName : TABS) {
            if (tabName.equals(label)) {
                return true;
            }
        }
        return false;
    }

    private void clearEditorWidgets() {
        // The child list is copied because removing widgets changes the list being iterated.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 1280);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 680);
    }

    /**
     * The scale never exceeds the ratio at which the 1280x680 reference layout fits. At 1920x1080
     * that is min(1.5, 1.588) = 1.5.
     */
    private double renderScale() {
        return Math.min(
                EditorScale.renderScale(width, height, 1280, 680),
                Math.min(width / 1280.0, height / 680.0));
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return focusedWidget() == listener;
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    private JsonObject stackJson(ItemStack stack) {
        JsonObject object = new JsonObject();
        // Null and empty stacks both serialize as emptyStack(); an unregistered item is written
        // with an empty id.
        if (stack == null || stack.isEmpty()) {
            return emptyStack();
        }
        ResourceLocation id = DochiRegistryUtil.itemId(stack.getItem());
        object.addProperty("item", id == null ? "" : id.toString());
        object.addProperty("count", stack.getCount());
        object.addProperty("nbt", DochiItemStackCompat.legacyTagString(stack));
        return object;
    }

    private ItemStack stackFromJson(JsonObject object) {
        String itemId = text(object, "item", "");
        // A blank or unknown item id yields the empty stack instead of failing.
        if (itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        Item item = DochiRegistryUtil.item(ResourceLocation.tryParse(itemId));
        if (item == null) {
            return ItemStack.EMPTY;
        }
        // A count of zero or below is raised to 1.
        ItemStack stack = new ItemStack(item, Math.max(1, intFrom(object, "count", 1)));
        String nbt = text(object, "nbt", "");
        if (!nbt.isBlank()) {
            DochiItemStackCompat.applyLegacyTag(stack, nbt);
        }
        return stack;
    }

    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        // "#" is stripped before "0x", so "#0xFF0000" also parses. Exactly six remaining
        // characters are read as hex ("#FF0000" gives 0xFF0000). Any other length is read as
        // decimal ("123" gives 123, "#FFF" gives the fallback). Null also gives the fallback.
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        if (clean.startsWith("0x") || clean.startsWith("0X")) {
            clean = clean.substring(2);
        }
        try {
            if (clean.length() == 6) {
                return Integer.parseInt(clean, 16);
            }
            return Integer.parseInt(clean);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String hexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private void openColorPicker(String target, String initialColor) {
        syncFields();
        EditorColorPickerScreen.open(
                this,
                DochiGameEditorText.literal(basicText("Tint")),
                initialColor,
                chosen -> {
            // The chosen value is stored without alpha; an unparseable choice gives -1 & 0xFFFFFF
            // = 0xFFFFFF.
            setInt(target, EditorControlUi.parseColor(chosen, -1) & 0xFFFFFF);
            init();
        });
    }

    private int colorPickerArgb() {
        // Channels are clamped to 0..255 and alpha is forced opaque, so out-of-range picker state
        // cannot bleed into other bytes.
        return 0xFF000000
                | clamp(colorPickerR, 0, 255) << 16
                | clamp(colorPickerG, 0, 255) << 8
                | clamp(colorPickerB, 0, 255);
    }

    private String colorPickerHex() {
        return String.format(
                Locale.ROOT,
                "#%02X%02X%02X",
                clamp(colorPickerR, 0, 255),
                clamp(colorPickerG, 0, 255),
                clamp(colorPickerB, 0, 255));
    }

    private int colorPickerReadableTextColor() {
        int r = clamp(colorPickerR, 0, 255);
        int g = clamp(colorPickerG, 0, 255);
        int b = clamp(colorPickerB, 0, 255);
        // This is a weighted brightness with weights summing to 1000. Yellow (255,255,0) gives
        // 225, so dark text is used; blue (0,0,255) gives 29, so white text is used.
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
        return luminance > 150 ? 0xFF111820 : 0xFFFFFFFF;
    }

    private String colorPickerLabel() {
        return "display.tint".equals(colorPickerTarget) ? "NPC display tint" : "color";
    }

    private void applyColorPickerValue() {
        if ("display.tint".equals(colorPickerTarget)) {
            setInt(colorPickerTarget, colorPickerArgb() & 0xFFFFFF);
        }
    }

    private void clearColorPickerValue() {
        if ("display.tint".equals(colorPickerTarget)) {
            // Clearing resets the tint to white, 0xFFFFFF.
            setInt(colorPickerTarget, 0xFFFFFF);
        }
    }

    private void restoreColorPickerValue() {
        if ("display.tint".equals(colorPickerTarget) && !colorPickerOriginalValue.isBlank()) {
            // An unparseable original value leaves the current tint in place, with white as the
            // fallback when none is set.
            setInt(colorPickerTarget, parseColor(colorPickerOriginalValue, intValue(colorPickerTarget, 0xFFFFFF)));
        }
    }

    private int colorFromPalette(int x, int y, int width, int height) {
        // x maps to hue 0..1 across the width. Going down, y lowers saturation from 1.0 to 0.38
        // and value from 1.0 to 0.72, so the bottom row stays light.
        float hue = clampFloat((float) x / Math.max(1, width - 1), 0.0F, 1.0F);
        float vertical = clampFloat((float) y / Math.max(1, height - 1), 0.0F, 1.0F);
        float saturation = 1.0F - vertical * 0.62F;
        float value = 1.0F - vertical * 0.28F;
        return hsvToRgb(hue, saturation, value);
    }

    private int hsvToRgb(float hue, float saturation, float value) {
        // Hue 1.0 wraps to 0 (red). Sector 5, and any negative sector from a negative hue, falls
        // into the default branch.
        float h = (hue % 1.0F) * 6.0F;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            default -> {
                r = value;
                g = p;
                b = q;
            }
        }
        // The result is 0xRRGGBB with no alpha byte.
        return clamp(Math.round(r * 255.0F), 0, 255) << 16
                | clamp(Math.round(g * 255.0F), 0, 255) << 8
                | clamp(Math.round(b * 255.0F), 0, 255);
    }

    private float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both edges are inclusive, so the hit area is width + 1 by height + 1 pixels.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;

        StyledButton(Button button, int x, int y, int width, int height, String label) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }
    }

    @Environment(EnvType.CLIENT)
    private record Choice(int value, String label, String detail) {
    }

    @Environment(EnvType.CLIENT)
    private record FlyoutRow(String label, String detail, Runnable action) {
    }

    @Environment(EnvType.CLIENT)
    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {
    }

    @Environment(EnvType.CLIENT)
    private record TourStep(int x, int y, int width, int height, String title, String text) {
    }

    @Environment(EnvType.CLIENT)
    private static final class HitboxCanvas {
        final int clipX;
        final int clipY;
        final int clipW;
        final int clipH;
        final int centerX;
        final int baseY;
        final int planeY;
        final float pixelsPerBlock;

        HitboxCanvas(int clipX,
                     int clipY,
                     int clipW,
                     int clipH,
                     int centerX,
                     int baseY,
                     int planeY,
                     float pixelsPerBlock) {
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipW = clipW;
            this.clipH = clipH;
            this.centerX = centerX;
            this.baseY = baseY;
            this.planeY = planeY;
            this.pixelsPerBlock = pixelsPerBlock;
        }
    }

    @Override
    public void removed() {
        // The dropdown layer is closed before the screen's own teardown runs.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    private void preparePreviewUpdates(LivingEntity target) {
        // Both checks compare references, so caches survive only while the same entity and the
        // same draft object are in use; an edited-in-place draft keeps the caches.
        if (lastPreviewTarget == target && lastPreviewDraft == data) {
            return;
        }
        lastPreviewTarget = target;
        lastPreviewDraft = data;
        appliedPreviewValues.clear();
        appliedPreviewEquipment = null;
        previewEquipmentApplied = false;
        previewEquipmentStacks.clear();
        measuredPreviewModel = null;
        parsedPreviewModel = null;
    }

    private NpcModelSettings previewModelSettings() {
        JsonElement model = element("display.modelRenderer");
        if (parsedPreviewModel == null || !Objects.equals(measuredPreviewModel, model)) {
            // A missing or non-object model entry falls back to the default settings.
            parsedPreviewModel = model != null && model.isJsonObject()
                    ? NpcModelSettings.fromJson(model.getAsJsonObject())
                    : NpcModelSettings.defaults();
            // A deep copy is stored so that later in-place edits to the draft still show up as a
            // difference on the next comparison.
            measuredPreviewModel = model == null ? null : model.deepCopy();
        }
        return parsedPreviewModel;
    }

    private boolean previewEquipmentMatches(LivingEntity living) {
        // Only a full set of six equipment slots counts as already applied.
        if (previewEquipmentStacks.size() != 6) {
            return false;
        }
        for (Map.Entry<EquipmentSlot, ItemStack> entry : previewEquipmentStacks.entrySet()) {
            if (!ItemStack.matches(living.getItemBySlot(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private void applyPreviewValue(Object target, String setter, Object value) {
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        // The setter is skipped only when the cached value matches and the live getter also
        // returns it. If the getter is missing or throws, the cached value is taken as still
        // applied.
        if (values.containsKey(setter) && Objects.equals(values.get(setter), value)) {
            // The getter name is the setter name with its first three characters replaced by
            // "get", so the setter name must be at least three characters long.
            Method getter = findCompatibleMethod(target.getClass(), "get" + setter.substring(3), new Object[0]);
            if (getter == null) {
                return;
            }
            try {
                if (Objects.equals(getter.invoke(target), value)) {
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return;
            }
        }
        setPreviewMethod(target, setter, value);
        values.put(setter, value);
    }

    private void applyPreviewField(Object target, String name, Object value) {
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        // The "field:" prefix keeps field entries apart from setter entries that share the same
        // per-target map.
        String key = "field:" + name;
        if (values.containsKey(key) && Objects.equals(values.get(key), value)
                && Objects.equals(previewField(target, name), value)) {
            return;
        }
        setPreviewAny(target, name, value);
        values.put(key, value);
    }
}
