package net.pelrevel.dce.core.remnant;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_7225;

/**
 * Tracks first-time visibility per player and message source.
 */
public final class RemnantMsgViewHistory extends class_18 {
    private static final String DATA_NAME = "cobble_npc_core_remnant_view_history";
    private static final class_18.class_8645<RemnantMsgViewHistory> FACTORY = new class_18.class_8645<>(
            RemnantMsgViewHistory::new, (tag, registries) -> load(tag), null);

    /**
     * Record equality means at most one receipt per player and message key.
     */
    private record Receipt(UUID player, String message) { }

    private final Set<Receipt> receipts = new LinkedHashSet<>();

    public static RemnantMsgViewHistory get(class_3222 player) {
        return player.method_5682().method_30002().method_17983().method_17924(FACTORY, DATA_NAME);
    }

    /**
     * File sources are normalized, so " Msgs\A.json" and "msgs/a.json" both give
     * "file:msgs/a.json". A blank source falls back to the definition id.
     */
    public static String messageKey(String source, RemnantMsgDefinition definition) {
        String path = source == null ? "" : source.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        return path.isBlank() ? "definition:" + definition.id() : "file:" + path;
    }

    /** @return true only the first time the player receives this message. */
    public boolean claim(UUID player, String message) {
        // Invalid input never counts as a first view.
        if (player == null || message == null || message.isBlank()) {
            return false;
        }
        if (receipts.add(new Receipt(player, message))) {
            // Only a new receipt reaches method_80; repeated claims change nothing.
            this.method_80();
            return true;
        }
        return false;
    }

    public static RemnantMsgViewHistory load(class_2487 tag) {
        RemnantMsgViewHistory history = new RemnantMsgViewHistory();
        if (tag == null) {
            return history;
        }
        // Entries without a Player or with a blank Message are dropped. Duplicates collapse in the
        // set.
        for (class_2520 value : tag.method_10554("Receipts", 10)) {
            if (value instanceof class_2487 receipt && receipt.method_25928("Player")) {
                String message = receipt.method_10558("Message");
                if (!message.isBlank()) {
                    history.receipts.add(new Receipt(receipt.method_25926("Player"), message));
                }
            }
        }
        return history;
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        return save(tag);
    }

    public class_2487 save(class_2487 tag) {
        class_2499 entries = new class_2499();
        for (Receipt receipt : this.receipts) {
            class_2487 entry = new class_2487();
            entry.method_25927("Player", receipt.player());
            entry.method_10582("Message", receipt.message());
            entries.add(entry);
        }
        tag.method_10566("Receipts", entries);
        return tag;
    }
}
