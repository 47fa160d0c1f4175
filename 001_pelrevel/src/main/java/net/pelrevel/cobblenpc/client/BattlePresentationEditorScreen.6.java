package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.cobblenpc.BattlePresentationRegion;
import net.pelrevel.cobblenpc.BattlePresentationTextStyles;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;

final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final List<String> serverEntries = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
    private BattlePresentationData data;
    private int playhead;
    private boolean playing;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private boolean textStyleOpen;
    private boolean tutorialOpen;
    private boolean listRequested;
    private int selectedJson;
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();
    private String currentPath = "";
    private String status = "";
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    private String regionCaptureStatus = "";
    private boolean regionCaptureError;
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final PresentationParticleInspector particleInspector = new PresentationParticleInspector();
    private final PresentationCuePlayer cuePlayer = new PresentationCuePlayer();
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    private int actorSlot = -1;
    private final EditorHoverTextController partyHover = new EditorHoverTextController();
    private boolean effectPickerOpen;
    private final EditBox[] actorAnimationFields = new EditBox[9];
    private final BattlePresentationPartyModels partyPreview = new BattlePresentationPartyModels("{}", true);
    private PosePart posePart = PosePart.RIGHT_ARM;
    private BattlePresentationData previewData;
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
    private final String[] regionCornerDraft = {"", "", "", "", "", ""};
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
    private EditBox actorRollField;
    private EditBox actorZField;
    private EditBox posePitchField;
    private EditBox poseYawField;
    private EditBox poseRollField;
    private EditBox geckoClipField;
    private EditBox geckoStartField;
    private EditBox geckoSpeedField;
    private EditBox pokemonStartField;
    private EditBox pokemonSpeedField;
    private EditBox introSoundField;
    private EditBox introVolumeField;
    private EditBox introPitchField;
    private EditBox introStartField;
    private EditBox battleSoundField;
    private EditBox battleVolumeField;
    private EditBox battlePitchField;
    private SoundInstance previewSound;
    private boolean timelineIntroPlayed;
    private final BattlePresentationPreviewPokemon previewPokemon = new BattlePresentationPreviewPokemon();

    // Copies the values of all open inspector fields back into the presentation data.
    private void syncFields() {
        // Duration is clamped to 1..600 ticks, so an entry of 0 becomes 1 and 900 becomes 600.
        // Unparsable text keeps the previous duration.
        int duration = clamp(parseInt(text(durationField), data.durationTicks()), 1, 600);
        // A blank name field keeps the stored name instead of saving an empty one.
        String name = text(nameField).isBlank() ? data.name() : text(nameField);
        // The selected and inspected elements are held by reference so their positions can be
        // found again after the list is rebuilt below.
        BattlePresentationData.Element selectedElement = hasElementSelection() ? selected() : null;
        int inspectorIndex = elementSelection.inspectorIndex(elements.size());
        BattlePresentationData.Element inspectorElement = inspectorIndex >= 0 ? elements.get(inspectorIndex) : null;
        // idField is only non-null when the element inspector is built, so this writes back only
        // when those widgets exist.
        if (inspectorElement != null && idField != null) {
            BattlePresentationData.Element e = inspectorElement;
            // Alpha has no field and always carries over from the existing motion.
            BattlePresentationData.Motion from = new BattlePresentationData.Motion(parseFloat(text(fromXField),
                    e.from().x()), parseFloat(text(fromYField), e.from().y()),
                    parseFloat(text(fromScaleField), e.from().scale()),
                    parseFloat(text(fromRotationField), e.from().rotation()), e.from().alpha());
            BattlePresentationData.Motion to = new BattlePresentationData.Motion(parseFloat(text(toXField), e.to().x()),
                    parseFloat(text(toYField), e.to().y()), parseFloat(text(toScaleField), e.to().scale()),
                    parseFloat(text(toRotationField), e.to().rotation()), e.to().alpha());
            int finalX = e.x();
            int finalY = e.y();
            // Without position fields the final position follows the motion target; otherwise the target follows them.
            if (xField == null && yField == null) {
                if (toXField != null || toYField != null) {
                    finalX = Math.round(to.x());
                    finalY = Math.round(to.y());
                }
            } else {
                finalX = parseInt(text(xField), e.x());
                finalY = parseInt(text(yField), e.y());
                // The motion target is overwritten with the typed position, so the element ends
                // its motion where its position fields say.
                to = new BattlePresentationData.Motion(finalX, finalY, to.scale(), to.rotation(), to.alpha());
            }
            // Only the crop rectangle is editable. The enabled flag and source size are kept from
            // the element.
            LayoutCrop crop = new LayoutCrop(e.imageCrop().enabled(), parseInt(text(cropXField), e.imageCrop().x()),
                    parseInt(text(cropYField), e.imageCrop().y()), parseInt(text(cropWField), e.imageCrop().width()),
                    parseInt(text(cropHField), e.imageCrop().height()), e.imageCrop().sourceWidth(),
                    e.imageCrop().sourceHeight());
            BattlePresentationData.Element replacement = new BattlePresentationData.Element(text(idField), e.type(),
                    finalX, finalY, parseInt(text(wField), e.width()), parseInt(text(hField), e.height()),
                    parseInt(text(zField), e.z()), textField == null ? e.text() : textField.getValue(),
                    textureField == null ? e.image() : text(textureField),
                    parseFloat(text(imageOpacityField), e.imageOpacity()), e.imageFit(), crop,
                    colorField == null ? e.color() : text(colorField), parseInt(text(fontSizeField), e.fontSize()),
                    textField == null ? e.textStyles()
                    : BattlePresentationTextStyles.fromEditorJson(textField.styles(), e.textStyles(), e.text(),
                    textField.getValue()), parseInt(text(startField), e.startTick()),
                    parseInt(text(endField), e.endTick()), parseInt(text(fadeInField), e.fadeInTicks()),
                    parseInt(text(fadeOutField), e.fadeOutTicks()), from, to, e.easing());
            replaceElement(inspectorIndex, replacement);
            // Identity check, so it only matches when the inspected element is also the selected
            // one.
            if (selectedElement == e) {
                selectedElement = replacement;
            }
            inspectorElement = replacement;
        }
        BattlePresentationData.Actors editedActors = data.actors();
        if (inspectorMode == InspectorMode.ACTORS) {
            BattlePresentationData.Actor actor = selectedActor();
            actor = actorFromFields(actor);
            if (posePitchField != null && supportsBodyPose(actor)) {
                // Only the part chosen by posePart is rewritten. Other pose parts stay as they
                // were.
                BattlePresentationData.PartRotation old = posePart.get(actor.pose());
                BattlePresentationData.PartRotation rotation = new BattlePresentationData.PartRotation(parseFloat(text(posePitchField),
                        old.pitch()), parseFloat(text(poseYawField), old.yaw()),
                        parseFloat(text(poseRollField), old.roll()));
                actor = withPart(actor, posePart, rotation);
            }
            // The edited actor goes into the player or opponent side at actorSlot. Other slots are
            // untouched.
            editedActors = editedActors.withSlot(actorTarget == ActorTarget.OPPONENT, actorSlot, actor);
        }
        BattlePresentationData.AudioCue intro = cueFromFields(data.audio().intro(), introSoundField, introVolumeField,
                introPitchField, introStartField);
        // The battle cue has no start-tick field, so null keeps its stored start tick.
        BattlePresentationData.AudioCue battle = cueFromFields(data.audio().battle(), battleSoundField,
                battleVolumeField, battlePitchField, null);
        BattlePresentationData.BackgroundTransition background = data.backgroundTransition();
        if (inspectorMode == InspectorMode.BACKGROUND) {
            background = new BattlePresentationData.BackgroundTransition(background.enabled(),
                    backgroundColorField == null ? background.color() : text(backgroundColorField),
                    parseFloat(text(backgroundOpacityField), background.opacity()),
                    parseInt(text(backgroundFadeInField), background.fadeInTicks()),
                    parseInt(text(backgroundFadeOutField), background.fadeOutTicks()));
        }
        BattlePresentationData.StageBackground stageBackground = data.stageBackground();
        if (inspectorMode == InspectorMode.BACKGROUND) {
            LayoutCrop crop = stageBackground.crop();
            stageBackground = new BattlePresentationData.StageBackground(backgroundImageField == null
                    ? stageBackground.image() : text(backgroundImageField),
                    parseFloat(text(backgroundImageOpacityField), stageBackground.opacity()), stageBackground.fit(),
                    new LayoutCrop(crop.enabled(), parseInt(text(backgroundCropXField), crop.x()),
                    parseInt(text(backgroundCropYField), crop.y()), parseInt(text(backgroundCropWField), crop.width()),
                    parseInt(text(backgroundCropHField), crop.height()), crop.sourceWidth(), crop.sourceHeight()),
                    stageBackground.region(), stageBackground.particles());
        }
        // Corner text is kept as a draft so it survives a rebuild of the widgets. Only the six
        // view values are parsed into the region here.
        if (inspectorMode == InspectorMode.REGION && regionView[0] != null) {
            for (int i = 0; i < 6; i++) {
                if (regionCorners[i] != null) {
                    regionCornerDraft[i] = text(regionCorners[i]);
                }
            }
            BattlePresentationRegion r = stageBackground.region();
            // regionView is read in the order yaw, pitch, zoom, offsetX, offsetY, endYaw. Each
            // unparsable box keeps that value.
            stageBackground = stageBackground.withRegion(r.view(parseFloat(text(regionView[0]), r.yaw()),
                    parseFloat(text(regionView[1]), r.pitch()), parseFloat(text(regionView[2]), r.zoom()),
                    parseFloat(text(regionView[3]), r.offsetX()), parseFloat(text(regionView[4]), r.offsetY()),
                    parseFloat(text(regionView[5]), r.endYaw())));
        }
        if (inspectorMode == InspectorMode.PARTICLES) {
            // Invalid particle input leaves the previous particles in place and only reports an
            // error status.
            try {
                stageBackground = stageBackground.withParticles(particleInspector.sync().copy());
            } catch (RuntimeException invalid) {
                status = tr("screen.cobble_npc.presentation.particles.import_error").getString();
            }
        }
        // Everything is rebuilt from the current elements list, including edits made outside the
        // inspector.
        data = new BattlePresentationData(6, data.id(), name, duration, data.skippable(), data.stageWidth(),
                data.stageHeight(), data.fit(), stageBackground, background, editedActors,
                new BattlePresentationData.Audio(intro, battle), List.copyOf(elements), data.type());
        // The working list is refilled from the new data. Selection is then restored by identity,
        // so it follows the replaced element objects rather than stale ones.
        elements.clear();
        elements.addAll(data.elements());
        elementSelection.restore(indexOfIdentity(elements, selectedElement),
                indexOfIdentity(elements, inspectorElement), elements.size());
        // A shorter duration pulls the playhead back into 0..duration.
        playhead = clamp(playhead, 0, data.durationTicks());
        // Drops the cached preview so it is rebuilt from the new data.
        previewData = null;
    }

    /**
     * Same as the current data except for the skippable flag. Elements come from the working list,
     * not from data.elements().
     */
    private BattlePresentationData copyData(boolean skippable) {
        return new BattlePresentationData(6, data.id(), data.name(), data.durationTicks(), skippable, data.stageWidth(),
                data.stageHeight(), data.fit(), data.stageBackground(), data.backgroundTransition(), data.actors(),
                data.audio(), List.copyOf(elements), data.type());
    }

    /**
     * Visibility, model type and pose carry over unchanged. syncFields edits the pose separately.
     */
    private BattlePresentationData.Actor actorFromFields(BattlePresentationData.Actor actor) {
        if (actor == null) return null;
        return new BattlePresentationData.Actor(actor.visible(), actor.modelType(),
                parseInt(text(actorXField), actor.x()), parseInt(text(actorYField), actor.y()),
                parseFloat(text(actorScaleField), actor.scale()), parseFloat(text(actorYawField), actor.yaw()),
                parseFloat(text(actorPitchField), actor.pitch()), parseFloat(text(actorRollField), actor.roll()),
                actor.pose(), parseInt(text(actorZField), actor.z()), animationFromFields(actor.animation()));
    }

    /**
     * The nine animation boxes map by index: start, end, enter, exit, offsetX, offsetY,
     * enterScale, driftX, exitX. Fields with no box are copied from the current animation.
     */
    private BattlePresentationData.ActorAnimation animationFromFields(BattlePresentationData.ActorAnimation current) {
        return new BattlePresentationData.ActorAnimation(
                parseInt(text(actorAnimationFields[0]), current.startTick()),
                parseInt(text(actorAnimationFields[1]), current.endTick()),
                parseInt(text(actorAnimationFields[2]), current.enterTicks()),
                parseInt(text(actorAnimationFields[3]), current.exitTicks()),
                parseFloat(text(actorAnimationFields[4]), current.offsetX()),
                parseFloat(text(actorAnimationFields[5]), current.offsetY()),
                parseFloat(text(actorAnimationFields[6]), current.enterScale()),
                parseFloat(text(actorAnimationFields[7]), current.driftX()),
                parseFloat(text(actorAnimationFields[8]), current.exitX()), current.fitToModel(),
                current.camera(), current.silhouetteTicks(),
                new BattlePresentationData.PokemonAnimation(current.pokemon().enabled(), current.pokemon().pose(),
                        current.pokemon().clip(), parseInt(text(pokemonStartField), current.pokemon().startTick()),
                        parseFloat(text(pokemonSpeedField), current.pokemon().speed()),
                        current.pokemon().loop()),
                new BattlePresentationData.GeckoAnimation(current.gecko().enabled(), geckoClipField == null ? current.gecko().clip() : text(geckoClipField),
                        parseInt(text(geckoStartField), current.gecko().startTick()), parseFloat(text(geckoSpeedField), current.gecko().speed())));
    }

    /**
     * A null cue stays null. A null sound or start box keeps the current value instead of reading
     * an empty field.
     */
    private BattlePresentationData.AudioCue cueFromFields(BattlePresentationData.AudioCue current, EditBox sound, EditBox volume,
                                                          EditBox pitch, EditBox start) {
        if (current == null) return null;
        return new BattlePresentationData.AudioCue(current.enabled(),
                sound == null ? current.sound() : text(sound),
                parseFloat(text(volume), current.volume()), parseFloat(text(pitch), current.pitch()),
                start == null ? current.startTick() : parseInt(text(start), current.startTick()));
    }

    private void save(boolean saveAs) {
        // Sync runs first so unsaved inspector edits are part of what gets checked and written.
        syncFields();
        if (!canSavePresentation()) return;
        // Save-as only opens the name dialog. The write happens later in saveNamed.
        if (saveAs) { saveAsOpen = true; init(); return; }
        // A presentation that was never loaded or saved gets a default path on the first plain
        // save.
        if (currentPath.isBlank()) currentPath = "custom/my_presentation.json";
        DochiGameEditorNetwork.saveServerJson("cobble_npc:battle_presentation", currentPath, data.toJson());
        status = tr("screen.cobble_npc.presentation.status.saving", currentPath).getString();
    }

    private void saveNamed() {
        // A presentation too large for playback closes the dialog without writing. The status from
        // canSavePresentation explains why.
        if (!canSavePresentation()) { saveAsOpen = false; init(); return; }
        String path = safePath(text(saveNameField));
        // A name that sanitizes to blank leaves the dialog open and sends nothing.
        if (path.isBlank()) return;
        currentPath = path;
        saveAsOpen = false;
        DochiGameEditorNetwork.saveServerJson("cobble_npc:battle_presentation", currentPath, data.toJson());
        status = tr("screen.cobble_npc.presentation.status.saving", currentPath).getString();
        init();
    }

    /**
     * Sets the "too large" status as a side effect when it refuses.
     */
    private boolean canSavePresentation() {
        if (data.fitsPlayback()) return true;
        status = tr("screen.cobble_npc.presentation.status.too_large").getString();
        return false;
    }

    private void requestList() {
        // Only one list request is sent until listRequested is cleared, which happens after a
        // successful save so the new file shows up.
        if (listRequested) return;
        listRequested = true;
        DochiGameEditorNetwork.requestServerJsonList("cobble_npc:battle_presentation");
    }

    private void loadSelected() {
        List<String> values = filteredEntries();
        if (values.isEmpty()) return;
        // A stale selection index is clamped into the current filtered list.
        String path = values.get(clamp(selectedJson, 0, values.size() - 1));
        // Folder entries navigate the browser instead of loading a file.
        if (jsonBrowser.enter(path)) { refreshJsonFolder(); return; }
        DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:battle_presentation", path);
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (!"cobble_npc:battle_presentation".equals(kind)) return;
        serverEntries.clear();
        // A null list is treated as empty. Entries are shown sorted.
        if (entries != null) serverEntries.addAll(entries.stream().sorted().toList());
        listRequested = true;
        // Widgets are rebuilt only while the load dialog is showing the list.
        if (loadOpen) init();
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if (!"cobble_npc:battle_presentation".equals(kind)) return;
        try {
            // If parsing fails, the current data, path and open dialog stay as they were and only
            // the status changes.
            setData(BattlePresentationData.fromJson(json));
            currentPath = path == null ? "" : path;
            loadOpen = false;
            status = tr("screen.cobble_npc.presentation.status.loaded", currentPath).getString();
            init();
        } catch (RuntimeException exception) {
            status = tr("screen.cobble_npc.presentation.status.invalid", exception.getMessage()).getString();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // Successful load results are ignored here. The data arrives through
        // receiveServerJsonData.
        if ("cobble_npc:battle_presentation".equals(kind) && !success) status = tr("screen.cobble_npc.presentation.status.failed", message).getString();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!"cobble_npc:battle_presentation".equals(kind)) return;
        status = tr(success ? "screen.cobble_npc.presentation.status.saved"
                : "screen.cobble_npc.presentation.status.failed", success ? path : message).getString();
        // The save result is also shown as the region capture status, with failures marked as
        // errors.
        regionCaptureStatus = status;
        regionCaptureError = !success;
        // Clearing listRequested lets the next list request see the newly saved file.
        if (success) { currentPath = path; listRequested = false; }
    }

    @Override public void tick() {
        if (imagePickerOpen) updateImageFolders();
        previewPokemon.tick(Minecraft.getInstance());
        partyPreview.tick();
        // The timeline only advances while no overlay is open.
        if (!playing || effectPickerOpen || loadOpen || saveAsOpen || imagePickerOpen
                || tutorialOpen || textStyleOpen) return;
        BattlePresentationData.AudioCue intro = data.audio().intro();
        // The intro sound starts once per playthrough, on the first tick at or after its start
        // tick.
        if (!timelineIntroPlayed && playhead >= intro.startTick()) {
            timelineIntroPlayed = true;
            previewSound = BattlePresentationSound.play(intro);
        }
        cuePlayer.tick(data.stageBackground().particles(), playhead);
        // The playhead covers 0..duration inclusive, so a 100-tick presentation runs 101 ticks. It
        // then stops, rewinds to 0 and re-arms the intro.
        if (++playhead > data.durationTicks()) { stopAudioPreview(); playhead = 0; timelineIntroPlayed = false; playing = false; }
    }

    @Override public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        double scale = renderScale();
        // Mouse positions are converted into unscaled editor coordinates so hit tests match the
        // scaled drawing below.
        int editorMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int editorMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        renderEditor(context, editorMouseX, editorMouseY, delta);
        // Hover text is suppressed while any overlay, including the color picker, covers the
        // editor.
        DrmEditorUi.renderHover(partyHover, context, font, editorMouseX, editorMouseY, editorWidth(), editorHeight(),
                backgroundColorPicker.isOpen() || effectPickerOpen || loadOpen || saveAsOpen || imagePickerOpen
                        || tutorialOpen || textStyleOpen);
        context.pose().popPose();
    }

    private enum ActorTarget {
        PLAYER("player"),
        OPPONENT("opponent");
        final String key;

        ActorTarget(String key) {
            this.key = key;
        }
    }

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

}
