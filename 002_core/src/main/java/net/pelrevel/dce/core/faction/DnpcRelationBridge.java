package net.pelrevel.dce.core.faction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.bank.BankRelations;
import net.minecraft.server.MinecraftServer;

/**
 * Optional bridge to DochiNpc's player relation groups, the second score source next to
 * CustomNPCs factions (quest score targets, bank relation groups, dialogue "dnpc" score actions).
 * Everything goes through reflection, like {@link BankRelations}, so core loads without the peer;
 * when it is absent there are no groups and changes do nothing.
 */
public final class DnpcRelationBridge {
    private static final String WORLD_DATA = "net.dochi.npc.NpcWorldData";

    private DnpcRelationBridge() {
    }

    /** True when the peer's relation store can be reached. */
    public static boolean available() {
        try {
            Class.forName(WORLD_DATA, false, DnpcRelationBridge.class.getClassLoader());
            return true;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
    }

    /** The relation groups the peer registers on this server, in its order; none without the peer. */
    public static List<String> groups(MinecraftServer server) {
        if (server == null || !available()) {
            return List.of();
        }
        try {
            Object groups = Class.forName(WORLD_DATA).getMethod("relationGroups", MinecraftServer.class).invoke(null, server);
            List<String> result = new ArrayList<>();
            if (groups instanceof Iterable<?> values) {
                for (Object value : values) {
                    if (value != null && !value.toString().isBlank()) {
                        result.add(value.toString());
                    }
                }
            }
            return List.copyOf(result);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            return List.of();
        }
    }

    /**
     * Changes a player's score in a group: "take" subtracts, "set" replaces, anything else adds.
     * The start is the score the bank would read (stored score, else the group's initial value);
     * the result is kept inside the int range the peer stores. Returns whether the score was written.
     */
    public static boolean apply(MinecraftServer server, UUID player, String group, String op, long amount) {
        String cleanGroup = group == null ? "" : group.trim();
        if (server == null || player == null || cleanGroup.isBlank()) {
            return false;
        }
        BankRelations.Reputation current = BankRelations.read(server, player, cleanGroup);
        if (!current.available()) {
            return false;
        }
        String cleanOp = op == null ? "add" : op.trim().toLowerCase(Locale.ROOT);
        long next = switch (cleanOp) {
            case "set" -> amount;
            case "take" -> (long) current.score() - amount;
            default -> (long) current.score() + amount;
        };
        int value = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, next));
        try {
            Class.forName(WORLD_DATA).getMethod("setScore", MinecraftServer.class, UUID.class, String.class, int.class)
                    .invoke(null, server, player, cleanGroup, value);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            DochiGameEditorMod.log("dnpc relation change failed for group " + cleanGroup + ": " + exception);
            return false;
        }
    }
}
