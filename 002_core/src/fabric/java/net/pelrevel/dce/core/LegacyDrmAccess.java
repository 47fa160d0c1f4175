/*
 * Links static methods of the legacy DRM mod by class and method name through method handles, so
 * this code compiles and runs without that mod. Each handle stays null when the mod is not loaded
 * or linking fails. persistentData then returns null and ownsRuntime returns false, which lets
 * callers fall back to their own data. isEditorTool compares a stack's item id with the legacy
 * editor item.
 */
package net.pelrevel.dce.core;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Reflective bridge to the legacy DRM mod's API, linked only when that mod is loaded. */
public final class LegacyDrmAccess {
	private static final String MOD_ID = "dochi_rpg_maker";
	private static final String API = "net.dochi.gameeditor.";
	private static final class_2960 EDITOR_ITEM_ID = class_2960.method_60655("dochi_rpg_maker", "dialogue_editor");

	private LegacyDrmAccess() {}

	/**
	 * The stack must be non-null, since its item is read directly.
	 */
	public static boolean isEditorTool(class_1799 stack) {
		return EDITOR_ITEM_ID.equals(class_7923.field_41178.method_10221(stack.method_7909()));
	}

	/**
	 * A nested holder class, so both handles are linked once, on the first access to Api, and not
	 * when LegacyDrmAccess itself loads.
	 */
	private static final class Api {
		static final MethodHandle PERSISTENT_DATA = link("DochiPersistentData", "get",
				class_2487.class, class_1297.class);
		static final MethodHandle IS_NPC = link("api.npc.NpcActorRegistry", "isNpc",
				boolean.class, class_1309.class);
	}

	private static MethodHandle link(String owner, String method, Class<?> returnType, Class<?>... parameterTypes) {
		if (!DochiPlatform.isModLoaded(MOD_ID)) return null;
		try {
			// Loads the class without initializing it. publicLookup can only find public static
			// methods whose exact signature matches.
			Class<?> type = Class.forName(API + owner,
					false, LegacyDrmAccess.class.getClassLoader());
			return MethodHandles.publicLookup().findStatic(type, method,
					MethodType.methodType(returnType, parameterTypes));
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | LinkageError ignored) {
			return null;
		}
	}

	public static boolean ownsPersistentData() {
		return Api.PERSISTENT_DATA != null;
	}

	public static class_2487 persistentData(class_1297 entity) {
		if (!ownsPersistentData()) return null;
		try {
			// invokeExact needs the call-site type to match the handle exactly: a class_1297
			// argument and a class_2487 result. That is why both the cast and the parameter type
			// are spelled out.
			return (class_2487) Api.PERSISTENT_DATA.invokeExact(entity);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException("Could not access the DRM persistent compound", e);
		}
	}

	public static boolean ownsRuntime(class_1309 actor) {
		if (actor == null || Api.IS_NPC == null) return false;
		try {
			// The boolean cast keeps the exact type (class_1309)boolean. Any failure is logged at
			// debug level and treated as "not a legacy NPC".
			return (boolean) Api.IS_NPC.invokeExact(actor);
		} catch (Throwable e) {
			DochiGameEditorFabric.LOGGER.debug("DRM actor lookup failed", e);
			return false;
		}
	}
}
