/*
 * A fixed list of spawner particle choices, each pairing a lowercase string id for storage with a
 * vanilla particle type. parse turns a stored or typed id back into a constant, and particle()
 * returns the type to spawn.
 */
package net.pelrevel.cobblenpc.spawner;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

public enum CobbleSpawnerParticleType {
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

    private final String id;

    CobbleSpawnerParticleType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The exhaustive switch over this enum means a new constant will not compile until it is
     * mapped here.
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
     * Strips and lowercases the input, then matches it against the ids. Null, blank or unknown
     * input falls back to CLOUD, so a caller never gets null. For example, " Flame " gives FLAME.
     */
    public static CobbleSpawnerParticleType parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (CobbleSpawnerParticleType type : values()) {
            if (type.id.equals(normalized)) return type;
        }
        return CLOUD;
    }
}
