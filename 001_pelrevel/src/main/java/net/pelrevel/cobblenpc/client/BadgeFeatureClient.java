/*
 * Drives the client side of the badge feature switch. It registers a key binding and a per-tick
 * listener; the listener asks the server once for the "feature" state, then opens a badge case
 * screen on key press while the feature is enabled. Server replies update the shared
 * enabled/canConfigure flags through state(), which closes badge screens and clears visual state
 * when the feature turns off. Settings is a config tab that sends "feature" and "f_set" requests
 * and rebuilds itself when the flags change or a request times out. reset() clears the flags and
 * the request guard, so the next tick in a world asks again.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

import net.pelrevel.cobblenpc.badge.BadgeVisualConfig;
import net.pelrevel.dce.core.api.client.DochiConfigTab;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BadgeFeatureClient {
    /**
     * Key code −1 leaves the binding unbound by default.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.cobble_npc.badge_case", InputConstants.Type.KEYSYM, -1, "key.categories.dochi_cobblemon_editor");
    private static boolean enabled;
    private static boolean canConfigure;
    /**
     * Ensures a single "feature" request per session until reset() clears it.
     */
    private static boolean requested;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterKeyMappingsEvent event) -> event.register(KEY));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post ignored) -> tick());
    }

    static void registerConfig() {
        DochiRpgMakerClientApi.registerConfigTab("cobble_npc:badges", "badge.cobble_npc.feature.config",
                560, Settings::new);
    }

    public static boolean enabled() {
        return enabled;
    }

    public static KeyMapping[] visibleKeys(KeyMapping[] keys) {
        // While disabled, the badge key is filtered out of the given array; the input array is
        // returned unchanged when enabled.
        return enabled ? keys : Arrays.stream(keys).filter(key -> key != KEY).toArray(KeyMapping[]::new);
    }

    static void state(JsonObject data) {
        // Computed before the assignment below; a missing "enabled" field counts as false.
        boolean changed = enabled != (data.has("enabled") && data.get("enabled").getAsBoolean());
        enabled = data.has("enabled") && data.get("enabled").getAsBoolean();
        canConfigure = data.has("canConfigure") && data.get("canConfigure").getAsBoolean();
        if (!enabled) {
            Minecraft client = Minecraft.getInstance();
            if (client.screen instanceof BadgeCaseScreen || client.screen instanceof BadgeStaticCaseScreen
                    || client.screen instanceof BadgeAcquisitionScreen) client.setScreen(null);
            if (BadgeVisualConfig.available()) BadgeVisualClient.clear();
        }
        if (changed) {
            Minecraft client = Minecraft.getInstance();
            if (client.screen instanceof KeyBindsScreen) {
                // Setting the same key-binds screen re-initialises it so its key list is rebuilt
                // after the key's visibility changed.
                client.setScreen(client.screen);
            }
        }
    }

    static void reset() {
        enabled = false;
        canConfigure = false;
        requested = false;
        // Drains queued clicks so a press made before the reset cannot open a screen later.
        while (KEY.consumeClick()) {
        }
    }

    private static void tick() {
        Minecraft client = Minecraft.getInstance();
        // Nothing happens, including the initial request, until a player and level exist.
        if (client.player == null || client.level == null) return;
        if (!requested) {
            requested = true;
            BadgeClient.request("feature", "", "", result -> {
                if (result.success()) state(JsonParser.parseString(result.json()).getAsJsonObject());
            });
        }
        boolean pressed = false;
        while (KEY.consumeClick()) pressed = true;
        if (pressed && enabled && client.screen == null) {
            // Opens the interactive case when visual config is available, otherwise the static
            // case; never opens over another open screen.
            client.setScreen(BadgeVisualConfig.available() ? new BadgeCaseScreen() : new BadgeStaticCaseScreen());
        }
    }

    private static final class Settings implements DochiConfigTab {
        /**
         * shownEnabled/shownCanConfigure snapshot the flags at init so render() can detect changes
         * made elsewhere, such as by the tick request.
         */
        private boolean loaded, busy, shownEnabled, shownCanConfigure;
        private long since;
        private String error = "";

        /**
         * Marks the tab busy with a timestamp; the callback clears busy, applies the new state or
         * stores an error, then rebuilds the tab.
         */
        private void send(DochiConfigTabContext context, String action, String json) {
            busy = true;
            since = System.currentTimeMillis();
            BadgeClient.request(action, "", json, result -> {
                busy = false;
                if (result.success()) {
                    BadgeFeatureClient.state(JsonParser.parseString(result.json()).getAsJsonObject());
                    error = "";
                } else error = BadgeGuiControls.error(result.error());
                context.rebuild();
            });
        }

        @Override public void init(DochiConfigTabContext context) {
            boolean connected = Minecraft.getInstance().player != null;
            // The first init while connected fetches the current state; later inits reuse the
            // flags.
            if (connected && !loaded) {
                loaded = true;
                send(context, "feature", "");
            }
            Button toggle = context.addSwitch(context.contentX(), context.contentY() + 8,
                    Math.min(context.contentWidth(), 300), BadgeEditorScreen.tr("feature.enabled").getString(), enabled, button -> {
                        // Clicks are ignored unless the player may configure and no request is
                        // pending; the request asks for the inverse of the current flag.
                        if (canConfigure && !busy) {
                            button.active = false;
                            JsonObject body = new JsonObject();
                            body.addProperty("enabled", !enabled);
                            send(context, "f_set", body.toString());
                        }
                    });
            toggle.active = connected && canConfigure && !busy;
            shownEnabled = enabled;
            shownCanConfigure = canConfigure;
            int y = context.contentY() + 8 + toggle.getHeight() + 12;
            if (BadgeVisualConfig.available()) y = BadgeVisualClient.addSettings(context, y);
            // Status priority: not connected, then any stored error, then help text or an
            // operator-only notice.
            context.setStatus(!connected ? BadgeEditorScreen.tr("feature.connect").getString()
                    : error.isEmpty() ? BadgeEditorScreen.tr(canConfigure ? "feature.help" : "feature.operator").getString() : error);
            context.setContentHeight(y - context.contentY() + 8);
        }

        @Override public void render(DochiConfigTabContext context, GuiGraphics graphics,
                                     int mouseX, int mouseY, float partialTick) {
            // Rebuilds when the flags differ from the snapshot; otherwise a request pending over
            // 10 seconds is abandoned with a timeout error.
            if (shownEnabled != enabled || shownCanConfigure != canConfigure) context.rebuild();
            else if (busy && System.currentTimeMillis() - since > 10000L) {
                busy = false;
                error = BadgeGuiControls.error("timeout");
                context.rebuild();
            }
        }
    }

    private BadgeFeatureClient() {
    }
}
