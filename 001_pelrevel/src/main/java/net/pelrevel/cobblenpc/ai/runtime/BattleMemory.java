/*
 * Keeps a bounded memory of one battle for the AI: the AI's own chosen actions, plus state read
 * from Showdown protocol lines such as turn, weather, hazards, held items, Tera types, protection
 * streaks, volatiles, Stockpile layers and opponent moves. observeShowdownMessages walks the
 * battle's message log from a saved cursor, so each line is parsed once, and it refreshes
 * slot-to-UUID mappings before parsing. record and planAction store the AI's own choices.
 * noteDecision followed by observeActiveHealth judges whether a recovery move actually healed.
 * Most maps stop taking new keys at small fixed sizes, and clear resets everything for reuse.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class BattleMemory {
    /**
     * Both deques drop their oldest entry once they hold this many, so recent counts look at most
     * eight actions back.
     */
    private static final int MAX_RECENT_ACTIONS = 8;
    private static final int MAX_REVEALED_MOVES = 8;

    private final ArrayDeque<String> recentActions = new ArrayDeque<>();
    private final ArrayDeque<String> revealedOpponentMoves = new ArrayDeque<>();
    private final Map<String, Integer> actionUses = new HashMap<>();
    /**
     * Per-Pokémon action history, the same bounded deque as recentActions but kept for at most six
     * UUIDs.
     */
    private final Map<UUID, ArrayDeque<String>> pokemonActions = new HashMap<>();
    private final Map<String, Integer> hazardLayers = new HashMap<>();
    /**
     * Maps a slot such as p2a to the UUID of the Pokémon now in it, so protocol lines that name
     * only a slot can be tied to a Pokémon.
     */
    private final Map<String, UUID> activeUuids = new HashMap<>();
    private final Map<UUID, String> heldItems = new HashMap<>();
    private final Map<UUID, String> teraTypes = new HashMap<>();
    private final Map<UUID, Integer> stalledRecoveries = new HashMap<>();
    private int voluntarySwitches;
    private int pivotMoves;
    /**
     * Count of log messages already parsed; observeShowdownMessages resumes from here.
     */
    private int showdownCursor;
    /**
     * Last number read from a turn line; protection streaks are dated and compared against it.
     */
    private int protocolTurn;
    private final Map<String, ProtectStreak> protectStreaks = new HashMap<>();
    private final Map<String, Boolean> entryOpportunity = new HashMap<>();
    private final Map<String, String> lastOpponentMove = new HashMap<>();
    private final Map<String, Set<String>> volatileEffects = new HashMap<>();
    private final Map<String, Integer> stockpile = new HashMap<>();
    private final Map<String, Set<String>> executedMoves = new HashMap<>();
    private final Map<UUID, Double> pendingRecoveries = new HashMap<>();
    private final Map<UUID, PlannedAction> plannedActions = new HashMap<>();
    private record PlannedAction(int turn, ShowdownActionResponse response) {}
    /**
     * identity is the protected Pokémon's UUID text, or empty when unreadable; denominator is the
     * odds against the next protection succeeding, 3 after a single use.
     */
    private record ProtectStreak(String identity, int turn, int denominator) {}
    private BattleWeather observedWeather = BattleWeather.UNKNOWN;
    private static final Set<String> STALL_EVENTS = Set.of("protect", "endure", "maxguard", "quickguard", "wideguard");

    /**
     * Holds one plan per Pokémon for no more than six Pokémon; a later call for a known UUID
     * replaces its plan.
     */
    public void planAction(UUID pokemon, int turn, ShowdownActionResponse response) {
        if (pokemon != null && (plannedActions.size() < 6 || plannedActions.containsKey(pokemon))) plannedActions.put(pokemon, new PlannedAction(turn, response));
    }
    /**
     * Returns the plan only for the turn it was made for, so a plan from turn 4 asked for on turn
     * 5 gives null.
     */
    public ShowdownActionResponse plannedAction(UUID pokemon, int turn) {
        PlannedAction planned = plannedActions.get(pokemon); return planned != null && planned.turn() == turn ? planned.response() : null;
    }
    /**
     * Uses the slot's streak only if it was set this turn or last turn and matches this Pokémon,
     * or its identity was unreadable. Example: protections on turns 3 and 4 leave denominator 9,
     * so on turn 5 the result is 1/9. Otherwise the result is 1.
     */
    public double protectSuccessChance(String pnx, UUID pokemon) {
        ProtectStreak streak = protectStreaks.get(actorId(pnx));
        return streak != null && streak.turn() >= protocolTurn - 1
                && (streak.identity().isEmpty() || streak.identity().equals(pokemon.toString()))
                ? 1D / streak.denominator() : 1D;
    }
    /**
     * pnx is looked up as given, so it must be the bare slot form such as p1a that the parser
     * stores. Without an observed switch, drag, move or cant, only turns up to 1 count as an entry
     * opportunity.
     */
    public boolean hasEntryOpportunity(String pnx, int turn) {
        return entryOpportunity.getOrDefault(pnx, turn <= 1);
    }
    /**
     * Total uses over the whole battle; unlike recentUses it is not limited to the last eight
     * actions.
     */
    public int uses(String actionId) { return actionUses.getOrDefault(canonicalActionId(actionId), 0); }
    public int recentUses(String actionId) {
        String canonical = canonicalActionId(actionId); int result = 0; for (String recent : recentActions) if (recent.equals(canonical)) result++; return result;
    }
    /**
     * Counts backward from the newest action until a different one appears: with recent actions a,
     * b, b, asking for b gives 2 and asking for a gives 0.
     */
    public int consecutiveUses(String actionId) {
        String canonical = canonicalActionId(actionId); int result = 0; var iterator = recentActions.descendingIterator();
        while (iterator.hasNext() && iterator.next().equals(canonical)) result++; return result;
    }
    /**
     * Same count over one Pokémon's own history; a Pokémon with no recorded actions gives 0.
     */
    public int consecutiveUses(UUID pokemon, String actionId) {
        ArrayDeque<String> actions = pokemonActions.get(pokemon); if (actions == null) return 0;
        String canonical = canonicalActionId(actionId); int count = 0; var iterator = actions.descendingIterator();
        while (iterator.hasNext() && iterator.next().equals(canonical)) count++; return count;
    }
    /**
     * side may be a full slot such as p2a; only its p-and-digits prefix forms the key.
     */
    public int hazardLayers(String side, String id) { return hazardLayers.getOrDefault(sideId(side) + ":" + id, 0); }
    public String teraType(UUID pokemon) { return teraTypes.getOrDefault(pokemon, ""); }
    /** Empty string means observed absent; null means unknown. */
    public String observedHeldItem(UUID pokemon) { return heldItems.get(pokemon); }
    /**
     * An observed value, even the empty string for a removed item, wins over what the Pokémon has
     * equipped.
     */
    public String heldItem(BattlePokemon pokemon) {
        String observed = observedHeldItem(pokemon.getUuid());
        return observed == null ? equippedItem(pokemon) : observed;
    }
    /**
     * Prefers the Showdown item id and falls back to the item stack's registry path when that id
     * is null or blank. An empty stack gives an empty string, and both sources are passed through
     * MoveSemanticRegistry.normalize.
     */
    static String equippedItem(BattlePokemon pokemon) {
        String showdownItem = pokemon.getHeldItemManager().showdownId(pokemon);
        if (showdownItem != null && !showdownItem.isBlank()) return MoveSemanticRegistry.normalize(showdownItem);
        var stack = pokemon.getEffectedPokemon().heldItem();
        return stack.isEmpty() ? "" : MoveSemanticRegistry.normalize(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
    }
    public BattleWeather observedWeather() { return observedWeather; }
    public String lastAction() { return recentActions.peekLast(); }
    public int voluntarySwitches() { return voluntarySwitches; }
    public int pivotMoves() { return pivotMoves; }
    /**
     * Number of consecutive recovery decisions that healed by 0.05 or less, capped at 3; a null
     * UUID gives 0.
     */
    public int stalledRecoveries(UUID pokemonUuid) { return pokemonUuid != null ? stalledRecoveries.getOrDefault(pokemonUuid, 0) : 0; }
    /**
     * Walks from the newest reveal backward and keeps distinct moves until four are found, so
     * repeats of one move take a single place.
     */
    public List<String> revealedOpponentMoves() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        var iterator = revealedOpponentMoves.descendingIterator();
        while (iterator.hasNext() && result.size() < 4) result.add(iterator.next());
        return List.copyOf(result);
    }
    /**
     * pnx is cut to its slot before lookup, so p2a: Name and p2a read the same entry.
     */
    public String lastOpponentMove(String pnx) { return lastOpponentMove.getOrDefault(actorId(pnx), ""); }
    public boolean hasVolatile(String pnx, String effect) {
        return volatileEffects.getOrDefault(actorId(pnx), Set.of()).contains(effect);
    }
    public int stockpileLayers(String pnx) { return stockpile.getOrDefault(actorId(pnx), 0); }
    /**
     * Executed moves are cleared on switch, drag, faint and transform, so this reads only moves
     * used since the Pokémon came in.
     */
    public boolean usedSinceEntry(String pnx, String move) {
        return executedMoves.getOrDefault(actorId(pnx), Set.of()).contains(MoveSemanticRegistry.normalize(move));
    }

    /** Processes the battle's Showdown protocol messages that have not been seen yet. */
    public void observeShowdownMessages(PokemonBattle battle, ActiveBattlePokemon active) {
        observeShowdownMessages(battle, active, true);
    }
    public void observeShowdownMessages(PokemonBattle battle,
                                        ActiveBattlePokemon active,
                                        boolean revealOpponent) {
        if (battle == null)
            return;
        List<String> messages = battle.getShowdownMessages();
        if (messages == null)
            return;
        // A cursor past the end means the log was replaced or shortened, so parsing restarts from
        // its start. Weather, turn, protection streaks, held items and hazards are reset; all
        // other state is kept.
        if (showdownCursor > messages.size()) {
            showdownCursor = 0;
            observedWeather = BattleWeather.UNKNOWN;
            protocolTurn = 0;
            protectStreaks.clear();
            heldItems.clear();
            hazardLayers.clear();
        }
        String ownPnx = active == null ? "" : active.getPNX();
        // Refreshes slot-to-UUID mappings from the live actors before parsing, so item and Tera
        // lines can find the Pokémon in a slot.
        for (var actor : battle.getActors()) {
            for (var slot : actor.getActivePokemon()) {
                if (slot != null && slot.getBattlePokemon() != null)
                    activeUuids.put(actorId(slot.getPNX()), slot.getBattlePokemon().getUuid());
            }
        }
        for (int index = showdownCursor; index < messages.size(); index++) {
            String message = messages.get(index);
            if (message != null)
                observeProtocolLine(message, ownPnx, revealOpponent);
        }
        // Moving to the full size means later calls parse only messages appended after this one.
        showdownCursor = messages.size();
    }

    public void observeProtocolLine(String rawMessage, String ownPnx) {
        observeProtocolLine(rawMessage, ownPnx, true);
    }

    private void observeProtocolLine(String rawMessage,
                                     String ownPnx,
                                     boolean revealOpponent) {
        if (rawMessage == null || rawMessage.isBlank()) return;
        // One message may hold several protocol lines; each is parsed on its own.
        rawMessage.lines().forEach(line -> observeSingleProtocolLine(line, ownPnx, revealOpponent));
    }

    private void observeSingleProtocolLine(String rawMessage,
                                           String ownPnx,
                                           boolean revealOpponent) {
        // Splitting keeps empty fields, so a line such as |move|p2a: X|Tackle starts with an empty
        // field. The loop tries each field as an event name, and index+1 and index+2 are then its
        // subject and first argument.
        String[] arguments = rawMessage.split("\\|", -1);
        for (int index = 0; index + 1 < arguments.length; index++) {
            String event = arguments[index];
            if (event.equals("turn")) {
                try {
                    // A malformed turn number leaves protocolTurn unchanged.
                    protocolTurn = Integer.parseInt(arguments[index + 1]);
                } catch (NumberFormatException ignored) {
                }
                return;
            }
            if (event.equals("-weather")) { observedWeather = BattleWeather.parse(arguments[index + 1]); return; }
            // subject is the slot part before the colon, e.g. p2a from p2a: Name.
            String identity = arguments[index + 1]; String subject = actorId(identity);
            if ((event.equals("switch") || event.equals("drag") || event.equals("replace")) && index + 2 < arguments.length) {
                // Maps the slot only when the identity carries a 36-character UUID after its
                // colon.
                UUID pokemon = protocolUuid(identity); if (pokemon != null) activeUuids.put(subject, pokemon);
            }
            if ((event.equals("-item") || event.equals("-enditem")) && index + 2 < arguments.length) {
                // Falls back to the slot's current Pokémon when the identity holds no UUID; new
                // Pokémon are added only while fewer than 24 are tracked.
                UUID pokemon = protocolUuid(identity); if (pokemon == null) pokemon = activeUuids.get(subject);
                if (pokemon != null && (heldItems.size() < 24 || heldItems.containsKey(pokemon)))
                    heldItems.put(pokemon, event.equals("-item") ? MoveSemanticRegistry.normalize(arguments[index + 2]) : "");
                return;
            }
            // Only protections on the AI's own side start or extend a streak.
            if (event.equals("-singleturn") && index + 2 < arguments.length && sameSide(subject, ownPnx)) {
                String effect = MoveSemanticRegistry.normalize(arguments[index + 2].replaceFirst("(?i)^move: *", ""));
                if (STALL_EVENTS.contains(effect)) observeProtection(subject, arguments[index + 1]);
                return;
            }
            if (event.equals("-terastallize") && index + 2 < arguments.length) {
                UUID pokemon = activeUuids.get(subject);
                // Needs a slot already mapped to a UUID; once twelve entries exist, no further
                // Tera types are stored, even for known Pokémon.
                if (pokemon != null && teraTypes.size() < 12) teraTypes.put(pokemon, MoveSemanticRegistry.normalize(arguments[index + 2]));
                return;
            }
            if ((event.equals("-sidestart") || event.equals("-sideend")) && index + 2 < arguments.length) {
                String effect = MoveSemanticRegistry.normalize(arguments[index + 2].replaceFirst("(?i)^move: *", ""));
                // Layers are counted per side, capped at 3 for Spikes, 2 for Toxic Spikes and 1
                // for the others, so a fourth Spikes keeps the count at 3. An end line drops the
                // key.
                if (Set.of("spikes", "toxicspikes", "stealthrock", "stickyweb").contains(effect)) {
                    String key = sideId(subject) + ":" + effect;
                    if (event.equals("-sideend")) hazardLayers.remove(key);
                    else hazardLayers.merge(key, 1, (current, addend) -> Math.min(
                            effect.equals("spikes") ? 3 : effect.equals("toxicspikes") ? 2 : 1, current + addend));
                }
                return;
            }
            // A switch, drag or faint clears everything tied to the slot so the next occupant
            // starts fresh. This comes before the length check below because a faint line has no
            // argument after its subject.
            if (event.equals("switch") || event.equals("drag") || event.equals("faint")) {
                protectStreaks.remove(subject);
                lastOpponentMove.remove(subject);
                volatileEffects.remove(subject);
                stockpile.remove(subject);
                executedMoves.remove(subject);
            }
            // Every event handled below needs a second argument after the subject.
            if (index + 2 >= arguments.length)
                continue;
            if (event.equals("-transform")) executedMoves.remove(subject);
            // Moves are tracked for at most twelve slots and sixteen moves each. A [from] tag
            // after the target field marks the move as caused by another effect, and such a move
            // is not counted as used.
            if (event.equals("move") && (executedMoves.size() < 12 || executedMoves.containsKey(subject))) {
                boolean called = false; for (int metadata = index + 4; metadata < arguments.length; metadata++)
                    if (arguments[metadata].startsWith("[from]")) called = true;
                Set<String> used = executedMoves.computeIfAbsent(subject, ignored -> new LinkedHashSet<>());
                if (!called && used.size() < 16) used.add(MoveSemanticRegistry.normalize(arguments[index + 2]));
            }
            if (event.equals("-start") || event.equals("-end")) {
                String effect = arguments[index + 2].replaceFirst("(?i)^move: *", "");
                effect = MoveSemanticRegistry.normalize(effect);
                // stockpile1 to stockpile3 set the count to its digit, e.g. stockpile2 gives 2;
                // the end of Stockpile removes the count.
                if (event.equals("-start") && effect.matches("stockpile[123]") && stockpile.size() < 12)
                    stockpile.put(subject, effect.charAt(effect.length() - 1) - '0');
                else if (event.equals("-end") && effect.equals("stockpile")) stockpile.remove(subject);
                if (Set.of("encore", "leechseed", "substitute", "ingrain", "dynamax", "dragoncheer", "focusenergy").contains(effect)) {
                    // New effects are added only while fewer than eight slots hold volatile sets;
                    // an end line always removes.
                    if (event.equals("-start") && volatileEffects.size() < 8)
                        volatileEffects.computeIfAbsent(subject, ignored -> new LinkedHashSet<>()).add(effect);
                    else if (volatileEffects.containsKey(subject)) volatileEffects.get(subject).remove(effect);
                }
                return;
            }
            // On the AI's own side, a switch or drag opens an entry opportunity and a move or cant
            // closes it. Own-side lines return here, so the AI's own moves never reach the
            // opponent record below.
            if ((event.equals("switch") || event.equals("drag") || event.equals("move") || event.equals("cant"))) {
                String slot = actorId(arguments[index + 1]);
                if (sameSide(slot, ownPnx)) {
                    entryOpportunity.put(slot, event.equals("switch") || event.equals("drag"));
                    return;
                }
            }
            // With revealOpponent false, opponent moves are not recorded and scanning goes on to
            // later fields.
            if (!revealOpponent || !"move".equals(event))
                continue;
            String actor = actorId(arguments[index + 1]);
            if (actor.isBlank() || sameSide(actor, ownPnx))
                return;
            String moveId = MoveSemanticRegistry.normalize(arguments[index + 2]);
            if (moveId.isBlank())
                return;
            // lastOpponentMove keeps at most eight actors; the revealed deque keeps the eight
            // newest moves and drops the oldest first.
            if (lastOpponentMove.size() < 8 || lastOpponentMove.containsKey(actor)) lastOpponentMove.put(actor, moveId);
            while (revealedOpponentMoves.size() >= MAX_REVEALED_MOVES)
                revealedOpponentMoves.removeFirst();
            revealedOpponentMoves.addLast(moveId);
            return;
        }
    }

    /**
     * argument is the identity, e.g. p1a: followed by a UUID; a value that is not 36 characters
     * gives an empty identity. A second protection in the same turn is ignored, while one on the
     * next turn by the same identity triples the denominator (3, 9, 27, up to 729). A gap or a new
     * identity restarts at 3, and new slots are stored only while fewer than six are held.
     */
    private void observeProtection(String slot, String argument) {
        int separator = argument.indexOf(':'); String value = separator < 0 ? "" : argument.substring(separator + 1).trim();
        String identity = value.length() == 36 ? value : "";
        ProtectStreak previous = protectStreaks.get(slot);
        int denominator = 3;
        if (previous != null && previous.identity().equals(identity)) {
            if (previous.turn() == protocolTurn) return;
            if (previous.turn() == protocolTurn - 1)
                denominator = Math.min(729, previous.denominator() * 3);
        }
        if (protectStreaks.size() < 6 || previous != null)
            protectStreaks.put(slot, new ProtectStreak(identity, protocolTurn, denominator));
    }

    /**
     * Closes a pending recovery set by noteDecision, and the health gain decides the stall count.
     * A move from 0.40 to 0.43 gains 0.03, at most 0.05, so the count rises by one (never past 3),
     * while 0.40 to 0.60 clears it. The pending entry is removed either way, so each recovery is
     * judged once.
     */
    public void observeActiveHealth(BattleSnapshot.PokemonState active) {
        if (active == null) return;
        Double previousHealth = pendingRecoveries.remove(active.uuid());
        if (previousHealth == null) return;
        double progress = active.healthRatio() - previousHealth;
        if (progress <= 0.05)
            stalledRecoveries.merge(active.uuid(), 1, (left, right) -> Math.min(3, left + right));
        else
            stalledRecoveries.remove(active.uuid());
    }

    /**
     * A recovery move stores the current health ratio for observeActiveHealth to compare, for at
     * most six Pokémon; any other decision clears the Pokémon's stall count.
     */
    public void noteDecision(BattleSnapshot.PokemonState active, boolean recoveryMove) {
        if (active == null) return;
        if (recoveryMove) {
            if (pendingRecoveries.size() < 6 || pendingRecoveries.containsKey(active.uuid()))
                pendingRecoveries.put(active.uuid(), active.healthRatio());
        } else stalledRecoveries.remove(active.uuid());
    }

    public void record(String actionId, boolean voluntarySwitch) {
        record(actionId, voluntarySwitch, false);
    }

    /**
     * Ids that are blank once canonical are not recorded at all, and the totals in actionUses are
     * never trimmed.
     */
    public void record(String actionId, boolean voluntarySwitch, boolean pivotMove) {
        String canonical = canonicalActionId(actionId);
        if (canonical.isBlank()) return;
        while (recentActions.size() >= MAX_RECENT_ACTIONS) recentActions.removeFirst();
        recentActions.addLast(canonical);
        actionUses.merge(canonical, 1, Integer::sum);
        if (voluntarySwitch) voluntarySwitches++;
        if (pivotMove) pivotMoves++;
    }
    public void record(UUID pokemon, String actionId, boolean voluntarySwitch, boolean pivotMove) {
        record(actionId, voluntarySwitch, pivotMove);
        if (pokemon == null) return;
        // Pokémon beyond the sixth get no per-Pokémon history, though the shared history above
        // still records their action.
        if (pokemonActions.size() >= 6 && !pokemonActions.containsKey(pokemon)) return;
        var actions = pokemonActions.computeIfAbsent(pokemon, ignored -> new ArrayDeque<>());
        while (actions.size() >= MAX_RECENT_ACTIONS) actions.removeFirst();
        actions.addLast(canonicalActionId(actionId));
    }

    /**
     * Only move ids lose a target suffix: move:tackle@p2a becomes move:tackle. Other ids are only
     * trimmed, and null gives an empty string.
     */
    public static String canonicalActionId(String actionId) {
        if (actionId == null) return "";
        String value = actionId.trim();
        if (!value.startsWith("move:")) return value;
        int target = value.indexOf('@');
        return target < 0 ? value : value.substring(0, target);
    }

    /**
     * Returns the UUID after the first colon only when that text is exactly 36 characters and
     * parses; otherwise null.
     */
    private static UUID protocolUuid(String identity) {
        int separator = identity.indexOf(':'); if (separator < 0) return null;
        String id = identity.substring(separator + 1).trim(); if (id.length() != 36) return null;
        try { return UUID.fromString(id); } catch (IllegalArgumentException ignored) { return null; }
    }

    private static String actorId(String value) {
        if (value == null) return "";
        int separator = value.indexOf(':');
        return (separator < 0 ? value : value.substring(0, separator)).trim();
    }

    private static boolean sameSide(String leftPnx, String rightPnx) {
        String left = sideId(leftPnx);
        String right = sideId(rightPnx);
        return !left.isBlank() && left.equals(right);
    }

    /**
     * Keeps p plus its digits, so p2a gives p2. Null, one-character values, values not starting
     * with p, or p with no digit give an empty string, which sameSide treats as no side.
     */
    private static String sideId(String pnx) {
        if (pnx == null || pnx.length() < 2 || pnx.charAt(0) != 'p')
            return "";
        int end = 1;
        while (end < pnx.length() && Character.isDigit(pnx.charAt(end)))
            end++;
        return end > 1 ? pnx.substring(0, end) : "";
    }

    /**
     * Returns every field to its starting value, including the message cursor, so the next observe
     * call rereads the whole log.
     */
    public void clear() {
        observedWeather = BattleWeather.UNKNOWN; recentActions.clear(); revealedOpponentMoves.clear();
        actionUses.clear(); pokemonActions.clear(); hazardLayers.clear(); activeUuids.clear(); heldItems.clear(); teraTypes.clear();
        entryOpportunity.clear(); lastOpponentMove.clear(); volatileEffects.clear(); stockpile.clear(); executedMoves.clear();
        stalledRecoveries.clear(); voluntarySwitches = 0; pivotMoves = 0; showdownCursor = 0; protocolTurn = 0;
        protectStreaks.clear(); pendingRecoveries.clear(); plannedActions.clear();
    }
}
