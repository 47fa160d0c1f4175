/*
 * Draws animated battle-intro backdrops as flat-coloured geometry pushed into the GUI vertex
 * buffer. draw picks one of three scene painters by type string, and each painter layers shapes
 * back to front through helpers that reduce everything to four-vertex quads. Circles and glows use
 * a shared 64-segment unit-circle table. All coordinates live in a unit square that draw maps onto
 * the target rectangle. Animation depends only on the tick argument, so the same tick always
 * yields the same picture, and any type string draw does not recognise falls through to the field
 * painter.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class BattlePresentationGraphicStage {
    private static final int PAPER = 0xFFF3F0E7;
    private static final int INK = 0xFF15191D;

    /**
     * Holds the cos and sin of i·π/32. There are 65 entries so that loops over 64 segments can
     * read index i+1 up to 64, which is angle 2π and closes the circle.
     */
    private static final float[] CX = new float[65];
    private static final float[] CY = new float[65];
    static {
        for (int i = 0; i <= 64; i++) {
            CX[i] = (float) Math.cos(i * Math.PI / 32.0);
            CY[i] = (float) Math.sin(i * Math.PI / 32.0);
        }
    }

    /**
     * Returns true only for the eleven strings listed. A null type throws, because a switch on a
     * null String does.
     */
    static boolean handles(String type) {
        return switch (type) {
            case "bw_duel", "bw_leader", "bw_legend", "wild_field", "wild_water", "wild_embers",
                    "wild_lightning", "wild_crystals", "wild_stones", "wild_wind", "wild_mist" -> true;
            default -> false;
        };
    }

    static void draw(GuiGraphics g, String type, float tick, int x, int y, int w, int h, int accent) {
        VertexConsumer v = g.bufferSource().getBuffer(RenderType.gui());
        // Copies the current pose so that translate and scale leave the caller's stack untouched.
        // It then maps unit coordinates so that (0,0) becomes (x,y) and (1,1) becomes (x+w,y+h);
        // coordinates past 0..1 spill outside the rectangle.
        Matrix4f m = new Matrix4f(g.pose().last().pose()).translate(x, y, 0).scale(w, h, 1);
        // wild_wind, wild_field and any unknown string all reach field, which has no flag for them
        // and draws its default grass branch.
        if (type.equals("bw_duel") || type.equals("bw_leader"))
            duel(v, m, tick, accent, type.equals("bw_leader"));
        else if (type.equals("bw_legend")) legend(v, m, tick, accent);
        else field(v, m, type, tick, accent);
    }

    /**
     * Paints a two-band sky, a slanted panel that eases in from the right, and a floor. Shadow
     * marks then pop in at fixed ticks, followed by a short flash around tick 43. leader changes
     * only the edge colour.
     */
    private static void duel(VertexConsumer v, Matrix4f m, float t, int accent, boolean leader) {
        int edge = leader ? 0xFFA98B55 : 0xFFB9373D;
        gradient(v, m, 0, 0, 1, .55f, 0xFF151B23, 0xFF303E4B);
        gradient(v, m, 0, .55f, 1, .45f, 0xFF303E4B, 0xFF10151C);
        // p rises linearly from 0 at tick 4 to 1 at tick 18, clamped. The next line applies a
        // cubic ease-out: tick 11 gives linear 0.5 and eased 1 − 0.125 = 0.875.
        float p = Math.min(1, Math.max(0, (t - 4) / 14));
        p = 1 - (1 - p) * (1 - p) * (1 - p);
        // The panel starts 0.24 to the right and settles at offset 0 once p reaches 1.
        float slide = .24f * (1 - p);
        quad(v, m, .66f + slide, -.01f, 1.01f, -.01f, 1.01f, .81f, .415f + slide, .81f, 0xFFD6DBDD);
        quad(v, m, .955f, 0, 1, 0, 1, .81f, .84f, .81f, 0xFFC0C7CB);
        quad(v, m, .643f + slide, 0, .655f + slide, 0, .41f + slide, .81f, .398f + slide, .81f, edge);
        quad(v, m, .740f, .075f, .940f, .075f, .927f, .093f, .734f, .093f, edge);
        quad(v, m, .930f, .075f, .943f, .075f, .930f, .093f, .917f, .093f, 0xFFD6DBDD);
        quad(v, m, 0, .825f, .520f, .755f, 1, .825f, 1, 1, 0xFF171E26);
        quad(v, m, 0, .825f, 1, 1, 0, 1, 0, .825f, 0xFF10151C);
        // Shown from tick 27 onward with no fade; the next mark appears from tick 8.
        if (t >= 27) quad(v, m, .245f, .796f, .301f, .794f, .400f, .846f, .280f, .843f, 0xFF070A0E);
        if (t >= 8) quad(v, m, .663f, .751f, .721f, .751f, .819f, .805f, .690f, .805f, 0xFF10151C);
        // Triangular pulse: 1 at tick 43, 0.5 at ticks 41 and 45, and 0 outside 39..47.
        float flash = Math.max(0, 1 - Math.abs(t - 43) / 4);
        if (flash > 0) softLight(v, m, .5f, .46f, .200f, .012f, alpha(PAPER, flash * .22f));
        if (flash > 0) quad(v, m, .405f, .450f, .630f, .405f, .596f, .415f, .414f, .460f,
                alpha(edge, flash));
    }

    /**
     * Builds a wild scene in four layers: a sky-to-ground gradient with a horizon band, an
     * elliptical platform with specks, one type-specific decoration branch, and finally an ink
     * strip along the bottom. Fire, thunder and mist switch to a dark base palette tinted by
     * accent.
     */
    private static void field(VertexConsumer v, Matrix4f m, String type, float t, int accent) {
        boolean fire = type.equals("wild_embers");
        boolean water = type.equals("wild_water");
        boolean ice = type.equals("wild_crystals");
        boolean thunder = type.equals("wild_lightning");
        boolean mist = type.equals("wild_mist");
        boolean stone = type.equals("wild_stones");
        boolean dark = fire || thunder || mist;
        int hi = dark ? 0xFF161B24 : 0xFFF0EFE6;
        int mid = dark ? mix(hi, accent, .18f) : mix(0xFFF3F0E7, accent, .16f);
        // The ground colour is tested in order dark, water, ice, stone, otherwise the default;
        // fire therefore takes the dark value.
        int low = dark ? 0xFF24252A : water ? 0xFF9AADB0 : ice ? 0xFFC0C7C1 : stone ? 0xFFAAA08C
                : 0xFFAEB49B;
        gradient(v, m, 0, 0, 1, .650f, hi, mid);
        gradient(v, m, 0, .650f, 1, .350f, mid, low);
        gradient(v, m, 0, .360f, 1, .110f, mix(mid, hi, .6f), mid);
        rect(v, m, 0, .465f, 1, .009f, mix(mid, low, .3f));
        gradient(v, m, 0, .480f, 1, .140f, mid, mix(mid, low, .42f));

        if (stone || fire || ice) {
            ridge(v, m, 0x18404848, .560f, .025f);
            ridge(v, m, dark ? 0xFF21232A : mix(low, mid, .5f), .615f, .04f);
        }
        int nightEdge = mix(INK, accent, .13f);
        int paperEdge = mix(low, INK, .38f);
        int rim = dark ? nightEdge : paperEdge;
        int inner = dark ? mix(low, accent, .12f) : mix(low, PAPER, .42f);
        // Four nested ellipses, each slightly smaller and higher, overdraw one another from rim to
        // inner to bevel the platform.
        ellipse(v, m, .557f, .796f, .255f, .072f, rim);
        ellipse(v, m, .557f, .785f, .253f, .066f, mix(rim, inner, .55f));
        ellipse(v, m, .557f, .779f, .241f, .060f, inner);
        ellipse(v, m, .557f, .772f, .211f, .047f, mix(inner, PAPER, dark ? .015f : .13f));
        softLight(v, m, .558f, .786f, .180f, .022f, 0x28081116);
        // Scatters 19 specks using fractional multiples of fixed constants instead of randomness,
        // so they stay put on every frame. For i=2, fraction(1.236)=0.236 gives sx ≈ 0.34 +
        // 0.236·0.43 ≈ 0.441.
        for (int i = 0; i < 19; i++) {
            float sx = .340f + fraction(i * .618034f) * .430f;
            float sy = .754f + fraction(i * .381966f) * .047f;
            rect(v, m, sx, sy, .007f + (i % 4) * .006f, .0017f, alpha(rim, .22f));
        }
        // Peaks at 1 on tick 27 and reaches 0 at ticks 18 and 36. Only the water branch reads it.
        float entry = Math.max(0, 1 - Math.abs(t - 27) / 9);
        if (water) {
            softLight(v, m, .560f, .783f, .240f, .012f, alpha(PAPER, .08f + entry * .18f));
            // Draws five wavy lines of 20 segments each. Adjacent segments sample the same sine at
            // their shared end, so each line stays continuous while it shifts with t.
            for (int rr = 0; rr < 5; rr++) for (int i = 0; i < 20; i++) {
                float a = i / 20f, b = (i + 1) / 20f, y = .660f + rr * .058f;
                float ay = y + (float) Math.sin(a * 13 + t * .04f + rr) * .006f;
                float by = y + (float) Math.sin(b * 13 + t * .04f + rr) * .006f;
                quad(v, m, a, ay, b, by, b, by + .002f, a, ay + .002f, alpha(PAPER, .30f));
            }
            ellipse(v, m, .090f, .972f, .250f, .090f, 0xFF5D7075);
            ellipse(v, m, .080f, .967f, .245f, .075f, 0xFF83948E);
        } else if (ice) {
            shard(v, m, .040f, .970f, .065f, .230f, accent);
            shard(v, m, .150f, 1.030f, .040f, .170f, mix(accent, PAPER, .40f));
            shard(v, m, .950f, .990f, .090f, .300f, accent);
            shard(v, m, .860f, 1.020f, .035f, .130f, mix(accent, PAPER, .40f));
        } else if (fire) {
            ridge(v, m, 0xFF13191C, .960f, .080f);
            for (int i = 0; i < 15; i++) {
                // Embers creep sideways and rise from y 0.96 as t grows. fraction wraps each ember
                // back to the bottom after it climbs half the height.
                float sx = fraction(i * .618034f + t * .0003f);
                float sy = .960f - fraction(i * .381966f + t * .0020f) * .500f;
                if (i % 3 == 0) softLight(v, m, sx, sy, .0045f, .0070f, alpha(accent, .12f));
                rect(v, m, sx, sy, .0018f, .004f + (i % 3) * .002f, alpha(accent, .25f + (i % 4) * .14f));
            }
            rect(v, m, .030f, .934f, .100f, .003f, accent);
            rect(v, m, .830f, .917f, .075f, .002f, accent);
        } else if (thunder) {
            // Squared pulse: full at tick 27, 0.25 at ticks 24 and 30, and gone at or beyond 21
            // and 33.
            float bolt = Math.max(0, 1 - Math.abs(t - 27) / 6);
            bolt *= bolt;
            if (bolt > 0) softLight(v, m, .820f, .320f, .090f, .200f, alpha(accent, bolt * .12f));
            float[] bx = {.840f, .807f, .831f, .778f};
            float[] by = {.130f, .320f, .315f, .550f};
            // Joins the four points into three strips 0.003 wide. The strips share bolt's alpha,
            // so they vanish outside the pulse.
            for (int i = 0; i < 3; i++) quad(v, m, bx[i] - .0015f, by[i], bx[i] + .0015f, by[i],
                    bx[i + 1] + .0015f, by[i + 1], bx[i + 1] - .0015f, by[i + 1], alpha(accent, bolt * .65f));
            ridge(v, m, 0xFF182127, .970f, .100f);
        } else if (mist) {
            ridge(v, m, 0xFF121920, .940f, .055f);
            for (int i = 0; i < 3; i++) gradient(v, m, 0, .590f + i * .100f, 1, .065f,
                    alpha(accent, .045f), alpha(accent, 0));
            softLight(v, m, .460f + (float) Math.sin(t * .018f) * .070f, .690f, .370f, .026f,
                    alpha(accent, .045f));
        } else if (stone) {
            ridge(v, m, mix(low, INK, .43f), .950f, .075f);
            shard(v, m, .030f, 1.000f, .090f, .100f, mix(low, PAPER, .14f));
            shard(v, m, .930f, 1.030f, .130f, .160f, low);
        } else {
            for (int i = 0; i < 14; i++) {
                // Places seven tufts along the left edge and seven starting at x 0.86. Each tip
                // sways by a sine offset per index.
                float x = i < 7 ? .024f * i : .860f + (i - 7) * .022f;
                float h = .027f + (i % 4) * .020f, sway = (float) Math.sin(t * .025f + i) * .004f;
                quad(v, m, x, .960f, x - .007f + sway, .960f - h, x + .012f, .933f, x + .022f, .960f,
                        alpha(accent, .70f));
            }
            ellipse(v, m, .025f, 1.050f, .260f, .100f, mix(low, INK, .30f));
            ellipse(v, m, .990f, 1.060f, .200f, .110f, mix(low, INK, .38f));
        }
        rect(v, m, 0, .990f, 1, .010f, INK);
    }

    /**
     * Draws a dark vignette whose central light swells as blade eases in between ticks 38 and 56,
     * with a brief extra lift around tick 49. Rays burst out afterwards, and a line with a glow
     * fades in from tick 68.
     */
    private static void legend(VertexConsumer v, Matrix4f m, float t, int accent) {
        float blade = Math.max(0, Math.min(1, (t - 38) / 18));
        // Smoothstep easing: 0.5 stays 0.5, while 0.25 becomes 0.25²·2.5 ≈ 0.156.
        blade = blade * blade * (3 - 2 * blade);
        float recover = Math.max(0, 1 - Math.abs(t - 49) / 9);
        gradient(v, m, 0, 0, 1, 1, 0xFF080C12, 0xFF15232B);
        softLight(v, m, .5f, .420f, .480f, .630f, alpha(0xFF627C80, .22f + blade * .28f));
        softLight(v, m, .5f, .400f, .270f, .430f, alpha(0xFFD2C8A5, .24f + blade * .37f + recover * .12f));
        gradient(v, m, 0, .730f, 1, .270f, 0x00212A2D, 0xFF080D12);
        softLight(v, m, .5f, .752f, .340f, .050f, 0x55475C62);
        softLight(v, m, .5f, .753f, .160f, .015f, 0x88303432);
        // Glows centred beyond the left and right edges darken the sides of the frame.
        softLight(v, m, -.160f, .430f, .450f, .900f, 0xEF030608);
        softLight(v, m, 1.160f, .430f, .450f, .900f, 0xEF030608);

        // Release rays spread outward between ticks 46 and 70.
        float release = Math.max(0, Math.min(1, (t - 46) / 24));
        // Spaces the 18 rays evenly and rotates them by 0.18 rad. Each ray starts 0.11 +
        // 0.38·release from the centre and shrinks and fades as release nears 1. Vertical offsets
        // are squeezed by 0.65 to match the oval light.
        if (t >= 46 && t < 70) for (int i = 0; i < 18; i++) {
            double a = Math.PI * 2 * i / 18 + .18;
            float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
            float d0 = .110f + release * .380f, d1 = .018f * (1 - release);
            float x = .500f + dx * d0, y = .430f + dy * d0 * .65f;
            quad(v, m, x, y, x - dy * .0012f, y + dx * .0012f, x + dx * d1
                    - dy * .0012f, y + dy * d1 * .65f + dx * .0012f,
                    x + dx * d1, y + dy * d1 * .65f, alpha(0xFFCFC8AE, (1 - release) * .70f));
        }
        for (int i = 0; i < 12; i++) {
            float x = .210f + fraction(i * .618034f) * .580f;
            // Subtracting t lowers the fraction, so motes drift upward and wrap back to the
            // bottom.
            float y = .160f + fraction(i * .381966f - t * .00065f) * .510f;
            softLight(v, m, x, y, .0020f, .0035f, alpha(0xFFE3D5AA, .18f + blade * .20f));
        }
        float sign = Math.max(0, Math.min(1, (t - 68) / 16));
        if (sign > 0) {
            rect(v, m, .430f, .809f, .140f, .0015f, alpha(0xFFB4A276, sign * .60f));
            softLight(v, m, .500f, .818f, .230f, .031f, alpha(0xFF68716D, sign * .08f));
        }
    }

    // Elliptical glow: full colour at the centre fading to transparent at the rim.
    private static void softLight(VertexConsumer v, Matrix4f m, float cx, float cy, float rx, float ry,
                                   int c) {
        // Keeps the RGB but zeroes the alpha, so each of the 64 fan slices blends from c at the
        // centre to transparent. Each slice is a quad with its centre vertex repeated.
        int edge = c & 0x00FFFFFF;
        for (int i = 0; i < 64; i++) {
            vertex(v, m, cx, cy, c);
            vertex(v, m, cx + CX[i + 1] * rx, cy + CY[i + 1] * ry, edge);
            vertex(v, m, cx + CX[i] * rx, cy + CY[i] * ry, edge);
            vertex(v, m, cx, cy, c);
        }
    }

    /**
     * Builds a two-faced crystal whose base sits at cy. The left face is darkened toward INK and
     * the right lightened toward PAPER; both share the edge from the tip (cx+0.1w, cy−h) to the
     * base point cx+0.25w.
     */
    private static void shard(VertexConsumer v, Matrix4f m, float cx, float cy, float w, float h, int c) {
        quad(v, m, cx - w, cy, cx - w * .50f, cy - h * .72f, cx + w * .10f, cy - h,
                cx + w * .25f, cy, mix(c, INK, .25f));
        quad(v, m, cx + w * .10f, cy - h, cx + w * .65f, cy - h * .82f, cx + w, cy,
                cx + w * .25f, cy, mix(c, PAPER, .32f));
    }

    /**
     * Uses a fixed profile of 13 heights to cut 12 full-width segments, each filled down to y=1.
     * amp scales how far the peaks rise above y.
     */
    private static void ridge(VertexConsumer v, Matrix4f m, int c, float y, float amp) {
        float[] p = {.40f, .70f, .60f, .20f, .45f, .40f, .80f, .95f, .55f, .70f, .20f, .40f, .85f};
        for (int i = 0; i < 12; i++) quad(v, m, i / 12f, y - p[i] * amp, (i + 1) / 12f,
                y - p[i + 1] * amp, (i + 1) / 12f, 1, i / 12f, 1, c);
    }

    /**
     * Each of the 64 pie slices is a quad whose first and last corners are both the centre, so it
     * covers a triangle.
     */
    private static void ellipse(VertexConsumer v, Matrix4f m, float cx, float cy, float rx, float ry, int c) {
        for (int i = 0; i < 64; i++)
            quad(v, m, cx, cy, cx + CX[i] * rx, cy + CY[i] * ry,
                    cx + CX[i + 1] * rx, cy + CY[i + 1] * ry, cx, cy, c);
    }

    private static void rect(VertexConsumer v, Matrix4f m, float x, float y, float w, float h, int c) {
        quad(v, m, x, y, x + w, y, x + w, y + h, x, y + h, c);
    }

    /**
     * Emits the corners directly rather than through quad so the top and bottom pairs can carry
     * different colours.
     */
    private static void gradient(VertexConsumer v, Matrix4f m, float x, float y, float w, float h,
                                  int top, int bottom) {
        vertex(v, m, x, y, top);
        vertex(v, m, x, y + h, bottom);
        vertex(v, m, x + w, y + h, bottom);
        vertex(v, m, x + w, y, top);
    }

    // Emits the corners in the order matching the quad's winding, so either orientation renders.
    private static void quad(VertexConsumer v, Matrix4f m, float x1, float y1, float x2, float y2,
                              float x3, float y3, float x4, float y4, int c) {
        // This is twice the signed shoelace area, and its sign gives the corner order. For
        // example, (0,0),(1,0),(1,1),(0,1) yields +2, so the corners go out reversed as 1,4,3,2.
        float area = x1 * y2 - x2 * y1 + x2 * y3 - x3 * y2 + x3 * y4 - x4 * y3 + x4 * y1 - x1 * y4;
        vertex(v, m, x1, y1, c);
        if (area > 0) {
            vertex(v, m, x4, y4, c);
            vertex(v, m, x3, y3, c);
            vertex(v, m, x2, y2, c);
        } else {
            vertex(v, m, x2, y2, c);
            vertex(v, m, x3, y3, c);
            vertex(v, m, x4, y4, c);
        }
    }

    private static void vertex(VertexConsumer v, Matrix4f m, float x, float y, int c) {
        v.addVertex(m, x, y, 0).setColor(c);
    }

    /**
     * Returns a value in [0,1) for negative input as well: fraction(−0.25)=0.75.
     */
    private static float fraction(float v) { return v - (float) Math.floor(v); }
    /**
     * Scales the existing alpha byte instead of replacing it, with >>> keeping it unsigned. Fully
     * opaque c with a=0.22 gives alpha round(255·0.22)=56.
     */
    private static int alpha(int c, float a) { return Math.round((c >>> 24) * a) << 24 | c & 0xFFFFFF; }

    /**
     * Blends RGB per channel linearly, where f=0 gives a and f=1 gives b. The result is always
     * fully opaque, whatever alpha the inputs carry.
     */
    private static int mix(int a, int b, float f) {
        return 0xFF000000
                | Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f) << 16
                | Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f) << 8
                | Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
    }

    private BattlePresentationGraphicStage() {}
}
