/*
 * Shows the server's admin policy flags as switches and sends edits back as one save. The first
 * init sends a load request, and apply sends a save with the last seen revision and the edited
 * values. receive accepts only the reply whose requestId matches the pending one. Switches edit
 * only the local values copy and call rebuild, so init runs again and lays out widgets from the
 * new state.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.api.client.DochiConfigTab;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.pelrevel.dce.core.layout.ConfigFormLayout;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

@Environment(EnvType.CLIENT)
final class DrmAdminConfigTab implements DochiConfigTab {
    /**
     * Flags fill the first column top to bottom before the second, and "enabled" is the master
     * flag the others depend on.
     */
    private static final String[] FLAGS = {"enabled", "ftbQuests", "storedData", "advancements",
            "factions", "cacheOfflineSnapshots"};
    private DochiConfigTabContext context;
    private JsonObject values;
    private boolean canEdit;
    private boolean requested;
    /**
     * inFlight holds the pending request id, or is empty when none is pending, and it blocks
     * edits, refresh and apply while set.
     */
    private String inFlight = "", status = "";
    private long sentAt, revision;
    private int modeOffset, statusOffset;

    @Override
    public boolean hasApplyButton() {
        return true;
    }

    @Override
    public void init(DochiConfigTabContext context) {
        this.context = context;
        if (!requested) {
            requested = true;
            request(false);
        }
        int x = context.contentX();
        int y = context.contentY();
        // For a width of 600 this gives two columns of min(250, (600 - 28) / 2) = 250 pixels and
        // rows = 3, so flags 0 to 2 go left and 3 to 5 go right.
        int columns = context.contentWidth() >= 548 ? 2 : 1;
        int columnWidth = Math.min(250, (context.contentWidth() - (columns - 1) * 28) / columns);
        int rows = (FLAGS.length + columns - 1) / columns;
        int top = y + ConfigFormLayout.wrap(text("description"), context.contentWidth(),
                context.font()::method_1727).size() * 10 + 16;
        int[] bottoms = new int[columns];
        Arrays.fill(bottoms, top);
        for (int i = 0; i < FLAGS.length; i++) {
            String key = FLAGS[i];
            int column = i / rows;
            int bx = x + column * (columnWidth + 28);
            int by = bottoms[column];
            // Non-master flags show as off and disabled while the master is off, whatever value is
            // stored.
            boolean master = values != null && values.get("enabled").getAsBoolean();
            boolean available = key.equals("enabled") || master;
            boolean value = values != null && available && values.get(key).getAsBoolean();
            class_4185 button = context.addSwitch(bx, by, columnWidth, text(key), value, widget -> {
                // The click guard repeats the enabled test because the switch state was fixed when
                // init ran.
                if (values == null || !canEdit || !inFlight.isEmpty() || !available) return;
                values.addProperty(key, !values.get(key).getAsBoolean());
                context.rebuild();
            });
            button.field_22763 = values != null && canEdit && inFlight.isEmpty() && available;
            int rowHeight = button.method_25364();
            bottoms[column] = by + rowHeight + 12;
            context.addHelpRegion(bx, by, columnWidth, rowHeight, text(key), text(key.equals("enabled")
                    ? "keybind_help" : key.equals("cacheOfflineSnapshots") ? "cache_help" : "permission_help"));
        }
        // modeOffset sits 12 pixels below the tallest column. render draws the master line there,
        // the refresh button goes 32 below it and the status 66 below it.
        modeOffset = Arrays.stream(bottoms).max().orElse(top) - y + 12;
        context.addButton(x, y + modeOffset + 32, Math.max(48, context.font().method_1727(text("refresh")) + 20),
                text("refresh"), widget -> {
                    if (inFlight.isEmpty()) request(false);
                });
        statusOffset = modeOffset + 66;
        context.setContentHeight(statusOffset + ConfigFormLayout.wrap(status, context.contentWidth(),
                context.font()::method_1727).size() * 10 + 16);
    }

    @Override
    public void apply(DochiConfigTabContext context) {
        if (values == null || !canEdit || !inFlight.isEmpty()) return;
        request(true);
    }

    private void request(boolean save) {
        // Without a connection only the status changes and inFlight stays empty, so refresh and
        // apply stay usable.
        if (class_310.method_1551().method_1562() == null) {
            status = text("connect");
            return;
        }
        // A new random id for each request lets receive tell this reply apart from one that
        // arrives after a timeout or a newer request.
        inFlight = UUID.randomUUID().toString();
        sentAt = System.nanoTime();
        status = text("waiting");
        DrmAdminNetwork.policy(inFlight, save, revision, save ? values.toString() : "");
    }

    void receive(boolean success, String code, String payload) {
        if (inFlight.isEmpty()) return;
        try {
            JsonObject response = JsonParser.parseString(payload).getAsJsonObject();
            // Replies carrying another request id are ignored and leave the pending one open.
            if (!inFlight.equals(response.get("requestId").getAsString())) return;
            inFlight = "";
            if (response.has("settings")) {
                // After a failed save the local edits are kept, but a first load takes whatever
                // settings arrive.
                if (success || values == null) {
                    values = response.getAsJsonObject("settings").deepCopy();
                    revision = response.get("revision").getAsLong();
                }
                canEdit = response.get("canEdit").getAsBoolean();
            }
            // Other codes are looked up as dochi.config.admin.<code>, falling back to the code
            // itself.
            status = text(code.equals("ok") ? (canEdit ? "ready" : "readonly") : code);
            context.rebuild();
        } catch (RuntimeException error) {
            inFlight = "";
            status = text("invalid_response");
            context.rebuild();
        }
    }

    @Override
    public void render(DochiConfigTabContext context, class_332 graphics,
                       int mouseX, int mouseY, float partialTick) {
        // After 10 seconds on System.nanoTime the request is abandoned, and a late reply then
        // meets the empty inFlight check or a different id.
        if (!inFlight.isEmpty() && System.nanoTime() - sentAt > 10_000_000_000L) {
            inFlight = "";
            status = text("timeout");
            context.rebuild();
        }
        line(context, graphics, text("description"), 0);
        if (values != null) {
            line(context, graphics, text(values.get("enabled").getAsBoolean() ? "master_on" : "master_off"), modeOffset);
        }
        line(context, graphics, status, statusOffset);
    }

    private static void line(DochiConfigTabContext context, class_332 graphics, String text, int dy) {
        for (String line : ConfigFormLayout.wrap(text, context.contentWidth(),
                context.font()::method_1727)) {
            graphics.method_51433(context.font(), line, context.contentX(),
                    context.contentY() + dy, 0xFFD8DDE8, false);
            dy += 10;
        }
    }

    private static String text(String key) {
        return DochiGameEditorText.translateOrFallback("dochi.config.admin." + key, key);
    }

    @Override
    public void discard() {
        // Clearing inFlight makes receive drop later replies, so rebuild is never called on the
        // cleared context.
        inFlight = "";
        context = null;
    }
}
