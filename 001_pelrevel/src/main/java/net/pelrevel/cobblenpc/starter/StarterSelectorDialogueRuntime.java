/*
 * Connects starter selectors to the dialogue system: it registers two dialogue actions that open
 * the selector, and it builds an in-memory dialogue flow for NPCs whose selector profile names a
 * dialogue GUI. open() is the entry point. It resolves the NPC's binding, then either opens the
 * selector directly or starts a two-node dialogue whose "open" choice triggers OPEN_ACTION_ID.
 * Both action ids route to openSelector, which hands StarterSelectorService a profile target read
 * from the action JSON. register() must run before any such flow runs, or the actions have no
 * executor.
 */
package net.pelrevel.cobblenpc.starter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class StarterSelectorDialogueRuntime {
    public static final String OPEN_ACTION_ID = "cobble_npc:open_starter_selector";
    public static final String GO_ACTION_ID = "cobble_npc:go_starter_selector";
    public static final String TARGET_PROPERTY = "starterSelector";
    /**
     * Guards register() so that repeated calls do not register the actions a second time. It is
     * set only after every registration call has returned.
     */
    private static boolean registered;

    private StarterSelectorDialogueRuntime() {
    }

    public static void register() {
        if (registered) return;
        // The open action is registered only as a runtime flow with its executor. It is the action
        // that toDialogueDocument puts on the generated "open" choice.
        DialogueActionRegistry.registerRuntimeOnlyFlow(
                new DialogueActionType(
                        OPEN_ACTION_ID,
                        "action.cobble_npc.open_starter_selector",
                        "action.cobble_npc.open_starter_selector.description",
                        0x1518
                ),
                StarterSelectorDialogueRuntime::openSelector
        );
        DialogueActionRegistry.register(new DialogueActionType(
                GO_ACTION_ID,
                "action.cobble_npc.go_starter_selector",
                "action.cobble_npc.go_starter_selector.description",
                0x021C,
                true
        ));
        // The picker lets the GO action choose its target profile, which is stored under
        // TARGET_PROPERTY. selectorTarget reads that same property back.
        DialogueActionJsonPickerRegistry.register(new DialogueActionJsonPicker(
                GO_ACTION_ID,
                TARGET_PROPERTY,
                "action.cobble_npc.go_starter_selector.target",
                "cobble_npc:starter_selector",
                "bound"
        ));
        // GO shares the OPEN executor, so both actions resolve a target the same way and differ
        // only in how they are registered.
        DialogueActionRegistry.registerFlowExecutor(GO_ACTION_ID, StarterSelectorDialogueRuntime::openSelector);
        registered = true;
    }

    /**
     * Returns CLOSE_DIALOGUE only when the service reports that the selector opened. In every
     * other case the dialogue stays open, so the player is not left with nothing on screen.
     */
    private static DialogueActionOutcome openSelector(
            ServerPlayer player,
            LivingEntity contextEntity,
            JsonObject action
    ) {
        // For this LivingEntity parameter the pattern works as a null check: a null context entity
        // keeps the dialogue open.
        if (contextEntity instanceof LivingEntity npc) {
            boolean opened = StarterSelectorService.open(player, npc, selectorTarget(action));
            return opened ? DialogueActionOutcome.CLOSE_DIALOGUE : DialogueActionOutcome.KEEP_DIALOGUE;
        }
        return DialogueActionOutcome.KEEP_DIALOGUE;
    }

    /**
     * The dedicated property wins, and "value" is the fallback when it is blank. For example,
     * {"value":"kanto"} yields the normalized form of "kanto". A null action or one with neither
     * key passes "" to normalizeProfileTarget.
     */
    static String selectorTarget(JsonObject action) {
        String target = action == null ? "" : DialogueDocument.string(action, TARGET_PROPERTY, "");
        if (target.isBlank() && action != null) {
            target = DialogueDocument.string(action, "value", "");
        }
        return StarterSelectorService.normalizeProfileTarget(target);
    }

    /**
     * Does nothing when the player or NPC is null or the binding is disabled. A document with no
     * dialogue GUI path skips the dialogue and opens the selector straight away.
     */
    public static void open(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null) return;
        StarterSelectorBinding binding = CobbleApplyBindingStore.resolveStarterSelector(npc);
        if (!binding.enabled()) return;
        StarterSelectorDocument document = binding.document();
        if (!usesDialogue(document)) {
            StarterSelectorService.open(player, npc);
            return;
        }
        // Eligibility is worked out once, before the flow is built. When no option is eligible,
        // the dialogue shows only the close choice.
        boolean hasEligible = StarterSelectorService.hasEligibleOption(player, npc, document);
        DialogueDocument flow = toDialogueDocument(document, hasEligible);
        DialogueRuntimeManager.start(player, npc, flow);
    }

    public static boolean usesDialogue(StarterSelectorDocument profile) {
        return profile != null && !profile.dialogue().guiJsonPath().isBlank();
    }

    /**
     * Precondition: usesDialogue(profile) must hold, or this throws. A null profile falls back to
     * defaults(), whose dialogue has a blank GUI path, so it throws as well. The result has a
     * "start" node that routes to "starter_selector", which holds the text and the choices.
     */
    public static DialogueDocument toDialogueDocument(
            StarterSelectorDocument profile,
            boolean includeOpenChoice
    ) {
        StarterSelectorDocument source = profile == null ? StarterSelectorDocument.defaults() : profile;
        StarterSelectorDocument.Dialogue dialogue = source.dialogue();
        if (dialogue.guiJsonPath().isBlank()) {
            throw new IllegalArgumentException("Dialogue GUI path is blank; use the direct selector flow");
        }
        DialogueDocument document = DialogueDocument.empty();
        JsonObject root = document.root();
        JsonObject nodes = DialogueDocument.object(root, "nodes");
        // The nodes object, the routes, the choices and the action arrays are each emptied after
        // they are fetched or created. This way only the entries added below remain, whatever the
        // default builders put in them.
        clear(nodes);

        JsonObject start = DialogueDocument.defaultNode("start", "default_set");
        JsonArray routes = DialogueDocument.array(start, "routes");
        clear(routes);
        routes.add(DialogueDocument.defaultRoute("starter_selector"));
        nodes.add("start", start);

        JsonObject selectorNode = DialogueDocument.defaultNode("general", "default_set");
        selectorNode.addProperty("speakerMode", "npc");
        selectorNode.addProperty("text", dialogue.text());
        selectorNode.add("textStyles", dialogue.textStyles());
        selectorNode.addProperty("textTranslationKey", false);
        JsonArray choices = DialogueDocument.array(selectorNode, "choice");
        clear(choices);
        // The open choice carries the profile's conditions only when the condition group is
        // enabled. Its action has an empty value, so selectorTarget passes "" to
        // normalizeProfileTarget.
        if (includeOpenChoice) {
            JsonObject choice = DialogueDocument.defaultChoice(dialogue.openChoiceLabel());
            JsonObject conditions = dialogue.openChoiceConditions();
            if (DialogueConditionGroup.enabled(conditions)) {
                choice.addProperty("conditionMode", DialogueConditionGroup.mode(conditions));
                choice.add("conditions", DialogueConditionGroup.conditionsCopy(conditions));
            }
            JsonArray actions = DialogueDocument.array(choice, "actions");
            clear(actions);
            actions.add(DialogueDocument.defaultAction(OPEN_ACTION_ID, ""));
            choices.add(choice);
        }
        // The close choice is always added last, so the flow always offers a way out.
        JsonObject close = DialogueDocument.defaultChoice(dialogue.closeChoiceLabel());
        JsonArray closeActions = DialogueDocument.array(close, "actions");
        clear(closeActions);
        closeActions.add(DialogueDocument.defaultAction("close", ""));
        choices.add(close);
        nodes.add("starter_selector", selectorNode);

        root.addProperty("current", "start");
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        String path = dialogue.guiJsonPath();
        // The GUI path is split at the last slash. For example, "menus/starter.json" gives sub
        // path "menus" and file name "starter.json", while "starter.json" gives an empty sub path
        // and the whole string as the file name.
        int slash = path.lastIndexOf('/');
        // Only the exact path "default_dialogue_gui.json" is marked as the default GUI source.
        // Every other path is marked custom.
        boolean defaultGui = "default_dialogue_gui.json".equals(path);
        gui.addProperty("guiSource", defaultGui ? "default" : "custom");
        gui.addProperty("guiJsonPath", path);
        gui.addProperty("guiJsonSubPath", slash < 0 ? "" : path.substring(0, slash));
        gui.addProperty("guiJsonFileName", slash < 0 ? path : path.substring(slash + 1));
        document.clamp();
        return document;
    }

    private static void clear(JsonObject object) {
        // The keys are copied to an array first, so removing them does not change the key set
        // while it is being iterated.
        for (String key : object.keySet().toArray(String[]::new)) {
            object.remove(key);
        }
    }

    /**
     * Removes elements from the end until the array is empty.
     */
    private static void clear(JsonArray array) {
        while (!array.isEmpty()) {
            array.remove(array.size() - 1);
        }
    }
}
