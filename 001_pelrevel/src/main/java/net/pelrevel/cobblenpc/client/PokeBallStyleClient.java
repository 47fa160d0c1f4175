/*
 * Keeps the client's copy of the Poké Ball style library and sends style edits to the server.
 * register must run first: it adds the editor opener, the reset to an empty library on disconnect,
 * and the receiver that replaces the library with each Sync snapshot. style and inventoryTexture
 * read that shared snapshot. The request overloads send numbered Edit packets, and a returned 0
 * means nothing was sent.
 */
package net.pelrevel.cobblenpc.client;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.PokeBallDesigns;
import net.pelrevel.cobblenpc.PokeBallStyleNetwork;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class PokeBallStyleClient {
    /**
     * Replaced only inside client().execute, so the swap happens on the client thread. A snapshot
     * that fails to parse leaves the previous value in place.
     */
    private static PokeBallDesigns current = PokeBallDesigns.EMPTY;
    /**
     * Pre-incremented before each send, so the first request is 1 and never equals the 0 that
     * signals "not sent".
     */
    private static long lastRequest;

    private PokeBallStyleClient() {
    }

    static void register() {
        DochiClientEditorRegistry.register("cobble_npc:pokeball_designs",
                (entity, document) ->
                        Minecraft.getInstance().setScreen(new PokeBallEditorScreen()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                current = PokeBallDesigns.EMPTY);
        ClientPlayNetworking.registerGlobalReceiver(
                PokeBallStyleNetwork.Sync.ID,
                (packet, context) -> context.client().execute(() -> {
                    try {
                        // The library is parsed before the open editor screen is told. If parsing
                        // throws, the screen never sees the packet.
                        current = PokeBallDesigns.read(packet.library());
                        if (context.client().screen
                                instanceof PokeBallEditorScreen screen)
                            screen.accept(packet);
                    } catch (RuntimeException invalid) {
                        CobbleNpcMod.LOGGER.warn(
                                "Rejected invalid Pok\u00e9 Ball style snapshot",
                                invalid);
                    }
                }));
    }

    /**
     * Returns ORIGINAL for any ball the current snapshot has no registration for, so callers
     * always get a style back.
     */
    public static PokeBallDesigns.Style style(String ball) {
        return current.registrations().containsKey(ball)
                ? current.style(ball)
                : PokeBallDesigns.ORIGINAL;
    }

    /**
     * Tries the custom icon first, then the preset icon, and uses each one only if the resource
     * manager can find it. Returns null when neither exists, so callers must handle a missing
     * texture.
     */
    public static ResourceLocation inventoryTexture(PokeBallDesigns.Style style) {
        ResourceManager resources =
                Minecraft.getInstance().getResourceManager();
        if (!style.iconTexture().isEmpty()) {
            ResourceLocation custom =
                    ResourceLocation.parse(style.iconTexture());
            if (resources.getResource(custom).isPresent()) return custom;
        }
        String fallback = style.presetIconTexture();
        if (fallback.isEmpty()) return null;
        ResourceLocation preset = ResourceLocation.parse(fallback);
        return resources.getResource(preset).isPresent() ? preset : null;
    }

    static long request(String target, String expected, String style) {
        // Returns 0 without touching the counter when the server cannot receive Edit packets.
        if (!ClientPlayNetworking.canSend(PokeBallStyleNetwork.Edit.ID)) return 0;
        long request = ++lastRequest;
        ClientPlayNetworking.send(new PokeBallStyleNetwork.Edit(request,
                target, expected, style));
        return request;
    }

    /**
     * A null expected or new style is sent as an empty string in place of its JSON.
     */
    static long request(String ball, PokeBallDesigns.Style expected,
                        PokeBallDesigns.Style style) {
        return request(ball, expected == null ? "" : expected.toJson(),
                style == null ? "" : style.toJson());
    }
}
