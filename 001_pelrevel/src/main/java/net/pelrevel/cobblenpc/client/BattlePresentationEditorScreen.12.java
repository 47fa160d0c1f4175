package net.pelrevel.cobblenpc.client;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationTextStyles;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private boolean loadOpen;
    private int measuredLayerY;
    private final DrmLabelList imageRows = new DrmLabelList();
    private int glyphScroll;
    private int imageScroll;
    private int imagePage;
    private String imageSearch = "";
    private final CobbleCatalogFolder imageFolders = new CobbleCatalogFolder();
    /**
     * Keeps insertion order and drops duplicate paths. It is copied to a list on every page
     * refresh.
     */
    private final Set<String> imageCatalog = new LinkedHashSet<>();
    private boolean imageCatalogLoading;
    private boolean imageRowsDirty;
    /**
     * Starts as an empty page flagged as loading.
     */
    private BattlePresentationImageAssets.Page imageSnapshot =
            new BattlePresentationImageAssets.Page(List.of(), 0, true);
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final BattlePresentationPartyModels partyPreview =
            new BattlePresentationPartyModels("{}", true);
    private EditBox saveNameField;
    private int textSelectionAnchor;
    private int textSelectionCursor;
    private final BattlePresentationPreviewPokemon previewPokemon =
            new BattlePresentationPreviewPokemon();

    private void refreshImagePage() {
        List<String> entries = imageFolders.entries(
                List.copyOf(imageCatalog),
                "textures",
                imageSearch,
                CobbleCatalogFolder::texturePath);
        int pageSize = 20;
        // Keeps the page in range after the entry list shrinks. With 45 entries the last page is
        // 44 / 20 = 2; with no entries it is 0, so start never passes the list end.
        imagePage = Math.min(imagePage, Math.max(0, entries.size() - 1) / pageSize);
        int start = imagePage * pageSize;
        imageSnapshot = new BattlePresentationImageAssets.Page(
                entries.subList(start, Math.min(entries.size(), start + pageSize)),
                entries.size(),
                imageCatalogLoading);
        imageRowsDirty = false;
    }

    private void addImagePathControls(Modal modal) {
        imageFolders.controls(font, modal.x() + 16, modal.y() + 38, modal.width() - 32,
                        "textures",
                        this::refreshImageFolder)
                .forEach(control -> {
                    Button button = addRenderableWidget(control);
                });
    }

    private void refreshImageFolder() {
        // Resets search, scroll and page before the rebuild so the new folder opens on its first
        // page. init() then re-creates the folder controls.
        imageSearch = "";
        imageScroll = 0;
        imagePage = 0;
        imageRows.reset();
        refreshImagePage();
        init();
    }

    private void chooseImageEntry(String entry) {
        // Folder entries navigate. Anything else is applied as the chosen image.
        if (imageFolders.enter(entry)) {
            refreshImageFolder();
            return;
        }
        applySelectedImage(entry);
    }

    private BattlePresentationImageAssets.Page imageAssetPage() {
        // The snapshot is rebuilt lazily and only when marked dirty. refreshImagePage clears the
        // flag.
        if (imageRowsDirty) {
            refreshImagePage();
        }
        return imageSnapshot;
    }

    private List<String> filteredImageAssets() {
        return imageAssetPage().entries();
    }

    private String safePath(String raw) {
        String path = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('\\', '/')
                .replaceAll("[^a-z0-9._/-]+", "_");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Null, blank or slash-only input gives "". A ".json" suffix is added once, so " My
        // Scene\Intro!.JSON" becomes "my_scene/intro_.json".
        return path.isBlank() ? "" : path.endsWith(".json") ? path : path + ".json";
    }

    private final List<AbstractWidget> loadBackdropWidgets = new ArrayList<>();
    private int toolsPanelWidth = -1;
    private int inspectorPanelWidth = -1;
    private int canvasPanelHeight = -1;
    /**
     * Holds the divider code from resizePanelAt, with 0 while no divider is being dragged.
     */
    private int resizingPanel;
    private double resizeGrab;

    private Layout layout() {
        int ew = editorWidth();
        int eh = editorHeight();
        // A negative stored width means the default share is used. When ew - 560 is below 168 the
        // minimum wins. With ew 1400 the width is 200.
        int toolsW = clamp(toolsPanelWidth < 0 ? ew / 7 : toolsPanelWidth, 168, Math.min(320, ew - 560));
        // The upper bound is never below 300 and otherwise leaves 260 px for the tools gap and
        // stage. With ew 1400 and tools 200 the width is 466, so the stage is 694 wide.
        int inspectorW = clamp(inspectorPanelWidth < 0 ? ew / 3 : inspectorPanelWidth,
                300,
                Math.max(300, ew - toolsW - 260));
        int stageX = 20 + toolsW;
        int stageW = ew - stageX - inspectorW - 20;
        // The default leaves a timeline 160 px tall (eh - timelineY - 20). At the maximum stage
        // height it is 134.
        int stageH = clamp(canvasPanelHeight < 0 ? eh - 246 : canvasPanelHeight,
                180,
                Math.max(180, eh - 220));
        int timelineY = 66 + stageH;
        // The inspector starts 8 px right of the stage, leaving room for its divider bar.
        return new Layout(12, toolsW, stageX, stageW, stageH, stageX + stageW + 8,
                inspectorW, timelineY, eh - timelineY - 20);
    }

    // 0 = none, 1 = tools/stage divider, 2 = stage/inspector divider, 3 = stage/timeline divider
    private int resizePanelAt(double mx, double my) {
        Layout layout = layout();
        if (my >= 58.0 && my < editorHeight() - 20) {
            // The vertical dividers are the 8 px strips just left of the stage and the inspector.
            // They are tested before the timeline divider, so they win where the strips overlap.
            if (mx >= layout.stageX() - 8 && mx < layout.stageX()) {
                return 1;
            }
            if (mx >= layout.inspectorX() - 8 && mx < layout.inspectorX()) {
                return 2;
            }
        }
        return mx >= layout.stageX()
                && mx < layout.stageX() + layout.stageW()
                && my >= layout.timelineY() - 8
                && my < layout.timelineY()
                ? 3
                : 0;
    }

    private void drawResizeBars(GuiGraphics g, int mx, int my) {
        Layout layout = layout();
        // Hover highlighting is suppressed while region editing blocks the pointer.
        int hover = regionPointerBlocked() ? 0 : resizePanelAt(mx, my);
        // Bar geometry must match resizePanelAt. Height editorHeight() - 78 spans y 58 to
        // editorHeight() - 20.
        EditorResizeBarUi.draw(g, layout.stageX() - 8, 58, 8, editorHeight() - 78, false, hover == 1, resizingPanel == 1);
        EditorResizeBarUi.draw(g, layout.inspectorX() - 8, 58, 8, editorHeight() - 78, false, hover == 2, resizingPanel == 2);
        EditorResizeBarUi.draw(g, layout.stageX(), layout.timelineY() - 8, layout.stageW(), 8, true, hover == 3, resizingPanel == 3);
    }

    private int layerListY() {
        // A measured position from the last layout wins. The constants serve only until one is
        // recorded.
        if (measuredLayerY > 0) {
            return measuredLayerY;
        }
        return inspectorMode == InspectorMode.ELEMENT ? 388 : 252;
    }

    private int visibleLayerRows() {
        // Rows are 26 px with 22 px kept at the bottom, and at least one row always shows.
        return Math.max(1, (editorHeight() - layerListY() - 22) / 26);
    }

    private Modal modal() {
        if (loadOpen) {
            EditorFlyoutUi.LoadLayout load = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            return new Modal(load.x(), load.y(), load.width(), load.height());
        }
        // The centered dialog is at most 560 x 360 and otherwise keeps 40 px side and 50 px
        // vertical margins.
        int width = Math.min(560, editorWidth() - 80);
        int height = Math.min(360, editorHeight() - 100);
        return new Modal((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    private TextGrid textGrid(Modal modal, int length) {
        int cellWidth = 10;
        if (hasElementSelection()) {
            for (int index = 0; index < selected().text().length(); index++) {
                // Every cell is as wide as the widest glyph plus 4 px, and at least 10 px.
                cellWidth = Math.max(cellWidth,
                        font.width(Character.toString(selected().text().charAt(index))) + 4);
            }
        }
        int cellHeight = 14;
        int columns = Math.max(1, (modal.width() - 32) / cellWidth);
        // Ceiling division with at least one row, even for empty text. 25 characters in 12 columns
        // give 3 rows.
        int rows = Math.max(1, (Math.max(1, length) + columns - 1) / columns);
        rows = Math.min(10, rows);
        // The text starts below the wrapped title and hint, but never higher than modal.y + 54.
        int textY = modal.y() + Math.max(54, 16
                + DrmLabelFlow.height(font, Component.translatable("screen.cobble_npc.presentation.text_style.title"), modal.width() - 32)
                + 6
                + DrmLabelFlow.height(font, Component.translatable("screen.cobble_npc.presentation.text_style.hint"), modal.width() - 32)
                + 8);
        // The grid is also cut off at modal.y + 190, above the palette at modal.y + 225.
        rows = Math.min(rows, Math.max(1, (modal.y() + 190 - textY) / cellHeight));
        return new TextGrid(modal.x() + 16, textY, columns * cellWidth, rows * cellHeight, cellWidth, cellHeight, columns);
    }

    private Palette palette(Modal modal) {
        return new Palette(modal.x() + 16, modal.y() + 225, modal.width() - 32, 72);
    }

    private int textIndexAt(double mx, double my, TextGrid grid, int length) {
        int column = clamp((int) ((mx - grid.x()) / grid.cellWidth()), 0, grid.columns() - 1);
        // glyphScroll shifts the row under the pointer. The row is clamped to the last row that
        // holds text.
        int row = clamp((int) ((my - grid.y() + glyphScroll) / grid.cellHeight()), 0,
                Math.max(0, (length - 1) / grid.columns()));
        // A click past the last character selects the last character. Empty text yields index 0.
        return clamp(row * grid.columns() + column, 0, Math.max(0, length - 1));
    }

    private void applyTextPalette(double mx, double my, Palette palette) {
        if (!hasElementSelection()) {
            return;
        }
        int start = Math.min(textSelectionAnchor, textSelectionCursor);
        int end = Math.max(textSelectionAnchor, textSelectionCursor);
        // The selection is half-open [start, end), so an equal anchor and cursor means no
        // characters and nothing is recoloured.
        if (start >= end) {
            return;
        }
        String color = String.format(Locale.ROOT, "#%08X", paletteColor(mx, my, palette));
        BattlePresentationData.Element element = selected();
        replaceSelected(withTextStyles(element, BattlePresentationTextStyles.applyColor(
                element.textStyles(),
                element.text().length(),
                start,
                end,
                color)));
    }

    private static int paletteColor(double mx, double my, Palette palette) {
        // Hue stops at 0.999 because HSB hue 1.0 wraps back to red, which would make the right
        // edge repeat the left.
        float hue = (float) Math.max(0.0D, Math.min(0.999D, (mx - palette.x()) / Math.max(1.0D, palette.width())));
        float y = (float) Math.max(0.0D, Math.min(1.0D, (my - palette.y()) / Math.max(1.0D, palette.height())));
        float saturation = 0.20F + y * 0.80F;
        float brightness = 1.0F - y * 0.35F;
        // Precedence applies the mask first, so the result is always fully opaque whatever
        // HSBtoRGB returns.
        return 0xFF000000 | Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF;
    }

    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    private static boolean inside(double mx, double my, int x, int y, int width, int height) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private static int parseInt(String raw, int fallback) {
        try {
            // Catching RuntimeException covers both a malformed number and a null string.
            return Integer.parseInt(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float pointerAngle(BattlePresentationRenderer.ElementGeometry geometry, double mx, double my) {
        // atan2 gives -180 to 180 degrees. Screen y grows downward, so positive angles turn
        // clockwise.
        return (float) Math.toDegrees(Math.atan2(my - geometry.centerY(), mx - geometry.centerX()));
    }

    private static float normalizeDegrees(float degrees) {
        // Java % keeps the sign of the dividend, so the result lies in (-360, 360) before folding.
        // For example, 270 gives -90 and -190 gives 170.
        float result = degrees % 360.0F;
        if (result > 180.0F) {
            result -= 360.0F;
        }
        if (result < -180.0F) {
            result += 360.0F;
        }
        return result;
    }

    private static int parseColor(String raw, int fallback) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            if (value.length() == 6) {
                return 0xFF000000 | Integer.parseInt(value, 16);
            }
            if (value.length() == 8) {
                // Eight hex digits can exceed Integer.MAX_VALUE, so they are parsed as a long and
                // cast back, keeping the low 32 bits as AARRGGBB. Six digits are made opaque; any
                // other length or bad hex returns the fallback.
                return (int) Long.parseLong(value, 16);
            }
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    private static String text(EditBox field) {
        return field == null ? "" : field.getValue();
    }

    private static String trim(float value) {
        if (!Float.isFinite(value)) {
            return "0";
        }
        // Goes through Float.toString so 0.1F prints as 0.1 and not as its binary expansion.
        // 1.23456 gives 1.235 and 10.0 gives 10, never exponent form.
        return new BigDecimal(Float.toString(value))
                .setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Component tr(String key, Object... arguments) {
        return Component.translatable(key, arguments);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the editor is open.
        return false;
    }

    private enum ScrollDragTarget { NONE, LAYERS, TIMELINE, LOAD, IMAGE }

    private enum ImageTarget { ELEMENT, BACKGROUND }

    private enum InspectorMode {
        ELEMENT("element"),
        ACTORS("actors"),
        BACKGROUND("background"),
        REGION("region"),
        PARTICLES("particles"),
        AUDIO("audio");

        final String key;

        InspectorMode(String key) {
            this.key = key;
        }
    }

    private enum InspectorTab {
        LAYOUT("layout"),
        CONTENT("content"),
        ANIMATION("animation"),
        GECKO("gecko");

        final String key;

        InspectorTab(String key) {
            this.key = key;
        }
    }

    private enum ActorTarget {
        PLAYER("player"),
        OPPONENT("opponent");

        final String key;

        ActorTarget(String key) {
            this.key = key;
        }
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

    private enum PosePart {
        HEAD("head"),
        BODY("body"),
        LEFT_ARM("left_arm"),
        RIGHT_ARM("right_arm"),
        LEFT_LEG("left_leg"),
        RIGHT_LEG("right_leg");

        final String key;

        PosePart(String key) {
            this.key = key;
        }

        PosePart next() {
            PosePart[] values = values();
            // Wraps from RIGHT_LEG back to HEAD.
            return values[(ordinal() + 1) % values.length];
        }

        BattlePresentationData.PartRotation get(BattlePresentationData.BodyPose pose) {
            return switch (this) {
                case HEAD -> pose.head();
                case BODY -> pose.body();
                case LEFT_ARM -> pose.leftArm();
                case RIGHT_ARM -> pose.rightArm();
                case LEFT_LEG -> pose.leftLeg();
                case RIGHT_LEG -> pose.rightLeg();
            };
        }

        BattlePresentationData.BodyPose replace(BattlePresentationData.BodyPose pose, BattlePresentationData.PartRotation rotation) {
            // Builds a new pose with only this part swapped. The other parts are carried over
            // unchanged.
            return switch (this) {
                case HEAD -> new BattlePresentationData.BodyPose(rotation, pose.body(), pose.leftArm(), pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case BODY -> new BattlePresentationData.BodyPose(pose.head(), rotation, pose.leftArm(), pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case LEFT_ARM -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), rotation, pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case RIGHT_ARM -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), pose.leftArm(), rotation, pose.leftLeg(), pose.rightLeg());
                case LEFT_LEG -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), pose.leftArm(), pose.rightArm(), rotation, pose.rightLeg());
                case RIGHT_LEG -> new BattlePresentationData.BodyPose(pose.head(), pose.body(), pose.leftArm(), pose.rightArm(), pose.leftLeg(), rotation);
            };
        }
    }

    private record TextGrid(int x, int y, int width, int height, int cellWidth, int cellHeight, int columns) {}
    private record Palette(int x, int y, int width, int height) {}

    private record Modal(int x, int y, int width, int height) {}

    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH, int inspectorX, int inspectorW, int timelineY, int timelineH) {}

    private record ElementHit(int index, BattlePresentationRenderer.ElementGeometry geometry) {}

    private static final class InspectorLabel {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorLabel(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }
    }

    private static final class InspectorHeader {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorHeader(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }
    }

    public void clearFocus() {
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    @Override
    public void resize(Minecraft minecraft, int resizedWidth, int resizedHeight) {
        String unsavedName = saveNameField == null ? null : saveNameField.getValue();
        // super.resize rebuilds the widgets and the save name field with them, so the typed name
        // is captured first and restored into the new field.
        super.resize(minecraft, resizedWidth, resizedHeight);
        if (unsavedName != null && saveNameField != null) {
            saveNameField.setValue(unsavedName);
        }
    }

    @Override
    public void removed() {
        // Closing the screen stops the previews and clears the shared motion and particle state.
        backgroundColorPicker.cancel();
        stopAudioPreview();
        previewPokemon.clear();
        partyPreview.clear();
        BattlePresentationPokemonMotion.clear();
        BattlePresentationGeckoMotion.clear();
        BattlePresentationRenderer.clearParticles();
    }

}
