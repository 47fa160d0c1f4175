/*
 * Builds a four-page editor for a particle effect over a private copy, and lays out lists of its
 * layers, keyframes and cues. Each `build` call registers fields and buttons through the host's
 * `Ui`. Each field queues a commit closure that writes its text back into the copy, and `sync`
 * runs those closures and then clamps the effect. Every button and list action commits first, then
 * changes the copy and hands it to `Ui.apply`. `build` also records list areas that `renderLists`
 * and the click, scroll, drag and release handlers use afterwards. Each list draws through one
 * `DrmLabelList` per slot.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.pelrevel.cobblenpc.PresentationParticles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Edit panels for a particle effect. Field values are written back whenever a button or list action commits them. */
final class PresentationParticleInspector {
  /**
   * Callbacks the host screen supplies to create widgets, report status keys and receive the
   * edited effect.
   */
  interface Ui {
    EditBox field(int x, int y, int labelWidth, int width, int maxLength, String key, String value);

    void button(int x, int y, int width, Component label, Runnable action);

    /**
     * Hosts that do not override this ignore `active`, so the current tab looks like any other
     * button.
     */
    default void page(int x, int y, int width, Component label, boolean active, Runnable action) {
      button(x, y, width, label, action);
    }

    void apply(PresentationParticles effect);

    void status(String message);
  }

  /**
   * Working copy made by `build`; until the first build it is null, and `sync` then returns a
   * fresh effect instead.
   */
  private PresentationParticles effect;
  /**
   * Page 0 is layer basics, 1 is layer geometry, 2 is keyframes and 3 is cues.
   */
  private int page;
  /**
   * These indices can fall out of range after a delete; `build` wraps them with `floorMod` before
   * reading an element.
   */
  private int layerIndex;
  private int keyIndex;
  private int cueIndex;
  private Ui ui;
  /**
   * One closure per field, run in the order the fields were created; cleared whenever fields are
   * rebuilt or an import replaces the effect.
   */
  private final List<Runnable> commits = new ArrayList<>();
  /**
   * Indexed by list slot: 0 is layers, 1 is keyframes, 2 is cues.
   */
  private final int[] listScroll = new int[3];
  /**
   * Created once rather than per `build`, so each slot's widget state carries over between
   * rebuilds.
   */
  private final DrmLabelList[] labelLists = {
    new DrmLabelList(), new DrmLabelList(), new DrmLabelList()
  };
  /**
   * Starts at -1 so the first render of each slot always reveals its selected row.
   */
  private final int[] lastSelection = {-1, -1, -1};
  private final List<ListArea> lists = new ArrayList<>();

  /**
   * Snapshot of one list's placement, rows, labels and selection callback, taken during `build`.
   */
  private record ListArea(
      int slot,
      int x,
      int y,
      int width,
      int rows,
      int count,
      String title,
      List<String> names,
      int selected,
      IntConsumer select) {}

  void clearFields() {
    commits.clear();
  }

  /**
   * Returns the live working copy rather than a copy of it. A `RuntimeException` from a commit
   * closure or from `clamp` propagates to the caller.
   */
  PresentationParticles sync() {
    if (effect == null) return new PresentationParticles();
    commits.forEach(Runnable::run);
    effect.clamp();
    return effect;
  }

