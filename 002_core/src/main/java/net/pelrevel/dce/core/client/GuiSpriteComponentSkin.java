/*
 * Draws themed surfaces for GUI components by routing each request to DrmUiSkinRenderer. The
 * main-surface helpers and the small wrappers pass straight through. drawComponentSurface
 * classifies a normalized component type and tries a specialised skin for buttons, text fields,
 * icon fields, item slots and detail cards before falling back to generic frame parts. Each method
 * returns the boolean it gets from the renderer.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class GuiSpriteComponentSkin {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private GuiSpriteComponentSkin() {
    }

    static boolean drawMainSurface(
            GuiGraphics graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        return DrmUiSkinRenderer.drawMainSurfaceBackground(graphics, profile, x, y, width, height, drawingFill);
    }

    /**
     * Draws only the fill of the main frame; drawMainSurfaceFrame is its counterpart, drawing only
     * the border and passing a fill of 0.
     */
    static boolean drawMainSurfaceCenter(
            GuiGraphics graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        return DrmUiSkinRenderer.drawSurfaceParts(
                graphics, profile, DrmUiSkinRenderer.FrameRole.MAIN,
                x, y, width, height, drawingFill, true, false);
    }

    static boolean drawMainSurfaceFrame(
            GuiGraphics graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height
    ) {
        return DrmUiSkinRenderer.drawSurfaceParts(
                graphics, profile, DrmUiSkinRenderer.FrameRole.MAIN,
                x, y, width, height, 0, false, true);
    }

    /**
     * Defaults to drawing both fill and frame at full texture opacity.
     */
    static boolean drawComponentSurface(
            GuiGraphics graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean buttonLike,
            boolean active
    ) {
        return drawComponentSurface(graphics, profile, type, x, y, width, height, drawingFill,
                buttonLike, active, true, true);
    }

    static boolean drawComponentSurface(
            GuiGraphics graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean buttonLike,
            boolean active,
            boolean includeFill,
            boolean includeFrame
    ) {
        // Supplies a texture alpha of 1.0, leaving opacity to drawingFill alone.
        return drawComponentSurface(graphics, profile, type, x, y, width, height, drawingFill,
                buttonLike, active, includeFill, includeFrame, 1.0F);
    }

    static boolean drawComponentSurface(
            GuiGraphics graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean buttonLike,
            boolean active,
            boolean includeFill,
            boolean includeFrame,
            float textureAlpha
    ) {
        // Null becomes "", and case and surrounding spaces are dropped, so " Item " is matched as
        // "item".
        String cleanType = normalize(type);
        // The specialised skins take one alpha that combines drawingFill with textureAlpha, while
        // the generic fallback below receives both values separately.
        float componentAlpha = UiTextureOpacity.centerAlpha(drawingFill, textureAlpha);
        // Checks run in this order, and the first specialised skin that returns true ends the
        // call; a false result falls through to the next check and finally to the generic parts.
        // Because buttons come first, "search_button" is drawn as a button even though it also
        // contains "search". buttonLike forces the button skin for any type.
        if (includeFill
                && (buttonLike || isButton(cleanType))
                && DrmUiSkinRenderer.drawButton(
                        graphics, profile, x, y, width, height, true, active, componentAlpha)) {
            return true;
        }
        // Text fields are any type containing "search" or ending in "_field", plus
        // "currency_display".
        if (includeFill
                && isTextField(cleanType)
                && DrmUiSkinRenderer.drawTextField(
                        graphics, profile, x, y, width, height, active, componentAlpha)) {
            return true;
        }
        if (includeFill
                && isIconField(cleanType)
                && DrmUiSkinRenderer.drawIconField(graphics, profile, x, y, width, height, componentAlpha)) {
            return true;
        }
        if (includeFill
                && isItemSlot(cleanType)
                && DrmUiSkinRenderer.drawItemSlot(graphics, profile, x, y, width, height, componentAlpha)) {
            return true;
        }
        // Detail panels for factions, quests and teleporter destinations share the list card skin
        // and are always drawn unselected.
        if (includeFill
                && isDetailCard(cleanType)
                && DrmUiSkinRenderer.drawListCard(
                        graphics, profile, x, y, width, height, false, active, componentAlpha)) {
            return true;
        }
        // With includeFill false every specialised skin is skipped and this path draws the frame
        // only. "dialog" uses the main frame role and every other type the inner one.
        DrmUiSkinRenderer.FrameRole role = "dialog".equals(cleanType)
                ? DrmUiSkinRenderer.FrameRole.MAIN
                : DrmUiSkinRenderer.FrameRole.INNER;
        return DrmUiSkinRenderer.drawSurfaceParts(graphics, profile, role,
                x, y, width, height, drawingFill, includeFill, includeFrame, textureAlpha);
    }

    /**
     * These wrappers call the renderer overloads that take no alpha argument.
     */
    static boolean drawTextField(
            GuiGraphics graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean active
    ) {
        return DrmUiSkinRenderer.drawTextField(graphics, profile, x, y, width, height, active);
    }

    static boolean drawListCard(
            GuiGraphics graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean selected,
            boolean hovered
    ) {
        return DrmUiSkinRenderer.drawListCard(graphics, profile, x, y, width, height, selected, hovered);
    }

    static boolean drawItemSlot(
            GuiGraphics graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height
    ) {
        return DrmUiSkinRenderer.drawItemSlot(graphics, profile, x, y, width, height);
    }

    /**
     * type must be non-null; drawComponentSurface only passes the normalized value.
     */
    private static boolean isButton(String type) {
        return "choice".equals(type)
                || type.endsWith("_button")
                || type.endsWith("_tab_button");
    }

    private static boolean isTextField(String type) {
        return type.contains("search")
                || type.endsWith("_field")
                || "currency_display".equals(type);
    }

    private static boolean isItemSlot(String type) {
        return "item".equals(type)
                || "currency_icon".equals(type)
                || "teleporter_destination_icon".equals(type);
    }

    private static boolean isIconField(String type) {
        return "faction_icon".equals(type);
    }

    private static boolean isDetailCard(String type) {
        return "faction_banner".equals(type)
                || "faction_name".equals(type)
                || "faction_status".equals(type)
                || "faction_points".equals(type)
                || "faction_next_state".equals(type)
                || "faction_state_description".equals(type)
                || "faction_description".equals(type)
                || "quest_title".equals(type)
                || "quest_description".equals(type)
                || "quest_objectives".equals(type)
                || "quest_rewards".equals(type)
                || "teleporter_destination_name".equals(type)
                || "teleporter_destination_description".equals(type);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
