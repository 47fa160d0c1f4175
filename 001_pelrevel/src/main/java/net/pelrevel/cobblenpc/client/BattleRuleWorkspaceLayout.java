/*
 * Splits the editor width into a left rail, a middle detail column and a right tools column.
 */
package net.pelrevel.cobblenpc.client;

/** 편집기 세 열 geometry. */
public record BattleRuleWorkspaceLayout(int railX, int railW, int detailX, int detailW, int toolsX, int toolsW, int bottom) {
    public static BattleRuleWorkspaceLayout of(int width, int height) {
        // E.g. width 1000 gives rail 180, detail starting at 228 and 391 wide, and tools 333 wide
        // at 643.
        int railW = Math.min(190, width / 5 - 20);
        int detailX = 24 + railW + 24;
        int toolsW = Math.max(270, Math.min(350, width / 3));
        int toolsX = width - 24 - toolsW;
        return new BattleRuleWorkspaceLayout(24, railW, detailX, toolsX - 24 - detailX, toolsX, toolsW, height - 80);
    }
}