  void build(
      Ui ui,
      PresentationParticles source,
      int x,
      int width,
      int listX,
      int listWidth,
      int listY,
      int listHeight) {
    this.ui = ui;
    // Edits go to a copy, so this class never writes to `source`.
    effect = source.copy();
    commits.clear();
    lists.clear();
    // Two columns with an 8px gap; for example, width 200 gives 96 per button.
    int half = (width - 8) / 2;
    button(
        x,
        190,
        half,
        "add_layer",
        () -> {
          // Layers are capped at 32. The new layer is selected and its slot-0 scroll set to it,
          // and the keyframe index is reset because keyframes belong to a layer.
          if (effect.layers.size() < 32) {
            effect.layers.add(new PresentationParticles.Layer());
            layerIndex = effect.layers.size() - 1;
            listScroll[0] = layerIndex;
            keyIndex = 0;
          }
        });
    button(
        x + half + 8,
        190,
        half,
        "delete_layer",
        () -> {
          if (!effect.layers.isEmpty()) {
            // `floorMod` covers a stale index. Selection then moves back one, staying at 0 when
            // the first layer was removed.
            effect.layers.remove(Math.floorMod(layerIndex, effect.layers.size()));
            layerIndex = Math.max(0, layerIndex - 1);
            keyIndex = 0;
          }
        });
    ui.button(
        x,
        216,
        half,
        tr("import"),
        () -> {
          // Parses the clipboard as a JSON object. Malformed JSON, a non-object root or a
          // `fromJson` failure only shows `import_error` and leaves the current effect in place.
          try {
            effect =
                PresentationParticles.fromJson(
                    JsonParser.parseString(Minecraft.getInstance().keyboardHandler.getClipboard())
                        .getAsJsonObject());
            // No commit runs first, so unsaved field edits are dropped, and the old closures are
            // cleared because they point at objects of the replaced effect.
            keyIndex = layerIndex = 0;
            commits.clear();
            ui.apply(effect);
          } catch (RuntimeException invalid) {
            ui.status("import_error");
          }
        });
    ui.button(
        x + half + 8,
        216,
        half,
        tr("export"),
        () -> {
          // Exports only after pending fields commit successfully, wrapping the effect under
          // `effect` beside a schema tag.
          if (!commit()) return;
          JsonObject root = new JsonObject();
          root.addProperty("schema", "dochi.particles.v1");
          root.add("effect", effect.toJson());
          Minecraft.getInstance().keyboardHandler.setClipboard(root.toString());
          ui.status("exported");
        });
    // Four tabs share the width with three 4px gaps; for example, width 200 gives tabs 47px wide.
    int tab = (width - 12) / 4;
    for (int i = 0; i < 4; i++) {
      int at = i;
      ui.page(
          x + i * (tab + 4),
          244,
          tab,
          tr("page" + i),
          page == i,
          () -> {
            if (!commit()) return;
            page = at;
            ui.apply(effect);
          });
    }
    // Pages 2 and 3 split the list column: layers take the upper half, and keyframes or cues take
    // the rest.
    int layerListHeight = page >= 2 ? listHeight / 2 : listHeight;
    list(
        0,
        listX,
        listY,
        listWidth,
        layerListHeight,
        effect.layers.stream().map(l -> l.name).toList(),
        layerIndex,
        "layers",
        index -> {
          layerIndex = index;
          keyIndex = 0;
        });

    // The cue page returns early, so no layer fields are built on it.
    if (page == 3) {
      list(
          2,
          listX,
          listY + layerListHeight,
          listWidth,
          listHeight - layerListHeight,
          effect.cues.stream()
              .map(c -> c.tick + " · " + c.type + (c.type.equals("sound") ? " · " + c.sound : ""))
              .toList(),
          cueIndex,
          "cues",
          index -> cueIndex = index);
      button(
          x,
          278,
          100,
          "add_cue",
          () -> {
            // Cues are capped at 64, and a new one is selected and scrolled into view in slot 2.
            if (effect.cues.size() < 64) {
              effect.cues.add(new PresentationParticles.Cue());
              cueIndex = effect.cues.size() - 1;
              listScroll[2] = cueIndex;
            }
          });
      button(
          x + 106,
          278,
          100,
          "delete_cue",
          () -> {
            // `cueIndex` is left as is and wrapped by `floorMod` on the next build.
            if (!effect.cues.isEmpty()) effect.cues.remove(Math.floorMod(cueIndex, effect.cues.size()));
          });
      // With no cues, only the lists and the add and delete buttons exist.
      if (effect.cues.isEmpty()) return;
      cueIndex = Math.floorMod(cueIndex, effect.cues.size());
      PresentationParticles.Cue cue = effect.cues.get(cueIndex);
      int row = (width - 12) / 2;
      int two = x + row + 12;
      // Toggles between `sound` and `shake`; any other type becomes `sound`.
      ui.button(
          x,
          308,
          width,
          Component.translatable(
              key("cue_type"), cueIndex + 1, effect.cues.size(), cue.type),
          () -> {
            if (!commit()) return;
            cue.type = cue.type.equals("sound") ? "shake" : "sound";
            ui.apply(effect);
          });
      // The cast truncates, so 2.9 becomes 2.
      number(x, 338, row, "key_tick", cue.tick, v -> cue.tick = (int) v);
      // Switching type only changes which fields are shown; the other type's values stay on the
      // cue.
      if (cue.type.equals("sound")) {
        text(x, 368, width, "sound", cue.sound, v -> cue.sound = v, 256);
        number(x, 398, row, "volume", cue.volume, v -> cue.volume = v);
        number(two, 398, row, "pitch", cue.pitch, v -> cue.pitch = v);
      } else {
        number(two, 338, row, "duration", cue.duration, v -> cue.duration = (int) v);
        number(x, 368, row, "strength", cue.strength, v -> cue.strength = v);
      }
      return;
    }

    if (effect.layers.isEmpty()) return;
    layerIndex = Math.floorMod(layerIndex, effect.layers.size());
    PresentationParticles.Layer layer = effect.layers.get(layerIndex);
    int half2 = (width - 12) / 2;
    int right = x + half2 + 12;
    if (page == 0) {
      text(x, 278, width, "name", layer.name, v -> layer.name = v, 96);
      // Particle id and data live as strings in the emission parameter map, and the given defaults
      // are shown while a key is absent.
      text(x, 306, width, "particle", layer.emission.text("particleId", "minecraft:end_rod"),
          v -> layer.emission.params.put("particleId", v), 256);
      text(x, 334, width, "options", layer.emission.text("particleData", ""),
          v -> layer.emission.params.put("particleData", v), 1024);
      List<String> shapes = List.of("point", "line", "ring", "arc", "sector", "pillar");
      ui.button(x, 362, half2, Component.translatable(key("shape"), layer.emission.text("shape", "ring")), () -> {
        if (!commit()) return;
        // Unknown or missing shapes give `indexOf` -1, so the next shape is `point`, and `pillar`
        // wraps back to `point`.
        String next = shapes.get(Math.floorMod(shapes.indexOf(layer.emission.text("shape", "ring")) + 1, shapes.size()));
        layer.emission.params.put("shape", next);
        ui.apply(effect);
      });
      // The effect-wide duration is edited here beside the layer's own ticks.
      number(right, 362, half2, "duration", effect.durationTicks, v -> effect.durationTicks = (int) v);
      number(x, 390, half2, "start", layer.startTick, v -> layer.startTick = (int) v);
      number(right, 390, half2, "end", layer.endTick, v -> layer.endTick = (int) v);
      number(x, 418, half2, "interval", layer.intervalTicks, v -> layer.intervalTicks = (int) v);
      // `param` fields read and write the layer's emission map, showing the fallback until a value
      // is committed.
      param(right, 418, half2, "count", layer, 1);
      param(x, 446, half2, "samples", layer, 24);
      param(right, 446, half2, "radius", layer, 2);
      param(x, 474, half2, "spread", layer, 0);
      param(right, 474, half2, "speed", layer, 0);
    } else if (page == 1) {
      String[] keys = {"offsetX", "offsetY", "offsetZ", "velocityX", "velocityY", "velocityZ",
          "height", "length", "yaw", "pitch", "arcHeight"};
      // Lays the 11 keys out in two columns of 28px rows; for example, i=5 (`velocityZ`) lands in
      // the right column at y=334. `height` defaults to 3, `length` to 5 and all others to 0.
      for (int i = 0; i < keys.length; i++)
        param(
            x + i % 2 * (half2 + 12),
            278 + (i / 2) * 28,
            half2,
            keys[i],
            layer,
            keys[i].equals("height") ? 3 : keys[i].equals("length") ? 5 : 0);
      // Fills the right cell of the sixth row, beside `arcHeight` at i=10.
      ui.button(right, 418, half2, Component.translatable(key("interpolate"), layer.interpolate), () -> {
        if (!commit()) return;
        layer.interpolate = !layer.interpolate;
        ui.apply(effect);
      });
      number(x, 446, half2, "endRadius", layer.endRadius, v -> layer.endRadius = v);
      number(right, 446, half2, "endHeight", layer.endHeight, v -> layer.endHeight = v);
      number(x, 474, half2, "endYaw", layer.endYaw, v -> layer.endYaw = v);
    } else {
      list(
          1,
          listX,
          listY + layerListHeight,
          listWidth,
          listHeight - layerListHeight,
          layer.keyframes.stream()
              .map(k -> tr("key_tick").getString() + ": " + k.tick + " · " + trim(k.x) + ", " + trim(k.y) + ", " + trim(k.z))
              .toList(),
          keyIndex,
          "keys",
          i -> keyIndex = i);
      button(x, 278, 100, "add_key", () -> {
        if (layer.keyframes.size() < 64) {
          PresentationParticles.Keyframe key = new PresentationParticles.Keyframe();
          // A new keyframe starts at the layer's end tick.
          key.tick = layer.endTick;
          layer.keyframes.add(key);
          keyIndex = layer.keyframes.size() - 1;
          listScroll[1] = keyIndex;
        }
      });
      button(x + 106, 278, 100, "delete_key", () -> {
        if (!layer.keyframes.isEmpty()) layer.keyframes.remove(Math.floorMod(keyIndex, layer.keyframes.size()));
      });
      param(x, 478, half2, "startAngle", layer, -60);
      param(right, 478, half2, "endAngle", layer, 60);
      number(x, 418, half2, "endX", layer.endX, v -> layer.endX = v);
      number(right, 418, half2, "endY", layer.endY, v -> layer.endY = v);
      number(x, 450, half2, "endZ", layer.endZ, v -> layer.endZ = v);
      // Fields for a single keyframe appear only when the layer has one.
      if (layer.keyframes.isEmpty()) return;
      keyIndex = Math.floorMod(keyIndex, layer.keyframes.size());
      PresentationParticles.Keyframe k = layer.keyframes.get(keyIndex);
      number(x, 314, half2, "key_tick", k.tick, v -> k.tick = (int) v);
      number(right, 314, half2, "radius", k.radius, v -> k.radius = v);
      number(x, 346, half2, "offsetX", k.x, v -> k.x = v);
      number(right, 346, half2, "offsetY", k.y, v -> k.y = v);
      number(x, 378, half2, "offsetZ", k.z, v -> k.z = v);
      number(right, 378, half2, "yaw", k.yaw, v -> k.yaw = v);
    }
  }

