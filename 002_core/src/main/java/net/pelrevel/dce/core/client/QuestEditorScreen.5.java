package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.QuestObjectiveEditorRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * The strings in these option arrays are written into the quest JSON exactly as listed.
     * Renaming one stops existing stored values from matching.
     */
    private static final String[] GROUP_MODES = {
            "all", "any", "sequence", "required_count"
    };
    private static final String[] ITEM_MODES = {
            "possession", "acquire", "delivery"
    };
    private static final String[] LOCATION_SHAPES = {"sphere", "box"};
    private static final String[] OPERATORS = {">=", ">", "==", "!=", "<", "<="};
    private static final String[] XP_MODES = {"points", "levels"};
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private JsonObject scoreTargets = new JsonObject();
    // Score targets are requested from the server only once, on first use.
    private boolean scoreCatalogRequested;
    private String status = "";

    private void buildObjectiveInspector(FormBuilder b) {
        // Two cases show the same prompt: nothing is selected, or the selected ID no longer
        // resolves to an objective in the quest.
        if (session.selectionKind() != QuestEditorSession.SelectionKind.OBJECTIVE
                || session.objectiveId().isBlank()) {
            b.note(q("no_objective", "Select an objective."), DrmUiTextColors.secondary());
            return;
        }
        JsonObject objective = session.document().findObjective(session.questId(), session.objectiveId());
        if (objective == null) {
            b.note(q("no_objective", "Select an objective."), DrmUiTextColors.secondary());
            return;
        }
        b.section(q("section.identity", "IDENTITY"));
        b.field("objective.id", q("objective_id", "Objective ID"), QuestJson.string(objective, "id", ""), 160);
        b.field("objective.title", q("title_label", "Title"), QuestJson.plainText(objective.get("title"), ""), 256);
        boolean optional = QuestJson.bool(objective, "optional", false);
        // The toggle writes the opposite of the value captured when the form was built, so it is
        // only correct if the form is rebuilt after each change.
        b.toggle(q("objective.optional", "Optional"), optional, () ->
                mutate("objective.optional", () -> objective.addProperty("optional", !optional)));

        // Groups have no type or required amount. Their inspector stops after the group fields.
        if (isObjectiveGroup(objective)) {
            b.section(q("section.objective_group", "OBJECTIVE GROUP"));
            String mode = QuestJson.string(objective, "mode", "all");
            b.select(q("objective.group_mode", "Group Mode"), optionLabel(mode), () -> openSinglePicker(
                    "objective.group_mode",
                    q("objective.group_mode", "Group Mode"),
                    List.of(GROUP_MODES),
                    mode,
                    value -> objective.addProperty("mode", value)
            ));
            // The requiredCount field only appears in required_count mode. Switching to another
            // mode leaves any stored count untouched.
            if ("required_count".equals(mode)) {
                b.number(
                        "objective.required_count",
                        q("objective.required_count", "Required Children"),
                        QuestJson.integer(objective, "requiredCount", 1)
                );
            }
            b.readonly(q("objective.children", "Children"),
                    Integer.toString(QuestJson.array(objective, "children").size()));
            return;
        }

        // With no stored type the objective is shown as a dialogue signal, and typeId normalises
        // the stored string before the switch below compares full ids.
        String type = QuestJson.typeId(QuestJson.string(objective, "type", "dialogue_signal"));
        b.section(q("section.objective", "OBJECTIVE"));
        b.selectAndNumber(
                q("type", "Type"),
                objectiveTypeLabel(type),
                () -> openObjectiveTypePicker(objective, type),
                "objective.required",
                q("required", "Required"),
                Math.max(1, QuestJson.longValue(objective, "required", 1))
        );

        switch (type) {
            case "dochi_rpg_maker:location" -> buildLocationObjectiveInspector(b, objective);
            case "dochi_rpg_maker:item" -> buildItemObjectiveInspector(b, objective);
            case "dochi_rpg_maker:kill" -> buildKillObjectiveInspector(b, objective);
            case "dochi_rpg_maker:faction_score" -> buildFactionObjectiveInspector(b, objective);
            case "dochi_rpg_maker:external_unresolved" -> {
                b.section(q("section.mapping", "MANUAL MAPPING"));
                b.note(
                        QuestJson.string(objective, "reason", q(
                                "objective.unresolved",
                                "Choose a supported objective type."
                        )),
                        0xFFFFB070
                );
            }
            // Types not handled here fall back to a registered editor extension. If none exists,
            // only a help note is shown.
            default -> {
                var extension = QuestObjectiveEditorRegistry.find(type);
                if (extension != null) {
                    b.select(
                            DochiGameEditorText.translate(extension.labelKey()),
                            extension.summary(objective),
                            () -> {
                                // Visible fields are committed first so typed text is not lost
                                // while the extension's editor is open. If the commit fails, the
                                // extension is not opened.
                                if (commitVisibleFields()) {
                                    extension.open(this, objective, () -> {
                                        // On return the session is marked changed and init
                                        // runs again, so the inspector reflects the edit.
                                        session.changed();
                                        init();
                                    });
                                }
                            }
                    );
                    b.liveValue(() -> extension.currentValue(objective));
                } else {
                    b.note(DochiGameEditorText.translate(
                            "dochi.dialogue.quest.direct_objective_help"
                    ), DrmUiTextColors.secondary());
                }
            }
        }
    }

    private void buildLocationObjectiveInspector(
            FormBuilder b,
            JsonObject objective
    ) {
        JsonObject target = QuestJson.object(objective, "target");
        b.section(q("section.target", "TARGET"));
        b.fieldWithPicker(
                "objective.dimension",
                q("dimension", "Dimension"),
                QuestJson.string(target, "dimension", "minecraft:overworld"),
                192,
                () -> openSinglePicker(
                        "objective.dimension",
                        q("dimension", "Dimension"),
                        List.of(
                                "minecraft:overworld",
                                "minecraft:the_nether",
                                "minecraft:the_end"
                        ),
                        QuestJson.string(
                                target,
                                "dimension",
                                "minecraft:overworld"
                        ),
                        value -> {
                            target.addProperty("dimension", value);
                            // Adding target back makes sure the objective holds this object,
                            // whether or not it already had a "target" entry.
                            objective.add("target", target);
                        }
                )
        );
        // The shape is inferred rather than stored. It is "box" only when both min and max exist,
        // so a target with just one of them shows as a sphere.
        String shape = target.has("min") && target.has("max") ? "box" : "sphere";
        b.select(q("objective.shape", "Shape"), optionLabel(shape), () -> openSinglePicker(
                "objective.shape",
                q("objective.shape", "Shape"),
                List.of(LOCATION_SHAPES),
                shape,
                value -> setLocationShape(objective, value)
        ));
        if ("box".equals(shape)) {
            // The default box runs from (0, 64, 0) to (1, 65, 1), a single 1×1×1 block region.
            JsonArray min = triple(QuestJson.array(target, "min"), 0, 64, 0);
            JsonArray max = triple(QuestJson.array(target, "max"), 1, 65, 1);
            b.coordinateRow("objective.min", q("objective.min", "Min XYZ"), min);
            b.coordinateRow("objective.max", q("objective.max", "Max XYZ"), max);
        } else {
            // The default sphere is centred at (0, 64, 0) with radius 4.
            JsonArray position = triple(QuestJson.array(target, "position"), 0, 64, 0);
            b.coordinateRadiusRow(
                    "objective.position",
                    q("objective.position", "Position"),
                    position,
                    "objective.radius",
                    q("objective.radius", "Radius"),
                    QuestJson.longValue(target, "radius", 4)
            );
        }
        b.action(q("objective.use_current", "Use Current Position"), this::useCurrentLocation);
    }

    private void buildItemObjectiveInspector(FormBuilder b, JsonObject objective) {
        b.section(q("section.item", "ITEM"));
        // The item is read from the top-level "item" first and then from target.item. The picker
        // only ever writes the top-level key.
        String item = firstNonBlank(
                QuestJson.string(objective, "item", ""),
                QuestJson.string(QuestJson.object(objective, "target"), "item", "")
        );
        b.fieldWithPicker(
                "objective.item",
                q("item_id", "Item"),
                item,
                256,
                () -> openSinglePicker(
                        "objective.item",
                        q("picker.item", "Select Item"),
                        Arrays.asList(EditorValueProvider.itemIds()),
                        item,
                        value -> objective.addProperty("item", value)
                )
        );
        String mode = QuestJson.string(objective, "itemMode", "possession");
        b.select(q("item_mode", "Mode"), optionLabel(mode), () -> openSinglePicker(
                "objective.item_mode",
                q("item_mode", "Item Mode"),
                List.of(ITEM_MODES),
                mode,
                value -> objective.addProperty("itemMode", value)
        ));
    }

    private void buildKillObjectiveInspector(FormBuilder b, JsonObject objective) {
        b.section(q("section.target", "TARGET"));
        String entity = QuestJson.string(objective, "entity", "");
        b.fieldWithPicker(
                "objective.entity",
                q("entity_id", "Entity"),
                entity,
                192,
                () -> openSinglePicker(
                        "objective.entity",
                        q("picker.entity", "Select Entity"),
                        Arrays.asList(EditorValueProvider.entityTypeIds()),
                        entity,
                        value -> objective.addProperty("entity", value)
                )
        );
        String displayEntity = QuestJson.string(objective, "displayEntity", "");
        b.fieldWithPicker("objective.display_entity",
                q("objective.display_entity", "Preview Entity Override"), displayEntity, 192,
                () -> openSinglePicker("objective.display_entity",
                        q("picker.entity", "Select Entity"),
                        Arrays.asList(EditorValueProvider.entityTypeIds()), displayEntity,
                        value -> objective.addProperty("displayEntity", value)));
        b.field(
                "objective.entity_tag",
                q("objective.entity_tag", "Entity Type Tag"),
                QuestJson.string(objective, "entityTag", ""),
                192
        );
        b.field(
                "objective.entity_name",
                q("objective.npc_name", "NPC Name"),
                QuestJson.string(objective, "entityName", ""),
                192
        );
        b.field(
                "objective.custom_tags",
                q("objective.custom_tags", "Custom Tags"),
                customTagsText(objective),
                256
        );
        b.note(
                q(
                        "objective.kill_filters_help",
                        "Non-empty filters are combined. Separate custom tags with commas."
                ),
                DrmUiTextColors.secondary()
        );
    }

    private void buildFactionObjectiveInspector(FormBuilder b, JsonObject objective) {
        b.section(q("section.faction", "FACTION"));
        b.field(
                "objective.faction",
                q("faction", "Faction ID / Name"),
                QuestJson.string(objective, "faction", ""),
                192
        );
        // Operators are shown as the raw symbol, not through optionLabel.
        String op = QuestJson.string(objective, "op", ">=");
        b.select(q("operator", "Operator"), op, () -> openSinglePicker(
                "objective.operator",
                q("operator", "Operator"),
                List.of(OPERATORS),
                op,
                value -> objective.addProperty("op", value)
        ));
    }

    private void buildRewardInspector(FormBuilder b) {
        JsonObject reward = selectedReward();
        if (reward == null) {
            b.note(q("no_reward", "Select a reward."), DrmUiTextColors.secondary());
            return;
        }
        // A reward with no type is treated as XP.
        String type = QuestJson.typeId(QuestJson.string(reward, "type", "xp"));
        b.section(q("section.identity", "IDENTITY"));
        b.field("reward.id", q("reward_id", "Reward ID"), QuestJson.string(reward, "id", ""), 160);
        b.section(q("section.reward", "REWARD"));
        b.select(
                q("type", "Type"),
                rewardTypeLabel(type),
                () -> openRewardTypePicker(reward, type)
        );
        // Amount is shown for every reward type, including command and unknown types.
        b.number("reward.amount", q("amount", "Amount"), QuestJson.longValue(reward, "amount", 1));
        switch (type) {
            case "dochi_rpg_maker:item" -> {
                String item = QuestJson.string(reward, "item", "minecraft:stone");
                b.fieldWithPicker(
                        "reward.item",
                        q("item_id", "Item"),
                        item,
                        256,
                        () -> openSinglePicker(
                                "reward.item",
                                q("picker.item", "Select Item"),
                                Arrays.asList(EditorValueProvider.itemIds()),
                                item,
                                value -> reward.addProperty("item", value)
                        )
                );
            }
            case "dochi_rpg_maker:currency" -> {
                String currency = QuestJson.string(reward, "currency", "coin");
                List<String> values = Arrays.asList(
                        EditorValueProvider.currencyIds(false, List.of(), currency)
                );
                b.fieldWithPicker(
                        "reward.currency",
                        q("currency_id", "Currency"),
                        currency,
                        160,
                        () -> openSinglePicker(
                                "reward.currency",
                                q("picker.currency", "Select Currency"),
                                values,
                                currency,
                                value -> reward.addProperty("currency", value)
                        )
                );
            }
            case "dochi_rpg_maker:command" -> {
                b.command("reward.command",
                        q("command", "Command"),
                        QuestJson.string(reward, "command", ""));
                b.note(q("command.placeholder_help",
                                "@s = player · @npc = current NPC context · {player} / {uuid} are supported"),
                        DrmUiTextColors.secondary());
            }
            case "dochi_rpg_maker:xp" -> {
                // "mode" wins over "xpMode". Picking a value writes "mode" and removes "xpMode",
                // so only one key remains afterwards.
                String mode = QuestJson.string(reward, "mode",
                        QuestJson.string(reward, "xpMode", "points"));
                b.select(
                        q("xp_mode", "XP Mode"),
                        optionLabel(mode),
                        () -> openSinglePicker(
                                "reward.xp_mode",
                                q("xp_mode", "XP Mode"),
                                List.of(XP_MODES),
                                mode,
                                value -> {
                                    reward.addProperty("mode", value);
                                    reward.remove("xpMode");
                                }
                        )
                );
            }
            // Unknown reward types can only be edited through their raw "value" string.
            default -> b.field(
                    "reward.value",
                    q("value", "Value"),
                    QuestJson.string(reward, "value", ""),
                    512
            );
        }
    }

    private void buildActionInspector(FormBuilder b) {
        JsonObject action = selectedAction();
        if (action == null) {
            b.note(q("actions.empty", "Add or select a quest event action."), DrmUiTextColors.secondary());
            return;
        }
        String type = QuestJson.string(action, "type", "command");
        b.section(q("section.action", "ACTION"));
        b.note(q(
                "actions.after_complete_help",
                "Runs once after rewards are granted and the quest enters Completed state."
        ), DrmUiTextColors.secondary());
        b.select(
                q("type", "Type"),
                optionLabel(type),
                () -> openActionTypePicker(action, type)
        );
        // For a DNPC-sourced faction_score action the generic description is skipped, because
        // buildScoreAction shows its own relation help for that source.
        DialogueActionRegistry.find(type).ifPresent(descriptor -> {
            if ("faction_score".equals(type)
                    && "dnpc".equals(QuestJson.string(action, "scoreSource", "customnpcs"))) return;
            // The per-type translation key wins. The descriptor's description is only the fallback
            // text.
            String help = q(
                    "actions.help." + type,
                    DochiGameEditorText.translateIfKey(descriptor.description())
            );
            if (!help.isBlank()) b.note(help, DrmUiTextColors.secondary());
        });
        switch (type) {
            case "command" -> {
                b.command("action.command",
                        q("command", "Command"),
                        firstNonBlank(QuestJson.string(action, "command", ""), QuestJson.string(action, "value", "")));
                b.note(q("command.placeholder_help",
                                "@s = player · @npc = current NPC context · {player} / {uuid} are supported"),
                        DrmUiTextColors.secondary());
            }
            case "tag" -> {
                String op = QuestJson.string(action, "op", "add");
                b.select(
                        q("operator", "Operation"),
                        optionLabel(op),
                        () -> openSinglePicker(
                                "action.op",
                                q("operator", "Operation"),
                                List.of("add", "remove", "toggle"),
                                op,
                                value -> action.addProperty("op", value)
                        )
                );
                b.field("action.key", q("actions.tag", "Tag"), QuestJson.string(action, "key", ""), 192);
            }
            case "item" -> {
                String op = QuestJson.string(action, "itemOp", "give");
                b.select(
                        q("operator", "Operation"),
                        optionLabel(op),
                        () -> openSinglePicker(
                                "action.item_op",
                                q("operator", "Operation"),
                                List.of("give", "take", "set"),
                                op,
                                value -> action.addProperty("itemOp", value)
                        )
                );
                // Lookup order is itemId, then key, then minecraft:stone. The picker writes only
                // itemId.
                String item = firstNonBlank(
                        QuestJson.string(action, "itemId", ""),
                        QuestJson.string(action, "key", ""),
                        "minecraft:stone"
                );
                b.fieldWithPicker(
                        "action.item",
                        q("item_id", "Item"),
                        item,
                        256,
                        () -> openSinglePicker(
                                "action.item",
                                q("picker.item", "Select Item"),
                                Arrays.asList(EditorValueProvider.itemIds()),
                                item,
                                value -> action.addProperty("itemId", value)
                        )
                );
                b.number(
                        "action.count",
                        q("amount", "Amount"),
                        QuestJson.longValue(action, "count", 1)
                );
            }
            case "faction_score" -> buildScoreAction(b, action);
            case "advancement" -> {
                actionOperation(b, action, "advancementOp", java.util.List.of("grant", "revoke"), "grant");
                String advancement = firstNonBlank(QuestJson.string(action, "advancement", ""),
                        QuestJson.string(action, "value", ""), "minecraft:story/root");
                b.fieldWithPicker("action.advancement", q("actions.advancement", "Advancement"), advancement,
                        256, () -> openSinglePicker("action.advancement",
                                q("actions.advancement", "Advancement"),
                                Arrays.asList(EditorValueProvider.advancementIds()),
                                advancement, value -> action.addProperty("advancement", value)));
                b.field("action.criterion", q("actions.criterion", "Criterion"),
                        QuestJson.string(action, "criterion", ""), 160);
            }
            // Both animation type ids share the same fields.
            case "gecko_animation", "geckolib_animation" -> {
                b.field("action.animation", q("actions.animation", "Animation clip"),
                        firstNonBlank(QuestJson.string(action, "animation", ""),
                                QuestJson.string(action, "clip", ""),
                                QuestJson.string(action, "value", "idle")), 160);
                actionOperation(b, action, "playback", java.util.List.of("once", "loop", "hold_last"), "once");
                b.field("action.speed", q("actions.speed", "Playback speed"),
                        QuestJson.string(action, "speed", "1.0"), 16);
                // The default of 600 ticks is 30 seconds at 20 ticks per second.
                b.number("action.durationTicks", q("actions.duration", "Duration (ticks)"),
                        QuestJson.longValue(action, "durationTicks", 600));
            }
            case "ftb_task", "ftb_complete" -> {
                String quest = QuestJson.string(action, "quest", "");
                b.fieldWithPicker("action.quest", q("quest_id", "Quest"), quest, 192, () -> {
                    // Visible fields are committed before the picker opens. A failed commit
                    // cancels the open.
                    if (!commitVisibleFields()) return;
                    QuestCompatClientService.openQuestPicker(this, quest, selected -> {
                        // Keep this order: beforeMutation before the property is written, then
                        // changed, then the rebuild.
                        session.beforeMutation("action.quest");
                        action.addProperty("quest", selected);
                        session.changed();
                        init();
                    });
                });
                // The task index is only offered for ftb_task. It defaults to 0.
                if ("ftb_task".equals(type)) b.number("action.task", q("actions.ftb_task", "FTB task index"),
                        QuestJson.longValue(action, "task", 0));
            }
            default -> {
                // Any "quest_" type without a stored quest defaults to the quest being edited,
                // qualified by pack. For example, pack "demo" and quest "intro" give "demo:intro".
                if (type.startsWith("quest_")) {
                    String questId = firstNonBlank(
                            DialogueQuestAction.questId(action),
                            session.document().packId() + ":" + session.questId()
                    );
                    b.fieldWithPicker("action.quest", q("quest_id", "Quest"), questId,
                            192, () -> {
                        if (!commitVisibleFields()) return;
                        // The picker lists the drafts in this document, not server quests. Each ID
                        // is prefixed with the pack ID, and the title falls back to the bare ID.
                        List<DrmQuestCatalog.Entry> drafts = session.document()
                                .questIds().stream().map(id -> {
                                    JsonObject draft = session.document().quest(id);
                                    return new DrmQuestCatalog.Entry(
                                            session.document().packId() + ":" + id,
                                            QuestJson.plainText(draft.get("title"), id), "",
                                            QuestJson.plainText(draft.get("description"), ""),
                                            List.of(), "");
                                }).toList();
                        DrmQuestPickerScreen.open(this, questId, drafts, selected -> {
                            session.beforeMutation("action.quest");
                            DialogueQuestAction.setQuestId(action, selected);
                            session.changed();
                            init();
                        });
                    });
                    // Only quest_signal carries a signal key and amount.
                    if ("quest_signal".equals(type)) {
                        b.field("action.signal", q("signal", "Signal Key"),
                                QuestJson.string(action, "signal", ""), 192);
                        b.number("action.amount", q("amount", "Amount"),
                                QuestJson.longValue(action, "amount", 1));
                    }
                    if (DialogueQuestAction.objectiveAction(type)) {
                        String objectiveId = DialogueQuestAction.objectiveId(action);
                        b.fieldWithPicker("action.objective", q("objective.id", "Objective ID"), objectiveId, 192,
                                () -> openActionObjectivePicker(action, objectiveId));
                    }
                } else buildRegisteredActionFields(b, action, type);
            }
        }
    }

    private void buildScoreAction(FormBuilder b, JsonObject action) {
        // The flag is set before the request goes out, so rebuilding the form again and again
        // sends at most one request. Until a reply arrives, scoreTargets stays empty and DNPC
        // counts as unavailable.
        if (!scoreCatalogRequested) { scoreCatalogRequested = true; QuestNetwork.requestScoreTargets(); }
        String source = QuestJson.string(action, "scoreSource", "customnpcs");
        List<String> sources = new ArrayList<>(List.of("customnpcs"));
        // DNPC is offered when the server reports it, or when the action already stores it. The
        // second case keeps an existing choice selectable and visible even if the server lacks
        // DNPC.
        if (QuestJson.bool(scoreTargets, "dnpcAvailable", false) || "dnpc".equals(source)) sources.add("dnpc");
        b.select(q("actions.score_source", "Score target"), scoreSourceLabel(source), () -> openSinglePicker(
                "action.scoreSource", q("actions.score_source", "Score target"), sources, source,
                value -> action.addProperty("scoreSource", value)));
        actionOperation(b, action, "factionOp", java.util.List.of("add", "take", "set"), "add");
        boolean dnpc = "dnpc".equals(source);
        // DNPC targets are stored under "relationGroup". CustomNPCs targets go under "faction",
        // with "key" read as a fallback for older actions.
        String property = dnpc ? "relationGroup" : "faction";
        String current = dnpc ? QuestJson.string(action, property, "")
                : firstNonBlank(QuestJson.string(action, property, ""), QuestJson.string(action, "key", ""));
        b.fieldWithPicker("action." + property,
                dnpc ? q("actions.relation_group", "Relation group") : q("faction", "Faction ID / Name"),
                current, 192, () -> openScoreTargetPicker(action, source, current));
        b.number("action.amount", q("amount", "Amount"), QuestJson.longValue(action, "amount", 1));
        if (dnpc) b.note(q("actions.relation_help",
                        "Changes this player's reputation with the selected DNPC group. The result is limited to -1,000,000..1,000,000."),
                DrmUiTextColors.secondary());
        // The action is left as stored; only a warning is added when the server does not report
        // DNPC.
        if (dnpc && !QuestJson.bool(scoreTargets, "dnpcAvailable", false))
            b.note(q("actions.relation_unavailable",
                            "A compatible DNPC server is required. The stored action is preserved."),
                    0xFFFFB070);
    }

    private static String scoreSourceLabel(String source) {
        return "dnpc".equals(source) ? q("actions.score_source_dnpc", "DNPC relation")
                : q("actions.score_source_customnpcs", "CustomNPCs faction");
    }

    /**
     * The label is "name [id]" when the server gives a distinct name, for example "City Guard
     * [guards]". An ID not in the catalog is shown as itself.
     */
    private String scoreTargetLabel(String source, String id) {
        for (JsonElement value : QuestJson.array(scoreTargets, source)) {
            if (!value.isJsonObject()) continue;
            JsonObject row = value.getAsJsonObject();
            if (id.equals(QuestJson.string(row, "id", ""))) {
                String name = QuestJson.string(row, "name", id);
                return name.equals(id) ? id : name + " [" + id + "]";
            }
        }
        return id;
    }

    /**
     * Labels are chosen by picker key. "action.json" values are shown raw, and every other key
     * goes through optionLabel.
     */
    private String pickerValueLabel(String key, String value) {
        if ("action.scoreSource".equals(key)) return scoreSourceLabel(value);
        if (key.startsWith("action.scoreTarget.")) {
            return scoreTargetLabel(key.substring("action.scoreTarget.".length()), value);
        }
        return "action.json".equals(key) ? value : optionLabel(value);
    }

    private void openScoreTargetPicker(JsonObject action, String source, String current) {
        if (!commitVisibleFields()) return;
        // The value captured at build time can be stale once the visible fields are committed, so
        // the current stored property is read again. The captured value is used only when that
        // property is absent.
        current = QuestJson.string(action, "dnpc".equals(source) ? "relationGroup" : "faction", current);
        // Non-object rows and blank IDs are dropped, so only selectable IDs reach the picker.
        List<String> ids = QuestJson.array(scoreTargets, source).asList().stream()
                .filter(JsonElement::isJsonObject).map(value -> QuestJson.string(value.getAsJsonObject(), "id", ""))
                .filter(value -> !value.isBlank()).toList();
        // With no targets, no picker opens and the reason is shown in the status line instead.
        if (ids.isEmpty()) {
            status = q("actions.no_score_targets",
                    "No targets are registered on the server. Create a faction or relation group first.");
            return;
        }
        // The source is embedded in the picker key so pickerValueLabel can recover it from the key
        // suffix.
        openSinglePicker("action.scoreTarget." + source,
                q("actions.pick_score_target", "Select score target"), ids, current,
                value -> action.addProperty("dnpc".equals(source) ? "relationGroup" : "faction", value));
    }
}
