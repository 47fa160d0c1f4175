// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission, and where output goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(Component.translatable("permissions.requires.entity"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;
    private final CommandResultCallback resultCallback;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false, CommandResultCallback.EMPTY);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                                 String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent,
                                 CommandResultCallback resultCallback) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.resultCallback = resultCallback;
    }

    /**
     * Always builds a new stack, here and in the other with methods, whereas Minecraft returns the
     * same stack when the value is unchanged.
     */
    public CommandSourceStack withEntity(Entity value) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, value.getName().getString(),
                value.getDisplayName(), server, value, silent, resultCallback);
    }

    public CommandSourceStack withPosition(Vec3 value) {
        return new CommandSourceStack(source, value, rotation, level, permissionLevel, textName, displayName, server, entity, silent, resultCallback);
    }

    public CommandSourceStack withPermission(int value) {
        return new CommandSourceStack(source, worldPosition, rotation, level, value, textName, displayName, server, entity, silent, resultCallback);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true, resultCallback);
    }

    /**
     * Keeps the position as it is, unlike Minecraft, which rescales x and z by the two dimensions'
     * coordinate scale.
     */
    public CommandSourceStack withLevel(ServerLevel value) {
        return new CommandSourceStack(source, worldPosition, rotation, value, permissionLevel, textName, displayName, server, entity, silent, resultCallback);
    }

    public CommandSourceStack withCallback(CommandResultCallback value) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent, value);
    }

    public CommandResultCallback callback() {
        return resultCallback;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public String getTextName() {
        return textName;
    }

    @Override
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * informAdmins is ignored here; Minecraft also broadcasts the message to operators when it is
     * true and the source informs admins.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (source.acceptsSuccess() && !silent) {
            source.sendSystemMessage(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED));
        }
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server == null ? java.util.List.of() : java.util.List.of(server.getPlayerList().getPlayerNamesArray());
    }
}
