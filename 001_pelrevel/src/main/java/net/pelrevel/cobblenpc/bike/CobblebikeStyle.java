/*
 * Lists every Cobblebike style together with its model geometry and vehicle type. Each constant
 * carries an id, an item id, wheel and axle sizes and a grip position. Styles that omit these take
 * one of two default sets of values through the chained constructors. Instance methods build
 * rider, grip, steering and phone positions from the fields, the shared constants and the
 * KROOKODILE overrides. Static lookups turn a saved ordinal or id back into a style, and fall back
 * to NORMAL.
 */
package net.pelrevel.cobblenpc.bike;

public enum CobblebikeStyle {
    NORMAL(
        "normal",
        "cobblebike",
        5.9F,
        10.25F,
        5.29F,
        17.535F
    ),
    DOCHI(
        "dochi",
        "cobblebike_dochi",
        5.7F,
        10.0F,
        5.29F,
        17.535F
    ),
    ELECTRIC(
        "electric",
        "cobblebike_electric",
        6.05F,
        10.8F,
        5.29F,
        17.085F
    ),
    TRAIL(
        "trail",
        "cobblebike_trail",
        5.95F,
        10.5F,
        5.89F,
        17.695F
    ),
    GENGAR("gengar"),
    SNORLAX("snorlax"),
    CHARMANDER("charmander"),
    SQUIRTLE("squirtle"),
    BULBASAUR("bulbasaur"),
    DITTO(
        "ditto",
        "cobblebike_ditto",
        4.65F,
        8.54F,
        5.29F,
        17.535F
    ),
    JIGGLYPUFF("jigglypuff"),
    PIPLUP("piplup"),
    RAYQUAZA("rayquaza"),
    MEWTWO("mewtwo"),
    LUNALA("lunala"),
    MOTORCYCLE(
        "motorcycle",
        Type.BIKE
    ),
    KROOKODILE(
        "krookodile",
        "cobblebike_krookodile",
        5.9F,
        13.18182F,
        5.18F,
        19.73106F,
        Type.BIKE
    ),
    LUXRAY(
        "luxray",
        Type.BIKE
    ),
    HOUNDOOM(
        "houndoom",
        Type.BIKE
    ),
    GARCHOMP(
        "garchomp",
        Type.BIKE
    ),
    METAGROSS(
        "metagross",
        "cobblebike_metagross",
        5.9F,
        14.2F,
        5.55F,
        17.92F,
        Type.BIKE
    ),
    DRAGAPULT(
        "dragapult",
        "cobblebike_dragapult",
        5.9F,
        12.3F,
        5.55F,
        17.92F,
        Type.BIKE
    ),
    DRAPION(
        "drapion",
        Type.BIKE
    ),
    SCIZOR(
        "scizor",
        Type.BIKE
    ),
    CORVIKNIGHT(
        "corviknight",
        Type.BIKE
    );

    /**
     * BICYCLE is the default for every constructor that takes no Type argument.
     */
    public enum Type { BICYCLE, BIKE }

    public static final float MODEL_UNIT = 1F / 16F;
    public static final float MOUNTED_PHONE_SCALE = 3.4F;
    public static final float PLAYER_MODEL_SCALE = 15F / 16F;
    public static final float PLAYER_MODEL_Y = 1.501F;
    public static final float SEAT_Y = 16.05F;
    public static final float SEAT_Z = -4.7F;
    public static final float STEERING_Y = 14.45F;
    public static final float STEERING_Z = 6.9F;
    public static final float CRANK_Y = 6.15F;
    public static final float CRANK_Z = -1F;

    /**
     * Cached once because values() copies the array on every call. Both lookups scan or index this
     * array.
     */
    private static final CobblebikeStyle[] ALL = values();

    public final String id;
    public final String itemId;
    public final float wheelRadius;
    public final float axleZ;
    private final float gripX;
    private final float gripY;
    private final Type vehicleType;

    CobblebikeStyle(String id) {
        // Gives the style NORMAL's numbers, with Type.BICYCLE, and an item id of "cobblebike_"
        // plus the id.
        this(id, "cobblebike_" + id, 5.9F, 10.25F, 5.29F, 17.535F);
    }

    CobblebikeStyle(String id, String itemId, float wheelRadius, float axleZ, float gripX, float gripY) {
        this(id, itemId, wheelRadius, axleZ, gripX, gripY, Type.BICYCLE);
    }

    CobblebikeStyle(String id, String itemId, float wheelRadius, float axleZ, float gripX, float gripY, Type vehicleType) {
        this.id = id;
        this.itemId = itemId;
        this.wheelRadius = wheelRadius;
        this.axleZ = axleZ;
        this.gripX = gripX;
        this.gripY = gripY;
        this.vehicleType = vehicleType;
    }

