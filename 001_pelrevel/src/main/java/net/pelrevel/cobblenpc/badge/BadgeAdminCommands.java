/*
 * Adds give and take subcommands for badges and trophies, usable only by sources with permission
 * level 2, that grant or revoke a catalog entry for a target player. The badge argument is
 * resolved against the current catalog on every run, first by exact id and then by name, both
 * case-insensitive. The change goes to BadgeOwnership, and only a successful change is announced
 * and written to the shared admin audit log.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.admin.DrmAdminAuditLog;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /drm badge and /drm trophy. */
public final class BadgeAdminCommands {
    /**
     * Builds every combination of kind and operation under one root. The permission check is
     * repeated on each literal node so no intermediate node is reachable without it. The kind and
     * operation strings are captured per loop iteration by the suggestion and execution lambdas.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("drm")
                .requires(source -> source.hasPermission(2));
        for (String kind : List.of("badge", "trophy")) {
            LiteralArgumentBuilder<CommandSourceStack> branch = Commands.literal(kind)
                    .requires(source -> source.hasPermission(2));
            for (String operation : List.of("give", "take")) {
                branch.then(Commands.literal(operation).requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("badge", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    // Suggestions are rebuilt from the catalog on each request and
                                    // offer both the id and the display name of every entry of
                                    // this kind.
                                    List<String> values = new ArrayList<>();
                                    for (JsonObject entry : entries(kind)) {
                                        values.add(BadgeCatalog.text(entry, "id"));
                                        values.add(BadgeCatalog.text(entry, "name"));
                                    }
                                    return SharedSuggestionProvider.suggest(values, builder);
                                })
                                .executes(ctx -> change(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"),
                                        kind, operation, StringArgumentType.getString(ctx, "badge"))))));
            }
            root.then(branch);
        }
        dispatcher.register(root);
    }

    /**
     * Flattens all sets of the active catalog and keeps entries whose "kind" text equals the
     * requested kind exactly, with case sensitivity.
     */
    private static List<JsonObject> entries(String kind) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement set : BadgeRepository.catalog().sets()) {
            for (JsonElement item : BadgeCatalog.entries(set.getAsJsonObject())) {
                JsonObject entry = item.getAsJsonObject();
                if (kind.equals(BadgeCatalog.text(entry, "kind"))) result.add(entry);
            }
        }
        return result;
    }

    /**
     * Returns 1 when ownership changed and 0 otherwise, which becomes the Brigadier command
     * result.
     */
    private static int change(CommandSourceStack source, ServerPlayer player, String kind, String operation, String query) {
        String text = query.trim();
        // Strips one pair of surrounding double quotes, so "\"Boulder Badge\"" becomes "Boulder
        // Badge". The length check stops a lone quote character from being treated as both the
        // opening and the closing quote.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        // A separate final copy is needed because the lambdas below cannot capture the reassigned
        // text variable.
        String key = text;
        // An id match takes precedence; names are compared only when no id matches, so an id never
        // loses to another entry's identical name.
        List<JsonObject> exact = entries(kind).stream()
                .filter(entry -> key.equalsIgnoreCase(BadgeCatalog.text(entry, "id"))).toList();
        List<JsonObject> matches = exact.isEmpty()
                ? entries(kind).stream().filter(entry -> key.equalsIgnoreCase(BadgeCatalog.text(entry, "name"))).toList()
                : exact;
        // No match reports "unknown"; two or more matches, such as two entries sharing a name,
        // report "ambiguous". Both cases leave ownership untouched.
        if (matches.size() != 1) {
            source.sendFailure(Component.translatable(matches.size() > 1
                    ? "message.cobble_npc.badge.ambiguous"
                    : "message.cobble_npc.badge.unknown", key));
            return 0;
        }
        JsonObject entry = matches.get(0);
        String id = BadgeCatalog.text(entry, "id");
        boolean changed = BadgeOwnership.apply(player, id, kind, operation, "command");
        if (changed) {
            // The true flag also relays the success message to other operators.
            source.sendSuccess(() -> Component.translatable(
                    "message.cobble_npc.badge.command_" + operation,
                    BadgeCatalog.text(entry, "name"), player.getName()), true);
            audit(source, player, id, operation);
        } else {
            source.sendFailure(Component.translatable("message.cobble_npc.badge.failed"));
        }
        return changed ? 1 : 0;
    }

    /**
     * Failures are caught and only logged, because the ownership change has already been applied
     * and must not be reported as a failed command. This covers runtime errors and class-linkage
     * errors from the audit library. A source without an entity, such as the console, is recorded
     * with a constant UUID.
     */
    private static void audit(CommandSourceStack actor, ServerPlayer target, String id, String operation) {
        try {
            DrmAdminAuditLog.write(actor.getServer(),
                    actor.getEntity() == null ? new UUID(0L, 0L) : actor.getEntity().getUUID(),
                    actor.getTextName(), target.getUUID(), target.getName().getString(),
                    "cobble_npc:badges",
                    operation, "key=" + id, "", "command", false);
        } catch (RuntimeException | LinkageError error) {
            CobbleNpcMod.LOGGER.warn("Could not audit badge command", error);
        }
    }

    private BadgeAdminCommands() {
    }
}
