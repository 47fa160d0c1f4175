/*
 * Creates Cobblebike sound events under the "dochi_cobblemon_editor" namespace with a
 * "cobblebike." prefix and picks one for each style. Styles with a positive engineSoundNumber get
 * their own engine start and loop sounds, while the others share START and RIDE_LOOP. Landing
 * sounds depend on the style's type, and only MOTORCYCLE and METAGROSS have their own brake
 * sounds.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class CobblebikeSounds {
	static final SoundEvent START = sound("start");
	public static final SoundEvent RIDE_LOOP = sound("ride_loop");
	static final SoundEvent JUMP = sound("jump");
	private static final SoundEvent LAND = sound("land"), MOTORCYCLE_LAND = sound("land_motorcycle");
	static final SoundEvent BRAKE = sound("brake");
	private static final Map<CobblebikeStyle, EngineSounds> ENGINES = engines();
	/**
	 * The brake sound name uses the style's engine number, so a number n gives
	 * "cobblebike.brake_n".
	 */
	private static final SoundEvent MOTORCYCLE_BRAKE = sound("brake_" + CobblebikeStyle.MOTORCYCLE.engineSoundNumber()),
			METAGROSS_BRAKE = sound("brake_" + CobblebikeStyle.METAGROSS.engineSoundNumber());

	private CobblebikeSounds() {
	}

	private static Map<CobblebikeStyle, EngineSounds> engines() {
		var sounds = new EnumMap<CobblebikeStyle, EngineSounds>(CobblebikeStyle.class);
		for (var style : CobblebikeStyle.values())
			if (style.engineSoundNumber() > 0)
				sounds.put(style, new EngineSounds(
						sound("engine_start_" + style.engineSoundNumber()),
						sound("engine_loop_" + style.engineSoundNumber())));
		// Map.copyOf makes the map immutable. Styles without an engine have no key, so lookups
		// return null and fall back to the shared sounds.
		return Map.copyOf(sounds);
	}

	static SoundEvent start(CobblebikeStyle style) {
		var engine = ENGINES.get(style);
		return engine == null ? START : engine.start();
	}

	public static SoundEvent loop(CobblebikeStyle style) {
		var engine = ENGINES.get(style);
		return engine == null ? RIDE_LOOP : engine.loop();
	}

	static SoundEvent land(CobblebikeStyle style) {
		// Only BIKE-type styles use the motorcycle landing sound; every other type uses LAND.
		return style.type() == CobblebikeStyle.Type.BIKE ? MOTORCYCLE_LAND : LAND;
	}

	static SoundEvent brake(CobblebikeStyle style) {
		return switch (style) {
			case MOTORCYCLE -> MOTORCYCLE_BRAKE;
			case METAGROSS -> METAGROSS_BRAKE;
			default -> BRAKE;
		};
	}

	private record EngineSounds(SoundEvent start, SoundEvent loop) {
	}

	private static SoundEvent sound(String name) {
		return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor", "cobblebike." + name));
	}
}
