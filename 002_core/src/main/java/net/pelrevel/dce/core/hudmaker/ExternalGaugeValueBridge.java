/*
 * Reads gauge values from two optional mods by reflection, so no class from either mod is
 * referenced directly. Each mod's classes and methods are looked up once under a class-wide lock
 * with volatile flags, and the result is cached, including a null result when the mod is absent.
 * Each read returns a GaugeSnapshot. Any reflective, runtime or linkage failure becomes an
 * unavailable snapshot and is logged only the first time for that mod.
 */
package net.pelrevel.dce.core.hudmaker;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;

/** Reflective reader for optional mana/roll-stamina mods. */
@Environment(EnvType.CLIENT)
final class ExternalGaugeValueBridge {

    private static final String IRONS_CLIENT_DATA = "io.redspace.ironsspellbooks.player.ClientMagicData";
    /**
     * The max-mana attribute id; its value is read from the local player, not through reflection.
     */
    private static final ResourceLocation IRONS_MAX_MANA = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "max_mana");
    private static final String COMBAT_ROLLING_ENTITY = "net.combat_roll.internals.RollingEntity";
    private static volatile Method ironsManaMethod;
    /**
     * Becomes true after the first lookup attempt even if it fails, so a missing mod is searched
     * for only once and the null method stands for "unavailable".
     */
    private static volatile boolean ironsResolved;
    private static volatile CombatApi combatApi;
    private static volatile boolean combatResolved;
    private static volatile boolean ironsFailureLogged;
    private static volatile boolean combatFailureLogged;

    private ExternalGaugeValueBridge() {
    }

    /**
     * Current mana comes from a static no-argument call, and a non-numeric result counts as 0. Max
     * mana is the player's attribute value.
     */
    static GaugeSnapshot ironsMana(LocalPlayer player) {
        if (player == null) return GaugeSnapshot.unavailable();
        try {
            Method manaMethod = ironsManaMethod();
            Holder.Reference<Attribute> maxManaAttribute =
                    BuiltInRegistries.ATTRIBUTE.getHolder(IRONS_MAX_MANA).orElse(null);
            // Both the mod's client class and its registered attribute are needed; without either
            // the gauge is unavailable.
            if (manaMethod == null || maxManaAttribute == null) return GaugeSnapshot.unavailable();
            Object manaValue = manaMethod.invoke(null);
            double current = manaValue instanceof Number number ? number.doubleValue() : 0.0;
            double max = player.getAttributeValue(maxManaAttribute);
            return GaugeSnapshot.of(current, max);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logIronsOnce(exception);
            return GaugeSnapshot.unavailable();
        }
    }

    static GaugeSnapshot combatRollStamina(LocalPlayer player) {
        if (player == null) return GaugeSnapshot.unavailable();
        try {
            CombatApi api = combatApi();
            // The player must implement the mod's rolling-entity type before its methods are
            // invoked on it.
            if (api == null || !api.rollingEntity().isInstance(player)) return GaugeSnapshot.unavailable();
            Object manager = api.getRollManager().invoke(player);
            Object cooldown = manager == null ? null : api.getCooldown().invoke(manager);
            if (cooldown == null) return GaugeSnapshot.unavailable();

            int progress = integer(api.currentCooldownProgress().invoke(cooldown));
            int length = integer(api.currentCooldownLength().invoke(cooldown));
            int availableRolls = Math.max(0, integer(api.availableRolls().invoke(cooldown)));
            int maxRolls = Math.max(0, integer(api.maxRolls().invoke(cooldown)));
            // Recharge is the fraction of the current cooldown, but only while rolls are below max
            // and the length is positive. For 3 max rolls, 1 available and progress 30 of 60,
            // recharge is 0.5, giving 1.5 of 3.
            double recharge = availableRolls < maxRolls && length > 0
                    ? VanillaArmorProvider.clamp((float) progress / length, 0.0F, 1.0F) : 0.0;
            double current = Math.min(maxRolls, availableRolls + recharge);
            // Alongside the derived value, the snapshot keeps the raw progress, length and
            // available rolls.
            return new GaugeSnapshot(true, current, maxRolls, progress, length, availableRolls);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logCombatOnce(exception);
            return GaugeSnapshot.unavailable();
        }
    }

    /**
     * The unsynchronized read of the volatile flag is the fast path. Because the method is written
     * before the flag, a reader that sees true also sees the method. The check is repeated inside
     * the lock so only one thread performs the lookup.
     */
    private static Method ironsManaMethod() {
        if (ironsResolved) return ironsManaMethod;
        synchronized (ExternalGaugeValueBridge.class) {
            if (!ironsResolved) {
                try {
                    ironsManaMethod = Class.forName(IRONS_CLIENT_DATA).getMethod("getPlayerMana");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    ironsManaMethod = null;
                }
                ironsResolved = true;
            }
            return ironsManaMethod;
        }
    }

    private static CombatApi combatApi() {
        if (combatResolved) return combatApi;
        synchronized (ExternalGaugeValueBridge.class) {
            if (!combatResolved) {
                try {
                    // The lookup walks from the rolling-entity type to getRollManager's return
                    // type and then to getCooldown's return type. It reads the four getters from
                    // that cooldown type, and any missing one leaves the whole API null.
                    Class<?> rollingEntity = Class.forName(COMBAT_ROLLING_ENTITY);
                    Method getRollManager = rollingEntity.getMethod("getRollManager");
                    Class<?> managerType = getRollManager.getReturnType();
                    Method getCooldown = managerType.getMethod("getCooldown");
                    Class<?> cooldownType = getCooldown.getReturnType();
                    combatApi = new CombatApi(
                            rollingEntity,
                            getRollManager,
                            getCooldown,
                            firstMethod(cooldownType, "elapsed", "currentCooldownProgress"),
                            firstMethod(cooldownType, "total", "currentCooldownLength"),
                            cooldownType.getMethod("availableRolls"),
                            cooldownType.getMethod("maxRolls"));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    combatApi = null;
                }
                combatResolved = true;
            }
            return combatApi;
        }
    }

    /**
     * Any non-number, null included, counts as 0.
     */
    private static int integer(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Tries the first name and falls back to the second. If both are missing, the second
     * NoSuchMethodException propagates.
     */
    private static Method firstMethod(Class<?> type, String primary, String legacy)
            throws NoSuchMethodException {
        try {
            return type.getMethod(primary);
        } catch (NoSuchMethodException ignored) {
            return type.getMethod(legacy);
        }
    }

    /**
     * Only the first failure is logged; later failures are silent.
     */
    private static void logIronsOnce(Throwable throwable) {
        if (!ironsFailureLogged) {
            ironsFailureLogged = true;
            DochiGameEditorMod.log("Iron's mana HUD bridge failed: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private static void logCombatOnce(Throwable throwable) {
        if (!combatFailureLogged) {
            combatFailureLogged = true;
            DochiGameEditorMod.log("Combat Roll HUD bridge failed: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    @Environment(EnvType.CLIENT)
    record GaugeSnapshot(boolean available, double current, double max,
                         int cooldownProgress, int cooldownLength, int availableRolls) {
        static GaugeSnapshot of(double current, double max) {
            return new GaugeSnapshot(true, current, max, 0, 0, 0);
        }

        static GaugeSnapshot unavailable() {
            return new GaugeSnapshot(false, 0.0, 0.0, 0, 0, 0);
        }
    }

    @Environment(EnvType.CLIENT)
    private record CombatApi(
            Class<?> rollingEntity,
            Method getRollManager,
            Method getCooldown,
            Method currentCooldownProgress,
            Method currentCooldownLength,
            Method availableRolls,
            Method maxRolls) {
    }
}
