/*
 * Defines the phone's two network payloads and hooks them into the platform. `Request` travels
 * from client to server and `State` carries a JSON string from server to client. Each incoming
 * request first passes a per-player budget and is then run by `PhoneService.handle` on the server
 * thread. On disconnect, the player's budget entry and the per-player state held by
 * `PhoneExploration` and `PhoneService` are cleared.
 */
package net.pelrevel.cobblenpc.phone;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PhoneNetworking {
  private static final ServerRequestBudget BUDGET =
      new ServerRequestBudget(5_000_000_000L, 24, 24L, 256);

  public static void register() {
    PayloadTypeRegistry.playC2S().register(Request.ID, Request.CODEC);
    PayloadTypeRegistry.playS2C().register(State.ID, State.CODEC);
    ServerPlayNetworking.registerGlobalReceiver(
        Request.ID,
        (request, context) -> {
          // The budget is checked before any work is scheduled; a request it refuses is dropped
          // without any reply to the client.
          if (!BUDGET.tryAcquire(context.player().getUUID(), 1L)) return;
          // `server().execute` moves handling off the network thread, so `PhoneService.handle`
          // runs on the server thread.
          context.server().execute(() -> PhoneService.handle(context.player(), request));
        });
    ServerPlayConnectionEvents.DISCONNECT.register(
        (handler, server) -> {
          UUID player = handler.player.getUUID();
          BUDGET.clear(player);
          PhoneExploration.disconnect(player);
          PhoneService.disconnect(handler.player);
        });
  }

  public static void send(ServerPlayer player, String json) {
    // The JSON is dropped silently when it is longer than the `State` codec's 262,144-character
    // cap, because `writeUtf` would otherwise throw while encoding.
    if (json.length() <= 262_144) ServerPlayNetworking.send(player, new State(json));
  }

  public record Request(String action, String contact, String token, String value)
      implements CustomPacketPayload {
    private static final int MAX_ACTION = 24;
    private static final int MAX_CONTACT = 64;
    private static final int MAX_TOKEN = 64;
    private static final int MAX_VALUE = 16_384;

    /**
     * Reports whether every field is within the limits the codec writes with. When it is false,
     * `encode` would throw for this record.
     */
    public boolean fitsCodec() {
      return action.length() <= MAX_ACTION && contact.length() <= MAX_CONTACT
          && token.length() <= MAX_TOKEN && value.length() <= MAX_VALUE;
    }

    public static final CustomPacketPayload.Type<Request> ID =
        new CustomPacketPayload.Type<>(CobbleNpcMod.id("phone_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
        new StreamCodec<>() {
          @Override
          public Request decode(RegistryFriendlyByteBuf b) {
            // `readUtf` with a maximum rejects longer strings from the client, so every decoded
            // `Request` already satisfies `fitsCodec`. The read order must match the write order
            // in `encode`.
            return new Request(
                b.readUtf(MAX_ACTION), b.readUtf(MAX_CONTACT),
                b.readUtf(MAX_TOKEN), b.readUtf(MAX_VALUE));
          }

          @Override
          public void encode(RegistryFriendlyByteBuf b, Request p) {
            b.writeUtf(p.action, MAX_ACTION);
            b.writeUtf(p.contact, MAX_CONTACT);
            b.writeUtf(p.token, MAX_TOKEN);
            b.writeUtf(p.value, MAX_VALUE);
          }
        };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return ID;
    }
  }

  /**
   * Carries one JSON document to the client, with the same 262,144-character limit that `send`
   * checks.
   */
  public record State(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<State> ID =
        new CustomPacketPayload.Type<>(CobbleNpcMod.id("phone_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = new StreamCodec<>() {
      @Override
      public State decode(RegistryFriendlyByteBuf b) {
        return new State(b.readUtf(262_144));
      }

      @Override
      public void encode(RegistryFriendlyByteBuf b, State p) {
        b.writeUtf(p.json, 262_144);
      }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return ID;
    }
  }

  private PhoneNetworking() {}
}
