/*
 * Holds a particle effect made of timed emission layers plus sound or camera-shake cues, read from
 * JSON with Gson. fromJson checks size and schema, then calls clamp, which bounds every count,
 * tick and number and clamps each Layer, Keyframe, Cue and Emission in turn, so the other methods
 * can rely on those limits. For a given tick, Layer.emits decides whether a layer fires, and
 * Layer.at builds an Emission of the kind PresentationParticleGeometry.points reads. Copying,
 * equals and hashCode all go through the Gson JSON tree.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Timeline-based particle presentation. */
public final class PresentationParticles {
    public String id = "particle_effect";
    public String name = "Particle effect";
    public int durationTicks = 40;
    public List<Layer> layers = new ArrayList<>();
    public List<Cue> cues = new ArrayList<>();

    /**
     * An effect with only a duration and no layers or cues counts as empty.
     */
    public boolean present(){ return !layers.isEmpty()||!cues.isEmpty(); }

    /** Summed camera shake offset of all active shake cues on the given axis. */
    public double shake(double time,int axis){
        double value=0;
        for(Cue cue:cues){
            // A cue is active from its tick up to, but not including, tick+duration.
            if("shake".equals(cue.type)&&time>=cue.tick&&time<cue.tick+cue.duration){
                double age=time-cue.tick;
                // Each cue adds a sine wave whose frequency depends on the axis (2.37 for axis 0,
                // 3.71 otherwise), with a phase equal to the axis index, fading linearly to zero
                // over its duration; e.g. strength 4, duration 10, age 5 on axis 0 gives
                // sin(11.85)*4*0.5, about -1.31.
                value+=Math.sin(age*(axis==0?2.37:3.71)+axis)*cue.strength*(1-age/cue.duration);
            }
        }
        // The sum of overlapping cues is capped to the range -24..24.
        return bounded(value,-24,24);
    }

    /**
     * Normalises the effect in place; fromJson calls it, so every copy is normalised too.
     */
    public void clamp(){
        id=cleanId(id,"particle_effect");
        if(name==null||name.isBlank()) name=id;
        if(name.length()>96) name=name.substring(0,96);
        // The duration is bounded before the layers are clamped, because each layer's ticks are
        // limited to durationTicks-1.
        durationTicks=Math.max(1,Math.min(600,durationTicks));
        // The lists are replaced by fresh ArrayLists, so removeIf and subList().clear() work even
        // if an unmodifiable list was assigned. Nulls are dropped, and the lists are cut to 32
        // layers and 64 cues.
        layers=layers==null?new ArrayList<>():new ArrayList<>(layers);
        layers.removeIf(Objects::isNull); if(layers.size()>32) layers.subList(32,layers.size()).clear();
        for(Layer layer:layers) layer.clamp(durationTicks);
        cues=cues==null?new ArrayList<>():new ArrayList<>(cues);
        cues.removeIf(Objects::isNull); if(cues.size()>64) cues.subList(64,cues.size()).clear();
        cues.forEach(Cue::clamp);
    }

