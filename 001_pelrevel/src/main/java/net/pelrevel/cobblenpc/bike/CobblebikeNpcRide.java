/*
 * Puts a DNPC-controlled actor on a cobblebike and drives it along a checked waypoint route.
 * Static entry points validate the actor, build the route and take a movement lease. They then
 * either spawn a fresh bike, optionally taking a kit item from the NPC inventory, or claim a world
 * bike, and a finally block undoes the setup if any step fails. Each ride is linked both ways: the
 * bike holds it through prepareNpcRide, and the driver's CobblebikeNpcState holds the bike in
 * activeBike, which active() follows to find the ride. refresh renews the lease and runs the
 * approach countdown, input feeds the pilot, and close drops the link and the lease.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.api.npc.NpcActor;
import net.pelrevel.dce.core.api.npc.NpcActorAccess;
import net.pelrevel.dce.core.api.npc.NpcActorControl;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CobblebikeNpcRide implements AutoCloseable {

    /**
     * Outcome codes of the entry points; success() is true only for STARTED, APPROACHING, ADDED
     * and STOPPING.
     */
    public enum Result {
        STARTED,
        APPROACHING,
        ADDED,
        STOPPING,
        NOT_DNPC,
        BUSY,
        INVALID_ROUTE,
        NO_SPACE,
        NOT_RIDING,
        MISSING_KIT,
        RETURN_PENDING,
        NO_WORLD_ACCESS,
        TOO_FAR;

        /**
         * For example, TOO_FAR maps to "message.cobble_npc.cobblebike.npc.too_far".
         */
        public String translationKey() {
            return "message.cobble_npc.cobblebike.npc." + name().toLowerCase(Locale.ROOT);
        }

        public boolean success() {
            return this == STARTED || this == APPROACHING || this == ADDED || this == STOPPING;
        }
    }

    private static final String CONTROL_ID = "dochi_cobblemon_editor:cobblebike";

    /**
     * Length in ticks of each lease acquire and each renewal in refresh.
     */
    private static final int LEASE_TICKS = 40;
    private static final int APPROACH_TICKS = 240;
    /**
     * Compared as a squared distance: 2.25 squared is 5.0625.
     */
    private static final double MOUNT_RANGE = 2.25;
    private static final double APPROACH_RANGE = 32.0;

    /**
     * Package-private so active() can check that a bike's ride belongs to the asking actor.
     */
    final LivingEntity driver;
    private final CobblebikeNpcState state;
    private final CobblebikeEntity bike;
    private final NpcActorControl.Lease lease;
    private final CobblebikeNpcPilot pilot;
    /**
     * 0 means mounted. A positive value is the remaining approach budget, and the check at 1 in
     * refresh stops the countdown before it can reach 0 without a mount.
     */
    private int approachTicks;
    /**
     * True only for rides started by approachMounted, where the actor already sits on the bike.
     */
    private boolean parkMounted;

    private CobblebikeNpcRide(
            LivingEntity driver,
            CobblebikeEntity bike,
            NpcActorControl.Lease lease,
            List<CobblebikeNpcPilot.Point> route,
            int approachTicks
    ) {
        this.driver = driver;
        this.state = CobblebikeNpcState.of(driver);
        this.bike = bike;
        this.lease = lease;
        this.pilot = new CobblebikeNpcPilot(route);
        this.approachTicks = approachTicks;
    }

    public static Result start(LivingEntity actor, CobblebikeStyle style, List<Vec3> waypoints) {
        if (dnpc(actor) == null) return Result.NOT_DNPC;
        return startNew(actor, style, waypoints, null, -1);
    }

    /**
     * Searches only the first usableSlots slots and starts with the first slot holding this
     * style's kit item. A missing inventory, or a usable-slot count of 0, gives MISSING_KIT.
     */
    public static Result startFromInventory(LivingEntity actor, CobblebikeStyle style, List<Vec3> waypoints) {
        NpcActor npc = dnpc(actor);
        if (npc == null) return Result.NOT_DNPC;
        if (style == null) return Result.INVALID_ROUTE;
        if (unavailable(actor)) return Result.BUSY;
        // A kit still held from an earlier ride blocks a new kit start until tick has returned it.
        if (CobblebikeNpcState.of(actor).waitingForReturn()) return Result.RETURN_PENDING;
        Container inventory = npc.access().inventory().orElse(null);
        if (inventory != null) {
            int slots = CobblebikeNpcState.usableSlots(npc, inventory.getContainerSize());
            for (int slot = 0; slot < slots; slot++) {
                if (inventory.getItem(slot).is(CobblebikeItems.item(style))) {
                    return startNew(actor, style, waypoints, inventory, slot);
                }
            }
        }
        return Result.MISSING_KIT;
    }

    /**
     * A null inventory with kitSlot -1 means no kit is taken.
     */
    private static Result startNew(
            LivingEntity actor, CobblebikeStyle style, List<Vec3> waypoints, Container inventory, int kitSlot
    ) {
        if (unavailable(actor)) return Result.BUSY;
        ServerLevel level = (ServerLevel) actor.level();
        CobblebikeNpcPilot.Point origin = point(actor.position());
        List<CobblebikeNpcPilot.Point> route = route(level, origin, waypoints);
        if (style == null || route.isEmpty()) return Result.INVALID_ROUTE;

        CobblebikeEntity bike = (CobblebikeEntity) ((EntityType) CobblebikeItems.BIKE.get()).create(level);
        if (bike == null) return Result.NO_SPACE;
        bike.setStyle(style);
        // The bike spawns at the actor's feet, facing the first waypoint, so the first leg starts
        // aligned.
        bike.moveTo(origin.x(), origin.y(), origin.z(), origin.headingTo(route.getFirst()), 0.0F);
        // The box is raised to the rider's head, so the spot must fit both the bike and the seated
        // rider.
        if (!level.noCollision(actor, bikeBox(bike, actor)) || actor.isInWater()) return Result.NO_SPACE;

        NpcActorControl.Lease lease = NpcActorControl.acquire(actor, CONTROL_ID, LEASE_TICKS)
                .orElse(null);
        if (lease == null) return Result.BUSY;
        // An approach budget of 0 makes a spawned ride count as mounted from the start.
        CobblebikeNpcRide ride = new CobblebikeNpcRide(actor, bike, lease, route, 0);
        bike.prepareNpcRide(ride, true);
        ride.state.activeBike = bike;
        // started is set only just before a success return, so every other exit, including an
        // exception, runs the cleanup.
        boolean started = false;
        try {
            if (!lease.allowMovement()) return Result.BUSY;
            // The kit is taken only after the lease allows movement. If spawning or mounting fails
            // after that, the state still holds the kit for tick to return.
            if (inventory != null && !ride.state.take(inventory, kitSlot, style)) return Result.MISSING_KIT;
            if (!level.addFreshEntity(bike) || !ride.mount()) return Result.BUSY;
            started = true;
            return Result.STARTED;
        } finally {
            // On failure the new bike is discarded and the driver's state is ticked once.
            if (!started) {
                bike.discard();
                ride.state.tick(actor);
            }
        }
    }

    public static Result startOnWorldBike(LivingEntity actor, CobblebikeEntity bike, List<Vec3> waypoints) {
        return startOnWorldBike(actor, bike, waypoints, false);
    }

    public static Result approachMounted(LivingEntity actor, CobblebikeEntity bike, List<Vec3> waypoints) {
        return startOnWorldBike(actor, bike, waypoints, true);
    }

    /**
     * With parkMounted the actor must already be the bike's first passenger with no active bike.
     * Otherwise the actor must be free and the bike empty.
     */
    private static Result startOnWorldBike(
            LivingEntity actor,
            CobblebikeEntity bike,
            List<Vec3> waypoints,
            boolean parkMounted
    ) {
        if (dnpc(actor) == null) return Result.NOT_DNPC;
        if (bike == null || !bike.isAlive() || bike.level() != actor.level()
                || !bike.isWorldBike() || !bike.worldAccess().allowsDnpc()) {
            return Result.NO_WORLD_ACCESS;
        }
        if (parkMounted) {
            if (bike.getFirstPassenger() != actor || CobblebikeNpcState.of(actor).activeBike != null) {
                return Result.BUSY;
            }
        } else if (unavailable(actor) || bike.isVehicle()) {
            return Result.BUSY;
        }
        if (bike.npcRide() != null || bike.isUnderWater()) return Result.BUSY;
        // 32 blocks, compared as a squared distance against 1024.
        if (actor.distanceToSqr(bike) > APPROACH_RANGE * APPROACH_RANGE) return Result.TOO_FAR;

        ServerLevel level = (ServerLevel) actor.level();
        // The route starts at the bike, not at the actor.
        List<CobblebikeNpcPilot.Point> route = route(level, point(bike.position()), waypoints);
        if (route.isEmpty()) return Result.INVALID_ROUTE;

        NpcActorControl.Lease lease = NpcActorControl.acquire(actor, CONTROL_ID, LEASE_TICKS)
                .orElse(null);
        if (lease == null) return Result.BUSY;
        CobblebikeNpcRide ride = new CobblebikeNpcRide(
                actor, bike, lease, route, parkMounted ? 0 : APPROACH_TICKS);
        ride.parkMounted = parkMounted;
        bike.prepareNpcRide(ride, false);
        ride.state.activeBike = bike;
        boolean started = false;
        try {
            if (!lease.allowMovement()) return Result.BUSY;
            // No mount call is made, since the actor is already a passenger.
            if (parkMounted) {
                started = true;
                return Result.STARTED;
            }
            if (ride.canReachSeat()) {
                if (!ride.mount()) return Result.BUSY;
                started = true;
                return Result.STARTED;
            }
            // When out of reach, the ride stays linked and refresh walks the driver to the bike.
            started = true;
            return Result.APPROACHING;
        } finally {
            // On failure the bike's ride link is ended.
            if (!started) bike.endNpcRide();
        }
    }

    /**
     * Returns an empty list for null input, for no waypoints or for more than 16 waypoints. It
     * also returns an empty list if any point fails validPosition, or if any leg fails validLeg,
     * chaining from origin. One bad point rejects the whole route.
     */
    private static List<CobblebikeNpcPilot.Point> route(
            ServerLevel level, CobblebikeNpcPilot.Point origin, List<Vec3> waypoints
    ) {
        if (waypoints == null || waypoints.isEmpty() || waypoints.size() > 16) {
            return List.of();
        }
        ArrayList<CobblebikeNpcPilot.Point> route = new ArrayList<>(waypoints.size());
        CobblebikeNpcPilot.Point previous = origin;
        for (Vec3 position : waypoints) {
            if (!validPosition(level, position)) return List.of();
            CobblebikeNpcPilot.Point next = point(position);
            if (!CobblebikeNpcPilot.validLeg(previous, next)) return List.of();
            route.add(next);
            previous = next;
        }
        return route;
    }

    /**
     * The added leg is checked from the bike's current position.
     */
    public static Result append(LivingEntity actor, Vec3 waypoint) {
        CobblebikeNpcRide ride = active(actor);
        if (ride == null) return Result.NOT_RIDING;
        return validPosition((ServerLevel) actor.level(), waypoint)
                && ride.pilot.append(point(ride.bike.position()), point(waypoint))
                ? Result.ADDED : Result.INVALID_ROUTE;
    }

    /**
     * While the driver is still approaching, the ride ends at once. Once mounted, only the pilot
     * is told to stop. Both cases report STOPPING.
     */
    public static Result stop(LivingEntity actor) {
        CobblebikeNpcRide ride = active(actor);
        if (ride == null) return Result.NOT_RIDING;
        if (ride.approachTicks > 0) {
            ride.bike.endNpcRide();
        } else {
            ride.pilot.stop();
        }
        return Result.STOPPING;
    }

    private static CobblebikeNpcRide active(LivingEntity actor) {
        if (!isServerActor(actor)) return null;
        CobblebikeEntity bike = CobblebikeNpcState.of(actor).activeBike;
        return bike != null && bike.npcRide() != null && bike.npcRide().driver == actor
                ? bike.npcRide() : null;
    }

    /**
     * Being a passenger, carrying a passenger, sleeping or already holding an active bike all
     * count as busy.
     */
    private static boolean unavailable(LivingEntity actor) {
        return actor.isPassenger() || actor.isVehicle() || actor.isSleeping()
                || CobblebikeNpcState.of(actor).activeBike != null;
    }

    boolean mounted() {
        return approachTicks == 0;
    }

    boolean parksMounted() {
        return parkMounted;
    }

    /**
     * Returns false once the ride can't go on: the driver is dead, removed or in another level,
     * the world bike lost DNPC access, or the lease did not renew. A mounted ride must still have
     * this driver as the bike's only passenger.
     */
    boolean refresh() {
        if (!driver.isAlive() || driver.isRemoved() || driver.level() != bike.level()
                || bike.isWorldBike() && !bike.worldAccess().allowsDnpc()
                || !lease.renew(LEASE_TICKS)) {
            return false;
        }
        if (mounted()) return driver.getVehicle() == bike && bike.getPassengers().size() == 1;
        if (driver.isPassenger() || driver.isVehicle() || driver.isSleeping() || bike.isVehicle()
                || driver.distanceToSqr(bike) > APPROACH_RANGE * APPROACH_RANGE) {
            return false;
        }
        if (canReachSeat()) return mount();
        // Trace from 240: refreshes at 240 down to 2 continue and replan the path at 240, 220 and
        // so on. The refresh at 1 ends the approach, so the countdown never reaches 0, which would
        // read as mounted.
        if (approachTicks == 1) return false;
        // Re-plan the path to the bike once a second while approaching.
        if (approachTicks % 20 == 0) pathToBike();
        approachTicks--;
        return true;
    }

    /**
     * Needs all three: within 2.25 blocks, line of sight, and no block collisions in the
     * rider-height box.
     */
    private boolean canReachSeat() {
        return driver.distanceToSqr(bike) <= MOUNT_RANGE * MOUNT_RANGE
                && driver.hasLineOfSight(bike)
                && !driver.level().getBlockCollisions(driver, bikeBox(bike, driver)).iterator().hasNext();
    }

    private void pathToBike() {
        if (driver instanceof Mob mob) mob.getNavigation().moveTo(bike.getX(), bike.getY(), bike.getZ(), 1.0);
    }

    /**
     * The force flag is passed to startRiding. Setting approachTicks to 0 switches mounted() on
     * and halts the walk toward the bike.
     */
    private boolean mount() {
        if (!driver.startRiding(bike, true)) return false;
        approachTicks = 0;
        if (driver instanceof Mob mob) mob.getNavigation().stop();
        return true;
    }

    CobblebikeNpcPilot.Input input(float speed, CobblebikeSettings.Drive limits) {
        ServerLevel level = (ServerLevel) bike.level();
        CobblebikeNpcPilot.Point target = pilot.target();
        // A target in an unloaded chunk stops the pilot before it steps.
        if (!level.hasChunkAt(BlockPos.containing(target.x(), target.y(), target.z()))) pilot.stop();
        return pilot.step(point(bike.position()), bike.getYRot(), speed, limits);
    }

    /**
     * Only server-side actors from the "dochi_npc:actor" provider that support AI_CONTROL qualify.
     * Any other actor gets null, which the callers turn into NOT_DNPC.
     */
    private static NpcActor dnpc(LivingEntity actor) {
        if (!isServerActor(actor)) return null;
        return NpcActorRegistry.find(actor)
                .filter(npc -> npc.providerId().equals("dochi_npc:actor")
                        && npc.supports(NpcActorAccess.Capability.AI_CONTROL))
                .orElse(null);
    }

    private static boolean isServerActor(LivingEntity actor) {
        // Also requires the call to run on the server thread.
        return actor != null && actor.isAlive() && !actor.isRemoved()
                && actor.level() instanceof ServerLevel world && world.getServer().isSameThread();
    }

    /**
     * Rejects null, NaN and infinite coordinates, blocks outside build height or the world border,
     * and unloaded chunks.
     */
    static boolean validPosition(ServerLevel level, Vec3 position) {
        if (position == null || !Double.isFinite(position.x)
                || !Double.isFinite(position.y) || !Double.isFinite(position.z)) return false;
        BlockPos block = BlockPos.containing(position);
        return level.isInWorldBounds(block) && level.getWorldBorder().isWithinBounds(block)
                && level.hasChunkAt(block);
    }

    private static AABB bikeBox(CobblebikeEntity bike, LivingEntity rider) {
        AABB box = bike.getBoundingBox();
        // Top of the rider's head: bike Y, plus the style's feet offset for the rider's scale,
        // plus the rider's height.
        double riderTop = bike.getY() + bike.style().riderFeetY(rider.getScale()) + rider.getBbHeight();
        return box.setMaxY(Math.max(box.maxY, riderTop));
    }

    private static CobblebikeNpcPilot.Point point(Vec3 position) {
        return new CobblebikeNpcPilot.Point(position.x, position.y, position.z);
    }

    @Override
    public void close() {
        // Acts only while the state still points at this bike, so closing a stale ride can't clear
        // a newer ride's link.
        if (state.activeBike != bike) return;
        state.activeBike = null;
        // Navigation is stopped only if the driver was still walking toward the bike.
        if (!mounted() && driver instanceof Mob mob && !driver.isRemoved()) mob.getNavigation().stop();
        lease.close();
    }
}
