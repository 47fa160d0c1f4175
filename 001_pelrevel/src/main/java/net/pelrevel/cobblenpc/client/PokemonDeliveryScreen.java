/*
 * Shows the player a server-sent list of Pokémon that can fulfil a delivery and sends back the one
 * they choose. Each candidate button leads to a confirmation screen. Yes sends the offer token
 * with the candidate's list index and closes the screen; no returns to the list. It also registers
 * the delivery objective's editor, which picks a species id from all known species and stores it
 * in the objective's target.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.quest.PokemonDeliveryNetworking;
import net.pelrevel.cobblenpc.quest.PokemonDeliveryQuest;
import net.pelrevel.dce.core.api.client.QuestObjectiveEditorRegistry;
import net.pelrevel.dce.core.client.SearchableIdPickerScreen;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PokemonDeliveryScreen extends Screen {
	private final PokemonDeliveryNetworking.OpenPayload offer;
	private int top;
	private PokemonDeliveryScreen(PokemonDeliveryNetworking.OpenPayload offer) { super(tr("choose")); this.offer = offer; }

	public static void registerClient() {
		// The payload is handed to the client thread before the screen is changed.
		ClientPlayNetworking.registerGlobalReceiver(PokemonDeliveryNetworking.OpenPayload.ID, (offer, context) -> context.client().execute(() -> context.client().setScreen(new PokemonDeliveryScreen(offer))));
		QuestObjectiveEditorRegistry.register("cobble_npc:pokemon_delivery", new QuestObjectiveEditorRegistry.Editor() {
			public String labelKey(){ return "quest.cobble_npc.pokemon_delivery.species"; }
			public String summary(JsonObject objective){ return tr("editor_help").getString(); }
			public String currentValue(JsonObject objective){ var value = PokemonDeliveryQuest.speciesId(QuestJson.object(objective, "target")); return (value.isEmpty()?tr("select_species"):speciesName(value)).getString(); }
			public void open(Screen parent, JsonObject objective, Runnable changed) {
				var target = QuestJson.object(objective, "target");
				List<SearchableIdPickerScreen.Entry> entries = PokemonSpecies.getSpecies().stream().map(species -> new SearchableIdPickerScreen.Entry(species.getResourceIdentifier().toString(), species.getTranslatedName().getString())).toList();
				// The chosen id is written into target and reattached to objective before the
				// change callback runs.
				SearchableIdPickerScreen.open(parent, tr("select_species"), entries, PokemonDeliveryQuest.speciesId(target), selected -> { target.addProperty("species", selected); objective.add("target", target); changed.run(); });
			}
		});
	}

	@Override protected void init() {
		// Button width is at most 260 and leaves at least 12 pixels on each side; left centres it.
		int width = Math.min(260, this.width - 24), left = (this.width - width) / 2;
		// Centres a block of 50 pixels plus 22 per candidate, but never above 6. With height 240
		// and 3 candidates, top is (240-50-66)/2 = 62.
		top = Math.max(6, (height - 50 - offer.candidates().size() * 22) / 2);
		for (int i = 0; i < offer.candidates().size(); i++) {
			// The list index, not the party slot, is what ConfirmPayload carries back.
			int choice = i; var candidate = offer.candidates().get(i);
			// Labels nest: the shiny text wraps the species name, and the nickname text wraps that
			// result.
			var name = speciesName(offer.species()); if (candidate.shiny()) name = tr("shiny", name); if (!candidate.nickname().isEmpty()) name = tr("nickname", candidate.nickname(), name);
			var label = tr("candidate", candidate.slot(), name, candidate.level());
			// Long labels are shortened on the button; the confirmation still shows the full text.
			Component buttonText = font.width(label) <= width - 8 ? label : Component.literal(font.plainSubstrByWidth(label.getString(), width - 16) + "\u2026");
			addRenderableWidget(Button.builder(buttonText, ignored -> confirm(choice, label)).bounds(left, top + 20 + i * 22, width, 20).build());
		}
		addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, ignored -> onClose()).bounds(left, top + 25 + offer.candidates().size() * 22, width, 20).build());
	}

	private void confirm(int choice, Component label) {
		minecraft.setScreen(new ConfirmScreen(yes -> {
			// setScreen(null) closes all screens after sending. Declining reopens this screen,
			// which runs init() again.
			if (yes) { ClientPlayNetworking.send(new PokemonDeliveryNetworking.ConfirmPayload(offer.token(), choice)); minecraft.setScreen(null); }
			else minecraft.setScreen(this);
		}, tr("confirm"), tr("confirm_detail", label), tr("give"), CommonComponents.GUI_CANCEL));
	}

	@Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) { super.render(graphics, mouseX, mouseY, delta); graphics.drawCenteredString(font, title, width / 2, top, 0xffffff); }
	@Override public boolean isPauseScreen() { return false; }
	/**
	 * An unparseable or unknown id falls back to the raw id text.
	 */
	private static Component speciesName(String id){ var rid=ResourceLocation.tryParse(id); Species species=rid==null?null:PokemonSpecies.getByIdentifier(rid); return species==null?Component.literal(id):species.getTranslatedName(); }
	private static Component tr(String key, Object... args) { return Component.translatable("quest.cobble_npc.pokemon_delivery." + key, args); }
}
