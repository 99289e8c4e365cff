import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RedealTest {
    @Test
    public void aBlockedBoardIsRedealtByItselfAndAPlayableOneIsLeftAlone() {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        // Two joinable pairs side by side: frames pass and nothing is redealt.
        Game.deal(new int[] {3, 3, 1}, new int[] {4, 3, 1}, new int[] {3, 4, 2}, new int[] {4, 4, 2});
        int[][] playable = MatchGameCanvas.board;
        int start = MatchGameCanvas.timeElapsed;
        Game.waitFor("some frames", () -> MatchGameCanvas.timeElapsed > start + 3);
        assertFalse(MatchGameCanvas.redealing);
        assertEquals(1, playable[3][3]);
        assertEquals(2, playable[4][4]);

        // The same cells as a checkerboard: each pair needs three turns, so a redeal starts.
        Game.deal(new int[] {3, 3, 1}, new int[] {4, 4, 1}, new int[] {4, 3, 2}, new int[] {3, 4, 2});
        Game.waitFor("the redeal", () -> MatchGameCanvas.redealing && MatchGameCanvas.animPhase < 6);
        assertEquals(3, MatchGameCanvas.hintCount);
        assertEquals(4, Game.occupied());
        for (int[] cell : new int[][] {{3, 3}, {4, 4}, {4, 3}, {3, 4}}) {
            assertTrue(MatchGameCanvas.board[cell[0]][cell[1]] > 0);
        }
    }
}