  private void list(
      int slot,
      int x,
      int y,
      int width,
      int height,
      List<String> names,
      int selected,
      String title,
      IntConsumer select) {
    // 28px is kept for the title and each row is 24px; for example, height 150 gives 5 rows, and
    // any height under 52 still gives 1.
    int rows = Math.max(1, (height - 28) / 24);
    int max = Math.max(0, names.size() - rows);
    // Clamps the stored scroll so it never passes the last full page of names.
    listScroll[slot] = Math.min(listScroll[slot], max);
    lists.add(
        new ListArea(
            slot,
            x,
            y,
            width,
            rows,
            names.size(),
            tr(title).getString() + " (" + names.size() + ")",
            List.copyOf(names),
            selected,
            select));
  }

  void renderLists(GuiGraphics context, Font font, int mx, int my) {
    for (ListArea list : lists) {
      // The title can wrap, and the returned height pushes the divider and rows down.
      int titleHeight =
          DrmLabelFlow.draw(
              context,
              font,
              list.title(),
              list.x(),
              list.y(),
              list.width(),
              -7488513);
      DrmEditorUi.horizontalDivider(context, list.x(), list.y() + titleHeight + 3, list.width());
      DrmLabelList labels = labelLists[list.slot()];
      java.util.ArrayList<DrmLabelList.Entry> entries = new java.util.ArrayList<>();
      for (int i = 0; i < list.names().size(); i++)
        entries.add(DrmLabelList.Entry.text((i + 1) + ". " + list.names().get(i)));
      labels.entries(entries);
      // Row area is the reserved height minus the title and a 10px gap; for example, 5 rows with a
      // 9px title gives 20+120-19 = 121.
      labels.bounds(
          font,
          list.x(),
          list.y() + titleHeight + 10,
          list.width(),
          Math.max(1, 20 + list.rows() * 24 - titleHeight - 10));
      // Reveals only when the selection changes, so a list the user scrolled is not pulled back on
      // every frame.
      if (lastSelection[list.slot()] != list.selected()) {
        labels.reveal(list.selected());
        lastSelection[list.slot()] = list.selected();
      }
      labels.draw(context, font, list.selected(), mx, my);
      if (list.names().isEmpty())
        DrmLabelFlow.draw(
            context,
            font,
            tr("empty_list"),
            list.x() + 6,
            list.y() + titleHeight + 17,
            list.width() - 12,
            DrmEditorUi.mutedTextColor());
    }
  }

