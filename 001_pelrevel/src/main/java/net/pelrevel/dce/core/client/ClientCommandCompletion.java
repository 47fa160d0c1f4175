/*
 * Builds command-line completion suggestions for an editor field, debounced on one shared daemon
 * thread. Each request increments a generation counter and cancels the pending task. The delayed
 * task, the dispatcher's completion future and the final hand-off to the client thread each
 * recheck that generation, so only the newest query reaches the callback. advancement grant/revoke
 * criterion queries are answered from an advancement-id snapshot. Other queries go through
 * Brigadier, with the input first passed through DialogueCommandPlaceholders.replaceNpc with the
 * editing NPC's UUID, and that UUID turned back into @npc in the results. Static helpers build
 * usage guides and @npc previews, and every list is deduplicated and capped at MAX_RESULTS.
 */
package net.pelrevel.dce.core.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.pelrevel.dce.core.runtime.DialogueCommandPlaceholders;
import net.minecraft.client.Minecraft;

final class ClientCommandCompletion {
    private static final int MAX_RESULTS = 8;
    private static final long DEBOUNCE_MILLIS = 125L;
    /**
     * Shared by all instances. With a single thread, debounced tasks from every field run one
     * after another.
     */
    private static final ScheduledThreadPoolExecutor DEBOUNCE_EXECUTOR = debounceExecutor();

    /**
     * This counter only ever goes up, through request and cancel. Every stage of async work
     * captures its value and drops its result once it has moved on.
     */
    private final AtomicLong generation = new AtomicLong();

    /**
     * volatile, so request and cancel on one thread see the handle stored by the other.
     */
    private volatile ScheduledFuture<?> scheduled;

    void request(String query, CommandDispatcher<?> dispatcher, Object source, Consumer<Result> callback) {
        request(query, dispatcher, source, "", callback);
    }

