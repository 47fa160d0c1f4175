/*
 * Names the particle effects a spawner may emit, each with a lowercase text id, and maps each one
 * to a vanilla particle type.
 */
package net.pelrevel.dce.core.spawner;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

public enum NpcSpawnerParticleType {
    CLOUD("cloud"),
    POOF("poof"),
    SMOKE("smoke"),
    LARGE_SMOKE("large_smoke"),
    HAPPY_VILLAGER("happy_villager"),
    ENCHANT("enchant"),
    PORTAL("portal"),
    REVERSE_PORTAL("reverse_portal"),
    END_ROD("end_rod"),
    FLAME("flame");

    /**
     * Text form matched by parse, and each id is the constant's name in lower case.
     */
    private final String id;

    NpcSpawnerParticleType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The switch is exhaustive, so a new constant fails to compile until it is mapped here.
     */
    public SimpleParticleType particle() {
        return switch (this) {
            case CLOUD -> ParticleTypes.CLOUD;
            case POOF -> ParticleTypes.POOF;
            case SMOKE -> ParticleTypes.SMOKE;
            case LARGE_SMOKE -> ParticleTypes.LARGE_SMOKE;
            case HAPPY_VILLAGER -> ParticleTypes.HAPPY_VILLAGER;
            case ENCHANT -> ParticleTypes.ENCHANT;
            case PORTAL -> ParticleTypes.PORTAL;
            case REVERSE_PORTAL -> ParticleTypes.REVERSE_PORTAL;
            case END_ROD -> ParticleTypes.END_ROD;
            case FLAME -> ParticleTypes.FLAME;
        };
    }

    /**
     * Input is stripped and lowercased before matching ids, so " End_Rod " gives END_ROD, while
     * null, blank and unknown text all give CLOUD.
     */
    public static NpcSpawnerParticleType parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (NpcSpawnerParticleType type : values()) {
            if (type.id.equals(normalized)) return type;
        }
        return CLOUD;
    }
}
