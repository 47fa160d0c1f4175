/*
 * Turns an emission's shape parameters into a list of local offsets around the emitter.
 * PresentationParticles.Emission supplies each value through its typed getters with defaults. The
 * "point", "line", "pillar", "ring", "arc" and "sector" shapes each place the samples differently,
 * and any other shape leaves every sample at the origin.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;

public final class PresentationParticleGeometry {
    public record Point(double x,double y,double z){}

    private PresentationParticleGeometry(){}

    public static List<Point> points(PresentationParticles.Emission emission){
        // Sample count is clamped to 1..512 with a default of 24, and a point is always reduced to
        // exactly one sample.
        int n=Math.max(1,Math.min(512,emission.integer("samples",24)));
        String shape=emission.text("shape","point");
        if("point".equals(shape)) n=1;
        double r=limit(emission.decimal("radius",2),0,64), h=limit(emission.decimal("height",3),-64,64), len=limit(emission.decimal("length",5),0,64);
        double yaw=emission.decimal("yaw",0), pitch=Math.toRadians(emission.decimal("pitch",0));
        double start="ring".equals(shape)?0:emission.decimal("startAngle",-60), end="ring".equals(shape)?360:emission.decimal("endAngle",60);
        List<Point> points=new ArrayList<>(n);
        for(int i=0;i<n;i++){
            // t runs from 0 to 1. A ring divides by n rather than n-1, so its last sample stops
            // short of 360 degrees and doesn't land on the first; e.g. n=4 gives 0, 90, 180 and
            // 270 degrees.
            double t=n==1?0:i/(double)("ring".equals(shape)?n:Math.max(1,n-1)), x=0,y=0,z=0;
            if("line".equals(shape)){ x=-Math.sin(Math.toRadians(yaw))*Math.cos(pitch)*len*t; y=-Math.sin(pitch)*len*t; z=Math.cos(Math.toRadians(yaw))*Math.cos(pitch)*len*t; }
            else if("pillar".equals(shape)) y=h*t;
            else if(List.of("ring","arc","sector").contains(shape)){
                boolean sector="sector".equals(shape);
                // A sector scatters angles by the fractional part of i*0.61803398875 (i=1 gives
                // 0.618, i=2 gives 0.236) and pushes the distance out by sqrt(t), so samples
                // spread over the area rather than the rim.
                double angle=Math.toRadians(yaw+start+(end-start)*(sector?(i*0.61803398875)%1:t));
                double distance=sector?r*Math.sqrt(t):r;
                x=-Math.sin(angle)*distance; z=Math.cos(angle)*distance;
            }
            points.add(new Point(x,y,z));
        }
        return points;
    }
    private static double limit(double v,double min,double max){return Double.isFinite(v)?Math.max(min,Math.min(max,v)):min;}
}
