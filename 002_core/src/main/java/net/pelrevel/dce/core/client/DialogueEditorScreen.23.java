package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
  private final LabelViewportGroup completeLabels = new LabelViewportGroup();
  private final List<BlueprintCard> blueprintCards = new ArrayList<>();
  private BlueprintRect blueprintDetailRect;
  private BlueprintRect blueprintGraphRect;
  private BlueprintRect textStyleRect;
  private final EditorHoverTextController hoverText = new EditorHoverTextController();
  private BlueprintRect textStylePaletteRect;
  private BlueprintRect textStyleHexRect;
  private BlueprintRect textStyleCopyRect;
  private BlueprintRect textStylePasteRect;
  private BlueprintRect textStyleBoldRect;
  private BlueprintRect textStyleItalicRect;
  private BlueprintRect textStyleUnderlineRect;
  private BlueprintRect textStyleStrikeRect;
  private BlueprintRect textStyleApplyRect;
  private BlueprintRect textStyleClearRect;
  private BlueprintRect textStyleCloseRect;
  private EditBox textStyleHexBox;
  /**
   * Selection bounds in the node text, half-open [start, end); -1 means unset.
   */
  private int textStyleStart = -1;
  private int textStyleEnd = -1;
  private int textStyleR = 255;
  private int textStyleG = 255;
  private int textStyleB = 255;
  private boolean textStyleBold;
  private boolean textStyleItalic;
  private boolean textStyleUnderline;
  private boolean textStyleStrike;
  private boolean textStyleClearPending;
  private double blueprintZoom = 1.0D;

  private void updateTextStyleDraftFromHexInput(String value) {
    Integer color = parseTextStyleHexInput(value);
    if (color == null) {
      return;
    }
    this.textStyleR = (color >> 16) & 0xFF;
    this.textStyleG = (color >> 8) & 0xFF;
    this.textStyleB = color & 0xFF;
    // Does not rewrite the box, so partial text being typed stays as it is; invalid input is
    // ignored.
    this.textStyleClearPending = false;
  }

  /**
   * On success the box is normalised to the formatted draft colour; on failure the draft colour is
   * kept.
   */
  private boolean syncTextStyleDraftFromHexField(boolean reportInvalid) {
    Integer color = parseTextStyleHexInput(getBoxValue(this.textStyleHexBox));
    if (color == null) {
      if (reportInvalid) {
        showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
      }
      return false;
    }
    this.textStyleR = (color >> 16) & 0xFF;
    this.textStyleG = (color >> 8) & 0xFF;
    this.textStyleB = color & 0xFF;
    // Any colour change cancels a pending clear.
    this.textStyleClearPending = false;
    setBoxValue(this.textStyleHexBox, textStyleHexColor());
    return true;
  }

  private void copyTextStyleColorCode() {
    // When the field holds invalid text, the box is reset to the draft so the copied code matches
    // what is shown.
    if (!syncTextStyleDraftFromHexField(false) && this.textStyleHexBox != null) {
      setBoxValue(this.textStyleHexBox, textStyleHexColor());
    }
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft != null) {
      minecraft.keyboardHandler.setClipboard(textStyleHexColor());
    }
    showStatus(tr("text_style_color_copied", "Color code copied:") + " " + textStyleHexColor());
  }

  private void pasteTextStyleColorCode() {
    Minecraft minecraft = Minecraft.getInstance();
    String clipboard = minecraft == null ? "" : minecraft.keyboardHandler.getClipboard();
    Integer color = parseTextStyleHexInput(clipboard);
    // Invalid clipboard contents restore the box to the current draft rather than leaving it
    // untouched.
    if (color == null) {
      if (this.textStyleHexBox != null) {
        setBoxValue(this.textStyleHexBox, textStyleHexColor());
      }
      showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
      return;
    }
    this.textStyleR = (color >> 16) & 0xFF;
    this.textStyleG = (color >> 8) & 0xFF;
    this.textStyleB = color & 0xFF;
    this.textStyleClearPending = false;
    if (this.textStyleHexBox != null) {
      setBoxValue(this.textStyleHexBox, textStyleHexColor());
    }
    showStatus(tr("text_style_color_pasted", "Color code pasted:") + " " + textStyleHexColor());
  }

  private void applyTextStyleToSelection(boolean clearOnly, boolean closeAfter) {
    // Positions -1 or an empty range mean there is no selection, so the menu just closes.
    if (this.textStyleStart < 0 || this.textStyleEnd <= this.textStyleStart) {
      closeTextStyleMenu();
      return;
    }
    JsonObject node = currentNode();
    // A null replacement removes styling from the selected range instead of adding a style.
    RichTextStyleSupport.Style replacement = clearOnly
        ? null
        : new RichTextStyleSupport.Style(this.textStyleStart, this.textStyleEnd, textStyleHexColor(),
            this.textStyleBold, this.textStyleItalic, this.textStyleUnderline, this.textStyleStrike);
    node.add("textStyles", RichTextStyleSupport.replaceSelection(
        DialogueDocument.array(node, "textStyles"), this.textStyleStart, this.textStyleEnd, replacement));
    if (closeAfter) {
      closeTextStyleMenu();
    }
    if (clearOnly) {
      showStatus("Text style cleared.");
    } else {
      showStatus("Text style applied.");
    }
  }

  /**
   * Keeps style ranges aligned with the text after an edit by finding the one changed span: the
   * common prefix and common suffix are left alone and everything between them counts as replaced.
   */
  private void adjustNodeTextStylesForEdit(JsonObject node, String before, String after) {
    if (node == null) {
      return;
    }
    String oldText = before == null ? "" : before;
    String newText = after == null ? "" : after;
    // An unchanged string or a node without "textStyles" leaves the node untouched.
    if (oldText.equals(newText) || !node.has("textStyles")) {
      return;
    }
    int prefix = 0;
    int min = Math.min(oldText.length(), newText.length());
    while (prefix < min && oldText.charAt(prefix) == newText.charAt(prefix)) {
      prefix++;
    }
    int oldSuffix = oldText.length();
    int newSuffix = newText.length();
    // The suffix scan stops at the prefix so the two never overlap on repeated characters; for
    // "aa" to "aaa" the prefix is 2 and the suffix scan does not move.
    while (oldSuffix > prefix && newSuffix > prefix
        && oldText.charAt(oldSuffix - 1) == newText.charAt(newSuffix - 1)) {
      oldSuffix--;
      newSuffix--;
    }
    // For "hello world" to "hello big world": prefix 6, oldChanged 0, newChanged 4, delta 4 and
    // changedEnd 6.
    int oldChanged = oldSuffix - prefix;
    int newChanged = newSuffix - prefix;
    int delta = newChanged - oldChanged;
    int changedEnd = prefix + oldChanged;
    JsonArray adjusted = new JsonArray();
    for (JsonElement element : DialogueDocument.array(node, "textStyles")) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject style = element.getAsJsonObject();
      int start = DialogueDocument.intValue(style, "start", -1);
      int end = DialogueDocument.intValue(style, "end", -1);
      if (start < 0 || end <= start) {
        continue;
      }
      // Ranges ending before the change stay put, ranges starting after it shift by delta, and
      // ranges overlapping it keep their start and stretch or shrink by delta; in the example,
      // [6,11) becomes [10,15) and [0,11) becomes [0,15).
      if (end <= prefix) {
        // 편집 앞쪽 범위는 변하지 않음.
      } else if (start >= changedEnd) {
        start += delta;
        end += delta;
      } else {
        end += delta;
      }
      // A range that sits entirely inside deleted text collapses to zero width here and is dropped
      // just below; deleting "bcde" from "abcdef" removes a style on [2,4).
      start = clamp(start, 0, newText.length());
      end = clamp(end, start, newText.length());
      if (end <= start) {
        continue;
      }
      style.addProperty("start", start);
      style.addProperty("end", end);
      adjusted.add(style);
    }
    // The array is rebuilt, not patched, so non-object entries and invalid ranges are removed from
    // the node as a side effect.
    node.add("textStyles", adjusted);
  }

  private void drawTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
    if (this.textStyleRect == null) {
      return;
    }
    // Lays out the menu rects before any of them is drawn or used for hover regions.
    layoutTextStyleMenuRects();
    drawFlyoutPanel(graphics, this.textStyleRect);
    int x = this.textStyleRect.x;
    int y = this.textStyleRect.y;
    int w = this.textStyleRect.width;
    graphics.drawString(this.font, DochiGameEditorText.translate("dochi.faction_editor.text.palette"),
        x + 16, y + 14, 0xFFA7FF70, false);
    graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.target_dialogue_text_6222c5"),
        x + 16, y + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    graphics.drawString(this.font, tr("text_style_hex", "Hex color"), x + 16, y + 38,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    if (this.textStyleHexRect != null) {
      boolean focused = isFocusedWidget(this.textStyleHexBox);
      graphics.fill(this.textStyleHexRect.x, this.textStyleHexRect.y,
          this.textStyleHexRect.x + this.textStyleHexRect.width,
          this.textStyleHexRect.y + this.textStyleHexRect.height,
          focused ? 0xFF162538 : 0xFF141B25);
      graphics.renderOutline(this.textStyleHexRect.x, this.textStyleHexRect.y,
          this.textStyleHexRect.width, this.textStyleHexRect.height,
          focused ? 0xFF9DC5FF : 0xFF5A6573);
      if (this.textStyleHexBox != null) {
        this.textStyleHexBox.render(graphics, mouseX, mouseY, 0.0F);
      }
    }
    drawTextStyleButton(graphics, this.textStyleCopyRect, tr("text_style_copy", "Copy"), mouseX, mouseY, 0xFF20252D);
    drawTextStyleButton(graphics, this.textStylePasteRect, tr("text_style_paste", "Paste"), mouseX, mouseY, 0xFF20252D);
    graphics.drawString(this.font, "R " + clamp(this.textStyleR, 0, 255), x + 16, y + 87,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    graphics.drawString(this.font, "G " + clamp(this.textStyleG, 0, 255), x + 92, y + 87,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    graphics.drawString(this.font, "B " + clamp(this.textStyleB, 0, 255), x + 168, y + 87,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    // Forces full alpha so the swatch is always opaque.
    int color = 0xFF000000
        | ((this.textStyleR & 0xFF) << 16)
        | ((this.textStyleG & 0xFF) << 8)
        | (this.textStyleB & 0xFF);
    int swatchX = x + w - 134;
    int swatchY = y + 50;
    graphics.drawString(this.font, DochiGameEditorText.translate("dochi.hud_maker.hud.selected"),
        swatchX, swatchY - 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    graphics.fill(swatchX, swatchY, x + w - 16, swatchY + 34, color);
    graphics.renderOutline(swatchX, swatchY, x + w - 16 - swatchX, 34, 0xFF9DC5FF);
    graphics.drawString(this.font, textStyleHexColor(), swatchX + 8, swatchY + 12,
        textStyleReadableTextColor(), false);
    drawTextStylePalette(graphics);
    drawTextStyleToggle(graphics, this.textStyleBoldRect, "B", this.textStyleBold, mouseX, mouseY);
    drawTextStyleToggle(graphics, this.textStyleItalicRect, "I", this.textStyleItalic, mouseX, mouseY);
    drawTextStyleToggle(graphics, this.textStyleUnderlineRect, "U", this.textStyleUnderline, mouseX, mouseY);
    drawTextStyleToggle(graphics, this.textStyleStrikeRect, "S", this.textStyleStrike, mouseX, mouseY);
    drawTextStyleButton(graphics, this.textStyleApplyRect, "Apply", mouseX, mouseY, 0xFF2D4A34);
    drawTextStyleButton(graphics, this.textStyleClearRect, "Clear", mouseX, mouseY,
        this.textStyleClearPending ? 0xFF6A3030 : 0xFF4A2D34);
    drawTextStyleButton(graphics, this.textStyleCloseRect, "Close", mouseX, mouseY, 0xFF20252D);
    String guide = this.textStyleClearPending
        ? "Clear pending. Press Apply to remove style."
        : "Pick style, then press Apply to save it.";
    graphics.drawString(this.font, guide, x + 16, y + this.textStyleRect.height - 30,
        DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    // Drawn last so the tooltip sits above the menu.
    renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
  }

  private void drawTextStylePalette(GuiGraphics graphics) {
    if (this.textStylePaletteRect == null) {
      return;
    }
    int step = 3;
    // Samples the palette at the top-left of each 3 px cell; the min calls clip the last row and
    // column to the rect.
    for (int py = 0; py < this.textStylePaletteRect.height; py += step) {
      for (int px = 0; px < this.textStylePaletteRect.width; px += step) {
        int rgb = textStyleColorFromPalette(px, py, this.textStylePaletteRect.width,
            this.textStylePaletteRect.height);
        graphics.fill(this.textStylePaletteRect.x + px, this.textStylePaletteRect.y + py,
            this.textStylePaletteRect.x + Math.min(this.textStylePaletteRect.width, px + step),
            this.textStylePaletteRect.y + Math.min(this.textStylePaletteRect.height, py + step),
            0xFF000000 | rgb);
      }
    }
    graphics.renderOutline(this.textStylePaletteRect.x, this.textStylePaletteRect.y,
        this.textStylePaletteRect.width, this.textStylePaletteRect.height, 0xFF9DC5FF);
  }

  private void drawTextStyleToggle(GuiGraphics graphics, BlueprintRect rect, String label, boolean active,
      int mouseX, int mouseY) {
    drawTextStyleButton(graphics, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
  }

  private void drawTextStyleButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY,
      int baseFill) {
    if (rect == null) {
      return;
    }
    boolean hovered = rect.contains(mouseX, mouseY);
    int fill = hovered ? 0xFF2E4A70 : baseFill;
    DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
    // Centres the label but keeps it at least 4 px from the left edge when it is wider than the
    // button.
    int tx = rect.x + Math.max(4, (rect.width - this.font.width(label)) / 2);
    graphics.drawString(this.font, label, tx, rect.y + 7, 0xFFFFFFFF, false);
  }

  private void renderTextStyleButtonTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
    // Regions are rebuilt on every draw so hover areas follow the current layout; rects that are
    // null are skipped.
    this.hoverText.clearRegions();
    addTextStyleHover(this.textStyleBoldRect, "dochi.editor.hover.text_style.bold");
    addTextStyleHover(this.textStyleItalicRect, "dochi.editor.hover.text_style.italic");
    addTextStyleHover(this.textStyleUnderlineRect, "dochi.editor.hover.text_style.underline");
    addTextStyleHover(this.textStyleStrikeRect, "dochi.editor.hover.text_style.strikethrough");
    addTextStyleHover(this.textStyleCopyRect, "dochi_rpg_maker.editor.dialogue.text_style_copy_help");
    addTextStyleHover(this.textStylePasteRect, "dochi_rpg_maker.editor.dialogue.text_style_paste_help");
    addTextStyleHover(this.textStyleApplyRect, "dochi.editor.hover.text_style.apply");
    addTextStyleHover(this.textStyleClearRect, "dochi.editor.hover.text_style.clear");
    addTextStyleHover(this.textStyleCloseRect, "dochi.editor.hover.text_style.close");
    this.hoverText.render(graphics, this.font, mouseX, mouseY, editorWidth(), editorHeight(), false);
  }

  private void addTextStyleHover(BlueprintRect rect, String key) {
    if (rect == null) {
      return;
    }
    this.hoverText.addRegion(rect.x, rect.y, rect.width, rect.height,
        () -> DochiGameEditorText.translateIfKey(key, true));
  }

  private String textStyleHexColor() {
    return HexColorCode.formatRgb((clamp(this.textStyleR, 0, 255) << 16)
        | (clamp(this.textStyleG, 0, 255) << 8)
        | clamp(this.textStyleB, 0, 255));
  }

  private int textStyleReadableTextColor() {
    int r = clamp(this.textStyleR, 0, 255);
    int g = clamp(this.textStyleG, 0, 255);
    int b = clamp(this.textStyleB, 0, 255);
    // Weighted brightness picks dark or white text over the swatch; #A7FF70 gives about 212, so
    // dark text is used, while #0000FF gives 29, so white is used.
    int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
    return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
  }

  private int textStyleColorFromPalette(int x, int y, int width, int height) {
    return EditorColorPalette.palette(x, y, width, height);
  }

  private static float clampFloat(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Falls back when the text is not a valid hex colour.
   */
  private static int parseEditorHexColor(String value, int fallback) {
    Integer parsed = parseTextStyleHexInput(value);
    return parsed == null ? fallback : parsed;
  }

  static Integer parseTextStyleHexInput(String value) {
    return HexColorCode.parseRgb(value);
  }

  private void drawBlueprintPanel(GuiGraphics graphics, int x, int y, int width, int height) {
    graphics.fill(x, y, x + width, y + height, 0xE50B1C30);
    // The grid spacing follows the zoom but never drops below 8 px; at zoom 0.25 the step would be
    // 5 and is raised to 8.
    int step = Math.max(8, (int) Math.round(18.0D * this.blueprintZoom));
    for (int gx = x; gx < x + width; gx += step) {
      // Every fourth line is drawn brighter as a major line; at zoom 1 that is every 72 px.
      int color = ((gx - x) % Math.max(step, step * 4) == 0) ? 0x88478DFF : 0x33478DFF;
      graphics.fill(gx, y, gx + 1, y + height, color);
    }
    for (int gy = y; gy < y + height; gy += step) {
      int color = ((gy - y) % Math.max(step, step * 4) == 0) ? 0x88478DFF : 0x33478DFF;
      graphics.fill(x, gy, x + width, gy + 1, color);
    }
    graphics.renderOutline(x, y, width, height, 0xFF6FA8FF);
  }

  private void drawBlueprintArtwork(GuiGraphics graphics) {
    if (this.blueprintDetailRect != null) {
      drawPanel(graphics, this.blueprintDetailRect.x, this.blueprintDetailRect.y,
          this.blueprintDetailRect.width, this.blueprintDetailRect.height);
    }
    drawBlueprintLinks(graphics);
    for (BlueprintCard card : this.blueprintCards) {
      int fill = card.active ? 0xEE233758 : 0xEE252A33;
      int border = card.active ? 0xFF9DC5FF : 0xFF566173;
      graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
      if (card.active) {
        graphics.renderOutline(card.x - 3, card.y - 3, card.width + 6, card.height + 6, 0xFF4E8DFF);
        graphics.renderOutline(card.x - 1, card.y - 1, card.width + 2, card.height + 2, 0xFFBBD6FF);
      }
      graphics.renderOutline(card.x, card.y, card.width, card.height, border);
      graphics.fill(card.x + 8, card.y + card.height - 18, card.x + card.width - 8, card.y + card.height - 17,
        card.active ? 0xFF8DB7FF : 0xFF3A4558);
      this.completeLabels.drawParagraphs(graphics, this.font, card.name,
        List.of(
          DochiGameEditorText.literal(card.title),
          DochiGameEditorText.literal(card.meta),
          DochiGameEditorText.literal(card.text),
          DochiGameEditorText.literal(card.detail)),
          card.x + 10, card.y + 8, card.width - 20, card.height - 16,
          DrmUiTextColors.primary(), false, false, null, 1.0F);
    }
  }

  private void drawBlueprintLinks(GuiGraphics graphics) {
    // With duplicate card names, the later card wins as the link target.
    Map<String, BlueprintCard> byName = new HashMap<>();
    for (BlueprintCard card : this.blueprintCards) {
      byName.put(card.name, card);
    }
    for (BlueprintCard from : this.blueprintCards) {
      JsonObject node = nodeByName(from.name);
      // Only "start" nodes draw route links; choice actions of type "goto" draw links from any
      // node, in a different colour.
      if ("start".equals(nodeType(node))) {
        for (JsonElement element : DialogueDocument.array(node, "routes")) {
          if (element.isJsonObject()) {
            drawBlueprintLink(graphics, from,
              byName.get(DialogueDocument.string(element.getAsJsonObject(), "goto", "")), 0xFF4EC2A5);
          }
        }
      }
      for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
        if (!choiceElement.isJsonObject()) {
          continue;
        }
        for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
          if (actionElement.isJsonObject()) {
            JsonObject action = actionElement.getAsJsonObject();
            if ("goto".equals(DialogueDocument.string(action, "type", ""))) {
              drawBlueprintLink(graphics, from, byName.get(DialogueDocument.string(action, "value", "")), 0xFF7B8FDA);
            }
          }
        }
      }
    }
  }

  private void drawBlueprintLink(GuiGraphics graphics, BlueprintCard from, BlueprintCard to, int color) {
    // Unknown targets come back as null from the name map and are skipped, as are links from a
    // card to itself.
    if (from == null || to == null || from == to) {
      return;
    }
    int[] start = cardEdgePoint(from, to.centerX(), to.centerY());
    int[] end = cardEdgePoint(to, from.centerX(), from.centerY());
    drawDottedLine(graphics, start[0], start[1], end[0], end[1], color);
    graphics.fill(end[0] - 3, end[1] - 3, end[0] + 4, end[1] + 4, color);
  }

  // Point where the line from the card's center toward the target leaves the card's border.
  private int[] cardEdgePoint(BlueprintCard card, int targetX, int targetY) {
    double cx = card.centerX();
    double cy = card.centerY();
    double dx = targetX - cx;
    double dy = targetY - cy;
    // A target at the centre would make both divisions 0/0, so the centre itself is returned.
    if (Math.abs(dx) < 0.001D && Math.abs(dy) < 0.001D) {
      return new int[] {(int) Math.round(cx), (int) Math.round(cy)};
    }
    double halfW = card.width / 2.0D;
    double halfH = card.height / 2.0D;
    // Uses the smaller of the two scale factors so the point lands on whichever edge is hit first;
    // when dx or dy is 0 the double division gives infinity and the other axis wins. For a 100x40
    // card centred at (50,20) and a target at (250,20), the scale is 0.25 and the point is
    // (100,20).
    double scale = Math.min(Math.abs(halfW / dx), Math.abs(halfH / dy));
    return new int[] {(int) Math.round(cx + dx * scale), (int) Math.round(cy + dy * scale)};
  }

  private void drawDottedLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double length = Math.sqrt(dx * dx + dy * dy);
    // Links shorter than a pixel are skipped, which also keeps the ratio below from dividing by
    // zero.
    if (length < 1.0D) {
      return;
    }
    // Places one 4x4 dot every 8 px from the start; the last dot falls on the end point only when
    // the length is a multiple of 8.
    for (double distance = 0; distance <= length; distance += 8.0D) {
      double ratio = distance / length;
      int x = (int) Math.round(x1 + dx * ratio);
      int y = (int) Math.round(y1 + dy * ratio);
      graphics.fill(x - 1, y - 1, x + 3, y + 3, color);
    }
  }

  private int blueprintScreenX(int worldX) {
    BlueprintRect graph = this.blueprintGraphRect;
    // Without a graph rect, the origin falls back to a fixed offset from the layout.
    int origin = graph == null ? layout().left + 18 : graph.x;
    // Zoom scales around the graph origin, so the origin stays fixed on screen; with origin 100,
    // worldX 200 and zoom 1.5 the result is 250.
    return origin + (int) Math.round((worldX - origin) * this.blueprintZoom);
  }

  private int blueprintScreenY(int worldY) {
    BlueprintRect graph = this.blueprintGraphRect;
    int origin = graph == null ? layout().top + 74 : graph.y;
    return origin + (int) Math.round((worldY - origin) * this.blueprintZoom);
  }

  /**
   * Card positions x/y are mutable screen coordinates, and worldX/worldY hold the unzoomed
   * position.
   */
  @Environment(EnvType.CLIENT)
  private static final class BlueprintCard {
    int x;
    int y;
    final int width;
    final int height;
    int worldX;
    int worldY;
    final String name;
    final boolean active;
    final String title;
    final String meta;
    final String text;
    final String detail;

    BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active,
              String title, String meta, String text, String detail) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.worldX = worldX;
      this.worldY = worldY;
      this.name = name;
      this.active = active;
      this.title = title;
      this.meta = meta;
      this.text = text;
      this.detail = detail;
    }

    /**
     * Both edges are inclusive, so a hit spans width + 1 pixels.
     */
    boolean contains(double mouseX, double mouseY) {
      return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
    }

    /**
     * Integer division rounds the centre down for odd widths.
     */
    int centerX() {
      return this.x + this.width / 2;
    }

    int centerY() {
      return this.y + this.height / 2;
    }
  }

  @Environment(EnvType.CLIENT)
  private static final class BlueprintRect {
    int x;
    int y;
    int width;
    int height;

    BlueprintRect(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }

    boolean contains(double mouseX, double mouseY) {
      return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
    }
  }
}
