/*
 * Converts item stack data to and from strings for storage. Plain custom data is written as its
 * SNBT tag. Any other component changes are written as the full component patch, wrapped under the
 * COMPONENTS key. applyLegacyTag and matchesStackData accept both forms back. Encoding and
 * decoding use registry-aware ops built from the bound server's registries, or from the client
 * supplier otherwise. Call bindServer and unbindServer around a server's life, and
 * setClientRegistries on the client, before relying on component encoding.
 */
package net.pelrevel.dce.core;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

import java.util.function.Supplier;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_7225;
import net.minecraft.class_9279;
import net.minecraft.class_9326;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class DochiItemStackCompat {
	private static final String COMPONENTS = "dochi_rpg_maker:components";
	/**
	 * The default supplier yields null, so until a provider is set, stackOps falls back to plain
	 * NBT ops with no registry context.
	 */
	private static volatile Supplier<class_7225.class_7874> clientRegistries = () -> null;
	private static volatile MinecraftServer activeServer;

	public static void setClientRegistries(Supplier<class_7225.class_7874> provider) {
		clientRegistries = provider;
	}

	public static void bindServer(MinecraftServer server) {
		activeServer = server;
	}

	/**
	 * Clears the field only if the same server is still bound, so a late unbind from an older
	 * server leaves a newer binding in place.
	 */
	public static void unbindServer(MinecraftServer server) {
		if (activeServer == server) activeServer = null;
	}

	private DochiItemStackCompat() {}

	/**
	 * Returns the stack's custom-data tag, or a new empty compound when the stack is null or empty
	 * or has no custom data.
	 */
	public static class_2487 legacyTag(class_1799 stack) {
		if (stack == null || stack.method_7960()) return new class_2487();
		class_9279 customData = stack.method_57824(class_9334.field_49628);
		return customData == null ? new class_2487() : customData.method_57461();
	}

	public static String legacyTagString(class_1799 stack) {
		class_2487 tag = legacyTag(stack);
		return tag.method_33133() ? "" : tag.toString();
	}

	public static String stackDataString(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9326 components = stack.method_57380();
		String legacy = legacyTagString(stack);
		// Uses the short legacy form when nothing is patched, or when custom data is the only
		// patched component. For example, a stack whose only change is custom data {a:1} yields
		// "{a:1}".
		if (components.method_57848() || (!legacy.isEmpty() && components.method_58757(type -> type == class_9334.field_49628).method_57848())) return legacy;
		try {
			// A failed or non-compound encoding, an empty patch, or any runtime exception falls
			// back to the legacy string.
			class_2520 encoded = class_9326.field_49589.encodeStart(stackOps(), components).result().orElse(null);
			if (!(encoded instanceof class_2487 patch) || patch.method_33133()) return legacy;
			class_2487 tag = new class_2487();
			tag.method_10566(COMPONENTS, patch);
			return tag.toString();
		} catch (RuntimeException ignored) {
			return legacy;
		}
	}

	public static boolean matchesStackData(class_1799 stack, String expectedData) {
		String expected = expectedData == null ? "" : expectedData.trim();
		// An empty expectation matches every stack, and an exact match with the legacy string
		// passes without any decoding.
		if (expected.isEmpty() || expected.equals(legacyTagString(stack))) return true;
		if (stack == null || stack.method_7960() || !expected.contains(COMPONENTS)) return false;
		// A wrapped component string is applied to a new stack of the same item and then compared
		// with method_31577. A decoding failure counts as no match.
		class_1799 expectedStack = new class_1799(stack.method_7909());
		return applyLegacyTag(expectedStack, expected) && class_1799.method_31577(expectedStack, stack);
	}

	public static boolean applyLegacyTag(class_1799 stack, String rawTag) {
		if (stack == null || stack.method_7960()) return false;
		String snbt = rawTag == null ? "" : rawTag.trim();
		// An empty tag means "no custom data" and removes that component instead of failing.
		if (snbt.isEmpty()) {
			stack.method_57381(class_9334.field_49628);
			return true;
		}
		try {
			class_2487 parsed = class_2522.method_10718(snbt);
			if (parsed.method_10545(COMPONENTS)) {
				class_9326 components = readComponents(parsed);
				if (components == null) return false;
				// Applies the patch to a one-item copy first and encodes that whole copy. The real
				// stack is only changed once the copy encodes, so a rejected patch leaves it
				// untouched.
				class_1799 trial = stack.method_46651(1);
				trial.method_57366(components);
				if (class_1799.field_51398.encodeStart(stackOps(), trial).result().isEmpty()) return false;
				stack.method_57366(components);
				return true;
			}
			// In the legacy form, a nested "tag" compound is unwrapped. An empty result removes
			// custom data, and a non-empty one is stored as a copy.
			class_2487 tag = legacyTagFrom(parsed);
			if (tag.method_33133()) {
				stack.method_57381(class_9334.field_49628);
			} else {
				stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag.method_10553()));
			}
			return true;
		} catch (CommandSyntaxException | RuntimeException ignored) {
			return false;
		}
	}

	public static boolean isValidLegacyTag(String rawTag) {
		String snbt = rawTag == null ? "" : rawTag.trim();
		if (snbt.isEmpty()) return true;
		try {
			class_2487 parsed = class_2522.method_10718(snbt);
			// A legacy tag is valid as soon as it parses. A wrapped component patch must also
			// decode.
			return !parsed.method_10545(COMPONENTS) || readComponents(parsed) != null;
		} catch (CommandSyntaxException | RuntimeException ignored) {
			return false;
		}
	}

	public static String canonicalLegacyTag(String rawTag) {
		String snbt = rawTag == null ? "" : rawTag.trim();
		if (snbt.isEmpty()) return "";
		try {
			class_2487 parsed = class_2522.method_10718(snbt);
			// Re-serializing the parsed tag gives a normalized string, so equal data written
			// differently compares equal. The wrapped component form is kept whole.
			class_2487 tag = parsed.method_10545(COMPONENTS) ? parsed : legacyTagFrom(parsed);
			return tag.method_33133() ? "" : tag.toString();
		} catch (CommandSyntaxException ignored) {
			return "";
		}
	}

	private static class_9326 readComponents(class_2487 parsed) {
		// The wrapper must be the only key and must be a compound. Otherwise null signals invalid
		// input.
		if (parsed.method_10546() != 1 || !(parsed.method_10580(COMPONENTS) instanceof class_2487 wrapper)) return null;
		return class_9326.field_49589.parse(stackOps(), wrapper).result().orElse(null);
	}

	private static DynamicOps<class_2520> stackOps() {
		var server = activeServer;
		// Uses the server's registries only when the server is bound and its method_18854 check
		// passes. Otherwise it asks the client supplier, and with no lookup it uses plain NBT ops.
		Object lookup = server != null && server.method_18854() ? server.method_30611() : clientRegistries.get();
		return lookup == null ? class_2509.field_11560 : ((class_7225.class_7874)lookup).method_57093(class_2509.field_11560);
	}

	private static class_2487 legacyTagFrom(class_2487 parsed) {
		// Type 10 is the NBT compound id. For example, "{tag:{a:1}}" yields {a:1}, while "{a:1}"
		// is used as it is. A copy is returned so the parsed tree is not shared.
		class_2487 tag = parsed.method_10573("tag", 10) ? parsed.method_10562("tag") : parsed;
		return tag.method_10553();
	}
}
