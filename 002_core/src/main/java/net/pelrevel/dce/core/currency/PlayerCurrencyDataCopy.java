package net.pelrevel.dce.core.currency;

import java.util.HashSet;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

final class PlayerCurrencyDataCopy {
    private PlayerCurrencyDataCopy() {
    }

    static void copyStringKeys(class_3222 source, class_3222 clone, String prefix) {
        // A blank prefix returns early; otherwise startsWith would match every key.
        if (source == null || clone == null || prefix == null || prefix.isBlank()) {
            return;
        }

        class_2487 sourceData = DochiPersistentData.get(source);
        class_2487 cloneData = DochiPersistentData.get(clone);

        // Every prefixed key is cleared first, so afterwards the clone holds exactly the source's
        // prefixed string entries and nothing else under the prefix. Iterating over a HashSet copy
        // keeps the removals out of the loop.
        for (String key : new HashSet<>(cloneData.method_10541())) {
            if (key.startsWith(prefix)) {
                cloneData.method_10551(key);
            }
        }

        // Only string tags are copied
        for (String key : new HashSet<>(sourceData.method_10541())) {
            if (key.startsWith(prefix) && sourceData.method_10573(key, 8)) {
                cloneData.method_10582(key, sourceData.method_10558(key));
            }
        }
    }
}
