package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationTextStyles;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Editor screen for battle presentation data, drawn as a stage, an inspector and modals. It also
 * receives JSON from the server through ServerJsonClientReceiver.
 */
final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private BattlePresentationData data;
    /**
     * A negative id means there is no live target, and previewTarget then always returns null.
     */
    private final int previewTargetEntityId;
    /**
     * The anchor and cursor bound a half-open selection [min, max), so equal values select
     * nothing.
     */
    private int textSelectionAnchor;
    private int textSelectionCursor;
    private final DrmLabelList jsonRows = new DrmLabelList();
    private final DrmLabelList imageRows = new DrmLabelList();
    private final DrmLabelRegions completeLabels = new DrmLabelRegions();
    private int glyphScroll;
    private int imagePage;
    private String regionCaptureStatus = "";
    private boolean regionCaptureError;
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private ActorTarget actorTarget = ActorTarget.OPPONENT;
    private ActorTab actorTab = ActorTab.TRANSFORM;
    private final List<InspectorLabel> inspectorLabels = new ArrayList<>();
    private final List<InspectorHeader> inspectorHeaders = new ArrayList<>();
    private final BattlePresentationPreviewPokemon previewPokemon = new BattlePresentationPreviewPokemon();
    private int selectedJson;
    /**
     * These are starting Y positions for the region and actor hints drawn in drawLabels.
     */
    private int measuredRegionHintY = 279;
    private int measuredActorHintY = 324;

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

    private record Layout(
        int toolsX,
        int toolsW,
        int stageX,
        int stageW,
        int stageH,
        int inspectorX,
        int inspectorW,
        int timelineY,
        int timelineH
    ) {
    }

    private record TextGrid(int x, int y, int width, int height, int cellWidth, int cellHeight, int columns) {
    }

    private record Palette(int x, int y, int width, int height) {
    }

    private record Modal(int x, int y, int width, int height) {
    }

    private static final class InspectorLabel {
        final String key;
        final int x;
        final int width;
        /**
         * y is the only non-final field, so a label can be moved vertically after it is built.
         */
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

    private record PresentationClip(int x, int y, int width, int height) {
        /**
         * Right and bottom edges are excluded, so clips that touch end to end never both claim a
         * point.
         */
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * The finally block always ends the clip, even if a draw call throws, so the clip stack stays
     * balanced.
     */
    private void drawLabels(GuiGraphics context, Layout layout) {
        PresentationClip clip = presentationClip("inspector");
        DrmLabelFlow.clip(context, clip.x(), clip.y(), clip.width(), clip.height());
        try {
            if (this.inspectorMode == InspectorMode.REGION) {
                // A capture status, when present, overrides the default hint. With no status, a
                // region that is present but has no source gets the missing-source hint.
                String hint = regionCaptureStatus.isBlank()
                    ? tr(data.stageBackground().region().present()
                    && data.stageBackground().region().source() == null
                    ? "screen.cobble_npc.presentation.region.source_missing"
                    : "screen.cobble_npc.presentation.region.capture_limit").getString()
                    : regionCaptureStatus;
                // Capture errors are drawn red and other hints amber.
                DrmLabelFlow.draw(context, font, Component.literal(hint), layout.inspectorX() + 10,
                        this.measuredRegionHintY, layout.inspectorW() - 20,
                        regionCaptureError ? 0xFFFF7777 : 0xFFFFD37A);
            }
            for (InspectorHeader header : inspectorHeaders) {
                drawSectionHeader(context, header.x(), header.y(), header.width(), header.key());
            }
            for (InspectorLabel inspectorLabel : inspectorLabels) {
                DrmLabelFlow.draw(context, font, tr(inspectorLabel.key()), inspectorLabel.x(),
                        inspectorLabel.y() - 1, inspectorLabel.width(), DrmEditorUi.textColor());
            }
            // The pose hint shows only when the selected actor supports neither body pose nor
            // Pokémon motion.
            if (this.inspectorMode == InspectorMode.ACTORS && actorTab == ActorTab.POSE
                && !this.supportsBodyPose(this.selectedActor())
                && !BattlePresentationPokemonMotion.supports(this.actorEntity(actorTarget,
                    Minecraft.getInstance()))) {
                int x = layout.inspectorX() + 10;
                int width = layout.inspectorW() - 20;
                Component hint = this.actorHint();
                DrmLabelFlow.draw(context, font, hint, x, this.measuredActorHintY, width, 0xFFFFD37A);
            }
        } finally {
            DrmLabelFlow.endClip(context);
        }
    }

    private void drawSectionHeader(GuiGraphics context, int x, int y, int width, String key) {
        DrmLabelFlow.draw(context, font, tr(key), x, y, width, 0xFFA7FF70);
    }

    /**
     * Fallback order is a live target, then the local player for "humanoid", then the sample
     * Pokémon. Any other model type, such as "auto", gives null.
     */
    private Entity previewOpponent(Minecraft client) {
        Entity target = this.previewTarget(client);
        if (target != null) {
            return target;
        }
        String modelType = data.actors().opponent().modelType();
        if ("humanoid".equals(modelType)) {
            return client.player;
        }
        return "pokemon".equals(modelType) ? this.previewPokemon.entity(client) : null;
    }

    /**
     * Uses a sample opponent name when a Pokémon opponent is previewed without a target entity.
     */
    private Map<String, String> previewBindings(Minecraft client) {
        // Map.of rejects null values, so previewBindings must hold "player_name" when this branch
        // runs.
        if (this.previewTarget(client) == null && "pokemon".equals(data.actors().opponent().modelType())) {
            return Map.of(
                "player_name", this.previewBindings.get("player_name"),
                "opponent_name", tr("screen.cobble_npc.presentation.preview.pokemon_sample_name").getString());
        }
        return this.previewBindings;
    }

    private Entity previewTarget(Minecraft client) {
        // There is no level outside a world, so no entity can be looked up.
        if (client.level == null || previewTargetEntityId < 0) {
            return null;
        }
        Entity target = client.level.getEntity(previewTargetEntityId);
        // A removed entity is treated like a missing one, so the preview falls back to the
        // opponent's model type.
        return target == null || target.isRemoved() ? null : target;
    }

    private void drawPreviewNotice(GuiGraphics context, Layout layout, Minecraft client) {
        BattlePresentationData.Actor opponent = data.actors().opponent();
        if (!opponent.visible()) {
            return;
        }
        Entity target = this.previewTarget(client);
        Component notice = null;
        // Without a target, a Pokémon opponent only warns if the sample entity could not be built.
        if (target == null && "pokemon".equals(opponent.modelType())) {
            if (this.previewPokemon.entity(client) == null) {
                notice = tr("screen.cobble_npc.presentation.preview.pokemon_sample_failed");
            }
        } else if (target != null && !"auto".equals(opponent.modelType())) {
            String detected = detectedModelType(target);
            if (!"auto".equals(detected) && !opponent.modelType().equals(detected)) {
                notice = tr("screen.cobble_npc.presentation.preview.type_mismatch",
                    tr("screen.cobble_npc.presentation.actor.model_type." + opponent.modelType()),
                    tr("screen.cobble_npc.presentation.actor.model_type." + detected));
            }
        }
        if (notice != null) {
            // y equals stageH + 8 (78 - 70). For example, stageH 200 puts the 42-pixel-high notice
            // at y 208.
            completeLabels.draw(context, font, notice, layout.stageX() + 16,
                78 + layout.stageH() - 70, layout.stageW() - 32, 42, 0xFFFFD37A);
        }
    }

    private static String detectedModelType(Entity entity) {
        // NPCs are checked before the PokemonEntity and Player tests, so the NPC's own data
        // decides the type. Enabled means "pokemon", otherwise "humanoid".
        if (entity instanceof LivingEntity npc && CobbleNpcActorData.isNpc(npc)) {
            return CobbleNpcData.fromNpc(npc).enabled() ? "pokemon" : "humanoid";
        }
        if (entity instanceof PokemonEntity) {
            return "pokemon";
        }
        return entity instanceof Player ? "humanoid" : "auto";
    }

    private void label(GuiGraphics context, String key, int x, int y) {
        DrmEditorUi.drawText(context, font, tr(key), x, y, 0xFFB8C2D0);
    }

    private void drawLoadModal(GuiGraphics context, int mouseX, int mouseY) {
        Modal m = modal();
        EditorFlyoutUi.drawPanel(context, m.x(), m.y(), m.width(), m.height());
        DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.load_title"), m.x() + 16, m.y() + 16, m.width() - 32,
                0xFFA7FF70);
        // Rows are configured on every frame before drawing, so the list reflects the current
        // layout.
        configureJsonRows();
        jsonRows.draw(context, font, selectedJson, mouseX, mouseY);
    }

    private void drawSaveModal(GuiGraphics context) {
        DrmSaveAsUi.draw(context, font, editorWidth(), editorHeight(),
                tr("screen.cobble_npc.presentation.save_title"),
                tr("screen.cobble_npc.presentation.save_hint"));
    }

    private void drawImageThumbnail(GuiGraphics context, int index, int thumbX, int thumbY) {
        List<String> values = filteredImageAssets();
        // Out-of-range indexes and entries ending in "/" get no thumbnail.
        if (index < 0 || index >= values.size() || values.get(index).endsWith("/")) {
            return;
        }
        BattlePresentationImageAssets.ResolvedTexture texture = BattlePresentationImageAssets.shared()
            .thumbnail(values.get(index));
        if (texture != null) {
            // Clamping to 1 keeps the texture-size arguments of blit non-zero, because UVs are
            // divided by them.
            int textureWidth = Math.max(1, texture.width());
            int textureHeight = Math.max(1, texture.height());
            // The whole texture is scaled into a 16x16 box, inset 2 pixels from the row corner.
            context.blit(texture.id(), thumbX + 2, thumbY + 2, 16, 16,
                0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
        }
    }

    private void drawImagePickerModal(GuiGraphics context, int mouseX, int mouseY) {
        Modal m = modal();
        EditorFlyoutUi.drawPanel(context, m.x(), m.y(), m.width(), m.height());
        DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.image.title"), m.x() + 16, m.y() + 16, m.width() - 32,
                0xFFA7FF70);
        BattlePresentationImageAssets.Page page = imageAssetPage();
        configureImageRows();
        imageRows.trailing(22, (g, index, x, y, w, h, mx, my) -> drawImageThumbnail(g, index, x, y),
                index -> Component.empty());
        // -1 means no row is drawn as selected.
        imageRows.draw(context, font, -1, mouseX, mouseY);
        if (page.entries().isEmpty()) {
            completeLabels.draw(
                    context,
                    font,
                    tr(
                            page.loading()
                                    ? "screen.cobble_npc.presentation.image.loading"
                                    : "screen.cobble_npc.presentation.image.empty"),
                    m.x() + 22,
                    m.y() + 96,
                    m.width() - 44,
                    m.height() - 148,
                    0xFFFFD37A);
        }
        // 20 image entries per page
        int pages = Math.max(1, (page.total() + 20 - 1) / 20);
        // Pages are counted by ceiling division. A total of 41 gives 3 pages, and a total of 0
        // still gives 1, so the label reads "1 / 1". imagePage is zero-based, hence the +1.
        Component label = tr("screen.cobble_npc.presentation.image.page", imagePage + 1, pages);
        // Width is kept at least 1 even when the modal is narrower than 264.
        int width = Math.max(1, m.width() - 264);
        completeLabels.draw(context, font, label, m.x() + 160, m.y() + m.height() - 26, width, 22,
                0xFFAEB7C5);
    }

    private void drawTextStyleModal(GuiGraphics context, int mouseX, int mouseY) {
        Modal modal = modal();
        EditorFlyoutUi.drawPanel(context, modal.x(), modal.y(), modal.width(), modal.height());
        int titleHeight = DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.text_style.title"), modal.x() + 16,
                modal.y() + 16, modal.width() - 32, 0xFFA7FF70);
        DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.presentation.text_style.hint"), modal.x() + 16,
                modal.y() + 22 + titleHeight, modal.width() - 32, 0xFFAEB7C5);
        // selected() is only read after confirming an element is selected.
        if (!hasElementSelection()) {
            return;
        }
        BattlePresentationData.Element element = selected();
        TextGrid grid = textGrid(modal, element.text().length());
        int selectionStart = Math.min(textSelectionAnchor, textSelectionCursor);
        int selectionEnd = Math.max(textSelectionAnchor, textSelectionCursor);
        // Rows are counted by ceiling division, so grid.columns() must be positive. For example,
        // 50 characters in 24 columns gives 3 rows.
        int totalRows = (element.text().length() + grid.columns() - 1) / grid.columns();
        // Scroll stays between 0 and content height minus viewport height. When the text fits,
        // that maximum is 0, so scroll resets to 0.
        glyphScroll = clamp(glyphScroll, 0, Math.max(0, totalRows * grid.cellHeight() - grid.height()));
        DrmLabelFlow.clip(context, grid.x(), grid.y(), grid.width(), grid.height());
        try {
            for (int index = 0; index < element.text().length(); index++) {
                int cellX = grid.x() + (index % grid.columns()) * grid.cellWidth();
                int cellY = grid.y() + (index / grid.columns()) * grid.cellHeight() - glyphScroll;
                // Cells lying completely above or below the viewport are skipped. Cells that are
                // partly visible are drawn and trimmed by the clip.
                if (cellY + grid.cellHeight() <= grid.y() || cellY >= grid.y() + grid.height()) {
                    continue;
                }
                boolean selected = index >= selectionStart && index < selectionEnd;
                // The -1 on the right and bottom leaves a 1-pixel gap between cells.
                context.fill(cellX, cellY, cellX + grid.cellWidth() - 1, cellY + grid.cellHeight() - 1,
                    selected ? 0xAA31577E : 0x66151B23);
                // Each index takes its own style color and falls back to the element color.
                String color = BattlePresentationTextStyles.colorAt(element.textStyles(), index, element.color());
                char character = element.text().charAt(index);
                // Line breaks are shown as a pilcrow so they stay visible and selectable in the
                // grid.
                String shown = character == '\n' || character == '\r' ? "\u00b6" : Character.toString(character);
                DrmEditorUi.drawText(context, font, shown, cellX + 1, cellY + 2,
                    parseColor(color, 0xFFFFFFFF));
            }
        } finally {
            DrmLabelFlow.endClip(context);
        }
        DrmEditorUi.drawText(context, font,
                tr("screen.cobble_npc.presentation.text_style.selection", selectionStart, selectionEnd),
                modal.x() + 16, modal.y() + 204, 0xFFD8DDE8);
        Palette palette = palette(modal);
        int columns = 24;
        int rows = 6;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Edges come from cumulative integer division, so cells tile the palette with no
                // gaps. With width 100, column 0 spans 0 to 4, column 1 spans 4 to 8, and the last
                // ends exactly at 100.
                int left = palette.x() + column * palette.width() / columns;
                int right = palette.x() + (column + 1) * palette.width() / columns;
                int top = palette.y() + row * palette.height() / rows;
                int bottom = palette.y() + (row + 1) * palette.height() / rows;
                // The color is sampled at the cell centre. The max(0, ...) keeps that point inside
                // the cell when it is only 1 pixel wide.
                context.fill(left, top, right, bottom, paletteColor(left
                    + Math.max(0, right - left - 1) / 2.0, top
                    + Math.max(0, bottom - top - 1) / 2.0, palette));
            }
        }
        // The outline turns green while the mouse is over the palette.
        context.renderOutline(palette.x(), palette.y(), palette.width(), palette.height(),
            inside(mouseX, mouseY, palette.x(), palette.y(), palette.width(), palette.height())
                ? 0xFFA7FF70 : 0xFF6A7689);
    }

}