    /**
     * One emitter track that fires every intervalTicks from startTick through endTick inclusive.
     * It can interpolate toward the end values and follow keyframes.
     */
    public static final class Layer {
        public String name = "Layer";
        public int startTick;
        public int endTick = 39;
        public int intervalTicks = 2;
        public Emission emission = new Emission();
        public boolean interpolate;
        public double endRadius = 4D, endHeight = 3D, endYaw, endX, endY, endZ;
        public List<Keyframe> keyframes = new ArrayList<>();
        /**
         * A new layer defaults to a 24-sample ring of radius 2 using minecraft:end_rod.
         */
        public Layer(){
            emission.type = Emission.PARTICLE_SHAPE;
            emission.params.put("particleId", "minecraft:end_rod");
            emission.params.put("shape", "ring");
            emission.params.put("samples", 24);
            emission.params.put("radius", 2D);
        }
        public void clamp(int duration){
            if(name==null||name.isBlank()) name="Layer";
            if(name.length()>96) name=name.substring(0,96);
            // Keeps both ticks in 0..duration-1 with endTick never before startTick; e.g. duration
            // 40, startTick 50 and endTick 10 give 39 and 39.
            startTick=Math.max(0,Math.min(duration-1,startTick)); endTick=Math.max(startTick,Math.min(duration-1,endTick));
            intervalTicks=Math.max(1,Math.min(600,intervalTicks));
            if(emission==null) emission=new Emission();
            // Emission.clamp throws IllegalArgumentException for a malformed particle id, which
            // aborts the whole effect's clamp.
            emission.type=Emission.PARTICLE_SHAPE; emission.clamp();
            emission.params.remove("effectId"); emission.params.remove("particleFile");
            if(keyframes==null) keyframes=new ArrayList<>(); else keyframes=new ArrayList<>(keyframes);
            keyframes.removeIf(Objects::isNull); if(keyframes.size()>64) keyframes.subList(64,keyframes.size()).clear();
            keyframes.forEach(k->k.clamp(duration));
            // Sorting by tick after clamping is what lets at() find the surrounding keyframe pair
            // in one forward pass.
            keyframes.sort(Comparator.comparingInt(k->k.tick));
            endRadius=bounded(endRadius,0,64);endHeight=bounded(endHeight,-64,64);endYaw=bounded(endYaw,-3600,3600);
            endX=bounded(endX,-64,64);endY=bounded(endY,-64,64);endZ=bounded(endZ,-64,64);
        }
        /**
         * E.g. start 0, end 39 and interval 2 fire on ticks 0, 2, ..., 38.
         */
        public boolean emits(int tick){ return tick>=startTick&&tick<=endTick&&(tick-startTick)%Math.max(1,intervalTicks)==0; }
        /**
         * Builds a new Emission without changing the layer. It copies the base params, applies
         * end-value interpolation, then keyframes, then the arc lift, so a later step overwrites
         * an earlier one on shared keys.
         */
        public Emission at(int tick){
            Emission result=new Emission(); result.type=Emission.PARTICLE_SHAPE; result.params.putAll(emission.params);
            if(interpolate){
                // Progress runs 0..1 over startTick..endTick; a single-tick layer divides by 1
                // instead of 0.
                double t=Math.max(0,Math.min(1,(double)(tick-startTick)/Math.max(1,endTick-startTick)));
                mix(result,"radius",2,endRadius,t); mix(result,"height",3,endHeight,t); mix(result,"yaw",0,endYaw,t);
                mix(result,"offsetX",0,endX,t); mix(result,"offsetY",0,endY,t); mix(result,"offsetZ",0,endZ,t);
            }
            if(!keyframes.isEmpty()){
                // Picks the last keyframe at or before the tick and the first one after it.
                // Outside the keyframe range both are the first or both are the last, so values
                // hold steady; e.g. radius 2 at tick 10 and 6 at tick 20 give 4 at tick 15.
                Keyframe before=keyframes.get(0), after=before; for(Keyframe k:keyframes){after=k;if(k.tick>tick)break;before=k;}
                double t=Math.max(0,Math.min(1,(double)(tick-before.tick)/Math.max(1,after.tick-before.tick)));
                result.params.put("offsetX",lerp(before.x,after.x,t));result.params.put("offsetY",lerp(before.y,after.y,t));result.params.put("offsetZ",lerp(before.z,after.z,t));
                result.params.put("radius",lerp(before.radius,after.radius,t));result.params.put("yaw",lerp(before.yaw,after.yaw,t));
            }
            double progress=Math.max(0,Math.min(1,(double)(tick-startTick)/Math.max(1,endTick-startTick)));
            // Adds a half-sine lift to offsetY that is zero at both ends and reaches the full
            // arcHeight at mid-progress. arcHeight is read from the layer's base emission, not
            // from the interpolated result.
            result.params.put("offsetY",result.decimal("offsetY",0D)+Math.sin(Math.PI*progress)*emission.decimal("arcHeight",0D));
            return result;
        }
        /**
         * Blends from the layer's base value (or the fallback) toward end and writes the blend
         * into the result; e.g. radius 2 toward endRadius 4 at t=0.5 gives 3.
         */
        private void mix(Emission e,String key,double fallback,double end,double t){double start=emission.decimal(key,fallback);e.params.put(key,start+(end-start)*t);} 
    }

