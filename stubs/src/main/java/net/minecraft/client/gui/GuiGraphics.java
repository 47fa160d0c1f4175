// Stand-in for Minecraft's GuiGraphics: keeps the pose stack, scissor stack and colour a screen sets, the text it was asked to draw and the part of it the scissor lets show whole; the drawing calls draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    /** Every string drawString was given, in call order. */
    private final List<String> drawnText = new ArrayList<>();
    /** The drawn strings whose whole line, mapped through the pose, lay inside the scissor then (or none was set). */
    private final List<String> shownText = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /**
     * Only stores the colour; Minecraft's GuiGraphics flushes pending drawing and sets the shader
     * colour through RenderSystem.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    /** Pushes the rectangle, cut down to the current one, as the area later drawing is clipped to. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        ScreenRectangle rectangle = new ScreenRectangle(minX, minY, maxX - minX, maxY - minY);
        ScreenRectangle current = scissorStack.peekLast();
        if (current != null) {
            ScreenRectangle cut = current.intersection(rectangle);
            rectangle = cut == null ? ScreenRectangle.empty() : cut;
        }
        // Only records the rectangle; Minecraft also flushes and turns on the render system
        // scissor for it, and disableScissor there reapplies the previous rectangle, which this
        // never does.
        scissorStack.addLast(rectangle);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.removeLast();
    }

    /**
     * Like every fill, renderOutline, blit, blitSprite, renderItem and renderItemDecorations
     * overload here, draws nothing and records nothing, whereas Minecraft emits vertices to the
     * buffers.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
        show(text, x - font.width(text) / 2, y, font);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawnText.add(text.getString());
        show(text.getString(), x - font.width(text) / 2, y, font);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawnText.add(plain(text));
        show(plain(text), x - font.width(text) / 2, y, font);
    }

    /** Returns the x just past the text, as the real call does. */
    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text != null) drawnText.add(text);
        if (text != null) show(text, x, y, font);
        return text == null ? 0 : x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(plain(text));
        show(plain(text), x, y, font);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(text.getString());
        show(text.getString(), x, y, font);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text != null) drawnText.add(text);
        if (text != null) show(text, x, y, font);
        return text == null ? 0 : (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        drawnText.add(plain(text));
        show(plain(text), x, y, font);
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    /**
     * Keeps the text as shown when its line box, mapped through the current pose as the renderer
     * maps vertices, lies inside the current scissor (which is in screen coordinates), or when no
     * scissor is set.
     */
    private void show(String text, float x, float y, Font font) {
        ScreenRectangle clip = scissorStack.peekLast();
        if (clip != null) {
            Matrix4f matrix = pose.last().pose();
            Vector4f from = matrix.transform(new Vector4f(x, y, 0.0F, 1.0F));
            Vector4f to = matrix.transform(new Vector4f(x + font.width(text), y + font.lineHeight, 0.0F, 1.0F));
            if (Math.min(from.x(), to.x()) < clip.left() || Math.max(from.x(), to.x()) > clip.right()
                    || Math.min(from.y(), to.y()) < clip.top() || Math.max(from.y(), to.y()) > clip.bottom()) {
                return;
            }
        }
        shownText.add(text);
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** The text drawn so far, in call order. */
    public List<String> drawnText() {
        return drawnText;
    }

    /** The strings drawString and drawCenteredString drew that the real renderer shows whole, in call order. */
    public List<String> shownText() {
        return shownText;
    }

    /**
     * Draws and records nothing, so wrapped text never reaches drawnText or shownText, unlike
     * Minecraft, which draws each wrapped line.
     */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float uOffset, float vOffset, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset, int uWidth,
            int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height, int textureWidth,
            int textureHeight) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int blitOffset, int width, int height) {
    }

    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int uPosition, int vPosition, int x, int y,
            int uWidth, int vHeight) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
    }

    public void renderItem(ItemStack stack, int x, int y, int seed, int guiOffset) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
    }

    /**
     * An item's tooltip: NeoForge's RenderTooltipEvent.Pre goes first and a cancel stops it;
     * otherwise the item's tooltip lines are kept as drawn text.
     */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        List<Component> lines = net.minecraft.client.gui.screens.Screen.getTooltipFromItem(minecraft, stack);
        List<net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent> components = new ArrayList<>();
        for (Component line : lines) {
            components.add(net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent.create(line.getVisualOrderText()));
        }
        // Minecraft then draws the tooltip box and lines at the position, font and components the
        // event leaves; here those event changes are never read back and the lines are only
        // recorded.
        var event = new net.neoforged.neoforge.client.event.RenderTooltipEvent.Pre(stack, this, mouseX, mouseY, guiWidth(), guiHeight(), components, font);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return;
        }
        for (Component line : lines) {
            drawnText.add(line.getString());
        }
    }

    /**
     * These three overloads post no RenderTooltipEvent and record no text, unlike Minecraft, where
     * these tooltips also pass through RenderTooltipEvent.Pre before drawing.
     */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
    }
}
