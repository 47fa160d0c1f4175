/*
 * A modal editor for picking a trainer key, either by typing a trainer ID or by choosing a quest
 * from a server-paged list. Every server call goes through request(), which stores a random
 * request id in pending, sends the packet and rebuilds the widgets so the buttons go inactive.
 * receive() only accepts the response whose id matches pending. A response carrying a selected key
 * hands it to the callback and closes the screen; any other response rebuilds the quest choices
 * and paging state. tick() enforces a ten-second timeout and a 200 ms search debounce, and every
 * mouse handler divides screen coordinates by the render scale before hit-testing.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.quest.TrainerRegistry;
import net.pelrevel.cobblenpc.quest.TrainerRegistryNetworking;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.QuestObjectiveEditorRegistry;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** DCE-styled Trainer ID editor backed by a server-paged quest reference list. */
public final class TrainerRegistryScreen extends Screen {
    /**
     * Every translation key this screen uses is resolved under the shared registry prefix, so
     * callers pass only the suffix.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.cobble_npc.registry." + key, args);
    }

    private final Screen parent;
    private final Consumer<String> onSelect;
    private final EditorHoverTextController hover = new EditorHoverTextController();
    private final List<QuestRow> questRows = new ArrayList<>();
    /**
     * Replaced as a whole with an immutable copy on each list response; the indices reported by
     * questLabels point into this list.
     */
    private List<QuestChoice> choices = List.of();
    /**
     * Key of the trainer currently chosen, or empty when the caller passed null; it highlights the
     * matching quest row and picks currentId out of the server entries.
     */
    private String selected;
    /**
     * query is what the search box holds, and requestedQuery is the query last sent; tick()
     * compares the two to decide when to reload.
     */
    private String currentId = "", typedId = "", query = "", requestedQuery = "", status = "";
    /**
     * Id of the one request in flight, or null when idle; while it is set, no new request is sent
     * and every button is inactive.
     */
    private UUID pending;
    private long pendingAt;
    private long queryChangedAt;
    /**
     * attemptedLoad makes the first page load happen once even though init() re-runs often;
     * editedId stops later server responses from overwriting what the user typed.
     */
    private boolean attemptedLoad, loaded, editedId;
    /**
     * pages starts at 1, so no paging buttons appear until a response reports more pages.
     */
    private int page, pages = 1;
    private int x, y, w, h;
    private EditBox directId, search;
    private final DrmLabelList questLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private record QuestChoice(String key, String id, String title, String trainerId) {}
    private record QuestRow(QuestChoice choice, int x, int y, int width, int height) {}

    public TrainerRegistryScreen(Screen parent, String key, Consumer<String> onSelect) {
        super(tr("title"));
        this.parent = parent;
        selected = key == null ? "" : key;
        this.onSelect = onSelect;
    }

    public static void registerClient() {
        // Responses run on the client thread; the shared client cache is always updated, and the
        // screen is told only if it is the one open, where mismatched ids are ignored anyway.
        ClientPlayNetworking.registerGlobalReceiver(TrainerRegistryNetworking.Response.ID, (response, context) ->
                context.client().execute(() -> {
                    TrainerRegistryClient.receive(response);
                    Screen screen = context.client().screen;
                    if (screen instanceof TrainerRegistryScreen registry) registry.receive(response);
                }));
        PokemonCaptureObjectiveScreen.registerClient();
        // The trainer_victory objective editor reads target.trainerKey; on selection it replaces
        // the whole target object with one holding only the new trainerKey, then runs the change
        // callback.
        QuestObjectiveEditorRegistry.register("cobble_npc:trainer_victory", new QuestObjectiveEditorRegistry.Editor() {
            public String labelKey() { return "screen.cobble_npc.registry.target"; }
            public String summary(JsonObject objective) { return tr("choose").getString(); }
            public String currentValue(JsonObject objective) {
                TrainerRegistryClient.ensureLoaded();
                return TrainerRegistryClient.label(QuestJson.string(QuestJson.object(objective, "target"), "trainerKey", ""));
            }
            public void open(Screen parent, JsonObject objective, Runnable changed) {
                String key = QuestJson.string(QuestJson.object(objective, "target"), "trainerKey", "");
                Minecraft.getInstance().setScreen(new TrainerRegistryScreen(parent, key, selected -> {
                    JsonObject target = new JsonObject();
                    target.addProperty("trainerKey", selected);
                    objective.add("target", target);
                    changed.run();
                }));
            }
        });
    }

