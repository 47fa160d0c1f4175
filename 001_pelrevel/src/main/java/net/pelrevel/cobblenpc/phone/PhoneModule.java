/*
 * Wires the phone feature into the server and the dialogue system. `register` sets up the phone's
 * items, networking, external trainers, a JSON file domain for phone dialogue and two editors. It
 * forwards server tick, server stop, entity load and player-copy events to `PhoneService`. It adds
 * two dialogue actions that register an NPC as a contact or queue a story call, and it builds the
 * `/cobblephone` command tree. Everything else is private and reached only through `register`.
 */
package net.pelrevel.cobblenpc.phone;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerPlayerEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.dce.core.LegacyDrmDialogueActions;
import net.pelrevel.dce.core.api.DialogueActionExecutor;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DochiEditorRegistry;
import net.pelrevel.dce.core.api.EditorDescriptor;
import net.pelrevel.dce.core.api.ServerJsonDomain;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class PhoneModule {
  public static final String EDITOR = "cobble_npc:phone";
  public static final String PROFILE_EDITOR = "cobble_npc:phone_profile";
  public static final String JSON_KIND = "cobble_npc_phone_dialogue";

  public static void register(IEventBus bus) {
    PhoneItems.register(bus);
    PhoneNetworking.register();
    ExternalPhoneTrainers.register();
    // Phone dialogue files are served as JSON under the `cobble_npc/phone` folder, under the kind
    // named by `JSON_KIND`.
    ServerJsonDomainRegistry.register(
        ServerJsonDomain.jsonFiles(JSON_KIND, "cobble_npc/phone", 8, true));
    DochiEditorRegistry.register(
        new EditorDescriptor(
            EDITOR, "phone.cobble_npc.author.title", 570, false, "addon"));
    DochiEditorRegistry.register(
        new EditorDescriptor(
            PROFILE_EDITOR, "phone.cobble_npc.editor.title", 571, true));
    ServerTickEvents.END_SERVER_TICK.register(PhoneService::tick);
    ServerLifecycleEvents.SERVER_STOPPING.register(server -> PhoneService.clear());
    // Only living entities reach `PhoneService.loaded`; every other loaded entity is ignored here.
    ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
      if (entity instanceof LivingEntity npc) PhoneService.loaded(npc);
    });
    // The `alive` flag is ignored, so phone data is copied from the old player object to the new
    // one whenever the platform fires `COPY_FROM`.
    ServerPlayerEvents.COPY_FROM.register((before, after, alive) -> PhoneService.copy(before, after));
    registerDialogueAction(
        new DialogueActionType(
            "cobble_npc:phone_register",
            "phone.cobble_npc.action.register",
            "phone.cobble_npc.action.register.help",
            570),
        (player, npc, action) -> PhoneService.dialogueRegister(player, npc));
    registerDialogueAction(
        new DialogueActionType(
            "cobble_npc:phone_call",
            "phone.cobble_npc.action.call",
            "phone.cobble_npc.action.call.help",
            571),
        (player, npc, action) -> PhoneService.queueStory(player, npc));
    NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> commands(event.getDispatcher()));
  }

  /**
   * Each action is registered three times: as a type, with its executor under the type id, and as
   * a legacy action. The legacy copy runs the same executor only when `NpcActorRegistry` reports
   * an extension for the NPC; otherwise it does nothing.
   */
  private static void registerDialogueAction(
      DialogueActionType type, DialogueActionExecutor executor) {
    DialogueActionRegistry.register(type);
    DialogueActionRegistry.registerExecutor(type.id(), executor);
    LegacyDrmDialogueActions.register(
        type,
        (player, npc, action) -> {
          if (NpcActorRegistry.extension(npc).isPresent()) {
            executor.execute(player, npc, action);
          }
        });
  }

  /**
   * Running `/cobblephone` with no arguments opens the phone for the caller.
   * `getPlayerOrException` makes the command fail for non-player sources such as the console.
   */
  private static void commands(CommandDispatcher<CommandSourceStack> d) {
    LiteralArgumentBuilder<CommandSourceStack> root =
        Commands.literal("cobblephone")
            .executes(c -> {
              PhoneService.open(c.getSource().getPlayerOrException());
              return 1;
            });
    // `call` needs permission level 2. It queues a "story" call from the named contact with a
    // fresh random token and returns 1 only when `PhoneService.queue` accepts it.
    root.then(Commands.literal("call").requires(s -> s.hasPermission(2))
        .then(Commands.argument("player", EntityArgument.player())
            .then(Commands.argument("contact", StringArgumentType.word())
                .executes(c -> PhoneService.queue(
                    EntityArgument.getPlayer(c, "player"),
                    StringArgumentType.getString(c, "contact"),
                    "story",
                    UUID.randomUUID().toString()) ? 1 : 0))));
    // `register` needs permission level 2. It returns 0 without offering anything when the target
    // is not a living entity that `CobbleNpcActorData` recognises as an NPC.
    root.then(Commands.literal("register").requires(s -> s.hasPermission(2))
        .then(Commands.argument("player", EntityArgument.player())
            .then(Commands.argument("npc", EntityArgument.entity()).executes(c -> {
              Entity e = EntityArgument.getEntity(c, "npc");
              if (!(e instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) return 0;
              PhoneService.offerRegistration(EntityArgument.getPlayer(c, "player"), npc);
              return 1;
            }))));
    d.register(root);
  }

  private PhoneModule() {}
}
