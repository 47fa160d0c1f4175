/*
 * Supplies the widgets and drawing helpers that the editor screens build on. Static factories
 * create Button and EditBox subclasses; each subclass's renderWidget first asks DrmUiSkinRenderer
 * to paint a skin and, when that call returns false, falls back to flat fills and outlines. Most
 * button factories first test the caption with EditorControlStyle.isFind and return an
 * EditorControlUi find button instead of their own widget. Text drawn through these helpers reads
 * its shadow setting from the current screen on every call. Flyouts, modals and dropdowns are
 * raised in z, and beginDropdown leaves a pushed pose that the caller must pop. Selected, checked
 * and locked states are read from suppliers each frame rather than stored.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.pelrevel.cobblenpc.EditorSettingRowLayout;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorMultilineUi;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.LegacyDrmClientHost;
import net.pelrevel.dce.core.client.ClientUiStyleSettings;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.DrmUiTextColors;
import net.pelrevel.dce.core.client.EditorNavigationButtons;
import net.pelrevel.dce.core.client.EditorTopbarLayout;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Static-only holder; the private constructor blocks instances, and the nested widget classes can
 * be built only through the factory methods below.
 */
final class DrmEditorUi {
    /**
     * Packed ARGB colours shared with the editor screens; PANEL_BORDER_COLOR is the border every
     * client panel and divider helper here passes to the skin renderer.
     */
    static final int BACKDROP_COLOR = -535817190;
    static final int TOPBAR_COLOR = -266723287;
    static final int PANEL_COLOR = -401138395;
    static final int PANEL_BORDER_COLOR = -10786696;
    static final int TITLE_COLOR = -5767312;
    static final int HEADER_COLOR = -7488513;
    static final int LABEL_COLOR = -4668720;

    /**
     * Shared layout metrics. ROW_HEIGHT is the default control height and also the horizontal
     * offset of a checkbox label. The switch track sizes fix where every SwitchButton places its
     * track.
     */
    static final int ROW_HEIGHT = 20;
    static final int ROW_GAP = 8;
    static final int SECTION_GAP = 12;
    static final int ACTION_SMALL_WIDTH = 64;
    static final int ACTION_WIDTH = 92;
    static final int OPTION_MIN_WIDTH = 140;
    static final int OPTION_MAX_WIDTH = 220;
    static final int SWITCH_TRACK_WIDTH = 36;
    static final int SWITCH_TRACK_HEIGHT = 14;
    /**
     * Smallest size a checkbox is drawn at; checkbox() raises smaller requests to it, and
     * CheckButton also uses it for its box and focus outline.
     */
    private static final int CHECKBOX_NATIVE_SIZE = 12;

    private DrmEditorUi() {}

    /**
     * Draws the bar through EditorResizeBarUi, always passing false for the argument that comes
     * before hovered and dragging.
     */
    static void resizeBar(GuiGraphics context, int x, int y, int w, int h, boolean hovered, boolean dragging) {
        EditorResizeBarUi.draw(context, x, y, w, h, false, hovered, dragging);
    }

    /**
     * Starts a flyout layer drawn above the regular editor widgets.
     */
    static void beginFlyout(GuiGraphics context, int width, int height) {
        // The flyout layer is opened first, and only then is z lifted by 100. Draws that follow
        // therefore sit above widgets drawn at the default depth, until EditorFlyoutUi.end closes
        // the layer.
        EditorFlyoutUi.begin(context, width, height);
        context.pose().translate(0.0F, 0.0F, Math.max(0, 100));
    }

    /**
     * Renders the base content, then the modal content inside a flyout layer.
     */
    static void renderModal(GuiGraphics context, int width, int height,
                            Runnable base, Runnable modal) {
        // The base is drawn before the flyout opens, so it stays underneath. The finally block
        // closes the flyout even when the modal callback throws, so a later frame never inherits
        // an open layer.
        base.run();
        beginFlyout(context, width, height);
        try {
            modal.run();
        } finally {
            EditorFlyoutUi.end(context);
        }
    }

    static int textColor() {
        return DrmUiTextColors.primary();
    }

    static int mutedTextColor() {
        return DrmUiTextColors.secondary();
    }

    static int drawText(GuiGraphics context, Font renderer, String text, int x, int y, int color) {
        // Every drawText overload passes the caller's colour and the shadow flag computed from the
        // current screen, and returns the int that GuiGraphics.drawString returns.
        return context.drawString(renderer, text, x, y, color, configuredEditorTextShadow());
    }

    static int drawText(GuiGraphics context, Font renderer, Component text, int x, int y, int color) {
        return context.drawString(renderer, text, x, y, color, configuredEditorTextShadow());
    }

    static int drawText(GuiGraphics context, Font renderer, FormattedCharSequence text,
                        int x, int y, int color) {
        return context.drawString(renderer, text, x, y, color, configuredEditorTextShadow());
    }

    static void drawCenteredText(GuiGraphics context, Font renderer, String text, int centerX, int y, int color) {
        // The left edge is the centre minus half the measured width, using integer division; for
        // example, text 41 wide at centerX 100 starts at x 80.
        drawText(context, renderer, text, centerX - renderer.width(text) / 2, y, color);
    }

    static void drawCenteredText(GuiGraphics context, Font renderer, Component text,
                                 int centerX, int y, int color) {
        drawText(context, renderer, text, centerX - renderer.width(text) / 2, y, color);
    }

    static void drawCenteredText(GuiGraphics context, Font renderer, FormattedCharSequence text,
                                 int centerX, int y, int color) {
        drawText(context, renderer, text, centerX - renderer.width(text) / 2, y, color);
    }

    /**
     * Registers the widget's bounds as a hover region and replaces its own tooltip.
     */
    static void addHoverRegion(EditorHoverTextController controller,
                               AbstractWidget widget,
                               Supplier<Component> title,
                               Supplier<Component> help) {
        // A null controller or widget registers nothing and leaves the widget's own tooltip
        // untouched.
        if (controller == null || widget == null) {
            return;
        }
        // The vanilla tooltip is cleared so that only the controller's hover text shows for this
        // widget. A ToolbarButton is also flagged, so it passes false as the last skin argument
        // instead of true.
        widget.setTooltip(null);
        if (widget instanceof ToolbarButton toolbar) {
            toolbar.managedHover = true;
        }
        // The region copies the widget's bounds as they are now; if the widget is later moved or
        // resized, the region keeps the old rectangle until it is registered again.
        addHoverRegion(controller, widget.getX(), widget.getY(),
                widget.getWidth(), widget.getHeight(), title, help);
    }

    static void addHoverRegion(EditorHoverTextController controller,
                               int x, int y, int width, int height,
                               Supplier<Component> title,
                               Supplier<Component> help) {
        // Regions with zero or negative width or height are dropped, so collapsed widgets never
        // catch hover.
        if (controller == null || width <= 0 || height <= 0) {
            return;
        }
        // The title and help suppliers are wrapped, not evaluated, so the text is read whenever
        // the controller asks for it and can follow changing state.
        controller.addRegion(x, y, width, height,
                () -> hoverString(title),
                () -> hoverString(help));
    }

    static boolean renderHover(EditorHoverTextController controller, GuiGraphics context,
                               Font renderer, int mouseX, int mouseY,
                               int viewportWidth, int viewportHeight, boolean blocked) {
        // A null controller reports false, meaning nothing was drawn; otherwise the controller's
        // own result is returned.
        return controller != null && controller.render(context, renderer, mouseX, mouseY,
                viewportWidth, viewportHeight, blocked);
    }

    private static String hoverString(Supplier<Component> supplier) {
        // A missing supplier yields an empty component, and a supplier that returns null yields an
        // empty string, so hover callbacks never see null.
        Component value = supplier == null ? Component.empty() : supplier.get();
        return value == null ? "" : value.getString();
    }

    /**
     * Draws a wrapped row label, vertically centered in the given height.
     */
    static void drawRowLabel(GuiGraphics context, Font renderer, Component label,
                             int x, int y, int width, int height, int color) {
        // The label wraps at the given width, raised to at least 1 so a zero or negative width
        // still splits.
        List<FormattedCharSequence> lines = renderer.split(label, Math.max(1, width));
        // The block is centred with integer division. Two 9-pixel lines in a 20-pixel row start at
        // y + 1. Three lines need 27 pixels, so (20 - 27) / 2 truncates to -3 and the text starts
        // 3 px above the row.
        int start = y + (height - lines.size() * renderer.lineHeight) / 2;
        for (FormattedCharSequence line : lines) {
            drawText(context, renderer, line, x, start, color);
            start += renderer.lineHeight;
        }
    }

    private static void drawButtonLabel(GuiGraphics context, Font renderer, Button button, int color) {
        drawButtonLabel(context, renderer, button, button.getMessage(), color);
    }

    static int controlHeight(AbstractWidget widget) {
        // A setting row can be taller than its widget because its label wraps within the label
        // column. The result is the larger of the widget height and lines × lineHeight + 2. For
        // example, a label wrapping to three 9-pixel lines gives 29 in a 20-pixel row.
        if (widget instanceof SettingRowButton row) {
            Font renderer = Minecraft.getInstance().font;
            return Math.max(widget.getHeight(), renderer.split(row.label,
                    Math.max(1, row.layout.labelWidth())).size() * renderer.lineHeight + 2);
        }
        return widget.getHeight();
    }

    static int captionHeight(Component message, int width) {
        Font renderer = Minecraft.getInstance().font;
        // The split width is Integer.MAX_VALUE, so only line breaks inside the message add lines.
        // With 9-pixel lines, two lines give max(20, 20) = 20 and three give 29.
        return Math.max(ROW_HEIGHT, renderer.split(message, Integer.MAX_VALUE).size()
                * renderer.lineHeight + 2);
    }

