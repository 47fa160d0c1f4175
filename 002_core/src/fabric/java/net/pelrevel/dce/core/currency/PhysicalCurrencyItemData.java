/*
 * Stores and reads a currency's physical item id on PHYSICAL_CURRENCY stacks, inside a versioned
 * compound under ROOT_KEY in the stack's custom data. Both write and physicalItemId ignore any
 * other item and pass ids through CurrencyDefinitionService.sanitizeId. A read returns an empty
 * string when that compound is absent or has a schema other than SCHEMA.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class PhysicalCurrencyItemData {
    private static final String ROOT_KEY = "DochiRpgMakerCurrency";
    private static final String SCHEMA_KEY = "Schema";
    private static final String ID_KEY = "PhysicalItemId";
    /**
     * Reads reject any other schema number, so changing this value makes existing stacks report no
     * id.
     */
    private static final int SCHEMA = 1;

    private PhysicalCurrencyItemData() {
    }

    /**
     * Leaves the stack untouched when the id sanitises to blank. Otherwise it puts the new root
     * into the existing custom compound, keeping that compound's other keys, and stores the result
     * back on the stack.
     */
    public static void write(class_1799 stack, String physicalItemId) {
        if (stack == null || stack.method_7960() || !isCarrier(stack)) {
            return;
        }

        String cleanId = CurrencyDefinitionService.sanitizeId(physicalItemId);

        if (cleanId.isBlank()) {
            return;
        }

        class_2487 custom = customData(stack);
        class_2487 root = new class_2487();
        root.method_10569(SCHEMA_KEY, SCHEMA);
        root.method_10582(ID_KEY, cleanId);
        custom.method_10566(ROOT_KEY, root);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(custom));
    }

    public static String physicalItemId(class_1799 stack) {
        if (stack == null || stack.method_7960() || !isCarrier(stack)) {
            return "";
        }

        class_2487 custom = customData(stack);

        // ROOT_KEY must be present with tag type 10.
        if (!custom.method_10573(ROOT_KEY, 10)) {
            return "";
        }

        class_2487 root = custom.method_10562(ROOT_KEY);

        if (root.method_10550(SCHEMA_KEY) != SCHEMA) {
            return "";
        }

        // Ids are sanitised again on read, so a value stored by other means goes through the same
        // cleanup.
        return CurrencyDefinitionService.sanitizeId(root.method_10558(ID_KEY));
    }

    public static boolean isCarrier(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_7909() == DochiGameEditorItems.PHYSICAL_CURRENCY;
    }

    /**
     * A stack without the component yields a new empty compound, so write can start from nothing.
     */
    private static class_2487 customData(class_1799 stack) {
        class_9279 data = stack.method_57824(class_9334.field_49628);
        return data == null ? new class_2487() : data.method_57461();
    }
}
