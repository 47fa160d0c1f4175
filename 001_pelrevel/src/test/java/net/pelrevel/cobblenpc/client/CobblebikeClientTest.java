/*
 * Tests the client: the installer block's setup screen, and how the bike renderer, the kit item
 * renderer, the rider pose and the ride sound behave. boot starts the server, joins the client
 * player and writes a small mesh into a pack folder in the temporary directory. It then gives the
 * client a resource manager whose class loader searches that folder first, so the renderers read
 * this mesh instead of the mod's empty one. The drawing test records the packed light of each
 * vertex through a proxy VertexConsumer and compares the sequences by day and by night.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikeItems;
import net.pelrevel.cobblenpc.bike.CobblebikeStyle;
import net.pelrevel.cobblenpc.client.bike.CobblebikeRideSound;
import net.pelrevel.cobblenpc.client.bike.CobblebikeRiderPose;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: the installer's setup screen, and how a bike is drawn, heard and ridden. */
class CobblebikeClientTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        // The server-side counterpart of the joined client, used to place blocks, read chat lines
        // and change game mode.
        op = loader.clientPlayer();
        loader.tick(2);
        // The mod ships empty placeholder meshes: a resource pack over them with a small one, a frame of 8 vertices whose last 4 are lamps.
        Path mesh = dir.resolve("pack/assets/dochi_cobblemon_editor/cobblebike/normal.bin");
        Files.createDirectories(mesh.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(mesh))) {
            // DataOutputStream writes big-endian values: a fixed leading int, the counts 8 and 4,
            // then 64 floats and 8 ints, all zero.
            out.writeInt(0x43424B32);
            out.writeInt(8);
            out.writeInt(4);
            for (int i = 0; i < 64; i++) out.writeFloat(0);
            for (int i = 0; i < 8; i++) out.writeInt(0);
        }
        // Renderers created after this call read their assets through the new manager, so the pack
        // is in place before any test runs.
        Minecraft.getInstance().setResourceManager(new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                new URLClassLoader(new URL[] {dir.resolve("pack/").toUri().toURL()}, CobblebikeClientTest.class.getClassLoader()) {
                    @Override
                    public URL getResource(String name) {
                        // The pack comes before the mod's own assets, as a resource pack does.
                        URL pack = findResource(name);
                        // findResource searches only this loader's own URL, while the inherited
                        // getResource would ask the parent first, so checking the pack first puts
                        // it ahead of the mod's assets.
                        return pack != null ? pack : super.getResource(name);
                    }
                }));
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    @Test
    void installerScreenPlacesAClosedWorldBike() throws Exception {
        // Creative mode for this test only; the end of the test sets survival back, since the
        // player is shared.
        op.setGameMode(GameType.CREATIVE);
        BlockPos pos = op.blockPosition().offset(2, 0, 0);
        // Flag 3 is Minecraft's block-update and send-to-clients pair.
        op.serverLevel().setBlock(pos, CobblebikeItems.installerBlock().defaultBlockState(), 3);
        // Using the block with an empty hand opens the installer screen on the client after the
        // ticks below.
        op.serverLevel().getBlockState(pos).useWithoutItem(op.level(), op, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        loader.tick(2);
        Screen screen = Minecraft.getInstance().screen;
        assertInstanceOf(CobblebikeInstallerScreen.class, screen);
        // The place button is found by its translation key, so the match does not depend on the
        // language.
        AbstractWidget place = screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage() instanceof MutableComponent m
                && "gui.cobble_npc.cobblebike.installer.place".equals(m.getKey())).map(AbstractWidget.class::cast).findFirst().orElseThrow();
        var scale = CobblebikeInstallerScreen.class.getDeclaredField("panelScale");
        scale.setAccessible(true);
        // Widgets sit in panel coordinates, so the click point 2 pixels inside the button's corner
        // is multiplied by the private panelScale.
        float s = scale.getFloat(screen);
        screen.mouseClicked((place.getX() + 2) * s, (place.getY() + 2) * s, 0);
        loader.tick(2);
        CobblebikeEntity bike = op.serverLevel().getEntitiesOfClass(CobblebikeEntity.class, op.getBoundingBox().inflate(8), b -> true).get(0);
        assertTrue(bike.isWorldBike());
        // The installer places a world bike that starts closed to players.
        assertFalse(bike.worldAccess().allowsPlayers());
        var said = op.getReceivedMessages().get(op.getReceivedMessages().size() - 1);
        assertEquals("message.cobble_npc.cobblebike.installer.placed", ((MutableComponent) said).getKey());
        op.setGameMode(GameType.SURVIVAL);
    }

    @Test
    @SuppressWarnings("unchecked")
    void bikeIsDrawnFromItsMeshPosedAndHeard() {
        Minecraft mc = Minecraft.getInstance();
        // Created without being added to the level; only the renderer, pose and sound use it.
        CobblebikeEntity bike = CobblebikeItems.BIKE.get().create(mc.level);
        List<Integer> lights = new ArrayList<>();
        // Default methods run their own body, setUv2 records the packed light as u | v << 16, and
        // every other call returns the proxy so chained calls go on.
        VertexConsumer out = (VertexConsumer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VertexConsumer.class},
                (proxy, method, args) -> {
                    if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                    if (method.getName().equals("setUv2")) lights.add((Integer) args[0] | (Integer) args[1] << 16);
                    return proxy;
                });
        // Every render type draws into the same recorder.
        MultiBufferSource buffers = type -> out;
        var renderer = (EntityRenderer<CobblebikeEntity>) loader.entityRenderers().get(CobblebikeItems.BIKE.get())
                .create(new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.getItemRenderer(), mc.getBlockRenderer(),
                        null, mc.getResourceManager(), mc.getEntityModels(), mc.font));
        mc.level.setDayTime(6000);
        renderer.render(bike, 0, 0, new PoseStack(), buffers, 7);
        // At noon (6000) every one of the 8 vertices keeps the light value 7 passed in.
        assertEquals(List.of(7, 7, 7, 7, 7, 7, 7, 7), lights);
        // At night the lamp vertices glow at full brightness.
        lights.clear();
        mc.level.setDayTime(18000);
        renderer.render(bike, 0, 0, new PoseStack(), buffers, 7);
        // At 18000 the last four vertices get 0xF000F0, that is 0xF0 | 0xF0 << 16: full block and
        // sky light.
        assertEquals(List.of(7, 7, 7, 7, 0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0), lights);
        lights.clear();
        loader.itemExtensions().get(CobblebikeItems.item(CobblebikeStyle.NORMAL)).getCustomRenderer().renderByItem(
                new ItemStack(CobblebikeItems.item(CobblebikeStyle.NORMAL)), ItemDisplayContext.GUI, new PoseStack(), buffers, 5, 0);
        // The kit item draws the same mesh, so 8 light values are recorded.
        assertEquals(8, lights.size());
        // The rider leans forward on the bike, and the model is put back after drawing.
        PlayerModel<?> model = new PlayerModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        // apply leans the body and returns a Runnable that sets the model back; it must run after
        // drawing.
        Runnable restore = CobblebikeRiderPose.apply(model, mc.player, bike, false, 0);
        assertEquals(0.31F, model.body.xRot);
        restore.run();
        assertEquals(0F, model.body.xRot);
        // A bike at rest makes no ride sound: the loop fades out and stops.
        CobblebikeRideSound sound = new CobblebikeRideSound(bike);
        assertFalse(CobblebikeRideSound.shouldPlay(bike));
        // Four ticks are enough for the fade to finish and the sound to report stopped.
        for (int i = 0; i < 4; i++) sound.tick();
        assertTrue(sound.isStopped());
    }
}
