/*
 * Runs a temporary in-world picker for a block region. begin closes the calling screen, frees the
 * mouse and stores two corners, a validator and a callback in static state that every method here
 * shares. The mouse, cursor, scroll and key hooks edit those corners through corner handles, axis
 * arrows, whole-box moves and right-click picking. The level render listener stores the camera
 * matrix, applies any drag, re-runs validation and draws the box. Enter hands the corners to the
 * callback only when validation is complete with no warning; Escape reopens the parent without
 * applying.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/** 임시 가시 큐브와 3D 기즈모 기반 world edit 선택기. */
public final class WorldRegionSelection {
    /**
     * Inverse of projection times model-view, refreshed each level render; direction() multiplies
     * near and far clip points by it to turn the cursor into a world-space ray.
     */
    private static final Matrix4f inverseViewProjection = new Matrix4f();
    /**
     * Camera position from the last render; eye() falls back to the player's eye position while
     * this is null, such as before the first frame.
     */
    private static Vec3 cameraEye;
    /**
     * False until the first render after begin or clear, so direction() uses the player's view
     * vector until the matrix exists.
     */
    private static boolean rayReady;
    /**
     * True while a mouse button turns the player's view; other presses are swallowed and rays
     * follow the view direction.
     */
    private static boolean looking;
    /**
     * Toggled by panel buttons; left drags and scrolls then translate the whole box, and arrows
     * are neither picked nor drawn.
     */
    private static boolean moveMode;
    private static final WorldRegionSelectionPanel panel = new WorldRegionSelectionPanel();

    /**
     * first and second are corners A and B as inclusive block positions, and either may be null;
     * result receives both when Enter succeeds.
     */
    private static Screen editor; private static ClientLevel world; private static BlockPos first, second; private static BiConsumer<BlockPos, BlockPos> result;
    /**
     * axis is 0 for X, 1 for Y, 2 for Z; side 0 is the minimum face and 1 the maximum; dragging is
     * -1 when idle, an axis index during an arrow drag, or FREE_MOVE.
     */
    private static int axis, side = 1, dragging = -1; private static boolean moving; private static int lookButton = -1; private static double lookX, lookY;
    /**
     * Corners and anchor are saved at drag start so each update recomputes from that start instead
     * of adding onto the last step.
     */
    private static Vec3 moveNormal; private static final int FREE_MOVE = 8; private static BlockPos dragFirst, dragSecond; private static Vec3 dragAnchor;
    /**
     * Bit 0, 1 and 2 pick the maximum X, Y and Z side of the box, so 7 is the all-maximum corner
     * and 0 the all-minimum one.
     */
    private static int selectedCorner = 7;
    /**
     * Cursor position at arrow-drag start and the on-screen pixel vector for one block along the
     * dragged axis.
     */
    private static double dragMouseX, dragMouseY, dragAxisX, dragAxisY;
    /**
     * Last validator result; warning and complete copy it for Enter gating and the panel.
     */
    private static Validator validator; private static Validation validation = new Validation(false, "", "", List.of()); private static String warning=""; private static boolean complete;
    public record Validation(boolean complete, String warning, String message, List<String> rows) {}
    public interface Validator { Validation inspect(ClientLevel level, BlockPos first, BlockPos second, boolean drag); }
    /**
     * Only edge length is checked: the inclusive span on each axis is computed in long, so huge
     * coordinates cannot overflow. With edge 128, x of 0 and 128 gives 129 and a warning; complete
     * is true either way.
     */
    public static Validator bounds(int edge) { return (level, a, b, drag) -> { boolean ok=true; for(int i=0;i<3;i++) if(Math.abs((long)coordinate(a,i)-coordinate(b,i))+1>edge) ok=false; String warning=ok?"":"edge"; return new Validation(true, warning, tr(ok?"ready":"warn.edge"), List.of()); }; }

