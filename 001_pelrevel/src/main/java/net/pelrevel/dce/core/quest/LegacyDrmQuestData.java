/*
 * Reaches an optional mod's quest progress save without compiling against it. At class load it
 * resolves five public methods of the save class as method handles, and each accessor below
 * invokes one of them. get yields the save object for a level, and player, save and changed then
 * operate on that object. When the mod is not loaded or its class or methods don't match,
 * available() is false and get returns null.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

final class LegacyDrmQuestData {
    private static final String MOD = "dochi_rpg_maker";
    /**
     * Resolved once during class initialization; null means the mod is absent or its class does
     * not fit the expected signatures.
     */
    private static final Access ACCESS = link();

    private LegacyDrmQuestData() {}

    static boolean available() { return ACCESS != null; }

    static Object get(ServerLevel level) {
        return available() ? call(ACCESS.get(), level) : null;
    }

    static JsonObject player(Object data, UUID player, boolean copy) {
        // Needs a data object from get, so it only works when available() is true; with ACCESS
        // null this line throws NullPointerException. copy chooses playerCopy over player.
        return (JsonObject) call(copy ? ACCESS.playerCopy() : ACCESS.player(), data, player);
    }

    static CompoundTag save(Object data, CompoundTag tag) {
        return (CompoundTag) call(ACCESS.save(), data, tag);
    }

    static void changed(Object data) { call(ACCESS.changed(), data); }

    private record Access(MethodHandle get, MethodHandle player, MethodHandle playerCopy,
                          MethodHandle save, MethodHandle changed) {}

    private static Access link() {
        if (!DochiPlatform.isModLoaded(MOD)) return null;
        try {
            // initialize is false, so the class is located without running its static initializer.
            Class<?> type = Class.forName("net.dochi.gameeditor.quest.QuestProgressSavedData", false,
                    LegacyDrmQuestData.class.getClassLoader());
            // publicLookup only finds public members, so each looked-up method must be public on a
            // public class.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return new Access(
                    lookup.findStatic(type, "get", MethodType.methodType(type, ServerLevel.class)),
                    lookup.findVirtual(type, "player", MethodType.methodType(JsonObject.class, UUID.class)),
                    lookup.findVirtual(type, "playerCopy", MethodType.methodType(JsonObject.class, UUID.class)),
                    lookup.findVirtual(type, "save", MethodType.methodType(CompoundTag.class, CompoundTag.class)),
                    lookup.findVirtual(type, "changed", MethodType.methodType(void.class)));
        } catch (ReflectiveOperationException | LinkageError absentOrIncompatible) {
            return null;
        }
    }

    private static Object call(MethodHandle target, Object... args) {
        try {
            return target.invokeWithArguments(args);
        } catch (RuntimeException | Error runtime) {
            // Unchecked exceptions and errors pass through unchanged; only checked throwables are
            // wrapped in IllegalStateException below.
            throw runtime;
        } catch (Throwable thrown) {
            throw new IllegalStateException("Could not access the DRM quest progress save", thrown);
        }
    }
}
