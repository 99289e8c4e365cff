/*
 * Checks that icon 0 plays at once and takes a pick, while icon 2 starts held in pause, where a
 * pick selects nothing and the level is found paused again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LockedLevelTest {
    @Test
    public void iconZeroPlaysWhileLockedIconTwoIsHeld() {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        assertFalse(MatchGameCanvas.paused);
        Game.pick(1, 1);
        assertEquals(1, MatchGameCanvas.selectionState[0]);
        Game.quit();

        Game.play(2);
        Game.waitFor("the hold", () -> MatchGameCanvas.paused);
        Game.pick(1, 1);
        Game.waitFor("the hold again", () -> MatchGameCanvas.paused);
        assertEquals(0, MatchGameCanvas.selectionState[0]);
    }
}