    /** 대화창을 닫고 기존 좌표를 임시 3D 선택 모드로 연다. */
    public static void begin(Screen from, BlockPos one, BlockPos two, Validator inspector, BiConsumer<BlockPos,BlockPos> apply) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level or player the call does nothing and no session starts.
        if (minecraft.level == null || minecraft.player == null) return;
        // Clearing first resets any earlier session; a null validator then throws after that
        // reset.
        clear(); validator=Objects.requireNonNull(inspector); editor = from; world = minecraft.level;
        // active() requires no open screen, so closing the dialog and releasing the mouse lets the
        // cursor point into the world.
        result = apply; axis=0; side=1; first=one; second=two; selectedCorner=7; panel.reset(); rayReady=false; looking=false; moveMode=false; minecraft.setScreen(null); minecraft.mouseHandler.releaseMouse();
    }
    public static void clear() {
        // The mouse is grabbed back only when a session existed and no screen is open.
        Minecraft minecraft = Minecraft.getInstance(); if (editor != null && minecraft.screen == null && minecraft.player != null) minecraft.mouseHandler.grabMouse();
        // moveMode, axis and selectedCorner survive here; begin resets them.
        rayReady=false; looking=false; lookButton=-1; cameraEye=null; moveNormal=null; editor=null; world=null; result=null; first=null; second=null; validator=null;
        dragging=-1; warning=""; complete=false; validation=new Validation(false,"","",List.of());
    }

    /** 렌더 이벤트가 닫힌 에디터를 스스로 정리할 수 있게 상태를 확인한다. */
    public static boolean active() {
        Minecraft minecraft = Minecraft.getInstance();
        if (editor == null) return false;
        // A level change or missing player ends the session without reopening the parent.
        if (minecraft.level != world || minecraft.player == null) { clear(); return false; }
        // Any screen opening ends the session, and false lets input reach that screen.
        if (minecraft.screen != null) { clear(); return false; }
        return true;
    }

    private static Vec3 eye(){return cameraEye != null ? cameraEye : Minecraft.getInstance().player.getEyePosition();}

    /** 프러스텀 좌표는 커서 기준이고, 시점 회전 중이거나 행렬이 아직 없으면 플레이어 시선 방향을 사용한다. */
    private static Vec3 direction(){Minecraft mc=Minecraft.getInstance(); if(!rayReady||looking) return mc.player.getViewVector(1f); float x=(float)(2d*mc.mouseHandler.xpos()/mc.getWindow().getScreenWidth()-1), y=(float)(1-2d*mc.mouseHandler.ypos()/mc.getWindow().getScreenHeight()); Vector4f near=new Vector4f(x,y,-1,1).mul(inverseViewProjection), far=new Vector4f(x,y,1,1).mul(inverseViewProjection); near.div(near.w); far.div(far.w); return new Vec3(far.x-near.x,far.y-near.y,far.z-near.z).normalize();}
    /**
     * Hits block outlines up to 128 blocks while ignoring fluids; on a miss it returns the block
     * 10 blocks along the ray.
     */
    private static BlockPos pointerBlock(){BlockHitResult hit=world.clip(new ClipContext(eye(),eye().add(direction().scale(128)),ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,Minecraft.getInstance().player)); return hit.getType()==HitResult.Type.BLOCK?hit.getBlockPos():BlockPos.containing(eye().add(direction().scale(10)));}
    /** 시선 10블록 앞에 8블록 크기의 가상 상자를 A/B로 잡는다. */
    private static void virtualBox(){BlockPos base=BlockPos.containing(eye().add(Minecraft.getInstance().player.getViewVector(1f).scale(10))); first=base.offset(-3,-3,-3); second=base.offset(4,4,4); dragging=-1;}

    public static boolean mouse(int button, int action, int modifiers){
        if(!active()) return false; Minecraft minecraft=Minecraft.getInstance();
        // Releases always reach the panel, end looking only for the button that began it, and left
        // release ends any drag.
        if(action==GLFW.GLFW_RELEASE){panel.mouse(button,action);if(button==lookButton){looking=false;lookButton=-1;}if(button==0)dragging=-1;return true;}
        // The panel gets first claim on presses, and the middle button always starts looking.
        if(looking) return true; if(panel.mouse(button,action)) return true; if(action==GLFW.GLFW_PRESS&&button==GLFW.GLFW_MOUSE_BUTTON_MIDDLE){startLook(button);return true;}
        // Ctrl or move mode turns a left press into a move when both corners exist.
        if(button==GLFW.GLFW_MOUSE_BUTTON_LEFT&&action==GLFW.GLFW_PRESS){if(first!=null&&second!=null){moving=moveMode||(modifiers&GLFW.GLFW_MOD_CONTROL)!=0; var hit=box(first,second).clip(eye(),eye().add(direction().scale(256)));
            // moveNormal is the current ray, so updateDrag slides the box on a plane through the
            // hit point facing the camera.
            if(moving&&hit.isPresent()){dragging=FREE_MOVE;dragFirst=first;dragSecond=second;dragAnchor=hit.get();moveNormal=direction();return true;}
            // Arrows win over corners. side follows the selected corner's bit on that axis, so 5
            // (binary 101) on Y gives side 0, the minimum face. A press on an arrow that is too
            // short on screen is consumed without dragging.
            int picked=pickAxis(); if(!moving&&picked>=0){axis=picked;side=(selectedCorner>>axis)&1;dragFirst=first;dragSecond=second;dragAnchor=handle(selectedCorner);double[] projected=projectedAxis(dragAnchor,axis); if(projected!=null){dragAxisX=projected[0];dragAxisY=projected[1];dragMouseX=minecraft.mouseHandler.xpos();dragMouseY=minecraft.mouseHandler.ypos();dragging=axis;}return true;}
            // A corner press selects it; hitting nothing, or missing a corner, starts looking
            // instead.
            picked=pickHandle(); if(picked>=0){selectedCorner=picked;side=(picked>>axis)&1;if(moving){dragging=FREE_MOVE;dragFirst=first;dragSecond=second;dragAnchor=handle(picked);moveNormal=direction();}return true;}} startLook(button);return true;}
        // With A set and B missing, the pointed block becomes B; otherwise it starts a new
        // selection as A and clears the old result.
        if(button==GLFW.GLFW_MOUSE_BUTTON_RIGHT&&action==GLFW.GLFW_PRESS){BlockPos pointed=pointerBlock(); if(first!=null&&second==null) second=pointed; else {first=pointed;second=null;warning="";complete=false;validation=new Validation(false,"","",List.of());} dragging=-1; return true;}
        return true;
    }
    /**
     * The start cursor position lets cursor() turn the view by deltas.
     */
    private static void startLook(int button){Minecraft minecraft=Minecraft.getInstance();dragging=-1;looking=true;lookButton=button;lookX=minecraft.mouseHandler.xpos();lookY=minecraft.mouseHandler.ypos();}
    /**
     * Sensitivity s maps to base = 0.6s + 0.2 and factor = 8·base³; s = 0.5 gives base 0.5 and
     * factor 1.0.
     */
    public static void cursor(double x,double y){if(!active()||panel.dragPointer()||!looking)return;double deltaX=x-lookX,deltaY=y-lookY;lookX=x;lookY=y;Minecraft minecraft=Minecraft.getInstance();double base=minecraft.options.sensitivity().get()*0.6+0.2;double factor=base*base*base*8;minecraft.player.turn(deltaX*factor,deltaY*factor);}

    /** A/B 방향별 스크롤. Ctrl 또는 이동 모드는 이동, Shift는 8블록 배율. */
    public static boolean scroll(double delta){if(!active())return false;if(panel.scroll(delta))return true;if(first==null||second==null)virtualBox();dragging=-1;int amount=(delta>0?1:delta<0?-1:0)*(Screen.hasShiftDown()?8:1);adjust(first,second,axis,side,amount,moveMode||Screen.hasControlDown());return true;}

    /**
     * Only V, X, Y, Z, Enter, keypad Enter and Escape are handled; other keys return false and
     * pass on, while repeats and releases of these are consumed.
     */
    public static boolean key(int code, int action){if(!active())return false;boolean direction=code==GLFW.GLFW_KEY_V||code==GLFW.GLFW_KEY_X||code==GLFW.GLFW_KEY_Y||code==GLFW.GLFW_KEY_Z;boolean finish=code==GLFW.GLFW_KEY_ENTER||code==GLFW.GLFW_KEY_KP_ENTER||code==GLFW.GLFW_KEY_ESCAPE;if(!direction&&!finish)return false;if(action==GLFW.GLFW_PRESS){
        // V rebuilds the box in front of the player; X, Y or Z picks the axis and takes side from
        // the selected corner.
        if(code==GLFW.GLFW_KEY_V){virtualBox();return true;}if(direction){dragging=-1;axis=code==GLFW.GLFW_KEY_X?0:code==GLFW.GLFW_KEY_Y?1:2;side=(selectedCorner>>axis)&1;return true;}
        // Enter re-validates and keeps the picker open unless both corners exist, validation is
        // complete and no warning is set.
        if(code!=GLFW.GLFW_KEY_ESCAPE){inspect();if(first==null||second==null||!complete||!warning.isEmpty())return true;}
        // Values are copied before clear() nulls the fields, and the parent reopens before the
        // callback runs.
        Screen parent=editor;BiConsumer<BlockPos,BlockPos>apply=result;BlockPos outputFirst=first,outputSecond=second;clear();Minecraft.getInstance().setScreen(parent);if(code!=GLFW.GLFW_KEY_ESCAPE)apply.accept(outputFirst,outputSecond);} return true;}

    /**
     * Any index besides 0 and 1 reads Z.
     */
    private static int coordinate(BlockPos position,int selectedAxis){return selectedAxis==0?position.getX():selectedAxis==1?position.getY():position.getZ();}
    private static BlockPos replace(BlockPos position,int selectedAxis,int value){return new BlockPos(selectedAxis==0?value:position.getX(),selectedAxis==1?value:position.getY(),selectedAxis==2?value:position.getZ());}
    /**
     * A move shifts both corners equally. Otherwise one face moves, clamped so it can meet but not
     * cross the other: first.x 2, second.x 9, side 1, delta -10 gives max(2, -1) = 2. Drags pass
     * the saved corners, so delta is the total from the start.
     */
    private static void adjust(BlockPos one,BlockPos two,int selectedAxis,int selectedSide,int delta,boolean move){if(move){first=replace(one,selectedAxis,coordinate(one,selectedAxis)+delta);second=replace(two,selectedAxis,coordinate(two,selectedAxis)+delta);return;}int min=Math.min(coordinate(one,selectedAxis),coordinate(two,selectedAxis)),max=Math.max(coordinate(one,selectedAxis),coordinate(two,selectedAxis));boolean changeFirst=selectedSide==0?coordinate(one,selectedAxis)<=coordinate(two,selectedAxis):coordinate(one,selectedAxis)>coordinate(two,selectedAxis);int next=selectedSide==0?Math.min(max,min+delta):Math.max(min,max+delta);first=changeFirst?replace(one,selectedAxis,next):one;second=changeFirst?two:replace(two,selectedAxis,next);}
    /**
     * Maxima get +1 so corners given as whole blocks cover full cubes; one block spans 1 unit.
     */
    private static AABB box(BlockPos one,BlockPos two){return new AABB(Math.min(one.getX(),two.getX()),Math.min(one.getY(),two.getY()),Math.min(one.getZ(),two.getZ()),Math.max(one.getX(),two.getX())+1,Math.max(one.getY(),two.getY())+1,Math.max(one.getZ(),two.getZ())+1);}
    /**
     * Each bit of index chooses the minimum or maximum bound on its axis.
     */
    private static Vec3 handle(int index){AABB bounds=box(first,second);return new Vec3((index&1)==0?bounds.minX:bounds.maxX,(index&2)==0?bounds.minY:bounds.maxY,(index&4)==0?bounds.minZ:bounds.maxZ);}
    /** 시점 거리에 비례하는 크기로 8개 꼭지점 중 하나의 클릭 가능한 상자를 만든다. */
    private static AABB handleBox(int index){Vec3 point=handle(index);double radius=Math.max(0.2,Math.min(1.0,eye().distanceTo(point)*0.018));return new AABB(point.x-radius,point.y-radius,point.z-radius,point.x+radius,point.y+radius,point.z+radius);}
    /**
     * Returns the corner whose hit is nearest along a 256-block ray, or -1.
     */
    private static int pickHandle(){int best=-1;double distance=Double.MAX_VALUE;Vec3 origin=eye(),end=origin.add(direction().scale(256));for(int index=0;index<8;index++){var hit=handleBox(index).clip(origin,end);if(hit.isPresent()){double current=origin.distanceToSqr(hit.get());if(current<distance){distance=current;best=index;}}}return best;}
    private static Vec3 axisVector(int axis){return new Vec3(axis==0?1:0,axis==1?1:0,axis==2?1:0);}
    /** 시점 거리의 10%를 0.8~12블록 범위로 제한한 기즈모 길이. */
    private static double arrowLength(){return Math.max(0.8,Math.min(12,eye().distanceTo(handle(selectedCorner))*0.1));}
    /** 화살 길이에 대한 비율을 선택된 꼭지에서 바깥쪽으로 뻗는 월드 좌표로 변환한다. */
    private static Vec3 arrowPoint(int axis,double local){int sign=((selectedCorner&(1<<axis))==0)?-1:1;return handle(selectedCorner).add(axisVector(axis).scale(sign*arrowLength()*local));}
    /**
     * Bounds of the arrow stretch between the two length fractions, padded by radius times arrow
     * length; equal fractions give the cube at the arrow tip.
     */
    private static AABB arrowBox(int axis,double start,double end,double radius){Vec3 first=arrowPoint(axis,start),second=arrowPoint(axis,end);double r=arrowLength()*radius;return new AABB(Math.min(first.x,second.x)-r,Math.min(first.y,second.y)-r,Math.min(first.z,second.z)-r,Math.max(first.x,second.x)+r,Math.max(first.y,second.y)+r,Math.max(first.z,second.z)+r);}
    /** 기즈모 축의 방향을 화면 픽셀 방향으로 바꿔 마우스 제스처와 같은 기준을 만든다. */
    private static double[] projectedAxis(Vec3 anchor,int axis){if(!rayReady)return null;Minecraft minecraft=Minecraft.getInstance();Matrix4f viewProjection=new Matrix4f(inverseViewProjection).invert();Vec3 start=anchor.subtract(eye()),unit=axisVector(axis);Vector4f a=new Vector4f((float)start.x,(float)start.y,(float)start.z,1).mul(viewProjection),b=new Vector4f((float)(start.x+unit.x),(float)(start.y+unit.y),(float)(start.z+unit.z),1).mul(viewProjection);if(a.w<=0.01||b.w<=0.01)return null;double x=(b.x/b.w-a.x/a.w)*minecraft.getWindow().getScreenWidth()*0.5;double y=-(b.y/b.w-a.y/a.w)*minecraft.getWindow().getScreenHeight()*0.5;return x*x+y*y<0.25?null:new double[]{x,y};}
    /** 커서 광선에 가장 먼저 닿는 XYZ 기즈모를 반환한다. 점 픽셀이 아니라 화살축 전체를 클릭한다. */
    private static int pickAxis(){if(moveMode)return -1;int best=-1;double distance=Double.MAX_VALUE;Vec3 origin=eye(),end=origin.add(direction().scale(256));for(int axis=0;axis<3;axis++){if(projectedAxis(handle(selectedCorner),axis)==null)continue;Optional<Vec3> hit=arrowBox(axis,0.16,1.0,0.065).clip(origin,end);if(hit.isPresent()){double current=origin.distanceToSqr(hit.get());if(current<distance){distance=current;best=axis;}}}return best;}
    /** 축 드래그는 커서 이동을 화면에 투영된 축 방향으로 환산해 면을 옮기고, 자유 이동은 시선 평면과의 교점으로 상자를 옮긴다. */
    private static void updateDrag(){if(dragging<0)return;if(dragging!=FREE_MOVE){Minecraft minecraft=Minecraft.getInstance();double mouseDeltaX=minecraft.mouseHandler.xpos()-dragMouseX,mouseDeltaY=minecraft.mouseHandler.ypos()-dragMouseY;int delta=moveDelta((mouseDeltaX*dragAxisX+mouseDeltaY*dragAxisY)/(dragAxisX*dragAxisX+dragAxisY*dragAxisY));adjust(dragFirst,dragSecond,axis,side,delta,false);return;}Vec3 direction=direction();double denominator=direction.dot(moveNormal);if(Math.abs(denominator)<0.01)return;double travel=dragAnchor.subtract(eye()).dot(moveNormal)/denominator;if(travel<=0)return;Vec3 target=eye().add(direction.scale(travel)),offset=target.subtract(dragAnchor);int deltaX=moveDelta(offset.x),deltaY=moveDelta(offset.y),deltaZ=moveDelta(offset.z);first=dragFirst.offset(deltaX,deltaY,deltaZ);second=dragSecond.offset(deltaX,deltaY,deltaZ);}
    /**
     * Rounds to whole blocks and clamps to ±256 from the drag start.
     */
    private static int moveDelta(double raw){return(int)Math.max(-256,Math.min(256,Math.round(raw)));}

    /**
     * Skipped until both corners exist, leaving the earlier result; the last argument tells the
     * validator a drag is active.
     */
    private static void inspect(){if(first==null||second==null||validator==null)return;validation=validator.inspect(world,first,second,dragging>=0);warning=validation.warning();complete=validation.complete();}
    /** 월드 렌더 이벤트에서 선택 상자와 기즈모를, GUI 렌더 이벤트에서 조작 패널을 그린다. */
    public static void register(){NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event)->{if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_ENTITIES)return;if(!active()||event.getPoseStack()==null)return;inverseViewProjection.set(event.getProjectionMatrix()).mul(event.getModelViewMatrix()).invert();cameraEye=event.getCamera().getPosition();rayReady=true;updateDrag();inspect();PoseStack matrices=event.getPoseStack();Vec3 camera=event.getCamera().getPosition();matrices.pushPose();matrices.translate(-camera.x,-camera.y,-camera.z);VertexConsumer lines=Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());BlockPos rendered=second!=null?second:pointerBlock();if(first!=null&&rendered!=null){AABB bounds=box(first,rendered);boolean invalid=!warning.isEmpty()||bounds.getXsize()>128||bounds.getYsize()>128||bounds.getZsize()>128;float red=invalid?1:0.45f,green=invalid?0.2f:0.65f,blue=invalid?0.2f:1f;LevelRenderer.renderLineBox(matrices,lines,bounds.inflate(0.003),red,green,blue,1f);VertexConsumer fill=Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.debugFilledBox());LevelRenderer.addChainedFilledBoxVertices(matrices,fill,bounds.minX,bounds.minY,bounds.minZ,bounds.maxX,bounds.maxY,bounds.maxZ,red,green,blue,0.08f);lines=Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());if(second!=null){int hovered=!looking&&!panel.containsPointer()?pickHandle():-1;for(int corner=0;corner<8;corner++){boolean selected=corner==selectedCorner;LevelRenderer.renderLineBox(matrices,lines,handleBox(corner),selected?1f:0.65f,selected?0.85f:0.75f,selected?0.25f:1f,(corner==hovered||selected)?1f:0.65f);}if(!moveMode){int hoveredAxis=!looking&&!panel.containsPointer()?pickAxis():-1;for(int arrowAxis=0;arrowAxis<3;arrowAxis++){if(projectedAxis(handle(selectedCorner),arrowAxis)==null)continue;boolean hot=dragging==arrowAxis||hoveredAxis==arrowAxis;float r=arrowAxis==0?1f:hot?0.7f:0.15f,g=arrowAxis==1?1f:hot?0.7f:0.15f,b=arrowAxis==2?1f:hot?0.7f:0.15f;for(int part=0;part<2;part++){AABB box=part==0?arrowBox(arrowAxis,0.12,0.94,0.009):arrowBox(arrowAxis,1.0,1.0,0.06);fill=Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.debugFilledBox());LevelRenderer.addChainedFilledBoxVertices(matrices,fill,box.minX,box.minY,box.minZ,box.maxX,box.maxY,box.maxZ,r,g,b,1f);lines=Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());LevelRenderer.renderLineBox(matrices,lines,box,r,g,b,1f);}}}}} matrices.popPose();});
 // The panel lists A, B, the inclusive size per axis in long, then the validator's own rows.
 NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event)->{GuiGraphics graphics=event.getGuiGraphics();if(!active())return;ArrayList<String> rows=new ArrayList<>();rows.add("A: "+position(first));rows.add("B: "+position(second));if(first!=null&&second!=null){rows.add(tr("panel_size",Math.abs((long)first.getX()-second.getX())+1,Math.abs((long)first.getY()-second.getY())+1,Math.abs((long)first.getZ()-second.getZ())+1));rows.addAll(validation.rows());}
 // Panel buttons map to virtualBox, move mode off and on, and GLFW key codes 257 (Enter) and 256
 // (Escape) through key(), so they follow the same rules as the keyboard.
 String message=first==null||second==null?tr("panel_empty"):validation.message();panel.render(graphics,rows,message,!warning.isEmpty(),complete&&warning.isEmpty(),moveMode,WorldRegionSelection::virtualBox,()->moveMode=false,()->moveMode=true,()->key(257,GLFW.GLFW_PRESS),()->key(256,GLFW.GLFW_PRESS));});}
    /**
     * Keys live under screen.cobble_npc.region_selection and resolve to the client's current
     * language.
     */
    private static String tr(String key,Object...args){return Component.translatable("screen.cobble_npc.region_selection."+key,args).getString();}
    /**
     * A null corner shows as "-".
     */
    private static String position(BlockPos position){return position==null?"-":position.getX()+", "+position.getY()+", "+position.getZ();}
}
