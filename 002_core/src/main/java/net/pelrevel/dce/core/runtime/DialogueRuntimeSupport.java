/*
 * Server-side dialogue runtime helpers that decide what a player may see and apply what a dialogue
 * does. Node, route and choice checks hand their condition arrays and join mode to
 * DialogueRuleRuntime, while conditionsPassInternal and conditionPassInternal evaluate tag, item,
 * faction, scoreboard, advancement, quest and addon conditions against the player. filteredForOpen
 * builds a per-player copy of a document, pinning the current node, keeping only the choices that
 * pass and inlining a GUI layout loaded from disk. executeSideEffect runs one action object,
 * either built in or through the addon action registries. CustomNPCs faction data is reached only
 * through reflection, so every failure there reads as "no faction" or zero points.
 */
package net.pelrevel.dce.core.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.DialogueFlowActionExecutor;
import net.pelrevel.dce.core.api.DochiRpgMakerApi;
import net.pelrevel.dce.core.api.compat.QuestCompatService;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueTagOperation;
import net.pelrevel.dce.core.faction.DnpcRelationBridge;
import net.pelrevel.dce.core.npcmodel.NpcModelApi;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Objective;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.scores.ReadOnlyScoreInfo;

/**
 * Holds no state. Every method is static and the private constructor blocks instances, so calls
 * never share data except through the player, the NPC and the JSON they are given.
 */
final class DialogueRuntimeSupport {
    private DialogueRuntimeSupport() {}

    /**
     * A null node never passes. A node with no "conditions" is judged by DialogueRuleRuntime, and
     * its join mode is read from "conditionMode" with "and" as the default.
     */
    static boolean nodeConditionsPass(ServerPlayer player, LivingEntity npc, JsonObject node) {
        if (node == null) {
            return false;
        }
        return DialogueRuleRuntime.conditionsPass(player, npc, DialogueDocument.array(node, "conditions"), DialogueDocument.string(node, "conditionMode", "and"));
    }

    /**
     * Works like nodeConditionsPass, but a route stores its join mode under "mode" rather than
     * "conditionMode". Keep the two keys apart when editing route JSON.
     */
    static boolean routeConditionsPass(ServerPlayer player, LivingEntity npc, JsonObject route) {
        if (route == null) {
            return false;
        }
        return DialogueRuleRuntime.conditionsPass(player, npc, DialogueDocument.array(route, "conditions"), DialogueDocument.string(route, "mode", "and"));
    }

