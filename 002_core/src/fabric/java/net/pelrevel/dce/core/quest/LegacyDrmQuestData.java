/*
 * Links reflectively, once, to a quest-progress save class from another mod and wraps five of its
 * methods as method handles. Linking runs during class initialization and leaves ACCESS null when
 * the mod is not loaded or any lookup fails. get checks available() itself. player, save and
 * changed dereference ACCESS directly, so callers must check available() or hold a non-null owner
 * from get first. Every invocation goes through call, which keeps unchecked failures as they are
 * and wraps checked ones.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

final class LegacyDrmQuestData {
    private static final String MOD = "dochi_rpg_maker";
    /**
     * Set once when the class initializes; null means the other mod's class could not be used.
     */
    private static final Access ACCESS = link();

    private LegacyDrmQuestData() {
    }

    static boolean available() {
        return ACCESS != null;
    }

    static Object get(class_3218 level) {
        // Returns null rather than throwing when linking failed, so a null result can mean either
        // no mod or no data.
        return available() ? call(ACCESS.get(), level) : null;
    }

    static JsonObject player(Object owner, UUID player, boolean copy) {
        // The copy flag selects the playerCopy handle instead of player; both take the same owner
        // and UUID arguments.
        return (JsonObject) call(copy ? ACCESS.playerCopy() : ACCESS.player(), owner, player);
    }

    static class_2487 save(Object owner, class_2487 tag) {
        return (class_2487) call(ACCESS.save(), owner, tag);
    }

    static void changed(Object owner) {
        call(ACCESS.changed(), owner);
    }

    private record Access(MethodHandle get,
                          MethodHandle player,
                          MethodHandle playerCopy,
                          MethodHandle save,
                          MethodHandle changed) {
    }

    /**
     * If any one of the five lookups fails, the whole Access is discarded, so a partially linked
     * state never exists. Class.forName is called with initialize=false, so looking the class up
     * does not run its static initializers. publicLookup only resolves public members.
     */
    private static Access link() {
        if (!DochiPlatform.isModLoaded(MOD)) {
            return null;
        }
        try {
            Class<?> type = Class.forName(
                    "net.dochi.gameeditor.quest.QuestProgressSavedData",
                    false,
                    LegacyDrmQuestData.class.getClassLoader());
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return new Access(
                    lookup.findStatic(type, "get", MethodType.methodType(type, class_3218.class)),
                    lookup.findVirtual(type, "player",
                            MethodType.methodType(JsonObject.class, UUID.class)),
                    lookup.findVirtual(type, "playerCopy",
                            MethodType.methodType(JsonObject.class, UUID.class)),
                    lookup.findVirtual(type, "save",
                            MethodType.methodType(class_2487.class, class_2487.class)),
                    lookup.findVirtual(type, "changed", MethodType.methodType(void.class)));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Unchecked exceptions and errors are rethrown unchanged; only checked throwables from the
     * invoked method are wrapped in IllegalStateException.
     */
    private static Object call(MethodHandle target, Object... arguments) {
        try {
            return target.invokeWithArguments(arguments);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Could not access the DRM quest progress save", error);
        }
    }
}
