/*
 * Adds a phone UI tab to the Dochi settings screen that loads and saves the phone skin mode and
 * custom profile through the server. request sends skin_get or skin_save with a new token and
 * records the tab in a static pending map. receive matches a reply by token, updates the tab's
 * permission and error state, and rebuilds the tab if its screen is still shown. init builds
 * buttons from that state. render draws a live preview of the resolved skin and abandons requests
 * after 10 seconds.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.pelrevel.dce.core.api.client.DochiConfigTab;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Phone-owned Dochi settings tab. */
final class PhoneUiConfig implements DochiConfigTab {
    /**
     * One in-flight request: the tab waiting for it, its context, the screen open when it was
     * sent, and the send time.
     */
    private record Pending(PhoneUiConfig owner, DochiConfigTabContext context, Screen screen, long started) {}
    /**
     * Shared by every tab instance and keyed by token. Insertion order makes the first key the
     * oldest.
     */
    private static final Map<String, Pending> PENDING = new LinkedHashMap<>();
    private String mode = PhoneUiSkins.mode(); private String custom = PhoneUiSkins.custom(); private String token = "";
    private String error = ""; private boolean requested, loaded, busy, allowed, manageTrainers; private long started;

    static void register() {
        DochiRpgMakerClientApi.registerConfigTab("cobble_npc:phone_ui", "phone.cobble_npc.title", 575, PhoneUiConfig::new);
    }
    static void reset() { PENDING.clear(); }

    private void request(DochiConfigTabContext context, String action) {
        // Entries older than 15 seconds are dropped before adding, and at 32 entries the oldest is
        // evicted, so the map stays bounded.
        long now = System.currentTimeMillis(); PENDING.entrySet().removeIf(e -> now - e.getValue().started() > 15000L);
        if (PENDING.size() >= 32) PENDING.remove(PENDING.keySet().iterator().next());
        // busy blocks apply and picking until a reply, discard or the render timeout clears it.
        token = UUID.randomUUID().toString(); started = now; busy = true;
        PENDING.put(token, new Pending(this, context, Minecraft.getInstance().screen, now));
        JsonObject input = new JsonObject(); input.addProperty("mode", mode); input.addProperty("customProfile", custom);
        PhoneClient.request(action, "", token, input.toString());
    }

    static void receive(JsonObject data) {
        Pending pending = PENDING.remove(PhoneProfile.text(data, "token")); if (pending == null) return;
        // A reply whose entry is still pending is ignored if this tab has since sent a newer
        // request and replaced its token.
        PhoneUiConfig owner = pending.owner(); if (!owner.token.equals(PhoneProfile.text(data, "token"))) return;
        owner.busy = false; owner.loaded = true; owner.allowed = PhoneProfile.flag(data, "canConfigure", false);
        owner.error = PhoneProfile.text(data, "error"); owner.manageTrainers = PhoneProfile.flag(data, "canManageTrainers", false);
        // On success the tab re-reads mode and profile from PhoneUiSkins. On error the local edits
        // are kept.
        if (owner.error.isEmpty()) { owner.mode = PhoneUiSkins.mode(); owner.custom = PhoneUiSkins.custom(); }
        // Rebuilds only if the user is still on the screen that sent the request.
        if (Minecraft.getInstance().screen == pending.screen()) pending.context().rebuild();
    }

    @Override public boolean hasApplyButton() { return loaded && allowed && !busy; }
    /**
     * Rebuilds right away so the controls show as inactive while busy.
     */
    @Override public void apply(DochiConfigTabContext context) { if (!allowed || busy) return; request(context, "skin_save"); context.rebuild(); }
    /**
     * Forgets the pending token so a late reply is dropped, then restores the current PhoneUiSkins
     * values.
     */
    @Override public void discard() { PENDING.remove(token); token = ""; mode = PhoneUiSkins.mode(); custom = PhoneUiSkins.custom(); error = ""; busy = false; }

