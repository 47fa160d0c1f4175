package net.pelrevel.cobblenpc.client;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationRegion;
import net.pelrevel.cobblenpc.BattlePresentationRegionFraming;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Editor screen for a battle presentation. Many handlers end by calling init(), which rebuilds
 * every widget. Anything that must survive a rebuild therefore lives in fields, not in the
 * widgets.
 */
final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {

    private BattlePresentationData data;
    private int playhead;
    private boolean playing;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private boolean textStyleOpen;
    private boolean tutorialOpen;
    private String status = "";
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    private String regionCaptureStatus = "";
    private boolean regionCaptureError;
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    /**
     * -1 selects the body. 0 to 5 select party slots, which the buttons label 1 to 6.
     */
    private int actorSlot = -1;
    private boolean effectPickerOpen;
    private final EditBox[] actorAnimationFields = new EditBox[9];
    private ActorTab actorTab = ActorTab.TRANSFORM;
    private PosePart posePart = PosePart.RIGHT_ARM;

    private final EditBox[] regionCorners = new EditBox[6];
    /**
     * The corner order is x1, y1, z1, x2, y2, z2. An empty string means no value, and it fails
     * Integer.parseInt, so an empty draft never yields a corner.
     */
    private final String[] regionCornerDraft = {"", "", "", "", "", ""};
    private final EditBox[] regionView = new EditBox[6];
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
    private boolean timelineIntroPlayed;

    private void addRegionInspector(int x, int width) {
        final int gap = 6;
        final int half = (width - gap) / 2;
        int y = 174;
        // This is the width of one of three columns with two gaps. For width 200, col is (200 -
        // 12) / 3 = 62.
        int col = (width - 2 * gap) / 3;
        int capWidth = 112;
        // The header is narrowed by capWidth plus the gap so the world-select button fits to its
        // right on the same row.
        registerInspectorHeader(x, y, width - capWidth - gap, "screen.cobble_npc.presentation.region.title");
        // 모서리 좌표 6칸은 세 칸씩 두 줄(첫 모서리/둘째 모서리)로 놓는다.
        for (int i = 0; i < 6; i++) {
            // The maximum length is 11, enough for "-2147483648", the longest int text.
            this.regionCorners[i] = this.labeledField(
                x + (i % 3) * (col + 6),
                y + 22 + (i / 3) * 28,
                25,
                col - 25,
                11,
                "screen.cobble_npc.presentation.region.corner" + i,
                this.regionCornerDraft[i]
            );
        }
        // 월드에서 직접 두 모서리를 잡는다. 열기 전에 폼 내용을 먼저 반영해 편집 중이던 모서리 좌표를 시작값으로 넘긴다.
        Button select = this.addButton(x + width - capWidth, y - 6, capWidth,
            tr("screen.cobble_npc.presentation.region.select_world"), button -> {
                this.syncFields();
                this.stopAudioPreview();
                this.playing = false;
                BlockPos initialFirst = null;
                BlockPos initialSecond = null;
                // Both corners are parsed together. If any of the six values is empty or not a
                // number, both start values become null, so the selection never starts with only
                // one corner.
                try {
                    initialFirst = new BlockPos(
                        Integer.parseInt(this.regionCornerDraft[0].trim()),
                        Integer.parseInt(this.regionCornerDraft[1].trim()),
                        Integer.parseInt(this.regionCornerDraft[2].trim())
                    );
                    initialSecond = new BlockPos(
                        Integer.parseInt(this.regionCornerDraft[3].trim()),
                        Integer.parseInt(this.regionCornerDraft[4].trim()),
                        Integer.parseInt(this.regionCornerDraft[5].trim())
                    );
                } catch (NumberFormatException ignored) {
                    initialFirst = null;
                    initialSecond = null;
                }
                PresentationRegionSelection.begin(this, initialFirst, initialSecond,
                    (first, second) -> {
                        int[] draftValues = {
                            first.getX(), first.getY(), first.getZ(),
                            second.getX(), second.getY(), second.getZ()
                        };
                        for (int k = 0; k < 6; k++) {
                            this.regionCornerDraft[k] = Integer.toString(draftValues[k]);
                        }
                        // The corner fields are rebuilt from the picked coordinates first, so
                        // captureRegion starts from the new corners.
                        this.init();
                        this.captureRegion();
                    });
            }
        );
        this.addPresentationHover(select,
            () -> tr("screen.cobble_npc.presentation.region.select_world"),
            () -> tr("screen.cobble_npc.presentation.region.select_hint"));

        int actionY = 253;
        Button capture = this.addButton(x, actionY, half,
            tr("screen.cobble_npc.presentation.region.capture"),
            button -> this.captureRegion()
        );
        this.addButton(x + half + gap, actionY, width - half - gap,
            tr("screen.cobble_npc.presentation.region.clear"),
            button -> {
                this.syncFields();
                this.regionCaptureStatus = "";
                this.regionCaptureError = false;
                // An empty region makes region.present() false. After init(), the fit, fill and
                // preset buttons come back inactive.
                this.setStageBackground(this.data.stageBackground().withRegion(BattlePresentationRegion.empty()));
                this.init();
            }
        );
        this.addPresentationHover(capture,
            () -> tr("screen.cobble_npc.presentation.region.capture"),
            () -> tr("screen.cobble_npc.presentation.region.capture_help"));

        int viewY = 309;
        registerInspectorHeader(x, viewY, width, "screen.cobble_npc.presentation.region.view");
        BattlePresentationRegion region = this.data.stageBackground().region();
        // The order is yaw, pitch, zoom, offsetX, offsetY, endYaw. It must match keys here and the
        // values array in setRegionView.
        float[] values = {region.yaw(), region.pitch(), region.zoom(), region.offsetX(), region.offsetY(), region.endYaw()};
        String[] keys = {"yaw", "pitch", "zoom", "offset_x", "offset_y", "end_yaw"};
        int viewGap = 6;
        int viewHalf = (width - viewGap) / 2;
        for (int i = 0; i < 6; i++) {
            this.regionView[i] = this.labeledField(
                x + (i % 2) * (viewHalf + viewGap),
                330 + (i / 2) * 28,
                68,
                viewHalf - 68,
                9,
                "screen.cobble_npc.presentation.region." + keys[i],
                trim(values[i])
            );
        }

        int fitY = 418;
        // 프레이밍 도우미는 잡힌 영역이 있어야 쓸 수 있으므로 영역이 없으면 비활성화한다.
        for (int i = 0; i < 2; i++) {
            boolean fill = i == 1;
            // Index 1 is fill and index 0 is fit. The second button takes the remaining width, so
            // odd widths still line up. For width 201, half is 97 and the second button is 98.
            var action = this.addButton(x + i * (half + gap), fitY, i == 0 ? half : width - half - gap,
                tr("screen.cobble_npc.presentation.region." + (fill ? "fill" : "fit")),
                button -> {
                    this.syncFields();
                    this.setRegionView(BattlePresentationRegionFraming.fit(
                        this.data.stageBackground().region(),
                        this.data.stageWidth(),
                        this.data.stageHeight(),
                        fill
                    ));
                }
            );
            // The active state is read from the region at build time and only changes on the next
            // init(). The click handler rereads the current region.
            action.active = region.present();
            // 이름만으로는 둘의 차이를 알기 어려워 마우스를 올리면 설명을 띄운다.
            this.addPresentationHover(action,
                () -> tr("screen.cobble_npc.presentation.region." + (fill ? "fill" : "fit")),
                () -> tr("screen.cobble_npc.presentation.region." + (fill ? "fill_help" : "fit_help")));
        }
        int presetY = 444;
        var oblique = this.addButton(x, presetY, col,
            tr("screen.cobble_npc.presentation.region.oblique"),
            button -> {
                this.syncFields();
                BattlePresentationRegion current = this.data.stageBackground().region();
                // The view arguments follow the same order as the values array, with zoom 1 and
                // offsets 0. Fit in non-fill mode then recomputes the framing for the stage size.
                this.setRegionView(BattlePresentationRegionFraming.fit(
                    current.view(-30.0F, 30.0F, 1.0F, 0.0F, 0.0F, -30.0F),
                    this.data.stageWidth(),
                    this.data.stageHeight(),
                    false
                ));
            }
        );
        oblique.active = region.present();
        var top = this.addButton(x + col + gap, presetY, col,
            tr("screen.cobble_npc.presentation.region.top"),
            button -> {
                this.syncFields();
                BattlePresentationRegion current = this.data.stageBackground().region();
                this.setRegionView(BattlePresentationRegionFraming.fit(
                    current.view(0.0F, 85.0F, 1.0F, 0.0F, 0.0F, 0.0F),
                    this.data.stageWidth(),
                    this.data.stageHeight(),
                    false
                ));
            }
        );
        top.active = region.present();
        // The third preset takes the remaining width, so its right edge always ends at x + width.
        var front = this.addButton(x + 2 * (col + gap), presetY,
            width - 2 * (col + gap),
            tr("screen.cobble_npc.presentation.region.front"),
            button -> {
                this.syncFields();
                BattlePresentationRegion current = this.data.stageBackground().region();
                this.setRegionView(BattlePresentationRegionFraming.fit(
                    current.view(0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F),
                    this.data.stageWidth(),
                    this.data.stageHeight(),
                    false
                ));
            }
        );
        front.active = region.present();

        // 뷰포트에서 바로 굴리고 미는 방식을 짧게 안내한다.
        registerInspectorHeader(x, 478, width,
            "screen.cobble_npc.presentation.region.drag_hint");
        registerInspectorHeader(x, 495, width,
            "screen.cobble_npc.presentation.region.pan_hint");
    }

    // init()으로 위젯이 새로 만들어져도 입력값이 남도록 좌표는 draft 배열에 둔다. 여기서는 저장된 영역의 원본 좌표로 draft를 되살린다.
    private void restoreRegionSource() {
        BattlePresentationRegion.Source source = this.data.stageBackground().region().source();
        Arrays.fill(this.regionCornerDraft, "");
        if (source == null) {
            return;
        }

        // The order matches regionCornerDraft: first corner, then second corner.
        int[] values = {source.x1(), source.y1(), source.z1(), source.x2(), source.y2(), source.z2()};
        for (int i = 0; i < 6; i++) {
            this.regionCornerDraft[i] = Integer.toString(values[i]);
        }
    }

    // 폼 내용을 먼저 반영한 뒤 draft 좌표로 영역을 캡처해 무대 배경에 넣는다.
    private void captureRegion() {
        this.syncFields();
        try {
            int[] corners = new int[6];
            for (int i = 0; i < 6; i++) {
                // An empty or non-numeric corner throws NumberFormatException, which the catch
                // below reports as "coordinates".
                corners[i] = Integer.parseInt(this.regionCornerDraft[i].trim());
            }
            BattlePresentationRegion captured = BattlePresentationRegionCapture.capture(
                this.minecraft.level,
                new BlockPos(corners[0], corners[1], corners[2]),
                new BlockPos(corners[3], corners[4], corners[5])
            );
            // 이전 영역이 있으면 그 보는 각도(yaw/pitch/endYaw)를 이어받는다.
            BattlePresentationRegion previous = this.data.stageBackground().region();
            if (previous.present()) {
                // Only the viewing angles carry over. Zoom and offsets are reset to 1, 0 and 0
                // because the fit call below recomputes them.
                captured = captured.view(previous.yaw(), previous.pitch(), 1.0F, 0.0F, 0.0F, previous.endYaw());
            }
            // 무대 크기에 맞게 영역 전체가 보이도록 프레이밍한다.
            captured = BattlePresentationRegionFraming.fit(captured, this.data.stageWidth(), this.data.stageHeight(), false);
            this.setStageBackground(this.data.stageBackground().withRegion(captured));
            // Playback restarts from tick 0 with the intro, so the preview shows the new region
            // from the beginning.
            this.stopAudioPreview();
            this.playing = false;
            this.playhead = 0;
            this.timelineIntroPlayed = false;
            this.regionCaptureError = false;
            // This is the UTF-8 size of the region JSON, rounded up to whole KiB. 1 to 1024 bytes
            // shows 1, and 1025 shows 2.
            int bytes = (captured.toJson().toString().getBytes(StandardCharsets.UTF_8).length + 1023) / 1024;
            this.status = tr("screen.cobble_npc.presentation.region.saved",
                captured.cells().size(), captured.palette().size(), bytes).getString();
        } catch (RuntimeException invalid) {
            // 숫자가 아닌 좌표는 coordinates, 알려지지 않은 사유는 size로 보여 준다.
            this.regionCaptureError = true;
            // A null message becomes "", which is not in the list. Anything not listed falls back
            // to "size", so the translation key is always one of the listed error keys.
            String reason = invalid instanceof NumberFormatException ? "coordinates" : invalid.getMessage();
            if (!List.of("world", "unloaded", "size", "empty", "block_entity", "coordinates", "edge", "blocks", "states")
                .contains(reason == null ? "" : reason)) {
                reason = "size";
            }
            this.status = tr("screen.cobble_npc.presentation.region.error." + reason).getString();
        }
        // This is copied on both success and failure, so the region inspector shows the outcome of
        // the latest capture.
        this.regionCaptureStatus = this.status;
        this.init();
    }

    private void setRegionView(BattlePresentationRegion region) {
        this.setStageBackground(this.data.stageBackground().withRegion(region));
        float[] values = {region.yaw(), region.pitch(), region.zoom(), region.offsetX(), region.offsetY(), region.endYaw()};
        for (int i = 0; i < 6; i++) {
            // Entries stay null until addRegionInspector has filled them.
            if (this.regionView[i] != null) {
                this.regionView[i].setValue(trim(values[i]));
            }
        }
    }

    private boolean regionPointerBlocked() {
        // This is true while any popup or picker is open. A popup whose flag is not listed here
        // does not count.
        return backgroundColorPicker.isOpen() || this.effectPickerOpen || this.loadOpen || this.saveAsOpen
            || this.imagePickerOpen || this.textStyleOpen || this.tutorialOpen;
    }

    private enum ActorTarget {
        PLAYER("player"),
        OPPONENT("opponent");

        final String key;

        ActorTarget(String key) {
            this.key = key;
        }
    }

    private void addActorInspector(int x, int width) {
        int half = (width - 12) / 2;
        int right = x + half + 12;
        // Button placement follows enum order, two buttons of width half side by side.
        for (int i = 0; i < ActorTarget.values().length; i++) {
            ActorTarget target = ActorTarget.values()[i];
            this.addPageButton(x + i * (half + 12), 190, half, actorTargetText(target),
                () -> this.actorTarget == target,
                button -> {
                    this.syncFields();
                    this.actorTarget = target;
                    this.init();
                });
        }
        for (int i = 0; i < ActorTab.values().length; i++) {
            ActorTab tab = ActorTab.values()[i];
            // The four tabs share the width with 6-pixel gaps. For width 200, each tab is (200 -
            // 18) / 4 = 45 wide, placed every 51 pixels.
            this.addPageButton(x + i * ((width - 6 * (ActorTab.values().length - 1)) / ActorTab.values().length + 6), 216,
                (width - 6 * (ActorTab.values().length - 1)) / ActorTab.values().length, actorTabText(tab),
                () -> this.actorTab == tab,
                button -> {
                    this.syncFields();
                    this.actorTab = tab;
                    this.init();
                });
        }
        this.addRenderableWidget(DrmEditorUi.selectionButton(
            x, 242, 92, 20, tr("screen.cobble_npc.presentation.actor.body"),
            () -> this.actorSlot < 0,
            button -> {
                this.syncFields();
                this.actorSlot = -1;
                this.init();
            }
        ));
        for (int i = 0; i < 6; i++) {
            int slot = i;
            var slotButton = this.addRenderableWidget(DrmEditorUi.selectionButton(
                x + 92 + 6 + i * 28, 242, 24, 20,
                Component.literal(Integer.toString(i + 1)),
                () -> this.actorSlot == slot,
                button -> {
                    this.syncFields();
                    this.actorSlot = slot;
                    this.init();
                }
            ));
            this.addPresentationHover(slotButton,
                () -> tr("screen.cobble_npc.presentation.actor.party_slot", slot + 1),
                () -> tr("screen.cobble_npc.presentation.party_preview"));
        }

        // The actor is read once to build the widgets. Handlers call selectedActor() again because
        // data may have changed by the time they run.
        BattlePresentationData.Actor actor = this.selectedActor();
        this.addSwitch(x, 278, width, tr("screen.cobble_npc.presentation.actor.visible"),
            actor::visible,
            button -> {
                this.syncFields();
                this.replaceActor(withVisible(this.selectedActor(), !this.selectedActor().visible()));
                this.init();
            });
        // GeckoLib이나 BBS 엔티티는 자체 모델로 그려지므로 모델 종류 버튼은 그 종류를 보여 주기만 하고 잠근다.
        BattlePresentationActorModel.Kind kind = BattlePresentationActorModel.kind(
            this.actorEntity(this.actorTarget, Minecraft.getInstance()));
        // For GeckoLib or BBS entities, the button shows that kind and is disabled. Otherwise it
        // cycles actor.modelType().
        String kindKey = switch (kind) {
            case GECKO -> "geckolib";
            case BBS -> "bbs";
            default -> "";
        };
        String externalModel = kindKey;
        this.addValueButton(x, 304, width, "screen.cobble_npc.setting.model_type",
            tr("screen.cobble_npc.presentation.actor.model_type." + (externalModel.isEmpty() ? actor.modelType() : externalModel)),
            button -> {
                this.syncFields();
                this.replaceActor(withModelType(this.selectedActor(), nextModelType(this.selectedActor().modelType())));
                this.init();
            }).active = externalModel.isEmpty();
        // The GECKO, ANIMATION and TRANSFORM tabs return early. Only POSE falls through to the
        // body-pose controls below.
        if (this.actorTab == ActorTab.GECKO) {
            this.addGeckoMotionInspector(x, width);
            return;
        }

        if (this.actorTab == ActorTab.ANIMATION) {
            BattlePresentationData.ActorAnimation animation = actor.animation();
            String[] keys = {"start", "end", "enter", "exit", "offset_x", "offset_y", "enter_scale", "drift_x", "exit_x"};
            float[] values = {animation.startTick(), animation.endTick(), animation.enterTicks(),
                animation.exitTicks(), animation.offsetX(), animation.offsetY(), animation.enterScale(),
                animation.driftX(), animation.exitX()};
            // Even indices go in the left column and odd ones on the right. Nine fields give five
            // rows, and the last row has only the left field. Each field index matches keys.
            for (int i = 0; i < keys.length; i++) {
                this.actorAnimationFields[i] = this.labeledField(
                    i % 2 == 0 ? x : right, 344 + (i / 2) * 28, 84, half - 84, 8,
                    "screen.cobble_npc.presentation.actor.anim." + keys[i], trim(values[i]));
            }
            return;
        }

        if (this.actorTab == ActorTab.TRANSFORM) {
            this.actorXField = this.labeledField(x, 344, 68, half - 68,
                8, "screen.cobble_npc.presentation.field.x", Integer.toString(actor.x()));
            this.actorYField = this.labeledField(right, 344, 68, half - 68,
                8, "screen.cobble_npc.presentation.field.y", Integer.toString(actor.y()));
            this.actorZField = this.labeledField(x, 372, 68, half - 68,
                8, "screen.cobble_npc.presentation.field.z", Integer.toString(actor.z()));
            this.actorScaleField = this.labeledField(right, 372, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.scale", trim(actor.scale()));
            this.actorYawField = this.labeledField(x, 400, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.yaw", trim(actor.yaw()));
            this.actorPitchField = this.labeledField(right, 400, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.pitch", trim(actor.pitch()));
            this.actorRollField = this.labeledField(x, 428, 68, half - 68,
                8, "screen.cobble_npc.presentation.actor.roll", trim(actor.roll()));
            return;
        }

        // Actors without a body pose get the Pokémon motion inspector on the POSE tab instead.
        if (!supportsBodyPose(actor)) {
            this.addPokemonMotionInspector(x, width);
            return;
        }

        this.addSettingButton(x, 344, width, tr("screen.cobble_npc.pose_workbench.open"),
            button -> this.openPoseWorkbench());
        this.addValueButton(x, 372, width, "screen.cobble_npc.setting.pose_part",
            tr("screen.cobble_npc.presentation.actor.pose_part." + this.posePart.key),
            button -> {
                this.syncFields();
                this.posePart = this.posePart.next();
                this.init();
            });
        BattlePresentationData.PartRotation rotation = this.posePart.get(actor.pose());
        this.posePitchField = this.labeledField(x, 404, 68, half - 68, 8,
            "screen.cobble_npc.presentation.actor.pose_pitch", trim(rotation.pitch()));
        this.poseYawField = this.labeledField(right, 404, 68, half - 68, 8,
            "screen.cobble_npc.presentation.actor.pose_yaw", trim(rotation.yaw()));
        this.poseRollField = this.labeledField(x, 432, 68, half - 68, 8,
            "screen.cobble_npc.presentation.actor.pose_roll", trim(rotation.roll()));
        this.addContentButton(x, 464, half, tr("screen.cobble_npc.presentation.actor.reset_part"),
            button -> {
                this.syncFields();
                this.replaceActor(withPart(this.selectedActor(), this.posePart, BattlePresentationData.PartRotation.zero()));
                this.init();
            });
        this.addContentButton(right, 464, half, tr("screen.cobble_npc.presentation.actor.reset_pose"),
            button -> {
                this.syncFields();
                this.replaceActor(withPose(this.selectedActor(), BattlePresentationData.BodyPose.neutral()));
                this.init();
            });
    }

    private void addGeckoMotionInspector(int x, int width) {
        BattlePresentationData.GeckoAnimation motion = this.selectedActor().animation().gecko();
        int half = (width - 12) / 2;
        this.addSwitch(x, 344, width, tr("screen.cobble_npc.presentation.gecko.enabled"),
            motion::enabled,
            button -> {
                this.syncFields();
                BattlePresentationData.GeckoAnimation gecko = this.selectedActor().animation().gecko();
                this.replaceGeckoMotion(new BattlePresentationData.GeckoAnimation(
                    !gecko.enabled(), gecko.clip(), gecko.startTick(), gecko.speed()));
                this.init();
            });
        this.geckoClipField = this.labeledField(x, 372, 48, width - 48 - 62 - 6, 128,
            "screen.cobble_npc.presentation.gecko.clip", motion.clip());
        // 엔티티가 가진 클립을 차례로 돌려 고른다.
        this.addButton(x + width - 62, 372, 62,
            tr("screen.cobble_npc.setting.select"), button -> {
                this.syncFields();
                BattlePresentationData.GeckoAnimation gecko = this.selectedActor().animation().gecko();
                List<String> clips = BattlePresentationGeckoMotion.clips(
                    this.actorEntity(this.actorTarget, Minecraft.getInstance()));
                // With no clips, only the status changes. The motion is left as it was and the
                // screen is not rebuilt.
                if (clips.isEmpty()) {
                    this.status = tr("screen.cobble_npc.presentation.gecko.unavailable").getString();
                    return;
                }
                // indexOf returns -1 for a clip not in the list, so (−1 + 1) % size picks the
                // first clip. The last clip wraps to the first: with 3 clips, index 2 gives 0.
                // Choosing a clip also enables the motion.
                int index = clips.indexOf(gecko.clip());
                this.replaceGeckoMotion(new BattlePresentationData.GeckoAnimation(true,
                    clips.get((index + 1) % clips.size()), gecko.startTick(), gecko.speed()));
                this.init();
            });

        this.geckoStartField = this.labeledField(x, 400, 68, half - 68, 5,
            "screen.cobble_npc.presentation.pokemon.start", Integer.toString(motion.startTick()));
        this.geckoSpeedField = this.labeledField(x + half + 12, 400, 68, half - 68, 6,
            "screen.cobble_npc.presentation.pokemon.speed", trim(motion.speed()));
        this.addContentButton(x, 432, half, tr("screen.cobble_npc.presentation.pokemon.play"), button -> {
            this.syncFields();
            // This is read after syncFields, so typed start and speed values are used. Playback
            // starts from the clip's start tick rather than from 0.
            BattlePresentationData.GeckoAnimation gecko = this.selectedActor().animation().gecko();
            this.replaceGeckoMotion(new BattlePresentationData.GeckoAnimation(
                true, gecko.clip(), gecko.startTick(), gecko.speed()));
            // Cleared before playing so the clip starts from its start tick.
            BattlePresentationGeckoMotion.clear();
            this.stopAudioPreview();
            this.playhead = gecko.startTick();
            this.timelineIntroPlayed = false;
            this.playing = true;
            this.init();
        });
        this.addContentButton(x + half + 12, 432, half, tr("screen.cobble_npc.presentation.pokemon.pause"),
            button -> {
                this.syncFields();
                this.playing = false;
                this.stopAudioPreview();
                this.init();
            });
        this.registerInspectorHeader(x, 472, width, "screen.cobble_npc.presentation.gecko.help");
    }

    private void replaceGeckoMotion(BattlePresentationData.GeckoAnimation value) {
        BattlePresentationData.Actor actor = this.selectedActor();
        // Actor takes z after pose, not after y. A new Actor field has to be added here as well,
        // or this call will not compile.
        this.replaceActor(new BattlePresentationData.Actor(
            actor.visible(), actor.modelType(), actor.x(), actor.y(), actor.scale(), actor.yaw(),
            actor.pitch(), actor.roll(), actor.pose(), actor.z(),
            actor.animation().withGecko(value)));
    }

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
}
