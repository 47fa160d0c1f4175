/*
 * Editor screen for placing, scaling, fading and toggling the currency HUD and saving those
 * settings. The current settings value is replaced on every change and pushed to
 * `CurrencyHudOverlay` at once, so the live preview follows edits before saving. A bottom panel
 * holds summary text plus a flow of action buttons that `EditorOwnerFormFlow` positions, clips and
 * scrolls. The area above the panel lets the user drag the HUD outline. Setting-changing buttons
 * rebuild the widgets through `init`, so labels such as visible/hidden stay current.
 */
package net.pelrevel.dce.core.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

final class CurrencyHudEditScreen extends DochiEditorScreen {
    private static String tr(String key, Object... args) {
        return I18n.get("dochi.currency_hud.editor." + key, args);
    }

    private final int entityId;
    /**
     * The document is held only so the Back button can hand it and the entity id to the HUD maker.
     * A null document becomes an empty one; otherwise the screen keeps its own copy.
     */
    private final DialogueDocument document;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private CurrencyHudOverlay.HudSettings settings;
    private boolean draggingHud;
    private int dragOffsetX;
    private int dragOffsetY;
    private String status = "";
    private int barY;
    private final EditorOwnerFormFlow footer = new EditorOwnerFormFlow();
    private final EditorLabelDocument summary = new EditorLabelDocument();

    CurrencyHudEditScreen(int entityId, DialogueDocument document) {
        super(DochiGameEditorText.translatable("dochi.currency_hud.editor.title"));
        this.entityId = entityId;
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        // Currency storage is reloaded before the settings snapshot is taken.
        CurrencyStorage.reload();
        this.settings = CurrencyHudOverlay.settingsSnapshot();
    }

