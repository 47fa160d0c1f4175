package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6367;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class SceneWorldPreview {
   private static class_6367 frame;
   private static boolean ready;
   /**
    * Reused by every capture to receive the four saved color-mask flags, so no buffer is allocated
    * per frame.
    */
   private static final ByteBuffer COLOR_MASK = BufferUtils.createByteBuffer(4);

   private SceneWorldPreview() {
   }

   /**
    * Copies the main framebuffer into a downscaled private framebuffer for the preview. All GL
    * state touched here is saved first and restored in the finally block, so the caller's state
    * survives even a failed copy.
    */
   public static void capture() {
      if (SceneClientRuntime.previewActive()) {
         class_276 main = class_310.method_1551().method_1522();
         // A zero-sized main framebuffer would give a zero scale divisor, so nothing is captured
         // then.
         if (main.field_1482 > 0 && main.field_1481 > 0) {
            int readFramebuffer = GL11.glGetInteger(36010);
            int drawFramebuffer = GL11.glGetInteger(36006);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(2978, viewport);
            boolean scissorEnabled = GL11.glIsEnabled(3089);
            float[] clearColor = new float[4];
            GL11.glGetFloatv(3106, clearColor);
            GL11.glGetBooleanv(3107, COLOR_MASK);

            try {
               GL11.glDisable(3089);
               // The copy is capped at 1920x1080 and never upscaled. For example, 3840x2160 gives
               // scale 0.5 and a 1920x1080 copy, and 2560x1080 gives 0.75 and 1920x810.
               double scale = Math.min(1.0, Math.min(1920.0 / (double)main.field_1482, 1080.0 / (double)main.field_1481));
               int width = Math.max(1, (int)((double)main.field_1482 * scale));
               int height = Math.max(1, (int)((double)main.field_1481 * scale));
               // The target is reallocated only when the size changes. clear() releases the old
               // one first.
               if (frame == null || frame.field_1482 != width || frame.field_1481 != height) {
                  clear();
                  frame = new class_6367(width, height, false, class_310.field_1703);
               }

               GL30.glBindFramebuffer(36008, main.field_1476);
               GL30.glBindFramebuffer(36009, frame.field_1476);
               GL30.glBlitFramebuffer(0, 0, main.field_1482, main.field_1481, 0, 0, width, height, 16384, 9729);
               // Force the copied image's alpha channel to opaque.
               RenderSystem.colorMask(false, false, false, true);
               // Only the alpha channel is writable here, so this clear sets alpha to 1 and leaves
               // the copied RGB untouched.
               GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
               GL11.glClear(16384);
               ready = true;
            } catch (RuntimeException e) {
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
    * Fits the captured frame inside the box, keeping its aspect ratio, and centres it. Returns the
    * rectangle actually drawn. Without a capture it returns the box unchanged.
    */
   static int[] draw(class_332 graphics, int x, int y, int width, int height) {
      if (ready && frame != null) {
         // A 1920x1080 frame in a 400x300 box gives scale 0.2083, a 400x225 image and drawY = y +
         // 37.
         double scale = Math.min((double)width / (double)frame.field_1482, (double)height / (double)frame.field_1481);
         int drawWidth = Math.max(1, (int)((double)frame.field_1482 * scale));
         int drawHeight = Math.max(1, (int)((double)frame.field_1481 * scale));
         int drawX = x + (width - drawWidth) / 2;
         int drawY = y + (height - drawHeight) / 2;
         graphics.method_51452();
         boolean blendEnabled = GL11.glIsEnabled(3042);
         boolean depthEnabled = GL11.glIsEnabled(2929);

         try {
            // Blending is off so the captured alpha cannot mix with what is behind.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(class_757::method_34542);
            RenderSystem.setShaderTexture(0, frame.method_30277());
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
            class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
            // v = 0 sits at the bottom edge because the framebuffer image has its origin at the
            // lower left. Without this the picture is upside down.
            buffer.method_22918(matrix, (float)drawX, (float)(drawY + drawHeight), 0.0F).method_22913(0.0F, 0.0F);
            buffer.method_22918(matrix, (float)(drawX + drawWidth), (float)(drawY + drawHeight), 0.0F).method_22913(1.0F, 0.0F);
            buffer.method_22918(matrix, (float)(drawX + drawWidth), (float)drawY, 0.0F).method_22913(1.0F, 1.0F);
            buffer.method_22918(matrix, (float)drawX, (float)drawY, 0.0F).method_22913(0.0F, 1.0F);
            class_286.method_43433(buffer.method_60800());
            return new int[]{drawX, drawY, drawWidth, drawHeight};
         } finally {
            // Blend and depth are restored to their exact prior states, not to fixed defaults.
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
    * ready is cleared and the field nulled before the release, so draw() never uses a released
    * frame. Calling this again is a no-op.
    */
   public static void clear() {
      ready = false;
      class_6367 released = frame;
      frame = null;
      if (released != null) {
         released.method_1238();
      }

   }
}
