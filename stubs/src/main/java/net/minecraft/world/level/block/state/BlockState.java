// Stand-in for Minecraft's BlockState: a block with its property values; asks its block for shapes and behaviour.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(owner);
    }

    public boolean isAir() {
        return owner.properties.air;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        // The place context is ignored here. In Minecraft the block decides, and by default a
        // replaceable block is not replaced by an item of that same block.
        return owner.properties.replaceable || isAir();
    }

    // ---- properties ----

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    /** The state of the same block that differs only in this property. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.getState(changed);
    }

    // ---- behaviour, answered by the block ----

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        // The fluid comes from the liquid flag alone. In Minecraft the block's getFluidState hook
        // decides, for example from a waterlogged property.
        return owner.properties.liquid ? FluidState.LIQUID : FluidState.EMPTY;
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return owner.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /** True when the collision shape covers the whole face on that side. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Here each box must cover the face by itself. Minecraft tests the union of the shape's
        // face, so a face tiled by two half boxes counts as sturdy there but not in this stub.
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> box.minY <= 0.0;
                case UP -> box.maxY >= 1.0;
                case NORTH -> box.minZ <= 0.0;
                case SOUTH -> box.maxZ >= 1.0;
                case WEST -> box.minX <= 0.0;
                case EAST -> box.maxX >= 1.0;
            };
            boolean covers = switch (face.getAxis()) {
                case X -> box.minY <= 0.0 && box.maxY >= 1.0 && box.minZ <= 0.0 && box.maxZ >= 1.0;
                case Y -> box.minX <= 0.0 && box.maxX >= 1.0 && box.minZ <= 0.0 && box.maxZ >= 1.0;
                case Z -> box.minX <= 0.0 && box.maxX >= 1.0 && box.minY <= 0.0 && box.maxY >= 1.0;
            };
            if (touches && covers) {
                return true;
            }
        }
        return false;
    }

    /** An occluding block whose shape is the full cube. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return owner.properties.canOcclude && Block.isShapeFullBlock(getShape(level, pos));
    }

    /** True when the shape reaches outside its own cube. */
    public boolean hasLargeCollisionShape() {
        // The level passed is null. Minecraft passes an empty block getter, so a getCollisionShape
        // override that reads the level works there but would fail here.
        VoxelShape shape = owner.getCollisionShape(this, null, BlockPos.ZERO, CollisionContext.empty());
        if (shape.isEmpty()) {
            return false;
        }
        AABB bounds = shape.bounds();
        return bounds.minX < 0 || bounds.minY < 0 || bounds.minZ < 0 || bounds.maxX > 1 || bounds.maxY > 1 || bounds.maxZ > 1;
    }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
        return owner.propagatesSkylightDown(this, level, pos);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    // ---- events, handed to the block ----

    public void onPlace(net.minecraft.world.level.Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void handleNeighborChanged(net.minecraft.world.level.Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hitResult) {
        return owner.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hitResult) {
        return owner.useItemOn(stack, this, level, hitResult.getBlockPos(), player, hand, hitResult);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) {
            return "Block{" + owner + "}";
        }
        StringBuilder text = new StringBuilder("Block{" + owner + "}[");
        boolean first = true;
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (!first) {
                text.append(',');
            }
            first = false;
            text.append(entry.getKey().getName()).append('=').append(name(entry.getKey(), entry.getValue()));
        }
        return text.append(']').toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