    private static void drawButtonLabel(GuiGraphics context, Font renderer, Button button,
                                        Component message, int color) {
        drawControlCaption(context, renderer, message, button.getX(), button.getY(),
                button.getWidth(), button.getHeight(), color);
    }

    /**
     * Draws each caption line centered inside the control with a 4 px inset.
     */
    private static void drawControlCaption(GuiGraphics context, Font renderer, Component message,
                                           int x, int y, int width, int height, int color) {
        // Buffered geometry, such as the surface the caller just filled, is flushed before the
        // text is drawn, so the caption is submitted after that surface.
        context.flush();
        List<FormattedCharSequence> lines = renderer.split(message, Integer.MAX_VALUE);
        // The caption block is centred, but never starts closer than 1 px below the top. One
        // 9-pixel line in a 20-pixel button starts at y + 5; two lines start at y + 1; more lines
        // also start at y + 1.
        int lineY = y + Math.max(1, (height - lines.size() * renderer.lineHeight) / 2);
        for (FormattedCharSequence line : lines) {
            // Each line is centred in a box inset 4 px on both sides; the width is kept at least 1
            // for controls narrower than 9 px.
            drawFlowCaption(context, renderer, line, x + 4, lineY, Math.max(1, width - 8), true, color);
            lineY += renderer.lineHeight;
        }
    }

    private static void drawActionLabel(GuiGraphics context, Button button, Component message,
                                        int color) {
        // Uses the client's current font instead of taking one as an argument, then draws the same
        // inset, centred caption as drawButtonLabel.
        Font renderer = Minecraft.getInstance().font;
        drawControlCaption(context, renderer, message, button.getX(), button.getY(),
                button.getWidth(), button.getHeight(), color);
    }

    static void drawFlowCaption(GuiGraphics context, Font renderer, FormattedCharSequence text,
                                int x, int y, int width, boolean centered, int color) {
        // The drawing of a single line within the given width is left to
        // DrmEditorLabelUi.drawFlow, and the shadow setting is added here so every flow caption
        // follows the screen rule.
        DrmEditorLabelUi.drawFlow(context, renderer, text, x, y, width, centered,
                color, configuredEditorTextShadow());
    }

    // Runtime screens and the case without a screen always draw shadows.
    private static boolean configuredEditorTextShadow() {
        // Outside the listed screens, the DrmUiTextColors setting decides. The screen is looked up
        // on every call, so switching screens changes the shadow without rebuilding any widget.
        Screen screen = Minecraft.getInstance().screen;
        return screen == null
                || screen instanceof BattlePresentationScreen
                || screen instanceof PokeMartRuntimeScreen
                || screen instanceof StarterSelectorRuntimeScreen
                || screen instanceof CobbleNpcBattleConfirmScreen
                || DrmUiTextColors.shadowEnabled();
    }

    static void backdrop(GuiGraphics context, int width, int height, int color) {
        // Fills the whole area from the origin; callers pass the screen size to cover it.
        context.fill(0, 0, width, height, color);
    }

    static Button button(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        // A caption recognised by EditorControlStyle.isFind is replaced by a find button whose
        // text is that caption's description; the requested width and height are not used on that
        // path.
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // Sizes are clamped to at least 24 × 18; for example, a 10 × 12 request gives a 24 × 18
        // button.
        return new StyledButton(x, y, Math.max(24, width), Math.max(18, height), message, onPress);
    }

