// Stand-in for Minecraft's Player: a named living entity with an inventory, abilities and experience.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private boolean shiftKeyDown;
    protected net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    /** The shown skin layers, one bit per PlayerModelPart; all shown by default. */
    private int modelCustomisation = 0x7F;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
    }

    public net.minecraft.world.food.FoodData getFoodData() {
        return foodData;
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return (modelCustomisation & part.getMask()) == part.getMask();
    }

    /** A sound only this player hears; the common player plays nothing, the client player plays it locally. */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    @Override
    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.PLAYERS;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        foodData.addAdditionalSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        foodData.readAdditionalSaveData(tag);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean value) {
        this.shiftKeyDown = value;
    }

    /** Hand and armor slots live in the inventory. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        switch (slot) {
            case MAINHAND: return inventory.getSelected();
            case OFFHAND: return inventory.offhand.get(0);
            case BODY: return ItemStack.EMPTY;
            default: return inventory.armor.get(slot.getIndex());
        }
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND: inventory.items.set(inventory.selected, stack); break;
            case OFFHAND: inventory.offhand.set(0, stack); break;
            case BODY: break;
            default: inventory.armor.set(slot.getIndex(), stack); break;
        }
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** Within the player's entity reach (3 blocks) plus {@code range} of the entity's box, measured from the eyes. */
    public boolean canInteractWithEntity(Entity entity, double range) {
        if (entity.isRemoved()) {
            return false;
        }
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        net.minecraft.world.phys.Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(box.minX - eye.x, eye.x - box.maxX), 0.0D);
        double dy = Math.max(Math.max(box.minY - eye.y, eye.y - box.maxY), 0.0D);
        double dz = Math.max(Math.max(box.minZ - eye.z, eye.z - box.maxZ), 0.0D);
        double reach = 3.0D + range;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return spawnAtLocation(stack, (float) (getEyeHeight() - 0.3D));
    }

    /**
     * Points fill the bar of the current level: a full bar adds a level, and points taken below an empty bar take
     * levels off, down to level 0 with an empty bar. The total follows, never below 0. Points are whole, so the
     * bar's points are rounded back from its fraction.
     */
    public void giveExperiencePoints(int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
        long points = Math.round(experienceProgress * (double) getXpNeededForNextLevel()) + amount;
        while (points < 0L && experienceLevel > 0) {
            experienceLevel--;
            points += getXpNeededForNextLevel();
        }
        points = Math.max(0L, points);
        while (points >= getXpNeededForNextLevel()) {
            points -= getXpNeededForNextLevel();
            experienceLevel++;
        }
        experienceProgress = (float) points / getXpNeededForNextLevel();
    }

    /** Points from the start of the current level to the next. */
    private int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperienceLevels(int amount) {
        experienceLevel = Math.max(0, experienceLevel + amount);
    }

    public net.minecraft.world.scores.Scoreboard getScoreboard() {
        return level().getScoreboard();
    }
}
