/*
 * Clients send a Request with a request ID plus the species, form and aspects from the editor. The
 * receiver checks a per-player budget and then, on the server thread, replies with a Response that
 * echoes that ID. Players without edit permission get an empty move list, the same reply an
 * unknown species gets. resolveMoves finds the species, lets CobblePokemonFactory turn the raw
 * form and aspects into a form ID, and returns that form's moves in PokemonMoveCatalog order,
 * capped at MAX_MOVES, which the Response decoder also enforces.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Editor-only request path for the full learnset represented by one exact form. */
public final class PokemonLearnsetNetworking {
    // Upper bound on moves sent in one response.
    private static final int MAX_MOVES = 4_096;
    /**
     * Per-player allowance; requests beyond it are dropped with no reply, and a player's entry is
     * cleared on disconnect.
     */
    private static final ServerRequestBudget REQUESTS = new ServerRequestBudget(
            5_000_000_000L, 16, 16L, 256);

    private PokemonLearnsetNetworking() {}

    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(Request.ID, Request.CODEC);
        PayloadTypeRegistry.playS2C().register(Response.ID, Response.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Request.ID, (request, context) -> {
            if (!REQUESTS.tryAcquire(context.player().getUUID(), 1L)) return;
            context.server().execute(() -> ServerPlayNetworking.send(context.player(), new Response(
                    request.requestId(),
                    CobbleNpcPermissions.canEdit(context.player())
                            ? resolveMoves(request.species(), request.form(), request.aspects())
                            : List.of())));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> REQUESTS.clear(handler.player.getUUID()));
    }

    /**
     * A species ID that does not parse gives an empty list. Lookup is by full identifier and then
     * by the path as a name, so an unprefixed ID, parsed into the default minecraft namespace,
     * misses the first lookup and is found by its path. The slot exists only to feed
     * resolvedFormId. When no form's showdown ID matches the resolved one, the standard form's
     * moves are used.
     */
    public static List<String> resolveMoves(String speciesId, String formId, String aspects) {
        ResourceLocation id = ResourceLocation.tryParse(speciesId);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species == null && id != null) species = PokemonSpecies.getByName(id.getPath());
        if (species == null) return List.of();
        CobbleTrainerData.PokemonSlot slot = new CobbleTrainerData.PokemonSlot(
                speciesId, formId, aspects, false, 5, "", "", List.of(),
                "cobblemon:poke_ball", "");
        String resolved = CobblePokemonFactory.resolvedFormId(slot);
        FormData form = species.getStandardForm();
        for (FormData candidate : species.getForms())
            if (candidate.formOnlyShowdownId().equals(resolved)) { form = candidate; break; }
        return PokemonMoveCatalog.preferred(form.getMoves()).stream().limit(MAX_MOVES).toList();
    }

    /** form is raw editor state; the server resolves it through CobblePokemonFactory. */
    public record Request(int requestId, String species, String form, String aspects) implements CustomPacketPayload {
        public static final Type<Request> ID = new Type<>(CobbleNpcMod.id("request_pokemon_learnset"));
        /**
         * Decode order and limits (species 256, form 96, aspects 512 characters) must match
         * encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override public Request decode(RegistryFriendlyByteBuf b) {
                return new Request(b.readVarInt(), b.readUtf(256), b.readUtf(96), b.readUtf(512));
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Request p) {
                b.writeVarInt(p.requestId());
                b.writeUtf(p.species(), 256);
                b.writeUtf(p.form(), 96);
                b.writeUtf(p.aspects(), 512);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record Response(int requestId, List<String> moves) implements CustomPacketPayload {
        /**
         * Copies the list so the payload cannot change after it is built; List.copyOf rejects null
         * moves.
         */
        public Response { moves = List.copyOf(moves); }
        public static final Type<Response> ID = new Type<>(CobbleNpcMod.id("pokemon_learnset"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = new StreamCodec<>() {
            @Override public Response decode(RegistryFriendlyByteBuf b) {
                // The count is checked before it sizes the list, so a negative or oversized count
                // from the wire fails instead of allocating. Each name is read with a
                // 128-character limit, matching encode.
                int id = b.readVarInt(); int count = b.readVarInt();
                if (count < 0 || count > MAX_MOVES) throw new IllegalArgumentException("Invalid learnset size");
                List<String> moves = new ArrayList<>(count);
                for (int i = 0; i < count; i++) moves.add(b.readUtf(128));
                return new Response(id, moves);
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Response p) {
                b.writeVarInt(p.requestId()); b.writeVarInt(p.moves().size());
                for (String move : p.moves()) b.writeUtf(move, 128);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