    @Override
    protected void init() {
        // Focus is captured before clearWidgets() because every widget is rebuilt here; afterwards
        // it is restored to the new box, with search winning if both were focused.
        boolean searchFocus = search != null && search.isFocused();
        boolean idFocus = directId != null && directId.isFocused();
        clearWidgets();
        hover.clearRegions();
        questRows.clear();
        var layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        x = layout.x();
        y = layout.y();
        w = layout.width();
        h = layout.height();
        // The ID box starts 20 pixels past the width of the ID label, so the label drawn at y + 50
        // never overlaps it.
        int fieldX = x + 12 + font.width(tr("id")) + 20;
        // Seeding with typedId keeps the typed text across the many rebuilds.
        directId = field(fieldX, y + 46, 270, "id", typedId);
        directId.setHint(Component.literal("trainer_id"));
        // The responder is attached after field() has already set the value, so restoring text on
        // a rebuild never marks the ID as edited.
        directId.setResponder(value -> {
            typedId = value;
            editedId = true;
        });
        button(fieldX + 276, y + 45, "use_id", this::chooseTyped, true);
        search = field(x + 12, y + 98, w - 24, "quest_search", query);
        search.setHint(tr("quest_search"));
        search.setResponder(value -> {
            query = value;
            // Each keystroke restarts the debounce clock that tick() checks.
            queryChangedAt = System.currentTimeMillis();
        });
        configureQuestLabels();
        questLabels.bind(this, this::addRenderableWidget, tr("from_quest"), index -> {
            // Row clicks are ignored while a request is pending or before the first page has
            // loaded.
            if (pending == null && loaded) useQuest(choices.get(index));
        });
        button(x + 12, y + h - 42, "back", this::onClose, true);
        // Previous sits left of Next with a 6-pixel gap; for example, with Next at 60 and Previous
        // at 80 wide, Previous starts at x + w - 158.
        if (pages > 1) {
            int nextWidth = actionWidth("next");
            int previousWidth = actionWidth("previous");
            int previousX = x + w - 12 - nextWidth - 6 - previousWidth;
            button(previousX, y + h - 42, "previous", () -> loadPage(page - 1), page > 0);
            button(x + w - 12 - nextWidth, y + h - 42, "next", () -> loadPage(page + 1), page + 1 < pages);
        }
        if (searchFocus) setFocused(search);
        else if (idFocus) setFocused(directId);
        // The first init() triggers the load of page 0.
        if (!attemptedLoad) {
            attemptedLoad = true;
            loadPage(0);
        }
    }

    private void configureQuestLabels() {
        questLabels.entries(choices.stream().map(choice -> new DrmLabelList.Entry(Component.literal(choice.title()),
                Component.literal(choice.trainerId()).append("\n").append(tr("use_quest")),
                ItemStack.EMPTY, true)).toList());
        // The list runs from y + 128 with height h - 182, floored at 1; for example, h = 300 gives
        // 118, and a very short panel still gets a positive height.
        questLabels.bounds(font, x + 12, y + 128, w - 24, Math.max(1, h - 182));
    }

    private EditBox field(int left, int top, int width, String key, String value) {
        EditBox box = DrmEditorUi.textField(font, left, top, width, 18, tr(key));
        // Both text boxes accept at most 64 characters.
        box.setMaxLength(64);
        box.setValue(value);
        addRenderableWidget(box);
        DrmEditorUi.addHoverRegion(hover, box, () -> tr(key), () -> tr(key + ".help"));
        return box;
    }

    /**
     * Width is the label width plus 24, but never under 40; a 30-pixel label gives 54, and a
     * 10-pixel label gives 40.
     */
    private int actionWidth(String key) { return Math.max(40, font.width(tr(key)) + 24); }

    private int button(int left, int top, String key, Runnable action, boolean enabled) {
        int width = actionWidth(key);
        Button button = addRenderableWidget(DrmEditorUi.button(left, top, width, 20,
                tr(key), ignored -> action.run()));
        // The Back button is included, so the screen cannot be left through it while a request is
        // pending.
        button.active = enabled && pending == null;
        DrmEditorUi.addHoverRegion(hover, button, () -> tr(key), () -> tr(key + ".help"));
        return width;
    }

