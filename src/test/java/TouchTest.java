/*
 * Plays by taps alone on the 240 x 320 screen: the title arrows and label, the level-select icons,
 * board cells, and the hint and menu icons in the bottom corners.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {
    @Test
    public void tapsWorkTheTitleLevelSelectBoardAndLevelMenu() {
        Game.start();
        // The title arrows sit two character widths plus 19 pixels each side of x = 120, on the
        // label row whose middle is half a font height below y = 180.
        int arrow = 2 * MatchGameCanvas.charWidth + 19;
        int labelY = 180 + (MatchGameCanvas.fontHeight >> 1);
        Game.tap(120 - arrow, labelY);
        Game.waitFor("the last item", () -> MatchGameCanvas.menuSelection == 5);
        Game.tap(120 + arrow, labelY);
        Game.waitFor("the first item", () -> MatchGameCanvas.menuSelection == 1);
        Game.tap(120, labelY);
        Game.waitFor("the level select", () -> MatchGameCanvas.screenState == 2);

        // The first tap on an icon only selects it; a second tap on the selected icon starts its
        // level.
        Game.tap(90, 190);
        assertEquals("a first tap selects icon 1", 1, MatchGameCanvas.levelIndex);
        assertEquals(0, MatchGameCanvas.screenMode);
        Game.tap(90, 190);
        assertEquals("a second tap starts it", 1, MatchGameCanvas.screenMode);
        Game.waitFor("the level", () -> !MatchGameCanvas.loadingScreen);
        Game.waitPlaying();

        // Cell (2, 2) is centred on (30, 50) and (2, 4) on (30, 90).
        Game.deal(new int[] {2, 2, 1}, new int[] {2, 4, 1}, new int[] {5, 5, 2}, new int[] {6, 5, 2});
        // Tapping a tile selects it, and tapping its joinable match marks the pair, which then
        // clears to leave one pair.
        Game.tap(30, 50);
        assertEquals(1, MatchGameCanvas.selectionState[0]);
        Game.tap(30, 90);
        assertEquals(2, MatchGameCanvas.selectionState[0]);
        Game.waitFor("the pair to clear", () -> MatchGameCanvas.pairsRemaining == 1);
        Game.tap(220, 310);
        assertEquals("the hint icon at bottom right spends a hint", 2, MatchGameCanvas.hintCount);
        assertFalse(MatchGameCanvas.showLevelMenu);
        Game.waitFor("the redeal", () -> !MatchGameCanvas.redealing);

        Game.tap(20, 310);
        assertTrue("the menu icon at bottom left opens the level menu", MatchGameCanvas.showLevelMenu);
        assertEquals(2, MatchGameCanvas.hintCount);
        // In the level menu, (120, 100) hits continue; (120, 200) highlights quit on the first tap
        // and leaves for the title on the second.
        Game.tap(120, 100);
        assertFalse("continue", MatchGameCanvas.showLevelMenu);
        Game.tap(20, 310);
        Game.tap(120, 200);
        assertTrue("a first tap highlights quit", MatchGameCanvas.showLevelMenu);
        Game.tap(120, 200);
        Game.waitFor("the title", () -> MatchGameCanvas.screenMode == 0 && !MatchGameCanvas.loadingScreen
                && MatchGameCanvas.screenState == 0);
    }
}
