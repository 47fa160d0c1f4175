/*
 * Reads the DCE persistent data compound of an entity by casting it to DochiPersistentDataHolder.
 */
package net.pelrevel.dce.core;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

final class DceNativeData {
    private DceNativeData() {
    }

    static class_2487 get(class_1297 entity) {
        return ((DochiPersistentDataHolder) entity).dce$getPersistentData();
    }
}