    private void chooseTyped() {
        if (pending != null) return;
        // normalizeId rejects bad input by throwing, in which case only the status text changes
        // and nothing is sent.
        try { request("use_id", "", "", TrainerRegistry.normalizeId(typedId)); }
        catch (TrainerRegistry.RegistryException invalid) { status = tr("error.invalid_id").getString(); }
    }
    private void useQuest(QuestChoice choice) { request("use_key", "", choice.key(), ""); }
    /**
     * Negative page numbers are clamped to 0, and requestedQuery is recorded so tick() will not
     * resend the same search.
     */
    private void loadPage(int number) {
        requestedQuery = query;
        request("list", Integer.toString(Math.max(0, number)), "", query);
    }

    /**
     * Returns early when a request is already pending; without a channel it only sets the status
     * text and leaves pending unset, so the user can retry.
     */
    private void request(String action, String cursor, String key, String id) {
        if (pending != null) return;
        if (!ClientPlayNetworking.canSend(TrainerRegistryNetworking.Request.ID)) {
            status = tr("error.no_connection").getString();
            return;
        }
        pending = UUID.randomUUID();
        pendingAt = System.currentTimeMillis();
        status = tr("waiting").getString();
        ClientPlayNetworking.send(new TrainerRegistryNetworking.Request(pending, action, cursor, key, id, ""));
        init();
    }

    private void receive(TrainerRegistryNetworking.Response response) {
        // Responses for other requests, or for one that already timed out and cleared pending, are
        // dropped here.
        if (!response.requestId().equals(pending)) return;
        pending = null;
        if (!response.success()) {
            // The server's error code becomes a translation key suffix under "error.".
            status = tr("error." + response.error()).getString();
            init();
            return;
        }
        // The shared cache is updated even when this response ends in a selection.
        TrainerRegistryClient.accept(response.json());
        var root = JsonParser.parseString(response.json()).getAsJsonObject();
        // A selectedKey means the server has resolved the choice, so the callback gets the key and
        // the screen returns to its parent.
        if (root.has("selectedKey")) {
            onSelect.accept(root.get("selectedKey").getAsString());
            onClose();
            return;
        }
        // currentId is rebuilt from the entries whose key equals selected; the last match wins,
        // and it stays empty if none match.
        currentId = "";
        for (JsonElement rawEntry : root.getAsJsonArray("entries")) {
            var entry = rawEntry.getAsJsonObject();
            if (entry.get("key").getAsString().equals(selected)) currentId = entry.get("trainerId").getAsString();
        }
        // The ID box follows the server's value until the user types in it.
        if (!editedId) typedId = currentId;
        List<QuestChoice> rows = new ArrayList<>();
        for (JsonElement rawEntry : QuestJson.array(root, "quests")) {
            var row = rawEntry.getAsJsonObject();
            rows.add(new QuestChoice(row.get("key").getAsString(), row.get("questId").getAsString(),
                    row.get("title").getAsString(), row.get("trainerId").getAsString()));
        }
        choices = List.copyOf(rows);
        questLabels.reset();
        loaded = true;
        status = "";
        // Missing paging fields fall back to page 0 of 1.
        page = QuestJson.integer(root, "questPage", 0);
        pages = QuestJson.integer(root, "questPages", 1);
        // Rebuilding picks up the new page count, so the paging buttons appear or disappear to
        // match.
        init();
    }

