/*
 * Registers the bike entity, the installer block with its block entity and item, a legacy block
 * and one kit item per bike style, then wires them to the mod event bus and game events. register
 * must be given the mod event bus so the deferred registers attach, and it also hooks commands,
 * installer networking, the mount keybind payload and two entity lifecycle listeners. Mount
 * requests from the keybind (mountFromKey) and from using a kit (Kit.use, Kit.useOn) all reach
 * mountKit or mountNearby. Those prefer reusing a nearby bike before spawning a new one from a kit
 * stack.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CobblebikeItems {

    /**
     * Used as the registry namespace, in the creative tab id check and as the namespace of the
     * tooltip meter font.
     */
    private static final String MOD_ID = "dochi_cobblemon_editor";

    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    /**
     * The id passed to build repeats MOD_ID and the registered name by hand, so renaming either
     * needs this string changed too. The bike is 1.09 wide and 1.13 tall, tracked within 8 chunks
     * and updated every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CobblebikeEntity>> BIKE = ENTITIES.register("cobblebike",
            () -> EntityType.Builder.of(CobblebikeEntity::new, MobCategory.MISC)
                    .sized(1.09F, 1.13F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("dochi_cobblemon_editor:cobblebike"));

    /**
     * noOcclusion and noCollission let light and entities pass through the installer block.
     */
    private static final DeferredBlock<CobblebikeInstallerBlock> INSTALLER = BLOCKS.register("cobblebike_installer",
            () -> new CobblebikeInstallerBlock(BlockBehaviour.Properties.of().strength(1.0F).noOcclusion().noCollission()));

    // Legacy light block, still registered so worlds containing it remain loadable.
    private static final DeferredBlock<LegacyCobblebikeLightBlock> LEGACY_HEADLIGHT = BLOCKS.register("cobblebike_headlight", LegacyCobblebikeLightBlock::new);

    /**
     * The type is valid only on the installer block; INSTALLER.get() runs inside the supplier,
     * when the deferred block can be resolved, not at class load.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CobblebikeInstallerData>> INSTALLER_DATA = BLOCK_ENTITIES.register("cobblebike_installer",
            () -> BlockEntityType.Builder.of(CobblebikeInstallerData::new, INSTALLER.get()).build(null));

    static final DeferredItem<CobblebikeInstallerBlock.InstallerItem> INSTALLER_ITEM = ITEMS.register("cobblebike_installer",
            () -> new CobblebikeInstallerBlock.InstallerItem(INSTALLER.get(), new Item.Properties()));

    public static Block installerBlock() {
        return INSTALLER.get();
    }

    /**
     * Filled once in the static block below with one deferred kit per style constant. The EnumMap
     * iterates in enum declaration order, which is the order kits appear in the creative tab.
     */
    private static final Map<CobblebikeStyle, DeferredItem<Kit>> KITS = new EnumMap<>(CobblebikeStyle.class);
    static {
        // Each style's itemId becomes the kit's registry path.
        for (CobblebikeStyle style : CobblebikeStyle.values())
            KITS.put(style, ITEMS.register(style.itemId, () -> new Kit(style)));
    }

    private CobblebikeItems() {}

    public static void register(IEventBus bus) {
        CobblebikeNpcCommands.register();
        CobblebikeInstallerNetworking.register();
        CobblebikeMountPayload.register();
        NeoForge.EVENT_BUS.addListener(
                (EntityLeaveLevelEvent event) -> {
                    // Only server-side departures end an NPC ride, so client-side entity removal
                    // never touches ride state.
                    if (!event.getLevel().isClientSide() && event.getEntity() instanceof CobblebikeEntity bike)
                        bike.endNpcRide();
                });
        // A bike that fails hasValidDeployment for the world it loads into is discarded
        // immediately.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof CobblebikeEntity bike && !bike.hasValidDeployment(world)) bike.discard();
        });
        ENTITIES.register(bus);
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ITEMS.register(bus);
        // The tab is matched by its full id string, so kits and the installer appear only in the
        // tab named MOD_ID plus ":main".
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().location().toString().equals(MOD_ID + ":main")) {
                KITS.values().forEach(kit -> event.accept(kit.get()));
                event.accept(INSTALLER_ITEM.get());
            }
        });
    }

    /**
     * KITS holds every style constant, so any non-null style finds its kit; a null style gets null
     * from the EnumMap and fails on get().
     */
    public static Item item(CobblebikeStyle style) {
        return KITS.get(style).get();
    }

    /**
     * Tries in order: a kit held in either hand (main hand wins if both hold one), any eligible
     * nearby bike, then the first kit found scanning inventory slots from 0. If all fail, the
     * player sees the mount_missing message.
     */
    static void mountFromKey(ServerPlayer player) {
        if (!canMount(player)) return;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (main.getItem() instanceof Kit || off.getItem() instanceof Kit) {
            mountKit(player, main.getItem() instanceof Kit ? main : off);
            return;
        }
        // A null style lets mountNearby accept a bike of any style.
        if (mountNearby(player, null)) return;
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof Kit) {
                mountKit(player, stack);
                return;
            }
        }
        notifyMount(player, "mount_missing");
    }

    /**
     * Dead players, spectators and players already riding something cannot mount.
     */
    private static boolean canMount(Player player) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger();
    }

    /**
     * Finds bikes in the player's box grown by 4 blocks, keeps only free, dry, non-NPC bikes the
     * player may use and can see, and rides the closest. The squared-distance test trims the box
     * to a 4-block sphere: a bike 3 blocks away (9 ≤ 16) passes, one at a box corner offset (4, 4,
     * 0) (32) does not. A given style also requires the player to own the bike, even a world bike.
     * Without a style, world bikes need allowsPlayers and other bikes need ownership.
     */
    private static boolean mountNearby(ServerPlayer player, CobblebikeStyle style) {
        var world = player.serverLevel();
        var bikes = world.getEntitiesOfClass(CobblebikeEntity.class, player.getBoundingBox().inflate(4.0D),
                bike -> bike.isAlive() && !bike.isNpcBike() && bike.npcRide() == null && !bike.isVehicle()
                        && !bike.isUnderWater()
                        && (style == null || bike.style() == style && bike.isOwnedBy(player))
                        && (bike.isWorldBike() ? bike.worldAccess().allowsPlayers() : bike.isOwnedBy(player))
                        && player.distanceToSqr(bike) <= 16.0D
                        && player.hasLineOfSight(bike));
        // Returns the startRiding result for the nearest candidate, or false when none qualified.
        return bikes.stream().min(Comparator.comparingDouble(player::distanceToSqr)).map(player::startRiding).orElse(false);
    }

    /**
     * A matching owned bike nearby is reused first, so the kit spawns a second bike only when none
     * is available. Spawning requires a loaded chunk and interaction rights at the player's block.
     */
    private static boolean mountKit(ServerPlayer player, ItemStack stack) {
        if (!canMount(player) || stack.isEmpty() || !(stack.getItem() instanceof Kit kit)) return false;
        if (mountNearby(player, kit.style)) return true;
        var world = player.serverLevel();
        var position = player.blockPosition();
        if (!world.hasChunkAt(position) || !world.mayInteract(player, position)) return false;
        CobblebikeEntity bike = BIKE.get().create(world);
        if (bike == null) return false;
        bike.setStyle(kit.style);
        // The bike is placed at the player's feet, facing the player's yaw, with pitch zeroed.
        bike.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
        AABB bodyBounds = bike.getBoundingBox();
        // Top of the seated rider: player Y plus the style's scaled feet offset plus player
        // height. The clearance box is stretched up to this. Example: Y 64, feet offset 0.5,
        // height 1.8 gives 66.3, well above a body top near 65.13.
        double mountedTop = player.getY() + bike.style().riderFeetY(player.getScale())
                + player.getBbHeight();
        // Fails on any block collision up to the rider's head, or on liquid anywhere in the bike's
        // body.
        if (!world.noCollision(player, bodyBounds.setMaxY(Math.max(bodyBounds.maxY, mountedTop)))
                || world.containsAnyLiquid(bodyBounds)) {
            notifyMount(player, "mount_blocked");
            return false;
        }
        // Creative (instabuild) players deploy with an empty stack and keep their kit; others hand
        // over the stack and lose one kit.
        boolean create = !player.getAbilities().instabuild;
        CobblebikeOwnership ownership = CobblebikeOwnership.of(player);
        ownership.deploy(bike, player, create ? stack : ItemStack.EMPTY);
        // If the spawn or the ride fails, the deployment record is cancelled and the kit is left
        // untouched.
        if (!world.addFreshEntity(bike) || !player.startRiding(bike)) {
            ownership.cancelDeployment(bike);
            return false;
        }
        // Shrinking happens last so every failure path above keeps the kit.
        if (create) stack.shrink(1);
        return true;
    }

    /**
     * Shown on the action bar (overlay flag true), with the key appended to the shared cobblebike
     * message prefix.
     */
    private static void notifyMount(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable("message.cobble_npc.cobblebike." + key), true);
    }

    /**
     * Kits stack to one, and each instance is bound to a single style for its lifetime.
     */
    private static final class Kit extends Item {

        private static final String TOOLTIP = "tooltip.cobble_npc.cobblebike.";
        private static final Style METER_STYLE = Style.EMPTY.withFont(
                ResourceLocation.fromNamespaceAndPath(MOD_ID, "cobblebike_stats"));
        private final CobblebikeStyle style;

        private Kit(CobblebikeStyle style) {
            super(new Item.Properties().stacksTo(1));
            this.style = style;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag type) {
            super.appendHoverText(stack, context, tooltip, type);
            // Uses the server-sent stats snapshot when one is present, otherwise values computed
            // from the style's factory drive spec. The header key switches to match, so players
            // can tell which source is shown.
            var payload = CobblebikeStatsPayload.clientSnapshot();
            var stats = payload == null ? CobblebikeTooltipStats.of(CobblebikeSpec.of(style).drive)
                    : payload.forStyle(style);
            tooltip.add(Component.translatable(TOOLTIP + (payload == null ? "factory_stats" : "base_stats"))
                    .withStyle(ChatFormatting.AQUA));
            tooltip.add(stat(CobblebikeTooltipStats.Meter.SPEED, "speed", stats.topSpeed()));
            tooltip.add(stat(CobblebikeTooltipStats.Meter.ACCELERATION, "acceleration", stats.acceleration()));
            tooltip.add(stat(CobblebikeTooltipStats.Meter.BRAKE, "brake", stats.brake()));
            tooltip.add(stat(CobblebikeTooltipStats.Meter.STEP, "step", stats.stepHeight()));
            // Extra line only for styles with a run-up climb; its gauge uses fastStepHeight and
            // the label takes both values.
            if (stats.hasRunUpClimb()) tooltip.add(stat(CobblebikeTooltipStats.Meter.STEP, "run_up",
                    stats.fastStepHeight(), stats.climbSpeed()));
            tooltip.add(stat(CobblebikeTooltipStats.Meter.JUMP, "hop", stats.hopHeight()));
        }

        /**
         * Each value becomes a white literal argument of the translation, while only the first
         * value drives the gauge. At least one value is therefore required, and every call above
         * passes one or two.
         */
        private static Component stat(CobblebikeTooltipStats.Meter meter, String key, float... values) {
            Object[] arguments = new Object[values.length];
            for (int index = 0; index < values.length; index++) {
                arguments[index] = Component.literal(CobblebikeTooltipStats.number(values[index]))
                        .withStyle(ChatFormatting.WHITE);
            }
            var gauge = Component.literal(meter.pixels(values[0])).withStyle(METER_STYLE);
            var label = Component.translatable(TOOLTIP + key, arguments).withStyle(ChatFormatting.GRAY);
            return Component.empty().append(gauge).append(" ").append(label);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (!canMount(player)) return InteractionResultHolder.fail(stack);
            // The client answers success without mounting; only the server path runs mountKit and
            // changes state.
            if (world.isClientSide()) return InteractionResultHolder.success(stack);
            // CONSUME-style result only when mountKit actually mounted; a non-server player or a
            // failed mount gives fail.
            return player instanceof ServerPlayer server && mountKit(server, stack)
                    ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
        }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            Player player = context.getPlayer();
            // PASS, rather than FAIL, when there is no player or the player cannot mount, leaving
            // the click to other handling.
            if (player == null || !canMount(player)) return InteractionResult.PASS;
            if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
            return player instanceof ServerPlayer server && mountKit(server, context.getItemInHand())
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
    }
}
