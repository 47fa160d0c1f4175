/*
 * Keeps a display entity at a spawner block in line with an NpcSpawnerAppearance. validate checks
 * that a custom appearance names a registered, non-air item or block. apply spawns a new
 * ItemDisplay or BlockDisplay and then discards the older ones, while ensure first tries to reuse
 * a matching display and calls apply only when none is found. Visuals are recognized by scoreboard
 * tags: a shared marker, an owner tag built from the block position and an appearance tag built
 * from type and id. Matching therefore works even when the stored UUID is stale or null, and the
 * returned UUID is what currentVisualId expects on later calls.
 */
package net.pelrevel.dce.core.spawner;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class NpcSpawnerAppearanceService {
    private static final String VISUAL_TAG = "dochi_rpg_maker_npc_spawner_visual";
    private static final String OWNER_TAG_PREFIX = "dochi_rpg_maker_npc_spawner_at_";
    private static final String APPEARANCE_TAG_PREFIX = "dochi_rpg_maker_npc_spawner_appearance_";

    private NpcSpawnerAppearanceService() {}

    /**
     * Gives DEFAULT for null or non-custom input, the same instance for a custom appearance whose
     * id resolves to a non-air item or block, and null otherwise; apply and ensure treat null as
     * failure.
     */
    public static NpcSpawnerAppearance validate(NpcSpawnerAppearance appearance) {
        NpcSpawnerAppearance value = appearance == null ? NpcSpawnerAppearance.DEFAULT : appearance;
        if (!value.custom()) return NpcSpawnerAppearance.DEFAULT;
        ResourceLocation id = ResourceLocation.tryParse(value.registryId());
        if (id == null) return null;
        if (NpcSpawnerAppearance.TYPE_ITEM.equals(value.type())) {
            Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
            return item == null || item == Items.AIR ? null : value;
        }
        Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
        return block == null || block == Blocks.AIR ? null : value;
    }

    /**
     * The new visual is spawned before the old ones are removed, so a failed spawn leaves the
     * current visual in place. A non-custom appearance only clears this position's visuals and
     * succeeds with a null id.
     */
    public static Result apply(
            ServerLevel level,
            BlockPos pos,
            UUID currentVisualId,
            NpcSpawnerAppearance appearance
    ) {
        NpcSpawnerAppearance validated = validate(appearance);
        if (level == null || pos == null || validated == null) return Result.failure();
        if (!validated.custom()) {
            removeVisual(level, pos, currentVisualId);
            return new Result(true, validated, null);
        }
        Entity visual = createVisual(level, pos, validated);
        // A display that was built but refused by the level is discarded before the failure is
        // reported.
        if (visual == null || !level.addFreshEntity(visual)) {
            if (visual != null) visual.discard();
            return Result.failure();
        }
        // The new UUID is passed as keepId, so the sweep of nearby owned displays spares the
        // visual just added.
        removeVisual(level, pos, currentVisualId, visual.getUUID());
        return new Result(true, validated, visual.getUUID());
    }

    /**
     * Prefers the display named by currentVisualId, then any owned display nearby with the same
     * type and id tag. A match has its display keys rewritten in place and keeps its UUID; only
     * when nothing matches is a new one spawned through apply.
     */
    public static Result ensure(
            ServerLevel level,
            BlockPos pos,
            UUID currentVisualId,
            NpcSpawnerAppearance appearance
    ) {
        NpcSpawnerAppearance validated = validate(appearance);
        if (level == null || pos == null || validated == null) return Result.failure();
        if (!validated.custom()) {
            removeVisual(level, pos, currentVisualId);
            return new Result(true, validated, null);
        }
        Entity existing = matchingVisual(level, pos, currentVisualId, validated);
        if (existing == null) existing = findMatchingVisual(level, pos, validated);
        if (existing != null) {
            applyDisplaySettings(existing, validated);
            return new Result(true, validated, existing.getUUID());
        }
        // Passing validated is fine because validate returns a valid custom instance unchanged.
        return apply(level, pos, currentVisualId, validated);
    }

    public static void removeVisual(ServerLevel level, BlockPos pos, UUID visualId) {
        removeVisual(level, pos, visualId, null);
    }

    /**
     * The explicitly named entity is discarded only if its tags mark it as owned by this position,
     * and ownedVisual is false for a null lookup result. The nearby sweep then removes every other
     * owned display, sparing keepId when it is set.
     */
    private static void removeVisual(ServerLevel level, BlockPos pos, UUID visualId, UUID keepId) {
        if (level == null || pos == null) return;
        if (visualId != null && !visualId.equals(keepId)) {
            Entity visual = level.getEntity(visualId);
            if (ownedVisual(visual, pos)) visual.discard();
        }
        for (Display visual : nearbyVisuals(level, pos)) {
            if (!visual.getUUID().equals(keepId)) visual.discard();
        }
    }

    /**
     * Returns null if the id no longer parses or resolves, names air, or the display entity cannot
     * be created. An item display gets its stack set after load. A block display has the block's
     * default state written into the tag as block_state before load.
     */
    private static Entity createVisual(ServerLevel level, BlockPos pos, NpcSpawnerAppearance appearance) {
        ResourceLocation id = ResourceLocation.tryParse(appearance.registryId());
        if (id == null) return null;
        Entity visual;
        if (NpcSpawnerAppearance.TYPE_ITEM.equals(appearance.type())) {
            Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
            Display.ItemDisplay itemDisplay = item == null ? null : EntityType.ITEM_DISPLAY.create(level);
            if (itemDisplay == null || item == Items.AIR) return null;
            itemDisplay.load(displayTag(appearance, true));
            itemDisplay.getSlot(0).set(new ItemStack(item));
            visual = itemDisplay;
        } else {
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
            Display.BlockDisplay blockDisplay = block == null ? null : EntityType.BLOCK_DISPLAY.create(level);
            if (blockDisplay == null || block == Blocks.AIR) return null;
            CompoundTag tag = displayTag(appearance, false);
            tag.put("block_state", NbtUtils.writeBlockState(block.defaultBlockState()));
            blockDisplay.load(tag);
            visual = blockDisplay;
        }
        double x = pos.getX();
        double y = pos.getY();
        double z = pos.getZ();
        // Item displays are centered in the block, so pos (10, 64, -3) puts one at (10.5, 64.5,
        // -2.5). Block displays stay at the corner and rely on the translation set in
        // applyDisplayTag.
        if (visual instanceof Display.ItemDisplay) {
            x += 0.5D;
            y += 0.5D;
            z += 0.5D;
        }
        visual.setPos(x, y, z);
        visual.setNoGravity(true);
        // ownedVisual and matches look for these tags. The appearance tag leaves out scale,
        // billboard and transform, so a display that differs only in those still matches in ensure
        // and is updated in place.
        visual.addTag(VISUAL_TAG);
        visual.addTag(ownerTag(pos));
        visual.addTag(appearanceTag(appearance));
        return visual;
    }

    private static Entity matchingVisual(
            ServerLevel level,
            BlockPos pos,
            UUID visualId,
            NpcSpawnerAppearance appearance
    ) {
        Entity visual = visualId == null ? null : level.getEntity(visualId);
        return matches(visual, pos, appearance) ? visual : null;
    }

    private static Entity findMatchingVisual(
            ServerLevel level,
            BlockPos pos,
            NpcSpawnerAppearance appearance
    ) {
        for (Display visual : nearbyVisuals(level, pos)) {
            if (matches(visual, pos, appearance)) return visual;
        }
        return null;
    }

    /**
     * The box is the block's unit cube grown by 2 on every side, 5x5x5 blocks, and only displays
     * carrying this position's owner tag are returned.
     */
    private static List<Display> nearbyVisuals(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(
                Display.class,
                new AABB(pos).inflate(2.0D),
                visual -> ownedVisual(visual, pos)
        );
    }

    private static boolean ownedVisual(Entity visual, BlockPos pos) {
        return visual instanceof Display
                && visual.getTags().contains(VISUAL_TAG)
                && visual.getTags().contains(ownerTag(pos));
    }

    /**
     * Besides ownership and the type/id tag, the entity class must fit the type: item needs
     * ItemDisplay, block needs BlockDisplay.
     */
    private static boolean matches(Entity visual, BlockPos pos, NpcSpawnerAppearance appearance) {
        return ownedVisual(visual, pos)
                && visual.getTags().contains(appearanceTag(appearance))
                && (NpcSpawnerAppearance.TYPE_ITEM.equals(appearance.type())
                ? visual instanceof Display.ItemDisplay : visual instanceof Display.BlockDisplay);
    }

    /**
     * Saves the entity's full data, overwrites only the display keys and loads it back, so
     * position, tags and other state carry over.
     */
    private static void applyDisplaySettings(Entity visual, NpcSpawnerAppearance appearance) {
        CompoundTag tag = visual.saveWithoutId(new CompoundTag());
        applyDisplayTag(tag, appearance, visual instanceof Display.ItemDisplay);
        visual.load(tag);
    }

    private static CompoundTag displayTag(NpcSpawnerAppearance appearance, boolean item) {
        CompoundTag tag = new CompoundTag();
        applyDisplayTag(tag, appearance, item);
        return tag;
    }

    private static void applyDisplayTag(
            CompoundTag tag,
            NpcSpawnerAppearance appearance,
            boolean item
    ) {
        float scale = appearance.scale();
        CompoundTag transformation = new CompoundTag();
        // Block displays are anchored at the block corner; shift them so scaling stays centered.
        float translation = item ? 0.0F : (1.0F - scale) * 0.5F;
        // For scale 2 the offset is (1 - 2) * 0.5 = -0.5 on each axis, so the doubled block spans
        // -0.5 to 1.5 around the original cell; scale 0.5 gives +0.25.
        transformation.put("translation", floatList(translation, translation, translation));
        transformation.put("scale", floatList(scale, scale, scale));
        // Both rotations are identity quaternions (x, y, z, w = 0, 0, 0, 1), so the model is not
        // rotated.
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        tag.putString("billboard", appearance.billboard());
        // Width and height never drop below 1 when the model shrinks, and follow the scale when it
        // grows, e.g. 3.0 for scale 3.
        tag.putFloat("width", Math.max(1.0F, scale));
        tag.putFloat("height", Math.max(1.0F, scale));
        if (item) tag.putString("item_display", appearance.itemTransform());
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.valueOf(value));
        return list;
    }

    private static String ownerTag(BlockPos pos) {
        // Writing the packed position as unsigned keeps negative coordinates digit-only in the tag
        // while still giving one tag per block position.
        return OWNER_TAG_PREFIX + Long.toUnsignedString(pos.asLong());
    }

    private static String appearanceTag(NpcSpawnerAppearance appearance) {
        // Built from type and registry id only, e.g. an item appearance for minecraft:apple gives
        // the prefix plus item_minecraft:apple.
        return APPEARANCE_TAG_PREFIX + appearance.type() + "_" + appearance.registryId();
    }

    /**
     * A failure always reports the DEFAULT appearance and a null visual id.
     */
    public record Result(boolean success, NpcSpawnerAppearance appearance, UUID visualEntityId) {
        private static Result failure() {
            return new Result(false, NpcSpawnerAppearance.DEFAULT, null);
        }
    }
}
