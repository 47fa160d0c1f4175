/*
 * Reads a CustomNPC entity's killed flag, walking speed, current behavior name and animation start
 * into a Snapshot. Any other entity, or null, gets a fixed neutral snapshot. Detection compares
 * class names up the hierarchy, and only after a match does the nested CustomNpc class cast to
 * EntityNPCInterface.
 */
package net.pelrevel.dce.core.client.npcmodel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityNPCInterface;

/**
 * Reads CustomNPC animation state from entities whose class hierarchy
 * includes EntityNPCInterface; any other entity yields a neutral snapshot.
 */
@Environment(EnvType.CLIENT)
final class OptionalCustomNpcAnimationState {
    /**
     * Neutral values: not killed, walking speed 5 (the same fallback walkingSpeed uses), no
     * behavior and start 0.
     */
    private static final Snapshot NONE = new Snapshot(false, 5, "", 0L);

    private OptionalCustomNpcAnimationState() {
    }

    static Snapshot read(LivingEntity npc) {
        // Walking every superclass by name means subclasses of EntityNPCInterface are recognized
        // as well; a null npc skips the loop.
        for (Class<?> type = npc == null ? null : ((Object) npc).getClass(); type != null; type = type.getSuperclass()) {
            if ("noppes.npcs.entity.EntityNPCInterface".equals(type.getName())) {
                return CustomNpc.read(npc);
            }
        }
        return NONE;
    }

    @Environment(EnvType.CLIENT)
    record Snapshot(boolean killed, int walkingSpeed, String behavior, long attackStart) {
    }

    @Environment(EnvType.CLIENT)
    private static final class CustomNpc {
        static Snapshot read(LivingEntity entity) {
            final EntityNPCInterface npc = (EntityNPCInterface) (Object) entity;
            return new Snapshot(
                npc.isKilled(),
                walkingSpeed(npc),
                customNpcBehavior(npc),
                npc.animationStart);
        }

        /**
         * Clamps the reported speed to 0..100. Missing AI data, or an exception from the getter,
         * falls back to 5.
         */
        private static int walkingSpeed(EntityNPCInterface npc) {
            if (npc == null || npc.ais == null) return 5;
            try {
                return Math.max(0, Math.min(100, npc.ais.getWalkingSpeed()));
            } catch (RuntimeException ignored) {
                return 5;
            }
        }

        /**
         * Maps the current animation code to a lowercase name. Code 0, unknown codes, missing AI
         * data and getter exceptions all give an empty string.
         */
        private static String customNpcBehavior(EntityNPCInterface npc) {
            if (npc == null || npc.ais == null) return "";
            final int animation;
            try {
                animation = npc.ais.getCurrentAnimation();
            } catch (RuntimeException ignored) {
                return "";
            }
            return switch (animation) {
                case 1 -> "sit";
                case 2 -> "sleep";
                case 3 -> "hug";
                case 4 -> "crouch";
                case 5 -> "dance";
                case 6 -> "aim";
                case 7 -> "crawl";
                case 8 -> "point";
                case 9 -> "cry";
                case 10 -> "wave";
                case 11 -> "bow";
                case 12 -> "no";
                case 13 -> "yes";
                case 14 -> "death";
                case 15 -> "walk";
                case 16 -> "idle";
                case 17 -> "fly";
                case 18 -> "fly_idle";
                case 19 -> "static";
                case 20 -> "swim";
                case 21 -> "wag";
                default -> "";
            };
        }
    }
}
