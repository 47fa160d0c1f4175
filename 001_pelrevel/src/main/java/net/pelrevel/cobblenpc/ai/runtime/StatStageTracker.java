/*
 * Rebuilds every Pokémon's stat stages from Showdown-style protocol text, keyed by a lowercased
 * UUID found in the subject or, failing that, by the id bound to the subject's slot. observe
 * splits a block into lines, and each line may update three shared maps: stages per Pokémon, the
 * current occupant of each slot, and slots whose last move was Baton Pass. On switch, drag and
 * replace, stages move to the new occupant only for replace or a switch after Baton Pass; the
 * outgoing and fainted Pokémon are reset. Callers read through stage and knows, and bind can seed
 * a slot before any event names it.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StatStageTracker {
    /**
     * Only these stat keys are ever stored; any other names in events are ignored.
     */
    private static final List<String> STATS = List.of("atk", "def", "spa", "spd", "spe", "accuracy", "evasion");
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    /**
     * Maps Pokémon id to stat to stage. A missing stat reads as 0.
     */
    private final Map<String, Map<String, Integer>> stages = new HashMap<>();
    /**
     * Maps a slot prefix, such as "p1a" from "p1a: Name", to the id currently in it.
     */
    private final Map<String, String> slots = new HashMap<>();
    private final Set<String> batonPass = new HashSet<>();
    /**
     * Countdown that lets the first line after a split marker through and drops the line after it.
     */
    private int splitLines;

    /**
     * putIfAbsent never overwrites a binding, so an occupant recorded from a switch line wins over
     * a later bind.
     */
    public void bind(String slot, String pokemon) { slots.putIfAbsent(slot(slot), pokemon); }

    /**
     * A slot binding alone does not count; an entry appears only once an event names the Pokémon.
     */
    public boolean knows(String pokemon) { return stages.containsKey(pokemon); }

    public int stage(String pokemon, String stat) { return stages.getOrDefault(pokemon, Map.of()).getOrDefault(stat, 0); }

    public void observe(String block) {
        if (block != null) block.lines().forEach(this::line);
    }

    private void line(String line) {
        // Setting the counter to 2 means the next line decrements it to 1 and is processed, and
        // the line after decrements it to 0 and is skipped.
        if (line.startsWith("|split|")) { splitLines = 2; return; }
        // After a split marker the first line is kept and its duplicate on the next line is skipped.
        if (splitLines > 0) { if (--splitLines == 0) return; }
        if (!line.startsWith("|")) return;
        // A limit of -1 keeps trailing empty fields, and parts[0] is the empty text before the
        // leading pipe.
        String[] parts = line.split("\\|", -1);
        if (parts.length < 2) return;
        String event = parts[1];
        // A Baton Pass flag lasts only until the next turn line.
        if (event.equals("turn")) { batonPass.clear(); return; }
        // Clears every map but keeps the entries, so knows stays true.
        if (event.equals("-clearallboost")) { stages.values().forEach(Map::clear); return; }
        if (parts.length < 3) return;
        String subject = parts[2];
        String position = slot(subject);
        // Lines whose subject has no UUID and whose slot is unbound are dropped here, switch lines
        // included.
        String id = resolve(subject);
        if (id.isEmpty()) return;
        if (event.equals("move")) {
            // Spaces are removed and case is ignored, so "Baton Pass" matches. Any other move
            // clears the slot's flag.
            if (parts.length > 3 && parts[3].replace(" ", "").equalsIgnoreCase("BatonPass")) batonPass.add(position); else batonPass.remove(position);
            return;
        }
        // A prevented or failed move cancels a pending pass.
        if (event.equals("cant") || event.equals("-fail")) { batonPass.remove(position); return; }
        if (event.equals("switch") || event.equals("drag") || event.equals("replace")) {
            String previous = slots.get(position);
            // Replace always inherits and drag never does. A switch inherits only when the Baton
            // Pass flag was set, and remove consumes that flag.
            boolean pass = event.equals("replace") || (event.equals("switch") && batonPass.remove(position));
            var inherited = pass && previous != null ? new HashMap<>(stages.getOrDefault(previous, Map.of())) : new HashMap<String, Integer>();
            if (previous != null && !previous.equals(id)) stages.put(previous, new HashMap<>());
            stages.put(id, inherited);
            slots.put(position, id);
            return;
        }
        if (event.equals("faint")) { stages.put(id, new HashMap<>()); batonPass.remove(position); return; }
        if (event.equals("swap") && parts.length > 3) {
            // A numeric target builds a slot from the position's first two characters, so "p2a"
            // with "1" becomes "p2b".
            String other = parts[3].matches("[0-2]") ? position.substring(0, 2) + (char) ('a' + Integer.parseInt(parts[3])) : slot(parts[3]);
            String occupant = slots.get(other);
            // The two slots exchange occupants; when the other slot was empty, this position
            // becomes unbound.
            if (occupant != null) slots.put(position, occupant); else slots.remove(position);
            slots.put(other, id);
            return;
        }
        if (!event.startsWith("-") || !Set.of("-boost", "-unboost", "-setboost", "-clearboost", "-clearnegativeboost", "-clearpositiveboost", "-invertboost", "-copyboost", "-swapboost", "-transform").contains(event)) return;
        // The first boost event for a Pokémon creates its entry.
        Map<String, Integer> values = stages.computeIfAbsent(id, ignored -> new HashMap<>());
        switch (event) {
            case "-clearboost" -> values.clear();
            case "-clearnegativeboost" -> values.entrySet().removeIf(entry -> entry.getValue() < 0);
            case "-clearpositiveboost" -> values.entrySet().removeIf(entry -> entry.getValue() > 0);
            case "-invertboost" -> values.replaceAll((stat, stage) -> -stage);
            case "-copyboost", "-swapboost", "-transform" -> {
                if (parts.length < 4) return;
                String otherId = resolve(parts[3]);
                if (otherId.isEmpty() || otherId.equals(id)) return;
                Map<String, Integer> other = stages.computeIfAbsent(otherId, ignored -> new HashMap<>());
                // An explicit comma-separated stat list in the fifth field limits the copy. A
                // blank field or a bracketed tag such as [from] means all seven stats.
                List<String> selected = parts.length > 4 && !parts[4].isBlank() && !parts[4].startsWith("[") ? List.of(parts[4].replace(" ", "").split(",")) : STATS;
                for (String stat : selected) {
                    if (!STATS.contains(stat)) continue;
                    int old = values.getOrDefault(stat, 0);
                    // The subject takes the other Pokémon's stage for each stat. For -swapboost,
                    // the other Pokémon also receives the subject's old value.
                    values.put(stat, other.getOrDefault(stat, 0));
                    if (event.equals("-swapboost")) other.put(stat, old);
                }
            }
            default -> {
                // Requires both a known stat name and an amount field.
                if (parts.length < 5 || !STATS.contains(parts[3])) return;
                try {
                    // A non-numeric amount makes the whole line a no-op.
                    int change = Integer.parseInt(parts[4]);
                    // For example, atk at +5 with "-boost|p1a|atk|2" gives 7, which is clamped to
                    // 6. -unboost subtracts the amount, and -setboost assigns it directly.
                    int value = event.equals("-setboost") ? change : values.getOrDefault(parts[3], 0) + (event.equals("-unboost") ? -change : change);
                    values.put(parts[3], Math.max(-6, Math.min(6, value)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /**
     * Returns the first UUID anywhere in the subject, lowercased; otherwise the id bound to the
     * subject's slot; otherwise an empty string.
     */
    private String resolve(String subject) {
        Matcher uuid = UUID.matcher(subject);
        return uuid.find() ? uuid.group().toLowerCase(Locale.ROOT) : slots.getOrDefault(slot(subject), "");
    }

    /**
     * Takes the text before the first colon, or the whole subject when there is none, and trims
     * it.
     */
    private static String slot(String subject) {
        int colon = subject.indexOf(':');
        return (colon < 0 ? subject : subject.substring(0, colon)).trim();
    }
}
