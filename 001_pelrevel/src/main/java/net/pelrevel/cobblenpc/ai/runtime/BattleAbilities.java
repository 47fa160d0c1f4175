/*
 * Keeps track of each battle Pokemon's current ability by reading the battle's Showdown protocol
 * messages. BATTLES holds one Observed per battle: a Tracker plus a cursor into the message list.
 * Each public entry point takes the BATTLES lock. It then binds the active slots to UUIDs and
 * feeds any unread messages to the tracker before answering. current prefers a tracked override
 * (gained, swapped, copied or suppressed ability), then a mega ability recorded at mega evolution,
 * then the Pokemon's own ability. onEntry ignores overrides and falls back to the original
 * Pokemon's ability.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class BattleAbilities {
    /**
     * Weak keys let a battle's entry go once the battle is no longer reachable. WeakHashMap is not
     * synchronized, so every access happens inside synchronized (BATTLES).
     */
    private static final Map<PokemonBattle, Observed> BATTLES = new WeakHashMap<>();

    private BattleAbilities() {}

    public static String current(ActiveBattlePokemon pokemon) {
        return pokemon == null || pokemon.getBattlePokemon() == null
                ? "" : current(pokemon.getBattlePokemon());
    }

    public static String current(BattlePokemon pokemon) {
        if (pokemon == null) return "";
        Ability ability = pokemon.getEffectedPokemon().getAbility();
        // The fallback is normalized so it compares equal to the normalized names the tracker
        // stores.
        String fallback = ability == null ? "" : MoveSemanticRegistry.normalize(ability.getName());
        BattleActor actor = pokemon.getActor();
        PokemonBattle battle = actor == null ? null : actor.getBattle();
        if (battle == null) return fallback;
        synchronized (BATTLES) {
            return observe(battle).tracker.ability(pokemon.getUuid().toString(), fallback);
        }
    }
    /**
     * pokemon must be non-null. The answer never includes swap, transform or -ability overrides;
     * only a recorded mega ability replaces the original Pokemon's ability.
     */
    public static String onEntry(BattlePokemon pokemon) {
        Ability nativeAbility = pokemon.getOriginalPokemon().getAbility();
        String fallback = nativeAbility == null ? "" : MoveSemanticRegistry.normalize(nativeAbility.getName());
        BattleActor actor = pokemon.getActor();
        PokemonBattle battle = actor == null ? null : actor.getBattle();
        if (battle == null) return fallback;
        synchronized (BATTLES) {
            return observe(battle).tracker.entryAbility(pokemon.getUuid().toString(), fallback);
        }
    }

    /** Binds the active Pokemon and reads any pending Showdown messages for the battle. */
    public static void capture(PokemonBattle battle) {
        if (battle != null) synchronized (BATTLES) {
            observe(battle);
        }
    }

    private static Observed observe(PokemonBattle battle) {
        List<String> messages = battle.getShowdownMessages();
        Observed observed = BATTLES.computeIfAbsent(battle, ignored -> new Observed());
        // A cursor past the end means the message list got shorter, so the old tracker state no
        // longer matches it and is rebuilt from the first message.
        if (observed.cursor > messages.size()) {
            observed = new Observed();
            BATTLES.put(battle, observed);
        }
        // Binding comes before reading messages so that slot-only subjects in new lines resolve to
        // UUIDs. bind keeps a slot's existing UUID, so slots updated by switch or swap events are
        // not overwritten.
        for (BattleActor actor : battle.getActors()) {
            for (ActiveBattlePokemon active : actor.getActivePokemon()) {
                if (active == null || active.getBattlePokemon() == null) continue;
                BattlePokemon pokemon = active.getBattlePokemon();
                Ability ability = pokemon.getEffectedPokemon().getAbility();
                observed.tracker.bind(active.getPNX(), pokemon.getUuid().toString(),
                        ability == null ? "" : ability.getName());
            }
        }
        // The cursor moves past each message as it is read, so no message reaches the tracker
        // twice.
        while (observed.cursor < messages.size()) {
            observed.tracker.observe(messages.get(observed.cursor++),
                    (uuid, name) -> megaAbility(battle, uuid, name));
        }
        return observed;
    }

    /**
     * Finds the party member with this UUID on any side and returns the single ability of its
     * species form whose Showdown id matches name. Returns "" when there is no such member or
     * form, or when the form's abilities differ.
     */
    private static String megaAbility(PokemonBattle battle, String uuid, String name) {
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon member : actor.getPokemonList()) {
                if (!member.getUuid().toString().equals(uuid)) continue;
                return BattleMegaForms.ability(BattleMegaForms.byShowdownName(member.getEffectedPokemon(), name));
            }
        }
        return "";
    }

    private static final class Observed {
        final Tracker tracker = new Tracker();
        int cursor;
    }

    public static final class Tracker {
        private static final Pattern UUID = Pattern.compile(
                "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

        private record MegaAbility(String form, String ability) {}

        /**
         * Maps a position such as "p1a" to the UUID occupying it.
         */
        private final Map<String, String> slots = new HashMap<>();
        /**
         * UUID to normalized ability as last bound from the active Pokemon.
         */
        private final Map<String, String> original = new HashMap<>();
        /**
         * Ability overrides per UUID. An empty value means the ability is suppressed, which is
         * different from having no entry.
         */
        private final Map<String, String> current = new HashMap<>();
        /**
         * Form seen in detailschange, waiting for a following -mega line.
         */
        private final Map<String, String> pendingForms = new HashMap<>();
        private final Map<String, MegaAbility> megaAbilities = new HashMap<>();
        /**
         * Countdown started by a "|split|" line.
         */
        private int splitLines;

        public void bind(String slot, String uuid, String ability) {
            slots.putIfAbsent(position(slot), uuid);
            original.put(uuid, MoveSemanticRegistry.normalize(ability));
        }

        public String ability(String uuid, String fallback) {
            // An override stored as "" still wins here, so a suppressed ability reads as "" rather
            // than the fallback.
            return current.getOrDefault(uuid, entryAbility(uuid, fallback));
        }

        public String entryAbility(String uuid, String fallback) {
            MegaAbility mega = megaAbilities.get(uuid);
            return mega == null ? fallback : mega.ability();
        }

        public void observe(String block) {
            observe(block, (id, name) -> "");
        }

        public void observe(String block, BiFunction<String, String, String> formAbility) {
            if (block == null) return;
            block.lines().forEach(line -> line(line, formAbility));
        }

        private void line(String line, BiFunction<String, String, String> formAbility) {
            if (line.startsWith("|split|")) { splitLines = 2; return; }
            // After a split marker the count is 2. The first following line brings it to 1 and is
            // handled; the second brings it to 0 and is dropped.
            if (splitLines > 0 && --splitLines == 0) return;

            // The limit -1 keeps trailing empty fields. For "|switch|p1a: Abc|Abc, L50|100/100",
            // parts[0] is "", parts[1] is "switch" and parts[2] is "p1a: Abc".
            String[] parts = line.split("\\|", -1);
            if (parts.length < 3) return;
            String event = parts[1];
            String id = resolve(parts[2]);
            // Lines whose subject has neither a UUID nor a bound slot are ignored.
            if (id.isEmpty()) return;

            if (event.equals("switch") || event.equals("drag")) {
                // The Pokemon leaving the slot and the one entering both lose their overrides and
                // any pending form. A recorded mega ability is kept only if the new details still
                // show the mega form.
                String previous = slots.put(position(parts[2]), id);
                if (previous != null) current.remove(previous);
                current.remove(id);
                pendingForms.remove(id);
                if (parts.length > 3) clearIfFormChanged(id, speciesName(parts[3]));
            } else if (event.equals("detailschange") && parts.length > 3) {
                String form = speciesName(parts[3]);
                pendingForms.put(id, form);
                clearIfFormChanged(id, form);
            } else if (event.equals("-mega")) {
                current.remove(id);
                String form = pendingForms.remove(id);
                if (form != null) {
                    String ability = formAbility.apply(id, form);
                    if (!ability.isEmpty()) megaAbilities.put(id, new MegaAbility(form, ability));
                }
            } else if (event.equals("faint") || event.equals("-burst")) {
                current.remove(id);
            } else if (event.equals("-transform") && parts.length > 3) {
                String target = resolve(parts[3]);
                // If the target cannot be resolved, it becomes "" and copied is "", so the
                // transformed Pokemon's override is removed.
                String copied = ability(target, original.getOrDefault(target, ""));
                if (copied.isEmpty()) current.remove(id);
                else current.put(id, copied);
            } else if (event.equals("-ability") && parts.length > 3) {
                current.put(id, MoveSemanticRegistry.normalize(parts[3]));
            } else if (event.equals("-endability")) {
                // Stores "" instead of removing the entry, so ability() reports no ability rather
                // than falling back.
                current.put(id, "");
            } else if (event.equals("-activate") && parts.length > 3 && parts[3].equals("move: Skill Swap")) {
                String target = "";
                // The target comes from the last "[of] " field.
                for (String value : parts) if (value.startsWith("[of] ")) target = resolve(value.substring(5));
                if (target.isEmpty() || target.equals(id)) return;
                String own = ability(id, original.getOrDefault(id, ""));
                String other = ability(target, original.getOrDefault(target, ""));
                // When both names are given, parts[4] goes to id and parts[5] goes to the target.
                // Otherwise the two known abilities are exchanged.
                if (parts.length > 5 && !parts[4].isBlank() && !parts[5].isBlank()) {
                    other = MoveSemanticRegistry.normalize(parts[4]);
                    own = MoveSemanticRegistry.normalize(parts[5]);
                }
                // Record the swap only when both abilities are known.
                if (other.isEmpty() || own.isEmpty()) return;
                current.put(id, other);
                current.put(target, own);
            } else if (event.equals("swap") && parts.length > 3) {
                // A digit picks a slot on the same side: "p1a" with "1" gives "p1" + 'b' = "p1b".
                // Anything else is read as a position.
                String other = parts[3].matches("[0-2]")
                        ? position(parts[2]).substring(0, 2) + (char) ('a' + Integer.parseInt(parts[3]))
                        : position(parts[3]);
                String occupant = slots.get(other);
                // The two slots exchange UUIDs. When the other slot is unknown, the moving
                // Pokemon's old slot is cleared.
                if (occupant != null) slots.put(position(parts[2]), occupant);
                else slots.remove(position(parts[2]));
                slots.put(other, id);
            }
        }

        /** Drops the recorded mega ability once the Pokemon shows a different form. */
        private void clearIfFormChanged(String id, String form) {
            MegaAbility mega = megaAbilities.get(id);
            if (mega != null && !mega.form().equals(form)) megaAbilities.remove(id);
        }


        private static String speciesName(String details) {
            int comma = details.indexOf(',');
            // "Abc-Mega, L50, M" gives the normalized "Abc-Mega".
            return MoveSemanticRegistry.normalize(comma < 0 ? details : details.substring(0, comma));
        }

        private String resolve(String subject) {
            Matcher uuid = UUID.matcher(subject);
            // Matches a UUID anywhere in the subject and lowercases it to match UUID.toString
            // output.
            return uuid.find() ? uuid.group().toLowerCase(Locale.ROOT)
                    : slots.getOrDefault(position(subject), "");
        }

        private static String position(String value) {
            int colon = value.indexOf(':');
            // "p1a: Abc" gives "p1a"; text without a colon is only trimmed.
            return (colon < 0 ? value : value.substring(0, colon)).trim();
        }
    }
}
