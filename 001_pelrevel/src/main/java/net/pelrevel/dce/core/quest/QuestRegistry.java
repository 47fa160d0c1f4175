/*
 * Builds the set of enabled, valid quest definitions from stored quest packs and serves it to
 * lookups. It publishes that set as one immutable snapshot, which readers use without locking.
 * reload lists the packs, validates and filters each one, and indexes the quests by full id and by
 * start policy. It then swaps the snapshot in with a single volatile write. Every public lookup
 * first calls syncDrmDefinitions, which compares the current legacy DRM snapshot with the one
 * recorded at the last reload and reloads when they differ.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.DochiGameEditorMod;

public final class QuestRegistry {
    /**
     * Replaced whole on each reload and never changed in place, so a reader that fetches it once
     * sees packs, quests, issues and indexes from the same reload. It starts empty until the first
     * reload.
     */
    private static volatile Snapshot active = new Snapshot(Map.of(), Map.of(), List.of(), List.of(), Map.of());
    /**
     * Legacy snapshot taken at the start of the last reload, used for comparison in
     * syncDrmDefinitions. It is null until the first reload.
     */
    private static volatile LegacyDrmQuests.Snapshot drmSnapshot;

    private QuestRegistry() {
    }

    public static synchronized ReloadResult reload() {
        // Captured before anything loads but recorded only after publishing. A source change
        // during the reload therefore still differs from the recorded value and causes another
        // reload on the next lookup.
        LegacyDrmQuests.Snapshot sourceSnapshot = LegacyDrmQuests.snapshot();
        QuestBootstrap.bootstrap();
        Map<String, QuestPackSnapshot> packs = new LinkedHashMap<>();
        Map<String, QuestDefinition> quests = new LinkedHashMap<>();
        List<PackIssue> issues = new ArrayList<>();
        try {
            for (QuestPackStorage.PackSummary summary : QuestPackStorage.list()) {
                try {
                    QuestPackSnapshot pack = QuestPackStorage.load(summary.id());
                    QuestValidationReport report = QuestValidator.validate(pack);
                    // A pack with any validation error is dropped entirely and reported with its
                    // error and warning counts. Warnings alone don't block it.
                    if (!report.valid()) {
                        issues.add(new PackIssue(summary.id(), report.summary()));
                        continue;
                    }
                    JsonObject metadata = pack.pack();
                    // A pack with no "enabled" flag counts as enabled, and a disabled pack is
                    // skipped without an issue entry.
                    if (!QuestJson.bool(metadata, "enabled", true)) {
                        continue;
                    }
                    packs.put(pack.packId(), pack);
                    for (QuestDefinition quest : pack.compiledQuests()) {
                        // Full ids that collide across packs are not reported: a later pack in
                        // listing order replaces the earlier quest.
                        quests.put(quest.fullId(), quest);
                    }
                } catch (IOException | RuntimeException exception) {
                    // A failing pack is recorded and skipped so the rest still load. A null
                    // exception message becomes the text "null".
                    issues.add(new PackIssue(summary.id(), String.valueOf(exception.getMessage())));
                }
            }
        } catch (IOException exception) {
            // If the packs can't be listed at all, the failure is reported under pack id "*" and
            // the registry holds no quests.
            issues.add(new PackIssue("*", String.valueOf(exception.getMessage())));
        }
        List<QuestDefinition> orderedQuests = quests.values().stream()
                .sorted(Comparator.comparing(QuestDefinition::fullId))
                .toList();
        // Quests are grouped in full-id order, so each start-policy list is sorted too. Keys are
        // stored exactly as startPolicy returns them.
        Map<String, List<QuestDefinition>> byStartPolicy = new LinkedHashMap<>();
        for (QuestDefinition quest : orderedQuests) {
            byStartPolicy.computeIfAbsent(quest.startPolicy(), ignored -> new ArrayList<>()).add(quest);
        }
        byStartPolicy.replaceAll((ignored, values) -> List.copyOf(values));
        active = new Snapshot(
                Map.copyOf(packs),
                Map.copyOf(quests),
                List.copyOf(issues),
                orderedQuests,
                Map.copyOf(byStartPolicy)
        );
        drmSnapshot = sourceSnapshot;
        if (!issues.isEmpty()) {
            // Logs only when some pack had an issue, so a reload without issues writes nothing.
            DochiGameEditorMod.log("quest registry reloaded packs=" + packs.size() + " quests=" + quests.size() + " issues=" + issues.size());
        }
        return new ReloadResult(packs.size(), quests.size(), List.copyOf(issues));
    }

    public static Optional<QuestDefinition> find(String fullId) {
        syncDrmDefinitions();
        return Optional.ofNullable(active.quests.get(normalizeFullId(fullId)));
    }

    public static List<QuestDefinition> withStartPolicy(String startPolicy) {
        syncDrmDefinitions();
        // The query is trimmed and lowercased, e.g. " Manual " becomes "manual", so it matches
        // only policies stored in lowercase.
        String clean = startPolicy == null ? "" : startPolicy.trim().toLowerCase(Locale.ROOT);
        return active.byStartPolicy.getOrDefault(clean, List.of());
    }

    public static Collection<QuestDefinition> all() {
        syncDrmDefinitions();
        return active.orderedQuests;
    }

    public static Optional<QuestPackSnapshot> pack(String id) {
        syncDrmDefinitions();
        return Optional.ofNullable(active.packs.get(QuestJson.localId(id)));
    }

    public static List<PackIssue> issues() {
        syncDrmDefinitions();
        return active.issues;
    }

    /**
     * Gives the revision of the pack that supplied the quest in the current snapshot. It returns
     * "" for a null quest or for a pack that isn't loaded.
     */
    public static String revisionFor(QuestDefinition quest) {
        syncDrmDefinitions();
        if (quest == null) {
            return "";
        }
        QuestPackSnapshot pack = active.packs.get(quest.packId());
        return pack == null ? "" : pack.revision();
    }

    /**
     * The first comparison runs without the lock and is repeated under the class lock, so threads
     * that raced past it cause only one reload. A null source leaves the registry as it is.
     */
    private static void syncDrmDefinitions() {
        LegacyDrmQuests.Snapshot source = LegacyDrmQuests.snapshot();
        if (source == null || source.sameAs(drmSnapshot)) {
            return;
        }
        synchronized (QuestRegistry.class) {
            if (!source.sameAs(drmSnapshot)) {
                reload();
            }
        }
    }

    /**
     * " Main:Intro " becomes "main" and "intro" before QuestJson.fullQuestId builds the id. With
     * limit 2, "a:b:c" splits into "a" and "b:c". Input without a colon maps to "" instead of
     * being resolved.
     */
    private static String normalizeFullId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!clean.contains(":")) {
            return "";
        }
        String[] parts = clean.split(":", 2);
        return QuestJson.fullQuestId(parts[0], parts[1]);
    }

    public record PackIssue(String packId, String message) {
    }

    public record ReloadResult(int packCount, int questCount, List<PackIssue> issues) {
    }

    /**
     * Immutable bundle of everything one reload produced, swapped in as a unit.
     */
    private record Snapshot(
            Map<String, QuestPackSnapshot> packs,
            Map<String, QuestDefinition> quests,
            List<PackIssue> issues,
            List<QuestDefinition> orderedQuests,
            Map<String, List<QuestDefinition>> byStartPolicy
    ) {
    }
}
