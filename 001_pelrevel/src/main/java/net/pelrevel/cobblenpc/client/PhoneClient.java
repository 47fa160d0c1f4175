/*
 * Client side of the phone: it registers mod-bus and game-bus listeners, takes JSON packets from
 * the server and routes each by its "kind" to whichever matching screen is open, and keeps the
 * last "phone" payload in the shared static state. Every 20 ticks the tick listener polls the
 * server while the player carries a phone. The ring banner, the deferred offer check and the sound
 * cues all read that shared state, and a disconnect clears it along with every helper's cached
 * data.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.pelrevel.cobblenpc.phone.PhoneNetworking;
import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.NpcToolDescriptor;
import net.pelrevel.dce.core.api.client.NpcToolRegistry;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PhoneClient {
    /**
     * The last payload of kind "phone". It is replaced whole on each such packet and read by the
     * ring banner, the deferred-offer check and playSound.
     */
    static JsonObject state = new JsonObject();
    private static int ticks;
    /**
     * Ring token already acted on, so repeated packets carrying the same ring do not restart the
     * ring sound.
     */
    private static String rung = "";
    /**
     * Offer token waiting for the screen to be free. It is cleared when the offer token changes or
     * when a phone screen gets the data.
     */
    private static String deferredOffer = "";
    private static final String SOUND_PREFIX = "dochi_cobblemon_editor:phone.";
    /**
     * Handle of the playing ring sound, kept so it can be stopped when the ring changes, when the
     * phone is silenced, or on disconnect.
     */
    private static SoundInstance ringSound;

    /**
     * Prefixes the key, so tr("incoming", name) resolves "phone.cobble_npc.incoming" with name as
     * its argument.
     */
    public static Component tr(String key, Object... args) { return Component.translatable("phone.cobble_npc." + key, args); }

    public static void register(IEventBus modBus) {
        PhoneUiConfig.register();
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(MountedPhoneClient.SPEED_KEY));
        // The handler hands the payload to the client executor, so receive runs where it may touch
        // screens and static state.
        ClientPlayNetworking.registerGlobalReceiver(PhoneNetworking.State.ID, (packet, ctx) -> ctx.client().execute(() -> receive(packet.json())));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, minecraft) -> {
            stopRingSound(minecraft);
            state = new JsonObject(); rung = ""; deferredOffer = "";
            PhoneItemRenderer.clear();
            PhoneUiSkins.reset();
            PhoneUiConfig.reset();
            MountedPhoneClient.reset();
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft minecraft = Minecraft.getInstance();
            PhoneItemRenderer.tick(minecraft);
            MountedPhoneClient.tick(minecraft);
            // The deferred phone opens only once no screen is shown and the player still owns a
            // phone. The offer token in the current state must also still match, so an offer
            // replaced since it was deferred never opens.
            if (!deferredOffer.isEmpty() && minecraft.screen == null && owns(minecraft) && deferredOffer.equals(PhoneProfile.text(PhoneProfile.object(state, "offer"), "token"))) {
                deferredOffer = ""; minecraft.setScreen(new PhoneScreen(state));
            }
            // Because of short-circuiting, ticks only advances while a player exists. The poll
            // sends "busy" as its text when a screen other than the phone is open.
            if (minecraft.player != null && ++ticks % 20 == 0 && owns(minecraft)) request("poll", "", "", minecraft.screen != null && !(minecraft.screen instanceof PhoneScreen) ? "busy" : "");
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            GuiGraphics graphics = event.getGuiGraphics(); Minecraft minecraft = Minecraft.getInstance(); JsonObject ring = PhoneProfile.object(state, "ring");
            // The banner shows only in plain gameplay with no screen open, an active ring and a
            // phone in the inventory.
            if (minecraft.player == null || minecraft.screen != null || ring.isEmpty() || !owns(minecraft)) return;
            // Centres the 240-wide panel: at a scaled width of 480, x = 240 - 120 = 120.
            int x = minecraft.getWindow().getGuiScaledWidth() / 2 - 120, y = 22;
            String theme = PhoneUiSkins.heldTheme();
            PhoneUiSkins.Skin skin = PhoneUiSkins.current(theme);
            PhoneUiPainter.panel(graphics, skin, x, y, 240, 36);
            PhoneUiPainter.icon(graphics, skin, theme, 4, x + 6, y + 10);
            // Flushes the batched panel and icon drawing before the text is drawn over them.
            graphics.flush();
            // The label wraps in 204 pixels, starting 28 in, so it ends 8 pixels before the
            // panel's right edge.
            DrmEditorLabelUi.drawFlow(graphics, minecraft.font, tr("incoming", PhoneProfile.text(ring, "name")).getVisualOrderText(), x + 28, y + 5, 204, false, skin.color("text"), false);
            graphics.drawString(minecraft.font, tr("incoming.hint"), x + 28, y + 20, skin.color("muted"), false);
        });
        DochiClientEditorRegistry.register("cobble_npc:phone", (id, document) -> Minecraft.getInstance().setScreen(new PhoneDialogueEditorScreen(null, "create_new")));
        DochiClientEditorRegistry.registerSource("cobble_npc:phone", (id, document, mode) -> Minecraft.getInstance().setScreen(new PhoneDialogueEditorScreen(null, mode)));
        DochiClientEditorRegistry.register("cobble_npc:phone_profile", (id, document) -> Minecraft.getInstance().setScreen(new PhoneEditorScreen(Minecraft.getInstance().screen, id)));
        // The profile editor opens only for an entity present in the client level. The flag passed
        // is true when the entity type's namespace is "rctmod".
        DochiClientEditorRegistry.registerTarget("cobble_npc:phone_profile", (id, document) -> {
            Minecraft minecraft = Minecraft.getInstance();
            Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(id);
            if (entity != null) minecraft.setScreen(new PhoneEditorScreen(minecraft.screen, id, "rctmod".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace())));
        });
        NpcToolRegistry.register(new NpcToolDescriptor("cobble_npc:phone", "phone.cobble_npc.editor.title", "cobble_npc:phone_profile", 570));
        PhoneItemRenderer.register(modBus);
    }

    /**
     * Scans every slot of the inventory container and stops at the first phone. It is false when
     * there is no player.
     */
    static boolean owns(Minecraft minecraft) {
        if (minecraft.player == null) return false;
        for (int i = 0; i < minecraft.player.getInventory().getContainerSize(); i++) if (PhoneItems.isPhone(minecraft.player.getInventory().getItem(i))) return true;
        return false;
    }

    /**
     * A request that does not fit the codec is not sent; instead an action-bar error is shown. A
     * request is also dropped silently when the channel cannot send.
     */
    static void request(String action, String contact, String token, String text) {
        PhoneNetworking.Request request = new PhoneNetworking.Request(action, contact, token, text);
        if (!request.fitsCodec()) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) player.displayClientMessage(tr("error.invalid"), true);
            return;
        }
        if (ClientPlayNetworking.canSend(PhoneNetworking.Request.ID)) ClientPlayNetworking.send(request);
    }

    private static void receive(String payload) {
        JsonObject data;
        // Malformed JSON, or JSON that is not an object, throws a RuntimeException and is ignored.
        try { data = JsonParser.parseString(payload).getAsJsonObject(); } catch (RuntimeException invalid) { return; }
        Minecraft minecraft = Minecraft.getInstance(); String kind = PhoneProfile.text(data, "kind");
        // Appearance data is applied before routing, so it takes effect for packets of any kind.
        if (data.has("appearance")) PhoneUiSkins.accept(PhoneProfile.object(data, "appearance"));
        // Each non-phone kind goes only to its matching open screen and is otherwise dropped;
        // unknown kinds are ignored.
        if ("player_directory".equals(kind) || "player_thread".equals(kind)) {
            if (minecraft.screen instanceof PhoneScreen screen) screen.acceptPlayerData(data);
            return;
        }
        if ("exploration".equals(kind)) {
            if (minecraft.screen instanceof PhoneScreen screen) screen.acceptCapture(data);
            return;
        }
        if ("rct_editor_open".equals(kind)) {
            // Defaults to -1, so a missing or out-of-range id opens nothing.
            int entityId = PhoneProfile.number(data, "entityId", -1, -1, Integer.MAX_VALUE);
            if (entityId >= 0) DochiGameEditorClient.openDirectNpcEditor(entityId, "cobble_npc:phone_profile");
            return;
        }
        if ("skin".equals(kind)) {
            PhoneUiConfig.receive(data);
            return;
        }
        if ("trainer_policy".equals(kind)) {
            if (minecraft.screen instanceof PhoneTrainerPolicyScreen screen) screen.receive(data);
            return;
        }
        if ("editor".equals(kind) || "files".equals(kind)) {
            if (minecraft.screen instanceof PhoneEditorScreen editor) editor.receive(data);
            return;
        }
        if ("detail".equals(kind)) {
            if (minecraft.screen instanceof PhoneScreen screen) screen.detail(PhoneProfile.object(data, "trainer"));
            return;
        }
        if (!"phone".equals(kind)) return;
        // Captured before state is overwritten, so the cue logic below can tell when a call starts
        // or ends.
        String previousCall = PhoneProfile.text(PhoneProfile.object(state, "call"), "token");
        state = data;
        String offer = PhoneProfile.text(PhoneProfile.object(data, "offer"), "token");
        // With "A" deferred, a packet offering "B" drops A. "B" is deferred only if that packet
        // also sets "open".
        if (!offer.equals(deferredOffer)) deferredOffer = "";
        if (PhoneProfile.flag(data, "open", false) && !offer.isEmpty()) deferredOffer = offer;
        JsonObject ring = PhoneProfile.object(data, "ring"); JsonObject settings = PhoneProfile.object(data, "settings");
        String currentRing = PhoneProfile.text(ring, "token");
        // A changed ring token always stops the old sound. The new one plays only if it is
        // non-blank, no screen or the phone screen is open, and it is not silent at volume > 0.
        // The default volume of 60 plays at 0.6F, and the "story" reason picks the story ringtone.
        if (!currentRing.equals(rung)) {
            stopRingSound(minecraft);
            rung = currentRing;
            if (!currentRing.isBlank() && (minecraft.screen == null || minecraft.screen instanceof PhoneScreen) && !PhoneProfile.flag(settings, "silent", false)) {
                int volume = PhoneProfile.number(settings, "volume", 60, 0, 100);
                if (volume > 0) {
                    boolean story = "story".equals(PhoneProfile.text(ring, "reason"));
                    ringSound = ClientSoundCatalog.play(SOUND_PREFIX + (story ? "ring_story" : "ring"), volume / 100.0F, 1.0F);
                }
            }
        } else if (PhoneProfile.flag(settings, "silent", false) || PhoneProfile.number(settings, "volume", 60, 0, 100) == 0) {
            // Same ring still active but now silenced or at volume 0, so the sound already playing
            // is cut.
            stopRingSound(minecraft);
        }
        String activeCall = PhoneProfile.text(PhoneProfile.object(data, "call"), "token");
        String cue = PhoneProfile.text(data, "cue");
        // Only one cue plays, and an error takes priority. Because && binds tighter than ||,
        // "confirm" also fires for any new non-blank call token, and "hang_up" for a call that
        // ended while the phone screen is open.
        if (!PhoneProfile.text(data, "error").isBlank()) {
            playSound("unavailable");
        } else if ("registered".equals(cue) || !activeCall.isBlank() && !activeCall.equals(previousCall)) {
            playSound("confirm");
        } else if ("declined".equals(cue) || !previousCall.isBlank() && activeCall.isBlank() && minecraft.screen instanceof PhoneScreen) {
            playSound("hang_up");
        }
        // Either branch consumes the deferred offer. Otherwise a deferred offer waits for the tick
        // listener.
        if (minecraft.screen instanceof PhoneScreen screen) {
            deferredOffer = "";
            screen.receive(data);
        } else if (PhoneProfile.flag(data, "open", false) && minecraft.screen == null) {
            deferredOffer = "";
            minecraft.setScreen(new PhoneScreen(data));
        }
    }

    /**
     * Reads the silent flag from the stored state. receive has already replaced that state with
     * the current packet before any cue plays.
     */
    static void playSound(String name) {
        if (Minecraft.getInstance().player != null && !PhoneProfile.flag(PhoneProfile.object(state, "settings"), "silent", false)) {
            ClientSoundCatalog.play(SOUND_PREFIX + name, 1.0F, 1.0F);
        }
    }

    /**
     * Nulls the handle after stopping, so later calls are no-ops until a new ring starts.
     */
    private static void stopRingSound(Minecraft minecraft) {
        if (ringSound == null) return;
        minecraft.getSoundManager().stop(ringSound);
        ringSound = null;
    }

    private PhoneClient() {}
}
