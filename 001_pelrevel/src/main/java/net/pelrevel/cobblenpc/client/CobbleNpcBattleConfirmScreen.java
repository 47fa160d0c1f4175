/*
 * Shows a non-pausing yes/no prompt asking whether to start a battle with one entity. Yes sends a
 * StartBattlePayload carrying the entity id to the server and closes the screen; No only closes
 * it. The screen draws its own centred panel and skips the background, so the world stays visible
 * behind it.
 */
package net.pelrevel.cobblenpc.client;

import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CobbleNpcBattleConfirmScreen extends Screen {
    private static final int PANEL_WIDTH = 260, PANEL_HEIGHT = 120;

    private final int entityId;
    private final String species;

    public CobbleNpcBattleConfirmScreen(int entityId, String species) {
        super(Component.translatable("screen.cobble_npc.battle.title"));
        this.entityId = entityId;
        // A null or blank species name falls back to the translated generic label.
        this.species = species == null || species.isBlank()
                ? Component.translatable("text.cobble_npc.pokemon").getString() : species;
    }

    /**
     * Lets callers check which entity the open prompt is for.
     */
    boolean targetsEntity(int candidateEntityId) {
        return entityId == candidateEntityId;
    }

    @Override
    protected void init() {
        // The panel is centred and the buttons sit 78 pixels below its top. On a 480x270 screen,
        // left is 110, top is 75 and buttonY is 153, with Yes at x 144 and No at x 254.
        int left = (width - PANEL_WIDTH) / 2, top = (height - PANEL_HEIGHT) / 2,
                buttonY = top + 78;
        addRenderableWidget(DrmEditorUi.button(left + 34, buttonY, 82, 22,
                Component.translatable("screen.cobble_npc.battle.yes"), ignored -> {
                    ClientPlayNetworking.send(new CobbleNpcNetworking.StartBattlePayload(entityId));
                    onClose();
                }));
        addRenderableWidget(DrmEditorUi.button(left + PANEL_WIDTH - 116, buttonY, 82, 22,
                Component.translatable("screen.cobble_npc.battle.no"), ignored -> onClose()));
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int left = (width - PANEL_WIDTH) / 2, top = (height - PANEL_HEIGHT) / 2;
        // The panel and text are drawn first so that super.render draws the buttons on top of
        // them.
        DrmEditorUi.flyoutPanel(context, left, top, PANEL_WIDTH, PANEL_HEIGHT, 0xE8111822);
        int y = top + 20;
        context.drawCenteredString(font, Component.translatable("screen.cobble_npc.battle.prompt"),
                width / 2, y, 0xFFFFFFFF);
        y += 24;
        context.drawCenteredString(font, Component.literal(species), width / 2, y, 0xFF9CCBFF);
        super.render(context, mouseX, mouseY, delta);
    }

    /**
     * These empty overrides skip the background, so the world behind the panel is not dimmed.
     */
    @Override public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}

    @Override public void renderTransparentBackground(GuiGraphics context) {}

    public void clearFocus() {}

    @Override public boolean isPauseScreen() { return false; }
}
