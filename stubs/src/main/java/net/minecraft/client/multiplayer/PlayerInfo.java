// Stand-in for Minecraft's PlayerInfo: a tab-list entry with the player's id, name and skin.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final UUID id;
    private final String name;
    private PlayerSkin skin;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
        // The skin stays the default for the id in this stub. Minecraft later swaps in the
        // profile's loaded skin.
        this.skin = DefaultPlayerSkin.get(id);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }
}
