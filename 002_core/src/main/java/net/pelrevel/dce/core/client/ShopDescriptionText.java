/*
 * Draws a shop item's description, wrapped to a width, with its stored rich-text styles. styles
 * chooses the raw text those styles were written for and has RichTextStyleSupport map them onto
 * the resolved text. draw wraps the text with the styles and draws each line range.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class ShopDescriptionText {
   static List<RichTextStyleSupport.Style> styles(JsonObject item, String resolved) {
      if (item != null && item.has("descriptionStyles") && item.get("descriptionStyles").isJsonArray()) {
         // The source falls back from description to text to descriptionKey. Its length,
         // resolved's length, and whether the two differ are passed on, so resolved must be
         // non-null whenever the styles array exists.
         String source = ShopDocument.string(item, "description", "");
         if (source.isBlank()) {
            source = ShopDocument.string(item, "text", "");
         }

         if (source.isBlank()) {
            source = ShopDocument.string(item, "descriptionKey", "");
         }

         return RichTextStyleSupport.resolvedStyles(item.getAsJsonArray("descriptionStyles"), source.length(), resolved.length(), !source.equals(resolved));
      } else {
         return List.of();
      }
   }

   static void draw(GuiGraphics graphics, Font font, JsonObject item, String resolved, int x, int y, int width, int maxLines, int color) {
      List<RichTextStyleSupport.Style> styles = styles(item, resolved);
      int line = 0;

      for(RichTextDrawSupport.LineRange range : RichTextDrawSupport.wrapRanges(font, resolved, styles, width)) {
         // Lines are 10 pixels apart, and drawing stops after maxLines; zero or less draws
         // nothing.
         if (line >= maxLines) {
            break;
         }

         RichTextDrawSupport.drawRange(graphics, font, resolved, styles, range.start(), range.end(), x, y + 10 * line++, color);
      }

   }

   private ShopDescriptionText() {
   }
}
