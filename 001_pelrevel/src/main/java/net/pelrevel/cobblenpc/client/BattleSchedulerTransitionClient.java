/*
 * Runs the client side of the fade around scheduled battles. Packets with the message
 * "scheduler_transition" feed signals into one shared BattleTransitionTimeline, using millisecond
 * timestamps. Each frame, renderFinalFrame asks the timeline for an alpha and covers the whole
 * screen in black at that opacity. The timeline is tied to the level current when "arm" arrives,
 * and valid() resets it when the level changes or the player is missing or dead. The presentation
 * screen reports frames and natural closes through the package-level hooks.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.pelrevel.cobblenpc.BattleSchedulerNetworking;
import net.pelrevel.cobblenpc.BattleTransitionTimeline;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class BattleSchedulerTransitionClient {
    /**
     * Milliseconds derived from nanoTime; every timeline call uses this clock.
     */
    private static long now(){return System.nanoTime()/1_000_000;}
    private static final BattleTransitionTimeline TIMELINE = new BattleTransitionTimeline();
    private static Object world;

    static void receive(BattleSchedulerNetworking.Response packet){
        if(!packet.message().equals("scheduler_transition")) return;
        // "arm" binds the transition to the current level, and every value, including "arm", is
        // then passed to the timeline.
        if(packet.value().equals("arm")) world=Minecraft.getInstance().level;
        TIMELINE.signal(packet.value(),now());
    }

    private static boolean valid(){
        Minecraft client=Minecraft.getInstance();
        // Leaving the bound level, or having no living player, drops the transition entirely.
        if(client.level!=world || client.player==null || !client.player.isAlive()){TIMELINE.clear();world=null;}
        return TIMELINE.active();
    }

    public static boolean suppressPartyHud(){
        // The party HUD is hidden whenever the presentation screen is open, even with no active
        // transition.
        return Minecraft.getInstance().screen instanceof BattlePresentationScreen
                || valid() && TIMELINE.coversHud();
    }

    static void register() {}
    static void presentationFrame(){if(valid())TIMELINE.presentation(now());}
    /**
     * Only a natural end of the presentation advances the timeline; other closes are ignored.
     */
    static void presentationClosed(boolean naturalEnd){if(valid()&&naturalEnd)TIMELINE.presentationClosed(now());}
    static float presentationFade(double time,double duration){
        return valid()?BattleTransitionTimeline.edge(time,duration):0;
    }

    public static void renderFinalFrame() {
        if(!valid())return;
        Minecraft client=Minecraft.getInstance();
        var battle=CobblemonClient.INSTANCE.getBattle();
        boolean scene=SceneClientRuntime.active()&&!SceneClientRuntime.previewActive();
        // Scene inputs come only from a real running scene, never an editor preview, and battle
        // inputs report whether a battle exists and whether it awaits an answer.
        float alpha=TIMELINE.frame(now(),scene,scene&&SceneClientRuntime.lastPose()!=null,
                scene?SceneClientRuntime.time(0):0,scene?SceneClientRuntime.document().duration():0,
                client.screen instanceof BattlePresentationScreen,
                battle!=null&&battle.getFirstUnansweredRequest()!=null,battle!=null);
        if(alpha<=0)return;

        // The projection, sorting and model-view matrix are restored in the finally block, so
        // later rendering is unaffected even if drawing throws.
        var previousProjection=new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
        var previousSorting=RenderSystem.getVertexSorting();
        var stack=RenderSystem.getModelViewStack();
        stack.pushMatrix();
        try{
            // An orthographic projection over the GUI-scaled size with depth 1000 to 21000,
            // together with the -11000 model-view shift and the +10000 pose shift, puts the fill
            // at the front of that depth range.
            RenderSystem.setProjectionMatrix(new org.joml.Matrix4f().setOrtho(
                    0,client.getWindow().getGuiScaledWidth(),client.getWindow().getGuiScaledHeight(),
                    0,1000,21000),VertexSorting.ORTHOGRAPHIC_Z);
            stack.translation(0,0,-11000);
            RenderSystem.applyModelViewMatrix();
            GuiGraphics graphics=new GuiGraphics(client,client.renderBuffers().bufferSource());
            graphics.pose().pushPose();
            graphics.pose().translate(0,0,10000);
            // Turns alpha into a black ARGB colour, so alpha 0.5 gives ceil(127.5) = 128, which is
            // 0x80000000.
            graphics.fill(0,0,graphics.guiWidth(),graphics.guiHeight(),((int)Math.ceil(255*alpha))<<24);
            graphics.pose().popPose();
            // Flushes immediately so the fill is drawn while the temporary projection is still
            // set.
            graphics.flush();
        }finally{
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection,previousSorting);
        }
    }

}
