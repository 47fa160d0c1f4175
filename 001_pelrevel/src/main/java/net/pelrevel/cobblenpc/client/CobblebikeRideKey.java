/*
 * Registers a mount key, V by default, and on each client tick sends one mount request to the
 * server when the key was pressed. The request goes out only if a player exists, is not riding, no
 * screen is open, no world region selection is active and the server accepts the payload.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.pelrevel.cobblenpc.bike.CobblebikeMountPayload;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

final class CobblebikeRideKey {
    private static final KeyMapping MOUNT = new KeyMapping("key.cobble_npc.cobblebike_mount",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.dochi_cobblemon_editor");

    static void register(IEventBus bus) {
        bus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(MOUNT));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            // Drains every queued click so several presses within one tick still send only one
            // packet.
            boolean pressed = false;
            while (MOUNT.consumeClick()) pressed = true;
            var client = Minecraft.getInstance();
            if (pressed && client.player != null && !client.player.isPassenger() && client.screen == null
                    && !WorldRegionSelection.active() && ClientPlayNetworking.canSend(CobblebikeMountPayload.ID))
                ClientPlayNetworking.send(CobblebikeMountPayload.INSTANCE);
        });
    }

    private CobblebikeRideKey() {
    }
}
