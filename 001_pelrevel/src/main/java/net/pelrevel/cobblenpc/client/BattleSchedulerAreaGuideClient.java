/*
 * Draws wireframe outlines of battle scheduler areas reported by the server. They appear only for
 * a creative-mode player holding an editor tool, and the feature is switched on or off in a config
 * tab whose choice is saved to a properties file. register loads that choice, adds the tab and
 * hooks a client tick listener and a world render listener. While the guide is visible, tick sends
 * an "area_guide" request at most every two seconds, and receive accepts only the reply to the
 * latest request, keeping the parsed boxes for five seconds. The render listener outlines nearby
 * boxes in a colour chosen by each area's state, and all of these paths share the static areas,
 * pending and expires fields.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.pelrevel.cobblenpc.BattleSchedulerAreaGuideDistance;
import net.pelrevel.cobblenpc.BattleSchedulerData;
import net.pelrevel.cobblenpc.BattleSchedulerNetworking;
import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.DochiConfigTab;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BattleSchedulerAreaGuideClient {
    private static boolean enabled;

    private record Area(AABB box, String name, String state) {}

    private static List<Area> areas = List.of();
    private static long nextRequest;
    /**
     * Decremented before each send, so request ids run -1001, -1002 and so on and stay away from
     * 0, the value pending uses for "no request outstanding".
     */
    private static long requestId = -1000;
    private static long pending;
    /**
     * System.nanoTime deadline after which the current areas are no longer drawn.
     */
    private static long expires;
    /**
     * Last client level seen by tick, compared by identity so areas from a previous world are
     * dropped.
     */
    private static Object world;
    private static Path config;

    private static boolean core(ItemStack stack) { return CobbleNpcEditorVisibility.isEditorTool(stack); }

    /**
     * Every condition must hold: the guide is enabled, no screen is open, the player is in
     * creative mode holding an editor tool in either hand, no region selection or scene is
     * running, and no Cobblemon battle is active.
     */
    private static boolean visible() {
        var client = Minecraft.getInstance();
        return enabled && client.player != null && client.level != null && client.screen == null
                && client.player.isCreative()
                && (core(client.player.getMainHandItem()) || core(client.player.getOffhandItem()))
                && !WorldRegionSelection.active() && !SceneClientRuntime.active()
                && CobblemonClient.INSTANCE.getBattle() == null;
    }

    /**
     * Resetting pending to 0 makes any late reply fail the id check in receive.
     */
    private static void clear() { areas = List.of(); pending = 0; expires = 0; }
    private static String tr(String key) { return Component.translatable("config.cobble_npc.area_guide." + key).getString(); }

    public static void register() {
        config = Minecraft.getInstance().gameDirectory.toPath().resolve("config/dochi_rpg_maker/cobblemon/client_area_guide.properties");
        try {
            if (Files.exists(config)) {
                var values = new Properties();
                try (var input = Files.newInputStream(config)) { values.load(input); }
                // A missing file or missing key leaves the guide disabled.
                enabled = Boolean.parseBoolean(values.getProperty("enabled", "false"));
            }
        } catch (Exception exception) { CobbleNpcMod.LOGGER.warn("Could not read area guide preference", exception); }
        DochiRpgMakerClientApi.registerConfigTab("cobble_npc:area_guide", "Cobblemon", 300, () -> new DochiConfigTab() {
            @Override
            public void init(DochiConfigTabContext context) {
                String label = tr("toggle");
                context.addSwitch(context.contentX(), context.contentY() + 6,
                        Math.min(context.contentWidth(), context.font().width(label) + 76),
                        label, enabled, button -> {
                            // enabled is flipped only after the file is written, so a failed save
                            // keeps the old state and shows the save_failed status instead.
                            boolean desired = !enabled;
                            try {
                                Files.createDirectories(config.getParent());
                                // Writing to a .tmp sibling and then moving it over the real file
                                // replaces the preference in one step rather than leaving a
                                // half-written file.
                                Path temp = config.resolveSibling(config.getFileName() + ".tmp");
                                Files.writeString(temp, "enabled=" + desired + "\n");
                                Files.move(temp, config, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                enabled = desired;
                                // Drops boxes and any pending request so the new setting takes
                                // effect cleanly, then rebuilds the tab so the switch shows the
                                // new value.
                                clear();
                                context.rebuild();
                            } catch (Exception exception) {
                                context.setStatus(tr("save_failed"));
                                CobbleNpcMod.LOGGER.warn("Could not save area guide preference", exception);
                            }
                        });
            }

            @Override
            public void render(DochiConfigTabContext context, GuiGraphics graphics, int mouseX, int mouseY, float delta) {
                graphics.drawWordWrap(context.font(), Component.translatable("config.cobble_npc.area_guide.help"),
                        context.contentX(), context.contentY() + 38,
                        Math.min(420, context.contentWidth()), 0xFFBBBBBB);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // Drawing happens once per frame at the after-entities stage, and only while the guide
            // is visible and the last reply has not expired.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !visible() || areas.isEmpty() || System.nanoTime() > expires) return;
            var client = Minecraft.getInstance();
            var pose = event.getPoseStack();
            if (pose == null) return;
            var camera = event.getCamera().getPosition();
            pose.pushPose();
            // Shifts world coordinates into camera-relative space so the AABBs can be passed in
            // world coordinates.
            pose.translate(-camera.x, -camera.y, -camera.z);
            var lines = client.renderBuffers().bufferSource().getBuffer(net.minecraft.client.renderer.RenderType.lines());
            for (var area : areas) {
                // Skips areas whose squared distance from the camera exceeds 64*64 = 4096, that
                // is, farther than 64 blocks, and areas outside the view frustum.
                if (BattleSchedulerAreaGuideDistance.squared(area.box.minX, area.box.minY, area.box.minZ,
                        area.box.maxX, area.box.maxY, area.box.maxZ, camera.x, camera.y, camera.z) > 64L * 64L
                        || !event.getFrustum().isVisible(area.box)) continue;
                // busy is drawn orange (1, 0.65, 0.15), on is drawn green (0.25, 0.9, 0.45), and
                // any other state string is drawn grey (0.55 on each channel).
                boolean on = area.state.equals("on"), busy = area.state.equals("busy");
                net.minecraft.client.renderer.LevelRenderer.renderLineBox(pose, lines, area.box,
                        busy ? 1.0F : on ? 0.25F : 0.55F, busy ? 0.65F : on ? 0.9F : 0.55F,
                        busy ? 0.15F : on ? 0.45F : 0.55F, 1.0F);
            }
            pose.popPose();
        });
    }

    private static void tick() {
        var client = Minecraft.getInstance();
        // A world change wipes areas and the pending id before anything else.
        if (world != client.level) { world = client.level; clear(); }
        // When the guide stops being visible, the state is cleared once and no requests are sent.
        if (!visible()) { if (!areas.isEmpty() || pending != 0) clear(); return; }
        long now = System.nanoTime();
        // Expired boxes are dropped, but a pending request stays valid, so a slow reply can still
        // arrive.
        if (now > expires && !areas.isEmpty()) areas = List.of();
        if (now < nextRequest) return;
        // Two seconds in nanoseconds; areas live for five seconds, so a single missed reply does
        // not make them flicker.
        nextRequest = now + 2_000_000_000L;
        pending = --requestId;
        ClientPlayNetworking.send(new BattleSchedulerNetworking.Request(
                pending, "area_guide", ""));
    }

    static void receive(BattleSchedulerNetworking.Response response) {
        // Rejects replies to older requests, replies with another message and replies that arrive
        // after the guide was hidden.
        if (response.id() != pending || !response.message().equals("area_guide")
                || !visible()) return;
        pending = 0;
        try {
            JsonArray json = JsonParser.parseString(response.value()).getAsJsonArray();
            // More than 16 rows, a non-array body, a row with fewer than six bounds values or a
            // missing name or state all end in the catch, which clears everything.
            if (json.size() > 16) throw new IllegalArgumentException();
            var result = new java.util.ArrayList<Area>();
            for (JsonElement element : json) {
                JsonObject row = element.getAsJsonObject();
                JsonArray values = row.getAsJsonArray("bounds");
                // The six numbers pass through BattleSchedulerData.Bounds before they are turned
                // into an AABB.
                BattleSchedulerData.Bounds bounds = new BattleSchedulerData.Bounds(values.get(0).getAsDouble(), values.get(1).getAsDouble(),
                        values.get(2).getAsDouble(), values.get(3).getAsDouble(), values.get(4).getAsDouble(),
                        values.get(5).getAsDouble());
                result.add(new Area(new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX(), bounds.maxY(), bounds.maxZ()), row.get("name").getAsString(),
                        row.get("state").getAsString()));
            }
            areas = List.copyOf(result);
            expires = System.nanoTime() + 5_000_000_000L;
        } catch (Exception ignored) { clear(); }
    }
}
