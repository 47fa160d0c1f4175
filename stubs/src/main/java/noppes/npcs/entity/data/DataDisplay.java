// Stand-in for CustomNPCs' DataDisplay: an NPC's name, title, skin, size and name/visibility modes.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.entity.EntityNPCInterface;

public class DataDisplay {
    private final EntityNPCInterface npc;
    public final Availability availability = new Availability();

    public String name = "";
    public String title = "";
    /** 0 texture, 1 player skin, 2 skin from url. */
    public int skinType;
    public String texture = "";
    public String url = "";
    public String playerProfile = "";
    public String cloakTexture = "";
    public String glowTexture = "";
    /** 0 always shown, 1 never shown. */
    public int showName;
    public int modelSize = 5;
    public int skinColor = 0xFFFFFF;
    public int showBossBar;
    public int bossColor;
    public int hitboxState;
    public boolean disableLivingAnimation;
    public boolean showLayers = true;
    public boolean overlayGlowing;
    /** 0 visible, 1 invisible. */
    public int visible;
    /** Entity type id the NPC is drawn as, or null for the NPC's own model. */
    public String model;

    public DataDisplay(EntityNPCInterface npc) {
        this.npc = npc;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title == null ? "" : title; }
    public String getSkinTexture() { return texture; }
    public void setSkinTexture(String texture) { this.texture = texture == null ? "" : texture; }
    public String getSkinUrl() { return url; }
    public void setSkinUrl(String url) { this.url = url == null ? "" : url; }
    public String getSkinPlayer() { return playerProfile; }
    public void setSkinPlayer(String player) { this.playerProfile = player == null ? "" : player; }
    public String getCapeTexture() { return cloakTexture; }
    public void setCapeTexture(String texture) { this.cloakTexture = texture == null ? "" : texture; }
    public String getOverlayTexture() { return glowTexture; }
    public void setOverlayTexture(String texture) { this.glowTexture = texture == null ? "" : texture; }
    public int getShowName() { return showName; }
    public void setShowName(int mode) { this.showName = mode; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public int getSize() { return modelSize; }
    /**
     * Any size is stored as given in this stub, unlike CustomNPCs, whose setSize clamps the value
     * to its allowed range.
     */
    public void setSize(int size) { this.modelSize = size; }
    public int getTint() { return skinColor; }
    public void setTint(int color) { this.skinColor = color; }
    public int getBossbar() { return showBossBar; }
    public void setBossbar(int mode) { this.showBossBar = mode; }
    public int getBossColor() { return bossColor; }
    public void setBossColor(int color) { this.bossColor = color; }
    public int getHitboxState() { return hitboxState; }
    public void setHitboxState(int state) { this.hitboxState = state; }
    public void setHasLivingAnimation(boolean enabled) { this.disableLivingAnimation = !enabled; }
    public boolean getShowLayers() { return showLayers; }
    public void setShowLayers(boolean show) { this.showLayers = show; }
    public boolean getOverlayGlowing() { return overlayGlowing; }
    public void setOverlayGlowing(boolean glowing) { this.overlayGlowing = glowing; }
    public int getVisible() { return visible; }
    public void setVisible(int mode) { this.visible = mode; }

    /** Whether the name plate is drawn above the NPC. */
    public boolean showName() {
        return showName == 0 && !npc.isInvisible();
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putString("Name", name);
        tag.putString("Title", title);
        tag.putInt("SkinType", skinType);
        tag.putString("Texture", texture);
        tag.putString("SkinUrl", url);
        tag.putString("SkinPlayer", playerProfile);
        tag.putString("CloakTexture", cloakTexture);
        tag.putString("GlowTexture", glowTexture);
        tag.putInt("ShowName", showName);
        tag.putInt("Size", modelSize);
        tag.putInt("SkinColor", skinColor);
        tag.putInt("BossBar", showBossBar);
        tag.putInt("BossColor", bossColor);
        tag.putInt("HitboxState", hitboxState);
        tag.putBoolean("NoLivingAnimation", disableLivingAnimation);
        tag.putBoolean("ShowLayers", showLayers);
        tag.putBoolean("OverlayGlowing", overlayGlowing);
        tag.putInt("Visible", visible);
        tag.putInt("Daytime", availability.getDaytime());
        return tag;
    }

    public void load(CompoundTag tag) {
        name = tag.getString("Name");
        title = tag.getString("Title");
        skinType = tag.getInt("SkinType");
        texture = tag.getString("Texture");
        url = tag.getString("SkinUrl");
        playerProfile = tag.getString("SkinPlayer");
        cloakTexture = tag.getString("CloakTexture");
        glowTexture = tag.getString("GlowTexture");
        showName = tag.getInt("ShowName");
        modelSize = tag.contains("Size") ? tag.getInt("Size") : 5;
        skinColor = tag.contains("SkinColor") ? tag.getInt("SkinColor") : 0xFFFFFF;
        showBossBar = tag.getInt("BossBar");
        bossColor = tag.getInt("BossColor");
        hitboxState = tag.getInt("HitboxState");
        disableLivingAnimation = tag.getBoolean("NoLivingAnimation");
        showLayers = !tag.contains("ShowLayers") || tag.getBoolean("ShowLayers");
        overlayGlowing = tag.getBoolean("OverlayGlowing");
        visible = tag.getInt("Visible");
        availability.setDaytime(tag.getInt("Daytime"));
    }
}
