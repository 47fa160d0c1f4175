package net.pelrevel.cobblenpc.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Editor screen for battle presentations. Element edits live in the elements list, and every data
 * rebuild below copies that list back into data.
 */
final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {

    private enum ImageTarget {
        ELEMENT,
        BACKGROUND
    }

    /**
     * Each key is appended to "screen.cobble_npc.presentation.mode." to find the label, so
     * renaming a key changes which translation is shown.
     */
    private enum InspectorMode {
        ELEMENT("element"),
        ACTORS("actors"),
        BACKGROUND("background"),
        REGION("region"),
        PARTICLES("particles"),
        AUDIO("audio");

        final String key;

        InspectorMode(String key) {
            this.key = key;
        }
    }

    /**
     * Each key is appended to "screen.cobble_npc.presentation.tab." to find the label, so keys
     * must match the translation entries.
     */
    private enum InspectorTab {
        LAYOUT("layout"),
        CONTENT("content"),
        ANIMATION("animation"),
        GECKO("gecko");

        final String key;

        InspectorTab(String key) {
            this.key = key;
        }
    }

    /**
     * Each key is appended to "screen.cobble_npc.presentation.actor.target." to find the label.
     * OPPONENT maps to the true side in actors().slot and withSlot.
     */
    private enum ActorTarget {
        PLAYER("player"),
        OPPONENT("opponent");

        final String key;

        ActorTarget(String key) {
            this.key = key;
        }
    }

    /**
     * Each key is appended to "screen.cobble_npc.presentation.actor.tab." to find the label.
     */
    private enum ActorTab {
        TRANSFORM("transform"),
        POSE("pose"),
        ANIMATION("animation"),
        GECKO("gecko");

        final String key;

        ActorTab(String key) {
            this.key = key;
        }
    }

    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
    private BattlePresentationData data;
    private boolean playing;
    private boolean imagePickerOpen;
    private ImageTarget imagePickerTarget = ImageTarget.ELEMENT;
    private int selectedJson;
    private final DrmLabelList imageRows = new DrmLabelList();
    private int imageScroll;
    private int imagePage;
    private String imageSearch = "";
    private final CobbleCatalogFolder imageFolders = new CobbleCatalogFolder();
    private final Set<String> imageCatalog = new LinkedHashSet<>();
    private int imageCatalogPage;
    private boolean imageCatalogLoading;
    private boolean imageRowsDirty;
    private InspectorTab inspectorTab = InspectorTab.LAYOUT;
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final PresentationParticleInspector particleInspector = new PresentationParticleInspector();
    private final PresentationCuePlayer cuePlayer = new PresentationCuePlayer();
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    // Slot within the selected side; -1 selects the main actor instead of a party preview model.
    private int actorSlot = -1;
    private final BattlePresentationPartyModels partyPreview = new BattlePresentationPartyModels("{}", true);
    private ActorTab actorTab = ActorTab.TRANSFORM;
    private BattlePresentationData previewData;
    private EditBox searchField;
    private EditBox saveNameField;
    private EditBox durationField;
    private EditBox nameField;
    private EditBox idField;
    private EditBox xField;
    private EditBox yField;
    private EditBox wField;
    private EditBox hField;
    private EditBox zField;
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
    private final EditBox[] regionCorners = new EditBox[6];
    private final EditBox[] regionView = new EditBox[6];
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
    private EditBox actorXField;
    private EditBox actorYField;
    private EditBox actorScaleField;
    private EditBox actorYawField;
    private EditBox actorPitchField;
    private final List<InspectorLabel> inspectorLabels = new ArrayList<>();
    private final List<InspectorHeader> inspectorHeaders = new ArrayList<>();
    private SoundInstance previewSound;

    /**
     * Only width and height change. Every other field, including timing and motion, is carried
     * over through copyElement.
     */
    private static BattlePresentationData.Element withSize(BattlePresentationData.Element e, int width, int height) {
        return copyElement(
                e,
                e.x(),
                e.y(),
                width,
                height,
                e.z(),
                e.image(),
                e.imageOpacity(),
                e.imageFit(),
                e.imageCrop(),
                e.textStyles(),
                e.easing());
    }

    /**
     * Only the rotation of each motion keyframe is replaced. Position, scale and alpha of both
     * keyframes are kept.
     */
    private static BattlePresentationData.Element withRotation(BattlePresentationData.Element e, float fromRotation, float toRotation) {
        return new BattlePresentationData.Element(
                e.id(),
                e.type(),
                e.x(),
                e.y(),
                e.width(),
                e.height(),
                e.z(),
                e.text(),
                e.image(),
                e.imageOpacity(),
                e.imageFit(),
                e.imageCrop(),
                e.color(),
                e.fontSize(),
                e.textStyles(),
                e.startTick(),
                e.endTick(),
                e.fadeInTicks(),
                e.fadeOutTicks(),
                new BattlePresentationData.Motion(
                        e.from().x(),
                        e.from().y(),
                        e.from().scale(),
                        fromRotation,
                        e.from().alpha()),
                new BattlePresentationData.Motion(e.to().x(), e.to().y(), e.to().scale(), toRotation, e.to().alpha()),
                e.easing());
    }

    private static BattlePresentationData.Element withTiming(BattlePresentationData.Element e, int startTick, int endTick) {
        return new BattlePresentationData.Element(
                e.id(),
                e.type(),
                e.x(),
                e.y(),
                e.width(),
                e.height(),
                e.z(),
                e.text(),
                e.image(),
                e.imageOpacity(),
                e.imageFit(),
                e.imageCrop(),
                e.color(),
                e.fontSize(),
                e.textStyles(),
                startTick,
                endTick,
                e.fadeInTicks(),
                e.fadeOutTicks(),
                e.from(),
                e.to(),
                e.easing());
    }

    /**
     * Copies text, color, font size, timing and both motion keyframes from e. The caller supplies
     * only layout, image, style and easing values.
     */
    private static BattlePresentationData.Element copyElement(
            BattlePresentationData.Element e,
            int x,
            int y,
            int width,
            int height,
            int z,
            String image,
            float imageOpacity,
            String imageFit,
            LayoutCrop crop,
            List<BattlePresentationData.TextStyle> styles,
            String easing) {
        return new BattlePresentationData.Element(
                e.id(),
                e.type(),
                x,
                y,
                width,
                height,
                z,
                e.text(),
                image,
                imageOpacity,
                imageFit,
                crop,
                e.color(),
                e.fontSize(),
                styles,
                e.startTick(),
                e.endTick(),
                e.fadeInTicks(),
                e.fadeOutTicks(),
                e.from(),
                e.to(),
                easing);
    }

    /**
     * Cycles through the easings in list order. An unknown or null value has index -1, so it maps
     * to (−1 + 1) % 6 = 0, "linear". "step" wraps back to "linear".
     */
    private String nextEasing(String value) {
        List<String> all = List.of("linear", "ease_in", "ease_out", "ease_in_out", "back_out", "step");
        return all.get((all.indexOf(value) + 1) % all.size());
    }

    /**
     * The active tab's label is wrapped in the shared "selected" translation. The mode and actor
     * label helpers below follow the same rule.
     */
    private Component tabText(InspectorTab tab) {
        Component label = tr("screen.cobble_npc.presentation.tab." + tab.key);
        return tab == inspectorTab ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private Component modeText(InspectorMode mode) {
        Component label = tr("screen.cobble_npc.presentation.mode." + mode.key);
        return mode == inspectorMode ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private Component actorTargetText(ActorTarget target) {
        Component label = tr("screen.cobble_npc.presentation.actor.target." + target.key);
        return target == actorTarget ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private Component actorTabText(ActorTab tab) {
        Component label = tr("screen.cobble_npc.presentation.actor.tab." + tab.key);
        return tab == actorTab ? tr("screen.cobble_npc.trainer.category.selected", label) : label;
    }

    private BattlePresentationData.Actor selectedActor() {
        return actorFor(actorTarget);
    }

    private BattlePresentationData.Actor actorFor(ActorTarget target) {
        return data.actors().slot(target == ActorTarget.OPPONENT, actorSlot);
    }

    /**
     * A slot of 0 or more reads the party preview model array built from currentData(). A slot of
     * -1 uses the local player or the preview opponent.
     */
    private Entity actorEntity(ActorTarget target, Minecraft client) {
        if (actorSlot >= 0) {
            return partyPreview.models(target == ActorTarget.OPPONENT, currentData())[actorSlot];
        }
        return target == ActorTarget.PLAYER ? client.player : previewOpponent(client);
    }

    private void replaceActor(BattlePresentationData.Actor actor) {
        replaceActor(actorTarget, actor);
    }

    /**
     * Writes the actor into the current slot of the given side, then rebuilds data. List.copyOf
     * snapshots elements, so later edits to the list do not reach this data until the next
     * rebuild.
     */
    private void replaceActor(ActorTarget target, BattlePresentationData.Actor actor) {
        BattlePresentationData.Actors actors = data.actors().withSlot(
                target == ActorTarget.OPPONENT,
                actorSlot,
                actor);
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                data.stageBackground(),
                data.backgroundTransition(),
                actors,
                data.audio(),
                List.copyOf(elements),
                data.type());
        // Clearing the cached preview makes the next preview rebuild from the edited data.
        previewData = null;
    }

    /**
     * Pending field edits are synced first so the workbench starts from the latest actor. Audio
     * and playback are stopped before leaving this screen.
     */
    private void openPoseWorkbench() {
        syncFields();
        stopAudioPreview();
        playing = false;
        // The side is captured now, so the workbench callback writes back to that side even if
        // actorTarget changes meanwhile.
        ActorTarget target = actorTarget;
        BattlePresentationData.Actor actor = actorFor(target);
        // Actors without body pose support never open the workbench.
        if (!supportsBodyPose(actor)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new BattlePoseWorkbenchScreen(
                this,
                actor,
                () -> actorEntity(target, Minecraft.getInstance()),
                pose -> {
                    // The actor and entity are read again when the pose is applied. A pose only
                    // lands if the actor at that moment still supports body poses.
                    BattlePresentationData.Actor current = actorFor(target);
                    if (BattlePresentationActorModel.supportsBodyPose(
                            current,
                            actorEntity(target, Minecraft.getInstance()))) {
                        replaceActor(target, withPose(current, pose));
                    }
                }));
    }

    /**
     * Only the background transition changes. Elements are re-copied from the working list as in
     * every rebuild.
     */
    private void setBackgroundTransition(BattlePresentationData.BackgroundTransition transition) {
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                data.stageBackground(),
                transition,
                data.actors(),
                data.audio(),
                List.copyOf(elements),
                data.type());
        previewData = null;
    }

    private void setStageBackground(BattlePresentationData.StageBackground background) {
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                background,
                data.backgroundTransition(),
                data.actors(),
                data.audio(),
                List.copyOf(elements),
                data.type());
        previewData = null;
    }

    /**
     * Only audio changes. The preview cache is dropped, as with other data edits.
     */
    private void setAudio(BattlePresentationData.Audio audio) {
        data = new BattlePresentationData(
                6,
                data.id(),
                data.name(),
                data.durationTicks(),
                data.skippable(),
                data.stageWidth(),
                data.stageHeight(),
                data.fit(),
                data.stageBackground(),
                data.backgroundTransition(),
                data.actors(),
                audio,
                List.copyOf(elements),
                data.type());
        previewData = null;
    }

    private static BattlePresentationData.Actor withVisible(BattlePresentationData.Actor actor, boolean visible) {
        return new BattlePresentationData.Actor(
                visible,
                actor.modelType(),
                actor.x(),
                actor.y(),
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                actor.pose(),
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withModelType(BattlePresentationData.Actor actor, String modelType) {
        return new BattlePresentationData.Actor(
                actor.visible(),
                modelType,
                actor.x(),
                actor.y(),
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                actor.pose(),
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withPosition(BattlePresentationData.Actor actor, int x, int y) {
        return new BattlePresentationData.Actor(
                actor.visible(),
                actor.modelType(),
                x,
                y,
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                actor.pose(),
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withPose(BattlePresentationData.Actor actor, BattlePresentationData.BodyPose pose) {
        return new BattlePresentationData.Actor(
                actor.visible(),
                actor.modelType(),
                actor.x(),
                actor.y(),
                actor.scale(),
                actor.yaw(),
                actor.pitch(),
                actor.roll(),
                pose,
                actor.z(),
                actor.animation());
    }

    private static BattlePresentationData.Actor withPart(
            BattlePresentationData.Actor actor,
            PosePart part,
            BattlePresentationData.PartRotation rotation) {
        return withPose(actor, part.replace(actor.pose(), rotation));
    }

    /**
     * Toggles between the two model types. Any value other than "humanoid", null included, becomes
     * "humanoid".
     */
    private static String nextModelType(String value) {
        return "humanoid".equals(value) ? "pokemon" : "humanoid";
    }

    private static BattlePresentationData.AudioCue withEnabled(BattlePresentationData.AudioCue cue, boolean enabled) {
        return new BattlePresentationData.AudioCue(enabled, cue.sound(), cue.volume(), cue.pitch(), cue.startTick());
    }

    /**
     * The cue is captured when the picker opens. The callback keeps that cue's enabled flag and
     * start tick, takes sound, volume and pitch from the picker, and reads the other cue from data
     * at callback time.
     */
    private void openSoundPicker(boolean battle) {
        syncFields();
        stopAudioPreview();
        BattlePresentationData.AudioCue cue = battle ? data.audio().battle() : data.audio().intro();
        if (minecraft != null) {
            minecraft.setScreen(new EditorSoundPickerScreen(this, cue.sound(), cue.volume(), cue.pitch(), value -> {
                BattlePresentationData.AudioCue updated = new BattlePresentationData.AudioCue(
                        cue.enabled(),
                        value.sound(),
                        value.volume(),
                        value.pitch(),
                        cue.startTick());
                setAudio(battle
                        ? new BattlePresentationData.Audio(data.audio().intro(), updated)
                        : new BattlePresentationData.Audio(updated, data.audio().battle()));
            }));
        }
    }

    /**
     * Opening the picker resets the folder, catalog paging, search and scroll. Loading then starts
     * from page 0 in updateImageFolders, and init() rebuilds the widgets for the picker view.
     */
    private void openImagePicker(ImageTarget target) {
        syncFields();
        stopAudioPreview();
        imagePickerTarget = target;
        imagePickerOpen = true;
        imageFolders.move("");
        imageCatalog.clear();
        imageCatalogPage = 0;
        imageCatalogLoading = true;
        imageRowsDirty = true;
        imageSearch = "";
        imagePage = 0;
        imageScroll = 0;
        imageRows.reset();
        init();
    }

    /**
     * The picked image's pixel size becomes the crop's source size. With the element target and no
     * selection, nothing is changed, but the picker still closes.
     */
    private void applySelectedImage(String image) {
        int[] size = BattlePresentationImageAssets.shared().size(image);
        if (imagePickerTarget == ImageTarget.ELEMENT && hasElementSelection()) {
            BattlePresentationData.Element element = selected();
            LayoutCrop crop = withSourceSize(element.imageCrop(), size);
            replaceSelected(withImage(element, image, crop));
        } else if (imagePickerTarget == ImageTarget.BACKGROUND) {
            BattlePresentationData.StageBackground background = data.stageBackground();
            setStageBackground(new BattlePresentationData.StageBackground(
                    image,
                    background.opacity(),
                    background.fit(),
                    withSourceSize(background.crop(), size),
                    background.region(),
                    background.particles()));
        }
        imagePickerOpen = false;
        init();
    }

    /**
     * A missing or short size array leaves the crop untouched. Otherwise only the source size is
     * replaced, each at least 1, so {0, 0} becomes 1 by 1. The crop rectangle and enabled flag are
     * kept.
     */
    private static LayoutCrop withSourceSize(LayoutCrop crop, int[] size) {
        if (size == null || size.length < 2) {
            return crop;
        }
        return new LayoutCrop(
                crop.enabled(),
                crop.x(),
                crop.y(),
                crop.width(),
                crop.height(),
                Math.max(1, size[0]),
                Math.max(1, size[1]));
    }

    /**
     * Any running preview is stopped first, so at most one preview sound plays at a time.
     */
    private void previewAudio(boolean battle) {
        syncFields();
        stopAudioPreview();
        previewSound = BattlePresentationSound.play(battle ? data.audio().battle() : data.audio().intro());
    }

    /**
     * Stops the cue player as well as the single preview sound, then forgets the handle so it is
     * not stopped twice.
     */
    private void stopAudioPreview() {
        cuePlayer.stop();
        BattlePresentationSound.stop(previewSound);
        previewSound = null;
    }

    /**
     * Label width follows the text plus 10 px, at least labelW and at most total − 64, and the
     * field gets the rest. For example, labelW 60, fieldW 140 and text width 80 give min(136, 90)
     * = 90, a 110 px field and an 82 px label drawn 6 px lower.
     */
    private EditBox labeledField(int x, int y, int labelW, int fieldW, int max, String key, String value) {
        int total = labelW + fieldW;
        int measured = Math.max(labelW, Math.min(total - 64, font.width(tr(key)) + 10));
        inspectorLabels.add(new InspectorLabel(key, x, y + 6, Math.max(
                16,
                measured - 8)));
        return field(x + measured, y, total - measured, max, value);
    }

    /**
     * Only y is non-final, so a label's vertical position can change after layout while key, x and
     * width stay fixed.
     */
    private static final class InspectorLabel {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorLabel(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }
    }

    /**
     * Same shape as InspectorLabel: y may change after creation, the rest is fixed.
     */
    private static final class InspectorHeader {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorHeader(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }
    }

    private void registerInspectorHeader(int x, int y, int width, String key) {
        inspectorHeaders.add(new InspectorHeader(key, x, y, width));
    }

    /**
     * Fields are at least 24 px wide and 18 px high. A null value shows as an empty box.
     */
    private EditBox field(int x, int y, int w, int max, String value) {
        EditBox f = DrmEditorUi.textField(font, x, y, Math.max(24, w), 18, Component.empty());
        f.setMaxLength(max);
        f.setValue(value == null ? "" : value);
        return addRenderableWidget(f);
    }

    private Button addSettingButton(
            int x,
            int y,
            int width,
            Component description,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, description, action));
    }

    private Button addValueButton(
            int x,
            int y,
            int width,
            String labelKey,
            Component value,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.settingRow(x, y, width, 68, tr(labelKey), value, action));
    }

    private Button addContentButton(
            int x,
            int y,
            int width,
            Component label,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    private Button addPageButton(
            int x,
            int y,
            int w,
            Component label,
            BooleanSupplier selected,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.selectionButton(x, y, w, 20, label, selected, action));
    }

    private Button addButton(int x, int y, int w, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.button(x, y, w, 20, label, action));
    }

    private Button addToolbarButton(
            int x,
            DrmUiSkinRenderer.ToolbarIcon icon,
            Component label,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.toolbarButton(
                x,
                16,
                20,
                label,
                icon,
                action));
    }

    private Button addSwitch(
            int x,
            int y,
            int w,
            Component label,
            BooleanSupplier value,
            Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.switchButton(x, y, w, label, value, action));
    }

    /**
     * Drops references to the previous layout's widgets. Code that checks for null, such as
     * filteredEntries, then treats a field as absent until the layout creates it again.
     */
    private void clearFields() {
        particleInspector.clearFields();
        Arrays.fill(regionCorners, null);
        Arrays.fill(regionView, null);
        textField = null;
        elementSelection.unbindInspector();
        imageSearchField = null;
        battlePitchField = null;
        battleVolumeField = null;
        battleSoundField = null;
        introStartField = null;
        introPitchField = null;
        introVolumeField = null;
        introSoundField = null;
        poseRollField = null;
        poseYawField = null;
        posePitchField = null;
        actorZField = null;
        actorRollField = null;
        actorPitchField = null;
        actorYawField = null;
        actorScaleField = null;
        actorYField = null;
        actorXField = null;
        backgroundCropHField = null;
        backgroundCropWField = null;
        backgroundCropYField = null;
        backgroundCropXField = null;
        backgroundImageOpacityField = null;
        backgroundImageField = null;
        backgroundFadeOutField = null;
        backgroundFadeInField = null;
        backgroundOpacityField = null;
        backgroundColorField = null;
        toRotationField = null;
        fromRotationField = null;
        toScaleField = null;
        fromScaleField = null;
        toYField = null;
        toXField = null;
        fromYField = null;
        fromXField = null;
        fadeOutField = null;
        fadeInField = null;
        endField = null;
        startField = null;
        colorField = null;
        cropHField = null;
        cropWField = null;
        cropYField = null;
        cropXField = null;
        fontSizeField = null;
        imageOpacityField = null;
        textureField = null;
        zField = null;
        hField = null;
        wField = null;
        yField = null;
        xField = null;
        idField = null;
        nameField = null;
        durationField = null;
        saveNameField = null;
        searchField = null;
    }

    private String jsonRoot() {
        return "battle_presentations";
    }

    private void addJsonPathControls(EditorFlyoutUi.LoadLayout layout) {
        jsonBrowser.controls(
                font,
                layout.extensionX(),
                layout.extensionY(),
                layout.extensionWidth(),
                jsonRoot(),
                this::refreshJsonFolder).forEach(control -> addRenderableWidget(control));
    }

    /**
     * A new folder starts with the first entry selected and empty row state, then the screen is
     * rebuilt.
     */
    private void refreshJsonFolder() {
        selectedJson = 0;
        jsonRows.reset();
        init();
    }

    /**
     * Indexes refer to the filtered list, so they must be resolved against the same search text
     * shown. Out-of-range indexes are ignored.
     */
    private void selectJsonEntry(int index) {
        List<String> entries = filteredEntries();
        if (index >= 0 && index < entries.size()) {
            // Entering a folder reloads the list; any other entry just becomes the selection.
            if (jsonBrowser.enter(entries.get(index))) {
                refreshJsonFolder();
            } else {
                selectedJson = index;
            }
        }
    }

    private List<String> filteredEntries() {
        return jsonBrowser.entries(
                serverEntries,
                jsonRoot(),
                searchField == null ? "" : searchField.getValue());
    }

    /**
     * Catalog pages hold 20 entries. At most eight pages are pulled per call, so a large catalog
     * fills in over several calls instead of stalling one frame.
     */
    private void updateImageFolders() {
        if (imageCatalogLoading) {
            // Pull up to eight catalog pages per call until the catalog is complete.
            for (int count = 0; count < 8; count++) {
                BattlePresentationImageAssets.Page batch =
                        BattlePresentationImageAssets.shared().page("", imageCatalogPage);
                // A page still loading stops this call without advancing the page index, so the
                // same page is asked for again next call.
                if (batch.loading()) {
                    break;
                }
                // The set keeps insertion order and drops duplicates. Rows are marked dirty only
                // when a page actually added new names.
                imageRowsDirty |= imageCatalog.addAll(batch.entries());
                imageCatalogPage++;
                // Loading ends on an empty page or once the pages read cover the total. For
                // example, a total of 45 finishes after the third page, since 3 × 20 = 60 ≥ 45.
                if (batch.entries().isEmpty()
                        || imageCatalogPage * 20 >= batch.total()) {
                    imageCatalogLoading = false;
                    imageRowsDirty = true;
                    break;
                }
            }
        }
        if (imageRowsDirty) {
            refreshImagePage();
        }
        if (imagePrevious != null) {
            imagePrevious.active = imagePage > 0;
        }
        // Next is enabled only while a later 20-entry page exists. For example, with 40 images,
        // page 1 gives 2 × 20 = 40, which is not below 40, so Next stays off.
        if (imageNext != null) {
            imageNext.active = (imagePage + 1) * 20 < imageSnapshot.total();
        }
    }
}
