package net.pelrevel.cobblenpc.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Editor screen for battle presentations: layers, timeline playback, audio cues, Pokémon motion
 * and the load, save-as, image and effect overlays. Handlers change state and then call init() so
 * the widgets match it.
 */
final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
    private BattlePresentationData data;
    private int playhead;
    private boolean playing;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private int selectedJson;
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();
    private final DrmLabelList layerRows = new DrmLabelList();
    private final DrmLabelList jsonRows = new DrmLabelList();
    private final DrmLabelList imageRows = new DrmLabelList();
    private LabelFlowLayout.Rows timelineRows = new LabelFlowLayout.Rows(List.of(), 2);
    private int timelineScroll;
    private int imageScroll;
    private int imagePage;
    private String imageSearch = "";
    private final CobbleCatalogFolder imageFolders = new CobbleCatalogFolder();
    private boolean imageRowsDirty;
    private Button imagePrevious;
    private Button imageNext;
    private String currentPath = "";
    private String status = "";
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    private boolean effectPickerOpen;
    private final BattlePresentationEffectPicker effectPicker = new BattlePresentationEffectPicker(
            EFFECT_TYPES,
            type -> {
                // Closes the picker before adding, so the rebuild done in addElement no longer
                // shows it.
                effectPickerOpen = false;
                addElement(type);
            });
    private BattlePresentationData previewData;
    private EditBox searchField;
    private EditBox saveNameField;
    private EditBox pokemonStartField;
    private EditBox pokemonSpeedField;
    private EditBox introSoundField;
    private EditBox introVolumeField;
    private EditBox introPitchField;
    private EditBox introStartField;
    private EditBox battleSoundField;
    private EditBox battleVolumeField;
    private EditBox battlePitchField;
    private EditBox imageSearchField;
    private boolean timelineIntroPlayed;

    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH, int inspectorX, int inspectorW,
            int timelineY, int timelineH) {}

    private record Modal(int x, int y, int width, int height) {}

    private void addPokemonMotionInspector(int x, int width) {
        Entity entity = actorEntity(actorTarget, Minecraft.getInstance());
        boolean supported = BattlePresentationPokemonMotion.supports(entity);
        // Entities without motion support get no Pokémon controls.
        if (!supported) {
            return;
        }
        BattlePresentationData.PokemonAnimation motion = selectedActor().animation().pokemon();
        // Splits the row into two columns with a 12 px gap. For a width of 200, half is 94 and the
        // right column starts at x + 106.
        int half = (width - 12) / 2;
        int y = 344;
        int right = x + half + 12;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.pokemon.enabled"), motion::enabled, button -> {
            // Reads field text into the data first, so the toggle is applied on top of the latest
            // typed values.
            syncFields();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    !value.enabled(), value.pose(), value.clip(), value.startTick(), value.speed(), value.loop()));
            init();
        });
        y += 28;
        addValueButton(x, y, width, "screen.cobble_npc.presentation.pokemon.pose", Component.literal(motion.pose()), button -> {
            syncFields();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            List<String> poses = BattlePresentationPokemonMotion.poses(entity);
            // Advances to the next pose and wraps. A pose not in the list gives indexOf -1, so the
            // first pose is picked. With three poses and the current one at index 2, (2 + 1) % 3 =
            // 0. The list must not be empty, or the modulo divides by zero.
            String pose = poses.get((poses.indexOf(value.pose()) + 1) % poses.size());
            // Choosing a pose also turns the motion on, so the choice takes effect without a
            // separate toggle.
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    true, pose, value.clip(), value.startTick(), value.speed(), value.loop()));
            init();
        });
        y += 28;
        // Clip ids are namespaced; only the part after the last ':' is shown.
        addValueButton(x, y, width, "screen.cobble_npc.presentation.pokemon.clip", motion.clip().isEmpty()
                        ? tr("screen.cobble_npc.presentation.pokemon.none")
                        : Component.literal(motion.clip().substring(motion.clip().lastIndexOf(':') + 1)),
                button -> {
                    syncFields();
                    BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
                    List<String> clips = BattlePresentationPokemonMotion.clips(entity, value.pose());
                    // Same wrap-around as poses, over the clips of the current pose. An unset clip
                    // is not in the list, so the first clip is chosen. The clip list must not be
                    // empty.
                    String clip = clips.get((clips.indexOf(value.clip()) + 1) % clips.size());
                    replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                            true, value.pose(), clip, value.startTick(), value.speed(), value.loop()));
                    init();
                });
        y += 28;
        // Each field has a 68 px label and takes the rest of its half. Start tick input is capped
        // at 5 characters.
        pokemonStartField = labeledField(x, y, 68, half - 68, 5,
                "screen.cobble_npc.presentation.pokemon.start", Integer.toString(motion.startTick()));
        pokemonSpeedField = labeledField(right, y, 68, half - 68, 6,
                "screen.cobble_npc.presentation.pokemon.speed", trim(motion.speed()));
        y += 28;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.pokemon.loop"), motion::loop, button -> {
            syncFields();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    true, value.pose(), value.clip(), value.startTick(), value.speed(), !value.loop()));
            init();
        });
        y += 28;
        addContentButton(x, y, half, tr("screen.cobble_npc.presentation.pokemon.play"), button -> {
            syncFields();
            stopAudioPreview();
            BattlePresentationData.PokemonAnimation value = selectedActor().animation().pokemon();
            replacePokemonMotion(new BattlePresentationData.PokemonAnimation(
                    true, value.pose(), value.clip(), value.startTick(), value.speed(), value.loop()));
            // Starts from the later of the actor's animation start and the motion's own start
            // tick. For example, starts of 10 and 25 put the playhead at 25.
            playhead = Math.max(selectedActor().animation().startTick(), value.startTick());
            // Cleared so the intro audio can fire again on this run.
            timelineIntroPlayed = false;
            playing = true;
            init();
        });
        addContentButton(right, y, half, tr("screen.cobble_npc.presentation.pokemon.pause"), button -> {
            syncFields();
            playing = false;
            stopAudioPreview();
            init();
        });
    }

    /**
     * Copies every actor field unchanged and swaps only the Pokémon part of its animation.
     */
    private void replacePokemonMotion(BattlePresentationData.PokemonAnimation motion) {
        BattlePresentationData.Actor actor = selectedActor();
        replaceActor(new BattlePresentationData.Actor(actor.visible(), actor.modelType(),
                actor.x(), actor.y(), actor.scale(), actor.yaw(), actor.pitch(), actor.roll(), actor.pose(),
                actor.z(), actor.animation().withPokemon(motion)));
    }

    private void addAudioInspector(int x, int width) {
        BattlePresentationData.AudioCue intro = data.audio().intro();
        BattlePresentationData.AudioCue battle = data.audio().battle();
        int half = (width - 12) / 2;
        int y = 190;
        int right = x + half + 12;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.audio.intro"), intro::enabled, button -> {
            syncFields();
            // Flips only the intro's enabled flag and keeps the battle cue as it is.
            setAudio(new BattlePresentationData.Audio(withEnabled(data.audio().intro(),
                    !data.audio().intro().enabled()), data.audio().battle()));
            init();
        });
        y += 30;
        // A 64 px label, then the field, then an 8 px gap and the 60 px select button fill the
        // width: 64 + (width - 132) + 8 + 60 = width.
        introSoundField = labeledField(x, y, 64, width - 132,
                256, "screen.cobble_npc.presentation.audio.sound", intro.sound());
        addButton(x + width - 60, y, 60, EditorControlUi.findLabel(tr("screen.cobble_npc.setting.select")),
                button -> openSoundPicker(false));
        y += 28;
        introVolumeField = labeledField(x, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.volume", trim(intro.volume()));
        introPitchField = labeledField(right, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.pitch", trim(intro.pitch()));
        y += 28;
        introStartField = labeledField(x, y, 68, half - 68,
                4, "screen.cobble_npc.presentation.audio.start", Integer.toString(intro.startTick()));
        y += 28;
        addButton(x, y, 64, tr("screen.cobble_npc.presentation.audio.play"), button -> previewAudio(false));
        addButton(x + 72, y, 64, tr("screen.cobble_npc.presentation.audio.stop"), button -> stopAudioPreview());
        // The wider gap sets the battle cue apart from the intro cue.
        y += 50;
        addSwitch(x, y, width, tr("screen.cobble_npc.presentation.audio.battle"), battle::enabled, button -> {
            syncFields();
            setAudio(new BattlePresentationData.Audio(data.audio().intro(),
                    withEnabled(data.audio().battle(), !data.audio().battle().enabled())));
            init();
        });
        y += 30;
        battleSoundField = labeledField(x, y, 64, width - 132,
                256, "screen.cobble_npc.presentation.audio.sound", battle.sound());
        addButton(x + width - 60, y, 60, EditorControlUi.findLabel(tr("screen.cobble_npc.setting.select")),
                button -> openSoundPicker(true));
        y += 28;
        battleVolumeField = labeledField(x, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.volume", trim(battle.volume()));
        battlePitchField = labeledField(right, y, 68, half - 68,
                8, "screen.cobble_npc.presentation.audio.pitch", trim(battle.pitch()));
        y += 28;
        addButton(x, y, 64, tr("screen.cobble_npc.presentation.audio.play"), button -> previewAudio(true));
        addButton(x + 72, y, 64, tr("screen.cobble_npc.presentation.audio.stop"), button -> stopAudioPreview());
    }

    private void addTimelineControls() {
        Layout l = layout();
        int y = l.timelineY() + 8;
        addButton(l.stageX() + 8, y, 62, tr(playing ? "screen.cobble_npc.presentation.pause"
                        : "screen.cobble_npc.presentation.play"),
                button -> {
                    playing = !playing;
                    // Pausing also stops any audio preview.
                    if (!playing) stopAudioPreview();
                    init();
                });
        addButton(l.stageX() + 76, y, 62, tr("screen.cobble_npc.presentation.restart"), button -> {
            stopAudioPreview();
            // Restart rewinds to tick 0, re-arms the intro and plays.
            playhead = 0;
            timelineIntroPlayed = false;
            playing = true;
            init();
        });
    }

    private void addEffectPickerOverlay() {
        effectPicker.build(new BattlePresentationEffectPicker.Ui() {
            @Override public EditBox field(int x, int y, int width, String value) {
                // Effect picker fields accept up to 96 characters.
                return BattlePresentationEditorScreen.this.field(x, y, width, 96, value);
            }

            @Override public void cancel(int x, int y, int width) {
                BattlePresentationEditorScreen.this.addButton(x, y, width,
                        tr("screen.cobble_npc.trainer.cancel"), button -> {
                            effectPickerOpen = false;
                            BattlePresentationEditorScreen.this.init();
                        });
            }
        }, editorWidth(), editorHeight());
    }

    private boolean canAddElement() {
        // At most 64 layers. When full, the reason is shown in the status line and nothing is
        // added.
        if (elements.size() < 64) return true;
        status = tr("screen.cobble_npc.presentation.layer_limit", 64).getString();
        return false;
    }

    private void addLoadOverlay() {
        EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        addJsonPathControls(l);
        searchField = field(l.searchX(), l.searchY(), l.searchWidth(),
                96, "");
        searchField.setHint(tr("screen.cobble_npc.trainer.picker.search"));
        addButton(l.primaryX(), l.footerY(), l.primaryWidth(), tr("screen.cobble_npc.trainer.load"), button -> loadSelected());
        addButton(l.cancelX(), l.footerY(), l.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"),
                button -> {
                    loadOpen = false;
                    init();
                });
        configureJsonRows();
        jsonRows.bind(this, renderable -> {
            AbstractWidget row = addRenderableWidget(renderable);
        }, tr("screen.cobble_npc.presentation.load_title"), this::selectJsonEntry);
        searchField.setResponder(value -> {
            jsonBrowser.queryChanged();
            // Changing the search restarts the selection at the first entry and rebuilds the rows.
            selectedJson = 0;
            jsonRows.reset();
            configureJsonRows();
        });
    }

    private void addSaveOverlay() {
        EditorFlyoutUi.SaveAsLayout l = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        saveNameField = field(l.nameX(), l.nameY(), l.nameWidth(), 192,
                currentPath.isBlank() ? "custom/my_presentation.json" : currentPath);
        addButton(l.primaryX(), l.footerY(), l.primaryWidth(), tr("screen.cobble_npc.trainer.save"), b -> saveNamed());
        addButton(l.cancelX(), l.footerY(), l.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"), b -> { saveAsOpen = false; init(); });
        // Focus goes to the name so it can be typed right away.
        setFocused(saveNameField);
    }

    private void addImagePickerOverlay() {
        Modal modal = modal();
        addImagePathControls(modal);
        imageSearchField = field(modal.x() + 16,
                modal.y() + 62, modal.width() - 32, 160, imageSearch);
        imageSearchField.setHint(tr("screen.cobble_npc.presentation.image.search"));
        imageSearchField.setResponder(value -> {
            // A null value counts as empty. Text that has not changed returns early, so the page
            // and scroll are not reset.
            String clean = value == null ? "" : value;
            if (clean.equals(imageSearch)) {
                return;
            }
            imageFolders.queryChanged();
            imageSearch = clean;
            imageRowsDirty = true;
            // A new search starts again from the first page at the top.
            imagePage = 0;
            imageScroll = 0;
            imageRows.reset();
        });
        BattlePresentationImageAssets.Page page = imageAssetPage();
        imagePrevious = addButton(modal.x() + 16,
                modal.y() + modal.height() - 30, 66,
                tr("screen.cobble_npc.presentation.image.previous"), button -> {
                    // Clamped so Previous never goes below page 0.
                    imagePage = Math.max(0, imagePage - 1);
                    imageRowsDirty = true;
                    imageScroll = 0;
                    imageRows.reset();
                    init();
                });
        imagePrevious.active = imagePage > 0 && !page.loading();
        imageNext = addButton(modal.x() + 88,
                modal.y() + modal.height() - 30, 66,
                tr("screen.cobble_npc.presentation.image.next"), button -> {
                    imagePage++;
                    imageRowsDirty = true;
                    imageScroll = 0;
                    imageRows.reset();
                    init();
                });
        // Pages hold 20 images each.
        imageNext.active = !page.loading() && (imagePage + 1) * 20 < page.total();
        addButton(modal.x() + modal.width() - 88,
                modal.y() + modal.height() - 30, 72,
                tr("screen.cobble_npc.trainer.cancel"), button -> { imagePickerOpen = false; init(); });
        configureImageRows();
        imageRows.bind(this, renderable -> {
            AbstractWidget row = addRenderableWidget(renderable);
        }, tr("screen.cobble_npc.presentation.image.title"), index -> {
            List<String> values = filteredImageAssets();
            // The index is checked against the filtered list, which may be shorter than the rows
            // drawn.
            if (index >= 0 && index < values.size()) {
                chooseImageEntry(values.get(index));
            }
        });
    }

    private void addElement(String requestedType) {
        syncFields();
        if (!canAddElement()) {
            return;
        }
        // An element is an effect only if its type is one of EFFECT_TYPES.
        boolean effect = Arrays.asList(EFFECT_TYPES).contains(requestedType);
        String type = requestedType;
        // 1-based position of the new layer. It is used in the id and as the seventh element
        // value. With two layers, a new "label" becomes "label_3".
        int index = elements.size() + 1;
        // Labels start with the opponent-name placeholder. New layers span from tick 0 to the full
        // duration.
        var element = new BattlePresentationData.Element(type + "_" + index, type, 360, 220, 240, 64, index,
                "label".equals(type) ? "{opponent_name}" : "", "", "#FFFFFFFF", 0, data.durationTicks(), 4, 4,
                new BattlePresentationData.Motion(280f, 220f, 0.8f, 0, 0),
                new BattlePresentationData.Motion(360f, 220f, 1f, 0, 1f), "ease_out");
        // Effects cover the whole stage.
        if (effect) element = new BattlePresentationData.Element(type + "_" + index, type, 0, 0,
                data.stageWidth(), data.stageHeight(), index, "", "", "#BFFFFFFF", 0,
                data.durationTicks(), 2, 4, new BattlePresentationData.Motion(0, 0, 1, 0, 1),
                new BattlePresentationData.Motion(0, 0, 1, 0, 1), "linear");
        elements.add(element);
        // The new layer becomes the selection.
        elementSelection.select(elements.size() - 1, elements.size());
        // Drops the cached preview so it no longer reflects the old layer list.
        previewData = null;
        configureLayerRows();
        layerRows.reveal(elementSelection.selectedIndex());
        // Measured before reveal so the timeline rows include the new layer when its scroll offset
        // is computed.
        measureTimeline(layout());
        timelineScroll = timelineRows.reveal(elementSelection.selectedIndex(), timelineScroll, timelineHeight(layout()));
        init();
    }

    private void removeElement() {
        syncFields();
        if (!hasElementSelection()) {
            return;
        }
        int removedIndex = elementSelection.selectedIndex();
        elements.remove(removedIndex);
        // Keeps the same index, or moves back one when the last layer was removed. Removing index
        // 2 of 3 selects 1. Removing the only layer passes -1.
        elementSelection.select(Math.min(removedIndex, elements.size() - 1), elements.size());
        configureLayerRows();
        measureTimeline(layout());
        previewData = null;
        init();
    }

}
