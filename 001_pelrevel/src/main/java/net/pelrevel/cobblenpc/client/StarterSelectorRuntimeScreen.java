/*
 * Shows a server-sent starter choice as a paged grid of cards, three per page, with a details
 * panel, a pager and Select/Cancel buttons, all placed by a layout built from the same JSON
 * snapshot. The snapshot is parsed once in the constructor into an immutable option list, while
 * the layout and buttons are rebuilt in init for the current screen size. Clicking a card selects
 * it and plays its audio. Select sends an action with a fresh request id and locks the buttons and
 * cards until receiveResult gets a matching reply. Closing sends a cancel unless the session
 * already finished. The label documents get the first chance at every mouse event.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerJsonCodec;
import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.starter.StarterSelectorDocument;
import net.pelrevel.cobblenpc.starter.StarterSelectorJsonCodec;
import net.pelrevel.cobblenpc.starter.StarterSelectorNetworking;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;

public final class StarterSelectorRuntimeScreen extends Screen {
    /**
     * Also drives cardRect, maxPage and the slot index into cardDocuments, so cardDocuments must
     * hold exactly this many documents.
     */
    private static final int CARDS_PER_PAGE = 3;

    private final int entityId;
    private final UUID sessionId;
    private final JsonObject snapshot;
    private final List<OptionView> options;
    private final CobblePokemonPreview cardPreview = new CobblePokemonPreview();

    private StarterSelectorGuiLayout layout;
    private int selectedIndex;
    private int page;
    /**
     * Non-null only while a select awaits its result; it disables all buttons and card clicks, and
     * receiveResult uses it to drop replies to other requests.
     */
    private UUID pendingRequest;
    /**
     * Translation key for the status line in the details panel; blank means no status line is
     * drawn.
     */
    private String statusKey = "";
    /**
     * Set once the screen closes by either path, so cancelAndClose never sends a cancel after the
     * server has already closed the session.
     */
    private boolean finished;
    private Button selectButton;
    private Button previousButton;
    private Button nextButton;
    private SoundInstance crySelectionSound;
    private SoundInstance customSelectionSound;
    private final DrmLabelDocument headerDocument = new DrmLabelDocument();
    private final DrmLabelDocument detailsDocument = new DrmLabelDocument();
    /**
     * One caption document per visible card slot, indexed by position within the page rather than
     * by option index.
     */
    private final List<DrmLabelDocument> cardDocuments = List.of(
            new DrmLabelDocument(),
            new DrmLabelDocument(),
            new DrmLabelDocument()
    );

    public StarterSelectorRuntimeScreen(int entityId, UUID sessionId, String snapshotJson) {
        super(Component.translatable("screen.cobble_npc.starter.runtime.title"));
        this.entityId = entityId;
        // A null id is replaced so the equals call in receiveResult cannot throw.
        this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
        this.snapshot = parseSnapshot(snapshotJson);
        this.options = parseOptions(snapshot);
        // -1 marks "no option"; the Select button stays inactive and renderSelected draws nothing.
        this.selectedIndex = options.isEmpty() ? -1 : 0;
    }

    @Override
    protected void init() {
        // init also runs again on resize, so old widgets are cleared before re-adding; page and
        // selection are re-clamped in case the option count and pages disagree.
        clearWidgets();
        layout = StarterSelectorGuiLayout.fromSnapshot(snapshot, width, height);
        page = clamp(page, 0, maxPage());
        selectedIndex = options.isEmpty() ? -1 : clamp(selectedIndex, 0, options.size() - 1);
        addActionButtons();
        addPagerButtons();
        updateButtonState();
    }

    private void addActionButtons() {
        StarterSelectorGuiLayout.Element owner = layout.element("cobble_npc:starter_actions");
        if (owner == null) return;
        StarterSelectorGuiLayout.Rect rect = owner.rect();
        int gap = Math.max(0, owner.integer("buttonGap", 8));
        int availableWidth = Math.max(24, rect.width() - 16);
        // Both buttons share the taller of the two wrapped label heights, so they match even if
        // only one label wraps.
        int buttonHeight = Math.max(
                LabelFlowLayout.controlHeight(Component.translatable("screen.cobble_npc.starter.runtime.select").getString(), availableWidth, 12, 20, font::width),
                LabelFlowLayout.controlHeight(Component.translatable("screen.cobble_npc.starter.runtime.cancel").getString(), availableWidth, 12, 20, font::width)
        );
        // Centres the two stacked buttons plus gap, but never closer than 8 px to the top; with
        // height 80, button 20 and gap 8, top = y + (80 - 48) / 2 = y + 16.
        int top = rect.y() + Math.max(8, (rect.height() - (buttonHeight * 2 + gap)) / 2);
        selectButton = addComponentButton(owner, rect.x() + 8, top, Math.max(24, rect.width() - 16), buttonHeight,
                Component.translatable("screen.cobble_npc.starter.runtime.select"), b -> submit());
        addComponentButton(owner, rect.x() + 8, top + buttonHeight + gap, Math.max(24, rect.width() - 16), buttonHeight,
                Component.translatable("screen.cobble_npc.starter.runtime.cancel"), b -> cancelAndClose());
    }

    private void addPagerButtons() {
        StarterSelectorGuiLayout.Element owner = layout.element("cobble_npc:starter_pager");
        if (owner == null) return;
        StarterSelectorGuiLayout.Rect rect = owner.rect();
        // Half the width left after 40 px of margins, held between 24 and 54; a width of 200 gives
        // 80, clamped to 54, and a width of 100 gives 30.
        int buttonWidth = Math.max(24, Math.min(54, (rect.width() - 40) / 2));
        int buttonHeight = Math.max(18, Math.min(22, rect.height() - 12));
        int y = rect.y() + (rect.height() - buttonHeight) / 2;
        previousButton = addComponentButton(owner, rect.x() + 8, y, buttonWidth, buttonHeight,
                Component.literal("<"), b -> changePage(-1));
        // The next button is right-aligned 8 px in from the pager's right edge, mirroring the
        // previous button's left inset.
        nextButton = addComponentButton(owner, rect.right() - 8 - buttonWidth, y, buttonWidth, buttonHeight,
                Component.literal(">"), b -> changePage(1));
    }

    private Button addComponentButton(StarterSelectorGuiLayout.Element owner, int x, int y, int width,
                                      int height, Component label, Button.OnPress action) {
        Button button;
        // The element chooses between a vanilla button and a palette button; palette colours are
        // read once here, so layout colour changes only apply after the next init.
        if (layout.vanillaButton(owner)) {
            button = Button.builder(label, action).bounds(x, y, width, height).build();
        } else {
            int fill = owner.color("buttonFillColor", -14670547);
            int border = owner.color("buttonBorderColor", -12037793);
            int text = owner.color("buttonTextColor", -2564632);
            button = DrmEditorUi.paletteButton(layout.renderProfile(), x, y, width, height, label,
                    () -> fill, () -> fill, () -> border, () -> text, () -> false, action);
        }
        return addRenderableWidget(button);
    }

    private void changePage(int direction) {
        // Reset the documents so that state from the old page does not carry into the new content.
        page = clamp(page + direction, 0, maxPage());
        detailsDocument.reset();
        for (DrmLabelDocument caption : cardDocuments) caption.reset();
        int first = page * CARDS_PER_PAGE;
        // If the selection is off the new page, it moves to that page's first option; with 7
        // options and page 2, first is 6 and selection becomes 6. With no options it stays -1.
        if (selectedIndex < first || selectedIndex >= first + CARDS_PER_PAGE) {
            selectedIndex = Math.min(first, options.size() - 1);
        }
        updateButtonState();
    }

    private void submit() {
        // Blocks double submission while a request is pending and ignores an invalid selection.
        if (pendingRequest != null || selectedIndex < 0 || selectedIndex >= options.size()) return;
        pendingRequest = UUID.randomUUID();
        statusKey = "message.cobble_npc.starter.processing";
        ClientPlayNetworking.send(new StarterSelectorNetworking.ActionPayload(
                entityId, sessionId, pendingRequest, "select", options.get(selectedIndex).optionId()));
        updateButtonState();
    }

    public void receiveResult(StarterSelectorNetworking.ResultPayload payload) {
        // Results for another session are ignored. With no pending request, any result for this
        // session is accepted, including a close the server starts on its own.
        if (payload == null || !sessionId.equals(payload.sessionId())) return;
        if (pendingRequest != null && !pendingRequest.equals(payload.requestId())) return;
        pendingRequest = null;
        statusKey = payload.messageKey();
        // A close from the server finishes the screen directly, so no cancel is sent back.
        if (payload.close()) {
            finished = true;
            stopSelectionSound();
            if (minecraft != null) minecraft.setScreen(null);
            return;
        }
        updateButtonState();
    }

    private void cancelAndClose() {
        if (!finished) {
            // The cancel gets its own random request id and an empty option id; no reply to it is
            // tracked.
            ClientPlayNetworking.send(new StarterSelectorNetworking.ActionPayload(
                    entityId, sessionId, UUID.randomUUID(), "cancel", ""));
        }
        finished = true;
        stopSelectionSound();
        if (minecraft != null) minecraft.setScreen(null);
    }

    @Override
    public void onClose() {
        cancelAndClose();
    }

    @Override
    public void removed() {
        // Runs whenever the screen is replaced, so sounds and the preview are released even when
        // closed by something other than cancelAndClose.
        stopSelectionSound();
        cardPreview.clear();
        super.removed();
    }

    @Override
    public void tick() {
        cardPreview.tick();
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // render can come before init, so the layout is built on demand.
        if (layout == null) layout = StarterSelectorGuiLayout.fromSnapshot(snapshot, width, height);
        layout.renderStage(context);
        // The render profile is pushed into every document each frame, before any content call.
        headerDocument.profile(layout.renderProfile());
        detailsDocument.profile(layout.renderProfile());
        for (DrmLabelDocument caption : cardDocuments) caption.profile(layout.renderProfile());
        renderHeader(context);
        renderCards(context, mouseX, mouseY);
        renderSelected(context);
        renderPageLabel(context);
        // Widgets are drawn last so the buttons sit above the stage and text.
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    public void renderTransparentBackground(GuiGraphics context) {
    }

    public void clearFocus() {
    }

    private void renderHeader(GuiGraphics context) {
        StarterSelectorGuiLayout.Element header = layout.element("cobble_npc:starter_header");
        if (header == null) return;
        String title = StarterSelectorJsonCodec.string(snapshot, "displayName", "");
        // A blank displayName falls back to the screen's translated title.
        Component label = title.isBlank()
                ? Component.translatable("screen.cobble_npc.starter.runtime.title")
                : Component.literal(title);
        StarterSelectorGuiLayout.Rect rect = header.rect();
        headerDocument.content(font, rect.x() + 4, rect.y() + 4, rect.width() - 8, rect.height() - 8,
                List.of(new DrmLabelDocument.Paragraph(label, header.color("titleColor", -5767312))));
        headerDocument.draw(context, font);
    }

    private void renderCards(GuiGraphics context, int mouseX, int mouseY) {
        StarterSelectorGuiLayout.Element cards = layout.element("cobble_npc:starter_cards");
        if (cards == null) return;
        int start = page * CARDS_PER_PAGE;
        int end = Math.min(options.size(), start + CARDS_PER_PAGE);
        for (int index = start; index < end; index++) {
            StarterSelectorGuiLayout.Rect rect = cardRect(cards, index - start);
            boolean selected = index == selectedIndex;
            boolean hovered = rect.contains(mouseX, mouseY);
            // Fill priority is selected, then hovered (the card colour brightened), then plain
            // card colour.
            int fill = selected ? cards.color("selectedCardColor", -13877158)
                    : hovered ? brighten(cards.color("cardColor", -15130325)) : cards.color("cardColor", -15130325);
            DrmEditorUi.profileListCard(context, layout.renderProfile(), rect.x(), rect.y(), rect.width(), rect.height(),
                    selected, hovered, fill, selected ? -5767312 : cards.color("cardBorderColor", -12037793));
            OptionView option = options.get(index);
            renderCardPokemon(context, cards, rect, option);
            DrmLabelDocument caption = cardDocuments.get(index - start);
            // The caption is as tall as its text needs, capped at the card height minus 26 and
            // never below 10; with a card height of 100 and text needing 30, it takes 30 px
            // anchored 4 px above the bottom.
            int captionHeight = Math.min(Math.max(10, rect.height() - 26), cardCaptionHeight(option, rect.width() - 12));
            caption.content(font, rect.x() + 6, rect.bottom() - captionHeight - 4, rect.width() - 12, captionHeight,
                    cardParagraphs(option, selected));
            caption.draw(context, font);
        }
    }

    private void renderCardPokemon(GuiGraphics context, StarterSelectorGuiLayout.Element cards,
                                   StarterSelectorGuiLayout.Rect rect, OptionView option) {
        int modelTop = rect.y() + 4;
        // The model area runs from 4 px below the card top to 8 px above the caption, and is at
        // least 12 px tall.
        int modelBottom = Math.max(modelTop + 12, rect.bottom()
                - Math.min(Math.max(10, rect.height() - 26), cardCaptionHeight(option, rect.width() - 12)) - 8);
        // The scissor keeps the model inside the card; finally below ensures it is disabled even
        // if the preview throws.
        context.enableScissor(rect.x() + 2, rect.y() + 2, rect.right() - 2, modelBottom);
        boolean rendered;
        try {
            rendered = cardPreview.render(context, rect.x() + 6, modelTop, rect.right() - 6, modelBottom,
                    option.pokemon(), cards.integer("modelScale", 100));
        } finally {
            context.disableScissor();
        }
        // When the preview draws nothing, the species name is centred in the model area instead.
        if (!rendered) {
            context.drawCenteredString(font, Component.literal(speciesName(option.pokemon().species())),
                    rect.x() + rect.width() / 2, modelTop + Math.max(2, (modelBottom - modelTop - font.lineHeight) / 2),
                    -5767312);
        }
    }

    private void renderSelected(GuiGraphics context) {
        if (selectedIndex < 0 || selectedIndex >= options.size()) return;
        StarterSelectorGuiLayout.Element details = layout.element("cobble_npc:starter_details");
        if (details == null) return;
        OptionView option = options.get(selectedIndex);
        StarterSelectorGuiLayout.Rect rect = details.rect();
        List<DrmLabelDocument.Paragraph> paragraphs = new ArrayList<>();
        paragraphs.add(new DrmLabelDocument.Paragraph(Component.literal(option.displayName()),
                details.color("primaryTextColor", -1643534)));
        paragraphs.add(new DrmLabelDocument.Paragraph(
                Component.translatable("text.cobble_npc.pokemon_level",
                        speciesName(option.pokemon().species()), option.pokemon().level()),
                details.color("accentTextColor", -11398)));
        paragraphs.add(new DrmLabelDocument.Paragraph(
                EditorStyledText.text(option.description(), option.descriptionStyles()),
                details.color("secondaryTextColor", -7233358)));
        // A status key ending in "granted" uses the highlight colour; any other status uses the
        // accent colour.
        if (!statusKey.isBlank()) {
            paragraphs.add(new DrmLabelDocument.Paragraph(Component.translatable(statusKey),
                    statusKey.endsWith("granted") ? -5767312 : -11398));
        }
        detailsDocument.content(font, rect.x() + 10, rect.y() + 10, rect.width() - 20, rect.height() - 20, paragraphs);
        detailsDocument.draw(context, font);
    }

    private List<DrmLabelDocument.Paragraph> cardParagraphs(OptionView option, boolean selected) {
        List<DrmLabelDocument.Paragraph> paragraphs = new ArrayList<>();
        paragraphs.add(new DrmLabelDocument.Paragraph(Component.literal(option.displayName()),
                selected ? -5767312 : -1643534));
        paragraphs.add(new DrmLabelDocument.Paragraph(
                Component.translatable("text.cobble_npc.pokemon_level",
                        speciesName(option.pokemon().species()), option.pokemon().level()),
                -7233358));
        // A shiny Pokemon gets an extra line, which also makes cardCaptionHeight taller.
        if (option.pokemon().shiny()) {
            paragraphs.add(new DrmLabelDocument.Paragraph(Component.translatable("screen.cobble_npc.starter.runtime.shiny"), -11398));
        }
        return paragraphs;
    }

    private int cardCaptionHeight(OptionView option, int width) {
        // Sums each paragraph's wrapped height at width minus 10, held to at least 1. Colours do
        // not affect height, so the unselected variant is enough.
        return cardParagraphs(option, false).stream()
                .mapToInt(p -> DrmLabelFlow.height(font, p.text(), Math.max(1, width - 10)))
                .sum();
    }

    private void renderPageLabel(GuiGraphics context) {
        StarterSelectorGuiLayout.Element pager = layout.element("cobble_npc:starter_pager");
        if (pager == null) return;
        // Shown 1-based; page 0 of 7 options reads as page 1 of 3.
        Component label = Component.translatable("screen.cobble_npc.starter.runtime.page", page + 1, maxPage() + 1);
        context.drawCenteredString(font, label, pager.rect().x() + pager.rect().width() / 2,
                pager.rect().y() + (pager.rect().height() - 8) / 2, -2564632);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Documents consume clicks first, so text interaction inside a card wins over selecting
        // it.
        if (headerDocument.click(mouseX, mouseY, button) || detailsDocument.click(mouseX, mouseY, button)) return true;
        for (DrmLabelDocument caption : cardDocuments) if (caption.click(mouseX, mouseY, button)) return true;
        // Only a left click while no request is pending selects a card; clicking the already
        // selected card replays its audio.
        if (button == 0 && pendingRequest == null) {
            StarterSelectorGuiLayout.Element cards = layout == null ? null : layout.element("cobble_npc:starter_cards");
            if (cards != null) {
                int start = page * CARDS_PER_PAGE;
                int end = Math.min(options.size(), start + CARDS_PER_PAGE);
                for (int index = start; index < end; index++) {
                    if (cardRect(cards, index - start).contains(mouseX, mouseY)) {
                        selectedIndex = index;
                        detailsDocument.reset();
                        updateButtonState();
                        playSelectionAudio(options.get(index));
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scroll, drag and release go to the documents in the same order as clicks, stopping at
        // the first that consumes the event.
        if (headerDocument.wheel(x, y, vertical) || detailsDocument.wheel(x, y, vertical)) return true;
        for (DrmLabelDocument caption : cardDocuments) if (caption.wheel(x, y, vertical)) return true;
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (headerDocument.drag(x, y, button) || detailsDocument.drag(x, y, button)) return true;
        for (DrmLabelDocument caption : cardDocuments) if (caption.drag(x, y, button)) return true;
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (headerDocument.release(button) || detailsDocument.release(button)) return true;
        for (DrmLabelDocument caption : cardDocuments) if (caption.release(button)) return true;
        return super.mouseReleased(x, y, button);
    }

    private void playSelectionAudio(OptionView option) {
        // Earlier sounds are stopped first so rapid card clicks do not overlap; the cry and the
        // custom sound can both play.
        stopSelectionSound();
        if (option == null) return;
        StarterSelectorDocument.SelectionAudio audio = option.selectionAudio();
        if (audio.cryEnabled()) crySelectionSound = CobblePokemonCry.play(option.pokemon());
        if (audio.customEnabled() && !audio.sound().isBlank()) {
            customSelectionSound = ClientSoundCatalog.play(audio.sound(), audio.volume(), audio.pitch());
        }
    }

    private void stopSelectionSound() {
        ClientSoundCatalog.stop(crySelectionSound);
        ClientSoundCatalog.stop(customSelectionSound);
        // Cleared after stopping so the next stop call does not act on finished instances.
        crySelectionSound = null;
        customSelectionSound = null;
    }

    private StarterSelectorGuiLayout.Rect cardRect(StarterSelectorGuiLayout.Element cards, int slot) {
        StarterSelectorGuiLayout.Rect area = cards.rect();
        int gap = Math.max(0, cards.integer("cardGap", 10));
        // Cards split the area minus 8 px padding per side into equal widths with gaps between
        // them; width 316 and gap 10 give (300 - 20) / 3 = 93, so slots start at x+8, x+111 and
        // x+214.
        int contentWidth = Math.max(CARDS_PER_PAGE, area.width() - 16);
        int cardWidth = Math.max(1, (contentWidth - gap * (CARDS_PER_PAGE - 1)) / CARDS_PER_PAGE);
        int left = area.x() + 8 + slot * (cardWidth + gap);
        return new StarterSelectorGuiLayout.Rect(left, area.y() + 8, cardWidth, Math.max(1, area.height() - 16));
    }

    private void updateButtonState() {
        // Every control is disabled while a request is pending.
        if (selectButton != null) selectButton.active = selectedIndex >= 0 && pendingRequest == null;
        if (previousButton != null) previousButton.active = page > 0 && pendingRequest == null;
        if (nextButton != null) nextButton.active = page < maxPage() && pendingRequest == null;
    }

    private int maxPage() {
        // Last zero-based page index; 3 options give 0, 4 give 1, and 0 give (-1) / 3 = 0 because
        // Java integer division truncates.
        return Math.max(0, (options.size() - 1) / CARDS_PER_PAGE);
    }

    private static JsonObject parseSnapshot(String json) {
        try {
            // A null or malformed string, or JSON that is not an object, becomes an empty object,
            // so a bad snapshot yields an empty screen rather than an exception.
            JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static List<OptionView> parseOptions(JsonObject snapshot) {
        List<OptionView> result = new ArrayList<>();
        JsonArray options = StarterSelectorJsonCodec.array(snapshot, "options");
        for (JsonElement element : options) {
            // Non-object entries are skipped; missing fields take the defaults below, and the
            // result is an unmodifiable copy.
            if (!element.isJsonObject()) continue;
            JsonObject option = element.getAsJsonObject();
            JsonObject pokemon = StarterSelectorJsonCodec.object(option, "pokemon");
            result.add(new OptionView(
                    StarterSelectorJsonCodec.string(option, "optionId", "starter"),
                    StarterSelectorJsonCodec.string(option, "displayName", "Starter"),
                    StarterSelectorJsonCodec.string(option, "description", ""),
                    EditorStyledText.read(option, "descriptionStyles"),
                    CobbleTrainerJsonCodec.pokemonFromJson(pokemon),
                    StarterSelectorJsonCodec.selectionAudioFromJson(option)
            ));
        }
        return List.copyOf(result);
    }

    private static String speciesName(String species) {
        String clean = species == null ? "" : species;
        int colon = clean.indexOf(':');
        // Drops everything up to the first colon when text follows it: "cobblemon:bulbasaur"
        // becomes "bulbasaur", while "abc:" and text with no colon are returned unchanged.
        return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
    }

    private static int brighten(int color) {
        // Alpha uses an unsigned shift so the sign bit does not spread. Each colour channel gains
        // 18, capped at 255; 0xFF102030 becomes 0xFF223242.
        int a = color >>> 24;
        int r = Math.min(255, ((color >> 16) & 0xFF) + 18);
        int g = Math.min(255, ((color >> 8) & 0xFF) + 18);
        int b = Math.min(255, (color & 0xFF) + 18);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Client-side view of one parsed option; optionId is what submit sends back.
     */
    private record OptionView(
            String optionId,
            String displayName,
            String description,
            JsonArray descriptionStyles,
            CobbleTrainerData.PokemonSlot pokemon,
            StarterSelectorDocument.SelectionAudio selectionAudio
    ) {
    }
}
