/*
 * Sends the badge screen to one player, bundling the current catalog and that player's owned
 * badges into a single response.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class BadgeCommands {
  /**
   * Edit mode skips the feature check; view mode is refused with a chat message when the feature
   * is off.
   */
  public static void open(ServerPlayer player, boolean edit) {
    if (!edit && !BadgeFeature.enabled()) {
      player.sendSystemMessage(Component.translatable("badge.cobble_npc.feature.disabled"));
      return;
    }
    JsonObject json = new JsonObject();
    json.addProperty("open", edit ? "edit" : "view");
    json.add("catalog", BadgeRepository.catalog().json);
    json.add("owned", BadgeOwnership.snapshot(player));
    ServerPlayNetworking.send(player, new BadgeNetworking.Response(new UUID(0, 0), true, "", json.toString()));
  }

  private BadgeCommands() {
  }
}
