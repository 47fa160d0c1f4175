/*
 * Builds the /cobblebike command tree and hooks it into NeoForge's command registration event,
 * with every branch gated to permission level 2. The npc branch reads an entity and up to
 * MAX_POINTS coordinates, packs them into a route, and hands it to CobblebikeNpcRide to start,
 * extend or stop a ride. The world branch spawns bikes with a chosen style and access mode, or
 * changes the access of a bike already placed. Every executor ends in feedback, which turns a ride
 * result, or a flag plus message, into chat output and a return value of 1 or 0.
 */
package net.pelrevel.cobblenpc.bike;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class CobblebikeNpcCommands {
    /**
     * Prefix shared by every world-branch translation key; placed, updated, not_public and
     * access.<id> are appended to it.
     */
    private static final String WORLD_MESSAGE = "message.cobble_npc.cobblebike.world.";

    private CobblebikeNpcCommands() {}

    /**
     * Only adds a listener, so it has to run before the server fires RegisterCommandsEvent, or the
     * tree never appears.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> register(event.getDispatcher()));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Shared tail for "npc world <npc>": a bike entity followed by the waypoint chain, with
        // the route started on that existing bike.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> worldBike = argument(
                "bike",
                EntityArgument.entity()
        ).then(
                waypoints((context, actor, route) ->
                        CobblebikeNpcRide.startOnWorldBike(actor, bike(context), route), 1)
        );

        // Shapes: drive and inventory take <npc> <style> <points...>, world takes <npc> <bike>
        // <points...>, via appends one point to a running ride, and stop ends it. All of them name
        // the entity argument npc, which actor reads by that name.
        LiteralArgumentBuilder<CommandSourceStack> npc = literal("npc")
                .then(literal("drive").then(styles(false)))
                .then(literal("inventory").then(styles(true)))
                .then(literal("world").then(argument("npc", EntityArgument.entity()).then(worldBike)))
                .then(literal("via").then(
                        argument("npc", EntityArgument.entity()).then(
                                argument("waypoint", Vec3Argument.vec3())
                                        .executes(context -> feedback(
                                                context,
                                                CobblebikeNpcRide.append(
                                                        actor(context),
                                                        Vec3Argument.getVec3(context, "waypoint")
                                                )
                                        ))
                        )
                ))
                .then(literal("stop").then(
                        argument("npc", EntityArgument.entity())
                                .executes(context -> feedback(context, CobblebikeNpcRide.stop(actor(context))))
                ));

        LiteralArgumentBuilder<CommandSourceStack> place = literal("place");
        // Each style literal gets one child literal per access mode, so a placement command fixes
        // both values in its path and only the position is parsed at run time.
        for (CobblebikeStyle style : CobblebikeStyle.values()) {
            LiteralArgumentBuilder<CommandSourceStack> style_node = literal(style.id);
            for (CobblebikeWorldAccess access : CobblebikeWorldAccess.values()) {
                // style and access are enhanced-for variables and so effectively final, which
                // means each executes lambda captures its own pair rather than the last one.
                style_node.then(literal(access.id()).then(
                        argument("position", Vec3Argument.vec3())
                                .executes(context -> place(context, style, access))
                ));
            }
            place.then(style_node);
        }

        // The argument must stay named bike because bike(context) looks it up by that name; each
        // access mode is a literal that executes at once.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> access = argument("bike", EntityArgument.entity());
        for (CobblebikeWorldAccess value : CobblebikeWorldAccess.values()) {
            access.then(literal(value.id()).executes(context -> setAccess(context, value)));
        }

        LiteralArgumentBuilder<CommandSourceStack> world = literal("world")
                .then(place)
                .then(literal("access").then(access));

        // The permission check sits on the root literal, so it covers the npc and world branches
        // alike.
        dispatcher.register(literal("cobblebike")
                .requires(source -> source.hasPermission(2))
                .then(npc)
                .then(world));
    }

    /**
     * Builds <npc> <style> <points...> for drive (false, which goes to start) and for inventory
     * (true, which goes to startFromInventory); the two differ only in the start method the route
     * is passed to.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> styles(boolean fromInventory) {
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> npc = argument("npc", EntityArgument.entity());
        for (CobblebikeStyle style : CobblebikeStyle.values()) {
            RouteAction action = fromInventory
                    ? (context, actor, route) -> CobblebikeNpcRide.startFromInventory(actor, style, route)
                    : (context, actor, route) -> CobblebikeNpcRide.start(actor, style, route);
            npc.then(literal(style.id).then(waypoints(action, 1)));
        }
        return npc;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> waypoints(RouteAction action, int index) {
        RequiredArgumentBuilder<CommandSourceStack, Coordinates> waypoint = argument("point" + index, Vec3Argument.vec3())
                .executes(context -> {
                    // Reads point1 through pointN in order, where N is the depth of the node that
                    // ran; for example, a command ending at point3 yields a three-point route.
                    List<Vec3> route = new ArrayList<>(index);
                    for (int value = 1; value <= index; value++) {
                        route.add(Vec3Argument.getVec3(context, "point" + value));
                    }
                    return feedback(context, action.run(context, actor(context), route));
                });
        // Recursion nests one node per depth, so a route holds from 1 to MAX_POINTS (16) points,
        // and because every depth is executable a command may end after any point.
        if (index < CobblebikeNpcPilot.MAX_POINTS) waypoint.then(waypoints(action, index + 1));
        return waypoint;
    }

    private static int place(
            CommandContext<CommandSourceStack> context,
            CobblebikeStyle style,
            CobblebikeWorldAccess access
    ) {
        ServerLevel level = context.getSource().getLevel();
        Vec3 position = Vec3Argument.getVec3(context, "position");
        // Checks run in order: validPosition (INVALID_ROUTE), entity creation, then block
        // collision, liquid in the bounding box, and the spawn itself, with each later failure
        // reporting NO_SPACE.
        if (!CobblebikeNpcRide.validPosition(level, position)) {
            return feedback(context, CobblebikeNpcRide.Result.INVALID_ROUTE);
        }
        CobblebikeEntity bike = CobblebikeItems.BIKE.get().create(level);
        if (bike == null) return feedback(context, CobblebikeNpcRide.Result.NO_SPACE);
        bike.setStyle(style);
        bike.setWorldAccess(access);
        // Uses the command source's yaw and zero pitch. It must come before the collision and
        // liquid checks, because those read the bike's box at its new position.
        bike.moveTo(position.x, position.y, position.z, context.getSource().getRotation().y, 0.0F);
        if (!level.noCollision(bike) || level.containsAnyLiquid(bike.getBoundingBox()) || !level.addFreshEntity(bike)) {
            return feedback(context, CobblebikeNpcRide.Result.NO_SPACE);
        }
        return feedback(context, true, Component.translatable(WORLD_MESSAGE + "placed", accessLabel(access)));
    }

    private static int setAccess(CommandContext<CommandSourceStack> context, CobblebikeWorldAccess access)
            throws CommandSyntaxException {
        CobblebikeEntity bike = bike(context);
        // The bike is null when the selected entity is not a CobblebikeEntity; that case and a
        // false result from setWorldAccess both produce the not_public message.
        if (bike == null || !bike.setWorldAccess(access)) {
            return feedback(context, false, Component.translatable(WORLD_MESSAGE + "not_public"));
        }
        return feedback(
                context,
                true,
                Component.translatable(WORLD_MESSAGE + "updated", accessLabel(access))
        );
    }

    private static Component accessLabel(CobblebikeWorldAccess access) {
        return Component.translatable(WORLD_MESSAGE + "access." + access.id());
    }

    /**
     * Yields null when the npc selector picks a non-living entity; that null is passed on to
     * CobblebikeNpcRide as is.
     */
    private static LivingEntity actor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return EntityArgument.getEntity(context, "npc") instanceof LivingEntity living ? living : null;
    }

    private static CobblebikeEntity bike(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return EntityArgument.getEntity(context, "bike") instanceof CobblebikeEntity bike ? bike : null;
    }

    private static int feedback(CommandContext<CommandSourceStack> context, CobblebikeNpcRide.Result result) {
        return feedback(context, result.success(), Component.translatable(result.translationKey()));
    }

    /**
     * Return value is the Brigadier result: 1 on success and 0 on failure. The false argument to
     * sendSuccess keeps success messages from being broadcast to other operators.
     */
    private static int feedback(CommandContext<CommandSourceStack> context, boolean ok, Component message) {
        if (!ok) {
            context.getSource().sendFailure(message);
            return 0;
        }
        context.getSource().sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Lets each branch plug its own start call into the shared waypoints chain; run may throw
     * because resolving entity arguments can throw.
     */
    @FunctionalInterface
    private interface RouteAction {
        CobblebikeNpcRide.Result run(CommandContext<CommandSourceStack> context, LivingEntity actor, List<Vec3> route)
                throws CommandSyntaxException;
    }
}
