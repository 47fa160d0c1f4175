/*
 * Tracks, on the client, the bike the local player rides while it carries a mounted phone, toggles
 * a speed readout on that bike with a key, and decides when a right-click on a stopped bike takes
 * the docked phone instead of reaching vanilla use handling. tick runs each client tick, resets
 * state when the ridden bike changes and drains queued key clicks. readout returns text only for
 * that same bike while the toggle is on. useDock sets dockUseVehicle while Use is held and tick
 * clears it on release, so one press is swallowed until the button is let go.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.item.ItemStack;

public final class MountedPhoneClient {
    static final KeyMapping SPEED_KEY = new KeyMapping(
            "key.cobble_npc.mounted_camera",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.dochi_cobblemon_editor");
    /**
     * Bike currently ridden whose phone slot is filled, or null; readout compares against it.
     */
    private static CobblebikeEntity bike;
    /**
     * Bike whose current Use press is being consumed; cleared on release here in tick, or by
     * useDock when its checks fail.
     */
    private static CobblebikeEntity dockUseVehicle;
    private static boolean speedometer;

    private MountedPhoneClient() {
    }

    static void tick(Minecraft game) {
        // Releasing Use ends the swallowing of that press.
        if (!game.options.keyUse.isDown()) {
            dockUseVehicle = null;
        }
        // Null when not riding a bike or when the bike's phone slot is empty, so moving to a bike
        // without a phone also resets the toggle.
        CobblebikeEntity ridden = game.player != null && game.player.getVehicle() instanceof CobblebikeEntity vehicle
                && !vehicle.mountedPhone().isEmpty()
                ? vehicle
                : null;
        if (bike != ridden) {
            // reset runs before the assignment because it nulls bike.
            reset();
            bike = ridden;
        }
        boolean pressed = false;
        while (SPEED_KEY.consumeClick()) pressed = true;
        // Toggles only while the dock is not moving, no screen is open and no region selection is
        // running; the server is told the new lid state.
        if (pressed && bike != null && bike.phoneDockMotion() == 0 && game.screen == null
                && !WorldRegionSelection.active()) {
            speedometer = !speedometer;
            PhoneClient.request("mounted_phone_lid", bike.getUUID().toString(),
                    "", speedometer ? "open" : "close");
            PhoneClient.playSound(speedometer ? "lid" : "close");
        }
    }

    /** Returns whether vanilla's right-click intent must stop reaching the seated player. */
    public static boolean useDock(Minecraft game) {
        LocalPlayer player = game.player;
        // Any failed precondition clears the remembered press and lets vanilla handle the click;
        // world bikes never use the dock.
        if (game.screen != null || player == null || !player.isAlive()
                || !(player.getVehicle() instanceof CobblebikeEntity vehicle)
                || vehicle.isWorldBike()) {
            dockUseVehicle = null;
            return false;
        }
        // Keeps blocking the same held press after a take, so it never falls through to vanilla
        // use.
        if (dockUseVehicle == vehicle && game.options.keyUse.isDown()) return true;
        if (!vehicle.stoppedForPhone()) return false;

        ItemStack mainHand = player.getMainHandItem();
        // While the dock is moving, clicks with an empty hand or a phone are blocked; other items
        // pass through.
        if (vehicle.phoneDockMotion() != 0) return mainHand.isEmpty() || PhoneItems.isPhone(mainHand);

        if (!vehicle.mountedPhone().isEmpty() && mainHand.isEmpty()) {
            ClientPacketListener connection = game.getConnection();
            if (connection == null) return false;
            // Remember the vehicle while Use stays held so the same press is consumed until release.
            dockUseVehicle = game.options.keyUse.isDown() ? vehicle : null;
            // The selected hotbar slot is resent ahead of the take request on the same connection.
            connection.send(new ServerboundSetCarriedItemPacket(player.getInventory().selected));
            PhoneClient.request("take_mounted_phone", vehicle.getUUID().toString(), "", "");
            return true;
        }
        // Docking case: empty slot and a phone in the main hand, or in the off hand with the main
        // hand empty; the press is remembered but false still lets the click reach vanilla.
        if (vehicle.mountedPhone().isEmpty()
                && (PhoneItems.isPhone(mainHand)
                || (mainHand.isEmpty() && PhoneItems.isPhone(player.getOffhandItem())))) {
            dockUseVehicle = game.options.keyUse.isDown() ? vehicle : null;
        }
        return false;
    }

    static String readout(CobblebikeEntity vehicle) {
        if (vehicle != bike || !speedometer) return null;
        // Speed is scaled by 72 and rounded, e.g. 0.5 gives "36 km/h".
        return Math.round(vehicle.clientRideSpeed() * 72f) + " km/h";
    }

    /**
     * Leaves dockUseVehicle alone; only tick and useDock clear it.
     */
    static void reset() {
        bike = null;
        speedometer = false;
    }
}
