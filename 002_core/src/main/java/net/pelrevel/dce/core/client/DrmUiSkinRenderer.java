/*
 * Draws the editor's themed widgets, such as panels, frames, dividers, buttons, text fields, list
 * cards, switches, scrollbars, slots, checkboxes and toolbar buttons, either as quads cut from a
 * texture atlas or as flat color fills and outlines. The public entry points come in three
 * flavors. "Client" methods read the current style from ClientUiStyleSettings. Style-taking
 * methods choose the textured or drawing path from UiRenderStyle.texture(). Profile-taking methods
 * run through withRenderProfile, which binds an atlas and an optional sprite policy to
 * thread-local state only for the length of the call. Every textured path ends in atlasBuffer,
 * then addAtlasQuad and addTexturedQuad, which write position-texture-color quads into a
 * RenderType cached per atlas. Most boolean draw methods return true when the textured path ran,
 * so a false result lets the caller draw its own fallback.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.layout.SpriteRenderPolicy;
import net.pelrevel.dce.core.layout.SpriteTiling;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import net.minecraft.client.renderer.RenderType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Quaternionf;

/**
 * Holds only static members. The per-thread state is ACTIVE_ATLAS and ACTIVE_SPRITE_POLICY, and
 * the shared cache state is the two maps plus atlasResourceManager, which clearSpriteSheetCache
 * resets together.
 */
@Environment(EnvType.CLIENT)
public final class DrmUiSkinRenderer {
    // 선택한 atlas variant를 찾지 못할 때 쓰는 기본 atlas
    public static final ResourceLocation DEFAULT_ATLAS = ResourceLocation.fromNamespaceAndPath(
            "cobble_npc_core",
            "textures/gui/drm_ui_1.png");

    private static final int MAIN_CORNER_SIZE = 13; // 메인 프레임 모서리 크기(네이티브 픽셀)
    private static final int MAIN_EDGE_SIZE = 3; // 메인 프레임 변 두께(네이티브 픽셀)
    private static final float MAIN_FRAME_RENDER_SCALE = 2.0F; // 네이티브 프레임 단위 계산의 기준 배율
    /**
     * Width in atlas pixels of each end cap of a button sprite. It is passed as the source cap to
     * the three-slice path and to contiguousNineSlice for the nine-slice path.
     */
    private static final int BUTTON_CAP = 8;
    /**
     * Buttons at or below this height are drawn with the horizontal three-slice when no sprite
     * policy is active. Taller buttons, and every button drawn under a policy, take the nine-slice
     * path instead.
     */
    private static final int BUTTON_NATIVE_HEIGHT = 18;
    /**
     * This and the following native sizes are the fixed squares their widgets are drawn at,
     * centered in the requested area. Each of those widgets returns false for an area smaller than
     * its size. drawScaledItemSlot is the exception: it checks against the slot size but then
     * stretches the sprite to the full area.
     */
    private static final int ARROW_NATIVE_SIZE = 16;
    private static final int LOCK_NATIVE_SIZE = 20;
    private static final int ITEM_SLOT_NATIVE_SIZE = 18;
    private static final int CHECKBOX_NATIVE_SIZE = 12;
    private static final int ROW_CLOSE_NATIVE_SIZE = 17;
    private static final int TOOLBAR_ICON_NATIVE_SIZE = 18;
    /**
     * The atlas bound for the current thread by withAtlas or withRenderProfile. When it is unset,
     * atlasBuffer uses the selected variant. Scoped callers restore the previous value afterwards,
     * so nested scopes unwind to the outer atlas.
     */
    private static final ThreadLocal<net.minecraft.resources.ResourceLocation> ACTIVE_ATLAS = new ThreadLocal<>();
    /**
     * When non-null, this switches several paths to authored scaling. canDrawTexturePanel then
     * only needs a positive size, drawButton skips its three-slice path, nine-slices go through
     * addAuthoredNineSlice, and the main frame scale comes from authoredMainScale instead of the
     * GUI scale.
     */
    private static final ThreadLocal<SpriteRenderPolicy> ACTIVE_SPRITE_POLICY = new ThreadLocal<>();
    /**
     * Holds one RenderType per atlas location, built lazily by createAtlasRenderType. Because the
     * map is keyed by location, drawing from a different atlas also switches the bound texture.
     * clearSpriteSheetCache empties it.
     */
    private static final Map<net.minecraft.resources.ResourceLocation, RenderType> ATLAS_RENDER_TYPES = new ConcurrentHashMap<>();
    /**
     * Caches the resource lookup result for each atlas, negative results included, so a missing
     * atlas is not looked up again every frame. The entries are only valid for the resource
     * manager stored in atlasResourceManager.
     */
    private static final Map<net.minecraft.resources.ResourceLocation, Boolean> ATLAS_AVAILABILITY = new ConcurrentHashMap<>();
    /**
     * The resource manager the availability cache was filled against, compared by identity in
     * availableAtlas. It is volatile so that the first check, which runs outside the lock, sees a
     * value written under the lock by another thread.
     */
    private static volatile Object atlasResourceManager;

    private DrmUiSkinRenderer() {
    }
    /**
     * MAIN selects the corner-and-edge frame built from the MAIN_* sprites, whose thickness
     * depends on GUI scale. INNER selects the INNER_PANEL nine-slice. Wherever a role is
     * normalized, a null role is treated as INNER.
     */
    @Environment(EnvType.CLIENT)
    public enum FrameRole {
        MAIN,
        INNER
    }

    // 구현은 DrmUiSounds로 위임
    public static void playClientButtonClick(net.minecraft.client.sounds.SoundManager sounds) {
        DrmUiSounds.playButtonClick(sounds);
    }

    /**
     * UP and DOWN share the up-arrow sprites, with DOWN drawn flipped vertically. RIGHT and LEFT
     * share the right-arrow sprites, with LEFT flipped horizontally.
     */
    @Environment(EnvType.CLIENT)
    public enum ArrowDirection {
        UP,
        RIGHT,
	DOWN,
	LEFT
    }

    /**
     * In texture mode, BACK and FORWARD are drawn as arrow buttons and every other value maps to a
     * normal and an active atlas sprite. In drawing mode each value becomes either a hand-drawn
     * filled glyph or a text symbol.
     */
    @Environment(EnvType.CLIENT)
    public enum ToolbarIcon {
        BACK,
        FORWARD,
	EDITORS,
	CREATE_NEW,
	LOAD,
	SAVE,
	SAVE_AS,
	RESET,
	CLONE,
	DELETE,
	APPLY_UI,
	HELP
    }

    
    /**
     * Matches the trimmed label as a whole against ASCII and arrow characters. For example, " ▲ "
     * becomes UP and "V" becomes DOWN. A null label becomes the empty string and, like any
     * unmatched text such as "<<", yields null.
     */
    public static ArrowDirection arrowDirection(final String label) {
        final String clean = label == null ? "" : label.trim();
        return switch (clean) {
            case "^", "▲", "↑" -> ArrowDirection.UP;
            case ">", "→" -> ArrowDirection.RIGHT;
            case "v", "V", "▼", "↓" -> ArrowDirection.DOWN;
            case "<", "◀", "←" -> ArrowDirection.LEFT;
            default -> null;
        };
    }
    
    /**
     * Same as drawClientInnerPanel: the INNER role with the current client style.
     */
    public static void drawClientPanel(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill,
	    final int drawingBorder
    ) {
        drawClientInnerPanel(graphics, x, y, width, height, drawingFill, drawingBorder);
    }
    
    /**
     * Uses the MAIN role. Without a sprite policy the textured frame needs at least 26 by 26,
     * twice the corner size; anything smaller gets the flat fill and outline.
     */
    public static void drawClientMainPanel(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill,
	    final int drawingBorder
	    ) {
        drawPanel(graphics, ClientUiStyleSettings.current(), FrameRole.MAIN, x, y, width, height, drawingFill, drawingBorder);
    }
    
    /**
     * Makes the same choice as drawPanel with the MAIN role, but reads the client style itself.
     * When textured, the fill and border colors are turned by UiTextureOpacity into the center and
     * frame alpha values. Otherwise they are drawn directly as a fill and a one-pixel outline.
     */
    public static void drawClientFlyoutPanel(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill,
	    final int drawingBorder
	    ) {
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        final UiRenderStyle style = ClientUiStyleSettings.current();
        if (style != null && style.texture() && canDrawTexturePanel(FrameRole.MAIN, width, height)) {
            drawTexturePanel(graphics, FrameRole.MAIN, x, y, width, height,
                    UiTextureOpacity.centerAlpha(drawingFill, 1.0F),
                    UiTextureOpacity.frameAlpha(drawingBorder, 1.0F));
            return;
        }
        graphics.fill(x, y, x + width, y + height, drawingFill);
        graphics.renderOutline(x, y, width, height, drawingBorder);
    }
    
    /**
     * Draws only the frame, with no center, using the current client style.
     */
    public static void drawClientMainFrame(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingBorder
	    ) {
        drawMainFrame(graphics, ClientUiStyleSettings.current(), x, y, width, height, drawingBorder);
    }
    
    /**
     * Textured mode emits only the MAIN frame quads, since includeCenter is false, with alpha
     * derived from the border color. The fallback, which also covers areas below 26 by 26 without
     * a policy, draws only a one-pixel outline and no fill.
     */
    public static void drawMainFrame(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingBorder
	    ) {
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        if (style != null && style.texture() && canDrawTexturePanel(FrameRole.MAIN, width, height)) {
            drawMainTextureQuads(
                    graphics,
		    x,
		    y,
		    width,
		    height,
		    false,
		    1.0F,
		    1.0F,
		    1.0F,
                    UiTextureOpacity.frameAlpha(drawingBorder, 1.0F)
            );
            return;
        }
        graphics.renderOutline(x, y, width, height, drawingBorder);
    }
    
    /**
     * Draws a panel with the INNER role: the INNER_PANEL nine-slice, or a fill plus outline.
     */
    public static void drawClientInnerPanel(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill,
	    final int drawingBorder
	    ) {
        drawPanel(graphics, ClientUiStyleSettings.current(), FrameRole.INNER, x, y, width, height, drawingFill, drawingBorder);
    }
    
    /**
     * Defaults to the INNER role.
     */
    public static void drawPanel(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill,
	    final int drawingBorder
	    ) {
        drawPanel(graphics, style, FrameRole.INNER, x, y, width, height, drawingFill, drawingBorder);
    }


    /**
     * Runs inside withRenderProfile. A sprite profile with an available atlas forces TEXTURE style
     * with that atlas bound. Any other profile, or a null one, draws in DRAWING style with a flat
     * fill.
     */
    public static void drawPanel(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final int drawingBorder
    ) {
        withRenderProfileVoid(
                profile,
                style -> drawPanel(graphics, style, x, y, width, height, drawingFill, drawingBorder)
        );
    }

    /**
     * Draws with the MAIN role and the given style.
     */
    public static void drawMainPanel(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill,
	    final int drawingBorder
	    ) {
        drawPanel(graphics, style, FrameRole.MAIN, x, y, width, height, drawingFill, drawingBorder);
    }


    /**
     * Profile form of drawMainPanel. The atlas and policy are bound only while the nested draw
     * runs.
     */
    public static void drawMainPanel(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final int drawingBorder
    ) {
        withRenderProfileVoid(
                profile,
                style -> drawMainPanel(graphics, style, x, y, width, height, drawingFill, drawingBorder)
        );
    }

    /**
     * The shared panel routine. Null graphics or a non-positive size draws nothing, and a null
     * role falls back to INNER. The textured path draws the center and then the frame, so the
     * frame lies on top. Center alpha comes from the fill color and frame alpha from the border
     * color.
     */
    public static void drawPanel(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final FrameRole role,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill,
	    final int drawingBorder
	    ) {
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        final FrameRole safeRole = role == null ? FrameRole.INNER : role;
        if (style != null && style.texture() && canDrawTexturePanel(safeRole, width, height)) {
            drawTexturePanel(
                    graphics,
		    safeRole,
		    x,
		    y,
		    width,
		    height,
                    UiTextureOpacity.centerAlpha(drawingFill, 1.0F),
                    UiTextureOpacity.frameAlpha(drawingBorder, 1.0F)
            );
            return;
        }
        graphics.fill(x, y, x + width, y + height, drawingFill);
        graphics.renderOutline(x, y, width, height, drawingBorder);
    }

