/*
 * Runs a configured command as the player, with permission level 4 and output suppressed, after
 * filling in placeholders. A receipt is kept per player, battle claim and action. A command that
 * completes after dispatch returns is picked up by a later call with the same key, and its
 * completion also queues the NPC's pending after-actions. Receipts are dropped for a player when
 * they disconnect, and all receipts are dropped when the server stops. register adds these
 * listeners once.
 */
package net.pelrevel.cobblenpc;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ContextChain;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

final class TrainerCommandActions {
    private static final Map<Key, Receipt> RECEIPTS = new HashMap<>();
    private static boolean registered;

    private TrainerCommandActions() {}

    static void register() {
        if (registered) return;
        registered = true;
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                RECEIPTS.keySet().removeIf(key -> key.player().equals(handler.player.getUUID())));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> RECEIPTS.clear());
    }

    /**
     * Returns true only for a completed, successful command. A key whose receipt is still
     * incomplete returns false without running the command again.
     */
    static boolean execute(ServerPlayer player, LivingEntity npc, String raw, UUID claim, String actionId) {
        if (player == null || player.getServer() == null || raw == null || raw.isBlank()) return false;
        String command = raw.trim();
        while (command.startsWith("/")) command = command.substring(1);
        // {npc} and {battle} become empty strings when there is no NPC or claim.
        command = command.replace("{player}", player.getName().getString())
                .replace("{uuid}", player.getStringUUID())
                .replace("{npc}", npc == null ? "" : npc.getStringUUID())
                .replace("{battle}", claim == null ? "" : claim.toString());
        Key key = new Key(player.getUUID(), claim, actionId);
        Receipt existing = RECEIPTS.get(key);
        if (existing != null) {
            if (!existing.complete) return false;
            RECEIPTS.remove(key, existing);
            return existing.success;
        }

        CommandSourceStack source = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
        Commands commands = player.getServer().getCommands();
        ParseResults<CommandSourceStack> parsed = commands.getDispatcher().parse(command, source);
        // Input with unparsed trailing text, or input that builds no executable chain, is refused
        // before any receipt is stored.
        if (parsed.getReader().canRead() || ContextChain.tryFlatten(
                parsed.getContext().build(command)).isEmpty()) return false;

        Receipt receipt = new Receipt();
        RECEIPTS.put(key, receipt);
        // The callback can fire more than once, and success is OR-ed, so any successful run
        // counts.
        source = source.withCallback((success, result) -> {
            receipt.complete = true;
            receipt.success |= success;
            // invoking separates completion during performPrefixedCommand from later completion.
            // Only later completion queues after-actions here.
            if (!receipt.invoking && success && RECEIPTS.get(key) == receipt
                    && npc != null && !npc.isRemoved()) {
                // The command completed after dispatch returned, so queue the pending after-actions now.
                CobbleTrainerDialogueRuntime.queuePendingAfterActions(player, npc);
            }
        });
        try {
            commands.performPrefixedCommand(source, command);
        } catch (RuntimeException error) {
            // The receipt is removed when the command throws, so the same key can run again.
            RECEIPTS.remove(key, receipt);
            throw error;
        } finally {
            receipt.invoking = false;
        }
        // An incomplete receipt stays stored. A later execute with the same key reads its outcome.
        if (!receipt.complete) return false;
        RECEIPTS.remove(key, receipt);
        return receipt.success;
    }

    private record Key(UUID player, UUID claim, String action) {}

    private static final class Receipt {
        boolean invoking = true;
        boolean complete;
        boolean success;
    }
}