  /**
   * Handles the left button only. The label list gets first chance at the click, then a hit row
   * selects only if the commit succeeds, and the click counts as handled either way.
   */
  boolean clickList(double mx, double my, int button) {
    if (button != 0) return false;
    for (ListArea list : lists) {
      DrmLabelList labels = labelLists[list.slot()];
      if (labels.click(mx, my, button)) return true;
      int pressed = labels.at(mx, my);
      if (pressed >= 0) {
        if (commit()) {
          list.select().accept(pressed);
          ui.apply(effect);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Commits before scrolling and applies afterwards; a failed commit still consumes the wheel
   * event.
   */
  boolean scrollList(double mx, double my, double direction) {
    for (ListArea list : lists) {
      DrmLabelList labels = labelLists[list.slot()];
      if (labels.contains(mx, my)) {
        if (!commit()) return true;
        labels.wheel(mx, my, direction);
        ui.apply(effect);
        return true;
      }
    }
    return false;
  }

  /**
   * Passes drags to all three label lists, including ones the current page does not show.
   */
  boolean dragList(double mx, double my, int button) {
    for (DrmLabelList labels : labelLists) {
      if (labels.drag(mx, my, button)) return true;
    }
    return false;
  }

  boolean releaseLists(int button) {
    for (DrmLabelList labels : labelLists) {
      if (labels.release(button)) return true;
    }
    return false;
  }

  /**
   * Rounds half-up to three decimals and drops trailing zeros, so 1.23456 shows as `1.235` and 2.0
   * as `2`.
   */
  private static String trim(double value) {
    return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }

  /**
   * Any commit failure shows the `import_error` status and blocks the action that asked for the
   * commit.
   */
  private boolean commit() {
    try {
      sync();
      return true;
    } catch (RuntimeException invalid) {
      ui.status("import_error");
      return false;
    }
  }

  /**
   * Wraps each action as commit, then change, then apply, so typed values are not lost when the
   * action triggers a rebuild.
   */
  private void button(int x, int y, int w, String key, Runnable action) {
    ui.button(
        x,
        y,
        w,
        tr(key),
        () -> {
          if (!commit()) return;
          action.run();
          ui.apply(effect);
        });
  }

  private void text(int x, int y, int w, String key, String value, Consumer<String> set, int max) {
    // The first 64px hold the label and the rest holds the input.
    EditBox field = ui.field(x, y, 64, w - 64, max, key(key), value);
    commits.add(() -> set.accept(field.getValue().trim()));
  }

  private void number(int x, int y, int w, String key, double value, DoubleConsumer set) {
    // Input is limited to 10 characters, starting from the rounded text of the current value.
    EditBox field = ui.field(x, y, 64, w - 64, 10, key(key), trim(value));
    commits.add(
        () -> {
          try {
            double v = Double.parseDouble(field.getValue());
            // Text that is not a number, or that parses to infinity or NaN such as `1e400`, is
            // skipped and the previous value stays.
            if (Double.isFinite(v)) set.accept(v);
          } catch (NumberFormatException ignored) {
          }
        });
  }

  private void param(int x, int y, int w, String key, PresentationParticles.Layer layer, double fallback) {
    number(x, y, w, key, layer.emission.decimal(key, fallback), v -> layer.emission.params.put(key, v));
  }

  private static String key(String key) {
    // Every label and status key shares this translation prefix.
    return "screen.cobble_npc.presentation.particles." + key;
  }

  private static Component tr(String key) {
    return Component.translatable(key(key));
  }
}
