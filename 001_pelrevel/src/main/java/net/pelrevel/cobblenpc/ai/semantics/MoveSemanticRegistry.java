/*
 * Assigns a set of semantic tags to a battle move so callers can reason about what the move does.
 * It first looks the move id up in a fixed table, after normalize strips the id down to lowercase
 * ASCII letters and digits. It then adds DAMAGE and PRIORITY from two flags that the caller passes
 * in. Nothing changes after class initialisation, and every result is an immutable set, so the
 * class can be used from any thread.
 */
package net.pelrevel.cobblenpc.ai.semantics;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MoveSemanticRegistry {
    /**
     * Categories a move can belong to; one move may carry several, for example DAMAGE, STATUS and
     * SPEED_CONTROL together.
     */
    public enum Tag {
        DAMAGE, RECOVERY, SETUP, DEBUFF, STATUS, HAZARD, REMOVAL, WEATHER, TERRAIN, SCREEN,
        SPEED_CONTROL, PIVOT, PHAZING, PROTECT, REDIRECTION, ALLY_SUPPORT, SELF_KO,
        RECOIL, CHARGE, RECHARGE, PRIORITY, MULTI_HIT, FIXED_DAMAGE, DRAIN, TRAPPING,
        FORCED_SWITCH, ITEM_CONTROL, ABILITY_CONTROL, DISRUPTION, RESIDUAL, SUBSTITUTE
    }

    /**
     * Keys must already be in normalized form (lowercase, a-z and 0-9 only), because lookups
     * normalize the incoming id but never the keys. Map.ofEntries throws at class initialisation
     * on a duplicate key, and Set.of throws on a tag repeated within one entry, so either mistake
     * stops the class from loading. Some entries list DAMAGE or PRIORITY explicitly, and those
     * tags survive even when the caller's flags say false.
     */
    private static final Map<String, Set<Tag>> OVERRIDES = Map.ofEntries(
            entry("skillswap", Tag.ABILITY_CONTROL, Tag.ALLY_SUPPORT),
            entry("simplebeam", Tag.ABILITY_CONTROL, Tag.ALLY_SUPPORT),
            entry("psychup", Tag.ALLY_SUPPORT),
            entry("helpinghand", Tag.ALLY_SUPPORT),
            entry("dragoncheer", Tag.ALLY_SUPPORT),
            entry("gigaimpact", Tag.DAMAGE, Tag.RECHARGE),
            entry("hyperbeam", Tag.DAMAGE, Tag.RECHARGE),
            entry("blastburn", Tag.DAMAGE, Tag.RECHARGE),
            entry("frenzyplant", Tag.DAMAGE, Tag.RECHARGE),
            entry("hydrocannon", Tag.DAMAGE, Tag.RECHARGE),
            entry("roaroftime", Tag.DAMAGE, Tag.RECHARGE),
            entry("rockwrecker", Tag.DAMAGE, Tag.RECHARGE),
            entry("prismaticlaser", Tag.DAMAGE, Tag.RECHARGE),
            entry("eternabeam", Tag.DAMAGE, Tag.RECHARGE),
            entry("encore", Tag.DISRUPTION), entry("leechseed", Tag.RESIDUAL, Tag.DRAIN),
            entry("substitute", Tag.SUBSTITUTE),
            entry("gigadrain", Tag.DAMAGE, Tag.DRAIN),
            entry("recover", Tag.RECOVERY), entry("roost", Tag.RECOVERY),
            entry("softboiled", Tag.RECOVERY), entry("swallow", Tag.RECOVERY),
            entry("stockpile", Tag.SETUP),
            entry("synthesis", Tag.RECOVERY), entry("moonlight", Tag.RECOVERY),
            entry("morningsun", Tag.RECOVERY), entry("slackoff", Tag.RECOVERY),
            entry("wish", Tag.RECOVERY), entry("strengthsap", Tag.RECOVERY),
            entry("shoreup", Tag.RECOVERY), entry("milkdrink", Tag.RECOVERY),
            entry("lifedew", Tag.RECOVERY), entry("swordsdance", Tag.SETUP),
            entry("nastyplot", Tag.SETUP), entry("calmmind", Tag.SETUP),
            entry("dragondance", Tag.SETUP, Tag.SPEED_CONTROL),
            entry("quiverdance", Tag.SETUP, Tag.SPEED_CONTROL),
            entry("shellsmash", Tag.SETUP, Tag.SPEED_CONTROL),
            entry("bulkup", Tag.SETUP), entry("agility", Tag.SETUP, Tag.SPEED_CONTROL),
            entry("rockpolish", Tag.SETUP, Tag.SPEED_CONTROL),
            entry("irondefense", Tag.SETUP), entry("coil", Tag.SETUP),
            entry("bellydrum", Tag.SETUP),
            entry("raindance", Tag.WEATHER), entry("sunnyday", Tag.WEATHER),
            entry("sandstorm", Tag.WEATHER), entry("snowscape", Tag.WEATHER),
            entry("trickroom", Tag.SPEED_CONTROL), entry("tailwind", Tag.SPEED_CONTROL),
            entry("electroweb", Tag.DAMAGE, Tag.SPEED_CONTROL), entry("icywind", Tag.DAMAGE, Tag.SPEED_CONTROL),
            entry("electricterrain", Tag.TERRAIN), entry("grassyterrain", Tag.TERRAIN),
            entry("mistyterrain", Tag.TERRAIN), entry("psychicterrain", Tag.TERRAIN),
            entry("stealthrock", Tag.HAZARD), entry("spikes", Tag.HAZARD),
            entry("toxicspikes", Tag.HAZARD), entry("stickyweb", Tag.HAZARD, Tag.SPEED_CONTROL),
            entry("rapidspin", Tag.REMOVAL, Tag.DAMAGE), entry("defog", Tag.REMOVAL),
            entry("courtchange", Tag.REMOVAL),
            entry("reflect", Tag.SCREEN), entry("lightscreen", Tag.SCREEN),
            entry("auroraveil", Tag.SCREEN),
            entry("protect", Tag.PROTECT), entry("detect", Tag.PROTECT),
            entry("kingsshield", Tag.PROTECT),
            entry("uturn", Tag.DAMAGE, Tag.PIVOT), entry("voltswitch", Tag.DAMAGE, Tag.PIVOT),
            entry("flipturn", Tag.DAMAGE, Tag.PIVOT), entry("partingshot", Tag.DEBUFF, Tag.PIVOT),
            entry("batonpass", Tag.PIVOT), entry("teleport", Tag.PIVOT),
            entry("chillyreception", Tag.PIVOT, Tag.WEATHER),
            entry("roar", Tag.PHAZING, Tag.FORCED_SWITCH), entry("whirlwind", Tag.PHAZING, Tag.FORCED_SWITCH),
            entry("dragontail", Tag.DAMAGE, Tag.PHAZING, Tag.FORCED_SWITCH),
            entry("circlethrow", Tag.DAMAGE, Tag.PHAZING, Tag.FORCED_SWITCH),
            entry("toxic", Tag.STATUS), entry("willowisp", Tag.STATUS),
            entry("thunderwave", Tag.STATUS, Tag.SPEED_CONTROL), entry("spore", Tag.STATUS),
            entry("yawn", Tag.STATUS), entry("glare", Tag.STATUS, Tag.SPEED_CONTROL),
            entry("nuzzle", Tag.DAMAGE, Tag.STATUS, Tag.SPEED_CONTROL),
            entry("sleeppowder", Tag.STATUS), entry("stunspore", Tag.STATUS, Tag.SPEED_CONTROL),
            entry("hypnosis", Tag.STATUS), entry("sing", Tag.STATUS),
            entry("lovelykiss", Tag.STATUS), entry("grasswhistle", Tag.STATUS),
            entry("darkvoid", Tag.STATUS), entry("poisonpowder", Tag.STATUS),
            entry("poisongas", Tag.STATUS),
            entry("finalgambit", Tag.DAMAGE, Tag.SELF_KO),
            entry("explosion", Tag.DAMAGE, Tag.SELF_KO),
            entry("selfdestruct", Tag.DAMAGE, Tag.SELF_KO),
            entry("mistyexplosion", Tag.DAMAGE, Tag.SELF_KO),
            entry("healingwish", Tag.RECOVERY, Tag.SELF_KO),
            entry("memento", Tag.DEBUFF, Tag.SELF_KO),
            entry("suckerpunch", Tag.DAMAGE, Tag.PRIORITY),
            entry("extremespeed", Tag.DAMAGE, Tag.PRIORITY),
            entry("machpunch", Tag.DAMAGE, Tag.PRIORITY),
            entry("bulletpunch", Tag.DAMAGE, Tag.PRIORITY),
            entry("aquajet", Tag.DAMAGE, Tag.PRIORITY),
            entry("iceshard", Tag.DAMAGE, Tag.PRIORITY),
            entry("shadowsneak", Tag.DAMAGE, Tag.PRIORITY),
            entry("grassyglide", Tag.DAMAGE, Tag.PRIORITY),
            entry("futuresight", Tag.DAMAGE, Tag.CHARGE)
    );

    /**
     * Static-only holder; never instantiated.
     */
    private MoveSemanticRegistry() {
    }

    /**
     * The result is the union of the table entry and the flag-derived tags. For example,
     * tags("Volt Switch", true, 0) normalizes to "voltswitch", gets {DAMAGE, PIVOT} from the
     * table, re-adds DAMAGE and adds no PRIORITY. An id absent from the table, or a null id,
     * yields only the tags the flags imply.
     */
    public static Set<Tag> tags(String moveId, boolean damaging, int priority) {
        // An EnumSet accumulator merges duplicates, such as DAMAGE coming from both the table and
        // the flag.
        EnumSet<Tag> result = EnumSet.noneOf(Tag.class);
        result.addAll(OVERRIDES.getOrDefault(normalize(moveId), Set.of()));
        if (damaging) {
            result.add(Tag.DAMAGE);
        }
        // Only strictly positive priority counts; zero or negative priority adds nothing.
        if (priority > 0) {
            result.add(Tag.PRIORITY);
        }
        // Set.copyOf returns an unmodifiable set, so callers cannot alter the registry's view or
        // each other's results.
        return Set.copyOf(result);
    }

    /**
     * Null becomes the empty string rather than an exception. Locale.ROOT keeps lowercasing
     * independent of the server's default locale. Every character outside a-z and 0-9 is dropped,
     * including spaces, hyphens, apostrophes and non-ASCII letters, so "King's Shield" becomes
     * "kingsshield".
     */
    public static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Bundles an id with its tags as an immutable set, which keeps the table above compact.
     */
    private static Map.Entry<String, Set<Tag>> entry(String id, Tag... tags) {
        return Map.entry(id, Set.of(tags));
    }
}
