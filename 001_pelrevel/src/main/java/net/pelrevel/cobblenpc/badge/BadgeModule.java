/*
 * Wires the badge feature into the mod: an editor descriptor, conditions, networking, the admin
 * extension and GUI definitions when available, server lifecycle hooks, four dialogue actions, a
 * quest objective and the /badges command tree. The SERVER_STARTED handler loads feature state and
 * then installs the catalog repository, and SERVER_STOPPING clears both. Dialogue actions and
 * give/take commands both end in BadgeOwnership.apply. Ownership is carried to the new player
 * entity through COPY_FROM.
 */
package net.pelrevel.cobblenpc.badge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerPlayerEvents;
import net.pelrevel.dce.core.LegacyDrmDialogueActions;
import net.pelrevel.dce.core.api.DialogueActionExecutor;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DochiEditorRegistry;
import net.pelrevel.dce.core.api.EditorDescriptor;
import net.pelrevel.dce.core.api.QuestObjectiveType;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestObjectiveValidationRegistry;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestObjectiveRuntimeRegistry;
import net.pelrevel.dce.core.quest.QuestProgressEvent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class BadgeModule {
    public static final String EDITOR = "cobble_npc:badges";
    public static final String QUEST = "cobble_npc:badge_earned";

    public static void register() {
        DochiEditorRegistry.register(new EditorDescriptor(EDITOR, "editor.cobble_npc.badges", 560, false, "addon"));
        BadgeConditions.register(); BadgeNetworking.register();
        try {
            // LinkageError is caught because a missing class or method in the core surfaces at
            // link time. Everything after this block still registers either way.
            BadgeAdminService.register();
        } catch (LinkageError oldCore) {
            // Older core without the admin extension API
            CobbleNpcMod.LOGGER.warn("DRM admin extension API unavailable; badge commands and dialogue actions remain available.");
        }
        // The same availability check guards presentation install at startup and the "v_" network
        // actions in BadgeNetworking.
        if (BadgeVisualConfig.available()) BadgeGuiDefinitions.register();
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Feature state is loaded before the try block, so it is set even when the repository
            // install below throws.
            BadgeFeature.load(server);
            try {
                // Any exception is logged and swallowed so server startup continues without a
                // catalog.
                BadgeRepository.install(); if (BadgeVisualConfig.available()) BadgePresentationLibrary.install();
            } catch (Exception error) { CobbleNpcMod.LOGGER.error("Badge catalog unavailable; existing files were preserved", error); }
        });
        // Clears the catalog and feature state that the SERVER_STARTED handler filled.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> { BadgeRepository.clear(); BadgeFeature.clear(); });
        // The alive flag is ignored, so badges are copied both on death respawn and on any other
        // entity copy.
        ServerPlayerEvents.COPY_FROM.register((before, after, alive) -> BadgeOwnership.copy(before, after));

        // The nested loops produce four ids: cobble_npc:badge_give, badge_take, trophy_give and
        // trophy_take. All four share one description key.
        for (String kind : List.of("badge", "trophy")) for (String op : List.of("give", "take")) {
            var type = new DialogueActionType(
                    "cobble_npc:" + kind + "_" + op, "action.cobble_npc." + kind + "_" + op,
                    "condition.cobble_npc.badge.description", 560);
            // The badge id comes from the action's "key" field, while kind is fixed by the loop
            // rather than read from the catalog entry, unlike the command path below.
            DialogueActionExecutor executor = (player, npc, action) ->
                    BadgeOwnership.apply(player, BadgeCatalog.text(action, "key"), kind, op, "dialogue");
            // Each type is registered three times: as a type, as an executor by id, and through
            // the legacy adapter.
            DialogueActionRegistry.register(type);
            DialogueActionRegistry.registerExecutor(type.id(), executor);
            LegacyDrmDialogueActions.register(type, executor);
        }
        QuestObjectiveTypeRegistry.register(new QuestObjectiveType(QUEST, "quest.cobble_npc.badge_earned",
                "condition.cobble_npc.badge.description", 520));
        // Only EXTERNAL events count. Progress rises by one when the event key equals
        // "cobble_npc:badge_earned|<badgeId>", capped at required(). For example, with required 1,
        // a matching event takes current 0 to 1, and later events keep it at 1. An invalid or
        // missing badgeId leaves progress unchanged.
        QuestObjectiveRuntimeRegistry.register(QUEST, Set.of(QuestProgressEvent.Kind.EXTERNAL), (player, objective, current, event) -> {
            String id = QuestJson.string(objective.target(), "badgeId", "");
            return BadgeCatalog.validId(id) && event.key().equals(QUEST + "|" + id)
                    ? Math.min(objective.required(), current + 1L) : current;
        });
        // A missing badgeId defaults to "", which fails validId and reports the error at
        // "<path>.target.badgeId".
        QuestObjectiveValidationRegistry.register(QUEST, (objective, path, report) -> {
            if (!BadgeCatalog.validId(QuestJson.string(objective.target(), "badgeId", ""))) report.error(path + ".target.badgeId", "Select a badge or trophy.");
        });

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
            // Bare /badges opens the viewer in non-edit mode. getPlayerOrException fails for
            // non-player sources such as the console.
            var root = Commands.literal("badges").executes(c -> { BadgeCommands.open(c.getSource().getPlayerOrException(), false); return 1; });
            root.then(Commands.literal("edit").requires(s -> s.hasPermission(2)).executes(c -> { BadgeCommands.open(c.getSource().getPlayerOrException(), true); return 1; }));
            root.then(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(c -> { BadgeRepository.reload(); c.getSource().sendSuccess(() -> Component.translatable("message.cobble_npc.badge.reloaded"), false); return 1; }));
            // give and take take a player and then a single-word id. Suggestions list every entry
            // id across all catalog sets. A RuntimeException, for example when no catalog is
            // loaded, just yields no suggestions.
            for (String op : List.of("give", "take")) root.then(Commands.literal(op).requires(s -> s.hasPermission(2)).then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("id", StringArgumentType.word()).suggests((c, b) -> { try { for (var set : BadgeRepository.catalog().sets()) for (var e : BadgeCatalog.entries(set.getAsJsonObject())) b.suggest(BadgeCatalog.text(e.getAsJsonObject(), "id")); } catch (RuntimeException ignored) {} return b.buildFuture(); })
                            .executes(c -> { String id = StringArgumentType.getString(c, "id"); var entry = BadgeRepository.catalog().entry(id); if (entry == null) return 0; boolean ok = BadgeOwnership.apply(EntityArgument.getPlayer(c, "player"), id, BadgeCatalog.text(entry, "kind"), op, "command"); c.getSource().sendSuccess(() -> Component.translatable(ok ? "message.cobble_npc.badge.changed" : "message.cobble_npc.badge.failed"), false); return ok ? 1 : 0; }))));
            dispatcher.register(root);
            BadgeAdminCommands.register(dispatcher);
        });
    }

    private BadgeModule() {}
}