    /**
     * Returns a new array holding deep copies of the choices that pass, so the caller may change
     * them without touching the stored node. Non-object entries are dropped, and a null node gives
     * an empty array.
     */
    static JsonArray visibleChoices(ServerPlayer player, LivingEntity npc, JsonObject node) {
        JsonArray visible = new JsonArray();
        if (node == null) {
            return visible;
        }
        JsonArray choices = DialogueDocument.array(node, "choice");
        for (JsonElement element : choices) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject choice = element.getAsJsonObject();
            if (choiceConditionsPass(player, npc, choice)) {
                visible.add(choice.deepCopy());
            }
        }
        return visible;
    }

    /**
     * Builds the document sent to a player when a dialogue opens. The copy's root gets "current"
     * set, using an empty string for null, and its default GUI is inlined. The current node's
     * choices are then replaced by the visible ones. The choices are filtered from the source
     * node, not from the copy. If either node is missing or is not an object, the copy is returned
     * with its choices unfiltered.
     */
    static DialogueDocument filteredForOpen(DialogueDocument document, String current, ServerPlayer player, LivingEntity npc) {
        DialogueDocument copy = document.copy();
        copy.root().addProperty("current", current == null ? "" : current);
        inlineRuntimeGui(copy);
        JsonElement copyNode = copy.nodes().get(current);
        JsonElement sourceNode = document.nodes().get(current);
        if (copyNode == null || !copyNode.isJsonObject() || sourceNode == null || !sourceNode.isJsonObject()) {
            return copy;
        }
        copyNode.getAsJsonObject().add("choice", visibleChoices(player, npc, sourceNode.getAsJsonObject()));
        return copy;
    }

    /**
     * Replaces "dialogueDefaultGui" with the loaded layout only when the stored object has no
     * "elements" array and a file with such an array is found. Otherwise the document is left
     * exactly as it was.
     */
    private static void inlineRuntimeGui(DialogueDocument document) {
        if (document == null) {
            return;
        }
        JsonObject gui = DialogueDocument.object(document.root(), "dialogueDefaultGui");
        if (gui.has("elements") && gui.get("elements").isJsonArray()) {
            return;
        }
        JsonObject loaded = loadServerGuiJson(gui);
        if (loaded == null || !loaded.has("elements") || !loaded.get("elements").isJsonArray()) {
            return;
        }
        // The four pointer keys are carried over from the stored GUI object onto the loaded copy,
        // so the inlined object still records where it came from. Keys the file already defines
        // are kept as the file has them.
        JsonObject inline = loaded.deepCopy();
        copyGuiPointer(gui, inline, "guiSource");
        copyGuiPointer(gui, inline, "guiJsonPath");
        copyGuiPointer(gui, inline, "guiJsonFileName");
        copyGuiPointer(gui, inline, "guiJsonSubPath");
        document.root().add("dialogueDefaultGui", inline);
    }

    /**
     * Copies only when the source has the key and the target does not, so a value already in the
     * target is never overwritten.
     */
    private static void copyGuiPointer(JsonObject source, JsonObject target, String key) {
        if (source == null || target == null || !source.has(key) || target.has(key)) {
            return;
        }
        target.add(key, source.get(key).deepCopy());
    }

    /**
     * Picks one path string: "guiJsonPath" first, then the subpath joined with the file name, then
     * the bare file name. For example, subpath "menus" and file "shop" with no guiJsonPath give
     * "menus/shop". Each candidate path is tried in order. The first regular file that parses to
     * an object with an "elements" array wins. A read or parse failure moves on to the next
     * candidate, and null means none fit.
     */
    private static JsonObject loadServerGuiJson(JsonObject gui) {
        if (gui == null) {
            return null;
        }
        String raw = firstNonBlank(
                DialogueDocument.string(gui, "guiJsonPath", ""),
                joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")),
                DialogueDocument.string(gui, "guiJsonFileName", "")
        );
        if (raw.isBlank()) {
            return null;
        }
        for (Path candidate : serverGuiCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonElement element = JsonParser.parseString(readGuiJson(candidate));
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                if (!object.has("elements") || !object.get("elements").isJsonArray()) {
                    continue;
                }
                return object;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * A file inside the editor's gui folder is loaded through ServerJsonStorage under the "gui"
     * group, using a forward-slash relative path. Any other path is read straight from disk as
     * UTF-8.
     */
    private static String readGuiJson(Path candidate) throws IOException {
        Path editorRoot = DochiEditorPaths.editorRoot();
        Path guiRoot = editorRoot.resolve("gui").normalize();
        Path normalized = candidate.toAbsolutePath().normalize();
        if (normalized.startsWith(guiRoot)) {
            // Backslashes become forward slashes so the storage key is the same on every OS. For
            // example, ".../gui/menus/shop.json" becomes "menus/shop.json".
            String path = guiRoot.relativize(normalized).toString().replace('\\', '/');
            return ServerJsonStorage.load("gui", path);
        }
        return Files.readString(normalized, StandardCharsets.UTF_8);
    }

    /**
     * Candidate order decides which file wins. First comes the path as given (when DochiSafePaths
     * accepts it as absolute), then the path under the editor root, then under the gui folder.
     * After those come the same two with known prefixes stripped. For example,
     * "config/dochi_rpg_maker/gui/shop" becomes ".../gui/shop.json" and is also tried as
     * "shop.json" under both roots.
     */
    private static List<Path> serverGuiCandidates(String raw) {
        List<Path> candidates = new ArrayList<>();
        // The ".json" suffix is added before any path is built, so a name given without an
        // extension still resolves to the file.
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }
        Path editorRoot = DochiEditorPaths.editorRoot();
        Path guiRoot = editorRoot.resolve("gui").normalize();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(candidates, editorRoot, clean);
        DochiSafePaths.addResolved(candidates, guiRoot, clean);
        // The stripped variants are only added when stripping changed something, which avoids
        // putting the same paths in the list twice.
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(candidates, editorRoot, stripped);
            DochiSafePaths.addResolved(candidates, guiRoot, stripped);
        }
        return candidates;
    }

    /**
     * The API is bootstrapped before any action runs, presumably so addon executors can be
     * registered before the registry lookups below.
     */
    static DialogueActionOutcome executeSideEffect(ServerPlayer player, LivingEntity npc, JsonObject action) {
        DochiRpgMakerApi.bootstrap();
        return executeSideEffectInternal(player, npc, action);
    }

    /**
     * Returns CONTINUE for a null player or action. Built-in types are matched first. An unknown
     * type is looked up as a flow executor, whose outcome is returned (null counts as CONTINUE).
     * If none exists, a plain executor is run and CONTINUE follows. An unknown type with no
     * executor does nothing.
     */
    static DialogueActionOutcome executeSideEffectInternal(ServerPlayer player, LivingEntity npc, JsonObject action) {
        if (player == null || action == null) {
            return DialogueActionOutcome.CONTINUE;
        }
        String type = DialogueDocument.string(action, "type", "");
        if ("command".equals(type)) {
            // The command text comes from "command", or from "value" when "command" is blank. The
            // NPC is passed along as command context.
            runCommand(player, npc, firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", "")));
        } else if ("gecko_animation".equals(type) || "geckolib_animation".equals(type)) {
            playGeckoAnimation(npc, action);
        } else if ("item".equals(type)) {
            applyItem(player, action);
        } else if ("faction_score".equals(type)) {
            applyFactionScore(player, action);
        } else if ("advancement".equals(type)) {
            applyAdvancement(player, action);
        } else if ("gecko_animation".equals(type)) {
            playGeckoAnimation(npc, action);
        } else if ("tag".equals(type)) {
            applyTag(player, action);
        } else if ("ftb_task".equals(type)) {
            // Quest actions resolve the quest id from "quest", then "key", then "value". The task
            // index defaults to 0.
            QuestCompatService.completeTask(player, questId(action), DialogueDocument.intValue(action, "task", 0));
        } else if ("ftb_complete".equals(type)) {
            QuestCompatService.completeQuest(player, questId(action));
        } else {
            Optional<DialogueFlowActionExecutor> flowExecutor = DialogueActionRegistry.flowExecutor(type);
            if (flowExecutor.isPresent()) {
                // Exceptions from addon code are caught and logged so a faulty addon cannot break
                // the conversation. A failed flow action returns KEEP_DIALOGUE, which keeps the
                // dialogue open rather than moving on.
                try {
                    DialogueActionOutcome outcome = flowExecutor.get().execute(player, npc, action);
                    return outcome == null ? DialogueActionOutcome.CONTINUE : outcome;
                } catch (RuntimeException exception) {
                    DochiGameEditorFabric.LOGGER.warn("Dialogue addon flow action failed type={} player={}: {}", type, player.getGameProfile().getName(), exception.getMessage());
                    return DialogueActionOutcome.KEEP_DIALOGUE;
                }
            }
            DialogueActionRegistry.executor(type).ifPresent(executor -> {
                try {
                    executor.execute(player, npc, action);
                } catch (RuntimeException exception) {
                    DochiGameEditorFabric.LOGGER.warn("Dialogue addon action failed type={} player={}: {}", type, player.getGameProfile().getName(), exception.getMessage());
                }
            });
        }
        return DialogueActionOutcome.CONTINUE;
    }

    /**
     * Nothing plays without an NPC. The clip comes from "animation", "clip" or "value". Playback
     * defaults to "once". Speed is clamped to 0 through 32, and an unparsable speed becomes 1.0.
     * Duration is clamped to 1 through 600 ticks and defaults to 600. For example, speed "50"
     * becomes 32 and durationTicks 0 becomes 1.
     */
    private static void playGeckoAnimation(LivingEntity npc, JsonObject action) {
        if (npc == null) {
            return;
        }
        String clip = firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""), DialogueDocument.string(action, "value", ""));
        String playback = firstNonBlank(DialogueDocument.string(action, "playback", ""), "once");
        double speed = Math.max(0.0D, Math.min(32.0D, parseDouble(DialogueDocument.string(action, "speed", "1.0"), 1.0D)));
        int durationTicks = Math.max(1, Math.min(600, DialogueDocument.intValue(action, "durationTicks", 600)));
        NpcModelApi.playAnimation(npc, "geckolib", clip, playback, speed, durationTicks);
    }

    private static boolean choiceConditionsPass(ServerPlayer player, LivingEntity npc, JsonObject choice) {
        return DialogueRuleRuntime.conditionsPass(player, npc, DialogueDocument.array(choice, "conditions"), DialogueDocument.string(choice, "conditionMode", "and"));
    }

    /**
     * Without a player nothing passes. An empty or null list passes. Non-object entries are
     * ignored. In "or" mode the first passing condition returns true; in any other mode the first
     * failing one returns false.
     */
    static boolean conditionsPassInternal(ServerPlayer player, LivingEntity npc, JsonArray conditions, String mode) {
        if (player == null) {
            return false;
        }
        if (conditions == null || conditions.size() == 0) {
            return true;
        }
        boolean useOr = "or".equalsIgnoreCase(mode);
        int valid = 0;
        for (JsonElement element : conditions) {
            if (!element.isJsonObject()) {
                continue;
            }
            valid++;
            boolean result = conditionPassInternal(player, npc, element.getAsJsonObject());
            if (useOr && result) {
                return true;
            }
            if (!useOr && !result) {
                return false;
            }
        }
        // When the loop finishes, "and" mode has seen no failure and returns true. "or" mode has
        // seen no success and returns false, unless no entry was an object, in which case it
        // returns true. For example, two failing conditions in "or" mode give valid 2, so the
        // result is false.
        return valid == 0 || !useOr;
    }

    static boolean conditionPassInternal(ServerPlayer player, LivingEntity npc, JsonObject condition) {
        // A missing type counts as "tag". The normalized type is lowercased, so matching here
        // ignores case. Any type not listed below goes to the addon condition registry.
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag")).toLowerCase(Locale.ROOT);
        return switch (type) {
            case "tag" -> tagCondition(player, condition);
            case "item" -> itemCondition(player, condition);
            case "faction_score" -> factionScoreCondition(player, condition);
            case "scoreboard" -> scoreboardCondition(player, condition);
            case "advancement" -> advancementCondition(player, condition);
            case "cnpc_stored_data" -> CustomNpcStoredDataCondition.test(player, npc, condition);
            case "ftb" -> ftbCondition(player, condition, false);
            case "ftb_task" -> ftbCondition(player, condition, true);
            default -> customConditionPass(player, npc, type, condition);
        };
    }

    /**
     * An unregistered type fails. An evaluator that throws is logged and counts as failed, so an
     * addon can never make a condition pass through an error.
     */
    private static boolean customConditionPass(ServerPlayer player, LivingEntity npc, String type, JsonObject condition) {
        return DialogueConditionRegistry.evaluator(type).map(evaluator -> {
            try {
                return evaluator.test(player, npc, condition);
            } catch (RuntimeException exception) {
                DochiGameEditorFabric.LOGGER.warn("Dialogue addon condition failed type={} player={}: {}", type, player.getGameProfile().getName(), exception.getMessage());
                return false;
            }
        }).orElse(false);
    }

    /**
     * A blank key means the tag is absent, so "not" with a blank key passes. Every op other than
     * "not" behaves as "has".
     */
    private static boolean tagCondition(ServerPlayer player, JsonObject condition) {
        String key = key(condition);
        boolean present = !key.isBlank() && player.getTags().contains(key);
        String op = DialogueDocument.string(condition, "op", "has");
        return "not".equals(op) ? !present : present;
    }

    /**
     * An unknown or blank item id counts as 0 held. The default op "has" and any unrecognised op
     * need at least one item, while "not" needs none. The expected value defaults to 1. For
     * example, ">=" with value 3 and 2 held fails.
     */
    private static boolean itemCondition(ServerPlayer player, JsonObject condition) {
        int count = countItem(player, key(condition));
        String op = DialogueDocument.string(condition, "op", "has");
        int expected = DialogueDocument.intValue(condition, "value", 1);
        return switch (op) {
            case "not" -> count <= 0;
            case ">=" -> count >= expected;
            case "<=" -> count <= expected;
            case "==" -> count == expected;
            case "!=" -> count != expected;
            case ">" -> count > expected;
            case "<" -> count < expected;
            default -> count > 0;
        };
    }

    /**
     * The faction comes from "faction" or the shared key lookup and may be a numeric id or a name.
     * An unresolved faction fails outright. The expected points come from "value", then "amount",
     * then 0. The op defaults to ">=".
     */
    private static boolean factionScoreCondition(ServerPlayer player, JsonObject condition) {
        String faction = firstNonBlank(DialogueDocument.string(condition, "faction", ""), key(condition));
        int factionId = CustomNpcFactionBridge.resolveFactionId(faction);
        if (factionId < 0) {
            return false;
        }
        int actual = CustomNpcFactionBridge.points(player, factionId);
        // The nested default makes "value" win over "amount", and 0 apply when neither is set.
        int expected = DialogueDocument.intValue(condition, "value", DialogueDocument.intValue(condition, "amount", 0));
        return compare(Integer.toString(actual), Integer.toString(expected), DialogueDocument.string(condition, "op", ">="));
    }

    private static boolean advancementCondition(ServerPlayer player, JsonObject condition) {
        String advancement = firstNonBlank(DialogueDocument.string(condition, "advancement", ""), key(condition));
        boolean present = advancementDone(player, advancement);
        String op = DialogueDocument.string(condition, "op", "has");
        return "not".equals(op) ? !present : present;
    }

    /**
     * A blank or unknown objective fails. A player with no score on an existing objective counts
     * as 0. For example, ">=" with value 0 then passes.
     */
    private static boolean scoreboardCondition(ServerPlayer player, JsonObject condition) {
        String objectiveId = firstNonBlank(DialogueDocument.string(condition, "objective", ""), key(condition));
        if (objectiveId.isBlank()) {
            return false;
        }
        Objective objective = player.getScoreboard().getObjective(objectiveId);
        if (objective == null) {
            return false;
        }
        ReadOnlyScoreInfo score = player.getScoreboard().getPlayerScoreInfo(player, objective);
        int actual = score == null ? 0 : score.value();
        int expected = DialogueDocument.intValue(condition, "value", DialogueDocument.intValue(condition, "amount", 0));
        return compare(Integer.toString(actual), Integer.toString(expected), DialogueDocument.string(condition, "op", ">="));
    }

    /**
     * Any malformed id, missing server, unknown advancement or runtime error reads as not done, so
     * conditions on advancements never throw.
     */
    private static boolean advancementDone(ServerPlayer player, String advancementId) {
        if (player == null || advancementId == null || advancementId.isBlank()) {
            return false;
        }
        try {
            ResourceLocation id = ResourceLocation.tryParse(advancementId.trim());
            if (id == null || player.getServer() == null) {
                return false;
            }
            AdvancementHolder advancement = player.getServer().getAdvancements().get(id);
            return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The quest op defaults to "completed". When "value" is present, the quest state is compared
     * with it, so "value": false turns the check into "not completed". Without "value", the state
     * is returned as is.
     */
    private static boolean ftbCondition(ServerPlayer player, JsonObject condition, boolean taskCondition) {
        String op = DialogueDocument.string(condition, "op", "completed");
        boolean state = taskCondition
                ? QuestCompatService.taskState(player, questId(condition), DialogueDocument.intValue(condition, "task", 0), op)
                : QuestCompatService.questState(player, questId(condition), op);
        if (condition.has("value")) {
            return state == DialogueDocument.bool(condition, "value", true);
        }
        return state;
    }

    /**
     * A blank key does nothing. DialogueTagOperation decides from the op (default "add") and
     * whether the tag is already present. Any case it does not mark as removal adds the tag.
     */
    private static void applyTag(ServerPlayer player, JsonObject action) {
        String key = key(action);
        if (key.isBlank()) {
            return;
        }
        String op = DialogueDocument.string(action, "op", "add");
        if (DialogueTagOperation.removes(op, player.getTags().contains(key))) {
            player.removeTag(key);
        } else {
            player.addTag(key);
        }
    }

    /**
     * The item comes from "itemId", then "key". The count comes from "count", then "amount",
     * defaulting to 1, and negatives become 0. "set" moves the held total to the count. For
     * example, count 5 while holding 8 takes 3, and count 10 while holding 8 gives 2. "take" and
     * "remove" take the count, and every other op gives it.
     */
    private static void applyItem(ServerPlayer player, JsonObject action) {
        Item item = itemFromId(firstNonBlank(DialogueDocument.string(action, "itemId", ""), DialogueDocument.string(action, "key", "")));
        int count = Math.max(0, DialogueDocument.intValue(action, "count", DialogueDocument.intValue(action, "amount", 1)));
        if (item == null) {
            return;
        }
        String op = DialogueDocument.string(action, "itemOp", "give");
        if ("set".equals(op)) {
            int current = countItem(player, item);
            if (count > current) {
                giveItem(player, item, count - current);
            } else if (count < current) {
                takeItem(player, item, current - count);
            }
            return;
        }
        if ("take".equals(op) || "remove".equals(op)) {
            takeItem(player, item, count);
        } else {
            giveItem(player, item, count);
        }
    }

    /**
     * The action becomes a vanilla command such as "advancement grant Alex only ns:path
     * criterion". Any advancementOp other than "revoke" grants. It runs without the NPC so the
     * target is the player's own name.
     */
    private static void applyAdvancement(ServerPlayer player, JsonObject action) {
        String advancement = firstNonBlank(DialogueDocument.string(action, "advancement", ""), DialogueDocument.string(action, "value", ""));
        if (advancement.isBlank()) {
            return;
        }
        String op = "revoke".equals(DialogueDocument.string(action, "advancementOp", "grant")) ? "revoke" : "grant";
        String criterion = DialogueDocument.string(action, "criterion", "");
        String command = "advancement " + op + " " + commandTargetName(player) + " only " + advancement;
        if (!criterion.isBlank()) {
            command = command + " " + criterion.trim();
        }
        runCommand(player, null, command);
    }

    /**
     * The source defaults to "customnpcs", which resolves the faction, reads the amount from
     * "amount" then "value", and applies the op through reflection. An unresolved faction does
     * nothing. "dnpc" passes the relation group and a long "amount" to DnpcRelationBridge. Any
     * other source is ignored.
     */
    private static void applyFactionScore(ServerPlayer player, JsonObject action) {
        String source = DialogueDocument.string(action, "scoreSource", "customnpcs");
        if ("customnpcs".equals(source)) {
            String faction = firstNonBlank(DialogueDocument.string(action, "faction", ""), DialogueDocument.string(action, "key", ""));
            int factionId = CustomNpcFactionBridge.resolveFactionId(faction);
            if (factionId < 0) {
                return;
            }
            String op = DialogueDocument.string(action, "factionOp", "add");
            int amount = DialogueDocument.intValue(action, "amount", DialogueDocument.intValue(action, "value", 0));
            CustomNpcFactionBridge.apply(player, factionId, op, amount);
            return;
        }
        if ("dnpc".equals(source) && player != null) {
            DnpcRelationBridge.apply(
                    player.getServer(),
                    player.getUUID(),
                    DialogueDocument.string(action, "relationGroup", ""),
                    DialogueDocument.string(action, "factionOp", "add"),
                    QuestJson.longValue(action, "amount", 0L)
            );
        }
    }

    private static void runCommand(ServerPlayer player, LivingEntity npc, String command) {
        ContextCommandRuntime.execute(player, npc, command, "Dialogue");
    }

    private static String commandTargetName(ServerPlayer player) {
        try {
            String name = player.getName().getString();
            return sanitizeCommandTarget(name);
        } catch (RuntimeException ignored) {
            return "@s";
        }
    }

    private static String sanitizeCommandTarget(String value) {
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "");
        return clean.isBlank() ? "@s" : clean;
    }

    private static int countItem(ServerPlayer player, String itemId) {
        Item item = itemFromId(itemId);
        if (item == null) {
            return 0;
        }
        return countItem(player, item);
    }

    /**
     * Main inventory, armor and offhand are all counted, so worn or offhand copies of the item
     * count toward conditions and "set".
     */
    private static int countItem(ServerPlayer player, Item item) {
        if (player == null || item == null) {
            return 0;
        }
        List<ItemStack> stacks = new ArrayList<>();
        collectStacks(player.getInventory().items, stacks);
        collectStacks(player.getInventory().armor, stacks);
        collectStacks(player.getInventory().offhand, stacks);
        int count = 0;
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.isEmpty() && stack.getItem() == item) {
                count += stackCount(stack);
            }
        }
        return count;
    }

    /**
     * Gives in stacks of up to 64. For example, 150 becomes 64, 64 and 22. Whatever the inventory
     * cannot take is dropped at the player rather than lost.
     */
    private static void giveItem(ServerPlayer player, Item item, int amount) {
        if (player == null || item == null || amount <= 0) {
            return;
        }
        int remaining = amount;
        while (remaining > 0) {
            int stackSize = Math.min(64, remaining);
            ItemStack stack = new ItemStack(item, stackSize);
            player.getInventory().add(stack);
            if (!stack.isEmpty()) {
                player.drop(stack, false);
            }
            // The remaining count drops by the stack size asked for, not by what fit, because
            // anything that did not fit has already been dropped.
            remaining -= stackSize;
        }
        syncPlayerInventory(player);
    }

    private static void takeItem(ServerPlayer player, Item item, int amount) {
        if (player == null || item == null || amount <= 0) {
            return;
        }
        Inventory inventory = player.getInventory();
        int remaining = amount;
        // Stacks are taken from items first, then offhand, then armor, so this order
        // decides which slots empty first. Asking for more than is held empties every matching
        // stack and stops there.
        remaining = takeFromStacks(inventory.items, item, remaining);
        remaining = takeFromStacks(inventory.offhand, item, remaining);
        remaining = takeFromStacks(inventory.armor, item, remaining);
        syncPlayerInventory(player);
    }

    /**
     * Shrinks matching stacks in place, in iteration order. It returns how many items are still
     * owed, and 0 once the request is met. For example, 10 owed against stacks of 4 and 16 empties
     * the first and leaves 10 in the second.
     */
    private static int takeFromStacks(Iterable<ItemStack> stacks, Item item, int amount) {
        int remaining = amount;
        for (ItemStack stack : stacks) {
            if (remaining <= 0) {
                return 0;
            }
            if (stack == null || stack.isEmpty() || stack.getItem() != item) {
                continue;
            }
            int take = Math.min(stack.getCount(), remaining);
            stack.shrink(take);
            remaining -= take;
        }
        return remaining;
    }

    /**
     * Marks the inventory changed and broadcasts both the player's own menu and any other open
     * container. This way the client sees the new contents even while a screen is open.
     */
    private static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * A null or blank id gives null, so callers treat the item as unknown. The trimmed id is
     * parsed as a resource location before the registry lookup.
     */
    private static Item itemFromId(String itemId) {
        String clean = itemId == null ? "" : itemId.trim();
        if (clean.isBlank()) {
            return null;
        }
        return DochiRegistryUtil.item(ResourceLocation.tryParse(clean));
    }

    /**
     * Flattens an ItemStack, an Iterable or an object array into the list by recursion. Values of
     * any other type add nothing.
     */
    private static void collectStacks(Object value, List<ItemStack> stacks) {
        if (value == null) {
            return;
        }
        if (value instanceof ItemStack stack) {
            stacks.add(stack);
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                collectStacks(item, stacks);
            }
            return;
        }
        if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            for (Object item : array) {
                collectStacks(item, stacks);
            }
        }
    }

    private static int stackCount(ItemStack stack) {
        return stack == null ? 0 : stack.getCount();
    }

    /**
     * The four ordering ops compare as doubles, with unparsable text treated as 0. "!=" and every
     * other op, including unknown ones, compare the exact text. Callers pass Integer.toString on
     * both sides, so text equality matches numeric equality there.
     */
    private static boolean compare(String actual, String expected, String op) {
        if (">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op)) {
            double left = parseDouble(actual, 0);
            double right = parseDouble(expected, 0);
            return switch (op) {
                case ">" -> left > right;
                case ">=" -> left >= right;
                case "<" -> left < right;
                default -> left <= right;
            };
        }
        if ("!=".equals(op)) {
            return !actual.equals(expected);
        }
        return actual.equals(expected);
    }

    /**
     * Shared fallback chain for the subject of a rule: "key", then "tag", then "quest", then
     * "value". The first non-blank value is returned trimmed.
     */
    private static String key(JsonObject object) {
        return firstNonBlank(DialogueDocument.string(object, "key", ""), DialogueDocument.string(object, "tag", ""), DialogueDocument.string(object, "quest", ""), DialogueDocument.string(object, "value", ""));
    }

    /**
     * Unlike key, the order here puts "quest" before "key", so a quest rule with both set uses
     * "quest".
     */
    private static String questId(JsonObject object) {
        return firstNonBlank(DialogueDocument.string(object, "quest", ""), DialogueDocument.string(object, "key", ""), DialogueDocument.string(object, "value", ""));
    }

    /**
     * Blank parts drop out, and exactly one slash separates the two. For example, "menus/" and
     * "shop" give "menus/shop".
     */
    private static String joinGuiPath(String folder, String file) {
        String cleanFolder = folder == null ? "" : folder.trim().replace('\\', '/');
        String cleanFile = file == null ? "" : file.trim().replace('\\', '/');
        if (cleanFolder.isBlank()) {
            return cleanFile;
        }
        if (cleanFile.isBlank()) {
            return cleanFolder;
        }
        return cleanFolder.endsWith("/") ? cleanFolder + cleanFile : cleanFolder + "/" + cleanFile;
    }

    /**
     * The extension check ignores case, so "Shop.JSON" is kept as is. A blank input gives an empty
     * string, which the caller treats as no path.
     */
    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return "";
        }
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * Removes any number of leading "./", then the display prefix, then the shorter legacy prefix,
     * then "gui/". Each prefix is removed at most once, and in this order. For example,
     * "./config/dochi_rpg_maker/gui/shop.json" becomes "shop.json".
     */
    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) {
            clean = clean.substring(2);
        }
        String displayPrefix = "config/dochi_rpg_maker/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "dochi_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        return clean;
    }

    /**
     * Returns the first non-null, non-blank argument trimmed, or an empty string when there is
     * none, so callers never get null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static boolean truthy(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    /**
     * Null and malformed text both give the fallback instead of throwing.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    private static String formatNumber(double value) {
        long whole = (long) value;
        return Math.abs(value - whole) < 0.0001D ? String.valueOf(whole) : String.valueOf(value);
    }

    /**
     * Walks up the class chain with getDeclaredField, so private fields declared in superclasses
     * are found too. It throws only after the chain ends.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invokeAny(Object target, String[] names, Object... args) throws ReflectiveOperationException {
        if (target == null || names == null) {
            return null;
        }
        Method method = findAnyMethod(target.getClass(), names, args == null ? 0 : args.length);
        method.setAccessible(true);
        return method.invoke(target, args == null ? new Object[0] : args);
    }

    private static Method findAnyMethod(Class<?> type, String[] names, int argCount) throws NoSuchMethodException {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getMethods()) {
                if (method.getParameterCount() == argCount && nameMatches(method.getName(), names)) {
                    return method;
                }
            }
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getParameterCount() == argCount && nameMatches(method.getName(), names)) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName());
    }

    private static boolean nameMatches(String name, String[] names) {
        for (String candidate : names) {
            if (candidate != null && candidate.equals(name)) {
                return true;
            }
        }
        return false;
    }

    // Reflective access to CustomNPCs faction data, so the mod is not a hard dependency.
    private static final class CustomNpcFactionBridge {
        /**
         * Numeric text is used directly as an id without a lookup, so "-3" returns -3, which
         * callers treat as unresolved. Other text goes to the CustomNPCs faction controller by
         * name. A blank name, missing mod, missing controller or unknown faction gives -1.
         */
        static int resolveFactionId(String raw) {
            String clean = raw == null ? "" : raw.trim();
            if (clean.isBlank()) {
                return -1;
            }
            try {
                return Integer.parseInt(clean);
            } catch (NumberFormatException ignored) {
            }
            try {
                Class<?> controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
                Field instanceField = controllerClass.getField("instance");
                Object controller = instanceField.get(null);
                if (controller == null) {
                    return -1;
                }
                Object faction = controller.getClass().getMethod("getFactionFromName", String.class).invoke(controller, clean);
                return factionId(faction);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return -1;
            }
        }

        /**
         * Reads the player's current points through getFactionPoints and computes the new total.
         * It then writes that total into the faction map for this id and saves the player data.
         * Any reflective or runtime failure ends silently with nothing applied.
         */
        static void apply(ServerPlayer player, int factionId, String op, int amount) {
            if (player == null || factionId < 0) {
                return;
            }
            try {
                Class<?> playerDataClass = Class.forName("noppes.npcs.controllers.data.PlayerData");
                Object data = playerDataClass.getMethod("get", Player.class).invoke(null, player);
                if (data == null) {
                    return;
                }
                Field factionDataField = findField(data.getClass(), "factionData");
                factionDataField.setAccessible(true);
                Object factionData = factionDataField.get(data);
                if (factionData == null) {
                    return;
                }
                int current = ((Number) factionData.getClass().getMethod("getFactionPoints", Player.class, int.class).invoke(factionData, player, factionId)).intValue();
                int target = factionTarget(current, amount, op);
                Field pointsField = findField(factionData.getClass(), "factionData");
                if (pointsField == null) {
                    return;
                }
                pointsField.setAccessible(true);
                Object points = pointsField.get(factionData);
                // If the field does not hold a Map, a new HashMap is stored in its place before
                // the write.
                if (!(points instanceof Map)) {
                    points = new HashMap<>();
                    pointsField.set(factionData, points);
                }
                @SuppressWarnings({"rawtypes", "unchecked"})
                Map<Integer, Integer> pointMap = (Map) points;
                pointMap.put(factionId, target);
                data.getClass().getMethod("save", boolean.class).invoke(data, true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        /**
         * Returns 0 when the mod, the player data or the faction data cannot be reached. A
         * condition on an unreadable but resolved faction therefore compares against 0 rather than
         * failing.
         */
        static int points(ServerPlayer player, int factionId) {
            if (player == null || factionId < 0) {
                return 0;
            }
            try {
                Class<?> playerDataClass = Class.forName("noppes.npcs.controllers.data.PlayerData");
                Object data = playerDataClass.getMethod("get", Player.class).invoke(null, player);
                if (data == null) {
                    return 0;
                }
                Field factionDataField = findField(data.getClass(), "factionData");
                factionDataField.setAccessible(true);
                Object factionData = factionDataField.get(data);
                if (factionData == null) {
                    return 0;
                }
                Object current = factionData.getClass().getMethod("getFactionPoints", Player.class, int.class).invoke(factionData, player, factionId);
                return current instanceof Number number ? number.intValue() : 0;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return 0;
            }
        }

        /**
         * The op is trimmed and compared without case. "set" uses the amount itself, floored at 0.
         * "take", "remove" and "subtract" lower the points by the amount's magnitude, floored at
         * 0. Every other op adds the magnitude. For example, current 10 with amount -4 gives 14
         * under "add" and 6 under "take".
         */
        private static int factionTarget(int current, int amount, String op) {
            String cleanOp = op == null ? "" : op.trim().toLowerCase(Locale.ROOT);
            if ("set".equals(cleanOp)) {
                return Math.max(0, amount);
            }
            int magnitude = Math.abs(amount);
            if ("take".equals(cleanOp) || "remove".equals(cleanOp) || "subtract".equals(cleanOp)) {
                return Math.max(0, current - magnitude);
            }
            return current + magnitude;
        }

        /**
         * Tries a public getId method first, then falls back to a field named "id" anywhere in the
         * class chain. If neither yields a number, it returns -1.
         */
        private static int factionId(Object faction) {
            if (faction == null) {
                return -1;
            }
            try {
                Object value = faction.getClass().getMethod("getId").invoke(faction);
                return value instanceof Number number ? number.intValue() : -1;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            try {
                Field id = findField(faction.getClass(), "id");
                id.setAccessible(true);
                Object value = id.get(faction);
                return value instanceof Number number ? number.intValue() : -1;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            return -1;
        }
    }
}