    void request(String query, CommandDispatcher<?> dispatcher, Object source, String editingNpcUuid, Consumer<Result> callback) {
        String input = query == null ? "" : query;
        AdvancementIdContext advancementContext = advancementIdContext(input);
        // The snapshot is taken now, on the caller's thread. It is turned into an id array only
        // inside the delayed task.
        EditorValueProvider.AdvancementIdSnapshot advancementSnapshot = advancementContext == null ? null : EditorValueProvider.advancementIdSnapshot();
        long current = generation.incrementAndGet();
        ScheduledFuture<?> previous = scheduled;
        if (previous != null) {
            // cancel(false) does not interrupt a task that is already running. The generation
            // check inside the task covers that case.
            previous.cancel(false);
        }
        // Nothing is scheduled when there is no callback, or when the query is not an advancement
        // one and there is no dispatcher or source. The generation was still bumped, so older
        // pending results are dropped.
        if (callback != null && (advancementContext != null || dispatcher != null && source != null)) {
            scheduled = DEBOUNCE_EXECUTOR.schedule(() -> {
                if (generation.get() != current) {
                    return;
                }
                if (advancementContext != null) {
                    String[] advancementIds = EditorValueProvider.advancementIds(advancementSnapshot);
                    deliver(current, input, advancementIdPreviews(advancementContext, advancementIds), callback);
                    return;
                }
                startRequest(current, input, editingNpcUuid, dispatcher, source, callback);
            }, DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Bumping the generation also discards dispatcher futures in flight and deliveries already
     * queued on the client thread, not just the scheduled task.
     */
    void cancel() {
        generation.incrementAndGet();
        ScheduledFuture<?> previous = scheduled;
        scheduled = null;
        if (previous != null) {
            previous.cancel(false);
        }
    }

    @SuppressWarnings("unchecked")
    static List<String> usageGuides(String query, CommandDispatcher<?> dispatcher, Object source) {
        if (dispatcher == null || source == null) {
            return List.of();
        }
        String input = normalizeInput(query);
        if (input.isBlank() || !Character.isWhitespace(input.charAt(input.length() - 1))) {
            return List.of();
        }
        try {
            @SuppressWarnings("rawtypes")
            CommandDispatcher rawDispatcher = dispatcher;
            ParseResults<?> parsed = rawDispatcher.parse(input, source);
            com.mojang.brigadier.tree.CommandNode<?> cursor = parsedCursor(rawDispatcher, parsed);
            // A cursor still at the root means no literal matched, so there is nothing to
            // describe.
            if (cursor == null || cursor == rawDispatcher.getRoot()) {
                return List.of();
            }
            Map<com.mojang.brigadier.tree.CommandNode<?>, String> usage = rawDispatcher.getSmartUsage(cursor, source);
            if (usage == null || usage.isEmpty()) {
                return List.of();
            }
            Set<String> results = new LinkedHashSet<>();
            for (String option : usage.values()) {
                if (option == null || option.isBlank()) {
                    continue;
                }
                results.add(usagePreview(input, option));
                if (results.size() >= MAX_RESULTS) {
                    break;
                }
            }
            return results.isEmpty() ? List.of() : List.copyOf(results);
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    static boolean suppressesHighCardinalityCompletion(String query) {
        return advancementIdContext(query) != null;
    }

    static List<String> advancementIdPreviews(String query, String[] advancementIds) {
        AdvancementIdContext context = advancementIdContext(query);
        return context == null ? List.of() : advancementIdPreviews(context, advancementIds);
    }

    private static List<String> advancementIdPreviews(AdvancementIdContext context, String[] advancementIds) {
        if (context == null || advancementIds == null || advancementIds.length == 0) {
            return List.of();
        }
        // Matching is a case-insensitive prefix test. Results keep the array's order, and the
        // first MAX_RESULTS matches win.
        String prefix = context.prefix().toLowerCase(Locale.ROOT);
        List<String> results = new ArrayList<>(MAX_RESULTS);
        for (String advancementId : advancementIds) {
            if (advancementId == null || advancementId.isBlank()
                || !advancementId.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                continue;
            }
            // base already ends with a space, so the id is appended directly, for example
            // "/advancement grant @s only " + id.
            results.add("/" + context.base() + advancementId);
            if (results.size() >= MAX_RESULTS) {
                break;
            }
        }
        return results.isEmpty() ? List.of() : List.copyOf(results);
    }

    private static AdvancementIdContext advancementIdContext(String query) {
        String input = normalizeInput(query);
        String trimmed = input.trim();
        if (trimmed.isBlank()) {
            return null;
        }
        String[] tokens = trimmed.split("\\s+");
        if (tokens.length < 4 || tokens.length > 5 || !"advancement".equalsIgnoreCase(tokens[0])
            || !"grant".equalsIgnoreCase(tokens[1]) && !"revoke".equalsIgnoreCase(tokens[1])) {
            return null;
        }
        String criterionMode = tokens[3];
        if (!"only".equalsIgnoreCase(criterionMode)
            && !"from".equalsIgnoreCase(criterionMode)
            && !"through".equalsIgnoreCase(criterionMode)
            && !"until".equalsIgnoreCase(criterionMode)) {
            return null;
        }
        if (tokens.length == 5) {
            if (!input.isEmpty() && Character.isWhitespace(input.charAt(input.length() - 1))) {
                return null;
            }
            String prefix = tokens[4];
            return new AdvancementIdContext(trimmed.substring(0, trimmed.length() - prefix.length()), prefix);
        }
        return new AdvancementIdContext(trimmed + " ", "");
    }

    @SuppressWarnings("unchecked")
    private void startRequest(
        long current,
        String fullInput,
        String editingNpcUuid,
        CommandDispatcher<?> dispatcher,
        Object source,
        Consumer<Result> callback
    ) {
        // The generation is checked again in case a newer request arrived between scheduling and
        // running.
        if (generation.get() != current) {
            return;
        }
        try {
            @SuppressWarnings("rawtypes")
            CommandDispatcher rawDispatcher = dispatcher;
            // The dispatcher sees the text returned by replaceNpc for the editing NPC's UUID.
            // Results are mapped back to @npc by restoreNpcPlaceholder.
            String completionInput = DialogueCommandPlaceholders.replaceNpc(fullInput, editingNpcUuid);
            ParseResults parsed = rawDispatcher.parse(completionInput, source);
            CompletableFuture<Suggestions> future = rawDispatcher.getCompletionSuggestions(parsed);
            // whenComplete may run on whichever thread completes the future. deliver moves the
            // result onto the client thread.
            future.whenComplete((suggestions, error) -> {
                // Placeholder previews go first, so they survive the MAX_RESULTS cap in merge.
                List<String> completions = npcPlaceholderPreviews(fullInput);
                if (error == null) {
                    try {
                        completions = merge(
                            completions,
                            restoreNpcPlaceholder(collect(completionInput, suggestions), editingNpcUuid)
                        );
                    } catch (RuntimeException ignored) {
                    }
                }
                deliver(current, fullInput, completions, callback);
            });
        } catch (RuntimeException error) {
            // If parse or the completion request throws right away, the placeholder previews are
            // still delivered so the field gets an answer.
            deliver(current, fullInput, npcPlaceholderPreviews(fullInput), callback);
        }
    }

    static List<String> npcPlaceholderPreviews(String query) {
        String input = normalizeInput(query);
        if (input.isBlank()) {
            return List.of();
        }
        boolean trailingSpace = Character.isWhitespace(input.charAt(input.length() - 1));
        String trimmed = input.trim();
        String[] tokens = trimmed.isBlank() ? new String[0] : trimmed.split("\\s+");
        // With a trailing space, the cursor is on a new, empty token one past the last.
        int currentTokenIndex = trailingSpace ? tokens.length : tokens.length - 1;
        String prefix = trailingSpace || tokens.length == 0 ? "" : tokens[tokens.length - 1];
        boolean selectorPrefix = prefix.startsWith("@") && "@npc".startsWith(prefix.toLowerCase(Locale.ROOT));
        boolean playaniTarget = playaniNpcTargetIndex(tokens) == currentTokenIndex;
        // A playani target position only counts when nothing has been typed there yet. A typed
        // prefix must itself match @npc.
        if (!selectorPrefix && (!playaniTarget || !prefix.isBlank())) {
            return List.of();
        }
        String completed;
        if (trailingSpace) {
            completed = input + "@npc";
        } else {
            int start = input.length() - prefix.length();
            completed = input.substring(0, Math.max(0, start)) + "@npc";
        }
        return List.of("/" + completed.stripLeading());
    }

    /**
     * Returns 3, the target token position, only for "drm playani geckolib" or "drm playani
     * entity", matched case-insensitively. Otherwise it returns -1, which never equals a current
     * token index.
     */
    private static int playaniNpcTargetIndex(String[] tokens) {
        if (tokens.length < 3 || !"drm".equalsIgnoreCase(tokens[0]) || !"playani".equalsIgnoreCase(tokens[1])) {
            return -1;
        }
        return switch (tokens[2].toLowerCase(Locale.ROOT)) {
            case "geckolib", "entity" -> 3;
            default -> -1;
        };
    }

    private static List<String> restoreNpcPlaceholder(List<String> results, String editingNpcUuid) {
        if (results == null || results.isEmpty() || editingNpcUuid == null || editingNpcUuid.isBlank()) {
            return results == null ? List.of() : results;
        }
        List<String> restored = new ArrayList<>(results.size());
        for (String result : results) {
            restored.add(result == null ? "" : result.replace(editingNpcUuid.trim(), "@npc"));
        }
        return restored;
    }

    /**
     * Keeps first-seen order across both lists, removes duplicates and blanks, and stops at
     * MAX_RESULTS.
     */
    private static List<String> merge(List<String> first, List<String> second) {
        Set<String> results = new LinkedHashSet<>();
        if (first != null) {
            results.addAll(first);
        }
        if (second != null) {
            results.addAll(second);
        }
        List<String> merged = new ArrayList<>(Math.min(MAX_RESULTS, results.size()));
        for (String result : results) {
            if (result == null || result.isBlank()) {
                continue;
            }
            merged.add(result);
            if (merged.size() >= MAX_RESULTS) {
                break;
            }
        }
        return merged.isEmpty() ? List.of() : List.copyOf(merged);
    }

    /**
     * Runs the callback on the client thread and rechecks the generation there, because a newer
     * request may have started while this was queued. Exceptions from the callback are swallowed.
     * With no Minecraft instance nothing is delivered.
     */
    private void deliver(long current, String input, List<String> suggestions, Consumer<Result> callback) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        minecraft.execute(() -> {
            if (generation.get() != current) {
                return;
            }
            try {
                callback.accept(new Result(input, suggestions));
            } catch (RuntimeException ignored) {
            }
        });
    }

    private static List<String> collect(String input, Suggestions suggestions) {
        if (suggestions == null || suggestions.getList().isEmpty()) {
            return List.of();
        }
        Set<String> results = new LinkedHashSet<>();
        for (Suggestion suggestion : suggestions.getList()) {
            if (suggestion == null) {
                continue;
            }
            String completed = suggestion.apply(input);
            if (completed == null || completed.isBlank()) {
                completed = suggestion.getText();
            }
            completed = completed == null ? "" : completed.stripLeading();
            while (completed.startsWith("/")) {
                completed = completed.substring(1);
            }
            if (completed.isBlank()) {
                continue;
            }
            results.add("/" + completed);
            if (results.size() >= MAX_RESULTS) {
                break;
            }
        }
        return results.isEmpty() ? List.of() : List.copyOf(new ArrayList<>(results));
    }

    @SuppressWarnings("unchecked")
    private static com.mojang.brigadier.tree.CommandNode<?> parsedCursor(
        CommandDispatcher<?> dispatcher,
        ParseResults<?> parsed
    ) {
        if (parsed == null || parsed.getContext() == null) {
            return null;
        }
        com.mojang.brigadier.tree.CommandNode<Object> node = (com.mojang.brigadier.tree.CommandNode<Object>) dispatcher.getRoot();
        for (CommandContextBuilder<Object> context = (CommandContextBuilder<Object>) parsed.getContext(); context != null; context = context.getChild()) {
            List<ParsedCommandNode<Object>> parsedNodes = context.getNodes();
            if (!parsedNodes.isEmpty()) {
                node = parsedNodes.get(parsedNodes.size() - 1).getNode();
            }
        }
        return node;
    }

    /**
     * Joins the trimmed input and the usage with one space, so "give " and "<targets>" give "/give
     * <targets>". A blank input gives just "/" + usage.
     */
    private static String usagePreview(String input, String usage) {
        String cleanInput = normalizeInput(input).stripTrailing();
        String cleanUsage = usage == null ? "" : usage.stripLeading();
        if (cleanInput.isBlank()) {
            return "/" + cleanUsage;
        }
        return "/" + cleanInput + (cleanUsage.isBlank() ? "" : " " + cleanUsage);
    }

    /**
     * Strips leading whitespace and then any number of slashes, so " //tp x" becomes "tp x".
     */
    private static String normalizeInput(String query) {
        String input = query == null ? "" : query.stripLeading();
        while (input.startsWith("/")) {
            input = input.substring(1);
        }
        return input;
    }

    /**
     * A single daemon thread does not keep the JVM alive. Cancelled tasks are removed from the
     * queue at once, and delayed tasks are discarded on shutdown rather than run.
     */
    private static ScheduledThreadPoolExecutor debounceExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory());
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    /**
     * Pairs the exact input text that produced the suggestions with the suggestion list.
     */
    record Result(String query, List<String> suggestions) {
    }

    /**
     * base is the text placed before each id and ends with a space. prefix is the partly typed id,
     * which may be empty.
     */
    private record AdvancementIdContext(String base, String prefix) {
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        private final AtomicLong sequence = new AtomicLong();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "drm-command-completion-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
