/*
 * Connects the bank feature to the editor and to the network. register installs, once only, two
 * editor actions, a binding-state query and two channel messages. Clients send a Request holding
 * an operation name and a JSON string; the server parses it on the queued work and passes it to
 * BankService.handle. Replies go back as a single JSON string, which the client hands by
 * reflection to BankScreen.receive. Errors are reduced to a fixed set of keys before being sent.
 */
package net.pelrevel.dce.core.bank;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Optional;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.api.ApplyBindingState;
import net.pelrevel.dce.core.api.ApplyBindingStateRegistry;
import net.pelrevel.dce.core.api.EditorActionRegistry;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class BankNetwork {
    private static final String PROTOCOL = "1";
    private static final int MAX_REQUEST = 32768;
    private static final int MAX_RESPONSE = 1048576;
    /**
     * Both the client and server version checks accept only "1", so a peer on any other protocol
     * string is refused.
     */
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            class_2960.method_60655("cobble_npc_core", "bank"), () -> PROTOCOL,
            version -> PROTOCOL.equals(version), version -> PROTOCOL.equals(version));
    private static boolean registered;

    private BankNetwork() {
    }

    /**
     * The registered flag together with the method lock makes repeat calls no-ops, so messages and
     * actions are never registered twice.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // Reads "path" from the action payload. If the payload is not a JSON object or lacks
        // "path", Gson throws a RuntimeException.
        EditorActionRegistry.register("bank", "apply_npc_binding", c -> BankService.bind(c.player(),
                c.entityId(), JsonParser.parseString(c.payloadJson()).getAsJsonObject().get("path").getAsString()));
        // Removing a binding stores an empty path, which the binding-state query below reports as
        // not bound.
        EditorActionRegistry.register("bank", "remove_npc_binding", c -> BankService.bind(c.player(),
                c.entityId(), ""));
        ApplyBindingStateRegistry.register("dochi_rpg_maker:bank", (p, id) -> {
            var n = BankPlatform.npc(p, id);
            String path = BankService.binding(n);
            return List.of(new ApplyBindingState("bank", "bank", !path.isBlank(), "bank", path, path));
        });
        // Message 0 travels only from client to server and message 1 only from server to client.
        CHANNEL.registerMessage(0, Request.class, Request::encode, Request::decode,
                Request::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Reply.class, Reply::encode, Reply::decode,
                Reply::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    }

    public static void request(String op, JsonObject body) {
        CHANNEL.sendToServer(new Request(op, body.toString()));
    }

    public static void send(class_3222 player, String json) {
        // The limit counts UTF-16 characters, not encoded bytes, and is checked before sending.
        if (json.length() > MAX_RESPONSE) throw new IllegalArgumentException("limit");
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new Reply(json));
    }

    public static void error(class_3222 player, String key) {
        JsonObject out = new JsonObject();
        java.util.Set<String> known = java.util.Set.of("invalid", "permission", "disabled", "session",
                "quote", "changed", "currency", "amount", "relation", "limit", "funds", "capacity",
                "locked", "clock", "busy");
        // For example, "funds" is sent as {"error":"funds"}, while null or an unlisted key such as
        // "oops" becomes {"error":"invalid"}.
        out.addProperty("error", known.contains(key == null ? "" : key) ? key : "invalid");
        send(player, out.toString());
    }

    private record Request(String op, String json) {
        static void encode(Request p, class_2540 b) {
            // The operation name is capped at 32 characters and the JSON body at MAX_REQUEST.
            b.method_10788(p.op, 32);
            b.method_10788(p.json, MAX_REQUEST);
        }

        static Request decode(class_2540 b) {
            return new Request(b.method_10800(32), b.method_10800(MAX_REQUEST));
        }

        static void handle(Request p, java.util.function.Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // Parsing and handling run on the queued work. Any RuntimeException, including
            // malformed JSON, produces an "invalid" reply, which is skipped when there is no
            // sender.
            c.enqueueWork(() -> {
                try {
                    BankService.handle(c.getSender(), p.op,
                            JsonParser.parseString(p.json).getAsJsonObject());
                } catch (RuntimeException bad) {
                    if (c.getSender() != null) error(c.getSender(), "invalid");
                }
            });
            // The packet is marked handled right away, before the queued work runs.
            c.setPacketHandled(true);
        }
    }

    private record Reply(String json) {
        static void encode(Reply p, class_2540 b) {
            b.method_10788(p.json, MAX_RESPONSE);
        }

        static Reply decode(class_2540 b) {
            return new Reply(b.method_10800(MAX_RESPONSE));
        }

        static void handle(Reply p, java.util.function.Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            c.enqueueWork(() -> {
                try {
                    // Loading BankScreen by name means this class has no compile-time reference to
                    // it. Lookup or invocation failures are logged and not rethrown.
                    Class.forName("net.pelrevel.dce.core.client.BankScreen")
                            .getMethod("receive", String.class).invoke(null, p.json);
                } catch (ReflectiveOperationException | RuntimeException bad) {
                    DochiGameEditorMod.log("Bank client response failed: " + bad);
                }
            });
            c.setPacketHandled(true);
        }
    }
}
