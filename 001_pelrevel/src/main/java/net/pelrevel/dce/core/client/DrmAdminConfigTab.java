/*
 * Builds a settings tab that shows the server's admin policy flags as switches, loads them over
 * DrmAdminNetwork and saves edits back. Each request gets a fresh id held in inFlight. While that
 * id is set, the switches, refresh and apply do nothing, and receive accepts only the reply
 * carrying the same id. Switch clicks change only the local JSON copy and rebuild the tab; apply
 * sends the whole object with the last known revision. render draws the text at offsets computed
 * by init, and also ends a request that has waited more than 10 seconds.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.api.client.DochiConfigTab;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.pelrevel.dce.core.layout.ConfigFormLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

final class DrmAdminConfigTab implements DochiConfigTab {
    /**
     * Order fixes the layout, since flags fill the first column top to bottom before the second;
     * "enabled" is the master switch the others depend on.
     */
    private static final String[] FLAGS = {"enabled", "ftbQuests", "storedData", "advancements", "factions", "cacheOfflineSnapshots"};
    private DochiConfigTabContext context;
    private JsonObject values;
    private boolean canEdit;
    private boolean requested;
    private String inFlight = "";
    private long sentAt;
    private long revision;
    private String status = "";
    private int modeOffset, statusOffset;

    @Override
    public boolean hasApplyButton() {
        return true;
    }

    @Override
    public void init(DochiConfigTabContext context) {
        this.context = context;
        // Only the first init fetches the policy; later rebuilds reuse the values already held.
        if (!requested) {
            requested = true;
            request(false);
        }
        int x = context.contentX(), y = context.contentY();
        // Example: a content width of 600 gives 2 columns, each min(250, (600 - 28) / 2 = 286) =
        // 250 pixels wide and 28 apart. rows = (6 + 1) / 2 = 3, so flags 0 to 2 go left and 3 to 5
        // go right.
        int columns = context.contentWidth() >= 548 ? 2 : 1;
        int columnWidth = Math.min(250, (context.contentWidth() - (columns - 1) * 28) / columns);
        int rows = (FLAGS.length + columns - 1) / columns;
        // Switches start below the wrapped description, at 10 pixels per line plus a 16-pixel gap;
        // render draws the description at the same place.
        int top = y + ConfigFormLayout.wrap(text("description"), context.contentWidth(), context.font()::width).size() * 10 + 16;
        int[] bottoms = new int[columns];
        Arrays.fill(bottoms, top);
        for (int i = 0; i < FLAGS.length; i++) {
            String key = FLAGS[i];
            int column = i / rows;
            int bx = x + column * (columnWidth + 28);
            int by = bottoms[column];
            // With the master switch off, the other switches show off and stay inactive whatever
            // their stored value, so only "enabled" can be flipped.
            boolean master = values != null && values.get("enabled").getAsBoolean();
            boolean available = key.equals("enabled") || master;
            boolean value = values != null && available && values.get(key).getAsBoolean();
            Button button = context.addSwitch(bx, by, columnWidth, text(key), value, b -> {
                if (values != null && canEdit && inFlight.isEmpty() && available) {
                    // Toggles the local copy only; nothing reaches the server until apply.
                    values.addProperty(key, !values.get(key).getAsBoolean());
                    context.rebuild();
                }
            });
            button.active = values != null && canEdit && inFlight.isEmpty() && available;
            int rowHeight = button.getHeight();
            bottoms[column] = by + rowHeight + 12;
            context.addHelpRegion(bx, by, columnWidth, rowHeight, text(key), text(
                    key.equals("enabled") ? "keybind_help"
                    : key.equals("cacheOfflineSnapshots") ? "cache_help" : "permission_help"));
        }
        // The master line sits 12 pixels below the taller column, the refresh button 32 below that
        // line, and the status text 66 below it. The content height grows with the number of
        // wrapped status lines.
        modeOffset = Arrays.stream(bottoms).max().orElse(top) - y + 12;
        context.addButton(x, y + modeOffset + 32,
                Math.max(48, context.font().width(text("refresh")) + 20), text("refresh"), b -> {
            if (inFlight.isEmpty()) request(false);
        });
        statusOffset = modeOffset + 66;
        context.setContentHeight(statusOffset + ConfigFormLayout.wrap(status, context.contentWidth(),
                context.font()::width).size() * 10 + 16);
    }

    @Override
    public void apply(DochiConfigTabContext context) {
        if (values != null && canEdit && inFlight.isEmpty()) request(true);
    }

    private void request(boolean save) {
        // Without a connection no id is set, so inFlight stays empty and the tab stays usable;
        // only the status changes.
        if (Minecraft.getInstance().getConnection() == null) {
            status = text("connect");
            return;
        }
        inFlight = UUID.randomUUID().toString();
        sentAt = System.nanoTime();
        status = text("waiting");
        // Every request carries the revision of the last accepted settings, but only a save
        // carries the values as JSON.
        DrmAdminNetwork.policy(inFlight, save, revision, save ? values.toString() : "");
    }

    void receive(boolean success, String code, String payload) {
        if (inFlight.isEmpty()) return;
        try {
            JsonObject response = JsonParser.parseString(payload).getAsJsonObject();
            // Replies to an older or different request are dropped without clearing inFlight.
            if (!inFlight.equals(response.get("requestId").getAsString())) return;
            inFlight = "";
            if (response.has("settings")) {
                // A failed reply replaces the values only when none are loaded yet, so rejected
                // edits stay on screen; the edit right is taken from every reply that has
                // settings.
                if (success || values == null) {
                    values = response.getAsJsonObject("settings").deepCopy();
                    revision = response.get("revision").getAsLong();
                }
                canEdit = response.get("canEdit").getAsBoolean();
            }
            // "ok" becomes ready or readonly depending on the edit right. Any other code is used
            // as the key suffix, so a code "stale" shows dochi.config.admin.stale, or the bare
            // word when there is no translation.
            status = text(code.equals("ok") ? canEdit ? "ready" : "readonly" : code);
            context.rebuild();
        } catch (RuntimeException ignored) {
            inFlight = "";
            status = text("invalid_response");
            context.rebuild();
        }
    }

    @Override
    public void render(DochiConfigTabContext c, GuiGraphics graphics,
                       int mouseX, int mouseY, float partialTick) {
        // The timeout is checked while drawing. Clearing inFlight and rebuilding re-enables the
        // controls, and a reply that comes later is ignored because inFlight is empty.
        if (!inFlight.isEmpty() && System.nanoTime() - sentAt > 10_000_000_000L) {
            inFlight = "";
            status = text("timeout");
            c.rebuild();
        }
        line(c, graphics, text("description"), 0);
        if (values != null) {
            line(c, graphics, text(values.get("enabled").getAsBoolean()
                    ? "master_on" : "master_off"), modeOffset);
        }
        line(c, graphics, status, statusOffset);
    }

    private static void line(DochiConfigTabContext c, GuiGraphics g,
                             String text, int dy) {
        for (String line : ConfigFormLayout.wrap(
                text, c.contentWidth(), c.font()::width)) {
            g.drawString(c.font(), line, c.contentX(),
                    c.contentY() + dy, 0xFFD8DDE8, false);
            dy += 10;
        }
    }

    private static String text(String key) {
        return DochiGameEditorText.translateOrFallback(
                "dochi.config.admin." + key, key);
    }

    @Override
    public void discard() {
        // Clearing inFlight makes receive return early, so a late reply never reaches the null
        // context.
        inFlight = "";
        context = null;
    }
}
