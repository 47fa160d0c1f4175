/*
 * Connects the treatment binding to the dialogue engine. register adds a runtime-only dialogue
 * action that hands a server player and NPC to NurseJoyService.interact. open resolves the NPC's
 * binding through CobbleApplyBindingStore and, if it is enabled, starts a dialogue built by
 * toDialogueDocument. toDialogueDocument turns the profile's text, styles, choices and GUI path
 * into a two-node dialogue whose heal choices fire that action.
 */
package net.pelrevel.cobblenpc.nursejoy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NurseJoyDialogueRuntime {
    public static final String HEAL_ACTION_ID = "cobble_npc:nurse_joy_heal";

    /**
     * Set only after the action is registered, so later calls to register return at once.
     */
    private static boolean registered;

    private NurseJoyDialogueRuntime() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        DialogueActionRegistry.registerRuntimeOnly(
                new DialogueActionType(HEAL_ACTION_ID, "Nurse Joy Heal",
                        "Starts the bound Nurse Joy treatment.", 5300),
                (player, contextEntity, action) -> {
                    // The handler acts only when the player is a ServerPlayer and the context
                    // entity is a living entity that CobbleNpcActorData accepts as an NPC.
                    // Anything else is logged and ignored.
                    if (player instanceof ServerPlayer serverPlayer
                            && contextEntity instanceof LivingEntity npc
                            && CobbleNpcActorData.isNpc(npc)) {
                        NurseJoyService.interact(serverPlayer, npc);
                    } else {
                        CobbleNpcMod.LOGGER.warn("Rejected Nurse Joy heal action without a CustomNPC context");
                    }
                });

        registered = true;
    }

    public static void open(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null) {
            return;
        }
        NurseJoyBinding binding = CobbleApplyBindingStore.resolveNurseJoy(npc);
        // A disabled binding opens no dialogue at all.
        if (!binding.enabled()) {
            return;
        }

        DialogueRuntimeManager.start(player, npc, toDialogueDocument(binding.document()));
    }

    public static DialogueDocument toDialogueDocument(NurseJoyDocument profile) {
        // A null profile falls back to the defaults, so callers may pass binding.document()
        // without checking it.
        NurseJoyDocument source = profile == null ? NurseJoyDocument.defaults() : profile;
        NurseJoyDialogue dialogue = source.dialogue();
        DialogueDocument runtime = DialogueDocument.empty();
        JsonObject root = runtime.root();
        JsonObject nodes = DialogueDocument.object(root, "nodes");
        // The nodes, routes, choices and actions made by the DialogueDocument helpers are emptied
        // before use, so only the entries added here remain, whatever those helpers start with.
        clear(nodes);

        // The start node has a single route to the nurse_joy node, and current is set to start
        // below, so the dialogue always opens there.
        JsonObject start = DialogueDocument.defaultNode("start", "default_set");
        JsonArray routes = DialogueDocument.array(start, "routes");
        clear(routes);
        routes.add(DialogueDocument.defaultRoute("nurse_joy"));
        nodes.add("start", start);

        JsonObject node = DialogueDocument.defaultNode("general", "default_set");
        node.addProperty("speakerMode", "npc");
        node.addProperty("text", dialogue.text());
        node.add("textStyles", dialogue.textStyles());
        // The text is shown as written, not looked up as a translation key.
        node.addProperty("textTranslationKey", false);
        JsonArray choices = DialogueDocument.array(node, "choice");
        clear(choices);
        for (NurseJoyChoice sourceChoice : dialogue.choices()) {
            JsonObject choice = DialogueDocument.defaultChoice(sourceChoice.label());
            JsonArray actions = DialogueDocument.array(choice, "actions");
            clear(actions);
            // Each choice gets exactly one action. HEAL maps to the registered heal action id, and
            // any other choice action becomes close.
            actions.add(DialogueDocument.defaultAction(sourceChoice.action() == NurseJoyChoiceAction.HEAL
                    ? HEAL_ACTION_ID
                    : "close", ""));
            choices.add(choice);
        }
        nodes.add("nurse_joy", node);

        root.addProperty("current", "start");
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        // The path is split at its last slash. For example, ui/nurse/main.json gives the sub path
        // ui/nurse and the file name main.json, while a path with no slash gives an empty sub path
        // and the whole path as the file name. Only the exact path default_dialogue_gui.json is
        // marked as the default source.
        String path = NurseJoyDialogue.normalizeGuiPath(dialogue.guiJsonPath());
        int slash = path.lastIndexOf('/');
        gui.addProperty("guiSource", "default_dialogue_gui.json".equals(path) ? "default" : "custom");
        gui.addProperty("guiJsonPath", path);
        gui.addProperty("guiJsonSubPath", slash < 0 ? "" : path.substring(0, slash));
        gui.addProperty("guiJsonFileName", slash < 0 ? path : path.substring(slash + 1));
        runtime.clamp();
        return runtime;
    }

    private static void clear(JsonObject object) {
        // The keys are copied into an array first, because removing entries from the live key set
        // while looping over it would throw a ConcurrentModificationException.
        for (String key : object.keySet().toArray(String[]::new)) {
            object.remove(key);
        }
    }

    private static void clear(JsonArray array) {
        // Removing from the end means no remaining elements have to shift.
        while (!array.isEmpty()) {
            array.remove(array.size() - 1);
        }
    }
}
