package net.pelrevel.cobblenpc.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Pure clone library rules (no boot): file-safe names and the ids that are refused before any file is touched. */
class CloneStorageRulesTest {
    @Test
    void namesAreMadeFileSafe() {
        assertEquals("ash_ketchum_-2", CobbleCloneStorage.cleanName("  Ash  Ketchum!!-2 "));
        assertEquals("a.b", CobbleCloneStorage.cleanName("._a.b_-"));
        assertEquals("npc_clone", CobbleCloneStorage.cleanName("%%%"));
        assertEquals("npc_clone", CobbleCloneStorage.cleanName(null));
    }

    @Test
    void idsOutsideAKindFolderOrWithUncleanNamesAreRefused() {
        for (String id : new String[] {"/guard", "villain/guard", "trainer/../guard", "pokemon/ "}) {
            assertEquals("clone.error.invalid", assertThrows(IllegalArgumentException.class, () -> CobbleCloneStorage.load(id)).getMessage(), id);
        }
    }
}