    CobblebikeStyle(String id, Type vehicleType) {
        // Uses the same wheel and axle values as the one-argument constructor, but a different
        // grip X and Y.
        this(id, "cobblebike_" + id, 5.9F, 10.25F, 5.55F, 17.92F, vehicleType);
    }

    public String modelId() {
        return id;
    }

    public Type type() {
        return vehicleType;
    }

    public static boolean lampsOnAt(long dayTime) {
        // floorMod keeps the value between 0 and 23999 even for negative input. For example, 37000
        // maps to 13000 and returns true, while -1000 maps to 23000 and returns false.
        long time = Math.floorMod(dayTime, 24_000L);
        return time >= 13_000L && time < 23_000L;
    }

    int engineSoundNumber() {
        // Every Type.BIKE style gets its own number from 1 to 10, in declaration order. Every
        // BICYCLE style gets 0.
        return switch (this) {
            case MOTORCYCLE -> 1;
            case KROOKODILE -> 2;
            case LUXRAY -> 3;
            case HOUNDOOM -> 4;
            case GARCHOMP -> 5;
            case METAGROSS -> 6;
            case DRAGAPULT -> 7;
            case DRAPION -> 8;
            case SCIZOR -> 9;
            case CORVIKNIGHT -> 10;
            default -> 0;
        };
    }

    public float seatY() {
        // KROOKODILE is the only style with its own seat, steering, grip Z and rear axle values.
        // Every other style uses the shared constants.
        return this == KROOKODILE ? 17.52652F : SEAT_Y;
    }

    public float seatZ() {
        return this == KROOKODILE ? -5.22727F : SEAT_Z;
    }

    public float steeringZ() {
        return this == KROOKODILE ? 6.51515F : STEERING_Z;
    }

    public float steeringY() {
        return this == KROOKODILE ? 19.85606F : STEERING_Y;
    }

    public float rearAxleZ() {
        // For other styles, the rear axle sits at the mirror of axleZ. For NORMAL that is -10.25.
        return this == KROOKODILE ? -13.33333F : -axleZ;
    }

    public float riderFeetY(float playerScale) {
        // The seat height difference is converted from model pixels to blocks. For KROOKODILE that
        // is (17.52652 - 16.05) / 16, about 0.0923, added to feetY.
        return feetY(playerScale) + (seatY() - SEAT_Y) * MODEL_UNIT;
    }

    public static float feetY(float playerScale) {
        // Falls linearly with the player's scale. At a scale of 1 it gives 1.003125 - 0.7040625,
        // which is 0.2990625.
        return 1.003125F - 0.7040625F * playerScale;
    }

    public Point grip(boolean right, float steeringDegrees) {
        // The right grip mirrors X to -gripX. The point is then turned by the current steering
        // angle.
        return steer(new Point(
            right ? -gripX : gripX,
            gripY,
            this == KROOKODILE ? 0.98485F : 5.44F
        ), steeringDegrees);
    }

    /** Rotates a point around the steering axis by the given angle. */
    public Point steer(Point point, float steeringDegrees) {
        // Rotates in the X–Z plane about the pivot x = 0, z = steeringZ(), and Y is unchanged. For
        // example, turning (1, y, steeringZ) by 90 degrees gives roughly (0, y, steeringZ - 1). At
        // 0 degrees the point comes back unchanged.
        float x = point.x();
        float z = point.z() - steeringZ();
        double radians = Math.toRadians(steeringDegrees);
        return new Point(
            (float) ((x * Math.cos(radians)) + (z * Math.sin(radians))),
            point.y(),
            steeringZ() + (float) ((z * Math.cos(radians)) - (x * Math.sin(radians)))
        );
    }

    public int factoryTier() {
        // Reads the tier from the spec that CobblebikeSpec.of returns for this style.
        return CobblebikeSpec.of(this).tier;
    }

    public Point phoneMount() {
        Point grip = grip(true, 0F);
        // Bikes move the mount 0.5 back from the grip, and bicycles move it 1.5 forward. For a
        // default bike this gives (0, 18.62, 4.94).
        float forward = type() == Type.BIKE ? -0.5F : 1.5F;
        return new Point(0F, grip.y() + 0.7F, grip.z() + forward);
    }

    public static CobblebikeStyle fromOrdinal(int ordinal) {
        // Negative or too-large ordinals return NORMAL instead of throwing.
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : NORMAL;
    }

    public static CobblebikeStyle fromId(String id) {
        for (CobblebikeStyle style : ALL) {
            // A null or unknown id matches no style, so the method returns NORMAL.
            if (style.id.equals(id)) {
                return style;
            }
        }
        return NORMAL;
    }

    public record Point(float x, float y, float z) {
    }
}
