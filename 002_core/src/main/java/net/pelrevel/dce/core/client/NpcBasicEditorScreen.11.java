package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.npcmodel.NpcModelDisplayPolicy;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private boolean collectingCaptions;
    private final int entityId;
    private JsonObject data;
    private JsonElement appliedPreviewEquipment;
    private boolean previewEquipmentApplied;
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks = new EnumMap<>(EquipmentSlot.class);
    private String previewAppliedTextureMode = "";
    private String previewAppliedSkinUrl = "";
    private String previewAppliedSkinPlayer = "";
    private String previewUrlSkinRequestKey = "";
    private int previewUrlSkinRetryFrames;
    private String previewPlayerSkinRequestKey = "";
    private int previewPlayerSkinRetryFrames;

    /** Clip area and projection parameters for drawing the hitbox diagram. */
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

        HitboxCanvas(int clipX, int clipY, int clipW, int clipH, int centerX, int baseY, int planeY,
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

    private void drawRectOutline(GuiGraphics graphics, int left, int top, int right, int bottom, int color,
            HitboxCanvas canvas) {
        drawSharpLine(graphics, left, top, right, top, color, canvas);
        drawSharpLine(graphics, right, top, right, bottom, color, canvas);
        drawSharpLine(graphics, right, bottom, left, bottom, color, canvas);
        drawSharpLine(graphics, left, bottom, left, top, color, canvas);
    }

    private void drawHandle(GuiGraphics graphics, int x, int y, int color, HitboxCanvas canvas) {
        // A 7x7 dark square (x-3 to x+4, right edge exclusive) with a 5x5 colored square inside
        // leaves a one-pixel border.
        drawFilledClipped(graphics, x - 3, y - 3, x + 4, y + 4, 0xFF101820, canvas);
        drawFilledClipped(graphics, x - 2, y - 2, x + 3, y + 3, color, canvas);
    }

    private void drawSharpLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color, HitboxCanvas canvas) {
        // Axis-aligned lines use a single fill. The +1 makes the far end inclusive, so (5,2) to
        // (5,7) covers rows 2 to 7, six pixels.
        if (x1 == x2) {
            drawFilledClipped(graphics, x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color, canvas);
            return;
        }
        if (y1 == y2) {
            drawFilledClipped(graphics, Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color, canvas);
            return;
        }
        // Bresenham line for diagonal edges
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Bresenham error term: each step moves x, y or both, and the loop stops exactly on (x2,
        // y2), so both endpoints are drawn.
        int err = dx - dy;
        int x = x1;
        int y = y1;
        while (true) {
            drawPixel(graphics, x, y, color, canvas);
            if (x == x2 && y == y2)
                return;
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    private void drawPixel(GuiGraphics graphics, int x, int y, int color, HitboxCanvas canvas) {
        // The clip right and bottom edges are exclusive, matching drawFilledClipped.
        if (x >= canvas.clipX && x < canvas.clipX + canvas.clipW && y >= canvas.clipY && y < canvas.clipY + canvas.clipH)
            graphics.fill(x, y, x + 1, y + 1, color);
    }

    private void drawFilledClipped(GuiGraphics graphics, int left, int top, int right, int bottom, int color,
            HitboxCanvas canvas) {
        // Edges are clamped to the canvas with right and bottom exclusive. A rectangle fully
        // outside collapses to zero size and is skipped below.
        int x1 = clamp(left, canvas.clipX, canvas.clipX + canvas.clipW);
        int y1 = clamp(top, canvas.clipY, canvas.clipY + canvas.clipH);
        int x2 = clamp(right, canvas.clipX, canvas.clipX + canvas.clipW);
        int y2 = clamp(bottom, canvas.clipY, canvas.clipY + canvas.clipH);
        if (x2 > x1 && y2 > y1)
            graphics.fill(x1, y1, x2, y2, color);
    }

    private void drawInventoryTab(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236;
        int y = 92;
        int previewX = editorWidth() - 326;
        boolean wrapHeader = wrapInventoryHeader(previewX);
        // When the header wraps, the loot row moves 42 pixels down under the EXP fields and the
        // Drops label is left out.
        int actionY = wrapHeader ? y + 42 : y;
        int lootLabelX = wrapHeader ? x : x + 540;
        int lootX = wrapHeader ? x + 120 : x + 640;
        int dropX = wrapHeader ? x + 300 : x + 830;
        int gearY = inventoryEquipmentSlotY(y);
        int invLabelY = inventoryPlayerSlotY(y);
        label(graphics, "Min EXP", x, y + 5);
        label(graphics, "Max EXP", x + 250, y + 5);
        label(graphics, "Loot mode", lootLabelX, actionY + 5);
        if (!wrapHeader)
            label(graphics, "Drops", dropX - 54, actionY + 5);
        // While collecting captions, only the label calls above run; nothing else is drawn or
        // rendered.
        if (collectingCaptions)
            return;
        graphics.drawString(
                font,
                String.format(Locale.ROOT, DochiGameEditorText.translate("dochi.npc_basic.table.configured"),
                        configuredDropCount()),
                dropX, actionY + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

        graphics.drawString(font, basicText("Equipment"), x, gearY - 28, 0x8DBBFF, false);
        drawTargetSlot(graphics, "rightHand", x, gearY);
        drawTargetSlot(graphics, "leftHand", x + 86, gearY);
        drawTargetSlot(graphics, "projectile", x + 172, gearY);
        for (int i = 0; i < 4; i++) {
            // Armor slots sit 64 pixels apart: x+300, x+364, x+428 and x+492.
            drawTargetSlot(graphics, "armor." + i, x + 300 + i * 64, gearY);
        }
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + 258, gearY - 8, 72, 0xFF313945);
        renderNpcPreview(graphics, mouseX, mouseY, partialTick);

        graphics.drawString(font, basicText("Player Inventory"), x, invLabelY - 28, 0x8DBBFF, false);
        drawPlayerInventory(graphics, x, invLabelY);
    }

    private int configuredDropCount() {
        // Only JSON objects with a non-blank "item" are counted; other entries in the drops array
        // are ignored.
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int count = 0;
        for (JsonElement element : drops) {
            if (element.isJsonObject() && !text(element.getAsJsonObject(), "item", "").isBlank())
                count++;
        }
        return count;
    }

    private void drawTargetSlot(GuiGraphics graphics, String target, int x, int y) {
        drawTargetSlot(graphics, target, x, y, true);
    }

    private void drawTargetSlot(GuiGraphics graphics, String target, int x, int y, boolean showLabel) {
        // The plain rectangle and border are drawn only when the skin renderer reports it drew
        // nothing.
        if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, x, y, 36, 36)) {
            graphics.fill(x, y, x + 36, y + 36, 0xFF141B25);
            graphics.renderOutline(x, y, 36, 36, 0xFF48515F);
        }
        ItemStack stack = stackFromJson(getStackTarget(target));
        if (!stack.isEmpty()) {
            ItemRenderUtil.renderWithCount(graphics, font, stack, x + 10, y + 10);
        }
        if (showLabel)
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(basicText(targetLabel(target))), x,
                    y + 42, 60, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void applyPreviewEquipment(LivingEntity living) {
        // Nothing is applied without an entity or editor data, or while customization is locked.
        if (living == null || data == null || editorCustomizationLocked())
            return;
        preparePreviewUpdates(living);
        JsonElement nextEquipment = element("inventory");
        // Rewrite all six slots unless the inventory JSON is unchanged since the last apply and
        // previewEquipmentMatches also agrees.
        if (previewEquipmentApplied
                && Objects.equals(appliedPreviewEquipment, nextEquipment)
                && previewEquipmentMatches(living))
            return;

        // Only hands and armor reach the entity; the "projectile" target is drawn in the tab but
        // has no slot here.
        setPreviewSlot(living, EquipmentSlot.MAINHAND, stackFromJson(getStackTarget("rightHand")));
        setPreviewSlot(living, EquipmentSlot.OFFHAND, stackFromJson(getStackTarget("leftHand")));
        setPreviewSlot(living, EquipmentSlot.HEAD, stackFromJson(getStackTarget("armor.0")));
        setPreviewSlot(living, EquipmentSlot.CHEST, stackFromJson(getStackTarget("armor.1")));
        setPreviewSlot(living, EquipmentSlot.LEGS, stackFromJson(getStackTarget("armor.2")));
        setPreviewSlot(living, EquipmentSlot.FEET, stackFromJson(getStackTarget("armor.3")));

        // deepCopy keeps the snapshot apart from later in-place edits to data; otherwise the
        // equals check above would always compare the tree with itself. It is null when there is
        // no inventory section.
        appliedPreviewEquipment = nextEquipment == null ? null : nextEquipment.deepCopy();
        previewEquipmentApplied = true;
    }

    private void setPreviewSlot(LivingEntity living, EquipmentSlot slot, ItemStack stack) {
        // A null stack becomes ItemStack.EMPTY on both sides, so previewEquipmentStacks
        // never holds null.
        living.setItemSlot(slot, stack == null ? ItemStack.EMPTY : stack);
        previewEquipmentStacks.put(slot, stack == null ? ItemStack.EMPTY : stack.copy());
    }

    private void applyPreviewDisplay(LivingEntity living) {
        if (living == null || data == null || editorCustomizationLocked())
            return;
        preparePreviewUpdates(living);
        Object display = previewField(living, "display");
        if (display == null)
            return;
        NpcModelSettings settings = previewModelSettings();
        String provider = settings.provider;
        String textureMode = activeTextureMode(settings);
        // In GeckoLib texture mode the skin settings are not applied to the preview at all.
        boolean localGeckoTexturePreview = settings.usesGeckoLib()
                && "texture".equalsIgnoreCase(textureMode);
        boolean skinAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SKIN)
                && NpcModelDisplayPolicy.appliesNpcSkin(settings)
                && !localGeckoTexturePreview;
        String skinUrl = value("display.skinUrl", "");
        String skinPlayer = value("display.skinPlayer", "").trim();
        // A change is detected against the last applied mode, and against the URL or player name
        // only for the mode that uses it. When skins are not allowed this stays false.
        boolean textureChanged = skinAllowed
                && (!textureMode.equals(previewAppliedTextureMode)
                || ("url".equals(textureMode) && !skinUrl.equals(previewAppliedSkinUrl))
                || ("player".equals(textureMode) && !skinPlayer.equals(previewAppliedSkinPlayer)));
        // Stale texture locations and both retry keys are dropped so the ready checks start a
        // fresh request for the new source.
        if (textureChanged) {
            clearPreviewTextureLocations(living);
            previewUrlSkinRequestKey = "";
            previewUrlSkinRetryFrames = 0;
            previewPlayerSkinRequestKey = "";
            previewPlayerSkinRetryFrames = 0;
        }

        applyPreviewValue(display, "setName", value("display.name", ""));
        applyPreviewValue(display, "setTitle", value("display.title", ""));
        if (skinAllowed) {
            applyPreviewField(display, "skinType", previewSkinType(textureMode));
            if ("url".equals(textureMode)) {
                applyPreviewValue(display, "setSkinUrl", skinUrl);
            } else if ("player".equals(textureMode)) {
                // The player name is pushed and loadProfile called only on a change; later reloads
                // come from the countdown in previewPlayerSkinReady. The URL and texture branches
                // reapply on every call.
                if (textureChanged) {
                    applyPreviewValue(display, "setSkinPlayer", skinPlayer);
                    loadPreviewPlayerProfile(display);
                }
            } else {
                applyPreviewValue(display, "setSkinTexture", value("display.skinTexture", ""));
            }
            // These are recorded only while skins are allowed. Re-enabling skins with the same
            // values therefore does not count as a change.
            previewAppliedTextureMode = textureMode;
            previewAppliedSkinUrl = "url".equals(textureMode) ? skinUrl : "";
            previewAppliedSkinPlayer = "player".equals(textureMode) ? skinPlayer : "";
        }
        applyPreviewValue(display, "setCapeTexture", value("display.capeTexture", ""));
        applyPreviewValue(display, "setOverlayTexture", value("display.overlayTexture", ""));
        applyPreviewValue(display, "setShowName", intValue("display.showName", 0));
        applyPreviewValue(display, "setSize", intValue("display.size", 5));
        applyPreviewValue(display, "setTint", intValue("display.tint", 0xFFFFFF));
        applyPreviewValue(display, "setBossbar", intValue("display.bossbar", 0));
        applyPreviewValue(display, "setHitboxState", intValue("display.hitboxState", 0));
        applyPreviewValue(display, "setHasLivingAnimation", boolValue("display.livingAnimation", true));
        applyPreviewValue(display, "setShowLayers", boolValue("display.showLayers", true));
        applyPreviewValue(display, "setOverlayGlowing", boolValue("display.overlayGlowing", false));
    }

    private int previewSkinType(String mode) {
        if ("url".equalsIgnoreCase(mode))
            return 2;
        if ("player".equalsIgnoreCase(mode))
            return 1;
        return 0;
    }

    private boolean previewPlayerSkinReady(LivingEntity living) {
        if (!"player".equalsIgnoreCase(activeTextureMode(previewModelSettings())))
            return true;
        String skinPlayer = value("display.skinPlayer", "").trim();
        if (skinPlayer.isBlank())
            return true;

        Object display = previewField(living, "display");
        if (display == null)
            return true;
        Object profile = previewField(display, "playerProfile");
        if (previewProfileHasTextures(profile)) {
            // Clearing the key means a later loss of textures triggers a request on the very next
            // call instead of waiting out an old countdown.
            previewPlayerSkinRequestKey = "";
            return true;
        }

        // Reload when the requested player changes or the countdown runs out. The decrement only
        // happens when the key matches, and the check reads the value before it drops, so after a
        // request sets 20 the next 20 calls pass it (20 down to 1) and the 21st reloads.
        if (!skinPlayer.equals(previewPlayerSkinRequestKey) || previewPlayerSkinRetryFrames-- <= 0) {
            previewPlayerSkinRequestKey = skinPlayer;
            previewPlayerSkinRetryFrames = 20;
            clearPreviewTextureLocations(living);
            loadPreviewPlayerProfile(display);
        }
        return false;
    }

    private void loadPreviewPlayerProfile(Object display) {
        setPreviewMethod(display, "loadProfile");
    }

    private boolean previewProfileHasTextures(Object profile) {
        // Any missing method or reflective failure reads as "no textures", which keeps the player
        // countdown retrying.
        if (profile == null)
            return false;
        try {
            Method getProperties = findCompatibleMethod(profile.getClass(), "getProperties");
            if (getProperties == null)
                return false;
            Object properties = getProperties.invoke(profile);
            Method containsKey = findCompatibleMethod(properties == null ? null : properties.getClass(),
                    "containsKey", "textures");
            return containsKey != null && Boolean.TRUE.equals(containsKey.invoke(properties, "textures"));
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean previewUrlSkinReady(LivingEntity living) {
        if (!"url".equalsIgnoreCase(activeTextureMode(previewModelSettings())))
            return true;
        String skinUrl = value("display.skinUrl", "").trim();
        if (skinUrl.isBlank() || (!skinUrl.startsWith("http://") && !skinUrl.startsWith("https://")))
            return true;

        // fix64 is true only for the CustomNpc entity class when modelData.getEntity(living)
        // returns null. It selects both the location and the cache file.
        boolean fix64 = previewUrlSkinFix64(living);
        ResourceLocation location = customNpcUrlResourceLocation(skinUrl, fix64);
        // A null location means the downloader could not be reached. That counts as ready, so the
        // preview is never held back waiting on it.
        if (location == null || previewTextureRegistered(location)) {
            previewUrlSkinRequestKey = "";
            return true;
        }

        String requestKey = skinUrl + "|" + fix64;
        if (!requestKey.equals(previewUrlSkinRequestKey) || previewUrlSkinRetryFrames-- <= 0) {
            previewUrlSkinRequestKey = requestKey;
            previewUrlSkinRetryFrames = 20;
            requestCustomNpcUrlSkin(skinUrl, location, fix64);
        }
        return false;
    }

    private boolean previewUrlSkinFix64(LivingEntity living) {
        // Only the CustomNpc entity class can need the fix64 variant; every other entity uses
        // false.
        if (living == null || !"noppes.npcs.entity.EntityCustomNpc".equals(living.getClass().getName()))
            return false;
        Object modelData = previewField(living, "modelData");
        Method method = findCompatibleMethod(modelData == null ? null : modelData.getClass(), "getEntity", living);
        if (method == null)
            return false;
        try {
            return method.invoke(modelData, living) == null;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private ResourceLocation customNpcUrlResourceLocation(String skinUrl, boolean fix64) {
        try {
            Class<?> downloader = Class.forName("noppes.npcs.shared.client.util.ResourceDownloader");
            Method method = downloader.getMethod("getUrlResourceLocation", String.class, boolean.class);
            Object value = method.invoke(null, skinUrl, fix64);
            return value instanceof ResourceLocation location ? location : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private boolean previewTextureRegistered(ResourceLocation location) {
        Minecraft minecraft = Minecraft.getInstance();
        // The URL skin counts as loaded once getTexture returns a non-null entry for its
        // location.
        return minecraft != null && location != null
                && minecraft.getTextureManager().getTexture(location, null) != null;
    }

    private void requestCustomNpcUrlSkin(String skinUrl, ResourceLocation location, boolean fix64) {
        try {
            Class<?> downloader = Class.forName("noppes.npcs.shared.client.util.ResourceDownloader");
            Method fileMethod = downloader.getMethod("getUrlFile", String.class, boolean.class);
            Object cacheFile = fileMethod.invoke(null, skinUrl, fix64);
            if (!(cacheFile instanceof File file))
                return;
            Class<?> imageDownloadAlt = Class.forName("noppes.npcs.shared.client.util.ImageDownloadAlt");
            Constructor<?> constructor = imageDownloadAlt.getConstructor(File.class, String.class, ResourceLocation.class,
                    ResourceLocation.class, boolean.class, Runnable.class);
            // The default player skin is passed alongside the target location; the completion
            // callback does nothing.
            Object download = constructor.newInstance(file, skinUrl, location, defaultPlayerSkinLocation(), fix64,
                    (Runnable) () -> {
                    });
            Method loadMethod = downloader.getMethod("load", imageDownloadAlt);
            loadMethod.invoke(null, download);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Optional dependency missing or request failed; the preview simply retries later.
        }
    }

    private ResourceLocation defaultPlayerSkinLocation() {
        return DefaultPlayerSkin.getDefaultTexture();
    }

    private void clearPreviewTextureLocations(LivingEntity living) {
        setPreviewAny(living, "textureLocation", null);
        setPreviewAny(living, "textureGlowLocation", null);
        setPreviewAny(living, "textureCloakLocation", null);
    }

    private Object previewField(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank())
            return null;
        try {
            Field field = NpcPreviewReflection.field(target.getClass(), fieldName);
            return field == null ? null : field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private void setPreviewAny(Object target, String fieldName, Object value) {
        if (target == null)
            return;
        Class<?> type = target.getClass();
        // getDeclaredField sees only the exact class, so this walks up the superclasses and sets
        // the first field that accepts the value. A failed set, such as null into a primitive
        // field, moves on to a same-named field higher up. If none accepts it, nothing is set.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, coerceValue(field.getType(), value));
                return;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                type = type.getSuperclass();
            }
        }
    }

    private void setPreviewMethod(Object target, String methodName, Object... args) {
        if (target == null || methodName == null || methodName.isBlank())
            return;
        Method method = findCompatibleMethod(target.getClass(), methodName, args);
        if (method == null)
            return;
        try {
            method.invoke(target, coerceArguments(method.getParameterTypes(), args));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private Method findCompatibleMethod(Class<?> type, String methodName, Object... args) {
        return NpcPreviewReflection.compatible(type, methodName, args, this::parametersMatch);
    }

    private boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            if (args[i] == null)
                continue;
            Class<?> expected = wrap(parameterTypes[i]);
            // A null argument matches any parameter. A Number matches any numeric or Boolean
            // parameter, and any argument matches a String parameter, because coerceValue converts
            // it afterwards.
            if (!expected.isInstance(args[i]) && !(args[i] instanceof Number && Number.class.isAssignableFrom(expected))
                    && !(expected == Boolean.class && args[i] instanceof Number) && expected != String.class
                    && !expected.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private Object[] coerceArguments(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = coerceValue(parameterTypes[i], args[i]);
        }
        return converted;
    }

    /**
     * Null stays null. Numbers narrow to the target width (300 as Byte gives 44), and a nonzero
     * number becomes true. Anything becomes a String via String.valueOf, and a String becomes a
     * Boolean only for "true" in any case. Anything else is returned unchanged.
     */
    private Object coerceValue(Class<?> targetType, Object value) {
        if (value == null)
            return null;
        Class<?> expected = wrap(targetType);
        if (expected.isInstance(value))
            return value;
        if (value instanceof Number number) {
            if (expected == Byte.class)
                return number.byteValue();
            if (expected == Short.class)
                return number.shortValue();
            if (expected == Integer.class)
                return number.intValue();
            if (expected == Long.class)
                return number.longValue();
            if (expected == Float.class)
                return number.floatValue();
            if (expected == Double.class)
                return number.doubleValue();
            if (expected == Boolean.class)
                return number.intValue() != 0;
        }
        if (expected == String.class)
            return String.valueOf(value);
        if (expected == Boolean.class && value instanceof String text)
            return Boolean.parseBoolean(text);
        return value;
    }

    private Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == Integer.TYPE)
            return Integer.class;
        if (type == Boolean.TYPE)
            return Boolean.class;
        if (type == Float.TYPE)
            return Float.class;
        if (type == Double.TYPE)
            return Double.class;
        if (type == Long.TYPE)
            return Long.class;
        if (type == Short.TYPE)
            return Short.class;
        if (type == Byte.TYPE)
            return Byte.class;
        if (type == Character.TYPE)
            return Character.class;
        return type;
    }

    private Entity clientEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns null when there is no client world or the lookup throws, so callers must handle
        // a missing entity.
        if (minecraft == null || minecraft.level == null)
            return null;
        try {
            return minecraft.level.getEntity(entityId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