    /**
     * Draws at full texture alpha with the INNER role. The return value reports whether the
     * textured path ran.
     */
    public static boolean drawSurfaceBackground(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int drawingFill
	    ) {
        return drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill, 1.0F);
    }

    /**
     * Profile form. Inside withRenderProfile the style is TEXTURE only when the profile is a
     * sprite profile whose atlas resolves.
     */
    public static boolean drawSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill
    ) {
        return withRenderProfile(
                profile,
                style -> drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill)
        );
    }

    /**
     * Delegates with the INNER role, forwarding textureAlpha unchanged.
     */
    public static boolean drawSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderStyle style,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final float textureAlpha
    ) {
        return drawSurfaceBackground(
                graphics,
                style,
                FrameRole.INNER,
                x,
                y,
                width,
                height,
                drawingFill,
                textureAlpha
        );
    }

    /**
     * Profile form with an explicit texture alpha.
     */
    public static boolean drawSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill, textureAlpha)
        );
    }

    /**
     * Draws the MAIN-role surface at full alpha. Without a policy the textured path needs at least
     * 26 by 26.
     */
    public static boolean drawMainSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderStyle style,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill
    ) {
        return drawSurfaceBackground(
                graphics,
                style,
                FrameRole.MAIN,
                x,
                y,
                width,
                height,
                drawingFill,
                1.0F
        );
    }

    /**
     * Profile form of the full-alpha MAIN surface.
     */
    public static boolean drawMainSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill
    ) {
        return withRenderProfile(
                profile,
                style -> drawMainSurfaceBackground(graphics, style, x, y, width, height, drawingFill)
        );
    }

    /**
     * Draws the requested surface parts at full texture alpha.
     */
    public static boolean drawSurfaceParts(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final FrameRole role,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
	    final boolean includeCenter,
	    final boolean includeFrame
	    ) {
        return drawSurfaceParts(
                graphics,
                profile,
		role,
		x,
		y,
		width,
		height,
		drawingFill,
		includeCenter,
                includeFrame,
                1.0F
        );
    }

    /**
     * Lets a caller draw the center and the frame in separate passes, for example the center, then
     * its own content, then the frame on top.
     */
    public static boolean drawSurfaceParts(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final FrameRole role,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final boolean includeCenter,
            final boolean includeFrame,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawSurfaceParts(
                        graphics,
			style,
			role,
			x,
			y,
			width,
			height,
			drawingFill,
			includeCenter,
                        includeFrame,
                        textureAlpha
                )
        );
    }

    /**
     * On the fallback path only the center is filled, and only when includeCenter is set; no
     * outline is ever drawn here. It returns false so the caller can draw its own frame. On the
     * textured path the center alpha comes from the fill color and the clamped alpha, while the
     * frame uses the clamped alpha alone.
     */
    private static boolean drawSurfaceParts(
            final GuiGraphics graphics,
            final UiRenderStyle style,
            final FrameRole role,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final boolean includeCenter,
            final boolean includeFrame,
            final float textureAlpha
    ) {
        if (graphics == null || width <= 0 || height <= 0) {
            return false;
        }
        final FrameRole safeRole = role == null ? FrameRole.INNER : role;
        if (style == null || !style.texture() || !canDrawTexturePanel(safeRole, width, height)) {
            if (includeCenter) {
                graphics.fill(
                        x,
                        y,
                        x + width,
                        y + height,
                        UiTextureOpacity.multiplyAlpha(drawingFill, textureAlpha)
                );
            }
            return false;
        }
        // A texture alpha of 1.5 is clamped to 1.0, and -0.2 to 0.0, before it reaches the quads.
        final float cleanAlpha = clampAlpha(textureAlpha);
        if (includeCenter) {
            drawTextureCenter(
                    graphics,
                    safeRole,
                    x,
                    y,
                    width,
                    height,
                    1.0F,
                    1.0F,
                    1.0F,
                    UiTextureOpacity.centerAlpha(drawingFill, cleanAlpha)
            );
        }
        if (includeFrame) {
            drawTextureFrame(
                    graphics,
                    safeRole,
                    x,
                    y,
                    width,
                    height,
                    1.0F,
                    1.0F,
                    1.0F,
                    cleanAlpha
            );
        }
        return true;
    }

    /**
     * Draws the MAIN-role surface with an explicit texture alpha.
     */
    public static boolean drawMainSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderStyle style,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final float textureAlpha
    ) {
        return drawSurfaceBackground(
                graphics,
                style,
                FrameRole.MAIN,
                x,
                y,
                width,
                height,
                drawingFill,
                textureAlpha
        );
    }

    /**
     * Profile form of the MAIN surface with an explicit alpha.
     */
    public static boolean drawMainSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawMainSurfaceBackground(graphics, style, x, y, width, height, drawingFill, textureAlpha)
        );
    }

    /**
     * The textured path draws the center and then the frame and returns true. The fallback fills
     * the area with no outline, multiplying the fill color's alpha by the unclamped textureAlpha,
     * and returns false.
     */
    private static boolean drawSurfaceBackground(
            final GuiGraphics graphics,
            final UiRenderStyle style,
            final FrameRole role,
            final int x,
            final int y,
            final int width,
            final int height,
            final int drawingFill,
            final float textureAlpha
    ) {
        if (graphics == null || width <= 0 || height <= 0) {
            return false;
        }
        final FrameRole safeRole = role == null ? FrameRole.INNER : role;
        if (style != null && style.texture() && canDrawTexturePanel(safeRole, width, height)) {
            final float cleanAlpha = clampAlpha(textureAlpha);
            drawTexturePanel(
                    graphics,
                    safeRole,
                    x,
                    y,
                    width,
                    height,
                    UiTextureOpacity.centerAlpha(drawingFill, cleanAlpha),
                    cleanAlpha
            );
            return true;
        }
        graphics.fill(
                x,
                y,
                x + width,
                y + height,
                UiTextureOpacity.multiplyAlpha(drawingFill, textureAlpha)
        );
        return false;
    }
    
    /**
     * Draws a horizontal divider using the current client style.
     */
    public static void drawClientDivider(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int drawingColor
	    ) {
        drawDivider(graphics, ClientUiStyleSettings.current(), x, y, width, drawingColor);
    }
    
    /**
     * Draws a vertical divider using the current client style.
     */
    public static void drawClientVerticalDivider(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int height,
	    final int drawingColor
	    ) {
        drawVerticalDivider(graphics, ClientUiStyleSettings.current(), x, y, height, drawingColor);
    }
    
    /**
     * Always passes the DRAWING style, so this divider is a one-pixel flat line whatever the
     * client texture setting is.
     */
    public static void drawClientColumnDivider(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int height,
	    final int drawingColor
	    ) {
        drawVerticalDivider(graphics, UiRenderStyle.DRAWING, x, y, height, drawingColor);
    }
    
    /**
     * Stretches the DIVIDER sprite over a one-pixel-tall strip of the given width. When texturing
     * is off, it fills that strip with drawingColor.
     */
    public static void drawDivider(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int drawingColor
	    ) {
        if (graphics == null || width <= 0) {
            return;
        }
        if (!textureEnabled(graphics, style, width, 1)) {
            graphics.fill(x, y, x + width, y + 1, drawingColor);
            return;
        }
        blit(graphics, x, y, width, 1, DrmUiAtlasLayout.DIVIDER);
    }


    /**
     * Profile form of drawDivider.
     */
    public static void drawDivider(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int drawingColor
    ) {
        withRenderProfileVoid(
                profile,
                style -> drawDivider(graphics, style, x, y, width, drawingColor)
        );
    }

    /**
     * Reuses the same DIVIDER sprite through ROTATE_90, so the sprite's horizontal run lies down a
     * quad one pixel wide.
     */
    public static void drawVerticalDivider(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int height,
	    final int drawingColor
	    ) {
        if (graphics == null || height <= 0) {
            return;
        }
        if (!textureEnabled(graphics, style, 1, height)) {
            graphics.fill(x, y, x + 1, y + height, drawingColor);
            return;
        }
        drawAtlasQuad(graphics, x, y, 1, height, DrmUiAtlasLayout.DIVIDER, AtlasTransform.ROTATE_90);
    }


    /**
     * Profile form of drawVerticalDivider.
     */
    public static void drawVerticalDivider(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int height,
            final int drawingColor
    ) {
        withRenderProfileVoid(
                profile,
                style -> drawVerticalDivider(graphics, style, x, y, height, drawingColor)
        );
    }
    
    /**
     * Draws a button with the current client style and returns whether an atlas button was drawn.
     */
    public static boolean drawClientButton(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean enabled,
	    final boolean active
	    ) {
        return drawButton(graphics, ClientUiStyleSettings.current(), x, y, width, height, enabled, active);
    }
    
    /**
     * Falls back to the vanilla button sprites when the textured button was not drawn, so a
     * control always appears.
     */
    public static void drawClientControl(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean enabled,
	    final boolean active
	    ) {
        if (!drawClientButton(graphics, x, y, width, height, enabled, active)) {
            drawVanillaControl(graphics, x, y, width, height, enabled, active);
        }
    }
    
    /**
     * Disabled takes priority over active. For example, enabled false with active true still picks
     * the disabled sprite.
     */
    public static void drawVanillaControl(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean enabled,
	    final boolean active
	    ) {
        final ResourceLocation sprite = !enabled
                ? ResourceLocation.withDefaultNamespace("widget/button_disabled")
                : active ? ResourceLocation.withDefaultNamespace("widget/button_highlighted")
                : ResourceLocation.withDefaultNamespace("widget/button");
        graphics.blitSprite(sprite, x, y, width, height);
    }
    
    /**
     * Tries the textured list card first. The fallback is a vanilla button that is always enabled
     * and highlighted when the row is selected or hovered.
     */
    public static void drawClientRow(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean selected,
	    final boolean hovered
	    ) {
        if (!drawClientListCard(graphics, x, y, width, height, selected, hovered)) {
            drawVanillaControl(graphics, x, y, width, height, true, selected || hovered);
        }
    }

    /**
     * The textured checkbox needs a size of at least 12. Smaller sizes, and drawing mode, use the
     * vanilla checkbox sprite stretched to the full square.
     */
    public static void drawClientCheck(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int size,
	    final boolean checked
	    ) {
        if (!drawClientCheckbox(graphics, x, y, size, size, checked)) {
            graphics.blitSprite(
                    ResourceLocation.withDefaultNamespace(checked ? "widget/checkbox_selected" : "widget/checkbox"),
		    x,
		    y,
		    size,
		    size
	    );
        }
    }

    /**
     * Draws a vertical scrollbar, or a horizontal one by rotating the pose. Here start and length
     * run along the bar, and side and thickness run across it.
     */
    public static void drawClientScrollTrack(
            final GuiGraphics graphics,
	    final boolean horizontal,
	    final int start,
	    final int side,
	    final int length,
	    final int thickness,
	    final int thumbStart,
	    final int thumbLength,
	    final boolean active
	    ) {
        graphics.pose().pushPose();
        try {
            // In the vertical case the bar's left edge is the side coordinate.
            int x = side;
	    if (horizontal) {
                // This maps local (0, start) to screen (start, side + thickness). Local x from 0
                // to thickness becomes screen y from side + thickness down to side, so the bar
                // covers screen x from start to start + length and screen y from side to side +
                // thickness.
                graphics.pose().translate(0.0F, side + thickness, 0.0F);
		graphics.pose().mulPose(new Quaternionf().rotateZ(-(float) Math.PI / 2.0F));
		x = 0;
	    }
            if (!drawClientScrollbar(
		    graphics,
		    x,
		    start,
		    thickness,
		    length,
		    thumbStart,
		    thumbLength,
		    false,
		    active
	    )) {
                // The fallback draws the track as a disabled vanilla button and the thumb as an
                // enabled one, highlighted when active, inside the same rotated pose.
                drawVanillaControl(graphics, x, start, thickness, length, false, false);
		drawVanillaControl(graphics, x, thumbStart, thickness, thumbLength, true, active);
	    }
	} finally {
            // Popping inside finally keeps the pose stack balanced even if drawing throws.
            graphics.pose().popPose();
        }
    }
    
    /**
     * Draws the button at full texture alpha.
     */
    public static boolean drawButton(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean enabled,
	    final boolean active
	    ) {
        return drawButton(graphics, style, x, y, width, height, enabled, active, 1.0F);
    }

    /**
     * The sprite choice is disabled, then active, then default, so an active but disabled button
     * still looks disabled.
     */
    public static boolean drawButton(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean enabled,
	    final boolean active,
	    final float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height)) {
            return false;
        }
        final DrmUiAtlasLayout.Sprite sprite = !enabled
                ? DrmUiAtlasLayout.BUTTON_DISABLED
                : active ? DrmUiAtlasLayout.BUTTON_ACTIVE : DrmUiAtlasLayout.BUTTON_DEFAULT;
        // Without a policy and at heights of 18 or less, the button is drawn as a three-slice at
        // its own height. For example, height 14 gives a 14-tall three-slice at y.
        if (ACTIVE_SPRITE_POLICY.get() == null && height <= BUTTON_NATIVE_HEIGHT) {
            final int renderHeight = Math.min(height, BUTTON_NATIVE_HEIGHT);
            final int renderY = y + Math.max(0, (height - renderHeight) / 2);
            drawThreeSliceHorizontal(
                    graphics,
                    x,
                    renderY,
                    width,
                    renderHeight,
                    sprite,
                    BUTTON_CAP,
                    clampAlpha(textureAlpha)
            );
            return true;
        }
        // Buttons taller than 18, or any button drawn under a sprite policy, use a nine-slice
        // built from the same sprite. EXACT sampling is used here instead of GUIDED.
        final DrmUiAtlasLayout.NineSlice slices = DrmUiAtlasLayout.contiguousNineSlice(
                sprite.x(),
                sprite.y(),
		sprite.width(),
		sprite.height(),
		BUTTON_CAP,
		4
	    );
	    addNineSliceQuads(
                atlasBuffer(graphics),
		graphics.pose().last().pose(),
		x,
		y,
		width,
		height,
		slices,
		true,
		1.0F,
		1.0F,
		1.0F,
                clampAlpha(textureAlpha),
                AtlasSampling.EXACT
        );
        return true;
    }

    /**
     * Profile form of drawButton at full alpha.
     */
    public static boolean drawButton(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean enabled,
            final boolean active
    ) {
        return withRenderProfile(
                profile,
                style -> drawButton(graphics, style, x, y, width, height, enabled, active)
        );
    }

    /**
     * Profile form of drawButton with an explicit texture alpha.
     */
    public static boolean drawButton(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean enabled,
            final boolean active,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawButton(graphics, style, x, y, width, height, enabled, active, textureAlpha)
        );
    }

    /**
     * Draws a text field with the current client style. It returns false, drawing nothing, for
     * areas under 8 by 8.
     */
    public static boolean drawClientTextField(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean active
	    ) {
        return drawTextField(graphics, ClientUiStyleSettings.current(), x, y, width, height, active);
    }

    /**
     * Uses the same three button sprites as drawButton, but always as a nine-slice, even for
     * heights of 18 or less.
     */
    public static boolean drawChoiceButton(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean enabled,
            final boolean active,
            final float textureAlpha
    ) {
        return withRenderProfile(profile, style -> {
            if (!textureEnabled(graphics, style, width, height)) {
                return false;
            }
            final DrmUiAtlasLayout.Sprite sprite = !enabled
                    ? DrmUiAtlasLayout.BUTTON_DISABLED
                    : active ? DrmUiAtlasLayout.BUTTON_ACTIVE : DrmUiAtlasLayout.BUTTON_DEFAULT;
            final DrmUiAtlasLayout.NineSlice slices = DrmUiAtlasLayout.contiguousNineSlice(
                    sprite.x(),
                    sprite.y(),
                    sprite.width(),
                    sprite.height(),
                    BUTTON_CAP,
                    4
            );
            addNineSliceQuads(
                    atlasBuffer(graphics),
                    graphics.pose().last().pose(),
                    x,
                    y,
                    width,
                    height,
                    slices,
                    true,
                    1.0F,
                    1.0F,
                    1.0F,
                    clampAlpha(textureAlpha),
                    AtlasSampling.EXACT
            );
            return true;
        });
    }

    /**
     * Draws a text field at full texture alpha.
     */
    public static boolean drawTextField(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean active
	    ) {
        return drawTextField(graphics, style, x, y, width, height, active, 1.0F);
    }

    /**
     * Needs at least 8 by 8. The active and inactive fields are separate nine-slices stretched
     * over the whole area.
     */
    public static boolean drawTextField(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean active,
	    final float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height) || width < 8 || height < 8) {
            return false;
	}
        drawNineSlice(
                graphics,
		x,
		y,
		width,
		height,
		active ? DrmUiAtlasLayout.TEXT_FIELD_ACTIVE : DrmUiAtlasLayout.TEXT_FIELD_INACTIVE,
		1.0F,
		1.0F,
                1.0F,
                clampAlpha(textureAlpha)
        );
        return true;
    }
    
    /**
     * Profile form of drawTextField.
     */
    public static boolean drawTextField(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean active
    ) {
        return withRenderProfile(
                profile,
                style -> drawTextField(graphics, style, x, y, width, height, active)
        );
    }

    /**
     * Profile form of drawTextField with an explicit alpha.
     */
    public static boolean drawTextField(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean active,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawTextField(graphics, style, x, y, width, height, active, textureAlpha)
        );
    }

    /**
     * Draws a list card with the current client style.
     */
    public static boolean drawClientListCard(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean selected,
	    final boolean hovered
	    ) {
        return drawListCard(graphics, ClientUiStyleSettings.current(), x, y, width, height, selected, hovered);
    }

    /**
     * Stretches only the center piece of the LIST_CARD nine-slice over the area, with no border
     * and no minimum size.
     */
    static boolean drawClientListBackground(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        if (!textureEnabled(graphics, ClientUiStyleSettings.current(), width, height)) {
            return false;
        }
        blit(graphics, x, y, width, height, DrmUiAtlasLayout.LIST_CARD.center());
        return true;
    }

    /**
     * Draws a list card at full texture alpha.
     */
    public static boolean drawListCard(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean selected,
	    final boolean hovered
	    ) {
        return drawListCard(graphics, style, x, y, width, height, selected, hovered, 1.0F);
    }

    /**
     * Draws the card nine-slice and, on top of it, a highlight fill inset by 4 pixels. The
     * selected tint takes precedence over the hover tint, and both are scaled by the clamped
     * alpha. A card exactly 8 wide or tall is drawn without a highlight, since the highlight needs
     * more than 8.
     */
    public static boolean drawListCard(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean selected,
	    final boolean hovered,
	    final float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height) || width < 8 || height < 8) {
            return false;
        }
        final float cleanAlpha = clampAlpha(textureAlpha);
        drawNineSlice(graphics, x, y, width, height, DrmUiAtlasLayout.LIST_CARD, 1.0F, 1.0F, 1.0F, cleanAlpha);
        if (width > 8 && height > 8 && (selected || hovered)) {
            graphics.fill(
                    x + 4,
                    y + 4,
                    x + width - 4,
                    y + height - 4,
                    UiTextureOpacity.multiplyAlpha(selected ? 0x663A7BFF : 0x332F6FA8, cleanAlpha)
            );
        }
        return true;
    }

    /**
     * Profile form of drawListCard.
     */
    public static boolean drawListCard(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean selected,
            final boolean hovered
    ) {
        return withRenderProfile(
                profile,
                style -> drawListCard(graphics, style, x, y, width, height, selected, hovered)
        );
    }

    /**
     * Profile form of drawListCard with an explicit alpha.
     */
    public static boolean drawListCard(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean selected,
            final boolean hovered,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawListCard(
                        graphics,
                        style,
                        x,
                        y,
                        width,
                        height,
                        selected,
                        hovered,
                        textureAlpha
                )
        );
    }

    /**
     * Draws an icon field at full texture alpha.
     */
    public static boolean drawIconField(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        return drawIconField(graphics, style, x, y, width, height, 1.0F);
    }

    /**
     * Draws the ICON_FIELD nine-slice over the area. It needs at least 8 by 8.
     */
    public static boolean drawIconField(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height) || width < 8 || height < 8) {
            return false;
	}
        drawNineSlice(
                graphics,
		x,
		y,
		width,
		height,
		DrmUiAtlasLayout.ICON_FIELD,
		1.0F,
		1.0F,
                1.0F,
                clampAlpha(textureAlpha)
        );
        return true;
    }
    
    /**
     * Profile form of drawIconField.
     */
    public static boolean drawIconField(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        return withRenderProfile(
                profile,
                style -> drawIconField(graphics, style, x, y, width, height)
        );
    }

    /**
     * Profile form of drawIconField with an explicit alpha.
     */
    public static boolean drawIconField(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawIconField(graphics, style, x, y, width, height, textureAlpha)
        );
    }

    /**
     * Needs at least 14 wide and 8 tall. The active entry sprite is used when the entry is
     * selected or hovered, always at full alpha.
     */
    public static boolean drawClientEditorEntry(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean selected,
	    final boolean hovered
	    ) {
        if (!textureEnabled(graphics, ClientUiStyleSettings.current(), width, height)
                || width < 14
                || height < 8) {
            return false;
        }
        drawNineSlice(
                graphics,
                x,
                y,
                width,
                height,
                !selected && !hovered
                        ? DrmUiAtlasLayout.EDITOR_ENTRY
                        : DrmUiAtlasLayout.EDITOR_ENTRY_ACTIVE
        );
        return true;
    }

    /**
     * Draws the NPC_PREVIEW nine-slice at full alpha. Areas under 8 by 8 are refused.
     */
    public static boolean drawClientNpcPreviewPanel(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        if (!textureEnabled(graphics, ClientUiStyleSettings.current(), width, height)
                || width < 8
                || height < 8) {
            return false;
        }
        drawNineSlice(graphics, x, y, width, height, DrmUiAtlasLayout.NPC_PREVIEW);
        return true;
    }

    /**
     * Draws a switch with the current client style.
     */
    public static boolean drawClientSwitch(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean on,
	    final boolean enabled
	    ) {
        return drawSwitch(graphics, ClientUiStyleSettings.current(), x, y, width, height, on, enabled);
    }

    /**
     * Needs at least 20 by 13. The frame and knob use the active sprites only when the switch is
     * both enabled and on. A disabled switch that is on still puts its knob at the right, but with
     * the off sprite.
     */
    public static boolean drawSwitch(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean on,
	    final boolean enabled
	    ) {
        if (!textureEnabled(graphics, style, width, height) || width < 20 || height < 13) {
            return false;
	}
        final boolean active = enabled && on;
        // The knob size is the smaller side minus 4, clamped to the range 8 to 11. For width 30
        // and height 15, min(26, 11) is 11, so knobX is x + 17 when on and knobY is y + 2.
        final int knobSize = Math.min(11, Math.max(8, Math.min(width - 4, height - 4)));
        final int knobX = on ? x + width - knobSize - 2 : x + 2;
        final int knobY = y + (height - knobSize) / 2;
        final var matrix = graphics.pose().last().pose();
        // Both nine-slices share one buffer and matrix. The frame is emitted first so the knob
        // draws on top of it.
        final VertexConsumer buffer = atlasBuffer(graphics);
        addNineSliceQuads(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		active ? DrmUiAtlasLayout.SWITCH_FRAME : DrmUiAtlasLayout.SWITCH_FRAME_INACTIVE
	    );
        addNineSliceQuads(
                buffer,
		matrix,
		knobX,
		knobY,
		knobSize,
		knobSize,
		active ? DrmUiAtlasLayout.SWITCH_KNOB_ON : DrmUiAtlasLayout.SWITCH_KNOB_OFF
	    );
        return true;
    }
    
    /**
     * Profile form of drawSwitch.
     */
    public static boolean drawSwitch(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean on,
            final boolean enabled
    ) {
        return withRenderProfile(
                profile,
                style -> drawSwitch(graphics, style, x, y, width, height, on, enabled)
        );
    }
    
    /**
     * Passes active as false, so this public form never shows the active icon sprites.
     */
    public static boolean drawClientToolbarIcon(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ToolbarIcon icon,
	    final boolean enabled
	    ) {
        return drawClientToolbarIcon(graphics, x, y, width, height, icon, enabled, false);
    }

    /**
     * Needs at least 18 by 18, and draws an 18 by 18 sprite centered in the area. The active
     * sprite is used only when the button is both enabled and active; callers pass the hover state
     * as active.
     */
    private static boolean drawClientToolbarIcon(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ToolbarIcon icon,
	    final boolean enabled,
	    final boolean active
	    ) {
        final UiRenderStyle style = ClientUiStyleSettings.current();
        if (icon == null || !textureEnabled(graphics, style, width, height)
                || width < TOOLBAR_ICON_NATIVE_SIZE
                || height < TOOLBAR_ICON_NATIVE_SIZE) {
            return false;
        }
        // For a width of 24 the icon starts at x + 3. Odd leftovers round toward the left.
        final int drawX = x + (width - TOOLBAR_ICON_NATIVE_SIZE) / 2;
        final int drawY = y + (height - TOOLBAR_ICON_NATIVE_SIZE) / 2;
        final boolean activeSprite = enabled && active;
        // Navigation icons come from the arrow atlas, drawn over the full area rather than the
        // centered 18 by 18 square.
        if (icon == ToolbarIcon.BACK || icon == ToolbarIcon.FORWARD) {
            return drawClientArrowButton(
                    graphics,
                    x,
                    y,
                    width,
                    height,
                    icon == ToolbarIcon.BACK ? ArrowDirection.LEFT : ArrowDirection.RIGHT,
                    enabled
            );
        }
        final DrmUiAtlasLayout.Sprite sprite = switch (icon) {
            case BACK, FORWARD -> throw new IllegalStateException("Navigation uses arrow atlas");
            case EDITORS -> activeSprite
                    ? DrmUiAtlasLayout.EDITORS_ICON_ACTIVE
                    : DrmUiAtlasLayout.EDITORS_ICON;
            case CREATE_NEW -> activeSprite
                    ? DrmUiAtlasLayout.CREATE_NEW_ICON_ACTIVE
                    : DrmUiAtlasLayout.CREATE_NEW_ICON;
            case LOAD -> activeSprite
                    ? DrmUiAtlasLayout.LOAD_ICON_ACTIVE
                    : DrmUiAtlasLayout.LOAD_ICON;
            case SAVE -> activeSprite
                    ? DrmUiAtlasLayout.SAVE_ICON_ACTIVE
                    : DrmUiAtlasLayout.SAVE_ICON;
            case SAVE_AS -> activeSprite
                    ? DrmUiAtlasLayout.SAVE_AS_ICON_ACTIVE
                    : DrmUiAtlasLayout.SAVE_AS_ICON;
            case RESET -> activeSprite
                    ? DrmUiAtlasLayout.RESET_ICON_ACTIVE
                    : DrmUiAtlasLayout.RESET_ICON;
            case CLONE -> activeSprite
                    ? DrmUiAtlasLayout.CLONE_ICON_ACTIVE
                    : DrmUiAtlasLayout.CLONE_ICON;
            case DELETE -> activeSprite
                    ? DrmUiAtlasLayout.DELETE_ICON_ACTIVE
                    : DrmUiAtlasLayout.DELETE_ICON;
            case APPLY_UI -> activeSprite
                    ? DrmUiAtlasLayout.APPLY_UI_ICON_ACTIVE
                    : DrmUiAtlasLayout.APPLY_UI_ICON;
            case HELP -> activeSprite
                    ? DrmUiAtlasLayout.HELP_ICON_ACTIVE
                    : DrmUiAtlasLayout.HELP_ICON;
        };
        blit(graphics, drawX, drawY, TOOLBAR_ICON_NATIVE_SIZE, TOOLBAR_ICON_NATIVE_SIZE, sprite);
        return true;
    }

    /**
     * Draws with a tooltip, resolving the icon from the label.
     */
    public static boolean drawClientToolbarButton(
            final GuiGraphics graphics,
	    final net.minecraft.client.gui.Font font,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final String label,
	    final boolean enabled,
	    final boolean hovered
	    ) {
        return drawClientToolbarButton(graphics, font, x, y, width, height, label, enabled, hovered, true);
    }

    /**
     * The icon is resolved from the label and y position, so an unrecognized label, or a y outside
     * the range resolveToolbarIcon accepts, gives null and the call returns false.
     */
    public static boolean drawClientToolbarButton(
            final GuiGraphics graphics,
	    final net.minecraft.client.gui.Font font,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final String label,
	    final boolean enabled,
	    final boolean hovered,
	    final boolean drawTooltip
	    ) {
        final ToolbarIcon icon = resolveToolbarIcon(y, label);
        return drawClientToolbarButton(graphics, font, x, y, width, height, icon, label, enabled, hovered, drawTooltip);
    }

    /**
     * Draws with a tooltip, using the icon given by the caller.
     */
    public static boolean drawClientToolbarButton(
            final GuiGraphics graphics,
	    final net.minecraft.client.gui.Font font,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ToolbarIcon icon,
	    final String label,
	    final boolean enabled,
	    final boolean hovered
	    ) {
        return drawClientToolbarButton(graphics, font, x, y, width, height, icon, label, enabled, hovered, true);
    }

    /**
     * The route is: find action, then the icon button in texture or drawing mode, then the
     * tooltip. enabled is reassigned for BACK and FORWARD from the navigation state of the current
     * screen.
     */
    public static boolean drawClientToolbarButton(
            final GuiGraphics graphics,
	    final net.minecraft.client.gui.Font font,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ToolbarIcon icon,
	    final String label,
	    boolean enabled,
	    final boolean hovered,
	    final boolean drawTooltip
	    ) {
        // When the find-action renderer handles this label, everything below, including the
        // tooltip, is skipped.
        if (EditorControlUi.drawFindAction(
                graphics,
                font,
                x,
                y,
                width,
                height,
                label,
                enabled,
                hovered,
                drawTooltip
        )) {
            return true;
        }
        if (icon == null) {
            return false;
        }
        // 뒤로/앞으로 버튼은 현재 화면의 내비게이션 기록에 따라 활성화된다
        if (icon == ToolbarIcon.BACK) {
            enabled = EditorNavigation.canBack(net.minecraft.client.Minecraft.getInstance().screen);
        }
        if (icon == ToolbarIcon.FORWARD) {
            enabled = EditorNavigation.canForward(net.minecraft.client.Minecraft.getInstance().screen);
        }
        // In texture mode the call returns false, with nothing drawn and no tooltip, when the area
        // is under 18 by 18. Drawing mode always draws something.
        final UiRenderStyle style = ClientUiStyleSettings.current();
        if (style != null && style.texture()) {
            if (!drawClientToolbarIcon(graphics, x, y, width, height, icon, enabled, hovered)) {
                return false;
            }
        } else {
            drawDrawingToolbarButton(graphics, font, x, y, width, height, icon, enabled, hovered);
        }
        // The tooltip is drawn after the button so it lands on top.
        if (drawTooltip) {
            drawClientToolbarTooltip(graphics, font, x, y, width, height, icon, label, enabled, hovered);
        }
        return true;
    }

    /**
     * Labels that EditorControlStyle treats as find actions never get a tooltip here. Any other
     * label is resolved to an icon first.
     */
    public static boolean drawClientToolbarTooltip(
            final GuiGraphics graphics,
	    final net.minecraft.client.gui.Font font,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final String label,
	    final boolean enabled,
	    final boolean hovered
	    ) {
        if (net.pelrevel.dce.core.layout.EditorControlStyle.isFind(label)) {
            return false;
        }
        final ToolbarIcon icon = resolveToolbarIcon(y, label);
        return drawClientToolbarTooltip(graphics, font, x, y, width, height, icon, label, enabled, hovered);
    }

    /**
     * Draws only while hovered, and only with graphics, a font and an icon present. The text comes
     * from toolbarTooltip and is laid out below the button within the viewport.
     */
    public static boolean drawClientToolbarTooltip(
            final GuiGraphics graphics,
	    final net.minecraft.client.gui.Font font,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ToolbarIcon icon,
	    final String label,
	    final boolean enabled,
	    final boolean hovered
	    ) {
        if (net.pelrevel.dce.core.layout.EditorControlStyle.isFind(label)) {
            return false;
        }
        if (!hovered || graphics == null || font == null || icon == null) {
            return false;
        }
        final String tooltip = toolbarTooltip(icon, label);
        final net.minecraft.client.gui.screens.Screen screen = net.minecraft.client.Minecraft.getInstance().screen;
        // Without an open screen the viewport is at least 960 by 540, or larger if the button
        // reaches past that. For example, x 1000 and width 20 give a width of 1026.
        final int viewportWidth = screen == null ? Math.max(960, x + width + 6) : screen.width;
        final int viewportHeight = screen == null ? Math.max(540, y + height + 6) : screen.height;
        net.pelrevel.dce.core.api.client.EditorHoverTextUi.drawBelow(
		graphics,
		font,
		tooltip,
		x,
		y,
		width,
		height,
                viewportWidth,
                viewportHeight
        );
        return true;
    }

    /**
     * Colors are chosen in the order disabled, hovered, default. The flat box and outline are
     * drawn first, then a file-action glyph if one exists, otherwise a centered text symbol.
     */
    private static void drawDrawingToolbarButton(
            final GuiGraphics graphics,
            final net.minecraft.client.gui.Font font,
            final int x,
            final int y,
            final int width,
            final int height,
            final ToolbarIcon icon,
            final boolean enabled,
            final boolean hovered
    ) {
        final int fill = !enabled ? 0xFF171B21 : hovered ? 0xFF2C3440 : 0xFF20252D;
        final int border = !enabled ? 0xFF343B46 : hovered ? 0xFF9DC5FF : 0xFF48515F;
        final int glyphColor = enabled ? 0xFFE8ECF5 : 0xFF707986;
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.renderOutline(x, y, width, height, border);

        if (drawDrawingFileActionIcon(graphics, x, y, width, height, icon, glyphColor, fill)) {
            return;
        }

        if (font == null) {
            return;
        }
        final String symbol = drawingToolbarSymbol(icon);
        final int textX = x + (width - font.width(symbol)) / 2;
        // The text row is centered for an 8-pixel glyph height and is never closer than 1 pixel to
        // the top. Height 20 gives y + 6, and height 8 gives y + 1.
        final int textY = y + Math.max(1, (height - 8) / 2);
        graphics.drawString(font, symbol, textX, textY, glyphColor, false);
    }

    /**
     * Draws filled-rectangle glyphs for LOAD, SAVE and SAVE_AS only, and returns false for every
     * other icon so the caller falls back to a text symbol.
     */
    private static boolean drawDrawingFileActionIcon(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int width,
            final int height,
            final ToolbarIcon icon,
            final int color,
            final int background
    ) {
        switch (icon) {
            case LOAD -> {
                // The folder is 12 by 10 and centered. In a 20 by 20 button it starts at x + 4, y
                // + 5.
                final int ix = x + (width - 12) / 2;
                final int iy = y + (height - 10) / 2;
                drawDrawingFolderIcon(graphics, ix, iy, color, background);
                return true;
            }
            case SAVE, SAVE_AS -> {
                // SAVE_AS is centered on 14 pixels, because its extra mark reaches to x + 14. SAVE
                // is centered on 12, although the body is 11 wide.
                final int ix = x + (icon == ToolbarIcon.SAVE_AS
                        ? (width - 14) / 2
                        : (width - 12) / 2);
                final int iy = y + (height - 12) / 2;
                drawDrawingFloppyIcon(graphics, ix, iy, color, background,
                        icon == ToolbarIcon.SAVE_AS);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Builds a folder from a 5 by 2 tab, a 12 by 8 body, and an 8 by 4 hollow cut in the
     * background color.
     */
    private static void drawDrawingFolderIcon(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int color,
            final int background
    ) {
        graphics.fill(x + 1, y, x + 6, y + 2, color);
        graphics.fill(x, y + 2, x + 12, y + 10, color);
        graphics.fill(x + 2, y + 4, x + 10, y + 8, background);
    }

    /**
     * Builds a floppy from an 11 by 12 body with two background cut-outs, a one-pixel slot in the
     * upper cut-out, and for save-as a small 3 by 3 plus to the right.
     */
    private static void drawDrawingFloppyIcon(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int color,
            final int background,
            final boolean saveAs
    ) {
        graphics.fill(x, y, x + 11, y + 12, color);
        graphics.fill(x + 2, y + 1, x + 8, y + 5, background);
        graphics.fill(x + 3, y + 7, x + 9, y + 11, background);
        graphics.fill(x + 7, y + 1, x + 8, y + 4, color);
        if (saveAs) {
            graphics.fill(x + 11, y + 7, x + 14, y + 8, color);
            graphics.fill(x + 12, y + 6, x + 13, y + 9, color);
        }
    }

    /**
     * Supplies the text symbols for drawing mode. It is only reached for icons other than LOAD,
     * SAVE and SAVE_AS, and only when a font is present.
     */
    private static String drawingToolbarSymbol(final ToolbarIcon icon) {
        return switch (icon) {
            case BACK -> "←";
            case FORWARD -> "→";
            case EDITORS -> "≡";
            case CREATE_NEW -> "＋";
            case LOAD -> "↑";
            case SAVE -> "↓";
            case SAVE_AS -> "⇩";
            case RESET -> "↻";
            case CLONE -> "◉";
            case DELETE -> "✕";
            case APPLY_UI -> "↩";
            case HELP -> "ℹ";
        };
    }

    /**
     * Labels equal to any of these keys, either as the raw key text or as its current translation,
     * resolve to SAVE_AS.
     */
    private static final String[] SAVE_AS_TRANSLATION_KEYS = new String[]{
            "dochi.editor.topbar.save_as",
            "dochi.editor.button.save_as",
            "dochi.hud_maker.button.save_as",
            "dochi.teleporter_editor.button.save_as",
            "dochi.faction_editor.button.save_as",
            "screen.dochi.quest_editor.save_as",
    };

    /**
     * Returns null for y below 0 or above 42, so only buttons drawn near the top get icons. Exact
     * translated labels are checked first, and then a compacted form of the label is matched
     * against English and Korean words.
     */
    private static ToolbarIcon resolveToolbarIcon(final int y, final String label) {
        if (y < 0 || y > 42) {
            return null;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.topbar.apply_ui", new Object[0]).equals(label)) {
            return ToolbarIcon.APPLY_UI;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.back", new Object[0]).equals(label)) {
            return ToolbarIcon.BACK;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.forward", new Object[0]).equals(label)) {
            return ToolbarIcon.FORWARD;
        }
        // The SAVE_AS list is checked before the plain save key, so a save-as label never falls
        // through to SAVE.
        if (label != null && !label.isBlank()) {
            for (final String key : SAVE_AS_TRANSLATION_KEYS) {
                if (label.equals(key) || label.equals(net.minecraft.client.resources.language.I18n.get(key, new Object[0]))) {
                    return ToolbarIcon.SAVE_AS;
                }
            }
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.editors", new Object[0]).equals(label)) {
            return ToolbarIcon.EDITORS;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.create_new", new Object[0]).equals(label)) {
            return ToolbarIcon.CREATE_NEW;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.load", new Object[0]).equals(label)) {
            return ToolbarIcon.LOAD;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.save", new Object[0]).equals(label)) {
            return ToolbarIcon.SAVE;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.reset", new Object[0]).equals(label)) {
            return ToolbarIcon.RESET;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.editor.button.save_as", new Object[0]).equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.hud_maker.button.save_as", new Object[0]).equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.faction_editor.button.save_as", new Object[0]).equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (net.minecraft.client.resources.language.I18n.get("dochi.teleporter_editor.button.save_as", new Object[0]).equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (net.minecraft.client.resources.language.I18n.get("screen.dochi.quest_editor.save_as", new Object[0]).equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        // Compacting lowercases the label with the root locale and removes spaces, underscores and
        // hyphens. For example, "Save As" becomes "saveas" and "create-new" becomes "createnew".
        final String compact = label == null
                ? ""
                : label.toLowerCase(java.util.Locale.ROOT)
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "");
        return switch (compact) {
            case "editors", "editor", "에디터" -> ToolbarIcon.EDITORS;
            case "createnew", "new", "새로만들기" -> ToolbarIcon.CREATE_NEW;
            case "load", "불러오기" -> ToolbarIcon.LOAD;
            case "save", "저장" -> ToolbarIcon.SAVE;
            case "saveas", "다른이름저장", "다른이름으로저장" -> ToolbarIcon.SAVE_AS;
            case "reset", "초기화" -> ToolbarIcon.RESET;
            case "clone", "복제" -> ToolbarIcon.CLONE;
            case "delete", "삭제" -> ToolbarIcon.DELETE;
            case "applyui", "apply", "ui적용" -> ToolbarIcon.APPLY_UI;
            case "?", "help", "도움말" -> ToolbarIcon.HELP;
            default -> null;
        };
    }

    /**
     * HELP always shows the translated editor guide text. Any other icon shows the label when it
     * is non-blank, and otherwise a fixed name, translated for BACK and FORWARD.
     */
    private static String toolbarTooltip(final ToolbarIcon icon, final String label) {
        if (icon == ToolbarIcon.HELP) {
            return net.minecraft.client.resources.language.I18n.get(
                    "dochi.editor.shortcut_help.editor_guide",
                    new Object[0]
            );
        }
        if (label != null && !label.isBlank()) {
            return label;
        }
        return switch (icon) {
            case BACK -> net.minecraft.client.resources.language.I18n.get("dochi.editor.button.back", new Object[0]);
            case FORWARD -> net.minecraft.client.resources.language.I18n.get("dochi.editor.button.forward", new Object[0]);
            case EDITORS -> "Editors";
            case CREATE_NEW -> "Create New";
            case LOAD -> "Load";
            case SAVE -> "Save";
            case SAVE_AS -> "Save As";
            case RESET -> "Reset";
            case CLONE -> "Clone";
            case DELETE -> "Delete";
            case APPLY_UI -> "Apply UI";
            case HELP -> "Help";
        };
    }

    /**
     * Draws an item slot with the current client style.
     */
    public static boolean drawClientItemSlot(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        return drawItemSlot(graphics, ClientUiStyleSettings.current(), x, y, width, height);
    }

    /**
     * Unlike the style-based drawScaledItemSlot, this profile form has no minimum size and
     * stretches the slot sprite over the whole area.
     */
    public static boolean drawScaledItemSlot(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        return withRenderProfile(profile, style -> {
            if (!textureEnabled(graphics, style, width, height)) {
                return false;
            }
            blit(
                    graphics,
                    x,
                    y,
                    width,
                    height,
                    DrmUiAtlasLayout.EDITOR_ITEM_SLOT
            );
            return true;
        });
    }

    /**
     * Draws an item slot at full texture alpha.
     */
    public static boolean drawItemSlot(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        return drawItemSlot(graphics, style, x, y, width, height, 1.0F);
    }

    /**
     * Draws an 18 by 18 slot centered in the area. A width of 20 puts it at x + 1, and anything
     * under 18 returns false.
     */
    public static boolean drawItemSlot(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height)
                || width < ITEM_SLOT_NATIVE_SIZE
                || height < ITEM_SLOT_NATIVE_SIZE) {
            return false;
        }
        final int drawX = x + (width - ITEM_SLOT_NATIVE_SIZE) / 2;
        final int drawY = y + (height - ITEM_SLOT_NATIVE_SIZE) / 2;
        blit(
                graphics,
                drawX,
                drawY,
                ITEM_SLOT_NATIVE_SIZE,
                ITEM_SLOT_NATIVE_SIZE,
                DrmUiAtlasLayout.EDITOR_ITEM_SLOT,
                clampAlpha(textureAlpha)
        );
        return true;
    }
    
    /**
     * Profile form of drawItemSlot.
     */
    public static boolean drawItemSlot(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        return withRenderProfile(
                profile,
                style -> drawItemSlot(graphics, style, x, y, width, height)
        );
    }

    /**
     * Profile form of drawItemSlot with an explicit alpha.
     */
    public static boolean drawItemSlot(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawItemSlot(graphics, style, x, y, width, height, textureAlpha)
        );
    }
    
    /**
     * Draws a checkbox with the current client style.
     */
    public static boolean drawClientCheckbox(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean checked
	    ) {
        return drawCheckbox(graphics, ClientUiStyleSettings.current(), x, y, width, height, checked);
    }
    
    /**
     * Draws a fixed 12 by 12 checkbox, centered, at full alpha.
     */
    public static boolean drawCheckbox(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean checked
	    ) {
        if (!textureEnabled(graphics, style, width, height)
                || width < CHECKBOX_NATIVE_SIZE
                || height < CHECKBOX_NATIVE_SIZE) {
            return false;
        }
        final int drawX = x + (width - CHECKBOX_NATIVE_SIZE) / 2;
        final int drawY = y + (height - CHECKBOX_NATIVE_SIZE) / 2;
        blit(
                graphics,
                drawX,
                drawY,
                CHECKBOX_NATIVE_SIZE,
                CHECKBOX_NATIVE_SIZE,
                checked ? DrmUiAtlasLayout.CHECKBOX_ON : DrmUiAtlasLayout.CHECKBOX_OFF
        );
        return true;
    }
    
    /**
     * Profile form of drawCheckbox.
     */
    public static boolean drawCheckbox(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean checked
    ) {
        return withRenderProfile(
                profile,
                style -> drawCheckbox(graphics, style, x, y, width, height, checked)
        );
    }

    /**
     * Draws a 17 by 17 close button, centered. The active sprite is used only when the button is
     * both enabled and hovered.
     */
    public static boolean drawClientRowClose(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean enabled,
	    final boolean hovered
	    ) {
        final UiRenderStyle style = ClientUiStyleSettings.current();
        if (!textureEnabled(graphics, style, width, height)
                || width < ROW_CLOSE_NATIVE_SIZE
                || height < ROW_CLOSE_NATIVE_SIZE) {
            return false;
        }
        final int drawX = x + (width - ROW_CLOSE_NATIVE_SIZE) / 2;
        final int drawY = y + (height - ROW_CLOSE_NATIVE_SIZE) / 2;
        blit(
                graphics,
                drawX,
                drawY,
                ROW_CLOSE_NATIVE_SIZE,
                ROW_CLOSE_NATIVE_SIZE,
                enabled && hovered
                        ? DrmUiAtlasLayout.ROW_CLOSE_ACTIVE
                        : DrmUiAtlasLayout.ROW_CLOSE_INACTIVE
        );
        return true;
    }

    /**
     * Draws labels carrying a checkbox marker as a checkbox followed by the remaining text. It
     * returns false for labels without a marker, a null font, widths under 24, or a checkbox that
     * could not be drawn.
     */
    public static boolean drawClientCheckboxContent(
            final GuiGraphics graphics,
	    final net.minecraft.client.gui.Font font,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final String label,
	    final int textColor
	    ) {
        final CheckboxLabel checkbox = checkboxLabel(label);
        if (checkbox == null || font == null || width < 24) {
            return false;
        }
        // The checkbox is 12 wide but uses the full height, so it needs a height of at least 12
        // and is centered vertically.
        if (!drawClientCheckbox(graphics, x + 5, y, CHECKBOX_NATIVE_SIZE, height, checkbox.checked())) {
            return false;
        }
        // The text starts 23 pixels in. For a width of 40 its box is max(1, 40 - 23 - 4), which is
        // 13 pixels wide.
        final int textX = x + 5 + CHECKBOX_NATIVE_SIZE + 6;
        net.pelrevel.dce.core.api.client.EditorLabelUi.drawControl(
                graphics,
		font,
		net.pelrevel.dce.core.DochiGameEditorText.literal(checkbox.text()),
		textX,
		y,
                Math.max(1, x + width - textX - 4),
		height,
		0,
		false,
		textColor,
                false
        );
        return true;
    }

    /**
     * Checked markers are tried before unchecked ones, and each marker is tried as a prefix and
     * then as a suffix. For example, "[x] Enabled" gives checked with "Enabled", and "Name [ ]"
     * gives unchecked with "Name".
     */
    private static CheckboxLabel checkboxLabel(final String label) {
        final String clean = label == null ? "" : label.trim();
        for (final String marker : new String[]{"[x]", "[X]", "[v]", "[V]", "[✓]", "[✔]"}) {
            if (clean.startsWith(marker)) {
                return new CheckboxLabel(true, clean.substring(marker.length()).trim());
            }
            if (clean.endsWith(marker)) {
                return new CheckboxLabel(true, clean.substring(0, clean.length() - marker.length()).trim());
            }
        }
        for (final String marker : new String[]{"[ ]", "[-]"}) {
            if (clean.startsWith(marker)) {
                return new CheckboxLabel(false, clean.substring(marker.length()).trim());
            }
            if (clean.endsWith(marker)) {
                return new CheckboxLabel(false, clean.substring(0, clean.length() - marker.length()).trim());
            }
        }
        return null;
    }

    /**
     * The parsed checked state and the label text left after the marker is removed.
     */
    @Environment(EnvType.CLIENT)
    private record CheckboxLabel(boolean checked, String text) {
    }
    
    /**
     * Draws the list card with neither selection nor hover.
     */
    public static boolean drawClientLabelCard(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        return drawClientListCard(graphics, x, y, width, height, false, false);
    }
    
    /**
     * Draws an arrow button with the current client style.
     */
    public static boolean drawClientArrowButton(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ArrowDirection direction,
	    final boolean enabled
	    ) {
        return drawArrowButton(graphics, ClientUiStyleSettings.current(), x, y, width, height, direction, enabled);
    }
    
    /**
     * Draws an arrow button at full texture alpha.
     */
    public static boolean drawArrowButton(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ArrowDirection direction,
	    final boolean enabled
	    ) {
        return drawArrowButton(graphics, style, x, y, width, height, direction, enabled, 1.0F);
    }

    /**
     * A null direction is drawn as UP. The sprite is a fixed 16 by 16, centered, and smaller areas
     * return false.
     */
    public static boolean drawArrowButton(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final ArrowDirection direction,
	    final boolean enabled,
	    final float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height)
                || width < ARROW_NATIVE_SIZE
                || height < ARROW_NATIVE_SIZE) {
            return false;
	}
        final ArrowDirection safeDirection = direction == null ? ArrowDirection.UP : direction;
        final DrmUiAtlasLayout.Sprite sprite = switch (safeDirection) {
            case UP, DOWN -> enabled
                            ? DrmUiAtlasLayout.ARROW_UP_ACTIVE
                            : DrmUiAtlasLayout.ARROW_UP_INACTIVE;
            case RIGHT, LEFT -> enabled
                            ? DrmUiAtlasLayout.ARROW_RIGHT_ACTIVE
                            : DrmUiAtlasLayout.ARROW_RIGHT_INACTIVE;
        };
        final int drawX = x + (width - ARROW_NATIVE_SIZE) / 2;
        final int drawY = y + (height - ARROW_NATIVE_SIZE) / 2;
        switch (safeDirection) {
            case DOWN -> blitFlippedVertically(
                    graphics,
		    drawX,
		    drawY,
		    ARROW_NATIVE_SIZE,
		    ARROW_NATIVE_SIZE,
                    sprite,
                    textureAlpha
	    );
            case LEFT -> blitFlippedHorizontally(
                    graphics,
		    drawX,
		    drawY,
		    ARROW_NATIVE_SIZE,
		    ARROW_NATIVE_SIZE,
                    sprite,
                    textureAlpha
	    );
            default -> blit(
                    graphics,
		    drawX,
		    drawY,
		    ARROW_NATIVE_SIZE,
		    ARROW_NATIVE_SIZE,
                    sprite,
                    textureAlpha
	    );
        }
        return true;
    }

    /**
     * Profile form of drawArrowButton.
     */
    public static boolean drawArrowButton(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final ArrowDirection direction,
            final boolean enabled
    ) {
        return withRenderProfile(
                profile,
                style -> drawArrowButton(graphics, style, x, y, width, height, direction, enabled)
        );
    }

    /**
     * Profile form of drawArrowButton with an explicit alpha.
     */
    public static boolean drawArrowButton(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final ArrowDirection direction,
            final boolean enabled,
            final float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawArrowButton(graphics, style, x, y, width, height, direction, enabled, textureAlpha)
        );
    }
    
    /**
     * Draws a lock icon with the current client style.
     */
    public static boolean drawClientLockIcon(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean locked
	    ) {
        return drawLockIcon(graphics, ClientUiStyleSettings.current(), x, y, width, height, locked);
    }
    
    /**
     * Draws a 20 by 20 icon, centered, choosing between the locked and unlocked sprites.
     */
    public static boolean drawLockIcon(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean locked
	    ) {
        if (!textureEnabled(graphics, style, width, height)
                || width < LOCK_NATIVE_SIZE
                || height < LOCK_NATIVE_SIZE) {
            return false;
        }
        final int drawX = x + (width - LOCK_NATIVE_SIZE) / 2;
        final int drawY = y + (height - LOCK_NATIVE_SIZE) / 2;
        blit(
                graphics,
                drawX,
                drawY,
                LOCK_NATIVE_SIZE,
                LOCK_NATIVE_SIZE,
                locked ? DrmUiAtlasLayout.LOCKED : DrmUiAtlasLayout.UNLOCKED
        );
        return true;
    }
    
    /**
     * Profile form of drawLockIcon.
     */
    public static boolean drawLockIcon(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final boolean locked
    ) {
        return withRenderProfile(
                profile,
                style -> drawLockIcon(graphics, style, x, y, width, height, locked)
        );
    }
    
    /**
     * Draws a scrollbar with the current client style.
     */
    public static boolean drawClientScrollbar(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int handleY,
	    final int handleHeight,
	    final boolean barActive,
	    final boolean handleActive
	    ) {
        return drawScrollbar(
                graphics,
		ClientUiStyleSettings.current(),
		x,
		y,
		width,
		height,
		handleY,
		handleHeight,
		barActive,
		handleActive
	);
    }
    
    /**
     * The visible bar is twice the requested width and extends to the left. Width 4 at x 100 gives
     * an 8-wide bar from 96 to 104. The cap heights still scale from the requested width.
     */
    public static boolean drawScrollbar(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final int handleY,
	    final int handleHeight,
	    final boolean barActive,
	    final boolean handleActive
	    ) {
        if (!textureEnabled(graphics, style, width, height)) {
            return false;
        }
        final int visualWidth = Math.max(2, width * 2);
        final int visualX = x - (visualWidth - width);
        final var matrix = graphics.pose().last().pose();
        final VertexConsumer buffer = atlasBuffer(graphics);
        final DrmUiAtlasLayout.ScrollbarSkin skin = DrmUiAtlasLayout.SCROLLBAR;
        addScrollbarBarQuads(buffer, matrix, visualX, y, visualWidth, width, height, skin);
        if (handleHeight > 0) {
            // The handle is clamped into the bar. With y 100, height 50 and handleY 160, it is
            // moved to 149 with a height of 1.
            final int cleanHandleY = Math.max(y, Math.min(y + height - 1, handleY));
            final int cleanHandleHeight = Math.max(1, Math.min(handleHeight, y + height - cleanHandleY));
            addScrollbarHandleQuads(
                    buffer,
		    matrix,
		    visualX,
		    cleanHandleY,
		    visualWidth,
		    cleanHandleHeight,
		    skin,
		    barActive || handleActive
	    );
        }
        return true;
    }
    
    public static boolean drawScrollbar(
            final GuiGraphics graphics,
            final UiRenderProfile profile,
            final int x,
            final int y,
            final int width,
            final int height,
            final int handleY,
            final int handleHeight,
            final boolean barActive,
            final boolean handleActive
    ) {
        return withRenderProfile(
                profile,
                style -> drawScrollbar(
                        graphics,
                        style,
                        x,
                        y,
                        width,
                        height,
                        handleY,
                        handleHeight,
                        barActive,
                        handleActive
                )
        );
    }
    
    /**
     * Checks the size rule for the MAIN role.
     */
    public static boolean canDrawTexturePanel(final int width, final int height) {
        return canDrawTexturePanel(FrameRole.MAIN, width, height);
    }

    /**
     * With a sprite policy active, any positive size passes. Without one, MAIN needs both sides at
     * least 26, twice the corner size, and INNER needs at least 2.
     */
    public static boolean canDrawTexturePanel(
            final FrameRole role,
	    final int width,
	    final int height
	    ) {
        final FrameRole safeRole = role == null ? FrameRole.INNER : role;
        if (ACTIVE_SPRITE_POLICY.get() != null) {
            return width > 0 && height > 0;
        }
        return safeRole == FrameRole.MAIN
                ? width >= MAIN_CORNER_SIZE * 2 && height >= MAIN_CORNER_SIZE * 2
                : width >= 2 && height >= 2;
    }

    /**
     * The common gate for the widget methods. It needs a graphics object, a positive size, and a
     * non-null style that asks for textures.
     */
    private static boolean textureEnabled(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int width,
	    final int height
	    ) {
        return graphics != null
                && width > 0
                && height > 0
                && style != null
                && style.texture();
    }

    /**
     * Draws a stretched item slot with the current client style.
     */
    public static boolean drawClientScaledItemSlot(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        return drawScaledItemSlot(graphics, ClientUiStyleSettings.current(), x, y, width, height);
    }
    
    /**
     * Needs at least 18 by 18, then stretches the slot sprite over the whole area instead of
     * centering it.
     */
    public static boolean drawScaledItemSlot(
            final GuiGraphics graphics,
	    final UiRenderStyle style,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        if (!textureEnabled(graphics, style, width, height)
                || width < ITEM_SLOT_NATIVE_SIZE
                || height < ITEM_SLOT_NATIVE_SIZE) {
            return false;
        }
        blit(
                graphics,
		x,
		y,
		width,
		height,
		DrmUiAtlasLayout.EDITOR_ITEM_SLOT
	    );
        return true;
    }

    public static void clearSpriteSheetCache() {
        // atlas 가용성 캐시와 atlas별 render type 캐시를 비운다
        ATLAS_AVAILABILITY.clear();
        ATLAS_RENDER_TYPES.clear();
        // Clearing the stored manager makes the next availableAtlas call record the current
        // manager again before it fills the emptied cache.
        atlasResourceManager = null;
    }

    /**
     * Binds only the atlas, leaving the sprite policy untouched. It throws for a null atlas or
     * action, and restores the previous atlas, or clears it, even when the action throws.
     */
    static void withAtlas(final net.minecraft.resources.ResourceLocation atlas, final Runnable draw) {
        if (atlas == null || draw == null) {
            throw new IllegalArgumentException("Atlas and draw action are required");
        }
        final net.minecraft.resources.ResourceLocation previous = ACTIVE_ATLAS.get();
        ACTIVE_ATLAS.set(atlas);
        try {
            draw.run();
        } finally {
            if (previous == null) {
                ACTIVE_ATLAS.remove();
            } else {
                ACTIVE_ATLAS.set(previous);
            }
        }
    }

    /**
     * When the image loader reports a current tile policy, its tile width and height ratios are
     * applied to the profile's policy through withTileRatio. A null base stays null.
     */
    private static SpriteRenderPolicy effectiveSpritePolicy(final SpriteRenderPolicy base) {
        final SpriteRenderPolicy component = GuiImageAssetLoader.currentTilePolicy();
        return base == null || component == null
                ? base
                : base.withTileRatio(component.tileWidthRatio(), component.tileHeightRatio());
    }

    /**
     * A null profile is treated as the drawing profile. A non-sprite profile, or a sprite profile
     * whose atlas does not resolve, runs the action with DRAWING style. Otherwise the policy and
     * atlas are bound, the action runs with TEXTURE style, and both are restored in finally.
     */
    private static <T> T withRenderProfile(
            final UiRenderProfile profile,
            final Function<UiRenderStyle, T> action
    ) {
        final UiRenderProfile safeProfile = profile == null ? UiRenderProfile.drawing() : profile;
        if (!safeProfile.sprite()) {
            return action.apply(UiRenderStyle.DRAWING);
        }
        final net.minecraft.resources.ResourceLocation atlas = availableAtlas(safeProfile.spriteLocation());
        if (atlas == null) {
            return action.apply(UiRenderStyle.DRAWING);
        }
        // A profile without a policy clears any outer policy for the length of the call, so outer
        // authored scaling does not leak into inner draws.
        final SpriteRenderPolicy previousPolicy = ACTIVE_SPRITE_POLICY.get();
        if (safeProfile.spritePolicy() == null) {
            ACTIVE_SPRITE_POLICY.remove();
        } else {
            ACTIVE_SPRITE_POLICY.set(effectiveSpritePolicy(safeProfile.spritePolicy()));
        }
        final net.minecraft.resources.ResourceLocation previous = ACTIVE_ATLAS.get();
        ACTIVE_ATLAS.set(atlas);
        try {
            return action.apply(UiRenderStyle.TEXTURE);
        } finally {
            if (previousPolicy == null) {
                ACTIVE_SPRITE_POLICY.remove();
            } else {
                ACTIVE_SPRITE_POLICY.set(previousPolicy);
            }
            if (previous == null) {
                ACTIVE_ATLAS.remove();
            } else {
                ACTIVE_ATLAS.set(previous);
            }
        }
    }

    /**
     * Adapts withRenderProfile to actions that return nothing, using a dummy result.
     */
    private static void withRenderProfileVoid(
            final UiRenderProfile profile,
            final Consumer<UiRenderStyle> action
    ) {
        withRenderProfile(profile, style -> {
            action.accept(style);
            return Boolean.TRUE;
        });
    }

    /**
     * A null atlas means the default atlas. A location that the texture asset cache resolves with
     * a known size is returned at once; otherwise the cached resource lookup decides, and null
     * means the atlas cannot be used.
     */
    private static net.minecraft.resources.ResourceLocation availableAtlas(final net.minecraft.resources.ResourceLocation atlas) {
        final net.minecraft.resources.ResourceLocation safeAtlas = atlas == null ? DEFAULT_ATLAS : atlas;
        final net.minecraft.resources.ResourceLocation direct = DrmTextureAssetCache.texture(safeAtlas);
        if (direct != null && DrmTextureAssetCache.size(direct.toString()) != null) {
            return direct;
        }
        final net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        final Object resourceManager = minecraft == null ? null : minecraft.getResourceManager();
        // The resource manager is compared twice, outside and inside the lock, so only one thread
        // clears the cache when the manager instance changes, and later callers skip the lock.
        if (resourceManager != atlasResourceManager) {
            synchronized (ATLAS_AVAILABILITY) {
                if (resourceManager != atlasResourceManager) {
                    ATLAS_AVAILABILITY.clear();
                    atlasResourceManager = resourceManager;
                }
            }
        }
        // Negative results are stored too, so an atlas that was missing stays unavailable until
        // the manager changes or clearSpriteSheetCache runs.
        final boolean available = ATLAS_AVAILABILITY.computeIfAbsent(
                safeAtlas,
                ClientImageCompat::hasResource
        );
        return available ? safeAtlas : null;
    }
    
    /**
     * Draws a full-alpha textured panel.
     */
    private static void drawTexturePanel(
            final GuiGraphics graphics,
	    final FrameRole role,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        drawTexturePanel(graphics, role, x, y, width, height, 1.0F, 1.0F);
    }

    /**
     * The center is emitted before the frame, so the frame overdraws it. Each alpha is clamped
     * separately.
     */
    private static void drawTexturePanel(
            final GuiGraphics graphics,
	    final FrameRole role,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final float centerAlpha,
	    final float frameAlpha
	    ) {
        drawTextureCenter(
                graphics,
		role,
		x,
		y,
		width,
		height,
		1.0F,
		1.0F,
		1.0F,
                clampAlpha(centerAlpha)
        );
        drawTextureFrame(
                graphics,
		role,
		x,
		y,
		width,
		height,
		1.0F,
		1.0F,
                1.0F,
                clampAlpha(frameAlpha)
        );
    }

    /**
     * MAIN draws the inset center with the same scale choice as the frame, so the center's inset
     * matches the frame thickness. INNER draws only the center piece of the INNER_PANEL
     * nine-slice.
     */
    private static void drawTextureCenter(
            final GuiGraphics graphics,
	    final FrameRole role,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        final org.joml.Matrix4f matrix = graphics.pose().last().pose();
        final VertexConsumer buffer = atlasBuffer(graphics);
        if (role == FrameRole.MAIN) {
            addMainTextureCenterQuad(
                    buffer,
		    matrix,
		    x,
		    y,
		    width,
		    height,
                    ACTIVE_SPRITE_POLICY.get() == null
                            ? nativeFramePixelScale(matrix)
                            : authoredMainScale(width, height),
		    red,
		    green,
		    blue,
                    alpha
            );
            return;
        }
        addNineSliceCenterQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		DrmUiAtlasLayout.INNER_PANEL,
		red,
		green,
		blue,
                alpha
        );
    }

    /**
     * MAIN emits only the corner-and-edge quads. INNER emits the INNER_PANEL nine-slice with
     * includeCenter false.
     */
    private static void drawTextureFrame(
            final GuiGraphics graphics,
	    final FrameRole role,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        if (role == FrameRole.MAIN) {
            drawMainTextureQuads(
                    graphics,
		    x,
		    y,
		    width,
		    height,
		    false,
		    red,
		    green,
		    blue,
                    alpha
            );
            return;
        }
        final org.joml.Matrix4f matrix = graphics.pose().last().pose();
        addNineSliceQuads(
                atlasBuffer(graphics),
		matrix,
		x,
		y,
		width,
		height,
		DrmUiAtlasLayout.INNER_PANEL,
		false,
		red,
		green,
		blue,
                alpha
        );
    }

    /**
     * Limits the value to the range 0 to 1. For example, 1.2 becomes 1.0.
     */
    private static float clampAlpha(final float alpha) {
        return Math.max(0.0F, Math.min(1.0F, alpha));
    }

    /**
     * Draws the MAIN panel, center and frame, at full alpha.
     */
    private static void drawMainTexturePanel(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        drawTexturePanel(graphics, FrameRole.MAIN, x, y, width, height, 1.0F, 1.0F);
    }
    
    /**
     * Draws only the MAIN frame at full color and alpha.
     */
    private static void drawMainTextureFrame(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height
	    ) {
        drawMainTextureQuads(
                graphics,
		x,
		y,
		width,
		height,
		false,
		1.0F,
		1.0F,
		1.0F,
		1.0F
	);
    }
    
    /**
     * Without a policy the scale follows the GUI and pose scale, through nativeFramePixelScale.
     * With a policy it comes from authoredMainScale for this size.
     */
    private static void drawMainTextureQuads(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean includeCenter,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        final org.joml.Matrix4f matrix = graphics.pose().last().pose();
        drawMainTextureQuads(
                graphics,
		x,
		y,
		width,
		height,
		includeCenter,
                ACTIVE_SPRITE_POLICY.get() == null
                        ? nativeFramePixelScale(matrix)
                        : authoredMainScale(width, height),
		red,
		green,
		blue,
                alpha
        );
    }

    /**
     * Fetches the current matrix and atlas buffer and passes the given pixel scale through to
     * addMainTextureFrameQuads.
     */
    private static void drawMainTextureQuads(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean includeCenter,
	    final float pixelScale,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        final org.joml.Matrix4f matrix = graphics.pose().last().pose();
        final VertexConsumer buffer = atlasBuffer(graphics);
        addMainTextureFrameQuads(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		includeCenter,
		pixelScale,
		red,
		green,
		blue,
                alpha
        );
    }

    /**
     * Corners are 13 and edges 3 atlas pixels, times pixelScale. At a scale of 1, a 100 by 60
     * panel gets 13 by 13 corners and 3-pixel edges running its full length, so the corners sit on
     * top of the edge ends.
     */
    private static void addMainTextureFrameQuads(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final boolean includeCenter,
	    final float pixelScale,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        final float cornerSize = MAIN_CORNER_SIZE * pixelScale;
        final float edgeSize = MAIN_EDGE_SIZE * pixelScale;
        // Edges are at least one scaled pixel long, so a zero or negative size still gives a valid
        // strip.
        final float verticalLength = Math.max(pixelScale, height);
        final float horizontalLength = Math.max(pixelScale, width);
        if (includeCenter) {
            addMainTextureCenterQuad(
                    buffer,
		    matrix,
		    x,
		    y,
		    width,
		    height,
		    pixelScale,
		    red,
		    green,
		    blue,
                    alpha
            );
        }

        // 네 변은 오른쪽 변 스프라이트를 변환해 그리고, 모서리는 그 위에 덮는다
        addNativeMainEdgeQuads(
                buffer,
		matrix,
		x + width - edgeSize,
		y,
		verticalLength,
		pixelScale,
		AtlasTransform.NORMAL,
		red,
		green,
		blue,
                alpha
        );
        addNativeMainEdgeQuads(
                buffer,
		matrix,
		x,
		y,
		verticalLength,
		pixelScale,
		AtlasTransform.FLIP_HORIZONTAL,
		red,
		green,
		blue,
                alpha
        );
        addNativeMainEdgeQuads(
                buffer,
		matrix,
		x,
		y + height - edgeSize,
		horizontalLength,
		pixelScale,
		AtlasTransform.ROTATE_90,
		red,
		green,
		blue,
                alpha
        );
        addNativeMainEdgeQuads(
                buffer,
		matrix,
		x,
		y,
		horizontalLength,
		pixelScale,
		AtlasTransform.ROTATE_90_FLIP_VERTICAL,
		red,
		green,
		blue,
                alpha
        );
        addAtlasQuadExact(
                buffer,
		matrix,
		x,
		y,
		cornerSize,
		cornerSize,
		DrmUiAtlasLayout.MAIN_CORNER_TOP_LEFT,
		AtlasTransform.NORMAL,
		red,
		green,
		blue,
                alpha
        );
        addAtlasQuadExact(
                buffer,
		matrix,
		x + width - cornerSize,
		y,
		cornerSize,
		cornerSize,
		DrmUiAtlasLayout.MAIN_CORNER_TOP_RIGHT,
		AtlasTransform.NORMAL,
		red,
		green,
		blue,
                alpha
        );
        addAtlasQuadExact(
                buffer,
		matrix,
		x,
		y + height - cornerSize,
		cornerSize,
		cornerSize,
		DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_LEFT,
		AtlasTransform.NORMAL,
		red,
		green,
		blue,
                alpha
        );
        addAtlasQuadExact(
                buffer,
		matrix,
		x + width - cornerSize,
		y + height - cornerSize,
		cornerSize,
		cornerSize,
		DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_RIGHT,
		AtlasTransform.NORMAL,
		red,
		green,
		blue,
                alpha
        );
    }

    /**
     * The center is inset by the edge thickness on every side. At a scale of 1 a 100-wide panel
     * gets a 94-wide center starting at x + 3. The inner size never drops below one scaled pixel.
     */
    private static void addMainTextureCenterQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final float pixelScale,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        final float contentInset = MAIN_EDGE_SIZE * pixelScale;
        final float innerWidth = Math.max(pixelScale, width - contentInset * 2.0F);
        final float innerHeight = Math.max(pixelScale, height - contentInset * 2.0F);
        final SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
        // A tiled policy repeats the MAIN_CENTER sprite at the frame scale instead of stretching
        // one copy across the center.
        if (policy != null && policy.tiled()) {
            addTiledAtlasQuads(
                    buffer,
                    matrix,
                    x + contentInset,
                    y + contentInset,
                    innerWidth,
                    innerHeight,
                    DrmUiAtlasLayout.MAIN_CENTER,
                    pixelScale,
                    true,
                    true,
                    red,
                    green,
                    blue,
                    alpha
            );
        } else {
            addAtlasQuad(
                    buffer,
                    matrix,
                    x + contentInset,
                    y + contentInset,
                    innerWidth,
                    innerHeight,
                    DrmUiAtlasLayout.MAIN_CENTER,
                    AtlasTransform.NORMAL,
                    red,
                    green,
                    blue,
                    alpha
            );
        }
    }

    /**
     * The pose scale is the absolute m00 of the matrix, at least 0.0001, and the GUI scale is at
     * least 1.0. When there is no client or window, both fall back to 1.
     */
    private static float nativeFramePixelScale(final org.joml.Matrix4f matrix) {
        final net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        final double guiScale = minecraft == null || minecraft.getWindow() == null
                ? 1.0
                : Math.max(1.0, minecraft.getWindow().getGuiScale());
        final float poseScale = matrix == null ? 1.0F : Math.max(0.0001F, Math.abs(matrix.m00()));
        return nativeMainFrameUnit(guiScale, poseScale);
    }

    /**
     * Tiles the right-edge sprite along the given length in chunks of the sprite height times
     * pixelScale. The last chunk samples only chunk / pixelScale source pixels, so it is cropped
     * rather than squashed. For example, length 50 with 20-long chunks gives 20, 20 and 10.
     */
    private static void addNativeMainEdgeQuads(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float length,
	    final float pixelScale,
	    final AtlasTransform transform,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        // ROTATE_90 and its flipped form mark horizontal strips, along the top and bottom. Every
        // other transform marks a vertical strip.
        final boolean horizontal = transform == AtlasTransform.ROTATE_90
                || transform == AtlasTransform.ROTATE_90_FLIP_VERTICAL;
        final float nativeTargetLength = DrmUiAtlasLayout.MAIN_RIGHT_EDGE.height() * pixelScale;
        for (float offset = 0.0F; offset < length; offset += nativeTargetLength) {
            final float chunk = Math.min(nativeTargetLength, length - offset);
            final float sourceChunk = chunk / pixelScale;
            final float targetX = horizontal ? x + offset : x;
            final float targetY = horizontal ? y : y + offset;
            final float targetWidth = horizontal ? chunk : MAIN_EDGE_SIZE * pixelScale;
            final float targetHeight = horizontal ? MAIN_EDGE_SIZE * pixelScale : chunk;
            addAtlasQuadExact(
                    buffer,
                    matrix,
                    targetX,
                    targetY,
                    targetWidth,
                    targetHeight,
                    DrmUiAtlasLayout.MAIN_RIGHT_EDGE.x(),
                    DrmUiAtlasLayout.MAIN_RIGHT_EDGE.y(),
                    DrmUiAtlasLayout.MAIN_RIGHT_EDGE.width(),
                    sourceChunk,
                    transform,
                    red,
                    green,
                    blue,
                    alpha
            );
        }
    }

    /**
     * Returns GUI units per atlas pixel so the frame always covers 2 framebuffer pixels per atlas
     * pixel. GUI scale 2 with pose 1 gives 1.0. GUI scale 3 gives about 0.667, making 13-pixel
     * corners about 8.67 GUI units.
     */
    static float nativeMainFrameUnit(
            final double guiScale,
            final float poseScale
    ) {
        final double framebufferScale = Math.max(
                0.0001,
                Math.max(1.0, guiScale) * Math.abs(poseScale)
        );
        return (float) (MAIN_FRAME_RENDER_SCALE / framebufferScale);
    }

    /**
     * The edge thickness in GUI units: 3 atlas pixels times the frame unit, which is 2.0 at GUI
     * scale 1.
     */
    static float nativeMainFrameThickness(
            final double guiScale,
            final float poseScale
    ) {
        return MAIN_EDGE_SIZE * nativeMainFrameUnit(guiScale, poseScale);
    }

    /**
     * Computes the same value as nativeMainFrameThickness.
     */
    static float nativeMainFrameVerticalThickness(
            final double guiScale,
            final float poseScale
    ) {
        return MAIN_EDGE_SIZE * nativeMainFrameUnit(guiScale, poseScale);
    }

    /**
     * The caps keep their sprite aspect ratio at the requested width. If the up sprite were 8 wide
     * and 6 tall, a 4-wide bar would get round(4 * 0.75), a 3-pixel cap. The track fills whatever
     * lies between the caps.
     */
    private static void addScrollbarBarQuads(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final int x,
	    final int y,
	    final int width,
	    final int capBasisWidth,
	    final int height,
	    final DrmUiAtlasLayout.ScrollbarSkin skin
	    ) {
        final int sourceTopHeight = skin.upButton().height();
        final int sourceBottomHeight = skin.downButton().height();
        int targetTop = Math.max(1, Math.round(capBasisWidth
                * (sourceTopHeight / (float) skin.upButton().width())));
        int targetBottom = Math.max(1, Math.round(capBasisWidth
                * (sourceBottomHeight / (float) skin.downButton().width())));
        // When the caps would overflow the bar, they are scaled down together. Height 5 with two
        // 4-pixel caps gives a scale of 0.625, a top cap of 3 and a bottom cap of 2, which leaves
        // no track.
        if (targetTop + targetBottom > height) {
            final float scale = height / (float) Math.max(1, targetTop + targetBottom);
            targetTop = Math.max(1, Math.round(targetTop * scale));
            targetBottom = Math.max(1, height - targetTop);
        }
        final int trackHeight = Math.max(0, height - targetTop - targetBottom);
        if (trackHeight > 0) {
            // 트랙을 위아래 버튼 밑으로 한 픽셀씩 겹쳐 틈이 생기지 않게 한다
            final int overlap = 1;
            addAtlasQuadExact(
                    buffer,
                    matrix,
                    x,
                    y + targetTop - overlap,
                    width,
                    trackHeight + overlap * 2,
                    skin.track(),
                    AtlasTransform.NORMAL
            );
        }
        // The caps are emitted after the track, so they cover its one-pixel overlaps.
        addAtlasQuadExact(
                buffer,
		matrix,
		x,
		y,
		width,
		targetTop,
		skin.upButton(),
		AtlasTransform.NORMAL
	    );
        addAtlasQuadExact(
                buffer,
                matrix,
                x,
                y + height - targetBottom,
                width,
                targetBottom,
                skin.downButton(),
                AtlasTransform.NORMAL
        );
    }

    /**
     * The handle is an EXACT-sampled nine-slice in its active or inactive form.
     */
    private static void addScrollbarHandleQuads(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.ScrollbarSkin skin,
	    final boolean active
	    ) {
        final DrmUiAtlasLayout.NineSlice handle = active
                ? skin.activeHandle()
                : skin.inactiveHandle();
        addNineSliceQuadsExact(buffer, matrix, x, y, width, height, handle);
    }

    /**
     * Draws a nine-slice at full color and alpha.
     */
    private static void drawNineSlice(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.NineSlice slices
	    ) {
        drawNineSlice(graphics, x, y, width, height, slices, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Draws a GUIDED nine-slice, center included, into the current atlas buffer.
     */
    private static void drawNineSlice(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.NineSlice slices,
	    final float red,
	    final float green,
	    final float blue,
	    final float alpha
	    ) {
        final org.joml.Matrix4f matrix = graphics.pose().last().pose();
        addNineSliceQuads(
                atlasBuffer(graphics),
		matrix,
		x,
		y,
		width,
		height,
		slices,
		red,
		green,
		blue,
                alpha
        );
    }

    /**
     * Full-color nine-slice with the center included.
     */
    private static void addNineSliceQuads(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.NineSlice slices
	    ) {
        addNineSliceQuads(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		slices,
                1.0F,
                1.0F,
                1.0F,
                1.0F
        );
    }

    /**
     * Nine-slice with the center included and the given color.
     */
    private static void addNineSliceQuads(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.NineSlice slices,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha
    ) {
        addNineSliceQuads(
                buffer,
                matrix,
                x,
                y,
                width,
                height,
                slices,
                true,
                red,
                green,
                blue,
                alpha
        );
    }

    /**
     * Defaults the sampling to GUIDED.
     */
    private static void addNineSliceQuads(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final int x,
            final int y,
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices,
            final boolean includeCenter,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        addNineSliceQuads(
                buffer,
                matrix,
                x,
                y,
                width,
                height,
                slices,
                includeCenter,
                red,
                green,
                blue,
                alpha,
                AtlasSampling.GUIDED
        );
    }

    /**
     * Full-color EXACT-sampled nine-slice with the center included.
     */
    private static void addNineSliceQuadsExact(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final int x,
            final int y,
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices
    ) {
        addNineSliceQuads(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		slices,
		true,
		1.0F,
		1.0F,
		1.0F,
                1.0F,
                AtlasSampling.EXACT
        );
    }

    /**
     * With a sprite policy, the authored path scales and tiles the slices. Otherwise each corner
     * keeps its native size, limited to half the area, and the edges and center stretch across
     * what remains.
     */
    private static void addNineSliceQuads(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final int x,
            final int y,
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices,
            final boolean includeCenter,
            final float red,
            final float green,
            final float blue,
            final float alpha,
            final AtlasSampling sampling
    ) {
        if (ACTIVE_SPRITE_POLICY.get() != null) {
            addAuthoredNineSlice(
                    buffer,
                    matrix,
                    x,
                    y,
                    width,
                    height,
                    slices,
                    includeCenter,
                    red,
                    green,
                    blue,
                    alpha
            );
            return;
        }
        // For width 20 with 8-pixel corners, left and right are 8 and the middle is 4. For width
        // 10 both corners shrink to 5, the middle is 0, and no edge or center pieces are drawn.
        final int left = Math.min(slices.topLeft().width(), width / 2);
        final int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
        final int top = Math.min(slices.topLeft().height(), height / 2);
        final int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
        final int middleWidth = Math.max(0, width - left - right);
        final int middleHeight = Math.max(0, height - top - bottom);
        // The center and edges are emitted before the corners, so the corners draw on top of them.
        if (includeCenter && middleWidth > 0 && middleHeight > 0) {
            addNineSliceCenterQuad(
                    buffer,
                    matrix,
                    x,
                    y,
                    width,
                    height,
                    slices,
                    red,
                    green,
                    blue,
                    alpha,
                    sampling
            );
        }
        if (middleWidth > 0 && top > 0) {
            addAtlasQuad(buffer, matrix, x + left, y, middleWidth, top, slices.top(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (middleWidth > 0 && bottom > 0) {
            addAtlasQuad(buffer, matrix, x + left, y + height - bottom, middleWidth, bottom, slices.bottom(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (left > 0 && middleHeight > 0) {
            addAtlasQuad(buffer, matrix, x, y + top, left, middleHeight, slices.left(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (right > 0 && middleHeight > 0) {
            addAtlasQuad(buffer, matrix, x + width - right, y + top, right, middleHeight, slices.right(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (left > 0 && top > 0) {
            addAtlasQuad(buffer, matrix, x, y, left, top, slices.topLeft(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (right > 0 && top > 0) {
            addAtlasQuad(buffer, matrix, x + width - right, y, right, top, slices.topRight(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (left > 0 && bottom > 0) {
            addAtlasQuad(buffer, matrix, x, y + height - bottom, left, bottom, slices.bottomLeft(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (right > 0 && bottom > 0) {
            addAtlasQuad(buffer, matrix, x + width - right, y + height - bottom, right, bottom, slices.bottomRight(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
    }

    /**
     * Draws the nine-slice center with GUIDED sampling.
     */
    private static void addNineSliceCenterQuad(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final int x,
            final int y,
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        addNineSliceCenterQuad(
                buffer,
                matrix,
                x,
                y,
                width,
                height,
                slices,
                red,
                green,
                blue,
                alpha,
                AtlasSampling.GUIDED
        );
    }

    /**
     * Applies the same corner limits as the full nine-slice, so the center lines up with a frame
     * drawn separately at the same rectangle. With a policy it delegates to the authored center.
     */
    private static void addNineSliceCenterQuad(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final int x,
            final int y,
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices,
            final float red,
            final float green,
            final float blue,
            final float alpha,
            final AtlasSampling sampling
    ) {
        if (ACTIVE_SPRITE_POLICY.get() != null) {
            addAuthoredNineSliceCenter(
                    buffer,
                    matrix,
                    x,
                    y,
                    width,
                    height,
                    slices,
                    red,
                    green,
                    blue,
                    alpha
            );
            return;
        }
        final int left = Math.min(slices.topLeft().width(), width / 2);
        final int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
        final int top = Math.min(slices.topLeft().height(), height / 2);
        final int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
        final int middleWidth = Math.max(0, width - left - right);
        final int middleHeight = Math.max(0, height - top - bottom);
        if (middleWidth > 0 && middleHeight > 0) {
            addAtlasQuad(
                    buffer,
                    matrix,
                    x + left,
                    y + top,
                    middleWidth,
                    middleHeight,
                    slices.center(),
                    AtlasTransform.NORMAL,
                    red,
                    green,
                    blue,
                    alpha,
                    sampling
            );
        }
    }

    /**
     * Passes the panel size, the 26 by 26 minimum of two corners, and the policy's pixel scale to
     * SpriteTiling.frameScale. It must only be called while a policy is bound.
     */
    private static float authoredMainScale(final int width, final int height) {
        return (float) SpriteTiling.frameScale(
                width,
                height,
                MAIN_CORNER_SIZE * 2.0,
                MAIN_CORNER_SIZE * 2.0,
                ACTIVE_SPRITE_POLICY.get().pixelScale()
        );
    }

    /**
     * The tile scale is pixelScale times the policy's tile width or height ratio, or 1 without a
     * policy. SpriteTiling.draw reports each tile rectangle and the source size to sample, and
     * each becomes one GUIDED quad from the sprite's origin.
     */
    private static void addTiledAtlasQuads(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final float x,
            final float y,
            final float width,
            final float height,
            final DrmUiAtlasLayout.Sprite sprite,
            final float pixelScale,
            final boolean repeatX,
            final boolean repeatY,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
        final double scaleX = pixelScale * (policy == null ? 1.0 : policy.tileWidthRatio());
        final double scaleY = pixelScale * (policy == null ? 1.0 : policy.tileHeightRatio());
        SpriteTiling.draw(
                x,
                y,
                width,
                height,
                sprite.width(),
                sprite.height(),
                scaleX,
                scaleY,
                repeatX,
                repeatY,
                (tx, ty, tw, th, sw, sh) -> addAtlasQuad(
                        buffer,
                        matrix,
                        (float) tx,
                        (float) ty,
                        (float) tw,
                        (float) th,
                        sprite.x(),
                        sprite.y(),
                        (float) sw,
                        (float) sh,
                        AtlasTransform.NORMAL,
                        red,
                        green,
                        blue,
                        alpha,
                        AtlasSampling.GUIDED
                )
        );
    }

    /**
     * Scales against the summed corner widths and heights of the slices, with the policy pixel
     * scale. A sprite policy must be bound when this runs.
     */
    private static float authoredNineSliceScale(
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices
    ) {
        return (float) SpriteTiling.frameScale(
                width,
                height,
                slices.topLeft().width() + slices.topRight().width(),
                slices.topLeft().height() + slices.bottomLeft().height(),
                ACTIVE_SPRITE_POLICY.get().pixelScale()
        );
    }

    /**
     * Places the center inside the scaled corners and tiles it in both directions only when the
     * policy is tiled; otherwise a single stretched quad is drawn. A negative middle size clamps
     * to zero.
     */
    private static void addAuthoredNineSliceCenter(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final int x,
            final int y,
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final float scale = authoredNineSliceScale(width, height, slices);
        final float left = slices.topLeft().width() * scale;
        final float right = slices.topRight().width() * scale;
        final float top = slices.topLeft().height() * scale;
        final float bottom = slices.bottomLeft().height() * scale;
        final SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
        addTiledAtlasQuads(
                buffer,
                matrix,
                x + left,
                y + top,
                Math.max(0.0F, width - left - right),
                Math.max(0.0F, height - top - bottom),
                slices.center(),
                scale,
                policy.tiled(),
                policy.tiled(),
                red,
                green,
                blue,
                alpha
        );
    }

    /**
     * Edges tile only along their length: the top and bottom repeat in x, the left and right in y.
     * The corners are drawn last, as single EXACT quads at the scaled size.
     */
    private static void addAuthoredNineSlice(
            final VertexConsumer buffer,
            final org.joml.Matrix4f matrix,
            final int x,
            final int y,
            final int width,
            final int height,
            final DrmUiAtlasLayout.NineSlice slices,
            final boolean includeCenter,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final float scale = authoredNineSliceScale(width, height, slices);
        final float left = slices.topLeft().width() * scale;
        final float right = slices.topRight().width() * scale;
        final float top = slices.topLeft().height() * scale;
        final float bottom = slices.bottomLeft().height() * scale;
        final float middleW = Math.max(0.0F, width - left - right);
        final float middleH = Math.max(0.0F, height - top - bottom);
        if (includeCenter) {
            addAuthoredNineSliceCenter(
                    buffer,
                    matrix,
                    x,
                    y,
                    width,
                    height,
                    slices,
                    red,
                    green,
                    blue,
                    alpha
            );
        }
        addTiledAtlasQuads(buffer, matrix, x + left, y, middleW, top, slices.top(), scale, true, false, red, green, blue, alpha);
        addTiledAtlasQuads(buffer, matrix, x + left, y + height - bottom, middleW, bottom, slices.bottom(), scale, true, false, red, green, blue, alpha);
        addTiledAtlasQuads(buffer, matrix, x, y + top, left, middleH, slices.left(), scale, false, true, red, green, blue, alpha);
        addTiledAtlasQuads(buffer, matrix, x + width - right, y + top, right, middleH, slices.right(), scale, false, true, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x, y, left, top, slices.topLeft(), AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x + width - right, y, right, top, slices.topRight(), AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x, y + height - bottom, left, bottom, slices.bottomLeft(), AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x + width - right, y + height - bottom, right, bottom, slices.bottomRight(), AtlasTransform.NORMAL, red, green, blue, alpha);
    }

    /**
     * Stretches the whole sprite over the area with NORMAL orientation and full alpha.
     */
    private static void blit(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite
	    ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.NORMAL);
    }

    /**
     * Stretches the whole sprite over the area with the alpha clamped.
     */
    private static void blit(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final float alpha
	    ) {
        drawAtlasQuad(
                graphics,
		x,
		y,
		width,
		height,
		sprite,
		AtlasTransform.NORMAL,
		1.0F,
		1.0F,
		1.0F,
                clampAlpha(alpha)
        );
    }

    /**
     * Mirrors the sprite left to right at full alpha.
     */
    private static void blitFlippedHorizontally(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite
            ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_HORIZONTAL);
    }

    /**
     * Mirrors the sprite left to right with a clamped alpha.
     */
    private static void blitFlippedHorizontally(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final float alpha
	    ) {
        drawAtlasQuad(
                graphics,
		x,
		y,
		width,
		height,
		sprite,
		AtlasTransform.FLIP_HORIZONTAL,
		1.0F,
		1.0F,
		1.0F,
                clampAlpha(alpha)
        );
    }

    /**
     * Mirrors the sprite top to bottom at full alpha.
     */
    private static void blitFlippedVertically(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite
            ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_VERTICAL);
    }

    /**
     * Mirrors the sprite top to bottom with a clamped alpha.
     */
    private static void blitFlippedVertically(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final float alpha
	    ) {
        drawAtlasQuad(
                graphics,
		x,
		y,
		width,
		height,
		sprite,
		AtlasTransform.FLIP_VERTICAL,
		1.0F,
		1.0F,
		1.0F,
                clampAlpha(alpha)
        );
    }

    /**
     * Emits one full-color GUIDED quad into the atlas buffer with the current pose.
     */
    private static void drawAtlasQuad(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final AtlasTransform transform
	    ) {
        final var matrix = graphics.pose().last().pose();
        addAtlasQuad(atlasBuffer(graphics), matrix, x, y, width, height, sprite, transform);
    }

    /**
     * Emits one GUIDED quad with the given color and transform.
     */
    private static void drawAtlasQuad(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final AtlasTransform transform,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha
    ) {
        final var matrix = graphics.pose().last().pose();
        addAtlasQuad(
                atlasBuffer(graphics),
                matrix,
                x,
                y,
                width,
                height,
                sprite,
                transform,
                red,
                green,
                blue,
                alpha
        );
    }

    private static VertexConsumer atlasBuffer(final GuiGraphics graphics) {
        // 활성 atlas가 없으면 선택된 variant를, 쓸 수 없으면 기본 atlas를 쓴다
        net.minecraft.resources.ResourceLocation atlas = ACTIVE_ATLAS.get();
        if (atlas == null) {
            final net.minecraft.resources.ResourceLocation selected = ClientUiStyleSettings.atlasVariant().location();
            final net.minecraft.resources.ResourceLocation resolved = availableAtlas(selected);
            atlas = resolved == null ? DEFAULT_ATLAS : resolved;
        }
        // atlas별 render type은 한 번 만들어 캐시해 재사용
        final RenderType renderType = ATLAS_RENDER_TYPES.computeIfAbsent(
                atlas,
                DrmUiSkinRenderer::createAtlasRenderType
        );
        // The buffer comes from the graphics buffer source, so quads are collected and drawn when
        // that source flushes its batch, not at the moment of this call.
        return graphics.bufferSource().getBuffer(renderType);
    }

    /**
     * The name is built from the unsigned hash of the location. Setup binds the atlas at texture
     * slot 0 with the position-texture-color shader, a white shader color and default blending,
     * and clearing resets the color and turns blending off.
     */
    private static RenderType createAtlasRenderType(final net.minecraft.resources.ResourceLocation atlas) {
        final net.minecraft.resources.ResourceLocation safeAtlas = atlas == null ? DEFAULT_ATLAS : atlas;
        return new RenderType(
                "drm_ui_atlas_" + Integer.toUnsignedString(safeAtlas.hashCode()),
                DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS,
                262144,
                false,
                false,
                () -> {
                    RenderSystem.setShaderTexture(0, safeAtlas);
                    RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                },
                () -> {
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
        ) {
        };
    }

    /**
     * Draws the whole sprite at full color, sampled with GUIDED.
     */
    private static void addAtlasQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final AtlasTransform transform
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sprite.x(),
		sprite.y(),
		sprite.width(),
		sprite.height(),
		transform,
		1.0F,
		1.0F,
		1.0F,
		1.0F
	);
    }

    /**
     * Draws the whole sprite with the given color, sampled with GUIDED.
     */
    private static void addAtlasQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final AtlasTransform transform,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sprite.x(),
		sprite.y(),
		sprite.width(),
		sprite.height(),
		transform,
		red,
		green,
		blue,
                alpha,
                AtlasSampling.GUIDED
        );
    }

    /**
     * Expands the sprite into its source rectangle, keeping the chosen sampling.
     */
    private static void addAtlasQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final AtlasTransform transform,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha,
                final AtlasSampling sampling
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sprite.x(),
		sprite.y(),
		sprite.width(),
		sprite.height(),
		transform,
		red,
		green,
		blue,
                alpha,
                sampling
        );
    }

    /**
     * Draws the whole sprite with EXACT sampling, at full color.
     */
    private static void addAtlasQuadExact(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final AtlasTransform transform
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sprite.x(),
		sprite.y(),
		sprite.width(),
		sprite.height(),
		transform,
		1.0F,
		1.0F,
		1.0F,
                1.0F,
                AtlasSampling.EXACT
        );
    }

    /**
     * Draws the whole sprite with EXACT sampling and the given color.
     */
    private static void addAtlasQuadExact(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final AtlasTransform transform,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sprite.x(),
		sprite.y(),
		sprite.width(),
		sprite.height(),
		transform,
		red,
		green,
		blue,
                alpha,
                AtlasSampling.EXACT
        );
    }

    /**
     * Samples an arbitrary source rectangle with EXACT sampling. The edge chunks and the
     * three-slice parts use it to sample part of a sprite.
     */
    private static void addAtlasQuadExact(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final float sourceX,
	    final float sourceY,
	    final float sourceWidth,
	    final float sourceHeight,
	    final AtlasTransform transform,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sourceX,
		sourceY,
		sourceWidth,
		sourceHeight,
		transform,
		red,
		green,
		blue,
                alpha,
                AtlasSampling.EXACT
        );
    }

    /**
     * Samples an arbitrary source rectangle with GUIDED sampling at full color.
     */
    private static void addAtlasQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final float sourceX,
	    final float sourceY,
	    final float sourceWidth,
	    final float sourceHeight,
	    final AtlasTransform transform
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sourceX,
		sourceY,
		sourceWidth,
		sourceHeight,
		transform,
		1.0F,
		1.0F,
		1.0F,
		1.0F
	);
    }

    /**
     * Samples an arbitrary source rectangle with GUIDED sampling and the given color.
     */
    private static void addAtlasQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final float sourceX,
	    final float sourceY,
	    final float sourceWidth,
	    final float sourceHeight,
	    final AtlasTransform transform,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha
	    ) {
        addAtlasQuad(
                buffer,
		matrix,
		x,
		y,
		width,
		height,
		sourceX,
		sourceY,
		sourceWidth,
		sourceHeight,
		transform,
		red,
		green,
		blue,
                alpha,
                AtlasSampling.GUIDED
        );
    }

    /**
     * Skips any quad with a non-positive target or source size. Source pixels are divided by 256,
     * so pixel 256 maps to UV 1.0.
     */
    private static void addAtlasQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final float sourceX,
	    final float sourceY,
	    final float sourceWidth,
	    final float sourceHeight,
            final AtlasTransform transform,
            final float red,
            final float green,
            final float blue,
            final float alpha,
            final AtlasSampling sampling
    ) {
        if (width <= 0.0F || height <= 0.0F || sourceWidth <= 0.0F || sourceHeight <= 0.0F) {
            return;
        }
        // A 16-pixel source is pulled in by 0.5 on each side. A 0.6-pixel source is pulled in by
        // only 0.3, so u0 never passes u1.
        final float insetX = sampling == AtlasSampling.GUIDED
                ? Math.min(0.5F, sourceWidth * 0.5F)
                : 0.0F;
        final float insetY = sampling == AtlasSampling.GUIDED
                ? Math.min(0.5F, sourceHeight * 0.5F)
                : 0.0F;
        final float u0 = (sourceX + insetX) / 256.0F;
        final float v0 = (sourceY + insetY) / 256.0F;
        final float u1 = (sourceX + sourceWidth - insetX) / 256.0F;
        final float v1 = (sourceY + sourceHeight - insetY) / 256.0F;
        // NORMAL puts v0 at the top and u0 on the left. FLIP_HORIZONTAL swaps u and FLIP_VERTICAL
        // swaps v. The two rotated cases run u down the quad and v across it.
        switch (transform) {
            case FLIP_HORIZONTAL -> addTexturedQuad(
	            buffer,
		    matrix,
		    x,
		    y,
		    width,
		    height,
		    u1,
		    v1,
		    u0,
		    v1,
		    u0,
		    v0,
		    u1,
                    v0,
                    red,
                    green,
                    blue,
                    alpha
            );
            case FLIP_VERTICAL -> addTexturedQuad(
                    buffer,
                    matrix,
                    x,
                    y,
                    width,
                    height,
                    u0,
                    v0,
                    u1,
                    v0,
                    u1,
                    v1,
                    u0,
                    v1,
                    red,
                    green,
                    blue,
                    alpha
            );
            // 스프라이트 UV를 90도 돌려 매핑한다
            case ROTATE_90 -> addTexturedQuad(
	            buffer,
		    matrix,
		    x,
		    y,
		    width,
		    height,
		    u1,
		    v1,
		    u1,
		    v0,
		    u0,
		    v0,
		    u0,
                    v1,
                    red,
                    green,
                    blue,
                    alpha
            );
            // Compared with ROTATE_90, u runs from u1 at the top to u0 at the bottom, which
            // mirrors the strip across its thickness.
            case ROTATE_90_FLIP_VERTICAL -> addTexturedQuad(
	            buffer,
		    matrix,
		    x,
		    y,
		    width,
		    height,
		    u0,
		    v1,
		    u0,
		    v0,
		    u1,
		    v0,
		    u1,
                    v1,
                    red,
                    green,
                    blue,
                    alpha
            );
            case NORMAL -> addTexturedQuad(
                    buffer,
                    matrix,
                    x,
                    y,
                    width,
                    height,
                    u0,
                    v1,
                    u1,
                    v1,
                    u1,
                    v0,
                    u0,
                    v0,
                    red,
                    green,
                    blue,
                    alpha
            );
        }
    }

    /**
     * Writes the corners in the order bottom-left, bottom-right, top-right, top-left, each with
     * its own UV, sharing one color, to match the QUADS mode of the atlas render type.
     */
    private static void addTexturedQuad(
            final VertexConsumer buffer,
	    final org.joml.Matrix4f matrix,
	    final float x,
	    final float y,
	    final float width,
	    final float height,
	    final float uBottomLeft,
	    final float vBottomLeft,
	    final float uBottomRight,
	    final float vBottomRight,
	    final float uTopRight,
	    final float vTopRight,
	    final float uTopLeft,
	    final float vTopLeft,
	    final float red,
	    final float green,
	    final float blue,
                final float alpha
	    ) {
        buffer.addVertex(matrix, x, y + height, 0.0F)
                .setUv(uBottomLeft, vBottomLeft)
                .setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, x + width, y + height, 0.0F)
                .setUv(uBottomRight, vBottomRight)
                .setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, x + width, y, 0.0F)
                .setUv(uTopRight, vTopRight)
                .setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, x, y, 0.0F)
                .setUv(uTopLeft, vTopLeft)
                .setColor(red, green, blue, alpha);
    }

    /**
     * Draws a three-slice at full alpha.
     */
    private static void drawThreeSliceHorizontal(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final int sourceCap
	    ) {
        drawThreeSliceHorizontal(graphics, x, y, width, height, sprite, sourceCap, 1.0F);
    }

    /**
     * Keeps both end caps at up to sourceCap pixels, or half the width if that is less, and
     * stretches the middle. Width 50 with cap 8 gives two 8-pixel caps and a 34-pixel middle.
     * Width 12 gives caps of 6 that fill the whole width, so a single stretched copy of the whole
     * sprite is drawn instead.
     */
    private static void drawThreeSliceHorizontal(
            final GuiGraphics graphics,
	    final int x,
	    final int y,
	    final int width,
	    final int height,
	    final DrmUiAtlasLayout.Sprite sprite,
	    final int sourceCap,
	    final float alpha
    ) {
        final float cleanAlpha = clampAlpha(alpha);
        final int targetCap = Math.min(sourceCap, width / 2);
        if (targetCap <= 0 || width <= targetCap * 2) {
	    final var matrix = graphics.pose().last().pose();
	    addAtlasQuadExact(
                    atlasBuffer(graphics),
		    matrix,
		    x,
		    y,
		    width,
		    height,
		    sprite.x(),
		    sprite.y(),
		    sprite.width(),
		    sprite.height(),
                    AtlasTransform.NORMAL,
                    1.0F,
                    1.0F,
                    1.0F,
                    cleanAlpha
            );
	    return;
	}
        // The middle source strip is at least 1 pixel, so a sprite no wider than its two caps
        // still samples something.
        final int sourceMiddleWidth = Math.max(1, sprite.width() - sourceCap * 2);
        final var matrix = graphics.pose().last().pose();
        final VertexConsumer buffer = atlasBuffer(graphics);
        addAtlasQuadExact(
                buffer,
		matrix,
		x + targetCap,
		y,
		width - targetCap * 2,
		height,
		sprite.x() + sourceCap,
		sprite.y(),
		sourceMiddleWidth,
		sprite.height(),
                AtlasTransform.NORMAL,
                1.0F,
                1.0F,
                1.0F,
                cleanAlpha
        );
        addAtlasQuadExact(
                buffer,
		matrix,
		x,
		y,
		targetCap,
		height,
		sprite.x(),
		sprite.y(),
		sourceCap,
		sprite.height(),
                AtlasTransform.NORMAL,
                1.0F,
                1.0F,
                1.0F,
                cleanAlpha
        );
        addAtlasQuadExact(
                buffer,
		matrix,
		x + width - targetCap,
		y,
		targetCap,
		height,
		sprite.x() + sprite.width() - sourceCap,
		sprite.y(),
		sourceCap,
		sprite.height(),
                AtlasTransform.NORMAL,
                1.0F,
                1.0F,
                1.0F,
                cleanAlpha
        );
    }

    /**
     * The orientations addAtlasQuad can apply when mapping a sprite's UVs onto a quad.
     */
    @Environment(EnvType.CLIENT)
    private enum AtlasTransform {
        NORMAL,
        FLIP_HORIZONTAL,
        FLIP_VERTICAL,
        ROTATE_90,
        ROTATE_90_FLIP_VERTICAL
    }

    /**
     * EXACT is used for the main frame, button caps and nine-slices, scrollbars, and authored
     * corners. Every other default path samples with GUIDED.
     */
    @Environment(EnvType.CLIENT)
    private enum AtlasSampling {
        // GUIDED: 이웃 스프라이트가 번지지 않도록 UV를 최대 반 픽셀 안쪽으로 당긴다
        // EXACT: 스프라이트 경계 UV를 그대로 쓴다
        GUIDED,
        EXACT
    }
}
