/*
 * Block entity that stores one optional installer setup, saves it to NBT and sends it to clients,
 * and keeps a matching bike entity in the world. The bike's UUID is never stored: bikeId derives
 * it from the dimension and position, and activeBike looks it up and checks that it is alive and
 * anchored here. install and saveBikeSettings change the setup. tick respawns or re-applies it at
 * most once per 20 game ticks, and sync persists changes and refreshes the INSTALLED block state.
 */
package net.pelrevel.cobblenpc.bike;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Persists one creative installer's setup and drives its deterministic Cobblebike child. */
final class CobblebikeInstallerData extends BlockEntity {
    private static final String STYLE = "BikeStyle";
    private static final String DIRECTION = "BikeDirection";
    private static final String ACCESS = "BikeAccess";

    private CobblebikeInstallation setup;
    /**
     * Game time of the next respawn or re-apply check. It is reset to 0 on load, so the first tick
     * after loading checks at once.
     */
    private long nextCheck;

    CobblebikeInstallerData(BlockPos pos, BlockState state) {
        super(CobblebikeItems.INSTALLER_DATA.get(), pos, state);
    }

    CobblebikeInstallation setup() {
        return setup;
    }

    boolean install(ServerLevel world, CobblebikeInstallation installation) {
        if (setup != null) return false;
        // setup is assigned before spawn because spawn reads its direction and binds it to the
        // bike. A failed spawn rolls it back, so install can be tried again.
        setup = installation;
        if (!spawn(world)) {
            setup = null;
            return false;
        }
        sync(world);
        return true;
    }

    static void tick(Level world, BlockPos pos, BlockState state, CobblebikeInstallerData data) {
        if (!(world instanceof ServerLevel serverWorld)) return;

        boolean shouldBeInstalled = data.setup != null;
        // Repairs the INSTALLED state whenever it disagrees with setup, before the throttle check,
        // so this can happen on any tick.
        if (state.getValue(CobblebikeInstallerBlock.INSTALLED) != shouldBeInstalled) data.sync(serverWorld);
        if (data.setup == null || world.getGameTime() < data.nextCheck) return;

        data.nextCheck = world.getGameTime() + 20L;
        CobblebikeEntity bike = data.activeBike(serverWorld);
        if (bike == null) {
            data.spawn(serverWorld);
        } else if (!bike.isVehicle() && bike.npcRide() == null && !data.setup.equals(bike.installerSetup())) {
            bike.applyInstallerSetup(data.setup);
        }
    }

    CobblebikeEntity activeBike(ServerLevel world) {
        return world.getEntity(bikeId(world, getBlockPos())) instanceof CobblebikeEntity bike
                && bike.isAlive() && getBlockPos().equals(bike.installerAnchor()) ? bike : null;
    }

    void removeBike(ServerLevel world) {
        CobblebikeEntity bike = activeBike(world);
        if (bike != null) bike.discard();
    }

    void saveBikeSettings(ServerLevel world, CobblebikeEntity bike, boolean directionChanged) {
        if (setup == null || bike != activeBike(world)) return;
        // fromYaw always wraps into 0 to 359, so the new CobblebikeInstallation passes its
        // direction check.
        int direction = directionChanged ? CobblebikeDirection.fromYaw(bike.getYRot()) : setup.direction();
        setup = new CobblebikeInstallation(bike.style(), direction, bike.worldAccess());
        // The bike remembers the saved setup, so the next tick finds the two equal and does not
        // re-apply it.
        bike.rememberInstallerSetup(setup);
        sync(world);
    }

    private boolean spawn(ServerLevel world) {
        BlockPos pos = getBlockPos();
        UUID id = bikeId(world, pos);
        // Any existing entity with the derived id blocks spawning, so a second bike with that id
        // is never added.
        if (world.getEntity(id) != null) return false;
        CobblebikeEntity bike = CobblebikeItems.BIKE.get().create(world);
        if (bike == null) return false;
        Vec3 center = Vec3.atBottomCenterOf(pos);
        bike.moveTo(center.x, center.y, center.z, CobblebikeDirection.toYaw(setup.direction()), 0F);
        // Only spawn where the bike has room and touches no liquid.
        if (!world.noCollision(bike) || world.containsAnyLiquid(bike.getBoundingBox())) return false;
        bike.setUUID(id);
        bike.bindInstaller(pos, setup);
        return world.addFreshEntity(bike);
    }

    /** Deterministic id derived from the dimension and the installer position. */
    static UUID bikeId(ServerLevel world, BlockPos pos) {
        String tuple = "dochi_cobblemon_editor:cobblebike_installer/"
                + world.dimension().location() + "/" + pos.asLong();
        // nameUUIDFromBytes hashes the name, so the same dimension and position always give the
        // same UUID across restarts. The same position in another dimension gives a different one.
        return UUID.nameUUIDFromBytes(tuple.getBytes(StandardCharsets.UTF_8));
    }

    private void sync(ServerLevel world) {
        setChanged();
        BlockPos pos = getBlockPos();
        BlockState old = getBlockState();
        BlockState state = old.setValue(CobblebikeInstallerBlock.INSTALLED, setup != null);
        // Only client updates are flagged. When INSTALLED is unchanged, sendBlockUpdated still
        // pushes the new block entity data.
        if (old != state) world.setBlock(pos, state, Block.UPDATE_CLIENTS);
        else world.sendBlockUpdated(pos, old, old, Block.UPDATE_CLIENTS);
    }

    static ItemStack installerItem(CobblebikeInstallation setup) {
        ItemStack stack = new ItemStack(CobblebikeItems.INSTALLER_ITEM.get());
        if (setup != null) {
            CompoundTag tag = new CompoundTag();
            writeSetup(tag, setup);
            // The setup is stored as block entity data on the item, so a block placed from it
            // loads the setup through loadAdditional.
            tag.putString("id", CobbleNpcMod.id("cobblebike_installer").toString());
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
        return stack;
    }

    private static void writeSetup(CompoundTag tag, CobblebikeInstallation setup) {
        tag.putString(STYLE, setup.style().id);
        tag.putInt(DIRECTION, setup.direction());
        tag.putInt(ACCESS, setup.access().ordinal());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (setup != null) writeSetup(tag, setup);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        int direction = tag.getInt(DIRECTION);
        // A setup loads only if the style is a string and the direction is an int in range;
        // otherwise setup becomes null instead of the record constructor throwing. ACCESS is not
        // checked, and getInt yields 0 when it is absent.
        setup = tag.contains(STYLE, Tag.TAG_STRING) && tag.contains(DIRECTION, Tag.TAG_INT)
                && CobblebikeDirection.valid(direction)
                ? new CobblebikeInstallation(
                        CobblebikeStyle.fromId(tag.getString(STYLE)), direction,
                        CobblebikeWorldAccess.byCode(tag.getInt(ACCESS)))
                : null;
        nextCheck = 0L;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client copy includes the setup because saveWithoutMetadata calls saveAdditional.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