    public static final class Keyframe {
        public int tick; public double x,y,z,yaw,radius=2D;
        void clamp(int duration){tick=Math.max(0,Math.min(duration-1,tick));x=bounded(x,-64,64);y=bounded(y,-64,64);z=bounded(z,-64,64);yaw=bounded(yaw,-3600,3600);radius=bounded(radius,0,64);}
    }

    public static final class Cue {
        public String type = "sound";
        public String sound = "minecraft:entity.generic.explode";
        public int tick;
        public int duration = 10;
        public double volume = 1D;
        public double pitch = 1D;
        public double strength = 4D;
        /**
         * Any type other than "shake" becomes "sound". tick is limited to 0..600 and duration to
         * 1..200, and non-finite volume, pitch or strength fall to their lower bound.
         */
        void clamp(){type="shake".equals(type)?"shake":"sound";sound=sound==null?"":sound.trim();if(sound.length()>256)sound=sound.substring(0,256);tick=Math.max(0,Math.min(600,tick));duration=Math.max(1,Math.min(200,duration));volume=bounded(volume,0,2);pitch=bounded(pitch,0.25,4);strength=bounded(strength,0,24);}
    }

    private static double lerp(double a,double b,double t){return a+(b-a)*t;}
    /**
     * Clamps to [min,max]; NaN or infinity becomes min.
     */
    private static double bounded(double value,double min,double max){return Double.isFinite(value)?Math.max(min,Math.min(max,value)):min;}

    private static final Gson GSON = new Gson();

    public static PresentationParticles fromJson(JsonObject json){
        if(json==null||json.size()==0) return new PresentationParticles();
        // Rejects input whose serialised text exceeds 100,000 characters before it is
        // deserialised.
        if(json.toString().length()>100_000) throw new IllegalArgumentException("particles too large");
        // A document with a schema field must name the accepted schema, and the effect is then
        // read from its "effect" object; without that field the object itself is the effect.
        if(json.has("schema")){
            if(!"dochi.particles.v1".equals(json.get("schema").getAsString())) throw new IllegalArgumentException("particle schema");
            json = json.getAsJsonObject("effect");
        }
        // Fields absent from the JSON keep the class's field defaults, and clamp then normalises
        // everything.
        PresentationParticles result=GSON.fromJson(json,PresentationParticles.class); result.clamp(); return result;
    }

