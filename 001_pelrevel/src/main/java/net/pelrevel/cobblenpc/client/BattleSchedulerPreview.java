/*
 * Plays an editor preview of a scheduled battle in three stages from a JSON bundle: intro scene,
 * battle presentation and outcome scene. The constructor copies the data and parses the
 * presentation and named scenes. It then checks the dimension and that no other scene is running,
 * spawns a preview actor and looks up two scene rendering methods by reflection, closing and
 * rethrowing on any failure. Playback keeps a stage index, a time in ticks, a playing flag and a
 * wall clock; tick advances time and carries any overflow into the next stage. Each state change
 * pushes the current scene to SceneClientRuntime, and close must be called to remove the actor,
 * audio and particles.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattleSchedulerData;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

final class BattleSchedulerPreview {
    private final Screen owner;
    private final BattleSchedulerData data;
    private final Map<String, SceneDocument> scenes = new HashMap<>();
    private final BattlePresentationData presentation;
    private final BattlePresentationPartyModels party;
    private final Map<String, String> bindings;
    private final PresentationCuePlayer cues = new PresentationCuePlayer();
    private Entity actor;
    private net.minecraft.client.resources.sounds.SoundInstance sound;
    private Method worldDraw, overlayDraw;
    // intro scene, presentation, outcome scene
    private final int[] stages = {0, 1, 2};
    private int index;
    private String outcome = "win";
    private double time;
    /**
     * nanoTime of the last tick or state change, used to turn real time into ticks.
     */
    private long clock = System.nanoTime();
    private boolean playing;
    private String error="";

    @SuppressWarnings("this-escape")
    BattleSchedulerPreview(Screen owner, BattleSchedulerData d, String json) throws Exception {
        this.owner = owner;
        data = d.copy();
        var bundle = JsonParser.parseString(json).getAsJsonObject();
        var visual = bundle.get("presentation").getAsString();
        presentation = BattlePresentationData.fromJson(visual);
        party = new BattlePresentationPartyModels(visual, false);
        for (var e : bundle.getAsJsonObject("scenes").entrySet())
            scenes.put(e.getKey(), SceneDocument.parse(e.getValue().getAsString()));
        var client = Minecraft.getInstance();
        // The preview only runs in the dimension stored in the data, compared as the resource
        // location string.
        if (client.level == null || client.player == null || !client.level.dimension().location().toString().equals(d.dimension))
            throw new IllegalArgumentException("wrong_dimension");
        if (SceneClientRuntime.active() && !SceneClientRuntime.previewActive())
            throw new IllegalArgumentException("scene_busy");
        bindings = Map.of(
                "player_name", client.player == null ? "" : client.player.getName().getString(),
                "opponent_name", bundle.get("name").getAsString());
        try {
            actor = net.minecraft.world.entity.EntityType.loadEntityRecursive(
                    TagParser.parseTag(bundle.get("actor").getAsString()), client.level, entity -> entity);
            if (actor == null) throw new IllegalArgumentException("preview_actor_missing");
            actor.setUUID(UUID.randomUUID());
            // A fixed negative id is given to the client-only actor, and a random UUID lets
            // previewNpc refer to it.
            actor.setId(-1_900_000_000);
            actor.setNoGravity(true);
            actor.moveTo(data.spawn.x(), data.spawn.y(), data.spawn.z(), data.spawn.yaw(), 0);
            client.level.addEntity(actor);
            worldDraw = Class.forName("net.pelrevel.dce.core.client.SceneWorldPreview")
                    .getDeclaredMethod("draw", GuiGraphics.class, int.class, int.class, int.class, int.class);
            overlayDraw = Class.forName("net.pelrevel.dce.core.client.SceneOverlayRenderer")
                    .getDeclaredMethod("render", GuiGraphics.class, SceneDocument.class, double.class,
                            int.class, int.class, int.class, int.class);
            if (!worldDraw.trySetAccessible() || !overlayDraw.trySetAccessible())
                throw new IllegalStateException("scene_preview_api_unavailable");
            updateScene();
        } catch (Exception | LinkageError failure) {
            close();
            throw failure;
        }
    }

    /**
     * Changing the outcome changes which outcome scene stage 2 uses and jumps there.
     */
    void outcome(String value) { outcome = value; select(2); }
    String outcome() { return outcome; }
    int stage() { return stages[index]; }
    double time() { return time; }
    boolean playing() { return playing; }
    String error() { return error; }

    void select(int value) {
        stopAudio();
        SceneClientRuntime.endPreview(owner);
        // Clamps to the three stages, so select(5) goes to 2 and select(-1) goes to 0, and always
        // pauses at time 0.
        index = Math.max(0, Math.min(2, value));
        time = 0;
        playing = false;
        clock = System.nanoTime();
        updateScene();
    }

    void play() {
        // Pressing play at the end of the outcome scene starts again from the intro.
        if(index == 2 && time >= duration()) select(0);
        playing = !playing;
        clock = System.nanoTime();
        if (!playing) stopAudio();
        updateScene();
    }
    void restart() { select(0); playing = true; clock = System.nanoTime(); updateScene(); }
    /**
     * Pauses and clamps the target into 0 to duration, so a seek to -3 lands on 0.
     */
    void seek(double value) { playing = false; stopAudio(); time = Math.max(0, Math.min(duration(), value)); updateScene(); }
    /**
     * Duration is in ticks: the presentation's length for stage 1, otherwise the scene's length,
     * or 0 when the scene is missing.
     */
    double duration() { var scene = scene(); return stage()==1 ? presentation.durationTicks() : scene == null ? 0 : scene.duration(); }
    private SceneDocument scene() {
        return stage() == 0 ? scenes.get(data.introScene) : stage() == 2 ? scenes.get(data.outcomeScene(outcome)) : null;
    }
    private SceneDocument.Anchor anchor(SceneDocument scene) {
        // A "position" anchor uses the scene's anchorPosition and its anchorYaw clamped to
        // ±360000. Otherwise the stored player point is used, raised by 1.62 when origin is
        // "eyes", which is the default.
        var position = scene.text("anchor","player").equals("position") ? SceneDocument.vector(SceneDocument.object(scene.json(),"anchorPosition"), SceneDocument.Vec.ZERO)
            : new SceneDocument.Vec(data.player.x(), data.player.y()+(scene.text("origin","eyes").equals("eyes") ? 1.62 : 0), data.player.z());
        double yaw = scene.text("anchor","player").equals("position") ? SceneDocument.number(scene.json(),"anchorYaw",0,-360000,360000) : data.player.yaw();
        return new SceneDocument.Anchor(data.dimension, position, yaw);
    }
    SceneDocument.Pose camera(float partial) {
        var scene = scene();
        // Stage 1 has no scene camera, so the result is null. The targets "player" and "npc"
        // resolve to the stored points at 1.62 above their y with their yaw, and any other id is
        // looked up in SceneClientRuntime.
        return scene == null ? null : SceneTimeline.camera(scene, anchor(scene), time, id -> {
            var point = id.equals("player") ? data.player : id.equals("npc") ? data.spawn : null;
            return point != null ? new SceneDocument.Pose(new SceneDocument.Vec(point.x(), point.y() + 1.62, point.z()),
                    point.yaw(), 0, 0, 70) : SceneClientRuntime.target(id);
        });
    }
    void tick(boolean blocked) {
        long now=System.nanoTime();
        // Converts the gap to ticks at 20 per second, capped at 5, so a 100 ms gap adds 2 ticks
        // while a 1 s stall adds only 5.
        double elapsed=Math.min(5, (now-clock)/1_000_000_000d*20);
        clock=now;
        // While blocked the clock still advances but time does not, so playback resumes without a
        // jump; the scene is pushed with audio off.
        if(blocked){if(playing) stopAudio();updateScene(false);return;}
        if(playing){time+=elapsed;
            // Overflow is carried into the next stage, so an intro of 40 ticks with time 43 moves
            // to stage 1 at time 3. Up to three hops per tick pass zero-length stages, and at
            // stage 2 time is clamped to the end and playback stops.
            for(int i=0;i<3&&time>=duration();i++){
                if(index==2){time=duration();playing=false;stopAudio();break;}
                var carried=time-duration();stopAudio();SceneClientRuntime.endPreview(owner);index++;time=carried;}
            if(stage()==1){
                // Starts the intro audio once on entering stage 1; stopAudio resets sound to null
                // so it can start again later.
                if(sound==null) sound=BattlePresentationSound.play(presentation.audio().intro());
                cues.tick(presentation.stageBackground().particles(),(int)time);
                party.tick();
            }
        }
        updateScene();
    }
    private void updateScene() { updateScene(playing); }
    /**
     * For stage 1 or a missing scene the scene preview is ended; otherwise the scene, anchor and
     * time are pushed along with the actor's UUID.
     */
    private void updateScene(boolean audio) { var scene = scene(); if (scene == null) { SceneClientRuntime.endPreview(owner); return; } SceneClientRuntime.preview(scene, anchor(scene), time, owner, audio); SceneClientRuntime.previewNpc(actor == null ? "" : actor.getUUID().toString()); }
    void render(GuiGraphics context,int x,int y,int w,int h) {
        context.fill(x,y,x+w,y+h,0xFF080A10);
        // On a failure the cause is preferred, because reflected calls wrap errors, and playback,
        // audio and the scene preview are stopped.
        try{
            if(stage()==1){
                var frame=Minecraft.getInstance().getMainRenderTarget();
                // Caps the captured size at 1920x1080, then fits it into the box. For example, a
                // 3840x2160 frame scales by 0.5 to 1920x1080; fitted into a 400x300 box by
                // min(0.208, 0.277), it becomes 400x225, centred 37 pixels down.
                double captureScale=Math.min(1,Math.min(1920d/Math.max(1, frame.width),
                        1080d/Math.max(1, frame.height)));
                int sourceW=Math.max(1,(int)(frame.width*captureScale)),
                        sourceH=Math.max(1,(int)(frame.height*captureScale)),
                        fittedW=Math.max(1,(int)(sourceW*Math.min((double)w/sourceW,(double)h/sourceH))),
                        fittedH=Math.max(1,(int)(sourceH*(Math.min((double)w/sourceW,(double)h/sourceH))));
                x+=(w-fittedW)/2;y+=(h-fittedH)/2;w=fittedW;h=fittedH;
                BattlePresentationRenderer.render(context,presentation,(float)time,x,y,w,h,bindings,
                        Minecraft.getInstance().player,actor,ItemStack.EMPTY,ItemStack.EMPTY,
                        party.models(false,presentation),party.models(true,presentation));
            }else if(scene()!=null){var viewport=(int[])worldDraw.invoke(null,context,x,y,w,h);
                overlayDraw.invoke(null,context,scene(),time,viewport[0],viewport[1],viewport[2],viewport[3]);}
        }catch(Exception|LinkageError failure){error=failure.getCause()==null?failure.toString():failure.getCause().toString();playing=false;stopAudio();SceneClientRuntime.endPreview(owner);}
    }
    private void stopAudio(){BattlePresentationSound.stop(sound);sound=null;cues.stop();}
    void close() { playing=false; stopAudio(); SceneClientRuntime.endPreview(owner); if (actor != null) { actor.discard(); actor = null; } party.clear(); BattlePresentationRenderer.clearParticles(); BattlePresentationPokemonMotion.clear(); }
}
