/*
 * Shows a flyout, drawn over its parent screen, for choosing a sound id, volume and pitch from the
 * client sound catalog. Typing in the search box and changing the namespace filter both rerun
 * filter(), which narrows the catalog and resets the list. Clicking a list row copies its id into
 * the read-only id field. Play and Apply both go through readSelection, which checks the fields
 * and only then replaces the stored Selection; Apply passes it to the callback and returns to the
 * parent. Mouse coordinates are divided by the render scale before they reach widgets, and the
 * choice menu sees every input event first.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class EditorSoundPickerScreen extends Screen {

    /**
     * Immutable result passed to onApply; only readSelection and resize replace it.
     */
    record Selection(String sound, float volume, float pitch) {
    }

    private final Screen parent;
    private final Consumer<Selection> onApply;
    /**
     * The catalog is read once per screen instance, and the namespace filter is built from that
     * same list.
     */
    private final List<String> catalog = ClientSoundCatalog.availableSoundIds();
    private final SoundNamespaceFilter namespaces = new SoundNamespaceFilter(catalog);
    private Selection selection;
    /**
     * Starts empty but is filled by the constructor's filter() call, so it is ready before init
     * runs.
     */
    private List<String> filtered = List.of();
    private String query = "";

    private final SoundCatalogList soundRows = new SoundCatalogList();

    private EditBox search;
    private EditBox id;
    private EditBox volume;
    private EditBox pitch;
    private SoundInstance preview;
    private Component status = Component.empty();

    /**
     * Row positions are computed in init and reused by render, so both agree on the layout.
     */
    private int searchY;
    private int selectedY;
    private int numbersY;
    private int listTop;

    EditorSoundPickerScreen(Screen parent, String sound, float volume, float pitch, Consumer<Selection> onApply) {
        super(tr("title"));
        this.parent = parent;
        this.selection = new Selection(sound, volume, pitch);
        this.onApply = onApply;
        // The query is still empty here, and contains("") is true for every id, so only the
        // namespace filter narrows the list.
        filter();
    }

    @Override
    protected void init() {
        EditorFlyoutUi.LoadLayout box = box();
        int x = box.x() + 16;
        int y = box.y();
        int width = box.width() - 32;
        int modHeight = 20;
        int modMinWidth = 144;
        int rowGap = 8;
        int titleHeight = DrmLabelFlow.height(this.font, this.title, width);
        // The search row sits at least 38 below the panel top, or lower if the title wraps: a
        // title 27 high gives 16 + 27 + 8 = 51.
        this.searchY = y + Math.max(38, 16 + titleHeight + 8);
        this.selectedY = this.searchY + Math.max(20, modHeight) + rowGap;
        // Each later row starts below the wrapped height of its label, using label widths 68 and
        // 52, so long translations push the list down.
        this.numbersY = this.selectedY + Math.max(18, DrmLabelFlow.height(this.font, tr("selected"), 68)) + 10;
        this.listTop = this.numbersY + Math.max(20, Math.max(DrmLabelFlow.height(this.font, tr("volume"), 52),
                DrmLabelFlow.height(this.font, tr("pitch"), 52))) + 10;

        // The width leaves room for the namespace button plus an 8 pixel gap on its right.
        this.search = field(x, this.searchY, width - modMinWidth - 8, 128, query);
        this.search.setHint(tr("search"));
        this.search.setResponder(value -> {
            query = value;
            filter();
        });
        // Opens the namespace popup; when it reports a change, the button caption is refreshed and
        // the list is filtered again.
        addRenderableWidget(DrmEditorUi.requiredLabelButton(x + width - modMinWidth, this.searchY,
                modMinWidth, Math.max(20, modHeight), modText(), button -> namespaces.open(this, this.font,
                        ew(), eh(), scale(), () -> {
                    button.setMessage(modText());
                    filter();
                })));
        this.id = field(x + 72, this.selectedY, width - 136, 256, selection.sound());
        // The id can only be changed by picking a row, since setValue still works on a
        // non-editable box.
        id.setEditable(false);
        // Picking a row writes its id and clears any earlier error, so a stale message does not
        // outlive the choice.
        this.soundRows.bind(this, widget -> addRenderableWidget(widget), tr("title"),
                value -> {
                    id.setValue(value);
                    status = Component.empty();
                });
        this.volume = field(x + 56, this.numbersY, 54, 12, Float.toString(selection.volume()));
        this.pitch = field(x + 182, this.numbersY, 54, 12, Float.toString(selection.pitch()));
        addButton(x + width - 58, this.selectedY, 24, Component.literal("\u25B6"), button -> play());
        addButton(x + width - 28, this.selectedY, 24, Component.literal("\u25A0"), button -> stop());
        addButton(box.primaryX(), box.footerY(), box.primaryWidth(), common("apply"), button -> {
            // If validation fails, the screen stays open and the status line shows the reason.
            if (!readSelection()) return;
            onApply.accept(selection);
            onClose();
        });
        addButton(box.cancelX(), box.footerY(), box.cancelWidth(), common("cancel"), button -> onClose());
    }

    /**
     * Validation order is numbers first, then id. NaN and Infinity parse without error, which is
     * why isFinite is checked. Volume must be 0 to 4 and pitch 0.05 to 4, so pitch 0.01 is
     * rejected. Empty text throws and is caught below. The id is trimmed and stored in the parsed
     * location's toString form.
     */
    private boolean readSelection() {
        try {
            float nextVolume = Float.parseFloat(volume.getValue());
            float nextPitch = Float.parseFloat(pitch.getValue());
            if (!Float.isFinite(nextVolume) || !Float.isFinite(nextPitch)
                    || nextVolume < 0.0f || nextVolume > 4.0f || nextPitch < 0.05f || nextPitch > 4.0f) {
                status = Component.translatable("screen.cobble_npc.battle_sound.invalid_numbers");
                return false;
            }
            ResourceLocation parsed = ResourceLocation.tryParse(id.getValue().trim());
            if (parsed == null) {
                status = tr("invalid_id");
                return false;
            }
            selection = new Selection(parsed.toString(), nextVolume, nextPitch);
            status = Component.empty();
            return true;
        } catch (NumberFormatException ex) {
            status = Component.translatable("screen.cobble_npc.battle_sound.invalid_numbers");
            return false;
        }
    }

    private void play() {
        if (!readSelection()) return;
        // Stopping first keeps at most one preview playing.
        stop();
        preview = ClientSoundCatalog.play(selection.sound(), selection.volume(), selection.pitch());
        // A null handle means the sound could not be played, and the status says so.
        if (preview == null) status = Component.translatable("screen.cobble_npc.battle_sound.missing_sound");
    }

    private void stop() {
        ClientSoundCatalog.stop(preview);
        preview = null;
    }

    private Component modText() {
        return namespaces.caption();
    }

    /**
     * The query is trimmed and lowercased before matching. The list is reset after every change so
     * its scroll and selection state match the new contents.
     */
    private void filter() {
        String term = query.trim().toLowerCase(Locale.ROOT);
        filtered = catalog.stream().filter(value -> value.contains(term) && namespaces.matches(value)).toList();
        soundRows.reset();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent is drawn with the mouse far off screen, so none of its widgets show hover
        // effects under the flyout.
        parent.render(graphics, -10_000, -10_000, partialTick);
        double scale = scale();
        // Widgets live in unscaled editor space, so the mouse is divided by the same scale that is
        // applied to the pose below.
        int scaledMouseX = (int) (mouseX / scale);
        int scaledMouseY = (int) (mouseY / scale);
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0f);
        DrmEditorUi.beginFlyout(graphics, ew(), eh());
        try {
            EditorFlyoutUi.LoadLayout box = box();
            int x = box.x() + 16;
            int y = box.y();
            EditorFlyoutUi.drawPanel(graphics, box.x(), y, box.width(), box.height());
            label(graphics, this.title, x, y + 16, box.width() - 32);
            int textOffset = Math.max(18, DrmLabelFlow.height(font, tr("selected"), 68));
            DrmEditorUi.drawRowLabel(graphics, font, tr("selected"), x, selectedY, 68, textOffset,
                    DrmEditorUi.textColor());
            DrmEditorUi.drawRowLabel(graphics, font, tr("volume"), x, numbersY, 52,
                    Math.max(18, DrmLabelFlow.height(font, tr("volume"), 52)), DrmEditorUi.textColor());
            DrmEditorUi.drawRowLabel(graphics, font, tr("pitch"), x + 126, numbersY, 52,
                    Math.max(18, DrmLabelFlow.height(font, tr("pitch"), 52)), DrmEditorUi.textColor());
            // The list is reconfigured every frame because its height depends on the current
            // status text.
            configureSoundRows();
            soundRows.draw(graphics, font, scaledMouseX, scaledMouseY);
            if (filtered.isEmpty()) label(graphics, Component.translatable("screen.cobble_npc.battle_sound.catalog_empty"), x, listY() + 8, box.width() - 32);
            label(graphics, status, x, statusY(), box.width() - 32);
            super.render(graphics, scaledMouseX, scaledMouseY, partialTick);
            EditorChoiceMenu.render(this, graphics);
        } finally {
            EditorFlyoutUi.end(graphics);
            graphics.pose().popPose();
        }
    }

    private EditBox field(int x, int y, int width, int maxLength, String value) {
        EditBox field = DrmEditorUi.textField(this.font, x, y, width, 18, Component.empty());
        field.setMaxLength(maxLength);
        // Null is shown as an empty field.
        field.setValue(value == null ? "" : value);
        return addRenderableWidget(field);
    }

    private void addButton(int x, int y, int width, Component text, Button.OnPress action) {
        addRenderableWidget(DrmEditorUi.requiredLabelButton(x, y, width, 20, text, action));
    }

    private void label(GuiGraphics graphics, Component text, int x, int y, int width) {
        DrmLabelFlow.draw(graphics, this.font, text, x, y, width, DrmEditorUi.textColor());
    }

    private EditorFlyoutUi.LoadLayout box() {
        return EditorFlyoutUi.jsonLoadLayout(ew(), eh());
    }

    private int listY() {
        return listTop;
    }

    private int statusY() {
        // The status text is anchored above the footer and grows upward. When it is empty, it sits
        // 6 above footerY, and wrapped text moves it up by its height.
        return box().footerY() - 6 - (status.getString().isEmpty() ? 0 : DrmLabelFlow.height(this.font, status, box().width() - 32));
    }

    private int listHeight() {
        // Returns at least 1 even when a tall status message overlaps the list area.
        return Math.max(1, statusY() - listY() - 6);
    }

    private void configureSoundRows() {
        soundRows.configure(this.font, filtered, id.getValue(),
                box().listX(), listY(), box().listWidth(), listHeight());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The choice menu gets the raw coordinates; the list and widgets get scaled ones.
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) return true;
        double x = mouseX / scale();
        double y = mouseY / scale();
        // The list is reconfigured before hit-testing so its bounds match the last drawn layout.
        configureSoundRows();
        if (soundRows.click(x, y, button)) return true;
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (EditorChoiceMenu.drag(this, mouseY)) return true;
        if (soundRows.drag(mouseX / scale(), mouseY / scale(), button)) return true;
        return super.mouseDragged(mouseX / scale(), mouseY / scale(), button, dragX / scale(), dragY / scale());
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.release(this)) return true;
        if (soundRows.release(button)) return true;
        return super.mouseReleased(mouseX / scale(), mouseY / scale(), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (EditorChoiceMenu.wheel(this, deltaY)) return true;
        configureSoundRows();
        if (soundRows.wheel(mouseX / scale(), mouseY / scale(), deltaY)) return true;
        return super.mouseScrolled(mouseX / scale(), mouseY / scale(), deltaX, deltaY);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // super.resize runs init again, which rebuilds the fields from selection, so the typed
        // values are saved first. Numbers that will not parse keep their previous values. The null
        // check covers a resize before the first init.
        if (id != null) selection = new Selection(id.getValue(), number(volume, selection.volume()), number(pitch, selection.pitch()));
        parent.resize(minecraft, width, height);
        super.resize(minecraft, width, height);
    }

    /**
     * Returns the fallback instead of throwing when the text is not a float.
     */
    private static float number(EditBox field, float fallback) {
        try {
            return Float.parseFloat(field.getValue());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return EditorChoiceMenu.key(this, keyCode) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return EditorChoiceMenu.character(this) || super.charTyped(codePoint, modifiers);
    }

    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        stop();
    }

    @Override
    public void onClose() {
        stop();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * No background is drawn, so the parent drawn at the start of render stays visible around the
     * panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    @Override
    public void clearFocus() {
    }

    /**
     * ew and eh give the editor-space size used for every layout and drawing call.
     */
    private double scale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int ew() {
        return AddonEditorViewport.editorWidth(width, scale());
    }

    private int eh() {
        return AddonEditorViewport.editorHeight(height, scale());
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.cobble_npc.sound_picker." + key, args);
    }

    private static Component common(String key) {
        return Component.translatable("screen.cobble_npc.common." + key);
    }
}
