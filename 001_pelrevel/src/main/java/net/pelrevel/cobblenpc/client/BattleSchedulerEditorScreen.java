/*
 * Full-screen client editor for a battle scheduler document. It keeps a working
 * BattleSchedulerData plus a map of raw field text, and every rebuild in init draws the widgets
 * from the data with that raw text laid over it. sync folds the text into the data through a JSON
 * round trip, and most actions (tab switch, save, run, preview, choice) call it first and stop if
 * it fails. Loads and saves go through the editor network and return through the
 * ServerJsonClientReceiver callbacks, while validate, run, preview, catalog and area requests go
 * out as scheduler Requests whose Responses reach receive by matching ids. Busy flags block input
 * until a reply arrives or tick gives up after ten seconds, and the file picker, save-as box and
 * confirmation flyout sit over the page as modal layers.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.BattleSchedulerData;
import net.pelrevel.cobblenpc.BattleSchedulerNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BattleSchedulerEditorScreen extends Screen implements ServerJsonClientReceiver, SceneClientRuntime.PreviewOwner {
    /**
     * Text label queued during a layout pass and drawn every frame by render; a key starting with
     * "=" is drawn as literal text without its first character, and any other key is translated.
     */
    private record Label(String key, int x, int y, int width) {}
    /**
     * Section heading queued during layout; render draws the caption, then a divider from the
     * caption's end to x plus width.
     */
    private record Section(String key, int x, int y, int width) {}

    /**
     * Stage order for the flow page; flowSelection indexes this list, and index 1 is the only
     * stage that browses presentation files instead of scenes.
     */
    private static final List<String> FLOW = List.of("introScene", "presentation", "winScene", "lossScene", "fleeScene");

    /**
     * Working document that every page edits; sync, loads and successful saves replace it
     * wholesale.
     */
    private BattleSchedulerData data = new BattleSchedulerData();
    /**
     * Snapshot of the last loaded or saved document; reset restores a copy of it, and null means
     * nothing has been loaded or saved yet.
     */
    private BattleSchedulerData saved;
    /**
     * Copy sent with the last save request, adopted as the document once the save succeeds so the
     * open document matches what was sent.
     */
    private BattleSchedulerData pendingSave;
    /**
     * Raw field text keyed by field name, e.g. "name", "spawn.yaw" or "min.x"; it survives widget
     * rebuilds, overrides the data shown in every field, and sync merges it into data until a
     * load, save or new document clears it.
     */
    private final Map<String, String> draft = new LinkedHashMap<>();
    private final EditorHoverTextController hover = new EditorHoverTextController();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private final List<Label> labels = new ArrayList<>();
    private final EditorConditionPanel conditionsPanel = new EditorConditionPanel();
    private BattleSchedulerPreview preview;
    /**
     * Copy taken when the preview was requested, so the preview built from the reply matches the
     * document that was sent even if data changes meanwhile.
     */
    private BattleSchedulerData previewDraft;
    /**
     * Preview chunks keyed by part index; the sorted keys let the bundle be joined in order
     * whatever order the parts arrive in.
     */
    private final TreeMap<Integer, String> previewParts = new TreeMap<>();
    /**
     * Part count announced by the first preview chunk, 0 until one arrives; every later chunk must
     * announce the same count.
     */
    private int previewTotal;
    private final List<Section> sections = new ArrayList<>();
    /**
     * Active tab, 0 to 4: actor, arena, flow, policy and preview.
     */
    private int page;
    private int flowSelection;
    private String currentPath = "";
    private String status = "";
    private String savedJson = "";
    private String pendingPath = "";
    private String pendingOperation = "";
    /**
     * Ids of the outstanding load, save and scheduler requests; replies carrying any other id are
     * ignored.
     */
    private long loadId = -1;
    private long saveId = -1;
    private long networkId = -1;
    /**
     * Time of the last request, or of the last preview chunk received; tick drops every busy flag
     * once this is more than 10,000 ms old.
     */
    private long requestedAt;
    private boolean loading;
    private boolean saving;
    private boolean requesting;
    /**
     * Set when opened in load_existing mode; the first tick opens the load picker and clears it.
     */
    private boolean sourceLoad;
    /**
     * Whether a finished preview restarts playback at once: set by the play button, cleared by the
     * load button and after each preview build.
     */
    private boolean previewAutoPlay;
    /**
     * Tracks the one picker entry whose summary line is being fetched; only a load result with
     * this id and path updates filePreviewText.
     */
    private long filePreviewId = -1;
    private String filePreviewPath = "";
    private String filePreviewText = "";

    private boolean picker;
    private boolean saveAs;
    private boolean dragging;
    /**
     * Set by save-as while a document is open, so writing to a different path sends a fork of the
     * data instead of a copy.
     */
    private boolean forkOnSave;
    /**
     * Picker mode: a server JSON kind for file browsing, or "catalog:" plus a source for clone
     * catalogs, which show a flat filtered list.
     */
    private String pickerKind = "";
    private String pickerQuery = "";
    private List<String> serverFiles = List.of();
    /**
     * Callback handed the chosen entry when the picker closes with a selection.
     */
    private Consumer<String> picked;
    private EditBox pickerSearch;
    private EditBox pathField;
    private Button pickButton;
    private Button cancelButton;
    private final List<AbstractWidget> pickerWidgets = new ArrayList<>();
    private int scroll;
    private int selected;
    private int grab;
    private final DrmLabelList sequenceLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    /**
     * Outstanding catalog requests by request id, each mapped to its source so receive can route
     * the reply to the picker that asked for it.
     */
    private final Map<Long, String> catalogRequests = new HashMap<>();
    /**
     * Last area status reply; updateAreaButtons and renderAreaState use it only while its path
     * equals currentPath.
     */
    private JsonObject areaInfo;
    /**
     * Id of the in-flight area status poll, -1 when none is pending; areaPollAt is when the next
     * poll is due and areaPollPath the file it asked about.
     */
    private long areaPollId = -1;
    private long areaPollAt;
    private String areaPollPath = "";
    private Button areaOn;
    private Button areaOff;

    /**
     * Centres a fresh document on the player's block: x and z snap to block centres and y to the
     * block floor, e.g. a player at (10.7, 64.2, -3.4) gives (10.5, 64, -3.5). The player point is
     * 4 blocks and the exit 12 blocks further along +z, all at yaw 180, and the area spans 8
     * blocks each side horizontally and from 4 below to 12 above. Does nothing without a player
     * and level.
     */
    private void captureDefaults() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return;
        double x = Math.floor(client.player.getX()) + 0.5;
        double y = Math.floor(client.player.getY());
        double z = Math.floor(client.player.getZ()) + 0.5;
        data.dimension = client.level.dimension().location().toString();
        data.spawn = new BattleSchedulerData.Point(x, y, z, 180);
        data.player = new BattleSchedulerData.Point(x, y, z + 4, 180);
        data.exit = new BattleSchedulerData.Point(x, y, z + 12, 180);
        data.area = new BattleSchedulerData.Bounds(x - 8, y - 4, z - 8, x + 8, y + 12, z + 8);
    }

    /**
     * Every mode starts with a blank document around the player; load_existing also opens the load
     * picker on the first tick.
     */
    public BattleSchedulerEditorScreen(String sourceMode) {
        super(tr("title"));
        this.sourceLoad = "load_existing".equals(sourceMode);
        captureDefaults();
    }

    /**
     * Registers both editor openers under the scheduler id and a single global Response receiver.
     * Each response is handled on the client thread, offered to the area guide and transition
     * clients, and then passed to this screen only if it is the one currently open.
     */
    public static void registerClient() {
        DochiClientEditorRegistry.register("cobble_npc:battle_scheduler",
                (id, doc) -> Minecraft.getInstance().setScreen(new BattleSchedulerEditorScreen("")));
        DochiClientEditorRegistry.registerSource("cobble_npc:battle_scheduler",
                (id, doc, mode) -> Minecraft.getInstance().setScreen(new BattleSchedulerEditorScreen(mode)));
        ClientPlayNetworking.registerGlobalReceiver(BattleSchedulerNetworking.Response.ID, (payload, context) ->
                context.client().execute(() -> {
                    BattleSchedulerAreaGuideClient.receive(payload);
                    BattleSchedulerTransitionClient.receive(payload);
                    Screen current = context.client().screen;
                    if (current instanceof BattleSchedulerEditorScreen screen) screen.receive(payload);
                }));
    }

    /**
     * True while a flyout owns all input: file picker, save-as box or confirmation.
     */
    private boolean modal() {
        return picker || saveAs || confirmation.isOpen();
    }

    /**
     * True whenever widget actions must be ignored: a modal is open, a load, save or scheduler
     * request is waiting, or a choice menu belongs to this screen.
     */
    private boolean blocked() {
        return modal() || loading || saving || requesting || EditorChoiceMenu.active(this);
    }

    @Override
    protected void init() {
        // Hover regions, labels and sections are cleared along with the widgets so the page
        // builders below can add them again without duplicates.
        clearWidgets();
        confirmation.bind(this, child -> addRenderableWidget(child));
        hover.clearRegions();
        labels.clear();
        sections.clear();
        areaOn = null;
        areaOff = null;
        // Shared navigation buttons are built with the same toolbar helper and given
        // syncForNavigation for leaving the screen.
        DrmEditorUi.addNavigation(this, this::toolbar, this::syncForNavigation);

        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, common("editors"), b -> {
            syncForNavigation();
            DochiGameEditorClient.returnToLocalEditorSelectScreen();
        });
        // Discarding starts a new unsaved document; the confirmation flyout runs it only if
        // accepted.
        toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, common("create_new"),
                b -> confirm("discard", () -> newDocument(false)));
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, common("load"), b -> confirm("discard", this::openLoad));
        toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, common("save"), b -> save(false));
        toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, common("save_as"), b -> save(true));
        // Reset returns to a copy of the last loaded or saved document, keeping its path, or to
        // fresh defaults when there is none.
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, common("reset"), b -> confirm("reset_confirm", () -> newDocument(true)));
        // Validate sends the synced document as JSON; a failed sync leaves the invalid-input
        // status instead of sending.
        button(228, 16, 76, "validate", () -> {
            if (sync()) {
                request("validate", data.toJson());
            }
        });

        button(312, 16, 76, "run", this::run);

        // Five tab buttons stacked 28 pixels apart; switching first folds field text into data,
        // and a parse failure keeps the current page.
        for (int i = 0; i < 5; i++) {
            int tab = i;
            Button b = addRenderableWidget(DrmEditorUi.selectionButton(24, 108 + i * 28, 160, 24, tr("tab" + i),
                    () -> page == tab, pressed -> {
                        if (!blocked() && sync()) {
                            page = tab;
                            init();
                        }
                    }
            ));
            DrmEditorUi.addHoverRegion(hover, b, () -> tr("tab" + tab), () -> tr("tab" + tab + "_help"));
        }
        // The start command needs a saved path; without one only the status line changes.
        button(396, 16, 76, "copy_command", () -> {
            if (!currentPath.isBlank()) minecraft.keyboardHandler.setClipboard(command());
            else status = tr("save_first").getString();
        });

        if (page == 0) actor();
        else if (page == 1) arena();
        else if (page == 2) flow();
        else if (page == 3) policy();
        else previewPage();

        // clearWidgets above removed the picker's widgets, so an open picker or save-as box is
        // rebuilt on top of the new page.
        if (picker || saveAs) {
            pickerWidgets.clear();
            rebuildPicker();
        }
    }

    /**
     * Actor tab: name, enabled switch, actor type and profile mode on the left; clone source and
     * visibility on the right.
     */
    private void actor() {
        int left = 268;
        int right = 614;
        section("actor", left, 100, 314);
        inlineField("name", left, 128, 90, 220, data.name);
        toggle("enabled", left, 158, 260, () -> data.enabled, () -> data.enabled = !data.enabled);
        // Changing the actor type blanks the trainer in both data and draft, since the browse kind
        // depends on the actor type and a leftover draft entry would be merged back by sync.
        choice("actorType", left, 214, 230, data.actorType, List.of("trainer", "pokemon"),
                v -> {
                    data.actorType = v;
                    data.trainer = "";
                    draft.remove("trainer");
                });
        choice("profileMode", left, 272, 270, data.profileMode, List.of("existing", "replace"), v -> data.profileMode = v);

        // Right column width is capped at 360 and shrinks to fit inside the editor with a 24 pixel
        // margin.
        section("source", right, 100, Math.min(360, editorWidth() - right - 24));
        inlineField("cloneTab", right, 128, 84, 48, data.cloneTab + "");
        inlineField("cloneName", right, 164, 84, 160, data.cloneName);
        button(right + 84, 194, 92, "choose_clone", () -> openCatalog("server_clone", this::chooseClone));

        // The reference row only exists in replace mode, so the open button moves up from 366 to
        // 310 when the row is hidden.
        if (data.profileMode.equals("replace")) {
            reference("trainer", left, 326, data.trainer,
                    data.actorType.equals("trainer") ? "cobble_npc:trainer" : "cobble_npc:pokemon_itself");
        }
        // Picking a file from here switches to replace mode and sets the trainer in both data and
        // draft.
        button(left, data.profileMode.equals("replace") ? 366 : 310, 92, "open_trainer",
                () -> openFiles(data.actorType.equals("trainer") ? "cobble_npc:trainer" : "cobble_npc:pokemon_itself", value -> {
                    data.trainer = value;
                    data.profileMode = "replace";
                    draft.put("trainer", value);
                    init();
                }));

        section("visibility", right, 252, Math.min(360, editorWidth() - right - 24));
        toggle("hideActorUntilBattle", right, 280, Math.min(320, editorWidth() - right - 24),
                () -> data.hideActorUntilBattle, () -> data.hideActorUntilBattle = !data.hideActorUntilBattle);
    }

    /**
     * Turns a picked catalog reference into draft fields. "library/a/b" becomes an addon_clone
     * with reference "a/b" and name "b", "npc/..." the same as an actor_template, and anything
     * else is split at its first slash, e.g. "3/Guard" gives tab "3" and name "Guard" with the
     * reference cleared. Values go into the draft, so sync later parses cloneTab as an integer.
     */
    private void chooseClone(String reference) {
        if (reference.startsWith("library/") || reference.startsWith("npc/")) {
            boolean library = reference.startsWith("library/");
            String value = reference.substring(library ? 8 : 4);
            draft.put("source", library ? "addon_clone" : "actor_template");
            draft.put("cloneReference", value);
            draft.put("cloneName", value.substring(value.lastIndexOf('/') + 1));
        } else {
            int slash = reference.indexOf('/');
            draft.put("source", "server_clone");
            draft.put("cloneReference", "");
            draft.put("cloneTab", reference.substring(0, slash));
            draft.put("cloneName", reference.substring(slash + 1));
        }
        init();
    }

    /**
     * Hides and disables the picker widgets instead of removing them; the next rebuildPicker or
     * init removes them.
     */
    private void hideFilePicker() {
        for (AbstractWidget widget : pickerWidgets) {
            widget.visible = false;
            widget.active = false;
        }
        picker = false;
        saveAs = false;
        dragging = false;
        setFocused(null);
    }

    /**
     * Arena tab: room name, area and teleport switches, area corners, three positions with yaw,
     * the exit switch, and live area controls for the saved file.
     */
    private void arena() {
        section("room", 268, 92, contentWidth());
        section("area", 268, 188, contentWidth());
        section("positions", 268, 282, contentWidth());
        section("exit", 268, 414, contentWidth());
        inlineField("room", 268, 112, 90, 180, data.room);
        toggle("areaEnabled", 268, 158, 190, () -> data.areaEnabled, () -> data.areaEnabled = !data.areaEnabled);
        toggle("teleportPlayer", 524, 158, 208, () -> data.teleportPlayer, () -> data.teleportPlayer = !data.teleportPlayer);
        button(752, 158, 100, "select_area", this::selectArea);
        // Area corners have no yaw, so these rows get three fields and their capture writes no
        // yaw.
        coordinates("min", 210, new double[]{data.area.minX(), data.area.minY(), data.area.minZ()}, false);
        coordinates("max", 250, new double[]{data.area.maxX(), data.area.maxY(), data.area.maxZ()}, false);
        point("spawn", 304, data.spawn);
        point("player", 344, data.player);
        point("exit", 384, data.exit);
        toggle("exitOnFinish", 268, 436, 220, () -> data.exitOnFinish, () -> data.exitOnFinish = !data.exitOnFinish);

        // Area on and off act on the saved file by path; whether they are enabled is decided by
        // updateAreaButtons below.
        areaOn = button(268, 492, 52, "area_on", () -> request("area_on", currentPath));
        areaOff = button(328, 492, 52, "area_off", () -> request("area_off", currentPath));
        // Refresh makes the next tick poll at once and drops any pending poll id so a late reply
        // to the old poll is ignored.
        Button refresh = button(388, 492, 76, "area_refresh", () -> {
            areaPollAt = 0;
            areaPollId = -1;
        });
        refresh.active = !currentPath.isBlank();
        updateAreaButtons();
    }

    /**
     * Opens an in-world region selector seeded with the current area. The first corner is the
     * block containing the minimum; the second uses ceil(max) - 1, e.g. maxX 18.5 gives block 18
     * and maxX 18.0 gives 17. On confirm the area is rebuilt from the chosen block corners and
     * enabled in this dimension, and the six corner draft entries are dropped so the fields show
     * the new values.
     */
    private void selectArea() {
        if (!sync()) return;
        if (minecraft.level == null) return;
        closePreview();
        BattleSchedulerData.Bounds bounds = data.area;
        BlockPos first = BlockPos.containing(bounds.minX(), bounds.minY(), bounds.minZ());
        BlockPos second = BlockPos.containing(Math.ceil(bounds.maxX()) - 1,
                Math.ceil(bounds.maxY()) - 1, Math.ceil(bounds.maxZ()) - 1);
        String dimension = minecraft.level.dimension().location().toString();
        WorldRegionSelection.begin(this, first, second, WorldRegionSelection.bounds(128), (one, two) -> {
            data.area = BattleSchedulerData.Bounds.fromBlockCorners(one.getX(), one.getY(), one.getZ(),
                    two.getX(), two.getY(), two.getZ());
            data.dimension = dimension;
            data.areaEnabled = true;
            for (String prefix : List.of("min", "max")) {
                for (String axis : List.of("x", "y", "z")) draft.remove(prefix + "." + axis);
            }
            init();
        });
    }

    /**
     * Area on is allowed only when the server reports it can be enabled and it is not already
     * active; area off whenever it is enabled. Both stay off unless the status belongs to the
     * current saved path.
     */
    private void updateAreaButtons() {
        if (areaOn == null) return;
        boolean known = areaInfo != null && !currentPath.isBlank()
                && currentPath.equals(areaInfo.get("path").getAsString());
        areaOn.active = known && areaInfo.get("canEnable").getAsBoolean()
                && !areaInfo.get("active").getAsBoolean();
        areaOff.active = known && areaInfo.get("enabled").getAsBoolean();
    }

    /**
     * Shows the monitor state, or a checking message until a status for this path arrives; the
     * activity line converts cooldown ticks to seconds at 20 ticks per second, e.g. 600 ticks
     * shows 30.0.
     */
    private void renderAreaState(GuiGraphics context) {
        boolean known = areaInfo != null && currentPath.equals(areaInfo.get("path").getAsString());
        Component state = currentPath.isBlank() ? tr("save_first")
                : known ? tr("area_state." + areaInfo.get("state").getAsString()) : tr("area_state.checking");
        line(context, tr("area_monitor", state), 268, 466, contentWidth(), DrmEditorUi.textColor());
        if (known) line(context, tr("area_activity", areaInfo.get("runs").getAsInt(),
                String.format(Locale.ROOT, "%.1f", areaInfo.get("cooldownTicks").getAsLong() / 20.0)),
                480, 498, Math.max(160, contentWidth() - 212), DrmEditorUi.mutedTextColor());
    }

    /**
     * One decimal place in the root locale so fields always use a dot; the zero test turns -0.0
     * into 0.0 so it never shows as "-0.0".
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value == 0 ? 0D : value);
    }

    /**
     * Lays out one coordinate row: fields named prefix.x, prefix.y, prefix.z and, for points,
     * prefix.yaw, spaced 112 pixels apart from x 390, with the yaw label and field wider. The keys
     * use the dotted form that sync parses.
     */
    private void coordinates(String prefix, int y, double[] values, boolean yaw) {
        labels.add(new Label(prefix, 268, y + 5, 118));
        for (int i = 0; i < values.length; i++) {
            String axis = i == 0 ? "x" : i == 1 ? "y" : i == 2 ? "z" : "yaw";
            int x = 390 + i * 112;
            labels.add(new Label(prefix + "." + axis, x, y + 5, i == 3 ? 30 : 14));
            String key = prefix + "." + axis;
            DrmEditorUi.addHoverRegion(hover, x, y, 104, 18, () -> tr(key), () -> tr(key + "_help"));
            field(prefix + "." + axis, x + (i == 3 ? 34 : 18), y, i == 3 ? 64 : 86, decimal(values[i]));
        }
        // Capture writes the player's exact position, plus yaw for points, into the draft rather
        // than data, so the values pass through sync like typed text; it also sets the dimension
        // directly.
        button(848, y, 68, "capture", () -> {
            if (minecraft.player == null) return;
            data.dimension = minecraft.level.dimension().location().toString();
            draft.put(prefix + ".x", decimal(minecraft.player.getX()));
            draft.put(prefix + ".y", decimal(minecraft.player.getY()));
            draft.put(prefix + ".z", decimal(minecraft.player.getZ()));
            if (yaw) draft.put(prefix + ".yaw", decimal(minecraft.player.getYRot()));
            init();
        });
    }

    private void point(String key, int y, BattleSchedulerData.Point point) {
        coordinates(key, y, new double[]{point.x(), point.y(), point.z(), point.yaw()}, true);
    }

    /**
     * Flow tab: the stage list on the left and the selected stage's reference editor on the right.
     */
    private void flow() {
        section("sequence", 268, 100, 190);
        section("selected_stage", 482, 100, editorWidth() - 506);
        String key = FLOW.get(flowSelection);
        // The presentation stage references a presentation file; every other stage references a
        // scene.
        reference(key, 482, 138, referenceValue(key), flowSelection == 1 ? "cobble_npc:battle_presentation" : "scene");
        // Opening another editor leaves this screen, so field text is synced into data first.
        button(482, 186, 88, "open_scene", () -> {
            syncForNavigation();
            DochiClientEditorRegistry.openSource("scene_maker", -1, null, "load_existing");
        });
        button(578, 186, 96, "open_presentation", () -> {
            syncForNavigation();
            DochiClientEditorRegistry.openSource("cobble_npc:battle_presentation_maker", -1, null, "load_existing");
        });
        button(682, 186, 80, "preview_open", () -> {
            syncForNavigation();
            page = 4;
            init();
        });
    }

    /**
     * Maps a flow key to its stored reference, or an empty string for any other key.
     */
    private String referenceValue(String key) {
        return switch (key) {
            case "introScene" -> data.introScene;
            case "presentation" -> data.presentation;
            case "winScene" -> data.winScene;
            case "lossScene" -> data.lossScene;
            case "fleeScene" -> data.fleeScene;
            default -> "";
        };
    }

    /**
     * Policy tab: entry, participation, timing and progress settings in one column, the conditions
     * panel in the rest.
     */
    private void policy() {
        int x = 268;
        int w = 260;
        section("entry", x, 100, w);
        choice("trigger", x, 140, w, data.trigger, List.of("command", "area", "both"), v -> data.trigger = v);
        choice("admission", x, 188, w, data.admission, List.of("first", "solo", "spectators"), v -> data.admission = v);
        section("participation", x, 226, w);
        toggle("cancelOnLeave", x, 248, w, () -> data.cancelOnLeave, () -> data.cancelOnLeave = !data.cancelOnLeave);
        toggle("ignoreCreative", x, 278, w, () -> data.ignoreCreative, () -> data.ignoreCreative = !data.ignoreCreative);
        section("timing", x, 318, w);
        inlineField("cooldownTicks", x, 342, 154, 72, data.cooldownTicks + "");
        inlineField("startTimeoutTicks", x, 372, 154, 72, data.startTimeoutTicks + "");
        section("progress", x, 412, w);
        choice("progressScope", x, 448, w, data.progressScope, List.of("scheduler", "room"), v -> data.progressScope = v);
        toggle("smoothTransitions", x, 480, w, () -> data.smoothTransitions,
                () -> data.smoothTransitions = !data.smoothTransitions);

        section("conditions", 560, 100, editorWidth() - 584);
        // Reloads the panel only when its result differs from data, so a rebuild keeps the panel's
        // own state when nothing changed.
        if (!conditionsPanel.result().equals(data.conditions)) conditionsPanel.load(data.conditions);
        // Each panel change writes the panel's result into data and rebuilds the screen.
        conditionsPanel.build(this, font, 560, 124, editorWidth() - 584, editorHeight() - 158,
                editorWidth(), editorHeight(), scale(), child -> addRenderableWidget(child),
                () -> { data.conditions = conditionsPanel.result(); init(); }, this::syncForNavigation);
    }

    /**
     * Preview tab: stage cards on the left, viewport and playback controls on the right; render
     * draws the cards and viewport.
     */
    private void previewPage() {
        section("sequence", 268, 100, 160);
        section("preview", 456, 100, previewWidth());

        // Play with no preview loaded requests one and starts it when it arrives; otherwise it
        // resumes a paused preview.
        button(456, previewControlsY(), 64, "preview_play", () -> {
            if (preview == null) {
                previewAutoPlay = true;
                loadPreview();
            } else if (!preview.playing()) {
                preview.play();
                init();
            }
        });

        // Stop rewinds to the first stage, and is enabled only once a preview exists.
        Button stop = button(528, previewControlsY(), 64, "preview_stop", () -> {
            if (preview != null) preview.select(0);
            init();
        });
        stop.active = preview != null;

        button(600, previewControlsY(), 76, "preview_load", () -> {
            previewAutoPlay = false;
            loadPreview();
        });

        // Outcome picks which result branch the preview plays; closePreviewForChoice keeps the
        // preview open for this one choice.
        if (preview != null) {
            choice("preview_outcome", 268, 302, 160, preview.outcome(), List.of("win", "loss", "flee"),
                    v -> {
                        preview.outcome(v);
                        init();
                    });
        }
    }

    /**
     * Starts a multi-part preview request for a synced snapshot, clearing any old preview and
     * chunks first; receive assembles the reply.
     */
    private void loadPreview() {
        if (!sync()) return;
        closePreview();
        previewDraft = data.copy();
        previewParts.clear();
        previewTotal = 0;
        request("preview", previewDraft.toJson());
    }

    private void closePreview() {
        if (preview != null) {
            preview.close();
            preview = null;
        }
    }

    /**
     * Builds the five stage rows from draft text or stored references. Intro and presentation are
     * numbered 1 and 2, while win, loss and flee all show 3 as alternative endings. A blank
     * presentation reads as inherited, any other blank stage as unassigned.
     */
    private void configureSequence() {
        List<DrmLabelList.Entry> entries = new ArrayList<>();
        for (int i = 0; i < FLOW.size(); i++) {
            String key = FLOW.get(i);
            String value = draft.getOrDefault(key, referenceValue(key));
            entries.add(new DrmLabelList.Entry(
                    Component.literal((i < 2 ? i + 1 : 3) + " · ").append(tr(key)),
                    Component.literal(value.isBlank() ? tr(i == 1 ? "inherited" : "unassigned").getString() : value),
                    ItemStack.EMPTY, true));
        }
        sequenceLabels.entries(entries);
        // Rebuilt every frame and before each click, wheel or drag so the list always reflects the
        // current draft.
        sequenceLabels.bounds(font, 268, 124, 190, 280);
    }

    private void renderSequence(GuiGraphics context, int mx, int my) {
        configureSequence();
        sequenceLabels.draw(context, font, flowSelection, mx, my);
    }

    /**
     * Draws three stage cards 48 pixels apart, highlighting the preview's current stage and, when
     * input is allowed, the hovered card.
     */
    private void renderPreview(GuiGraphics context, int mx, int my) {
        for (int index = 0; index < 3; index++) {
            int y = 124 + index * 48;
            DrmEditorUi.listCard(context, 268, y, 160, 42,
                    preview != null && preview.stage() == index,
                    !blocked() && mx >= 268 && mx < 428 && my >= y && my < y + 42);
            line(context, tr("preview_stage" + index), 276, y + 12, 144, DrmEditorUi.textColor());
        }

        if (preview != null) {
            preview.render(context, 456, 124, previewWidth(), previewHeight());
            // Times are kept in ticks and shown in seconds at 20 ticks per second.
            line(context, tr("preview_clock", String.format(Locale.ROOT, "%.1f", preview.time() / 20.0),
                    String.format(Locale.ROOT, "%.1f", preview.duration() / 20.0)),
                    690, previewControlsY() + 6, editorWidth() - 714, DrmEditorUi.textColor());

            DrmEditorUi.listCard(context, 456, previewControlsY() + 34, previewWidth(), 12, false, false);
            // Fills the inner bar width in proportion to time over duration; a zero duration gives
            // an empty bar rather than dividing by zero.
            int fill = (int) ((previewWidth() - 4) * (preview.duration() == 0 ? 0 : preview.time() / preview.duration()));
            context.fill(458, previewControlsY() + 36, 458 + fill, previewControlsY() + 44, 0xFFA7FF70);
            // A preview error replaces the status line every frame while it persists.
            if (!preview.error().isBlank()) status = tr("failed", preview.error()).getString();
        } else {
            context.fill(456, 124, 456 + previewWidth(), 124 + previewHeight(), 0xFF080A10);
            line(context, tr("preview_empty"), 478, 124 + previewHeight() / 2, previewWidth() - 44,
                    DrmEditorUi.mutedTextColor());
        }
    }

    /**
     * Hands the preview camera to the scene runtime while a preview is loaded; null when none is.
     */
    @Override
    public SceneDocument.Pose previewCamera(float partialTick) {
        return preview == null ? null : preview.camera(partialTick);
    }

    /**
     * Reference row with browse and clear buttons. Both layouts write to the draft under the same
     * key, so sync copies the value into data; outside the actor tab changes also close a preview
     * built from the old reference.
     */
    private void reference(String key, int x, int y, String value, String kind) {
        if (page == 0) {
            labels.add(new Label(key, x, y - 16, 314));
            field(key, x, y, 210, value);
            button(x + 218, y, 24, "browse", () -> openFiles(kind, path -> {
                draft.put(key, path);
                init();
            }));
            button(x + 250, y, 64, "clear", () -> {
                draft.put(key, "");
                init();
            });
            return;
        }

        // Trainer gets a wider label; the field takes what is left after the label and 132 pixels
        // for buttons, clamped to 150..300.
        int labelWidth = key.equals("trainer") ? 120 : 100;
        int fieldWidth = Math.min(300, Math.max(150, editorWidth() - x - labelWidth - 132));
        inlineField(key, x, y, labelWidth, fieldWidth, value);
        int actions = x + labelWidth + fieldWidth + 12;
        button(actions, y, 56, "browse", () -> openFiles(kind, path -> {
            closePreview();
            draft.put(key, path);
            init();
        }));
        button(actions + 32, y, 64, "clear", () -> {
            closePreview();
            draft.put(key, "");
            init();
        });
    }

    private void section(String key, int x, int y, int width) {
        sections.add(new Section(key, x, y, width));
    }

    /**
     * Dropdown row whose button shows the translated current value and opens a choice menu. A pick
     * first syncs text fields, since init will recreate them, then closes a stale preview, applies
     * the value and rebuilds.
     */
    private void choice(String key, int x, int y, int w, String value, List<String> values, Consumer<String> update) {
        labels.add(new Label(key, x, y - 16, w));
        Button control = addRenderableWidget(DrmEditorUi.choiceRow(x, y, w, 0, Component.empty(), tr("option." + value),
                pressed -> {
                    if (blocked()) return;
                    EditorChoiceMenu.open(this, font, values.stream()
                            .map(option -> new EditorChoiceMenu.Option(option, tr("option." + option).getString())).toList(),
                            value, editorWidth(), editorHeight(), scale(), option -> {
                            if (!sync()) return;
                            closePreviewForChoice(key);
                            update.accept(option);
                            init();
                        });
                }));
        DrmEditorUi.addHoverRegion(hover, control, () -> tr(key), () -> tr(key + "_help"));
    }

    /**
     * Any setting change invalidates the preview except the preview's own outcome choice.
     */
    private void closePreviewForChoice(String key) {
        if (!key.equals("preview_outcome")) closePreview();
    }

    /**
     * Switch row that syncs field text before flipping the value, since the rebuild that follows
     * recreates the fields from data.
     */
    private void toggle(String key, int x, int y, int w, BooleanSupplier value, Runnable action) {
        Button b = addRenderableWidget(DrmEditorUi.compactSwitchButton(x, y, w, tr(key), value, pressed -> {
            if (!blocked()) {
                syncForNavigation();
                action.run();
                init();
            }
        }));
        DrmEditorUi.addHoverRegion(hover, b, () -> tr(key), () -> tr(key + "_help"));
    }

    /**
     * Text field bound to the draft: it shows the draft text when present, else the given value,
     * and writes every change straight to the draft. Coordinate and yaw fields accept up to 32
     * characters, others 256.
     */
    private EditBox field(String key, int x, int y, int w, String value) {
        EditBox field = DrmEditorUi.textField(font, x, y, w, 18, tr(key));
        field.setMaxLength(key.endsWith("yaw") || key.endsWith(".x") || key.endsWith(".y") || key.endsWith(".z") ? 32 : 256);
        field.setValue(draft.getOrDefault(key, value));
        field.setResponder(changed -> draft.put(key, changed));
        addRenderableWidget(field);
        DrmEditorUi.addHoverRegion(hover, field, () -> tr(key), () -> tr(key + "_help"));
        return field;
    }

    /**
     * Field with its label to the left; the hover area covers both label and field.
     */
    private EditBox inlineField(String key, int x, int y, int labelWidth, int width, String value) {
        labels.add(new Label(key, x, y + 5, labelWidth - 8));
        DrmEditorUi.addHoverRegion(hover, x, y, labelWidth + width, 18, () -> tr(key), () -> tr(key + "_help"));
        return field(key, x + labelWidth, y, width, value);
    }

    /**
     * Every button ignores presses while blocked; browse buttons use the shared find label instead
     * of their own text.
     */
    private Button button(int x, int y, int width, String key, Runnable action) {
        Button b = addRenderableWidget(DrmEditorUi.button(x, y, width, 20,
                key.equals("browse") ? EditorControlUi.findLabel(tr(key)) : tr(key), pressed -> {
                    if (!blocked()) action.run();
                }));
        DrmEditorUi.addHoverRegion(hover, b, () -> tr(key), () -> tr(key + "_help"));
        return b;
    }

    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        // Buttons at 16, 42 and 68 only act once the draft syncs cleanly.
        return addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, b -> {
            if (!blocked() && (x != 16 && x != 42 && x != 68 || sync())) action.onPress(b);
        }));
    }

    /**
     * Merges draft text into data through JSON: the document is serialised, each draft entry is
     * written over the matching property, and the result is parsed back. Dotted keys address
     * nested objects with min and max mapped onto the area, e.g. "min.y"="64" sets area.minY to
     * 64.0 and "spawn.yaw" sets spawn.yaw; cloneTab and the two tick counts become integers;
     * everything else is stored as a string. Any failure leaves data unchanged, shows the error
     * and returns false.
     */
    private boolean sync() {
        // On the policy tab the conditions live in the panel, so they are copied in before
        // serialising.
        if (page == 3) data.conditions = conditionsPanel.result();
        try {
            JsonObject object = JsonParser.parseString(data.toJson()).getAsJsonObject();
            for (Map.Entry<String, String> entry : draft.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.contains(".")) {
                    String[] parts = key.split("\\.");
                    String section = parts[0];
                    String axis = parts[1];
                    if (section.equals("min") || section.equals("max")) {
                        object.getAsJsonObject("area").addProperty(section + axis.toUpperCase(Locale.ROOT), number(value));
                    } else {
                        object.getAsJsonObject(section).addProperty(axis, number(value));
                    }
                } else if (List.of("cloneTab", "cooldownTicks", "startTimeoutTicks").contains(key)) {
                    object.addProperty(key, Integer.parseInt(value));
                } else {
                    object.addProperty(key, value);
                }
            }
            data = BattleSchedulerData.fromJson(object.toString());
            return true;
        } catch (RuntimeException failure) {
            status = tr("invalid", failure.getMessage()).getString();
            return false;
        }
    }

    /**
     * Rejects NaN and infinities as well as unparsable text, so coordinates stay finite.
     */
    private static double number(String value) {
        double n = Double.parseDouble(value);
        if (!Double.isFinite(n)) throw new IllegalArgumentException("invalid_number");
        return n;
    }

    /**
     * Sync for actions that go ahead regardless; a failure only shows in the status line.
     */
    private void syncForNavigation() {
        sync();
    }

    /**
     * Starts a new document (reset false) or returns to the last saved copy (reset true). A new
     * document also drops the path and saved snapshot; both clear draft text and status and go
     * back to the first tab.
     */
    private void newDocument(boolean reset) {
        closePreview();
        data = reset && saved != null ? saved.copy() : new BattleSchedulerData();
        if (!reset || saved == null) captureDefaults();
        if (!reset) {
            currentPath = "";
            saved = null;
            savedJson = "";
        }
        draft.clear();
        status = "";
        page = 0;
        init();
    }

    /**
     * Opens the confirmation flyout, which runs the action only if accepted.
     */
    private void confirm(String key, Runnable action) {
        confirmation.open(tr("title"), tr(key), common("reset"), Component.translatable("screen.cobble_npc.common.cancel"), action);
    }

    private void openLoad() {
        openFiles("cobble_npc:battle_scheduler", this::load);
    }

    /**
     * Marks a load in flight; receiveServerJsonLoadResult accepts only the reply with this id and
     * path.
     */
    private void load(String path) {
        loading = true;
        pendingPath = path;
        requestedAt = System.currentTimeMillis();
        status = tr("loading").getString();
        loadId = DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:battle_scheduler", path);
    }

    /**
     * A plain save with a known path writes directly. Otherwise the save-as box opens proposing
     * battle.json or the current path, and save-as on an open document marks the write as a fork.
     */
    private void save(boolean as) {
        if (!sync()) return;
        if (!as && !currentPath.isBlank()) {
            write(currentPath, false);
            return;
        }
        saveAs = true;
        forkOnSave = as && !currentPath.isBlank();
        pickerQuery = "";
        serverFiles = List.of();
        pendingPath = currentPath.isBlank() ? "battle.json" : currentPath;
        rebuildPicker();
    }

    /**
     * Validates the path first, syncs once more, then sends either a fork or a copy; the payload
     * is kept so the success callback can adopt it. Invalid paths end up in the status line.
     */
    private void write(String path, boolean fork) {
        try {
            BattleSchedulerData.path(path);
            if (!sync()) return;
            BattleSchedulerData payload = fork ? data.fork() : data.copy();
            pendingPath = path;
            saving = true;
            requestedAt = System.currentTimeMillis();
            saveId = DochiGameEditorNetwork.saveServerJson("cobble_npc:battle_scheduler", path, payload.toJson());
            pendingSave = payload;
            status = tr("saving").getString();
        } catch (RuntimeException failure) {
            status = tr("invalid", failure.getMessage()).getString();
        }
    }

    /**
     * Starting needs a saved path and no unsaved changes, judged by comparing the synced JSON with
     * the last saved JSON; the start request is sent only after confirmation.
     */
    private void run() {
        if (!sync()) return;
        if (currentPath.isBlank() || !data.toJson().equals(savedJson)) {
            status = tr("save_first").getString();
            return;
        }
        confirm("run_confirm", () -> request("start", currentPath));
    }

    /**
     * Command text for the clipboard, e.g. path arena/gym.json gives /drm battle_scheduler start
     * "arena/gym.json" {player}, with {player} left as literal text.
     */
    private String command() {
        return "/drm battle_scheduler start \"" + currentPath + "\" {player}";
    }

    /**
     * Sends one scheduler request and marks it as the pending one; an area operation cancels any
     * in-flight poll so its reply cannot overwrite the newer state.
     */
    private void request(String operation, String value) {
        if (operation.startsWith("area_")) areaPollId = -1;
        networkId = System.nanoTime();
        pendingOperation = operation;
        requesting = true;
        requestedAt = System.currentTimeMillis();
        ClientPlayNetworking.send(new BattleSchedulerNetworking.Request(networkId, operation, value));
        status = tr("working").getString();
    }

    /**
     * Routes a Response by id: first an area poll reply, then a catalog list reply, then the
     * pending request. Replies that match none are dropped.
     */
    public void receive(BattleSchedulerNetworking.Response response) {
        if (response.id() == areaPollId) {
            areaPollId = -1;
            // A poll reply for a file that is no longer open is discarded.
            if (currentPath.equals(areaPollPath)) {
                if (response.success()) {
                    areaInfo = JsonParser.parseString(response.value()).getAsJsonObject();
                } else {
                    areaInfo = null;
                    status = tr("failed", response.message()).getString();
                }
                updateAreaButtons();
            }
            return;
        }
        // Catalog replies fill the list only if the same catalog picker is still open.
        String source = catalogRequests.remove(response.id());
        if (source != null) {
            if (picker && pickerKind.equals("catalog:" + source)) {
                if (response.success()) {
                    try {
                        serverFiles = JsonParser.parseString(response.value()).getAsJsonArray()
                                .asList().stream().map(JsonElement::getAsString).toList();
                    } catch (RuntimeException failure) {
                        status = tr("invalid", failure.getMessage()).getString();
                    }
                } else {
                    status = tr("failed", response.message()).getString();
                }
            }
            return;
        }
        if (!requesting || response.id() != networkId) return;
        if (pendingOperation.equals("preview") && response.success()) {
            // Preview bundles arrive in parts tagged "preview:<part>:<total>".
            try {
                String[] header = response.message().split(":");
                if (header.length != 3 || !header[0].equals("preview")) {
                    throw new IllegalArgumentException("invalid_preview_response");
                }
                int part = Integer.parseInt(header[1]);
                int total = Integer.parseInt(header[2]);
                // Accepts 1 to 53 parts with an index inside the count, and a count equal to the
                // one from the first chunk.
                if (total < 1 || total > 53 || part < 0 || part >= total
                        || previewTotal != 0 && previewTotal != total) {
                    throw new IllegalArgumentException("invalid_preview_response");
                }
                previewTotal = total;
                // Duplicate parts are ignored, and each new chunk resets the timeout clock so a
                // long transfer does not time out while chunks keep coming.
                previewParts.putIfAbsent(part, response.value());
                requestedAt = System.currentTimeMillis();
                // Waits until every index is present, e.g. with a total of 3, parts 0 and 2 wait
                // for part 1; the sorted map then joins them as 0, 1, 2.
                if (previewParts.size() != total) return;
                String bundle = String.join("", previewParts.values());
                // Caps the joined text at 3 * 1024 * 1024 = 3,145,728 characters.
                if (bundle.length() > 3 * 1024 * 1024) {
                    throw new IllegalArgumentException("preview_too_large");
                }
                preview = new BattleSchedulerPreview(this, previewDraft, bundle);
                requesting = false;
                previewParts.clear();
                status = "";
                page = 4;
                if (previewAutoPlay) preview.restart();
                previewAutoPlay = false;
                init();
            } catch (Exception | LinkageError failure) {
                requesting = false;
                previewParts.clear();
                status = tr("failed", failure.getMessage()).getString();
                init();
            }
            return;
        }
        // Every other reply ends the request and reports success or failure with the server's
        // message.
        requesting = false;
        status = tr(response.success() ? "success" : "failed", response.message()).getString();
        // A successful area on or off returns the new area status, which is applied at once and
        // delays the next poll by two seconds.
        if (pendingOperation.startsWith("area_") && response.success()) {
            areaInfo = JsonParser.parseString(response.value()).getAsJsonObject();
            areaPollAt = System.currentTimeMillis() + 2_000L;
            status = "";
        }
        // A successful start closes the screen so the player returns to the game.
        if (response.success() && pendingOperation.equals("start")) minecraft.setScreen(null);
        else init();
    }

    /**
     * Opens the picker in catalog mode and asks the server for the list, remembering the request
     * id for routing.
     */
    private void openCatalog(String source, Consumer<String> action) {
        openPicker("catalog:" + source, action);
        long id = System.nanoTime();
        catalogRequests.put(id, source);
        ClientPlayNetworking.send(new BattleSchedulerNetworking.Request(id, "catalog", source));
    }

    /**
     * The list request goes out only with a server connection; otherwise the picker stays empty.
     */
    private void openFiles(String kind, Consumer<String> action) {
        openPicker(kind, action);
        if (minecraft.getConnection() != null) DochiGameEditorNetwork.requestServerJsonList(kind);
    }

    private final CobbleCatalogFolder fileBrowser = new CobbleCatalogFolder();

    /**
     * Opens the picker at the root folder with cleared search, selection and file summary, syncing
     * field text first.
     */
    private void openPicker(String kind, Consumer<String> action) {
        fileBrowser.move("");
        syncForNavigation();
        picker = true;
        saveAs = false;
        pickerKind = kind;
        picked = action;
        pickerQuery = "";
        serverFiles = List.of();
        scroll = 0;
        fileLabels.reset();
        selected = 0;
        dragging = false;
        filePreviewId = -1;
        filePreviewPath = "";
        filePreviewText = "";
        rebuildPicker();
    }

    private EditorFlyoutUi.LoadLayout pickerLayout() {
        return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
    }

    /**
     * Removes the previous picker widgets and builds the set for the current mode: a path field in
     * save-as, or a search field plus folder controls when browsing files. The primary and cancel
     * buttons come last, and focus goes to the text field so typing works at once.
     */
    private void rebuildPicker() {
        for (AbstractWidget widget : pickerWidgets) removeWidget(widget);
        pickerWidgets.clear();
        EditorFlyoutUi.LoadLayout load = pickerLayout();
        EditorFlyoutUi.SaveAsLayout save = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        if (saveAs) {
            pathField = DrmEditorUi.textField(font, save.nameX(), save.nameY(), save.nameWidth(), 18, tr("file"));
            pathField.setMaxLength(256);
            pathField.setValue(pendingPath);
            pathField.setResponder(v -> pendingPath = v);
            pickerWidgets.add(pathField);
        } else {
            if (browsesFiles()) addFilePathControls(load);
            pickerSearch = DrmEditorUi.textField(font, load.searchX(), load.searchY() + fileListShift(),
                    load.searchWidth(), load.searchHeight(), tr("search"));
            pickerSearch.setMaxLength(256);
            pickerSearch.setValue(pickerQuery);
            // Search edits reset scroll and selection so the selection stays inside the filtered
            // list.
            pickerSearch.setResponder(v -> { fileBrowser.queryChanged(); pickerQuery = v; scroll = 0; fileLabels.reset(); selected = 0; });
            pickerWidgets.add(pickerSearch);
        }
        pickButton = DrmEditorUi.button(saveAs ? save.primaryX() : load.primaryX(),
                saveAs ? save.footerY() : load.footerY(), saveAs ? save.primaryWidth() : load.primaryWidth(), 20,
                tr(saveAs ? "save_file" : "choose"), p -> chooseFile());
        cancelButton = DrmEditorUi.button(saveAs ? save.cancelX() : load.cancelX(),
                saveAs ? save.footerY() : load.footerY(), saveAs ? save.cancelWidth() : load.cancelWidth(), 20,
                Component.translatable("screen.cobble_npc.common.cancel"), p -> hideFilePicker());
        pickerWidgets.add(pickButton);
        pickerWidgets.add(cancelButton);
        pickerWidgets.forEach(child -> addRenderableWidget(child));
        setFocused(saveAs ? pathField : pickerSearch);
    }

    /**
     * Folder navigation applies only to loading files, not to save-as or catalogs; the list moves
     * down 24 pixels to make room for its controls.
     */
    private boolean browsesFiles() { return !saveAs && !pickerKind.startsWith("catalog:"); }
    private int fileListShift() { return browsesFiles() ? 24 : 0; }

    /**
     * Folder root for the known kinds; any other kind, such as scene, uses the kind itself as
     * root.
     */
    private String fileRoot() {
        if ("cobble_npc:battle_scheduler".equals(pickerKind)) return "battle_schedulers";
        if ("cobble_npc:trainer".equals(pickerKind)) return "trainers";
        if ("cobble_npc:pokemon_itself".equals(pickerKind)) return "pokemon_itself";
        if ("cobble_npc:battle_presentation".equals(pickerKind)) return "battle_presentations";
        return pickerKind;
    }

    private void addFilePathControls(EditorFlyoutUi.LoadLayout layout) {
        pickerWidgets.addAll(fileBrowser.controls(font, layout.extensionX(), layout.extensionY(),
                layout.extensionWidth(), fileRoot(), this::refreshFileFolder));
    }

    /**
     * After entering a folder, clears search, scroll, selection and summary and rebuilds the
     * picker controls.
     */
    private void refreshFileFolder() {
        pickerQuery = "";
        scroll = 0;
        selected = 0;
        fileLabels.reset();
        filePreviewId = -1;
        filePreviewText = "";
        filePreviewPath = "";
        rebuildPicker();
    }

    /**
     * Clicking a folder enters it; clicking a file selects it. Out-of-range indexes are ignored.
     */
    private void selectFileEntry(int index) {
        List<String> entries = files();
        if (index < 0 || index >= entries.size()) return;
        if (browsesFiles() && fileBrowser.enter(entries.get(index))) refreshFileFolder();
        else selected = index;
    }

    /**
     * Entries shown in the picker: the folder view for file kinds, or a case-insensitive substring
     * filter over the full list for catalogs.
     */
    private List<String> files() {
        if (browsesFiles()) return fileBrowser.entries(serverFiles, fileRoot(), pickerQuery);
        return serverFiles.stream().filter(v -> v.toLowerCase(Locale.ROOT).contains(pickerQuery.toLowerCase(Locale.ROOT))).toList();
    }

    /**
     * Save-as validates the path, closes the box and asks before writing; the write forks only
     * when the target differs from the current path. In load mode the clamped selection is used: a
     * folder is entered, while a file closes the picker and goes to the callback.
     */
    private void chooseFile() {
        if (saveAs) {
            try {
                BattleSchedulerData.path(pendingPath);
                String target = pendingPath;
                boolean fork = forkOnSave && !target.equals(currentPath);
                hideFilePicker();
                confirmation.open(tr("title"), tr("overwrite", target), common("save"),
                        Component.translatable("screen.cobble_npc.common.cancel"), () -> write(target, fork));
            } catch (RuntimeException failure) {
                status = tr("invalid", failure.getMessage()).getString();
            }
            return;
        }
        List<String> files = files();
        if (files.isEmpty()) return;
        String value = files.get(Math.max(0, Math.min(selected, files.size() - 1)));
        if (browsesFiles() && fileBrowser.enter(value)) { refreshFileFolder(); return; }
        hideFilePicker();
        picked.accept(value);
    }

    /**
     * Applies a server listing only if the picker still waits for that kind, sorted, with scroll
     * and selection reset.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (picker && kind.equals(pickerKind)) {
            serverFiles = entries.stream().sorted().toList();
            scroll = 0;
            fileLabels.reset();
            selected = 0;
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long id, String kind, String path, boolean success, String json, String message) {
        // A reply for the selected picker entry builds its summary line from name or displayName
        // plus cloneName or battleType, e.g. "Gym · Leader"; unreadable JSON leaves it blank.
        if (picker && id == filePreviewId && kind.equals(pickerKind) && path.equals(filePreviewPath)) {
            filePreviewText = "";
            if (success) {
                try {
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    String name = root.has("name") ? root.get("name").getAsString()
                            : root.has("displayName") ? root.get("displayName").getAsString() : "";
                    String detail = root.has("cloneName") ? root.get("cloneName").getAsString()
                            : root.has("battleType") ? root.get("battleType").getAsString() : "";
                    filePreviewText = name + (detail.isBlank() ? "" : " · " + detail);
                } catch (RuntimeException ignored) {}
            }
            return;
        }
        // Otherwise only the pending scheduler load with matching id and path is accepted; it
        // replaces the document, snapshot and path and drops draft text.
        if (!kind.equals("cobble_npc:battle_scheduler") || !loading || loadId != id || !pendingPath.equals(path)) return;
        loading = false;
        try {
            if (!success) throw new IllegalArgumentException(message);
            closePreview();
            data = BattleSchedulerData.fromJson(json);
            saved = data.copy();
            savedJson = data.toJson();
            currentPath = path;
            draft.clear();
            status = tr("loaded", path).getString();
        } catch (RuntimeException failure) {
            status = tr("failed", failure.getMessage()).getString();
        }
        init();
    }

    @Override
    public void receiveServerJsonSaveResult(long id, String kind, String path, boolean success, String message) {
        // Accepts only the pending save; on success the sent payload becomes the document and
        // saved snapshot, so after a fork the forked data is what stays open.
        if (!kind.equals("cobble_npc:battle_scheduler") || !saving || saveId != id || !pendingPath.equals(path)) return;
        saving = false;
        if (success) {
            data = pendingSave.copy();
            saved = data.copy();
            savedJson = data.toJson();
            currentPath = path;
            draft.clear();
            status = tr("saved", path).getString();
        } else {
            status = tr("failed", message).getString();
        }
        init();
    }

    @Override
    public void tick() {
        // Polls area status every two seconds on the arena tab while idle and the document has a
        // path.
        if (page == 1 && !blocked() && !currentPath.isBlank() && System.currentTimeMillis() >= areaPollAt) {
            areaPollId = System.nanoTime();
            areaPollPath = currentPath;
            areaPollAt = System.currentTimeMillis() + 2_000L;
            ClientPlayNetworking.send(new BattleSchedulerNetworking.Request(areaPollId,
                    "area_status", currentPath));
        }
        // Previews only run on the preview tab; leaving the tab closes the preview.
        if (preview != null) {
            if (page == 4) preview.tick(blocked());
            else closePreview();
        }
        // Fetches a summary for the selected picker file whenever the selection moves to a new
        // file; folders, ending in "/", are skipped.
        if (picker && !pickerKind.startsWith("catalog:") && !files().isEmpty()) {
            String path = files().get(Math.max(0, Math.min(selected, files().size() - 1)));
            if (!path.endsWith("/") && !path.equals(filePreviewPath)) {
                filePreviewPath = path;
                filePreviewText = "";
                filePreviewId = DochiGameEditorNetwork.requestServerJsonLoad(pickerKind, path);
            }
        }
        // Opening the load picker here instead of in the constructor waits until init has given
        // the screen its client.
        if (sourceLoad) {
            sourceLoad = false;
            openLoad();
        }
        // Gives up on any load, save or request after ten seconds without a reply or preview
        // chunk.
        if ((loading || saving || requesting) && System.currentTimeMillis() - requestedAt > 10_000) {
            loading = false;
            saving = false;
            requesting = false;
            status = tr("timeout").getString();
            init();
        }
    }

    /**
     * Draws in editor coordinates: everything is scaled, and mouse positions are divided by the
     * same scale. The page comes first, then widgets, hover help, any flyout and finally the
     * choice menu on top. Widgets get a mouse at -1 while blocked so nothing behind a modal
     * highlights.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        double scale = scale();
        int mx = (int) (mouseX / scale);
        int my = (int) (mouseY / scale);
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1);
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), 0xE010141A);
        DrmEditorUi.mainPanel(context, 6, 6, editorWidth() - 12, editorHeight() - 12, 0xE8171D25);
        DrmEditorUi.topbarDivider(context, editorWidth());
        line(context, title, 508, 22, editorWidth() - 528, DrmEditorUi.textColor());
        line(context, Component.literal(currentPath.isBlank() ? tr("unsaved").getString() : currentPath),
                24, 64, editorWidth() - 48, DrmEditorUi.mutedTextColor());
        DrmEditorUi.verticalDivider(context, 244, 96, editorHeight() - 150);
        for (Label label : labels) {
            line(context, label.key().startsWith("=")
                            ? Component.literal(label.key().substring(1)) : tr(label.key()),
                    label.x(), label.y(), label.width(), DrmEditorUi.textColor());
        }
        if (!status.isBlank()) line(context, Component.literal(status), 268, editorHeight() - 28,
                editorWidth() - 292, DrmEditorUi.mutedTextColor());
        // Each caption gets a divider from its end to the section's right edge, skipped when the
        // caption already fills the width.
        for (Section section : sections) {
            Component caption = tr("section." + section.key());
            DrmEditorUi.drawText(context, font, caption, section.x(), section.y(), 0xFFA7FF70);
            int start = section.x() + font.width(caption) + 10;
            if (start < section.x() + section.width()) {
                DrmEditorUi.horizontalDivider(context, start, section.y() + 5, section.x() + section.width() - start);
            }
        }
        if (page == 3) {
            DrmEditorUi.verticalDivider(context, 544, 96, editorHeight() - 126);
            conditionsPanel.render(context, mx, my);
        }
        if (page == 0) DrmEditorUi.verticalDivider(context, 598, 96, 320);
        if (page == 2) DrmEditorUi.verticalDivider(context, 470, 96, editorHeight() - 150);
        if (page == 4) DrmEditorUi.verticalDivider(context, 442, 96, editorHeight() - 150);
        if (page == 2) renderSequence(context, mx, my);
        if (page == 1) renderAreaState(context);
        if (page == 4) renderPreview(context, mx, my);
        super.render(context, blocked() ? -1 : mx, blocked() ? -1 : my, delta);
        DrmEditorUi.renderHover(hover, context, font, mx, my, editorWidth(), editorHeight(), blocked());
        // The flyout end call sits in finally so it runs even if the picker or confirmation render
        // throws.
        if (modal()) {
            DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
            try {
                if (picker || saveAs) {
                    renderPicker(context, mx, my, delta);
                } else {
                    confirmation.render(context, font, editorWidth(), editorHeight(), mx, my);
                }
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        EditorChoiceMenu.render(this, context);
        context.pose().popPose();
    }

    /**
     * Leaving the screen closes any choice menu and preview and abandons a preview request; other
     * pending operations keep their flags.
     */
    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        closePreview();
        previewParts.clear();
        if (requesting && pendingOperation.equals("preview")) requesting = false;
    }

    private void line(GuiGraphics context, Component text, int x, int y, int width, int color) {
        DrmLabelFlow.draw(context, font, text, x, y, width, color);
    }

    private final DrmLabelList fileLabels = new DrmLabelList();

    /**
     * Pushes the current entries into the file list; when browsing, folders get folder icons and
     * short labels.
     */
    private void configureFileLabels() {
        EditorFlyoutUi.LoadLayout box = pickerLayout();
        List<String> entries = files();
        boolean browse = browsesFiles();
        fileLabels.fileIcons(browse ? index -> entries.get(index).endsWith("/") : null);
        fileLabels.entries(entries.stream().map(path -> DrmLabelList.Entry.text(
                browse ? fileBrowser.label(path, fileRoot()) : path)).toList());
        int shift = fileListShift();
        fileLabels.bounds(font, box.listX(), box.listY() + shift, box.listWidth(), box.listHeight() - shift);
    }

    /**
     * Draws the modal picker. In save-as only the dialog and its widgets are drawn; otherwise the
     * title, summary or help line, folder controls, search field and file list. Scroll is clamped
     * so a shrunken list cannot scroll past its end, and in load mode choose is enabled only when
     * there is something to pick.
     */
    private void renderPicker(GuiGraphics context, int mx, int my, float delta) {
        if (saveAs) {
            DrmSaveAsUi.draw(context, font, editorWidth(), editorHeight(), tr("save_file"), tr("save_help"));
            pickerWidgets.forEach(widget -> widget.render(context, mx, my, delta));
            return;
        }
        labelRegions.beginFrame();
        EditorFlyoutUi.LoadLayout l = pickerLayout();
        List<String> files = files();
        int visible = l.visibleRows(22);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, files.size() - visible)));
        EditorFlyoutUi.drawPanel(context, l.x(), l.y(), l.width(), l.height());
        line(context, tr(saveAs ? "save_file" : pickerKind.startsWith("catalog:") ? "choose_clone" : "choose_file"),
                l.titleX(), l.titleY(), l.width() - 32, DrmEditorUi.textColor());
        line(context, saveAs ? tr("save_help") : Component.literal(filePreviewText.isBlank()
                        ? tr("picker_help").getString() : filePreviewText),
                l.extensionX(), l.extensionY() + fileListShift(), l.extensionWidth(), DrmEditorUi.mutedTextColor());
        if (saveAs) {
            line(context, tr("file"), l.searchX(), l.searchY() + 32, l.searchWidth(), DrmEditorUi.textColor());
            pathField.render(context, mx, my, delta);
        } else {
            if (browsesFiles()) pickerWidgets.stream()
                    .filter(widget -> widget != pickerSearch && widget != pickButton && widget != cancelButton)
                    .forEach(widget -> widget.render(context, mx, my, delta));
            pickerSearch.render(context, mx, my, delta);
            configureFileLabels();
            fileLabels.draw(context, font, selected, mx, my);
            if (files.isEmpty()) line(context, tr("empty"), l.listX() + 6, l.listY() + 8,
                    l.listWidth() - 24, DrmEditorUi.mutedTextColor());
        }
        pickButton.active = saveAs || !files.isEmpty();
        pickButton.render(context, mx, my, delta);
        cancelButton.render(context, mx, my, delta);
    }

    /**
     * The choice menu gets the raw position first; then coordinates are scaled. An open
     * confirmation takes every click. Without a modal, clicks go to the conditions panel, stage
     * list, preview cards and seek bar, label regions and widgets, unless blocked. With the picker
     * open every click is consumed so nothing behind it reacts.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) return true;
        mouseX /= scale();
        mouseY /= scale();
        if (confirmation.isOpen()) {
            return confirmation.mouseClicked(mouseX, mouseY, button, editorWidth(), editorHeight());
        }
        if (!picker && !saveAs) {
            if (!blocked() && page == 3 && conditionsPanel.click(mouseX, mouseY, button)) return true;
            if (!blocked() && button == 0) {
                if (page == 2) {
                    configureSequence();
                    if (sequenceLabels.click(mouseX, mouseY, button)) return true;
                    int at = sequenceLabels.at(mouseX, mouseY);
                    if (at >= 0) {
                        if (!sync()) return true;
                        flowSelection = at;
                        init();
                        return true;
                    }
                }
                if (page == 4 && preview != null) {
                    if (mouseX >= 268 && mouseX < 428 && mouseY >= 124 && mouseY < 268) {
                        // Cards sit 48 pixels apart from y 124, e.g. y 200 gives (200 - 124) / 48
                        // = 1; the index is capped at 2.
                        preview.select(Math.min(2, (int) ((mouseY - 124) / 48)));
                        init();
                        return true;
                    }
                    if (mouseX >= 456 && mouseX < 456 + previewWidth()
                            && mouseY >= previewControlsY() + 30 && mouseY < previewControlsY() + 48) {
                        // Seeks to the clicked fraction of the bar's width times the duration.
                        preview.seek((mouseX - 456) / previewWidth() * preview.duration());
                        init();
                        return true;
                    }
                }
            }
            if (!blocked() && labelRegions.click(mouseX, mouseY, button)) return true;
            return blocked() || super.mouseClicked(mouseX, mouseY, button);
        }
        for (AbstractWidget widget : pickerWidgets) {
            if (widget.visible && widget.active && widget.isMouseOver(mouseX, mouseY)) {
                setFocused(widget);
                widget.mouseClicked(mouseX, mouseY, button);
                return true;
            }
        }
        if (labelRegions.click(mouseX, mouseY, button)) return true;
        if (!saveAs) {
            configureFileLabels();
            if (fileLabels.click(mouseX, mouseY, button)) return true;
            int at = fileLabels.at(mouseX, mouseY);
            if (button == 0 && at >= 0) selectFileEntry(at);
        }
        return true;
    }

    /**
     * Releases go to every list or panel that may be dragging, regardless of position, so a drag
     * ends even when the pointer has left it.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (confirmation.isOpen()) {
            confirmation.release(button);
            return true;
        }
        if (EditorChoiceMenu.release(this)) return true;
        if (conditionsPanel.release(button)) return true;
        if (fileLabels.release(button)) return true;
        if (sequenceLabels.release(button)) return true;
        if (labelRegions.release(button)) return true;
        return blocked() || super.mouseReleased(mouseX / scale(), mouseY / scale(), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (confirmation.isOpen()) {
            confirmation.drag(mouseX / scale(), mouseY / scale(), button);
            return true;
        }
        // Drags go to the file list while the picker is open and are swallowed whenever the screen
        // is blocked.
        if (EditorChoiceMenu.drag(this, mouseY)) return true;
        mouseX /= scale();
        mouseY /= scale();
        if (labelRegions.drag(mouseX, mouseY, button)) return true;
        if (picker) {
            fileLabels.drag(mouseX, mouseY, button);
            return true;
        }
        if (!blocked() && page == 3 && conditionsPanel.drag(mouseX, mouseY, button)) return true;
        if (!blocked() && page == 2 && sequenceLabels.drag(mouseX, mouseY, button)) return true;
        return blocked() || super.mouseDragged(mouseX, mouseY, button, dragX / scale(), dragY / scale());
    }

    /**
     * Wheel input follows the same priority as clicks: confirmation, choice menu, label regions,
     * then the picker list or the active page's list.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double scrollY) {
        if (confirmation.isOpen()) {
            confirmation.wheel(mouseX / scale(), mouseY / scale(), scrollY);
            return true;
        }
        if (EditorChoiceMenu.wheel(this, scrollY)) return true;
        mouseX /= scale();
        mouseY /= scale();
        if (labelRegions.wheel(mouseX, mouseY, scrollY)) return true;
        if (picker) {
            configureFileLabels();
            fileLabels.wheel(mouseX, mouseY, scrollY);
            return true;
        }
        if (!blocked() && page == 3 && conditionsPanel.wheel(mouseX, mouseY, scrollY)) return true;
        if (!blocked() && page == 2) {
            configureSequence();
            if (sequenceLabels.wheel(mouseX, mouseY, scrollY)) return true;
        }
        return blocked() || super.mouseScrolled(mouseX, mouseY, deltaX, scrollY);
    }

    /**
     * Key handling in priority order. In the picker, key 256 closes it, key 257 confirms when a
     * text field has focus, and other keys move focus among the picker widgets. Otherwise control
     * with key 83 saves, and adding shift saves as.
     */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (EditorChoiceMenu.key(this, key)) return true;
        if (confirmation.isOpen()) return confirmation.keyPressed(key, scan, modifiers);
        if (picker || saveAs) {
            if (key == 256) hideFilePicker();
            else if (key == 257 && (getFocused() == pickerSearch || getFocused() == pathField)) chooseFile();
            else DrmModalFocus.key(this, pickerWidgets, key, scan, modifiers);
            return true;
        }
        if (blocked()) return true;
        if (key == 83 && (modifiers & InputConstants.MOD_CONTROL) != 0) {
            save((modifiers & InputConstants.MOD_SHIFT) != 0);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Typed characters go straight to the picker's text field while it is open.
     */
    @Override
    public boolean charTyped(char character, int modifiers) {
        if (EditorChoiceMenu.character(this)) return true;
        return picker || saveAs ? (saveAs ? pathField : pickerSearch).charTyped(character, modifiers)
                : blocked() || super.charTyped(character, modifiers);
    }

    /**
     * Closing returns to the editor selection screen after syncing, and is ignored while blocked.
     */
    @Override
    public void onClose() {
        if (!blocked()) {
            syncForNavigation();
            DochiGameEditorClient.returnToLocalEditorSelectScreen();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Empty overrides skip the default background; render draws its own backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics context) {
    }

    /**
     * Arena content width: the space right of the tab list, at most 660.
     */
    private int contentWidth() {
        return Math.min(660, editorWidth() - 292);
    }

    private int columnWidth() {
        return (contentWidth() - 32) / 2;
    }

    private int rightColumnX() {
        return 268 + columnWidth() + 32;
    }

    private int previewWidth() {
        return editorWidth() - 480;
    }

    /**
     * The preview viewport is at least 200 pixels tall, and its controls sit 21 pixels below it.
     */
    private int previewHeight() {
        return Math.max(200, editorHeight() - 277);
    }

    private int previewControlsY() {
        return 124 + previewHeight() + 21;
    }

    /**
     * Scale and editor size come from the shared viewport helper, so every layout number in this
     * class is in editor pixels, not window pixels.
     */
    private double scale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, scale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, scale());
    }

    /**
     * Scheduler strings live under screen.cobble_npc.scheduler; common toolbar strings reuse the
     * trainer editor's keys.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.cobble_npc.scheduler." + key, args);
    }

    private static Component common(String key) {
        return Component.translatable("screen.cobble_npc.trainer." + key);
    }

}
