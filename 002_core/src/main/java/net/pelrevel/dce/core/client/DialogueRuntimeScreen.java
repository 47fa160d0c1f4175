/*
 * Client-side Minecraft screen that shows one node of a dialogue document for the entity with the
 * given id and sends the player's choice back over the network. The constructor copies the
 * document, picks the start node, queues that node's sound cues and loads a GUI layout: an
 * authored layout, a JSON file, a bundled default or a built-in panel. init and every
 * choice-scroll change rebuild invisible click widgets together with a parallel list of drawn
 * buttons. Each frame draws the layout elements, then those buttons, the choice scrollbar, the
 * page controls and the faction hover. Typing progress is timed from openedAtMs, and a click
 * reveals the rest of the text and lets hidden choices appear.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.dialogue.DialogueChoicePulse;
import net.pelrevel.dce.core.dialogue.DialogueChoiceTextSize;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialoguePageWindow;
import net.pelrevel.dce.core.faction.FactionDialogueHoverInfo;
import net.pelrevel.dce.core.layout.GuiTextSource;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.util.RandomSource;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Choices, closes and bank actions leave this screen only through DochiGameEditorNetwork calls
 * keyed by entityId. State written while laying out or drawing one frame, such as
 * activeChoiceLayout and dialoguePagerState, is read by the mouse handlers until the next frame or
 * rebuild replaces it.
 */
@Environment(EnvType.CLIENT)
final class DialogueRuntimeScreen extends Screen {
    private static final Gson GSON = new Gson();
    private static final int CHOICE_LABEL_HORIZONTAL_INSET = 16;
    private static final int CHOICE_LABEL_VERTICAL_INSET = 8;
    private static final int CHOICE_LABEL_LINE_HEIGHT = 9;
    private static final int CHOICE_LABEL_LINE_GAP = 1;
    private static final int CHOICE_LABEL_MAX_LINES = 12;
    private static final int CHOICE_DYNAMIC_MAX_SCREEN_HEIGHT = 144;
    private static final float CHOICE_LABEL_MIN_SCALE = 0.65F;

    /**
     * Id of the dialogue's entity in the client level. It goes with every network call and is used
     * to find the NPC for previews, the speaker name and the faction hover check.
     */
    private final int entityId;
    /**
     * Every node lookup goes through this copy by currentNodeName, on each frame as well as when
     * widgets are rebuilt.
     */
    private final DialogueDocument document;
    /**
     * Built from the start node in the constructor, started in init and advanced on every tick,
     * each time with playRuntimeSound as the callback that plays a due cue.
     */
    private final DialogueRuntimeSoundQueue runtimeSoundQueue;
    /**
     * Parsed once in the constructor. Its custom flag picks between the authored-layout path and
     * the fixed fallback panel in rendering, widget building and typing checks.
     */
    private final RuntimeGui runtimeGui;
    private final FactionDialogueHoverInfo factionHover;
    /**
     * Drawing records for the clickable buttons, appended in the same order as the InvisibleButton
     * widgets that take the clicks. The widgets draw nothing, so these records are what the player
     * sees; both are cleared together on each rebuild.
     */
    private final List<RuntimeButton> runtimeButtons = new ArrayList<>();
    /**
     * Keyed by identity because RuntimeButton is a record with value equality: two buttons with
     * equal fields would share one entry in a HashMap, while identity keeps one pulse per added
     * record.
     */
    private final Map<RuntimeButton, ChoicePulseTarget> choiceButtonPulses = new IdentityHashMap<>();
    /**
     * Turns a choice index, its pulse settings and the current nano time into a pulse strength, so
     * buttons of the same choice stay in phase across rebuilds.
     */
    private final DialogueChoicePulsePlayback choicePulsePlayback = new DialogueChoicePulsePlayback();

    /**
     * Texture ids and pixel sizes per image path, filled by imageAssetLoader. The loader is
     * cleared in both onClose and removed.
     */
    private final Map<String, ResourceLocation> imageTextures = new HashMap<>();
    private final Map<String, int[]> imageSizes = new HashMap<>();
    private final GuiImageAssetLoader imageAssetLoader =
            new GuiImageAssetLoader("runtime_gui", imageTextures, imageSizes);
    /**
     * Entities created only for previews, keyed by the lowercased entity id. Reused across frames
     * and dropped in removed.
     */
    private final Map<String, LivingEntity> previewEntities = new HashMap<>();

    /**
     * Start time of the typing animation. typedText and isTypingIncomplete both measure elapsed
     * time from here, so their progress agrees.
     */
    private final long openedAtMs = System.currentTimeMillis();
    /**
     * Set in the constructor and sent with every choice, close and bank-independent selection so
     * the server can tell which node an index belongs to.
     */
    private String currentNodeName;
    /**
     * Set before the close selection is sent, so a later onClose does not send a second one.
     */
    private boolean closeRequestSent;
    /**
     * Null while this screen has not hidden the HUD; otherwise holds the hideGui value to put
     * back.
     */
    private Boolean previousHideGui;
    /**
     * Pixel offset into the choice list. Each rebuild clamps it against the fresh layout's
     * maxScroll before the buttons are placed.
     */
    private int choiceScroll;
    /**
     * Layout from the last rebuild, or null when no choice buttons were laid out. Scrolling, the
     * scrollbar and the choice element's panel rect all read it.
     */
    private ChoiceLayout activeChoiceLayout;
    /**
     * Scrollable text labels keyed by string ids; they get mouse clicks, drags, releases and wheel
     * turns before anything else.
     */
    private final LabelViewportGroup labelViewports = new LabelViewportGroup();
    private boolean draggingChoiceScrollbar;
    /**
     * Distance from the thumb top to the pointer when a drag starts, so the thumb does not jump
     * under the pointer while dragging.
     */
    private double choiceScrollbarGrabOffset;
    /**
     * Requested text page. DialoguePageWindow.resolve clamps it on each draw and the clamped value
     * is written back.
     */
    private int dialoguePage;
    /**
     * Reset to none at the start of each frame and set while drawing text when there is more than
     * one page. Clicks use the value left by the last frame.
     */
    private DialoguePagerState dialoguePagerState = DialoguePagerState.none();
    /**
     * Once true, typedText returns the full text and choices are no longer hidden. Set by a click
     * during typing or by turning a page, and never cleared.
     */
    private boolean revealAllText;
    /**
     * Value computed at the last rebuild. refreshChoiceVisibility compares a fresh value against
     * it to rebuild exactly when the state flips.
     */
    private boolean choicesHiddenForTyping;

    /**
     * Screen rect of the dialogue NPC preview under the pointer in this frame, or null. Set while
     * drawing elements and read by renderFactionNpcHover at the end of the same frame.
     */
    private RuntimeRect hoveredFactionNpcRect;

    /**
     * Clears widgets, drawing records, pulses and the layout before building anything, so the
     * lists stay in step. Hidden state is computed first because both paths depend on it. A custom
     * layout gets choice buttons only when choices are visible and the dialog element shows them,
     * and its bank buttons in every case; the fallback panel gets choices and Close only when
     * choices are not hidden.
     */
    private void rebuildRuntimeWidgets() {
        clearRuntimeWidgets();
        runtimeButtons.clear();
        choiceButtonPulses.clear();
        // Cleared so a hidden-choice rebuild leaves no stale layout for the wheel and scrollbar
        // handlers.
        activeChoiceLayout = null;
        choicesHiddenForTyping = shouldHideChoicesUntilTypingComplete();
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        if (runtimeGui.custom) {
            if (!choicesHiddenForTyping && runtimeGui.showsChoices()) {
                addCustomChoiceButtons(choices);
            }
            addCustomBankButtons();
        } else if (!choicesHiddenForTyping) {
            addFallbackButtons(choices);
        }
    }

    /**
     * Runs on every tick and after a click reveal. It rebuilds only when the hidden state flips,
     * for example once typing finishes and the choices may appear.
     */
    private void refreshChoiceVisibility() {
        boolean hide = shouldHideChoicesUntilTypingComplete();
        if (hide != choicesHiddenForTyping) {
            rebuildRuntimeWidgets();
        }
    }

