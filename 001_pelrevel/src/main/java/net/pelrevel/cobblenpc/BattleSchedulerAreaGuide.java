/*
 * Lists the battle-scheduler areas near a creative editor as a JSON array string of name, state
 * and six-number bounds, for at most 16 areas. snapshot builds a grid index of area files the
 * first time it runs after clear(), then scans the 3×3 cells around the player and sorts hits by
 * squared box distance. A per-player timestamp map throttles calls, and disconnect() must drop a
 * player's entry so the 256-player cap frees up.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.dce.core.scene.SceneService;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerPlayer;

final class BattleSchedulerAreaGuide {
  private record Cell(String dimension, int x, int z) {}
  private record Entry(String path, BattleSchedulerData data) {}
  /**
   * Grid cell keyed by dimension and area-centre cell; filled lazily by snapshot and emptied only
   * by clear().
   */
  private static final Map<Cell, List<Entry>> INDEX = new HashMap<>();
  /**
   * Last request time in System.nanoTime units per player, used only for throttling.
   */
  private static final Map<UUID, Long> REQUESTS = new HashMap<>();
  private static boolean built;
  /**
   * Forces a rebuild on the next snapshot, so it must be called whenever the set of scheduler
   * files or their areas changes.
   */
  static void clear() { INDEX.clear(); built = false; }
  static void disconnect(UUID id) { REQUESTS.remove(id); }
  // Areas are bucketed into a 128-block grid by their centre.
  private static int cell(double position) { return (int) Math.floor(position / 128D); }
  private static boolean core(ItemStack stack) {
    return CobbleNpcEditorVisibility.isEditorTool(stack);
  }
  static String snapshot(ServerPlayer player) {
    // Returns "[]" unless the player is creative, holds the editor tool in either hand and may
    // edit.
    if (!player.isCreative() || !core(player.getMainHandItem()) && !core(player.getOffhandItem()) || !CobbleNpcPermissions.canEdit(player)) return "[]";
    // Per-player throttle, with a cap on the number of tracked players.
    long now = System.nanoTime();
    Long last = REQUESTS.get(player.getUUID());
    // A second call within 1.9 seconds returns an empty list.
    if (last != null && now - last < 1_900_000_000L) return "[]";
    // A new player is refused once 256 are tracked; known players are still updated.
    if (REQUESTS.size() >= 256 && last == null) return "[]";
    REQUESTS.put(player.getUUID(), now);
    // The request time is stored before this check, so a player who is busy in a scheduler, scene
    // or battle is throttled as well.
    if (BattleSchedulerService.ownsPlayer(player.getUUID()) || SceneService.active(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) return "[]";
    if (!built) {
      int visited = 0;
      for (var entry : BattleSchedulerService.guideFiles().entrySet()) {
        // Indexing stops after 4096 files, so later files never appear until the next rebuild.
        if (++visited > 4_096) break;
        BattleSchedulerData d = entry.getValue().data();
        if (d == null || !d.areaEnabled) continue;
        var b = d.area;
        // The centre picks the cell, so an area can only be found within one cell of its centre.
        Cell key = new Cell(d.dimension, cell((b.minX() + b.maxX()) * .5), cell((b.minZ() + b.maxZ()) * .5));
        List<Entry> bucket = INDEX.computeIfAbsent(key, k -> new ArrayList<>());
        // A cell keeps at most 64 areas and drops the rest silently.
        if (bucket.size() < 64) bucket.add(new Entry(entry.getKey(), d));
      }
      built = true;
    }
    List<Entry> nearby = new ArrayList<>();
    String dim = player.level().dimension().location().toString();
    int cx = cell(player.getX()), cz = cell(player.getZ());
    // 4096 is a squared distance, so only areas within 64 blocks of the player are kept.
    for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) for (Entry e : INDEX.getOrDefault(new Cell(dim, x, z), List.of())) if (distance(e.data.area, player.getX(), player.getY(), player.getZ()) <= 4_096D) nearby.add(e);
    nearby.sort(Comparator.comparingDouble(e -> distance(e.data.area, player.getX(), player.getY(), player.getZ())));
    JsonArray result = new JsonArray();
    for (int i = 0; i < Math.min(16, nearby.size()); i++) {
      Entry e = nearby.get(i);
      BattleSchedulerData d = e.data; var b = d.area;
      JsonObject row = new JsonObject();
      row.addProperty("name", d.name);
      // A busy area reports "busy" even when it is also enabled.
      row.addProperty("state", BattleSchedulerService.guideBusy(d) ? "busy" : BattleSchedulerService.guideEnabled(e.path, d) ? "on" : "off");
      JsonArray bounds = new JsonArray();
      for (double v : new double[] { b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() }) bounds.add(v);
      row.add("bounds", bounds);
      result.add(row);
    }
    return result.toString();
  }
  // Squared distance from the point to the box (zero inside it).
  static double distance(BattleSchedulerData.Bounds b, double x, double y, double z) {
    // Each axis gives how far the point lies outside the box, e.g. minX 10, maxX 20: x=25 gives
    // max(-15, 5)=5, and x=15 gives max(-5, 0)=0.
    double dx = Math.max(b.minX() - x, Math.max(0, x - b.maxX())), dy = Math.max(b.minY() - y, Math.max(0, y - b.maxY())), dz = Math.max(b.minZ() - z, Math.max(0, z - b.maxZ()));
    return dx * dx + dy * dy + dz * dz;
  }
}
