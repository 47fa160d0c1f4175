/*
 * Defines the remnant message network channel and its eight packets, which carry marker editing
 * between server and client. The server-side openers build packets from either a loaded
 * RemnantMsgEntity or a saved RemnantMarkerRecord and send them to one player. The client handlers
 * for those packets call a static open method on a screen class through reflection. The
 * client-side request helpers send packets whose server handlers look up the marker, first as a
 * loaded entity in every level and then as a saved record, and check edit rights or ownership
 * before acting. register has to run before any packet is sent, because packet ids come from the
 * order of its registration calls.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.pelrevel.dce.core.remnant.RemnantMarkerDisplaySettings;
import net.pelrevel.dce.core.remnant.RemnantMarkerInteractionService;
import net.pelrevel.dce.core.remnant.RemnantMarkerRecord;
import net.pelrevel.dce.core.remnant.RemnantMarkerRemovalService;
import net.pelrevel.dce.core.remnant.RemnantMarkerSavedData;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.remnant.RemnantMsgEntity;
import net.pelrevel.dce.core.remnant.RemnantMsgPolicy;
import net.pelrevel.dce.core.remnant.RemnantMsgPolicyCache;
import net.pelrevel.dce.core.remnant.RemnantMsgStorage;
import net.pelrevel.dce.core.remnant.RemnantMsgWorldListService;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMsgNetwork {
  /**
   * The client and server version predicates both accept only a string equal to this one, so both
   * sides must carry the same value to use the channel.
   */
  private static final String PROTOCOL = "6";
  /**
   * Character cap for message text when it is written and read. Server-side saves to a loaded
   * entity also apply a separate policy-based cap through cleanMessage.
   */
  private static final int MAX_MESSAGE_LENGTH = 4096;
  /**
   * Shared cap for file names, dimension ids, appearance fields, filter text and each item in a
   * string list.
   */
  private static final int MAX_SHORT_LENGTH = 512;
  /**
   * Cap for GUI JSON. openView and the encoder both clip to it before writing, so the value never
   * exceeds the read limit.
   */
  private static final int MAX_GUI_JSON_LENGTH = 32767;
  /**
   * Cap for style JSON. Every encoder clips to it with clipString before calling writeUtf.
   */
  private static final int MAX_STYLE_JSON_LENGTH = 32767;
  /**
   * Per-player throttle for world-list requests. Each request is charged its clamped page size in
   * RequestWorldListPacket.handle.
   */
  private static final ServerRequestBudget WORLD_LIST_BUDGET =
      new ServerRequestBudget(5_000_000_000L, 12, 20L * 60L, 256);
  private static final DochiNetChannel CHANNEL =
      DochiNetworkRegistry.newDochiNetChannel(
          ResourceLocation.fromNamespaceAndPath(
              "cobble_npc_core", "remnant_msg"),
          () -> PROTOCOL,
          PROTOCOL::equals,
          PROTOCOL::equals);
  /**
   * Next packet id. register increments it once per message type, giving ids 0 through 7 in the
   * order of the calls. Reordering those calls changes the ids used on the wire.
   */
  private static int packetId = 0;
  /**
   * Set by the first register call, so later calls neither register twice nor advance packetId.
   */
  private static boolean registered;

  private RemnantMsgNetwork() {
  }

  /**
   * Synchronized so two threads cannot both pass the registered check and register every type
   * twice.
   */
  public static synchronized void register() {
    if (registered) {
      return;
    }
    registered = true;
    // The three client-bound packets come first, then the five server-bound ones. Each is tagged
    // with the direction it travels.
    CHANNEL.registerMessage(packetId++, OpenSetterPacket.class, OpenSetterPacket::encode, OpenSetterPacket::decode, OpenSetterPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(packetId++, OpenViewPacket.class, OpenViewPacket::encode, OpenViewPacket::decode, OpenViewPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(packetId++, OpenWorldListPacket.class, OpenWorldListPacket::encode, OpenWorldListPacket::decode, OpenWorldListPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(packetId++, SaveMarkerPacket.class, SaveMarkerPacket::encode, SaveMarkerPacket::decode, SaveMarkerPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(packetId++, RequestWorldListPacket.class, RequestWorldListPacket::encode, RequestWorldListPacket::decode, RequestWorldListPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(packetId++, RequestMarkerEditPacket.class, RequestMarkerEditPacket::encode, RequestMarkerEditPacket::decode, RequestMarkerEditPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(packetId++, DeleteMarkerPacket.class, DeleteMarkerPacket::encode, DeleteMarkerPacket::decode, DeleteMarkerPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(packetId++, TeleportMarkerPacket.class, TeleportMarkerPacket::encode, TeleportMarkerPacket::decode, TeleportMarkerPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
  }

  /**
   * Sends the setter screen for a loaded marker entity. The entity supplies no appearance data, so
   * the packet carries "default", an empty id, scale 1.0 and "fixed" for both display modes, with
   * displaySettingsAvailable false.
   */
  public static void openSetter(ServerPlayer player, RemnantMsgEntity marker) {
    if (player == null || marker == null) {
      return;
    }
    // The JSON and trigger options need both edit rights and the policy flag. For example, an
    // editor under a policy with adminCanUseJson false receives canUseJson false.
    boolean admin = DochiGameEditorUtil.canEdit(player);
    RemnantMsgPolicy policy =
        RemnantMsgStorage.loadPolicy(marker.getPolicyFile());
    RemnantMsgDefinition definition =
        marker.definition();
    CHANNEL.send(
        DochiPlayerPackets.PLAYER
            .with(() -> player),
        new OpenSetterPacket(
            marker.getUUID(),
            definition.message(),
            definition.messageStyles().toString(),
            definition.messageAlignment().serializedName(),
            marker.getMessageFile(),
            marker.getPolicyFile(),
            "default",
            "",
            admin,
            admin && policy.adminCanUseJson(),
            admin && policy.adminCanUseTriggers(),
            RemnantMsgStorage.messageFiles(),
            RemnantMsgStorage.policyFiles(),
            1.0F,
            "fixed",
            "fixed",
            false));
  }

  /**
   * Saved-record variant of the entity version. It loads the policy through RemnantMsgPolicyCache,
   * reads all appearance values from the record and marks display settings as available.
   */
  public static void openSetter(ServerPlayer player, RemnantMarkerRecord marker) {
    if (player == null || marker == null) {
      return;
    }
    boolean admin = DochiGameEditorUtil.canEdit(player);
    RemnantMsgPolicy policy =
        RemnantMsgPolicyCache.load(marker.policyFile());
    RemnantMsgDefinition definition =
        RemnantMarkerInteractionService.definition(marker);
    CHANNEL.send(
        DochiPlayerPackets.PLAYER
            .with(() -> player),
        new OpenSetterPacket(
            marker.id(),
            definition.message(),
            definition.messageStyles().toString(),
            definition.messageAlignment().serializedName(),
            marker.messageFile(),
            marker.policyFile(),
            marker.appearanceType(),
            marker.appearanceId(),
            admin,
            admin && policy.adminCanUseJson(),
            admin && policy.adminCanUseTriggers(),
            RemnantMsgStorage.messageFiles(),
            RemnantMsgStorage.policyFiles(),
            marker.appearanceScale(),
            marker.appearanceBillboard(),
            marker.appearanceItemTransform(),
            true));
  }

  /**
   * Sends the read-only view for a loaded entity. The GUI JSON named by definition.gui() is loaded
   * here and clipped to MAX_GUI_JSON_LENGTH before it is put in the packet.
   */
  public static void openView(ServerPlayer player,
      RemnantMsgEntity marker,
      RemnantMsgDefinition definition) {
    if (player == null || marker == null || definition == null) {
      return;
    }
    String guiJson =
        RemnantMsgStorage.loadGuiJson(definition.gui());
    CHANNEL.send(
        DochiPlayerPackets.PLAYER
            .with(() -> player),
        new OpenViewPacket(
            definition.message(),
            definition.messageStyles().toString(),
            definition.messageAlignment().serializedName(),
            definition.gui(),
            clipString(guiJson, MAX_GUI_JSON_LENGTH)));
  }

  /**
   * Record counterpart of the entity variant. It sends the same packet, built from definition and
   * the GUI file it names.
   */
  public static void openView(ServerPlayer player,
      RemnantMarkerRecord marker,
      RemnantMsgDefinition definition) {
    if (player == null || marker == null || definition == null) {
      return;
    }
    String guiJson =
        RemnantMsgStorage.loadGuiJson(definition.gui());
    CHANNEL.send(
        DochiPlayerPackets.PLAYER
            .with(() -> player),
        new OpenViewPacket(
            definition.message(),
            definition.messageStyles().toString(),
            definition.messageAlignment().serializedName(),
            definition.gui(),
            clipString(guiJson, MAX_GUI_JSON_LENGTH)));
  }

  /**
   * Opens the first page, with 20 entries and no filter. DeleteMarkerPacket calls this to refresh
   * the list after a removal.
   */
  public static void openWorldList(ServerPlayer player) {
    openWorldList(player, 0, 20, "");
  }

  /**
   * Only players passing canEdit receive a list. page, pageSize and filter go to the query
   * unchanged, and the packet carries the page, size, total and filter that the query result
   * reports back.
   */
  public static void openWorldList(ServerPlayer player, int page, int pageSize, String filter) {
    if (player == null || !DochiGameEditorUtil.canEdit(player)) {
      return;
    }
    RemnantMsgWorldListService.Result result =
        RemnantMsgWorldListService.query(player, page, pageSize, filter);
    CHANNEL.send(
        DochiPlayerPackets.PLAYER
            .with(() -> player),
        new OpenWorldListPacket(
            collectEntries(result),
            result.page(),
            result.pageSize(),
            result.total(),
            result.filter()));
  }

  /**
   * Client-side save chain. Each shorter overload fills in one default and delegates, ending in
   * the full overload that sends SaveMarkerPacket. This overload uses appearance type "default"
   * with an empty appearance id.
   */
  public static void saveMarker(UUID markerId,
      String message,
      String messageFile,
      String policyFile) {
    saveMarker(markerId, message, messageFile, policyFile,
        "default", "");
  }

  public static void saveMarker(UUID markerId,
      String message,
      String messageFile,
      String policyFile,
      String appearanceType,
      String appearanceId) {
    // Scale, billboard and item transform come from the defaults for the given appearance type.
    RemnantMarkerDisplaySettings display =
        RemnantMarkerDisplaySettings.defaults(appearanceType);
    saveMarker(markerId, message, messageFile, policyFile,
        appearanceType, appearanceId, display.scale(),
        display.billboard(), display.itemTransform());
  }

  public static void saveMarker(UUID markerId,
      String message,
      String messageFile,
      String policyFile,
      String appearanceType,
      String appearanceId,
      float appearanceScale,
      String appearanceBillboard,
      String appearanceItemTransform) {
    // "[]" stands for no style ranges.
    saveMarker(markerId, message, "[]", messageFile, policyFile,
        appearanceType, appearanceId, appearanceScale,
        appearanceBillboard, appearanceItemTransform);
  }

  public static void saveMarker(UUID markerId,
      String message,
      String messageStylesJson,
      String messageFile,
      String policyFile,
      String appearanceType,
      String appearanceId,
      float appearanceScale,
      String appearanceBillboard,
      String appearanceItemTransform) {
    // Alignment defaults to LEFT and is sent by its serialized name.
    saveMarker(markerId, message, messageStylesJson,
        TextBoxAlignment.LEFT.serializedName(), messageFile,
        policyFile, appearanceType, appearanceId,
        appearanceScale, appearanceBillboard,
        appearanceItemTransform);
  }

  public static void saveMarker(UUID markerId,
      String message,
      String messageStylesJson,
      String messageAlignment,
      String messageFile,
      String policyFile,
      String appearanceType,
      String appearanceId,
      float appearanceScale,
      String appearanceBillboard,
      String appearanceItemTransform) {
    // Nothing is checked on this side. The server handler re-derives permissions and cleans the
    // text, styles and alignment itself.
    CHANNEL.sendToServer(
        new SaveMarkerPacket(markerId,
            message,
            messageStylesJson,
            messageAlignment,
            messageFile,
            policyFile,
            appearanceType,
            appearanceId,
            appearanceScale,
            appearanceBillboard,
            appearanceItemTransform));
  }

  /**
   * Matches the server default in openWorldList(player): page 0, 20 entries, no filter.
   */
  public static void requestWorldList() {
    requestWorldList(0,
        20, "");
  }

  /**
   * Values are sent raw. The server clamps pageSize only when it charges the request budget.
   */
  public static void requestWorldList(int page, int pageSize, String filter) {
    CHANNEL.sendToServer(new RequestWorldListPacket(
        page, pageSize, filter));
  }

  /**
   * The server acts only for players passing canEdit. It tries a loaded entity first, then a saved
   * record.
   */
  public static void requestMarkerEdit(UUID markerId) {
    CHANNEL.sendToServer(
        new RequestMarkerEditPacket(markerId));
  }

  /**
   * The server removes the entity or saved record and then sends page 0 of the world list back.
   */
  public static void deleteMarker(UUID markerId) {
    CHANNEL.sendToServer(
        new DeleteMarkerPacket(markerId));
  }

  /**
   * The server moves the sender next to the marker and keeps their current rotation.
   */
  public static void teleportMarker(UUID markerId) {
    CHANNEL.sendToServer(
        new TeleportMarkerPacket(markerId));
  }

  /**
   * Converts service entries one to one and keeps their order.
   */
  private static List<WorldEntry> collectEntries(RemnantMsgWorldListService.Result result) {
    List<WorldEntry> entries = new ArrayList<>();
    for (RemnantMsgWorldListService.Entry entry : result.entries()) {
      entries.add(WorldEntry.from(entry));
    }
    return entries;
  }

  /**
   * Returns the first loaded RemnantMsgEntity with this UUID in any level, or null. A marker that
   * exists only as a saved record is not found here.
   */
  private static RemnantMsgEntity findMarker(ServerPlayer player, UUID markerId) {
    if (player == null || markerId == null || player.getServer() == null) {
      return null;
    }
    for (ServerLevel level : player.getServer().getAllLevels()) {
      Entity entity = level.getEntity(markerId);
      if (entity instanceof RemnantMsgEntity marker) {
        return marker;
      }
    }
    return null;
  }

  /**
   * Searches saved marker data level by level, cleaning orphans in each level it visits before
   * looking the id up there. The scan stops at the first level that holds the id, so later levels
   * are not cleaned on that call. The level is returned with the record so callers act in the
   * right dimension.
   */
  private static MarkerLookup findMarkerRecord(ServerPlayer player, UUID markerId) {
    if (player == null || markerId == null || player.getServer() == null) {
      return null;
    }
    for (ServerLevel level : player.getServer().getAllLevels()) {
      RemnantMarkerRemovalService.cleanupOrphans(level);
      RemnantMarkerRecord marker = RemnantMarkerSavedData.get(level).get(markerId);
      if (marker != null) {
        return new MarkerLookup(level, marker);
      }
    }
    return null;
  }

  /**
   * Clamps limit to 64..8192 before cutting. A policy maxMessageLength of 20 still allows 64
   * characters, and one of 10000 allows 8192. A null value becomes empty text.
   */
  private static String cleanMessage(String value, int limit) {
    String clean = value == null ? "" : value;
    int maxLength = Math.max(64, Math.min(8192, limit));
    return clean.length() > maxLength
        ? clean.substring(0, maxLength)
        : clean;
  }

  /**
   * Applies a lower bound of 64 only, so clipString(s, 10) still keeps up to 64 characters. A null
   * value becomes empty text.
   */
  private static String clipString(String value, int maxLength) {
    String clean = value == null ? "" : value;
    int safeLength = Math.max(64, maxLength);
    return clean.length() > safeLength
        ? clean.substring(0, safeLength)
        : clean;
  }

  /**
   * Parses style JSON into an array normalized for a text of textLength characters. Null or blank
   * input is treated as "[]", and a non-array value becomes an empty array. A Gson parse failure
   * is a RuntimeException, so it is caught and also yields an empty array; a bad style string
   * never aborts the save.
   */
  private static JsonArray cleanMessageStyles(String encoded, int textLength) {
    try {
      JsonElement parsed = JsonParser.parseString(
          encoded == null || encoded.isBlank() ? "[]" : encoded);
      return RichTextStyleSupport.normalize(
          parsed != null && parsed.isJsonArray()
              ? parsed.getAsJsonArray()
              : new JsonArray(),
          Math.max(0, textLength));
    } catch (RuntimeException ignored) {
      return new JsonArray();
    }
  }

  /**
   * Builds a one-line preview for the list. CR and LF become spaces and the ends are trimmed. Text
   * over 72 characters keeps its first 72 plus "...", so a 100-character message appears as 75
   * characters.
   */
  private static String previewText(String text) {
    String clean = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
    return clean.length() > 72
        ? clean.substring(0, 72) + "..."
        : clean;
  }

  /**
   * The arguments follow the screen method's parameter order, not the packet's: messageFile and
   * policyFile come before the style JSON and alignment. The Class array must match that signature
   * exactly, or getMethod fails and the error is only logged.
   */
  private static void openSetterClient(OpenSetterPacket packet) {
    invokeClient("net.pelrevel.dce.core.client.RemnantMsgSetterScreen", "open",
        new Class<?>[] {UUID.class, String.class, String.class,
            String.class, String.class, String.class, String.class,
            String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, List.class, List.class,
            Float.TYPE, String.class, String.class, Boolean.TYPE},
        packet.uuid, packet.message, packet.messageFile,
        packet.policyFile, packet.messageStylesJson, packet.messageAlignment,
        packet.appearanceType, packet.appearanceId, packet.admin,
        packet.canUseJson, packet.canUseTriggers, packet.messageFiles,
        packet.policyFiles, packet.appearanceScale,
        packet.appearanceBillboard, packet.appearanceItemTransform,
        packet.displaySettingsAvailable);
  }

  /**
   * Passes message, styles, alignment, GUI name and GUI JSON to the view screen in that order.
   */
  private static void openViewClient(OpenViewPacket packet) {
    invokeClient("net.pelrevel.dce.core.client.RemnantMsgViewScreen", "open",
        new Class<?>[] {String.class, String.class, String.class,
            String.class, String.class},
        packet.message, packet.messageStylesJson, packet.messageAlignment, packet.gui,
        packet.guiJson);
  }

  /**
   * Passes the decoded entries and the three paging values, then the filter, to the world list
   * screen.
   */
  private static void openWorldListClient(OpenWorldListPacket packet) {
    invokeClient("net.pelrevel.dce.core.client.RemnantMsgWorldListScreen", "open",
        new Class<?>[] {List.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class},
        packet.entries, packet.page, packet.pageSize, packet.total, packet.filter);
  }

  // Looks up the client screen class by name and calls its static method.
  private static void invokeClient(String className,
      String methodName,
      Class<?>[] parameterTypes,
      Object... args) {
    // The screen class is resolved by name only when a packet arrives, so this class holds no
    // compile-time reference to it. Invoking with a null target works because open is static.
    try {
      Class<?> type = Class.forName(className);
      Method method = type.getMethod(methodName, parameterTypes);
      method.invoke(null, args);
    } catch (ReflectiveOperationException | RuntimeException error) {
      // Any lookup or invocation failure is logged with the class, method and exception name and
      // then swallowed. This includes an exception thrown inside open, which arrives wrapped as
      // InvocationTargetException. The enqueued task therefore never throws.
      DochiGameEditorMod.log("Remnant client packet dispatch failed: " + className + "#" + methodName + " / " + error.getClass().getSimpleName() + ": " + error.getMessage());
    }
  }

  /**
   * Wire form of one world list row. The server builds rows from service entries. The other
   * factories build one from a loaded entity plus its dimension string, or from a saved record.
   */
  public record WorldEntry(UUID uuid, String dimension, int x, int y, int z,
      Direction face, String messageFile, String preview) {
    static WorldEntry from(RemnantMsgEntity entity, String dimension) {
      RemnantMsgDefinition definition = entity.definition();
      return new WorldEntry(
          entity.getUUID(),
          dimension,
          entity.getBlockX(),
          entity.getBlockY(),
          entity.getBlockZ(),
          entity.getAttachFace(),
          entity.getMessageFile(),
          previewText(definition.message()));
    }

    static WorldEntry from(RemnantMarkerRecord marker) {
      RemnantMsgDefinition definition =
          RemnantMarkerInteractionService.definition(marker);
      // The record's stored position is converted to block coordinates through RemnantMarkerRecord
      // helpers, and its dimension key is written as its resource location string.
      BlockPos pos = marker.markerPos();
      return new WorldEntry(
          marker.id(),
          marker.dimension().location().toString(),
          RemnantMarkerRecord.blockX(pos),
          RemnantMarkerRecord.blockY(pos),
          RemnantMarkerRecord.blockZ(pos),
          marker.face(),
          marker.messageFile(),
          previewText(definition.message()));
    }

    static WorldEntry from(RemnantMsgWorldListService.Entry entry) {
      return new WorldEntry(
          entry.id(), entry.dimension(), entry.x(), entry.y(),
          entry.z(), entry.face(), entry.messageFile(), entry.preview());
    }

    /**
     * Field order here must match decode exactly. face is written as an enum index, and null
     * messageFile or preview values go out as empty text.
     */
    static void encode(WorldEntry entry, FriendlyByteBuf buf) {
      buf.writeUUID(entry.uuid);
      buf.writeUtf(entry.dimension, MAX_SHORT_LENGTH);
      buf.writeInt(entry.x);
      buf.writeInt(entry.y);
      buf.writeInt(entry.z);
      buf.writeEnum(entry.face);
      buf.writeUtf(entry.messageFile == null ? "" : entry.messageFile, MAX_SHORT_LENGTH);
      buf.writeUtf(entry.preview == null ? "" : entry.preview, MAX_SHORT_LENGTH);
    }

    /**
     * Reads the fields in encode order, so a null messageFile or preview on the sending side
     * arrives as "".
     */
    static WorldEntry decode(FriendlyByteBuf buf) {
      return new WorldEntry(
          buf.readUUID(),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readInt(),
          buf.readInt(),
          buf.readInt(),
          buf.readEnum(Direction.class),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH));
    }
  }

  /**
   * Everything the setter screen needs: the marker's text and file links, the editor's permission
   * flags, the selectable message and policy files, and the appearance settings.
   */
  private record OpenSetterPacket(UUID uuid,
      String message,
      String messageStylesJson,
      String messageAlignment,
      String messageFile,
      String policyFile,
      String appearanceType,
      String appearanceId,
      boolean admin,
      boolean canUseJson,
      boolean canUseTriggers,
      List<String> messageFiles,
      List<String> policyFiles,
      float appearanceScale,
      String appearanceBillboard,
      String appearanceItemTransform,
      boolean displaySettingsAvailable) {
    /**
     * Null strings are written as empty text, except alignment, which falls back to "left". Style
     * JSON is clipped to its cap first, so it always fits the length limit passed to writeUtf.
     */
    static void encode(OpenSetterPacket packet, FriendlyByteBuf buf) {
      buf.writeUUID(packet.uuid);
      buf.writeUtf(packet.message == null ? "" : packet.message, MAX_MESSAGE_LENGTH);
      buf.writeUtf(clipString(packet.messageStylesJson, MAX_STYLE_JSON_LENGTH),
          MAX_STYLE_JSON_LENGTH);
      buf.writeUtf(packet.messageAlignment == null
          ? "left" : packet.messageAlignment, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.messageFile == null ? "" : packet.messageFile, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.policyFile == null ? "" : packet.policyFile, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.appearanceType == null
          ? "" : packet.appearanceType, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.appearanceId == null
          ? "" : packet.appearanceId, MAX_SHORT_LENGTH);
      buf.writeBoolean(packet.admin);
      buf.writeBoolean(packet.canUseJson);
      buf.writeBoolean(packet.canUseTriggers);
      writeList(buf, packet.messageFiles);
      writeList(buf, packet.policyFiles);
      buf.writeFloat(packet.appearanceScale);
      buf.writeUtf(packet.appearanceBillboard == null
          ? "" : packet.appearanceBillboard, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.appearanceItemTransform == null
          ? "" : packet.appearanceItemTransform, MAX_SHORT_LENGTH);
      buf.writeBoolean(packet.displaySettingsAvailable);
    }

    /**
     * Reads fields in exactly the order encode wrote them. Adding a field means changing both
     * methods at the same position.
     */
    static OpenSetterPacket decode(FriendlyByteBuf buf) {
      return new OpenSetterPacket(
          buf.readUUID(),
          buf.readUtf(MAX_MESSAGE_LENGTH),
          buf.readUtf(MAX_STYLE_JSON_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readBoolean(),
          buf.readBoolean(),
          buf.readBoolean(),
          readList(buf),
          readList(buf),
          buf.readFloat(),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readBoolean());
    }

    /**
     * Opening the screen is queued with enqueueWork instead of running where the packet was
     * received. The packet is marked handled straight away.
     */
    static void handle(OpenSetterPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> openSetterClient(packet));
      context.setPacketHandled(true);
    }
  }

  /**
   * Content for the read-only view screen: message, styles, alignment, and the GUI name with its
   * loaded JSON.
   */
  private record OpenViewPacket(String message,
      String messageStylesJson,
      String messageAlignment,
      String gui,
      String guiJson) {
    /**
     * Null message, GUI name and GUI JSON become empty text and a null alignment becomes "left".
     * GUI JSON is clipped to 32767 characters, matching the read limit in decode.
     */
    static void encode(OpenViewPacket packet, FriendlyByteBuf buf) {
      buf.writeUtf(packet.message == null ? "" : packet.message, MAX_MESSAGE_LENGTH);
      buf.writeUtf(clipString(packet.messageStylesJson, MAX_STYLE_JSON_LENGTH),
          MAX_STYLE_JSON_LENGTH);
      buf.writeUtf(packet.messageAlignment == null
          ? "left" : packet.messageAlignment, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.gui == null ? "" : packet.gui, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.guiJson == null
          ? "" : clipString(packet.guiJson, MAX_GUI_JSON_LENGTH),
          MAX_GUI_JSON_LENGTH);
    }

    static OpenViewPacket decode(FriendlyByteBuf buf) {
      return new OpenViewPacket(
          buf.readUtf(MAX_MESSAGE_LENGTH),
          buf.readUtf(MAX_STYLE_JSON_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_GUI_JSON_LENGTH));
    }

    static void handle(OpenViewPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> openViewClient(packet));
      context.setPacketHandled(true);
    }
  }

  /**
   * One page of world list rows plus the paging values the server used for it.
   */
  private record OpenWorldListPacket(List<WorldEntry> entries,
      int page,
      int pageSize,
      int total,
      String filter) {
    /**
     * Writes the entry count, each entry, then page, pageSize, total and filter.
     */
    static void encode(OpenWorldListPacket packet, FriendlyByteBuf buf) {
      buf.writeInt(packet.entries.size());
      for (WorldEntry entry : packet.entries) {
        WorldEntry.encode(entry, buf);
      }
      buf.writeInt(packet.page);
      buf.writeInt(packet.pageSize);
      buf.writeInt(packet.total);
      buf.writeUtf(packet.filter == null ? "" : packet.filter, MAX_SHORT_LENGTH);
    }

    static OpenWorldListPacket decode(FriendlyByteBuf buf) {
      // The count is clamped to 0..2048, so a negative count reads no entries. The paging values
      // after the entries are clamped as they are read: page and total to at least 0, and pageSize
      // to 1..100, so 500 arrives as 100.
      int size = Math.max(0, Math.min(2048, buf.readInt()));
      List<WorldEntry> entries = new ArrayList<>();
      for (int index = 0; index < size; ++index) {
        entries.add(WorldEntry.decode(buf));
      }
      return new OpenWorldListPacket(
          entries,
          Math.max(0, buf.readInt()),
          Math.max(1, Math.min(100, buf.readInt())),
          Math.max(0, buf.readInt()),
          buf.readUtf(MAX_SHORT_LENGTH));
    }

    static void handle(OpenWorldListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> openWorldListClient(packet));
      context.setPacketHandled(true);
    }
  }

  /**
   * Setter form contents sent by the client. The server rechecks permissions and cleans the text,
   * styles and alignment before using any of it.
   */
  private record SaveMarkerPacket(UUID uuid,
      String message,
      String messageStylesJson,
      String messageAlignment,
      String messageFile,
      String policyFile,
      String appearanceType,
      String appearanceId,
      float appearanceScale,
      String appearanceBillboard,
      String appearanceItemTransform) {
    /**
     * Same field layout as OpenSetterPacket, without the permission flags, the file lists and
     * displaySettingsAvailable.
     */
    static void encode(SaveMarkerPacket packet, FriendlyByteBuf buf) {
      buf.writeUUID(packet.uuid);
      buf.writeUtf(packet.message == null ? "" : packet.message, MAX_MESSAGE_LENGTH);
      buf.writeUtf(clipString(packet.messageStylesJson, MAX_STYLE_JSON_LENGTH),
          MAX_STYLE_JSON_LENGTH);
      buf.writeUtf(packet.messageAlignment == null
          ? "left" : packet.messageAlignment, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.messageFile == null ? "" : packet.messageFile, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.policyFile == null ? "" : packet.policyFile, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.appearanceType == null
          ? "" : packet.appearanceType, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.appearanceId == null
          ? "" : packet.appearanceId, MAX_SHORT_LENGTH);
      buf.writeFloat(packet.appearanceScale);
      buf.writeUtf(packet.appearanceBillboard == null
          ? "" : packet.appearanceBillboard, MAX_SHORT_LENGTH);
      buf.writeUtf(packet.appearanceItemTransform == null
          ? "" : packet.appearanceItemTransform, MAX_SHORT_LENGTH);
    }

    static SaveMarkerPacket decode(FriendlyByteBuf buf) {
      return new SaveMarkerPacket(buf.readUUID(),
          buf.readUtf(MAX_MESSAGE_LENGTH),
          buf.readUtf(MAX_STYLE_JSON_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readFloat(),
          buf.readUtf(MAX_SHORT_LENGTH),
          buf.readUtf(MAX_SHORT_LENGTH));
    }

    /**
     * Runs the save as queued work. Styles and alignment are cleaned first, then a loaded entity
     * is tried before a saved record with the same id.
     */
    static void handle(SaveMarkerPacket packet,
        Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayer player = context.getSender();
        // Styles are normalized here against the raw message length, and again below against the
        // possibly shortened message.
        JsonArray cleanStyles =
            cleanMessageStyles(packet.messageStylesJson,
                packet.message == null
                    ? 0
                    : packet.message.length());
        // An alignment name TextBoxAlignment does not recognize falls back to LEFT.
        TextBoxAlignment cleanAlignment =
            TextBoxAlignment.from(packet.messageAlignment,
                TextBoxAlignment.LEFT);
        // findMarker returns null when the player is null, so the lookup is done before the player
        // check without failing.
        RemnantMsgEntity marker = findMarker(player, packet.uuid);
        if (player == null) {
          return;
        }
        // Saved-record path. The raw message and file names go to RemnantMarkerInteractionService
        // together with the cleaned styles and alignment.
        if (marker == null) {
          MarkerLookup lookup = findMarkerRecord(player, packet.uuid);
          // Without edit rights a player saves only a marker they placed.
          if (lookup == null || !DochiGameEditorUtil.canEdit(player)
              && !player.getUUID().equals(lookup.record().owner())) {
            return;
          }
          RemnantMarkerInteractionService.saveFromSetter(player, lookup.level(), lookup.record(),
              packet.message, packet.messageFile,
              packet.policyFile, packet.appearanceType,
              packet.appearanceId, packet.appearanceScale,
              packet.appearanceBillboard,
              packet.appearanceItemTransform, cleanStyles,
              cleanAlignment);
          return;
        }
        // Entity path. Editors load the policy file they sent, and everyone else gets
        // default_policy.json.
        boolean admin = DochiGameEditorUtil.canEdit(player);
        RemnantMsgPolicy policy =
            RemnantMsgStorage.loadPolicy(admin ? packet.policyFile : "default_policy.json");
        // A player without edit rights also needs the default policy to allow general use. Their
        // profile name must equal the owner name stored on the entity.
        if (!admin && (!policy.generalUseAllowed()
            || !player.getGameProfile().getName().equals(marker.getOwnerName()))) {
          return;
        }
        // Only an editor whose chosen policy allows JSON keeps a message file. Everyone else saves
        // with an empty file name, so no file is written.
        String messageFile = admin && policy.adminCanUseJson()
            ? packet.messageFile : "";
        // Cut to the policy's maxMessageLength after it is clamped to 64..8192.
        String cleanMessage = cleanMessage(packet.message, policy.maxMessageLength());
        // A non-blank file name means the text is also written to that file. updateMessageText
        // returns the file name to store, which replaces the one the client sent.
        if (!messageFile.isBlank()) {
          try {
            messageFile = RemnantMsgStorage.updateMessageText(
                messageFile, cleanMessage,
                RichTextStyleSupport.normalize(
                    cleanStyles, cleanMessage.length()),
                cleanAlignment);
          } catch (IOException error) {
            // The player is told, and the handler returns before any entity setter runs, so a
            // failed write leaves the marker unchanged.
            player.displayClientMessage(DochiGameEditorText.literal("[system] remnant message file save failed."), false);
            return;
          }
        }
        // The stored policy file matches the one loaded above: the requested name for editors,
        // default_policy.json otherwise.
        marker.setMessageFile(messageFile);
        marker.setPolicyFile(admin ? packet.policyFile : "default_policy.json");
        marker.setMessage(cleanMessage);
        marker.setMessageStyles(
            RichTextStyleSupport.normalize(
                cleanStyles, cleanMessage.length()));
        marker.setMessageAlignment(cleanAlignment);
        player.displayClientMessage(DochiGameEditorText.literal("[system] remnant message saved."), false);
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Page request from the world list screen. decode reads the values without clamping them.
   */
  private record RequestWorldListPacket(int page, int pageSize, String filter) {
    static void encode(RequestWorldListPacket packet, FriendlyByteBuf buf) {
      buf.writeInt(packet.page);
      buf.writeInt(packet.pageSize);
      buf.writeUtf(packet.filter == null ? "" : packet.filter, MAX_SHORT_LENGTH);
    }

    static RequestWorldListPacket decode(FriendlyByteBuf buf) {
      return new RequestWorldListPacket(buf.readInt(), buf.readInt(), buf.readUtf(MAX_SHORT_LENGTH));
    }

    static void handle(RequestWorldListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayer player = context.getSender();
        // The budget charge is the page size clamped to 1..100, so asking for 500 rows costs 100
        // and asking for 0 costs 1. When tryAcquire refuses, the request is dropped and the client
        // gets no reply.
        long requested = Math.max(1, Math.min(100, packet.pageSize));
        if (player != null && WORLD_LIST_BUDGET.tryAcquire(player.getUUID(), requested)) {
          // The unclamped values go on to openWorldList, which repeats the canEdit check before
          // querying.
          openWorldList(player, packet.page, packet.pageSize, packet.filter);
        }
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Asks the server to reopen the setter for a marker chosen in the world list.
   */
  private record RequestMarkerEditPacket(UUID uuid) {
    static void encode(RequestMarkerEditPacket packet, FriendlyByteBuf buf) {
      buf.writeUUID(packet.uuid);
    }

    static RequestMarkerEditPacket decode(FriendlyByteBuf buf) {
      return new RequestMarkerEditPacket(buf.readUUID());
    }

    static void handle(RequestMarkerEditPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayer player = context.getSender();
        // Editors only. A loaded entity takes precedence over a saved record with the same id, and
        // an unknown id does nothing.
        if (player == null || !DochiGameEditorUtil.canEdit(player)) {
          return;
        }
        RemnantMsgEntity marker = findMarker(player, packet.uuid);
        if (marker != null) {
          openSetter(player, marker);
        } else {
          MarkerLookup lookup = findMarkerRecord(player, packet.uuid);
          if (lookup != null) {
            openSetter(player, lookup.record());
          }
        }
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Delete request from the world list screen, identified by marker UUID only.
   */
  private record DeleteMarkerPacket(UUID uuid) {
    static void encode(DeleteMarkerPacket packet, FriendlyByteBuf buf) {
      buf.writeUUID(packet.uuid);
    }

    static DeleteMarkerPacket decode(FriendlyByteBuf buf) {
      return new DeleteMarkerPacket(buf.readUUID());
    }

    static void handle(DeleteMarkerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayer player = context.getSender();
        // Editors only. A loaded entity is discarded; otherwise the saved record is removed
        // through RemnantMarkerRemovalService with the flag set to true.
        if (player == null || !DochiGameEditorUtil.canEdit(player)) {
          return;
        }
        RemnantMsgEntity marker = findMarker(player, packet.uuid);
        if (marker != null) {
          marker.discard();
        } else {
          MarkerLookup lookup = findMarkerRecord(player, packet.uuid);
          if (lookup != null) {
            RemnantMarkerRemovalService.remove(
                lookup.level(), lookup.record().id(), true);
          }
        }
        // The list is sent again from page 0 with no filter, even when no marker matched the id.
        openWorldList(player);
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Teleport request from the world list screen, identified by marker UUID only.
   */
  private record TeleportMarkerPacket(UUID uuid) {
    static void encode(TeleportMarkerPacket packet, FriendlyByteBuf buf) {
      buf.writeUUID(packet.uuid);
    }

    static TeleportMarkerPacket decode(FriendlyByteBuf buf) {
      return new TeleportMarkerPacket(buf.readUUID());
    }

    static void handle(TeleportMarkerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayer player = context.getSender();
        if (player == null || !DochiGameEditorUtil.canEdit(player)) {
          return;
        }
        RemnantMsgEntity marker = findMarker(player, packet.uuid);
        // The pattern match also gives the entity's ServerLevel, so the player can be moved into
        // another dimension. Entity coordinates are used as they are, raised by 0.6.
        if (marker != null && marker.level() instanceof ServerLevel level) {
          player.teleportTo(
              level,
              marker.getX(),
              marker.getY() + 0.6D,
              marker.getZ(),
              player.getYRot(),
              player.getXRot());
          return;
        }
        MarkerLookup lookup = findMarkerRecord(player, packet.uuid);
        if (lookup != null) {
          // A saved record gives a block position. It is centred with +0.5 on x and z and raised
          // by 0.8, so block (10, 64, -3) becomes (10.5, 64.8, -2.5). The player keeps their
          // current yaw and pitch.
          BlockPos pos = lookup.record().markerPos();
          player.teleportTo(lookup.level(),
              RemnantMarkerRecord.blockX(pos) + 0.5D,
              RemnantMarkerRecord.blockY(pos) + 0.8D,
              RemnantMarkerRecord.blockZ(pos) + 0.5D,
              player.getYRot(),
              player.getXRot());
        }
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Writes at most 2048 items. For example, 3000 file names send a count of 2048 followed by the
   * first 2048 names. A null list is sent as empty, and a null item as empty text.
   */
  private static void writeList(FriendlyByteBuf buf, List<String> values) {
    List<String> safe = values == null ? List.of() : values;
    buf.writeInt(Math.min(2048, safe.size()));
    for (int index = 0; index < safe.size() && index < 2048; ++index) {
      buf.writeUtf(safe.get(index) == null ? "" : safe.get(index), MAX_SHORT_LENGTH);
    }
  }

  private static List<String> readList(FriendlyByteBuf buf) {
    // Clamps the count the same way writeList does, so a negative count yields an empty list.
    int size = Math.max(0, Math.min(2048, buf.readInt()));
    List<String> values = new ArrayList<>();
    for (int index = 0; index < size; ++index) {
      values.add(buf.readUtf(MAX_SHORT_LENGTH));
    }
    return values;
  }

  /**
   * Keeps the level a record was found in next to the record, so removal, teleport and saving act
   * in that level.
   */
  private record MarkerLookup(ServerLevel level, RemnantMarkerRecord record) {
  }
}