    /**
     * A node key choiceHideUntilTypingComplete, when present, overrides the choice element's
     * setting. Returns true only if hiding is configured, the text has visible characters and a
     * typing animation is still running. Example: 80 visible characters at the fallback rate of 40
     * per second stay hidden for the first 2 seconds.
     */
    private boolean shouldHideChoicesUntilTypingComplete() {
        if (revealAllText) {
            return false;
        }
        JsonObject node = currentNode();
        RuntimeElement choiceElement = runtimeGui.firstElement("choice");
        boolean configured = node.has("choiceHideUntilTypingComplete")
                ? DialogueDocument.bool(node, "choiceHideUntilTypingComplete", false)
                : choiceElement != null && choiceElement.choiceHideUntilTypingComplete;
        if (!configured) {
            return false;
        }
        String text = nodeText(node);
        // Empty text has nothing to wait for.
        if (visibleCharCount(text) <= 0) {
            return false;
        }
        if (!runtimeGui.custom) {
            return isTypingIncomplete(text, 40);
        }
        // Any rendered dialog element that types and has not finished keeps the choices hidden;
        // dialog elements without typing are ignored.
        for (RuntimeElement element : runtimeGui.elements) {
            if ("dialog".equals(element.type)
                    && "typing".equals(element.dialogTextAnim)
                    && shouldRenderRuntimeElement(element)
                    && isTypingIncomplete(text, element.dialogTypingSpeed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without faction data the hover tooltip stays off.
     */
    DialogueRuntimeScreen(int entityId, DialogueDocument document) {
        this(entityId, document, FactionDialogueHoverInfo.disabled());
    }

    /**
     * Order matters: the node name is resolved from the stored document, the sound queue reads the
     * node that name selects, and the GUI is loaded from the same document.
     */
    DialogueRuntimeScreen(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
        super(DochiGameEditorText.literal(dialogueRuntimeText("title", "Dialogue")));
        this.entityId = entityId;
        this.document = (document == null ? DialogueDocument.defaults() : document).copy();
        this.factionHover = factionHover == null ? FactionDialogueHoverInfo.disabled() : factionHover;
        this.currentNodeName = resolveStartTarget();
        this.runtimeSoundQueue = DialogueRuntimeSoundQueue.fromNode(currentNode());
        this.runtimeGui = loadRuntimeGui();
    }

    @Override
    protected void init() {
        // Screen calls init when opened and again on resize. hideVanillaHud keeps the first saved
        // value, so a second call does not store the already-hidden state.
        hideVanillaHud();
        // Rebuilding here recomputes every button position for the current width and height.
        rebuildRuntimeWidgets();
        runtimeSoundQueue.start(this::playRuntimeSound);
    }

    @Override
    public void tick() {
        super.tick();
        // Due sound cues are played, then the choices are rebuilt if typing has just finished.
        runtimeSoundQueue.tick(this::playRuntimeSound);
        refreshChoiceVisibility();
    }

    /**
     * Plays a cue on the MASTER source with no attenuation and relative position, so the volume
     * does not depend on where the player stands. Nothing plays before the screen has its client.
     */
    private void playRuntimeSound(DialogueRuntimeSoundQueue.Cue cue) {
        Minecraft client = minecraft;
        if (client == null) {
            return;
        }
        // Skips cues whose id gives null from tryParse, and ids for which getSoundEvent returns
        // null.
        ResourceLocation soundId = ResourceLocation.tryParse(cue.id());
        if (soundId == null) {
            return;
        }
        try {
            SoundManager soundManager = client.getSoundManager();
            if (soundManager.getSoundEvent(soundId) == null) {
                return;
            }
            soundManager.play(new SimpleSoundInstance(
                    soundId,
                    SoundSource.MASTER,
                    cue.volume(),
                    cue.pitch(),
                    RandomSource.create(),
                    false,
                    0,
                    SoundInstance.Attenuation.NONE,
                    0.0D,
                    0.0D,
                    0.0D,
                    true));
        } catch (RuntimeException | LinkageError ignored) {
            // A broken sound must not crash the dialogue UI.
        }
    }

    /**
     * Clears every child widget; rebuildRuntimeWidgets empties the matching drawing records right
     * after.
     */
    private void clearRuntimeWidgets() {
        // Iterates a copy so the loop stays valid if removeWidget changes the children list.
        for (GuiEventListener child : new ArrayList<>(children())) {
            removeWidget(child);
        }
    }

    /**
     * Without a choice element the fallback panel buttons are used. A node with no choices lays
     * out a single Close label in the choice area. The layout is computed, the scroll is clamped,
     * and if clamping changed it the layout is computed again, because button positions depend on
     * the scroll.
     */
    private void addCustomChoiceButtons(JsonArray choices) {
        RuntimeElement choiceElement = runtimeGui.firstElement("choice");
        if (choiceElement == null) {
            addFallbackButtons(choices);
            return;
        }
        RuntimeFrame frame = runtimeFrame();
        String closeLabel = dialogueRuntimeText("close", "Close");
        List<String> labels = choices.size() == 0
                ? List.of(closeLabel)
                : choiceLabels(choices);
        ChoiceLayout layout = choiceLayout(choiceElement, frame, labels, choiceScroll);
        // Example: after choices change, a stored scroll of 60 with a new maxScroll of 20 becomes
        // 20 and the layout is rebuilt at that offset.
        int boundedScroll = clamp(choiceScroll, 0, layout.maxScroll);
        if (boundedScroll != choiceScroll) {
            choiceScroll = boundedScroll;
            layout = choiceLayout(choiceElement, frame, labels, choiceScroll);
        }
        List<RuntimeRect> rects = layout.rects;
        activeChoiceLayout = layout;
        RuntimeRect clip = layout.clip;
        if (choices.size() == 0) {
            // Falls back to the element's own rect if the flow produced no rect.
            RuntimeRect rect = rects.isEmpty() ? screenRect(choiceElement, frame) : rects.get(0);
            // The node has no choices here, so closeDialogue sends -2.
            addRuntimeButton(rect.x, rect.y, rect.w, rect.h, closeLabel, choiceElement.choiceButtonStyle(), choiceElement.vanillaButton, clip, button -> closeDialogue());
            return;
        }
        // Non-object entries keep their position but get no button, so the index sent on press
        // equals the entry's position in the choice array. Buttons wholly outside the clip are
        // skipped.
        for (int i = 0; i < choices.size() && i < rects.size(); i++) {
            JsonElement element = choices.get(i);
            if (!element.isJsonObject()) {
                continue;
            }
            String label = labels.get(i);
            int selectedIndex = i;
            RuntimeRect rect = rects.get(i);
            if (!intersects(rect, clip)) {
                continue;
            }
            // selectedIndex is a fresh per-iteration copy so each lambda captures its own index.
            addChoiceRuntimeButton(rect, label, choiceElement.choiceButtonStyle(), choiceElement.vanillaButton, clip, selectedIndex, element.getAsJsonObject());
        }
    }

    /**
     * Uses the same panel formula as renderFallbackGui so buttons line up with the drawn panel.
     * Example on a 480x270 screen: panel 430x220 at left 25, top 25, buttons 394 wide from x 43,
     * and Close at y 217. Close is added with no clip and sends -2 or -1 depending on whether the
     * node has choices.
     */
    private void addFallbackButtons(JsonArray choices) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = (width - panelWidth) / 2;
        int top = Math.max(24, (height - panelHeight) / 2);
        int x = left + 18;
        int buttonWidth = panelWidth - 36;
        // Unlike the custom path, no choices gives no labels, so the clip collapses to zero
        // height.
        List<String> labels = choices.size() == 0 ? List.of() : choiceLabels(choices);
        RuntimeRect choiceClip = fallbackChoiceClip(left, top, panelWidth, panelHeight, labels);
        ChoiceLayout layout = fallbackChoiceLayout(labels, choiceClip, buttonWidth, choiceScroll);
        int boundedScroll = clamp(choiceScroll, 0, layout.maxScroll);
        if (boundedScroll != choiceScroll) {
            choiceScroll = boundedScroll;
            layout = fallbackChoiceLayout(labels, choiceClip, buttonWidth, choiceScroll);
        }
        activeChoiceLayout = layout;
        choiceClip = layout.clip;
        RuntimeStyle style = RuntimeStyle.choiceDefault();
        for (int i = 0; i < choices.size() && i < layout.rects.size(); i++) {
            JsonElement element = choices.get(i);
            if (!element.isJsonObject()) {
                continue;
            }
            String label = labels.get(i);
            int selectedIndex = i;
            RuntimeRect rect = layout.rects.get(i);
            if (!intersects(rect, choiceClip)) {
                continue;
            }
            addChoiceRuntimeButton(rect, label, style, false, choiceClip, selectedIndex, element.getAsJsonObject());
        }
        addRuntimeButton(x, top + panelHeight - 28, 86, 20, dialogueRuntimeText("close", "Close"), style, false, button -> closeDialogue());
    }

    /**
     * Lays out one full-width column with 4 px gaps inside the clip. If the content is taller than
     * the clip it runs again 10 px narrower to leave a gutter for the scrollbar. Rects are offset
     * by the clip origin minus the scroll. The returned viewport is the whole clip; the returned
     * clip is narrowed by the gutter.
     */
    private ChoiceLayout fallbackChoiceLayout(List<String> labels, RuntimeRect clip, int buttonWidth, int scroll) {
        if (labels == null || labels.isEmpty()) {
            return new ChoiceLayout(List.of(), 0, clip, clip);
        }
        DialogueChoiceFlowLayout.Layout flow = DialogueChoiceFlowLayout.layout(
                labels,
                clip.w,
                0,
                0,
                0,
                0,
                0,
                4,
                buttonWidth,
                0,
                1,
                1,
                false,
                true,
                choiceTextSize(),
                font::width);
        // The narrower width can wrap labels onto more lines, so the second pass's height is the
        // one used for scrolling.
        int gutter = flow.contentHeight() > clip.h ? 10 : 0;
        if (gutter > 0) {
            flow = DialogueChoiceFlowLayout.layout(
                    labels,
                    clip.w - gutter,
                    0,
                    0,
                    0,
                    0,
                    0,
                    4,
                    buttonWidth,
                    0,
                    1,
                    1,
                    false,
                    true,
                    choiceTextSize(),
                    font::width);
        }
        // Example: content 130 px tall in an 80 px clip gives maxScroll 50.
        int maxScroll = Math.max(0, flow.contentHeight() - clip.h);
        int bounded = clamp(scroll, 0, maxScroll);
        List<RuntimeRect> rects = new ArrayList<>();
        for (DialogueChoiceFlowLayout.Rect rect : flow.buttons()) {
            rects.add(new RuntimeRect(clip.x + rect.x(), clip.y + rect.y() - bounded, rect.w(), rect.h()));
        }
        return new ChoiceLayout(rects, maxScroll, clip, new RuntimeRect(clip.x, clip.y, clip.w - gutter, clip.h));
    }

    /**
     * The choice area is anchored 36 px above the panel bottom, which leaves room for Close, and
     * grows upward to the content height. It never starts above top plus the larger of 92 and half
     * the panel height, and it is at least 20 px. Example with top 25 and height 220: bottom 209,
     * ceiling 135, at most 74 px, so 48 px of content starts at y 161.
     */
    private RuntimeRect fallbackChoiceClip(int left, int top, int panelWidth, int panelHeight, List<String> labels) {
        int x = left + 18;
        int width = panelWidth - 36;
        int choiceBottom = top + panelHeight - 36;
        if (labels == null || labels.isEmpty()) {
            // No labels gives a zero-height strip; the body text then ends above Close instead.
            return new RuntimeRect(x, choiceBottom, width, 0);
        }
        int earliestChoiceTop = top + Math.max(92, panelHeight / 2);
        int maxViewportHeight = Math.max(20, choiceBottom - earliestChoiceTop);
        int desiredHeight = DialogueChoiceFlowLayout.layout(
                labels,
                width,
                0,
                0,
                0,
                0,
                0,
                4,
                width,
                0,
                1,
                1,
                false,
                true,
                choiceTextSize(),
                font::width).contentHeight();
        int viewportHeight = Math.min(maxViewportHeight, Math.max(20, desiredHeight));
        return new RuntimeRect(x, choiceBottom - viewportHeight, width, viewportHeight);
    }

    /**
     * Overload without a clip, used for Close and bank buttons.
     */
    private Button addRuntimeButton(int x, int y, int width, int height, String label, RuntimeStyle style, boolean vanilla, Button.OnPress press) {
        return addRuntimeButton(x, y, width, height, label, style, vanilla, null, press);
    }

    /**
     * The pulse is registered on the last drawing record, which addRuntimeButton has just appended
     * whenever it returns a widget. A fully clipped button returns null, appends nothing and gets
     * no pulse.
     */
    private void addChoiceRuntimeButton(RuntimeRect rect, String label, RuntimeStyle style, boolean vanilla, RuntimeRect clip, int index, JsonObject choice) {
        Button added = addRuntimeButton(rect.x, rect.y, rect.w, rect.h, label, style, vanilla, clip, button -> selectChoice(index));
        DialogueChoicePulse pulse = DialogueChoicePulse.read(choice);
        if (added != null && pulse.enabled()) {
            choiceButtonPulses.put(runtimeButtons.get(runtimeButtons.size() - 1), new ChoicePulseTarget(index, pulse));
        }
    }

    /**
     * Which choice a pulsing button belongs to and how it pulses.
     */
    @Environment(EnvType.CLIENT)
    private record ChoicePulseTarget(int index, DialogueChoicePulse pulse) {
    }

    /**
     * Width is at least 18. Height is at least 16 and at least the wrapped label height plus 10,
     * so long labels fit. The click widget covers only the part inside the clip, so scrolled-out
     * parts cannot be clicked; the record keeps the full rect and drawing is cut by scissor.
     * Unclipped buttons use text size 9, clipped choice buttons use the node's choice text size.
     */
    private Button addRuntimeButton(int x, int y, int width, int height, String label, RuntimeStyle style, boolean vanilla, RuntimeRect clip, Button.OnPress press) {
        int safeWidth = Math.max(18, width);
        int safeHeight = Math.max(Math.max(16, height), DialogueChoiceFlowLayout.label(
                label,
                safeWidth,
                height,
                CHOICE_LABEL_LINE_HEIGHT,
                font::width).height() + 10);
        RuntimeRect buttonRect = new RuntimeRect(x, y, safeWidth, safeHeight);
        RuntimeRect hitRect = clip == null ? buttonRect : intersection(buttonRect, clip);
        // Entirely outside the clip: no widget and no drawing record.
        if (hitRect == null) {
            return null;
        }
        Button button = addRenderableWidget(new InvisibleButton(hitRect.x, hitRect.y, hitRect.w, hitRect.h, press));
        runtimeButtons.add(new RuntimeButton(x, y, safeWidth, safeHeight, label == null ? "" : label, style, vanilla, clip, clip == null ? 9 : choiceTextSize()));
        return button;
    }

    /**
     * One button per bank element at its authored rect. The action follows the element type, the
     * currency is fixed when the button is built, and each press asks for an amount of 1.
     */
    private void addCustomBankButtons() {
        RuntimeFrame frame = runtimeFrame();
        for (RuntimeElement element : runtimeGui.elements) {
            if (!"bank_deposit_button".equals(element.type) && !"bank_withdraw_button".equals(element.type)) {
                continue;
            }
            RuntimeRect rect = screenRect(element, frame);
            String action = "bank_deposit_button".equals(element.type) ? "deposit" : "withdraw";
            String label = "deposit".equals(action) ? "Deposit" : "Withdraw";
            String currencyId = currencyIdForElement(element);
            addRuntimeButton(rect.x, rect.y, rect.w, rect.h, label, element.choiceButtonStyle(), false,
                    button -> DochiGameEditorNetwork.bankAction(entityId, action, currencyId, 1L));
        }
    }

    /**
     * Only sends the index with the node name; no local state changes and the screen stays open.
     */
    private void selectChoice(int choiceIndex) {
        DochiGameEditorNetwork.selectRuntimeChoice(entityId, currentNodeName, choiceIndex);
    }

    /**
     * The flag is set first so onClose does not send a second close. Sends -2 when the node
     * has no choices and -1 otherwise.
     */
    private void closeDialogue() {
        closeRequestSent = true;
        DochiGameEditorNetwork.selectRuntimeChoice(
                entityId,
                currentNodeName,
                DialogueDocument.array(currentNode(), "choice").isEmpty() ? -2 : -1);
        onClose();
    }

    /**
     * When closed another way, such as with Escape, sends -1 before the HUD is restored and image
     * textures are cleared.
     */
    @Override
    public void onClose() {
        if (!closeRequestSent) {
            closeRequestSent = true;
            DochiGameEditorNetwork.selectRuntimeChoice(entityId, currentNodeName, -1);
        }
        releaseVanillaHud();
        imageAssetLoader.clear();
        super.onClose();
    }

    @Override
    public void removed() {
        releaseVanillaHud();
        imageAssetLoader.clear();
        previewEntities.clear();
        super.removed();
    }

    /**
     * Package-visible way to put the HUD setting back.
     */
    void releaseVanillaHud() {
        restoreVanillaHud();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Handlers are tried in a fixed order and the first that accepts ends the click: label
     * viewports, typing reveal (left button only), page buttons, the choice scrollbar, then the
     * widgets. A left click during typing therefore only reveals text and does not also press a
     * choice under the pointer.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (labelViewports.clicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && revealTypingTextIfNeeded()) {
            // A reveal can unhide the choices, so they are rebuilt now instead of on the next
            // tick.
            refreshChoiceVisibility();
            return true;
        }
        if (button == 0 && clickDialoguePager(mouseX, mouseY)) {
            return true;
        }
        if (clickChoiceScrollbar(mouseX, mouseY, button)) {
            return true;
        }
        return clickRuntimeChildren(mouseX, mouseY, button);
    }

    /**
     * Widgets are tried in insertion order; the first one that reports a click stops the loop.
     */
    private boolean clickRuntimeChildren(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : super.children()) {
            if (invokeMouseClicked(child, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    private boolean invokeMouseClicked(GuiEventListener child, double mouseX, double mouseY, int button) {
        return child != null && child.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * A wheel turn over the choice viewport moves the list 18 px per step; turning down (negative
     * delta) raises the scroll offset. Ignored while choices are hidden or when there is nothing
     * to scroll.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        if (labelViewports.wheel(mouseX, mouseY, delta)) {
            return true;
        }
        ChoiceLayout layout = activeChoiceLayout;
        if (choicesHiddenForTyping || layout == null || layout.maxScroll <= 0 || delta == 0.0D) {
            return false;
        }
        if (!inside(mouseX, mouseY, layout.viewport.x, layout.viewport.y, layout.viewport.w, layout.viewport.h)) {
            return false;
        }
        setChoiceScroll(choiceScroll + (delta < 0.0D ? 18 : -18));
        return true;
    }

    /**
     * Clamps and rebuilds only when the value changes, because each widget's position and hit rect
     * are fixed when it is created.
     */
    private void setChoiceScroll(int next) {
        if (activeChoiceLayout == null) {
            return;
        }
        int bounded = clamp(next, 0, activeChoiceLayout.maxScroll);
        if (choiceScroll != bounded) {
            choiceScroll = bounded;
            rebuildRuntimeWidgets();
        }
    }

    /**
     * An 8 px track starting 2 px right of the clip. Both layouts narrow the clip by a 10 px
     * gutter when scrolling, so the track sits inside that gutter. Null when there is nothing to
     * scroll.
     */
    private RuntimeRect choiceScrollbarTrack() {
        ChoiceLayout layout = activeChoiceLayout;
        if (layout == null || layout.maxScroll <= 0 || layout.clip.h <= 0) {
            return null;
        }
        return new RuntimeRect(layout.clip.x + layout.clip.w + 2, layout.clip.y, 8, layout.clip.h);
    }

    private boolean clickChoiceScrollbar(double mouseX, double mouseY, int button) {
        RuntimeRect track = choiceScrollbarTrack();
        if (button != 0 || track == null || !inside(mouseX, mouseY, track.x, track.y, track.w, track.h)) {
            return false;
        }
        int thumbHeight = DialogueChoiceFlowLayout.thumbHeight(track.h, activeChoiceLayout.maxScroll);
        // The thumb travels over the track height minus its own height in proportion to the
        // scroll. Example: track 100, thumb 30, scroll 25 of 50 gives a thumb top 35 px below the
        // track top.
        int thumbTop = track.y + (int) Math.round((track.h - thumbHeight) * (double) choiceScroll / activeChoiceLayout.maxScroll);
        // A press on the thumb keeps the grab point; a press elsewhere on the track centres the
        // thumb on the pointer.
        choiceScrollbarGrabOffset = mouseY >= thumbTop && mouseY < thumbTop + thumbHeight
                ? mouseY - thumbTop
                : thumbHeight / 2.0D;
        draggingChoiceScrollbar = true;
        dragChoiceScrollbar(mouseY);
        return true;
    }

    /**
     * Active only between a press on the track and the left-button release. The pointer minus the
     * grab offset gives the thumb top, which is turned back into a scroll value.
     */
    private boolean dragChoiceScrollbar(double mouseY) {
        RuntimeRect track = choiceScrollbarTrack();
        if (!draggingChoiceScrollbar || track == null) {
            return false;
        }
        setChoiceScroll(DialogueChoiceFlowLayout.scrollFromThumb(
                mouseY - choiceScrollbarGrabOffset,
                track.y,
                track.h,
                DialogueChoiceFlowLayout.thumbHeight(track.h, activeChoiceLayout.maxScroll),
                activeChoiceLayout.maxScroll));
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // && binds tighter than ||, so the scrollbar drag runs only for the left button and only
        // when no label viewport took the drag.
        return labelViewports.dragged(x, y, button) || button == 0 && dragChoiceScrollbar(y);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Reports the release as consumed when a label viewport used it or a scrollbar drag ends;
        // any left release ends the drag.
        boolean consumed = labelViewports.released(button) | (button == 0 && draggingChoiceScrollbar);
        if (button == 0) {
            draggingChoiceScrollbar = false;
        }
        return consumed;
    }

    /**
     * The skin renderer draws a 4 px bar in the right half of the track. When it declines, a plain
     * track and thumb are filled instead, with the thumb colour changing while hovered or dragged.
     */
    private void drawChoiceScrollbar(GuiGraphics graphics, int mouseX, int mouseY) {
        RuntimeRect track = choiceScrollbarTrack();
        if (track == null || choicesHiddenForTyping) {
            return;
        }
        int thumbHeight = DialogueChoiceFlowLayout.thumbHeight(track.h, activeChoiceLayout.maxScroll);
        int thumbTop = track.y + (int) Math.round((track.h - thumbHeight) * (double) choiceScroll / activeChoiceLayout.maxScroll);
        boolean hovered = inside(mouseX, mouseY, track.x, track.y, track.w, track.h);
        if (!DrmUiSkinRenderer.drawScrollbar(
                graphics,
                runtimeRenderProfile(),
                track.x + 4,
                track.y,
                4,
                track.h,
                thumbTop,
                thumbHeight,
                hovered,
                draggingChoiceScrollbar)) {
            graphics.fill(track.x, track.y, track.x + track.w, track.y + track.h, 0x99303A46);
            graphics.fill(track.x + 1, thumbTop, track.x + track.w - 1, thumbTop + thumbHeight, hovered || draggingChoiceScrollbar ? 0xFFA7FF70 : 0xFF8DB7FF);
        }
        // Submits buffered geometry before the page controls and hover are drawn.
        graphics.flush();
    }

    /**
     * Pager state and the hovered NPC rect are reset first because the element drawing below sets
     * them again. Layers go background and elements, then buttons, scrollbar, page controls and
     * the hover tooltip last so it sits on top.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        labelViewports.beginFrame();
        dialoguePagerState = DialoguePagerState.none();
        hoveredFactionNpcRect = null;
        if (runtimeGui.custom) {
            renderCustomGui(graphics, mouseX, mouseY);
        } else {
            renderFallbackGui(graphics, mouseX, mouseY);
        }
        drawRuntimeButtons(graphics, mouseX, mouseY);
        drawChoiceScrollbar(graphics, mouseX, mouseY);
        drawDialoguePager(graphics, mouseX, mouseY);
        renderFactionNpcHover(graphics, mouseX, mouseY);
    }

    /**
     * Dims the world, draws the panel, a fixed heading, the speaker line and the body text, which
     * types at 40 characters per second. The body ends 8 px above the choice area, or 42 px above
     * the panel bottom when there are no choices, and page buttons sit at that bottom edge.
     */
    private void renderFallbackGui(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = (width - panelWidth) / 2;
        int top = Math.max(24, (height - panelHeight) / 2);
        graphics.fill(0, 0, width, height, 0x66000000);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF0181D24);
        graphics.renderOutline(left, top, panelWidth, panelHeight, 0xFF6A7689);
        graphics.drawString(font, dialogueRuntimeText("title", "Dialogue"), left + 18, top + 14, 0xA7FF70, false);
        String title = firstNonBlank(nodeTitle(currentNode()), currentNodeName);
        // The title gets 10 px per wrapped line, capped at a fifth of the panel height and at
        // least 10. Example: a two-line title in a 220 px panel gets min(44, 20) = 20 px.
        int titleHeight = Math.min(Math.max(10, panelHeight / 5), DialogueChoiceFlowLayout.wrap(
                title,
                Math.max(1, panelWidth - 46),
                font::width).size() * 10);
        drawLabelViewport(graphics, "fallback/speaker", title, left + 18, top + 28, panelWidth - 36, titleHeight, 0xAEB7C5, false);
        int y = top + 32 + titleHeight;
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        List<String> labels = choices.size() == 0 ? List.of() : choiceLabels(choices);
        RuntimeRect choiceClip = fallbackChoiceClip(left, top, panelWidth, panelHeight, labels);
        int bodyBottom = labels.isEmpty() ? top + panelHeight - 42 : choiceClip.y - 8;
        DialoguePagerGeometry pager = fallbackPagerGeometry(left, bodyBottom, panelWidth);
        drawStyledDialogueText(graphics, currentNode(), typedText(nodeText(currentNode()), 40), left + 18, y, panelWidth - 36, Math.max(y + 10, bodyBottom), 0xFFF1F5F9, pager);
    }

    private void renderCustomGui(GuiGraphics graphics, int mouseX, int mouseY) {
        renderCustomGuiWithTilePolicy(graphics, mouseX, mouseY);
    }

    /**
     * Elements are drawn in ascending z. Sorting a copy leaves runtimeGui.elements in file order,
     * which firstElement depends on; List.sort is stable, so equal z values keep file order.
     */
    private void renderCustomGuiWithTilePolicy(GuiGraphics graphics, int mouseX, int mouseY) {
        RuntimeFrame frame = runtimeFrame();
        renderStageBackground(graphics, frame);
        List<RuntimeElement> ordered = new ArrayList<>(runtimeGui.elements);
        ordered.sort(Comparator.comparingInt(e -> e.z));
        for (RuntimeElement element : ordered) {
            renderRuntimeElement(graphics, element, frame, mouseX, mouseY);
        }
    }

    /**
     * Layers in order: colour fill, image, overlay colour, then the frame. A colour is skipped
     * when it is marked none or its opacity is 0.
     */
    private void renderStageBackground(GuiGraphics graphics, RuntimeFrame frame) {
        if (!runtimeGui.backgroundColorNone && runtimeGui.backgroundColorOpacity > 0) {
            graphics.fill(frame.x, frame.y, frame.x + frame.w, frame.y + frame.h, argbColor(runtimeGui.backgroundColor, runtimeGui.backgroundColorOpacity, 0x111820));
        }
        if (!runtimeGui.backgroundImage.isBlank()) {
            ResourceLocation texture = textureForImage(runtimeGui.backgroundImage);
            int[] size = imageAssetLoader.size(runtimeGui.backgroundImage);
            if (texture != null) {
                drawImageWithCrop(graphics, texture, runtimeGui.backgroundCrop, frame.x, frame.y, frame.w, frame.h, size, runtimeGui.backgroundImageFit);
            }
        }
        if (!runtimeGui.backgroundOverlayColorNone && runtimeGui.backgroundOverlayOpacity > 0) {
            graphics.fill(frame.x, frame.y, frame.x + frame.w, frame.y + frame.h, argbColor(runtimeGui.backgroundOverlayColor, runtimeGui.backgroundOverlayOpacity, 0x111820));
        }
        if (!runtimeGui.backgroundFrameNone) {
            GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics, runtimeRenderProfile(), frame.x, frame.y, frame.w, frame.h);
        }
    }

    /**
     * Runs the element's drawing under a tile policy chosen from the profile's sprite policy and
     * the element's source JSON.
     */
    private void renderRuntimeElement(GuiGraphics graphics, RuntimeElement element, RuntimeFrame frame, int mouseX, int mouseY) {
        GuiImageAssetLoader.withTilePolicy(
                GuiImageAssetLoader.componentTilePolicy(runtimeGui.renderProfile.spritePolicy(), element.source),
                () -> renderRuntimeElementForComponentTile(graphics, element, frame, mouseX, mouseY));
    }

    /**
     * Hidden elements and the pager are skipped; page buttons are drawn by drawDialoguePager. The
     * first choice element uses the active layout's viewport so its panel matches the scrollable
     * area. A registered component renderer can take over; otherwise the skin draws the surface,
     * with choice elements drawn as a panel. Glow and outline are added only when no textured
     * surface was drawn.
     */
    private void renderRuntimeElementForComponentTile(GuiGraphics graphics, RuntimeElement element, RuntimeFrame frame, int mouseX, int mouseY) {
        if (!shouldRenderRuntimeElement(element)) {
            return;
        }
        if ("pager".equals(element.type)) {
            return;
        }
        RuntimeRect rect = "choice".equals(element.type) && activeChoiceLayout != null && element == runtimeGui.firstElement("choice")
                ? activeChoiceLayout.viewport
                : screenRect(element, frame);
        // Returning true means a registered renderer drew this element, which ends drawing here.
        if (GuiComponentClientRegistry.renderRuntimeLazy(element.type, "dialogue", () -> new GuiComponentRenderContext(graphics, element.source, rect.x, rect.y, rect.w, rect.h, runtimeRenderProfile()))) {
            return;
        }
        boolean texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(
                graphics,
                runtimeRenderProfile(),
                "choice".equals(element.type) ? "panel" : element.type,
                rect.x,
                rect.y,
                rect.w,
                rect.h,
                element.style.fillArgb(),
                element.type.endsWith("_button"),
                false,
                !element.style.fillNone,
                !element.style.borderNone);
        if (!texturedSurface) {
            drawGlow(graphics, rect, element.style);
        }
        // Media is drawn before any text so labels stay on top.
        renderElementMedia(graphics, element, rect, mouseX, mouseY);
        if (isBankElement(element.type)) {
            renderBankElement(graphics, element, rect);
        } else if ("dialog".equals(element.type)) {
            renderDialogueText(graphics, rect, element, frame);
        } else if ("text".equals(element.type)) {
            // Text elements may show the NPC name instead of their literal text.
            String text = textBoxText(element);
            drawLabelViewport(graphics, element.id + "/label", text, rect.x + element.scaledPadding(frame), rect.y + element.scaledPadding(frame), rect.w - element.scaledPadding(frame) * 2, rect.h - element.scaledPadding(frame) * 2, 0xFFD8DDE8, false);
        } else if (!"choice".equals(element.type)
                && !isMediaElement(element)
                && !element.text.isBlank()) {
            drawLabelViewport(graphics, element.id + "/label", element.text, rect.x + element.scaledPadding(frame), rect.y + element.scaledPadding(frame), rect.w - element.scaledPadding(frame) * 2, rect.h - element.scaledPadding(frame) * 2, 0xFFD8DDE8, false);
        }
        if (!texturedSurface) {
            graphics.renderOutline(rect.x, rect.y, rect.w, rect.h, element.style.borderArgb());
        }
    }

    /**
     * An image is drawn only when the render style allows container assets for this element type.
     * An override image is drawn uncropped and the element's crop is used otherwise. The inset is
     * a sixteenth of the smaller side, between 2 and 8: a 120x60 rect gets 3 px. A dark wash is
     * drawn over the image.
     */
    private void renderElementMedia(GuiGraphics graphics, RuntimeElement element, RuntimeRect rect, int mouseX, int mouseY) {
        JsonObject override = mediaOverride(element);
        String image = DialogueChoiceLayoutPolicy.shouldRenderContainerAsset(runtimeGui.renderStyle.texture(), element.type)
                ? effectiveImage(element, override)
                : "";
        if (!image.isBlank()) {
            ResourceLocation texture = textureForImage(image);
            int[] size = imageAssetLoader.size(image);
            if (texture != null) {
                int pad = Math.min(8, Math.max(2, Math.min(rect.w, rect.h) / 16));
                drawImageWithCrop(graphics, texture, override == null ? element.primaryImageCrop() : RuntimeImageCrop.none(), rect.x + pad, rect.y + pad, Math.max(1, rect.w - pad * 2), Math.max(1, rect.h - pad * 2), size, effectiveImageFit(element, override));
                graphics.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0x3320252D);
            }
        }
        // The preview scale is half the smaller side, at least 18. The faction hover only applies
        // to the dialogue's own entity under the pointer.
        if ("entity".equals(element.type)) {
            LivingEntity entity = runtimeEntity(element, override);
            if (entity != null) {
                int scale = Math.max(18, Math.min(rect.w, rect.h) / 2);
                renderEntityPreview(graphics, rect, scale, entity, element.entityFollowCursor, element.geckoAnimation, mouseX, mouseY);
                if (factionHover.enabled() && entity.getId() == entityId && inside(mouseX, mouseY, rect.x, rect.y, rect.w, rect.h)) {
                    hoveredFactionNpcRect = rect;
                }
            }
        }
        // The slot is the item size plus 10, at least 20 and at most the smaller side, centred.
        // Example: a 60x60 rect with size 48 gives a 58 px slot 1 px in; a textured slot draws a
        // 16 px item, a plain slot draws min(48, 50) = 48 px.
        if ("item".equals(element.type)) {
            String itemId = effectiveItemId(element, override);
            Item item = itemFromId(itemId);
            if (item != null) {
                int desiredSize = effectiveItemSize(element, override);
                int available = Math.max(1, Math.min(rect.w, rect.h));
                int slotSize = Math.min(available, Math.max(20, desiredSize + 10));
                int slotX = rect.x + Math.max(0, (rect.w - slotSize) / 2);
                int slotY = rect.y + Math.max(0, (rect.h - slotSize) / 2);
                boolean texturedSlot = GuiSpriteComponentSkin.drawItemSlot(
                        graphics,
                        runtimeRenderProfile(),
                        slotX,
                        slotY,
                        slotSize,
                        slotSize);
                if (!texturedSlot) {
                    graphics.fill(slotX, slotY, slotX + slotSize, slotY + slotSize, 0xAA142033);
                    graphics.renderOutline(slotX, slotY, slotSize, slotSize, 0xFF8DB7FF);
                }
                int drawSize = texturedSlot
                        ? Math.min(16, Math.max(8, slotSize - 2))
                        : Math.min(Math.max(8, desiredSize), Math.max(8, slotSize - 8));
                int count = Math.max(1, effectiveItemCount(element, override));
                drawScaledItem(graphics, new ItemStack(item, count), count, slotX + slotSize / 2, slotY + slotSize / 2, drawSize);
            }
        }
    }

    /**
     * Two translated lines, faction name and relation with points, drawn near the pointer and kept
     * within the screen size passed in.
     */
    private void renderFactionNpcHover(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!factionHover.enabled() || hoveredFactionNpcRect == null) {
            return;
        }
        String factionLine = I18n.get(
                "dochi_rpg_maker.runtime.dialogue.faction_hover.faction",
                factionHover.factionName());
        String relationLine = I18n.get(
                "dochi_rpg_maker.runtime.dialogue.faction_hover.relation",
                factionHover.relationName(),
                factionHover.points());
        EditorHoverTextUi.draw(graphics, font, factionLine, relationLine, mouseX, mouseY, width, height);
    }

    /**
     * Source size comes from the loaded image, or 256 when unknown. An enabled crop is clamped
     * into the image. tile repeats the region at the frame scale, contain scales it uniformly and
     * centres it, and any other fit stretches it. Contain example: 200x100 into 120x120 scales by
     * 0.6 to 120x60, moved down 30 px.
     */
    private void drawImageWithCrop(GuiGraphics graphics, ResourceLocation texture, RuntimeImageCrop crop, int x, int y, int width, int height, int[] size, String imageFit) {
        int sourceW = Math.max(1, size != null && size.length >= 2 ? size[0] : 256);
        int sourceH = Math.max(1, size != null && size.length >= 2 ? size[1] : 256);
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        if (crop != null && crop.enabled && crop.w > 0 && crop.h > 0) {
            // When the image size is unknown, the crop's recorded source size is used so crop
            // coordinates line up with the texture.
            sourceW = Math.max(1, size != null && size.length >= 2 ? sourceW : (crop.sourceW > 0 ? crop.sourceW : sourceW));
            sourceH = Math.max(1, size != null && size.length >= 2 ? sourceH : (crop.sourceH > 0 ? crop.sourceH : sourceH));
            // Example: crop x 250 on a 200 px wide image becomes 199 with width 1, so the blit
            // never reads outside the source.
            sx = clamp(crop.x, 0, Math.max(0, sourceW - 1));
            sy = clamp(crop.y, 0, Math.max(0, sourceH - 1));
            sw = clamp(crop.w, 1, Math.max(1, sourceW - sx));
            sh = clamp(crop.h, 1, Math.max(1, sourceH - sy));
        }
        if ("tile".equals(normalizeImageFit(imageFit))) {
            GuiImageAssetLoader.drawTiled(graphics, texture, x, y, width, height, sx, sy, sw, sh, sourceW, sourceH, runtimeFrame().scale);
            return;
        }
        int dx = x;
        int dy = y;
        int dw = Math.max(1, width);
        int dh = Math.max(1, height);
        if ("contain".equals(normalizeImageFit(imageFit))) {
            double scale = Math.min(dw / (double) Math.max(1, sw), dh / (double) Math.max(1, sh));
            int fittedW = Math.max(1, (int) Math.round(sw * scale));
            int fittedH = Math.max(1, (int) Math.round(sh * scale));
            dx += Math.max(0, (dw - fittedW) / 2);
            dy += Math.max(0, (dh - fittedH) / 2);
            dw = Math.min(dw, fittedW);
            dh = Math.min(dh, fittedH);
        }
        graphics.blit(
                texture,
                dx,
                dy,
                dw,
                dh,
                sx,
                sy,
                sw,
                sh,
                sourceW,
                sourceH);
    }

    /**
     * Choice elements, and elements scoped to choices, are hidden while choices are hidden or the
     * dialog element turns them off. Among the rest, media elements scoped to choices appear only
     * when some media override applies to them; everything else is drawn.
     */
    private boolean shouldRenderRuntimeElement(RuntimeElement element) {
        if (element != null
                && ("choice".equals(element.type) || "choice".equals(element.renderScope))
                && (choicesHiddenForTyping || !runtimeGui.showsChoices())) {
            return false;
        }
        if (element == null || !isMediaElement(element)) {
            return true;
        }
        return mediaOverride(element) != null || !"choice".equals(element.renderScope);
    }

    /**
     * Only these three types take media overrides and skip the plain text label.
     */
    private boolean isMediaElement(RuntimeElement element) {
        return element != null && ("image".equals(element.type)
                || "entity".equals(element.type)
                || "item".equals(element.type));
    }

    private boolean isBankElement(String type) {
        return "bank_deposit_button".equals(type) || "bank_withdraw_button".equals(type);
    }

    /**
     * Draws the label inset by half the padding, at least 4 px, falling back to Deposit or
     * Withdraw when the element has no text.
     */
    private void renderBankElement(GuiGraphics graphics, RuntimeElement element, RuntimeRect rect) {
        String text = switch (element.type) {
            case "bank_deposit_button" -> element.text.isBlank() ? "Deposit" : element.text;
            case "bank_withdraw_button" -> element.text.isBlank() ? "Withdraw" : element.text;
            default -> "";
        };
        drawLabelViewport(graphics, element.id + "/label", text, rect.x + Math.max(4, element.padding / 2), rect.y + Math.max(4, element.padding / 2), Math.max(8, rect.w - Math.max(8, element.padding)), Math.max(1, rect.h - Math.max(8, element.padding)), 0xFFA7FF70, false);
    }

    /**
     * First key in the map's iteration order, or empty when there are no balances.
     */
    private String firstCurrencyId(Map<String, Long> balances) {
        for (String id : balances.keySet()) {
            return id;
        }
        return "";
    }

    /**
     * Element text other than the Deposit and Withdraw labels is taken as the currency id;
     * otherwise the first currency in the HUD snapshot is used at the time the button is built.
     */
    private String currencyIdForElement(RuntimeElement element) {
        String text = element == null || element.text == null ? "" : element.text.trim();
        if (!text.isBlank()
                && !"Deposit".equalsIgnoreCase(text)
                && !"Withdraw".equalsIgnoreCase(text)) {
            return text;
        }
        return firstCurrencyId(CurrencyHudOverlay.snapshot());
    }

    /**
     * Non-media types get no override. Search order: a choice fx that targets this element, then
     * the node's textFx, then, only for choice-scoped elements, the first choice fx of the
     * matching type whether targeted or not.
     */
    private JsonObject mediaOverride(RuntimeElement element) {
        if (element == null) {
            return null;
        }
        String type = normalizeFxType(element.type);
        if (type.isBlank()) {
            return null;
        }
        JsonObject targetedChoice = firstChoiceMediaFx(type, element, true);
        if (targetedChoice != null) {
            return targetedChoice;
        }
        JsonObject textFx = firstTextMediaFx(type, element);
        if (textFx != null) {
            return textFx;
        }
        return "choice".equals(element.renderScope) ? firstChoiceMediaFx(type, element, false) : null;
    }

    /**
     * An image override takes the first non-blank of its five path keys, then asset.path. Example:
     * an override with fxType image_render and asset.path a.png gives a.png. An override of
     * another type falls back to the element's image, except that choice-scoped elements then show
     * none.
     */
    private String effectiveImage(RuntimeElement element, JsonObject override) {
        if (override != null && "image".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            String direct = firstNonBlank(
                    DialogueDocument.string(override, "assetFilePath", ""),
                    DialogueDocument.string(override, "url", ""),
                    DialogueDocument.string(override, "image", ""),
                    DialogueDocument.string(override, "imagePath", ""),
                    DialogueDocument.string(override, "path", ""));
            JsonElement assetElement = override.get("asset");
            if (direct.isBlank() && assetElement != null && assetElement.isJsonObject()) {
                direct = DialogueDocument.string(assetElement.getAsJsonObject(), "path", "");
            }
            return direct;
        }
        return "choice".equals(element.renderScope) ? "" : element.primaryImage();
    }

    /**
     * An override may set its own fit; the element's fit is the default.
     */
    private String effectiveImageFit(RuntimeElement element, JsonObject override) {
        if (override != null) {
            return normalizeImageFit(DialogueDocument.string(override, "imageFit", element.imageFit));
        }
        return normalizeImageFit(element.imageFit);
    }

    /**
     * A choice-scoped element without an item override gets a blank id, so no item is drawn.
     */
    private String effectiveItemId(RuntimeElement element, JsonObject override) {
        if (override != null && "item".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            return firstNonBlank(
                    DialogueDocument.string(override, "itemId", ""),
                    DialogueDocument.string(override, "item", ""));
        }
        return "choice".equals(element.renderScope) ? "" : element.itemId;
    }

    /**
     * itemCount, then count, then the element's count, at least 1.
     */
    private int effectiveItemCount(RuntimeElement element, JsonObject override) {
        if (override != null && "item".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            return Math.max(1, DialogueDocument.intValue(override, "itemCount", DialogueDocument.intValue(override, "count", element.itemCount)));
        }
        return Math.max(1, element.itemCount);
    }

    /**
     * Both paths clamp the size to 8..256.
     */
    private int effectiveItemSize(RuntimeElement element, JsonObject override) {
        int fallback = element == null ? 48 : element.itemSize;
        if (override != null && "item".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            return clamp(DialogueDocument.intValue(override, "itemSize",
                    DialogueDocument.intValue(override, "itemRenderSize", fallback)), 8, 256);
        }
        return clamp(fallback, 8, 256);
    }

    /**
     * Items never take overrides from textFx. Entries that target this element are looked for
     * under the type's key, then under npc for entities, then under items. Untargeted entries are
     * used only when exactly one element of the type exists, searched in the same order.
     */
    private JsonObject firstTextMediaFx(String type, RuntimeElement element) {
        if ("item".equals(type)) {
            return null;
        }
        JsonElement textFxElement = currentNode().get("textFx");
        if (textFxElement == null || !textFxElement.isJsonObject()) {
            return null;
        }
        JsonObject textFx = textFxElement.getAsJsonObject();
        JsonArray primary = optionalArray(textFx, mediaArrayKey(type));
        JsonObject direct = firstMediaFxFromArray(primary, type, element, true);
        if (direct != null) {
            return direct;
        }
        JsonArray entityAlias = null;
        if ("entity".equals(type)) {
            entityAlias = optionalArray(textFx, "npc");
            direct = firstMediaFxFromArray(entityAlias, type, element, true);
            if (direct != null) {
                return direct;
            }
        }
        JsonArray itemAlias = optionalArray(textFx, "items");
        direct = firstMediaFxFromArray(itemAlias, type, element, true);
        if (direct != null) {
            return direct;
        }
        // Untargeted entries only apply when a single element of this type exists.
        if (runtimeMediaElementCount(type) != 1) {
            return null;
        }
        direct = firstUntargetedMediaFxFromArray(primary, type);
        if (direct != null) {
            return direct;
        }
        if (entityAlias != null) {
            direct = firstUntargetedMediaFxFromArray(entityAlias, type);
            if (direct != null) {
                return direct;
            }
        }
        return firstUntargetedMediaFxFromArray(itemAlias, type);
    }

    /**
     * Choices are scanned in array order, each choice's fx.items first and then the fx object
     * itself. The first match wins, whichever choice the player is looking at.
     */
    private JsonObject firstChoiceMediaFx(String type, RuntimeElement element, boolean requireTarget) {
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        for (JsonElement choiceElement : choices) {
            if (choiceElement == null || !choiceElement.isJsonObject()) {
                continue;
            }
            JsonElement fxElement = choiceElement.getAsJsonObject().get("fx");
            if (fxElement == null || !fxElement.isJsonObject()) {
                continue;
            }
            JsonObject fx = fxElement.getAsJsonObject();
            JsonObject direct = firstMediaFxFromArray(optionalArray(fx, "items"), type, element, requireTarget);
            if (direct != null) {
                return direct;
            }
            if (fxMatchesType(fx, type) && (!requireTarget || fxTargetsElement(fx, element))) {
                return fx;
            }
        }
        return null;
    }

    /**
     * First object entry of the type; with requireTarget it must also target the element.
     */
    private JsonObject firstMediaFxFromArray(JsonArray array, String type, RuntimeElement element, boolean requireTarget) {
        if (array == null) {
            return null;
        }
        for (JsonElement entry : array) {
            if (entry == null || !entry.isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            if (!fxMatchesType(object, type)) {
                continue;
            }
            if (requireTarget && !fxTargetsElement(object, element)) {
                continue;
            }
            return object;
        }
        return null;
    }

    /**
     * Entries with any non-blank target are skipped, so an entry aimed at another element is never
     * applied here.
     */
    private JsonObject firstUntargetedMediaFxFromArray(JsonArray array, String type) {
        if (array == null) {
            return null;
        }
        for (JsonElement entry : array) {
            if (entry == null || !entry.isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            if (!fxMatchesType(object, type)) {
                continue;
            }
            if (!DialogueDocument.string(object, "target", "").isBlank()) {
                continue;
            }
            return object;
        }
        return null;
    }

    /**
     * Counts elements whose type normalizes to the media type; other types normalize to blank and
     * never match.
     */
    private int runtimeMediaElementCount(String type) {
        if (type == null || type.isBlank()) {
            return 0;
        }
        int count = 0;
        for (RuntimeElement element : runtimeGui.elements) {
            if (type.equals(normalizeFxType(element.type))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The type is read from the first non-blank of four keys; renderType is accepted only here,
     * not in the effective value readers.
     */
    private boolean fxMatchesType(JsonObject object, String type) {
        if (object == null || type == null || type.isBlank()) {
            return false;
        }
        String fxType = normalizeFxType(firstNonBlank(
                DialogueDocument.string(object, "fxType", ""),
                DialogueDocument.string(object, "type", ""),
                DialogueDocument.string(object, "editorType", ""),
                DialogueDocument.string(object, "renderType", "")));
        return type.equals(fxType);
    }

    /**
     * Matches the exact id or the id followed by a dot: target portrait.left matches id portrait,
     * while portrait2 does not.
     */
    private boolean fxTargetsElement(JsonObject object, RuntimeElement element) {
        if (object == null || element == null) {
            return false;
        }
        String target = DialogueDocument.string(object, "target", "");
        return target.equals(element.id) || target.startsWith(element.id + ".");
    }

    private JsonArray optionalArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private String mediaArrayKey(String type) {
        return "entity".equals(type) ? "entity" : type;
    }

    /**
     * Folds the accepted aliases to three names. Anything else becomes blank, which makes every
     * type match fail.
     */
    private String normalizeFxType(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "image", "image_render", "imagerender" -> "image";
            case "entity", "entity_render", "entityrender", "npc" -> "entity";
            case "item", "item_render", "itemrender" -> "item";
            default -> "";
        };
    }

    /**
     * Padding is the element padding capped at a sixth of the width and at least 6: a 300 px wide
     * element with padding 18 keeps 18. The speaker title takes up to a third of the inner height
     * at 10 px per line. Only the first dialog element gets page controls, so one pager state is
     * produced per frame.
     */
    private void renderDialogueText(GuiGraphics graphics, RuntimeRect rect, RuntimeElement element, RuntimeFrame frame) {
        int padding = Math.max(6, Math.min(rect.w / 6, element.padding));
        int x = rect.x + padding;
        int y = rect.y + padding;
        int width = Math.max(20, rect.w - padding * 2);
        String title = nodeTitle(currentNode());
        if (!title.isBlank()) {
            int titleHeight = Math.min(Math.max(10, (rect.h - padding * 2) / 3), DialogueChoiceFlowLayout.wrap(
                    title,
                    Math.max(1, width - 10),
                    font::width).size() * 10);
            drawLabelViewport(graphics, element.id + "/speaker", title, x, y, width, titleHeight, 0xFFA7FF70, false);
            y += titleHeight + 4;
        }
        String text = nodeText(currentNode());
        if ("typing".equals(element.dialogTextAnim)) {
            text = typedText(text, element.dialogTypingSpeed);
        }
        DialoguePagerGeometry pager = element == runtimeGui.firstElement("dialog")
                ? dialoguePagerGeometry(element, frame, rect)
                : null;
        drawStyledDialogueText(graphics, currentNode(), text, x, y, width, rect.y + rect.h - padding, 0xFFF1F5F9, pager);
    }

    /**
     * Blank text draws a placeholder. Lines are 12 px apart and aligned per the node's text
     * alignment, and only the current page's lines are drawn. When there are several pages and the
     * controls overlap the text rows, the text is wrapped to end 6 px left of the controls.
     */
    private void drawStyledDialogueText(GuiGraphics graphics, JsonObject node, String text, int x, int y, int width, int bottomY, int defaultColor, DialoguePagerGeometry pager) {
        String value = text == null || text.isBlank() ? "(empty dialogue)" : text;
        // Spans are mapped to the length of the text passed in, which during typing is shorter
        // than the full text, so styles are cut at the last shown character.
        List<TextStyleSpan> spans = textStyleSpans(node, value.length());
        TextBoxAlignment alignment = TextBoxAlignment.from(
                node, TextBoxAlignment.key("text"), TextBoxAlignment.LEFT);
        int linesPerPage = dialogueLinesPerPage(y, bottomY);
        List<TextLineRange> lines = wrapTextRanges(value, width);
        // Rewrap narrower when the pager controls would overlap the text rows.
        if (pager != null && lines.size() > linesPerPage && pager.overlapsTextRows(y, bottomY)) {
            int reservedWidth = pager.left() - x - 6;
            // The narrower wrap is used only when it leaves at least 20 px and is actually
            // narrower.
            if (reservedWidth >= 20 && reservedWidth < width) {
                lines = wrapTextRanges(value, reservedWidth);
            }
        }
        DialoguePageWindow window = DialoguePageWindow.resolve(
                lines.size(), linesPerPage, dialoguePage);
        // Stores the clamped page so an out-of-range index corrects itself.
        dialoguePage = window.pageIndex();
        if (pager != null && window.pageCount() > 1) {
            dialoguePagerState = new DialoguePagerState(window, pager);
        }
        for (int index = window.fromIndex(); index < window.toIndex(); index++) {
            TextLineRange line = lines.get(index);
            int lineWidth = styledTextWidth(value, line.start, line.end, spans);
            int lineX = alignment.x(x, width, lineWidth);
            drawStyledTextRange(graphics, value, line.start, line.end, spans, lineX, y, defaultColor);
            y += 12;
        }
    }

    /**
     * Groups the range into runs of identical style and measures each run with its format prefix,
     * so bold runs are measured at bold width. Uses the same grouping as drawStyledTextRange, so
     * alignment matches what is drawn.
     */
    private int styledTextWidth(String text, int start, int end, List<TextStyleSpan> spans) {
        int width = 0;
        int segmentStart = start;
        TextStyleSpan active = styleAt(spans, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            TextStyleSpan nextStyle = styleAt(spans, offset);
            if (!sameTextStyle(active, nextStyle)) {
                width += font.width(stylePrefix(active) + text.substring(segmentStart, offset));
                segmentStart = offset;
                active = nextStyle;
            }
        }
        if (segmentStart < end) {
            width += font.width(stylePrefix(active) + text.substring(segmentStart, end));
        }
        return width;
    }

    private int dialogueLinesPerPage(int y, int bottomY) {
        int available = Math.max(10, bottomY - y);
        return Math.max(1, 1 + Math.max(0, available - 10) / 12);
    }

    /**
     * Returns character ranges into the text. A newline ends a line and CR LF counts as one break.
     * A too-wide line breaks at its last whitespace, which is dropped, or before the current
     * character when there is none. Width is at least 24 and the text always yields at least one
     * range, possibly empty.
     */
    private List<TextLineRange> wrapTextRanges(String text, int width) {
        List<TextLineRange> ranges = new ArrayList<>();
        String value = text == null ? "" : text;
        int maxWidth = Math.max(24, width);
        int lineStart = 0;
        int lastSpace = -1;
        int offset = 0;
        while (offset < value.length()) {
            int codePoint = value.codePointAt(offset);
            int next = offset + Character.charCount(codePoint);
            if (codePoint == '\n' || codePoint == '\r') {
                ranges.add(new TextLineRange(lineStart, offset));
                if (codePoint == '\r' && next < value.length() && value.charAt(next) == '\n') {
                    next++;
                }
                lineStart = next;
                lastSpace = -1;
                offset = next;
                continue;
            }

            if (Character.isWhitespace(codePoint)) {
                lastSpace = offset;
            }
            String line = value.substring(lineStart, next);
            // The second condition lets a line hold one character even if it is wider than the
            // limit, so the loop always advances.
            if (font.width(line) <= maxWidth || lineStart >= offset) {
                offset = next;
                continue;
            }

            // Example: if "hello wo" is too wide, the range is 0..5 and the next line starts at 6.
            // offset is not advanced, so the current character is measured again on the new line.
            int end = lastSpace > lineStart ? lastSpace : offset;
            ranges.add(new TextLineRange(lineStart, end));
            lineStart = lastSpace > lineStart ? lastSpace + 1 : offset;
            lastSpace = -1;
        }
        if (lineStart <= value.length()) {
            ranges.add(new TextLineRange(lineStart, value.length()));
        }
        return ranges;
    }

    /**
     * Draws runs of identical style side by side, moving x by each run's drawn width.
     */
    private void drawStyledTextRange(GuiGraphics graphics, String text, int start, int end, List<TextStyleSpan> spans, int x, int y, int defaultColor) {
        int segmentStart = start;
        TextStyleSpan active = styleAt(spans, start);
        int cursorX = x;

        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            TextStyleSpan nextStyle = styleAt(spans, offset);
            if (!sameTextStyle(active, nextStyle)) {
                cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
        }
        if (segmentStart < end) {
            drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    /**
     * Span colours are made opaque. Underline and strikethrough are drawn as 1 px bars at y+10 and
     * y+5 across the segment width. Returns the width so the caller can place the next run.
     */
    private int drawStyledSegment(GuiGraphics graphics, String segment, TextStyleSpan style, int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = stylePrefix(style) + segment;
        int color = style == null ? defaultColor : (0xFF000000 | (style.color & 0xFFFFFF));
        graphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Builds § format codes for bold, italic, underline and strikethrough. Colour is passed to
     * drawString separately, so no colour code is emitted.
     */
    private static String stylePrefix(TextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold) {
            out.append('§').append('l');
        }
        if (style.italic) {
            out.append('§').append('o');
        }
        if (style.underline) {
            out.append('§').append('n');
        }
        if (style.strikethrough) {
            out.append('§').append('m');
        }
        return out.toString();
    }

    private List<TextStyleSpan> textStyleSpans(JsonObject node, int textLength) {
        List<TextStyleSpan> spans = new ArrayList<>();
        if (node == null) {
            return spans;
        }
        String authored = DialogueDocument.string(node, "text", "");
        String resolved = nodeText(node);
        boolean translated = DialogueDocument.bool(node, "textTranslationKey", false)
                || looksLikeTranslationKey(authored);
        boolean indexSpaceChanged = translated || authored.length() != resolved.length();
        List<RichTextStyleSupport.Style> resolvedStyles = RichTextStyleSupport.resolvedStyles(
                DialogueDocument.array(node, "textStyles"),
                authored.length(),
                resolved.length(),
                indexSpaceChanged);
        resolvedStyles = RichTextStyleSupport.resolvedStyles(
                resolvedStyles,
                resolved.length(),
                textLength,
                false);
        for (RichTextStyleSupport.Style style : resolvedStyles) {
            spans.add(new TextStyleSpan(
                    style.start(),
                    style.end(),
                    parseHexColor(style.color(), 0xF1F5F9),
                    style.bold(),
                    style.italic(),
                    style.underline(),
                    style.strikethrough()));
        }
        return spans;
    }

    /**
     * Returns the last span covering the index, so later spans win where they overlap; null when
     * none does.
     */
    private static TextStyleSpan styleAt(List<TextStyleSpan> spans, int index) {
        TextStyleSpan found = null;
        if (spans == null) {
            return null;
        }
        for (TextStyleSpan span : spans) {
            if (span.start <= index && index < span.end) {
                found = span;
            }
        }
        return found;
    }

    /**
     * Compares look only, not ranges, so adjacent spans that look the same draw as one run.
     */
    private static boolean sameTextStyle(TextStyleSpan left, TextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.color == right.color
                && left.bold == right.bold
                && left.italic == right.italic
                && left.underline == right.underline
                && left.strikethrough == right.strikethrough;
    }

    /**
     * The entity's name tag is hidden during the preview and put back in the finally block.
     * GeckoLib models are tried first; an animation signal from the geckolib provider replaces the
     * configured clip, and yaw follows the pointer. If that path does not draw, the vanilla
     * inventory renderer is used.
     */
    private void renderEntityPreview(GuiGraphics graphics, RuntimeRect rect, int scale, LivingEntity entity, boolean followCursor, String geckoAnimation, int mouseX, int mouseY) {
        Boolean previous = customNameVisible(entity);
        boolean changed = setCustomNameVisible(entity, false);
        try {
            float followX = followCursor ? rect.x + rect.w / 2.0f - mouseX : 0.0f;
            float followY = followCursor ? rect.y + rect.h / 2.0f - mouseY : 0.0f;
            NpcModelSettings settings = NpcModelClientState.settings(entity);
            if (settings != null && settings.usesGeckoLib()) {
                String clip = firstNonBlank(geckoAnimation, settings.clip("idle"));
                NpcModelClientState.AnimationSignal signal = NpcModelClientState.animation(entity.getId(), entity.tickCount);
                if (signal != null && "geckolib".equals(signal.provider())) {
                    clip = signal.clip();
                }
                float yaw = (float) Math.toDegrees(Math.atan(followX / 40.0f));
                if (GeckoLibCompat.renderPreview(graphics, settings, entity, "", rect.x, rect.y, rect.w, rect.h, clip, yaw)) {
                    return;
                }
            }
            // Example: a 1.8 block tall entity at scale 30 is 54 px, so the feet sit 27 px below
            // the rect centre and the body is centred.
            int entityPixelHeight = Math.max(1, Math.round(entityBbHeight(entity) * Math.max(1, scale)));
            int baseY = rect.y + rect.h / 2 + entityPixelHeight / 2;
            renderEntityInInventory(graphics, rect.x + rect.w / 2, baseY, scale, followX, followY, entity);
        } finally {
            if (changed && previous != null) {
                setCustomNameVisible(entity, previous);
            }
        }
    }

    /**
     * Turns the entity toward the viewer and the pointer only for this draw; every changed
     * rotation is restored in the finally block so the entity in the world keeps its own pose.
     * Example: a 40 px horizontal offset gives atan(1), about 0.785, so the body turns about 15.7
     * degrees and the head about 31.4 from 180.
     */
    private static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        float oldBodyYaw = entity.yBodyRot;
        float oldYaw = entity.getYRot();
        float oldPitch = entity.getXRot();
        float oldHeadYaw = entity.yHeadRot;
        float oldHeadYawO = entity.yHeadRotO;
        float yawOffset = (float) Math.atan(mouseX / 40.0f);
        float pitchOffset = (float) Math.atan(mouseY / 40.0f);
        try {
            entity.yBodyRot = 180.0f + yawOffset * 20.0f;
            entity.setYRot(180.0f + yawOffset * 40.0f);
            entity.setXRot(-pitchOffset * 20.0f);
            entity.yHeadRot = entity.getYRot();
            entity.yHeadRotO = entity.yHeadRot;
            // A half turn about Z draws the model upright. The camera rotation tilts by the pitch
            // offset in radians and is folded into the body rotation.
            Quaternionf bodyRotation = new Quaternionf().rotationZ(3.1415927F);
            Quaternionf cameraRotation = new Quaternionf().rotationX(pitchOffset * 20.0f * 0.017453292F);
            bodyRotation.mul(cameraRotation);
            Vector3f translation = new Vector3f(0.0f, entity.getBbHeight() / 2.0f, 0.0f);
            InventoryScreen.renderEntityInInventory(graphics, x, y, scale, translation, bodyRotation, cameraRotation, entity);
        } finally {
            entity.yBodyRot = oldBodyYaw;
            entity.setYRot(oldYaw);
            entity.setXRot(oldPitch);
            entity.yHeadRot = oldHeadYaw;
            entity.yHeadRotO = oldHeadYawO;
        }
    }

    /**
     * Null gives 2 blocks and tiny entities count as at least half a block, so previews never
     * collapse.
     */
    private static float entityBbHeight(LivingEntity entity) {
        return entity == null ? 2.0f : Math.max(0.5f, entity.getBbHeight());
    }

    /**
     * Drawn in the order added, so later buttons cover earlier ones.
     */
    private void drawRuntimeButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (RuntimeButton button : runtimeButtons) {
            drawRuntimeButton(graphics, button, mouseX, mouseY);
        }
    }

    /**
     * Clipped buttons draw under a scissor that the finally block always ends, including on the
     * vanilla early return. The skin draws clipped choice buttons and other buttons differently.
     * When it declines, or fill is none, a glow, fill, top highlight strip and outline are drawn.
     * The pulse and the label go on top.
     */
    private void drawRuntimeButton(GuiGraphics graphics, RuntimeButton button, int mouseX, int mouseY) {
        if (button.clip != null) {
            GuiPoseScissor.push(graphics, button.clip.x, button.clip.y, button.clip.w, button.clip.h);
        }
        try {
            if (button.vanilla) {
                drawVanillaRuntimeButton(graphics, button, mouseX, mouseY);
                return;
            }
            boolean hovered = runtimeButtonHovered(button, mouseX, mouseY);
            RuntimeStyle style = button.style == null ? RuntimeStyle.choiceDefault() : button.style;
            int fill = hovered ? style.hoverFillArgb() : style.fillArgb();
            boolean textured = !style.fillNone && (button.clip != null
                    ? DrmUiSkinRenderer.drawChoiceButton(
                            graphics,
                            runtimeRenderProfile(),
                            button.x,
                            button.y,
                            button.w,
                            button.h,
                            true,
                            hovered,
                            UiTextureOpacity.colorAlpha(fill))
                    : DrmUiSkinRenderer.drawButton(
                            graphics,
                            runtimeRenderProfile(),
                            button.x,
                            button.y,
                            button.w,
                            button.h,
                            true,
                            hovered,
                            UiTextureOpacity.colorAlpha(fill)));
            if (!textured) {
                int border = hovered ? 0xFFFFFFFF : style.borderArgb();
                drawGlow(graphics, new RuntimeRect(button.x, button.y, button.w, button.h), style);
                graphics.fill(button.x, button.y, button.x + button.w, button.y + button.h, fill);
                // A highlight strip from 1 to 5 px below the top edge, shorter on buttons under 6
                // px tall.
                graphics.fill(button.x + 1, button.y + 1, button.x + button.w - 1, button.y + Math.min(button.h - 1, 5), hovered ? 0x334E8DFF : 0x221F5C9A);
                graphics.renderOutline(button.x, button.y, button.w, button.h, border);
            }
            drawChoicePulse(graphics, button);
            drawRuntimeButtonLabel(graphics, button, style, hovered ? 0xFFFFFFFF : 0xFFD8DDE8);
        } finally {
            if (button.clip != null) {
                graphics.flush();
                graphics.disableScissor();
            }
        }
    }

    /**
     * Buttons without a registered pulse draw nothing extra.
     */
    private void drawChoicePulse(GuiGraphics graphics, RuntimeButton button) {
        ChoicePulseTarget target = choiceButtonPulses.get(button);
        if (target == null) {
            return;
        }
        double strength = choicePulsePlayback.strength(target.index, target.pulse, System.nanoTime());
        DialogueChoicePulseRenderer.draw(
                graphics,
                button.x,
                button.y,
                button.w,
                button.h,
                target.pulse.rgb(),
                strength,
                target.pulse.intensity());
    }

    /**
     * Pairs the page window with its control rects; none() has neither and is never visible.
     */
    @Environment(EnvType.CLIENT)
    private record DialoguePagerState(DialoguePageWindow window, DialoguePagerGeometry geometry) {
        static DialoguePagerState none() {
            return new DialoguePagerState(null, null);
        }

        boolean visible() {
            return window != null
                    && geometry != null
                    && window.pageCount() > 1;
        }
    }

    /**
     * Labels read like "< 2/3" and "2/3 >". An end with no page in its direction is drawn disabled
     * but still shown.
     */
    private void drawDialoguePager(GuiGraphics graphics, int mouseX, int mouseY) {
        DialoguePagerState state = dialoguePagerState;
        if (!state.visible()) {
            return;
        }
        String pageLabel = (state.window.pageIndex() + 1) + "/" + state.window.pageCount();
        drawDialoguePageButton(graphics,
                state.geometry.previous,
                "< " + pageLabel,
                state.geometry,
                state.window.hasPrevious(),
                mouseX,
                mouseY);
        drawDialoguePageButton(graphics,
                state.geometry.next,
                pageLabel + " >",
                state.geometry,
                state.window.hasNext(),
                mouseX,
                mouseY);
    }

    /**
     * Enabled buttons use the normal button drawing. Disabled ones draw a disabled choice skin, or
     * a vanilla control when the skin declines or vanilla buttons are set, with a grey label.
     */
    private void drawDialoguePageButton(GuiGraphics graphics, RuntimeRect rect, String label, DialoguePagerGeometry geometry, boolean enabled, int mouseX, int mouseY) {
        RuntimeButton button = new RuntimeButton(rect.x, rect.y, rect.w, rect.h, label, geometry.style, geometry.vanilla && enabled, null);
        if (enabled) {
            drawRuntimeButton(graphics, button, mouseX, mouseY);
            return;
        }
        RuntimeStyle style = geometry.style == null ? RuntimeStyle.choiceDefault() : geometry.style;
        if (geometry.vanilla
                || !DrmUiSkinRenderer.drawChoiceButton(
                        graphics,
                        runtimeRenderProfile(),
                        rect.x,
                        rect.y,
                        rect.w,
                        rect.h,
                        false,
                        false,
                        1.0F)) {
            DrmUiSkinRenderer.drawVanillaControl(graphics, rect.x, rect.y, rect.w, rect.h, false, false);
        }
        drawRuntimeButtonLabel(graphics, button, style, 0xFF6F7A89);
    }

    /**
     * Uses the geometry from the last frame. Turning a page also reveals all text, since earlier
     * pages would otherwise still be typing.
     */
    private boolean clickDialoguePager(double mouseX, double mouseY) {
        DialoguePagerState state = dialoguePagerState;
        if (!state.visible()) {
            return false;
        }
        if (state.window.hasPrevious()
                && inside(mouseX, mouseY,
                state.geometry.previous.x,
                state.geometry.previous.y,
                state.geometry.previous.w,
                state.geometry.previous.h)) {
            dialoguePage = state.window.pageIndex() - 1;
            revealAllText = true;
            return true;
        }
        if (state.window.hasNext()
                && inside(mouseX, mouseY,
                state.geometry.next.x,
                state.geometry.next.y,
                state.geometry.next.w,
                state.geometry.next.h)) {
            dialoguePage = state.window.pageIndex() + 1;
            revealAllText = true;
            return true;
        }
        return false;
    }

    /**
     * A throwaway vanilla button is drawn with the pointer moved far off screen when not hovered,
     * so its hover look follows runtimeButtonHovered, which respects the clip, instead of its own
     * check.
     */
    private void drawVanillaRuntimeButton(GuiGraphics graphics, RuntimeButton button, int mouseX, int mouseY) {
        RuntimeVanillaButton vanilla = new RuntimeVanillaButton(button.x, button.y, button.w, button.h, "", ignored -> {
        });
        boolean hovered = runtimeButtonHovered(button, mouseX, mouseY);
        vanilla.render(graphics, hovered ? mouseX : -100000, hovered ? mouseY : -100000, 0.0f);
        drawChoicePulse(graphics, button);
        drawRuntimeButtonLabel(graphics, button, RuntimeStyle.choiceDefault(), 0xFFFFFFFF);
    }

    /**
     * The label is scissored to the button rect so long text cannot spill out.
     */
    private void drawRuntimeButtonLabel(GuiGraphics graphics, RuntimeButton button, RuntimeStyle style, int color) {
        GuiPoseScissor.push(graphics, button.x, button.y, button.w, button.h);
        try {
            drawRuntimeButtonLabelContent(graphics, button, style, color);
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    private void drawRuntimeButtonLabelContent(GuiGraphics graphics, RuntimeButton button, RuntimeStyle style, int color) {
        DialogueChoiceTextRenderer.draw(
                graphics,
                font,
                button.label,
                button.x,
                button.y,
                button.w,
                button.h,
                button.textSize,
                style.align,
                color);
    }

    /**
     * A clipped button counts as hovered only where it is visible inside its clip.
     */
    private boolean runtimeButtonHovered(RuntimeButton button, int mouseX, int mouseY) {
        if (!inside(mouseX, mouseY, button.x, button.y, button.w, button.h)) {
            return false;
        }
        return button.clip == null || inside(mouseX, mouseY, button.clip.x, button.clip.y, button.clip.w, button.clip.h);
    }

    private int labelHeight(int lines, int lineHeight, int lineGap) {
        return Math.max(1, lines) * lineHeight + Math.max(0, lines - 1) * lineGap;
    }

    /**
     * Scales the 16 px item icon to the requested size around the centre: size 48 gives scale 3
     * with the corner 24 px up and left. If scaled drawing throws, the pose is popped and a plain
     * 16 px icon is tried. Counts above 1 are drawn at the bottom right.
     */
    private void drawScaledItem(GuiGraphics graphics, ItemStack stack, int count, int centerX, int centerY, int size) {
        int safeSize = clamp(size, 8, 256);
        float scale = safeSize / 16.0f;
        boolean pushed = false;
        try {
            graphics.pose().pushPose();
            pushed = true;
            graphics.pose().translate(centerX - safeSize / 2.0, centerY - safeSize / 2.0, 0.0);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.renderItem(stack, 0, 0);
        } catch (RuntimeException ignored) {
            // Fall back to a plain 16px item if scaled rendering fails.
            if (pushed) {
                try {
                    graphics.pose().popPose();
                } catch (RuntimeException ignoredAgain) {
                    // Best-effort transform recovery.
                }
                pushed = false;
            }
            try {
                graphics.renderItem(stack, centerX - 8, centerY - 8);
            } catch (RuntimeException ignoredAgain) {
                // Item rendering failures must not crash the dialogue.
            }
        } finally {
            if (pushed) {
                graphics.pose().popPose();
            }
        }
        if (count > 1) {
            String text = String.valueOf(count);
            int tx = centerX + safeSize / 2 - font.width(text);
            int ty = centerY + safeSize / 2 - 9;
            graphics.drawString(font, text, tx, ty, 0xFFFFFFFF, true);
        }
    }

    private String choiceLabel(JsonObject choice, int index) {
        String label = DialogueDocument.string(choice, "label", "");
        if (DialogueDocument.bool(choice, "labelTranslationKey", false) || looksLikeTranslationKey(label)) {
            label = translateKey(label);
        }
        label = applyDynamicText(label);
        return label.isBlank()
                ? dialogueRuntimeText("choice", "Choice") + " " + (index + 1)
                : label;
    }

    /**
     * One label per array entry, object or not, so label indices line up with choice indices. An
     * empty array gives a single Close label.
     */
    private List<String> choiceLabels(JsonArray choices) {
        if (choices == null || choices.size() == 0) {
            return List.of(dialogueRuntimeText("close", "Close"));
        }
        List<String> labels = new ArrayList<>(choices.size());
        for (int i = 0; i < choices.size(); i++) {
            JsonElement element = choices.get(i);
            labels.add(element != null && element.isJsonObject()
                    ? choiceLabel(element.getAsJsonObject(), i)
                    : dialogueRuntimeText("choice", "Choice") + " " + (i + 1));
        }
        return labels;
    }

    private String nodeText(JsonObject node) {
        String text = DialogueDocument.string(node, "text", "");
        if (DialogueDocument.bool(node, "textTranslationKey", false) || looksLikeTranslationKey(text)) {
            text = translateKey(text);
        }
        return applyDynamicText(text);
    }

    /**
     * speakerMode npc shows the NPC's name when one is found; otherwise the node title is used.
     */
    private String nodeTitle(JsonObject node) {
        if ("npc".equalsIgnoreCase(DialogueDocument.string(node, "speakerMode", ""))) {
            String npcName = currentNpcName();
            if (!npcName.isBlank()) {
                return applyDynamicText(npcName);
            }
        }
        String title = DialogueDocument.string(node, "title", "");
        if (DialogueDocument.bool(node, "titleTranslationKey", false) || looksLikeTranslationKey(title)) {
            title = translateKey(title);
        }
        return applyDynamicText(title);
    }

    /**
     * The text source npc_name shows the NPC's name; other sources translate the text when flagged
     * or when it looks like a key.
     */
    private String textBoxText(RuntimeElement element) {
        if (GuiTextSource.fromId(DialogueDocument.string(element.source, "textSource", "literal")) == GuiTextSource.NPC_NAME) {
            return currentNpcName();
        }
        return DochiGameEditorText.translateIfKey(
                element.text,
                DialogueDocument.bool(element.source, "textTranslationKey", looksLikeTranslationKey(element.text)));
    }

    /**
     * Display name first, then scoreboard name, then custom name; empty when the NPC is not in the
     * level.
     */
    private String currentNpcName() {
        LivingEntity entity = runtimeEntity("npc", "");
        if (entity == null) {
            return "";
        }
        String displayName = entity.getName().getString();
        if (!displayName.isBlank()) {
            return displayName;
        }
        String scoreboardName = entity.getScoreboardName();
        if (!scoreboardName.isBlank()) {
            return scoreboardName;
        }
        return componentString(entity.getCustomName());
    }

    private String applyDynamicText(String text) {
        String value = text == null ? "" : text;
        if (value.indexOf("@playername") < 0) {
            return value;
        }
        String playerName = currentPlayerName();
        return playerName.isBlank() ? value : value.replace("@playername", playerName);
    }

    /**
     * Profile name, then scoreboard name, then user name, then display name; empty when there is
     * no player.
     */
    private String currentPlayerName() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return "";
        }
        LocalPlayer player = minecraft.player;
        String profileName = player.getGameProfile().getName();
        if (!profileName.isBlank()) {
            return profileName;
        }
        String scoreboardName = player.getScoreboardName();
        if (!scoreboardName.isBlank()) {
            return scoreboardName;
        }
        String userName = minecraft.getUser().getName();
        if (!userName.isBlank()) {
            return userName;
        }
        return player.getName().getString();
    }

    /**
     * Needs a dot, no spaces and only lowercase letters, digits and _ . : -, and not only digits
     * and punctuation. Example: npc.greeting.hello passes, 1.5 and Hello there. do not.
     */
    private static boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        return !clean.isBlank()
                && clean.indexOf('.') >= 0
                && clean.indexOf(' ') < 0
                && !clean.matches("[0-9._-]+")
                && clean.matches("[a-z0-9_.:-]+");
    }

    /**
     * A missing translation gives the key itself, which is also the fallback for a blank result.
     */
    private static String translateKey(String key) {
        String clean = key == null ? "" : key.trim();
        if (clean.isBlank()) {
            return "";
        }
        String translated = Component.translatable(clean).getString();
        return translated == null || translated.isBlank() ? clean : translated;
    }

    /**
     * Keys live under dochi_rpg_maker.runtime.dialogue.
     */
    private static String dialogueRuntimeText(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.runtime.dialogue." + key, fallback);
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof Component value) {
            return value.getString();
        }
        return String.valueOf(component);
    }

    /**
     * One to five rings drawn outward from the border, outer rings first. Ring count is the glow
     * rounded up to twentieths; ring i has alpha 10 + glow/3 - 3i, kept in 8..70. Example: glow 20
     * gives one ring with alpha 13; glow 100 gives five rings from 28 outside to 40 inside.
     */
    private void drawGlow(GuiGraphics graphics, RuntimeRect rect, RuntimeStyle style) {
        if (style == null || style.borderNone || style.glow <= 0 || rect.w < 8 || rect.h < 8) {
            return;
        }
        int rgb = parseHexColor(style.borderColor, 0x9DC5FF);
        int steps = clamp((style.glow + 19) / 20, 1, 5);
        for (int i = steps; i >= 1; i--) {
            int alpha = clamp(10 + style.glow / 3 - i * 3, 8, 70);
            graphics.renderOutline(rect.x - i, rect.y - i, rect.w + i * 2, rect.h + i * 2, (alpha << 24) | rgb);
        }
    }

    private void drawLabelViewport(GuiGraphics graphics, Object key, String text, int x, int y, int width, int height, int color, boolean shadow) {
        labelViewports.draw(graphics, font, key, text, x, y, width, height, color, shadow, false, runtimeRenderProfile());
    }

    /**
     * The layout's profile adjusted to the current stage scale.
     */
    private UiRenderProfile runtimeRenderProfile() {
        return runtimeGui.renderProfile.atScale(runtimeFrame().scale);
    }

    /**
     * Fits the authored stage size into the current screen. It is recomputed on each call, so a
     * resize takes effect on the next frame.
     */
    private RuntimeFrame runtimeFrame() {
        GuiStageViewportPolicy.Fit fit = GuiStageViewportPolicy.fitInside(
                0,
                0,
                width,
                height,
                runtimeGui.stageWidth,
                runtimeGui.stageHeight,
                runtimeGui.backgroundFrameNone,
                1.0,
                6.0);
        return new RuntimeFrame(fit.x(), fit.y(), fit.width(), fit.height(), fit.scale());
    }

    /**
     * Two 42x20 buttons 6 px apart, right-aligned 18 px inside the panel, with bottoms on the body
     * bottom. Example: a panel at 25, 430 wide, puts them at x 347 and 395.
     */
    private DialoguePagerGeometry fallbackPagerGeometry(int panelLeft, int bodyBottom, int panelWidth) {
        int buttonWidth = 42;
        int buttonHeight = 20;
        int gap = 6;
        int x = panelLeft + panelWidth - 18 - buttonWidth * 2 - gap;
        int y = bodyBottom - buttonHeight;
        return new DialoguePagerGeometry(
                new RuntimeRect(x, y, buttonWidth, buttonHeight),
                new RuntimeRect(x + buttonWidth + gap, y, buttonWidth, buttonHeight),
                RuntimeStyle.choiceDefault(),
                false);
    }

    /**
     * A pager element splits its rect into two buttons around a scaled gap. Otherwise the dialog's
     * settings give scaled button sizes. Non-negative nav positions are stage coordinates;
     * negative ones right-align the buttons inside the dialog and centre them vertically. The
     * result is kept on screen.
     */
    private DialoguePagerGeometry dialoguePagerGeometry(RuntimeElement dialog, RuntimeFrame frame, RuntimeRect dialogRect) {
        RuntimeElement pager = runtimeGui.firstElement("pager");
        if (pager != null) {
            RuntimeRect pagerRect = screenRect(pager, frame);
            int gap = Math.max(2, (int) Math.round(pager.dialogPageButtonGap * frame.scale));
            int buttonWidth = Math.max(18, (pagerRect.w - gap) / 2);
            int buttonHeight = Math.max(16, pagerRect.h);
            return new DialoguePagerGeometry(
                    new RuntimeRect(pagerRect.x, pagerRect.y, buttonWidth, buttonHeight),
                    new RuntimeRect(pagerRect.x + buttonWidth + gap, pagerRect.y, buttonWidth, buttonHeight),
                    pager.choiceButtonStyle(),
                    pager.vanillaButton);
        }

        int buttonWidth = Math.max(18, (int) Math.round(dialog.dialogPageButtonWidth * frame.scale));
        int buttonHeight = Math.max(16, (int) Math.round(dialog.dialogPageButtonHeight * frame.scale));
        int gap = Math.max(2, (int) Math.round(dialog.dialogPageButtonGap * frame.scale));
        int totalWidth = buttonWidth * 2 + gap;
        int autoPadding = Math.max(6, dialog.scaledPadding(frame));
        int x = dialog.dialogPageNavX >= 0
                ? frame.x + (int) Math.round(dialog.dialogPageNavX * frame.scale)
                : dialogRect.x + dialogRect.w - autoPadding - totalWidth;
        int y = dialog.dialogPageNavY >= 0
                ? frame.y + (int) Math.round(dialog.dialogPageNavY * frame.scale)
                : dialogRect.y + Math.max(0, (dialogRect.h - buttonHeight) / 2);
        x = clamp(x, 0, Math.max(0, width - totalWidth));
        y = clamp(y, 0, Math.max(0, height - buttonHeight));
        return new DialoguePagerGeometry(
                new RuntimeRect(x, y, buttonWidth, buttonHeight),
                new RuntimeRect(x + buttonWidth + gap, y, buttonWidth, buttonHeight),
                dialog.choiceButtonStyle(),
                dialog.vanillaButton);
    }

    /**
     * Stage coordinates times the frame scale plus the frame origin. Example: x 100 at scale 1.5
     * in a frame at 40 gives 190. Sizes are at least 1.
     */
    private RuntimeRect screenRect(RuntimeElement element, RuntimeFrame frame) {
        return new RuntimeRect(
                frame.x + (int) Math.round(element.x * frame.scale),
                frame.y + (int) Math.round(element.y * frame.scale),
                Math.max(1, (int) Math.round(element.w * frame.scale)),
                Math.max(1, (int) Math.round(element.h * frame.scale)));
    }

    /**
     * Resolved from the node and the first choice element's source; both layouts use it.
     */
    private int choiceTextSize() {
        RuntimeElement element = runtimeGui.firstElement("choice");
        return DialogueChoiceTextSize.resolve(currentNode(), element == null ? null : element.source);
    }

    /**
     * The rect is kept on screen and at least 42 px wide. Margins are scaled and capped so 28 px
     * stay for buttons. The viewport can grow only up to elements above or below that overlap it
     * horizontally. A second pass with a 10 px gutter runs when content overflows. Button rects
     * are placed inside the clip and shifted by the clamped scroll.
     */
    private ChoiceLayout choiceLayout(RuntimeElement element, RuntimeFrame frame, List<String> labels, int scroll) {
        if (labels == null || labels.isEmpty()) {
            labels = List.of("");
        }
        RuntimeRect authored = screenRect(element, frame);
        // Example: an element at x 500 on a 520 px wide screen moves to 478 and ends up 42 px
        // wide.
        int x = clamp(authored.x, 0, Math.max(0, width - 42));
        int width = Math.max(42, Math.min(authored.w, this.width - x));
        int left = clamp((int) Math.round(element.choiceMarginLeft * frame.scale), 2, Math.max(2, (width - 28) / 2));
        int right = clamp((int) Math.round(element.choiceMarginRight * frame.scale), 2, Math.max(2, width - left - 28));
        int top = Math.max(2, (int) Math.round(element.choiceMarginTop * frame.scale));
        int bottom = Math.max(2, (int) Math.round(element.choiceMarginBottom * frame.scale));
        // Limit the viewport so it does not grow over other elements above or below it.
        int topLimit = 0;
        int bottomLimit = height;
        for (RuntimeElement other : runtimeGui.elements) {
            if (other == element || "pager".equals(other.type) || !shouldRenderRuntimeElement(other)) {
                continue;
            }
            RuntimeRect occupied = screenRect(other, frame);
            // Only elements that share some horizontal span limit the viewport.
            if (occupied.x >= x + width || occupied.x + occupied.w <= x) {
                continue;
            }
            if (occupied.y + occupied.h <= authored.y) {
                topLimit = Math.max(topLimit, occupied.y + occupied.h + 2);
            }
            if (occupied.y >= authored.y + authored.h) {
                bottomLimit = Math.min(bottomLimit, occupied.y - 2);
            }
        }
        // The upper limit never lies below the authored top, and the lower limit stays below the
        // upper one, so the viewport can always cover the authored start.
        topLimit = Math.min(topLimit, Math.max(0, authored.y));
        bottomLimit = Math.max(topLimit + 1, bottomLimit);
        DialogueChoiceFlowLayout.Layout flow = null;
        DialogueChoiceFlowLayout.Viewport viewport = null;
        int gutter = 0;
        // The narrower second pass can wrap labels onto more lines, so its height is the one used.
        for (int pass = 0; pass < 2; pass++) {
            flow = DialogueChoiceFlowLayout.layout(labels,
                    width - gutter,
                    top,
                    right,
                    bottom,
                    left,
                    Math.max(0, (int) Math.round(element.choiceGapX * frame.scale)),
                    Math.max(0, (int) Math.round(element.choiceGapY * frame.scale)),
                    Math.max(25, (int) Math.round(element.choiceWidth * frame.scale)),
                    Math.max(0, (int) Math.round(element.choiceHeight * frame.scale)),
                    element.choiceColumns,
                    element.choiceRows,
                    element.choiceHorizontal(),
                    element.choiceAutoWidth(),
                    choiceTextSize(),
                    font::width);
            viewport = DialogueChoiceFlowLayout.viewport(authored.y, authored.h, flow.contentHeight(), topLimit, bottomLimit);
            if (flow.contentHeight() <= viewport.height()) {
                break;
            }
            gutter = 10;
        }
        RuntimeRect outer = new RuntimeRect(x, viewport.y(), width, viewport.height());
        // Small viewports shrink the margins so the clip keeps at least 1 px.
        int clipTop = Math.min(top, Math.max(0, (outer.h - 1) / 2));
        int clipBottom = Math.min(bottom, Math.max(0, outer.h - clipTop - 1));
        RuntimeRect clip = new RuntimeRect(x + left, outer.y + clipTop, Math.max(1, width - left - right - gutter), Math.max(1, outer.h - clipTop - clipBottom));
        // The flow height counts the top and bottom margins, so both are taken off before
        // comparing with the clip. Example: 200 - 12 - 18 - 100 = 70.
        int maxScroll = Math.max(0, flow.contentHeight() - top - bottom - clip.h);
        int boundedScroll = clamp(scroll, 0, maxScroll);
        List<RuntimeRect> rects = new ArrayList<>();
        for (DialogueChoiceFlowLayout.Rect rect : flow.buttons()) {
            // Flow rects already include the top margin, so it is removed when placing them at the
            // clip top.
            rects.add(new RuntimeRect(x + rect.x(), clip.y + rect.y() - top - boundedScroll, rect.w(), rect.h()));
        }
        return new ChoiceLayout(rects, maxScroll, outer, clip);
    }

    private static boolean intersects(RuntimeRect left, RuntimeRect right) {
        return left != null
                && right != null
                && left.x < right.x + right.w
                && left.x + left.w > right.x
                && left.y < right.y + right.h
                && left.y + left.h > right.y;
    }

    /**
     * Null when the rects do not overlap; otherwise the shared area.
     */
    private static RuntimeRect intersection(RuntimeRect left, RuntimeRect right) {
        if (!intersects(left, right)) {
            return null;
        }
        int x = Math.max(left.x, right.x);
        int y = Math.max(left.y, right.y);
        int rightEdge = Math.min(left.x + left.w, right.x + right.w);
        int bottomEdge = Math.min(left.y + left.h, right.y + right.h);
        return new RuntimeRect(x, y, Math.max(1, rightEdge - x), Math.max(1, bottomEdge - y));
    }

    /**
     * A node name missing from the document falls back to a default node rather than failing.
     */
    private JsonObject currentNode() {
        JsonElement element = document.nodes().get(currentNodeName);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return DialogueDocument.defaultNode("general", "default_set");
    }

    /**
     * Order: the document's current node unless it is a start node; a start node's first goto
     * target; the first goto target of any start node; the first general node; and finally the
     * stored current name or start.
     */
    private String resolveStartTarget() {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank() && document.nodes().has(current)) {
            JsonObject node = document.nodes().get(current).getAsJsonObject();
            if (!"start".equals(DialogueDocument.string(node, "type", ""))) {
                return current;
            }
            String routed = firstRouteTarget(node);
            if (!routed.isBlank() && document.nodes().has(routed)) {
                return routed;
            }
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if (!"start".equals(DialogueDocument.string(node, "type", ""))) {
                continue;
            }
            String routed = firstRouteTarget(node);
            if (!routed.isBlank() && document.nodes().has(routed)) {
                return routed;
            }
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("general".equals(DialogueDocument.string(node, "type", ""))) {
                return name;
            }
        }
        return current.isBlank() ? "start" : current;
    }

    /**
     * The first route with no action type or with goto, whose goto, value or target key is
     * non-blank; empty when there is none.
     */
    private String firstRouteTarget(JsonObject node) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        for (JsonElement element : routes) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject route = element.getAsJsonObject();
            String actionType = firstNonBlank(
                    DialogueDocument.string(route, "actionType", ""),
                    DialogueDocument.string(route, "type", ""));
            if (!actionType.isBlank() && !"goto".equals(actionType)) {
                continue;
            }
            String target = firstNonBlank(
                    DialogueDocument.string(route, "goto", ""),
                    DialogueDocument.string(route, "value", ""),
                    DialogueDocument.string(route, "target", ""));
            if (!target.isBlank()) {
                return target;
            }
        }
        return "";
    }

    /**
     * Tries the document's dialogueDefaultGui when it has elements, then guiMakerDraft, then a
     * JSON file the settings point to. The result must have a dialog element and, when choices
     * show, a choice element; otherwise the bundled default is used, then the built-in fallback
     * panel.
     */
    private RuntimeGui loadRuntimeGui() {
        JsonObject root = document.root();
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        JsonObject direct = gui.has("elements") ? gui : null;
        if (direct == null && root.has("guiMakerDraft") && root.get("guiMakerDraft").isJsonObject()) {
            direct = root.get("guiMakerDraft").getAsJsonObject();
        }
        JsonObject source = direct == null ? loadGuiJsonFile(gui) : direct;
        RuntimeGui parsed = RuntimeGui.fromJson(source);
        if (parsed != null && parsed.hasDialogueSlots()) {
            return parsed;
        }
        RuntimeGui bundled = RuntimeGui.fromJson(loadBundledDialogueGui());
        return bundled == null ? RuntimeGui.fallback() : bundled;
    }

    /**
     * The path comes from the first non-blank of guiJsonPath, guiOffset, sub-path joined with file
     * name, and file name. The first candidate that is a regular file, parses and has elements
     * wins; unreadable ones are skipped.
     */
    private JsonObject loadGuiJsonFile(JsonObject gui) {
        if (gui == null) {
            return null;
        }
        String raw = firstNonBlank(
                DialogueDocument.string(gui, "guiJsonPath", ""),
                DialogueDocument.string(gui, "guiOffset", ""),
                joinPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")),
                DialogueDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null && parsed.has("elements")) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Unreadable candidates are skipped.
            }
        }
        return null;
    }

    /**
     * Candidates in order: the path as an absolute path, the editor GUI folder with the path as
     * given, the default dialogue GUI when a sample name is asked for, the editor folder with
     * known prefixes stripped, and the dc_gui folder under the game directory. .json is appended
     * when missing.
     */
    private List<Path> guiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<>();
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), clean);
        if ("sample_gui.json".equalsIgnoreCase(stripped) || "default_sample_gui.json".equalsIgnoreCase(stripped)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), "default_dialogue_gui.json");
        }
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), stripped);
        }
        DochiSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    /**
     * The first bundled name found is read as UTF-8 and kept only when it has elements; any
     * failure gives null. The stream is closed by the try block.
     */
    private JsonObject loadBundledDialogueGui() {
        try (InputStream stream = bundledGuiStream("default_dialogue_gui.json", "default_sample_gui.json", "sample_gui.json")) {
            if (stream == null) {
                return null;
            }
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject parsed = GSON.fromJson(json, JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Looks up each name under dce_core_defaults/gui/ in order and returns the first stream that
     * exists; the caller closes it.
     */
    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = DialogueRuntimeScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("dce_core_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    /**
     * Where the stage sits on screen and the scale from stage to screen pixels.
     */
    @Environment(EnvType.CLIENT)
    private record RuntimeFrame(int x, int y, int w, int h, double scale) {
    }

    /**
     * Screen-space rectangle in pixels.
     */
    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    /**
     * viewport is the outer area that draws the choice panel and takes wheel turns; clip is the
     * inner area that holds and cuts the buttons.
     */
    @Environment(EnvType.CLIENT)
    private record ChoiceLayout(List<RuntimeRect> rects, int maxScroll, RuntimeRect viewport, RuntimeRect clip) {
    }

    @Environment(EnvType.CLIENT)
    private record DialoguePagerGeometry(RuntimeRect previous, RuntimeRect next, RuntimeStyle style, boolean vanilla) {
        /**
         * Left edge of the two controls, used to narrow text that would run under them.
         */
        int left() {
            return Math.min(previous.x, next.x);
        }

        /**
         * True when the controls' vertical span overlaps the text rows between top and bottom.
         */
        boolean overlapsTextRows(int top, int bottom) {
            int controlTop = Math.min(previous.y, next.y);
            int controlBottom = Math.max(previous.y + previous.h, next.y + next.h);
            return controlBottom > top && controlTop < bottom;
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeButton(int x, int y, int w, int h, String label, RuntimeStyle style, boolean vanilla, RuntimeRect clip, int textSize) {
        /**
         * Page buttons and other unclipped records use text size 9.
         */
        RuntimeButton(int x, int y, int w, int h, String label, RuntimeStyle style, boolean vanilla, RuntimeRect clip) {
            this(x, y, w, h, label, style, vanilla, clip, 9);
        }
    }

    /**
     * Parsed layout; custom is false only for the fallback, which switches every path to the fixed
     * panel.
     */
    @Environment(EnvType.CLIENT)
    private static final class RuntimeGui {
        final boolean custom;
        final UiRenderProfile renderProfile;
        final UiRenderStyle renderStyle;
        final int stageWidth;
        final int stageHeight;
        final String backgroundColor;
        final boolean backgroundColorNone;
        final boolean backgroundFrameNone;
        final int backgroundColorOpacity;
        final String backgroundOverlayColor;
        final boolean backgroundOverlayColorNone;
        final int backgroundOverlayOpacity;
        final String backgroundImage;
        final String backgroundImageFit;
        final RuntimeImageCrop backgroundCrop;
        final List<RuntimeElement> elements;

        RuntimeGui(boolean custom, UiRenderProfile renderProfile, int stageWidth, int stageHeight, String backgroundColor, boolean backgroundColorNone,
                   boolean backgroundFrameNone, int backgroundColorOpacity, String backgroundOverlayColor, boolean backgroundOverlayColorNone,
                   int backgroundOverlayOpacity, String backgroundImage, String backgroundImageFit, RuntimeImageCrop backgroundCrop, List<RuntimeElement> elements) {
            this.custom = custom;
            this.renderProfile = renderProfile == null ? UiRenderProfile.drawing() : renderProfile;
            this.renderStyle = this.renderProfile.style();
            this.stageWidth = stageWidth;
            this.stageHeight = stageHeight;
            this.backgroundColor = backgroundColor;
            this.backgroundColorNone = backgroundColorNone;
            this.backgroundFrameNone = backgroundFrameNone;
            this.backgroundColorOpacity = backgroundColorOpacity;
            this.backgroundOverlayColor = backgroundOverlayColor;
            this.backgroundOverlayColorNone = backgroundOverlayColorNone;
            this.backgroundOverlayOpacity = backgroundOverlayOpacity;
            this.backgroundImage = backgroundImage;
            this.backgroundImageFit = normalizeImageFit(backgroundImageFit);
            this.backgroundCrop = backgroundCrop == null ? RuntimeImageCrop.none() : backgroundCrop;
            this.elements = elements == null ? List.of() : elements;
        }

        RuntimeElement firstElement(String type) {
            for (RuntimeElement element : elements) {
                if (type.equals(element.type)) {
                    return element;
                }
            }
            return null;
        }

        /**
         * A usable layout has a dialog element, plus a choice element when choices are shown.
         */
        boolean hasDialogueSlots() {
            return firstElement("dialog") != null && (!showsChoices() || firstElement("choice") != null);
        }

        /**
         * Choices show unless the first dialog element turns them off; with no dialog element they
         * show.
         */
        boolean showsChoices() {
            RuntimeElement dialog = firstElement("dialog");
            return dialog == null || DialogueDocument.bool(dialog.source, "showChoices", true);
        }

        /**
         * The fixed panel used when no layout can be loaded.
         */
        static RuntimeGui fallback() {
            return new RuntimeGui(false, UiRenderProfile.drawing(), 800, 450, "#111820", true, false, 100, "#111820", true, 0, "", "stretch", RuntimeImageCrop.none(), List.of());
        }

        /**
         * Stage size is clamped to 320..1600 by 240..1200. Elements are numbered from 1 for
         * default ids and z order. No elements array, or no usable element, gives null so the
         * caller falls back.
         */
        static RuntimeGui fromJson(JsonObject root) {
            if (root == null || !root.has("elements") || !root.get("elements").isJsonArray()) {
                return null;
            }
            Set<String> vanillaButtons = buttonPolicyKeys(root);
            JsonObject stage = DialogueDocument.object(root, "stage");
            int stageWidth = clamp(DialogueDocument.intValue(stage, "width", 800), 320, 1600);
            int stageHeight = clamp(DialogueDocument.intValue(stage, "height", 450), 240, 1200);
            String bg = DialogueDocument.string(stage, "backgroundColor", "#111820");
            boolean bgNone = DialogueDocument.bool(stage, "backgroundColorNone", bg.isBlank());
            boolean bgFrameNone = DialogueDocument.bool(stage, "backgroundFrameNone", true);
            int bgOpacity = clamp(DialogueDocument.intValue(stage, "backgroundColorOpacity", 100), 0, 100);
            String overlay = DialogueDocument.string(stage, "backgroundOverlayColor", "#111820");
            boolean overlayNone = DialogueDocument.bool(stage, "backgroundOverlayColorNone", overlay.isBlank());
            int overlayOpacity = clamp(DialogueDocument.intValue(stage, "backgroundOverlayOpacity", 0), 0, 100);
            String image = firstNonBlank(
                    DialogueDocument.string(stage, "backgroundImage", ""),
                    DialogueDocument.string(stage, "backgroundImagePath", ""));
            String imageFit = normalizeImageFit(DialogueDocument.string(stage, "backgroundImageFit", "stretch"));
            RuntimeImageCrop backgroundCrop = RuntimeImageCrop.from(DialogueDocument.object(stage, "backgroundImageCrop"));
            RuntimeStyle defaultStyle = RuntimeStyle.fromDefault(DialogueDocument.object(root, "defaultUiStyle"));
            List<RuntimeElement> elements = new ArrayList<>();
            JsonArray array = DialogueDocument.array(root, "elements");
            int index = 0;
            for (JsonElement item : array) {
                if (item == null || !item.isJsonObject()) {
                    continue;
                }
                RuntimeElement element = RuntimeElement.fromJson(item.getAsJsonObject(), defaultStyle, vanillaButtons, ++index);
                if (element != null) {
                    elements.add(element);
                }
            }
            return elements.isEmpty() ? null : new RuntimeGui(true, UiRenderProfile.from(root), stageWidth, stageHeight, bg, bgNone, bgFrameNone, bgOpacity, overlay, overlayNone, overlayOpacity, image, imageFit, backgroundCrop, elements);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeElement {
        final String id;
        final String type;
        final int x;
        final int y;
        final int w;
        final int h;
        final int z;
        final int padding;
        final String text;
        final String image;
        final String imageFit;
        final String dialogImage;
        final String choiceBtnImage;
        final RuntimeImageCrop imageCrop;
        final RuntimeImageCrop choiceBtnImageCrop;
        final RuntimeStyle style;
        final RuntimeStyle choiceStyle;
        final int choiceStartX;
        final int choiceStartY;
        final int choiceGapX;
        final int choiceGapY;
        final int choiceMarginTop;
        final int choiceMarginRight;
        final int choiceMarginBottom;
        final int choiceMarginLeft;
        final int choiceWidth;
        final int choiceHeight;
        final int choiceColumns;
        final int choiceRows;
        final String choiceFlow;
        final boolean choiceHideUntilTypingComplete;
        final String entityTargetType;
        final String entityTargetId;
        final String geckoAnimation;
        final boolean entityFollowCursor;
        final String renderScope;
        final String itemId;
        final int itemCount;
        final int itemSize;
        final String dialogTextAnim;
        final int dialogTypingSpeed;
        final int dialogPageNavX;
        final int dialogPageNavY;
        final int dialogPageButtonWidth;
        final int dialogPageButtonHeight;
        final int dialogPageButtonGap;
        final boolean vanillaButton;
        final JsonObject source;

        RuntimeElement(String id, String type, int x, int y, int w, int h, int z, int padding, String text, String image, String imageFit, String dialogImage, String choiceBtnImage,
                       RuntimeImageCrop imageCrop, RuntimeImageCrop choiceBtnImageCrop, RuntimeStyle style, RuntimeStyle choiceStyle, int choiceStartX, int choiceStartY, int choiceGapX, int choiceGapY,
                       int choiceMarginTop, int choiceMarginRight, int choiceMarginBottom, int choiceMarginLeft,
                       int choiceWidth, int choiceHeight, int choiceColumns, int choiceRows, String choiceFlow, boolean choiceHideUntilTypingComplete,
                       String entityTargetType, String entityTargetId, String geckoAnimation, boolean entityFollowCursor, String renderScope, String itemId, int itemCount, int itemSize,
                       String dialogTextAnim, int dialogTypingSpeed, int dialogPageNavX, int dialogPageNavY,
                       int dialogPageButtonWidth, int dialogPageButtonHeight, int dialogPageButtonGap,
                       boolean vanillaButton, JsonObject source) {
            this.id = id;
            this.type = type;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.z = z;
            this.padding = padding;
            this.text = text;
            this.image = image;
            this.imageFit = normalizeImageFit(imageFit);
            this.dialogImage = dialogImage;
            this.choiceBtnImage = choiceBtnImage;
            this.imageCrop = imageCrop == null ? RuntimeImageCrop.none() : imageCrop;
            this.choiceBtnImageCrop = choiceBtnImageCrop == null ? RuntimeImageCrop.none() : choiceBtnImageCrop;
            this.style = style;
            this.choiceStyle = choiceStyle;
            this.choiceStartX = choiceStartX;
            this.choiceStartY = choiceStartY;
            this.choiceGapX = choiceGapX;
            this.choiceGapY = choiceGapY;
            this.choiceMarginTop = choiceMarginTop;
            this.choiceMarginRight = choiceMarginRight;
            this.choiceMarginBottom = choiceMarginBottom;
            this.choiceMarginLeft = choiceMarginLeft;
            this.choiceWidth = choiceWidth;
            this.choiceHeight = choiceHeight;
            this.choiceColumns = choiceColumns;
            this.choiceRows = choiceRows;
            this.choiceFlow = normalizeChoiceFlow(choiceFlow);
            this.choiceHideUntilTypingComplete = choiceHideUntilTypingComplete;
            this.entityTargetType = entityTargetType;
            this.entityTargetId = entityTargetId;
            this.geckoAnimation = firstNonBlank(geckoAnimation, "idle");
            this.entityFollowCursor = entityFollowCursor;
            this.renderScope = normalizeRenderScope(renderScope);
            this.itemId = itemId;
            this.itemCount = itemCount;
            this.itemSize = itemSize;
            this.dialogTextAnim = dialogTextAnim;
            this.dialogTypingSpeed = dialogTypingSpeed;
            this.dialogPageNavX = dialogPageNavX;
            this.dialogPageNavY = dialogPageNavY;
            this.dialogPageButtonWidth = dialogPageButtonWidth;
            this.dialogPageButtonHeight = dialogPageButtonHeight;
            this.dialogPageButtonGap = dialogPageButtonGap;
            this.vanillaButton = vanillaButton;
            this.source = source == null ? new JsonObject() : source.deepCopy();
        }

        /**
         * Padding at the frame scale, at least 3 px.
         */
        int scaledPadding(RuntimeFrame frame) {
            return Math.max(3, (int) Math.round(padding * frame.scale));
        }

        /**
         * Dialog and choice-like elements prefer their own image and fall back to the general one.
         */
        String primaryImage() {
            return switch (type) {
                case "dialog" -> firstNonBlank(dialogImage, image);
                case "choice", "pager" -> firstNonBlank(choiceBtnImage, image);
                default -> image;
            };
        }

        /**
         * Choice-like elements use their button crop only when it is enabled.
         */
        RuntimeImageCrop primaryImageCrop() {
            return switch (type) {
                case "choice", "pager" -> choiceBtnImageCrop.enabled ? choiceBtnImageCrop : imageCrop;
                default -> imageCrop;
            };
        }

        RuntimeStyle choiceButtonStyle() {
            return choiceStyle == null ? style : choiceStyle;
        }

        boolean choiceHorizontal() {
            return "horizontal".equals(choiceFlow);
        }

        /**
         * Read from the source JSON on each call; on unless turned off.
         */
        boolean choiceAutoWidth() {
            return DialogueDocument.bool(source, "choiceAutoWidth", true);
        }

        int choiceScrollStep() {
            return Math.max(8, (choiceHorizontal() ? choiceWidth + choiceGapX : choiceHeight + choiceGapY) / 2);
        }

        /**
         * An unknown type with no registered dialogue renderer is treated as a dialog. Default
         * padding is 18 for dialog, 8 for text and 12 otherwise. The old choiceStartX and Y values
         * become the default left and top choice margins. Choice elements may have a choice height
         * of 0, other types at least 16.
         */
        static RuntimeElement fromJson(JsonObject object, RuntimeStyle defaultStyle, Set<String> vanillaButtons, int index) {
            String type = DialogueDocument.string(object, "type", "dialog").trim().toLowerCase(Locale.ROOT);
            type = normalizeRuntimeElementType(type);
            boolean builtIn = List.of("dialog", "choice", "entity", "image", "panel", "text", "item", "item_slot", "pager",
                            "bank_deposit_button", "bank_withdraw_button")
                    .contains(type);
            if (!builtIn && GuiComponentClientRegistry.runtime(type, "dialogue").isEmpty()) {
                type = "dialog";
            }
            RuntimeStyle style = RuntimeStyle.fromElement(object, defaultStyle, type);
            RuntimeStyle choiceStyle = RuntimeStyle.fromChoice(object, style);
            int padding = clamp(DialogueDocument.intValue(object, "padding", "dialog".equals(type) ? 18 : "text".equals(type) ? 8 : 12), 0, 64);
            int legacyStartX = Math.max(0, DialogueDocument.intValue(object, "choiceStartX", 12));
            int legacyStartY = Math.max(0, DialogueDocument.intValue(object, "choiceStartY", 12));
            return new RuntimeElement(
                    DialogueDocument.string(object, "id", type + "_" + index),
                    type,
                    DialogueDocument.intValue(object, "x", 0),
                    DialogueDocument.intValue(object, "y", 0),
                    Math.max(1, DialogueDocument.intValue(object, "w", 120)),
                    Math.max(1, DialogueDocument.intValue(object, "h", 60)),
                    DialogueDocument.intValue(object, "z", index),
                    padding,
                    DialogueDocument.string(object, "text", ""),
                    firstNonBlank(DialogueDocument.string(object, "image", ""), DialogueDocument.string(object, "imagePath", "")),
                    normalizeImageFit(DialogueDocument.string(object, "imageFit", "stretch")),
                    firstNonBlank(DialogueDocument.string(object, "dialogImage", ""), DialogueDocument.string(object, "dialogImagePath", "")),
                    firstNonBlank(DialogueDocument.string(object, "choiceBtnImage", ""), DialogueDocument.string(object, "choiceBtnImagePath", "")),
                    RuntimeImageCrop.from(DialogueDocument.object(object, "imageCrop")),
                    RuntimeImageCrop.from(DialogueDocument.object(object, "choiceBtnImageCrop")),
                    style,
                    choiceStyle,
                    legacyStartX,
                    legacyStartY,
                    DialogueDocument.intValue(object, "choiceGapX", 0),
                    DialogueDocument.intValue(object, "choiceGapY", 8),
                    clamp(DialogueDocument.intValue(object, "choiceMarginTop", legacyStartY), 0, 1600),
                    clamp(DialogueDocument.intValue(object, "choiceMarginRight", padding), 0, 1600),
                    clamp(DialogueDocument.intValue(object, "choiceMarginBottom", padding), 0, 1200),
                    clamp(DialogueDocument.intValue(object, "choiceMarginLeft", legacyStartX), 0, 1600),
                    Math.max(18, DialogueDocument.intValue(object, "choiceWidth", 180)),
                    Math.max("choice".equals(type) ? 0 : 16, DialogueDocument.intValue(object, "choiceHeight", "choice".equals(type) ? 0 : 24)),
                    clamp(DialogueDocument.intValue(object, "choiceColumns", 1), 1, 8),
                    clamp(DialogueDocument.intValue(object, "choiceRows", 1), 1, 8),
                    DialogueDocument.string(object, "choiceFlow", "vertical"),
                    "choice".equals(type) && DialogueDocument.bool(object, "choiceHideUntilTypingComplete", false),
                    firstNonBlank(DialogueDocument.string(object, "entityTargetType", "npc"), "npc"),
                    DialogueDocument.string(object, "entityTargetId", ""),
                    firstNonBlank(DialogueDocument.string(object, "geckoAnimation", ""), "idle"),
                    DialogueDocument.bool(object, "entityFollowCursor", true),
                    firstNonBlank(
                            DialogueDocument.string(object, "renderScope", ""),
                            DialogueDocument.string(object, "mediaScope", "")),
                    firstNonBlank(DialogueDocument.string(object, "itemId", ""), DialogueDocument.string(object, "item", "")),
                    Math.max(1, DialogueDocument.intValue(object, "itemCount", DialogueDocument.intValue(object, "count", 1))),
                    clamp(DialogueDocument.intValue(object, "itemSize", DialogueDocument.intValue(object, "itemRenderSize", 48)), 8, 256),
                    "dialog".equals(type)
                            ? normalizeRuntimeAnim(DialogueDocument.string(object, "dialogTextAnim", "typing"))
                            : "none",
                    clamp(DialogueDocument.intValue(object, "dialogTypingSpeed", 40), 1, 999),
                    DialogueDocument.intValue(object, "dialogPageNavX", -1),
                    DialogueDocument.intValue(object, "dialogPageNavY", -1),
                    clamp(DialogueDocument.intValue(object, "dialogPageBtnW", 44), 18, 240),
                    clamp(DialogueDocument.intValue(object, "dialogPageBtnH", 34), 16, 120),
                    clamp(DialogueDocument.intValue(object, "dialogPageBtnGap", 8), 0, 80),
                    buttonPolicyEnabled(vanillaButtons, DialogueDocument.string(object, "id", type + "_" + index), type),
                    object);
        }
    }

    /**
     * buttonConfig may be an object with a vanillaButtons array or the array itself. Keys
     * mentioning bank are skipped, so bank buttons never take the vanilla look.
     */
    private static Set<String> buttonPolicyKeys(JsonObject root) {
        Set<String> keys = new LinkedHashSet<>();
        JsonElement configElement = root == null ? null : root.get("buttonConfig");
        JsonArray array = null;
        if (configElement != null && configElement.isJsonObject()) {
            JsonElement keysElement = configElement.getAsJsonObject().get("vanillaButtons");
            if (keysElement != null && keysElement.isJsonArray()) {
                array = keysElement.getAsJsonArray();
            }
        } else if (configElement != null && configElement.isJsonArray()) {
            array = configElement.getAsJsonArray();
        }
        if (array == null) {
            return keys;
        }
        for (JsonElement element : array) {
            if (element == null || !element.isJsonPrimitive()) {
                continue;
            }
            String key = element.getAsString();
            if (key == null || key.isBlank() || key.toLowerCase(Locale.ROOT).contains("bank")) {
                continue;
            }
            keys.add(key.trim());
        }
        return keys;
    }

    /**
     * True when the element's trimmed id is listed and its type is not a bank type.
     */
    private static boolean buttonPolicyEnabled(Set<String> keys, String id, String type) {
        if (keys == null || id == null || id.isBlank() || type == null || type.contains("bank")) {
            return false;
        }
        return keys.contains(id.trim());
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeImageCrop(boolean enabled, int x, int y, int w, int h, int sourceW, int sourceH) {
        /**
         * A disabled crop with a 256 px source, matching the default size drawImageWithCrop
         * assumes.
         */
        static RuntimeImageCrop none() {
            return new RuntimeImageCrop(false, 0, 0, 0, 0, 256, 256);
        }

        /**
         * Negative numbers become 0; a crop stays off unless enabled is true.
         */
        static RuntimeImageCrop from(JsonObject object) {
            if (object == null) {
                return none();
            }
            return new RuntimeImageCrop(
                    DialogueDocument.bool(object, "enabled", false),
                    Math.max(0, DialogueDocument.intValue(object, "x", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "y", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "w", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "h", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "sourceW", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "sourceH", 0)));
        }
    }

    /**
     * Maps the run-together bank type spellings to their underscored names.
     */
    private static String normalizeRuntimeElementType(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "bankdepositbutton" -> "bank_deposit_button";
            case "bankwithdrawbutton" -> "bank_withdraw_button";
            default -> clean;
        };
    }

    /**
     * Opacity and glow are percentages kept in 0..100. Alignment defaults to center.
     */
    @Environment(EnvType.CLIENT)
    private static final class RuntimeStyle {
        final String fillColor;
        final int fillOpacity;
        final boolean fillNone;
        final String borderColor;
        final boolean borderNone;
        final int glow;
        final String align;

        RuntimeStyle(String fillColor, int fillOpacity, String borderColor, int glow, String align) {
            this(fillColor, fillOpacity, false, borderColor, false, glow, align);
        }

        RuntimeStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone, int glow, String align) {
            this.fillColor = firstNonBlank(fillColor, "#243D63");
            this.fillOpacity = clamp(fillOpacity, 0, 100);
            this.fillNone = fillNone;
            this.borderColor = firstNonBlank(borderColor, "#9DC5FF");
            this.borderNone = borderNone;
            this.glow = clamp(glow, 0, 100);
            this.align = align == null || align.isBlank() ? "center" : align;
        }

        /**
         * Opacity 0..100 scaled to alpha 0..255; none gives fully transparent.
         */
        int fillArgb() {
            if (fillNone) {
                return 0x00000000;
            }
            return argbColor(fillColor, fillOpacity, 0x243D63);
        }

        /**
         * Lightens each channel by 20, capped at 255, and adds 8 to the opacity. Example: #243D63
         * at 78 becomes 0x38, 0x51, 0x77 with alpha 219.
         */
        int hoverFillArgb() {
            if (fillNone) {
                return 0x00000000;
            }
            int rgb = parseHexColor(fillColor, 0x243D63);
            int r = Math.min(255, ((rgb >> 16) & 0xFF) + 20);
            int g = Math.min(255, ((rgb >> 8) & 0xFF) + 20);
            int b = Math.min(255, (rgb & 0xFF) + 20);
            return (clamp(fillOpacity + 8, 0, 100) * 255 / 100) << 24 | (r << 16) | (g << 8) | b;
        }

        /**
         * Borders use a fixed alpha of 0xE6.
         */
        int borderArgb() {
            if (borderNone) {
                return 0x00000000;
            }
            return 0xE6000000 | parseHexColor(borderColor, 0x9DC5FF);
        }

        static RuntimeStyle choiceDefault() {
            return new RuntimeStyle("#243D63", 78, "#9DC5FF", 12, "center");
        }

        /**
         * Document-wide default style; fill opacity 74 and glow 20 unless set.
         */
        static RuntimeStyle fromDefault(JsonObject object) {
            return new RuntimeStyle(
                    DialogueDocument.string(object, "fillColor", "#243D63"),
                    DialogueDocument.intValue(object, "fillOpacity", 74),
                    DialogueDocument.bool(object, "fillNone", false),
                    DialogueDocument.string(object, "borderColor", "#9DC5FF"),
                    DialogueDocument.bool(object, "borderNone", false),
                    DialogueDocument.intValue(object, "outlineGlow", 20),
                    "center");
        }

        /**
         * Short keys win over long ones (fill before fillColor, fillOpacity before opacity), and
         * the fallback fills the rest. A colour of none works like the none flag. Dialog and
         * choice elements align left, others centre.
         */
        static RuntimeStyle fromElement(JsonObject object, RuntimeStyle fallback, String type) {
            RuntimeStyle base = fallback == null ? choiceDefault() : fallback;
            String fill = firstNonBlank(
                    DialogueDocument.string(object, "fill", ""),
                    DialogueDocument.string(object, "fillColor", ""),
                    base.fillColor);
            int opacity = DialogueDocument.intValue(object, "fillOpacity",
                    DialogueDocument.intValue(object, "opacity", base.fillOpacity));
            String border = firstNonBlank(
                    DialogueDocument.string(object, "border", ""),
                    DialogueDocument.string(object, "borderColor", ""),
                    base.borderColor);
            int glow = DialogueDocument.intValue(object, "outlineGlow",
                    DialogueDocument.intValue(object, "borderGlow", base.glow));
            String align = ("dialog".equals(type) || "choice".equals(type)) ? "left" : "center";
            boolean fillNone = DialogueDocument.bool(object, "fillNone", base.fillNone) || fill.equalsIgnoreCase("none");
            boolean borderNone = DialogueDocument.bool(object, "borderNone", base.borderNone) || border.equalsIgnoreCase("none");
            return new RuntimeStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, glow, align);
        }

        /**
         * Button keys override the element style; glow is always inherited. Alignment defaults to
         * center.
         */
        static RuntimeStyle fromChoice(JsonObject object, RuntimeStyle fallback) {
            RuntimeStyle base = fallback == null ? choiceDefault() : fallback;
            String rawFill = firstNonBlank(
                    DialogueDocument.string(object, "choiceBtnFill", ""),
                    DialogueDocument.string(object, "choiceBtnFillColor", ""));
            String rawBorder = firstNonBlank(
                    DialogueDocument.string(object, "choiceBtnBorder", ""),
                    DialogueDocument.string(object, "choiceBtnBorderColor", ""));
            // Old template colours fall back to the element style.
            boolean legacyTemplateButton = "#111827".equalsIgnoreCase(rawFill) && "#61dafb".equalsIgnoreCase(rawBorder);
            String fill = legacyTemplateButton ? base.fillColor : firstNonBlank(rawFill, base.fillColor);
            int opacity = legacyTemplateButton
                    ? base.fillOpacity
                    : DialogueDocument.intValue(object, "choiceBtnOpacity", base.fillOpacity);
            String border = legacyTemplateButton ? base.borderColor : firstNonBlank(rawBorder, base.borderColor);
            String align = firstNonBlank(DialogueDocument.string(object, "choiceBtnTextAlign", ""), "center");
            boolean fillNone = legacyTemplateButton
                    ? base.fillNone
                    : DialogueDocument.bool(object, "choiceBtnFillNone", base.fillNone) || fill.equalsIgnoreCase("none");
            boolean borderNone = legacyTemplateButton
                    ? base.borderNone
                    : DialogueDocument.bool(object, "choiceBtnBorderNone", base.borderNone) || border.equalsIgnoreCase("none");
            return new RuntimeStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, base.glow, align);
        }
    }

    private static boolean hasVisibleText(CharSequence text) {
        if (text == null) {
            return false;
        }
        String value = text.toString();
        int offset = 0;
        while (offset < value.length()) {
            if (isLegacyFormatCodeAt(value, offset)) {
                offset += 2;
                continue;
            }
            int codePoint = value.codePointAt(offset);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
            offset += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * § format codes are not counted, and each code point counts once. Example: "§aHi" has 2
     * visible characters.
     */
    private static int visibleCharCount(String text) {
        String value = text == null ? "" : text;
        int count = 0;
        int offset = 0;
        while (offset < value.length()) {
            if (isLegacyFormatCodeAt(value, offset)) {
                offset += 2;
                continue;
            }
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            count++;
        }
        return count;
    }

    /**
     * Keeps format codes met before the limit, so colour stays on the shown characters.
     */
    private static String substringByVisibleChars(String text, int visibleChars) {
        String value = text == null ? "" : text;
        if (visibleChars <= 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int count = 0;
        int offset = 0;
        while (offset < value.length() && count < visibleChars) {
            if (isLegacyFormatCodeAt(value, offset)) {
                out.append(value, offset, offset + 2);
                offset += 2;
                continue;
            }
            int codePoint = value.codePointAt(offset);
            out.appendCodePoint(codePoint);
            offset += Character.charCount(codePoint);
            count++;
        }
        return out.toString();
    }

    /**
     * A § followed by a known format code; a trailing § is not a code.
     */
    private static boolean isLegacyFormatCodeAt(String text, int offset) {
        return text != null
                && offset >= 0
                && offset + 1 < text.length()
                && text.charAt(offset) == '§'
                && isLegacyFormatCode(text.charAt(offset + 1));
    }

    private static boolean isLegacyFormatCode(char code) {
        char clean = Character.toLowerCase(code);
        return (clean >= '0' && clean <= '9')
                || (clean >= 'a' && clean <= 'f')
                || clean == 'k'
                || clean == 'l'
                || clean == 'm'
                || clean == 'n'
                || clean == 'o'
                || clean == 'r';
    }

    private static String legacyFormattingAfter(String text, String initialFormatting) {
        LegacyFormatState state = new LegacyFormatState();
        state.apply(initialFormatting);
        state.apply(text);
        return state.prefix();
    }

    /**
     * Panel width is the screen width less 50, kept in 360..620: a 480 px screen gives 430.
     */
    private int panelWidth() {
        return Math.min(620, Math.max(360, width - 50));
    }

    /**
     * Panel height is the screen height less 80, kept in 220..300.
     */
    private int panelHeight() {
        return Math.min(300, Math.max(220, height - 80));
    }

    /**
     * Falls back to the working directory without a client.
     */
    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * Saves the current setting only once, so repeated init calls keep the value from before the
     * screen opened.
     */
    private void hideVanillaHud() {
        if (previousHideGui != null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        previousHideGui = minecraft.options.hideGui;
        minecraft.options.hideGui = true;
    }

    /**
     * Restores the saved setting and forgets it, so only the first call has an effect.
     */
    private void restoreVanillaHud() {
        if (previousHideGui == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.options.hideGui = previousHideGui;
        }
        previousHideGui = null;
    }

    private Boolean customNameVisible(LivingEntity entity) {
        return entity == null ? null : entity.isCustomNameVisible();
    }

    /**
     * Returns whether it changed anything, so the caller restores only what it changed.
     */
    private boolean setCustomNameVisible(LivingEntity entity, boolean visible) {
        if (entity == null) {
            return false;
        }
        entity.setCustomNameVisible(visible);
        return true;
    }

    /**
     * An entity override chooses the target by its own keys, defaulting the type to npc.
     * Choice-scoped elements without an override show no entity; otherwise the element's target is
     * used.
     */
    private LivingEntity runtimeEntity(RuntimeElement element, JsonObject override) {
        if (override != null && "entity".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            String targetType = firstNonBlank(DialogueDocument.string(override, "entityTargetType", ""), "npc");
            String targetId = firstNonBlank(
                    DialogueDocument.string(override, "entityTargetId", ""),
                    DialogueDocument.string(override, "entityId", ""),
                    DialogueDocument.string(override, "id", ""));
            return runtimeEntity(targetType, targetId);
        }
        if ("choice".equals(element.renderScope)) {
            return null;
        }
        return runtimeEntity(firstNonBlank(element.entityTargetType, "npc"), element.entityTargetId);
    }

    /**
     * An "npc" type or a blank id uses the dialogue's own entity by id. Other ids create one
     * entity of that type per lowercased id and reuse it from previewEntities until removed.
     * Ids that do not resolve give null.
     */
    private LivingEntity runtimeEntity(String targetType, String targetId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        if ("npc".equals(targetType) || targetId == null || targetId.isBlank()) {
            Entity entity = minecraft.level.getEntity(entityId);
            return entity instanceof LivingEntity living ? living : null;
        }
        try {
            EntityType<?> type = DochiRegistryUtil.entityType(ResourceLocation.tryParse(targetId));
            if (type == null) {
                return null;
            }
            String cacheKey = targetId.trim().toLowerCase(Locale.ROOT);
            LivingEntity cached = previewEntities.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            Entity entity = type.create(minecraft.level);
            if (!(entity instanceof LivingEntity living)) {
                return null;
            }
            previewEntities.put(cacheKey, living);
            return living;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A blank id or a lookup that throws gives null and no item is drawn.
     */
    private Item itemFromId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            return DochiRegistryUtil.item(ResourceLocation.tryParse(id));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private ResourceLocation textureForImage(String imagePath) {
        return imageAssetLoader.texture(imagePath);
    }

    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        String value = text == null || text.isBlank() ? "(empty dialogue)" : text;
        int maxWidth = Math.max(24, width);

        String activeFormat = "";
        for (String rawLine : value.split("\\R", -1)) {
            String line = rawLine == null ? "" : rawLine;
            if (line.isBlank()) {
                lines.add("");
                activeFormat = legacyFormattingAfter(line, activeFormat);
                continue;
            }

            StringBuilder current = new StringBuilder(activeFormat);
            for (String word : line.split(" ")) {
                String next = hasVisibleText(current) ? current + " " + word : activeFormat + word;
                if (font.width(next) > maxWidth && hasVisibleText(current)) {
                    lines.add(current.toString());
                    activeFormat = legacyFormattingAfter(current.toString(), activeFormat);
                    current = new StringBuilder(activeFormat).append(word);
                } else {
                    current = new StringBuilder(next);
                }
            }
            if (hasVisibleText(current)) {
                lines.add(current.toString());
                activeFormat = legacyFormattingAfter(current.toString(), activeFormat);
            }
        }
        return lines;
    }

    private List<String> wrapButtonLabel(String text, int width) {
        return DialogueChoiceFlowLayout.wrap(text, Math.max(1, width), font::width);
    }

    /**
     * Shows at least one visible character from the first frame, growing at the given rate.
     * Example: 40 characters per second after 500 ms shows 20. The full text is returned once all
     * text is revealed.
     */
    private String typedText(String text, int charsPerSecond) {
        String value = text == null ? "" : text;
        if (value.isEmpty() || revealAllText) {
            return value;
        }
        long elapsed = Math.max(0L, System.currentTimeMillis() - openedAtMs);
        int visibleLength = visibleCharCount(value);
        if (visibleLength <= 0) {
            return value;
        }
        int shown = clamp((int) (elapsed * Math.max(1, charsPerSecond) / 1000L), 0, visibleLength);
        return substringByVisibleChars(value, Math.max(1, shown));
    }

    /**
     * Returns true only when it actually revealed text that was still typing, so the click is
     * consumed just then.
     */
    private boolean revealTypingTextIfNeeded() {
        if (revealAllText) {
            return false;
        }
        String text = nodeText(currentNode());
        if (visibleCharCount(text) <= 0) {
            return false;
        }
        if (!runtimeGui.custom) {
            return revealTypingTextIfIncomplete(text, 40);
        }
        boolean hasTypingDialog = false;
        for (RuntimeElement element : runtimeGui.elements) {
            if (!"dialog".equals(element.type)
                    || !"typing".equals(element.dialogTextAnim)
                    || !shouldRenderRuntimeElement(element)) {
                continue;
            }
            hasTypingDialog = true;
            if (isTypingIncomplete(text, element.dialogTypingSpeed)) {
                revealAllText = true;
                return true;
            }
        }
        return false;
    }

    private boolean revealTypingTextIfIncomplete(String text, int charsPerSecond) {
        if (!isTypingIncomplete(text, charsPerSecond)) {
            return false;
        }
        revealAllText = true;
        return true;
    }

    /**
     * Same timing formula as typedText, so a rebuild and a click agree on whether typing is done.
     */
    private boolean isTypingIncomplete(String text, int charsPerSecond) {
        int visibleLength = visibleCharCount(text);
        long elapsed = Math.max(0L, System.currentTimeMillis() - openedAtMs);
        int shown = clamp((int) (elapsed * Math.max(1, charsPerSecond) / 1000L), 0, visibleLength);
        return shown < visibleLength;
    }

    /**
     * Accepts RRGGBB or AARRGGBB with an optional #; the alpha byte is ignored. Example: #80FF0000
     * gives FF0000. Any other length or bad digit gives the fallback.
     */
    private static int parseHexColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        // Drop the alpha byte of AARRGGBB values.
        if (clean.length() == 8) {
            clean = clean.substring(2);
        }
        if (clean.length() != 6) {
            return fallback & 0xFFFFFF;
        }
        try {
            return Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback & 0xFFFFFF;
        }
    }

    /**
     * Opacity 78 gives alpha 198, 0xC6.
     */
    private static int argbColor(String value, int opacity, int fallbackRgb) {
        int alpha = clamp(opacity, 0, 100) * 255 / 100;
        return alpha << 24 | parseHexColor(value, fallbackRgb);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Edges are inclusive, so a point on the right or bottom edge counts as inside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * The first non-null, non-blank value, or empty.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Joins with one slash after turning backslashes into slashes; a blank side gives the other
     * side.
     */
    private static String joinPath(String folder, String file) {
        String left = folder == null ? "" : folder.trim().replace('\\', '/');
        String right = file == null ? "" : file.trim().replace('\\', '/');
        if (left.isBlank()) {
            return right;
        }
        if (right.isBlank()) {
            return left;
        }
        return left + "/" + right;
    }

    /**
     * Adds .json unless the name already ends in it, ignoring case.
     */
    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim();
        if (!clean.isBlank() && !clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return clean + ".json";
        }
        return clean;
    }

    /**
     * Strips leading ./, then the config/dochi_rpg_maker/, dochi_rpg_maker/ and gui/ prefixes in
     * that order. Example: ./config/dochi_rpg_maker/gui/x.json becomes x.json.
     */
    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) {
            clean = clean.substring(2);
        }
        String displayPrefix = "config/dochi_rpg_maker/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "dochi_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        return clean;
    }

    /**
     * Only typing animates; anything else is none.
     */
    private static String normalizeRuntimeAnim(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "typing".equals(clean) ? "typing" : "none";
    }

    /**
     * Choice spellings fold to choice and anything else to dialogue.
     */
    private static String normalizeRenderScope(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "choice", "choices", "choice_only", "choice-only" -> "choice";
            default -> "dialogue";
        };
    }

    /**
     * Only horizontal is kept; anything else is vertical.
     */
    private static String normalizeChoiceFlow(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "horizontal".equals(clean) ? "horizontal" : "vertical";
    }

    private static String normalizeImageFit(String value) {
        return LayoutImageFit.normalize(value);
    }

    /**
     * Start inclusive and end exclusive, as character indices into the wrapped text.
     */
    @Environment(EnvType.CLIENT)
    private static final class TextLineRange {
        final int start;
        final int end;

        TextLineRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A styled character range, start inclusive and end exclusive, with an RGB colour without
     * alpha.
     */
    @Environment(EnvType.CLIENT)
    private static final class TextStyleSpan {
        final int start;
        final int end;
        final int color;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strikethrough;

        TextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LegacyFormatState {
        private char color;
        private boolean obfuscated;
        private boolean bold;
        private boolean strikethrough;
        private boolean underline;
        private boolean italic;

        void apply(String text) {
            String value = text == null ? "" : text;
            for (int i = 0; i + 1 < value.length(); i++) {
                if (value.charAt(i) != '§') {
                    continue;
                }
                char code = Character.toLowerCase(value.charAt(i + 1));
                if (!isLegacyFormatCode(code)) {
                    continue;
                }
                apply(code);
                i++;
            }
        }

        private void apply(char code) {
            // A colour code resets all active formatting.
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                reset();
                this.color = code;
                return;
            }
            switch (code) {
                case 'k' -> this.obfuscated = true;
                case 'l' -> this.bold = true;
                case 'm' -> this.strikethrough = true;
                case 'n' -> this.underline = true;
                case 'o' -> this.italic = true;
                case 'r' -> reset();
                default -> {
                }
            }
        }

        private void reset() {
            this.color = 0;
            this.obfuscated = false;
            this.bold = false;
            this.strikethrough = false;
            this.underline = false;
            this.italic = false;
        }

        String prefix() {
            StringBuilder out = new StringBuilder();
            if (color != 0) {
                out.append('§').append(color);
            }
            if (obfuscated) {
                out.append('§').append('k');
            }
            if (bold) {
                out.append('§').append('l');
            }
            if (strikethrough) {
                out.append('§').append('m');
            }
            if (underline) {
                out.append('§').append('n');
            }
            if (italic) {
                out.append('§').append('o');
            }
            return out.toString();
        }
    }
}
