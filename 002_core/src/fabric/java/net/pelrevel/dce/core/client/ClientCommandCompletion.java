/*
 * Builds up to eight command-completion previews for a text field, waits out typing on a shared
 * daemon thread, and hands results to the consumer through class_310's execute. request cancels
 * any pending task, increments a generation counter and schedules work 125 ms later. The scheduled
 * task, startRequest and the delivery lambda each compare their token to that counter, so only the
 * newest request reaches the consumer. Advancement grant and revoke commands that have a mode word
 * are answered from a local id list instead of the dispatcher. Other input is parsed by Brigadier
 * with the NPC uuid standing in for @npc, and the results are merged with @npc selector previews.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.runtime.DialogueCommandPlaceholders;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class ClientCommandCompletion {
    /**
     * Caps every preview list built here: usage guides, advancement previews, collected
     * suggestions and merged results.
     */
    private static final int MAX_RESULTS = 8;
    private static final long DEBOUNCE_MILLIS = 125L;

    /**
     * Static and single-threaded, so all instances queue their debounced tasks on one thread.
     */
    private static final ScheduledThreadPoolExecutor DEBOUNCE_EXECUTOR = debounceExecutor();

    // Bumped on every request or cancel; stale results are dropped by comparing against it.
    private final AtomicLong generation = new AtomicLong();
    /**
     * Volatile so that request and cancel see the latest scheduled task whichever thread last
     * wrote it.
     */
    private volatile ScheduledFuture<?> scheduled;

    void request(String command, CommandDispatcher<?> dispatcher, Object source, Consumer<Result> consumer) {
        // Passes an empty uuid, which restoreNpcPlaceholder treats as blank and so leaves the
        // suggestions unchanged.
        request(command, dispatcher, source, "", consumer);
    }

    void request(
            String command,
            CommandDispatcher<?> dispatcher,
            Object source,
            String npcUuid,
            Consumer<Result> consumer) {
        String input = command == null ? "" : command;
        // The advancement snapshot is taken now, on the calling thread, and is only resolved to
        // ids inside the debounced task.
        AdvancementIdContext advancementContext = advancementIdContext(input);
        EditorValueProvider.AdvancementIdSnapshot advancementSnapshot = advancementContext == null
                ? null
                : EditorValueProvider.advancementIdSnapshot();
        // The token is bumped before the early return below, so even a rejected request
        // invalidates older pending work.
        long token = generation.incrementAndGet();
        ScheduledFuture<?> previous = scheduled;
        // cancel(false) does not interrupt a task that is already running; the token checks
        // discard its output instead.
        if (previous != null) previous.cancel(false);
        // The advancement path needs no dispatcher or source, so only the dispatcher path requires
        // them.
        if (consumer == null || (advancementContext == null && (dispatcher == null || source == null))) return;
        scheduled = DEBOUNCE_EXECUTOR.schedule(
                () -> {
                    if (generation.get() != token) return;
                    if (advancementContext != null) {
                        String[] advancementIds = EditorValueProvider.advancementIds(advancementSnapshot);
                        deliver(token, input, advancementIdPreviews(advancementContext, advancementIds), consumer);
                        return;
                    }
                    startRequest(token, input, npcUuid, dispatcher, source, consumer);
                },
                DEBOUNCE_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Bumping the generation also makes in-flight futures and queued deliveries drop their
     * results, not just the pending scheduled task.
     */
    void cancel() {
        generation.incrementAndGet();
        ScheduledFuture<?> previous = scheduled;
        scheduled = null;
        if (previous != null) previous.cancel(false);
    }

    @SuppressWarnings("unchecked")
    static List<String> usageGuides(String command, CommandDispatcher<?> dispatcher, Object source) {
        if (dispatcher == null || source == null) return List.of();
        String input = normalizeInput(command);
        if (input.isBlank() || !Character.isWhitespace(input.charAt(input.length() - 1))) return List.of();
        try {
            CommandDispatcher<Object> rawDispatcher = (CommandDispatcher<Object>) dispatcher;
            ParseResults<Object> results = rawDispatcher.parse(input, source);
            CommandNode<Object> cursor = parsedCursor(rawDispatcher, results);
            if (cursor == null || cursor == rawDispatcher.getRoot()) return List.of();
            Map<CommandNode<Object>, String> usage = rawDispatcher.getSmartUsage(cursor, source);
            if (usage == null || usage.isEmpty()) return List.of();
            Set<String> unique = new LinkedHashSet<>();
            for (String value : usage.values()) {
                if (value == null || value.isBlank()) continue;
                unique.add(usagePreview(input, value));
                if (unique.size() >= MAX_RESULTS) break;
            }
            return unique.isEmpty() ? List.of() : List.copyOf(unique);
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    static boolean suppressesHighCardinalityCompletion(String command) {
        return advancementIdContext(command) != null;
    }

    /**
     * Public entry point that parses the context from raw text before matching ids.
     */
    static List<String> advancementIdPreviews(String command, String[] advancementIds) {
        AdvancementIdContext context = advancementIdContext(command);
        return context == null ? List.of() : advancementIdPreviews(context, advancementIds);
    }

    private static List<String> advancementIdPreviews(AdvancementIdContext context, String[] advancementIds) {
        if (context == null || advancementIds == null || advancementIds.length == 0) return List.of();
        String lowerPrefix = context.prefix().toLowerCase(Locale.ROOT);
        List<String> previews = new ArrayList<>(MAX_RESULTS);
        for (String id : advancementIds) {
            if (id == null || id.isBlank()) continue;
            if (id.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                previews.add("/" + context.base() + id);
                if (previews.size() >= MAX_RESULTS) break;
            }
        }
        return previews.isEmpty() ? List.of() : List.copyOf(previews);
    }

    /**
     * Recognises "advancement grant|revoke <target> only|from|through|until", optionally followed
     * by a partial id, and returns null for anything else.
     */
    private static AdvancementIdContext advancementIdContext(String command) {
        String input = normalizeInput(command);
        String trimmed = input.trim();
        if (trimmed.isBlank()) return null;
        String[] tokens = trimmed.split("\\s+");
        if (tokens.length < 4 || tokens.length > 5) return null;
        if (!"advancement".equalsIgnoreCase(tokens[0])) return null;
        if (!"grant".equalsIgnoreCase(tokens[1]) && !"revoke".equalsIgnoreCase(tokens[1])) return null;
        String mode = tokens[3];
        if (!"only".equalsIgnoreCase(mode)
                && !"from".equalsIgnoreCase(mode)
                && !"through".equalsIgnoreCase(mode)
                && !"until".equalsIgnoreCase(mode)) return null;
        if (tokens.length == 5) {
            // With five tokens and a trailing space the id is already finished, so there is
            // nothing left to complete.
            if (!input.isEmpty() && Character.isWhitespace(input.charAt(input.length() - 1))) return null;
            String prefix = tokens[4];
            // Base is the trimmed input without the partial id, which keeps the space before it.
            return new AdvancementIdContext(trimmed.substring(0, trimmed.length() - prefix.length()), prefix);
        }
        // Four tokens give an empty prefix, so every id matches, whether or not a trailing space
        // was typed.
        return new AdvancementIdContext(trimmed + " ", "");
    }

    @SuppressWarnings("unchecked")
    private void startRequest(
            long token,
            String input,
            String npcUuid,
            CommandDispatcher<?> dispatcher,
            Object source,
            Consumer<Result> consumer) {
        // Checked again here because a newer request may have started while this one waited on the
        // executor.
        if (generation.get() != token) return;
        try {
            CommandDispatcher<Object> rawDispatcher = (CommandDispatcher<Object>) dispatcher;
            // Only the parsed text has @npc replaced by the uuid. The original input is what gets
            // delivered and what drives the placeholder previews.
            String parsedInput = DialogueCommandPlaceholders.replaceNpc(input, npcUuid);
            ParseResults<Object> results = rawDispatcher.parse(parsedInput, source);
            CompletableFuture<Suggestions> future = rawDispatcher.getCompletionSuggestions(results);
            // Runs on success and on failure. On failure only the placeholder previews are
            // delivered, and they always come first in the merged order.
            future.whenComplete((suggestions, throwable) -> {
                List<String> values = npcPlaceholderPreviews(input);
                if (throwable == null) {
                    try {
                        values = merge(values, restoreNpcPlaceholder(collect(parsedInput, suggestions), npcUuid));
                    } catch (RuntimeException ignored) {
                    }
                }
                deliver(token, input, values, consumer);
            });
        } catch (RuntimeException error) {
            deliver(token, input, npcPlaceholderPreviews(input), consumer);
        }
    }

    static List<String> npcPlaceholderPreviews(String command) {
        String input = normalizeInput(command);
        if (input.isBlank()) return List.of();
        boolean trailingSpace = Character.isWhitespace(input.charAt(input.length() - 1));
        String trimmed = input.trim();
        String[] tokens = trimmed.isBlank() ? new String[0] : trimmed.split("\\s+");
        int currentIndex = trailingSpace ? tokens.length : tokens.length - 1;
        String prefix = !trailingSpace && tokens.length != 0 ? tokens[tokens.length - 1] : "";
        boolean selectorPrefix = prefix.startsWith("@") && "@npc".startsWith(prefix.toLowerCase(Locale.ROOT));
        boolean playaniTarget = playaniNpcTargetIndex(tokens) == currentIndex;
        if (!selectorPrefix && (!playaniTarget || !prefix.isBlank())) return List.of();
        String completed;
        if (trailingSpace) {
            completed = input + "@npc";
        } else {
            int tokenStart = input.length() - prefix.length();
            // Without a trailing space, the partial last token is replaced by @npc.
            completed = input.substring(0, Math.max(0, tokenStart)) + "@npc";
        }
        return List.of("/" + completed.stripLeading());
    }

    /**
     * The target slot is index 3 for the entity and geckolib subcommands. The -1 returned
     * otherwise never equals the current index, because non-blank input always has at least one
     * token.
     */
    private static int playaniNpcTargetIndex(String[] tokens) {
        if (tokens.length < 3
                || !"drm".equalsIgnoreCase(tokens[0])
                || !"playani".equalsIgnoreCase(tokens[1])) return -1;
        return switch (tokens[2].toLowerCase(Locale.ROOT)) {
            case "entity", "geckolib" -> 3;
            default -> -1;
        };
    }

    private static List<String> restoreNpcPlaceholder(List<String> values, String npcUuid) {
        if (values == null || values.isEmpty() || npcUuid == null || npcUuid.isBlank()) {
            return values == null ? List.of() : values;
        }
        List<String> restored = new ArrayList<>(values.size());
        for (String value : values) {
            restored.add(value == null ? "" : value.replace(npcUuid.trim(), "@npc"));
        }
        return restored;
    }

    /**
     * Keeps the first list's order ahead of the second's, removes duplicates, drops blank entries
     * and caps the result at MAX_RESULTS.
     */
    private static List<String> merge(List<String> first, List<String> second) {
        Set<String> unique = new LinkedHashSet<>();
        if (first != null) unique.addAll(first);
        if (second != null) unique.addAll(second);
        List<String> result = new ArrayList<>(Math.min(MAX_RESULTS, unique.size()));
        for (String value : unique) {
            if (value == null || value.isBlank()) continue;
            result.add(value);
            if (result.size() >= MAX_RESULTS) break;
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /**
     * Drops the result if method_1551 returns null. The token is checked again on the execute
     * side, because a newer request can arrive while this delivery is queued. Exceptions thrown by
     * the consumer are swallowed.
     */
    private void deliver(long token, String input, List<String> suggestions, Consumer<Result> consumer) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) return;
        minecraft.execute(() -> {
            if (generation.get() != token) return;
            try {
                consumer.accept(new Result(input, suggestions));
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Prefers the suggestion applied to the whole input, falling back to its bare text. Leading
     * slashes are stripped and a single one is added, so "//tp" and "tp" both become "/tp" and are
     * de-duplicated.
     */
    private static List<String> collect(String input, Suggestions suggestions) {
        if (suggestions == null || suggestions.getList().isEmpty()) return List.of();
        Set<String> unique = new LinkedHashSet<>();
        for (Suggestion suggestion : suggestions.getList()) {
            if (suggestion == null) continue;
            String completed = suggestion.apply(input);
            if (completed == null || completed.isBlank()) completed = suggestion.getText();
            completed = completed == null ? "" : completed.stripLeading();
            while (completed.startsWith("/")) completed = completed.substring(1);
            if (completed.isBlank()) continue;
            unique.add("/" + completed);
            if (unique.size() >= MAX_RESULTS) break;
        }
        return unique.isEmpty() ? List.of() : List.copyOf(new ArrayList<>(unique));
    }

    // Walks the parsed context chain and returns the last node reached, or the root if none was parsed.
    @SuppressWarnings("unchecked")
    private static CommandNode<Object> parsedCursor(
            CommandDispatcher rawDispatcher,
            ParseResults<Object> results) {
        // Returns null when there is no parse context, which usageGuides treats as no guide.
        if (results == null || results.getContext() == null) return null;
        Object root = rawDispatcher.getRoot();
        CommandContextBuilder<Object> context = results.getContext();
        while (context != null) {
            List<ParsedCommandNode<Object>> nodes = context.getNodes();
            if (!nodes.isEmpty()) {
                root = nodes.get(nodes.size() - 1).getNode();
            }
            context = context.getChild();
        }
        return (CommandNode<Object>) root;
    }

    /**
     * Joins the input, with trailing whitespace removed, and the usage with one space. "tp " and
     * "<targets>" give "/tp <targets>".
     */
    private static String usagePreview(String input, String usage) {
        String cleanInput = normalizeInput(input).stripTrailing();
        String cleanUsage = usage == null ? "" : usage.stripLeading();
        if (cleanInput.isBlank()) return "/" + cleanUsage;
        return "/" + cleanInput + (cleanUsage.isBlank() ? "" : " " + cleanUsage);
    }

    /**
     * Strips leading whitespace and any number of leading slashes, but keeps trailing whitespace
     * because the trailing-space checks depend on it.
     */
    private static String normalizeInput(String command) {
        String input = command == null ? "" : command.stripLeading();
        while (input.startsWith("/")) input = input.substring(1);
        return input;
    }

    private static ScheduledThreadPoolExecutor debounceExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory());
        // Removing cancelled tasks from the queue keeps rapid typing from piling up dead debounce
        // entries. Delayed tasks are dropped on shutdown.
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    @Environment(EnvType.CLIENT)
    private record AdvancementIdContext(String base, String prefix) {
    }

    @Environment(EnvType.CLIENT)
    private static final class DaemonThreadFactory implements ThreadFactory {
        private final AtomicLong sequence = new AtomicLong();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "drm-command-completion-" + sequence.incrementAndGet());
            // The thread is a daemon, so this executor never keeps the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    }

    @Environment(EnvType.CLIENT)
    record Result(String query, List<String> suggestions) {
    }
}