    @Override
    protected void init() {
        // `init` also runs after every setting button press, so old widgets and painted buttons
        // are cleared first to avoid duplicates.
        clearWidgets();
        styledButtons.clear();
        footer.begin("currency-hud");
        List<String> labels = List.of(
                tr("back"), tr("save"), tr(settings.visible() ? "visible" : "hidden"),
                tr("scale_down"), tr("scale_up"), tr("alpha_down"), tr("alpha_up"));
        // Lays the seven labels out in the screen width minus 40. Each cell's `index` points back
        // into `labels`, which fixes the switch cases below.
        LabelFlowLayout.Flow layout = LabelFlowLayout.actions(labels, 0, 0,
                Math.max(1, width - 40), 6, 36, 180, font::width);
        // The panel is the flow's height plus 64, capped at the screen height minus 16. With
        // height 240 and a flow bottom of 40, the panel is 104, `barY` is 128 and the buttons
        // start at 176.
        int panelHeight = Math.min(Math.max(1, height - 16),
                layout.bottom() + 64);
        this.barY = Math.max(8, height - 8 - panelHeight);
        // The 48-pixel gap above the buttons holds the 32-pixel summary text area placed at `barY`
        // + 8.
        int top = barY + 48;
        footer.region(12, top, Math.max(1, width - 24),
                Math.max(1, height - top - 14));
        for (LabelFlowLayout.Cell cell : layout.cells()) {
            int index = cell.index();
            String label = labels.get(index);
            Button button = addButton(16 + cell.x(), top + cell.y(),
                    cell.width(), cell.height(), label, b -> {
                switch (index) {
                    // Back leaves for the HUD maker's currency layout with the same entity and
                    // document. Unsaved settings stay applied on the overlay only.
                    case 0 -> EditorGuiScaleGuard.openEditorScreen(HudMakerScreen.openCurrencyLayout(entityId, document));
                    case 1 -> saveHud();
                    case 2 -> settings = settings.withVisible(!settings.visible());
                    case 3 -> settings = settings.withScale(settings.scale() - 0.1F);
                    case 4 -> settings = settings.withScale(settings.scale() + 0.1F);
                    case 5 -> settings = settings.withAlpha(settings.alpha() - 0.1F);
                    case 6 -> settings = settings.withAlpha(settings.alpha() + 0.1F);
                    default -> {}
                }
                // Only the setting changes (indices 2 and up) push to the overlay and rebuild.
                // Save updates the overlay itself, and Back leaves the screen.
                if (index >= 2) {
                    CurrencyHudOverlay.setSettings(settings);
                    init();
                }
            });
            // `addButton` has just appended this button's painted copy, so it is the last list
            // entry.
            StyledButton paint = styledButtons.get(styledButtons.size() - 1);
            footer.add(button, paint.x, paint.y, paint.width, paint.height,
                    paint.height, label, false, r -> {
                EditorOwnerFormFlow.widget(button, r);
                paint.x = r.x(); paint.y = r.y();
                paint.width = r.width(); paint.height = r.height();
            });
        }
        footer.finish(font);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The preview is drawn before the panel, so the panel covers any part of the HUD under it.
        CurrencyHudOverlay.renderEditorPreview(graphics, settings);
        int w = CurrencyHudOverlay.hudPixelWidth(settings);
        int h = CurrencyHudOverlay.hudPixelHeight(settings);
        // The outline turns green while hovered or dragged and is blue otherwise.
        int border = draggingHud || inside(mouseX, mouseY, settings.x(), settings.y(), w, h)
                ? 0xFFA7FF70 : 0xFF9DC5FF;
        graphics.renderOutline(settings.x(), settings.y(), w, h, border);

        DrmUiSkinRenderer.drawClientPanel(graphics, 8, barY, Math.max(1, width - 16), Math.max(1, height - barY - 8),
                0xEE111820, 0xFF3A3F4A);
        List<Component> text = new ArrayList<>();
        text.add(DochiGameEditorText.color(DochiGameEditorText.literal(tr("title")), 0xFFA7FF70));
        text.add(DochiGameEditorText.literal(hudSummary()));
        // Status text appears only after a save attempt has set it.
        if (!status.isBlank()) text.add(DochiGameEditorText.color(DochiGameEditorText.literal(status), 0xFFA7FF70));
        summary.text(text);
        summary.bounds(font, 16, barY + 8, Math.max(1, width - 32), 32);
        summary.draw(graphics, font, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false);
        drawStyledButtons(graphics, mouseX, mouseY);
        footer.draw(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // The summary and footer get the click first, then widgets, but only where the footer
        // allows that listener at this point, so scrolled-out buttons don't react.
        if (summary.mouseClicked(mouseX, mouseY, button)
                || footer.click(mouseX, mouseY, button)) return true;
        for (GuiEventListener listener : children()) {
            if (footer.allows(listener, mouseX, mouseY)
                    && listener.mouseClicked(mouseX, mouseY, button)) {
                setFocused(listener);
                return true;
            }
        }
        // Clicks on or below the panel are consumed, so they never start a HUD drag.
        if (mouseY >= barY) return true;
        if (button == 0 && inside(mouseX, mouseY, settings.x(), settings.y(),
                CurrencyHudOverlay.hudPixelWidth(settings), CurrencyHudOverlay.hudPixelHeight(settings))) {
            draggingHud = true;
            // The offset from the HUD corner is kept, so dragging moves the box without snapping
            // its corner to the cursor.
            dragOffsetX = (int) Math.round(mouseX) - settings.x();
            dragOffsetY = (int) Math.round(mouseY) - settings.y();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (summary.mouseDragged(mouseX, mouseY, button)
                || footer.drag(mouseX, mouseY, button)) return true;
        if (draggingHud && button == 0) {
            // Keeps the HUD fully on screen: with width 320 and a 100-pixel-wide HUD, x stays in
            // 0..220. A HUD wider than the screen is pinned to 0.
            int nextX = clamp((int) Math.round(mouseX) - dragOffsetX, 0,
                    Math.max(0, width - CurrencyHudOverlay.hudPixelWidth(settings)));
            int nextY = clamp((int) Math.round(mouseY) - dragOffsetY, 0,
                    Math.max(0, height - CurrencyHudOverlay.hudPixelHeight(settings)));
            settings = settings.withPosition(nextX, nextY);
            // Each drag step updates the live overlay. Nothing is written until Save.
            CurrencyHudOverlay.setSettings(settings);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        // The non-short-circuit `|` makes both the summary and the footer see every release, so
        // each can end its own drag.
        boolean released = summary.mouseReleased(button)
                | footer.release(button);
        if (released) return true;
        if (button == 0 && draggingHud) {
            draggingHud = false;
            return true;
        }
        return false;
    }

    private void saveHud() {
        try {
            // A failing save leaves the overlay untouched and shows the exception message in the
            // status line.
            settings.save();
            CurrencyHudOverlay.setSettings(settings);
            status = tr("saved");
        } catch (IOException | RuntimeException e) {
            status = tr("save_failed", e.getMessage());
        }
    }

    private String hudSummary() {
        // `Locale.ROOT` keeps a '.' decimal separator whatever the user's locale, with one decimal
        // place.
        return tr("summary", settings.x(), settings.y(), String.format(Locale.ROOT, "%.1f", settings.scale()),
                String.format(Locale.ROOT, "%.1f", settings.alpha()));
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press) {
        // Registers the real clickable control and records a `StyledButton` with the same
        // rectangle and label, which `drawStyledButtons` paints.
        Button b = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, height, press));
        b.setMessage(DochiGameEditorText.literal(label));
        styledButtons.add(new StyledButton(b, x, y, width, height, label));
        return b;
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Scrolling over the panel is consumed even when neither the summary nor the footer
        // scrolled.
        return summary.wheel(x, y, dy)
                || footer.wheel(x, y, dy) || y >= barY;
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            // Each button is clipped to the footer region. The `finally` unclips even if drawing
            // throws, keeping the clip state balanced.
            boolean clipped = footer.clip(graphics, button.control);
            try {
                boolean hovered = footer.allows(button.control, mouseX, mouseY)
                        && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                DrmUiSkinRenderer.drawClientControl(graphics,
                        button.x, button.y, button.width, button.height, true,
                        hovered || getFocused() == button.control);
                EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(button.label),
                        button.x, button.y, button.width, button.height, 6, true,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            } finally {
                footer.unclip(graphics, clipped);
            }
        }
    }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // Both edges are inclusive, so a box of width w answers to w + 1 pixel columns.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Painted copy of a button. Its coordinates are mutable because footer placement moves them
     * after creation.
     */
    private static final class StyledButton {
        final Button control;
        final String label;
        int x;
        int y;
        int width;
        int height;

        StyledButton(Button control, int x, int y, int width, int height, String label) {
            this.control = control;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }
    }
}
