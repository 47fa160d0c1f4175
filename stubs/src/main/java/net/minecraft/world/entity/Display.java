// Stand-in for Minecraft's Display: the item/block/text display entities.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static class ItemDisplay extends Display {
        /**
         * Kept in a plain field, where Minecraft's ItemDisplay holds the item in synched entity
         * data.
         */
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public void setItemStack(ItemStack stack) {
            this.itemStack = stack;
        }

        /** Slot 0 is the displayed item. */
        @Override
        public SlotAccess getSlot(int slot) {
            return slot == 0 ? SlotAccess.of(this::getItemStack, this::setItemStack) : SlotAccess.NULL;
        }
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() {
            return blockState;
        }

        @Override
        protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                this.blockState = net.minecraft.nbt.NbtUtils.readBlockState(
                        registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK), tag.getCompound("block_state"));
            }
        }

        @Override
        protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(blockState));
        }
    }

    /**
     * Holds no text or styling, unlike Minecraft's TextDisplay.
     */
    public static class TextDisplay extends Display {

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
