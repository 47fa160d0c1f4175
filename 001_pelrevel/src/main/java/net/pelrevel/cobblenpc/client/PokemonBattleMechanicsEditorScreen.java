/*
 * Modal editor for a Pokemon's battle mechanics: tera type, dynamax level, the gigantamax flag and
 * which gimmicks are allowed, drawn over the parent screen. Every change replaces draft with a new
 * PokemonBattleMechanics, and onApply receives it only when Apply is pressed; Cancel and onClose
 * return to the parent without calling onApply. Widget placement in init and painting in render
 * share layout(), which sizes the panel from translated text widths and from the number of help
 * lines. Everything is drawn in a scaled editor space. EditorChoiceMenu, the tera dropdown, gets
 * first chance at each input event.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class PokemonBattleMechanicsEditorScreen extends Screen {
    /**
     * The empty first entry means no tera type, and teraLabel shows it with the "none" text.
     */
    private static final List<String> TERA_TYPES = List.of("", "normal", "fire", "water", "electric", "grass", "ice",
            "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel",
            "fairy");
    private final Screen parent;
    private final Consumer<CobbleTrainerData.PokemonBattleMechanics> onApply;
    /**
     * The draft is never changed in place; each edit builds a new instance from its fields,
     * ordered tera type, dynamax level, gigantamax factor, disabled gimmicks.
     */
    private CobbleTrainerData.PokemonBattleMechanics draft;
    private Button teraButton;
    private Button decreaseLevel;
    private Button increaseLevel;

    PokemonBattleMechanicsEditorScreen(Screen parent, CobbleTrainerData.PokemonBattleMechanics mechanics,
            Consumer<CobbleTrainerData.PokemonBattleMechanics> onApply) {
        super(Component.translatable("screen.cobble_npc.pokemon_gimmicks.title"));
        this.parent = parent;
        this.draft = mechanics == null ? CobbleTrainerData.PokemonBattleMechanics.defaults() : mechanics;
        this.onApply = onApply;
    }

    @Override
    protected void init() {
        // init runs again on resize, so old widgets are cleared and an open choice menu is closed
        // first; otherwise controls would be duplicated and a stale menu left behind.
        clearWidgets();
        EditorChoiceMenu.close(this);
        Layout layout = layout();
        int left = layout.x() + 18;
        int content = layout.width() - 36;
        // The row is as wide as the label column plus the widest tera label, so any choice fits.
        teraButton = addRenderableWidget(DrmEditorUi.choiceRow(left, layout.y() + 46,
                layout.labelWidth() + teraWidth(), layout.labelWidth(),
                Component.translatable("screen.cobble_npc.pokemon_gimmicks.tera_label"), teraLabel(draft.teraType()),
                button -> openTera()));
        int controlsLeft = left + layout.labelWidth();
        // The minus button sits at the start of the controls and the plus button 76 pixels
        // further; render centers the level number 50 pixels in, between them.
        decreaseLevel = addButton(controlsLeft, layout.y() + 74, 24, Component.literal("-"),
                button -> changeDynamaxLevel(-1));
        increaseLevel = addButton(controlsLeft + 76, layout.y() + 74, 24, Component.literal("+"),
                button -> changeDynamaxLevel(1));
        // refreshLevelButtons dereferences both level buttons, so it must run after both are
        // created.
        refreshLevelButtons();
        // The switch reads its state through the supplier, and toggling it rebuilds the draft with
        // the gigantamax flag inverted.
        addRenderableWidget(DrmEditorUi.compactSwitchButton(left, layout.y() + 102, content,
                Component.translatable("screen.cobble_npc.pokemon_gimmicks.gigantamax"), () -> draft.gigantamaxFactor(),
                button -> draft = new CobbleTrainerData.PokemonBattleMechanics(draft.teraType(), draft.dynamaxLevel(),
                        !draft.gigantamaxFactor(), draft.disabledGimmicks())));
        // Gimmicks fill two columns: index i goes to column i % 2 and row i / 2, with rows 26
        // pixels apart. For example, i = 3 lands in the right column, second row, at y + 188.
        for (int i = 0; i < CobbleTrainerData.PokemonBattleMechanics.GIMMICKS.size(); i++) {
            String gimmick = CobbleTrainerData.PokemonBattleMechanics.GIMMICKS.get(i);
            addRenderableWidget(DrmEditorUi.compactSwitchButton(left + (i % 2) * (layout.columnWidth() + 18),
                    layout.y() + 162 + (i / 2) * 26, layout.columnWidth(),
                    Component.translatable("screen.cobble_npc.pokemon_gimmicks.allow_" + gimmick),
                    () -> draft.allowsGimmick(gimmick),
                    button -> draft = draft.withGimmickAllowed(gimmick, !draft.allowsGimmick(gimmick))));
        }
        Component apply = Component.translatable("screen.cobble_npc.common.apply");
        Component cancel = Component.translatable("screen.cobble_npc.trainer.stats.cancel");
        int applyWidth = DrmEditorUi.contentButtonWidth(content, apply);
        int cancelWidth = DrmEditorUi.contentButtonWidth(content, cancel);
        // The footer row sits 30 pixels above the panel bottom. Cancel is right-aligned 18 pixels
        // from the panel edge, and Apply sits 8 pixels to its left.
        int footerY = layout.y() + layout.height() - 30;
        int cancelLeft = layout.x() + layout.width() - 18 - cancelWidth;
        addButton(cancelLeft - 8 - applyWidth, footerY, applyWidth, apply, button -> applyAndClose());
        addButton(cancelLeft, footerY, cancelWidth, cancel, button -> onClose());
    }

    private void openTera() {
        // Each option pairs the tera id with its translated text. Picking one rebuilds the draft
        // and relabels the button, because the button's message is not read back from the draft.
        EditorChoiceMenu.open(this, font, TERA_TYPES.stream()
                .map(type -> new EditorChoiceMenu.Option(type, teraLabel(type).getString()))
                .toList(), draft.teraType(), editorWidth(), editorHeight(), renderScale(), value -> {
                    draft = new CobbleTrainerData.PokemonBattleMechanics(value, draft.dynamaxLevel(),
                            draft.gigantamaxFactor(), draft.disabledGimmicks());
                    teraButton.setMessage(teraLabel(value));
                });
    }

    private void changeDynamaxLevel(int delta) {
        // No range check is made here; the dynamax level stays within 0..10 only because
        // refreshLevelButtons disables minus at 0 and plus at 10.
        draft = new CobbleTrainerData.PokemonBattleMechanics(draft.teraType(), draft.dynamaxLevel() + delta,
                draft.gigantamaxFactor(), draft.disabledGimmicks());
        refreshLevelButtons();
    }

    private void refreshLevelButtons() {
        decreaseLevel.active = draft.dynamaxLevel() > 0;
        increaseLevel.active = draft.dynamaxLevel() < 10;
    }

    private Component teraLabel(String type) {
        return type.isBlank()
                ? Component.translatable("screen.cobble_npc.trainer.none")
                : Component.translatable("screen.cobble_npc.random_party.type." + type);
    }

    private int teraWidth() {
        // The widest translated tera label plus 30 pixels of padding, so the row is sized for the
        // longest choice.
        return TERA_TYPES.stream().mapToInt(type -> font.width(teraLabel(type))).max().orElse(48) + 30;
    }

    private void applyAndClose() {
        // With no callback, Apply simply closes the screen.
        if (onApply != null) {
            onApply.accept(draft);
        }
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (parent != null) {
            // The parent is painted first as the backdrop, and it gets off-screen mouse
            // coordinates so none of its widgets show a hover state.
            parent.render(graphics, -10000, -10000, partialTick);
        }
        double renderScale = renderScale();
        // Widgets live in scaled editor space, so the mouse is converted into that space for hover
        // checks.
        int scaledMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, renderScale));
        int scaledMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, renderScale));
        graphics.pose().pushPose();
        // Everything drawn after this is in editor units. The finally block always ends the flyout
        // and pops the pose, so the pose stack stays balanced even if drawing throws.
        graphics.pose().scale((float) renderScale, (float) renderScale, 1.0f);
        DrmEditorUi.beginFlyout(graphics, editorWidth(), editorHeight());
        try {
            Layout layout = layout();
            int left = layout.x() + 18;
            int top = layout.y();
            EditorFlyoutUi.drawPanel(graphics, layout.x(), top, layout.width(), layout.height());
            DrmEditorUi.drawText(graphics, font, title, left, top + 16, -920328);
            DrmEditorUi.horizontalDivider(graphics, left, top + 34, layout.width() - 36);
            DrmEditorUi.drawRowLabel(graphics, font, Component.translatable("screen.cobble_npc.pokemon_gimmicks.dynamax_label"), left, top + 74,
                    layout.labelWidth() - 12, 20, -4668720);
            DrmEditorUi.drawCenteredText(graphics, font, Integer.toString(draft.dynamaxLevel()), left + layout.labelWidth() + 50, top + 80,
                    DrmEditorUi.textColor());
            DrmEditorUi.horizontalDivider(graphics, left, top + 132, layout.width() - 36);
            DrmEditorUi.drawText(graphics, font, Component.translatable("screen.cobble_npc.pokemon_gimmicks.permissions"), left,
                    top + 144, -7488513);
            int helpY = top + 246;
            for (FormattedCharSequence line : font.split(Component.translatable("screen.cobble_npc.pokemon_gimmicks.help"),
                    layout.width() - 36)) {
                DrmEditorUi.drawText(graphics, font, line, left, helpY, -4668720);
                helpY += font.lineHeight + 2;
            }
            DrmEditorUi.horizontalDivider(graphics, left, top + layout.height() - 40, layout.width() - 36);
            // While the dropdown is open, widgets get an off-screen mouse so nothing under it
            // highlights, and the menu is drawn last so it stays on top.
            boolean choiceOpen = EditorChoiceMenu.active(this);
            super.render(graphics, choiceOpen ? -10000 : scaledMouseX, choiceOpen ? -10000 : scaledMouseY, partialTick);
            EditorChoiceMenu.render(this, graphics);
        } finally {
            EditorFlyoutUi.end(graphics);
            graphics.pose().popPose();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The open menu consumes clicks first; any other click is converted to editor coordinates
        // before it reaches the widgets.
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) {
            return true;
        }
        double renderScale = renderScale();
        return super.mouseClicked(AddonEditorViewport.toEditorMouse(mouseX, renderScale),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return EditorChoiceMenu.wheel(this, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return EditorChoiceMenu.drag(this, mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return EditorChoiceMenu.release(this) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return EditorChoiceMenu.key(this, keyCode) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char symbol, int modifiers) {
        return EditorChoiceMenu.character(this) || super.charTyped(symbol, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }

    /**
     * Left empty so no dimming covers the parent that render has already drawn.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void clearFocus() {
    }

    @Override
    public void onClose() {
        // The menu is closed before switching screens, and control returns to the parent rather
        // than to no screen.
        EditorChoiceMenu.close(this);
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private Button addButton(int x, int y, int buttonWidth, Component label, Button.OnPress press) {
        return addRenderableWidget(DrmEditorUi.button(x, y, buttonWidth, 20, label, press));
    }

    private Layout layout() {
        // Column width starts as the widest allow-label plus 44 pixels for the switch.
        int columnWidth = 0;
        for (String gimmick : CobbleTrainerData.PokemonBattleMechanics.GIMMICKS) {
            columnWidth = Math.max(columnWidth,
                    font.width(Component.translatable("screen.cobble_npc.pokemon_gimmicks.allow_" + gimmick)) + 44);
        }
        int labelWidth = Math.max(font.width(Component.translatable("screen.cobble_npc.pokemon_gimmicks.tera_label")),
                font.width(Component.translatable("screen.cobble_npc.pokemon_gimmicks.dynamax_label"))) + 12;
        int controlWidth = labelWidth + Math.max(teraWidth(), 100);
        // The panel is at least 400 wide and grows to fit two columns plus 54 pixels or the
        // controls plus 36, but it is capped at the editor width minus 32.
        int panelWidth = Math.min(editorWidth() - 32, Math.max(400, Math.max(columnWidth * 2 + 54, controlWidth + 36)));
        // The column width is recomputed from the final panel width, so both columns fill it even
        // when the panel was widened or capped.
        columnWidth = (panelWidth - 54) / 2;
        int helpLines = font.split(Component.translatable("screen.cobble_npc.pokemon_gimmicks.help"), panelWidth - 36)
                .size();
        // Help text starts at 246, and 54 more pixels leave room for the footer. Example: with a
        // line height of 9 and two help lines, the height is 246 + 22 + 54 = 322.
        int panelHeight = 246 + helpLines * (font.lineHeight + 2) + 54;
        return new Layout((editorWidth() - panelWidth) / 2, (editorHeight() - panelHeight) / 2, panelWidth, panelHeight,
                columnWidth, labelWidth);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        if (parent != null) {
            // The parent is resized too, so the backdrop it draws matches the new window;
            // super.resize then runs init again.
            parent.resize(minecraft, width, height);
        }
        super.resize(minecraft, width, height);
    }

    private double renderScale() { return AddonEditorViewport.renderScale(width, height); }
    private int editorWidth() { return AddonEditorViewport.editorWidth(width, renderScale()); }
    private int editorHeight() { return AddonEditorViewport.editorHeight(height, renderScale()); }

    private record Layout(int x, int y, int width, int height, int columnWidth, int labelWidth) {
    }
}
