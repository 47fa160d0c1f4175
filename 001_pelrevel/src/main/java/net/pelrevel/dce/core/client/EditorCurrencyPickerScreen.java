/*
 * Lets the user pick a currency, or with openSystems only currency systems, from an index that
 * loads asynchronously through the JSON pipeline. The search text and systemsOnly flag filter the
 * catalogue into results. selectedId tracks the choice across refilters and keyboard moves. The
 * loading and failed flags gate the Select button and choose. A confirmed choice goes to the
 * handler, and the screen then returns to the owner. Drawing and input work in a coordinate space
 * scaled from a 960×540 reference.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyPickerCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EditorCurrencyPickerScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final Screen owner;
    private final Consumer<String> selectionHandler;
    private final EditorJsonPipeline pipeline;
    private final CurrencyPickerCatalog catalog = new CurrencyPickerCatalog();
    private final EditorLabelList rows = new EditorLabelList().wrapped(true);
    private List<CurrencyDefinition> results = List.of();
    private String selectedId, query = "";
    private boolean systemsOnly, requested, loading = true, failed;
    private EditorTextField search;
    private Button applyButton, listFocus;

    private EditorCurrencyPickerScreen(Screen owner, String initialId, Boolean serverMode, Consumer<String> selectionHandler) {
        // A null initial ID becomes an empty string, and any other is trimmed, so the equality
        // checks against currency IDs never see null.
        super(text("title")); this.owner = owner; this.selectedId = initialId == null ? "" : initialId.trim();
        this.selectionHandler = selectionHandler;
        // A null serverMode takes the forEditor path with -1; otherwise forStorageMode gets the
        // flag.
        this.pipeline = serverMode == null ? EditorJsonPipeline.forEditor(-1, this)
                : EditorJsonPipeline.forStorageMode(serverMode, this);
    }

    public static void open(Screen owner, String initialId, Boolean editorServerMode, Consumer<String> selectionHandler) {
        Minecraft.getInstance().setScreen(new EditorCurrencyPickerScreen(owner, initialId, editorServerMode, selectionHandler));
    }

    public static void openSystems(Screen owner, String initialSystemId, Boolean editorServerMode, Consumer<String> selectionHandler) {
        EditorCurrencyPickerScreen screen = new EditorCurrencyPickerScreen(owner, initialSystemId, editorServerMode, selectionHandler);
        // systemsOnly must be set before setScreen, because init's first filter already reads it.
        screen.systemsOnly = true; Minecraft.getInstance().setScreen(screen);
    }

    /**
     * The body is empty, so the superclass's added step does not run for this screen.
     */
    @Override public void added() {}

    @Override protected void init() {
        // init runs again on every resize. Clearing the widgets avoids duplicates, and query,
        // selectedId and results carry over.
        clearWidgets(); EditorFlyoutUi.LoadLayout layout = layout();
        search = addRenderableWidget(new EditorTextField(font, layout.searchX(), layout.searchY(),
                layout.searchWidth(), layout.searchHeight(), text("search")));
        search.limit(128); search.value(query); search.placeholder(text("search"));
        // Each edit resets the list state and refilters immediately.
        search.responder(value -> { query = value; rows.reset(); filter(); });
        // An invisible button covers the list area. It holds keyboard focus for the arrow keys and
        // carries the selection label. When pressed, it runs choose.
        listFocus = addRenderableWidget(new InvisibleButton(layout.listX(), layout.listY(),
                layout.listWidth(), layout.listHeight(), button -> choose()));
        applyButton = addRenderableWidget(ShopEditorControls.create(layout.primaryX(), layout.footerY(),
                layout.primaryWidth(), DochiGameEditorText.translate("dochi.currency_picker.select"),
                ShopEditorControls.Kind.ACTION, () -> false, button -> choose()));
        addRenderableWidget(ShopEditorControls.create(layout.cancelX(), layout.footerY(),
                layout.cancelWidth(), DochiGameEditorText.translate("dochi.controls.cancel"),
                ShopEditorControls.Kind.ACTION, () -> false, button -> onClose()));
        filter();
        // The requested flag limits the index load to one request per screen, however often init
        // reruns.
        if (!requested) { requested = true; pipeline.requestLoad("currency_index", ""); }
    }

    private void filter() {
        results = catalog.filter(query, EditorCurrencyPickerScreen::name).stream()
                .filter(currency -> currency.isCurrencySystem() == systemsOnly).toList();
        // While loading, a selection missing from the results is kept, so the initial ID survives
        // until the index arrives. After loading, the selection falls back to the first result, or
        // to "" when nothing matches.
        if (!loading && results.stream().noneMatch(currency -> currency.id().equals(selectedId)))
            selectedId = results.isEmpty() ? "" : results.get(0).id();
        // Each row shows two lines: the display name and the ID.
        rows.entries(results.stream().map(currency -> List.<Component>of(
                DochiGameEditorText.literal(name(currency)),
                DochiGameEditorText.literal(currency.id()))).toList());
        updateControls();
    }

    private void updateControls() {
        // Ready means loaded, not failed, and the selection is present in the current results.
        boolean ready = !loading && !failed && results.stream().anyMatch(currency -> currency.id().equals(selectedId));
        // The null checks cover calls made before init has created the widgets.
        if (applyButton != null) applyButton.active = ready;
        if (listFocus != null) {
            listFocus.active = ready;
            String label = results.stream().filter(currency -> currency.id().equals(selectedId))
                    .map(currency -> name(currency) + " · " + currency.id()).findFirst().orElse("");
            listFocus.setMessage(DochiGameEditorText.translatable("dochi.currency_picker.selection", label));
        }
    }

    private void choose() {
        // This repeats the ready check because choose can be reached through the focused list
        // button as well as the Select button.
        if (loading || failed || results.stream().noneMatch(currency -> currency.id().equals(selectedId))) return;
        selectionHandler.accept(selectedId); onClose();
    }

    @Override public void receiveServerJsonData(String kind, String path, String json) {
        if (!"currency_index".equals(kind)) return;
        // Clears both load flags before filtering, so filter may now replace a selection that is
        // not in the results.
        catalog.replaceServerIndex(json); loading = false; failed = false; filter();
        // bounds runs first so the list has its geometry before reveal scrolls to the selected
        // row.
        bounds(); rows.reveal(selectedIndex());
    }

    @Override public void receiveServerJsonLoadResult(long requestId, String kind, String path,
            boolean success, String json, String message) {
        // Only failures are handled here; successful data arrives through receiveServerJsonData.
        if (!"currency_index".equals(kind) || success) return;
        loading = false; failed = true; updateControls();
    }

    private void bounds() {
        EditorFlyoutUi.LoadLayout layout = layout();
        rows.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    private int selectedIndex() {
        for (int index = 0; index < results.size(); ++index)
            if (results.get(index).id().equals(selectedId)) return index;
        return -1;
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The owner draws unscaled with an off-screen mouse so it shows no hover effects. The
        // modal background callback below is therefore empty.
        if (owner != null) owner.render(graphics, -10000, -10000, delta);
        double scale = scale(); graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1f);
        try {
        // Turns window coordinates into scaled editor coordinates, rounded to whole pixels.
        int mx = (int) Math.round(mouseX / scale), my = (int) Math.round(mouseY / scale);
        EditorFlyoutUi.renderModal(graphics, editorWidth(), editorHeight(), () -> { }, () -> {
            EditorFlyoutUi.LoadLayout layout = layout();
            EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
            EditorLabelUi.draw(graphics, font, title, layout.titleX(), layout.titleY(),
                    layout.extensionWidth(), 0xffa7ff70, false);
            Component state = text(loading ? "loading" : failed ? "failed" :
                    pipeline.serverAuthoritative() ? "server" : "local");
            EditorLabelUi.draw(graphics, font, state, layout.extensionX(),
                    layout.extensionY(), layout.extensionWidth(), 0xff9ba9ba, false);
            bounds(); rows.draw(graphics, font, selectedIndex(), mx, my);
            if (!loading && !failed && results.isEmpty())
                EditorLabelUi.draw(graphics, font, text("empty"), layout.listX() + 8,
                        layout.listY() + 10, layout.listWidth() - 16, 0xff9ba9ba, false);
            super.render(graphics, mx, my, delta);
        });
        } finally {
            graphics.flush();
            graphics.pose().popPose();
        }
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        final double x = mouseX / scale();
        final double y = mouseY / scale();
        bounds();
        // The list is given the click first. Row selection comes next.
        if (rows.mouseClicked(x, y, button)) return true;
        int row = rows.at(x, y);
        if (button == 0 && row >= 0 && row < results.size()) {
            selectedId = results.get(row).id();
            // Selecting a row focuses the list button so the arrow keys work, but it does not
            // choose.
            setFocused(listFocus); updateControls(); return true;
        }
        EditorFlyoutUi.LoadLayout layout = layout();
        if (x >= layout.listX() && x < layout.listX() + layout.listWidth()
                && y >= layout.listY() && y < layout.listY() + layout.listHeight()) return true;
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        // Only the list scrolls; its result is returned as is.
        bounds(); return rows.wheel(mouseX / scale(), mouseY / scale(), amountY);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (rows.mouseDragged(mouseX / scale(), mouseY / scale(), button)) return true;
        return super.mouseDragged(mouseX / scale(), mouseY / scale(), button, dragX / scale(), dragY / scale());
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean dragging = rows.mouseReleased(button);
        // super is always called, even when the list was dragging, so both see the release.
        return super.mouseReleased(mouseX / scale(), mouseY / scale(), button) || dragging;
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        if (listFocus != null && listFocus.isFocused() && !results.isEmpty()) {
            int current = selectedIndex();
            Integer next = switch (key) {
                // With no selection, current is -1, so Down gives 0 and Up gives -2, which is
                // clamped to 0.
                case GLFW.GLFW_KEY_UP -> current - 1; case GLFW.GLFW_KEY_DOWN -> current + 1;
                case GLFW.GLFW_KEY_HOME -> 0; case GLFW.GLFW_KEY_END -> results.size() - 1;
                // null marks keys that are not navigation keys. They fall through to super, where
                // for example Enter can press the focused list button.
                default -> null;
            };
            if (next != null) {
                int selected = Math.max(0, Math.min(results.size() - 1, next));
                selectedId = results.get(selected).id(); rows.reveal(selected);
                updateControls(); return true;
            }
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void onClose() { Minecraft.getInstance().setScreen(owner); }
    @Override public boolean isPauseScreen() { return false; }

    private double scale() { return EditorScale.renderScale(width, height, 960, 540); }
    private int editorWidth() { return EditorScale.editorWidth(width, scale(), 960); }
    private int editorHeight() { return EditorScale.editorHeight(height, scale(), 540); }
    private EditorFlyoutUi.LoadLayout layout() {
        return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
    }
    private static Component text(String id) {
        return DochiGameEditorText.translatable("dochi.currency_picker." + id);
    }

    private static String name(CurrencyDefinition currency) {
        // When the name is a translation key, it is resolved to text. Otherwise it is used as
        // given.
        return currency.nameTranslationKey() ? DochiGameEditorText.translatable(currency.name()).getString() : currency.name();
    }
}