    public JsonObject toJson(){ return GSON.toJsonTree(this).getAsJsonObject(); }
    /**
     * Deep copy by a JSON round trip, which also re-runs clamp and its checks.
     */
    public PresentationParticles copy(){ return fromJson(toJson()); }
    /**
     * Compares content field by field, with layers, keyframes and cues matched in list order;
     * emission params go through sameValue, so an Integer 2 and a Double 2.0 match.
     */
    public boolean sameContent(PresentationParticles other){
        if(other==null||durationTicks!=other.durationTicks||!Objects.equals(id,other.id)||!Objects.equals(name,other.name)||layers.size()!=other.layers.size()||cues.size()!=other.cues.size()) return false;
        for(int i=0;i<layers.size();i++) {
            Layer left=layers.get(i),right=other.layers.get(i);
            if(!Objects.equals(left.name,right.name)||left.startTick!=right.startTick||left.endTick!=right.endTick||left.intervalTicks!=right.intervalTicks||left.interpolate!=right.interpolate||left.endRadius!=right.endRadius||left.endHeight!=right.endHeight||left.endYaw!=right.endYaw||left.endX!=right.endX||left.endY!=right.endY||left.endZ!=right.endZ||!Objects.equals(left.emission.type,right.emission.type)||!sameValue(left.emission.params,right.emission.params)||left.keyframes.size()!=right.keyframes.size()) return false;
            for(int j=0;j<left.keyframes.size();j++){
                Keyframe a=left.keyframes.get(j), b=right.keyframes.get(j);
                if(a.tick!=b.tick||a.x!=b.x||a.y!=b.y||a.z!=b.z||a.yaw!=b.yaw||a.radius!=b.radius) return false;
            }
        }
        for(int i=0;i<cues.size();i++) {
            Cue left=cues.get(i), right=other.cues.get(i);
            if(!Objects.equals(left.type,right.type)||!Objects.equals(left.sound,right.sound)||left.tick!=right.tick||left.duration!=right.duration||left.volume!=right.volume||left.pitch!=right.pitch||left.strength!=right.strength) return false;
        }
        return true;
    }
    /** Deep comparison of nested values; numbers are equal when their double values are. */
    private static boolean sameValue(Object left,Object right){
        if(left==right) return true;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        if(left instanceof Number a&&right instanceof Number b) return Double.compare(a.doubleValue(),b.doubleValue())==0;
        if(left instanceof java.util.Map<?,?> a&&right instanceof java.util.Map<?,?> b){
            if(a.size()!=b.size()) return false;
            // Entry order is ignored; a key missing on the right fails even if the left value is
            // null.
            for(var e:a.entrySet()) if(!b.containsKey(e.getKey())||!sameValue(e.getValue(),b.get(e.getKey()))) return false;
            return true;
        }
        if(left instanceof List<?> a&&right instanceof List<?> b){
            if(a.size()!=b.size()) return false;
            for(int i=0;i<a.size();i++) if(!sameValue(a.get(i),b.get(i))) return false;
            return true;
        }
        return Objects.equals(left,right);
    }
    @Override public boolean equals(Object other){return other instanceof PresentationParticles others&&toJson().equals(others.toJson());}
    @Override public int hashCode(){return toJson().hashCode();}
    private static String cleanId(String value,String fallback){
        if(value==null||value.isBlank()) return fallback;
        // Every character outside letters, digits, underscore and hyphen becomes an underscore,
        // e.g. "my effect!" becomes "my_effect_", and the result is cut to 96 characters.
        String cleaned=value.replaceAll("[^a-zA-Z0-9_-]","_");
        return cleaned.substring(0,Math.min(96,cleaned.length()));
    }

    /** Particle shape emission described by a parameter map. */
    public static final class Emission {
        public static final String PARTICLE_SHAPE = "dochi_battleworks:particle_shape";
        public String type = PARTICLE_SHAPE;
        public Map<String, Object> params = new LinkedHashMap<>();
        /**
         * The typed getters return the fallback when a key is missing or holds another type;
         * decimal also rejects NaN and infinity.
         */
        public String text(String key, String fallback) { Object value = params.get(key); return value instanceof String string ? string : fallback; }
        /**
         * Truncates toward zero, e.g. 24.9 gives 24; going through decimal accepts any Number,
         * including the Doubles Gson produces for numbers in an Object map.
         */
        public int integer(String key, int fallback) { return (int) decimal(key, fallback); }
        public double decimal(String key, double fallback) { Object value = params.get(key); return value instanceof Number number && Double.isFinite(number.doubleValue()) ? number.doubleValue() : fallback; }
        public void clamp() {
            // Parameter keys outside this list are discarded.
            if (params == null) params = new LinkedHashMap<>(); params.keySet().retainAll(Set.of("particleId", "particleData", "shape", "samples", "count", "radius", "height", "length", "yaw", "pitch", "startAngle", "endAngle", "offsetX", "offsetY", "offsetZ", "spread", "speed", "velocityX", "velocityY", "velocityZ", "arcHeight"));
            // The particle id must have the form namespace:path in lower case; a missing id is
            // checked as minecraft:end_rod and passes.
            if (!text("particleId", "minecraft:end_rod").matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("particle id");
            if (text("particleData", "").length() > 1024) throw new IllegalArgumentException("particle options");
        }
    }
}
