/*
 * Turns a screen size into rectangles for the quest editor: a tree column on the left, a context
 * strip above a workspace on the right, and a status bar along the bottom. Sizes below 960x540 are
 * treated as 960x540. Instances come only from the of factories, which all end in the six-argument
 * form; infoColumns and conditionColumn then subdivide the workspace using the infoRatio clamped
 * there.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Responsive geometry for the quest editor panels. */
@Environment(EnvType.CLIENT)
final class QuestEditorLayout {
    /**
     * contains treats edges as inclusive, so a point on right() or bottom() counts as inside.
     */
    @Environment(EnvType.CLIENT)
    record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= right() && mouseY >= y && mouseY <= bottom();
        }
    }

    @Environment(EnvType.CLIENT)
    record Split(Rect primary, Rect secondary) {
    }

    final int width;
    final int height;
    final Rect root;
    final Rect tree;
    final Rect context;
    final Rect workspace;
    final Rect status;
    private double infoRatio = 0.46;

    private QuestEditorLayout(int width, int height, Rect root, Rect tree,
                              Rect context, Rect workspace, Rect status) {
        this.width = width;
        this.height = height;
        this.root = root;
        this.tree = tree;
        this.context = context;
        this.workspace = workspace;
        this.status = status;
    }

    static QuestEditorLayout of(int screenWidth, int screenHeight) {
        return of(screenWidth, screenHeight, 1);
    }

    static QuestEditorLayout of(int screenWidth, int screenHeight, int actionRows) {
        return of(screenWidth, screenHeight, actionRows, 200, 0.46);
    }

    static QuestEditorLayout of(int screenWidth, int screenHeight, int actionRows,
                                int preferredTreeWidth, double infoRatio) {
        return of(screenWidth, screenHeight, actionRows, preferredTreeWidth, infoRatio, false);
    }

    static QuestEditorLayout of(int screenWidth, int screenHeight, int actionRows,
                                int preferredTreeWidth, double infoRatio,
                                boolean inlineConditions) {
        // Example at 1280x720 with defaults: statusY 690, editorHeight 626, treeWidth 200,
        // contextWidth 1032, contextHeight 58, giving tree (20,58,200,626), context
        // (228,58,1032,58), workspace (228,122,1032,562) and status (20,690,1240,18).
        int width = Math.max(960, screenWidth);
        int height = Math.max(540, screenHeight);
        Rect root = new Rect(12, 50, width - 24, height - 62);
        int topY = 58;
        int statusY = height - 30;
        int editorHeight = Math.max(120, statusY - topY - 6);
        // The cap of width-568 (width-670 with inline conditions) leaves the context at least 520
        // (or 622) pixels after the 20+8+20 margins.
        int treeWidth = Math.max(200, Math.min(preferredTreeWidth, width - (inlineConditions ? 670 : 568)));
        int contextWidth = Math.max(520, width - 20 - 8 - treeWidth - 20);
        // One or two palette rows, each adding 24 pixels to the context strip over a 34-pixel
        // base.
        int actionPaletteRows = Math.max(1, Math.min(2, actionRows));
        int contextHeight = 34 + actionPaletteRows * 24;
        Rect tree = new Rect(20, topY, treeWidth, editorHeight);
        Rect context = new Rect(20 + treeWidth + 8, topY, contextWidth, contextHeight);
        Rect workspace = new Rect(context.x(), topY + contextHeight + 6, contextWidth,
                Math.max(120, editorHeight - contextHeight - 6));
        Rect status = new Rect(20, statusY, width - 40, 18);
        QuestEditorLayout layout = new QuestEditorLayout(width, height, root, tree, context,
                workspace, status);
        layout.infoRatio = Math.max(0.20, Math.min(0.80, infoRatio));
        return layout;
    }

    /** Splits the workspace into two columns; without conditions the secondary keeps at least 240 pixels where possible. */
    Split infoColumns() {
        return infoColumns(0);
    }

    int conditionWidth(int preferredWidth) {
        // The 250 floor takes precedence when the workspace is narrower than 630.
        return Math.max(250, Math.min(preferredWidth, workspace.width() - 380));
    }

    Rect conditionColumn(int preferredWidth) {
        int actualWidth = conditionWidth(preferredWidth);
        return new Rect(workspace.right() - 6 - actualWidth, workspace.y() + 6,
                actualWidth, Math.max(1, workspace.height() - 12));
    }

    Split infoColumns(int visibleConditionWidth) {
        int inset = 6;
        int gap = 10;
        // A visible condition column removes its width plus another gap first; available never
        // drops below 2.
        int available = Math.max(2, workspace.width() - inset * 2 - gap
                - (visibleConditionWidth > 0 ? conditionWidth(visibleConditionWidth) + gap : 0));
        int minimumAction = Math.min(visibleConditionWidth > 0 ? 170 : 220, available / 2);
        // Example with a 1032-wide workspace and ratio 0.46: available 1010, minimumAction 220,
        // (int)(1010*0.46)=464, so primary gets 464 and secondary 546.
        int first = Math.max(minimumAction, Math.min(available - minimumAction, (int) (available * infoRatio)));
        // Without a condition column, the secondary is widened to 240 where possible, overriding
        // both the ratio and minimumAction.
        if (visibleConditionWidth == 0 && available - first < 240) first = Math.max(1, available - 240);
        Rect primary = new Rect(workspace.x() + inset, workspace.y() + inset, first,
                Math.max(1, workspace.height() - inset * 2));
        Rect secondary = new Rect(primary.right() + gap, primary.y(), Math.max(1, available - first),
                primary.height());
        return new Split(primary, secondary);
    }
}
