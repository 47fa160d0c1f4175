/*
 * Computes the quest editor's rectangles from the screen size. The size is raised to at least 960
 * by 540, with a tree sidebar on the left, a context strip above the workspace on the right, and a
 * status bar along the bottom. infoColumns then splits the workspace into two columns, and can
 * first reserve a conditions column at its right edge through conditionWidth. All sizes are
 * computed in one pass in the factory, and the split ratio is clamped there.
 */
package net.pelrevel.dce.core.client;

/** Shared quest-editor geometry. */
final class QuestEditorLayout {
    final int width;
    final int height;
    /**
     * This field is set only in the full factory, clamped to the range 0.20 to 0.80. It is the
     * primary column's share of the available width.
     */
    private double infoRatio = 0.46D;

    final Rect root;
    final Rect tree;
    final Rect context;
    final Rect workspace;
    final Rect status;

    private QuestEditorLayout(int width, int height, Rect root, Rect tree, Rect context, Rect workspace, Rect status) {
        this.width = width;
        this.height = height;
        this.root = root;
        this.tree = tree;
        this.context = context;
        this.workspace = workspace;
        this.status = status;
    }

    static QuestEditorLayout of(int width, int height) {
        return of(width, height, 1);
    }

    static QuestEditorLayout of(int width, int height, int tabRows) {
        return of(width, height, tabRows, 200, 0.46D);
    }

    static QuestEditorLayout of(int width, int height, int tabRows, int treeWidth, double infoRatio) {
        return of(width, height, tabRows, treeWidth, infoRatio, false);
    }

    static QuestEditorLayout of(int width, int height, int tabRows, int treeWidth, double infoRatio,
            boolean inlineConditions) {
        int safeWidth = Math.max(960, width);
        int safeHeight = Math.max(540, height);
        Rect root = new Rect(12, 50, safeWidth - 24, safeHeight - 62);
        int panelTop = 58;
        int statusY = safeHeight - 30;
        int panelHeight = Math.max(120, statusY - panelTop - 6);
        // The sidebar width follows treeWidth, but is capped so that the main area keeps 568
        // pixels, or 670 with inline conditions. It is never below 200. For example, at 1280 wide
        // with treeWidth 200, the sidebar is 200 and mainX is 228.
        int sidebarWidth = Math.max(200, Math.min(treeWidth, safeWidth - (inlineConditions ? 670 : 568)));
        int mainX = 20 + sidebarWidth + 8;
        // Continuing the 1280 example, mainWidth is 1280 minus 228 minus 20, which is 1032.
        int mainWidth = Math.max(520, safeWidth - mainX - 20);
        // Tab rows are limited to 1 or 2, so the context strip is 58 or 82 pixels tall.
        int safeTabRows = Math.max(1, Math.min(2, tabRows));
        int contextHeight = 34 + safeTabRows * 24;
        Rect tree = new Rect(20, panelTop, sidebarWidth, panelHeight);
        Rect context = new Rect(mainX, panelTop, mainWidth, contextHeight);
        // At a height of 720, statusY is 690 and panelHeight is 626. With one tab row, the
        // workspace starts at y 122 and is 562 tall.
        Rect workspace = new Rect(mainX, panelTop + contextHeight + 6, mainWidth, Math.max(120, panelHeight - contextHeight - 6));
        Rect status = new Rect(20, statusY, safeWidth - 40, 18);
        QuestEditorLayout result = new QuestEditorLayout(safeWidth, safeHeight, root, tree, context, workspace, status);
        result.infoRatio = Math.max(0.20D, Math.min(0.80D, infoRatio));
        return result;
    }

    /** Returns two columns inside the quest workspace. */
    Split infoColumns() {
        return infoColumns(0);
    }

    /** Clamps the requested conditions width to at least 250 while leaving 380 pixels of workspace. */
    int conditionWidth(int requested) {
        return Math.max(250, Math.min(requested, workspace.width() - 380));
    }

    Rect conditionColumn(int requested) {
        int w = conditionWidth(requested);
        // The column is pinned 6 pixels inside the workspace's right and top edges.
        return new Rect(workspace.right() - 6 - w, workspace.y() + 6, w, Math.max(1, workspace.height() - 12));
    }

    Split infoColumns(int requestedConditionsWidth) {
        int inset = 6;
        int gap = 10;
        // Take a 1032-wide workspace with no conditions column: 1032 minus 12 minus 10 leaves
        // 1010. A conditions request of 300 also removes 300 plus a 10-pixel gap, which leaves
        // 700.
        int available = Math.max(2, workspace.width() - inset * 2 - gap
                - (requestedConditionsWidth > 0 ? conditionWidth(requestedConditionsWidth) + gap : 0));
        int minimum = Math.min(requestedConditionsWidth > 0 ? 170 : 220, available / 2);
        // The ratio result is held between the minimum and available minus the minimum. With 1010
        // available and a ratio of 0.46, the primary width is 464 and the secondary is 546. With
        // 700 available, the primary is 322.
        int primaryWidth = Math.max(minimum, Math.min(available - minimum, (int) (available * infoRatio)));
        // Without a conditions column, the secondary column gets at least 240 pixels even if the
        // primary column shrinks to fit. The primary never drops below 1.
        if (requestedConditionsWidth == 0 && available - primaryWidth < 240) {
            primaryWidth = Math.max(1, available - 240);
        }
        Rect primary = new Rect(workspace.x() + inset, workspace.y() + inset, primaryWidth,
                Math.max(1, workspace.height() - inset * 2));
        Rect secondary = new Rect(primary.right() + gap, primary.y(), Math.max(1, available - primaryWidth),
                primary.height());
        return new Split(primary, secondary);
    }

    record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double mouseX, double mouseY) {
            // Both edges count as inside, so a point exactly on right() or bottom() is contained.
            return mouseX >= x && mouseX <= right() && mouseY >= y && mouseY <= bottom();
        }
    }

    record Split(Rect primary, Rect secondary) {
    }
}
