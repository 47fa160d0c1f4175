/*
 * Keeps a scaled-down copy of the main game framebuffer and draws it as a textured quad inside GUI
 * screens. capture copies the main render target into a static TextureTarget, at most 1920×1080,
 * and marks it ready. draw fits that copy into a box, centered with its aspect ratio kept, and
 * returns the rectangle it used. clear frees the copy and resets the flag. All three share the
 * static frame and ready fields, and both capture and draw restore the GL state they change in
 * finally blocks.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class SceneWorldPreview {
   /**
    * Offscreen target holding the last capture; null before the first capture and after clear, and
    * rebuilt whenever the scaled size changes.
    */
   private static TextureTarget frame;
   /**
    * Set only at the end of a complete copy; draw needs it together with frame, so a failed or
    * cleared capture is never shown.
    */
   private static boolean ready;
   /**
    * Reused four-byte buffer for the saved color write mask, filled at the start of capture and
    * read back in its finally block, so nothing is allocated per frame.
    */
   private static final ByteBuffer COLOR_MASK = BufferUtils.createByteBuffer(4);

   private SceneWorldPreview() {
   }

   public static void capture() {
      // Does nothing unless the preview is active and the main target has a positive size; frame
      // and ready then keep their earlier values.
      if (SceneClientRuntime.previewActive()) {
         RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
         if (main.width > 0 && main.height > 0) {
            // Saves the framebuffer bindings, viewport, scissor flag, clear color and color mask
            // that the steps below change, so the finally block can put them back.
            int readFramebuffer = GL11.glGetInteger(36010);
            int drawFramebuffer = GL11.glGetInteger(36006);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(2978, viewport);
            boolean scissorEnabled = GL11.glIsEnabled(3089);
            float[] clearColor = new float[4];
            GL11.glGetFloatv(3106, clearColor);
            GL11.glGetBooleanv(3107, COLOR_MASK);

            try {
               // With scissor on, the blit and the alpha clear would be clipped to the current
               // scissor box.
               GL11.glDisable(3089);
               // The scale never exceeds 1, so the copy only shrinks. 3840×2160 gives 0.5 and
               // 1920×1080; 2560×1080 gives min(0.75, 1.0) and 1920×810; 1280×720 stays as it is.
               double scale = Math.min(1.0, Math.min(1920.0 / (double)main.width, 1080.0 / (double)main.height));
               int width = Math.max(1, (int)((double)main.width * scale));
               int height = Math.max(1, (int)((double)main.height * scale));
               // clear runs first so the old buffers are freed and ready is false while the new
               // target is still empty.
               if (frame == null || frame.width != width || frame.height != height) {
                  clear();
                  frame = new TextureTarget(width, height, false, Minecraft.ON_OSX);
               }

               // The main target is bound for reading and the preview for drawing, and the whole
               // main image is scaled into the preview's full size.
               GL30.glBindFramebuffer(36008, main.frameBufferId);
               GL30.glBindFramebuffer(36009, frame.frameBufferId);
               GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, width, height, 16384, 9729);
               // Force the copied image's alpha channel to opaque.
               RenderSystem.colorMask(false, false, false, true);
               // With only alpha writable, this clear writes alpha 1 into the preview, which is
               // still bound for drawing, and leaves the copied colors untouched.
               GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
               GL11.glClear(16384);
               ready = true;
            } catch (RuntimeException e) {
               // On failure the frame is dropped, so draw falls back to the plain box.
               clear();
            } finally {
               GL30.glBindFramebuffer(36008, readFramebuffer);
               GL30.glBindFramebuffer(36009, drawFramebuffer);
               RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
               RenderSystem.colorMask(COLOR_MASK.get(0) != 0, COLOR_MASK.get(1) != 0, COLOR_MASK.get(2) != 0, COLOR_MASK.get(3) != 0);
               GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
               if (scissorEnabled) {
                  GL11.glEnable(3089);
               } else {
                  GL11.glDisable(3089);
               }
            }
         }
      }
   }

   /**
    * Fits the frame in the box with its aspect ratio kept, centers it, and returns x, y, width,
    * height of the drawn area. For example, an 800×400 frame in a 400×400 box scales by 0.5 to
    * 400×200 at y + 100. With no ready frame it draws nothing and returns the box unchanged.
    */
   static int[] draw(GuiGraphics graphics, int x, int y, int width, int height) {
      if (ready && frame != null) {
         double scale = Math.min((double)width / (double)frame.width, (double)height / (double)frame.height);
         int drawWidth = Math.max(1, (int)((double)frame.width * scale));
         int drawHeight = Math.max(1, (int)((double)frame.height * scale));
         int drawX = x + (width - drawWidth) / 2;
         int drawY = y + (height - drawHeight) / 2;
         // Flushes the GUI's batched drawing first, so anything queued earlier ends up underneath
         // the preview.
         graphics.flush();
         boolean blendEnabled = GL11.glIsEnabled(3042);
         boolean depthEnabled = GL11.glIsEnabled(2929);

         try {
            // Blend and depth are turned off so the opaque copy replaces whatever is behind it;
            // their previous states are restored in finally.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, frame.getColorTextureId());
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            Matrix4f matrix = graphics.pose().last().pose();
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // V is 0 at the bottom edge and 1 at the top because the framebuffer texture stores
            // its rows bottom first; without this flip the preview would appear upside down.
            buffer.addVertex(matrix, (float)drawX, (float)(drawY + drawHeight), 0.0F).setUv(0.0F, 0.0F);
            buffer.addVertex(matrix, (float)(drawX + drawWidth), (float)(drawY + drawHeight), 0.0F).setUv(1.0F, 0.0F);
            buffer.addVertex(matrix, (float)(drawX + drawWidth), (float)drawY, 0.0F).setUv(1.0F, 1.0F);
            buffer.addVertex(matrix, (float)drawX, (float)drawY, 0.0F).setUv(0.0F, 1.0F);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
            return new int[]{drawX, drawY, drawWidth, drawHeight};
         } finally {
            if (blendEnabled) {
               RenderSystem.enableBlend();
            } else {
               RenderSystem.disableBlend();
            }

            if (depthEnabled) {
               RenderSystem.enableDepthTest();
            } else {
               RenderSystem.disableDepthTest();
            }
         }
      } else {
         return new int[]{x, y, width, height};
      }
   }

   /**
    * The field is emptied before its buffers are destroyed, and a null frame is skipped, so
    * repeated calls are harmless.
    */
   public static void clear() {
      ready = false;
      TextureTarget released = frame;
      frame = null;
      if (released != null) {
         released.destroyBuffers();
      }

   }
}
