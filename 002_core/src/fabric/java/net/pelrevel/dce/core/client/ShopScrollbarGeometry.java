/*
 * Pure geometry for a vertical scrollbar, in whatever unit the caller uses for totalRows,
 * visibleRows and offset (rows or pixels). The of method maps list bounds and a scroll offset to a
 * track and a proportional thumb. The offsetForMouse method reverses that mapping for a dragged
 * thumb. The Geometry record carries both results, and its visible check is false when nothing can
 * scroll.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Scrollbar track and thumb geometry, and the scroll offset for a dragged thumb. */
@Environment(EnvType.CLIENT)
final class ShopScrollbarGeometry {
    private ShopScrollbarGeometry() { }

    static Geometry of(int listX,int listY,int listW,int listH,int barW,int rightInset,
                       int minThumbH,int totalRows,int visibleRows,int offset) {
        barW=clamp(barW,2,Math.max(2,listW));
        rightInset=clamp(rightInset,0,Math.max(0,listW-barW));
        int barX=listX+Math.max(0,listW-rightInset-barW);
        int height=Math.max(0,listH);
        int maxOffset=Math.max(0,totalRows-visibleRows);
        // With nothing to scroll, the result has maxScroll 0, so visible() is false and no thumb
        // is drawn.
        if(height<=0||totalRows<=visibleRows||visibleRows<=0||maxOffset<=0)return new Geometry(barX,listY,barW,height,listY,height,0,0);
        minThumbH=clamp(minThumbH,4,height);
        // Thumb length is proportional to the visible share, at least minThumbH and at most height
        // - 1, so travel is at least 1: height 100, visible 100, total 250 gives 40.
        int thumbH=clamp(Math.max(minThumbH,height*visibleRows/Math.max(1,totalRows)),1,Math.max(1,height-1));
        int travel=Math.max(0,height-thumbH);
        // Example: travel 60, offset 75 out of maxOffset 150 puts the thumb 30 px below the track
        // top.
        int thumbY=listY+(travel<=0?0:travel*clamp(offset,0,maxOffset)/maxOffset);
        return new Geometry(barX,listY,barW,height,thumbY,thumbH,maxOffset,travel);
    }

    static int offsetForMouse(Geometry geometry,double mouseY){
        if(geometry==null||geometry.maxScroll()<=0||geometry.travel()<=0)return 0;
        // The mouse is taken as the thumb's centre, then clamped to the track's travel.
        int thumbTop=clamp((int)Math.round(mouseY)-geometry.trackY()-geometry.thumbH()/2,0,geometry.travel());
        // Example: travel 60, maxScroll 150, thumbTop 30 gives round(30 * 150 / 60) = 75.
        return clamp(Math.round(thumbTop*geometry.maxScroll()/(float)geometry.travel()),0,geometry.maxScroll());
    }
    private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}
    @Environment(EnvType.CLIENT) record Geometry(int trackX,int trackY,int trackW,int trackH,int thumbY,int thumbH,int maxScroll,int travel){
        boolean visible(){return maxScroll>0&&trackW>0&&trackH>0;} boolean contains(double x,double y,int padding){int pad=Math.max(0,padding);return visible()&&x>=trackX-pad&&x<=trackX+trackW+pad&&y>=trackY&&y<=trackY+trackH;}}
}