    static Button repeatButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // Same clamping as button(), but the result keeps firing its press while the left mouse
        // button is held.
        return new HoldRepeatButton(x, y, Math.max(24, width), Math.max(18, height), message, onPress);
    }

    /**
     * Adds Back/Forward toolbar buttons; the button at x 16 gets the Back icon.
     */
    static void addNavigation(Screen screen, NavigationToolbar toolbar, Runnable back) {
        // The && order means CobblebikeDrmClient is consulted only for screens that
        // LegacyDrmClientHost owns. Its callback runs the optional back action and always reports
        // success. When that client adds the navigation, nothing else is added.
        if (LegacyDrmClientHost.owns(screen)
                && CobblebikeDrmClient.addNavigation(screen, toolbar, () -> {
            if (back != null) {
                back.run();
            }
            return true;
        })) {
            return;
        }
        // Otherwise EditorNavigationButtons places the buttons through this adapter. A button
        // placed at x 16 gets the back icon and any other x gets the forward icon; the label
        // becomes a literal component.
        EditorNavigationButtons.add(screen, (x, y, width, message, action) ->
            toolbar.add(x, x == 16
                            ? DrmUiSkinRenderer.ToolbarIcon.BACK
                            : DrmUiSkinRenderer.ToolbarIcon.FORWARD,
                    Component.literal(message), action), back);
    }

    static void addNavigation(Screen screen, NavigationToolbar toolbar,
                              BooleanSupplier back, boolean drmHost) {
        // Reads as (!drmHost && !owns) || !CobblebikeDrmClient.addNavigation(...). A screen that
        // is neither a DRM host nor owned goes straight to the checked fallback without asking
        // CobblebikeDrmClient. Otherwise CobblebikeDrmClient is tried, and the fallback runs only
        // when it declines.
        if (!drmHost && !LegacyDrmClientHost.owns(screen)
                || !CobblebikeDrmClient.addNavigation(screen, toolbar, back)) {
            // The checked variant takes the back action as a BooleanSupplier, places the buttons
            // at 16, 16, and uses the same x-based icon rule as the other overload.
            EditorNavigationButtons.addChecked(screen, (x, y, width, message, action) ->
                    toolbar.add(x, x == 16
                                    ? DrmUiSkinRenderer.ToolbarIcon.BACK
                                    : DrmUiSkinRenderer.ToolbarIcon.FORWARD,
                            Component.literal(message), action),
                    back, 16, 16);
        }
    }

    static Button toolbarButton(int x, int y, int width, Component message,
            DrmUiSkinRenderer.ToolbarIcon icon, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // Toolbar buttons are always 20 tall, with a width of at least 20, and carry their icon
        // for the skin renderer.
        return new ToolbarButton(x, y, Math.max(20, width), 20, message, icon, onPress);
    }

    /**
     * Creates a button tall enough to show every line of its label.
     */
    static Button requiredLabelButton(int x, int y, int width, int minimumHeight,
                                      Component message, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // The width is clamped first, then the height grows to captionHeight. With a minimum of 18
        // and a three-line caption of 9-pixel lines, the button is 29 tall.
        int buttonWidth = Math.max(24, width);
        int buttonHeight = Math.max(minimumHeight, captionHeight(message, buttonWidth));
        return new RequiredLabelButton(x, y, buttonWidth, buttonHeight, message, onPress);
    }

    /**
     * Creates a button sized to its label, capped at the given maximum width.
     */
    static Button contentButton(int x, int y, int maxWidth, int minimumHeight,
                                Component message, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // Only the height is clamped here; ContentButton works out its own width from the caption
        // and maxWidth.
        return new ContentButton(x, y, maxWidth, Math.max(18, minimumHeight), message, onPress);
    }

    /** Label on the left, value control on the right, in one widget. */
    static Button settingRow(int x, int y, int width, Component label,
                             Component value, Button.OnPress onPress) {
        // The find test reads the label, not the value, so a row is swapped for a find button
        // according to what it is called.
        if (EditorControlStyle.isFind(label.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(label.getString())), onPress);
        }
        // The layout built from x and width gives the label and control columns; the widget itself
        // covers only the control column.
        return new SettingRowButton(EditorSettingRowLayout.of(x, width), y, width,
                label, value, onPress);
    }

    /**
     * Same as the other settingRow, but the layout gets an explicit column width from
     * EditorSettingRowLayout.of(marginX, panelWidth, columnWidth).
     */
    static Button settingRow(int marginX, int y, int panelWidth, int columnWidth,
                             Component label, Component value, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(label.getString())) {
            return EditorControlUi.findButton(
                    marginX, y, Component.literal(EditorControlStyle.description(label.getString())), onPress);
        }
        return new SettingRowButton(
                EditorSettingRowLayout.of(marginX, panelWidth, columnWidth),
                y, panelWidth, label, value, onPress);
    }

    /** Top label, full-width content and a small edit button on the right. */
    static Button moveRow(int x, int y, int width, Component label,
                          Component value, Button.OnPress onPress) {
        // The returned widget is only the small edit button; the label and value are drawn beside
        // it by MoveRowButton.
        if (EditorControlStyle.isFind(label.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(label.getString())), onPress);
        }
        return new MoveRowButton(x, y, width, label, value, onPress);
    }

    // Scales the divider horizontally so it stays one physical pixel wide.
    static void thinVerticalDivider(GuiGraphics context, int x, int y, int height) {
        Window window = Minecraft.getInstance().getWindow();
        // The GUI scale is multiplied by the addon viewport's render scale. For example, a GUI
        // scale of 3 with a render scale of 1 shrinks x by 1/3. The divider is drawn after
        // translating to x, y, so the scale applies around that point and does not move it.
        double uiScale = window.getGuiScale()
                * AddonEditorViewport.renderScale(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        context.pose().pushPose();
        context.pose().translate(x, y, 0.0F);
        // Math.max keeps the factor at or below 1, so a combined scale under 1 never widens the
        // divider.
        context.pose().scale((float) (1D / Math.max(1D, uiScale)), 1F, 1F);
        DrmUiSkinRenderer.drawClientColumnDivider(context, 0, 0, height, -2140506490);
        context.pose().popPose();
    }

    static int contentButtonWidth(int maxWidth, Component message) {
        // The width is the text width plus 20, at least 48, capped at maxWidth, which is itself
        // raised to 24. With maxWidth 200: text 30 gives 50, text 20 gives 48, text 250 gives 200.
        // A maxWidth of 10 gives 24.
        return Math.min(Math.max(24, maxWidth),
                Math.max(48, Minecraft.getInstance().font.width(message) + 20));
    }

    /**
     * Creates a compact on/off switch for dense DRM forms.
     */
    static Button switchButton(int x, int y, int width, Component label,
                               BooleanSupplier value, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(label.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(label.getString())), onPress);
        }
        // The width is capped at 168 before SwitchButton raises it to the track width, and the
        // label stops 12 px (CHECKBOX_NATIVE_SIZE) before the track.
        return new SwitchButton(x, y, Math.min(width, 168), ROW_HEIGHT,
                label, value, onPress, CHECKBOX_NATIVE_SIZE);
    }

    /**
     * Creates a switch sized to its label, capped at the given maximum width.
     */
    static Button compactSwitchButton(int x, int y, int maxWidth, Component label,
                                      BooleanSupplier value, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(label.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(label.getString())), onPress);
        }
        Font font = Minecraft.getInstance().font;
        // The width fits the label, an 8 px gap and the 36 px track. For example, a 60 px label
        // gives 104, unless maxWidth is smaller.
        int width = Math.min(maxWidth, font.width(label) + 8 + SWITCH_TRACK_WIDTH);
        return new SwitchButton(x, y, width, ROW_HEIGHT, label, value, onPress, 8);
    }

    /**
     * Creates a switch that is only as wide as its track.
     */
    static Button switchControl(int x, int y, Component narrationLabel,
                                BooleanSupplier value, Button.OnPress onPress) {
        // The width equals the track, so the track starts at x and the label area has zero width;
        // the label serves the widget's message and narration.
        return new SwitchButton(x, y, SWITCH_TRACK_WIDTH, ROW_HEIGHT,
                narrationLabel, value, onPress, 0);
    }

    /**
     * Creates a compact labelled checkbox.
     */
    static Button checkboxButton(int x, int y, int maxWidth, Component label,
                                 BooleanSupplier checked, Button.OnPress onPress) {
        // The width fits the label plus 24 (20 px for the box column and 4 spare), capped at
        // maxWidth; CheckButton then raises it to at least 24.
        return new CheckButton(x, y, Math.min(maxWidth,
                Minecraft.getInstance().font.width(label) + 24),
                label, checked, onPress);
    }

    @FunctionalInterface
    interface NavigationToolbar {
        /**
         * Adapter that the navigation helpers call to place a toolbar button at an x with an icon,
         * label and action.
         */
        Button add(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action);
    }

    /**
     * Checkbox with its label drawn to the right.
     */
    private static final class CheckButton extends Button {
        /**
         * Supplies the checked state each frame and each time narration is built, so the box
         * follows the model without calling setMessage.
         */
        private final BooleanSupplier checked;

        CheckButton(int x, int y, int width, Component label,
                    BooleanSupplier checked, Button.OnPress onPress) {
            // The height is fixed at ROW_HEIGHT. The narration picks the checked or unchecked
            // translation key at narration time and passes the label as its argument.
            super(x, y, Math.max(24, width), ROW_HEIGHT, label,
                    EditorChoiceMenu.action(onPress),
                    fallback -> Component.translatable(checked.getAsBoolean()
                                    ? "screen.cobble_npc.selection.checked"
                                    : "screen.cobble_npc.selection.unchecked",
                            label));
            this.checked = checked;
        }

        @Override
        public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float partialTick) {
            // The 12 px box sits 4 px down, which centres it in the 20 px row because (20 − 12) /
            // 2 = 4.
            checkbox(context, getX(), getY() + 4, CHECKBOX_NATIVE_SIZE,
                    CHECKBOX_NATIVE_SIZE, checked.getAsBoolean());
            if (active && isFocused()) {
                // The focus outline is 1 px larger than the box on every side, starting at x − 1,
                // y + 3.
                context.renderOutline(getX() - 1, getY() + 3,
                        CHECKBOX_NATIVE_SIZE + 2, CHECKBOX_NATIVE_SIZE + 2, -5767312);
            }
            Font font = Minecraft.getInstance().font;
            // The label starts one row height to the right of the box and gets the rest of the
            // width, raised to at least 1.
            DrmEditorLabelUi.drawControl(context, font, getMessage(),
                    getX() + ROW_HEIGHT, getY(), Math.max(1, getWidth() - ROW_HEIGHT),
                    ROW_HEIGHT, 0, false,
                    active ? textColor() : mutedTextColor(), false);
        }
    }

    static void textFieldFrame(GuiGraphics context, int x, int y, int width, int height, boolean focused) {
        // The flat fill and outline are drawn only when the client text field skin draws nothing.
        if (!DrmUiSkinRenderer.drawClientTextField(context, x, y, width, height, focused)) {
            context.fill(x, y, x + width, y + height, -14670547);
            context.renderOutline(x, y, width, height, focused ? -6437377 : -10853005);
        }
    }

    static EditBox textField(Font renderer, int x, int y, int width, int height, Component hint) {
        // A null profile makes the field use the client text field skin. Sizes are clamped to at
        // least 24 × 16.
        return new StyledTextField(renderer, null, x, y, Math.max(24, width), Math.max(16, height), hint);
    }

    static EditBox centeredTextField(Font renderer, int x, int y, int width,
                                int height, Component hint) {
        // Same as textField, but the text is centred horizontally inside the frame rather than
        // inset 4 px.
        return new StyledTextField(renderer, null, x, y, Math.max(24, width),
                Math.max(16, height), hint, true);
    }

    static EditBox textField(Font renderer, UiRenderProfile profile, int x, int y, int width, int height, Component hint) {
        // safeProfile turns null into the default drawing profile, so this field always takes the
        // profile skin path rather than the client path.
        return new StyledTextField(renderer, safeProfile(profile), x, y, Math.max(24, width), Math.max(16, height), hint);
    }

    static void multilineField(GuiGraphics context, Font renderer, MultiLineEditBox field,
                               boolean focused, int charLimit) {
        // Returns without drawing when any of the three is missing.
        if (context == null || renderer == null || field == null) {
            return;
        }
        if (field instanceof EditorRichTextWidget richEditor) {
            // A rich text editor draws its own frame and text, with placeholder mouse coordinates,
            // and gets no character counter.
            richEditor.renderWidget(context, 0, 0, 0F);
            return;
        }
        boolean skinned = DrmUiSkinRenderer.drawClientTextField(context, field.getX(), field.getY(),
                field.getWidth(), field.getHeight(), focused);
        if (!skinned) {
            int fill = focused ? -15721172 : -16249580;
            int border = focused ? -6437377 : -10853005;
            context.fill(field.getX(), field.getY(), field.getX() + field.getWidth(),
                    field.getY() + field.getHeight(), fill);
            context.renderOutline(field.getX(), field.getY(), field.getWidth(), field.getHeight(), border);
        }
        // The text is drawn after the frame, so it sits on top of whichever frame was used.
        EditorMultilineUi.renderText(context, renderer, field, focused, textColor());

        // Character counter in the bottom-right corner.
        String count = field.getValue().length() + "/" + Math.max(0, charLimit);
        int countWidth = renderer.width(count);
        // The counter is right-aligned 5 px from the right edge and sits 4 px above the bottom. It
        // is drawn without shadow regardless of the screen rule.
        int countX = field.getX() + field.getWidth() - countWidth - 5;
        int countY = field.getY() + field.getHeight() - renderer.lineHeight - 4;
        context.drawString(renderer, count, countX, countY, mutedTextColor(), false);
    }

    static Button paletteButton(int x, int y,
                                int width, int height, Component message, IntSupplier fill,
                                IntSupplier selectedFill, IntSupplier border,
                                IntSupplier textColor, BooleanSupplier selected, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // The palette colours and selection come from suppliers read every frame. A null profile
        // makes the button use the client button skin.
        return new PaletteButton(x, y, Math.max(24, width), Math.max(18, height), message,
                null, fill, selectedFill, border, textColor, selected, onPress);
    }

    static Button paletteButton(UiRenderProfile profile,
                                int x, int y,
                                int width, int height, Component message, IntSupplier fill,
                                IntSupplier selectedFill, IntSupplier border,
                                IntSupplier textColor, BooleanSupplier selected, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // Passing the profile through safeProfile means this overload always draws with the
        // profile skin rather than the client skin.
        return new PaletteButton(x, y, Math.max(24, width), Math.max(18, height), message,
                safeProfile(profile),
                fill, selectedFill, border, textColor, selected, onPress);
    }

    static Button selectionButton(int x, int y,
                                  int width, int height, Component message, BooleanSupplier selected,
                                  Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // The selected supplier is read each frame; the client list card skin is tried first.
        return new SelectionButton(x, y, Math.max(24, width), Math.max(18, height),
                message, selected, onPress);
    }

    /** Selectable row drawn with the button skin. */
    static Button texturedSelectionButton(int x, int y, int width, int height,
                                          Component message, BooleanSupplier selected,
                                          Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        return new TexturedSelectionButton(x, y, Math.max(24, width), Math.max(18, height),
                message, selected, onPress);
    }

    /** Selectable row drawn with the editor entry skin. */
    static Button quietSelectionButton(int x, int y, int width, int minimumHeight,
                                       Component message, BooleanSupplier selected,
                                       Button.OnPress onPress) {
        if (EditorControlStyle.isFind(message.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(message.getString())), onPress);
        }
        // Only the minimum height is clamped here; the caption is not measured.
        return new QuietSelectionButton(x, y, Math.max(24, width), Math.max(18, minimumHeight),
                message, selected, onPress);
    }

    static Button padlockButton(int x, int y, Component narration, BooleanSupplier locked,
                                Button.OnPress onPress) {
        // No find test and no size arguments: the padlock is always a ROW_HEIGHT square.
        return new PadlockButton(x, y, narration, locked, onPress);
    }

    static void enableScissor(GuiGraphics context, double scale, int left, int top,
                              int right, int bottom) {
        // Earlier batched draws are flushed so the new clip does not apply to them.
        context.flush();
        // Coordinates are multiplied by the scale, with the top-left rounded down and the
        // bottom-right rounded up so the clip never loses a partial pixel. At scale 1.5, left 5
        // becomes 7 and right 11 becomes 17 (ceil of 16.5).
        context.enableScissor(
                (int) Math.floor(left * scale),
                (int) Math.floor(top * scale),
                (int) Math.ceil(right * scale),
                (int) Math.ceil(bottom * scale));
    }

    static void disableScissor(GuiGraphics context) {
        // Clipped draws are flushed while the clip is still set; callers pair this with
        // enableScissor.
        context.flush();
        context.disableScissor();
    }

    static void panel(GuiGraphics context, int x, int y, int width, int height, int color) {
        DrmUiSkinRenderer.drawClientInnerPanel(context, x, y, width, height, color, PANEL_BORDER_COLOR);
    }

    static void profilePanel(GuiGraphics context, UiRenderProfile profile, int x, int y,
                             int width, int height, int color, int border, boolean includeFill,
                             boolean includeFrame) {
        // The fill and frame are requested separately through the include flags. If the skin draws
        // nothing, only the outline is drawn, and only when includeFrame is set.
        boolean skinned = DrmUiSkinRenderer.drawSurfaceParts(context, safeProfile(profile),
                DrmUiSkinRenderer.FrameRole.INNER, x, y, width, height, color, includeFill, includeFrame);
        if (!skinned && includeFrame) {
            context.renderOutline(x, y, width, height, border);
        }
    }

    static void profileButtonSurface(GuiGraphics context, UiRenderProfile profile, int x, int y,
                                     int width, int height, boolean active, boolean hovered,
                                     int inactiveColor, int border) {
        // The caller's inactiveColor and border are used only when the profile's button skin draws
        // nothing.
        if (DrmUiSkinRenderer.drawButton(context, safeProfile(profile), x, y, width, height,
                active, hovered)) {
            return;
        }
        context.fill(x, y, x + width, y + height, inactiveColor);
        context.renderOutline(x, y, width, height, border);
    }

    static void profileListCard(GuiGraphics context, UiRenderProfile profile, int x, int y,
                                int width, int height, boolean active, boolean hovered,
                                int inactiveColor, int border) {
        // Same pattern with the profile's list card frames.
        if (DrmUiSkinRenderer.drawListCard(context, safeProfile(profile), x, y, width, height,
                active, hovered)) {
            return;
        }
        context.fill(x, y, x + width, y + height, inactiveColor);
        context.renderOutline(x, y, width, height, border);
    }

    static void profileTextField(GuiGraphics context, UiRenderProfile profile, int x, int y,
                                 int width, int height, boolean pressed, int inactiveColor,
                                 int border) {
        // The pressed flag goes to the skin as its focused or pressed state; the fallback ignores
        // it.
        if (DrmUiSkinRenderer.drawTextField(context, safeProfile(profile), x, y, width,
                height, pressed)) {
            return;
        }
        context.fill(x, y, x + width, y + height, inactiveColor);
        context.renderOutline(x, y, width, height, border);
    }

    static void profileScrollbar(GuiGraphics context, UiRenderProfile profile, int x, int y,
                                 int width, int height, int handleY, int handleHeight,
                                 int inactiveTrack, int inactiveHandle) {
        // Both the bar and the handle are passed as inactive.
        profileScrollbar(context, profile, x, y, width, height, handleY, handleHeight, false, false,
                inactiveTrack, inactiveHandle);
    }

    static void profileScrollbar(GuiGraphics context, UiRenderProfile profile, int x, int y,
                                 int width, int height, int handleY, int handleHeight,
                                 boolean entireBarActive, boolean handleActive,
                                 int inactiveTrack, int inactiveHandle) {
        if (DrmUiSkinRenderer.drawScrollbar(context, safeProfile(profile), x, y, width, height,
                handleY, handleHeight, entireBarActive, handleActive)) {
            return;
        }
        // The fallback draws the track over the whole bar and the handle across its full width, at
        // handleY.
        context.fill(x, y, x + width, y + height, inactiveTrack);
        context.fill(x, handleY, x + width, handleY + handleHeight, inactiveHandle);
    }

    private static UiRenderProfile safeProfile(UiRenderProfile profile) {
        // Null profiles become UiRenderProfile.drawing(), so the skin renderer calls here never
        // receive null.
        return profile == null ? UiRenderProfile.drawing() : profile;
    }

    /** Draws a top-level editor panel through the given profile. */
    static void profileMainPanel(GuiGraphics context, UiRenderProfile profile, int x, int y,
                                 int width, int height, int color, int border) {
        DrmUiSkinRenderer.drawMainPanel(context, safeProfile(profile), x, y, width, height,
                color, border);
    }

    static void profileVerticalDivider(GuiGraphics context, UiRenderProfile profile, int x, int y,
                                       int height, int color) {
        DrmUiSkinRenderer.drawVerticalDivider(context, safeProfile(profile), x, y, height, color);
    }

    static void clearProfileSkinCache() {
        // Passed straight to the skin renderer, so the next skinned draw reloads its sprite
        // sheets.
        DrmUiSkinRenderer.clearSpriteSheetCache();
    }

    /** Draws a switch from the profile's switch frames, or a flat fallback. */
    static void profileSwitch(GuiGraphics context, UiRenderProfile profile, int x, int y,
                              int width, int height, boolean active, int inactiveTrack,
                              int inactiveBorder, int activeKnob) {
        // The final true is always passed to drawSwitch.
        if (DrmUiSkinRenderer.drawSwitch(context, safeProfile(profile), x, y, width, height, active, true)) {
            return;
        }
        // The fallback uses the same track, border and knob colours whatever the state; only the
        // knob position shows on or off.
        int track = inactiveTrack;
        int trackBorder = inactiveBorder;
        int knob = activeKnob;
        context.fill(x, y, x + width, y + height, track);
        context.renderOutline(x, y, width, height, trackBorder);
        // The knob is height − 4 wide with a 2 px margin. On a 36 × 14 track it is 10 wide and
        // sits at x + 24 when active, or at x + 2 when not.
        int knobWidth = height - 4;
        int knobX = active ? x + width - knobWidth - 2 : x + 2;
        context.fill(knobX, y + 2, knobX + knobWidth, y + height - 2, knob);
    }

    static void mainPanel(GuiGraphics context, int x, int y, int width, int height, int color) {
        // Same shape as panel(), but with the main panel skin; the border is always
        // PANEL_BORDER_COLOR.
        DrmUiSkinRenderer.drawClientMainPanel(context, x, y, width, height, color, PANEL_BORDER_COLOR);
    }

    static void flyoutPanel(GuiGraphics context, int x, int y, int width,
            int height, int color) {
        DrmUiSkinRenderer.drawClientFlyoutPanel(context, x, y, width, height,
                color, PANEL_BORDER_COLOR);
    }

    /**
     * Draws the NPC preview frame, falling back to a plain panel.
     */
    static void previewPanel(GuiGraphics context, int x, int y, int width, int height, int color) {
        // The preview skin takes no colour; the colour is used only by the plain panel fallback.
        if (DrmUiSkinRenderer.drawClientNpcPreviewPanel(context, x, y, width, height)) {
            return;
        }
        panel(context, x, y, width, height, color);
    }

    static void topbarDivider(GuiGraphics context, int width) {
        // Delegates to EditorTopbarLayout, which decides the divider's vertical position from the
        // width alone.
        EditorTopbarLayout.drawDivider(context, width);
    }

    static void horizontalDivider(GuiGraphics context, int x, int y, int width) {
        // The width is raised to at least 1 so a divider never vanishes; the explicit-colour
        // overloads do not clamp.
        DrmUiSkinRenderer.drawClientDivider(context, x, y, Math.max(1, width), PANEL_BORDER_COLOR);
    }

    static void verticalDivider(GuiGraphics context, int x, int y, int height) {
        DrmUiSkinRenderer.drawClientVerticalDivider(context, x, y, Math.max(1, height), PANEL_BORDER_COLOR);
    }

    static void divider(GuiGraphics context, int x, int y, int width, int color) {
        DrmUiSkinRenderer.drawClientDivider(context, x, y, width, color);
    }

    static void verticalDivider(GuiGraphics context, int x, int y, int height, int color) {
        DrmUiSkinRenderer.drawClientVerticalDivider(context, x, y, height, color);
    }

    static void listCard(GuiGraphics context, int x, int y, int width, int height, boolean active, boolean hovered) {
        if (DrmUiSkinRenderer.drawClientListCard(context, x, y, width, height, active, hovered)) {
            return;
        }
        // In the fallback, active takes precedence over hovered for both the fill and the border.
        int fill = active ? -299681960 : hovered ? -299619272 : -300211667;
        int border = active ? -5767312 : hovered ? -9459457 : -12037793;
        context.fill(x, y, x + width, y + height, fill);
        context.renderOutline(x, y, width, height, border);
    }

    /** Renders a checkbox no smaller than its native size. */
    static void checkbox(GuiGraphics context, int x, int y, int width, int height, boolean checked) {
        // Both sides are raised to 12; for example, an 8 × 8 request draws a 12 × 12 box.
        int safeWidth = Math.max(CHECKBOX_NATIVE_SIZE, width);
        int safeHeight = Math.max(CHECKBOX_NATIVE_SIZE, height);
        if (DrmUiSkinRenderer.drawClientCheckbox(context, x, y, safeWidth, safeHeight, checked)) {
            return;
        }
        context.fill(x, y, x + safeWidth, y + safeHeight, checked ? -5767312 : -15328220);
        context.renderOutline(x, y, safeWidth, safeHeight, checked ? -1 : -9800055);
        if (checked) {
            // The checked mark is an inner fill inset 3 px; a 12 px box gets a 6 × 6 mark.
            context.fill(x + 3, y + 3, x + safeWidth - 3, y + safeHeight - 3, -15656928);
        }
    }

    static void buttonSurface(GuiGraphics context, int x, int y, int width, int height, boolean active, boolean hovered) {
        if (DrmUiSkinRenderer.drawClientButton(context, x, y, width, height, active, hovered)) {
            return;
        }
        // Inactive takes precedence over hovered, so a disabled button never shows a hover.
        int fill = !active ? -14999771 : hovered ? -13880256 : -14670547;
        int border = !active ? -13617342 : hovered ? -6437377 : -12037793;
        context.fill(x, y, x + width, y + height, fill);
        context.renderOutline(x, y, width, height, border);
    }

    static void scrollbar(GuiGraphics context, int x, int y, int width, int height,
                          int handleY, int handleHeight, boolean barActive, boolean handleActive) {
        if (!DrmUiSkinRenderer.drawClientScrollbar(context, x, y, width, height, handleY, handleHeight,
                barActive, handleActive)) {
            // The fallback handle is inset 1 px on each side of the track.
            context.fill(x, y, x + width, y + height, -1441786595);
            context.fill(x + 1, handleY, x + width - 1, handleY + handleHeight,
                    handleActive ? -6437377 : -10128506);
        }
    }

    /**
     * Draws a scrollbar whose handle size and position follow the scrolled content.
     */
    static void scrollbar(GuiGraphics context, int x, int y, int width, int height,
                          int contentHeight, int viewportHeight, int scroll) {
        // Nothing is drawn when the content fits the viewport, or when the viewport or bar has no
        // height.
        if (contentHeight <= viewportHeight || viewportHeight <= 0 || height <= 0) {
            return;
        }
        // The handle is proportional to the visible fraction but at least 10 px; a 100 px bar with
        // content 400 and viewport 100 gets 25 px.
        int handleHeight = Math.max(10, Math.round(height * (viewportHeight / (float) contentHeight)));
        // Continuing that example, the scroll range is 300 and the handle can travel 75. Scroll
        // 150, clamped into 0 to 300, puts the handle at y + round(75 × 0.5) = y + 38.
        int scrollRange = Math.max(1, contentHeight - viewportHeight);
        int movement = Math.max(0, height - handleHeight);
        int handleY = y + Math.round(movement
                * (Math.max(0, Math.min(scroll, scrollRange)) / (float) scrollRange));
        scrollbar(context, x, y, width, height, handleY, handleHeight, false, false);
    }

    private static boolean drawToolbarSkin(GuiGraphics context, Button button, boolean selected) {
        // This overload passes the caption text but no icon, so the skin renderer chooses from the
        // text alone.
        return DrmUiSkinRenderer.drawClientToolbarButton(context, Minecraft.getInstance().font,
                button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                button.getMessage().getString(), button.active, selected);
    }

    private static boolean drawButtonSkin(GuiGraphics context, Button button, boolean selected) {
        // The selected flag is passed where the skin expects hovered, so callers can pass hover or
        // selection.
        return DrmUiSkinRenderer.drawClientButton(context, button.getX(), button.getY(),
                button.getWidth(), button.getHeight(), button.active, selected);
    }

    private static class StyledButton extends Button {
        private StyledButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            // Narration replaces two specific single-character captions with the sound picker play
            // and stop keys; any other caption keeps the default narration.
            super(x, y, width, height, message, EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
        }

        @Override
        public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // Selected here means hovered while active; focus does not count.
            boolean selected = active && isHovered();
            // The toolbar skin is tried first and draws its own caption, so no label is added when
            // it succeeds.
            if (drawToolbarSkin(context, this, selected)) {
                return;
            }
            // The plain button skin draws no text, so the caption is drawn on top of it.
            if (drawButtonSkin(context, this, selected)) {
                drawButtonLabel(context, Minecraft.getInstance().font, this,
                        active ? textColor() : mutedTextColor());
                return;
            }
            int fill = !active ? -14999771 : selected ? -13880256 : -14670547;
            int border = !active ? -13617342 : selected
                    ? -6437377 : -12037793;
            // A disabled button gets a zero colour for the bevel strip; this strip covers rows 1
            // to 2 inside the border.
            int bevel = !active ? 0
                    : selected ? 860786175 : 572480666;
            int textColor = active ? textColor() : mutedTextColor();
            context.fill(getX(), getY(), getX() + width, getY() + height, fill);
            context.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + 3, bevel);
            context.renderOutline(getX(), getY(), width, height, border);
            drawButtonLabel(context, Minecraft.getInstance().font, this, textColor);
        }
    }

    /**
     * Repeats the press while the left mouse button stays held, faster the
     * longer it is held.
     */
    private static final class HoldRepeatButton extends StyledButton {
        /**
         * The first repeat comes 350 ms after the click. Repeats then come every 90 ms until 1 s
         * of holding, every 45 ms until 2 s, and every 25 ms after that.
         */
        private static final long INITIAL_DELAY_NANOS = 350_000_000L;
        private static final long MEDIUM_SPEED_AFTER_NANOS = 1_000_000_000L;
        private static final long FAST_SPEED_AFTER_NANOS = 2_000_000_000L;
        private static final long SLOW_INTERVAL_NANOS = 90_000_000L;
        private static final long MEDIUM_INTERVAL_NANOS = 45_000_000L;
        private static final long FAST_INTERVAL_NANOS = 25_000_000L;

        /**
         * Hold state is set on click and cleared on release or when polling finds the mouse button
         * up.
         */
        private boolean held;
        private long holdStartedAt;
        private long nextRepeatAt;

        private HoldRepeatButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // super.onClick fires the first press at once; the hold timer is armed only
            // afterwards, and only while the button is active.
            super.onClick(mouseX, mouseY);
            if (!active) {
                return;
            }
            held = true;
            holdStartedAt = System.nanoTime();
            nextRepeatAt = holdStartedAt + INITIAL_DELAY_NANOS;
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            // Cleared before super runs, so no repeat can fire after the release is handled.
            held = false;
            super.onRelease(mouseX, mouseY);
        }

        @Override
        public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // Repeats are driven by rendering, so they fire at most once per frame and stop while
            // the widget is not drawn.
            repeatIfDue();
            super.renderWidget(context, mouseX, mouseY, delta);
        }

        /**
         * Reads the real mouse button state so repetition stops as soon as
         * the button is released.
         */
        private void repeatIfDue() {
            // Leaving the button or disabling it pauses repeats without clearing held, so moving
            // back over it while still pressed resumes them.
            if (!held || !active || !isHovered()) {
                return;
            }
            long window = Minecraft.getInstance().getWindow().getWindow();
            // The physical button is polled through GLFW because a release outside the widget may
            // never reach onRelease.
            if (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT)
                    != GLFW.GLFW_PRESS) {
                held = false;
                return;
            }
            long now = System.nanoTime();
            if (now < nextRepeatAt) {
                return;
            }
            onPress();
            // Elapsed time counts from the original click, not the last repeat. At 1.2 s the
            // interval is 45 ms; at 2.5 s it is 25 ms.
            long elapsed = now - holdStartedAt;
            long interval = elapsed >= FAST_SPEED_AFTER_NANOS ? FAST_INTERVAL_NANOS
                    : elapsed >= MEDIUM_SPEED_AFTER_NANOS ? MEDIUM_INTERVAL_NANOS
                    : SLOW_INTERVAL_NANOS;
            // The next due time counts from now rather than from the old due time, so a slow frame
            // delays the next repeat instead of causing a burst.
            nextRepeatAt = now + interval;
        }
    }

    private static final class ToolbarButton extends Button {
        private final DrmUiSkinRenderer.ToolbarIcon icon;
        /**
         * Set by addHoverRegion. When true, the toolbar skin receives false as its last argument,
         * because the hover controller handles the text.
         */
        private boolean managedHover;

        private ToolbarButton(int x, int y, int width, int height, Component message,
                              DrmUiSkinRenderer.ToolbarIcon icon, Button.OnPress onPress) {
            super(x, y, width, height, message, EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
            this.icon = icon;
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            boolean hovered = active && isHovered();
            Font renderer = Minecraft.getInstance().font;
            // The icon goes only to the skin; the flat fallback draws the caption without an icon.
            if (DrmUiSkinRenderer.drawClientToolbarButton(context, renderer, getX(), getY(), width, height, icon,
                    getMessage().getString(), active, hovered, !managedHover)) {
                return;
            }
            int fill = !active ? -14999771 : hovered ? -13880256 : -14670547;
            int border = !active ? -13617342 : hovered ? -6437377 : -12037793;
            context.fill(getX(), getY(), getX() + width, getY() + height, fill);
            context.renderOutline(getX(), getY(), width, height, border);
            drawButtonLabel(context, renderer, this, active ? textColor() : mutedTextColor());
        }
    }

    /**
     * Button whose height fits its whole label; taller buttons use the choice
     * button skin.
     */
    private static class RequiredLabelButton extends Button {
        private RequiredLabelButton(int x, int y, int width, int height, Component message,
                                    Button.OnPress onPress) {
            super(x, y, width, height, message, EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // Focus counts as selected here, so keyboard focus lights the button the same way
            // hover does.
            boolean selected = active && (isHovered() || isFocused());
            // Buttons taller than one row use the choice-button skin, with a profile rebuilt from
            // the current style settings and atlas each frame. Single-row buttons use the plain
            // button skin.
            boolean skinned = height > ROW_HEIGHT
                    ? DrmUiSkinRenderer.drawChoiceButton(context,
                            new UiRenderProfile(ClientUiStyleSettings.current(),
                                    ClientUiStyleSettings.atlasVariant().spriteSheet()),
                            getX(), getY(), width, height,
                            active, selected, 1F)
                    : drawButtonSkin(context, this, selected);
            if (skinned) {
                drawActionLabel(context, this, getMessage(), active ? textColor() : mutedTextColor());
                return;
            }
            int fill = !active ? -14999771 : selected ? -13880256 : -14670547;
            int border = !active ? -13617342 : selected ? -6437377 : -12037793;
            int textColor = active ? textColor() : mutedTextColor();
            context.fill(getX(), getY(), getX() + width, getY() + height, fill);
            context.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + 3,
                    active && selected ? 860786175 : 572480666);
            context.renderOutline(getX(), getY(), width, height, border);
            drawActionLabel(context, this, getMessage(), textColor);
        }
    }

    private static final class ContentButton extends RequiredLabelButton {
        /**
         * Kept so that each new message can resize the button against the same cap.
         */
        private final int maxWidth;

        private ContentButton(int x, int y, int maxWidth, int minimumHeight, Component message,
                              Button.OnPress onPress) {
            super(x, y, contentButtonWidth(maxWidth, message), minimumHeight, message, onPress);
            this.maxWidth = maxWidth;
        }

        @Override
        public void setMessage(Component message) {
            super.setMessage(message);
            // A maxWidth of zero or less leaves the width unchanged when the message changes.
            if (maxWidth > 0) {
                setWidth(contentButtonWidth(maxWidth, message));
            }
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // Replaces the parent's renderer: always the client button surface, never the choice
            // skin, with the caption drawn over it.
            buttonSurface(context, getX(), getY(), width, height, active, isHovered() || isFocused());
            drawButtonLabel(context, Minecraft.getInstance().font, this,
                    active ? textColor() : mutedTextColor());
        }
    }

    private static final class SettingRowButton extends Button {
        /**
         * Not final, because choice rows rebuild the layout whenever the message changes.
         */
        private EditorSettingRowLayout layout;
        private final Component label;
        private final int maxWidth;
        private final int rowWidth;
        private final int preferredLabelWidth;
        private boolean choice;

        private SettingRowButton(EditorSettingRowLayout layout, int y, int width,
                                 Component label, Component value, Button.OnPress onPress) {
            // The widget starts at the control column with a width of 56. The narration prefixes
            // the label to the default narration, for example "Speed: Fast".
            super(layout.controlX(), y, 56, ROW_HEIGHT, value, EditorChoiceMenu.action(onPress),
                    fallback -> label.copy().append(": ").append(fallback.get()));
            this.layout = layout;
            this.label = label;
            // The widest the control may become in a plain setting row: the row width minus the
            // offset of the control column.
            this.maxWidth = width - layout.controlOffset();
            this.rowWidth = width;
            // The label column's starting width plus 8; choice rows never widen the label column
            // beyond this.
            this.preferredLabelWidth = layout.labelWidth() + 8;
            // The width is worked out again now that label and layout are set.
            setMessage(value);
        }

        @Override
        public void setMessage(Component message) {
            super.setMessage(message);
            // label is null until the constructor assigns it, so an earlier call only stores the
            // message.
            if (label == null) {
                return;
            }
            // choice becomes true only after construction, so the constructor's call takes the
            // plain branch, and choiceRow then calls setMessage again.
            if (choice) {
                // The desired control width is the value text plus 22, leaving room for the
                // dropdown arrow.
                int desired = Minecraft.getInstance().font.width(message) + 22;
                // Shrink the label column so the control can fit its value text.
                layout = EditorSettingRowLayout.of(layout.labelX(), rowWidth,
                        Math.min(preferredLabelWidth, rowWidth - Math.max(56, desired)));
                // The widget moves to the rebuilt control column, so its position changes with the
                // value text.
                setX(layout.controlX());
                // The width is at least 48 and no wider than the space left after the new label
                // column.
                setWidth(Math.min(rowWidth - layout.controlOffset(), Math.max(48, desired)));
            } else {
                // Plain rows size the control like a content button, capped at maxWidth.
                setWidth(Math.min(maxWidth, contentButtonWidth(maxWidth, message)));
            }
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            Font renderer = Minecraft.getInstance().font;
            int labelColor = active ? textColor() : mutedTextColor();
            // The label wraps within the label column and is centred vertically. It is drawn left
            // of getX(), outside the widget's own bounds, so only the control area belongs to this
            // widget.
            List<FormattedCharSequence> wrapped = renderer.split(label,
                    Math.max(1, layout.labelWidth()));
            int labelY = getY() + (height - wrapped.size() * renderer.lineHeight) / 2;
            for (FormattedCharSequence line : wrapped) {
                drawText(context, renderer, line, layout.labelX(), labelY, labelColor);
                labelY += renderer.lineHeight;
            }
            if (choice) {
                // Choice rows have no button surface: a translucent fill on hover or focus and a 1
                // px line along the bottom.
                if (isHovered() || isFocused()) context.fill(getX(), getY(), getX() + width, getY() + height, 860843129);
                context.fill(getX(), getY() + height - 1, getX() + width, getY() + height, -10391424);
                // The caption box is 14 px narrower, and the arrow is drawn 10 px from the right
                // edge in the space that leaves.
                drawControlCaption(context, renderer, getMessage(), getX(), getY(),
                        width - 14, height, labelColor);
                drawText(context, renderer, Component.literal("▾"), getX() + width - 10,
                        getY() + 6, labelColor);
                return;
            }
            // Plain rows draw the button surface over the control column only, with the caption
            // centred on it.
            buttonSurface(context, getX(), getY(), width, height, active, isHovered() || isFocused());
            drawButtonLabel(context, renderer, this, labelColor);
        }
    }

    /**
     * Two-row setting: a top label and the value text on the left, with a
     * small edit button on the right that owns the click.
     */
    private static final class MoveRowButton extends Button {
        /**
         * The widget's bounds are only a 24 px edit button at the right, 4 px down. The label and
         * value text are painted to its left, outside those bounds, so only the button takes
         * clicks.
         */
        private static final Component EDIT_SYMBOL = Component.literal("✎");

        private final int rowX;
        private final Component label;

        private MoveRowButton(int x, int y, int width, Component label,
                              Component value, Button.OnPress onPress) {
            // The narration combines the row label and the value through the edit_move translation
            // key.
            super(x + width - 24, y + 4, 24, ROW_HEIGHT,
                    value, EditorChoiceMenu.action(onPress),
                    fallback -> Component.translatable("screen.cobble_npc.setting.edit_move",
                            label, fallback.get()));
            this.rowX = x;
            this.label = label;
            setMessage(value);
        }

        @Override
        public void setMessage(Component message) {
            super.setMessage(message);
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            Font renderer = Minecraft.getInstance().font;
            // The label is drawn at the row's own top (getY() − 4 undoes the 4 px offset of the
            // button).
            drawText(context, renderer, label, rowX, getY() - 4, mutedTextColor());

            // The value gets the space between the row's left edge and the button, minus 8; a 200
            // px row gives 168. The text starts 10 px below the row top.
            int contentWidth = getX() - rowX - 8;
            int contentY = getY() + 6;
            // Lines break only at line breaks inside the value, and each one is laid out
            // left-aligned within the content width.
            for (FormattedCharSequence line : renderer.split(getMessage(), Integer.MAX_VALUE)) {
                drawFlowCaption(context, renderer, line, rowX, contentY, contentWidth, false,
                        active ? textColor() : mutedTextColor());
                contentY += renderer.lineHeight;
            }

            buttonSurface(context, getX(), getY(), width, height, active, isHovered() || isFocused());
            drawCenteredText(context, renderer, EDIT_SYMBOL, getX() + width / 2,
                    getY() + (height - renderer.lineHeight) / 2,
                    active ? textColor() : mutedTextColor());
        }
    }

    private static final class PadlockButton extends Button {
        private final BooleanSupplier locked;

        private PadlockButton(int x, int y, Component label, BooleanSupplier locked,
                              Button.OnPress onPress) {
            // Always ROW_HEIGHT square. The press handler is used as given and narration uses the
            // default, unlike the other buttons here.
            super(x, y, ROW_HEIGHT, ROW_HEIGHT, label, onPress, DEFAULT_NARRATION);
            this.locked = locked;
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float partialTick) {
            boolean hovered = active && isHovered();
            // On the skinned path, a skinned lock icon is tried first, and the drawn padlock is
            // used only if that fails. The colour depends on active first, then on locked.
            if (drawButtonSkin(context, this, hovered)) {
                if (!DrmUiSkinRenderer.drawClientLockIcon(context,
                        getX(), getY(), width, height, locked.getAsBoolean())) {
                    renderLock(context, active ? locked.getAsBoolean()
                            ? -15241 : -5775873 : -9208953);
                }
                return;
            }
            // Inactive takes precedence over hover for the fill and border, and over the locked
            // state for the icon.
            int fill = !active ? -14999771
                    : hovered ? -13880256 : -14670547;
            int border = !active ? -13617342
                    : hovered ? -6437377 : -12037793;
            int icon = !active ? -9208953
                    : locked.getAsBoolean() ? -15241 : -5775873;
            context.fill(getX(), getY(), getX() + width, getY() + height, fill);
            context.renderOutline(getX(), getY(), width, height, border);
            renderLock(context, icon);
        }

        // Draws a small padlock; the shackle is open when unlocked.
        private void renderLock(GuiGraphics context, int icon) {
            // The icon is laid out from a point 6 px right of and 4 px below the widget's top-left
            // corner; the body is a 9 × 7 block from top + 6.
            int left = getX() + 6;
            int top = getY() + 4;
            context.fill(left - 1, top + 6, left + 8, top + 13, icon);
            // When locked, two 1 px posts and a bar close the shackle over the body. When
            // unlocked, only the right post remains and the bar is raised and shifted right.
            if (locked.getAsBoolean()) {
                context.fill(left, top + 2, left + 1, top + 7, icon);
                context.fill(left + 6, top + 2, left + 7, top + 7, icon);
                context.fill(left + 1, top + 1, left + 6, top + 2, icon);
            } else {
                context.fill(left + 5, top + 2, left + 6, top + 7, icon);
                context.fill(left + 6, top + 1, left + 8, top + 2, icon);
                context.fill(left + 8, top + 2, left + 9, top + 4, icon);
            }
            // A small 2 × 3 block is cut into the middle of the body in a fixed colour, whatever
            // the state.
            context.fill(left + 3, top + 8, left + 5, top + 11, -15394271);
        }
    }

    private static final class PaletteButton extends Button {
        /**
         * May be null; null selects the client button skin, otherwise the profile skin is used.
         */
        private final UiRenderProfile profile;
        private final IntSupplier fill;
        private final IntSupplier selectedFill;
        private final IntSupplier border;
        private final IntSupplier text;
        private final BooleanSupplier selected;

        private PaletteButton(int x, int y, int width, int height,
                              Component message, UiRenderProfile profile, IntSupplier fill,
                              IntSupplier selectedFill, IntSupplier border, IntSupplier text,
                              BooleanSupplier selected, Button.OnPress onPress) {
            super(x, y, width, height, message, EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
            this.profile = profile;
            this.fill = fill;
            this.selectedFill = selectedFill;
            this.border = border;
            this.text = text;
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            boolean chosen = selected.getAsBoolean();
            boolean hovered = active && isHovered();
            // When chosen, the skin is lit even without hover, so the selected swatch stands out;
            // hover alone lights it too.
            boolean skinned = profile == null
                            ? drawButtonSkin(context, this, hovered || chosen)
                            : DrmUiSkinRenderer.drawButton(context, profile, getX(), getY(),
                                    width, height, active, hovered || chosen);
            if (skinned) {
                // Over a skin, only the text colour comes from the palette, dimmed when inactive.
                drawButtonLabel(context, Minecraft.getInstance().font, this,
                        active ? text.getAsInt() : dimColor(text.getAsInt()));
                return;
            }
            // The fallback picks the selected or normal fill, then dims it when inactive or
            // brightens it when hovered. Inactive takes precedence.
            int base = chosen ? selectedFill.getAsInt() : fill.getAsInt();
            int fillColor = !active ? dimColor(base) : hovered ? brighten(base) : base;
            int borderColor = !active ? dimColor(border.getAsInt()) : border.getAsInt();
            int textColor = !active ? dimColor(text.getAsInt()) : text.getAsInt();
            context.fill(getX(), getY(), getX() + width, getY() + height, fillColor);
            context.renderOutline(getX(), getY(), width, height, borderColor);
            drawButtonLabel(context, Minecraft.getInstance().font, this, textColor);
        }

        // Adds 22 to each color channel, keeping alpha.
        private static int brighten(int color) {
            // The unsigned shift keeps alpha positive. Each channel is capped at 255, so a channel
            // of 240 becomes 255 and one of 100 becomes 122.
            int alpha = color >>> 24;
            int red = Math.min(255, ((color >> 16) & 0xFF) + 22);
            int green = Math.min(255, ((color >> 8) & 0xFF) + 22);
            int blue = Math.min(255, (color & 0xFF) + 22);
            return (alpha << 24) | (red << 16) | (green << 8) | blue;
        }

        // Scales each color channel to 60%, keeping alpha.
        private static int dimColor(int color) {
            int alpha = color >>> 24;
            // Integer maths rounds down: a channel of 200 becomes 120 and 101 becomes 60. Alpha is
            // left unchanged.
            int red = ((color >> 16) & 0xFF) * 3 / 5;
            int green = ((color >> 8) & 0xFF) * 3 / 5;
            int blue = (color & 0xFF) * 3 / 5;
            return (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
    }

    private static final class SelectionButton extends Button {
        private final BooleanSupplier selected;

        private SelectionButton(int x, int y, int width, int height,
                                Component message, BooleanSupplier selected, Button.OnPress onPress) {
            super(x, y, width, height, message, EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // The selection is read once per frame and shadows the field, so the skin and the
            // fallback see the same value.
            boolean selected = this.selected.getAsBoolean();
            boolean hovered = active && isHovered();
            if (DrmUiSkinRenderer.drawClientListCard(context, getX(), getY(), width, height, selected, hovered)) {
                drawButtonLabel(context, Minecraft.getInstance().font, this,
                        active ? textColor() : mutedTextColor());
                return;
            }
            // Inactive comes first; then a selected row has its own hovered and normal fills, and
            // an unselected row its hovered and normal fills.
            int fill = !active ? -14999771
                    : selected ? hovered ? -299154069 : -299681960
                    : hovered ? -299619272 : -300211667;
            int border = !active ? -13617342
                    : selected ? -5767312 : hovered ? -9459457 : -12037793;
            int textColor = active ? textColor() : mutedTextColor();
            context.fill(getX(), getY(), getX() + width, getY() + height, fill);
            context.renderOutline(getX(), getY(), width, height, border);
            drawButtonLabel(context, Minecraft.getInstance().font, this, textColor);
        }
    }

    /** Selectable row drawn with the button skin and the selected accent. */
    private static final class TexturedSelectionButton extends Button {
        private final BooleanSupplier selected;

        private TexturedSelectionButton(int x, int y, int width, int height,
                                        Component message, BooleanSupplier selected,
                                        Button.OnPress onPress) {
            super(x, y, width, height, message, EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            boolean selected = this.selected.getAsBoolean();
            boolean hovered = active && isHovered();
            // The button skin is lit for hover or selection. The flat fallback is drawn only when
            // the skin draws nothing, but the label is drawn in both cases.
            if (!drawButtonSkin(context, this, hovered || selected)) {
                int fill = !active ? -14999771
                        : selected ? -13880256 : hovered ? -14341066 : -14670547;
                int border = !active ? -13617342
                        : selected ? -5767312 : hovered ? -6437377 : -12037793;
                context.fill(getX(), getY(), getX() + width, getY() + height, fill);
                context.renderOutline(getX(), getY(), width, height, border);
            }
            // A selected, active row shows its caption in the accent colour; inactive rows are
            // muted whether selected or not.
            drawButtonLabel(context, Minecraft.getInstance().font, this,
                    active ? selected ? -5767312 : textColor() : mutedTextColor());
        }
    }

    /** List row that marks the selected entry with a "> " prefix. */
    private static final class QuietSelectionButton extends Button {
        private final BooleanSupplier selected;

        private QuietSelectionButton(int x, int y, int width, int height,
                                     Component message, BooleanSupplier selected,
                                     Button.OnPress onPress) {
            super(x, y, width, height, message, EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            boolean selected = this.selected.getAsBoolean();
            boolean hovered = active && isHovered();
            if (DrmUiSkinRenderer.drawClientEditorEntry(
                    context, getX(), getY(), width, height, selected, hovered)) {
                // The prefix is added only to the drawn caption each frame; the stored message and
                // its narration stay unprefixed.
                drawActionLabel(context, this, Component.literal(selected ? "> " : "")
                                .append(getMessage()), active ? textColor() : mutedTextColor());
                return;
            }
            int fill = !active ? -14999771 : hovered ? -13880256 : -14670547;
            int border = !active ? -13617342
                    : hovered ? -6437377 : -12037793;
            int textColor = active ? textColor() : mutedTextColor();
            context.fill(getX(), getY(), getX() + width, getY() + height, fill);
            // The bevel strip has a separate colour for inactive buttons, unlike StyledButton,
            // which draws none when inactive.
            context.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + 3,
                    !active ? 287267994
                            : hovered ? 860786175 : 572480666);
            context.renderOutline(getX(), getY(), width, height, border);
            drawActionLabel(context, this, Component.literal(selected ? "> " : "")
                    .append(getMessage()), textColor);
        }
    }

    private static final class SwitchButton extends Button {
        private final BooleanSupplier value;
        /**
         * Space kept between the label and the track: 12 for switchButton, 8 for
         * compactSwitchButton, 0 for switchControl.
         */
        private final int labelGap;

        private SwitchButton(int x, int y, int width, int height,
                             Component message, BooleanSupplier value, Button.OnPress onPress,
                             int labelGap) {
            // The width is never less than the track; for example, switchButton's cap of 168 is
            // kept, but a request of 20 becomes 36.
            super(x, y, Math.max(SWITCH_TRACK_WIDTH, width), height, message,
                    EditorChoiceMenu.action(onPress),
                    fallback -> "\u25b6".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.play")
                            : "\u25a0".equals(message.getString())
                            ? Component.translatable("screen.cobble_npc.sound_picker.stop") : fallback.get());
            this.value = value;
            this.labelGap = labelGap;
        }

        @Override
        protected void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            boolean selected = active && (isHovered() || isFocused());
            boolean on = value.getAsBoolean();
            // When active, hover or focus puts the label in the accent colour.
            int labelColor = active ? selected ? -5767312 : textColor() : mutedTextColor();
            Font renderer = Minecraft.getInstance().font;
            int trackWidth = SWITCH_TRACK_WIDTH;
            int trackHeight = SWITCH_TRACK_HEIGHT;
            // The track is pinned to the right edge and centred vertically; in a 20 px row it sits
            // 3 px down.
            int trackX = getX() + width - trackWidth;
            int trackY = getY() + (height - trackHeight) / 2;
            int textLeft = getX();
            // The label gets what is left of the track, minus the gap; a 168 px switchButton gives
            // 168 − 36 − 12 = 120.
            int availableTextWidth = Math.max(0, trackX - textLeft - labelGap);
            List<FormattedCharSequence> wrapped = renderer.split(getMessage(), Integer.MAX_VALUE);
            int y = getY() + (height - wrapped.size() * renderer.lineHeight) / 2;
            for (FormattedCharSequence line : wrapped) {
                drawFlowCaption(context, renderer, line, textLeft, y, availableTextWidth, false, labelColor);
                y += renderer.lineHeight;
            }
            if (!DrmUiSkinRenderer.drawClientSwitch(context, trackX, trackY,
                    trackWidth, trackHeight, on, active)) {
                int track = !active ? -13617342 : on ? -12092366 : -13354170;
                int knob = !active ? -9208953 : on ? -5767312 : -6642768;
                context.fill(trackX, trackY, trackX + trackWidth, trackY + trackHeight, track);
                context.renderOutline(trackX, trackY, trackWidth, trackHeight, on ? -5767312 : -10063489);
                // The fallback knob is 8 px wide with a 2 px margin, so on a 36 px track it sits
                // at trackX + 26 when on, or trackX + 2 when off.
                int knobX = on ? trackX + trackWidth - 10 : trackX + 2;
                context.fill(knobX, trackY + 2, knobX + 8, trackY + trackHeight - 2, knob);
            }
            if (active && isFocused()) {
                // The focus outline surrounds the track only, not the label.
                context.renderOutline(trackX - 1, trackY - 1, trackWidth + 2, trackHeight + 2, -5767312);
            }
        }
    }

    /**
     * EditBox with a skinned frame; the vanilla border is turned off and the
     * text is offset inside the frame.
     */
    private static final class StyledTextField extends EditBox {
        /**
         * Null selects the client text field skin; profile factories always pass a profile.
         */
        private final UiRenderProfile profile;
        /**
         * Kept so that centred fields can measure the current value on each offset calculation.
         */
        private final Font renderer;
        private final boolean centered;

        private StyledTextField(Font renderer, UiRenderProfile profile, int x, int y, int width,
                                int height, Component hint) {
            this(renderer, profile, x, y, width, height, hint, false);
        }

        private StyledTextField(Font renderer, UiRenderProfile profile, int x, int y, int width,
                                int height, Component hint, boolean centered) {
            super(renderer, x, y, width, height, hint);
            this.profile = profile;
            this.renderer = renderer;
            this.centered = centered;
            // The vanilla border is switched off, so vanilla does not draw its own frame;
            // renderWidget draws the frame and places the text instead.
            setBordered(false);
        }

        @Override
        public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            int originalX = getX();
            int originalY = getY();
            int originalWidth = getWidth();
            int originalHeight = getHeight();
            boolean skinned = profile == null
                    ? DrmUiSkinRenderer.drawClientTextField(context, originalX, originalY,
                    originalWidth, originalHeight, isFocused())
                    : DrmUiSkinRenderer.drawTextField(context, profile, originalX, originalY,
                    originalWidth, originalHeight, isFocused());
            if (!skinned) {
                context.fill(originalX, originalY, originalX + originalWidth, originalY + originalHeight,
                        isFocused() ? -15325896 : -15459547);
                context.renderOutline(originalX, originalY, originalWidth, originalHeight,
                        isFocused() ? -6437377 : -10853005);
            }
            int offsetX = textOffsetX();
            // Text is centred for an 8 px glyph height; a 20 px field puts the text 6 px down.
            int textY = Math.max(0, (originalHeight - 8) / 2);
            // The frame batch is flushed before the translation, and again before the pose is
            // popped, so the frame and the shifted text are submitted separately.
            context.flush();
            context.pose().pushPose();
            try {
                context.pose().translate(offsetX, textY, 0F);
                // The mouse is shifted by the same offset as the pose, so vanilla hover checks
                // match the translated text.
                super.renderWidget(context, mouseX - offsetX, mouseY - textY, delta);
            } finally {
                context.flush();
                context.pose().popPose();
            }
        }

        public int getInnerWidth() {
            // Leaves 4 px on each side; a 100 px field has 92 px of inner width, never less than
            // 1.
            return Math.max(1, getWidth() - 8);
        }

        /**
         * Shifts the click back by the text offset applied in renderWidget so
         * the cursor lands under the pointer.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only clicks inside the field are shifted, and the shifted x is clamped to the
            // field's left edge. A click at x + 10 with a 4 px offset is handled as x + 6.
            if (isMouseOver(mouseX, mouseY)) {
                mouseX = Math.max(getX(), mouseX - textOffsetX());
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        private int textOffsetX() {
            // Centred fields recompute the offset from the current text, so the text stays centred
            // while typing. A 40 px value in a 100 px field gets 30; a 95 px value gets the
            // minimum of 4.
            return centered
                    ? Math.max(4, (getWidth() - renderer.width(getValue())) / 2)
                    : 4;
        }
    }

    /**
     * Pushes a pose layered above regular widgets for dropdown content.
     */
    static void beginDropdown(GuiGraphics context) {
        // Pending draws are flushed before the z lift of 1000, which is well above the flyout's
        // 100. The pose is pushed but not popped, so the caller must call popPose after drawing
        // the dropdown.
        context.flush();
        context.pose().pushPose();
        context.pose().translate(0F, 0F, 1000.0F);
    }

    /**
     * Draws a scaled item slot, falling back to a plain list card.
     */
    static void itemSlot(GuiGraphics context, int x, int y, int width, int height) {
        // When the item slot skin draws nothing, the slot falls back to an unselected, unhovered
        // list card.
        if (!DrmUiSkinRenderer.drawClientScaledItemSlot(context, x, y, width, height)) {
            listCard(context, x, y, width, height, false, false);
        }
    }

    /**
     * Value-only variant of {@link #choiceRow}.
     */
    static Button valueChoiceButton(int x, int y, int width, Component value,
                                    Button.OnPress onPress) {
        // No label: the narration is just the value, and the caption is centred.
        return new ValueChoiceButton(x, y, width, value, onPress);
    }

    static Button valueChoiceButton(int x, int y, int width, Component label,
                                    Component value, Button.OnPress onPress) {
        return new ValueChoiceButton(x, y, width, label, value, onPress);
    }

    private static final class ValueChoiceButton extends Button {
        /**
         * True when a label was given. The label then appears only in narration as "label: value",
         * while the drawn caption is the value, left-aligned with a 4 px inset.
         */
        private final boolean leftAligned;

        ValueChoiceButton(int x, int y, int width, Component value,
                          Button.OnPress onPress) {
            this(x, y, width, null, value, onPress);
        }

        ValueChoiceButton(int x, int y, int width, Component label,
                          Component value, Button.OnPress onPress) {
            super(x, y, width, ROW_HEIGHT, value, EditorChoiceMenu.action(onPress),
                    fallback -> label == null ? fallback.get()
                            : label.copy().append(": ").append(fallback.get()));
            this.leftAligned = label != null;
        }

        @Override
        public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            int textColor = active ? textColor() : mutedTextColor();
            // Drawn like a choice setting row: a hover or focus fill, a 1 px bottom line, and the
            // arrow 10 px from the right, outside the caption's box, which is 14 px narrower.
            if (isHovered() || isFocused()) {
                context.fill(getX(), getY(), getX() + width, getY() + height, 860843129);
            }
            context.fill(getX(), getY() + height - 1, getX() + width, getY() + height,
                    -10391424);
            Font renderer = Minecraft.getInstance().font;
            if (leftAligned) {
                DrmEditorLabelUi.drawControl(context, renderer, getMessage(), getX(), getY(),
                        width - 14, height, 4, false,
                        textColor, false);
            } else {
                drawControlCaption(context, renderer, getMessage(), getX(), getY(),
                        width - 14, height, textColor);
            }
            drawText(context, Minecraft.getInstance().font, Component.literal("▾"),
                    getX() + width - 10, getY() + 6,
                    textColor);
        }
    }

    /**
     * Setting row whose value is shown as a dropdown choice.
     */
    static Button choiceRow(int x, int y, int width, Component label,
                            Component value, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(label.getString())) {
            return EditorControlUi.findButton(
                    x, y, Component.literal(EditorControlStyle.description(label.getString())), onPress);
        }
        // Built as a plain row first. The choice flag is then set and the message applied again,
        // so the choice sizing, with its shrinking label column, takes effect before the button is
        // returned.
        SettingRowButton button = new SettingRowButton(EditorSettingRowLayout.of(x, width), y, width, label, value, onPress);
        button.choice = true;
        button.setMessage(value);
        return button;
    }

    static Button choiceRow(int marginX, int y, int panelWidth, int columnWidth,
                            Component label, Component value, Button.OnPress onPress) {
        if (EditorControlStyle.isFind(label.getString())) {
            return EditorControlUi.findButton(
                    marginX, y, Component.literal(EditorControlStyle.description(label.getString())), onPress);
        }
        SettingRowButton button = new SettingRowButton(
                EditorSettingRowLayout.of(marginX, panelWidth, columnWidth),
                y, panelWidth, label, value, onPress);
        // Same sequence as the other choiceRow, but the layout uses an explicit column width;
        // setting choice without calling setMessage again would leave the plain-row width in
        // place.
        button.choice = true;
        button.setMessage(value);
        return button;
    }
}
