/*
 * Carries bank traffic as JSON strings over one versioned channel. register, run once, wires three
 * things: editor actions that bind or unbind an NPC's bank path through BankService, a
 * binding-state query, and two messages, Request from client to server and Reply back. The server
 * parses each request and passes it to BankService.handle on the work queue, answering any runtime
 * failure with an invalid error. Replies reach BankScreen.receive through reflection.
 */
package net.pelrevel.dce.core.bank;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.api.ApplyBindingState;
import net.pelrevel.dce.core.api.ApplyBindingStateRegistry;
import net.pelrevel.dce.core.api.EditorActionRegistry;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Versioned, size-bounded Fabric network codec for bank protocol JSON. */
public final class BankNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Limits on the JSON string lengths that Request and Reply write and read.
     */
    private static final int MAX_REQUEST = 32_768, MAX_RESPONSE = 1_048_576;
    /**
     * Both sides must report the same PROTOCOL string to connect.
     */
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "bank"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    private static boolean registered;
    private BankNetwork() {}

    public static synchronized void register() {
        // The flag is read and set under the class lock, so a repeat call cannot register handlers
        // twice.
        if (registered) return;
        registered = true;
        // The payload must be a JSON object with a string path; removal binds the empty path.
        EditorActionRegistry.register("bank", "apply_npc_binding", c -> BankService.bind(c.player(), c.entityId(),
                JsonParser.parseString(c.payloadJson()).getAsJsonObject().get("path").getAsString()));
        EditorActionRegistry.register("bank", "remove_npc_binding", c -> BankService.bind(c.player(), c.entityId(), ""));
        ApplyBindingStateRegistry.register("dochi_rpg_maker:bank", (p, id) -> {
            LivingEntity n = BankPlatform.npc(p, id); String path = BankService.binding(n);
            // The binding counts as present when the NPC's path is not blank.
            return List.of(new ApplyBindingState("bank", "bank", !path.isBlank(), "bank", path, path));
        });
        CHANNEL.registerMessage(0, Request.class, Request::encode, Request::decode, Request::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Reply.class, Reply::encode, Reply::decode, Reply::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    }

    public static void request(String op, JsonObject body) { CHANNEL.sendToServer(new Request(op, body.toString())); }
    public static void send(ServerPlayer player, String json) {
        // Checked before sending, against the same bound Reply encodes and decodes with.
        if (json.length() > MAX_RESPONSE) throw new IllegalArgumentException("limit");
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new Reply(json));
    }
    public static void error(ServerPlayer player, String key) {
        JsonObject out = new JsonObject();
        // Unknown or null keys are reported as invalid, so only these names reach the client.
        Set<String> known = Set.of("invalid", "permission", "disabled", "session", "quote", "changed", "currency", "amount",
                "relation", "limit", "funds", "capacity", "locked", "clock", "busy");
        out.addProperty("error", known.contains(key == null ? "" : key) ? key : "invalid");
        send(player, out.toString());
    }

    private record Request(String op, String json) {
        /**
         * Op names are limited to 32 characters.
         */
        static void encode(Request p, FriendlyByteBuf b) { b.writeUtf(p.op, 32); b.writeUtf(p.json, MAX_REQUEST); }
        static Request decode(FriendlyByteBuf b) { return new Request(b.readUtf(32), b.readUtf(MAX_REQUEST)); }
        static void handle(Request p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // The work is queued, and the packet is marked handled before it runs.
            c.enqueueWork(() -> {
                try {
                    BankService.handle(c.getSender(), p.op, JsonParser.parseString(p.json).getAsJsonObject());
                } catch (RuntimeException bad) {
                    // With no sender there is no one to answer, so the failure is dropped.
                    if (c.getSender() != null) error(c.getSender(), "invalid");
                }
            });
            c.setPacketHandled(true);
        }
    }
    private record Reply(String json) {
        static void encode(Reply p, FriendlyByteBuf b) { b.writeUtf(p.json, MAX_RESPONSE); }
        static Reply decode(FriendlyByteBuf b) { return new Reply(b.readUtf(MAX_RESPONSE)); }
        static void handle(Reply p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // The screen is looked up by name, so server code need not link it; any failure is
            // only logged.
            c.enqueueWork(() -> { try { Class.forName("net.pelrevel.dce.core.client.BankScreen").getMethod("receive", String.class)
                    .invoke(null, p.json); } catch (ReflectiveOperationException | RuntimeException bad) {
                        DochiGameEditorMod.log("Bank client response failed: " + bad);
                    } });
            c.setPacketHandled(true);
        }
    }
}