    @Override public void init(DochiConfigTabContext c) {
        boolean connected = Minecraft.getInstance().player != null;
        // The initial load is requested once per tab instance and only while a player is
        // connected.
        if (connected && !requested) { requested = true; request(c, "skin_get"); }
        int x = c.contentX(), y = c.contentY() + 8, w = Math.min(c.contentWidth(), 300);
        boolean editable = connected && loaded && allowed && !busy;
        c.addButton(x, y, w, PhoneClient.tr("skin.style", PhoneClient.tr("skin.mode." + mode)).getString(), b -> {
            // Cycles phone, drm, custom. An unknown mode has index -1, and (-1 + 1) % 3 = 0
            // selects phone.
            List<String> modes = List.of("phone", "drm", "custom"); mode = modes.get((modes.indexOf(mode) + 1) % 3); error = ""; c.rebuild();
        }).active = editable;
        Button find = c.addButton(x, y + 30, 24, "🔍", b -> pick()); find.setMessage(PhoneClient.tr("skin.pick")); find.setTooltip(null); find.active = editable;
        c.addButton(x + 30, y + 30, Math.max(40, w - 30), PhoneUiSkins.name(custom).getString(), b -> pick()).active = editable;
        c.addButton(x, y + 190, w, PhoneClient.tr("trainers.title").getString(), b -> {
            Minecraft minecraft = Minecraft.getInstance(); minecraft.setScreen(new PhoneTrainerPolicyScreen(minecraft.screen, "world"));
        }).active = connected && loaded && manageTrainers && !busy;
        PhoneUiSkins.Skin skin = PhoneUiSkins.resolve(mode, custom, "dochi");
        // The first match wins: disconnected, then loading, then a save error, then no permission,
        // then a fallback skin, and otherwise the help text.
        String status = !connected ? "skin.connect" : busy ? "skin.loading" : !error.isEmpty() ? "skin.save_failed"
                : !allowed ? "skin.admin_only" : skin.fallback() ? "skin.fallback" : "skin.admin_help";
        c.setStatus(PhoneClient.tr(status).getString()); c.setContentHeight(220);
    }

    private void pick() {
        if (!allowed || busy) return;
        Minecraft minecraft = Minecraft.getInstance();
        // A picked profile also switches the mode to custom. Nothing is sent until apply.
        minecraft.setScreen(new PhoneSkinPickerScreen(minecraft.screen, id -> { custom = id; mode = "custom"; error = ""; }));
    }

    @Override public void render(DochiConfigTabContext c, GuiGraphics g, int mx, int my, float delta) {
        // A request unanswered after 10 seconds is abandoned with a timeout error, before the
        // 15-second pending expiry.
        if (busy && System.currentTimeMillis() - started > 10000L) { PENDING.remove(token); busy = false; error = "timeout"; c.rebuild(); return; }
        // The preview is shown only to users allowed to configure.
        if (!allowed) return;
        int x = c.contentX(), y = c.contentY() + 83, w = Math.min(c.contentWidth(), 300); PhoneUiSkins.Skin skin = PhoneUiSkins.resolve(mode, custom, "dochi");
        // Flushes the painted panel before text is drawn over it.
        PhoneUiPainter.main(g, skin, x, y, w, 102); g.flush();
        DrmEditorUi.drawText(g, Minecraft.getInstance().font, PhoneClient.tr("title"), x + 16, y + 14, skin.color("text"));
        // Shows one idle and one active button sample in the skin.
        PhoneUiPainter.button(g, skin, x + 16, y + 36, Math.min(124, w - 32), 20, false); PhoneUiPainter.button(g, skin, x + 16, y + 62, Math.min(124, w - 32), 20, true); g.flush();
        DrmEditorUi.drawText(g, Minecraft.getInstance().font, PhoneClient.tr("call"), x + 24, y + 42, skin.color("buttonText"));
        DrmEditorUi.drawText(g, Minecraft.getInstance().font, PhoneClient.tr("answer"), x + 24, y + 68, skin.color("buttonActiveText"));
    }
}
