/*
 * Defines the factory presets, each with a tier, display name and Drive. of maps each style to a
 * spec, and id gives the key under which the spec's preset is stored in the library.
 * CobblebikeSettings uses these both to build its defaults and to migrate version 1 documents. The
 * switch in of has no default branch, so adding a style fails to compile until it is mapped.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.List;
import java.util.Locale;

enum CobblebikeSpec {
	STANDARD(0, "Default", CobblebikeSettings.DEFAULT_DRIVE),
	TOURING(1, "Touring", new CobblebikeSettings.Drive(0.8f, 8f, 2.4f, 11f, 32f, 5f, 6f, 1f, 0.6f)),
	SPORT(2, "Sport", new CobblebikeSettings.Drive(1f, 10f, 2.6f, 14f, 36f, 5f, 7f, 1.25f, 1f)),
	AERO(3, "Aero", new CobblebikeSettings.Drive(1f, 15f, 3f, 16f, 39f, 4f, 10f, 1.5f, 1.25f)),
	PURSUIT(3, "Pursuit", new CobblebikeSettings.Drive(1f, 13.5f, 3.5f, 22f, 52f, 6f, 8f, 1.5f, 1.5f)),
	LUNAR(3, "Lunar", new CobblebikeSettings.Drive(1.25f, 12f, 3f, 17f, 40f, 5f, 7f, 2f, 2f));

	final int tier;
	final String name;
	final CobblebikeSettings.Drive drive;

	CobblebikeSpec(int tier, String name, CobblebikeSettings.Drive drive) {
		this.tier = tier;
		this.name = name;
		this.drive = drive;
	}

	String id() {
		// This uses the enum constant's name(), not the name field, so TOURING gives
		// "factory_touring" and STANDARD gives "default".
		return this == STANDARD ? CobblebikeSettings.DEFAULT_ID : "factory_" + name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Each call builds a new Preset. Migration compares these by value with equals, not by
	 * identity.
	 */
	CobblebikeSettings.Preset preset() {
		return new CobblebikeSettings.Preset(name, drive, List.of());
	}

	static CobblebikeSpec of(CobblebikeStyle style) {
		return switch (style) {
			case NORMAL -> STANDARD;
			case DOCHI, TRAIL, SQUIRTLE, BULBASAUR, DITTO, JIGGLYPUFF -> TOURING;
			case ELECTRIC, CHARMANDER, GENGAR, SNORLAX, PIPLUP, MOTORCYCLE, DRAGAPULT, KROOKODILE,
					LUXRAY, HOUNDOOM, GARCHOMP, METAGROSS, SCIZOR, CORVIKNIGHT, DRAPION -> SPORT;
			case RAYQUAZA -> AERO;
			case MEWTWO -> PURSUIT;
			case LUNALA -> LUNAR;
		};
	}
}
