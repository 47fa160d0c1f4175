package net.pelrevel.cobblenpc.bike;

/** Installer settings copied to the bike entities it spawns and updates. */
record CobblebikeInstallation(CobblebikeStyle style, int direction, CobblebikeWorldAccess access) {
    CobblebikeInstallation {
        // Direction must be 0..359, so UNSPECIFIED (-1) is rejected.
        if (!CobblebikeDirection.valid(direction)) throw new IllegalArgumentException("Invalid Cobblebike direction");
    }
}
