/*
 * Connects the battle scheduler to commands, dialogue flows and scenes. register() adds a
 * command-registration listener and registers a dialogue action whose executor starts the
 * scheduler file named in the action, plus a JSON file picker and a scene event doing the same
 * after a scene. The /drm battle_scheduler tree, restricted to permission level 2, offers area
 * on/off/status, cancel and start, optionally for another player. Results are turned into chat
 * feedback and a 1/0 command result by report and areaReport.
 */
package net.pelrevel.cobblenpc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.pelrevel.dce.core.LegacyDrmDialogueActions;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DialogueFlowActionExecutor;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneEventRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class BattleSchedulerCommands {
  public static void register() {
    // The commands are built only when the command event fires, so register() must run before the
    // server loads its commands.
    NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> register(event.getDispatcher()));
    DialogueActionType type = new DialogueActionType("cobble_npc:battle_scheduler", "dialogue.cobble_npc.scheduler",
        "dialogue.cobble_npc.scheduler_help", 515, true);
    DialogueActionRegistry.register(type);
    // The scheduler path comes from the action's "scheduler" field; a failure message is sent to
    // the player directly.
    DialogueFlowActionExecutor executor = (player, npc, action) -> {
      var result = BattleSchedulerService.start(player, SceneDocument.string(action, "scheduler", "", 256));
      if (!result.success()) player.sendSystemMessage(BattleSchedulerService.message("error", result.message()));
      // On success the dialogue closes so the battle can start; on failure it stays open.
      return result.success() ? DialogueActionOutcome.CLOSE_DIALOGUE : DialogueActionOutcome.KEEP_DIALOGUE;
    };
    DialogueActionRegistry.registerFlowExecutor(type.id(), executor);
    // The same executor also serves the legacy dialogue action path.
    LegacyDrmDialogueActions.registerFlow(type, executor);
    // Lets editors pick the scheduler file from the "cobble_npc:battle_scheduler" storage, bound
    // to the action's "scheduler" field.
    DialogueActionJsonPickerRegistry.register(new DialogueActionJsonPicker(type.id(), "scheduler", "screen.cobble_npc.scheduler.file", "cobble_npc:battle_scheduler", "battle.json"));
    // Scene events go through startAfterScene instead of start.
    SceneEventRegistry.register("cobble_npc:battle_scheduler", (player, npc, data) -> BattleSchedulerService.startAfterScene(player, SceneDocument.string(data, "scheduler", "", 256)));
  }

  private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    var area = Commands.literal("area");
    // One subcommand per action; "status" passes null so areaOperation only reads, and "on"/"off"
    // pass true/false.
    for (String action : new String[] { "on", "off", "status" }) area.then(Commands.literal(action).then(Commands.argument("file", StringArgumentType.string()).suggests((context, builder) -> suggestFiles(builder))
        .executes(context -> areaReport(context.getSource(), StringArgumentType.getString(context, "file"), action.equals("status") ? null : action.equals("on")))));
    // Every branch under battle_scheduler inherits the permission level 2 requirement.
    dispatcher.register(Commands.literal("drm").then(Commands.literal("battle_scheduler").requires(source -> source.hasPermission(2))
        .then(area)
        .then(Commands.literal("cancel").executes(context -> report(context.getSource(), BattleSchedulerService.cancelPlayer(context.getSource().getPlayerOrException())))
            .then(Commands.argument("player", EntityArgument.player()).executes(context -> report(context.getSource(), BattleSchedulerService.cancelPlayer(EntityArgument.getPlayer(context, "player"))))))
        .then(Commands.literal("start").then(Commands.argument("file", StringArgumentType.string()).suggests((context, builder) -> {
          try {
            String prefix = builder.getRemainingLowerCase();
            // A leading quote from a partly typed quoted argument is dropped so prefixes still
            // match stored paths.
            if (prefix.startsWith("\"")) prefix = prefix.substring(1);
            for (String path : ServerJsonStorage.list("cobble_npc:battle_scheduler")) if (path.toLowerCase(Locale.ROOT).startsWith(prefix)) builder.suggest(StringArgumentType.escapeIfRequired(path));
          } catch (Exception ignored) {}
          return builder.buildFuture();
        }).executes(context -> report(context.getSource(), BattleSchedulerService.start(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "file"))))
            .then(Commands.argument("player", EntityArgument.player()).executes(context -> report(context.getSource(), BattleSchedulerService.start(EntityArgument.getPlayer(context, "player"), StringArgumentType.getString(context, "file")))))))));
  }

  /**
   * Turns a scheduler Result into chat feedback and a Brigadier result of 1 for success or 0 for
   * failure.
   */
  private static int report(CommandSourceStack source, BattleSchedulerService.Result result) {
    // Success feedback is not broadcast to other operators.
    if (result.success()) source.sendSuccess(() -> BattleSchedulerService.message("operation", result.message(), result.run()), false);
    else source.sendFailure(BattleSchedulerService.message("error", result.message()));
    return result.success() ? 1 : 0;
  }

  /**
   * Offers stored scheduler paths that start with the typed text, compared case-insensitively, and
   * quotes them when needed.
   */
  private static CompletableFuture<Suggestions> suggestFiles(SuggestionsBuilder builder) {
    try {
      String prefix = builder.getRemainingLowerCase();
      if (prefix.startsWith("\"")) prefix = prefix.substring(1);
      // escapeIfRequired wraps paths containing characters that are not allowed in an unquoted
      // string.
      for (String path : ServerJsonStorage.list("cobble_npc:battle_scheduler")) if (path.toLowerCase(Locale.ROOT).startsWith(prefix)) builder.suggest(StringArgumentType.escapeIfRequired(path));
    } catch (Exception ignored) {}
    return builder.buildFuture();
  }

  /**
   * Runs or queries an area toggle and reports its state, run count and cooldown; any exception
   * becomes an error message and a 0 result.
   */
  private static int areaReport(CommandSourceStack source, String path, Boolean enabled) {
    try {
      var status = BattleSchedulerService.areaOperation(source.getServer(), path, enabled);
      // Cooldown ticks are shown as seconds with one decimal, e.g. 90 ticks gives "4.5".
      source.sendSuccess(() -> BattleSchedulerService.message("area_status",
          path, Component.translatable("screen.cobble_npc.scheduler.area_state." + status.get("state").getAsString()),
          status.get("runs").getAsInt(), String.format(Locale.ROOT, "%.1f", status.get("cooldownTicks").getAsLong() / 20D)), enabled != null);
      return 1;
    }
    catch (Exception failure) { source.sendFailure(BattleSchedulerService.message("error", BattleSchedulerService.safe(failure))); return 0; }
  }

  /**
   * Static-only holder; not instantiable.
   */
  private BattleSchedulerCommands() {}
}
