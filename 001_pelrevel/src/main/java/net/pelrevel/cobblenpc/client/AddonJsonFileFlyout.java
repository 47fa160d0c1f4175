/*
 * Runs a modal file picker in two modes. Load mode has a search field and a scrollable list of
 * paths, shown either as a flat case-insensitive filter or as folders under folderRoot. Save-as
 * mode has a name field only. build creates the widgets and registers them with the owning screen.
 * The field responder, row clicks and path controls change query, name or selected and then call
 * configure, which recomputes filtered, refreshes the list and enables the primary button. The
 * owner forwards input events here, and every event handler returns true to consume the event.
 * submit passes the chosen value to the accept callback.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class AddonJsonFileFlyout {
    private final Screen owner;
    private final Function<String, Component> labels;
    private final DrmLabelList rows = new DrmLabelList();
    /**
     * Holds the folder navigation state. It is consulted only while folderRoot is non-empty.
     */
    private final CobbleCatalogFolder browser = new CobbleCatalogFolder();
    /**
     * Rebuilt on every configure call. These controls are drawn and hit-tested separately from
     * widgets, so a rebuild never leaves stale buttons registered.
     */
    private final List<Button> pathControls = new ArrayList<>();
    /**
     * An empty value selects flat search mode. Any other value switches listing, labels and clicks
     * to folder browsing.
     */
    private String folderRoot = "";
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * paths is the full distinct, sorted set. filtered is the current view, and the list's row
     * indexes always refer to positions in filtered.
     */
    private List<String> paths = List.of();
    private List<String> filtered = List.of();
    private String query = "";
    /**
     * configure keeps this as either an element of filtered or empty.
     */
    private String selected = "";
    private String name = "";
    private boolean saveAs;
    private int width;
    private int height;
    private Component title;
    private Component context;
    private Font font;
    private Button primary;
    private EditBox input;
    private Consumer<String> accept;

    AddonJsonFileFlyout(Screen owner, Function<String, Component> labels) {
        this.owner = owner;
        this.labels = labels;
    }

    void context(Component value) {
        this.context = value;
    }

    void folderRoot(String value) {
        this.folderRoot = value;
    }

    /**
     * Clears navigation, query, selection and the path set without touching widgets. contains
     * returns false until paths is called again.
     */
    void reset(String initialName) {
        browser.move("");
        query = "";
        selected = "";
        name = initialName;
        paths = List.of();
        filtered = List.of();
        rows.reset();
    }

    boolean contains(String path) {
        return paths.contains(path);
    }

    void paths(List<String> next) {
        // Duplicates are dropped before sorting, so [b, a, b] becomes [a, b]. configure may run
        // before build: with no font yet it only recomputes filtered and selected.
        paths = next.stream().distinct().sorted().toList();
        configure();
    }

    void build(
            Font font,
            int width,
            int height,
            boolean saveAs,
            Component title,
            Component context,
            Component action,
            Consumer<String> accept,
            Runnable cancel,
            Consumer<AbstractWidget> register) {
        this.font = font;
        this.width = width;
        this.height = height;
        this.saveAs = saveAs;
        this.title = title;
        this.context = context;
        this.accept = accept;
        widgets.clear();
        // Both layouts are computed so that one set of ternaries can choose field and footer
        // positions for either mode.
        EditorFlyoutUi.LoadLayout load = EditorFlyoutUi.jsonLoadLayout(width, height);
        EditorFlyoutUi.SaveAsLayout save = EditorFlyoutUi.jsonSaveAsLayout(width, height);
        Component fieldLabel = labels.apply(saveAs ? "file_name" : "search_files");
        EditBox field = DrmEditorUi.textField(font,
                saveAs ? save.nameX() : load.searchX(), saveAs ? save.nameY() : load.searchY(),
                saveAs ? save.nameWidth() : load.searchWidth(), 18, fieldLabel);
        field.setMaxLength(256);
        field.setValue(saveAs ? name : query);
        field.setHint(fieldLabel);
        // In save-as mode typing only updates name. In load mode a new query drops the selection
        // and resets the browser and list state, then configure picks a fresh selection.
        field.setResponder(value -> {
            if (this.saveAs) {
                name = value;
            } else {
                query = value;
                selected = "";
                browser.queryChanged();
                rows.reset();
            }
            configure();
        });
        this.input = field;
        add(field, register);
        if (!saveAs) {
            // Entries are computed before the list is bound, so the list has rows on its first
            // draw.
            configure();
            // A row activation selects the row and submits at once when that leaves a selection.
            // Entering a folder clears selected through refreshFolder, so activating a folder
            // never submits.
            rows.bind(owner, widget -> add(widget, register), labels.apply("files"), index -> {
                selectEntry(index);
                if (!selected.isEmpty()) {
                    submit();
                }
            });
        }
        Component cancelLabel = labels.apply("cancel");
        // Each button is at least 48 wide, otherwise the text width plus 20. A 40-pixel label
        // gives 60.
        int cancelWidth = Math.max(48, font.width(cancelLabel) + 20);
        int actionWidth = Math.max(48, font.width(action) + 20);
        // The footer is right-aligned 16 pixels inside the panel, with the action button placed 6
        // pixels left of cancel.
        int right = (saveAs ? save.x() + save.width() : load.x() + load.width()) - 16;
        int row = saveAs ? save.footerY() : load.footerY();
        this.primary = DrmEditorUi.contentButton(right - cancelWidth - 6 - actionWidth, row,
                actionWidth, 20, action, button -> submit());
        add(this.primary, register);
        add(DrmEditorUi.contentButton(right - cancelWidth, row, cancelWidth, 20, cancelLabel,
                button -> cancel.run()), register);
        // Runs again now that primary exists, so its active state matches the current name or
        // selection.
        configure();
        focusInput();
    }

    void focusInput() {
        if (input != null) {
            owner.setFocused(input);
        }
    }

    private void add(AbstractWidget widget, Consumer<AbstractWidget> register) {
        widgets.add(widget);
        register.accept(widget);
    }

    /**
     * Blank values are ignored, so Enter or the action button does nothing with an empty name or
     * no selection.
     */
    private void submit() {
        String value = saveAs ? name : selected;
        if (!value.isBlank()) {
            accept.accept(value);
        }
    }

    /**
     * Out-of-range indexes, including -1 from a miss, are ignored. In folder mode browser.enter is
     * tried first. When it returns true the view is rebuilt for the new folder; otherwise the
     * entry becomes the selection.
     */
    private void selectEntry(int filteredIndex) {
        if (filteredIndex < 0 || filteredIndex >= filtered.size()) {
            return;
        }
        String value = filtered.get(filteredIndex);
        if (!folderRoot.isEmpty() && browser.enter(value)) {
            refreshFolder();
        } else {
            selected = value;
            configure();
        }
    }

    private void refreshFolder() {
        query = "";
        selected = "";
        rows.reset();
        // The field is cleared only when it holds text, so the search box agrees with the reset
        // query.
        String previous = input.getValue();
        if (!previous.isEmpty()) {
            input.setValue("");
        }
        configure();
        focusInput();
    }

    /**
     * In flat mode matching is a case-insensitive substring test under Locale.ROOT, so query "NPC"
     * keeps "data/npc_a.json". When the old selection drops out, flat mode falls back to the first
     * match. Folder mode falls back to nothing, so a folder is never preselected.
     */
    private void configure() {
        boolean useFolder = !folderRoot.isEmpty();
        filtered = useFolder
                ? browser.entries(paths, folderRoot, query)
                : paths.stream()
                        .filter(path -> path.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                        .toList();
        if (!filtered.contains(selected)) {
            selected = !useFolder && !filtered.isEmpty() ? filtered.getFirst() : "";
        }
        pathControls.clear();
        // List and path-control updates happen only after build has supplied a font, and only in
        // load mode.
        if (font != null && !saveAs) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(width, height);
            // In folder mode, entries ending in "/" are flagged through the icon predicate. Flat
            // mode passes null.
            rows.fileIcons(useFolder ? index -> filtered.get(index).endsWith("/") : null);
            rows.entries(filtered.stream()
                    .map(value -> DrmLabelList.Entry.text(useFolder ? browser.label(value, folderRoot) : value))
                    .toList());
            if (useFolder) {
                pathControls.addAll(browser.controls(font, layout.extensionX(), layout.extensionY(), layout.extensionWidth(),
                        folderRoot, this::refreshFolder));
            }
            rows.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        }
        if (primary != null) {
            // The button is enabled exactly when submit would pass a non-blank value.
            primary.active = !(saveAs ? name : selected).isBlank();
        }
    }

    /**
     * When overlayBlocksMouse is set, -1 is passed as the mouse position, so nothing underneath
     * shows hover.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, boolean overlayBlocksMouse) {
        if (saveAs) {
            EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(width, height);
            EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
            DrmLabelFlow.draw(graphics, font, title, layout.titleX(), layout.titleY(),
                    layout.width() - 32, 0xFFA7FF70);
            DrmLabelFlow.draw(graphics, font, labels.apply("file_name"), layout.nameLabelX(), layout.nameLabelY(),
                    layout.nameX() - layout.nameLabelX() - 8, 0xFFB8C2D0);
            DrmLabelFlow.draw(graphics, font, context, layout.pathLabelX(), layout.pathLabelY(),
                    layout.width() - 36, DrmEditorUi.mutedTextColor());
        } else {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(width, height);
            EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
            DrmLabelFlow.draw(graphics, font, title, layout.titleX(), layout.titleY(),
                    layout.width() - 32, 0xFFA7FF70);
            // The context text shares its area with the path controls, so it is drawn only in flat
            // mode.
            if (folderRoot.isEmpty()) {
                DrmLabelFlow.draw(graphics, font, context, layout.extensionX(), layout.extensionY(),
                        layout.extensionWidth(), DrmEditorUi.mutedTextColor());
            }
            for (Button control : pathControls) {
                control.render(graphics, overlayBlocksMouse ? -1 : mouseX, overlayBlocksMouse ? -1 : mouseY, partialTick);
            }
            // The highlight index is -1 when selected is empty or absent from filtered.
            rows.draw(graphics, font, filtered.indexOf(selected), overlayBlocksMouse ? -1 : mouseX, overlayBlocksMouse ? -1 : mouseY);
            if (filtered.isEmpty()) {
                DrmLabelFlow.draw(graphics, font, labels.apply("empty_files"), layout.listX() + 6, layout.listY() + 8,
                        layout.listWidth() - 16, DrmEditorUi.mutedTextColor());
            }
        }
        for (AbstractWidget widget : widgets) {
            widget.render(graphics, overlayBlocksMouse ? -1 : mouseX, overlayBlocksMouse ? -1 : mouseY, partialTick);
        }
    }

    /**
     * Clicks are tried in order: the list's own handling, a left click on a row, the path
     * controls, then the registered widgets. Copies are iterated because a handler can reach
     * configure, which clears and refills pathControls. The final true keeps clicks from reaching
     * the screen behind.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!saveAs) {
            if (rows.click(mouseX, mouseY, button)) {
                return true;
            }
            int row = rows.at(mouseX, mouseY);
            if (button == 0 && row >= 0) {
                selectEntry(row);
                return true;
            }
            for (Button control : List.copyOf(pathControls)) {
                if (control.active && control.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
        }
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.visible && widget.active && widget.isMouseOver(mouseX, mouseY)
                    && widget.mouseClicked(mouseX, mouseY, button)) {
                // Focus and left-button dragging are set only for the input or for widgets that
                // are children of the owner.
                if (widget == input || owner.children().contains(widget)) {
                    owner.setFocused(widget);
                    owner.setDragging(button == 0);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Wheel input always moves the list in load mode and is always consumed.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (!saveAs) {
            rows.wheel(mouseX, mouseY, deltaY);
        }
        return true;
    }

    boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!saveAs && rows.drag(mouseX, mouseY, button)) {
            return true;
        }
        // Drag and release events reach only the widget the owner currently has focused.
        for (AbstractWidget widget : widgets) {
            if (widget == owner.getFocused()) {
                widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
            }
        }
        return true;
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        rows.release(button);
        owner.setDragging(false);
        for (AbstractWidget widget : widgets) {
            if (widget == owner.getFocused()) {
                widget.mouseReleased(mouseX, mouseY, button);
            }
        }
        return true;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. They submit only while a text
        // field holds focus.
        if ((keyCode == 257 || keyCode == 335) && owner.getFocused() instanceof EditBox) {
            submit();
            return true;
        }
        return DrmModalFocus.key(owner, widgets, keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go only to the focused widget. They are still consumed when no widget is
     * focused.
     */
    boolean charTyped(char codePoint, int modifiers) {
        for (AbstractWidget widget : widgets) {
            if (widget == owner.getFocused()) {
                return widget.charTyped(codePoint, modifiers);
            }
        }
        return true;
    }
}