    @Override
    public void tick() {
        long now = System.currentTimeMillis();
        // After ten seconds the request is abandoned, and any late reply then fails the id check
        // in receive().
        if (pending != null && now - pendingAt > 10_000L) {
            pending = null;
            status = tr("error.timeout").getString();
            init();
        }
        // Search debounce: for example, a keystroke at t = 1000 is not sent by a tick at 1150, but
        // is sent at 1200 or later if no request is pending.
        if (pending == null && !query.equals(requestedQuery) && now - queryChangedAt >= 200L) loadPage(0);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Either of these two key codes, pressed while the ID box has focus, submits the typed ID
        // instead of passing the key to the widgets.
        if ((key == 257 || key == 335) && directId != null && directId.isFocused()) {
            chooseTyped();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    private double renderScale() { return AddonEditorViewport.renderScale(width, height); }
    private int editorWidth() { return AddonEditorViewport.editorWidth(width, renderScale()); }
    private int editorHeight() { return AddonEditorViewport.editorHeight(height, renderScale()); }
    @Override
    public void resize(Minecraft minecraft, int newWidth, int newHeight) {
        // The parent is resized too, since it is still drawn behind this screen.
        if (parent != null) parent.resize(minecraft, newWidth, newHeight);
        super.resize(minecraft, newWidth, newHeight);
    }
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        double editorMouseX = mouseX / scale;
        double editorMouseY = mouseY / scale;
        // Label bounds are recomputed before hit-testing so clicks match the current layout.
        configureQuestLabels();
        // Both label lists get first claim on the click; only after that does a left click on a
        // quest row select it.
        if (labelRegions.click(editorMouseX, editorMouseY, button)
                || questLabels.click(editorMouseX, editorMouseY, button)) return true;
        int index = questLabels.at(editorMouseX, editorMouseY);
        if (button == 0 && pending == null && loaded && index >= 0) {
            useQuest(choices.get(index));
            return true;
        }
        return super.mouseClicked(editorMouseX, editorMouseY, button);
    }
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release coordinates are not needed by the label lists, so only the fallback gets scaled
        // values.
        if (labelRegions.release(button) || questLabels.release(button)) return true;
        return super.mouseReleased(mouseX / renderScale(), mouseY / renderScale(), button);
    }
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double scale = renderScale();
        if (labelRegions.drag(mouseX / scale, mouseY / scale, button)
                || questLabels.drag(mouseX / scale, mouseY / scale, button)) return true;
        return super.mouseDragged(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
    }
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        double scale = renderScale();
        if (labelRegions.wheel(mouseX / scale, mouseY / scale, vertical)
                || questLabels.wheel(mouseX / scale, mouseY / scale, vertical)) return true;
        return super.mouseScrolled(mouseX / scale, mouseY / scale, horizontal, vertical);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        labelRegions.beginFrame();
        // The parent gets an off-screen mouse position so nothing in it shows a hover state.
        if (parent != null) parent.render(graphics, -1, -1, partialTick);
        double scale = renderScale();
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        DrmEditorUi.beginFlyout(graphics, editorWidth(), editorHeight());
        // finally keeps the flyout end call and the pose pop paired with their begins even if
        // drawing throws.
        try {
            drawModal(graphics, (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale)),
                    (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale)), partialTick);
        } finally {
            EditorFlyoutUi.end(graphics);
            graphics.pose().popPose();
        }
    }

    private void drawModal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        line(graphics, tr("title").getString(), x + 12, y + 12, 0xFFA7FF70);
        line(graphics, currentId.isBlank() ? tr("enter_hint").getString() : tr("current", currentId).getString(),
                x + 12, y + 28, DrmEditorUi.mutedTextColor());
        line(graphics, tr("id").getString(), x + 12, y + 50, DrmEditorUi.textColor());
        line(graphics, tr("from_quest").getString(), x + 12, y + 80, 0xFFA7FF70);
        DrmEditorUi.horizontalDivider(graphics, x + 12, y + 72, w - 24);
        DrmEditorUi.horizontalDivider(graphics, x + 12, y + 121, w - 24);
        configureQuestLabels();
        // Stays -1 when the selected key is not on the current page, so no row is highlighted.
        int selectedIndex = -1;
        for (int i = 0; i < choices.size(); i++) if (choices.get(i).key().equals(selected)) {
            selectedIndex = i;
            break;
        }
        questLabels.draw(graphics, font, selectedIndex, mouseX, mouseY);
        if (loaded && choices.isEmpty()) line(graphics, tr("quest_empty").getString(),
                x + 12, y + 132, DrmEditorUi.mutedTextColor());
        // Widgets are drawn over the labels, while the status line and hover text come after so
        // they sit on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!status.isBlank()) line(graphics, status, x + 12, y + h - 16, 0xFFFFB070);
        // The pending flag is passed along with the mouse position, so the hover text can reflect
        // an in-flight request.
        hover.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), pending != null);
    }

    private void line(GuiGraphics graphics, String text, int left, int top, int color) {
        // The ID label row is drawn as plain text; every other line goes through labelRegions with
        // width w - 24 and a height of 12 near the bottom edge and 16 elsewhere.
        int right = top == y + 50 && directId != null ? Math.max(1, directId.getX() - left - 10) : w - 24;
        if (top == y + 50) {
            DrmEditorUi.drawText(graphics, font, Component.literal(text), left, top, color);
            return;
        }
        labelRegions.draw(graphics, font, text, left, top, right, top >= y + h - 20 ? 12 : 16, color);
    }
}
