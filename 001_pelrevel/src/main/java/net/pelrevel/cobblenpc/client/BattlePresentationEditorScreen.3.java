package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.cobblenpc.BattlePresentationTextStyles;
import net.pelrevel.cobblenpc.PresentationParticles;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
    private BattlePresentationData data;
    private boolean playing;
    private String status = "";
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    private InspectorTab inspectorTab = InspectorTab.LAYOUT;
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final PresentationParticleInspector particleInspector = new PresentationParticleInspector();
    /**
     * One field per actor animation slot. These are cleared at the start of each inspector build.
     */
    private final EditBox[] actorAnimationFields = new EditBox[9];
    private BattlePresentationData previewData;
    private EditBox durationField;
    private EditBox nameField;
    private EditBox idField;
    private EditBox xField;
    private EditBox yField;
    private EditBox wField;
    private EditBox hField;
    private EditBox zField;
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);
    private EditorRichTextWidget textField;
    private EditBox textureField;
    private EditBox imageOpacityField;
    private EditBox fontSizeField;
    private EditBox cropXField;
    private EditBox cropYField;
    private EditBox cropWField;
    private EditBox cropHField;
    private EditBox colorField;
    private EditBox startField;
    private EditBox endField;
    private EditBox fadeInField;
    private EditBox fadeOutField;
    private EditBox backgroundColorField;
    private EditBox backgroundOpacityField;
    private EditBox backgroundFadeInField;
    private EditBox backgroundFadeOutField;
    private EditBox backgroundImageField;
    private EditBox backgroundImageOpacityField;
    private EditBox backgroundCropXField;
    private EditBox backgroundCropYField;
    private EditBox backgroundCropWField;
    private EditBox backgroundCropHField;
    private EditBox fromXField;
    private EditBox fromYField;
    private EditBox toXField;
    private EditBox toYField;
    private EditBox fromScaleField;
    private EditBox toScaleField;
    private EditBox fromRotationField;
    private EditBox toRotationField;
    private EditBox geckoClipField;
    private EditBox geckoStartField;
    private EditBox geckoSpeedField;
    private EditBox pokemonStartField;
    private EditBox pokemonSpeedField;
    private final List<InspectorLabel> inspectorLabels = new ArrayList<>();
    private final List<InspectorHeader> inspectorHeaders = new ArrayList<>();

    /**
     * Says which image field the image picker fills: the selected element's texture or the stage
     * background image.
     */
    private enum ImageTarget {ELEMENT, BACKGROUND}
    private enum InspectorMode {ELEMENT("element"), ACTORS("actors"), BACKGROUND("background"), REGION("region"), PARTICLES("particles"), AUDIO("audio");
        final String key;
        InspectorMode(String key) { this.key = key; }
    }
    private enum InspectorTab {LAYOUT("layout"), CONTENT("content"), ANIMATION("animation"), GECKO("gecko");
        final String key;
        InspectorTab(String key) { this.key = key; }
    }
    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH,
        int inspectorX, int inspectorW, int timelineY, int timelineH) {}
    /**
     * Position and text key of a field label drawn in the inspector. Only `y` can change after
     * construction.
     */
    private static final class InspectorLabel {
        final String key;
        final int x;
        final int width;
        int y;
        InspectorLabel(String key, int x, int y, int width) {
            this.key = key; this.x = x; this.y = y; this.width = width;
        }

        String key() { return this.key; }

        int x() { return this.x; }

        int y() { return this.y; }

        int width() { return this.width; }
    }

    /**
     * Rebuilds the whole inspector from `data` for the current mode and tab. Callers run
     * `syncFields()` before changing `data` and `init()` after, so text typed into the old widgets
     * is read back before they are replaced.
     */
    private void addInspector() {
        // Only the actor, gecko and Pokémon field references are reset here. In a mode that does
        // not build them again they stay null instead of pointing at widgets from an earlier
        // build.
        Arrays.fill(this.actorAnimationFields, null);
        this.pokemonSpeedField = null;
        this.pokemonStartField = null;
        this.geckoSpeedField = null;
        this.geckoStartField = null;
        this.geckoClipField = null;
        Layout l = layout();
        int sx = l.inspectorX() + 10;
        int sw = l.inspectorW() - 20;
        // Two columns with a 12px gutter. For example, an inspector width of 300 gives sw = 280,
        // half = 134 and right = sx + 146.
        int half = (sw - 12) / 2;
        int right = sx + half + 12;
        // Labels and headers are registered again on every build, so the old entries are dropped
        // first.
        this.inspectorLabels.clear();
        this.inspectorHeaders.clear();

        registerInspectorHeader(sx, 74, sw, "screen.cobble_npc.presentation.section.presentation");
        this.nameField = labeledField(sx, 88, 48, sw - 48 - 126, 96,
            "screen.cobble_npc.presentation.field.name", this.data.name());
        addButton(sx + sw - 120, 88, 120, tr("screen.cobble_npc.presentation.type." + this.data.type()),
            b -> { syncFields(); this.data = this.data.withType(this.data.duringBattle()
                ? "before_battle" : "during_battle");
                this.previewData = null; init(); });
        this.durationField = labeledField(sx, 114, 76, half - 76, 4,
            "screen.cobble_npc.presentation.field.duration", Integer.toString(this.data.durationTicks()));
        addSwitch(right, 114, half, tr("screen.cobble_npc.presentation.skippable"), this.data::skippable,
            b -> { syncFields(); this.data = copyData(!this.data.skippable()); init(); });

        // The presentation section above this is shared by every mode. Each mode below adds its
        // own section at y = 174 and returns, so only one mode's widgets exist at a time.
        if (this.inspectorMode == InspectorMode.ACTORS) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.actors");
            addActorInspector(sx, sw);
            return;
        }
        if (this.inspectorMode == InspectorMode.BACKGROUND) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.background");
            addBackgroundInspector(sx, sw);
            return;
        }
        if (this.inspectorMode == InspectorMode.REGION) {
            addRegionInspector(sx, sw);
            return;
        }
        if (this.inspectorMode == InspectorMode.PARTICLES) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.particles.title");
            this.particleInspector.build(new PresentationParticleInspector.Ui() {
                @Override public EditBox field(int px, int py, int label, int w, int max, String key, String value) {
                    return labeledField(px, py, label, w, max, key, value);
                }
                @Override public void button(int px, int py, int w, Component label, Runnable action) {
                    addButton(px, py, w, label, b -> action.run());
                }
                @Override public void page(int px, int py, int w, Component label, boolean selected, Runnable action) {
                    addPageButton(px, py, w, label, () -> selected, b -> action.run());
                }
                @Override public void apply(PresentationParticles effect) {
                    // An effect that fails to apply leaves `data` unchanged and only shows a
                    // status message.
                    try {
                        syncFields();
                        setStageBackground(BattlePresentationEditorScreen.this.data.stageBackground().withParticles(effect.copy()));
                        init();
                    } catch (RuntimeException invalid) {
                        // This resolves to the adapter's own `status`, so the key becomes
                        // "screen.cobble_npc.presentation.particles.import_error" and not the
                        // editor's plain status key.
                        status("import_error");
                    }
                }
                @Override public void status(String key) {
                    BattlePresentationEditorScreen.this.status = tr("screen.cobble_npc.presentation.particles." + key).getString();
                }
            }, this.data.stageBackground().particles(), sx, sw, l.toolsX() + 10, l.toolsW() - 20, 252, editorHeight() - 278);
            return;
        }
        if (this.inspectorMode == InspectorMode.AUDIO) {
            registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.intro_audio");
            registerInspectorHeader(sx, 338, sw, "screen.cobble_npc.presentation.section.battle_audio");
            addAudioInspector(sx, sw);
            return;
        }
        registerInspectorHeader(sx, 174, sw, "screen.cobble_npc.presentation.section.element");
        // With no element selected, the element mode shows only its header and no tabs or fields.
        if (!hasElementSelection()) return;
        this.elementSelection.bindInspector(this.elements.size());
        // Equal tab widths with 4px gaps. For example, sw = 280 with four tabs gives (280 - 12) /
        // 4 = 67.
        int tabW = (sw - 4 * (InspectorTab.values().length - 1)) / InspectorTab.values().length;
        for (int i = 0; i < InspectorTab.values().length; i++) {
            InspectorTab tab = InspectorTab.values()[i];
            // `tab` is a fresh local on each pass, so each button's lambda keeps its own tab.
            addPageButton(sx + i * (tabW + 4), 190, tabW, tabText(tab), () -> this.inspectorTab == tab,
                b -> { syncFields(); this.inspectorTab = tab; init(); });
        }
        BattlePresentationData.Element e = selected();
        int y = 222;
        // Rows step by 32px, or by 28px where a row holds a single-height control. The tab content
        // starts below the id row.
        this.idField = labeledField(sx, y, 72, sw - 72, 96, "screen.cobble_npc.presentation.field.id", e.id()); y += 32;
        switch (this.inspectorTab) {
            case LAYOUT -> {
                this.xField = labeledField(sx, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.position_x", Integer.toString(e.x()));
                this.yField = labeledField(right, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.position_y", Integer.toString(e.y())); y += 32;
                this.wField = labeledField(sx, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.width", Integer.toString(e.width()));
                this.hField = labeledField(right, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.height", Integer.toString(e.height())); y += 32;
                this.zField = labeledField(sx, y, 68, half - 68, 8, "screen.cobble_npc.presentation.field.z", Integer.toString(e.z()));
            }
            case CONTENT -> {
                this.inspectorLabels.add(new InspectorLabel("screen.cobble_npc.presentation.field.text", sx, y + 6, 64));
                this.textField = this.textEditing.register(addRenderableWidget(new EditorRichTextWidget(this.font, sx + 72, y,
                    sw - 72, 18, tr("screen.cobble_npc.presentation.field.text"), 512, e.text(),
                    BattlePresentationTextStyles.toEditorJson(e.textStyles()))));
                y += 32;
                this.colorField = labeledField(sx, y, 72, half - 108, 9, "screen.cobble_npc.presentation.field.color", e.color());
                // If the color text does not parse, the swatch shows opaque white.
                addRenderableWidget(EditorControlUi.swatchButton(sx + half - 28, y, () -> EditorControlUi.parseColor(this.colorField.getValue(), 0xFFFFFFFF),
                    tr("screen.cobble_npc.presentation.field.color"), b -> { syncFields(); stopAudioPreview();
                    this.playing = false; setFocused(null); this.backgroundColorPicker.open(tr("screen.cobble_npc.presentation.field.color"), selected().color(), "#FFFFFFFF",
                        value -> { this.colorField.setValue(value); syncFields(); init(); }); }));
                this.fontSizeField = labeledField(right, y, 72, half - 72, 4, "screen.cobble_npc.presentation.field.font_size", Integer.toString(e.fontSize())); y += 32;
                Button textStyle = addSettingButton(sx, y, sw, tr("screen.cobble_npc.presentation.text_style.open"), b -> {
                    syncFields();
                    // The action runs later than the build, so the selection and element type are
                    // checked again at click time.
                    if (!hasElementSelection() || !"label".equals(selected().type())) return;
                    this.textEditing.openWhole(this.textField, this.textField.getX(), this.textField.getY() + 24);
                });
                // Text styling applies only to elements of type "label". For other types the
                // button is shown but disabled.
                textStyle.active = "label".equals(e.type()); y += 28;
                this.textureField = labeledField(sx, y, 72, sw - 132, 256, "screen.cobble_npc.presentation.field.texture", e.image());
                addContentButton(sx + sw - 54, y - 1, 54, EditorControlUi.findLabel(tr("screen.cobble_npc.presentation.image.browse")), b -> openImagePicker(ImageTarget.ELEMENT)); y += 32;
                this.imageOpacityField = labeledField(sx, y, 72, half - 72, 8, "screen.cobble_npc.presentation.field.image_opacity", trim(e.imageOpacity()));
                // The fit toggle is stored on the element immediately, unlike text fields, which
                // are read back on sync.
                addValueButton(right, y, half, "screen.cobble_npc.setting.image_fit", tr("screen.cobble_npc.presentation.field.image_fit." + e.imageFit()), b -> { syncFields(); replaceSelected(withImageFit(selected(), LayoutImageFit.toggle(selected().imageFit()))); init(); }); y += 28;
                addSwitch(sx, y, sw, tr("screen.cobble_npc.presentation.field.crop_enabled"), () -> selected().imageCrop().enabled(),
                    b -> { syncFields(); BattlePresentationData.Element current = selected(); LayoutCrop crop = current.imageCrop();
                        replaceSelected(withImageCrop(current, new LayoutCrop(!crop.enabled(), crop.x(), crop.y(),
                            crop.width(), crop.height(), crop.sourceWidth(), crop.sourceHeight()))); init(); }); y += 28;
                LayoutCrop crop = e.imageCrop();
                this.cropXField = labeledField(sx, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_x", Integer.toString(crop.x()));
                this.cropYField = labeledField(right, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_y", Integer.toString(crop.y())); y += 28;
                this.cropWField = labeledField(sx, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_w", Integer.toString(crop.width()));
                this.cropHField = labeledField(right, y, 68, half - 68, 6, "screen.cobble_npc.presentation.field.crop_h", Integer.toString(crop.height()));
                // When crop is off, the crop fields are disabled but keep their values, so turning
                // crop on again restores the last rectangle.
                this.cropXField.active = crop.enabled(); this.cropYField.active = crop.enabled(); this.cropWField.active = crop.enabled(); this.cropHField.active = crop.enabled();
            }
            case ANIMATION -> {
                this.startField = labeledField(sx, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.start_tick", Integer.toString(e.startTick()));
                this.endField = labeledField(right, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.end_tick", Integer.toString(e.endTick())); y += 28;
                this.fadeInField = labeledField(sx, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.fade_in", Integer.toString(e.fadeInTicks()));
                this.fadeOutField = labeledField(right, y, 76, half - 76, 4, "screen.cobble_npc.presentation.field.fade_out", Integer.toString(e.fadeOutTicks())); y += 28;
                this.fromXField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_x", trim(e.from().x()));
                this.fromYField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_y", trim(e.from().y())); y += 28;
                this.toXField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_x", trim(e.to().x()));
                this.toYField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_y", trim(e.to().y())); y += 28;
                this.fromScaleField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_scale", trim(e.from().scale()));
                this.toScaleField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_scale", trim(e.to().scale())); y += 28;
                this.fromRotationField = labeledField(sx, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.start_rotation", trim(e.from().rotation()));
                this.toRotationField = labeledField(right, y, 76, half - 76, 8, "screen.cobble_npc.presentation.field.end_rotation", trim(e.to().rotation())); y += 28;
                addValueButton(sx, y, sw, "screen.cobble_npc.setting.easing", Component.literal(e.easing()),
                    b -> { syncFields(); replaceSelected(withEasing(selected(), nextEasing(selected().easing()))); init(); });
            }
        }
    }
    /**
     * Edits the full-screen background transition and the stage background image. The transition's
     * color, opacity and fade fields are disabled while the transition is off.
     */
    private void addBackgroundInspector(int sx, int sw) {
        BattlePresentationData.BackgroundTransition background = this.data.backgroundTransition();
        int half = (sw - 12) / 2;
        int right = sx + half + 12;
        addSwitch(sx, 190, sw, tr("screen.cobble_npc.presentation.background.enabled"), background::enabled, b -> {
            syncFields();
            BattlePresentationData.BackgroundTransition current = this.data.backgroundTransition();
            // `BackgroundTransition` is rebuilt in full with every other component copied, so only
            // `enabled` changes.
            setBackgroundTransition(new BattlePresentationData.BackgroundTransition(!current.enabled(), current.color(),
                current.opacity(), current.fadeInTicks(), current.fadeOutTicks()));
            init();
        });
        this.backgroundColorField = labeledField(sx, 224, 76, sw - 138, 9,
            "screen.cobble_npc.presentation.background.color", background.color());
        // The cast keeps a `Button` reference so the swatch can be disabled with the transition.
        Button rgb = (Button) addRenderableWidget(EditorControlUi.swatchButton(sx + sw - 32, 223,
            () -> EditorControlUi.parseColor(this.backgroundColorField.getValue(), 0xFF000000),
            tr("screen.cobble_npc.trainer.feedback.marker_color_picker"), b -> {
                syncFields(); stopAudioPreview(); this.playing = false; setFocused(null);
                this.backgroundColorPicker.open(tr("screen.cobble_npc.presentation.background.color"),
                    this.data.backgroundTransition().color(), "#FF000000", value -> {
                        BattlePresentationData.BackgroundTransition current = this.data.backgroundTransition();
                        setBackgroundTransition(new BattlePresentationData.BackgroundTransition(current.enabled(),
                            value, current.opacity(), current.fadeInTicks(), current.fadeOutTicks()));
                        // The field may be null if the inspector was rebuilt in another mode
                        // before the picker returned.
                        if (this.backgroundColorField != null) this.backgroundColorField.setValue(value);
                        init();
                    });
            }));
        rgb.active = background.enabled();
        this.backgroundOpacityField = labeledField(sx, 256, 76, half - 76, 8,
            "screen.cobble_npc.presentation.background.opacity", trim(background.opacity()));
        this.backgroundFadeInField = labeledField(sx, 288, 76, half - 76, 4,
            "screen.cobble_npc.presentation.background.fade_in", Integer.toString(background.fadeInTicks()));
        this.backgroundFadeOutField = labeledField(right, 288, 76, half - 76, 4,
            "screen.cobble_npc.presentation.background.fade_out", Integer.toString(background.fadeOutTicks()));

        BattlePresentationData.StageBackground stage = this.data.stageBackground();
        this.backgroundImageField = labeledField(sx, 320, 76, sw - 136, 256,
            "screen.cobble_npc.presentation.background.image", stage.image());
        addContentButton(sx + sw - 54, 319, 54, EditorControlUi.findLabel(tr("screen.cobble_npc.presentation.image.browse")),
            b -> openImagePicker(ImageTarget.BACKGROUND));
        this.backgroundImageOpacityField = labeledField(sx, 352, 76, half - 76, 8,
            "screen.cobble_npc.presentation.background.image_opacity", trim(stage.opacity()));
        addValueButton(right, 352, half, "screen.cobble_npc.setting.image_fit",
            tr("screen.cobble_npc.presentation.field.image_fit." + stage.fit()), b -> {
                syncFields();
                BattlePresentationData.StageBackground current = this.data.stageBackground();
                // `StageBackground` is rebuilt with every other component copied, including
                // particles, so toggling the fit keeps the particle effect.
                setStageBackground(new BattlePresentationData.StageBackground(current.image(), current.opacity(),
                    LayoutImageFit.toggle(current.fit()), current.crop(), current.region(), current.particles()));
                init();
            });
        addSwitch(sx, 380, sw, tr("screen.cobble_npc.presentation.field.crop_enabled"),
            () -> this.data.stageBackground().crop().enabled(), b -> {
                syncFields();
                BattlePresentationData.StageBackground current = this.data.stageBackground();
                LayoutCrop crop = current.crop();
                // As with the element crop, only `enabled` flips. The rectangle and source size
                // are preserved.
                setStageBackground(new BattlePresentationData.StageBackground(current.image(), current.opacity(), current.fit(),
                    new LayoutCrop(!crop.enabled(), crop.x(), crop.y(), crop.width(), crop.height(), crop.sourceWidth(), crop.sourceHeight()),
                    current.region(), current.particles()));
                init();
            });
        LayoutCrop crop = stage.crop();
        this.backgroundCropXField = labeledField(sx, 408, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_x", Integer.toString(crop.x()));
        this.backgroundCropYField = labeledField(right, 408, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_y", Integer.toString(crop.y()));
        this.backgroundCropWField = labeledField(sx, 436, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_w", Integer.toString(crop.width()));
        this.backgroundCropHField = labeledField(right, 436, 68, half - 68, 6,
            "screen.cobble_npc.presentation.field.crop_h", Integer.toString(crop.height()));
        // Background crop fields follow the stage crop flag. Color, opacity and fade fields follow
        // the transition flag. The image fields stay editable either way.
        this.backgroundCropXField.active = crop.enabled();
        this.backgroundCropYField.active = crop.enabled();
        this.backgroundCropWField.active = crop.enabled();
        this.backgroundCropHField.active = crop.enabled();
        this.backgroundColorField.active = background.enabled();
        this.backgroundOpacityField.active = background.enabled();
        this.backgroundFadeInField.active = background.enabled();
        this.backgroundFadeOutField.active = background.enabled();
    }
}
