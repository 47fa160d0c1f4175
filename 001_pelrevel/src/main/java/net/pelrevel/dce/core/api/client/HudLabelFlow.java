/*
 * Measures and draws wrapped, scaled label text, lays out a name and amount pair either side by
 * side or stacked, and moves authored boxes down when labels above them grew. measure is the base
 * that both draw and pair rely on. place works only on boxes and heights. Each line takes 10 font
 * units before scaling.
 */
package net.pelrevel.dce.core.api.client;

/** Wraps HUD labels horizontally and shifts rows down so grown labels don't overlap those below. */
public final class HudLabelFlow {
    private HudLabelFlow() {}
    /**
     * Holds the wrapped lines, the effective scale, and the width and height in screen pixels
     * after scaling.
     */
    public record Text(java.util.List<net.minecraft.util.FormattedCharSequence> lines,float scale,int width,int height) {
        public Text { lines=java.util.List.copyOf(lines); }
    }
    public record Box(int x,int y,int width,int height) {}
    /**
     * The amount position is an offset from the label origin, and height covers both parts.
     */
    public record Pair(int nameWidth,int amountX,int amountY,int amountWidth,int height) {}

    public static Text measure(net.minecraft.client.gui.Font font,String value,int width,float scale) {
        // A non-finite, zero or negative scale is treated as 1.
        float s=Float.isFinite(scale)&&scale>0?scale:1f;
        String text=value==null?"":value;
        // The wrap width is in unscaled font units: width 100 at scale 2 wraps at 50 units, with a
        // minimum of 1. Empty text produces no lines.
        java.util.List<net.minecraft.util.FormattedCharSequence> lines=text.isEmpty()?java.util.List.of():
            font.split(net.minecraft.network.chat.Component.literal(text),Math.max(1,(int)Math.floor(Math.max(1,width)/s)));
        int measured=0;
        for(net.minecraft.util.FormattedCharSequence line:lines) measured=Math.max(measured,(int)Math.ceil(font.width(line)*s));
        // For example, 3 lines at scale 0.75 give 22.5, which rounds up to 23. No lines give a
        // height of 0.
        return new Text(lines,s,measured,(int)Math.ceil(lines.size()*10*s));
    }

    public static int draw(net.minecraft.client.gui.GuiGraphics g,net.minecraft.client.gui.Font font,String value,int x,int y,
        int width,float scale,int color,boolean shadow,String align) {
        Text text=measure(font,value,width,scale);
        g.pose().pushPose();
        try {
            // Translating and then scaling lets the line offsets below stay in unscaled units.
            g.pose().translate(x,y,0f); g.pose().scale(text.scale,text.scale,1f);
            float available=Math.max(1,width)/text.scale;
            for(int i=0;i<text.lines.size();i++){
                var line=text.lines.get(i);
                // A line wider than the available width gets no leftover space and so starts at
                // the left edge. A null or unknown align also means left.
                float remaining=Math.max(0f,available-font.width(line));
                float left=(
                    "RIGHT".equalsIgnoreCase(align)?remaining:
                    "CENTER".equalsIgnoreCase(align)?remaining/2f:0f
                );
                g.drawString(font,line,Math.round(left),i*10,color,shadow);
            }
        } finally { g.pose().popPose(); }
        // Returns the scaled height so the caller can advance y by it.
        return text.height;
    }

    public static Pair pair(net.minecraft.client.gui.Font font,String name,String amount,int width,
        float nameScale,float amountScale,boolean showName,boolean showAmount) {
        int available=Math.max(1,width);
        // When the name is hidden, the amount takes the full width at the origin. The height is 0
        // if the amount is hidden too.
        if(!showName) return new Pair(available,0,0,available,showAmount?measure(font,amount,available,amountScale).height:0);
        if(!showAmount) return new Pair(available,0,0,available,measure(font,name,available,nameScale).height);
        int natural=(int)Math.ceil(font.width(amount==null?"":amount)*amountScale);
        // The parts sit beside each other when the width is at least 96, or when the scaled name,
        // the amount and an 8-pixel gap all fit.
        boolean beside=available>=96||font.width(name==null?"":name)*nameScale+natural+8f<=available;
        if(beside) {
            // The amount gets its natural width, clamped between 32 and half the width. For
            // example, available 120 and natural 20 give amountW 32, nameW 80 and amountX 88.
            int amountW=Math.min(Math.max(1,available/2),Math.max(32,natural)), nameW=Math.max(1,available-amountW-8);
            return new Pair(nameW,nameW+8,0,amountW,Math.max(measure(font,name,nameW,nameScale).height,
                measure(font,amount,amountW,amountScale).height));
        }
        // When stacked, the amount starts 2 pixels below the name.
        int top=measure(font,name,available,nameScale).height+2;
        return new Pair(available,0,top,available,top+measure(font,amount,available,amountScale).height);
    }

    /**
     * Visits boxes from top to bottom, then left to right. An earlier box whose authored bottom is
     * at or above this box's top, and which overlaps it horizontally, pushes it down to keep the
     * authored gap. Example: a base at y 0 with height 10 that grew to 25, and a box at y 14,
     * gives 25 + 14 - 10 = 29.
     */
    public static java.util.List<Box> place(java.util.List<Box> authored,java.util.List<Integer> heights) {
        // Heights must line up with boxes index for index.
        if(authored.size()!=heights.size()) throw new IllegalArgumentException("HUD bounds/height count");
        java.util.List<Box> result=new java.util.ArrayList<>(authored);
        java.util.List<Integer> order=new java.util.ArrayList<>();
        for(int i=0;i<authored.size();i++) order.add(i);
        order.sort(java.util.Comparator.comparingInt((Integer index)->authored.get(index).y)
            .thenComparingInt(index->authored.get(index).x));
        java.util.List<Integer> previous=new java.util.ArrayList<>();
        for(int index:order) {
            Box original=authored.get(index); int y=original.y;
            for(int before:previous) {
                Box base=authored.get(before), actual=result.get(before);
                if(original.y>=base.y+base.height&&original.x<base.x+base.width&&original.x+original.width>base.x)
                    y=Math.max(y,actual.y+actual.height+original.y-base.y-base.height);
            }
            // x never changes, boxes only move down, and the height becomes the larger of the
            // authored and measured values.
            result.set(index,new Box(original.x,y,original.width,Math.max(original.height,heights.get(index))));
            previous.add(index);
        }
        // Results come back in input order, not visiting order.
        return java.util.List.copyOf(result);
    }
}
