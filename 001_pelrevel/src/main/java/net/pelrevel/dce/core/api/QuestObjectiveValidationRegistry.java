package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.quest.LegacyDrmQuests;
import net.pelrevel.dce.core.quest.QuestDefinition;
import net.pelrevel.dce.core.quest.QuestValidationReport;

/**
 * Extra checks for objectives of a given type (e.g. that a badge objective names a badge), kept
 * per objective type so an add-on validates only its own objectives.
 */
public final class QuestObjectiveValidationRegistry {
    private static final Map<String, List<Validator>> VALIDATORS = new LinkedHashMap<>();

    private QuestObjectiveValidationRegistry() {
    }

    /** Reports problems of one objective found at {@code path} in the pack being validated. */
    @FunctionalInterface
    public interface Validator {
        void validate(QuestDefinition.Objective objective, String path, QuestValidationReport report);
    }

    public static void register(String type, Validator validator) {
        if (validator == null) throw new IllegalArgumentException("quest objective validator is null");
        String key = QuestObjectiveTypeRegistry.normalize(type);
        if (key.isBlank()) throw new IllegalArgumentException("quest objective type is blank");
        synchronized (QuestObjectiveValidationRegistry.class) {
            VALIDATORS.computeIfAbsent(key, ignored -> new ArrayList<>()).add(validator);
        }
        if (LegacyDrmApi.owned(key)) LegacyDrmQuests.registerValidator(key, validator);
    }

    /** Runs every validator registered for the objective's type against it. */
    public static void validate(QuestDefinition.Objective objective, String path, QuestValidationReport report) {
        if (objective == null || report == null) return;
        List<Validator> validators;
        synchronized (QuestObjectiveValidationRegistry.class) {
            validators = List.copyOf(VALIDATORS.getOrDefault(QuestObjectiveTypeRegistry.normalize(objective.type()), List.of()));
        }
        for (Validator validator : validators) validator.validate(objective, path, report);
    }
}
