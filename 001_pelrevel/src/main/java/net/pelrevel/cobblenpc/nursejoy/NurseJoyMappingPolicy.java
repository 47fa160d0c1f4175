/*
 * Turns four interaction flags into one decision by fixed priority: a pending link wins, then a
 * mapped machine, then holding a Dochi core, otherwise the interaction passes.
 */
package net.pelrevel.cobblenpc.nursejoy;

/** Pure interaction policy for mapping Nurse Joy to a healing machine. */
public final class NurseJoyMappingPolicy {
    private NurseJoyMappingPolicy() {}

    public static Decision decide(boolean pendingLink, boolean sneaking, boolean mappedMachine, boolean holdingDochiCore) {
        // While a link is pending, the other flags are ignored; only sneaking binds.
        if (pendingLink) return sneaking ? Decision.BIND : Decision.REQUIRE_SHIFT;
        if (mappedMachine) return Decision.BLOCK_MAPPED_MACHINE;
        if (holdingDochiCore) return Decision.BLOCK_DOCHI_CORE_USE;
        return Decision.PASS;
    }

    public enum Decision { PASS, REQUIRE_SHIFT, BIND, BLOCK_MAPPED_MACHINE, BLOCK_DOCHI_CORE_USE }
}
