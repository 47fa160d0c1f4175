/*
 * Builds the editor panel for one badge presentation track held as a JSON object. It lays out
 * captions and input fields from top to bottom, and the track's "kind" decides which numeric,
 * image, text, sound and color inputs appear. Each field stores its raw text in the shared fields
 * map under the track id plus ":effect:" plus the parameter name. It copies the value into the
 * JSON only when the text validates; otherwise that key goes into the shared invalid set. The
 * changed callback runs on each accepted edit, and refresh runs after a picker or menu choice so
 * the owner can rebuild. A color picker flyout acts as a modal, and the input methods forward
 * events to it only while it is open.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BadgePresentationInspector {
    /**
     * A caption with its position, wrap width and color, kept so render can draw it again each
     * frame.
     */
    private record Label(Component text, int x, int y, int width, int color) {}
    private final Screen owner;
    private final Consumer<AbstractWidget> register;
    private final Runnable changed;
    private final Runnable refresh;
    /**
     * Owner-shared map from prefixed key to the text last typed. When build refills a field it
     * prefers this text over the JSON value, so rejected or pending input survives a rebuild.
     */
    private final Map<String, String> fields;
    /**
     * Owner-shared set of prefixed keys whose current text failed validation.
     */
    private final Set<String> invalid;
    private final List<Label> labels = new ArrayList<>();
    /**
     * Identity-based, so owns matches the exact widget instances this inspector created.
     */
    private final Set<AbstractWidget> controls = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * A single picker reused across builds and bound to the owner again on each build.
     */
    private final TrainerColorPicker color = new TrainerColorPicker(true);
    private JsonObject track, params;
    private String prefix;
    /**
     * y is a running layout cursor: build and the image and text helpers advance it as rows are
     * placed, and bottom reports where layout ended.
     */
    private int x, y, w;
    private boolean readOnly;

    BadgePresentationInspector(Screen owner, Consumer<AbstractWidget> register, Runnable changed,
            Runnable refresh, Map<String, String> fields, Set<String> invalid) {
        this.owner = owner; this.register = register; this.changed = changed;
        this.refresh = refresh; this.fields = fields; this.invalid = invalid;
    }

    private Font font() { return Minecraft.getInstance().font; }

    private void add(AbstractWidget control) {
        // In read-only mode controls are still registered, so they show their values, but they
        // start inactive.
        control.active = !readOnly; controls.add(control); register.accept(control);
    }
    boolean owns(AbstractWidget control) { return controls.contains(control); }
    boolean modalOpen() { return color.isOpen(); }

    /**
     * Clears only this inspector's own lists; widgets already passed to register stay with the
     * owner.
     */
    void reset() { labels.clear(); controls.clear(); }
    int bottom() { return y; }

    /**
     * Returns the wrapped caption height so callers can place their field 4 px below it.
     */
    private int caption(String key, int x, int y, int width) {
        Component text = BadgeEditorScreen.tr(key);
        labels.add(new Label(text, x, y, width, DrmEditorUi.textColor()));
        return DrmLabelFlow.height(font(), text, width);
    }

    void build(JsonObject track, int x, int y, int w, boolean readOnly) {
        reset(); color.bind(owner, register); this.track = track;
        this.x = x; this.y = y; this.w = w; this.readOnly = readOnly;
        // Creates an empty params object when it is absent, so later reads and addProperty calls
        // always have a target.
        if (!track.has("params")) track.add("params", new JsonObject());
        params = track.getAsJsonObject("params");
        // The prefix separates keys by track id, so several tracks can share the same fields map
        // and invalid set.
        prefix = BadgeCatalog.text(track, "id") + ":effect:";
        String kind = BadgeCatalog.text(track, "kind");
        // Selects the numeric parameters for this kind; unknown kinds get none.
        List<String> numbers = switch (kind) {
            case "sound" -> List.of("volume", "pitch");
            case "cobble_npc:badge" -> List.of("thickness");
            case "cobble_npc:badge_glint" -> List.of("speed", "amount", "angle");
            case "cobble_npc:badge_orbit" -> List.of("count", "speed", "radius");
            case "cobble_npc:badge_burst" -> List.of("count", "speed", "radius", "seed", "lifetime", "gravity");
            case "cobble_npc:badge_ring" -> List.of("radius");
            case "cobble_npc:badge_float" -> List.of("amount", "lifetime");
            case "cobble_npc:badge_stamp" -> List.of("amount");
            case "cobble_npc:badge_return" -> List.of("targetX", "targetY");
            case "cobble_npc:badge_assemble" -> List.of("seed");
            default -> List.of();
        };
        // Numeric parameters are laid out two per row.
        for (int i = 0; i < numbers.size(); i += 2) {
            int rowHeight = 0;
            // Example: with w = 300 the columns start at x and x + 150, and each field is min(100,
            // 140) = 100 wide. The six burst keys give three rows, and each row is as tall as its
            // taller cell.
            for (int j = i; j < Math.min(i + 2, numbers.size()); j++) {
                rowHeight = Math.max(rowHeight,
                        number(x + (j - i) * (w / 2), this.y, Math.min(100, w / 2 - 10),
                                numbers.get(j)));
            }
            this.y += rowHeight;
        }
        if (kind.equals("cobble_npc:badge")) {
            image("frontTexture", "visual.front_override", false);
            image("backTexture", "visual.back_texture", false);
            List<EditorChoiceMenu.Option> choices = List.of("front", "silhouette")
                    .stream().map(v -> new EditorChoiceMenu.Option(v,
                            BadgeEditorScreen.tr("visual.back_" + v).getString())).toList();
            // The menu is at least 120 px wide, widened to the longest label plus 28 px; the
            // button caps it at w.
            int width = 120;
            for (EditorChoiceMenu.Option choice : choices) {
                width = Math.max(width, font().width(choice.label()) + 28);
            }
            // modeY is captured for the click handler because this.y keeps moving. A blank
            // backMode is shown as front.
            int modeY = this.y; String mode = BadgeCatalog.text(this.params, "backMode");
            add(DrmEditorUi.valueChoiceButton(x, modeY, Math.min(w, width),
                    BadgeEditorScreen.tr("visual.back_" + (mode.isBlank() ? "front" : mode)),
                    button -> {
                        double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
                        // Opens the menu 22 px below the button, sized to the scaled editor
                        // viewport. A choice writes backMode and refreshes, which can show or hide
                        // the color section further down.
                        EditorChoiceMenu.openAt(owner, font(), x, modeY + 22, w, choices, mode,
                                AddonEditorViewport.editorWidth(owner.width, scale),
                                AddonEditorViewport.editorHeight(owner.height, scale), scale,
                                value -> {
                                    params.addProperty("backMode", value);
                                    changed.run();
                                    refresh.run();
                                });
                    }));
            this.y += 28;
            Component help = BadgeEditorScreen.tr("visual.face_help");
            labels.add(new Label(help, x, this.y, w, DrmEditorUi.mutedTextColor()));
            this.y += DrmLabelFlow.height(font(), help, w) + 8;
        } else if (kind.equals("image")) {
            image("image", "texture", true);
        } else if (kind.equals("text")) {
            // Any text up to 512 characters is accepted and written to the track root, not to
            // params.
            text("text", "visual.effect_text", 512, track,
                    v -> track.addProperty("text", v), v -> true);
        } else if (kind.equals("sound")) {
            // The caption and field leave 32 px on the right for the find button at x + w - 24.
            int labelHeight = caption("visual.sound", x, this.y, w - 32);
            int fieldY = this.y + labelHeight + 4;
            EditBox field = DrmEditorUi.textField(font(), x, fieldY, w - 32, 18,
                    BadgeEditorScreen.tr("visual.sound"));
            field.setMaxLength(256);
            field.setValue(fields.getOrDefault(prefix + "sound", BadgeCatalog.text(params, "sound")));
            field.setResponder(v -> {
                fields.put(prefix + "sound", v);
                // Blank input is stored. Non-blank input must be lowercase namespace:path, so
                // "minecraft:block.note_block.bell" passes and "Bell" is flagged invalid.
                if (!v.isBlank() && !v.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) invalid.add(prefix + "sound");
                else {
                    params.addProperty("sound", v); invalid.remove(prefix + "sound"); changed.run();
                }
            });
            add(field);
            // The picker starts from the stored sound, volume (0.7 when absent) and pitch (1.0
            // when absent). A pick writes all three and clears their pending text and flags, so
            // the rebuilt fields show the stored values.
            add(EditorControlUi.findButton(x + w - 24, fieldY, BadgeEditorScreen.tr("visual.sound"),
                    button -> Minecraft.getInstance().setScreen(new EditorSoundPickerScreen(owner,
                            BadgeCatalog.text(this.params, "sound"),
                            BadgeGuiRuntime.number(this.params, "volume", 0.7F),
                            BadgeGuiRuntime.number(this.params, "pitch", 1.0F), value -> {
                                this.params.addProperty("sound", value.sound());
                                this.params.addProperty("volume", value.volume());
                                this.params.addProperty("pitch", value.pitch());
                                for (String key : List.of("sound", "volume", "pitch")) {
                                    fields.remove(prefix + key); invalid.remove(prefix + key);
                                }
                                changed.run(); refresh.run();
                            }))));
            this.y = fieldY + 28;
        }
        // Color is hidden for the listed kinds. The badge kind shows it only when backMode is
        // silhouette.
        boolean usesColor = !List.of("image", "sound",
                "subject", "cobble_npc:badge_assemble",
                "cobble_npc:badge_stamp", "cobble_npc:badge_float",
                "cobble_npc:badge_return").contains(kind)
                && (!kind.equals("cobble_npc:badge")
                        || "silhouette".equals(BadgeCatalog.text(params, "backMode")));
        // When color is unused, the else branch drops any leftover invalid flag for the color key,
        // since no field remains to correct it.
        if (usesColor) {
            // The text, color and battle_effect kinds read color from the track root, and the
            // others read it from params. An accepted edit writes both places.
            JsonObject source = kind.equals("text") || kind.equals("color")
                    || kind.equals("battle_effect") ? track : params;
            String current = BadgeCatalog.text(source, "color");
            // Fallback shown when no color is stored.
            if (current.isBlank()) current = "#FFFFD45E";
            int h = caption("visual.color", x, this.y, w);
            int fieldY = this.y + h + 4;
            EditBox field = DrmEditorUi.textField(font(), x, fieldY, 110, 18,
                    BadgeEditorScreen.tr("visual.color"));
            field.setMaxLength(9); field.setValue(fields.getOrDefault(prefix + "color", current));
            field.setResponder(v -> {
                fields.put(prefix + "color", v);
                // Accepts #RRGGBB or #AARRGGBB: "#FFD45E" and "#FFFFD45E" pass, "#FFF" fails. The
                // 9-character limit fits the longer form.
                if (v.matches("#[0-9a-fA-F]{6}(?:[0-9a-fA-F]{2})?")) {
                    source.addProperty("color", v); params.addProperty("color", v);
                    invalid.remove(prefix + "color"); changed.run();
                } else invalid.add(prefix + "color");
            });
            add(field);
            // The swatch previews the parsed field text, or white when it cannot be parsed. The
            // picker writes back through setValue, which passes through the same responder check.
            add(EditorControlUi.swatchButton(x + 118, fieldY,
                    () -> EditorControlUi.parseColor(field.getValue(), 0xFFFFFFFF),
                    BadgeEditorScreen.tr("visual.color"),
                    b -> color.open(BadgeEditorScreen.tr("visual.color"), field.getValue(),
                            "#FFFFD45E", field::setValue)));
            this.y = fieldY + 28;
        } else invalid.remove(prefix + "color");
    }

    /**
     * root selects the track object instead of params as the value's home. Blank text is accepted
     * and stored.
     */
    private void image(String key, String label, boolean root) {
        JsonObject source = root ? track : params;
        int h = caption(label, x, y, w - 32);
        int fieldY = y + h + 4; EditBox field = DrmEditorUi.textField(font(), x, fieldY, w - 32, 18,
                BadgeEditorScreen.tr(label));
        field.setMaxLength(512);
        field.setValue(fields.getOrDefault(prefix + key, BadgeCatalog.text(source, key)));
        field.setResponder(v -> {
            fields.put(prefix + key, v);
            if (!v.isBlank() && !BadgeCatalog.validTexture(v)) invalid.add(prefix + key);
            else {
                source.addProperty(key, v); invalid.remove(prefix + key); changed.run();
            }
        });
        add(field);
        // The asset picker starts from the field text and writes its result straight to the
        // source, clearing pending text and the invalid flag.
        add(EditorControlUi.findButton(x + w - 24, fieldY, BadgeEditorScreen.tr(label),
                button -> Minecraft.getInstance().setScreen(new BadgeAssetPickerScreen(owner,
                        field.getValue(), value -> {
            source.addProperty(key, value); fields.remove(prefix + key);
            invalid.remove(prefix + key); changed.run(); refresh.run();
        }))));
        y = fieldY + 28;
    }

    /**
     * Generic text input: valid decides acceptance, and change performs the write itself.
     */
    private void text(String key, String label, int limit, JsonObject source,
            Consumer<String> change, Predicate<String> valid) {
        int h = caption(label, x, y, w); EditBox field = DrmEditorUi.textField(font(), x,
                y + h + 4, w, 18, BadgeEditorScreen.tr(label));
        field.setMaxLength(limit);
        field.setValue(fields.getOrDefault(prefix + key, BadgeCatalog.text(source, key)));
        field.setResponder(v -> {
            fields.put(prefix + key, v);
            if (valid.test(v)) {
                invalid.remove(prefix + key); change.accept(v); changed.run();
            } else {
                invalid.add(prefix + key);
            }
        });
        add(field);
        // Advances past the caption, the 18 px field and spacing.
        y += h + 32;
    }

    /**
     * Lays out one numeric cell without moving this.y. It returns caption height plus 32 so the
     * caller can size the row.
     */
    private int number(int x, int y, int w, String key) {
        int h = caption("visual.param_" + key, x, y, w);
        EditBox field = DrmEditorUi.textField(font(), x, y + h + 4, w, 18,
                BadgeEditorScreen.tr("visual.param_" + key));
        field.setMaxLength(14);
        // Shows the pending text, or else the stored or default value via Float.toString, for
        // example "16.0" for a missing count.
        field.setValue(fields.getOrDefault(prefix + key,
                Float.toString(BadgeGuiRuntime.number(params, key, defaults(key)))));
        field.setResponder(v -> {
            fields.put(prefix + key, v);
            try {
                // A parse failure and an out-of-range value both end in the RuntimeException catch
                // and mark the key invalid. Valid input is stored as a float.
                float n = Float.parseFloat(v); if (!valid(key, n))
                    throw new IllegalArgumentException();
                params.addProperty(key, n); invalid.remove(prefix + key); changed.run();
            } catch (RuntimeException e) {
                invalid.add(prefix + key);
            }
        });
        add(field);
        return h + 32;
    }

    /**
     * Values used when a parameter is missing from params; thickness and any unlisted key fall
     * back to 0.
     */
    private static float defaults(String key) {
        return switch (key) {
            case "volume" -> 0.7F;
            case "pitch", "speed" -> 1.0F;
            case "count" -> 16;
            case "seed" -> 17;
            case "lifetime" -> 16;
            case "radius" -> 0.6F;
            case "amount" -> 0.12F;
            case "targetX", "targetY" -> 0.5F;
            case "gravity" -> 0.25F;
            case "angle" -> 45;
            default -> 0;
        };
    }

    /**
     * NaN and infinities are rejected first. count and seed must also be whole, so 16.5 fails even
     * though it is in range. Unlisted keys are never valid.
     */
    private static boolean valid(String key, float n) {
        if (!Float.isFinite(n)) return false;
        return switch (key) {
            case "volume" -> n >= 0 && n <= 1;
            case "pitch" -> n >= 0.5F && n <= 2;
            case "count" -> n >= 1 && n <= 96 && n == (int) n;
            case "seed" -> n >= 0 && n <= 10000 && n == (int) n;
            case "lifetime" -> n >= 1 && n <= 600;
            case "thickness" -> n >= 0 && n <= 4;
            case "speed" -> n >= 0 && n <= 5;
            case "radius" -> n >= 0 && n <= 2;
            case "amount", "targetX", "targetY" -> n >= 0 && n <= 1;
            case "gravity" -> n >= -4 && n <= 4;
            case "angle" -> n >= -360 && n <= 360;
            default -> false;
        };
    }

    /**
     * Only the captions are drawn here; the registered widgets are drawn by the owner.
     */
    void render(GuiGraphics g, Font font) {
        for (Label label : labels) {
            DrmLabelFlow.draw(g, font, label.text(), label.x(), label.y(), label.width(), label.color());
        }
    }

    /**
     * end runs in finally, so the flyout state is closed even if the picker render throws.
     */
    void renderModal(GuiGraphics g, Font font, int width, int height, int mx, int my) {
        if (!color.isOpen()) return;
        DrmEditorUi.beginFlyout(g, width, height);
        try { color.render(g, font, width, height, mx, my); }
        finally { EditorFlyoutUi.end(g); }
    }

    /**
     * The input methods return true only when the picker is open and consumes the event, so the
     * owner handles the event otherwise.
     */
    boolean click(double x, double y, int b, int width, int height) {
        return color.isOpen() && color.mouseClicked(x, y, b, width, height);
    }
    boolean drag(double x, double y, int b, int width, int height) {
        return color.isOpen() && color.mouseDragged(x, y, b, width, height);
    }
    boolean release(int b) { return color.isOpen() && color.mouseReleased(b); }
    boolean wheel(double x, double y, double delta) {
        return color.isOpen() && color.mouseScrolled(x, y, delta);
    }
    boolean key(int key, int scan, int mods) { return color.isOpen() && color.keyPressed(key, scan, mods); }
}
